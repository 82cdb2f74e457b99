/*
 * Holds reader settings as items in one table keyed by short ids, and exposes each setting as a
 * getter/setter pair of the config interface. Most getters read item.Val() and cast it. Most
 * setters hand the value to item.Val(x) and call _Changed with the key only when that call returns
 * true. Lists, arrays and strings are copied with new ArrayList, Clone or new String when they go
 * in and when they come out. MinSafeBrightness also re-clamps every light profile,
 * CurrentStyleName first checks the name against StyleNames, and IsMenuPossible looks at key and
 * tap-zone mappings and can rewrite the menu key's mapping.
 */
package CaldeNor.ZXReader.ZXConfigProvider2;
import CaldeNor.ZXReader.ZXCommon.ZXBool;
import CaldeNor.ZXReader.ZXInterfaces.ZXIConfigProvider;
import java.util.ArrayList;
import java.util.Hashtable;

public class ZXConfigProvider2 implements ZXIConfigProvider {

	@Override
	public byte DownloadCoversInOPDSList() {
		// The item under this key must hold a Byte, or the cast throws ClassCastException; the
		// boxed value is then unboxed to the byte result. Each byte getter below follows this
		// pattern.
		return (Byte)(iItems.get(ZXCfgKey.DownloadCoversInOPDSList).Val());
	}
	@Override
	public void DownloadCoversInOPDSList(byte aVal) {
		// _Changed runs only when Val(aVal) returns true, so a false result from the item sends no
		// notification; each simple setter below does the same.
		if (iItems.get(ZXCfgKey.DownloadCoversInOPDSList).Val(aVal))
			_Changed(ZXCfgKey.DownloadCoversInOPDSList);
	}

	@Override
	public byte MinSafeBrightness() {
		return (Byte)(iItems.get(ZXCfgKey.MinSafeBrightness).Val());
	}
	
	@Override
	public void MinSafeBrightness(byte aVal) {
		// The new minimum is pushed to the profiles only when the item accepted it, and _Changed
		// runs before _CheckBrightness so the key is reported before any per-profile Brightness
		// writes.
		if (iItems.get(ZXCfgKey.MinSafeBrightness).Val(aVal)) {
			_Changed(ZXCfgKey.MinSafeBrightness);
			_CheckBrightness();
		}
	}
	/**
	 * Reads the current minimum and the color flag once, then reads each light profile's
	 * brightness, clamps it and writes it back through the two-argument-plus-flag Brightness
	 * overload.
	 */
	private void _CheckBrightness() {
		byte aVal = MinSafeBrightness();
		boolean hasColor = UseColorBrightness();
		for (String lp : LightProfileNames()) {
			// The flag starts true and is passed to the read; whatever Val it holds afterwards is
			// passed unchanged to the write, so the profile keeps that own-brightness setting.
			ZXBool hasOwnBrightness = new ZXBool(true);
			int p = this.Brightness(lp, hasOwnBrightness);
			// With color brightness a negative value is only floored at -25 (-40 becomes -25, -10
			// stays -10); a value of 0 or more still falls to the else branch. Without color any
			// value below the minimum is raised to it (minimum 20: 5 or -10 become 20).
			if (hasColor && p < 0)
				p = Math.max(p, -25);
			else if (p < aVal)
				p = aVal;
			// The write happens for every profile, including those whose value the clamp left
			// unchanged.
			Brightness(lp, p, hasOwnBrightness.Val);
		}
	}

	@Override
	public byte BookReadingActionByLongTap() {
		return (Byte)(iItems.get(ZXCfgKey.BookReadingActionByLongTap).Val());
	}
	@Override
	public void BookReadingActionByLongTap(byte aVal) {
		if (iItems.get(ZXCfgKey.BookReadingActionByLongTap).Val(aVal))
			_Changed(ZXCfgKey.BookReadingActionByLongTap);
	}
	
