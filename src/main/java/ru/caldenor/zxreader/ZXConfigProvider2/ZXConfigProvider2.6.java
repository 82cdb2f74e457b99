package ru.caldenor.zxreader.ZXConfigProvider2;
import java.util.ArrayList;
import java.util.Hashtable;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;

/*
 * Accessors for the reader's configuration items: getters and setters for interface,
 * book reading, infobar and style/profile settings, which read from and write to the
 * shared item table.
 */
public class ZXConfigProvider2 implements ZXIConfigProvider{

	private ZXLightProfile iCurrentLightProfile;
	private ZXStyleData iCurrentStyle;

	private Hashtable<String, ZXLightProfile> iProfiles;
	private Hashtable<String, ZXStyleData> iAllStyles;

	/**
	 * All settings live here, keyed by the short constants of ZXCfgKey. Every accessor expects its
	 * key to be present.
	 */
	private Hashtable<Short, ZXCfgItemBase> iItems;

	@Override
	public void InterfaceLanguage(byte aVal) {
		// Each setter calls _Changed only when the item's Val setter returns true. The same
		// pattern is used for every key below.
		if (iItems.get(ZXCfgKey.InterfaceLanguage).Val((Byte)aVal))
			_Changed(ZXCfgKey.InterfaceLanguage);
	}

	@Override
	public byte BooksAddingListViewType()
	{
		return (byte)iItems.get(ZXCfgKey.BooksAddingListViewType).Val();
	}

	@Override
	public void BooksAddingListViewType(byte aVal) {
		if (iItems.get(ZXCfgKey.BooksAddingListViewType).Val((Byte)aVal))
			_Changed(ZXCfgKey.BooksAddingListViewType);
	}

	@Override
	public byte LibraryListViewType()
	{
		return (byte)iItems.get(ZXCfgKey.LibraryListViewType).Val();
	}

	@Override
	public void LibraryListViewType(byte aVal) {
		if (iItems.get(ZXCfgKey.LibraryListViewType).Val((Byte)aVal))
			_Changed(ZXCfgKey.LibraryListViewType);
	}

	@Override
	public byte ScreenOrientation()
	{
		return (byte)iItems.get(ZXCfgKey.ScreenOrientation).Val();
	}

	@Override
	public void ScreenOrientation(byte aVal) {
		if (iItems.get(ZXCfgKey.ScreenOrientation).Val((Byte)aVal))
			_Changed(ZXCfgKey.ScreenOrientation);
	}

	@Override
	public byte EInkFastUpdateCnt()
	{
		return (byte)iItems.get(ZXCfgKey.EInkFastUpdateCnt).Val();
	}

	@Override
	public void EInkFastUpdateCnt(byte aVal) {
		if (iItems.get(ZXCfgKey.EInkFastUpdateCnt).Val((Byte)aVal))
			_Changed(ZXCfgKey.EInkFastUpdateCnt);
	}

	@Override
	public byte BookControlHorizontalZonesCount()
	{
		return (byte)iItems.get(ZXCfgKey.BookControlHorizontalZonesCount).Val();
	}

	@Override
	public void BookControlHorizontalZonesCount(byte aVal) {
		if (iItems.get(ZXCfgKey.BookControlHorizontalZonesCount).Val((Byte)aVal))
			_Changed(ZXCfgKey.BookControlHorizontalZonesCount);
	}

	@Override
	public byte BookControlVerticalZonesCount()
	{
		return (byte)iItems.get(ZXCfgKey.BookControlVerticalZonesCount).Val();
	}

	@Override
	public void BookControlVerticalZonesCount(byte aVal) {
		if (iItems.get(ZXCfgKey.BookControlVerticalZonesCount).Val((Byte)aVal))
			_Changed(ZXCfgKey.BookControlVerticalZonesCount);
	}

	@Override
	public byte BookControlLeftEdgeAction()
	{
		return (byte)iItems.get(ZXCfgKey.BookControlLeftEdgeAction).Val();
	}

	@Override
	public void BookControlLeftEdgeAction(byte aVal) {
		if (iItems.get(ZXCfgKey.BookControlLeftEdgeAction).Val((Byte)aVal))
			_Changed(ZXCfgKey.BookControlLeftEdgeAction);
	}

