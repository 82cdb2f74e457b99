package ru.caldenor.zxreader.ZXBookReader;

import java.util.ArrayList;

//Контекст: состояние чтения в книге
class ZXContext
{
    public ZXSection Section;                                          //Текущая секция
    public ZXFirstVisible FirstVisible;                                //Первая видимая строка
    public ArrayList<Integer> JumpHistory = new ArrayList<Integer>();  //История перехода
    /**
     * -1 while the history is empty. Otherwise it is the index of the current entry.
     */
    public int JumpHistoryCurrent = -1;                                //Текущая позиция истории перехода
    public String Name;                                                //Имя контекста (имя книги или имя внутренней книги)
    public boolean FirstVisibleDirty;                                  //Данные о первой видимой строке обновились

    /**
     * Section is shared. FirstVisible and the history list are copied, so the clone's history
     * changes independently.
     */
    public ZXContext Clone()
    {
        ZXContext ret = new ZXContext();
        ret.Section = Section;
        ret.FirstVisible = FirstVisible == null ? null : FirstVisible.Clone();
        ret.FirstVisibleDirty = FirstVisibleDirty;
        ret.JumpHistory = new ArrayList<Integer>(JumpHistory);
        ret.JumpHistoryCurrent = JumpHistoryCurrent;
        ret.Name = Name;
        return ret;
    }
}