	@Override
	public byte BookReadingActionByDoubleTap() {
		return (Byte)(iItems.get(ZXCfgKey.BookReadingActionByDoubleTap).Val());
	}
	@Override
	public void BookReadingActionByDoubleTap(byte aVal) {
		if (iItems.get(ZXCfgKey.BookReadingActionByDoubleTap).Val(aVal))
			_Changed(ZXCfgKey.BookReadingActionByDoubleTap);
	}
	
	@Override
	public byte WaveAutoscrollDelimiterHeight() {
		return (Byte)(iItems.get(ZXCfgKey.WaveAutoscrollDelimiterHeight).Val());
	}
	@Override
	public void WaveAutoscrollDelimiterHeight(byte aVal) {
		if (iItems.get(ZXCfgKey.WaveAutoscrollDelimiterHeight).Val(aVal))
			_Changed(ZXCfgKey.WaveAutoscrollDelimiterHeight);
	}
	
	@Override
	public byte InterfaceLanguage() {
		return (Byte)(iItems.get(ZXCfgKey.InterfaceLanguage).Val());
	}
	@Override
	public void InterfaceLanguage(byte aVal) {
		if (iItems.get(ZXCfgKey.InterfaceLanguage).Val(aVal))
			_Changed(ZXCfgKey.InterfaceLanguage);
	}
	
	@Override
	public byte BooksAddingListViewType() {
		return (Byte)(iItems.get(ZXCfgKey.BooksAddingListViewType).Val());
	}
	@Override
	public void BooksAddingListViewType(byte aVal) {
		if (iItems.get(ZXCfgKey.BooksAddingListViewType).Val(aVal))
			_Changed(ZXCfgKey.BooksAddingListViewType);
	}
	
	@Override
	public byte LibraryListViewType() {
		return (Byte)(iItems.get(ZXCfgKey.LibraryListViewType).Val());
	}
	@Override
	public void LibraryListViewType(byte aVal) {
		if (iItems.get(ZXCfgKey.LibraryListViewType).Val(aVal))
			_Changed(ZXCfgKey.LibraryListViewType);
	}	
	
	@Override
	public byte ScreenOrientation() {
		return (Byte)(iItems.get(ZXCfgKey.ScreenOrientation).Val());
	}
	@Override
	public void ScreenOrientation(byte aVal) {
		if (iItems.get(ZXCfgKey.ScreenOrientation).Val(aVal))
			_Changed(ZXCfgKey.ScreenOrientation);
	}
	
	@Override
	public byte EInkFastUpdateCnt() {
		return (Byte)(iItems.get(ZXCfgKey.EInkFastUpdateCnt).Val());
	}
	@Override
	public void EInkFastUpdateCnt(byte aVal) {
		if (iItems.get(ZXCfgKey.EInkFastUpdateCnt).Val(aVal))
			_Changed(ZXCfgKey.EInkFastUpdateCnt);
	}
	
	
	@Override
	public byte BookControlHorizontalZonesCount() {
		return (Byte)(iItems.get(ZXCfgKey.BookControlHorizontalZonesCount).Val());
	}
	@Override
	public void BookControlHorizontalZonesCount(byte aVal) {
		if (iItems.get(ZXCfgKey.BookControlHorizontalZonesCount).Val(aVal))
			_Changed(ZXCfgKey.BookControlHorizontalZonesCount);
	}
	
	@Override
	public byte BookControlVerticalZonesCount() {
		return (Byte)(iItems.get(ZXCfgKey.BookControlVerticalZonesCount).Val());
	}
	@Override
	public void BookControlVerticalZonesCount(byte aVal) {
		if (iItems.get(ZXCfgKey.BookControlVerticalZonesCount).Val(aVal))
			_Changed(ZXCfgKey.BookControlVerticalZonesCount);
	}
	
