/*
 * Defines the contract of the reader's configuration store, together with the value ranges,
 * numeric key ids, byte and bit-flag enumerations and small data holders that its callers and
 * implementations share. Settings are read and written through same-named overload pairs: a getter
 * with no value argument and a setter that takes the value, with profile- or style-scoped variants
 * taking a name first. Changes are reported to one ZXIConfigProviderListener as a list of Short
 * key ids. Command ids, zone and key action tables, export/import trees and reorderable list items
 * are plain objects with hand-written Clone and Equals methods that copy or compare their contents
 * field by field. A few range constants are computed from ZXApp.System() when the interface is
 * initialized, so that service must answer by then.
 */
package ru.caldenor.zxreader.ZXInterfaces;

import CaldeNor.ZXReader.R;

import java.util.ArrayList;

import ru.caldenor.zxreader.ZXCommon.ZXBool;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

public interface ZXIConfigProvider {

	/**
	 * Callback for configuration changes; the list carries Short ids, the same boxed type as the
	 * ZXCfgKey constants, so one call can report several keys at once.
	 */
	interface ZXIConfigProviderListener {
		void				Changed( ArrayList<Short> aChangedKeys );
	}
	
	/**
	 * Inclusive Min/Max pairs, two constants per line. Those with literal initializers are
	 * compile-time constants that Java inlines into callers, so changing one needs callers
	 * recompiled.
	 */
	final static short		MinLibraryItemMargin = 0, MaxLibraryItemMargin = 80;
	final static short		MinInfobarMargin = 0, MaxInfobarMargin = 50;
	final static short		MinBookMargin = 0, MaxBookMargin = 70;
	/**
	 * Both bounds fit easily in a short (at most 32767); the lower bound is well above zero, so
	 * zero is not a valid value for this setting.
	 */
	final static short		MinSymbolsOnPage = 200, MaxSymbolsOnPage = 2500;
	final static byte		MinInfobarProgressChaptersWidth = 1, MaxInfobarProgressChaptersWidth = 10;
	final static byte		MinProgressHeight = 3, MaxProgressHeight = 10;
	/**
	 * MaxFontSizeAbs is shared by two minimums: the infobar may go down to 5 while other fonts
	 * stop at MinFontSizeAbs, 6.
	 */
	final static short		MinInfobarFontSizeAbs = 5, MaxFontSizeAbs = 55;
	final static short		MinFontSizeAbs = 6;
	final static short		MinStyleFontSizePercent = 60, MaxStyleFontSizePercent = 150;
	final static int		MinStyleFontWidth = 50, MaxStyleFontWidth = 200;
	/**
	 * The only range here that goes below zero, -25 to 25, so code storing this value must keep
	 * its sign.
	 */
	final static int		MinStyleParagraphBetweenLinesInterval = -25, MaxStyleParagraphBetweenLinesInterval = 25;
	final static int		MinStyleSpaceWidth = 50, MaxStyleSpaceWidth = 200;
	final static short		MinStyleParagraphOffset = 0, MaxStyleParagraphOffset = 70;
	final static int		MinStyleFontExtraWeight = 0, MaxStyleFontExtraWeight = 9;
	final static short		MinNewParagraphOffset = 0;
	final static short		MaxNewParagraphOffset = 40;
	final static short		MinSpeedBookPageTurningEffect = 150, MaxSpeedBookPageTurningEffect = 750;
	final static byte		MinWaveAutoscrollDelimiterHeight = 1, MaxWaveAutoscrollDelimiterHeight = 10;
	final static short		MinLinkActivationZone = 0;
	final static short		MaxLinkActivationZone = 20;
	final static byte		MinHorizontalZoneCnt = 1, MaxHorizontalZoneCnt = 5;
	final static byte		MinVerticalZoneCnt = 1, MaxVerticalZoneCnt = 5;
	final static byte		MinLandscapePageCnt = 1, MaxLandscapePageCnt = 2;
	final static short		MinInterfaceMinItemHeight = 30, MaxInterfaceMinItemHeight = 80;
	final static short		MinPagesBindingWidth = 0, MaxPagesBindingWidth = 100;
						// Размеры обложек всегда в пикселах, не DPI!
	final static short		MinLibraryCoverWidth = (short)(ZXApp.System().DPI() / 2.5), MaxLibraryCoverWidth = (short)(ZXApp.System().PortraitScreenSize().Width - ZXApp.System().DPI()); 
	final static byte		MinEInkFastUpdateCnt = 0, MaxEInkFastUpdateCnt = 50;
	final static byte		MinMinSafeBrightness = 1, MaxMinSafeBrightness = 15;
	final static int		MinColorBrighntessRegion = 25;
	
	/**
	 * Also evaluated once at interface initialization: both minimum image sides equal whatever
	 * DPI() returns at that moment.
	 */
	final static int		MinBookImageWidth = ZXApp.System().DPI(), MinBookImageHeight = ZXApp.System().DPI();
	
	/**
	 * Numeric ids for every stored setting, used as change-notification keys and as arguments such
	 * as DockablePanelItems' key. They are boxed Short objects, so compare them with equals or
	 * after unboxing: the Short cache only makes autoboxed values in -128..127 the same instance,
	 * and ids such as 128, 243, 1000 or 2000 can differ by reference from another boxed copy.
	 */
	abstract class ZXCfgKey {
		public final static Short		BacklightDuration = 0;
		public final static Short		InfobarContent = 1;
		public final static Short		InfobarPos = 2;
		public final static Short		BookFingerScrollType = 3;
		public final static Short		BookPageTurningEffect = 4;
		public final static Short		ChapterPageBreak = 5;
		public final static Short		InfobarProgressHeight = 6;
		public final static Short		BookBottomMargin = 7;
		public final static Short		BookTopMargin = 8;
		public final static Short		BookRightMargin = 9;
		public final static Short		BookLeftMargin = 10;
		public final static Short		TurnFullPage = 11;
		public final static Short		ShowNotes = 12;
		public final static Short		DontCutImages = 13;
		public final static Short		DockablePanelVisible = 14;
		public final static Short		UseColorBrightness = 15;
		public final static Short		InfobarProgressAsDelimiter = 16;
		public final static Short		Vibro = 17;
		public final static Short		ShowInfobar = 18;
		public final static Short		ShowAndroidBar = 19;
		public final static Short		FullLineAfterScroll = 20;
		public final static Short		ShowAnnotationFromMetaInBookBody = 21;
		public final static Short		DownloaderOnlyWIFI = 22;
		public final static Short		BookControlVerticalZonesCount = 23;
		public final static Short		BookControlHorizontalZonesCount = 24;
		public final static Short		EInkFastUpdateCnt = 25;
		public final static Short		ScreenOrientation = 26;
		public final static Short		LibraryListViewType = 27;
		public final static Short		BooksAddingListViewType = 28;
		public final static Short		InterfaceLanguage = 29;
		public final static Short		LandscapePageCnt = 30;
		public final static Short		WaveAutoscrollDelimiterHeight = 31;
		public final static Short		BookReadingActionByDoubleTap = 32;
		public final static Short		BookReadingActionByLongTap = 33;
		public final static Short		MinSafeBrightness = 34;
		public final static Short		DownloadCoversInOPDSList = 35;
		public final static Short		BookReadingActionByTap = 36;
		public final static Short		PagesBindingWidth = 37;
		public final static Short		LinkActivationZone = 38;
		public final static Short		BookControlLeftEdgeAction = 39;
		public final static Short		BookControlRightEdgeAction = 40;
		public final static Short		InfobarBookMeta = 41;
		public final static Short		InfobarBookMetaChanging = 42;
		public final static Short		DockablePanelPosition = 43;
		public final static Short		InfobarLongSideMargin = 44;
		public final static Short		InfobarLeftMargin = 45;
		public final static Short		InfobarRightMargin = 46;
		public final static Short		InterfaceMinItemHeight = 47;
		public final static Short		NewParagraphOffset = 48;
		public final static Short		BookAutoScrollType = 49;
		public final static Short		DockablePanelState = 50;
		public final static Short		InfobarProgressChaptersWidth = 51;
		public final static Short		BookReadingOnKeyActionData = 52;
		public final static Short		BookReadingOnZoneActionData = 53;
		/**
		 * Id 54 is not assigned; the numbering jumps from 53 to 55, so code must not assume the
		 * ids are contiguous.
		 */
		public final static Short		CurrentLightProfileName = 55;
		public final static Short		LibraryItemBottomMargin = 56;
		public final static Short		LibraryItemTopMargin = 57;
		public final static Short		LibraryItemRightMargin = 58;
		public final static Short		LibraryItemLeftMargin = 59;
		public final static Short		SpeedBookPageTurningEffect = 60;
		public final static Short		SymbolsOnPage = 61;
		