	@Override
	public byte BookControlRightEdgeAction()
	{
		return (byte)iItems.get(ZXCfgKey.BookControlRightEdgeAction).Val();
	}

	@Override
	public void BookControlRightEdgeAction(byte aVal) {
		if (iItems.get(ZXCfgKey.BookControlRightEdgeAction).Val((Byte)aVal))
			_Changed(ZXCfgKey.BookControlRightEdgeAction);
	}

	@Override
	public byte InfobarBookMeta()
	{
		return (byte)iItems.get(ZXCfgKey.InfobarBookMeta).Val();
	}

	@Override
	public void InfobarBookMeta(byte aVal) {
		if (iItems.get(ZXCfgKey.InfobarBookMeta).Val((Byte)aVal))
			_Changed(ZXCfgKey.InfobarBookMeta);
	}

	@Override
	public byte InfobarBookMetaChanging()
	{
		return (byte)iItems.get(ZXCfgKey.InfobarBookMetaChanging).Val();
	}

	@Override
	public void InfobarBookMetaChanging(byte aVal) {
		if (iItems.get(ZXCfgKey.InfobarBookMetaChanging).Val((Byte)aVal))
			_Changed(ZXCfgKey.InfobarBookMetaChanging);
	}

	@Override
	public byte DockablePanelPosition()
	{
		return (byte)iItems.get(ZXCfgKey.DockablePanelPosition).Val();
	}

	@Override
	public void DockablePanelPosition(byte aVal) {
		if (iItems.get(ZXCfgKey.DockablePanelPosition).Val((Byte)aVal))
			_Changed(ZXCfgKey.DockablePanelPosition);
	}

	@Override
	public short InfobarLongSideMarginDPI(boolean asPixels)
	{
		// The value is stored in DPI units. With asPixels it is converted, and the result is
		// narrowed to short, so values above 32767 wrap.
		Short ret = (Short) iItems.get(ZXCfgKey.InfobarLongSideMargin).Val();
		return (short) (asPixels ? DpiUnitsToPixels(ret) : ret);
	}

	@Override
	public void InfobarLongSideMarginDPI(short aVal) {
		if (iItems.get(ZXCfgKey.InfobarLongSideMargin).Val((Short)aVal))
			_Changed(ZXCfgKey.InfobarLongSideMargin);
	}

	@Override
	public short InfobarLeftMarginDPI(boolean asPixels)
	{
		Short ret = (Short) iItems.get(ZXCfgKey.InfobarLeftMargin).Val();
		return (short) (asPixels ? DpiUnitsToPixels(ret) : ret);
	}

	@Override
	public void InfobarLeftMarginDPI(short aVal) {
		if (iItems.get(ZXCfgKey.InfobarLeftMargin).Val((Short)aVal))
			_Changed(ZXCfgKey.InfobarLeftMargin);
	}

	@Override
	public short InfobarRightMarginDPI(boolean asPixels)
	{
		Short ret = (Short) iItems.get(ZXCfgKey.InfobarRightMargin).Val();
		return (short) (asPixels ? DpiUnitsToPixels(ret) : ret);
	}

	@Override
	public void InfobarRightMarginDPI(short aVal) {
		if (iItems.get(ZXCfgKey.InfobarRightMargin).Val((Short)aVal))
			_Changed(ZXCfgKey.InfobarRightMargin);
	}

	@Override
	public short InterfaceMinItemHeightDPI(boolean asPixels)
	{
		Short ret = (Short) iItems.get(ZXCfgKey.InterfaceMinItemHeight).Val();
		return (short) (asPixels ? DpiUnitsToPixels(ret) : ret);
	}

	@Override
	public void InterfaceMinItemHeightDPI(short aVal) {
		if (iItems.get(ZXCfgKey.InterfaceMinItemHeight).Val((Short)aVal))
			_Changed(ZXCfgKey.InterfaceMinItemHeight);
	}

	@Override
	public short NewParagraphOffsetDPI(boolean asPixels)
	{
		Short ret = (Short) iItems.get(ZXCfgKey.NewParagraphOffset).Val();
		return (short) (asPixels ? DpiUnitsToPixels(ret) : ret);
	}

	@Override
	public void NewParagraphOffsetDPI(short aVal) {
		if (iItems.get(ZXCfgKey.NewParagraphOffset).Val((Short)aVal))
			_Changed(ZXCfgKey.NewParagraphOffset);
	}