	@Override
	public byte BookControlLeftEdgeAction() {
		return (Byte)(iItems.get(ZXCfgKey.BookControlLeftEdgeAction).Val());
	}
	@Override
	public void BookControlLeftEdgeAction(byte aVal) {
		if (iItems.get(ZXCfgKey.BookControlLeftEdgeAction).Val(aVal))
			_Changed(ZXCfgKey.BookControlLeftEdgeAction);
	}
	
	@Override
	public byte BookControlRightEdgeAction() {
		return (Byte)(iItems.get(ZXCfgKey.BookControlRightEdgeAction).Val());
	}
	@Override
	public void BookControlRightEdgeAction(byte aVal) {
		if (iItems.get(ZXCfgKey.BookControlRightEdgeAction).Val(aVal))
			_Changed(ZXCfgKey.BookControlRightEdgeAction);
	}

	
	@Override
	public byte InfobarBookMeta() {
		return (Byte)(iItems.get(ZXCfgKey.InfobarBookMeta).Val());
	}
	@Override
	public void InfobarBookMeta(byte aVal) {
		if (iItems.get(ZXCfgKey.InfobarBookMeta).Val(aVal))
			_Changed(ZXCfgKey.InfobarBookMeta);
	}
	
	@Override
	public byte InfobarBookMetaChanging() {
		return (Byte)(iItems.get(ZXCfgKey.InfobarBookMetaChanging).Val());
	}
	@Override
	public void InfobarBookMetaChanging(byte aVal) {
		if (iItems.get(ZXCfgKey.InfobarBookMetaChanging).Val(aVal))
			_Changed(ZXCfgKey.InfobarBookMetaChanging);
	}
	
	@Override
	public byte DockablePanelPosition() {
		return (Byte)(iItems.get(ZXCfgKey.DockablePanelPosition).Val());
	}
	@Override
	public void DockablePanelPosition(byte aVal) {
		if (iItems.get(ZXCfgKey.DockablePanelPosition).Val(aVal))
			_Changed(ZXCfgKey.DockablePanelPosition);
	}
	
	@Override
	public short InfobarLongSideMarginDPI(boolean asPixels) {
		// The item must hold a Short; when asPixels is false the stored DPI-unit value is returned
		// as is.
		Short ret = (Short)(iItems.get(ZXCfgKey.InfobarLongSideMargin).Val()); 
		// DpiUnitsToPixels converts the stored units, and the result is narrowed to short by the
		// cast; the other margin and height getters below use the same conversion.
		return  (short)( asPixels ? DpiUnitsToPixels(ret) : ret) ;
	}
	@Override
	public void InfobarLongSideMarginDPI(short aVal) {
		if (iItems.get(ZXCfgKey.InfobarLongSideMargin).Val(aVal))
			_Changed(ZXCfgKey.InfobarLongSideMargin);
	}
	
	@Override
	public short InfobarLeftMarginDPI(boolean asPixels) {
		Short ret = (Short)(iItems.get(ZXCfgKey.InfobarLeftMargin).Val()); 
		return  (short)( asPixels ? DpiUnitsToPixels(ret) : ret) ;
	}
	@Override
	public void InfobarLeftMarginDPI(short aVal) {
		if (iItems.get(ZXCfgKey.InfobarLeftMargin).Val(aVal))
			_Changed(ZXCfgKey.InfobarLeftMargin);
	}
	
	@Override
	public short InfobarRightMarginDPI(boolean asPixels) {
		Short ret = (Short)(iItems.get(ZXCfgKey.InfobarRightMargin).Val()); 
		return  (short)( asPixels ? DpiUnitsToPixels(ret) : ret) ;
	}
	@Override
	public void InfobarRightMarginDPI(short aVal) {
		if (iItems.get(ZXCfgKey.InfobarRightMargin).Val(aVal))
			_Changed(ZXCfgKey.InfobarRightMargin);
	}	
	