		/**
		 * Ids 62 to 78 hold per-element text style values, matched by the Style* getters and
		 * setters declared further down.
		 */
		public final static Short		StyleAlignment = 62;
		public final static Short		StyleHyphen = 63;
		public final static Short		StyleBold = 64;
		public final static Short		StyleItalic = 65;
		public final static Short		StyleUnderline = 66;
		public final static Short		StyleSup = 67;
		public final static Short		StyleShadow = 68;
		public final static Short		StyleFontSize = 69;
		public final static Short		StyleFontName = 70;
		public final static Short		StyleFontWidth = 71;
		public final static Short		StyleSpaceWidth = 72;
		public final static Short		StyleFontExtraWeight = 73;
		public final static Short		StyleParagraphLeftOffset = 74;
		public final static Short		StyleParagraphRightOffset = 75;
		public final static Short		StyleParagraphTopOffset = 76;
		public final static Short		StyleParagraphBottomOffset = 77;
		public final static Short		StyleParagraphBetweenLinesInterval = 78;
		
		/**
		 * Ids 79 to 94 hold values stored per light profile.
		 */
		public final static Short		LightProfileName = 79;
		public final static Short		LightProfileBackgroundColor = 80;
		public final static Short		LightProfileSelectionColor = 81;
		public final static Short		LightProfileBackgroundImageRotate = 82;
		public final static Short		LightProfileBackgroundImageStretch = 83;
		public final static Short		LightProfileDuplicateBackgroundImage = 84;
		public final static Short		LightProfileBackgroundImage = 85;
		public final static Short		LightProfileLibraryBackgroundImage = 86;
		public final static Short		LightProfileLibraryItemBackgroundImage = 87;
		public final static Short		LightProfileBrightness = 88;
		public final static Short		LightProfileInterfaceTextColor = 89;
		public final static Short		LightProfileInterfaceBackgroundColor = 90;
		public final static Short		LightProfileInterfaceTitleBackgroundColor = 91;
		public final static Short		LightProfileInterfaceTitleTextColor = 92;
		public final static Short		LightProfileInterfaceDockablePanelTextColor = 93;
		public final static Short		LightProfileInterfaceDockablePanelBackgroundColor = 94;

		public final static Short		LightProfileList = 95;
		
		public final static Short		InterfaceItalic = 96;
		public final static Short		InterfaceBold = 97;
		public final static Short		InterfaceFontName = 98;
		public final static Short		InterfaceFontSize = 99;
		public final static Short		Dictionary = 100;
		public final static Short		BooksAddingFolder = 101;
		public final static Short		FastSettingsItems = 102;		
		public final static Short		LibraryCoverWidth = 103;
		public final static Short		BooksMonitorFolders = 104;
		public final static Short		OPDSList = 105;
		public final static Short		CloseFastSettingAfterChoosingProfile = 106;
		public final static Short		OPDSDownloadingFolders = 107;
		public final static Short		CitationExportFilename = 108;
		public final static Short		ReaderViewPanelItems = 109;
		public final static Short		LibraryViewPanelItems = 110;
		public final static Short		BookScrollingAutoScrollSpeed = 111;
		public final static Short		BookTurningAutoScrollSpeed = 112;
		public final static Short		BookWaveAutoScrollSpeed = 113;
		public final static Short		HidePaneAfterAction = 114;
		public final static Short		BookInfoViewPanelItems = 115;

		/**
		 * Ids 116 to 125 continue the panel-item keys begun at 109 and 110, with 115 between them.
		 */
		public final static Short		BooksInfoViewPanelItems = 116;
		public final static Short		AddBooksPanelItemData = 117;
		public final static Short		OPDSViewPanelItems = 118;
		public final static Short		BookContentsPanelItems = 119;
		public final static Short		CitationsPanelItems = 120;
		public final static Short		ConfigViewPanelItems = 121;
		public final static Short		DownloaderPanelItems = 122;
		public final static Short		DirectoryChooserPanelItems = 123;
		public final static Short		SyncFoldersViewPanelItems = 124;
		public final static Short		Custom1PanelItem = 125;

		
		public final static Short		OPDSDownloadSubFolder = 126;
		public final static Short		ShutdownKeys = 127;
		public final static Short		ShowFinished = 128;
		public final static Short		MenuType = 129;
		
		public final static Short		TextHilight = 130;
		public final static Short		LightProfileTextHilightColor = 131;

		public final static Short		LibraryCurrentGrouping = 132;
		public final static Short		CurrentStyleName = 133;
		public final static Short		StyleList = 134;
		public final static Short		LightProfileStyleName = 135;
		public final static Short		ScrollableLibraryItems = 136;
		public final static Short		LibraryItemContent = 137;
		public final static Short		LibrarySettingsMaximized = 138;
		public final static Short		FilenameExportCfg = 139;
		public final static Short		FilenameImportCfg = 140;
		public final static Short		DpiUnitDivide = 141;
		public final static Short		SlidingMenuPos = 142;
		
		/**
		 * These two values lie far above every other id. Nothing else in this class uses 143
		 * through 242, 245 through 999 or 1001 through 1999.
		 */
		public final static Short		LightProfileStyleColorsBegin = 1000;

		public final static Short		LibraryGroupingPathsBegin = 2000;
		
		/**
		 * These two ids are declared out of numeric order: they fall between 142 and 1000.
		 */
		public final static Short		IsTXTJoinLines = 243;
		public final static Short		OPDSProxy = 244;
	}
	/**
	 * Byte codes for where the sliding menu appears, read and written by SlidingMenuPos.
	 */
	abstract class ZXSlidingMenuPos {
		public final static byte	None = 0;
		public final static byte	Left = 1;
		public final static byte	Right = 2;
	}
	
	/**
	 * One node of the tree offered for exporting or importing configuration: CanExport and
	 * CanImport produce arrays of these, and Export and Import take them back. Children nest
	 * further nodes, and CfgKeys lists the ZXCfgKey-style ids a node covers.
	 */
	class ZXCfgExportImportItemData {
		/**
		 * The arrays are stored by reference, not copied, and On is left false and CustomData
		 * null; set them separately if needed.
		 */
		public ZXCfgExportImportItemData( int aID, int aNameID, String aName, boolean aShow, ZXCfgExportImportItemData[] aChildren, Short[] aKeys ) {
			ID = aID;
			NameID = aNameID;
			Name = aName;
			Children = aChildren;
			Show = aShow;
			CfgKeys = aKeys;
		}
		
		/**
		 * Leaves every field at its default (0, null, false); Clone relies on this and then fills
		 * each field itself.
		 */
		public ZXCfgExportImportItemData() {
			
		}
		
		/**
		 * Builds a deep copy of the tree: Children is cloned node by node through the static array
		 * Clone, and CfgKeys gets a new array. Name and CustomData are shared references, so an
		 * object put into CustomData is seen by both copies.
		 */
		public ZXCfgExportImportItemData Clone() {
			ZXCfgExportImportItemData	ret = new ZXCfgExportImportItemData();
			ret.ID = this.ID;
			ret.NameID = this.NameID;
			ret.Name = this.Name;
			ret.On = this.On;
			ret.Show = this.Show;
			// Recurses through every level of the subtree; a null Children stays null in the copy.
			ret.Children = Clone( this.Children );
			ret.CustomData = this.CustomData;
			ret.CfgKeys = Clone( this.CfgKeys );
			return ret;
		}
		
		public int						ID;
		/**
		 * A string resource id looked up through ZXApp.Strings(); GetName treats 0 as no id.
		 */
		public int						NameID;
		public String					Name;
		/**
		 * Not set by the full constructor, unlike Show; it starts false and is copied by Clone.
		 */
		public boolean					On;
		public boolean					Show;
		public ZXCfgExportImportItemData[]		Children;
		/**
		 * Opaque per-node payload; Clone copies the reference only.
		 */
		public Object					CustomData;
		public Short[]					CfgKeys;
		
		/**
		 * A non-null, non-empty Name wins; otherwise a non-zero NameID is resolved through
		 * ZXApp.Strings(), and with neither an empty string is returned. For example, Name null
		 * and NameID set to a resource id gives that resource's text.
		 */
		public String	GetName() {
			return Name != null && Name.length() != 0 ? Name : ( NameID != 0 ? ZXApp.Strings().Get( NameID ) : "");
		}
		
		/**
		 * A null source yields null and a zero-length source a new zero-length array. The Short
		 * elements themselves are shared, which is harmless because Short is immutable.
		 */
		public static Short[]					Clone( Short[] aSrc ) {
			Short[] ret = null;
			
			if( aSrc != null ) {
				ret = new Short[ aSrc.length ];
				for( int i = 0; i < aSrc.length; i++ ) {
					ret[ i ] = aSrc[ i ];
				}
			}

			return ret;
		}
		