	@Override
	public byte BookAutoScrollType()
	{
		return (byte)iItems.get(ZXCfgKey.BookAutoScrollType).Val();
	}

	@Override
	public void BookAutoScrollType(byte aVal) {
		if (iItems.get(ZXCfgKey.BookAutoScrollType).Val((Byte)aVal))
			_Changed(ZXCfgKey.BookAutoScrollType);
	}

	@Override
	public byte DockablePanelState()
	{
		return (byte)iItems.get(ZXCfgKey.DockablePanelState).Val();
	}

	@Override
	public void DockablePanelState(byte aVal) {
		if (iItems.get(ZXCfgKey.DockablePanelState).Val((Byte)aVal))
			_Changed(ZXCfgKey.DockablePanelState);
	}

	@Override
	public byte InfobarProgressChaptersWidth()
	{
		return (byte)iItems.get(ZXCfgKey.InfobarProgressChaptersWidth).Val();
	}

	@Override
	public void InfobarProgressChaptersWidth(byte aVal) {
		if (iItems.get(ZXCfgKey.InfobarProgressChaptersWidth).Val((Byte)aVal))
			_Changed(ZXCfgKey.InfobarProgressChaptersWidth);
	}

	@Override
	public ArrayList<String> BooksMonitorFolders()
	{
		@SuppressWarnings("unchecked")
		ArrayList<String> ret = (ArrayList<String>) iItems.get(ZXCfgKey.BooksMonitorFolders).Val();
		// A copy is returned so callers cannot change the stored list. An absent key makes get
		// return null, and the Val call then throws NullPointerException.
		return new ArrayList<String>(ret);
	}

	@Override
	public void BooksMonitorFolders(ArrayList<String> aVal) {
		// A copy is stored so later edits by the caller do not reach the item. A null list throws
		// NullPointerException.
		if (iItems.get(ZXCfgKey.BooksMonitorFolders).Val(new ArrayList<String>(aVal)))
			_Changed(ZXCfgKey.BooksMonitorFolders);
	}

	@Override
	public ArrayList<ZXBookReadingOnKeyActionData> BookReadingOnKeyActionData()
	{
		// Both getter and setter clone, so the stored key table never shares entries with callers.
		return ZXCfgBookReadingOnKeyActionDataItem.Clone(
				(ArrayList<ZXBookReadingOnKeyActionData>)iItems.get(ZXCfgKey.BookReadingOnKeyActionData).Val());
	}

	@Override
	public void BookReadingOnKeyActionData(ArrayList<ZXBookReadingOnKeyActionData> aVal) {
		if (iItems.get(ZXCfgKey.BookReadingOnKeyActionData).Val(ZXCfgBookReadingOnKeyActionDataItem.Clone(aVal)))
			_Changed(ZXCfgKey.BookReadingOnKeyActionData);
	}

	@Override
	public byte BookReadingOnKeyCmd(int key, byte aMode, byte aAction)
	{
		@SuppressWarnings("unchecked")
		ArrayList<ZXBookReadingOnKeyActionData> keys = (ArrayList<ZXBookReadingOnKeyActionData>) iItems.get(ZXCfgKey.BookReadingOnKeyActionData).Val();
		// The first entry with a matching code wins. If no entry matches, 0 is returned.
		for (ZXBookReadingOnKeyActionData keyData : keys) {
			if (keyData.Code() == key) {
				return keyData.Cmd(aMode, aAction);
			}
		}
		return 0;
	}

