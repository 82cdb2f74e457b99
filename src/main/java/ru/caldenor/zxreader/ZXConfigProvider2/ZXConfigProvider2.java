/*
 * Keeps all reader settings in memory as a common table keyed by short codes, named light profiles
 * and named text styles, and stores them as binary key, length and value records. The constructor
 * sets defaults; InitE creates the folders and loads the newest files, falling back to older names
 * whose pixel values are converted to DPI units. Setters store through an item and pass the key to
 * _Changed, which notifies the listener or queues the key while delayed. The cached current
 * profile and style must be refreshed whenever names or tables change. Export and Import move
 * chosen parts through a zip archive, working on a clone.
 */
package ru.caldenor.zxreader.ZXConfigProvider2;

import CaldeNor.ZXReader.R;
import android.os.Environment;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import ru.caldenor.zxreader.ZXCommon.ZXBool;
import ru.caldenor.zxreader.ZXCommon.ZXWrapper;
import ru.caldenor.zxreader.ZXCommon.ZXZipData;
import ru.caldenor.zxreader.ZXCommon.ZXZipUtils;
import ru.caldenor.zxreader.ZXDebugs;
import ru.caldenor.zxreader.ZXFileUtils;
import ru.caldenor.zxreader.ZXFoldersTree;
import ru.caldenor.zxreader.ZXFoldersTreeItem;
import ru.caldenor.zxreader.ZXFontManager;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXTTFFamilyData;
import ru.caldenor.zxreader.ZXUtils;
import ru.caldenor.zxreader.ZXZip.ZXZipEntry;
import ru.caldenor.zxreader.ZXZip.ZXZipOutputStream;

/**
 * The class has no synchronized methods; its tables and the delayed notification queue are changed
 * by whichever thread calls in, while _Changed and SendDelayedChangeNotification deliver to the
 * listener only on the UI thread.
 */