		/**
		 * Each element must be non-null, since the loop calls Clone on every entry; a null source
		 * yields null.
		 */
		public static ZXCfgExportImportItemData[]	Clone( ZXCfgExportImportItemData[] aSrc ) {
			ZXCfgExportImportItemData[] ret = null;
			
			if( aSrc != null ) {
				ret = new ZXCfgExportImportItemData[ aSrc.length ];
				for( int i = 0; i < aSrc.length; i++ ) {
					ret[i] = aSrc[i].Clone();
				}
			}
			
			return ret;
		}
	}
	/**
	 * Byte codes passed as aImportMode to Import.
	 */
	abstract class ZXCfgImportMode {
		public final static byte		FullOverride = 0;
		public final static byte		DuplicateOverride = 1;
		public final static byte		DuplicateRename = 2;
	}
	/**
	 * Bit flags, one power of two per item, combined into the short that LibraryItemContent
	 * stores. For example, Cover | Title | Author is 1 + 8 + 16 = 25; all nine together make 511,
	 * which fits a short.
	 */
	abstract class ZXLibraryItemContentItem {
		public final static short		Cover = 1;
		public final static short		Source = 2;
		public final static short		SourceInfo = 4;
		public final static short		Title = 8;
		public final static short		Author = 16;
		public final static short		Genre = 32;
		public final static short		Sequence = 64;
		public final static short		Status = 128;
		public final static short		Comments = 256;
	}
	/**
	 * Indexes into Names; Dummy (8) equals the length of Names and has no entry.
	 */
	abstract class ZXFastSettingsItem {
		public final static byte		FontSize = 0;
		public final static byte		BetweenLineInterval = 1;
		public final static byte		Brightness = 2;
		public final static byte		Profiles = 3;
		public final static byte		FontWidth = 4;
		public final static byte		FontExtraWeight = 5;
		public final static byte		MinSpaceWidth = 6;
		public final static byte		Styles = 7;
		public final static byte		Dummy = 8;
		
		/**
		 * Resource ids in the same order as the constants above, so entry i names item i.
		 */
		public final static int[]		Names = { R.string.font_size, R.string.between_lines_interval, R.string.brightness, R.string.profiles, R.string.font_width, R.string.font_extra_weight, R.string.space_width, R.string.styles }; 
		
		/**
		 * Returns a resource id, not text. Only 0 to 7 are valid; Dummy or any other value outside
		 * that range throws ArrayIndexOutOfBoundsException.
		 */
		public static int	GetName( byte aVal ) {
			return Names[ aVal ];
		}
	}
	/**
	 * Byte codes for the TextHilight setting.
	 */
	class ZXTextHilight {
		public final static byte		None = 0;
		public final static byte		Citations = 1;
		public final static byte		Bookmarks = 2;
	}
	
	/**
	 * One entry of a user-ordered list with an on/off switch, as used by FastSettingsItems and
	 * DockablePanelItems; the position in the array gives the order.
	 */
	class ZXCfgReorderableListItemData {
		public byte		ID;
		public boolean	On;
		
		public ZXCfgReorderableListItemData() {
			
		}
		
		/**
		 * Copies both fields into a new object, so editing the copy leaves the original untouched.
		 */
		public ZXCfgReorderableListItemData Clone() {
			ZXCfgReorderableListItemData	ret = new ZXCfgReorderableListItemData();
			ret.ID = this.ID;
			ret.On = this.On;
			return ret;
		}		
	}	
	
	/**
	 * Byte codes for OPDSDownloadSubFolder; Dummy is one past the last real value.
	 */
	class ZXOPDSDownloadSubFolder {
		public final static byte		None = 0;
		public final static byte		ByAuthor = 1;
		public final static byte		ByGenre = 2;
		public final static byte		Dummy = 3;
	}
	/**
	 * Off, Always and OnlyReading sit at indexes 0, 1 and 2 of iNames, so a stored code can index
	 * the array Names returns.
	 */
	class ZXHidePaneAfterAction {
		public final static byte		Off = 0;
		public final static byte		Always = 1;
		public final static byte		OnlyReading = 2;
		public final static byte		Dummy = 3;
		
		private static int[]			iNames = {
			R.string.off,
			R.string.always,
			R.string.only_reading
		};
		
		/**
		 * Builds a new array on each call, looking every string up through ZXApp.Strings();
		 * nothing is cached. The fixed size 3 covers every code below Dummy.
		 */
		public static String[] Names() {
			String[] ret = new String[ 3 ];
			for( int i = 0; i < ret.length; i++ ) {
				ret[i] = ZXApp.Strings().Get( iNames[i] );
			}
			
			return ret;
		}
	}
	/**
	 * Element kinds used to pick text styles. Names has 15 entries, one for each code from 0 to
	 * 14; Dummy (15) is the count and has none.
	 */
	abstract class ZXBookElementStyle {
		public final static byte		Text = 0;
		public final static byte		Title = 1;
		public final static byte		Subtitle = 2;
		public final static byte		Link = 3;
		public final static byte		Note = 4;
		public final static byte		Epigraph = 5;
		public final static byte		Poem = 6;
		public final static byte		Paragraph = 7;
		public final static byte		Author = 8;
		public final static byte		Cite = 9;
		public final static byte		Infobar = 10;
		public final static byte		Annotation = 11;
		public final static byte		BottomNotes = 12;
		public final static byte		Italic = 13;
		public final static byte		Code = 14;
		public final static byte		Dummy = 15;
		
		/**
		 * Entry 13, Italic, is named by R.string.emphasis.
		 */
		private static int[]			Names = { R.string.text, R.string.title, R.string.subtitle, R.string.link, R.string.note, R.string.epigraph, R.string.poem, R.string.paragraph, R.string.author, R.string.cite, R.string.infobar, R.string.annotation, R.string.bottom_notes, R.string.emphasis, R.string.code }; 
		
		/**
		 * Returns a resource id; Dummy or any value outside 0 to 14 throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public static int	Name( byte aStyle ) {
			return Names[ aStyle ];
		}
	}
	/**
	 * Byte codes for per-style text alignment, used by the StyleAlignment overloads; Dummy is one
	 * past the last.
	 */
	abstract class ZXBookTextAlignment {
		public final static byte		Left = 0;
		public final static byte		Center = 1;
		public final static byte		Width = 2;
		public final static byte		Right = 3;
		public final static byte		Dummy = 4;
	}
	/**
	 * One OPDS catalog entry, as kept in OPDSList and passed to AddOPDS and OPDS.
	 */
	class ZXOPDSData {
		public String	URL, Name;
		
		/**
		 * new String gives the copy its own string objects; both URL and Name must be non-null, or
		 * the constructor throws NullPointerException.
		 */
		public ZXOPDSData Clone() {
			ZXOPDSData	ret = new ZXOPDSData();
			ret.URL = new String( URL );
			ret.Name = new String( Name );
			return ret;
		}
		
		/**
		 * Compares Name first, then URL; a null argument returns false, while a null Name or URL
		 * in this object throws. Being a separately named method rather than an override of
		 * Object.equals, it is not used by collection lookups such as ArrayList.contains.
		 */
		public boolean Equals( ZXOPDSData d ) {
			return d != null && Name.equals( d.Name ) && URL.equals( d.URL );
		}
	}
	/**
	 * Byte codes for MenuType; Dummy is one past the last.
	 */
	abstract class ZXMenuType {
		public final static byte		System = 0;
		public final static byte		Toolbar = 1;
		public final static byte		Grid = 2;
		public final static byte		Dummy = 3;
	}
	/**
	 * Byte codes for the DownloadCoversInOPDSList setting.
	 */
	abstract class ZXDownloadCoversInOPDSList {
		public final static byte		Off = 0;
		public final static byte		On = 1;
		public final static byte		OnlyWIFI = 2;
		public final static byte		Dummy = 3;
	}
	/**
	 * Autoscroll modes, each paired with its own speed getter and setter below; iNames holds one
	 * resource id per mode.
	 */
	abstract class ZXBookAutoScrollType {
		public final static byte		Scrolling = 0;
		public final static byte		Turning = 1;
		public final static byte		Wave = 2;
		public final static byte		Dummy = 3;

		private static int[]			iNames = { R.string.scrolling, R.string.turning, R.string.wave };
		
		/**
		 * Valid for 0 to 2 only; Dummy (3) indexes past iNames and throws.
		 */
		public static String Name( byte aType ) {
			return ZXApp.Strings().Get( iNames[ aType ] );
		}
		