	@Override
	public boolean IsMenuPossible(boolean aRepairIfNotPossible) {
		boolean keyMenuOverriden = false;
		boolean keyMenuExists = false;
		@SuppressWarnings("unchecked")
		ArrayList<ZXBookReadingOnKeyActionData> keys =
		    (ArrayList<ZXBookReadingOnKeyActionData>) iItems.get(ZXCfgKey.BookReadingOnKeyActionData).Val();
		// The menu counts as reachable when key 82 keeps its default, or when any key has command
		// 26 for mode 0 and action 0, 1 or 2. A key with command 0 for mode 0 and action 0 also
		// counts.
		for (ZXBookReadingOnKeyActionData kd : keys){
			// 82 is Android's KEYCODE_MENU
			if (kd.Code() == 82)
				keyMenuOverriden = true;
			if ((kd.Cmd((byte)0, (byte)0) == 26) ||
					(kd.Cmd((byte)0, (byte)0) == 0))
				keyMenuExists = true;
			if (kd.Cmd((byte)0, (byte)1) == 26)
				keyMenuExists = true;
			if (kd.Cmd((byte)0, (byte)2) == 26)
				keyMenuExists = true;
		}
		if (keyMenuOverriden && (!keyMenuExists)){
			int rows = BookControlVerticalZonesCount();
			int cols = BookControlHorizontalZonesCount();
			ZXIConfigProvider.ZXBookReadingOnZoneActionData[][] zones = BookReadingOnZoneActionData();
			byte bySingleTap = BookReadingActionByTap();
			byte byLongTap = BookReadingActionByLongTap();
			byte byDoubleTap = BookReadingActionByDoubleTap();
			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					// The zone array is indexed column first, and it must be at least cols by
					// rows, since both counts come from separate settings.
					ZXIConfigProvider.ZXBookReadingOnZoneActionData zd = zones[col][row];
					// A zone bound to command 26 only counts when the matching tap setting is 6 or
					// 5.
					if ((zd.Cmd((byte)0, (byte)0) == 26) &&
							((bySingleTap == 6)||(bySingleTap == 5)))
						return true;
					if ((zd.Cmd((byte)0, (byte)1) == 26) &&
							((byLongTap == 6) || (byLongTap == 5)))
						return true;
					if ((zd.Cmd((byte)0, (byte)2) == 26) &&
							((byDoubleTap == 6) || (byDoubleTap == 5)))
						return true;
				}
			}
			// fix configuration
			if (aRepairIfNotPossible){
				// Only the first entry with key 82 is changed, setting mode 0 and action 0 to
				// command 26. The edit goes straight into the stored list, with no change
				// notification sent.
				for (ZXBookReadingOnKeyActionData kd : keys){
					if (kd.Code() == 82){
						kd.Cmd((byte)0, (byte)0, (byte)26);
						break;
					}
				}
			}
			// False is returned even after the entry was changed, so callers learn that the loaded
			// settings had no way to reach the menu.
			return false;
		}
		else{
			return true;
		}
	}

	@Override
	public ZXBookReadingOnZoneActionData[][] BookReadingOnZoneActionData(){
		return ZXCfgBookReadingOnZoneActionDataItem.Clone(
				(ZXBookReadingOnZoneActionData[][]) iItems.get(ZXCfgKey.BookReadingOnZoneActionData).Val());
	}

	@Override
	public void BookReadingOnZoneActionData(ZXBookReadingOnZoneActionData[][] aVal) {
		if (iItems.get(ZXCfgKey.BookReadingOnZoneActionData).Val(ZXCfgBookReadingOnZoneActionDataItem.Clone(aVal)))
			_Changed(ZXCfgKey.BookReadingOnZoneActionData);
	}

	/**
	 * Возвращает список элементов группы быстрого доступа окна настроек
	 */
	@Override
	public ZXCfgReorderableListItemData[] FastSettingsItems() {
		return ZXCfgReorderableListItem.Clone(
				(ZXCfgReorderableListItemData[])iItems.get(ZXCfgKey.FastSettingsItems).Val());
	}
	/**
	 * Изменяет список элементов быстрого доступа окна настроек
	 */
	@Override
	public void FastSettingsItems(ZXCfgReorderableListItemData[] aVal) {
		if (iItems.get(ZXCfgKey.FastSettingsItems).Val(ZXCfgReorderableListItem.Clone(aVal)))
			_Changed(ZXCfgKey.FastSettingsItems);
	}

	@Override
	public ZXCfgReorderableListItemData[] DockablePanelItems(Short aKey)	{
        ZXCfgReorderableListItemData[] ret = ZXCfgReorderableListItem.Clone(
                (ZXCfgReorderableListItemData[])iItems.get(aKey).Val());
        // An empty list is reported as null, so callers test for null rather than for length 0.
        if (ret.length == 0)
            ret = null;
	    return ret;
	}

	@Override
	public void DockablePanelItems(Short aKey, ZXCfgReorderableListItemData[] aVal) {
		// aKey selects which panel list is written. A key missing from iItems throws
		// NullPointerException.
		if (iItems.get(aKey).Val(ZXCfgReorderableListItem.Clone(aVal)))
			_Changed(aKey);
	}

	@Override
	public String Dictionary() {
		// A new String instance is returned. The setter stores aVal as given, since strings cannot
		// be changed.
		return new String((String) iItems.get(ZXCfgKey.Dictionary).Val());
	}

	@Override
	public void Dictionary(String aVal){
		if (iItems.get(ZXCfgKey.Dictionary).Val(aVal))
			_Changed(ZXCfgKey.Dictionary);
	}

	@Override
	public String BooksAddingFolder()
	{
		return new String((String) iItems.get(ZXCfgKey.BooksAddingFolder).Val());
	}

	@Override
	public void BooksAddingFolder(String aVal) {
		if (iItems.get(ZXCfgKey.BooksAddingFolder).Val(aVal))
			_Changed(ZXCfgKey.BooksAddingFolder);
	}

	@Override
	public String CurrentStyleName()
	{
		return new String((String)iItems.get(ZXCfgKey.CurrentStyleName).Val());
	}
	/**
	 * Делает текущим стиль с указанным именем.
	 * Если стиля нет в списке, то значение не устанавливается.
	 */
	@Override
	public void CurrentStyleName(String aVal) {
		// An unknown name is ignored, and iCurrentStyle is refreshed only when the stored value
		// actually changes.
		if (StyleNames().contains(aVal)){
			if (iItems.get(ZXCfgKey.CurrentStyleName).Val(aVal)){
			    // This must run after the item is written, since it reads the name back from the
			    // table.
			    _SetCurrrentStyle();
				_Changed(ZXCfgKey.CurrentStyleName);
			}
		}
	}
	/**
	 * Устанавливает текущий стиль
	 */
	private void _SetCurrrentStyle() {
		String cur = CurrentStyleName();
		iCurrentStyle = iAllStyles.get(cur);
	}

	@Override
	public String CurrentLightProfileName()
	{
		return new String((String)iItems.get(ZXCfgKey.CurrentLightProfileName).Val());
	}

	@Override
	public void CurrentLightProfileName(String aVal) {
		if (LightProfileNames().contains(aVal)){
			try {
			    // Notifications are held back so that the profile change and any style change it
			    // causes go out together. The finally block sends them even if a step throws.
			    DelayChangeNotification(true);
				if (iItems.get(ZXCfgKey.CurrentLightProfileName).Val(aVal)){
				    // The profile is resolved only after the new name is stored, because it reads
				    // the name back from the item table.
				    _SetCurrrentProfile();
					_Changed(ZXCfgKey.CurrentLightProfileName);
				}
			} finally {
			    SendDelayedChangeNotification(true);
			}
		}
	}
	/**
	 * Устанавливает текущий профиль.
	 * Если в профиле прописан стиль - делает его текущим.
	 */
	private void _SetCurrrentProfile() {
		String cur = CurrentLightProfileName();
		iCurrentLightProfile = iProfiles.get(cur);
		// A profile with a null or empty style name leaves the current style as it is. A style
		// name that is not in StyleNames is ignored by CurrentStyleName.
		String style = LightProfileStyleName(cur);
		if ((style != null) && (style.length() != 0))
			CurrentStyleName(style);
	}

	@Override
	public String FileNameExportCfg()
	{
		return new String((String) iItems.get(ZXCfgKey.FilenameExportCfg).Val());
	}

	@Override
	public void FileNameExportCfg(String aVal) {
		if (iItems.get(ZXCfgKey.FilenameExportCfg).Val(aVal))
			_Changed(ZXCfgKey.FilenameExportCfg);
	}

	@Override
	public String FileNameImportCfg()
	{
		return new String((String) iItems.get(ZXCfgKey.FilenameImportCfg).Val());
	}

	@Override
	public void FileNameImportCfg(String aVal) {
		if (iItems.get(ZXCfgKey.FilenameImportCfg).Val(aVal))
			_Changed(ZXCfgKey.FilenameImportCfg);
	}

	@Override
	public String InterfaceFontName(){
		return new String((String) iItems.get(ZXCfgKey.InterfaceFontName).Val());
	}
	@Override
	public void InterfaceFontName(String aVal){
		if (iItems.get(ZXCfgKey.InterfaceFontName).Val(aVal))
			_Changed(ZXCfgKey.InterfaceFontName);
	}
}
