/*
 * Holds a String setting together with a flag byte and stores both as a variable-length record:
 * one flag byte, a two-byte UTF-8 byte count, then the UTF-8 bytes. Size computes that length from
 * the current value, and Save writes the record at the given offset. Load parses it back and
 * returns the offset just past the record, or -1 when the buffer ends early.
 */
package ru.caldenor.zxreader.ZXConfigProvider2;

import java.io.UnsupportedEncodingException;

import ru.caldenor.zxreader.ZXUtils;

//####################################################################################
class ZXCfgHOVStringItem extends ZXCfgHOVItemBase<String>
{
    public ZXCfgHOVStringItem(String aVal, boolean aHasOwnVal)
    {
        super(aVal, aHasOwnVal);
    }

    @Override
    public int  Size()
    {
        int ret = 3;
        // Example: "abc" gives 3 + 3 = 6 bytes; a character that takes two bytes in UTF-8 counts
        // as two.
        try {int len = iVal.getBytes("UTF-8").length; ret += len;} catch (UnsupportedEncodingException e) {}
        return ret;
    }

    @Override
    public int  Save(byte[] aBuf, int aPos)
    {
        aBuf[aPos++] = (byte)(iHasOwnVal?1:0);
        // If UTF-8 encoding is unavailable, a zero length is written instead, so the record reads
        // back as an empty string.
        try
        {
            byte[] buf = iVal.getBytes("UTF-8");
            ZXUtils.ToByteArray((short)buf.length, aBuf, aPos); aPos += 2;
            System.arraycopy(buf, 0, aBuf, aPos, buf.length);
            aPos += buf.length;
        }
        catch (UnsupportedEncodingException e) {ZXUtils.ToByteArray((short)0, aBuf, aPos); aPos += 2;}
        return aPos;
    }

    @Override
    public int  Load(byte[] aBuf, int aPos)
    {
        int aBufLen = aBuf.length;
        if ((aPos + 1) > aBufLen) return -1;
        iHasOwnVal = aBuf[aPos++] == 1;

        if ((aPos + 2) > aBufLen) return -1;
        int strLength = ZXUtils.ShortFromByteArray(aBuf, aPos); aPos += 2;
        // The whole string body must fit before it is decoded, so a truncated record returns -1.
        if ((aPos + strLength) > aBufLen) return -1;
        try
        {
            iVal = new String(aBuf, aPos, strLength, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {}
        aPos += strLength;
        return aPos;
    }

    @Override
    protected boolean   _Equals(String aVal)
    {
        return iVal.equals(aVal);
    }

    @Override
    public ZXCfgHOVStringItem Clone()
    {
        ZXCfgHOVStringItem ret = new ZXCfgHOVStringItem(iVal, iHasOwnVal);
        ret.iChanged = iChanged;
        return ret;
    }
}

//####################################################################################