		/**
		 * Returns three new strings in code order, looked up again on every call.
		 */
		public static String[] Names() {
			String[] ret = new String[ 3 ];
			for( int i = 0; i < ret.length; i++ ) {
				ret[i] = ZXApp.Strings().Get( iNames[i] );
			}
			
			return ret;
		}
	}
	/**
	 * Code 1 is not assigned: Normal is 0 and Maximized is 2.
	 */
	abstract class ZXDockablePanelState {
		public final static byte		Normal = 0;
		public final static byte		Maximized = 2;
		public final static byte		Dummy = 3;
	}
	/**
	 * Byte codes for DockablePanelPosition.
	 */
	abstract class ZXDockablePanelPosition {
		public final static byte		Top = 0;
		public final static byte		Bottom = 1;
		public final static byte		Left = 2;
		public final static byte		Right = 3;
		public final static byte		Dummy = 4;
	}
	/**
	 * Bit flags combined into the byte that InfobarBookMeta stores; for example, Title | Chapter
	 * is 1 + 4 = 5.
	 */
	abstract class ZXInfobarBookMeta {
		public final static byte		Title = 1;
		public final static byte		Author = 2;
		public final static byte		Chapter = 4;
	}
	/**
	 * Byte codes for InfobarBookMetaChanging.
	 */
	abstract class ZXInfobarBookMetaChanging {
		public final static byte		None = 0;
		public final static byte		ByTimer = 1;
		public final static byte		ByTurning = 2;
		public final static byte		Dummy = 3;
	}
	/**
	 * Infobar placement codes; BottomRight and TopLeft follow the four sides, and Dummy is 6.
	 */
	abstract class ZXInfobarPos {
		public final static byte		Top = 0;
		public final static byte		Bottom = 1;
		public final static byte		Left = 2;
		public final static byte		Right = 3;
		public final static byte		BottomRight = 4;
		public final static byte		TopLeft = 5;
		public final static byte		Dummy = 6;
	}
	/**
	 * Bit flags combined into the short that InfobarContent stores; the two hex spellings give the
	 * same kind of value. For example, Pages | Clock | Battery is 0x01 + 0x08 + 0x10 = 0x19, or
	 * 25; all nine flags make 0x1FF, which fits a short.
	 */
	abstract class ZXInfobarContent {
		public final static short		Pages = 0x0001;
		public final static short		Percent = 0x0002;
		public final static short		BookInfo = 0x0004;
		public final static short		Clock = 0x08;
		public final static short		Battery = 0x10;
		public final static short		Progress = 0x20;
		public final static short		BatteryPercent = 0x40;
		public final static short		Chapters = 0x80;
		public final static short		ChapterPages = 0x100;
	}
	
	/**
	 * Byte codes for InterfaceLanguage.
	 */
	abstract class ZXLanguage {
		public final static byte		System = 0;
		public final static byte		English = 1;
		public final static byte		Russian = 2;
		public final static byte		Ukrainian = 3;
		public final static byte		Dummy = 4;
	}
	/**
	 * Byte codes for LibraryListViewType and BooksAddingListViewType.
	 */
	abstract class ZXListViewType {
		public final static byte		Full = 0;
		public final static byte		Tiles = 1;
		public final static byte		Dummy = 2;
	}
	/**
	 * Byte codes for ScreenOrientation; Dummy is one past the last.
	 */
	abstract class ZXScreenOrientation {
		public final static byte		Auto = 0;
		public final static byte		Portrait = 1;
		public final static byte		Landscape = 2;
		public final static byte		Startup = 3;
		public final static byte		Dummy = 4;
	}
	/**
	 * Dummy here is a boxed Byte, unlike the primitive codes above it; comparing it with a byte
	 * unboxes it automatically.
	 */
	abstract class ZXBacklightDuration {
		public final static byte		System = 0;
		public final static byte		OneMinute = 1;
		public final static byte		ThreeMinutes = 2;
		public final static byte		FiveMinutes = 3;
		public final static byte		TenMinutes = 4;
		public final static byte		Always = 5;
		public final static Byte		Dummy = 6;
	}
	
	/**
	 * Byte codes for BookPageTurningEffect.
	 */
	abstract class ZXBookPageTurningEffect {
		public final static byte		None = 0;
		public final static byte		Shift = 1;
		public final static byte		Twist = 2;
		public final static byte		Dummy = 3;
	}
	/**
	 * Finger-scroll modes, named through iNames in code order.
	 */
	abstract class ZXBookFingerScrollType {
		public final static byte		None = 0;
		public final static byte		All = 1;
		public final static byte		OnlyVertical = 2;
		public final static byte		OnlyHorizontal = 3;
		public final static byte		Dummy = 4;

		private static int[]			iNames = { R.string.none, R.string.all, R.string.only_vertical, R.string.only_horizontal };
		
		/**
		 * Valid for 0 to 3; Dummy (4) throws ArrayIndexOutOfBoundsException.
		 */
		public static String Name( byte aType ) {
			return ZXApp.Strings().Get( iNames[ aType ] );
		}
		
		public static String[] Names() {
			String[] ret = new String[ 4 ];
			for( int i = 0; i < ret.length; i++ ) {
				ret[i] = ZXApp.Strings().Get( iNames[i] );
			}
			
			return ret;
		}
	}
	
	/**
	 * Current codes for tap actions, together with converters to and from an older numbering that
	 * used only 0 to 4.
	 */
	abstract class ZXBookReadingTapsAction {
		public final static byte		None = 0;
		public final static byte		ContextMenu = 1;
		public final static byte		Translate = 2;
		public final static byte		SelectionMode = 3;
		public final static byte		ActivateAll = 4;
		public final static byte		ActivateLinksElseComand = 5;
		public final static byte		Command = 6;
		public final static byte		ActivateAllElseComand = 7;
		public final static byte		Dummy = 8;
		
		/**
		 * Maps old codes to current ones: 0 to ContextMenu (1), 1 to Translate (2), 2 to
		 * ActivateAll (4), 3 to SelectionMode (3), 4 to None (0); any other value is returned
		 * unchanged. The else-if chain matters: old 0 becomes 1 and stops, whereas separate if
		 * statements would then match 1 and turn it into 2.
		 */
		public static byte ConvertFromOldEnum( byte aVal ) {
			if( aVal == 2 ) {
				aVal = ActivateAll;
			} else if( aVal == 0 ) {
				aVal = ContextMenu;
			} else if( aVal == 4 ) {
				aVal = None;
			} else if( aVal == 3 ) {
				aVal = SelectionMode;
			} else if( aVal == 1 ) {
				aVal = Translate;
			}
			
			return aVal;
		}
		
		/**
		 * Maps current codes back to old ones: ActivateAll to 2, ContextMenu to 0, SelectionMode
		 * to 3, Translate to 1. Everything else keeps the starting value of ActivateAll, which is
		 * 4, and old 4 maps back to None. For example, Command (6) becomes 4 here, and
		 * ConvertFromOldEnum turns that into 0.
		 */
		public static byte ConvertToOldEnum( byte aVal ) {
			byte ret = ActivateAll;
			
			if( aVal == ActivateAll ) {
				ret = 2;
			} else if( aVal == ContextMenu ) {
				ret = 0;
			} else if( aVal == SelectionMode ) {
				ret = 3;
			} else if( aVal == Translate ) {
				ret = 1;
			}
			
			return ret;
		}
	}
	/**
	 * Byte codes for BookControlLeftEdgeAction and BookControlRightEdgeAction.
	 */
	abstract class ZXBookReadingScreenEdgeAction {
		public final static byte		None = 0;
		public final static byte		Brightness = 1;
		public final static byte		FontSize = 2;
		public final static byte		BetweenLineInterval = 3;
		public final static byte		Dummy = 4;
	}
	
	/**
	 * Command ids, per mode, that zones and keys can trigger. Reading-mode ids run from 0 to 36
	 * and index iCmdNames[0] and iCmdIcons[0] directly, so the array order follows the numeric
	 * ids, not the declaration order; PrevProfile (30) and PrevPages (31), for example, are
	 * declared away from their neighbours. Autoscrolling ids run from 0 to 2. Ids from 100 upward
	 * are special commands shared by both modes.
	 */
	abstract class ZXBookReadingCommand {
		public final static byte		NextPage = 1;
		public final static byte		PrevPages = 31;
		public final static byte		NextPages = 32;
		
		public final static byte		PrevPage = 2;
		public final static byte		NextProfile = 3;
		public final static byte		PrevProfile = 30;
		public final static byte		ShowHideInfobar = 4;
		public final static byte		FontDown = 5;
		public final static byte		FontUp = 6;
		public final static byte		BrightnessDown = 7;
		public final static byte		BrightnessUp = 8;
		public final static byte		BetweenLineIntervalDown = 9;
		public final static byte		BetweenLineIntervalUp = 10;
		public final static byte		AddBookmark = 11;
		public final static byte		Bookmarks = 12;
		public final static byte		BookmarkPrev = 13;
		public final static byte		BookmarkNext = 14;
		public final static byte		Backward = 15;
		public final static byte		Forward = 16;
		public final static byte		ShowHideAndroidBar = 17;
		public final static byte		Find = 18;
		public final static byte		SelectionMode = 19;
		public final static byte		Exit = 20;
		public final static byte		ToBackground = 21;
		public final static byte		Library = 22;
		public final static byte		Contents = 23;
		public final static byte		Goto = 24;
		public final static byte		FastSettings = 25;
		public final static byte		ShowMenu = 26;
		public final static byte		StartAutoscrolling = 27;
		public final static byte		ToggleFixingCurrentOrientation = 28;
		public final static byte		ChangeCurrentOrientation = 29;
		public final static byte		Citations = 33;
		public final static byte		Downloader = 34;
		public final static byte		NextStyle = 35;
		public final static byte		PrevStyle = 36;
		
		/**
		 * Cnt and Autoscrolling_Cnt are the number of ids in each mode; Cmd also returns them as
		 * its not-found value.
		 */
		public final static byte		Cnt = 37;
		public final static byte		Common_None = 0;
		public final static byte		Common_First_Spec = 100;
		/**
		 * Common_First_Spec and Common_Repeat_Single share 100: the first special command is the
		 * base itself.
		 */
		public final static byte		Common_Repeat_Single = 100;
		public final static byte		Common_Spec_Cnt = 1;
		
