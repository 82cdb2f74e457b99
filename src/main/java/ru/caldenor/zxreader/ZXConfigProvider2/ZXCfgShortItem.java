/*
 * Holds a Short setting clamped to optional bounds and stores it as a fixed two-byte record
 * through ZXUtils. Save and Load share that layout, and Load returns -1 without changing iVal when
 * fewer than two bytes remain.
 */
package ru.caldenor.zxreader.ZXConfigProvider2;

import ru.caldenor.zxreader.ZXUtils;

//####################################################################################
class ZXCfgShortItem extends ZXCfgItemBase<Short>
{
    protected Short iMin;
    protected Short iMax;

    /**
     * The bounds are set after super(aVal), so the _Check call made by the base constructor sees
     * them as null.
     */
    public ZXCfgShortItem(Short aVal, Short aMin, Short aMax)
    {
        super(aVal);
        iMin = aMin;
        iMax = aMax;
    }

    @Override
    public ZXCfgShortItem Clone()
    {
        ZXCfgShortItem ret = new ZXCfgShortItem(iVal, iMin, iMax);
        ret.iChanged = iChanged;
        return ret;
    }


    @Override
    public int Size()
    {
        return 2;
    }

    @Override
    public int Save(byte[] aBuf, int aPos)
    {
        ZXUtils.ToByteArray(iVal.shortValue(), aBuf, aPos); aPos += 2;
        return aPos;
    }

    @Override
    public int Load(byte[] aBuf, int aPos)
    {
        if ((aPos + 2) > aBuf.length) return -1;
        iVal = ZXUtils.ShortFromByteArray(aBuf, aPos);
        aPos += 2;
        return aPos;
    }

    @Override
    protected Short _Check(Short aVal)
    {
        // Example with bounds 5 and 50: 2 becomes 5 and 70 becomes 50; a null bound leaves that
        // side open.
        if ((iMin != null) && (aVal < iMin.shortValue())) aVal = iMin;
        if ((iMax != null) && (aVal > iMax.shortValue())) aVal = iMax;
        return aVal;
    }

    @Override
    protected boolean _Equals(Short aVal)
    {
        return iVal.equals(aVal);
    }
}

//####################################################################################
