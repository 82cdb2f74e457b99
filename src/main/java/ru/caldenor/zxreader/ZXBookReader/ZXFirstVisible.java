package ru.caldenor.zxreader.ZXBookReader;

//Первая видимая строка
class ZXFirstVisible
{
    /**
     * -1 means no position. Clear restores it.
     */
    public int Offset = -1;                 //Смешение первой видимой строки
    public int VertOffset = 0;              //Вертикальный сдвиг первой видимой строки
    ZXLine Line = null;                     //Строка

    public ZXFirstVisible Clone()
    {
        ZXFirstVisible ret = new ZXFirstVisible();
        ret.Offset = Offset;
        ret.VertOffset = VertOffset;
        // Line is shared, not copied.
        ret.Line = Line;
        return ret;
    }

    public void Clear()
    {
        Offset = -1;
        VertOffset = 0;
        Line = null;
    }
}