		public final static byte		Autoscrolling_SpeedUp = 1;
		public final static byte		Autoscrolling_SpeedDown = 2;
		public final static byte		Autoscrolling_Cnt = 3;
		
		public final static byte		Mode_Reading = 0;
		public final static byte		Mode_Autoscrolling = 1;
		public final static byte		Mode_Cnt = 2;
		
		/**
		 * Every per-mode table is indexed by Mode_Reading (0) or Mode_Autoscrolling (1).
		 */
		private static int[]			iModeNames = new int[2];		
		private static int[][]			iCmdNames = new int[2][];
		private static short[][]		iCmdIcons = new short[2][];
		private static byte[]			iCmdCnt = new byte[2];
		private static int[]			iSpecCmdNames;
		private static short[]			iSpecCmdIcons;
		
		static {
			// The static block runs after the field initializers above, so each array it fills
			// already exists. Each names array must stay aligned with its icons array: both
			// reading tables hold 37 entries and both autoscrolling tables hold 3.
			iCmdCnt[0] = Cnt;
			iCmdCnt[1] = Autoscrolling_Cnt;
			iModeNames = new int[]{ R.string.reading_mode, R.string.autoscroll_mode };
			iCmdNames[0] = new int[]{ R.string.none, R.string.next_page, R.string.prev_page, R.string.next_profile, R.string.toggle_infobar, R.string.font_down, R.string.font_up, R.string.brightness_down, R.string.brightness_up, R.string.between_lines_interval_down, R.string.between_lines_interval_up, R.string.add_bookmark, R.string.bookmarks, R.string.bookmark_prev, R.string.bookmark_next, R.string.backward, R.string.forward, R.string.android_bar, R.string.find, R.string.selection_mode, R.string.exit, R.string.to_background, R.string.library, R.string.contents, R.string.goto_menu, R.string.fast_settings, R.string.show_menu, R.string.start_autoscrolling, R.string.toggle_fix_current_orientation, R.string.change_current_orientation, R.string.prev_profile, R.string.prev_pages, R.string.next_pages, R.string.citation, R.string.downloader, R.string.next_style, R.string.prev_style };
			iCmdIcons[0] = new short[]{ -1, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 98, 97 };
			iCmdNames[1] = new int[]{ R.string.cancel, R.string.speed_up, R.string.speed_down };
			iCmdIcons[1] = new short[]{ -1, 85, 86 };
			iSpecCmdNames = new int[]{ R.string.repeat_single_key };
			iSpecCmdIcons = new short[]{ 87 };
		}
		
		public static int ModeName( byte aMode ) {
			return iModeNames[ aMode ];
		}
		
	    /**
	     * Reverse lookup from displayed text to id: aName is compared with each mode command's
	     * localized string, then with each special command's, and the first match wins. A special
	     * match returns 100 + index. No match returns the mode's count (37 or 3), one past the
	     * last valid id. Because the comparison uses ZXApp.Strings(), the result depends on the
	     * strings loaded at the time of the call.
	     */
	    public static byte Cmd( byte aMode, String aName ) {
	    	byte 	i;
	    	int[]	cmdNames = iCmdNames[ aMode ];
	    	
	    	for( i = 0; i < cmdNames.length; i++ ) {
				if( ZXApp.Strings().Get( cmdNames[i] ).equals( aName ) ) {
					return i;
				}	    	
			}
	    	
	    	for( i = 0; i < iSpecCmdNames.length; i++ ) {
				if( ZXApp.Strings().Get( iSpecCmdNames[i] ).equals( aName ) ) {
					return (byte)(Common_First_Spec + i);
				}	    	
			}
	    	
	    	return iCmdCnt[ aMode ];
	    }
	    
	    /**
	     * Counts only the mode's own ids; the special commands at 100 and above are not included.
	     */
	    public static int CmdsCnt( byte aMode ) {
	    	return iCmdCnt[ aMode ];
	    }
		
		/**
		 * Ids of 100 or more index the special table at aCmd - 100, so 100 gives entry 0; smaller
		 * ids index the given mode's table. Since a byte stops at 127, special ids can only run
		 * from 100 to 127.
		 */
		public static String CmdName( byte aMode, byte aCmd ) {
			return aCmd >= Common_First_Spec ? ZXApp.Strings().Get( iSpecCmdNames[ (byte)(aCmd - Common_First_Spec) ] ) : ZXApp.Strings().Get( iCmdNames[ aMode ][ aCmd ] );
		}
		
	    /**
	     * Uses the same split as CmdName at 100 and returns the stored icon number.
	     */
	    public static short CmdImage( byte aMode, byte aCmd ) {
	    	return aCmd >= Common_First_Spec ? iSpecCmdIcons[ (byte)(aCmd - Common_First_Spec) ] : iCmdIcons[ aMode ][ aCmd ];
	    }
	}
	
	/**
	 * A table with one command id per pair of gesture kind (single, long, double) and mode
	 * (reading, autoscrolling), stored row by gesture.
	 */
	class ZXBookReadingOnZoneActionData {
		public final static byte		Action_Single = 0;
		public final static byte		Action_Long = 1;
		public final static byte		Action_Double = 2;
		public final static byte		Action_Cnt = 3;
		
		/**
		 * The new 3 x 2 table is zero-filled, so every gesture starts at id 0, which is
		 * Common_None.
		 */
		public ZXBookReadingOnZoneActionData() {
			// [action][mode]
			iCmdsByActions = new byte[ Action_Cnt ][ ZXBookReadingCommand.Mode_Cnt ];
		}
		
		/**
		 * The arguments come in mode, action order while the table is indexed action first; keep
		 * that swap when calling.
		 */
		public void Cmd( byte aMode, byte aAction, byte aCmd ) {
			iCmdsByActions[ aAction ][ aMode ] = aCmd;
		}
		
		public byte Cmd( byte aMode, byte aAction ) {
			return iCmdsByActions[ aAction ][ aMode ];
		}
		
		/**
		 * Stores the caller's array itself, so later changes to aCmds show up here. Rows should
		 * stay Mode_Cnt long, because Equals and _CloneInner walk the other table with this
		 * table's row lengths.
		 */
		public void Cmds( byte aAction, byte[] aCmds ) {
			iCmdsByActions[ aAction ] = aCmds;
		}
		
		/**
		 * Returns the live row, not a copy.
		 */
		public byte[] Cmds( byte aAction ) {
			return iCmdsByActions[ aAction ];
		}
		
		/**
		 * The new object allocates its own table, and _CloneInner copies values into it, so the
		 * clone shares no rows with this one.
		 */
		public ZXBookReadingOnZoneActionData Clone() {
			ZXBookReadingOnZoneActionData	ret = new ZXBookReadingOnZoneActionData();
			_CloneInner( ret );
			return ret;
		}
		
		/**
		 * Compares every cell, row by row, and stops at the first difference. aData must be
		 * non-null, with rows at least as long as these. This overload is not Object.equals.
		 */
		public boolean Equals( ZXBookReadingOnZoneActionData aData ) {
			byte[]	me, other;
			
			for( int i = 0; i < iCmdsByActions.length; i++ ) {
				me = iCmdsByActions[i];
				other = aData.iCmdsByActions[i];
				for( int j = 0; j < me.length; j++ ) {
					if( me[j] != other[j] ) {
						return false;
					}
				}
			}
			
			return true;
		}
		
		/**
		 * Copies values cell by cell into the rows that dest already has. It is protected so that
		 * the key subclass's Clone can reuse it on its own new object.
		 */
		protected void _CloneInner( ZXBookReadingOnZoneActionData dest ) {
			byte[]	b;
			
			for( int i = 0; i < iCmdsByActions.length; i++ ) {
				b = iCmdsByActions[i];
				for( int j = 0; j < b.length; j++ ) {
					dest.iCmdsByActions[i][j] = b[j];
				}
			}
		}
		
		private byte[][]			iCmdsByActions;
	}
	
	/**
	 * Adds the key code that a table of gesture commands belongs to; the implicit super() call
	 * allocates the table first.
	 */
	class ZXBookReadingOnKeyActionData extends ZXBookReadingOnZoneActionData {
		public ZXBookReadingOnKeyActionData( int aCode ) {
			iCode = aCode;
		}
		
		public int Code() {
			return iCode;
		}
		
		@Override
		public ZXBookReadingOnKeyActionData Clone() {
			ZXBookReadingOnKeyActionData	ret = new ZXBookReadingOnKeyActionData( iCode );
			_CloneInner( ret );
			return ret;
		}
		
		/**
		 * Codes must match before the tables are compared. This overload is chosen only when the
		 * argument's static type is the subclass; passed as the base type, the base Equals runs
		 * and ignores the code.
		 */
		public boolean Equals( ZXBookReadingOnKeyActionData aData ) {
			return iCode != aData.iCode ? false : super.Equals( aData );
		}
		
		private int		iCode;
	}
	
	/**
	 * Interface methods are implicitly public and abstract, with or without those words. The
	 * methods from here on are bare path getters returning strings.
	 */
	abstract String 						DSL();
	abstract String 						DSLIndexDir();