	@Override
	public short InterfaceMinItemHeightDPI(boolean asPixels) {
		Short ret = (Short)(iItems.get(ZXCfgKey.InterfaceMinItemHeight).Val()); 
		return  (short)( asPixels ? DpiUnitsToPixels(ret) : ret) ;
	}
	@Override
	public void InterfaceMinItemHeightDPI(short aVal) {
		if (iItems.get(ZXCfgKey.InterfaceMinItemHeight).Val(aVal))
			_Changed(ZXCfgKey.InterfaceMinItemHeight);
	}		


	@Override
	public short NewParagraphOffsetDPI(boolean asPixels) {
		Short ret = (Short)(iItems.get(ZXCfgKey.NewParagraphOffset).Val()); 
		return  (short)( asPixels ? DpiUnitsToPixels(ret) : ret) ;
	}
	@Override
	public void NewParagraphOffsetDPI(short aVal) {
		if (iItems.get(ZXCfgKey.NewParagraphOffset).Val(aVal))
			_Changed(ZXCfgKey.NewParagraphOffset);
	}
	
	
	@Override
	public byte BookAutoScrollType() {
		return (Byte)(iItems.get(ZXCfgKey.BookAutoScrollType).Val());
	}
	@Override
	public void BookAutoScrollType(byte aVal) {
		if (iItems.get(ZXCfgKey.BookAutoScrollType).Val(aVal))
			_Changed(ZXCfgKey.BookAutoScrollType);
	}		

	
	@Override
	public byte DockablePanelState() {
		return (Byte)(iItems.get(ZXCfgKey.DockablePanelState).Val());
	}
	@Override
	public void DockablePanelState(byte aVal) {
		if (iItems.get(ZXCfgKey.DockablePanelState).Val(aVal))
			_Changed(ZXCfgKey.DockablePanelState);
	}	

	
	@Override
	public byte InfobarProgressChaptersWidth() {
		return (Byte)(iItems.get(ZXCfgKey.InfobarProgressChaptersWidth).Val());
	}
	@Override
	public void InfobarProgressChaptersWidth(byte aVal) {
		if (iItems.get(ZXCfgKey.InfobarProgressChaptersWidth).Val(aVal))
			_Changed(ZXCfgKey.InfobarProgressChaptersWidth);
	}	
	
	
	@Override
	public ArrayList<String> BooksMonitorFolders() {
		// A new list is built from the stored one, so a caller that edits the returned list does
		// not change the stored folders.
		return new ArrayList<String>((ArrayList<String>)(iItems.get(ZXCfgKey.BooksMonitorFolders).Val()));
	}
	@Override
	public void BooksMonitorFolders(ArrayList<String> aVal) {
		// The caller's list is copied before it is stored, so later edits to aVal do not reach the
		// setting.
		if (iItems.get(ZXCfgKey.BooksMonitorFolders).Val(new ArrayList<String>(aVal)))
			_Changed(ZXCfgKey.BooksMonitorFolders);
	}

	
	@Override
	public ArrayList<ZXBookReadingOnKeyActionData> BookReadingOnKeyActionData() {
		// Both the read here and the write below go through Clone, so callers and the stored
		// setting never hold the same list object.
		return ZXCfgBookReadingOnKeyActionDataItem.Clone((ArrayList<ZXBookReadingOnKeyActionData>)(iItems.get(ZXCfgKey.BookReadingOnKeyActionData).Val()));
	}
	@Override
	public void BookReadingOnKeyActionData(ArrayList<ZXBookReadingOnKeyActionData> aVal) {
		if (iItems.get(ZXCfgKey.BookReadingOnKeyActionData).Val(ZXCfgBookReadingOnKeyActionDataItem.Clone(aVal)))
			_Changed(ZXCfgKey.BookReadingOnKeyActionData);	
	}
	
