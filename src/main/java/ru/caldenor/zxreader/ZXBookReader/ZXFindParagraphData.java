package ru.caldenor.zxreader.ZXBookReader;

import java.util.ArrayList;

import ru.caldenor.zxreader.ZXCommon.ZXCharArray;

//Данные по одному параграфу для поиска
class ZXFindParagraphData
{
    public ZXCharArray Buf;                         //Текст для поиска
    public int FirstOffset;                         //Смещение первого фрагмента
    public ArrayList<ZXFindFragmentData> Fragments; //Фрагменты параграфа, отсортированные по SymbolPos

    public ZXFindParagraphData(int aOffset, int aVLength)
    {
        // Buf does not grow, so the appended fragments must fit within aVLength characters.
        Buf = new ZXCharArray(aVLength);
        Fragments = new ArrayList<ZXFindFragmentData>(10);
        FirstOffset = aOffset;
    }

    public void AddFragment(ZXCharArray aText, int aFirstOffset)
    {
        // Recorded before appending, so SymbolPos is the fragment's start in Buf. "ab" then "cde"
        // give 0 and 2.
        Fragments.add(new ZXFindFragmentData(aFirstOffset, Buf.Length));
        System.arraycopy(aText.Val, 0, Buf.Val, Buf.Length, aText.Length);
        Buf.Length += aText.Length;
    }

    //Поиск фрагмента на позиции внутри параграфа
    //Возвращает null если фрагмент не найден
    public ZXFindFragmentData Fragment(int aSymbolPos)
    {
        // Returns the last fragment starting at or before aSymbolPos. It is null when the position
        // precedes the first fragment.
        ZXFindFragmentData ret = null;
        for(int I = 0; I < Fragments.size(); ++I)
        {
            ZXFindFragmentData f = Fragments.get(I);
            if (f.SymbolPos > aSymbolPos)
                break;
            ret = f;
        }
        return ret;
    }
}
