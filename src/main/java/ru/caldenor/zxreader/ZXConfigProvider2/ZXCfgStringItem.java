/*
 * Holds a String setting and stores it as a two-byte UTF-8 byte count followed by the UTF-8 bytes.
 * Size predicts the length Save will write. Load reads the record back and returns the offset past
 * the string, or -1 without touching iVal when the count or the body runs past the end of the
 * buffer.
 */
package ru.caldenor.zxreader.ZXConfigProvider2;

import java.io.UnsupportedEncodingException;

import ru.caldenor.zxreader.ZXUtils;

//####################################################################################
class ZXCfgStringItem extends ZXCfgItemBase<String>
{
    public ZXCfgStringItem(String aVal)
    {
        super(aVal);
    }

    @Override
    public ZXCfgStringItem   Clone()
    {
        ZXCfgStringItem ret = new ZXCfgStringItem(iVal);
        ret.iChanged = iChanged;
        return ret;
    }

    @Override
    public int Size()
    {
        int ret = 2;
        // Example: "abc" gives 2 + 3 = 5 bytes, and an empty string gives 2.
        try {int len = iVal.getBytes("UTF-8").length; ret += len;} catch (UnsupportedEncodingException e) {}
        return ret;
    }

    @Override
    public int Save(byte[] aBuf, int aPos)
    {
        // On encoding failure a zero length is written, so the record reads back as an empty
        // string and the offset still moves by two.
        try
        {
            byte[] buf = iVal.getBytes("UTF-8");
            ZXUtils.ToByteArray((short) buf.length, aBuf, aPos); aPos += 2;
            System.arraycopy(buf, 0, aBuf, aPos, buf.length);
            aPos += buf.length;
        }
        catch (UnsupportedEncodingException e) {ZXUtils.ToByteArray((short) 0, aBuf, aPos); aPos += 2;}
        return aPos;
    }

    @Override
    public int Load(byte[] aBuf, int aPos)
    {
        int  aBufLen = aBuf.length;
        do
        {
            if ((aPos + 2) > aBufLen) break;
            int strLength = ZXUtils.ShortFromByteArray(aBuf, aPos); aPos += 2;
            if ((aPos + strLength) > aBufLen) break;
            try
            {
                iVal = new String(aBuf, aPos, strLength, "UTF-8");
            }
            catch (UnsupportedEncodingException e) {}
            // The offset moves past the body even if decoding failed, which keeps the next record
            // aligned.
            aPos += strLength;
            return aPos;
        }
        while(false);
        return -1;
    }

    @Override
    protected boolean _Equals(String aVal)
    {
        return iVal.equals(aVal);
    }
}

//####################################################################################