	@Override
	public byte BookReadingOnKeyCmd(int key, byte aMode, byte aAction) {
		// The stored list is read directly without Clone because this method only looks up values.
		ArrayList<ZXBookReadingOnKeyActionData> keys = (ArrayList<ZXBookReadingOnKeyActionData>)(iItems.get(ZXCfgKey.BookReadingOnKeyActionData).Val());
		// Entries are checked in list order and the first one whose Code equals key decides the
		// result; later entries with the same code are ignored.
		for (ZXBookReadingOnKeyActionData keyData : keys) {
			if (keyData.Code() == key)
				return  keyData.Cmd(aMode, aAction);
		}
		// 0 is returned when no entry has this key code, including when the list is empty.
		return 0;
	}
	
	
	@Override
	public boolean IsMenuPossible(boolean aRepairIfNotPossible) {
		// Overridden means some entry has code 82; exists means some entry already maps command
		// 26, or the code-82 entry keeps command 0 for action 0.
		boolean keyMenuOverriden = false;
		boolean keyMenuExists = false;

		ArrayList<ZXBookReadingOnKeyActionData> keys = (ArrayList<ZXBookReadingOnKeyActionData>)(iItems.get(ZXCfgKey.BookReadingOnKeyActionData).Val());
		for (ZXBookReadingOnKeyActionData key : keys) {
			// 82 is the Android menu key code
			if (key.Code() == 82)
				keyMenuOverriden = true;
			// Any key entry counts here, not just code 82. For mode 0, action 0, command 0 on the
			// code-82 entry also counts as the menu existing.
			if (key.Cmd((byte)0,(byte)0) == 26 || (key.Code() == 82 && key.Cmd((byte)0,(byte)0) == 0) )
				keyMenuExists = true;
			// Actions 1 and 2 in mode 0 are checked for command 26 the same way, on every entry.
			if (key.Cmd((byte)0,(byte)1) == 26)
				keyMenuExists = true;
			if (key.Cmd((byte)0,(byte)2) == 26)
				keyMenuExists = true;
		}
		
		// The zone scan and the possible repair run only when code 82 is mapped and no key reaches
		// command 26; otherwise the method returns true.
		if (keyMenuOverriden && !keyMenuExists) {
			// Rows come from the vertical count and columns from the horizontal count, so the zone
			// array must be at least cols by rows or the indexing throws.
			int rows = BookControlVerticalZonesCount();
			int cols = BookControlHorizontalZonesCount();
			ZXBookReadingOnZoneActionData[][] zones = BookReadingOnZoneActionData();
			byte bySingleTap = BookReadingActionByTap();
			byte byLongTap = BookReadingActionByLongTap();
			byte byDoubleTap = BookReadingActionByDoubleTap();

			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					// The zone array is indexed column first, then row.
					ZXBookReadingOnZoneActionData zd = zones[col][row];
					
					// A zone's command 26 only counts when the matching tap setting is 5 or 6. For
					// example, single tap 6 and command 26 on action 0 returns true, but single
					// tap 2 with the same zone does not.
					if (zd.Cmd((byte)0,(byte)0) == 26 && (bySingleTap == 6 || bySingleTap == 5))
						return true;
					if (zd.Cmd((byte)0,(byte)1) == 26 && (byLongTap == 6 || byLongTap == 5))
						return true;
					if (zd.Cmd((byte)0,(byte)2) == 26 && (byDoubleTap == 6 || byDoubleTap == 5))
						return true;	
				}
			}
			
			// The repair sets mode 0, action 0 to command 26 on the first code-82 entry only. It
			// calls key.Cmd on an entry from the list Val() returned, not from a Clone of it.
			if (aRepairIfNotPossible) {
				for (ZXBookReadingOnKeyActionData key : keys) {
					if (key.Code() == 82) {
						key.Cmd((byte)0, (byte)0, (byte)26);
						break;
					}
				}
			}
			