@SuppressWarnings({"unused", "unchecked"})
public class ZXConfigProvider2 implements ZXIConfigProvider
//--------------------------------------------------------------------------------------------------------------------
{
       
    // Set to true only at the end of InitE, after loading; _Save returns without writing while it
    // is false, so an instance that never ran InitE writes nothing on Save. _Copy carries it over
    // from the source.
    private boolean iInited = false;
	// Set by _Changed for the StyleList key, which adding, renaming or deleting a style sends; it
	// makes _IsStylesChanged true even when no remaining item is flagged, as after a deletion, and
	// _Save clears it once styles.239 is written.
	private boolean iStylesListChanged;
	// Same role for the profile list: set by _Changed for LightProfileList and cleared after
	// profiles.239 is written.
	private boolean iProfilesListChanged;
	
    //Some Paths ---------------------------------------------------------
    private String iSDCard = "";
    // Parent of the data folder, with a trailing slash; empty until RootDir fills it from the
    // dataFolder file or the SD card default. The path fields here all use the empty string as the
    // only "not yet computed" marker.
    private String iRootDirParent = "";
    // The Gfx, temp, config, download cache, crash and dictionary index paths derive from RootDir
    // and are cleared by RootDirParentE; iSDCard and iDSL depend only on the external storage path
    // and are never cleared.
    private String iGfxDir = "";
    private String iTempDir = "";
	private String iConfigDir = "";
    private String iDownloadCacheDir = "";
    private String iCrashDir = "";
    private String iDSL = "";
    private String iDSLIndexDir = "";
    
    //ZXIParts
	private final short IE_Part_Profile=1;
	private final short IE_Part_Style=2;
	private final short IE_Part_Common=3;
    //Other
	private final short IE_Gfx=4;
	private final short IE_Pseudo_All=5;
	private final short IE_Item=6;
	private final short IE_CfgKeys=7;	
    
    //Configuration Items -----------------------------------------------
    /**
     * Common settings keyed by ZXCfgKey short codes; getters and setters all go through this
     * table.
     */
	// The value cast in each getter (Boolean, Short or Byte) must match what the item for that key
	// holds, or the cast throws ClassCastException.
    private Hashtable<Short, ZXCfgItemBase> iItems;
    
    //Storages ----------------------------------------------------------
    private ZXLightProfile iCurrentLightProfile;
    // iCurrentLightProfile and iCurrentStyle point into iProfiles and iAllStyles for the names
    // stored under CurrentLightProfileName and CurrentStyleName, and getters without a name
    // argument read through them. They are plain references, so replacing or renaming tables needs
    // _SetCurrrentProfile or _SetCurrrentStyle afterwards; either is null when its name is not a
    // key.
    private ZXStyleData iCurrentStyle;
    /**
     * Light profiles keyed by profile name; each holds its own item table, and the export code
     * looks profiles up by that name.
     */
	// A Hashtable keyed by profile name. get returns null for an unknown name and throws on a null
	// name, so every name-taking method needs an existing profile.
	private Hashtable <String, ZXLightProfile> iProfiles;
	// Styles keyed by name; each key must equal the style's Name item, which StyleName, AddStyle
	// and _Import keep in step, and _Save writes styles in this table's iteration order.
	private Hashtable <String, ZXStyleData> iAllStyles;
    // Boxed so null can mean not yet read; LastOpenedBook loads it on first use and leaves -1 if
    // the file is missing or unreadable.
    private Integer iLastOpenedBook;


    //interfaces -------------------------------------------------------------------------------------------------
    private ZXIConfigProvider.ZXIConfigProviderListener iListener;
    // Keys queued by _Changed while delaying is on, in call order and with duplicates; a null
    // entry stands for a change of everything. It is emptied whenever the delay flag flips, so
    // keys queued and never sent are dropped.
    private ArrayList<Short> iDelayedChangeNotification = new ArrayList<>();
    // True while _Changed should queue keys instead of calling the listener; set through
    // DelayChangeNotification, SendDelayedChangeNotification and ClearDelayedNotifications.
    private boolean iDelayChangeNotification;
    
        



	// Builds a complete default configuration, touching the outside only through SDCard, which
	// reads the external storage path, and ZXApp.System().DPI(). Every key a getter casts must be
	// put here, since the loaders only overwrite items already present and skip unknown keys.
	public ZXConfigProvider2()
		{
		// Two default profiles, each keyed by the name its own LightProfileName item holds, so map
		// keys and stored names agree from the start; if both constructors gave the same name the
		// second put would replace the first.
		iProfiles=new Hashtable(2);
		ZXLightProfile lpDay=new ZXLightProfile(true);
		iProfiles.put( (String)((lpDay.Items.get(ZXCfgKey.LightProfileName)).Val()), lpDay);
		ZXLightProfile lpNight=new ZXLightProfile(false);
		iProfiles.put( (String)((lpNight.Items.get(ZXCfgKey.LightProfileName)).Val()), lpNight);
		// The profile built with true becomes current; its name is stored in the common table
		// below as CurrentLightProfileName.
		String currentProfileName=(String)((lpDay.Items.get(ZXCfgKey.LightProfileName)).Val());
		// One default style keyed by its Name item; it is the style _LoadStyles200 fills, since
		// when that loader runs it is the only entry the enumeration can return.
		iAllStyles=new Hashtable(1);
		ZXStyleData sdDefault=new ZXStyleData();
		iAllStyles.put(sdDefault.Name.Val(), sdDefault);
		String currentStyleName=sdDefault.Name.Val();
		// 5x5 grid of reading zones; only the first two zones of the first row get default commands
		ZXBookReadingOnZoneActionData[][] zba=new ZXBookReadingOnZoneActionData[5][5];
		for(int i=0;i<5;i++)
			{
			for(int j=0;j<5;j++)
				{
				zba[i][j]=new ZXBookReadingOnZoneActionData();
				if( (i==0) && (j==0) )
					{
					zba[i][j].Cmd((byte)0,(byte)0,(byte)2);
					zba[i][j].Cmd((byte)1,(byte)0,(byte)1);
					}
				else if( (i==0) && (j==1) )
					{
					zba[i][j].Cmd((byte)0,(byte)0,(byte)1);
					zba[i][j].Cmd((byte)1,(byte)0,(byte)2);
					}
				}
			}
		// Eight fast settings entries with IDs 0 to 7 in array order; the first four start
		// switched on and the last four off, and FastSettingsItems returns them in this order.
		int i=0;
		ZXCfgReorderableListItemData[] alfi=new ZXCfgReorderableListItemData[8];
		ZXCfgReorderableListItemData lfi=new ZXCfgReorderableListItemData();
		lfi.ID=0;
		lfi.On=true;
		alfi[i++]=lfi;
		lfi=new ZXCfgReorderableListItemData();
		lfi.ID=1;
		lfi.On=true;
		alfi[i++]=lfi;
		lfi=new ZXCfgReorderableListItemData();
		lfi.ID=2;
		lfi.On=true;
		alfi[i++]=lfi;
		lfi=new ZXCfgReorderableListItemData();
		lfi.ID=3;
		lfi.On=true;
		alfi[i++]=lfi;
		lfi=new ZXCfgReorderableListItemData();
		lfi.ID=4;
		lfi.On=false;
		alfi[i++]=lfi;
		lfi=new ZXCfgReorderableListItemData();
		lfi.ID=5;
		lfi.On=false;
		alfi[i++]=lfi;
		lfi=new ZXCfgReorderableListItemData();
		lfi.ID=6;
		lfi.On=false;
		alfi[i++]=lfi;
		lfi=new ZXCfgReorderableListItemData();
		lfi.ID=7;
		lfi.On=false;
		alfi[i++]=lfi;
		// Two default catalogs, each a Name and URL pair; OPDS, AddOPDS and DelOPDS later edit
		// this list by matching Name, while Import merges entries by URL.
		ArrayList<ZXOPDSData> opdsds=new ArrayList<ZXOPDSData>();
		ZXOPDSData opdsd=new ZXOPDSData();
		opdsd.Name="EpubBooks";
		opdsd.URL="http://www.epubbooks.ru/index.xml";
		opdsds.add(opdsd);
		opdsd=new ZXOPDSData();
		opdsd.Name="Project Gutenberg";
		opdsd.URL="http://m.gutenberg.org/ebooks/?format=opds";
		opdsds.add(opdsd);		
		// Byte and short items take a start value followed by two bounds, with null for an open
		// side, so InfobarProgressHeight below starts at 3 within 3 to 10; _CheckAll later passes
		// every value back through Val so each item can apply its own rules.
		iItems=new Hashtable(); 		
		// The upper bound is ZXBacklightDuration.Dummy's byte value minus one; with a Dummy value
		// of 4 the range would be 0 to 3.
		iItems.put(ZXCfgKey.BacklightDuration,new ZXCfgByteItem((byte)0,(byte)0,(byte)(ZXBacklightDuration.Dummy.byteValue()-1)));
		iItems.put(ZXCfgKey.InfobarContent,new ZXCfgShortItem((short)-1,null,null));
		// Defaults to the device DPI capped at 100: a 320 dpi screen stores 100, so
		// DpiUnitsToPixels later gives 3.2 pixels per unit, while a 72 dpi screen stores 72 and
		// gets exactly 1.0.
		iItems.put(ZXCfgKey.DpiUnitDivide,new ZXCfgShortItem((short)Math.min(100,ZXApp.System().DPI()),null,null));
		iItems.put(ZXCfgKey.LibraryItemContent,new ZXCfgShortItem((short)253,null,null));
		// Starts at 1.3 times MinLibraryCoverWidth, truncated by the short cast; a minimum of 95
		// would give 123.5, stored as 123.
		iItems.put(ZXCfgKey.LibraryCoverWidth,new ZXCfgShortItem((short)(MinLibraryCoverWidth*1.3),MinLibraryCoverWidth,MaxLibraryCoverWidth));
		iItems.put(ZXCfgKey.InfobarPos,new ZXCfgByteItem((byte)4,(byte)0,(byte)5) );
		iItems.put(ZXCfgKey.BookFingerScrollType,new ZXCfgByteItem((byte)1,(byte)0,(byte)3) );
		iItems.put(ZXCfgKey.BookPageTurningEffect,new ZXCfgByteItem((byte)0,(byte)0,(byte)2) );
		iItems.put(ZXCfgKey.ChapterPageBreak,new ZXCfgBoolItem(true));
		iItems.put(ZXCfgKey.ShutdownKeys,new ZXCfgBoolItem(false) );
		iItems.put(ZXCfgKey.InterfaceItalic,new ZXCfgBoolItem(false) );
		iItems.put(ZXCfgKey.InterfaceBold,new ZXCfgBoolItem(false) );
		iItems.put(ZXCfgKey.InfobarProgressHeight,new ZXCfgByteItem((byte)3,(byte)3,(byte)10) );
		iItems.put(ZXCfgKey.MenuType,new ZXCfgByteItem((byte)1,(byte)0,(byte)2 ) );
		iItems.put(ZXCfgKey.LibrarySettingsMaximized,new ZXCfgBoolItem(false) );
		iItems.put(ZXCfgKey.IsTXTJoinLines,new ZXCfgBoolItem(true) );
		iItems.put(ZXCfgKey.TextHilight,new ZXCfgByteItem((byte)0,(byte)0,(byte)127) );
		iItems.put(ZXCfgKey.SlidingMenuPos,new ZXCfgByteItem((byte)1,(byte)0,(byte)127) );
		// A has-own-value string: the empty text with false means no proxy of its own, and
		// OpdsProxy reports that flag to callers.
		iItems.put(ZXCfgKey.OPDSProxy,new ZXCfgHOVStringItem("",false) );
		iItems.put(ZXCfgKey.TurnFullPage,new ZXCfgBoolItem(true) );
		iItems.put(ZXCfgKey.ShowNotes,new ZXCfgBoolItem(true) );
		iItems.put(ZXCfgKey.DontCutImages,new ZXCfgBoolItem(true) );
		iItems.put(ZXCfgKey.DockablePanelVisible,new ZXCfgBoolItem(true) );
		iItems.put(ZXCfgKey.UseColorBrightness,new ZXCfgBoolItem(true) );
		iItems.put(ZXCfgKey.InfobarProgressAsDelimiter,new ZXCfgBoolItem(true) );
		iItems.put(ZXCfgKey.Vibro,new ZXCfgBoolItem(false) );
		iItems.put(ZXCfgKey.ShowInfobar,new ZXCfgBoolItem(true) );
		iItems.put(ZXCfgKey.ShowAndroidBar,new ZXCfgBoolItem(true) );
		iItems.put(ZXCfgKey.FullLineAfterScroll,new ZXCfgBoolItem(false) );
		iItems.put(ZXCfgKey.ShowAnnotationFromMetaInBookBody,new ZXCfgBoolItem(true) );
		iItems.put(ZXCfgKey.DownloaderOnlyWIFI,new ZXCfgBoolItem(false) );
		iItems.put(ZXCfgKey.CloseFastSettingAfterChoosingProfile,new ZXCfgBoolItem(false) );
		// Zone counts lie between 1 and 5, matching the 5 by 5 grid built above; IsMenuPossible
		// walks only this many rows and columns of it.
		iItems.put(ZXCfgKey.BookControlVerticalZonesCount,new ZXCfgByteItem((byte)2,(byte)1,(byte)5) );
		iItems.put(ZXCfgKey.BookControlHorizontalZonesCount,new ZXCfgByteItem((byte)1,(byte)1,(byte)5) );
		iItems.put(ZXCfgKey.EInkFastUpdateCnt,new ZXCfgByteItem((byte)0,(byte)0,(byte)50) );
		iItems.put(ZXCfgKey.ScreenOrientation,new ZXCfgByteItem((byte)0,(byte)0,(byte)3) );
		iItems.put(ZXCfgKey.LibraryListViewType,new ZXCfgByteItem((byte)0,(byte)0,(byte)1) );
		iItems.put(ZXCfgKey.BooksAddingListViewType,new ZXCfgByteItem((byte)0,(byte)0,(byte)1) );
		iItems.put(ZXCfgKey.InterfaceLanguage,new ZXCfgByteItem((byte)0,(byte)0,(byte)3) );
		iItems.put(ZXCfgKey.WaveAutoscrollDelimiterHeight,new ZXCfgByteItem((byte)1,(byte)1,(byte)10) );
		iItems.put(ZXCfgKey.BookReadingActionByDoubleTap, new ZXCfgByteItem( (byte)0,(byte)0,(byte)7) );
		iItems.put(ZXCfgKey.BookReadingActionByLongTap, new ZXCfgByteItem( (byte)1,(byte)0,(byte)7) );	
		iItems.put(ZXCfgKey.MinSafeBrightness, new ZXCfgByteItem( (byte)6,(byte)1,(byte)15) );
		iItems.put(ZXCfgKey.DownloadCoversInOPDSList, new ZXCfgByteItem((byte)1,(byte)0,(byte)2) );	
		iItems.put(ZXCfgKey.BookReadingActionByTap, new ZXCfgByteItem( (byte)5,(byte)0,(byte)7) );	
		iItems.put(ZXCfgKey.LinkActivationZone,new ZXCfgShortItem( (short)4,(short)0,(short)20) );
		iItems.put(ZXCfgKey.BookControlLeftEdgeAction,new ZXCfgByteItem( (byte)2,(byte)0, (byte)3 ) );
		iItems.put(ZXCfgKey.BookControlRightEdgeAction,new ZXCfgByteItem( (byte)1,(byte)0, (byte)3 ) );
		// No bounds at all, unlike the other byte items around it.
		iItems.put(ZXCfgKey.InfobarBookMeta,new ZXCfgByteItem( (byte)3,null, null ) );
		iItems.put(ZXCfgKey.InfobarBookMetaChanging,new ZXCfgByteItem( (byte)0,(byte)0, (byte)2 ) );
		iItems.put(ZXCfgKey.DockablePanelPosition,new ZXCfgByteItem( (byte)1,(byte)0, (byte)3 ) );
		iItems.put(ZXCfgKey.InfobarLongSideMargin,new ZXCfgShortItem( (short)0, (short)0, (short)50 ) );
		iItems.put(ZXCfgKey.InfobarLeftMargin,new ZXCfgShortItem( (short)0, (short)0, (short)50  ) );
		iItems.put(ZXCfgKey.InfobarRightMargin,new ZXCfgShortItem( (short)0, (short)0, (short)50  ) );
		iItems.put(ZXCfgKey.InterfaceMinItemHeight,new ZXCfgShortItem( (short)40, (short)30, (short)80) );
		iItems.put(ZXCfgKey.NewParagraphOffset,new ZXCfgShortItem( (short)10, (short)0, (short)40) );
		iItems.put(ZXCfgKey.BookAutoScrollType,new ZXCfgByteItem( (byte)0, (byte)0, (byte)2) );
		iItems.put(ZXCfgKey.DockablePanelState,new ZXCfgByteItem( (byte)0, (byte)0, (byte)2) );
		iItems.put(ZXCfgKey.InfobarProgressChaptersWidth,new ZXCfgByteItem( (byte)1, (byte)1, (byte)10) );
		// The list prepared above; the panel lists further down start as empty arrays instead.
		iItems.put(ZXCfgKey.FastSettingsItems,new ZXCfgReorderableListItem(alfi) );
		iItems.put(ZXCfgKey.BooksMonitorFolders,new ZXCfgStringsItem(new ArrayList<String>()) );
		// Starts with no key bindings, so BookReadingOnKeyCmd returns 0 for every key and
		// IsMenuPossible finds no key 82 entry until bindings are stored.
		iItems.put(ZXCfgKey.BookReadingOnKeyActionData,new ZXCfgBookReadingOnKeyActionDataItem(new ArrayList<>() ) );
		iItems.put(ZXCfgKey.BookReadingOnZoneActionData,new ZXCfgBookReadingOnZoneActionDataItem(zba) );
		// Both current names are ordinary common items, so they are saved in common.239 and travel
		// with an exported common part unless _PrepareCfgForExport removes them from the export
		// clone.
		iItems.put(ZXCfgKey.CurrentLightProfileName,new ZXCfgStringItem(currentProfileName) );
		iItems.put(ZXCfgKey.FilenameExportCfg,new ZXCfgStringItem("") );
		iItems.put(ZXCfgKey.FilenameImportCfg,new ZXCfgStringItem("") );
		iItems.put(ZXCfgKey.CurrentStyleName,new ZXCfgStringItem(currentStyleName) );
		// Path defaults start with the SD card path; ChangeAllStringsStartWith can later move such
		// prefixes to a new root.
		iItems.put(ZXCfgKey.CitationExportFilename,new ZXCfgStringItem(SDCard()+"citations.txt") );
		iItems.put(ZXCfgKey.Dictionary,new ZXCfgStringItem("") );
		iItems.put(ZXCfgKey.BooksAddingFolder,new ZXCfgStringItem(SDCard()) );
		iItems.put(ZXCfgKey.InterfaceFontName,new ZXCfgStringItem("Droid Serif") );
		iItems.put(ZXCfgKey.SpeedBookPageTurningEffect,new ZXCfgShortItem((short)150,(short)150,(short)750) );
		iItems.put(ZXCfgKey.SymbolsOnPage,new ZXCfgShortItem((short)2000,(short)200,(short)2500) );
		iItems.put(ZXCfgKey.InterfaceFontSize,new ZXCfgShortItem((short)9,(short)6,(short)55) );
		iItems.put(ZXCfgKey.OPDSList,new ZXCfgOPDSDataItem(opdsds) );
		iItems.put(ZXCfgKey.OPDSDownloadingFolders,new ZXCfgStringsItem(new ArrayList<String>(),true) );
		// Every panel list starts as an empty array, which DockablePanelItems reports as null.
		iItems.put(ZXCfgKey.ReaderViewPanelItems,new ZXCfgReorderableListItem(new ZXCfgReorderableListItemData[0]) );
		iItems.put(ZXCfgKey.LibraryViewPanelItems,new ZXCfgReorderableListItem(new ZXCfgReorderableListItemData[0]) );
		iItems.put(ZXCfgKey.BookScrollingAutoScrollSpeed,new ZXCfgByteItem((byte)5,(byte)1,(byte)25) );
		iItems.put(ZXCfgKey.BookTurningAutoScrollSpeed,new ZXCfgByteItem((byte)5,(byte)1,(byte)30) );
		iItems.put(ZXCfgKey.BookWaveAutoScrollSpeed,new ZXCfgByteItem((byte)5,(byte)1,(byte)30) );
		iItems.put(ZXCfgKey.HidePaneAfterAction,new ZXCfgByteItem((byte)0,(byte)0, (byte)3));
		iItems.put(ZXCfgKey.BookInfoViewPanelItems,new ZXCfgReorderableListItem(new ZXCfgReorderableListItemData[0]) );
		iItems.put(ZXCfgKey.BooksInfoViewPanelItems,new ZXCfgReorderableListItem(new ZXCfgReorderableListItemData[0]) );
		iItems.put(ZXCfgKey.AddBooksPanelItemData,new ZXCfgReorderableListItem(new ZXCfgReorderableListItemData[0]) );
		iItems.put(ZXCfgKey.OPDSViewPanelItems,new ZXCfgReorderableListItem(new ZXCfgReorderableListItemData[0]) );
		iItems.put(ZXCfgKey.BookContentsPanelItems,new ZXCfgReorderableListItem(new ZXCfgReorderableListItemData[0]) );
		iItems.put(ZXCfgKey.CitationsPanelItems,new ZXCfgReorderableListItem(new ZXCfgReorderableListItemData[0]) );
		iItems.put(ZXCfgKey.ConfigViewPanelItems,new ZXCfgReorderableListItem(new ZXCfgReorderableListItemData[0]) );
		iItems.put(ZXCfgKey.DownloaderPanelItems,new ZXCfgReorderableListItem(new ZXCfgReorderableListItemData[0]) );

		iItems.put(ZXCfgKey.DirectoryChooserPanelItems,new ZXCfgReorderableListItem(new ZXCfgReorderableListItemData[0]) );
		iItems.put(ZXCfgKey.SyncFoldersViewPanelItems,new ZXCfgReorderableListItem(new ZXCfgReorderableListItemData[0]) );
		iItems.put(ZXCfgKey.Custom1PanelItem,new ZXCfgReorderableListItem(new ZXCfgReorderableListItemData[0]) );		
		iItems.put(ZXCfgKey.OPDSDownloadSubFolder,new ZXCfgByteItem((byte)0,(byte)0,(byte)3));
		iItems.put(ZXCfgKey.ShowFinished,new ZXCfgBoolItem(true) );		


		iItems.put(ZXCfgKey.ScrollableLibraryItems,new ZXCfgBoolItem(true) );				
		iItems.put(ZXCfgKey.LibraryCurrentGrouping,new ZXCfgByteItem((byte)10,(byte)0,(byte)10));		
		// Margins, landscape page count and binding width also sit in the common table, though
		// their getters read profiles; _Common200ToProfile copies these common values into
		// profiles when an older common file is loaded.
		iItems.put(ZXCfgKey.BookLeftMargin,new ZXCfgShortItem((short)2,(short)0,(short)70 ));
		iItems.put(ZXCfgKey.BookRightMargin,new ZXCfgShortItem((short)2,(short)0,(short)70 ));
		iItems.put(ZXCfgKey.BookTopMargin,new ZXCfgShortItem((short)2,(short)0,(short)70 ));
		iItems.put(ZXCfgKey.BookBottomMargin,new ZXCfgShortItem((short)2,(short)0,(short)70 ));
		iItems.put(ZXCfgKey.LandscapePageCnt,new ZXCfgByteItem((byte)1,(byte)1,(byte)2 ));
		iItems.put(ZXCfgKey.PagesBindingWidth,new ZXCfgShortItem((short)0,(short)0,(short)100 ));
		iItems.put(ZXCfgKey.LibraryItemBottomMargin,new ZXCfgShortItem((short)0,(short)0,(short)80 ) );
		iItems.put(ZXCfgKey.LibraryItemTopMargin,new ZXCfgShortItem((short)0,(short)0,(short)80 ) );
		iItems.put(ZXCfgKey.LibraryItemRightMargin,new ZXCfgShortItem((short)0,(short)0,(short)80 ) );
		iItems.put(ZXCfgKey.LibraryItemLeftMargin,new ZXCfgShortItem((short)0,(short)0,(short)80 ) );
		
		
		// one path entry per library grouping, keyed after LibraryGroupingPathsBegin
		for(byte i2=0;i2<10;i2++)
			{
			// Keys LibraryGroupingPathsBegin + 0 to + 9, one empty path per grouping number;
			// LibraryGroupPath computes the same offset, so it finds entries for groupings 0 to 9.
			iItems.put((short)(ZXCfgKey.LibraryGroupingPathsBegin.shortValue()+i2),new ZXCfgStringItem("") );
			}		
		// Style first: _SetCurrrentProfile may switch the style through CurrentStyleName, which
		// refreshes iCurrentStyle itself, and _CheckAll then repairs names that point nowhere.
		_SetCurrrentStyle();
		_SetCurrrentProfile();
		_CheckAll();
		}

    // Creates the folders before loading because _LoadE and later saves work inside them; any
    // CreateDirE exception propagates and leaves iInited false, so Save stays a no-op.
    @Override
    public void InitE() throws Exception {
        ZXFileUtils.CreateDirE(RootDir());
        ZXFileUtils.CreateDirE(CrashDir());

        ZXFileUtils.CreateDirE(GfxDir());
        ZXFileUtils.CreateDirE(TempDir());
        // An empty .nomedia marker in the icon folder keeps Android's media scanner from listing
        // the images; it is written only when absent.
        String fname = GfxDir() + ".nomedia";

        if (!ZXFileUtils.IsFileExists(fname)) {
            OutputStream file = ZXFileUtils.CreateOutputStreamE(fname);

            if (file != null) {
                file.close();
            }
        }

        ZXFileUtils.CreateDirE(ConfigDir());
        ZXFileUtils.CreateDirE(DownloadCacheDir());
        ZXFileUtils.CreateDirE(DSLIndexDir());

        // iInited turns true only after loading finishes; if _LoadE throws, the instance stays
        // uninitialised and Save writes nothing over the files it could not load.
        _LoadE();
        iInited = true;
    }

    @Override
    public boolean Inited() {
        return iInited;
    }

    // Re-assigns every common, profile and style item to itself through Val so each item can apply
    // its own rules, clears profile links to missing styles, points the current style and profile
    // names at existing entries and refreshes the cached references. It ends with
    // IsMenuPossible(true), which may rewrite the key bindings.
    private void _CheckAll() {
        for (ZXCfgItemBase ci : iItems.values()) {
            ci.Val(ci.Val());
        }

        for (ZXLightProfile p : iProfiles.values()) {
            for (ZXCfgItemBase ci : p.Items.values()) {
                ci.Val(ci.Val());
            }
        }

        for (ZXStyleData sd : iAllStyles.values()) {
            for (ZXBookElementStyleData besd : sd.Items.values()) {
                for (ZXCfgItemBase ci : besd.Items.values()) {
                    ci.Val(ci.Val());
                }
            }
        }

        _CheckLightProfileStyle();

        {
            // A missing current style falls back to whichever key the Hashtable enumerates first,
            // not the alphabetically first; an empty iAllStyles would make nextElement throw
            // NoSuchElementException.
            String curStyleName = CurrentStyleName();
            ZXStyleData sd = iAllStyles.get(curStyleName);

            if (sd == null) {
                CurrentStyleName(iAllStyles.keys().nextElement());
            }

            // Refreshed even when the name was valid, because the loaders and _Copy replace the
            // tables the old reference pointed into.
            _SetCurrrentStyle();
        }

        {
            String curLightProfileName = CurrentLightProfileName();
            ZXLightProfile lp = iProfiles.get(curLightProfileName);

            if (lp == null) {
                CurrentLightProfileName(iProfiles.keys().nextElement());
            }

            // Runs after the style block because it may switch the current style to the profile's
            // linked one, which then overrides the repaired style name.
            _SetCurrrentProfile();
        }

        // Called with repair on, so a key map where the menu cannot be reached gets command 26
        // stored on its key 82 entry during every check.
        IsMenuPossible(true);
    }

    // Clears, through the public setter, every profile's style link whose name is not in
    // StyleNames; the setter notifies and reapplies the current profile's link.
    private void _CheckLightProfileStyle() {
        ArrayList<String> styles = StyleNames();
        ArrayList<String> profiles = LightProfileNames();

        for (String profileName : profiles) {
            String styleName = LightProfileStyleName(profileName);

            if (!styles.contains(styleName)) {
                LightProfileStyleName(profileName, "");
            }
        }
    }

    // Checks seven names: the 239 set plus the 200 set and styles.227, the only 227 name, matching
    // the files _LoadE reads.
    @Override
    public boolean IsConfigExists() {
        String cfgDir = ConfigDir();

        // The 239 file names are checked along with the older 200 and 227 ones.
        return (
                ZXFileUtils.IsFileExists(cfgDir + "common.239")
                        || ZXFileUtils.IsFileExists(cfgDir + "styles.239")
                        || ZXFileUtils.IsFileExists(cfgDir + "profiles.239")
                        || ZXFileUtils.IsFileExists(cfgDir + "common.200")
                        || ZXFileUtils.IsFileExists(cfgDir + "styles.200")
                        || ZXFileUtils.IsFileExists(cfgDir + "styles.227")
                        || ZXFileUtils.IsFileExists(cfgDir + "profiles.200")
        );
    }

    // Loads common, then styles, then profiles; for each group the 239 file wins, and only when it
    // is absent are older files read and their pixel values converted. A group with no file keeps
    // the constructor defaults, and _CheckAll validates the result.
    private void _LoadE() {
        String cfgDir = ConfigDir();

        // The 239 and 200 common files share one format; _LoadCommon200 returns false only when
        // the file does not exist, so a damaged 239 file still counts as loaded.
        if (!_LoadCommon239(cfgDir + "common.239")) {
            if (!_LoadCommon200(cfgDir + "common.200")) {
                // No config.
            } else {
                // Older common files carried margins and page settings; they are copied into every
                // current profile, and _LoadProfiles200 copies them into each profile it builds
                // too, so common must be loaded before profiles.
                for (ZXLightProfile profile : iProfiles.values()) {
                    _Common200ToProfile(profile);
                }

                Short[] keysPXToDPI = {
                        ZXCfgKey.NewParagraphOffset
                        , ZXCfgKey.InterfaceMinItemHeight
                        , ZXCfgKey.InterfaceFontSize
                        , ZXCfgKey.InfobarProgressHeight
                        , ZXCfgKey.LinkActivationZone
                        , ZXCfgKey.InfobarLongSideMargin
                        , ZXCfgKey.InfobarLeftMargin
                        , ZXCfgKey.InfobarRightMargin
                };

                // DpiUnitDivide, which _PXToDPI divides by, comes from the common table just
                // loaded, so its value from the file is the one used here.
                _PXToDPI(iItems, keysPXToDPI, null);
            }

        }

        if (!_LoadStyles239(cfgDir + "styles.239")) {
            // Short-circuit order: styles.200 is read only when styles.227 is absent, since each
            // loader returns true for any existing file.
            if (_LoadStyles227(cfgDir + "styles.227") || _LoadStyles200(cfgDir + "styles.200")) {
                Short[] keysPXToDPI = {
                        ZXCfgKey.StyleFontSize
                        , ZXCfgKey.StyleParagraphTopOffset
                        , ZXCfgKey.StyleParagraphBottomOffset
                        , ZXCfgKey.StyleParagraphLeftOffset
                        , ZXCfgKey.StyleParagraphRightOffset
                        , ZXCfgKey.StyleParagraphBetweenLinesInterval
                };

                Short[] keysIgonreNotTextInfobar = {
                        ZXCfgKey.StyleFontSize
                };

                // Runs over every style now in the table: after a 227 load every loaded style,
                // after a 200 load the single default style that received the body.
                for (ZXStyleData styleData : iAllStyles.values()) {
                    for (Byte b : styleData.Items.keySet()) {
                        byte bKey = b.byteValue();
                        ZXBookElementStyleData elementStyle = styleData.Items.get(bKey);

                        // Font size is converted only for element styles 0 and 10.
                        _PXToDPI(elementStyle.Items, keysPXToDPI, (bKey == 0 || bKey == 10) ? null : keysIgonreNotTextInfobar);
                    }
                }
            }
        }

        if (!_LoadProfiles239(cfgDir + "profiles.239")) {
            if (!_LoadProfiles200(cfgDir + "profiles.200")) {
            } else {
                Short[] keysPXToDPI = {
                        ZXCfgKey.PagesBindingWidth
                        , ZXCfgKey.BookLeftMargin
                        , ZXCfgKey.BookRightMargin
                        , ZXCfgKey.BookTopMargin
                        , ZXCfgKey.BookBottomMargin
                        , ZXCfgKey.LibraryItemLeftMargin
                        , ZXCfgKey.LibraryItemRightMargin
                        , ZXCfgKey.LibraryItemTopMargin
                        , ZXCfgKey.LibraryItemBottomMargin
                };

                // If the file held no complete record, iProfiles still holds the constructor
                // defaults, and those are divided instead.
                for (ZXLightProfile pData : iProfiles.values()) {
                    _PXToDPI(pData.Items, keysPXToDPI, null);
                }

            }

        }

        _CheckAll();
    }

    // Reads the file as a run of profile records and replaces iProfiles with them. Returns true
    // whenever the file exists, even when parsing throws; the exception is logged and profiles
    // already stored stay.
    private boolean _LoadProfiles200(String aFilename) {
        boolean result = false;

        if (!ZXFileUtils.IsFileExists(aFilename)) {
            result = false;

        } else {
            try {
                boolean first = true;
                // Reads the whole file into memory; the length is cut to int, and the loop below
                // trusts the count that read returns.
                RandomAccessFile file = ZXFileUtils.OpenFileE(aFilename, true);
                int length = (int) file.length();
                byte[] buf = new byte[length];

                length = file.read(buf, 0, buf.length);
                file.close();

                int p = 0;

                // Each record needs at least its two-byte length; a single trailing byte is
                // ignored.
                while (p + 2 <= length) {
                    // A fresh profile supplies every item with defaults, which are seeded from the
                    // common table and then overwritten by the record's own entries, so keys the
                    // record lacks keep those values.
                    ZXLightProfile profile = new ZXLightProfile(true);

                    _Common200ToProfile(profile);

                    p = _ProfileFromArray(profile, buf, p);

                    // The defaults are dropped only once a first record has been parsed, so a file
                    // that throws on its first record leaves the constructor profiles in place.
                    if (first) {
                        first = false;
                        iProfiles.clear();
                    }

                    // Keyed by the name read from the record; two records with one name leave only
                    // the later one.
                    iProfiles.put((String) profile.Items.get(ZXCfgKey.LightProfileName).Val()
                            , profile);
                }
            } catch (Exception ex) {
                ZXDebugs.ExceptionToFile(CrashDir() + "cfgLoad.txt", ex);
                ZXDebugs.LogPermanent(ZXUtils.PrepareExceptionForMessage(ex));
            }

            result = true;
        }

        return result;
    }

    // A style record is a two-byte body length, the Name item, then element style blocks. Returns
    // aPos + 2 + length whatever the body parse reached, so one damaged style does not shift the
    // next: length 40 at offset 0 always gives 42.
    private static int _StyleFromArray(ZXStyleData aStyle, byte[] aBuf, int aPos) {
        short styleLength = ZXUtils.ShortFromByteArray(aBuf, aPos);
        int pBody = aPos + 2;
        int pNext = pBody + styleLength;

        int pAfterName = aStyle.Name.Load(aBuf, pBody);
        // The name just loaded is not counted as an unsaved change.
        aStyle.Name.ResetChanged();

        int pBodyEnd = _LoadStyleBody227(pNext, aBuf, pAfterName, aStyle.Items);

        // A mismatch is only logged; the declared length still decides where the next style
        // begins.
        if (pBodyEnd != pNext) {
            ZXDebugs.LogPermanent("Load styles p!=p1 (%i!=%i)", pBodyEnd, pNext);
        }

        return pNext;
    }

    // A profile record is a two-byte length followed by entries of two-byte key, two-byte value
    // length and the value. Known keys are parsed by their item's Load, which returns the next
    // offset or -1; unknown keys are skipped by their stored length. Returns the declared end, so
    // a record of length 10 at offset 0 returns 12.
    private static int _ProfileFromArray(ZXLightProfile aProfile, byte[] aBuf, int aPos) {
        int pos = aPos;
        short profileLength = ZXUtils.ShortFromByteArray(aBuf, pos);
        pos += 2;
        int pNextProfile = pos + profileLength;

        // Parsing stops only on reaching the declared end exactly or when Load returns -1.
        while (pos != pNextProfile) {
            short key = ZXUtils.ShortFromByteArray(aBuf, pos);
            pos += 2;
            short valLength = ZXUtils.ShortFromByteArray(aBuf, pos);
            pos += 2;

            ZXCfgItemBase ci = aProfile.Items.get(key);

            // Skipping by length lets keys this table does not hold pass without breaking the rest
            // of the record.
            if (ci == null) {
                pos = pos + valLength;
                continue;
            }

            // Known items decide their own size when loading; the stored value length is used only
            // for skipping.
            pos = ci.Load(aBuf, pos);

            if (pos == -1) {
                break;
            }

            // Cleared so loaded values do not count as unsaved changes in IsChanged.
            ci.ResetChanged();
        }

        if (pos != pNextProfile) {
            ZXDebugs.LogPermanent("Load profiles p!=p1 (%i!=%i)", pos, pNextProfile);
        }

        return pNextProfile;
    }

    // The 239 files share the older formats, so these names only route to the older loaders:
    // common and profiles to the 200 ones, styles to the 227 one.
    private boolean _LoadCommon239(String aFilename) {
        return _LoadCommon200(aFilename);
    }

    private boolean _LoadProfiles239(String aFilename) {
        return _LoadProfiles200(aFilename);
    }

    private boolean _LoadStyles239(String aFilename) {
        return _LoadStyles227(aFilename);
    }

    /**
     * Every key in aKeysPXToDPI must be present in aItems. unit is a float quotient: with dpi
     * 320 and div 160, unit is 2.0, and a stored 30 becomes 15. A div of 0 gives an infinite
     * unit.
     */
    private void _PXToDPI(Hashtable<Short, ZXCfgItemBase> aItems, Short[] aKeysPXToDPI, Short[] aKeysIgnore) {
        // DpiUnitDivide is always read from the common table, even when aItems belongs to a
        // profile or style, which is why _LoadE loads the common file first.
        int dpi = ZXApp.System().DPI();
        short div = (Short) iItems.get(ZXCfgKey.DpiUnitDivide).Val();
        float unit = (float) dpi / (float) div;

        // Keys listed in aKeysIgnore keep their stored values untouched.
        for (Short key : aKeysPXToDPI) {
            if (aKeysIgnore != null) {
                boolean ignore = false;

                for (Short keyIgnore : aKeysIgnore) {
                    if (keyIgnore.equals(key)) {
                        ignore = true;
                        break;
                    }
                }

                if (ignore) {
                    continue;
                }
            }

            Object val = aItems.get(key).Val();
            Number newVal = null;

            // Each number type is rounded back into its own type: with unit 2.0 a stored Short 7
            // becomes Math.round(3.5) = 4.
            if (val instanceof Short) {
                Short num = ((Short) val);
                newVal = new Short((short) Math.round(num.shortValue() / unit));

            }

            if (val instanceof Byte) {
                Byte num = ((Byte) val);
                newVal = new Byte((byte) Math.round(num.byteValue() / unit));

            }

            if (val instanceof Integer) {
                Integer num = ((Integer) val);
                newVal = new Integer(Math.round(num.intValue() / unit));
            }


            aItems.get(key).Val(newVal);
        }
    }

    // Reads a run of style records and replaces iAllStyles with them; like the profile loader it
    // returns true for any existing file and keeps what was stored before an exception.
    private boolean _LoadStyles227(String aFilename) {
        boolean result = false;

        if (!ZXFileUtils.IsFileExists(aFilename)) {
            result = false;

        } else {
            try {
                boolean first = true;
                RandomAccessFile file = ZXFileUtils.OpenFileE(aFilename, true);
                int length = (int) file.length();
                byte[] buf = new byte[length];

                length = file.read(buf, 0, buf.length);
                file.close();

                int p = 0;

                while (p + 2 <= length) {
                    // A fresh default style supplies every element and item, so a record only
                    // overwrites what it contains.
                    ZXStyleData style = new ZXStyleData();
                    p = _StyleFromArray(style, buf, p);

                    if (first) {
                        first = false;
                        iAllStyles.clear();
                    }

                    // Keyed by the loaded Name item; a duplicate name keeps the later style.
                    iAllStyles.put(style.Name.Val(), style);
                }
            } catch (Exception ex) {
                ZXDebugs.ExceptionToFile(CrashDir() + "cfgLoad.txt", ex);
                ZXDebugs.LogPermanent(ZXUtils.PrepareExceptionForMessage(ex));
            }

            result = true;
        }

        return result;
    }

    // Parses element style blocks between aPos and pAfterLast: a one-byte element key, a two-byte
    // block length, then key, value-length and value entries for that element. After each block
    // the position jumps to the block start plus its length, so a block whose items stop early or
    // run over still leaves the next one aligned. Returns the position after the last block.
    protected static int _LoadStyleBody227(int pAfterLast,
                                           byte[] aBuf,
                                           int aPos,
                                           Hashtable<Byte, ZXBookElementStyleData> aItems) {

        int pCur = aPos;

        // A block needs at least its key byte before pAfterLast.
        while (pCur + 1 <= pAfterLast) {
            byte styleKey = aBuf[pCur++];

            // A key byte without room for its two-byte length ends parsing.
            if (pCur + 2 > pAfterLast) {
                break;
            }

            short sl = ZXUtils.ShortFromByteArray(aBuf, pCur);
            pCur += 2;

            // Element keys come from the file and are looked up in the style's own element table.
            ZXBookElementStyleData style = aItems.get(styleKey);

            int pBeginStyle = pCur;
            int pNextStyle = pCur + sl;

            // Stops at the block's end, when fewer than two bytes remain before pAfterLast, or
            // when an item's Load returns -1.
            while (pCur != pNextStyle && pCur + 2 <= pAfterLast) {
                short key = ZXUtils.ShortFromByteArray(aBuf, pCur);
                pCur += 2;
                short valLength = ZXUtils.ShortFromByteArray(aBuf, pCur);
                pCur += 2;

                ZXCfgItemBase ci = style.Items.get(key);

                if (ci == null) {
                    pCur = pCur + valLength;
                } else {
                    pCur = ci.Load(aBuf, pCur);

                    if (pCur == -1) {
                        break;
                    }

                    ci.ResetChanged();
                }
            }

            if (pCur > pNextStyle) {
                ZXDebugs.LogPermanent("Load stylebody p>p1 (%i>%i)", pCur, pNextStyle);
            }

            // Re-aligns on the declared block size: a block starting at 10 with length 20 always
            // moves on to 30.
            pCur = pBeginStyle + sl;
        }


        return pCur;
    }

    // An older styles file holds one bare body with no length or name; it is loaded into the first
    // style the table enumerates, which at this point is the single default style. Returns true
    // for any existing file.
    private boolean _LoadStyles200(String aFilename) {
        boolean result = false;

        if (!ZXFileUtils.IsFileExists(aFilename)) {
            result = false;

        } else {
            try {
                RandomAccessFile file = ZXFileUtils.OpenFileE(aFilename, true);
                int length = (int) file.length();
                byte[] buf = new byte[length];

                length = file.read(buf, 0, buf.length);
                file.close();

                int p = 0;

                _LoadStyleBody227(length, buf, p, iAllStyles.get(iAllStyles.keys().nextElement()).Items);
            } catch (Exception ex) {
                ZXDebugs.ExceptionToFile(CrashDir() + "cfgLoad.txt", ex);
                ZXDebugs.LogPermanent(ZXUtils.PrepareExceptionForMessage(ex));
            }

            result = true;
        }

        return result;
    }

    // The common file is one flat run of key, length and value entries; the count of bytes read is
    // not checked and parsing covers the whole buffer. Returns true whenever the file exists.
    private boolean _LoadCommon200(String aFilename) {
        boolean result = false;

        if (ZXFileUtils.IsFileExists(aFilename)) {
            try {
                RandomAccessFile file = ZXFileUtils.OpenFileE(aFilename, true);
                int length = (int) file.length();
                byte[] buf = new byte[length];

                file.read(buf, 0, buf.length);
                file.close();

                _CommonFromArray(this, buf, 0);
            } catch (Exception ex) {
                ZXDebugs.LogPermanent(ZXUtils.PrepareExceptionForMessage(ex));
                ZXDebugs.ExceptionToFile(CrashDir() + "cfgLoad.txt", ex);
            }

            result = true;
        }

        return result;
    }

    // Static so Import can parse into a clone: entries go straight into aCfg.iItems, unknown keys
    // are skipped by their stored length, and a Load returning -1 stops parsing with earlier
    // entries kept.
    private static void _CommonFromArray(ZXConfigProvider2 aCfg, byte[] buf, int p) {
        int pos = p;
        int length = buf.length;

        while (pos + 2 <= length) {
            short key = ZXUtils.ShortFromByteArray(buf, pos);
            pos += 2;
            short valLength = ZXUtils.ShortFromByteArray(buf, pos);
            pos += 2;

            ZXCfgItemBase ci = aCfg.iItems.get(key);

            if (ci == null) {
                pos = pos + valLength;
                continue;
            }

            pos = ci.Load(buf, pos);

            if (pos == -1) {
                break;
            }

            ci.ResetChanged();
        }
    }

    // Copies ten page and margin values from the common table into one profile; every key must
    // exist in both tables or the chained get throws.
    private void _Common200ToProfile(ZXLightProfile aProfile) {
        Short[] keysToMove = {
                ZXCfgKey.BookLeftMargin
                , ZXCfgKey.BookRightMargin
                , ZXCfgKey.BookTopMargin
                , ZXCfgKey.BookBottomMargin
                , ZXCfgKey.LandscapePageCnt
                , ZXCfgKey.PagesBindingWidth
                , ZXCfgKey.LibraryItemLeftMargin
                , ZXCfgKey.LibraryItemRightMargin
                , ZXCfgKey.LibraryItemTopMargin
                , ZXCfgKey.LibraryItemBottomMargin
        };

        for (Short key : keysToMove) {
            aProfile.Items.get(key).Val(iItems.get(key).Val());
        }
    }

    @Override
    public boolean IsChanged() {
        return (
                _IsCommonChnaged()
                        || _IsStylesChanged()
                        || _IsLightProfilesChanged()
        );
    }

    // True when the style list changed or any style's name or element item is flagged; the first
    // flagged item ends the search.
    private boolean _IsStylesChanged() {
        boolean result = true;

        if (!iStylesListChanged) {
            for (ZXStyleData sd : iAllStyles.values()) {
                if (sd.Name.Changed()) {
                    return result;
                }

                for (ZXBookElementStyleData besd : sd.Items.values()) {
                    for (ZXCfgItemBase ci : besd.Items.values()) {
                        if (ci.Changed()) {
                            return result;
                        }
                    }
                }

            }

            result = false;
        }

        return result;
    }

    // True when the profile list changed or any profile item is flagged.
    private boolean _IsLightProfilesChanged() {
        boolean result = true;

        if (!iProfilesListChanged) {
            for (ZXLightProfile pd : iProfiles.values()) {
                for (ZXCfgItemBase ci : pd.Items.values()) {
                    if (ci.Changed()) {
                        return result;
                    }
                }
            }

            result = false;

        }

        return result;
    }

    // Checks the common table alone; _Save uses it to decide on common.239.
    private boolean _IsCommonChnaged() {
        boolean result;

        for (ZXCfgItemBase ci : iItems.values()) {
            if (ci.Changed()) {
                result = true;
                return result;
            }
        }

        result = false;

        return result;
    }

    @Override
    public void Save() {
        _Save(false);
    }

    // Writes common.239, styles.239 and profiles.239 in turn, each when forced, changed or
    // missing. Each group sizes a buffer, serialises into it, logs a size mismatch and writes it;
    // changed flags are cleared only after the write. A failure in one group deletes that group's
    // file, so the next load falls back to older files or defaults, and the other groups still
    // run.
    private void _Save(boolean aForce) {
        if (!iInited) {
            return;
        }

        String configDir = ConfigDir();
        String filename = "";

        try {
            filename = configDir + "common.239";

            if (aForce || _IsCommonChnaged() || !ZXFileUtils.IsFileExists(filename)) {
                // Two passes over the same key set, first the length and then the bytes, so the
                // buffer is exact when both agree; a mismatch is only logged.
                int len = _CommonLength(this, null);
                byte[] buf = new byte[len];

                int p = 0;

                p = _CommonToArray(this, buf, p, null);

                if (p != len) {
                    ZXDebugs.LogPermanent("Config save common p!=l (%i!=%i)", p, len);
                }

                OutputStream file = ZXFileUtils.CreateOutputStreamE(filename);

                try {
                    file.write(buf);
                } finally {
                    // Closed in finally so a failing write still releases the stream; the outer
                    // catch then deletes the file.
                    file.close();
                }

                // Reset changed flag.
                for (ZXCfgItemBase ci : iItems.values()) {
                    if (ci.Changed()) {
                        ci.ResetChanged();
                    }
                }
            }
        } catch (Exception ex) {
            ZXDebugs.LogPermanent("%s", ZXUtils.PrepareExceptionForMessage(ex));
            ZXDebugs.ExceptionToFile(CrashDir() + "cfgSave.txt", ex);

            try {
                ZXFileUtils.DelFileOrDirE(filename);
            } catch (Exception e) {
            }
        }

        try {
            filename = configDir + "styles.239";

            if (aForce || _IsStylesChanged() || !ZXFileUtils.IsFileExists(filename)) {
                int len = 0;

                // Both loops walk iAllStyles.values() with no change in between, so the records
                // are written in the order their lengths were summed.
                for (ZXStyleData sd : iAllStyles.values()) {
                    len += _StyleLength(sd);
                }

                byte[] buf = new byte[len];

                int p = 0;

                for (ZXStyleData sd : iAllStyles.values()) {
                    p = _StyleToArray(sd, buf, p);
                }

                if (p != len) {
                    ZXDebugs.LogPermanent("Config save styles p!=l (%i!=%i)", p, len);
                }

                OutputStream file = ZXFileUtils.CreateOutputStreamE(filename);

                try {
                    file.write(buf);
                } finally {
                    file.close();
                }

                // Reset changed flag.
                for (ZXStyleData sd : iAllStyles.values()) {
                    sd.Name.ResetChanged();

                    for (ZXBookElementStyleData besd : sd.Items.values()) {
                        for (ZXCfgItemBase ci : besd.Items.values()) {
                            if (ci.Changed()) {
                                ci.ResetChanged();
                            }
                        }
                    }
                }

                // Cleared with the item flags, so a style list edit is written once.
                iStylesListChanged = false;
            }
        } catch (Exception ex) {
            ZXDebugs.LogPermanent("%s", ZXUtils.PrepareExceptionForMessage(ex));
            ZXDebugs.ExceptionToFile(CrashDir() + "cfgSave.txt", ex);

            try {
                ZXFileUtils.DelFileOrDirE(filename);
            } catch (Exception e) {
            }
        }

        try {
            filename = configDir + "profiles.239";

            if (aForce || _IsLightProfilesChanged() || !ZXFileUtils.IsFileExists(filename)) {
                int len = 0;

                for (ZXLightProfile pd : iProfiles.values()) {
                    len += _ProfileLength(pd);
                }

                byte[] buf = new byte[len];

                int p = 0;

                for (ZXLightProfile pd : iProfiles.values()) {
                    p = _ProfileToArray(pd, buf, p);
                }

                if (p != len) {
                    ZXDebugs.LogPermanent("Config save profiles p!=l (%i!=%i)", p, len);
                }

                OutputStream file = ZXFileUtils.CreateOutputStreamE(filename);

                try {
                    file.write(buf);
                } finally {
                    file.close();
                }

                // Reset changed flag.
                for (ZXLightProfile pd : iProfiles.values()) {
                    for (ZXCfgItemBase ci : pd.Items.values()) {
                        if (ci.Changed()) {
                            ci.ResetChanged();
                        }
                    }
                }

                iProfilesListChanged = false;
            }
        } catch (Exception ex) {
            ZXDebugs.LogPermanent("%s", ZXUtils.PrepareExceptionForMessage(ex));
            ZXDebugs.ExceptionToFile(CrashDir() + "cfgSave.txt", ex);

            try {
                ZXFileUtils.DelFileOrDirE(filename);
            } catch (Exception e) {
            }
        }
    }

    // Returns a new list of the table's keys, reduced to aCfgKeys when given; null keeps every
    // key. The copy lets retainAll run without touching the table's key set.
    private static Collection<Short> _FilterKeys(Hashtable<Short, ZXCfgItemBase> aItems, Collection<Short> aCfgKeys)
    {
        Collection<Short> keys = new ArrayList<Short>(aItems.keySet());
        if (aCfgKeys != null)
            keys.retainAll(aCfgKeys);
        return keys;
    }
    // Four header bytes per entry plus the item's own size; three items of sizes 1, 2 and 5 give 3
    // × 4 + 8 = 20 bytes.
    private static int _CommonLength(ZXConfigProvider2 aCfg, Collection<Short> aCfgKeys)
    {
        int l = 0;
        for (Short key : _FilterKeys(aCfg.iItems, aCfgKeys))
        {
            ZXCfgItemBase ci = aCfg.iItems.get(key);
            l += 2 + 2 + ci.Size();
        }
        return l;
    }
    // Writes each entry as key, item size, then the item's bytes, and returns the offset after the
    // last one; the key order comes from _FilterKeys, which _CommonLength also uses.
    private static int _CommonToArray(ZXConfigProvider2 aCfg, byte[] buf, int p, Collection<Short> aCfgKeys)
    {
        for (Short key : _FilterKeys(aCfg.iItems, aCfgKeys))
        {
            ZXUtils.ToByteArray(key.shortValue(), buf, p);
            p += 2;
            ZXCfgItemBase item = aCfg.iItems.get(key);
            ZXUtils.ToByteArray((short)item.Size(), buf, p);
            p += 2;
            p = item.Save(buf, p);
        }
        return p;
    }
    // Two bytes for the record length, the Name item, then for each element three header bytes
    // plus four per item and the item sizes.
    private static int _StyleLength(ZXStyleData sd)
    {
        int l = 2;
        l += sd.Name.Size();
        for (ZXBookElementStyleData besd : sd.Items.values())
        {
            l += 1 + 2;
            for (ZXCfgItemBase ci : besd.Items.values())
                l += 2 + 2 + ci.Size();
        }
        return l;
    }
    // The record length written first excludes its own two bytes: a name of size 5 and one element
    // holding one item of size 1 give 5 + 3 + 5 = 13 stored and 15 bytes in all, matching
    // _StyleLength. Element and item lengths are written as shorts, as _LoadStyleBody227 reads
    // them.
    private static int _StyleToArray(ZXStyleData sd, byte[] buf, int p)
    {
        short sl = 0;
        sl += sd.Name.Size();
        for (ZXBookElementStyleData besd : sd.Items.values())
        {
            sl += 1 + 2;
            for (ZXCfgItemBase ci : besd.Items.values())
                sl += 2 + 2 + ci.Size();
        }
        ZXUtils.ToByteArray(sl, buf, p);
        p += 2;
        p = sd.Name.Save(buf, p);
        for (byte style : sd.Items.keySet())
        {
            ZXBookElementStyleData besd = sd.Items.get(style);
            sl = 0;
            for (ZXCfgItemBase ci : besd.Items.values())
                sl += 2 + 2 + ci.Size();
            // Element key, then that element's body length: the layout _LoadStyleBody227 reads
            // back.
            buf[p++] = style;
            ZXUtils.ToByteArray(sl, buf, p);
            p += 2;
            for (Short key : besd.Items.keySet())
            {
                ZXUtils.ToByteArray(key.shortValue(), buf, p);
                p += 2;
                ZXCfgItemBase item = besd.Items.get(key);
                ZXUtils.ToByteArray((short)item.Size(), buf, p);
                p += 2;
                p = item.Save(buf, p);
            }
        }
        return p;
    }
    // Two bytes for the record length plus four header bytes and the value for each item.
    private static int _ProfileLength(ZXLightProfile aP)
    {
        int l = 2;
        for (ZXCfgItemBase ci : aP.Items.values())
            l += 2 + 2 + ci.Size();
        return l;
    }
    // Writes the body length, excluding itself, then key, size and value per item: two items of
    // size 4 store 16 and take 18 bytes, as _ProfileLength computes.
    private static int _ProfileToArray(ZXLightProfile aP, byte[] buf, int p)
    {
        short sl = 0;
        for (ZXCfgItemBase ci : aP.Items.values())
            sl += 2 + 2 + ci.Size();
        ZXUtils.ToByteArray(sl, buf, p);
        p += 2;
        for (Short key : aP.Items.keySet())
        {
            ZXUtils.ToByteArray(key.shortValue(), buf, p);
            p += 2;
            ZXCfgItemBase item = aP.Items.get(key);
            ZXUtils.ToByteArray((short)item.Size(), buf, p);
            p += 2;
            p = item.Save(buf, p);
        }
        return p;
    }

    // The source must be a ZXConfigProvider2 or the cast throws ClassCastException; its tables,
    // paths, listener and init flag are copied into this instance.
    @Override
    public void From(ZXIConfigProvider aSrc)
    {
        _Copy((ZXConfigProvider2)aSrc, this);
    }
    // The constructor builds full defaults, reading DPI and the SD card path, before _Copy
    // replaces them with this instance's state.
    @Override
    public ZXIConfigProvider Clone()
    {
        ZXConfigProvider2 ret = new ZXConfigProvider2();
        _Copy(this, ret);
        return ret;
    }
    // Rebuilds the three tables in aDest from each source entry's Clone, then refreshes aDest's
    // cached references. Paths, the last opened book, listener and init flag are copied as they
    // are; the delay queue, delay flag and list-changed flags keep aDest's values.
    private static void _Copy(ZXConfigProvider2 aSrc, ZXConfigProvider2 aDest)
    {
        aDest.iItems = new Hashtable<Short,ZXCfgItemBase>(aSrc.iItems.size());
        for (Short key : aSrc.iItems.keySet())
            aDest.iItems.put(key, aSrc.iItems.get(key).Clone());
        aDest.iAllStyles = new Hashtable<String,ZXStyleData>(aSrc.iAllStyles.size());
        for (String key : aSrc.iAllStyles.keySet())
            aDest.iAllStyles.put(key, aSrc.iAllStyles.get(key).Clone());
        aDest.iProfiles = new Hashtable<String,ZXLightProfile>(aSrc.iProfiles.size());
        for (String key : aSrc.iProfiles.keySet())
            aDest.iProfiles.put(key, aSrc.iProfiles.get(key).Clone());
        // Must follow the table rebuilds; done earlier, the references would still point into
        // aDest's old tables.
        aDest._SetCurrrentStyle();
        aDest._SetCurrrentProfile();
        
        aDest.iConfigDir = aSrc.iConfigDir;
        aDest.iCrashDir = aSrc.iCrashDir;
        aDest.iDownloadCacheDir = aSrc.iDownloadCacheDir;
        aDest.iDSL = aSrc.iDSL;
        aDest.iDSLIndexDir = aSrc.iDSLIndexDir;
        aDest.iGfxDir = aSrc.iGfxDir;
        aDest.iLastOpenedBook = aSrc.iLastOpenedBook;
        aDest.iListener = aSrc.iListener;
        aDest.iRootDirParent = aSrc.iRootDirParent;
        aDest.iSDCard = aSrc.iSDCard;
        aDest.iInited = aSrc.iInited;
        aDest.iTempDir = aSrc.iTempDir;
    }
    @Override
    public void Close()
    {
        Save();
    }
    // Cached after the first call: the external storage path with a trailing slash.
    @Override
    public String SDCard()
    {
        if (iSDCard.length() == 0)
            iSDCard = Environment.getExternalStorageDirectory() + "/";
        return iSDCard;
    }
    // On the first call resolves the parent folder from the dataFolder file, else SDCard() +
    // "Data/", and creates both the parent and the root, ignoring creation errors. Later calls
    // only append the subfolder RootParentToRoot adds.
    @Override
    public String RootDir()
    {
        String ret = null;
        if (iRootDirParent.length() == 0)
        {
            try
            {
                String filename = _DataFolderFilename();
                if (ZXFileUtils.IsFileExists(filename))
                {
                    RandomAccessFile f = ZXFileUtils.OpenFileE(filename, true);
                    byte[] buf = new byte[(int)f.length()];
                    f.read(buf);
                    f.close();
                    // The whole file is taken as the path; RootParentToRoot appends directly, so a
                    // stored path needs its own trailing slash.
                    iRootDirParent = new String(buf, 0, buf.length, "UTF-8");
                }
                
            }
            catch (Exception ex)
            {
                // A failed read leaves the parent empty, which the next check turns into the SD
                // card default.
                ex.printStackTrace();
            }
            if (iRootDirParent.length() == 0)
                iRootDirParent = SDCard() + "Data/";
            try
            {
                ZXFileUtils.CreateDirE(iRootDirParent);
            }
            catch (Exception e)
            {
                //We really can not do anything about this.
            }

            ret = RootParentToRoot(iRootDirParent);
            try
            {
                ZXFileUtils.CreateDirE(ret);
            }
            catch (Exception e)
            {
                //We really can not do anything about this.
            }
        }
        // Reached on every call after the first, when the parent is already set.
        if (ret == null)
            ret = RootParentToRoot(iRootDirParent);
        return ret;
    }
    @Override
    public String RootParentToRoot(String newDataFolder)
    {
        return newDataFolder + "ZXReader/";
    }
    // Calls RootDir only so that iRootDirParent is resolved.
    @Override
    public String RootDirParent()
    {
        RootDir();
        return iRootDirParent;
    }
    @Override
    public void RootDirParentE(String aDir) throws Exception
    {
        // The file is written first, so if writing throws the in-memory parent is left unchanged.
        // Directory paths cached by the other getters are dropped, so they follow the new root.
        ZXFileUtils.WriteE(_DataFolderFilename(), aDir);
        iRootDirParent = aDir;
        iGfxDir = iTempDir = iConfigDir = iDownloadCacheDir = iCrashDir = iDSLIndexDir = "";
    }
    // A file in the app's private files folder, outside any data folder it names; requires
    // ZXApp.AppCtx to be set.
    private String _DataFolderFilename()
    {
        String ret = ZXApp.AppCtx.getFilesDir().getAbsolutePath();
        if (!ret.endsWith("/"))
            ret += "/";
        return ret + "dataFolder";
    }
    // Like the other folder getters below, built once from RootDir and kept until RootDirParentE
    // clears it.
    @Override
    public String GfxDir()
    {
        if (iGfxDir.length() == 0)
            iGfxDir = RootDir() + "Gfx/";
        return iGfxDir;
    }
    @Override
    public String TempDir()
    {
        if (iTempDir.length() == 0)
            iTempDir = RootDir() + "Temp/";
        return iTempDir;
    }
    @Override
    public String ConfigDir()
    {
        if (iConfigDir.length() == 0)
            iConfigDir = RootDir() + "Config2/";
        return iConfigDir;
    }
    @Override
    public String DownloadCacheDir()
    {
        if (iDownloadCacheDir.length() == 0)
            iDownloadCacheDir = RootDir() + "Download.cache/";
        return iDownloadCacheDir;
    }
    @Override
    public String CrashDir()
    {
        if (iCrashDir.length() == 0)
            iCrashDir = RootDir() + "Crash/";
        return iCrashDir;
    }
    // Built from the SD card path rather than RootDir, so a new data folder does not move it.
    @Override
    public String DSL()
    {
        if (iDSL.length() == 0)
            iDSL = SDCard() + "dictdata/";
        return iDSL;
    }
    @Override
    public String DSLIndexDir()
    {
        if (iDSLIndexDir.length() == 0)
            iDSLIndexDir = RootDir() + "DictIndex/";
        return iDSLIndexDir;
    }
    // Reads once and caches; -1 is set before opening, so a missing or short file leaves -1.
    // readInt takes four bytes most significant first, so the setter's ZXUtils.ToByteArray must
    // write that order.
    @Override
    public int LastOpenedBook()
    {
        if (iLastOpenedBook == null)
        {
            try
            {
                iLastOpenedBook = -1;
                RandomAccessFile file = ZXFileUtils.OpenFileE(ConfigDir() + "openedBook", true);
                if (file != null)
                {
                    try
                    {
                        iLastOpenedBook = file.readInt();
                    }
                    finally
                    {
                        file.close();
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return iLastOpenedBook;
    }
    // The cached value changes before the write, so a failed write still changes what
    // LastOpenedBook returns.
    @Override
    public void LastOpenedBook(int aID)
    {
        try
        {
            iLastOpenedBook = aID;
            OutputStream file = ZXFileUtils.CreateOutputStreamE(ConfigDir() + "openedBook");
            byte[] arr = new byte[4];
            ZXUtils.ToByteArray(iLastOpenedBook.intValue(), arr, 0);
            try
            {
                file.write(arr);
            }
            finally
            {
                file.close();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    // Common-table getters cast the stored object to the item's boxed type and unbox it; the
    // matching setter boxes the value and calls _Changed only when Val's result reports a change.
    @Override
    public byte BacklightDuration()
    {
        return ((Byte)iItems.get(ZXCfgKey.BacklightDuration).Val()).byteValue();
    }
    @Override
    public void BacklightDuration(byte aVal)
    {
        if (iItems.get(ZXCfgKey.BacklightDuration).Val(Byte.valueOf(aVal)))
            _Changed(ZXCfgKey.BacklightDuration);
    }
    @Override
    public byte TextHilight()
    {
        return ((Byte)iItems.get(ZXCfgKey.TextHilight).Val()).byteValue();
    }
    @Override
    public void TextHilight(byte aVal)
    {
        if (iItems.get(ZXCfgKey.TextHilight).Val(Byte.valueOf(aVal)))
            _Changed(ZXCfgKey.TextHilight);
    }
    @Override
    public byte SlidingMenuPos()
    {
        return ((Byte)iItems.get(ZXCfgKey.SlidingMenuPos).Val()).byteValue();
    }
    @Override
    public void SlidingMenuPos(byte aVal)
    {
        if (iItems.get(ZXCfgKey.SlidingMenuPos).Val(Byte.valueOf(aVal)))
            _Changed(ZXCfgKey.SlidingMenuPos);
    }
    @Override
    public short InfobarContent()
    {
        return ((Short)iItems.get(ZXCfgKey.InfobarContent).Val()).shortValue();
    }
    @Override
    public void InfobarContent(short aVal)
    {
        if (iItems.get(ZXCfgKey.InfobarContent).Val(Short.valueOf(aVal)))
            _Changed(ZXCfgKey.InfobarContent);
    }
    @Override
    public short LibraryCoverWidth()
    {
        return ((Short)iItems.get(ZXCfgKey.LibraryCoverWidth).Val()).shortValue();
    }
    @Override
    public void LibraryCoverWidth(short aVal)
    {
        if (iItems.get(ZXCfgKey.LibraryCoverWidth).Val(Short.valueOf(aVal)))
            _Changed(ZXCfgKey.LibraryCoverWidth);
    }
    @Override
    public byte InfobarPos()
    {
        return ((Byte)iItems.get(ZXCfgKey.InfobarPos).Val()).byteValue();
    }
    @Override
    public void InfobarPos(byte aVal)
    {
        if (iItems.get(ZXCfgKey.InfobarPos).Val(Byte.valueOf(aVal)))
            _Changed(ZXCfgKey.InfobarPos);
    }
    // Stored in DPI units; with asPixels the units go through DpiUnitsToPixels, so 3 units at
    // ratio 2.0 give 6 pixels, and the result is narrowed to a byte.
    @Override
    public byte InfobarProgressHeightDPI(boolean asPixels)
    {
        Byte ret = (Byte)iItems.get(ZXCfgKey.InfobarProgressHeight).Val();
        return (byte)(asPixels ? DpiUnitsToPixels(ret.byteValue()) : (int)ret.byteValue());
    }
    @Override
    public void InfobarProgressHeightDPI(byte aVal)
    {
        if (iItems.get(ZXCfgKey.InfobarProgressHeight).Val(Byte.valueOf(aVal)))
            _Changed(ZXCfgKey.InfobarProgressHeight);
    }
    
    @Override
    public byte BookFingerScrollType()
    {
        return ((Byte)iItems.get(ZXCfgKey.BookFingerScrollType).Val()).byteValue();
    }
    @Override
    public void BookFingerScrollType(byte aVal)
    {
        if (iItems.get(ZXCfgKey.BookFingerScrollType).Val(Byte.valueOf(aVal)))
            _Changed(ZXCfgKey.BookFingerScrollType);
    }
    @Override
    public byte BookPageTurningEffect()
    {
        return ((Byte)iItems.get(ZXCfgKey.BookPageTurningEffect).Val()).byteValue();
    }
    @Override
    public void BookPageTurningEffect(byte aVal)
    {
        if (iItems.get(ZXCfgKey.BookPageTurningEffect).Val(Byte.valueOf(aVal)))
            _Changed(ZXCfgKey.BookPageTurningEffect);
    }
    @Override
    public byte MenuType()
    {
        return ((Byte)iItems.get(ZXCfgKey.MenuType).Val()).byteValue();
    }
    @Override
    public void MenuType(byte aVal)
    {
        if (iItems.get(ZXCfgKey.MenuType).Val(Byte.valueOf(aVal)))
            _Changed(ZXCfgKey.MenuType);
    }
    @Override
    public boolean LibrarySettingsMaximized()
    {
        return ((Boolean)iItems.get(ZXCfgKey.LibrarySettingsMaximized).Val()).booleanValue();
    }
    @Override
    public void LibrarySettingsMaximized(boolean aVal)
    {
        if (iItems.get(ZXCfgKey.LibrarySettingsMaximized).Val(Boolean.valueOf(aVal)))
             _Changed(ZXCfgKey.LibrarySettingsMaximized);
    }
    @Override
    public boolean IsTXTJoinLines()
    {
        return ((Boolean)iItems.get(ZXCfgKey.IsTXTJoinLines).Val()).booleanValue();
    }
    @Override
    public void IsTXTJoinLines(boolean aVal)
    {
        if (iItems.get(ZXCfgKey.IsTXTJoinLines).Val(Boolean.valueOf(aVal)))
            _Changed(ZXCfgKey.IsTXTJoinLines);
    }
    @Override
    public boolean ChapterPageBreak()
    {
        return ((Boolean)iItems.get(ZXCfgKey.ChapterPageBreak).Val()).booleanValue();
    }
    @Override
    public void ChapterPageBreak(boolean aVal)
    {
        if (iItems.get(ZXCfgKey.ChapterPageBreak).Val(Boolean.valueOf(aVal)))
            _Changed(ZXCfgKey.ChapterPageBreak);
    }
    @Override
    public boolean ShowFinished()
    {
        return ((Boolean)iItems.get(ZXCfgKey.ShowFinished).Val()).booleanValue();
    }
    @Override
    public void ShowFinished(boolean aVal)
    {
        if (iItems.get(ZXCfgKey.ShowFinished).Val(Boolean.valueOf(aVal)))
            _Changed(ZXCfgKey.ShowFinished);
    }
    @Override
    public boolean ScrollableLibraryItems()
    {
        return ((Boolean)iItems.get(ZXCfgKey.ScrollableLibraryItems).Val()).booleanValue();
    }
    @Override
    public void ScrollableLibraryItems(boolean aVal)
    {
        if (iItems.get(ZXCfgKey.ScrollableLibraryItems).Val(Boolean.valueOf(aVal)))
            _Changed(ZXCfgKey.ScrollableLibraryItems);
    }
    @Override
    public boolean ShutdownKeys()
    {
        return ((Boolean)iItems.get(ZXCfgKey.ShutdownKeys).Val()).booleanValue();
    }
    @Override
    public void ShutdownKeys(boolean aVal)
    {
        if (iItems.get(ZXCfgKey.ShutdownKeys).Val(Boolean.valueOf(aVal)))
            _Changed(ZXCfgKey.ShutdownKeys);
    }
    @Override
    public byte HidePaneAfterAction()
    {
        return ((Byte)iItems.get(ZXCfgKey.HidePaneAfterAction).Val()).byteValue();
    }
    @Override
    public void HidePaneAfterAction(byte aVal)
    {
        if (iItems.get(ZXCfgKey.HidePaneAfterAction).Val(Byte.valueOf(aVal)))
            _Changed(ZXCfgKey.HidePaneAfterAction);
    }
    @Override
    public byte OPDSDownloadSubFolder()
    {
        return ((Byte)iItems.get(ZXCfgKey.OPDSDownloadSubFolder).Val()).byteValue();
    }
    @Override
    public void OPDSDownloadSubFolder(byte aVal)
    {
        if (iItems.get(ZXCfgKey.OPDSDownloadSubFolder).Val(Byte.valueOf(aVal)))
            _Changed(ZXCfgKey.OPDSDownloadSubFolder);
    }
    @Override
    public byte LibraryCurrentGrouping()
    {
        return ((Byte)iItems.get(ZXCfgKey.LibraryCurrentGrouping).Val()).byteValue();
    }
    @Override
    public void LibraryCurrentGrouping(byte aVal)
    {
        if (iItems.get(ZXCfgKey.LibraryCurrentGrouping).Val(Byte.valueOf(aVal)))
            _Changed(ZXCfgKey.LibraryCurrentGrouping);
    }
    @Override
    public boolean InterfaceItalic()
    {
        return ((Boolean)iItems.get(ZXCfgKey.InterfaceItalic).Val()).booleanValue();
    }
    @Override
    public void InterfaceItalic(boolean aVal)
    {
        if (iItems.get(ZXCfgKey.InterfaceItalic).Val(Boolean.valueOf(aVal)))
            _Changed(ZXCfgKey.InterfaceItalic);
    }
    @Override
    public boolean InterfaceBold()
    {
        return ((Boolean)iItems.get(ZXCfgKey.InterfaceBold).Val()).booleanValue();
    }
    @Override
    public void InterfaceBold(boolean aVal)
    {
        if (iItems.get(ZXCfgKey.InterfaceBold).Val(Boolean.valueOf(aVal)))
            _Changed(ZXCfgKey.InterfaceBold);
    }
    @Override
    public boolean FullLineAfterScroll()
    {
        return ((Boolean)iItems.get(ZXCfgKey.FullLineAfterScroll).Val()).booleanValue();
    }
    @Override
    public void FullLineAfterScroll(boolean aVal)
    {
        if (iItems.get(ZXCfgKey.FullLineAfterScroll).Val(Boolean.valueOf(aVal)))
            _Changed(ZXCfgKey.FullLineAfterScroll);
    }
    @Override
    public boolean ShowAndroidBar()
    {
        return ((Boolean)iItems.get(ZXCfgKey.ShowAndroidBar).Val()).booleanValue();
    }


	// From here on the argument is boxed by the compiler rather than with valueOf; the stored type
	// is still Boolean.
	@Override
	public void ShowAndroidBar(boolean aVal)
	{
		if(iItems.get(ZXCfgKey.ShowAndroidBar).Val(aVal))
			_Changed(ZXCfgKey.ShowAndroidBar);
	}

	@Override
	public boolean ShowInfobar()
	{
		return ((Boolean)iItems.get(ZXCfgKey.ShowInfobar).Val()).booleanValue();
	}

	@Override
	public void ShowInfobar(boolean aVal)
	{
		if(iItems.get(ZXCfgKey.ShowInfobar).Val(aVal))
			_Changed(ZXCfgKey.ShowInfobar);
	}

	@Override
	public boolean Vibro()
	{
		return ((Boolean)iItems.get(ZXCfgKey.Vibro).Val()).booleanValue();
	}

	@Override
	public void Vibro(boolean aVal)
	{
		if(iItems.get(ZXCfgKey.Vibro).Val(aVal))
			_Changed(ZXCfgKey.Vibro);
	}

	@Override
	public boolean InfobarProgressAsDelimiter()
	{
		return ((Boolean)iItems.get(ZXCfgKey.InfobarProgressAsDelimiter).Val()).booleanValue();
	}

	@Override
	public void InfobarProgressAsDelimiter(boolean aVal)
	{
		if(iItems.get(ZXCfgKey.InfobarProgressAsDelimiter).Val(aVal))
			_Changed(ZXCfgKey.InfobarProgressAsDelimiter);
	}

	@Override
	public boolean UseColorBrightness()
	{
		return ((Boolean)iItems.get(ZXCfgKey.UseColorBrightness).Val()).booleanValue();
	}

	// A change re-clamps every profile's brightness, because switching this off makes negative
	// values fall back to MinSafeBrightness.
	@Override
	public void UseColorBrightness(boolean aVal)
	{
		if(iItems.get(ZXCfgKey.UseColorBrightness).Val(aVal))
		{
			_Changed(ZXCfgKey.UseColorBrightness);
			_CheckBrightness();
		}
	}

	@Override
	public boolean DockablePanelVisible()
	{
		return ((Boolean)iItems.get(ZXCfgKey.DockablePanelVisible).Val()).booleanValue();
	}

	@Override
	public void DockablePanelVisible(boolean aVal)
	{
		if(iItems.get(ZXCfgKey.DockablePanelVisible).Val(aVal))
			_Changed(ZXCfgKey.DockablePanelVisible);
	}

	@Override
	public boolean DontCutImages()
	{
		return ((Boolean)iItems.get(ZXCfgKey.DontCutImages).Val()).booleanValue();
	}

	@Override
	public void DontCutImages(boolean aVal)
	{
		if(iItems.get(ZXCfgKey.DontCutImages).Val(aVal))
			_Changed(ZXCfgKey.DontCutImages);
	}

	@Override
	public boolean ShowNotes()
	{
		return ((Boolean)iItems.get(ZXCfgKey.ShowNotes).Val()).booleanValue();
	}

	@Override
	public void ShowNotes(boolean aVal)
	{
		if(iItems.get(ZXCfgKey.ShowNotes).Val(aVal))
			_Changed(ZXCfgKey.ShowNotes);
	}

	@Override
	public boolean TurnFullPage()
	{
		return ((Boolean)iItems.get(ZXCfgKey.TurnFullPage).Val()).booleanValue();
	}

	@Override
	public void TurnFullPage(boolean aVal)
	{
		if(iItems.get(ZXCfgKey.TurnFullPage).Val(aVal))
			_Changed(ZXCfgKey.TurnFullPage);
	}

	// Pixels are DPI / DpiUnitDivide × units, truncated: at 320 dpi with divide 100, 10 units give
	// 32 pixels.
	@Override
	public int DpiUnitsToPixels(int aDpiUnits)
	{
		short div = ((Short)iItems.get(ZXCfgKey.DpiUnitDivide).Val()).shortValue();
		
		return (int)(((float)ZXApp.System().DPI() / (float)div) * aDpiUnits);
	}

	// Inverse of DpiUnitsToPixels, truncated: at 320 dpi with divide 100, 33 pixels give 10 units,
	// and 10 units back give 32, so a round trip can lose a pixel.
	@Override
	public int PixelsToDpiUnits(int aPixels)
	{
		short div = ((Short)iItems.get(ZXCfgKey.DpiUnitDivide).Val()).shortValue();
		
		return (int)(((float)aPixels / ZXApp.System().DPI()) * (float)div);
	}

	@Override
	public boolean DownloaderOnlyWIFI()
	{
		return ((Boolean)iItems.get(ZXCfgKey.DownloaderOnlyWIFI).Val()).booleanValue();
	}

	@Override
	public void DownloaderOnlyWIFI(boolean aVal)
	{
		if(iItems.get(ZXCfgKey.DownloaderOnlyWIFI).Val(aVal))
			_Changed(ZXCfgKey.DownloaderOnlyWIFI);
	}

	@Override
	public boolean ShowAnnotationFromMetaInBookBody()
	{
		return ((Boolean)iItems.get(ZXCfgKey.ShowAnnotationFromMetaInBookBody).Val()).booleanValue();
	}

	@Override
	public void ShowAnnotationFromMetaInBookBody(boolean aVal)
	{
		if(iItems.get(ZXCfgKey.ShowAnnotationFromMetaInBookBody).Val(aVal))
			_Changed(ZXCfgKey.ShowAnnotationFromMetaInBookBody);
	}

	@Override
	public short SymbolsOnPage()
	{
		return ((Short)iItems.get(ZXCfgKey.SymbolsOnPage).Val()).shortValue();
	}

	@Override
	public void SymbolsOnPage(short aVal)
	{
		if(iItems.get(ZXCfgKey.SymbolsOnPage).Val(aVal))
			_Changed(ZXCfgKey.SymbolsOnPage);
	}

	@Override
	public short SpeedBookPageTurningEffect()
	{
		return ((Short)iItems.get(ZXCfgKey.SpeedBookPageTurningEffect).Val()).shortValue();
	}

	@Override
	public void SpeedBookPageTurningEffect(short aVal)
	{
		if(iItems.get(ZXCfgKey.SpeedBookPageTurningEffect).Val(aVal))
			_Changed(ZXCfgKey.SpeedBookPageTurningEffect);
	}

	// Font size lives in the common table in DPI units; asPixels converts, and the result is
	// narrowed to a short.
	@Override
	public short InterfaceFontSizeDPI(boolean asPixels)
	{
		Short ret = (Short)iItems.get(ZXCfgKey.InterfaceFontSize).Val();
		return (short)(asPixels ? DpiUnitsToPixels(ret.shortValue()) : (int)ret.shortValue());
	}

	@Override
	public void InterfaceFontSizeDPI(short aVal)
	{
		if(iItems.get(ZXCfgKey.InterfaceFontSize).Val(aVal))
			_Changed(ZXCfgKey.InterfaceFontSize);
	}

	// Margin getters without a name read the current profile and may convert to pixels; the
	// name-taking forms read a named profile and always return DPI units.
	@Override
	public short LibraryItemLeftMarginDPI(boolean asPixels)
	{
		Short ret = (Short)iCurrentLightProfile.Items.get(ZXCfgKey.LibraryItemLeftMargin).Val();
		return (short)(asPixels ? DpiUnitsToPixels(ret.shortValue()) : (int)ret.shortValue());
	}

	@Override
	public short LibraryItemLeftMarginDPI(String aLightProfileName)
	{
		return ((Short)iProfiles.get(aLightProfileName).Items.get(ZXCfgKey.LibraryItemLeftMargin).Val()).shortValue();
	}

	// Writes into the named profile, which need not be current, but notifies with the same key as
	// a current-profile change.
	@Override
	public void LibraryItemLeftMarginDPI(String aLightProfileName, short aVal)
	{
		if(iProfiles.get(aLightProfileName).Items.get(ZXCfgKey.LibraryItemLeftMargin).Val(aVal))
			_Changed(ZXCfgKey.LibraryItemLeftMargin);
	}

	@Override
	public short LibraryItemRightMarginDPI(boolean asPixels)
	{
		Short ret = (Short)iCurrentLightProfile.Items.get(ZXCfgKey.LibraryItemRightMargin).Val();
		return (short)(asPixels ? DpiUnitsToPixels(ret.shortValue()) : (int)ret.shortValue());
	}

	@Override
	public short LibraryItemRightMarginDPI(String aLightProfileName)
	{
		return ((Short)iProfiles.get(aLightProfileName).Items.get(ZXCfgKey.LibraryItemRightMargin).Val()).shortValue();
	}

	@Override
	public void LibraryItemRightMarginDPI(String aLightProfileName, short aVal)
	{
		if(iProfiles.get(aLightProfileName).Items.get(ZXCfgKey.LibraryItemRightMargin).Val(aVal))
			_Changed(ZXCfgKey.LibraryItemRightMargin);
	}

	@Override
	public short LibraryItemTopMarginDPI(boolean asPixels)
	{
		Short ret = (Short)iCurrentLightProfile.Items.get(ZXCfgKey.LibraryItemTopMargin).Val();
		return (short)(asPixels ? DpiUnitsToPixels(ret.shortValue()) : (int)ret.shortValue());
	}

	@Override
	public short LibraryItemTopMarginDPI(String aLightProfileName)
	{
		return ((Short)iProfiles.get(aLightProfileName).Items.get(ZXCfgKey.LibraryItemTopMargin).Val()).shortValue();
	}

	@Override
	public void LibraryItemTopMarginDPI(String aLightProfileName, short aVal)
	{
		if(iProfiles.get(aLightProfileName).Items.get(ZXCfgKey.LibraryItemTopMargin).Val(aVal))
			_Changed(ZXCfgKey.LibraryItemTopMargin);
	}

	@Override
	public short LibraryItemBottomMarginDPI(boolean asPixels)
	{
		Short ret = (Short)iCurrentLightProfile.Items.get(ZXCfgKey.LibraryItemBottomMargin).Val();
		return (short)(asPixels ? DpiUnitsToPixels(ret.shortValue()) : (int)ret.shortValue());
	}

	@Override
	public short LibraryItemBottomMarginDPI(String aLightProfileName)
	{
		return ((Short)iProfiles.get(aLightProfileName).Items.get(ZXCfgKey.LibraryItemBottomMargin).Val()).shortValue();
	}

	@Override
	public void LibraryItemBottomMarginDPI(String aLightProfileName, short aVal)
	{
		if(iProfiles.get(aLightProfileName).Items.get(ZXCfgKey.LibraryItemBottomMargin).Val(aVal))
			_Changed(ZXCfgKey.LibraryItemBottomMargin);
	}

	// Same pattern as the margins; the value is widened to int before the optional conversion.
	@Override
	public short PagesBindingWidthDPI(boolean asPixels)
	{
		int ret = ((Short)iCurrentLightProfile.Items.get(ZXCfgKey.PagesBindingWidth).Val()).shortValue();
		return (short)(asPixels ? DpiUnitsToPixels(ret) : ret);
	}

	@Override
	public short PagesBindingWidthDPI(String aLightProfileName)
	{
		return ((Short)iProfiles.get(aLightProfileName).Items.get(ZXCfgKey.PagesBindingWidth).Val()).shortValue();
	}

	@Override
	public void PagesBindingWidthDPI(String aLightProfileName, short aVal)
	{
		if(iProfiles.get(aLightProfileName).Items.get(ZXCfgKey.PagesBindingWidth).Val(aVal))
			_Changed(ZXCfgKey.PagesBindingWidth);
	}

	@Override
	public byte LandscapePageCnt()
	{
		return ((Byte)iCurrentLightProfile.Items.get(ZXCfgKey.LandscapePageCnt).Val()).byteValue();
	}

	@Override
	public byte LandscapePageCnt(String aLightProfileName)
	{
		return ((Byte)iProfiles.get(aLightProfileName).Items.get(ZXCfgKey.LandscapePageCnt).Val()).byteValue();
	}

	@Override
	public void LandscapePageCnt(String aLightProfileName, byte aVal)
	{
		if(iProfiles.get(aLightProfileName).Items.get(ZXCfgKey.LandscapePageCnt).Val(aVal))
			_Changed(ZXCfgKey.LandscapePageCnt);
	}

	@Override
	public short BookLeftMarginDPI(boolean asPixels)
	{
		Short ret = (Short)iCurrentLightProfile.Items.get(ZXCfgKey.BookLeftMargin).Val();
		return (short)(asPixels ? DpiUnitsToPixels(ret.shortValue()) : (int)ret.shortValue());
	}

	@Override
	public short BookLeftMarginDPI(String aLightProfileName)
	{
		return ((Short)iProfiles.get(aLightProfileName).Items.get(ZXCfgKey.BookLeftMargin).Val()).shortValue();
	}

	@Override
	public void BookLeftMarginDPI(String aLightProfileName, short aVal)
	{
		if(iProfiles.get(aLightProfileName).Items.get(ZXCfgKey.BookLeftMargin).Val(aVal))
			_Changed(ZXCfgKey.BookLeftMargin);
	}

	@Override
	public short BookRightMarginDPI(boolean asPixels)
	{
		Short ret = (Short)iCurrentLightProfile.Items.get(ZXCfgKey.BookRightMargin).Val();
		return (short)(asPixels ? DpiUnitsToPixels(ret.shortValue()) : (int)ret.shortValue());
	}

	@Override
	public short BookRightMarginDPI(String aLightProfileName)
	{
		return ((Short)iProfiles.get(aLightProfileName).Items.get(ZXCfgKey.BookRightMargin).Val()).shortValue();
	}

	@Override
	public void BookRightMarginDPI(String aLightProfileName, short aVal)
	{
		if(iProfiles.get(aLightProfileName).Items.get(ZXCfgKey.BookRightMargin).Val(aVal))
			_Changed(ZXCfgKey.BookRightMargin);
	}

	@Override
	public short BookTopMarginDPI(boolean asPixels)
	{
		Short ret = (Short)iCurrentLightProfile.Items.get(ZXCfgKey.BookTopMargin).Val();
		return (short)(asPixels ? DpiUnitsToPixels(ret.shortValue()) : (int)ret.shortValue());
	}

	@Override
	public short BookTopMarginDPI(String aLightProfileName)
	{
		return ((Short)iProfiles.get(aLightProfileName).Items.get(ZXCfgKey.BookTopMargin).Val()).shortValue();
	}

	@Override
	public void BookTopMarginDPI(String aLightProfileName, short aVal)
	{
		if(iProfiles.get(aLightProfileName).Items.get(ZXCfgKey.BookTopMargin).Val(aVal))
			_Changed(ZXCfgKey.BookTopMargin);
	}

	@Override
	public short BookBottomMarginDPI(boolean asPixels)
	{
		Short ret = (Short)iCurrentLightProfile.Items.get(ZXCfgKey.BookBottomMargin).Val();
		return (short)(asPixels ? DpiUnitsToPixels(ret.shortValue()) : (int)ret.shortValue());
	}

	@Override
	public short BookBottomMarginDPI(String aLightProfileName)
	{
		return ((Short)iProfiles.get(aLightProfileName).Items.get(ZXCfgKey.BookBottomMargin).Val()).shortValue();
	}

	@Override
	public void BookBottomMarginDPI(String aLightProfileName, short aVal)
	{
		if(iProfiles.get(aLightProfileName).Items.get(ZXCfgKey.BookBottomMargin).Val(aVal))
			_Changed(ZXCfgKey.BookBottomMargin);
	}

	@Override
	public short LinkActivationZoneDPI(boolean asPixels)
	{
		Short ret = (Short)iItems.get(ZXCfgKey.LinkActivationZone).Val();
		return (short)(asPixels ? DpiUnitsToPixels(ret.shortValue()) : (int)ret.shortValue());
	}

	@Override
	public void LinkActivationZoneDPI(short aVal)
	{
		if(iItems.get(ZXCfgKey.LinkActivationZone).Val(aVal))
			_Changed(ZXCfgKey.LinkActivationZone);
	}

	@Override
	public byte BookReadingActionByTap()
	{
		return ((Byte)iItems.get(ZXCfgKey.BookReadingActionByTap).Val()).byteValue();
	}

	@Override
	public void BookReadingActionByTap(byte aVal)
	{
		if(iItems.get(ZXCfgKey.BookReadingActionByTap).Val(aVal))
			_Changed(ZXCfgKey.BookReadingActionByTap);
	}

	@Override
	public byte DownloadCoversInOPDSList()
	{
		return ((Byte)iItems.get(ZXCfgKey.DownloadCoversInOPDSList).Val()).byteValue();
	}

	@Override
	public void DownloadCoversInOPDSList(byte aVal)
	{
		if(iItems.get(ZXCfgKey.DownloadCoversInOPDSList).Val(aVal))
			_Changed(ZXCfgKey.DownloadCoversInOPDSList);
	}

	@Override
	public byte MinSafeBrightness()
	{
		return ((Byte)iItems.get(ZXCfgKey.MinSafeBrightness).Val()).byteValue();
	}

	// A new minimum re-clamps every profile's brightness.
	@Override
	public void MinSafeBrightness(byte aVal)
	{
		if(iItems.get(ZXCfgKey.MinSafeBrightness).Val(aVal))
		{
			_Changed(ZXCfgKey.MinSafeBrightness);
			_CheckBrightness();
		}
	}
	
	// Clamps the brightness of every light profile to the currently allowed range
	private void _CheckBrightness()
	{
		byte minSafe = MinSafeBrightness();
		boolean allowPseudo = UseColorBrightness();
		
		for(String p : LightProfileNames())
		{
			// The own-value flag read here is written back unchanged, so clamping never turns an
			// inherited brightness into an own one or the reverse.
			ZXBool hov = new ZXBool(true);
			int v = Brightness(p, hov);
			// With MinSafeBrightness 6: pseudo allowed turns -40 into -25 and 3 into 6; pseudo not
			// allowed turns -40 into 6; 10 stays 10 either way.
			if(allowPseudo && v < 0)
			{ // negative values are pseudo brightness, limited to -25
				v = Math.max(v, -25);
			}
			else if(v < minSafe)
			{
				v = minSafe;
			}
			// Each write goes through the public setter, which calls this method again when the
			// value changes; the nested pass finds every value already inside the range.
			Brightness(p, v, hov.Val);
		}
	}

	@Override
	public byte BookReadingActionByLongTap()
	{
		return ((Byte)iItems.get(ZXCfgKey.BookReadingActionByLongTap).Val()).byteValue();
	}

	@Override
	public void BookReadingActionByLongTap(byte aVal)
	{
		if(iItems.get(ZXCfgKey.BookReadingActionByLongTap).Val(aVal))
			_Changed(ZXCfgKey.BookReadingActionByLongTap);
	}

	@Override
	public byte BookReadingActionByDoubleTap()
	{
		return ((Byte)iItems.get(ZXCfgKey.BookReadingActionByDoubleTap).Val()).byteValue();
	}

	@Override
	public void BookReadingActionByDoubleTap(byte aVal)
	{
		if(iItems.get(ZXCfgKey.BookReadingActionByDoubleTap).Val(aVal))
			_Changed(ZXCfgKey.BookReadingActionByDoubleTap);
	}

	@Override
	public byte WaveAutoscrollDelimiterHeight()
	{
		return ((Byte)iItems.get(ZXCfgKey.WaveAutoscrollDelimiterHeight).Val()).byteValue();
	}

	@Override
	public void WaveAutoscrollDelimiterHeight(byte aVal)
	{
		if(iItems.get(ZXCfgKey.WaveAutoscrollDelimiterHeight).Val(aVal))
			_Changed(ZXCfgKey.WaveAutoscrollDelimiterHeight);
	}

	@Override
	public byte InterfaceLanguage()
	{
		return ((Byte)iItems.get(ZXCfgKey.InterfaceLanguage).Val()).byteValue();
	}

	// Here the value is boxed with an explicit (Byte) cast, which gives the same Byte as valueOf.
	@Override
	public void InterfaceLanguage(byte aVal) {
		if (iItems.get(ZXCfgKey.InterfaceLanguage).Val((Byte)aVal))
			_Changed(ZXCfgKey.InterfaceLanguage);
	}

	// The (byte) cast on an Object unboxes through Byte, so this item must hold a Byte.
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

	// The Short unboxes implicitly when passed to DpiUnitsToPixels or returned.
	@Override
	public short InfobarLongSideMarginDPI(boolean asPixels)
	{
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

	// Returns a new list and stores a new list, so the caller's list and the stored one are never
	// the same ArrayList object.
	@Override
	public ArrayList<String> BooksMonitorFolders()
	{
		@SuppressWarnings("unchecked")
		ArrayList<String> ret = (ArrayList<String>) iItems.get(ZXCfgKey.BooksMonitorFolders).Val();
		return new ArrayList<String>(ret);
	}

	@Override
	public void BooksMonitorFolders(ArrayList<String> aVal) {
		if (iItems.get(ZXCfgKey.BooksMonitorFolders).Val(new ArrayList<String>(aVal)))
			_Changed(ZXCfgKey.BooksMonitorFolders);
	}

	@Override
	public ArrayList<ZXBookReadingOnKeyActionData> BookReadingOnKeyActionData()
	{
		return ZXCfgBookReadingOnKeyActionDataItem.Clone(
				(ArrayList<ZXBookReadingOnKeyActionData>)iItems.get(ZXCfgKey.BookReadingOnKeyActionData).Val());
	}

	@Override
	public void BookReadingOnKeyActionData(ArrayList<ZXBookReadingOnKeyActionData> aVal) {
		if (iItems.get(ZXCfgKey.BookReadingOnKeyActionData).Val(ZXCfgBookReadingOnKeyActionDataItem.Clone(aVal)))
			_Changed(ZXCfgKey.BookReadingOnKeyActionData);
	}

	// Linear search for the first entry with this key code; mode and action pick the command
	// inside it, and 0 comes back when no entry matches. It reads the stored list, not a cloned
	// copy.
	@Override
	public byte BookReadingOnKeyCmd(int key, byte aMode, byte aAction)
	{
		@SuppressWarnings("unchecked")
		ArrayList<ZXBookReadingOnKeyActionData> keys = (ArrayList<ZXBookReadingOnKeyActionData>) iItems.get(ZXCfgKey.BookReadingOnKeyActionData).Val();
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
		// 26 for mode 0 and action 0, 1 or 2. Key 82 with command 0 for mode 0 and action 0 also
		// counts.
		for (ZXBookReadingOnKeyActionData kd : keys){
			// 82 is Android's KEYCODE_MENU
			if (kd.Code() == 82)
				keyMenuOverriden = true;
			if ((kd.Cmd((byte)0, (byte)0) == 26) ||
					((kd.Code() == 82) && (kd.Cmd((byte)0, (byte)0) == 0)))
				keyMenuExists = true;
			if (kd.Cmd((byte)0, (byte)1) == 26)
				keyMenuExists = true;
			if (kd.Cmd((byte)0, (byte)2) == 26)
				keyMenuExists = true;
		}
		// Only a map that has a key 82 entry yet no menu command is examined further; otherwise
		// the menu counts as reachable.
		if (keyMenuOverriden && (!keyMenuExists)){
			// Walks only the active zones, rows by the vertical count and columns by the
			// horizontal, reading zones[col][row]; a zone command 26 counts only when the matching
			// tap kind (single, long, double) has action 5 or 6. With the defaults of two rows and
			// one column, zones [0][0] and [0][1] are checked.
			int rows = BookControlVerticalZonesCount();
			int cols = BookControlHorizontalZonesCount();
			ZXIConfigProvider.ZXBookReadingOnZoneActionData[][] zones = BookReadingOnZoneActionData();
			byte bySingleTap = BookReadingActionByTap();
			byte byLongTap = BookReadingActionByLongTap();
			byte byDoubleTap = BookReadingActionByDoubleTap();
			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					ZXIConfigProvider.ZXBookReadingOnZoneActionData zd = zones[col][row];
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
				// In repair mode the first key 82 entry gets command 26 for mode 0 and action 0,
				// written into the entry taken from the stored item without a _Changed call.
				for (ZXBookReadingOnKeyActionData kd : keys){
					if (kd.Code() == 82){
						kd.Cmd((byte)0, (byte)0, (byte)26);
						break;
					}
				}
			}
			// False is returned even after repair, telling the caller the menu was not reachable
			// before it.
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

	// aKey picks which panel list; the stored array goes through the item's Clone helper before
	// the empty check.
	@Override
	public ZXCfgReorderableListItemData[] DockablePanelItems(Short aKey)	{
        ZXCfgReorderableListItemData[] ret = ZXCfgReorderableListItem.Clone(
                (ZXCfgReorderableListItemData[])iItems.get(aKey).Val());
        if (ret.length == 0)
            ret = null;
	    return ret;
	}

	@Override
	public void DockablePanelItems(Short aKey, ZXCfgReorderableListItemData[] aVal) {
		if (iItems.get(aKey).Val(ZXCfgReorderableListItem.Clone(aVal)))
			_Changed(aKey);
	}

	// String getters return a new String built from the stored one.
	@Override
	public String Dictionary() {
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
		// The name must already be a style key; an unknown name is ignored without notification.
		if (StyleNames().contains(aVal)){
			if (iItems.get(ZXCfgKey.CurrentStyleName).Val(aVal)){
			    // The reference is refreshed before _Changed, so a listener already sees the new
			    // style.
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
		// Null when the stored name is not a key; _CheckAll repairs the name before refreshing.
		iCurrentStyle = iAllStyles.get(cur);
	}

	@Override
	public String CurrentLightProfileName()
	{
		return new String((String)iItems.get(ZXCfgKey.CurrentLightProfileName).Val());
	}

	// Sends the profile change and any style change from _SetCurrrentProfile in one batch.
	// DelayChangeNotification(true) empties the queue if delaying was off, and
	// SendDelayedChangeNotification(true) turns delaying off even when a caller had it on.
	@Override
	public void CurrentLightProfileName(String aVal) {
		if (LightProfileNames().contains(aVal)){
			try {
			    DelayChangeNotification(true);
				if (iItems.get(ZXCfgKey.CurrentLightProfileName).Val(aVal)){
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
		// A profile with an empty link leaves the current style as it is; a link naming no style
		// is ignored by CurrentStyleName.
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

	// Returns the first own value among the given styles, falling back to style 0 last.
	private Object _StyleVal(ZXStyleData aSD, byte[] aStyles, Short aKey)
	{
		Object ret;
		int cnt = aStyles == null? 0: aStyles.length;
		// The pass with i == cnt reads style 0 as the fallback: for styles {3, 7} it tries 3, then
		// 7, then 0, and returns null if none has its own value.
		for(int i = 0; i <= cnt; i++)
		{
			byte style = i < cnt? aStyles[i]: 0;
			ZXCfgHOVItemBase val = (ZXCfgHOVItemBase)aSD.Items.get(style).Items.get(aKey);
			if(val.HasOwnVal())
			{
				ret = val.Val();
				return ret;
			}
		}
		ret = null;
		return ret;
	} //_StyleVal(
	// Reads one element style without fallback and returns its value whether or not it is its own;
	// the own flag goes to aOutHasOwnVal when given.
	private Object _StyleVal(ZXStyleData aSD, byte aStyle, ZXBool aOutHasOwnVal, Short aKey)
	{
		ZXCfgHOVItemBase val = (ZXCfgHOVItemBase)aSD.Items.get(aStyle).Items.get(aKey);
		if(aOutHasOwnVal != null)
			aOutHasOwnVal.Val = val.HasOwnVal();
		return val.Val();
	} //_StyleVal(
	// Stores the value and own flag on one element of a named style, which need not be current,
	// and notifies with the item key.
	private void _StyleVal(ZXStyleData aSD, byte aStyle, Object aVal, boolean aHasOwnVal, Short aKey)
	{
		ZXCfgHOVItemBase val = (ZXCfgHOVItemBase)aSD.Items.get(aStyle).Items.get(aKey);
		if(val.Val(aVal, aHasOwnVal))
			_Changed(aKey);
	} //_StyleVal(
	

	// Alignment takes a single element and gets the style 0 fallback through the array form.
	@Override public byte StyleAlignment(byte aStyle)
	{
		return (Byte)_StyleVal(iCurrentStyle, new byte[]{ aStyle }, ZXIConfigProvider.ZXCfgKey.StyleAlignment);
	} //StyleAlignment(

	@Override
	public byte StyleAlignment(String aStyleName, byte aStyle, ZXBool aOutHasOwnVal)
	{
		return (Byte)_StyleVal(
				iAllStyles.get(aStyleName),
				aStyle,
				aOutHasOwnVal,
				ZXIConfigProvider.ZXCfgKey.StyleAlignment);
	} //StyleAlignment(

	@Override public void StyleAlignment(String aStyleName, byte aStyle, byte aVal, boolean aHasOwnVal)
	{
		_StyleVal(iAllStyles.get(aStyleName), aStyle, aVal, aHasOwnVal, ZXIConfigProvider.ZXCfgKey.StyleAlignment);
	} //StyleAlignment(

	@Override public boolean StyleHyphen(byte aStyle)
	{
		return (Boolean)_StyleVal(iCurrentStyle, new byte[]{ aStyle }, ZXIConfigProvider.ZXCfgKey.StyleHyphen);
	} //StyleHyphen(

	@Override public boolean StyleHyphen(String aStyleName, byte aStyle, ZXBool aOutHasOwnVal)
	{
		return (Boolean)_StyleVal(iAllStyles.get(aStyleName), aStyle, aOutHasOwnVal, ZXIConfigProvider.ZXCfgKey.StyleHyphen);
	} //StyleHyphen(

	@Override public void StyleHyphen(String aStyleName, byte aStyle, boolean aVal, boolean aHasOwnVal)
	{
		_StyleVal(iAllStyles.get(aStyleName), aStyle, aVal, aHasOwnVal, ZXIConfigProvider.ZXCfgKey.StyleHyphen);
	} //StyleHyphen(

	@Override public boolean StyleBold(byte[] aStyles)
	{
		return (Boolean)_StyleVal(iCurrentStyle, aStyles, ZXIConfigProvider.ZXCfgKey.StyleBold);
	} //StyleBold(

	@Override public boolean StyleBold(String aStyleName, byte aStyle, ZXBool aOutHasOwnVal)
	{
		return (Boolean)_StyleVal(iAllStyles.get(aStyleName), aStyle, aOutHasOwnVal, ZXIConfigProvider.ZXCfgKey.StyleBold);
	} //StyleBold(

	@Override public void StyleBold(String aStyleName, byte aStyle, boolean aVal, boolean aHasOwnVal)
	{
		_StyleVal(iAllStyles.get(aStyleName), aStyle, aVal, aHasOwnVal, ZXIConfigProvider.ZXCfgKey.StyleBold);
	} //StyleBold(

	@Override public boolean StyleItalic(byte[] aStyles)
	{
		return (Boolean)_StyleVal(iCurrentStyle, aStyles, ZXIConfigProvider.ZXCfgKey.StyleItalic);
	} //StyleItalic(

	@Override public boolean StyleItalic(String aStyleName, byte aStyle, ZXBool aOutHasOwnVal)
	{
		return (Boolean)_StyleVal(iAllStyles.get(aStyleName), aStyle, aOutHasOwnVal, ZXIConfigProvider.ZXCfgKey.StyleItalic);
	} //StyleItalic(

	@Override public void StyleItalic(String aStyleName, byte aStyle, boolean aVal, boolean aHasOwnVal)
	{
		_StyleVal(iAllStyles.get(aStyleName), aStyle, aVal, aHasOwnVal, ZXIConfigProvider.ZXCfgKey.StyleItalic);
	} //StyleItalic(

	@Override public boolean StyleUnderline(byte[] aStyles)
	{
		return (Boolean)_StyleVal(iCurrentStyle, aStyles, ZXIConfigProvider.ZXCfgKey.StyleUnderline);
	} //StyleUnderline(

	@Override public boolean StyleUnderline(String aStyleName, byte aStyle, ZXBool aOutHasOwnVal)
	{
		return (Boolean)_StyleVal(iAllStyles.get(aStyleName), aStyle, aOutHasOwnVal, ZXIConfigProvider.ZXCfgKey.StyleUnderline);
	} //StyleUnderline(

	@Override public void StyleUnderline(String aStyleName, byte aStyle, boolean aVal, boolean aHasOwnVal)
	{
		_StyleVal(iAllStyles.get(aStyleName), aStyle, aVal, aHasOwnVal, ZXIConfigProvider.ZXCfgKey.StyleUnderline);
	}

	@Override public boolean StyleSup(byte[] aStyles)
	{
		return (Boolean)_StyleVal(iCurrentStyle, aStyles, ZXIConfigProvider.ZXCfgKey.StyleSup);
	} //StyleSup(

	@Override public boolean StyleSup(String aStyleName, byte aStyle, ZXBool aOutHasOwnVal)
	{
		return (Boolean)_StyleVal(iAllStyles.get(aStyleName), aStyle, aOutHasOwnVal, ZXIConfigProvider.ZXCfgKey.StyleSup);
	} //StyleSup(

	@Override public void StyleSup(String aStyleName, byte aStyle, boolean aVal, boolean aHasOwnVal)
	{
		_StyleVal(iAllStyles.get(aStyleName), aStyle, aVal, aHasOwnVal, ZXIConfigProvider.ZXCfgKey.StyleSup);
	} //StyleSup(

	@Override public boolean StyleShadow(byte[] aStyles)
	{
		return (Boolean)_StyleVal(iCurrentStyle, aStyles, ZXIConfigProvider.ZXCfgKey.StyleShadow);
	} //StyleShadow(

	@Override public boolean StyleShadow(String aStyleName, byte aStyle, ZXBool aOutHasOwnVal)
	{
		return (Boolean)_StyleVal(iAllStyles.get(aStyleName), aStyle, aOutHasOwnVal, ZXIConfigProvider.ZXCfgKey.StyleShadow);
	} //StyleShadow(

	@Override public void StyleShadow(String aStyleName, byte aStyle, boolean aVal, boolean aHasOwnVal)
	{
		_StyleVal(iAllStyles.get(aStyleName), aStyle, aVal, aHasOwnVal, ZXIConfigProvider.ZXCfgKey.StyleShadow);
	} //StyleShadow(

	// Collects own sizes from the given elements in order, with element 0 as the final fallback,
	// stopping once element 0 or 10 has been read. The last size collected is absolute and each
	// earlier one is a percentage of it: styles {5, 0} with own values 120 and 20 give 20 × 120 /
	// 100 = 24.
	@Override public short StyleFontSizeDPI(byte[] aStyles)
	{
		ArrayList<Short> vals = new ArrayList<Short>();
		int cnt = aStyles == null? 0: aStyles.length;
		for(int i = 0; i <= cnt; i++)
		{
			byte style = i < cnt? aStyles[i]: 0;
			ZXCfgHOVShortItem val = (ZXCfgHOVShortItem)iCurrentStyle.Items.get(style).Items.get(ZXIConfigProvider.ZXCfgKey.StyleFontSize);
			if(val.HasOwnVal())
				vals.add(val.Val());
			// Elements 0 and 10 carry absolute sizes, so nothing after them is consulted; an
			// element 10 in the list keeps element 0 out.
			if(style == 0 || style == 10)
				break;
		}
		cnt = vals.size();
		short ret = vals.get(cnt - 1);
		final float f100 = 100; 
		// inner styles hold percents of the outer size
		for(int i = cnt - 2; i >= 0; i--)
		{
			// Float arithmetic truncated by the short cast: 90 % of 15 is 13.5, stored as 13.
			ret = (short)(vals.get(i) * ret / f100);
		}
		return ret;
	} //StyleFontSizeDPI(

	@Override public short StyleFontSizeDPIOrPercent(String aStyleName, byte aStyle, ZXBool aOutHasOwnVal)
	{
		return (Short)_StyleVal(iAllStyles.get(aStyleName), aStyle, aOutHasOwnVal, ZXIConfigProvider.ZXCfgKey.StyleFontSize);
	} //StyleFontSizeDPIOrPercent(

	@Override public void StyleFontSizeDPIOrPercent(String aStyleName, byte aStyle, short aVal, boolean aHasOwnVal)
	{
		_StyleVal(iAllStyles.get(aStyleName), aStyle, aVal, aHasOwnVal, ZXIConfigProvider.ZXCfgKey.StyleFontSize);
	} //StyleFontSizeDPIOrPercent(

	@Override public String StyleFontName(byte[] aStyles)
	{
		return (String)_StyleVal(iCurrentStyle, aStyles, ZXIConfigProvider.ZXCfgKey.StyleFontName);
	} //StyleFontName(

	@Override public String StyleFontName(String aStyleName, byte aStyle, ZXBool aOutHasOwnVal)
	{
		return (String)_StyleVal(iAllStyles.get(aStyleName), aStyle, aOutHasOwnVal, ZXIConfigProvider.ZXCfgKey.StyleFontName);
	} //StyleFontName(

	@Override public void StyleFontName(String aStyleName, byte aStyle, String aVal, boolean aHasOwnVal)
	{
		_StyleVal(iAllStyles.get(aStyleName), aStyle, aVal, aHasOwnVal, ZXIConfigProvider.ZXCfgKey.StyleFontName);
	} //StyleFontName(

	@Override public int StyleFontWidth(byte[] aStyles)
	{
		return (Integer)_StyleVal(iCurrentStyle, aStyles, ZXIConfigProvider.ZXCfgKey.StyleFontWidth);
	} //StyleFontWidth(

	@Override public int StyleFontWidth(String aStyleName, byte aStyle, ZXBool aOutHasOwnVal)
	{
		return (Integer)_StyleVal(iAllStyles.get(aStyleName), aStyle, aOutHasOwnVal, ZXIConfigProvider.ZXCfgKey.StyleFontWidth);
	} //StyleFontWidth(

	@Override public void StyleFontWidth(String aStyleName, byte aStyle, int aVal, boolean aHasOwnVal)
	{
		_StyleVal(iAllStyles.get(aStyleName), aStyle, aVal, aHasOwnVal, ZXIConfigProvider.ZXCfgKey.StyleFontWidth);
	} //StyleFontWidth(

	@Override public int StyleSpaceWidth(byte[] aStyles)
	{
		return (Integer)_StyleVal(iCurrentStyle, aStyles, ZXIConfigProvider.ZXCfgKey.StyleSpaceWidth);
	} //StyleSpaceWidth(

	@Override public int StyleSpaceWidth(String aStyleName, byte aStyle, ZXBool aOutHasOwnVal)
	{
		return (Integer)_StyleVal(iAllStyles.get(aStyleName), aStyle, aOutHasOwnVal, ZXIConfigProvider.ZXCfgKey.StyleSpaceWidth);
	} //StyleSpaceWidth(

	@Override public void StyleSpaceWidth(String aStyleName, byte aStyle, int aVal, boolean aHasOwnVal)
	{
		_StyleVal(iAllStyles.get(aStyleName), aStyle, aVal, aHasOwnVal, ZXIConfigProvider.ZXCfgKey.StyleSpaceWidth);
	} //StyleSpaceWidth(

	@Override public int StyleFontExtraWeight(byte[] aStyles)
	{
		return (Integer)_StyleVal(iCurrentStyle, aStyles, ZXIConfigProvider.ZXCfgKey.StyleFontExtraWeight);
	} //StyleFontExtraWeight(

	@Override public int StyleFontExtraWeight(String aStyleName, byte aStyle, ZXBool aOutHasOwnVal)
	{
		return (Integer)_StyleVal(iAllStyles.get(aStyleName), aStyle, aOutHasOwnVal, ZXIConfigProvider.ZXCfgKey.StyleFontExtraWeight);
	} //StyleFontExtraWeight(

	@Override public void StyleFontExtraWeight(String aStyleName, byte aStyle, int aVal, boolean aHasOwnVal)
	{
		_StyleVal(iAllStyles.get(aStyleName), aStyle, aVal, aHasOwnVal, ZXIConfigProvider.ZXCfgKey.StyleFontExtraWeight);
	} //StyleFontExtraWeight(

	// The interval is an int in DPI units with the usual style 0 fallback; asPixels converts the
	// result.
	@Override public int StyleParagraphBetweenLinesIntervalDPI(byte aStyle, boolean asPixels)
	{
		int ret = (Integer)_StyleVal(iCurrentStyle, new byte[]{ aStyle }, ZXIConfigProvider.ZXCfgKey.StyleParagraphBetweenLinesInterval);
		if(asPixels)
			ret = DpiUnitsToPixels(ret);
		return ret;
	} //StyleParagraphBetweenLinesIntervalDPI(

	@Override public int StyleParagraphBetweenLinesIntervalDPI(String aStyleName, byte aStyle, ZXBool aOutHasOwnVal)
	{
		return (Integer)_StyleVal(
				iAllStyles.get(aStyleName),
				aStyle,
				aOutHasOwnVal,
				ZXIConfigProvider.ZXCfgKey.StyleParagraphBetweenLinesInterval);
	} //StyleParagraphBetweenLinesIntervalDPI(

	@Override public void StyleParagraphBetweenLinesIntervalDPI(String aStyleName, byte aStyle, int aVal, boolean aHasOwnVal)
	{
		_StyleVal(
				iAllStyles.get(aStyleName),
				aStyle,
				aVal,
				aHasOwnVal,
				ZXIConfigProvider.ZXCfgKey.StyleParagraphBetweenLinesInterval);
	} //StyleParagraphBetweenLinesIntervalDPI(

	// Paragraph offsets read only the given element of the current style, with no fallback to
	// style 0 and no own-value check.
	@Override public short StyleParagraphLeftOffsetDPI(byte aStyle, boolean aAsPixels)
	{
		int i = _StyleParagraphOffset(aStyle, ZXIConfigProvider.ZXCfgKey.StyleParagraphLeftOffset);
		return (short)(aAsPixels? DpiUnitsToPixels(i): i);
	} //StyleParagraphLeftOffsetDPI(

	@Override public short StyleParagraphLeftOffsetDPI(String aStyleName, byte aStyle)
	{
		return _StyleParagraphOffset(aStyleName, aStyle, ZXIConfigProvider.ZXCfgKey.StyleParagraphLeftOffset);
	} //StyleParagraphLeftOffsetDPI(

	@Override public void StyleParagraphLeftOffsetDPI(String aStyleName, byte aStyle, short aVal)
	{
		_StyleParagraphOffset(aStyleName, aStyle, aVal, ZXIConfigProvider.ZXCfgKey.StyleParagraphLeftOffset);
	} //StyleParagraphLeftOffsetDPI(

	@Override public short StyleParagraphRightOffsetDPI(byte aStyle, boolean aAsPixels)
	{
		int i = _StyleParagraphOffset(aStyle, ZXIConfigProvider.ZXCfgKey.StyleParagraphRightOffset);
		return (short)(aAsPixels? DpiUnitsToPixels(i): i);
	} // StyleParagraphRightOffsetDPI(

	@Override public short StyleParagraphRightOffsetDPI(String aStyleName, byte aStyle)
	{
		return _StyleParagraphOffset(aStyleName, aStyle, ZXIConfigProvider.ZXCfgKey.StyleParagraphRightOffset);
	} //StyleParagraphRightOffsetDPI(

	@Override public void StyleParagraphRightOffsetDPI(String aStyleName, byte aStyle, short aVal)
	{
		_StyleParagraphOffset(aStyleName, aStyle, aVal, ZXIConfigProvider.ZXCfgKey.StyleParagraphRightOffset);
	} //StyleParagraphRightOffsetDPI(

	@Override public short StyleParagraphTopOffsetDPI(byte aStyle, boolean aAsPixels)
	{
		int i = _StyleParagraphOffset(aStyle, ZXIConfigProvider.ZXCfgKey.StyleParagraphTopOffset);
		return (short)(aAsPixels? DpiUnitsToPixels(i): i);
	} //StyleParagraphTopOffsetDPI(

	@Override public short StyleParagraphTopOffsetDPI(String aStyleName, byte aStyle)
	{
		return _StyleParagraphOffset(aStyleName, aStyle, ZXIConfigProvider.ZXCfgKey.StyleParagraphTopOffset);
	} //StyleParagraphTopOffsetDPI(

	@Override public void StyleParagraphTopOffsetDPI(String aStyleName, byte aStyle, short aVal)
	{
		_StyleParagraphOffset(aStyleName, aStyle, aVal, ZXIConfigProvider.ZXCfgKey.StyleParagraphTopOffset);
	} //StyleParagraphTopOffsetDPI(

	@Override public short StyleParagraphBottomOffsetDPI(byte aStyle, boolean aAsPixels)
	{
		int i = _StyleParagraphOffset(aStyle, ZXIConfigProvider.ZXCfgKey.StyleParagraphBottomOffset);
		return (short)(aAsPixels? DpiUnitsToPixels(i): i);
	} //StyleParagraphBottomOffsetDPI(

	@Override public short StyleParagraphBottomOffsetDPI(String aStyleName, byte aStyle)
	{
		return _StyleParagraphOffset(aStyleName, aStyle, ZXIConfigProvider.ZXCfgKey.StyleParagraphBottomOffset);
	} //StyleParagraphBottomOffsetDPI(

	@Override public void StyleParagraphBottomOffsetDPI(String aStyleName, byte aStyle, short aVal)
	{
		_StyleParagraphOffset(aStyleName, aStyle, aVal, ZXIConfigProvider.ZXCfgKey.StyleParagraphBottomOffset);
	} //StyleParagraphBottomOffsetDPI(

	private short _StyleParagraphOffset(byte aStyle, Short aCfgKey)
	{
		return (Short)iCurrentStyle.Items.get(aStyle).Items.get(aCfgKey).Val();
	} //_StyleParagraphOffset(

	private short _StyleParagraphOffset(String aStyleName, byte aStyle, Short aCfgKey)
	{
		return (Short)iAllStyles.get(aStyleName).Items.get(aStyle).Items.get(aCfgKey).Val();
	} //_StyleParagraphOffset(

	// Stores into a named style and notifies with the offset key.
	private void _StyleParagraphOffset(String aStyleName, byte aStyle, short aVal, Short aCfgKey)
	{
		if(iAllStyles.get(aStyleName).Items.get(aStyle).Items.get(aCfgKey).Val(Short.valueOf(aVal)))
			_Changed(aCfgKey);
	} //_StyleParagraphOffset(

	// Profile getters without a name read the current profile; the name-taking forms and setters
	// work on any named profile.
	@Override public int BookBackgroundColor()
	{
		return (Integer)iCurrentLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundColor).Val();
	} //BookBackgroundColor(

	@Override public int BookBackgroundColor(String aLightProfileName)
	{
		return (Integer)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundColor).Val();
	} //BookBackgroundColor(

	@Override public void BookBackgroundColor(String aLightProfileName, int aVal)
	{
		if(iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundColor).Val(Integer.valueOf(aVal)))
			_Changed(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundColor);
	} //BookBackgroundColor(

	@Override public String LightProfileStyleName()
	{
		return (String)iCurrentLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileStyleName).Val();
	} //LightProfileStyleName(

	@Override public String LightProfileStyleName(String aLightProfileName)
	{
		return (String)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileStyleName).Val();
	} //LightProfileStyleName(

	// Null is stored as the empty link. A change reapplies the current profile's link, whichever
	// profile was edited, and both notifications are sent together in finally.
	@Override public void LightProfileStyleName(String aLightProfileName, String aVal)
	{
		try
		{
			DelayChangeNotification(true);
			if(aVal == null)
				aVal = "";
			if(iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileStyleName).Val(aVal))
			{
				_Changed(ZXIConfigProvider.ZXCfgKey.LightProfileStyleName);
				_SetCurrrentProfile();
			}
		}
		finally
		{
			SendDelayedChangeNotification(true);
		}
	} //LightProfileStyleName(

	@Override public int BookSelectionColor()
	{
		return (Integer)iCurrentLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileSelectionColor).Val();
	} //BookSelectionColor(

	@Override public int BookSelectionColor(String aLightProfileName)
	{
		return (Integer)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileSelectionColor).Val();
	} //BookSelectionColor(

	@Override public void BookSelectionColor(String aLightProfileName, int aVal)
	{
		if(iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileSelectionColor).Val(Integer.valueOf(aVal)))
			_Changed(ZXIConfigProvider.ZXCfgKey.LightProfileSelectionColor);
	} //BookSelectionColor(

	@Override public int TextHilightColor()
	{
		return (Integer)iCurrentLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileTextHilightColor).Val();
	} //TextHilightColor(

	@Override public int TextHilightColor(String aLightProfileName)
	{
		return (Integer)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileTextHilightColor).Val();
	} //TextHilightColor(

	@Override public void TextHilightColor(String aLightProfileName, int aVal)
	{
		if(iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileTextHilightColor).Val(Integer.valueOf(aVal)))
			_Changed(ZXIConfigProvider.ZXCfgKey.LightProfileTextHilightColor);
	} //TextHilightColor(

	@Override public int StyleColor(byte aStyle)
	{
		return StyleColor(new byte[]{ aStyle });
	} //StyleColor(

	// Colour keys are LightProfileStyleColorsBegin plus the element number, so element 4 uses
	// Begin + 4; returns 0 when neither a given element nor element 0 has its own colour.
	@Override
	public int StyleColor(byte[] aStyles) {
		int styleNum;
		int stylesNum;
		ZXCfgHOVIntItem styleColor;
		int ret = 0;
		stylesNum = (aStyles == null) ? 0 : aStyles.length; 
			// the first style with its own colour wins; the last pass falls back to style 0
			for (styleNum = 0; styleNum <= stylesNum; styleNum ++) {
				if (styleNum < stylesNum)
					styleColor = (ZXCfgHOVIntItem)iCurrentLightProfile.Items.get((short)(ZXIConfigProvider.ZXCfgKey.LightProfileStyleColorsBegin+aStyles[styleNum]));
				else
					styleColor = (ZXCfgHOVIntItem)iCurrentLightProfile.Items.get((short)(ZXIConfigProvider.ZXCfgKey.LightProfileStyleColorsBegin+0));
				if (styleColor.HasOwnVal()) {
					ret = styleColor.Val();
					break;
				}
			}
		return ret;
	}
	
	// Reads one element's colour in a named profile with no fallback, reporting its own flag.
	@Override
	public int StyleColor(String aLightProfileName, byte aStyle, ZXBool aOutHasOwnVal) {
		ZXCfgHOVIntItem vStyleColor = (ZXCfgHOVIntItem)iProfiles.get(aLightProfileName).Items.get((short)(ZXIConfigProvider.ZXCfgKey.LightProfileStyleColorsBegin+aStyle));
		if (aOutHasOwnVal != null)
			aOutHasOwnVal.Val = vStyleColor.HasOwnVal();
		return vStyleColor.Val();
	}

	// Notifies with the element's own colour key rather than a shared one.
	@Override
	public void StyleColor(String aLightProfileName, byte aStyle, int aVal, boolean aHasOwnVal) {
		ZXCfgHOVIntItem vStyleColor = (ZXCfgHOVIntItem)iProfiles.get(aLightProfileName).Items.get((short)(ZXIConfigProvider.ZXCfgKey.LightProfileStyleColorsBegin+aStyle));
		if (vStyleColor.Val(aVal,aHasOwnVal))
			_Changed((short)(ZXIConfigProvider.ZXCfgKey.LightProfileStyleColorsBegin+aStyle));
	}

	@Override
	public int InterfaceTextColor() {
		return (Integer)iCurrentLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceTextColor).Val();
	}

	@Override
	public int InterfaceTextColor(String aLightProfileName) {
		return (Integer)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceTextColor).Val();
	}

	@Override
	public void InterfaceTextColor(String aLightProfileName, int aVal) {
		if (iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceTextColor).Val(Integer.valueOf(aVal)))
			_Changed(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceTextColor);
	}

	@Override
	public int InterfaceBackgroundColor() {
		return (Integer)iCurrentLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceBackgroundColor).Val();
	}

	@Override
	public int InterfaceBackgroundColor(String aLightProfileName) {
		return (Integer)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceBackgroundColor).Val();
	}

	@Override
	public void InterfaceBackgroundColor(String aLightProfileName, int aVal) {
		if (iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceBackgroundColor).Val(Integer.valueOf(aVal)))
			_Changed(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceBackgroundColor);
	}

	@Override
	public int InterfaceTitleTextColor() {
		return (Integer)iCurrentLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceTitleTextColor).Val();
	}

	@Override
	public int InterfaceTitleTextColor(String aLightProfileName) {
		return (Integer)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceTitleTextColor).Val();
	}

	@Override
	public void InterfaceTitleTextColor(String aLightProfileName, int aVal) {
		if (iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceTitleTextColor).Val(Integer.valueOf(aVal)))
			_Changed(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceTitleTextColor);
	}

	@Override
	public int InterfaceTitleBackgroundColor() {
		return (Integer)iCurrentLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceTitleBackgroundColor).Val();
	}

	@Override
	public int InterfaceTitleBackgroundColor(String aLightProfileName) {
		return (Integer)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceTitleBackgroundColor).Val();
	}

	@Override
	public void InterfaceTitleBackgroundColor(String aLightProfileName, int aVal) {
		if (iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceTitleBackgroundColor).Val(Integer.valueOf(aVal)))
			_Changed(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceTitleBackgroundColor);
	}

	@Override
	public int InterfaceDockablePanelTextColor() {
		return (Integer)iCurrentLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceDockablePanelTextColor).Val();
	}

	@Override
	public int InterfaceDockablePanelTextColor(String aLightProfileName) {
		return (Integer)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceDockablePanelTextColor).Val();
	}

	@Override
	public void InterfaceDockablePanelTextColor(String aLightProfileName, int aVal) {
		if (iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceDockablePanelTextColor).Val(Integer.valueOf(aVal)))
			_Changed(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceDockablePanelTextColor);
	}

	@Override
	public int InterfaceDockablePanelBackgroundColor() {
		return (Integer)iCurrentLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceDockablePanelBackgroundColor).Val();
	}

	@Override
	public int InterfaceDockablePanelBackgroundColor(String aLightProfileName) {
		return (Integer)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceDockablePanelBackgroundColor).Val();
	}

	@Override
	public void InterfaceDockablePanelBackgroundColor(String aLightProfileName, int aVal) {
		if (iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceDockablePanelBackgroundColor).Val(Integer.valueOf(aVal)))
			_Changed(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceDockablePanelBackgroundColor);
	}

	// Brightness is a has-own-value int in the current profile; the value is returned whatever the
	// flag.
	@Override
	public int Brightness(ZXBool aOutHasOwnVal) {
		ZXCfgHOVIntItem vBrightness = (ZXCfgHOVIntItem)iCurrentLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileBrightness);
		if (aOutHasOwnVal != null)
			aOutHasOwnVal.Val = vBrightness.HasOwnVal();
		return vBrightness.Val();
	}

	@Override
	public int Brightness(String aLightProfileName, ZXBool aOutHasOwnVal) {
		ZXCfgHOVIntItem vBrightness = (ZXCfgHOVIntItem)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileBrightness);
		if (aOutHasOwnVal != null)
			aOutHasOwnVal.Val = vBrightness.HasOwnVal();
		return vBrightness.Val();
	}
	
	// A change re-clamps all profiles through _CheckBrightness, which may then store a different
	// value for this profile than the one passed.
	@Override
	public void Brightness(String aLightProfileName, int aVal, boolean aHasOwnVal) {
		ZXCfgHOVIntItem vBrightness = (ZXCfgHOVIntItem)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileBrightness);
		if (vBrightness.Val(aVal,aHasOwnVal)) {
			_Changed(ZXIConfigProvider.ZXCfgKey.LightProfileBrightness);
			_CheckBrightness();
		}
	}

	// The proxy is kept in the common table, not in a profile.
	@Override
	public String OpdsProxy(ZXBool aOutHasOwnVal) {
		ZXCfgHOVStringItem vProxy = (ZXCfgHOVStringItem)iItems.get(ZXIConfigProvider.ZXCfgKey.OPDSProxy);
		if (aOutHasOwnVal != null)
			aOutHasOwnVal.Val = vProxy.HasOwnVal();
		return vProxy.Val();
	}

	@Override
	public void OpdsProxy(String aVal, boolean aHasOwnVal) {
		ZXCfgHOVStringItem vProxy = (ZXCfgHOVStringItem)iItems.get(ZXIConfigProvider.ZXCfgKey.OPDSProxy);
		if (vProxy.Val(aVal,aHasOwnVal))
			_Changed(ZXIConfigProvider.ZXCfgKey.OPDSProxy);
	}
	
	@Override
	public boolean BookBackgroundImageRotate() {
		return (Boolean)iCurrentLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundImageRotate).Val();
	}

	@Override
	public boolean BookBackgroundImageRotate(String aLightProfileName) {
		return (Boolean)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundImageRotate).Val();
	}

	@Override
	public void BookBackgroundImageRotate(String aLightProfileName, boolean aVal) {
		if (iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundImageRotate).Val(Boolean.valueOf(aVal)))
			_Changed(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundImageRotate);
	}

	@Override
	public boolean BookBackgroundImageStretch() {
		return (Boolean)iCurrentLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundImageStretch).Val();
	}

	@Override
	public boolean BookBackgroundImageStretch(String aLightProfileName) {
		return (Boolean)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundImageStretch).Val();
	}

	@Override
	public void BookBackgroundImageStretch(String aLightProfileName, boolean aVal) {
		if (iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundImageStretch).Val(Boolean.valueOf(aVal)))
			_Changed(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundImageStretch);
	}

	@Override
	public boolean BookBackgroundImageDuplicate() {
		return (Boolean)iCurrentLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileDuplicateBackgroundImage).Val();
	}

	@Override
	public boolean BookBackgroundImageDuplicate(String aLightProfileName) {
		return (Boolean)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileDuplicateBackgroundImage).Val();
	}

	@Override
	public void BookBackgroundImageDuplicate(String aLightProfileName, boolean aVal) {
		if (iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileDuplicateBackgroundImage).Val(Boolean.valueOf(aVal)))
			_Changed(ZXIConfigProvider.ZXCfgKey.LightProfileDuplicateBackgroundImage);
	}
	
	// Returns null when the current profile has no image of its own; the named form returns the
	// stored path together with the flag.
	@Override
	public String BookBackgroundImage() {
		ZXCfgHOVStringItem vImage = (ZXCfgHOVStringItem)iCurrentLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundImage);
		return vImage.HasOwnVal() ? vImage.Val() : null;
	}

	@Override
	public String BookBackgroundImage(String aLightProfileName, ZXBool aOutHasOwnVal) {
		ZXCfgHOVStringItem vImage = (ZXCfgHOVStringItem)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundImage);
		if (aOutHasOwnVal != null)
			aOutHasOwnVal.Val = vImage.HasOwnVal();
		return vImage.Val();
	}
	
	@Override
	public void BookBackgroundImage(String aLightProfileName, String aVal, boolean aHasOwnVal) {
		ZXCfgHOVStringItem vImage = (ZXCfgHOVStringItem)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundImage);
		if (vImage.Val(aVal,aHasOwnVal))
			_Changed(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundImage);
	}

	@Override
	public String LibraryBackgroundImage() {
		ZXCfgHOVStringItem vImage = (ZXCfgHOVStringItem)iCurrentLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileLibraryBackgroundImage);
		return vImage.HasOwnVal() ? vImage.Val() : null;
	}

	@Override
	public String LibraryBackgroundImage(String aLightProfileName, ZXBool aOutHasOwnVal) {
		ZXCfgHOVStringItem vImage = (ZXCfgHOVStringItem)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileLibraryBackgroundImage);
		if (aOutHasOwnVal != null)
			aOutHasOwnVal.Val = vImage.HasOwnVal();
		return vImage.Val();
	}
	
	@Override
	public void LibraryBackgroundImage(String aLightProfileName, String aVal, boolean aHasOwnVal) {
		ZXCfgHOVStringItem vImage = (ZXCfgHOVStringItem)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileLibraryBackgroundImage);
		if (vImage.Val(aVal,aHasOwnVal))
			_Changed(ZXIConfigProvider.ZXCfgKey.LightProfileLibraryBackgroundImage);
	}

	@Override
	public String LibraryShelfBackgroundImage() {
		ZXCfgHOVStringItem vImage = (ZXCfgHOVStringItem)iCurrentLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileLibraryItemBackgroundImage);
		return vImage.HasOwnVal() ? vImage.Val() : null;
	}

	@Override
	public String LibraryShelfBackgroundImage(String aLightProfileName, ZXBool aOutHasOwnVal) {
		ZXCfgHOVStringItem vImage = (ZXCfgHOVStringItem)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileLibraryItemBackgroundImage);
		if (aOutHasOwnVal != null)
			aOutHasOwnVal.Val = vImage.HasOwnVal();
		return vImage.Val();
	}
	
	@Override
	public void LibraryShelfBackgroundImage(String aLightProfileName, String aVal, boolean aHasOwnVal) {
		ZXCfgHOVStringItem vImage = (ZXCfgHOVStringItem)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileLibraryItemBackgroundImage);
		if (vImage.Val(aVal,aHasOwnVal))
			_Changed(ZXIConfigProvider.ZXCfgKey.LightProfileLibraryItemBackgroundImage);
	}

	// A new list of the keys sorted by ZXUtils.Sort; LightProfileNames below works the same way.
	@Override
	public ArrayList<String> StyleNames() {
		ArrayList<String> vRet;
		vRet = new ArrayList<String>(iAllStyles.keySet());
		ZXUtils.Sort(vRet);
		return vRet;
	}
	
	// Moves the style to the new key and renames its Name item, keeps the current style name in
	// step, and rewrites every profile link to the old name. An existing style under aNewName is
	// replaced; an unknown aOldName throws NullPointerException.
	@Override
	public void StyleName(String aOldName, String aNewName) {
		ZXStyleData vStyle = iAllStyles.get(aOldName);
		vStyle.Name.Val(aNewName);
		iAllStyles.remove(aOldName);
		iAllStyles.put(aNewName, vStyle);
		// The current name is updated after the table, so CurrentStyleName finds the new key.
		if (CurrentStyleName().equals(aOldName)) {
			CurrentStyleName(aNewName);
		}
		_Changed(ZXIConfigProvider.ZXCfgKey.StyleList);
		
		for (String vLightProfileName : LightProfileNames()) {
			if (LightProfileStyleName(vLightProfileName).equals(aOldName)) {
				LightProfileStyleName(vLightProfileName, aNewName);
			}
		}
	}

	// A new style starts as a copy of the current style under the given name; a style already
	// under that name is replaced.
	@Override
	public void AddStyle(String aName) {
		ZXStyleData vStyle;
		vStyle = iCurrentStyle.Clone();
		vStyle.Name.Val(aName);
		iAllStyles.put(aName, vStyle);
		_Changed(ZXIConfigProvider.ZXCfgKey.StyleList);
	}

	// If the deleted style was current, the first remaining key becomes current, so at least one
	// style must remain; profile links to the deleted name are then cleared.
	@Override
	public void DelStyle(String aName) {
		ZXStyleData vStyle = iAllStyles.get(aName);
		iAllStyles.remove(aName);
		if (iCurrentStyle == vStyle)
			CurrentStyleName(iAllStyles.keys().nextElement());
		_CheckLightProfileStyle();
		_Changed(ZXIConfigProvider.ZXCfgKey.StyleList);
	}

	@Override
	public ArrayList<String> LightProfileNames() {
		ArrayList<String> vRet;
		vRet = new ArrayList<String>(iProfiles.keySet());
		ZXUtils.Sort(vRet);
		return vRet;
	}
	
	// Renames the profile's key and name item and keeps the current profile name in step; unlike
	// StyleName there are no links to rewrite.
	@Override
	public void LightProfileName(String aOldName, String aNewName) {
		ZXLightProfile vLightProfile = iProfiles.get(aOldName);
		vLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileName).Val(aNewName);
		iProfiles.remove(aOldName);
		iProfiles.put(aNewName, vLightProfile);
		if (CurrentLightProfileName().equals(aOldName)) {
			CurrentLightProfileName(aNewName);
		}
		_Changed(ZXIConfigProvider.ZXCfgKey.LightProfileList);
	}

	// A new profile copies the current profile's items, then takes the given name.
	@Override
	public void AddLightProfile(String aName) {
		ZXLightProfile vLightProfile = iCurrentLightProfile.Clone();
		vLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileName).Val(aName);
		iProfiles.put(aName, vLightProfile);
		_Changed(ZXIConfigProvider.ZXCfgKey.LightProfileList);
	}

	// Deleting the current profile switches to the first remaining key, so at least one profile
	// must remain.
	@Override
	public void DelLightProfile(String aName) {
		ZXLightProfile vLightProfile = iProfiles.get(aName);
		iProfiles.remove(aName);
		if (iCurrentLightProfile == vLightProfile)
			CurrentLightProfileName(iProfiles.keys().nextElement());
		_Changed(ZXIConfigProvider.ZXCfgKey.LightProfileList);
	}

	// Changing the flag either way empties the queue; setting the same value again keeps queued
	// keys.
	@Override
	public void DelayChangeNotification(boolean aOn) {
		if (iDelayChangeNotification != aOn) {
			iDelayedChangeNotification.clear();
		}
		iDelayChangeNotification = aOn;
	}

	// Sends one copy of the queue, then empties it; off the UI thread the keys are dropped rather
	// than sent. Delaying stays on only when aStopDelaying is false.
	@Override
	public void SendDelayedChangeNotification(boolean aStopDelaying) {
		if (iDelayedChangeNotification.size() != 0 && iListener!=null) {
			if (ZXUtils.IsUIThread()) {
				iListener.Changed(new ArrayList<Short>(iDelayedChangeNotification));
			}
			iDelayedChangeNotification.clear();
		}
		DelayChangeNotification(!aStopDelaying);
	}

	// Drops queued keys and turns delaying off without notifying.
	@Override
	public void ClearDelayedNotifications() {
		iDelayedChangeNotification.clear();
		DelayChangeNotification(false);
	}

	// A null key stands for every setting and reaches the listener as a null list; the two list
	// keys also mark their list as changed for _Save. Off the UI thread an undelayed change is not
	// delivered.
	private void _Changed(Short aKey) {
		if (aKey == ZXIConfigProvider.ZXCfgKey.LightProfileList)
			iProfilesListChanged = true;
		if (aKey == ZXIConfigProvider.ZXCfgKey.StyleList)
			iStylesListChanged = true;
		if (iDelayChangeNotification) {
			iDelayedChangeNotification.add(aKey);
		} else if (iListener != null) {
			if (ZXUtils.IsUIThread()) {
				ArrayList<Short> changes = null;
				if (aKey != null) {
					changes = new ArrayList<Short>(1);
					changes.add(aKey);
				}
				iListener.Changed(changes);
			}
		}
	}

	@Override
	public ZXIConfigProviderListener Listener() {
		return iListener;
	}

	@Override
	public void Listener(ZXIConfigProviderListener aListener) {
		iListener = aListener;
	}

    @Override
    public ArrayList<String> OPDSDownloadingFolders()
    {
        return new ArrayList<String>((ArrayList<String>)iItems.get(ZXIConfigProvider.ZXCfgKey.OPDSDownloadingFolders).Val());
    } // OPDSDownloadingFolders

    @Override
    public void OPDSDownloadingFolders(ArrayList<String> aVal)
    {
        if(iItems.get(ZXIConfigProvider.ZXCfgKey.OPDSDownloadingFolders).Val(new ArrayList<String>(aVal)))_Changed(ZXIConfigProvider.ZXCfgKey.OPDSDownloadingFolders);
    } // OPDSDownloadingFolders

    @Override
    public void CloseFastSettingAfterChoosingProfile(boolean aVal)
    {
        if(iItems.get(ZXIConfigProvider.ZXCfgKey.CloseFastSettingAfterChoosingProfile).Val(Boolean.valueOf(aVal)))_Changed(ZXIConfigProvider.ZXCfgKey.CloseFastSettingAfterChoosingProfile);
    } // CloseFastSettingAfterChoosingProfile

    @Override
    public boolean CloseFastSettingAfterChoosingProfile()
    {
        return (Boolean)iItems.get(ZXIConfigProvider.ZXCfgKey.CloseFastSettingAfterChoosingProfile).Val();
    } // CloseFastSettingAfterChoosingProfile



    @Override
    public void BookScrollingAutoScrollSpeed(byte aVal)
    {
        if(iItems.get(ZXIConfigProvider.ZXCfgKey.BookScrollingAutoScrollSpeed).Val(Byte.valueOf(aVal)))_Changed(ZXIConfigProvider.ZXCfgKey.BookScrollingAutoScrollSpeed);
    } // BookScrollingAutoScrollSpeed

    @Override
    public byte BookScrollingAutoScrollSpeed()
    {
        return (Byte)iItems.get(ZXIConfigProvider.ZXCfgKey.BookScrollingAutoScrollSpeed).Val();
    } // BookScrollingAutoScrollSpeed


    @Override
    public void BookTurningAutoScrollSpeed(byte aVal)
    {
        if(iItems.get(ZXIConfigProvider.ZXCfgKey.BookTurningAutoScrollSpeed).Val(Byte.valueOf(aVal)))_Changed(ZXIConfigProvider.ZXCfgKey.BookTurningAutoScrollSpeed);
    } // BookTurningAutoScrollSpeed

    @Override
    public byte BookTurningAutoScrollSpeed()
    {
        return (Byte)iItems.get(ZXIConfigProvider.ZXCfgKey.BookTurningAutoScrollSpeed).Val();
    } // BookTurningAutoScrollSpeed


    @Override
    public void BookWaveAutoScrollSpeed(byte aVal)
    {
        if(iItems.get(ZXIConfigProvider.ZXCfgKey.BookWaveAutoScrollSpeed).Val(Byte.valueOf(aVal)))_Changed(ZXIConfigProvider.ZXCfgKey.BookWaveAutoScrollSpeed);
    } // BookWaveAutoScrollSpeed

    @Override
    public byte BookWaveAutoScrollSpeed()
    {
        return (Byte)iItems.get(ZXIConfigProvider.ZXCfgKey.BookWaveAutoScrollSpeed).Val();
    } // BookWaveAutoScrollSpeed






    @Override
    public ArrayList<ZXIConfigProvider.ZXOPDSData> OPDSList()
    {
        return ZXCfgOPDSDataItem.Clone((ArrayList<ZXIConfigProvider.ZXOPDSData>)iItems.get(ZXIConfigProvider.ZXCfgKey.OPDSList).Val());
    } // OPDSList

    // Edits a cloned list and stores it back: the first entry named aName takes the new name and
    // URL, and an unknown name stores the list unchanged.
    @Override
    public void OPDS(String aName, ZXIConfigProvider.ZXOPDSData aNewData)
    {
        ArrayList<ZXIConfigProvider.ZXOPDSData> vals=OPDSList();
        for(ZXIConfigProvider.ZXOPDSData d:vals)
        {
            if(d.Name.equals(aName))
            {
                d.Name=aNewData.Name;
                d.URL=aNewData.URL;
                break;
            }
        }
        if(iItems.get(ZXIConfigProvider.ZXCfgKey.OPDSList).Val(vals))_Changed(ZXIConfigProvider.ZXCfgKey.OPDSList);
    } // OPDS

    // Appends a copy of aNewData without checking for an existing name or URL.
    @Override
    public void AddOPDS(ZXIConfigProvider.ZXOPDSData aNewData)
    {
        ArrayList<ZXIConfigProvider.ZXOPDSData> vals=OPDSList();
        vals.add(aNewData.Clone());
        if(iItems.get(ZXIConfigProvider.ZXCfgKey.OPDSList).Val(vals))_Changed(ZXIConfigProvider.ZXCfgKey.OPDSList);
    } // AddOPDS

    // Removes the first entry with the name; the break right after remove ends the loop before its
    // iterator can notice the list changed.
    @Override
    public void DelOPDS(String aName)
    {
        ArrayList<ZXIConfigProvider.ZXOPDSData> vals=OPDSList();
        for(ZXIConfigProvider.ZXOPDSData d:vals)
        {
            if(d.Name.equals(aName))
            {
                vals.remove(d);
                break;
            }
        }
        if(iItems.get(ZXIConfigProvider.ZXCfgKey.OPDSList).Val(vals))_Changed(ZXIConfigProvider.ZXCfgKey.OPDSList);
    } // DelOPDS



    @Override
    public String CitationsExportFilename()
    {
        return (new String((String)iItems.get(ZXIConfigProvider.ZXCfgKey.CitationExportFilename).Val()));
    }

    @Override
    public void CitationsExportFilename(String aVal)
    {
        if(iItems.get(ZXIConfigProvider.ZXCfgKey.CitationExportFilename).Val(aVal))_Changed(ZXIConfigProvider.ZXCfgKey.CitationExportFilename);
    } // CitationsExportFilename





    // The key is LibraryGroupingPathsBegin plus the grouping number, the same offset the
    // constructor used.
    @Override
    public void LibraryGroupPath(byte aGrouping, String aVal)
    {
        Short key=(short)(ZXIConfigProvider.ZXCfgKey.LibraryGroupingPathsBegin.shortValue()+aGrouping);
        if(iItems.get(key).Val(aVal))_Changed(key);
    } // LibraryGroupPath

    @Override
    public String LibraryGroupPath(byte aGrouping)
    {
        Short key=(short)(ZXIConfigProvider.ZXCfgKey.LibraryGroupingPathsBegin.shortValue()+aGrouping);
        return (new String((String)iItems.get(key).Val()));
    } // LibraryGroupPath



    @Override
    public short LibraryItemContent()
    {
        return (Short)iItems.get(ZXIConfigProvider.ZXCfgKey.LibraryItemContent).Val();
    } // LibraryItemContent
    @Override
    public void LibraryItemContent(short aVal)
    {
        if(iItems.get(ZXIConfigProvider.ZXCfgKey.LibraryItemContent).Val(Short.valueOf(aVal)))_Changed(ZXIConfigProvider.ZXCfgKey.LibraryItemContent);
    } // LibraryItemContent




    // Replaces a leading oldRoot, matched without regard to case, in every plain, list and
    // has-own-value string item of the common table, styles and profiles. For oldRoot "/sdcard/"
    // and newRoot "/mnt/x/", "/SDCard/Books/a" becomes "/mnt/x/Books/a". This method sends no
    // notification itself.
    @Override
    public void ChangeAllStringsStartWith(final String oldRoot, final String newRoot)
    {
        _ChangeItems(oldRoot, newRoot, iItems); // common
        for(ZXStyleData sd:iAllStyles.values()) // styles
            for(ZXBookElementStyleData besd:sd.Items.values())
                _ChangeItems(oldRoot, newRoot, besd.Items);
        for(ZXLightProfile pd:iProfiles.values()) // profiles
            _ChangeItems(oldRoot, newRoot, pd.Items);
    } // ChangeAllStringsStartWith
    //********
    private void _ChangeItems(final String oldRoot, final String newRoot, final Hashtable<Short, ZXCfgItemBase> items)
    {
        for(Short key:items.keySet())
        {
            ZXCfgItemBase item=items.get(key);
            if(item instanceof ZXCfgStringItem)
                _ChangeItem(oldRoot, newRoot, ((ZXCfgStringItem)item));
            if(item instanceof ZXCfgStringsItem)
                _ChangeItem(oldRoot, newRoot, ((ZXCfgStringsItem)item));
            if(item instanceof ZXCfgHOVStringItem)
                _ChangeItem(oldRoot, newRoot, (ZXCfgHOVStringItem)item);
        }
    } // _ChangeItems
    //********
    private void _ChangeItem(final String oldRoot, final String newRoot, final ZXCfgStringsItem item)
    {
        // Rewrites matching entries in the list Val returned and stores the list back only when at
        // least one entry changed.
        final String oldLO=oldRoot.toLowerCase();
        final int oldLength=oldRoot.length();
        boolean changes=false;

        ArrayList<String> strs=item.Val();
        for(int i=0; i<strs.size(); i++)
        {
            String val=strs.get(i);
            if(val.toLowerCase().startsWith(oldLO))
            {
                val=newRoot+val.substring(oldLength);
                strs.set(i, val);
                changes=true;
            }
        }
        if(changes)
            item.Val(strs);
    } // _ChangeItem
    //********
    private void _ChangeItem(final String oldRoot, final String newRoot, final ZXCfgStringItem item)
    {
        // The new root replaces exactly oldRoot.length() characters, keeping the rest of the
        // original spelling.
        final String oldLO=oldRoot.toLowerCase();
        final int oldLength=oldRoot.length();

        String val=item.Val();
        if(val.toLowerCase().startsWith(oldLO))
        {
            val=newRoot+val.substring(oldLength);
            item.Val(val);
        }
    } // _ChangeItem
    //********
    private void _ChangeItem(final String oldRoot, final String newRoot, final ZXCfgHOVStringItem item)
    {
        // The own-value flag is written back unchanged, so a rewrite never makes an inherited
        // value own.
        final String oldLO=oldRoot.toLowerCase();
        final int oldLength=oldRoot.length();

        String val=item.Val();
        if(val.toLowerCase().startsWith(oldLO))
        {
            val=newRoot+val.substring(oldLength);
            item.Val(val, item.HasOwnVal());
        }
    } // _ChangeItem





    // Sends a null key, which _Changed delivers as a null list or queues while delaying.
    @Override
    public void NotifyAllChanged()
    {
        _Changed(null);
    } // NotifyAllChanged




    // Builds the export choice tree with everything switched on: a select-all entry (5), common
    // (3) with its OPDS subset (7) carrying the OPDSList key, icons (4), and two group headers (6)
    // holding one entry per profile (1) and per style (2) by name. The second argument is a string
    // resource, or 0 where the name is given.
    @Override
    public ZXCfgExportImportItemData[] CanExport()
    {
        ArrayList<String> profileNames=LightProfileNames();
        ZXCfgExportImportItemData[] profiles=new ZXCfgExportImportItemData[profileNames.size()];
        for(int i=0; i<profiles.length; i++)
            profiles[i]=new ZXCfgExportImportItemData(1, 0, profileNames.get(i), true, null, null);
        ArrayList<String> styleNames=StyleNames();
        ZXCfgExportImportItemData[] styles=new ZXCfgExportImportItemData[styleNames.size()];
        for(int i=0; i<styles.length; i++)
            styles[i]=new ZXCfgExportImportItemData(2, 0, styleNames.get(i), true, null, null);

        ZXCfgExportImportItemData[] ret=
        {new ZXCfgExportImportItemData(5, R.string.all, null, true, null, null),
         new ZXCfgExportImportItemData(3, R.string.common, null, true,
                 new ZXCfgExportImportItemData[]
                         {new ZXCfgExportImportItemData(7, R.string.opds, null, true, null, new Short[]{ZXCfgKey.OPDSList})},
                 null),
         new ZXCfgExportImportItemData(4, R.string.alternative_icons, null, true, null, null),
         new ZXCfgExportImportItemData(6, R.string.profiles, null, true, profiles, null),
         new ZXCfgExportImportItemData(6, R.string.styles, null, true, styles, null)
        };
        return(ret);
    } // CanExport



    // Works on copies: the selection is cloned, a checked select-all switches everything on, and a
    // clone of this configuration is trimmed and has its image paths rewritten, so the live
    // settings stay as they are. The archive gets a "cfg" entry holding the serialised item tree,
    // then every collected file under folder/unique-name; on any failure the partial file is
    // deleted and the error rethrown.
    @Override
    public void Export(final String aFilename, final ZXCfgExportImportItemData[] aExport)throws Throwable
    {
        // данные
        final ZXCfgExportImportItemData[] datas=ZXCfgExportImportItemData.Clone(aExport);
        // проверяем на выделение всего
        boolean startForceOn=false;
        for(ZXCfgExportImportItemData d:datas)
            if(d.On && d.ID==5)
            {
                startForceOn=true;
                break;
            }
        _SetOnItems(datas, startForceOn);
        // конфиг для экспорта
        ZXConfigProvider2 cfg=(ZXConfigProvider2)Clone();
        // чистим конфигурацию (если текущие профиль и стиль отсутствуют в списке - обнуляем)
        _PrepareCfgForExport(cfg, datas);
        // экстрафайлы (иконки, шрифты и пр.)
        Hashtable<String, Hashtable<String, String>> extraFiles=new Hashtable<String, Hashtable<String, String>>();
        // заголовок конфигурации
        List<ZXExportItemData> exportData=_PrepareExportDataE(datas, cfg, null, extraFiles);
        // An empty item list writes no archive at all.
        if(exportData.size()==0)return; // ничего не экспортируется

        ZXZipOutputStream stm=null;
        try{
            // заголовок
            stm=new ZXZipOutputStream(new File(aFilename));
            // The "cfg" entry comes first; _LoadExportDataE finds it by name, and top-level items
            // are written back to back so it can read them until the entry ends.
            stm.putNextEntry(new ZXZipEntry("cfg"));
            for(ZXExportItemData d:exportData)
            {
                int l=d.LengthE();
                byte[] buf=new byte[l];
                int after=d.ToArrayE(buf, 0);
                if(after!=l)throw new Exception("impossible! after!=l ("+after+"!="+l+")");
                stm.write(buf);
            }
            stm.closeEntry();
            // экстрафайлы
            for(String folder:extraFiles.keySet())
            {
                // Entry names are the collection folder plus the unique name _AddExtraFile chose,
                // the same names the exported profiles now hold.
                Hashtable<String, String> files=extraFiles.get(folder);
                for(String origFile:files.keySet())
                {
                    stm.putNextEntry(new ZXZipEntry(folder+"/"+files.get(origFile)));
                    ZXFileUtils.FileToStreamE(origFile, stm);
                    stm.closeEntry();
                }
            } // for(String folder : keySet)
            stm.close();
        } // try
        catch(Throwable e)
        {
            // Cleanup errors are swallowed so the original exception is the one rethrown.
            try{
                if(stm!=null)
                {
                    stm.closeEntry();
                    stm.close();
                }
                ZXFileUtils.DelFileOrDirE(aFilename);
            }catch(Exception ee){}
            throw e;
        }
    } // Export
    //********
    private void _PrepareCfgForExport(ZXConfigProvider2 cfg, final ZXCfgExportImportItemData[] aExport)
    {
        // Names of checked items per kind; for common only whether any is checked matters.
        List<String> styles=_GetOnNamesByID(aExport, (short)2);
        List<String> profiles=_GetOnNamesByID(aExport, (short)1);
        List<String> common=_GetOnNamesByID(aExport, (short)3);

        String linkStyle;
        // A profile linked to a style that is not exported loses its link item in the clone, so
        // the exported profile carries no link.
        for(String profileName:profiles)
        {
            linkStyle=cfg.LightProfileStyleName(profileName);
            if(linkStyle.length()!=0 && !styles.contains(linkStyle))
                cfg.iProfiles.get(profileName).Items.remove(ZXCfgKey.LightProfileStyleName);
        }
        // When common settings are exported, current style or profile names that are not exported
        // are removed from the clone in the same way.
        if(common.size()!=0)
        {
            linkStyle=cfg.CurrentStyleName();
            if(linkStyle.length()!=0 && !styles.contains(linkStyle))
                cfg.iItems.remove(ZXCfgKey.CurrentStyleName);
            linkStyle=cfg.CurrentLightProfileName();
            if(linkStyle.length()!=0 && !profiles.contains(linkStyle))
                cfg.iItems.remove(ZXCfgKey.CurrentLightProfileName);
        }
    } // _PrepareCfgForExport
    //********
    private List<String> _GetOnNamesByID(final ZXCfgExportImportItemData[] aExport, short aID)
    {
        // Walks the tree depth first, adding GetName of every checked item with the ID, however
        // deep it sits.
        List<String> ret=new ArrayList<String>();
        for(ZXCfgExportImportItemData d:aExport)
        {
            if(d.On && d.ID==aID)
                ret.add(d.GetName());
            if(d.Children!=null && d.Children.length!=0)
                ret.addAll(_GetOnNamesByID(d.Children, aID));
        }
        return(ret);
    } // _GetOnNamesByID
    //********
    private List<ZXExportItemData> _PrepareExportDataE(final ZXCfgExportImportItemData[] aData,
                                                       final ZXConfigProvider2 aCfg,
                                                       ZXCfgExportImportItemData aParentPart,
                                                       final Hashtable<String, Hashtable<String, String>> aOutExtraFiles)throws Throwable
    {
        // Turns the checked choice tree into export items. aParentPart holds the nearest profile,
        // style or common item above, so a subset (7) is serialised only under common. Items that
        // are off and have no exported children are dropped, and files to pack are collected into
        // aOutExtraFiles keyed by archive folder.
        ZXBool hasOwnVal=new ZXBool(false);
        List<ZXExportItemData> ret=new ArrayList<ZXExportItemData>();
        for(ZXCfgExportImportItemData d:aData)
        {
            // Select-all exists only in the choice tree and is never written.
            if(d.ID==5)continue;
            if(d.ID==1 || d.ID==2 || d.ID==3)aParentPart=d;
            List<ZXExportItemData> children;
            if(d.Children==null || d.Children.length==0)children=null;
            else children=_PrepareExportDataE(d.Children, aCfg, aParentPart, aOutExtraFiles);
            // An empty child list becomes null, so an unchecked parent with no exported children
            // is skipped next.
            if(children!=null && children.size()==0)children=null;
            if(!d.On && children==null)continue;

            ZXExportItemData ed=new ZXExportItemData();
            ed.ID=d.ID;
            ed.Show=d.Show;
            // Hidden items get an empty name; profile and style items are built shown, so their
            // Name is the profile or style name used below.
            ed.Name=(d.Show?d.GetName():"");
            ed.Children=children;
            // нужно ли подготовить cfgs
            if(d.ID==4)
            {
                // Every non-folder PNG the folder tree finds under the Gfx folder is packed under
                // "icons".
                ZXFoldersTree tree=new ZXFoldersTree(new String[] {"png"}, false, false, false);
                tree.PathE(aCfg.GfxDir());
                for(ZXFoldersTreeItem fi:tree.Content())
                    if(!fi.IsDir)
                        _AddExtraFile(fi.AbsolutePath(), "icons", aOutExtraFiles);
            } // alternative icons
            // The whole common table is serialised, and the interface font's four files go under
            // fonts/ plus the CRC32 of the family name, the folder Import matches.
            if(d.ID==3 && d.On)
            {
                ed.Cfgs=new byte[_CommonLength(aCfg, null)];
                _CommonToArray(aCfg, ed.Cfgs, 0, null);
                // шрифт интерфейса
                Hashtable<String, ZXTTFFamilyData> families=ZXFontManager.GetAllFamilies(false, aCfg);
                String fontFamily=aCfg.InterfaceFontName();
                ZXTTFFamilyData fd=families.get(fontFamily);
                if(fd!=null)
                {
                    String folder="fonts/"+ZXUtils.Crc32(fontFamily);
                    String filename=fd.RegularFilename();
                    _AddExtraFile(filename, folder, aOutExtraFiles);
                    filename=fd.BoldFilename();
                    _AddExtraFile(filename, folder, aOutExtraFiles);
                    filename=fd.ItalicFilename();
                    _AddExtraFile(filename, folder, aOutExtraFiles);
                    filename=fd.BoldItalicFilename();
                    _AddExtraFile(filename, folder, aOutExtraFiles);
                } // fd!=null
            } // common
            // A key subset serialises only its listed keys, and only under the common part.
            if(d.ID==7 && aParentPart!=null && aParentPart.ID==3)
            {
                ed.Cfgs=new byte[_CommonLength(aCfg, Arrays.asList(d.CfgKeys))];
                _CommonToArray(aCfg, ed.Cfgs, 0, Arrays.asList(d.CfgKeys));
            }
            if(d.ID==1)
            {
                // Each image that exists on disk is packed under "img" and the clone's path is
                // replaced by its unique archive name, keeping the own flag; the profile bytes
                // written afterwards carry that short name.
                String filename;
                // - фон книги
                filename=aCfg.BookBackgroundImage(ed.Name, hasOwnVal);
                if(filename.length()!=0 && ZXFileUtils.IsFileExists(filename))
                    aCfg.BookBackgroundImage(ed.Name, _AddExtraFile(filename, "img", aOutExtraFiles), hasOwnVal.Val);
                // - фон библиотеки
                filename=aCfg.LibraryBackgroundImage(ed.Name, hasOwnVal);
                if(filename.length()!=0 && ZXFileUtils.IsFileExists(filename))
                    aCfg.LibraryBackgroundImage(ed.Name, _AddExtraFile(filename, "img", aOutExtraFiles), hasOwnVal.Val);
                // - фон полки библиотеки
                filename=aCfg.LibraryShelfBackgroundImage(ed.Name, hasOwnVal);
                if(filename.length()!=0 && ZXFileUtils.IsFileExists(filename))
                    aCfg.LibraryShelfBackgroundImage(ed.Name, _AddExtraFile(filename, "img", aOutExtraFiles), hasOwnVal.Val);
                // - другое
                ZXLightProfile profile=aCfg.iProfiles.get(ed.Name);
                ed.Cfgs=new byte[_ProfileLength(profile)];
                _ProfileToArray(profile, ed.Cfgs, 0);
            } // LightProfile
            if(d.ID==2)
            {
                ed.Cfgs=new byte[_StyleLength(aCfg.iAllStyles.get(ed.Name))];
                _StyleToArray(aCfg.iAllStyles.get(ed.Name), ed.Cfgs, 0);
                // шрифты стиля
                Hashtable<String, ZXTTFFamilyData> families=ZXFontManager.GetAllFamilies(false, aCfg);
                // A style also packs the files of every font family its elements name as their
                // own.
                for(String fontFamily:_GetTTFFamiliesForStyle(aCfg, ed.Name))
                {
                    ZXTTFFamilyData fd=families.get(fontFamily);
                    if(fd!=null)
                    {
                        String folder="fonts/"+ZXUtils.Crc32(fontFamily);
                        String filename=fd.RegularFilename();
                        _AddExtraFile(filename, folder, aOutExtraFiles);
                        filename=fd.BoldFilename();
                        _AddExtraFile(filename, folder, aOutExtraFiles);
                        filename=fd.ItalicFilename();
                        _AddExtraFile(filename, folder, aOutExtraFiles);
                        filename=fd.BoldItalicFilename();
                        _AddExtraFile(filename, folder, aOutExtraFiles);
                    } // fd!=null
                } // for(String fontFamily : GetTTFFamiliesForStyle)
            } // style
            ret.add(ed);
        } // for(ZXCfgExportImportItemData d : aData)
        return(ret);
    } // _PrepareExportDataE
    //********
    private static HashSet<String> _GetTTFFamiliesForStyle(final ZXConfigProvider2 aCfg, final String aStyleName)
    {
        // Collects own font names of element styles 0 to 14 of one named style; the set drops
        // repeats.
        HashSet<String> ret=new HashSet<String>();
        for(byte style=0; style<15; style++)
        {
            ZXBool hasOwnVal=new ZXBool(false);
            String fontFamily=aCfg.StyleFontName(aStyleName, style, hasOwnVal);
            if(hasOwnVal.Val)
                ret.add(fontFamily);
        }
        return(ret);
    } // _GetTTFFamiliesForStyle

	// Returns the archive name for aFile within the aKey folder, or null for a missing name. A
	// path seen before keeps the name it got, so a file shared by two profiles is packed once;
	// GetUniqFilenameE is given the names already taken in that folder.
	private String _AddExtraFile(String aFile, String aKey, Hashtable<String, Hashtable<String, String>> aOutExtraFiles) throws Exception {
		String result;
		if (aFile == null || aFile.length() == 0)
			result = null;
		else {
			if (!aOutExtraFiles.containsKey(aKey))
				aOutExtraFiles.put(aKey, new Hashtable<String, String>());
			Hashtable<String, String> files = aOutExtraFiles.get(aKey);
			if (!files.containsKey(aFile)) {
				String resultFilename = ZXFileUtils.GetUniqFilenameE(ZXFileUtils.FileNameExt(aFile), files.values());
				files.put(aFile, resultFilename);
			}
			result = files.get(aFile);
		}
		return result; 
	}
	// An item ends up on if it was on or its parent was forced on, and its own result then forces
	// its children: a checked profiles header switches every profile on, while an unchecked one
	// leaves each profile as chosen.
	private void _SetOnItems(ZXCfgExportImportItemData[] aData, boolean aForceOn) {
		for (ZXCfgExportImportItemData d : aData) {
			d.On = d.On || aForceOn;
			if (d.Children != null)
				_SetOnItems(d.Children, d.On);
		}
	}
	// Reads the archive's item tree, converts it to choice items that keep the originals in
	// CustomData, and puts a select-all entry in front.
	@Override public ZXCfgExportImportItemData[] CanImport(String name) throws Throwable {
		List<ZXExportItemData> exportData = _LoadExportDataE(name);
		ZXCfgExportImportItemData[] ret = _Convert(exportData);
		ZXCfgExportImportItemData[] ret2 = new ZXCfgExportImportItemData[ret.length + 1];
		ret2[0] = new ZXCfgExportImportItemData(5,R.string.all,null,true,null,null);
		System.arraycopy(ret, 0, ret2, 1, ret.length);
		return ret2;
	}
	// Finds the "cfg" entry by name regardless of case, refuses sizes outside 0 to
	// Integer.MAX_VALUE or a short read, then parses items back to back until the buffer ends.
	private List<ZXExportItemData> _LoadExportDataE(String name) throws Throwable {
		ZXZipData zd = ZXZipUtils.DataE(name);
		ZXZipEntry zeCfg = null;
		for (ZXZipEntry ze : zd.Entries) {
			if (!ze.isDirectory() && ze.getName().equalsIgnoreCase("cfg")) {
				zeCfg = ze;
				break;
			}
		}
		if (zeCfg == null)
			throw new Exception("Wrong file");
		long cfgSize = zeCfg.getSize();
		if (cfgSize < 0 || cfgSize > Integer.MAX_VALUE)
			throw new Exception("Wrong file");
		byte[] buf = new byte[(int) cfgSize];
		InputStream stm = null;
		try {
			stm = zd.File.getInputStream(zeCfg);
			int r = ZXUtils.ReadE(stm, buf.length, buf);
			if (r != buf.length)
				throw new Exception("Wrong file");
		} finally {
			if (stm != null)
				stm.close();
		}
		List<ZXExportItemData> ret = new ArrayList<ZXConfigProvider2.ZXExportItemData>();
		int p = 0;
		// Each FromArrayE returns the offset after its item, so a well-formed entry is consumed
		// exactly; a bad length throws from the range checks.
		while (p < buf.length) {
			ZXExportItemData d = new ZXExportItemData();
			p = d.FromArrayE(buf, p);
			ret.add(d);
		}
		return ret;
	}
	
	// Copies ID, name and Show into choice items, recursing into children, and leaves each
	// original in CustomData for _Import.
	private ZXCfgExportImportItemData[] _Convert(List<ZXExportItemData> aExportData) {
		int cnt = aExportData.size(); 
		ZXCfgExportImportItemData[] ret = new ZXCfgExportImportItemData[cnt];
		for (int i = 0; i < cnt; i++) {
			ZXExportItemData ed = aExportData.get(i);
			int chCnt =(ed.Children == null ? 0 : ed.Children.size());
			ZXCfgExportImportItemData[] datas = chCnt == 0 ? null : _Convert(ed.Children);
			ZXCfgExportImportItemData d = new ZXCfgExportImportItemData(ed.ID,0,ed.Name,ed.Show,datas,null);
			d.CustomData = ed;
			ret[i] = d;
			
		}
		return ret;
	}
	// Applies the chosen items to a clone, unpacks the files they need, then saves the clone with
	// force and copies it into this instance, so a failure part way leaves the live settings as
	// they were. Mode 0 replaces: profiles and styles not imported are deleted and the OPDS list
	// comes from the archive. Mode 2 imports a clashing name under a new one; other modes
	// overwrite entries with the same name.
	@Override public void Import(String aFilename, ZXCfgExportImportItemData[] aImport, byte aMode) throws Throwable {
		ZXCfgExportImportItemData[] datas = ZXCfgExportImportItemData.Clone(aImport);
		boolean startForceOn = false;
		for (ZXCfgExportImportItemData d : datas) {
			if (d.On && d.ID == 5) {
				startForceOn = true;
			} 
		}
		_SetOnItems(datas, startForceOn);
		Hashtable<String, String> resultProfileNames = new Hashtable<String, String>(); //<exportedProfName,resultProfName>, только тех, которые имеют настройки
		Hashtable<String, String> resultStyleNames = new Hashtable<String, String>(); //<exportedStyleName,resultStyleName>, только тех, которые имеют настройки 
		ZXConfigProvider2 cfg = (ZXConfigProvider2)Clone();
		ZXBool needgfx = new ZXBool(false);
		ZXBool needInterfaceFont = new ZXBool(false);
		_Import(datas, aMode, null, cfg, resultProfileNames, resultStyleNames, needgfx, needInterfaceFont);
		final boolean needProfileImages = resultProfileNames.size() == 0 ? false : true;
		boolean needFontStyles = resultStyleNames.size() == 0 ? false : true;
		// The archive's files are read only when icons, profile images or fonts are needed.
		if (needgfx.Val || needProfileImages || needFontStyles || needInterfaceFont.Val) {
			final int UNINIT = 0;
			final int CHANGED = 2;
			int fontFolderState = UNINIT;
			// archive folders ("fonts/<crc32 of family>/") whose files are unpacked to the fonts dir
			HashSet<String> fontFolderToUnpack = null;
			// Font folders to unpack are named by the CRC32 of each family, the same scheme Export
			// used.
			if (needFontStyles) {
				if (fontFolderState == UNINIT) {
					fontFolderState = CHANGED;
					fontFolderToUnpack = new HashSet<String>();
				}
				for (String styleName : resultStyleNames.values()) {
					HashSet<String> families = _GetTTFFamiliesForStyle(cfg, styleName);
					for (String fontFamily : families)
						fontFolderToUnpack.add("fonts/"+ZXUtils.Crc32(fontFamily)+"/");
				}
			}
			if (needInterfaceFont.Val) {
				if (fontFolderState == UNINIT) {
					fontFolderState = CHANGED;
					fontFolderToUnpack = new HashSet<String>();
				}
				fontFolderToUnpack.add("fonts/"+ZXUtils.Crc32(cfg.InterfaceFontName())+"/");
			}
			ZXFileUtils.ZXIGetUniqFilenameListener listener = null;
			// Holds the current entry so the listener below can compare against it.
			final ZXWrapper<ZXZipEntry> zeF = new ZXWrapper<ZXZipEntry>(null);
			final ZXZipData zd = ZXZipUtils.DataE(aFilename);
			for (ZXZipEntry ze : zd.Entries) {
				if (!ze.isDirectory()) {
					zeF.Val = ze;
					String name = ze.getName();
					final String folder = ZXFileUtils.FilePath(name).toLowerCase();
					String filename = ZXFileUtils.FileNameExt(name);
					// Icons are written into the Gfx folder under their archive names.
					if (needgfx.Val && folder.equals("icons/"))
						ZXFileUtils.StreamToFileE(ZXZipUtils.OpenE(zd, name), cfg.GfxDir()+filename);
					if (needProfileImages && folder.equals("img/")) {
						ZXBool hasOwnVal = new ZXBool(false);
						final String destFolder = cfg.RootDir()+"images/";
						// Passed to GetUniqFilenameE; it answers true when an existing file has
						// the same size and the same bytes as the current archive entry.
						if (listener == null) listener = new ZXFileUtils.ZXIGetUniqFilenameListener() {
							@Override public boolean IsExistingGoodE(String aExists) throws Exception {
								boolean result;
								if (ZXFileUtils.FileSizeE(destFolder+aExists) != zeF.Val.getSize())
									result = false;
								else
									result = ZXFileUtils.IsBodyEqualsE(destFolder+aExists, ZXZipUtils.OpenE(zd, zeF.Val.getName()));
								return result;
							}
						};
						// Imported profiles still hold the short archive names written at export;
						// each match gets a unique name under images/, the profile path is set to
						// the full destination, and the file is written there.
						for (String profileName : resultProfileNames.values()) {
							String imgFilename = cfg.BookBackgroundImage(profileName, hasOwnVal);
							if (imgFilename.equals(filename)) {
								imgFilename = ZXFileUtils.GetUniqFilenameE(filename, destFolder, listener);
								cfg.BookBackgroundImage(profileName, destFolder+imgFilename, hasOwnVal.Val);
								ZXFileUtils.StreamToFileE(ZXZipUtils.OpenE(zd, name), destFolder+imgFilename);
							}
							imgFilename = cfg.LibraryBackgroundImage(profileName, hasOwnVal);
							if (imgFilename.equals(filename)) {
								imgFilename = ZXFileUtils.GetUniqFilenameE(filename, destFolder, listener);
								cfg.LibraryBackgroundImage(profileName, destFolder+imgFilename, hasOwnVal.Val);
								ZXFileUtils.StreamToFileE(ZXZipUtils.OpenE(zd, name), destFolder+imgFilename);
							}
							imgFilename = cfg.LibraryShelfBackgroundImage(profileName, hasOwnVal);
							if (imgFilename.equals(filename)) {
								imgFilename = ZXFileUtils.GetUniqFilenameE(filename, destFolder, listener);
								cfg.LibraryShelfBackgroundImage(profileName, destFolder+imgFilename, hasOwnVal.Val);
								ZXFileUtils.StreamToFileE(ZXZipUtils.OpenE(zd, name), destFolder+imgFilename);
							}
						}
					}
					if (fontFolderToUnpack != null) {
						for (String toUnpack : fontFolderToUnpack) {
							// An entry whose folder starts with a chosen font folder is written
							// flat into RootDir fonts/.
							if (folder.startsWith(toUnpack)) {
								final String destFolder = cfg.RootDir()+"fonts/";
								ZXFileUtils.CreateDirE(destFolder);
								ZXFileUtils.StreamToFileE(ZXZipUtils.OpenE(zd, name), destFolder+filename);
							}
						}
					}
				}
			}
		}
		Collection<String> importedProfiles = resultProfileNames.values(); 
		Collection<String> importedStyles = resultStyleNames.values(); 
		// In mode 0, profiles and styles that were not imported are deleted, but only when at
		// least one of that kind was imported.
		if (aMode == 0) {
			if (importedProfiles.size() != 0) {
				ArrayList<String> tmpProfNames = cfg.LightProfileNames(); 
				for (String pName : tmpProfNames)
					if (!importedProfiles.contains(pName))
						cfg.DelLightProfile(pName);
			}
			if (importedStyles.size() != 0) {
				ArrayList<String> tmpStyleNames = cfg.StyleNames(); 
				for (String sName : tmpStyleNames)
					if (!importedStyles.contains(sName))
						cfg.DelStyle(sName);
			}
		}
		// Each imported profile gets its style link mapped to that style's result name; a link to
		// a style not imported becomes empty.
		for (String name : importedProfiles) {
			String profileStyleName = cfg.LightProfileStyleName(name);
			cfg.iProfiles.get(name).Items.get(ZXCfgKey.LightProfileStyleName).Val(resultStyleNames.containsKey(profileStyleName) ? resultStyleNames.get(profileStyleName) : "");
		}
		// Validate, force a full save of the clone's files, then make the clone the live
		// configuration.
		cfg._CheckAll();
		cfg._Save(true);
		_Copy(cfg, this);
	}
	// Walks the choice tree with the archive items from CustomData. aParentCfgPart tracks the
	// nearest profile, style or common item, and each checked item with bytes is applied to that
	// part in aCfg. It also raises aOutNeedGfx for icons and aOutneedInterfaceFont for a full
	// common import.
	private void _Import(ZXCfgExportImportItemData[] aImport, byte aMode, ZXExportItemData aParentCfgPart, ZXConfigProvider2 aCfg, Hashtable<String, String> aResultProfileNames, Hashtable<String, String> aResultStyleNames, ZXBool aOutNeedGfx, ZXBool aOutneedInterfaceFont) {
			for (int i = 0; i < aImport.length; i++) {
				ZXCfgExportImportItemData d = aImport[i];
				ZXExportItemData ed = (ZXExportItemData)(d.CustomData == null ? null : d.CustomData);
				if (ed != null) {
					if (ed.ID == 1
							|| ed.ID == 2
							|| ed.ID == 3)
						aParentCfgPart = ed;
					if (ed.Children != null)
						_Import(d.Children, aMode, aParentCfgPart, aCfg, aResultProfileNames, aResultStyleNames, aOutNeedGfx, aOutneedInterfaceFont);
					if (d.On && ed.Cfgs != null) {
						String exportedPartName = aParentCfgPart == null ? null : aParentCfgPart.Name;
						if (aParentCfgPart != null && aParentCfgPart.ID == 1) {
							// The first bytes for an archive profile fix its result name; a
							// profile is created by cloning the current one only when no profile
							// has that name, so keys the archive lacks keep the current profile's
							// values.
							if (!aResultProfileNames.containsKey(exportedPartName)) {
								String resultProfileName = _PrepareResultName(exportedPartName, aMode, aCfg.LightProfileNames());
								aResultProfileNames.put(exportedPartName, resultProfileName);
								if (!aCfg.iProfiles.containsKey(resultProfileName)) 
									aCfg.AddLightProfile(resultProfileName);
							}
							String resultProfileName = aResultProfileNames.get(exportedPartName);
							ZXLightProfile profile = aCfg.iProfiles.get(resultProfileName);
							// The bytes include the archive's name item, so the result name is
							// written back after parsing.
							_ProfileFromArray(profile,ed.Cfgs,0);
							profile.Items.get(ZXCfgKey.LightProfileName).Val(resultProfileName);
						}
						if (aParentCfgPart != null && aParentCfgPart.ID == 2) {
							if (!aResultStyleNames.containsKey(exportedPartName)) {
								String resultStyleName = _PrepareResultName(exportedPartName, aMode, aCfg.StyleNames());
								aResultStyleNames.put(exportedPartName, resultStyleName);
								if (!aCfg.iAllStyles.containsKey(resultStyleName))
									aCfg.AddStyle(resultStyleName);
							}
							String resultStyleName = aResultStyleNames.get(exportedPartName);
							ZXStyleData style = aCfg.iAllStyles.get(resultStyleName);
							// Style bytes carry their own Name too, overwritten with the result
							// name just after.
							_StyleFromArray(style,ed.Cfgs,0);
							style.Name.Val(resultStyleName);
						}
						if (aParentCfgPart != null && aParentCfgPart.ID == 3) {
							// in mode 0 the imported OPDS list replaces the current one, otherwise old entries are kept
							ArrayList<ZXOPDSData> list = aMode == 0 ? null : aCfg.OPDSList();
							// Parsing the common bytes may replace the OPDS list; outside mode 0
							// every old entry whose URL, compared without case, is missing from
							// the new list is appended back.
							_CommonFromArray(aCfg,ed.Cfgs,0);
							if (ed.ID == 3)
								aOutneedInterfaceFont.Val = true;
							if (list != null) {
								for (ZXOPDSData old : list) {
									boolean add = true;
									for (ZXOPDSData nnew : aCfg.OPDSList()) {
										if (nnew.URL.equalsIgnoreCase(old.URL)) {
											add = false;
											break;
										}
									}
									if (add) 
										aCfg.AddOPDS(old);
								}
							}
						}
					}
					if (d.On && ed.ID == 4)
						aOutNeedGfx.Val = true;
				}
			}
	}
	// Only mode 2 renames a clashing name: "Sepia" becomes "Sepia_imported", then
	// "Sepia_imported1", "Sepia_imported2" and so on until free. Other modes keep the name, so the
	// existing entry is overwritten.
	private static String _PrepareResultName(String aName,byte aMode, ArrayList<String> aExists) {
		String result = aName;
		if (aMode == 2 && aExists.contains(aName)) {
			result += "_imported";
			int num = 0;
			while (true) {
				String test = result+(num == 0 ? "" : num);
				if (!aExists.contains(test)) {
					result = test;
					break;
				}
				num++;
			}
		}
		return result;
	}
	// One node of the export tree as stored in the "cfg" entry: four-byte total length, four-byte
	// ID, one-byte Show, two-byte name length and UTF-8 name, four-byte settings length and bytes,
	// two-byte child count, then the children.
	private class ZXExportItemData {
		public int ID;
		public String Name; //name of the exported profile, style or part
		public boolean Show;
		public byte[] Cfgs;
		public List<ZXExportItemData> Children = null;
		public int LengthE() throws Exception {
			byte[] name = this.Name.getBytes("UTF-8");
			int cfgLength = this.Cfgs == null ? 0 : this.Cfgs.length;
			// The fixed fields take 17 bytes, so a name "abc" with no settings and no children
			// needs 20; children's lengths are added, so the total covers the whole subtree.
			int length = 4+4+1+2+name.length+4+cfgLength+2;
			if (Children != null)
				for (ZXExportItemData d : Children)
					length+=d.LengthE();
			return length;
		}
		public int ToArrayE(byte[] aBuf, int aPos) throws Exception {
			byte[] name = this.Name.getBytes("UTF-8");
			int cfgLength = this.Cfgs == null ? 0 : this.Cfgs.length;
			short childrenCnt = (short) (this.Children == null ? 0 : this.Children.size());
			// The total written first includes the children, though FromArrayE skips it when
			// reading.
			int pos = ZXUtils.ToByteArray(LengthE(),aBuf,aPos);
			pos = ZXUtils.ToByteArray(ID,aBuf,pos);
			aBuf[pos++] = (byte)(Show ? 1 : 0);
			pos = ZXUtils.ToByteArray((short)name.length,aBuf,pos);
			pos = ZXUtils.ToByteArray(name,aBuf,pos);
			pos = ZXUtils.ToByteArray(cfgLength,aBuf,pos);
			if (cfgLength != 0)
				pos = ZXUtils.ToByteArray(Cfgs,aBuf,pos);
			pos = ZXUtils.ToByteArray(childrenCnt,aBuf,pos);
			if (childrenCnt != 0) 
				for (ZXExportItemData d : this.Children)
					pos = d.ToArrayE(aBuf,pos);
			return pos;
		}
		/**
		 * Written as aPos > length - aLength so a huge length cannot overflow the sum; a negative
		 * length or position also fails.
		 */
		private void _CheckRangeE(byte[] aBuf, int aPos, int aLength) throws Exception {
			if (aLength < 0 || aPos < 0 || aPos > aBuf.length - aLength)
				throw new Exception("Wrong file");
		}
		/**
		 * Reads one node with a range check before every field, recursing for children, and
		 * returns the offset after the subtree. Cfgs stays null for an empty settings block,
		 * matching how ToArrayE writes a null one.
		 */
		public int FromArrayE(byte[] aBuf, int aPos) throws Throwable {
			int pos;
			_CheckRangeE(aBuf, aPos, 4+4+1+2);
			ZXUtils.IntFromByteArray(aBuf,aPos); //total length, not needed here
			pos = aPos+4;
			this.ID = ZXUtils.IntFromByteArray(aBuf,pos);
			pos+=4;
			this.Show = aBuf[pos++] == 1;
			short nameLength = ZXUtils.ShortFromByteArray(aBuf,pos);
			pos+=2;
			_CheckRangeE(aBuf, pos, nameLength);
			this.Name = new String(aBuf,pos,nameLength,"UTF-8");
			pos+=nameLength;
			_CheckRangeE(aBuf, pos, 4);
			int cfgLength = ZXUtils.IntFromByteArray(aBuf,pos);
			pos+=4;
			_CheckRangeE(aBuf, pos, cfgLength);
			if (cfgLength != 0) {
				this.Cfgs = ZXUtils.ByteArrayFromByteArray(aBuf,pos,cfgLength);
				pos+=cfgLength;
			}
			_CheckRangeE(aBuf, pos, 2);
			short childrenCnt = ZXUtils.ShortFromByteArray(aBuf, pos);
			pos+=2;
			// A negative child count, which a damaged file can give, is rejected.
			if (childrenCnt < 0)
				throw new Exception("Wrong file");
			for (short i = 0; i < childrenCnt; i++) {
				if (this.Children == null) 
					this.Children = new ArrayList<ZXExportItemData>(childrenCnt);
				ZXExportItemData ch = new ZXExportItemData();
				pos = ch.FromArrayE(aBuf, pos);
				this.Children.add(ch);
			}
			return pos;
		}
	}
}
