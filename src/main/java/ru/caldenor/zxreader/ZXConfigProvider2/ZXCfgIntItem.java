/*
 * Holds an Integer setting clamped to optional bounds and stores it as a fixed four-byte record
 * through ZXUtils. Val in the base class passes each new value through _Check here, and Clone
 * copies the value, the bounds and the changed flag.
 */
package ru.caldenor.zxreader.ZXConfigProvider2;

import ru.caldenor.zxreader.ZXUtils;

//####################################################################################
class ZXCfgIntItem extends ZXCfgItemBase<Integer>
{
    protected Integer   iMin;
    protected Integer   iMax;

    /**
     * iMin and iMax are assigned only after super(aVal) returns, so the _Check call made by the
     * base constructor sees both as null.
     */
    public ZXCfgIntItem(Integer aVal, Integer aMin, Integer aMax)
    {
        super(aVal);
        iMin = aMin;
        iMax = aMax;
    }

    @Override
    public ZXCfgIntItem Clone()
    {
        ZXCfgIntItem ret = new ZXCfgIntItem(iVal, iMin, iMax);
        ret.iChanged = iChanged;
        return ret;
    }


    @Override
    public int  Size()
    {
        return 4;
    }

    @Override
    public int  Save(byte[] aBuf, int aPos)
    {
        ZXUtils.ToByteArray(iVal.intValue(), aBuf, aPos); aPos += 4;
        return aPos;
    }

    @Override
    public int  Load(byte[] aBuf, int aPos)
    {
        if ((aPos + 4) > aBuf.length) return -1;
        iVal = ZXUtils.IntFromByteArray(aBuf, aPos);
        aPos += 4;
        return aPos;
    }

    @Override
    protected Integer   _Check(Integer aVal)
    {
        // Example with bounds 1 and 100: 0 becomes 1 and 250 becomes 100.
        if ((iMin != null) && (aVal < iMin.intValue())) aVal = iMin;
        if ((iMax != null) && (aVal > iMax.intValue())) aVal = iMax;
        return aVal;
    }

    @Override
    protected boolean   _Equals(Integer aVal)
    {
        return iVal.equals(aVal);
    }
}

//####################################################################################
