package ru.caldenor.zxreader.ZXBookReader;

//Позиция окончания страницы
class ZXEndPageData
{
    /**
     * Offset is the last offset shown. VertOffset is how far that line overflows the line area.
     */
    public int Offset;           //Смещение последней видимой строки
    public int VertOffset;       //Вертикальный сдвиг конца страницы

    public ZXEndPageData()
    {
    }

    public ZXEndPageData(int aOffset, int aVertOffset)
    {
        Offset = aOffset;
        VertOffset = aVertOffset;
    }
}
