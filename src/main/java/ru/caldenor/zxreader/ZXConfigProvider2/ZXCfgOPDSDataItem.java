/*
 * Holds a list of ZXOPDSData entries and serializes it as a two-byte count, followed by each
 * entry's Name and then its URL as length-prefixed UTF-8. Size walks the list to predict how many
 * bytes Save will write, so the caller can allocate the buffer first. Load builds a fresh list and
 * assigns it to iVal only after all entries are read. _Equals ignores order, and Clone copies the
 * list entry by entry, so the clone does not share this item's list.
 */
package ru.caldenor.zxreader.ZXConfigProvider2;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXUtils;

//####################################################################################
class ZXCfgOPDSDataItem extends ZXCfgItemBase<ArrayList<ZXIConfigProvider.ZXOPDSData>>
{
    public ZXCfgOPDSDataItem(ArrayList<ZXIConfigProvider.ZXOPDSData> aVal)
    {
        super(aVal);
    }

    @Override
    public int  Size()
    {
        // Example: one entry with a 3-byte Name and a 20-byte URL gives 2 + (2 + 3) + (2 + 20) =
        // 29 bytes.
        int ret = 2;
        try
        {
            for (ZXIConfigProvider.ZXOPDSData val : iVal)
            {
                ret += 2;
                ret += val.Name.getBytes("UTF-8").length; ret += 2;
                ret += val.URL .getBytes("UTF-8").length;
            }
        }
        catch (UnsupportedEncodingException e) {e.printStackTrace();}
        return ret;
    }

    @Override
    public int  Save(byte[] aBuf, int aPos)
    {
        // The count and each length are written as shorts, and Name must come before URL to match
        // what Load reads.
        ZXUtils.ToByteArray((short)iVal.size(), aBuf, aPos); aPos += 2;
        try
        {
            for (ZXIConfigProvider.ZXOPDSData val : iVal)
            {
                byte[] buf = val.Name.getBytes("UTF-8");
                ZXUtils.ToByteArray((short)buf.length, aBuf, aPos); aPos += 2;
                System.arraycopy(buf, 0, aBuf, aPos, buf.length);
                aPos += buf.length;
                buf = val.URL .getBytes("UTF-8");
                ZXUtils.ToByteArray((short)buf.length, aBuf, aPos); aPos += 2;
                System.arraycopy(buf, 0, aBuf, aPos, buf.length);
                aPos += buf.length;
            }
        }
        catch (UnsupportedEncodingException e) {e.printStackTrace();}
        return aPos;
    }

    @Override
    public int  Load(byte[] aBuf, int aPos)
    {
        int  aBufLen = aBuf.length, l;
        // Read into a new list, so a short read returns -1 and keeps the current value.
        ArrayList<ZXIConfigProvider.ZXOPDSData> list = new ArrayList<ZXIConfigProvider.ZXOPDSData>();
        do
        {
            // With fewer than two bytes left for the count, control falls through to return -1 and
            // iVal is left untouched.
            if ((aPos + 2) <= aBufLen)
            {
                int     cnt = ZXUtils.ShortFromByteArray(aBuf, aPos); aPos += 2;
                for (int i = 0; i < cnt; i++)
                {
                    // For each field the length prefix is checked first and then the body, before
                    // anything is decoded.
                    if ((aPos + 2) > aBufLen) return -1;
                    try
                    {
                        l = ZXUtils.ShortFromByteArray(aBuf, aPos); aPos += 2;
                        if ((aPos + l) > aBufLen) return -1;
                        String name = new String(aBuf, aPos, l, "UTF-8");
                        aPos += l;
                        if ((aPos + 2) > aBufLen) return -1;
                        l = ZXUtils.ShortFromByteArray(aBuf, aPos); aPos += 2;
                        if ((aPos + l) > aBufLen) return -1;
                        String url =   new String(aBuf, aPos, l, "UTF-8");
                        aPos += l;
                        ZXIConfigProvider.ZXOPDSData d = new ZXIConfigProvider.ZXOPDSData();
                        d.Name = name;
                        d.URL  = url;
                        list.add(d);
                    }
                    catch (UnsupportedEncodingException e) {break;}
                }
                // Reached after the loop over cnt entries; a count of zero gives an empty list.
                iVal = list;
                return aPos;
            }
        }
        while(false);
        return -1;
    }

    @Override
    protected boolean   _Equals(ArrayList<ZXIConfigProvider.ZXOPDSData> aVal)
    {
        // Order is ignored: the sizes must match and each current entry must find a match by
        // Equals in aVal, so [A, B] equals [B, A].
        int cntOld = iVal.size(), cntNew = aVal.size();
        if (cntOld != cntNew) return false;

        for (ZXIConfigProvider.ZXOPDSData old : iVal)
        {
            boolean exists = false;
            for (ZXIConfigProvider.ZXOPDSData _new : aVal)
                if (_new.Equals(old))
                {
                    exists = true;
                    break;
                }
            if (!exists) return false;
        }
        return true;
    }

    @Override
    public ZXCfgOPDSDataItem   Clone()
    {
        // Goes through the static Clone, so the new item gets its own list.
        ZXCfgOPDSDataItem ret = new ZXCfgOPDSDataItem(Clone(iVal));
        ret.iChanged = iChanged;
        return ret;
    }

    public static ArrayList<ZXIConfigProvider.ZXOPDSData>  Clone(ArrayList<ZXIConfigProvider.ZXOPDSData> vals)
    {
        // Builds a new list sized to vals and adds the result of Clone for each entry, in the same
        // order.
        ArrayList<ZXIConfigProvider.ZXOPDSData> ret = new ArrayList<ZXIConfigProvider.ZXOPDSData>(vals.size());
        for (ZXIConfigProvider.ZXOPDSData val : vals)
            ret.add(val.Clone());
        return ret;
    }
}

//####################################################################################