	abstract String SDCard();
	abstract String RootDir();
	abstract public String RootDirParent();
	/**
	 * Changes the root parent and declares a checked Exception, so callers must catch or rethrow
	 * it.
	 */
	abstract public void RootDirParentE( String aNewRoot ) throws Exception;
	abstract public String RootParentToRoot( String aFileName );
	abstract String CrashDir();
	abstract String TempDir();
	abstract String ConfigDir();
	abstract String GfxDir();
	abstract String DownloadCacheDir();
	
	/**
	 * Declares a checked Exception; Inited, declared below, lets callers query the state it sets
	 * up.
	 */
	abstract void InitE() throws Exception;
	
	abstract boolean Inited();
	abstract void Close();
	abstract void Save();
	/**
	 * Clone returns another provider, and From takes its values from one; both work on the whole
	 * configuration.
	 */
	abstract ZXIConfigProvider Clone();
	abstract void From( ZXIConfigProvider aSource );

	/**
	 * The setter takes a single listener; the getter returns the one currently held.
	 */
	abstract ZXIConfigProviderListener Listener();
	abstract void Listener( ZXIConfigProviderListener aListener );
	/**
	 * These notification controls decide when ZXIConfigProviderListener.Changed is called;
	 * DelayChangeNotification is declared further down.
	 */
	abstract void NotifyAllChanged();
	abstract void SendDelayedChangeNotification( boolean aVal );
	abstract void ClearDelayedNotifications();
	abstract void ChangeAllStringsStartWith( String aOldStart, String aNewStart );

	/**
	 * Brightness can be read for the current state or for a named profile; the setter's
	 * aSaveOnlyThis flag is passed through to the implementation.
	 */
	abstract int Brightness( ZXBool aReference );
	abstract int Brightness( String aProfile, ZXBool aReference );
	abstract void Brightness( String aProfile, int aVal, boolean aSaveOnlyThis );
	abstract byte WaveAutoscrollDelimiterHeight();
	abstract void WaveAutoscrollDelimiterHeight( byte aVal );
	
	/**
	 * Most ...DPI getters take a boolean choosing the form of the result, while their setters take
	 * a single value.
	 */
	abstract short InterfaceMinItemHeightDPI( boolean aForiReading );
	abstract void InterfaceMinItemHeightDPI( short aVal );
	
	abstract short LibraryItemContent();
	abstract void LibraryItemContent( short aVal );
	abstract boolean LibrarySettingsMaximized();
	abstract void LibrarySettingsMaximized( boolean aMaximized );
	abstract String FileNameImportCfg();
	abstract void FileNameImportCfg( String aVal );
	
	abstract void	DelayChangeNotification( boolean aDelay );

	abstract void 	ChapterPageBreak( boolean aVal );
	abstract boolean ChapterPageBreak();

	abstract void	LibraryCurrentGrouping( byte aValue );
	abstract byte 	LibraryCurrentGrouping();

	/**
	 * Grouping paths are addressed by a byte number; the matching key base
	 * LibraryGroupingPathsBegin is declared in ZXCfgKey.
	 */
	abstract String LibraryGroupPath( byte aPathNumber );
	abstract void LibraryGroupPath( byte aPathNumber, String aValue );
	
	/**
	 * Named styles are added, removed and renamed here. StyleName takes the old name first and
	 * then the new one.
	 */
	abstract void	AddStyle( String aName );
	abstract void	DelStyle( String aName );
	abstract void	StyleName( String aOldName, String aNewName );
	/**
	 * The Style* families follow one pattern: (name, byte style, ZXBool) reads one element style
	 * of a named style set; (byte[] aDirection) or (byte style) reads without a name; (name,
	 * style, value, boolean aSave) writes. Style codes are bytes, the type of the
	 * ZXBookElementStyle constants.
	 */
	abstract short	StyleFontSizeDPI( byte[] aDirection );
	abstract short 	StyleFontSizeDPIOrPercent( String aName, byte aStyle, ZXBool aReference );
	abstract boolean StyleBold( String aName, byte aStyle, ZXBool aReference );
	abstract boolean StyleBold( byte[] aDirection );
	abstract boolean StyleItalic( byte[] aDirection );
	abstract boolean StyleItalic( String aName, byte aStyle, ZXBool aReference );
	abstract boolean StyleUnderline( String aName, byte aStyle, ZXBool aReference );
	abstract boolean StyleUnderline( byte[] aDirection );
	abstract boolean StyleSup( String aName, byte aStyle, ZXBool aReference );
	abstract boolean StyleSup( byte[] aDirection );
	abstract boolean StyleHyphen( byte aStyle );
	abstract boolean StyleHyphen( String aName, byte aStyle, ZXBool aReference );
	abstract boolean StyleShadow( String aName, byte aStyle, ZXBool aReference );
	abstract boolean StyleShadow( byte[] aDirection );
	abstract byte StyleAlignment( String aName, byte aStyle, ZXBool aReference );
	abstract byte StyleAlignment( byte aStyle );
	abstract String StyleFontName( String aName, byte aStyle, ZXBool aReference );
	abstract String StyleFontName( byte[] aDirection );
	abstract int StyleColor( String aName, byte aStyle, ZXBool aReference );
	abstract int StyleColor( byte[] aDirection );
	abstract int StyleColor( byte aStyle );
	abstract void StyleFontSizeDPIOrPercent( String aName, byte aStyle, short aValue, boolean aSave );
	abstract void StyleBold( String aName, byte aStyle, boolean aValue, boolean aSave );
	abstract void StyleItalic( String aName, byte aStyle, boolean aValue, boolean aSave );
	abstract void StyleUnderline( String aName, byte aStyle, boolean aValue, boolean aSave );
	abstract void StyleSup( String aName, byte aStyle, boolean aValue, boolean aSave );
	abstract void StyleHyphen( String aName, byte aStyle, boolean aValue, boolean aSave );
	abstract void StyleShadow( String aName, byte aStyle, boolean aValue, boolean aSave );
	abstract void StyleColor( String aName, byte aStyle, int aValue, boolean aSave );
	abstract void StyleFontName( String aName, byte aStyle, String aValue, boolean aSave );
	/**
	 * Font width, extra weight and space width are ints, matching the int Min/Max constants
	 * declared near the top of this interface.
	 */
	abstract int StyleFontWidth( String aName, byte aStyle, ZXBool aForiReading );
	abstract int StyleFontWidth( byte[] aDirection );
	abstract void StyleFontWidth( String aName, byte aStyle, int aValue, boolean aSave );
	abstract int StyleFontExtraWeight( String aName, byte aStyle, ZXBool aForiReading );
	abstract int StyleFontExtraWeight( byte[] aDirection );
	abstract void StyleFontExtraWeight( String aName, byte aStyle, int aValue, boolean aSave );
	abstract void StyleAlignment( String aName, byte aStyle, byte aValue, boolean aSave );
	abstract int StyleSpaceWidth( String aName, byte aStyle, ZXBool aForiReading );
	abstract int StyleSpaceWidth( byte[] aDirection );
	abstract void StyleSpaceWidth( String aName, byte aStyle, int aValue, boolean aSave );
	abstract short StyleParagraphLeftOffsetDPI( String aName, byte aStyle );
	abstract void StyleParagraphLeftOffsetDPI( String aName, byte aStyle, short aValue );
	abstract short StyleParagraphRightOffsetDPI( String aName, byte aStyle );
	abstract void StyleParagraphRightOffsetDPI( String aName, byte aStyle, short aValue );
	abstract short StyleParagraphTopOffsetDPI( String aName, byte aStyle );
	abstract void StyleParagraphTopOffsetDPI( String aName, byte aStyle, short aValue );
	abstract short StyleParagraphBottomOffsetDPI( String aName, byte aStyle );
	abstract void StyleParagraphBottomOffsetDPI( String aName, byte aStyle, short aValue );
	/**
	 * The between-lines interval is an int because its range, -25 to 25, can go negative.
	 */
	abstract int StyleParagraphBetweenLinesIntervalDPI( String aName, byte aStyle, ZXBool aForiReading );
	abstract void StyleParagraphBetweenLinesIntervalDPI( String aName, byte aStyle, int aValue, boolean aSave );
	abstract short StyleParagraphLeftOffsetDPI( byte aStyle, boolean aForiReading );
	abstract short StyleParagraphRightOffsetDPI( byte aStyle, boolean aForiReading );
	abstract short StyleParagraphTopOffsetDPI( byte aStyle, boolean aForiReading );
	abstract short StyleParagraphBottomOffsetDPI( byte aStyle, boolean aForiReading );
	abstract int StyleParagraphBetweenLinesIntervalDPI( byte aStyle, boolean aForiReading );
	/**
	 * Lists the style names, and gets or sets the current style and light profile by name.
	 */
	abstract ArrayList<String>	StyleNames();
	abstract void				CurrentStyleName( String aValue );
	abstract String				CurrentStyleName();
	abstract String				CurrentLightProfileName();
	abstract void				CurrentLightProfileName( String aValue );

	
	/**
	 * TextHilight takes ZXTextHilight codes; the highlight color has a general getter and
	 * getter/setter forms that take a profile name.
	 */
	abstract byte TextHilight();
	abstract void TextHilight( byte aVal );
	abstract int TextHilightColor();
	abstract int TextHilightColor( String aProfileName );
	abstract void TextHilightColor( String aProfileName, int aVal );
	/**
	 * OPDS catalogs are kept as ZXOPDSData entries, removed by name and replaced through
	 * OPDS(name, data).
	 */
	abstract void AddOPDS( ZXOPDSData aData );
	abstract void DelOPDS( String aName );
	abstract ArrayList<ZXOPDSData> OPDSList();
	abstract void OPDS( String aName, ZXOPDSData aData );
	/**
	 * The proxy getter takes a ZXBool argument, and its setter takes an aSave flag.
	 */
	abstract String OpdsProxy( ZXBool aResult );
	abstract void OpdsProxy( String aVal, boolean aSave );
	abstract boolean IsConfigExists();
	abstract ArrayList<String>	OPDSDownloadingFolders();
	abstract void		OPDSDownloadingFolders( ArrayList<String> aVal );
	abstract byte		OPDSDownloadSubFolder();
	abstract void		OPDSDownloadSubFolder( byte aVal );
	abstract void		CitationsExportFilename( String aVal );
	abstract byte		DownloadCoversInOPDSList();
	abstract void		DownloadCoversInOPDSList( byte aVal );
	abstract String		CitationsExportFilename();
	abstract String	Dictionary();
	abstract void		Dictionary( String aVal );
	/**
	 * Each background-image setting comes in three forms: a getter with no argument, a getter
	 * taking a profile name and a ZXBool, and a setter taking a profile name, the value and
	 * aSaveOnlyThis.
	 */
	abstract String		LibraryShelfBackgroundImage();
	abstract String		LibraryShelfBackgroundImage( String aProfileName, ZXBool aResult );
	abstract void		LibraryShelfBackgroundImage( String aProfileName, String aVal, boolean aSaveOnlyThis );
	abstract String		LibraryBackgroundImage();
	abstract String		LibraryBackgroundImage( String aProfileName, ZXBool aResult );
	abstract void		LibraryBackgroundImage( String aProfileName, String aVal, boolean aSaveOnlyThis );
	abstract String		BookBackgroundImage();
	abstract String		BookBackgroundImage( String aProfileName, ZXBool aResult );
	abstract void		BookBackgroundImage( String aProfileName, String aVal, boolean aSaveOnlyThis );
	/**
	 * The background flags and colors that follow are per profile, each with a getter with no
	 * argument, a getter taking a profile name and a setter taking a profile name; colors are
	 * plain ints.
	 */
	abstract boolean	BookBackgroundImageDuplicate();
	abstract boolean	BookBackgroundImageDuplicate( String aProfileName );
	abstract void		BookBackgroundImageDuplicate( String aProfileName, boolean aVal );
	abstract boolean	BookBackgroundImageRotate();
	abstract boolean	BookBackgroundImageRotate( String aProfileName );
	abstract void		BookBackgroundImageRotate( String aProfileName, boolean aVal );
	abstract boolean	BookBackgroundImageStretch();
	abstract boolean	BookBackgroundImageStretch( String aProfileName );
	abstract void		BookBackgroundImageStretch( String aProfileName, boolean aVal );
	abstract int		BookBackgroundColor();
	abstract int		BookBackgroundColor( String aProfileName );
	abstract void		BookBackgroundColor( String aProfileName, int aVal );
	abstract int		BookSelectionColor();
	abstract int		BookSelectionColor( String aProfileName );
	abstract void		BookSelectionColor( String aProfileName, int aVal );
	abstract int		InterfaceBackgroundColor();
	abstract int		InterfaceBackgroundColor( String aProfileName );
	abstract void		InterfaceBackgroundColor( String aProfileName, int aVal );
	abstract int		InterfaceTextColor();
	abstract int		InterfaceTextColor( String aProfileName );
	abstract void		InterfaceTextColor( String aProfileName, int aVal );
	abstract int		InterfaceTitleBackgroundColor();
	abstract int		InterfaceTitleBackgroundColor( String aProfileName );
	abstract void		InterfaceTitleBackgroundColor( String aProfileName, int aVal );
	abstract int		InterfaceTitleTextColor();
	abstract int		InterfaceTitleTextColor( String aProfileName );
	abstract void		InterfaceTitleTextColor( String aProfileName, int aVal );
	abstract int		InterfaceDockablePanelTextColor();
	abstract int		InterfaceDockablePanelTextColor( String aProfileName );
	abstract void		InterfaceDockablePanelTextColor( String aProfileName, int aVal );
	abstract int		InterfaceDockablePanelBackgroundColor();
	abstract int		InterfaceDockablePanelBackgroundColor( String aProfileName );
	abstract void		InterfaceDockablePanelBackgroundColor( String aProfileName, int aVal );