			// false is returned even when a repair was made, so the caller learns that the menu
			// was unreachable at the time of the check.
			return false;
		}
		
		// true when no entry uses code 82, or when some key already maps command 26.
		return true;

	}
	
	@Override
	public ZXBookReadingOnZoneActionData[][] BookReadingOnZoneActionData() {
		return ZXCfgBookReadingOnZoneActionDataItem.Clone((ZXBookReadingOnZoneActionData[][])(iItems.get(ZXCfgKey.BookReadingOnZoneActionData).Val()));
	}
	@Override
	public void BookReadingOnZoneActionData(ZXBookReadingOnZoneActionData[][] aVal) {
		if (iItems.get(ZXCfgKey.BookReadingOnZoneActionData).Val(ZXCfgBookReadingOnZoneActionDataItem.Clone(aVal)))
			_Changed(ZXCfgKey.BookReadingOnZoneActionData);	
	}
	
	@Override
	public ZXCfgReorderableListItemData[] FastSettingsItems() {
		return ZXCfgReorderableListItem.Clone((ZXCfgReorderableListItemData[])(iItems.get(ZXCfgKey.FastSettingsItems).Val()));
	}
	@Override
	public void FastSettingsItems(ZXCfgReorderableListItemData[] aVal) {
		if (iItems.get(ZXCfgKey.FastSettingsItems).Val(ZXCfgReorderableListItem.Clone(aVal)))
			_Changed(ZXCfgKey.FastSettingsItems);		
	}

	
	@Override
	public ZXCfgReorderableListItemData[] DockablePanelItems(Short aKey) {
		// aKey is chosen by the caller and must name an item that holds a
		// ZXCfgReorderableListItemData array; Hashtable.get returns null for an absent key, and
		// the Val() call then throws NullPointerException.
		ZXCfgReorderableListItemData[] ret = ZXCfgReorderableListItem.Clone((ZXCfgReorderableListItemData[])(iItems.get(aKey).Val()));
		// An empty stored array is reported as null, so callers see no items the same way whether
		// the array is missing or empty.
		if (ret.length == 0)
			ret = null;
		return ret;
	}
	@Override
	public void DockablePanelItems(Short aKey, ZXCfgReorderableListItemData[] aVal) {
		// Unlike the getter, the setter stores an empty array as given; only the read turns it
		// into null.
		if (iItems.get(aKey).Val(ZXCfgReorderableListItem.Clone(aVal)))
			_Changed(aKey);		
	}

	@Override
	public String Dictionary() {
		// A new String is built from the stored value, so the item must hold a non-null String or
		// this throws.
		return new String((String)(iItems.get(ZXCfgKey.Dictionary).Val()));	}
	@Override
	public void Dictionary(String aVal) {
		if (iItems.get(ZXCfgKey.Dictionary).Val(aVal))
			_Changed(ZXCfgKey.Dictionary);
	}	

	@Override
	public String BooksAddingFolder() {
		return new String((String)(iItems.get(ZXCfgKey.BooksAddingFolder).Val()));	}
	@Override
	public void BooksAddingFolder(String aVal) {
		if (iItems.get(ZXCfgKey.BooksAddingFolder).Val(aVal))
			_Changed(ZXCfgKey.BooksAddingFolder);
	}	

	@Override
	public String CurrentStyleName() {
		return new String((String)(iItems.get(ZXCfgKey.CurrentStyleName).Val()));	}
	@Override
	public void CurrentStyleName(String aVal) {
		// The && stops before Val(aVal) when the name is not in StyleNames(), so an unknown style
		// name leaves the item untouched. On a stored change, _SetCurrrentStyle runs before
		// _Changed.
		if (StyleNames().contains(aVal) && iItems.get(ZXCfgKey.CurrentStyleName).Val(aVal)) {
			_SetCurrrentStyle();
			_Changed(ZXCfgKey.CurrentStyleName);
		}
	}	

	
	/**
	 * Every accessor reads and writes through this table; keys are the ZXCfgKey ids, or the key
	 * the caller passes to DockablePanelItems.
	 */
	private Hashtable<Short,ZXCfgItemBase> iItems;
}
