/*
 * Holds a Short setting together with a flag byte and stores both as a fixed three-byte record:
 * the flag byte first, then the two-byte value written by ZXUtils. Save and Load use the same
 * layout, and Size reports its length so a caller can size the buffer before calling Save.
 */
package ru.caldenor.zxreader.ZXConfigProvider2;

import ru.caldenor.zxreader.ZXUtils;

//####################################################################################
class ZXCfgHOVShortItem extends ZXCfgHOVItemBase<Short>
{
    /**
     * Lower and upper bounds used by _Check; a null bound leaves that side open.
     */
    protected Short     iMin;
    protected Short     iMax;

    public ZXCfgHOVShortItem(Short aVal, boolean aHasOwnVal, Short aMin, Short aMax)
    {
        super(aVal, aHasOwnVal);
        iMin = aMin;
        iMax = aMax;
    }

    @Override
    public int  Size()
    {
        return 3;
    }

    @Override
    public int  Save(byte[] aBuf, int aPos)
    {
        aBuf[aPos++] = (byte)(iHasOwnVal?1:0);
        ZXUtils.ToByteArray(iVal.shortValue(), aBuf, aPos);
        aPos += 2;
        return aPos;
    }

    @Override
    public int  Load(byte[] aBuf, int aPos)
    {
        int aBufLen = aBuf.length;
        if ((aPos + 1) > aBufLen) return -1;
        // Only a byte equal to 1 reads back as true; any other value gives false.
        iHasOwnVal = aBuf[aPos++] == 1;

        if ((aPos + 2) > aBufLen) return -1;
        iVal = ZXUtils.ShortFromByteArray(aBuf, aPos);
        aPos += 2;
        return aPos;
    }

    @Override
    protected Short _Check(Short aVal)
    {
        // Example with bounds 0 and 10: 15 becomes 10, -3 becomes 0, and 7 stays as it is.
        if ((iMin != null) && (aVal < iMin.shortValue())) aVal = iMin;
        if ((iMax != null) && (aVal > iMax.shortValue())) aVal = iMax;
        return aVal;
    }

    @Override
    public ZXCfgHOVShortItem  Clone()
    {
        ZXCfgHOVShortItem ret = new ZXCfgHOVShortItem(iVal, iHasOwnVal, iMin, iMax);
        ret.iChanged = iChanged;
        return ret;
    }

    @Override
    protected boolean   _Equals(Short aVal)
    {
        return iVal.equals(aVal);
    }
}

//####################################################################################