	/**
	 * Interface font settings are not scoped by profile: each has a getter with no argument and a
	 * single-value setter.
	 */
	abstract boolean	InterfaceItalic();
	abstract void		InterfaceItalic( boolean aVal );
	abstract boolean	InterfaceBold();
	abstract void		InterfaceBold( boolean aVal );
	abstract String		InterfaceFontName();
	abstract void		InterfaceFontName( String aVal );
	abstract short		InterfaceFontSizeDPI( boolean aForInterface );
	abstract void		InterfaceFontSizeDPI( short aVal );
	abstract boolean	ShowAnnotationFromMetaInBookBody();
	abstract void		ShowAnnotationFromMetaInBookBody( boolean aVal );
	abstract boolean	ScrollableLibraryItems();
	abstract void		ScrollableLibraryItems( boolean aVal );
	abstract boolean	FullLineAfterScroll();
	abstract void		FullLineAfterScroll( boolean aVal );
	abstract boolean	DownloaderOnlyWIFI();
	abstract void		DownloaderOnlyWIFI( boolean aVal );
	abstract short		LibraryCoverWidth();
	abstract void		LibraryCoverWidth( short aVal );
	abstract byte MinSafeBrightness();
	abstract void MinSafeBrightness( byte aVal );
	abstract String BooksAddingFolder();
	abstract void BooksAddingFolder( String aVal );
	/**
	 * A pair of int conversions between stored DPI units and pixels, in opposite directions.
	 */
	abstract int DpiUnitsToPixels( int aVal );
	abstract int PixelsToDpiUnits( int aVal );
	abstract ArrayList<String> BooksMonitorFolders();
	abstract void BooksMonitorFolders( ArrayList<String> aVal );
	abstract boolean CloseFastSettingAfterChoosingProfile();
	abstract void CloseFastSettingAfterChoosingProfile( boolean aVal );
	abstract byte EInkFastUpdateCnt();
	abstract void EInkFastUpdateCnt( byte aVal );
	abstract boolean TurnFullPage();
	abstract void TurnFullPage( boolean aVal );
	abstract boolean ShowNotes();
	abstract void ShowNotes( boolean aVal );
	abstract boolean DontCutImages();
	abstract void DontCutImages( boolean aVal );
	abstract boolean UseColorBrightness();
	abstract void UseColorBrightness( boolean aVal );
	abstract boolean ShowInfobar();
	abstract void ShowInfobar( boolean aVal );
	abstract boolean ShowAndroidBar();
	abstract void ShowAndroidBar( boolean aVal );
	abstract boolean Vibro();
	abstract void Vibro( boolean aVal );
	/**
	 * LandscapePageCnt has a profile-scoped form; MinLandscapePageCnt and MaxLandscapePageCnt
	 * above bound it to 1 or 2.
	 */
	abstract byte LandscapePageCnt();
	abstract byte LandscapePageCnt( String aProfileName );
	abstract void LandscapePageCnt( String aProfileName, byte aVal );
	/**
	 * The book margin getters come either with a boolean flag or with a profile name, and the
	 * setters take a profile name.
	 */
	abstract short BookBottomMarginDPI( boolean aForInterface );
	abstract short BookBottomMarginDPI( String aProfileName );
	abstract void BookBottomMarginDPI( String aProfileName, short aValue );
	abstract short BookTopMarginDPI( boolean aForInterface ); 
	abstract short BookTopMarginDPI( String aProfileName ); 
	abstract void BookTopMarginDPI( String aProfileName, short aValue ); 
	abstract byte InfobarPos();
	abstract void InfobarPos( byte aVal );
	abstract byte InfobarProgressHeightDPI( boolean aForInterface );
	abstract byte InfobarProgressChaptersWidth();
	abstract void InfobarProgressChaptersWidth( byte aValue );
		
	abstract void InfobarProgressHeightDPI( byte aVal );
	abstract boolean InfobarProgressAsDelimiter( );
	abstract void InfobarProgressAsDelimiter( boolean aVal );
	abstract byte HidePaneAfterAction();
	abstract void HidePaneAfterAction( byte aVal );

	/**
	 * InfobarContent holds a combination of ZXInfobarContent bit flags in a short.
	 */
	abstract short InfobarContent();
	abstract void InfobarContent( short aVal );
	abstract short InfobarLeftMarginDPI( boolean aForInterface );
	abstract void InfobarLeftMarginDPI( short aVal );
	abstract short InfobarRightMarginDPI( boolean aForInterface );
	abstract void InfobarRightMarginDPI( short aVal );
	abstract short InfobarLongSideMarginDPI( boolean aForInterface );
	abstract void InfobarLongSideMarginDPI( short aVal );
				
