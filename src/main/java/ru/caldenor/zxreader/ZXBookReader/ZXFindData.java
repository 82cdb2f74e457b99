package ru.caldenor.zxreader.ZXBookReader;

import ru.caldenor.zxreader.ZXCommon.ZXRange;

//Данные по однократному поиску в рамках книги
class ZXFindData
{
    public boolean CaseInsensitive = true;          //Регистр не важен
    public String Find = "";                        //Строка для поиска
    public ZXRange Result = null;                   //Результат поиска (если != null)

    /**
     * Resets the query and its options. ClearResult keeps the query.
     */
    public void Clear()
    {
        Find = "";
        CaseInsensitive = true;
        Result = null;
    }

    public void ClearResult()
    {
        Result = null;
    }

    /**
     * Result is copied, so the clone's result can change independently.
     */
    public ZXFindData Clone()
    {
        ZXFindData ret = new ZXFindData();
        ret.CaseInsensitive = CaseInsensitive;
        ret.Find = Find;
        ret.Result = Result == null ? null : Result.Clone();
        return ret;
    }
}
