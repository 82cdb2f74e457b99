package ru.caldenor.zxreader.ZXConfigProvider2;

import java.util.ArrayList;
import java.util.Hashtable;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

public class ZXConfigProvider2 implements ZXIConfigProvider
	{
	public ZXConfigProvider2()
		{
		iProfiles=new Hashtable(2);
		ZXLightProfile lpDay=new ZXLightProfile(true);
		// Profiles are keyed by their own LightProfileName value. If day and night had the same
		// name, the night put would replace the day entry, and Hashtable throws
		// NullPointerException on a null name.
		iProfiles.put( (String)((lpDay.Items.get(ZXCfgKey.LightProfileName)).Val()), lpDay);
		ZXLightProfile lpNight=new ZXLightProfile(false);
		iProfiles.put( (String)((lpNight.Items.get(ZXCfgKey.LightProfileName)).Val()), lpNight);
		// The starting profile is the day profile, so CurrentLightProfileName always names a key
		// present in iProfiles at construction.
		String currentProfileName=(String)((lpDay.Items.get(ZXCfgKey.LightProfileName)).Val());
		iAllStyles=new Hashtable(1);
		ZXStyleData sdDefault=new ZXStyleData();
		iAllStyles.put(sdDefault.Name.Val(), sdDefault);
		// The starting style name is the default style's key in iAllStyles, so the lookup by
		// CurrentStyleName succeeds at construction.
		String currentStyleName=sdDefault.Name.Val();
		// 5x5 grid of reading zones; only the first two zones of the first row get default commands
		ZXBookReadingOnZoneActionData[][] zba=new ZXBookReadingOnZoneActionData[5][5];
		for(int i=0;i<5;i++)
			{
			for(int j=0;j<5;j++)
				{
				// Every cell gets an object, so no cell of the grid is null even when it carries
				// no command.
				zba[i][j]=new ZXBookReadingOnZoneActionData();
				if( (i==0) && (j==0) )
					{
					zba[i][j].Cmd((byte)0,(byte)0,(byte)2);
					zba[i][j].Cmd((byte)1,(byte)0,(byte)1);
					}
				else if( (i==0) && (j==1) )
					{
					// Cell (0,1) gets the same two commands as cell (0,0) with the last arguments
					// swapped, 1 and 2 instead of 2 and 1.
					zba[i][j].Cmd((byte)0,(byte)0,(byte)1);
					zba[i][j].Cmd((byte)1,(byte)0,(byte)2);
					}
				}
			}
		// The loop's own i was scoped to the loop, so i is redeclared here as the write index into
		// alfi.
		int i=0;
		// Exactly eight entries are written; a ninth i++ would throw
		// ArrayIndexOutOfBoundsException. IDs 0 to 3 start on and IDs 4 to 7 start off.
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
		ArrayList<ZXOPDSData> opdsds=new ArrayList<ZXOPDSData>();
		ZXOPDSData opdsd=new ZXOPDSData();
		opdsd.Name="EpubBooks";
		opdsd.URL="http://www.epubbooks.ru/index.xml";
		opdsds.add(opdsd);
		opdsd=new ZXOPDSData();
		opdsd.Name="Project Gutenberg";
		opdsd.URL="http://m.gutenberg.org/ebooks/?format=opds";
		opdsds.add(opdsd);		
		iItems=new Hashtable(); 		
		// The upper bound is one below Dummy's byte value, so Dummy itself can never be stored.
		iItems.put(ZXCfgKey.BacklightDuration,new ZXCfgByteItem((byte)0,(byte)0,(byte)(ZXBacklightDuration.Dummy.byteValue()-1)));
		// Items built with null bounds have no range passed here; every bounded item's first
		// argument lies within its other two.
		iItems.put(ZXCfgKey.InfobarContent,new ZXCfgShortItem((short)-1,null,null));
		// The value is capped at 100, so a DPI of 160 stores 100 and a DPI of 72 stores 72; the
		// cast to short follows the cap.
		iItems.put(ZXCfgKey.DpiUnitDivide,new ZXCfgShortItem((short)Math.min(100,ZXApp.System().DPI()),null,null));
		iItems.put(ZXCfgKey.LibraryItemContent,new ZXCfgShortItem((short)253,null,null));
		// The default is 1.3 times the minimum, truncated by the cast; a minimum of 100 would give
		// 130.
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
		// The fast settings list is the eight-entry array built above, in ID order 0 to 7.
		iItems.put(ZXCfgKey.FastSettingsItems,new ZXCfgReorderableListItem(alfi) );
		iItems.put(ZXCfgKey.BooksMonitorFolders,new ZXCfgStringsItem(new ArrayList<String>()) );
		iItems.put(ZXCfgKey.BookReadingOnKeyActionData,new ZXCfgBookReadingOnKeyActionDataItem(new ArrayList<>() ) );
		iItems.put(ZXCfgKey.BookReadingOnZoneActionData,new ZXCfgBookReadingOnZoneActionDataItem(zba) );
		iItems.put(ZXCfgKey.CurrentLightProfileName,new ZXCfgStringItem(currentProfileName) );
		iItems.put(ZXCfgKey.FilenameExportCfg,new ZXCfgStringItem("") );
		iItems.put(ZXCfgKey.FilenameImportCfg,new ZXCfgStringItem("") );
		iItems.put(ZXCfgKey.CurrentStyleName,new ZXCfgStringItem(currentStyleName) );
		// The file name is appended to SDCard() directly, with no separator added here.
		iItems.put(ZXCfgKey.CitationExportFilename,new ZXCfgStringItem(SDCard()+"citations.txt") );
		iItems.put(ZXCfgKey.Dictionary,new ZXCfgStringItem("") );
		iItems.put(ZXCfgKey.BooksAddingFolder,new ZXCfgStringItem(SDCard()) );
		iItems.put(ZXCfgKey.InterfaceFontName,new ZXCfgStringItem("Droid Serif") );
		iItems.put(ZXCfgKey.SpeedBookPageTurningEffect,new ZXCfgShortItem((short)150,(short)150,(short)750) );
		iItems.put(ZXCfgKey.SymbolsOnPage,new ZXCfgShortItem((short)2000,(short)200,(short)2500) );
		iItems.put(ZXCfgKey.InterfaceFontSize,new ZXCfgShortItem((short)9,(short)6,(short)55) );
		iItems.put(ZXCfgKey.OPDSList,new ZXCfgOPDSDataItem(opdsds) );
		iItems.put(ZXCfgKey.OPDSDownloadingFolders,new ZXCfgStringsItem(new ArrayList<String>(),true) );
		// Panel lists start as empty arrays rather than null.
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
		// The default grouping equals its upper bound of 10.
		iItems.put(ZXCfgKey.LibraryCurrentGrouping,new ZXCfgByteItem((byte)10,(byte)0,(byte)10));		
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
			// The sum is cast to short so it boxes to Short and matches the table's key type.
			// These puts come last, so they replace any earlier item whose key falls in
			// Begin..Begin+9.
			iItems.put((short)(ZXCfgKey.LibraryGroupingPathsBegin.shortValue()+i2),new ZXCfgStringItem("") );
			}		
		// These calls come after every item is in iItems, so they see the finished table; calling
		// them earlier would expose a partly filled one.
		_SetCurrrentStyle();
		_SetCurrrentProfile();
		_CheckAll();
		}
	private Hashtable<String,ZXLightProfile> iProfiles;
	private Hashtable<String,ZXStyleData> iAllStyles;
	/**
	 * Keys are Short, so every key passed in must box to Short for lookups to match.
	 */
	private Hashtable<Short,ZXCfgItemBase> iItems;
	private final short IE_Part_Profile=1;
	private final short IE_Part_Style=2;
	private final short IE_Part_Common=3;
	private final short IE_Gfx=4;
	private final short IE_Pseudo_All=5;
	private final short IE_Item=6;
	private final short IE_CfgKeys=7;	
	}
