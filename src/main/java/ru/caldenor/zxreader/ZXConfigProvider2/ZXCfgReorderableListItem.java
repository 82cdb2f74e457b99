/*
 * Holds an ordered array of entries, each made of a byte ID and an On flag, stored as a two-byte
 * count followed by two bytes per entry. Load merges the saved list with the current value, which
 * serves as the set of known IDs. Saved order is kept, IDs absent from the current value are
 * dropped, and known IDs missing from the saved data are appended. _Equals compares position by
 * position, so a change of order alone counts as a change.
 */
package ru.caldenor.zxreader.ZXConfigProvider2;

import java.util.ArrayList;

import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXUtils;

//####################################################################################
class ZXCfgReorderableListItem extends ZXCfgItemBase<ZXIConfigProvider.ZXCfgReorderableListItemData[]>
{
    public ZXCfgReorderableListItem(ZXIConfigProvider.ZXCfgReorderableListItemData[] aVal)
    {
        super(aVal);
    }

    @Override
    public int Size()
    {
        // Example: three entries take 3 * 2 + 2 = 8 bytes.
        return (iVal.length * 2 + 2);
    }

    @Override
    public int Save(byte[] aBuf, int aPos)
    {
        ZXUtils.ToByteArray((short)iVal.length, aBuf, aPos); aPos += 2;
        for (ZXIConfigProvider.ZXCfgReorderableListItemData d : iVal)
        {
            aBuf[aPos++] = d.ID;
            aBuf[aPos++] = (byte)(d.On ? 1 : 0);
        }
        return aPos;
    }

    @Override
    public int Load(byte[] aBuf, int aPos)
    {
        int  aBufLen = aBuf.length;
        do
        {
            if ((aPos + 2) > aBufLen) break;
            short cnt = ZXUtils.ShortFromByteArray(aBuf, aPos); aPos += 2;
            ArrayList<ZXIConfigProvider.ZXCfgReorderableListItemData> list = new ArrayList<ZXIConfigProvider.ZXCfgReorderableListItemData>();
            for (int i = 0; i < cnt; i++)
            {
                // Both the ID byte and the On byte must be present before either is read.
                if ((aPos + 1 + 1) > aBufLen) return -1;
                byte         id = aBuf[aPos++];
                boolean      on = aBuf[aPos++] == 1;
                boolean      id_exists = false;
                for (ZXIConfigProvider.ZXCfgReorderableListItemData t : list)
                    if (t.ID == id)
                    {
                        id_exists = true;
                        break;
                    }
                // When an ID repeats, its first occurrence is kept and later ones are skipped.
                if (id_exists) continue;
                ZXIConfigProvider.ZXCfgReorderableListItemData d = new ZXIConfigProvider.ZXCfgReorderableListItemData();
                d.ID = id;
                d.On = on;
                list.add(d);
            }

            // With no current value to merge against, the saved list is taken as it is.
            if ((iVal != null) && (iVal.length != 0))
            {
                // Appends the current entry objects themselves, not copies, after the saved ones.
                // Example: current [A, B, C] and saved [C, X, A] become [C, X, A, B]; the pass
                // below then removes X, giving [C, A, B], with the saved On flags for C and A.
                for (ZXIConfigProvider.ZXCfgReorderableListItemData def : iVal)
                {
                    boolean exists = false;
                    for (ZXIConfigProvider.ZXCfgReorderableListItemData t : list)
                    {
                        if (def.ID == t.ID)
                        {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) list.add(def);
                }
                // Walks backwards so that list.remove(i) does not shift entries that are still to
                // be checked.
                for (int i = list.size() - 1; i >= 0; i--)
                {
                    boolean exists = false;
                    for (ZXIConfigProvider.ZXCfgReorderableListItemData def : iVal)
                        if (def.ID == list.get(i).ID)
                        {
                            exists = true;
                            break;
                        }
                    if (!exists) list.remove(i);
                }
            }

            // iVal is replaced only here, after the whole count has been read; a short buffer
            // returns -1 earlier and leaves iVal unchanged.
            iVal = new ZXIConfigProvider.ZXCfgReorderableListItemData[list.size()];
            list.toArray(iVal);
            return aPos;
        }
        while(false);
        return -1;
    }

    @Override
    protected boolean _Equals(ZXIConfigProvider.ZXCfgReorderableListItemData[] aVal)
    {
        if (iVal.length != aVal.length) return false;
        for (int i = 0; i < iVal.length; i++)
        {
            ZXIConfigProvider.ZXCfgReorderableListItemData    old = iVal[i];
            ZXIConfigProvider.ZXCfgReorderableListItemData    _new = aVal[i];
            if ((_new.ID != old.ID) || (_new.On != old.On)) return false;
        }
        return true;
    }

    @Override
    public ZXCfgReorderableListItem Clone()
    {
        ZXCfgReorderableListItem ret = new ZXCfgReorderableListItem(Clone(iVal));
        ret.iChanged = iChanged;
        return ret;
    }

    /**
     * Makes a new array of the same length and calls Clone on each element, keeping the order.
     */
    public static ZXIConfigProvider.ZXCfgReorderableListItemData[]  Clone(ZXIConfigProvider.ZXCfgReorderableListItemData[] vals)
    {
        ZXIConfigProvider.ZXCfgReorderableListItemData[] ret = new ZXIConfigProvider.ZXCfgReorderableListItemData[vals.length];
        for (int i = 0; i < ret.length; i++)
            ret[i] = vals[i].Clone();
        return ret;
    }
}

//####################################################################################
