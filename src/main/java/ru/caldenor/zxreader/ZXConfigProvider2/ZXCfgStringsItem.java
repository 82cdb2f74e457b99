/*
 * Holds a list of strings and stores it as a two-byte count followed by each string as a two-byte
 * UTF-8 length and its bytes. Size predicts what Save will write, and Load builds a new list
 * before replacing iVal. How equality is judged depends on iOrderIsImportant, which is fixed at
 * construction: either position by position or by membership regardless of order.
 */
package ru.caldenor.zxreader.ZXConfigProvider2;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import ru.caldenor.zxreader.ZXUtils;

//####################################################################################
class ZXCfgStringsItem extends ZXCfgItemBase<ArrayList<String>>
{
    /**
     * When true, _Equals compares element by element; when false, only membership counts.
     */
    private boolean   iOrderIsImportant;

    public ZXCfgStringsItem(ArrayList<String> aVal)
    {
        // Uses order-insensitive comparison by default.
        this(aVal, false);
    }
    public ZXCfgStringsItem(ArrayList<String> aVal, boolean aOrderIsImportant)
    {
        super(aVal);
        iOrderIsImportant = aOrderIsImportant;
    }

    @Override
    public ZXCfgStringsItem Clone()
    {
        // Copies the list, so changes to the clone's list do not reach this item; the String
        // objects themselves are shared, which is possible because strings are immutable.
        ZXCfgStringsItem ret = new ZXCfgStringsItem(new ArrayList<String>(iVal), iOrderIsImportant);
        ret.iChanged = iChanged;
        return ret;
    }


    @Override
    public int Size()
    {
        // Example: ["ab", "xyz"] gives 2 + (2 + 2) + (2 + 3) = 11 bytes.
        int ret = 2;
        for (String val : iVal)
        {
            ret += 2;
            try {int len = val.getBytes("UTF-8").length; ret += len;} catch (UnsupportedEncodingException e) {}
        }
        return ret;
    }

    @Override
    public int Save(byte[] aBuf, int aPos)
    {
        ZXUtils.ToByteArray((short) iVal.size(), aBuf, aPos); aPos += 2;
        for (String val : iVal)
        {
            try
            {
                byte[] buf = val.getBytes("UTF-8");
                ZXUtils.ToByteArray((short) buf.length, aBuf, aPos); aPos += 2;
                System.arraycopy(buf, 0, aBuf, aPos, buf.length);
                aPos += buf.length;
            }
            catch (UnsupportedEncodingException e) {ZXUtils.ToByteArray((short) 0, aBuf, aPos); aPos += 2;}
        }
        return aPos;
    }

    @Override
    public int Load(byte[] aBuf, int aPos)
    {
        int  aBufLen = aBuf.length;
        // Read into a new list, so a short read returns -1 and keeps the current value.
        ArrayList<String> list = new ArrayList<String>();
        do
        {
            if ((aPos + 2) > aBufLen) break;
            int     cnt = ZXUtils.ShortFromByteArray(aBuf, aPos); aPos += 2;
            for (int i = 0; i < cnt; i++)
            {
                if ((aPos + 2) > aBufLen) return -1;
                int l = ZXUtils.ShortFromByteArray(aBuf, aPos); aPos += 2;
                // A declared length that runs past the end of the buffer returns -1 before iVal is
                // touched.
                if ((aPos + l) > aBufLen) return -1;
                try
                {
                    String val = new String(aBuf, aPos, l, "UTF-8");
                    list.add(val);
                }
                catch (UnsupportedEncodingException e) {}
                // Moves past the body even when decoding fails, dropping that string but keeping
                // the following ones aligned.
                aPos += l;
            }
            iVal = list;
            return aPos;
        }
        while(false);
        return -1;
    }

    @Override
    protected boolean _Equals(ArrayList<String> aVal)
    {
        int cntOld = iVal.size(), cntNew = aVal.size();
        if (cntOld != cntNew) return false;

        if (iOrderIsImportant)
        {
            // Example: with order important, [a, b] and [b, a] differ; without it, they are equal.
            for (int i = 0; i < cntOld; i++)
                if (!iVal.get(i).equals(aVal.get(i))) return false;
        }
        else
            for (String old : iVal)
            {
                boolean    exists = false;
                for (String _new : aVal)
                    if (_new.equals(old))
                    {
                        exists = true;
                        break;
                    }
                if (!exists) return false;
            }
        return true;
    }
}

//####################################################################################
