/*
 * Holds a byte setting together with a flag saying whether it has its own value, plus optional
 * bounds that clamp candidate values, and stores both in two bytes.
 */
package ru.caldenor.zxreader.ZXConfigProvider2;

//####################################################################################
class ZXCfgHOVByteItem extends ZXCfgHOVItemBase<Byte>
{
    protected Byte      iMin;
    protected Byte      iMax;

    public ZXCfgHOVByteItem(Byte aVal, boolean aHasOwnVal, Byte aMin, Byte aMax)
    {
        super(aVal, aHasOwnVal);
        iMin = aMin;
        iMax = aMax;
    }

    @Override
    public int  Size()
    {
        return 2;
    }

    @Override
    public int  Save(byte[] aBuf, int aPos)
    {
        // The flag is written as 1 or 0 and the value follows; the returned position is just past
        // them.
        aBuf[aPos++] = (byte)(iHasOwnVal?1:0);
        aBuf[aPos++] = iVal;
        return aPos;
    }

    @Override
    public int  Load(byte[] aBuf, int aPos)
    {
        // Returns -1 when fewer than two bytes remain; any flag byte other than 1 reads as false.
        if ((aPos + 2) > aBuf.length) return -1;
        iHasOwnVal = aBuf[aPos++] == 1;
        iVal = aBuf[aPos++];
        return aPos;
    }

    @Override
    protected Byte _Check(Byte aVal)
    {
        // Example: with bounds 0 and 10, 12 becomes 10 and -3 becomes 0; a null bound is not
        // checked.
        if ((iMin != null) && (aVal < iMin.byteValue())) aVal = iMin;
        if ((iMax != null) && (aVal > iMax.byteValue())) aVal = iMax;
        return aVal;
    }

    @Override
    public ZXCfgHOVByteItem  Clone()
    {
        ZXCfgHOVByteItem ret = new ZXCfgHOVByteItem(iVal, iHasOwnVal, iMin, iMax);
        ret.iChanged = iChanged;
        return ret;
    }

    @Override
    protected boolean   _Equals(Byte aVal)
    {
        return iVal.equals(aVal);
    }
}
