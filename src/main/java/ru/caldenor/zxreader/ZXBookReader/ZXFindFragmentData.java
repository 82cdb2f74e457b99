package ru.caldenor.zxreader.ZXBookReader;

//Данные по одному фрагменту внутри ZXFindParagraphData
class ZXFindFragmentData
{
    public int VOffset;                 //Полное смещение
    /**
     * This is where the fragment's text starts in the paragraph's Buf.
     */
    public int SymbolPos;               //Смещение внутри всего параграфа в символах

    public ZXFindFragmentData(int aVOffset, int aSymbolPos)
    {
        VOffset = aVOffset;
        SymbolPos = aSymbolPos;
    }
}