	/**
	 * Reports whether the configuration has changed.
	 */
	abstract boolean IsChanged();
		
	abstract byte 								MenuType();
	abstract void 								MenuType( byte aVal );
	abstract boolean 							IsMenuPossible( boolean aVal );
	abstract boolean 							ShutdownKeys();
	abstract void 								ShutdownKeys( boolean aVal );
	abstract boolean 							ShowFinished();
	abstract void 								ShowFinished( boolean aVal );
	abstract boolean 							IsTXTJoinLines();
	abstract void 								IsTXTJoinLines( boolean aVal );
    /**
     * Light profiles are listed, added, removed and renamed by name, and each profile can name a
     * style through LightProfileStyleName.
     */
    abstract ArrayList<String> 					LightProfileNames();
    abstract void 								AddLightProfile( String aLightProfileName );
    abstract void 								DelLightProfile( String aLightProfileName );
    abstract void 								LightProfileName( String aOldName, String aNewName );
    abstract String 							LightProfileStyleName();
    abstract String 							LightProfileStyleName( String aLightProfileName );
    abstract void 								LightProfileStyleName( String aLightProfileName, String aValue );
    abstract short 								LibraryItemLeftMarginDPI( boolean aForInterface );
    abstract short 								LibraryItemRightMarginDPI( boolean aForInterface );
    abstract short 								LibraryItemTopMarginDPI( boolean aForInterface );
    abstract short 								LibraryItemBottomMarginDPI( boolean aForInterface );
																
	abstract short								SpeedBookPageTurningEffect();
	abstract void								SpeedBookPageTurningEffect( short aVal );
	abstract short								SymbolsOnPage();
	abstract void								SymbolsOnPage( short aVal );
	

	/**
	 * Library item margins per profile, alongside the boolean-flag getters above.
	 */
	abstract short 									LibraryItemLeftMarginDPI( String aLightProfileName );
	abstract void									LibraryItemLeftMarginDPI( String aLightProfileName, short aVal );
	abstract short 									LibraryItemRightMarginDPI( String aLightProfileName );
	abstract void									LibraryItemRightMarginDPI( String aLightProfileName, short aVal );
	abstract short 									LibraryItemTopMarginDPI( String aLightProfileName );
	abstract void									LibraryItemTopMarginDPI( String aLightProfileName, short aVal );
	abstract short 									LibraryItemBottomMarginDPI( String aLightProfileName );
	abstract void									LibraryItemBottomMarginDPI( String aLightProfileName, short aVal );

	abstract short 									BookLeftMarginDPI( boolean aForInterface );
	abstract void									BookLeftMarginDPI( String aLightProfileName, short aVal );
	abstract short 									BookRightMarginDPI( boolean aForInterface );
	abstract void									BookRightMarginDPI( String aLightProfileName, short aVal );
	abstract short 									BookLeftMarginDPI( String aLightProfileName );
	abstract short 									BookRightMarginDPI( String aLightProfileName );

	abstract short									PagesBindingWidthDPI( boolean aForInterface );
	abstract short									PagesBindingWidthDPI( String aLightProfileName );
	abstract void									PagesBindingWidthDPI( String aLightProfileName, short aVal );

	/**
	 * Export and import work on ZXCfgExportImportItemData trees: CanExport and CanImport produce
	 * them, and Export and Import consume them, Import also taking a ZXCfgImportMode code. The
	 * file-based methods declare Throwable, so callers must handle any error.
	 */
	abstract void	 Export( String aFileName, ZXCfgExportImportItemData[] aData ) throws Throwable;
	abstract ZXCfgExportImportItemData[] CanImport( String aFileName ) throws Throwable;
	abstract void	 Import( String aFileName, ZXCfgExportImportItemData[] aData, byte aImportMode ) throws Throwable;
 	abstract ZXCfgExportImportItemData[] CanExport();
	abstract String	FileNameExportCfg();
	abstract void	FileNameExportCfg( String aVal );
	/**
	 * Ordered item lists are stored as ZXCfgReorderableListItemData arrays; DockablePanelItems
	 * selects which list by a Short key id.
	 */
	abstract ZXCfgReorderableListItemData[] FastSettingsItems();
	abstract void	FastSettingsItems( ZXCfgReorderableListItemData[] aData );
	abstract ZXCfgReorderableListItemData[] DockablePanelItems( Short aKey );
	abstract void	 DockablePanelItems( Short aKey, ZXCfgReorderableListItemData[] aData );
	abstract boolean DockablePanelVisible();
	abstract void	DockablePanelVisible( boolean aVal );
	abstract byte 	DockablePanelPosition();
	abstract void	DockablePanelPosition( byte aVal );
	abstract byte 	DockablePanelState();
	abstract void	DockablePanelState( byte aVal );
	abstract short	LinkActivationZoneDPI( boolean aForInterface );
	abstract void	LinkActivationZoneDPI( short aVal );
	/**
	 * The zone counts take bytes; MinVerticalZoneCnt, MaxVerticalZoneCnt and their horizontal
	 * twins above give 1 to 5 for each.
	 */
	abstract void	BookControlVerticalZonesCount( byte aVal );
	abstract byte 	BookControlVerticalZonesCount();
	abstract void	BookControlHorizontalZonesCount( byte aVal );
	abstract byte	BookControlHorizontalZonesCount();
	abstract byte	BookControlLeftEdgeAction();
	abstract void	BookControlLeftEdgeAction( byte aVal );
	abstract byte	BookControlRightEdgeAction();
	abstract void	BookControlRightEdgeAction( byte aVal );
	abstract void	BookReadingActionByTap( byte aVal );
	abstract byte	BookReadingActionByTap();
	abstract void	BookReadingActionByDoubleTap( byte aVal );
	abstract byte	BookReadingActionByDoubleTap();
	abstract void	BookReadingActionByLongTap( byte aVal );
	abstract byte	BookReadingActionByLongTap();
	abstract byte 	BacklightDuration();
	abstract void	BacklightDuration( byte aVal );
	abstract void	SlidingMenuPos( byte aVal );
	abstract byte 	SlidingMenuPos();
	/**
	 * Gesture commands per zone are stored as a two-dimensional array of
	 * ZXBookReadingOnZoneActionData, and per key as a list of ZXBookReadingOnKeyActionData.
	 */
	abstract void	BookReadingOnZoneActionData( ZXBookReadingOnZoneActionData[][] aData );
	abstract ZXBookReadingOnZoneActionData[][] BookReadingOnZoneActionData();
	abstract void	BookReadingOnKeyActionData( ArrayList<ZXBookReadingOnKeyActionData> aData );
	abstract ArrayList<ZXBookReadingOnKeyActionData> BookReadingOnKeyActionData();
	/**
	 * The lookup takes a key code, then mode, then action, the same mode-then-action order as
	 * ZXBookReadingOnZoneActionData.Cmd, and returns a command id.
	 */
	abstract byte	BookReadingOnKeyCmd( int aKeyCode, byte aMode, byte aAction );
	abstract byte	BookFingerScrollType();
	abstract void	BookFingerScrollType( byte aVal );
	abstract byte	BookPageTurningEffect();
	abstract void	BookPageTurningEffect( byte aVal );
	
	/**
	 * BookAutoScrollType holds a ZXBookAutoScrollType code, and each of the three modes keeps its
	 * own speed byte.
	 */
	abstract byte 							BookAutoScrollType();
	abstract void							BookAutoScrollType( byte aType );
	abstract byte							BookScrollingAutoScrollSpeed();
	abstract void							BookScrollingAutoScrollSpeed( byte aValue );
	abstract byte							BookTurningAutoScrollSpeed();
	abstract void							BookTurningAutoScrollSpeed( byte aValue );
	abstract byte							BookWaveAutoScrollSpeed();
	abstract void							BookWaveAutoScrollSpeed( byte aValue );
	/**
	 * Takes the boolean-flag getter and single-value setter shape used by the other ...DPI
	 * settings.
	 */
	abstract short							NewParagraphOffsetDPI( boolean aForInterface );
	abstract void							NewParagraphOffsetDPI( short aVal );
	
	abstract byte							LibraryListViewType();
	abstract void							LibraryListViewType( byte aVal );
	abstract byte							BooksAddingListViewType();
	abstract void							BooksAddingListViewType( byte aVal );
	abstract byte 							InfobarBookMeta();
	abstract void							InfobarBookMeta( byte aVal );
	abstract byte							InfobarBookMetaChanging();
	abstract void							InfobarBookMetaChanging( byte aVal );

	abstract byte 							InterfaceLanguage();
	abstract void							InterfaceLanguage( byte aVal );

	abstract byte 							ScreenOrientation();
	abstract void							ScreenOrientation( byte aVal );

	/**
	 * The last opened book is stored as an int with a plain getter and setter.
	 */
	abstract int 							LastOpenedBook();
	abstract void							LastOpenedBook( int aVal );
}
