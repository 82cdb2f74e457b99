/*
 * Builds the default settings of one light profile, day or night, as a table from config key to
 * setting item, and deep-copies such a table. The public constructor fills each key with a fresh
 * item whose colors depend on the day flag. Clone goes through the private constructor so that no
 * defaults are built, then fills a new table with each item's own Clone. The profile name is read
 * from string resources through ZXApp.AppCtx, so that context must be set before a profile is
 * built.
 */
package CaldeNor.ZXReader.ZXConfigProvider2;

import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXInterfaces.ZXIConfigProvider.ZXCfgKey;
import CaldeNor.ZXReader.ZXReader2.ZXApp;

import android.graphics.Color;

import java.util.Hashtable;

class ZXLightProfile
{
	/**
	 * Keyed by ZXCfgKey short constants. A Hashtable holds no null keys or values, so the lookup
	 * in Clone always finds an item to copy.
	 */
	public Hashtable<Short, ZXCfgItemBase> Items;

	public ZXLightProfile(boolean aIsDay)
	{
		Items = new Hashtable<Short, ZXCfgItemBase>();
		// The day flag picks the localized name and, further down, the background, highlight,
		// style and interface text colors. Selection, title bar and dockable panel colors are the
		// same for day and night.
		Items.put(
			ZXCfgKey.LightProfileName, 
			new ZXCfgStringItem(ZXApp.AppCtx.getString(aIsDay ? R.string.day : R.string.night)));
		Items.put(
			ZXCfgKey.LightProfileBackgroundColor, 
			new ZXCfgIntItem(aIsDay ? Color.WHITE : Color.BLACK, null, null));
		Items.put(
			ZXCfgKey.LightProfileSelectionColor, 
			new ZXCfgIntItem(Color.GRAY, null, null));
		Items.put(
			ZXCfgKey.LightProfileTextHilightColor, 
			new ZXCfgIntItem(aIsDay ? Color.LTGRAY : Color.DKGRAY, null, null));

		Items.put(
			ZXCfgKey.LightProfileBackgroundImageRotate, 
			new ZXCfgBoolItem(false)); 
		Items.put(
			ZXCfgKey.LightProfileBackgroundImageStretch,
			new ZXCfgBoolItem(false));
		Items.put(
			ZXCfgKey.LightProfileDuplicateBackgroundImage, 
			new ZXCfgBoolItem(false));

		Items.put(
			ZXCfgKey.LightProfileBackgroundImage, 
			new ZXCfgHOVStringItem("", false)); 
		Items.put(
			ZXCfgKey.LightProfileLibraryBackgroundImage, 
			new ZXCfgHOVStringItem("", false)); 
		Items.put(
			ZXCfgKey.LightProfileLibraryItemBackgroundImage, 
			new ZXCfgHOVStringItem("", false)); 
		Items.put(
			ZXCfgKey.LightProfileStyleName, 
			new ZXCfgHOVStringItem("", false)); 

		Items.put(
			ZXCfgKey.BookLeftMargin, 
			new ZXCfgShortItem((short)2, (short)0, (short)70)); 
		Items.put(
			ZXCfgKey.BookRightMargin, 
			new ZXCfgShortItem((short)2, (short)0, (short)70)); 

		Items.put(
			ZXCfgKey.BookTopMargin, 
			new ZXCfgShortItem((short)2, (short)0, (short)70)); 

		Items.put(
			ZXCfgKey.BookBottomMargin, 
			new ZXCfgShortItem((short)2, (short)0, (short)70)); 

		Items.put(
			ZXCfgKey.LandscapePageCnt,
			new ZXCfgByteItem((byte)1, (byte)1, (byte)2));

		Items.put(
			ZXCfgKey.PagesBindingWidth,
			new ZXCfgShortItem((short)0, (short)0, (short)100));

		Items.put(
			ZXCfgKey.LibraryItemBottomMargin,
			new ZXCfgShortItem((short)0, (short)0, (short)80));

		Items.put(
			ZXCfgKey.LibraryItemTopMargin,
			new ZXCfgShortItem((short)0, (short)0, (short)80));

		Items.put(
			ZXCfgKey.LibraryItemRightMargin,
			new ZXCfgShortItem((short)0, (short)0, (short)80));

		Items.put(
			ZXCfgKey.LibraryItemLeftMargin,
			new ZXCfgShortItem((short)0, (short)0, (short)80)); 

		// Fifteen style color slots at LightProfileStyleColorsBegin plus 0 to 14. Slots 3 and 4
		// are blue with the flag set, slot 0 takes the text color with the flag set, and the rest
		// take the text color with it cleared; for example, slot 7 at night is white with false.
		for (byte i = 0; i < 15; ++i)
		{
			ZXCfgHOVIntItem d;
			if (i == 4 || i == 3)
				d = new ZXCfgHOVIntItem(Color.BLUE, true, null, null);
			else
				d = new ZXCfgHOVIntItem(
					aIsDay ? Color.BLACK : Color.WHITE, 
					i == 0, 
					null, 
					null);
			// Adding a byte to a short yields an int, so the sum is cast back to short to match
			// the Short keys; without the cast it would box to Integer and not compile.
			Items.put(
				(short)(ZXCfgKey.LightProfileStyleColorsBegin + i), 
				d);
		}

		Items.put(
			ZXCfgKey.LightProfileBrightness, 
			new ZXCfgHOVIntItem(45, false, -25, 100)); 

		Items.put(
			ZXCfgKey.LightProfileInterfaceTextColor, 
			new ZXCfgIntItem(aIsDay ? Color.BLACK : Color.WHITE,  null, null)); 

		Items.put(
			ZXCfgKey.LightProfileInterfaceBackgroundColor, 
			new ZXCfgIntItem(aIsDay ? Color.WHITE : Color.BLACK, null, null)); 

		Items.put(
			ZXCfgKey.LightProfileInterfaceTitleTextColor, 
			new ZXCfgIntItem(Color.WHITE, null, null)); 

		Items.put(
			ZXCfgKey.LightProfileInterfaceTitleBackgroundColor, 
			new ZXCfgIntItem(Color.BLUE, null, null));

		Items.put(ZXCfgKey.LightProfileInterfaceDockablePanelTextColor, new ZXCfgIntItem(Color.LTGRAY, null, null));
		Items.put(ZXCfgKey.LightProfileInterfaceDockablePanelBackgroundColor, new ZXCfgIntItem(Color.BLACK, null, null));
	} //ZXLightProfile(boolean aIsDay)

	public ZXLightProfile Clone()
	{
		// The private constructor leaves Items null and builds no defaults, so a table is made
		// here and ends up holding exactly the source's keys.
		ZXLightProfile ret = new ZXLightProfile();
		ret.Items = new Hashtable<Short, ZXCfgItemBase>();
		for (Short k: Items.keySet())
			ret.Items.put(k, Items.get(k).Clone());
		return ret;
	}

	private ZXLightProfile(){}
} //class ZXLightProfile
