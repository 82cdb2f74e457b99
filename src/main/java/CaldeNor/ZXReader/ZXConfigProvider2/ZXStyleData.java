/*
 * Holds a named style set and can deep-copy it. The set maps element ids 0 to 14 to that element's
 * style data, each entry built with its own id, under the default name "Standard". Clone copies
 * the name and every element through their own Clone methods.
 */
package CaldeNor.ZXReader.ZXConfigProvider2;

import java.util.Hashtable;

class ZXStyleData
{
	public Hashtable<Byte, ZXBookElementStyleData> Items;
	public ZXCfgStringItem Name;

	public ZXStyleData()
	{
		Items = new Hashtable<Byte, ZXBookElementStyleData>();
		Name = new ZXCfgStringItem("Standard");
		Items.put((byte)0, new ZXBookElementStyleData((byte)0));
		Items.put((byte)11, new ZXBookElementStyleData((byte)11));
		Items.put((byte)8, new ZXBookElementStyleData((byte)8));
		Items.put((byte)12, new ZXBookElementStyleData((byte)12));
		Items.put((byte)9, new ZXBookElementStyleData((byte)9));
		Items.put((byte)14, new ZXBookElementStyleData((byte)14));
		Items.put((byte)5, new ZXBookElementStyleData((byte)5));
		Items.put((byte)10, new ZXBookElementStyleData((byte)10));
		Items.put((byte)13, new ZXBookElementStyleData((byte)13));
		Items.put((byte)3, new ZXBookElementStyleData((byte)3));
		Items.put((byte)4, new ZXBookElementStyleData((byte)4));
		Items.put((byte)7, new ZXBookElementStyleData((byte)7));
		Items.put((byte)6, new ZXBookElementStyleData((byte)6));
		Items.put((byte)2, new ZXBookElementStyleData((byte)2));
		Items.put((byte)1, new ZXBookElementStyleData((byte)1));
	}

	public ZXStyleData Clone()
	{
		// The public constructor fills the 15 defaults, which are replaced at once, so the copy
		// carries exactly the source's keys and items.
		ZXStyleData ret = new ZXStyleData();
		ret.Name = Name.Clone();
		ret.Items = new Hashtable<Byte, ZXBookElementStyleData>();
		for (Byte k: Items.keySet())
			ret.Items.put(k, Items.get(k).Clone());
		return ret;
	} //ZXStyleData Clone()
} //class ZXStyleData
