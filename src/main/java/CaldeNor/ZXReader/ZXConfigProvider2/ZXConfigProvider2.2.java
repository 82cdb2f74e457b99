/*
 * Builds the reader's default configuration in memory: two light profiles, one style, and a table
 * of typed setting items keyed by short configuration keys, most numeric ones created with a
 * default value followed by a lower and an upper bound. The constructor fills the profile and
 * style maps first, because their names become the values of CurrentLightProfileName and
 * CurrentStyleName. It then assembles the composite defaults (a tap-zone grid, a fast-settings
 * list and a catalog list) and stores them in the item table. Only once every item is in place
 * does it call the current-style, current-profile and check routines.
 */
package CaldeNor.ZXReader.ZXConfigProvider2;

import CaldeNor.ZXReader.ZXInterfaces.ZXIConfigProvider;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Configuration provider whose whole default state is created by its constructor; the three maps
 * below hold that state.
 */
public class ZXConfigProvider2 implements ZXIConfigProvider
{
	private final short IE_Part_Profile = 1;
	private final short IE_Part_Style = 2;
	private final short IE_Part_Common = 3;
	private final short IE_Gfx = 4;
	private final short IE_Pseudo_All = 5;
	private final short IE_Item = 6;
	private final short IE_CfgKeys = 7;
	/**
	 * Light profiles keyed by the value of each profile's own LightProfileName item, so a
	 * profile's name and its map key start out equal.
	 */
	private Hashtable<String, ZXLightProfile> iProfiles;
	/**
	 * Styles keyed by the style's Name value, filled the same way as the profiles.
	 */
	private Hashtable<String, ZXStyleData> iAllStyles;
	/**
	 * Setting items keyed by a short configuration key; each value is a typed item subclass, such
	 * as byte, short, bool, string or list.
	 */
	private Hashtable<Short, ZXCfgItemBase> iItems;
	
	
	/**
	 * Order matters here: profiles and style come first, so their names are known before the items
	 * that record the current choices are built.
	 */
	public ZXConfigProvider2()
	{
		// The capacity is only an initial size hint; the map still grows if more profiles are
		// added.
		iProfiles = new Hashtable<String, ZXLightProfile>(2);
		ZXLightProfile lpDay = new ZXLightProfile(true);
		// Hashtable.put throws NullPointerException on a null key, so a profile whose name value
		// is null would fail here; if both profiles had the same name, the night one would replace
		// the day one.
		iProfiles.put((String)lpDay.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileName).Val(), lpDay);
		ZXLightProfile lpNight = new ZXLightProfile(false);
		iProfiles.put((String)lpNight.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileName).Val(), lpNight);
		// The current profile starts as the day profile (the one built with true).
		String currentProfileName = (String)lpDay.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileName).Val(); 
		iAllStyles = new Hashtable<String, ZXStyleData>(1);
		ZXStyleData sd = new ZXStyleData();
		iAllStyles.put(sd.Name.Val(), sd);
		// With only one style created, that style's name is the initial current style.
		String currentStyleName = sd.Name.Val();

		// default tap zone actions: only the first two zones of the first row get commands
		final int onZoneVHCount = 5;		
		// The grid is indexed [h][v], and every one of the 25 cells gets its own object, so none
		// are left null.
		ZXIConfigProvider.ZXBookReadingOnZoneActionData[][] zonesActions = new ZXIConfigProvider.ZXBookReadingOnZoneActionData[onZoneVHCount][onZoneVHCount];
		for (int h=0;h<onZoneVHCount;h++)
			for (int v=0;v<onZoneVHCount;v++)
			{
				zonesActions[h][v] = new ZXIConfigProvider.ZXBookReadingOnZoneActionData();
				if (h == 0 && v == 0)
				{
					// Cell [0][0] gets value 2 at slot 0 and value 1 at slot 1; cell [0][1] below
					// gets the same two values swapped.
					zonesActions[h][v].Cmd((byte)0, (byte)0, (byte)2);
					zonesActions[h][v].Cmd((byte)1, (byte)0, (byte)1);
				}	
				else if (h == 0 && v == 1)
				{
					zonesActions[h][v].Cmd((byte)0, (byte)0, (byte)1);
					zonesActions[h][v].Cmd((byte)1, (byte)0, (byte)2);
				}	
			}	

		// The array is sized for exactly the eight blocks below; p is incremented in each one and
		// ends at 8, so a ninth block would throw ArrayIndexOutOfBoundsException unless the size
		// is raised.
		ZXIConfigProvider.ZXCfgReorderableListItemData[] fastSettingsItems = new ZXIConfigProvider.ZXCfgReorderableListItemData[8];
		int p = 0;
		{
			ZXIConfigProvider.ZXCfgReorderableListItemData item = new ZXIConfigProvider.ZXCfgReorderableListItemData();
			// IDs run from 0 to 7 in list order. Entries 0 to 3 start switched on and entries 4 to
			// 7 start off.
			item.ID = 0;
			item.On = true;
			fastSettingsItems[p++] = item; 
		}	
		{
			ZXIConfigProvider.ZXCfgReorderableListItemData item = new ZXIConfigProvider.ZXCfgReorderableListItemData();
			item.ID = 1;
			item.On = true;
			fastSettingsItems[p++] = item; 
		}	
		{
			ZXIConfigProvider.ZXCfgReorderableListItemData item = new ZXIConfigProvider.ZXCfgReorderableListItemData();
			item.ID = 2;
			item.On = true;
			fastSettingsItems[p++] = item; 
		}	
		{
			ZXIConfigProvider.ZXCfgReorderableListItemData item = new ZXIConfigProvider.ZXCfgReorderableListItemData();
			item.ID = 3;
			item.On = true;
			fastSettingsItems[p++] = item; 
		}	
		{
			ZXIConfigProvider.ZXCfgReorderableListItemData item = new ZXIConfigProvider.ZXCfgReorderableListItemData();
			item.ID = 4;
			item.On = false;
			fastSettingsItems[p++] = item; 
		}	
		{
			ZXIConfigProvider.ZXCfgReorderableListItemData item = new ZXIConfigProvider.ZXCfgReorderableListItemData();
			item.ID = 5;
			item.On = false;
			fastSettingsItems[p++] = item; 
		}	
		{
			ZXIConfigProvider.ZXCfgReorderableListItemData item = new ZXIConfigProvider.ZXCfgReorderableListItemData();
			item.ID = 6;
			item.On = false;
			fastSettingsItems[p++] = item; 
		}	
		{
			ZXIConfigProvider.ZXCfgReorderableListItemData item = new ZXIConfigProvider.ZXCfgReorderableListItemData();
			item.ID = 7;
			item.On = false;
			fastSettingsItems[p++] = item; 
		}	

		// Two catalog entries are pre-filled, each with a display name and a feed address, and the
		// list is stored below as the OPDSList item.
		ArrayList<ZXIConfigProvider.ZXOPDSData> opdsList = new ArrayList<ZXIConfigProvider.ZXOPDSData>(); 
		ZXIConfigProvider.ZXOPDSData opds = new ZXIConfigProvider.ZXOPDSData();
		opds.Name = "EpubBooks"; 		
		opds.URL = "http://www.epubbooks.ru/index.xml";		
		opdsList.add(opds); 
		opds = new ZXIConfigProvider.ZXOPDSData();
		opds.Name = "Project Gutenberg"; 		
		opds.URL = "http://m.gutenberg.org/ebooks/?format=opds";		
		opdsList.add(opds); 
		
		iItems = new Hashtable<Short, ZXCfgItemBase>();
	    // The upper bound is the Dummy constant minus one, narrowed to byte, so the allowed range
	    // stops one value short of Dummy.
	    iItems.put(ZXCfgKey.BacklightDuration, new ZXCfgByteItem((byte)0, (byte)0, (byte) (ZXIConfigProvider.ZXBacklightDuration.Dummy-1)));
	    iItems.put(ZXCfgKey.InfobarContent, new ZXCfgShortItem((short)-1, null, null));
	    // The default is the device DPI capped at 100; for example, a DPI of 160 gives 100 and a
	    // DPI of 72 gives 72.
	    iItems.put(ZXCfgKey.DpiUnitDivide, new ZXCfgShortItem((short)Math.min(100, ZXApp.System().DPI()), null, null));
	    iItems.put(ZXCfgKey.LibraryItemContent, new ZXCfgShortItem((short)253, null, null));
	    // The default is 1.3 times the minimum width, truncated by the short cast; for a minimum
	    // of 100 it would be 130. The bounds are the minimum and maximum constants.
	    iItems.put(ZXCfgKey.LibraryCoverWidth, new ZXCfgShortItem((short) (MinLibraryCoverWidth * 1.3), (short) MinLibraryCoverWidth, (short) MaxLibraryCoverWidth));
	    iItems.put(ZXCfgKey.InfobarPos, new ZXCfgByteItem((byte)4, (byte)0, (byte)5));
	    iItems.put(ZXCfgKey.BookFingerScrollType, new ZXCfgByteItem((byte)1, (byte)0, (byte)3));
	    iItems.put(ZXCfgKey.BookPageTurningEffect, new ZXCfgByteItem((byte)0, (byte)0, (byte)2));
	    iItems.put(ZXCfgKey.ChapterPageBreak, new ZXCfgBoolItem(true));
	    iItems.put(ZXCfgKey.ShutdownKeys, new ZXCfgBoolItem(false));
	    iItems.put(ZXCfgKey.InterfaceItalic, new ZXCfgBoolItem(false));
	    iItems.put(ZXCfgKey.InterfaceBold, new ZXCfgBoolItem(false));
	    // Here the default equals the lower bound, so the height starts at its smallest allowed
	    // value, 3.
	    iItems.put(ZXCfgKey.InfobarProgressHeight, new ZXCfgByteItem((byte)3, (byte)3, (byte)10));
	    iItems.put(ZXCfgKey.MenuType, new ZXCfgByteItem((byte)0, (byte)0, (byte)2));
	    iItems.put(ZXCfgKey.LibrarySettingsMaximized, new ZXCfgBoolItem(false));
		iItems.put(ZXCfgKey.IsTXTJoinLines, new ZXCfgBoolItem(true));
		iItems.put(ZXCfgKey.TextHilight, new ZXCfgByteItem((byte)0, (byte)0, (byte)127));
		iItems.put(ZXCfgKey.SlidingMenuPos, new ZXCfgByteItem((byte)1, (byte)0, (byte)127));
		iItems.put(ZXCfgKey.OPDSProxy, new ZXCfgHOVStringItem("", false));
		iItems.put(ZXCfgKey.TurnFullPage, new ZXCfgBoolItem(true));
		iItems.put(ZXCfgKey.ShowNotes, new ZXCfgBoolItem(true));
		iItems.put(ZXCfgKey.DontCutImages, new ZXCfgBoolItem(true));
		iItems.put(ZXCfgKey.DockablePanelVisible, new ZXCfgBoolItem(false));
		iItems.put(ZXCfgKey.UseColorBrightness, new ZXCfgBoolItem(true));
		iItems.put(ZXCfgKey.InfobarProgressAsDelimiter, new ZXCfgBoolItem(true));
		iItems.put(ZXCfgKey.Vibro, new ZXCfgBoolItem(false));
		iItems.put(ZXCfgKey.ShowInfobar, new ZXCfgBoolItem(true));
		iItems.put(ZXCfgKey.ShowAndroidBar, new ZXCfgBoolItem(true));
		iItems.put(ZXCfgKey.FullLineAfterScroll, new ZXCfgBoolItem(false));
		iItems.put(ZXCfgKey.ShowAnnotationFromMetaInBookBody, new ZXCfgBoolItem(true));
		iItems.put(ZXCfgKey.DownloaderOnlyWIFI, new ZXCfgBoolItem(false));
		iItems.put(ZXCfgKey.CloseFastSettingAfterChoosingProfile, new ZXCfgBoolItem(false));
		iItems.put(ZXCfgKey.BookControlVerticalZonesCount, new ZXCfgByteItem((byte)2, (byte)1, (byte)5));
		iItems.put(ZXCfgKey.BookControlHorizontalZonesCount, new ZXCfgByteItem((byte)1, (byte)1, (byte)5));
		iItems.put(ZXCfgKey.EInkFastUpdateCnt, new ZXCfgByteItem((byte)0, (byte)0, (byte)50));
		iItems.put(ZXCfgKey.ScreenOrientation, new ZXCfgByteItem((byte)0, (byte)0, (byte)3));
		iItems.put(ZXCfgKey.LibraryListViewType, new ZXCfgByteItem((byte)0, (byte)0, (byte)1));
		iItems.put(ZXCfgKey.BooksAddingListViewType, new ZXCfgByteItem((byte)0, (byte)0, (byte)1));
		iItems.put(ZXCfgKey.InterfaceLanguage, new ZXCfgByteItem((byte)0, (byte)0, (byte)3));
		iItems.put(ZXCfgKey.WaveAutoscrollDelimiterHeight, new ZXCfgByteItem((byte)1, (byte)1, (byte)10));
		iItems.put(ZXCfgKey.BookReadingActionByDoubleTap, new ZXCfgByteItem((byte)0, (byte)0, (byte)7));

		iItems.put(ZXCfgKey.BookReadingActionByLongTap, new ZXCfgByteItem((byte)1, (byte)0, (byte)7));
		// The brightness floor starts at 6 and may range from 1 to 15.
		iItems.put(ZXCfgKey.MinSafeBrightness, new ZXCfgByteItem((byte)6, (byte)1, (byte)15));
		iItems.put(ZXCfgKey.DownloadCoversInOPDSList, new ZXCfgByteItem((byte)1, (byte)0, (byte)2));
		iItems.put(ZXCfgKey.BookReadingActionByTap, new ZXCfgByteItem((byte)5, (byte)0, (byte)7));
		iItems.put(ZXCfgKey.LinkActivationZone, new ZXCfgShortItem((short)4, (short)0, (short)20));
		iItems.put(ZXCfgKey.BookControlLeftEdgeAction, new ZXCfgByteItem((byte)2, (byte)0, (byte)3));

		iItems.put(ZXCfgKey.BookControlRightEdgeAction, new ZXCfgByteItem((byte)1, (byte)0, (byte)3));
		// This item and the two short items above it with values -1 and 253 pass null for both
		// bounds instead of a numeric range.
		iItems.put(ZXCfgKey.InfobarBookMeta, new ZXCfgByteItem((byte)3, null, null));
		iItems.put(ZXCfgKey.InfobarBookMetaChanging, new ZXCfgByteItem((byte)0, (byte)0, (byte)2));
		iItems.put(ZXCfgKey.DockablePanelPosition, new ZXCfgByteItem((byte)1, (byte)0, (byte)3));
		iItems.put(ZXCfgKey.InfobarLongSideMargin, new ZXCfgShortItem((short)0, (short)0, (short)50));
		iItems.put(ZXCfgKey.InfobarLeftMargin, new ZXCfgShortItem((short)0, (short)0, (short)50));
		iItems.put(ZXCfgKey.InfobarRightMargin, new ZXCfgShortItem((short)0, (short)0, (short)50));
		iItems.put(ZXCfgKey.InterfaceMinItemHeight, new ZXCfgShortItem((short)40, (short)30, (short)80));
		iItems.put(ZXCfgKey.NewParagraphOffset, new ZXCfgShortItem((short)10, (short)0, (short)40));

		iItems.put(ZXCfgKey.BookAutoScrollType, new ZXCfgByteItem((byte)0, (byte)0, (byte)2));
		iItems.put(ZXCfgKey.DockablePanelState, new ZXCfgByteItem((byte)0, (byte)0, (byte)2));
		iItems.put(ZXCfgKey.InfobarProgressChaptersWidth, new ZXCfgByteItem((byte)1, (byte)1, (byte)10));
		// The fast-settings array built above becomes this item's content, so its order and on/off
		// flags are the defaults.
		iItems.put(ZXCfgKey.FastSettingsItems, new ZXCfgReorderableListItem(fastSettingsItems));
		iItems.put(ZXCfgKey.BooksMonitorFolders, new ZXCfgStringsItem(new ArrayList<String>()));
		iItems.put(ZXCfgKey.BookReadingOnKeyActionData, new ZXCfgBookReadingOnKeyActionDataItem(new ArrayList<ZXIConfigProvider.ZXBookReadingOnKeyActionData>()));
		// The 5x5 zone grid is handed over here, along with the empty key-action list on the line
		// above.
		iItems.put(ZXCfgKey.BookReadingOnZoneActionData, new ZXCfgBookReadingOnZoneActionDataItem(zonesActions));

		iItems.put(ZXCfgKey.CurrentLightProfileName, new ZXCfgStringItem(currentProfileName));
		iItems.put(ZXCfgKey.FilenameExportCfg, new ZXCfgStringItem(""));
		iItems.put(ZXCfgKey.FilenameImportCfg, new ZXCfgStringItem(""));
		iItems.put(ZXCfgKey.CurrentStyleName, new ZXCfgStringItem(currentStyleName));
		// The file name is appended directly to the SDCard() result, with no separator inserted in
		// between.
		iItems.put(ZXCfgKey.CitationExportFilename, new ZXCfgStringItem(SDCard()+"citations.txt"));
		iItems.put(ZXCfgKey.Dictionary, new ZXCfgStringItem(""));
		iItems.put(ZXCfgKey.BooksAddingFolder, new ZXCfgStringItem(SDCard()));
		iItems.put(ZXCfgKey.InterfaceFontName, new ZXCfgStringItem("Droid Serif"));
		// The default speed of 150 is also the minimum, so the speed can only be raised from here.
		iItems.put(ZXCfgKey.SpeedBookPageTurningEffect, new ZXCfgShortItem((short)150, (short)150, (short)750));
		iItems.put(ZXCfgKey.SymbolsOnPage, new ZXCfgShortItem((short)2000, (short)200, (short)2500));

		// Each value is cast to byte first and then to short; 9, 6 and 55 all fit in a byte, so
		// they pass through unchanged.
		iItems.put(ZXCfgKey.InterfaceFontSize, new ZXCfgShortItem((short)((byte)9), (short)((byte)6), (short)((byte)55)));
		iItems.put(ZXCfgKey.OPDSList, new ZXCfgOPDSDataItem(opdsList));
		iItems.put(ZXCfgKey.OPDSDownloadingFolders, new ZXCfgStringsItem(new ArrayList<String>(), true));
		
		// Each panel item list from here on starts as an empty array rather than null.
		iItems.put(ZXCfgKey.ReaderViewPanelItems, new ZXCfgReorderableListItem(new ZXIConfigProvider.ZXCfgReorderableListItemData[0]));
		iItems.put(ZXCfgKey.LibraryViewPanelItems, new ZXCfgReorderableListItem(new ZXIConfigProvider.ZXCfgReorderableListItemData[0]));
		iItems.put(ZXCfgKey.BookScrollingAutoScrollSpeed, new ZXCfgByteItem((byte)5, (byte)1, (byte)25));
		iItems.put(ZXCfgKey.BookTurningAutoScrollSpeed, new ZXCfgByteItem((byte)5, (byte)1, (byte)30));
		iItems.put(ZXCfgKey.BookWaveAutoScrollSpeed, new ZXCfgByteItem((byte)5, (byte)1, (byte)30));
		iItems.put(ZXCfgKey.HidePaneAfterAction, new ZXCfgByteItem((byte)0, (byte)0, (byte)3));
		
		iItems.put(ZXCfgKey.BookInfoViewPanelItems, new ZXCfgReorderableListItem(new ZXIConfigProvider.ZXCfgReorderableListItemData[0]));
		iItems.put(ZXCfgKey.BooksInfoViewPanelItems, new ZXCfgReorderableListItem(new ZXIConfigProvider.ZXCfgReorderableListItemData[0]));
		iItems.put(ZXCfgKey.AddBooksPanelItemData, new ZXCfgReorderableListItem(new ZXIConfigProvider.ZXCfgReorderableListItemData[0]));
		iItems.put(ZXCfgKey.OPDSViewPanelItems, new ZXCfgReorderableListItem(new ZXIConfigProvider.ZXCfgReorderableListItemData[0]));
		iItems.put(ZXCfgKey.BookContentsPanelItems, new ZXCfgReorderableListItem(new ZXIConfigProvider.ZXCfgReorderableListItemData[0]));
		iItems.put(ZXCfgKey.CitationsPanelItems, new ZXCfgReorderableListItem(new ZXIConfigProvider.ZXCfgReorderableListItemData[0]));
		iItems.put(ZXCfgKey.ConfigViewPanelItems, new ZXCfgReorderableListItem(new ZXIConfigProvider.ZXCfgReorderableListItemData[0]));
		iItems.put(ZXCfgKey.DownloaderPanelItems, new ZXCfgReorderableListItem(new ZXIConfigProvider.ZXCfgReorderableListItemData[0]));
		iItems.put(ZXCfgKey.DirectoryChooserPanelItems, new ZXCfgReorderableListItem(new ZXIConfigProvider.ZXCfgReorderableListItemData[0]));
		iItems.put(ZXCfgKey.SyncFoldersViewPanelItems, new ZXCfgReorderableListItem(new ZXIConfigProvider.ZXCfgReorderableListItemData[0]));
		iItems.put(ZXCfgKey.Custom1PanelItem, new ZXCfgReorderableListItem(new ZXIConfigProvider.ZXCfgReorderableListItemData[0]));
		iItems.put(ZXCfgKey.OPDSDownloadSubFolder, new ZXCfgByteItem((byte)0, (byte)0, (byte)3));
		iItems.put(ZXCfgKey.ShowFinished, new ZXCfgBoolItem(true));
		iItems.put(ZXCfgKey.ScrollableLibraryItems, new ZXCfgBoolItem(true));

		// The default grouping, 10, is also the upper bound of the range.
		iItems.put(ZXCfgKey.LibraryCurrentGrouping, new ZXCfgByteItem((byte)10, (byte)0, (byte)10));
		
	    iItems.put(ZXCfgKey.BookLeftMargin, new ZXCfgShortItem((short)2, (short)0, (short)70));
	    iItems.put(ZXCfgKey.BookRightMargin, new ZXCfgShortItem((short)2, (short)0, (short)70));
	    iItems.put(ZXCfgKey.BookTopMargin, new ZXCfgShortItem((short)2, (short)0, (short)70));
	    iItems.put(ZXCfgKey.BookBottomMargin, new ZXCfgShortItem((short)2, (short)0, (short)70));
	    iItems.put(ZXCfgKey.LandscapePageCnt, new ZXCfgByteItem((byte)1, (byte)1, (byte)2));
	    iItems.put(ZXCfgKey.PagesBindingWidth, new ZXCfgShortItem((short)0, (short)0, (short)100));
	    iItems.put(ZXCfgKey.LibraryItemBottomMargin, new ZXCfgShortItem((short)0, (short)0, (short)80));
	    iItems.put(ZXCfgKey.LibraryItemTopMargin, new ZXCfgShortItem((short)0, (short)0, (short)80));
	    iItems.put(ZXCfgKey.LibraryItemRightMargin, new ZXCfgShortItem((short)0, (short)0, (short)80));
	    iItems.put(ZXCfgKey.LibraryItemLeftMargin, new ZXCfgShortItem((short)0, (short)0, (short)80));
		// one grouping path entry per key following LibraryGroupingPathsBegin
		for (byte n=0;n<10;n++)
			iItems.put((short)(ZXIConfigProvider.ZXCfgKey.LibraryGroupingPathsBegin+n), new ZXCfgStringItem(""));
		// These calls come after every map is fully populated, so any item or name they look up
		// has already been added.
		_SetCurrrentStyle();
		_SetCurrrentProfile();

		// The check runs last, after the current style and profile have been set.
		_CheckAll();
	}
}
