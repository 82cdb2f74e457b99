/*
 * Defines the contract for supplying bitmaps to the reader UI, together with the constants callers
 * pass to it. An image is requested by a ZXImageID code plus a ZXImageUsingType code, and Sizes
 * holds a DPI-scaled pixel size per usage code. Other methods fetch, store and remove images keyed
 * by filename, or load a file at a size the caller chooses.
 */
package ru.caldenor.zxreader.ZXInterfaces;

import android.graphics.Bitmap;

import ru.caldenor.zxreader.ZXCommon.ZXSize;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

public interface ZXIImageProvider
{
	/**
	 * Usage codes are bytes that also serve as indexes into Sizes, so the order of these constants
	 * and the order of the Sizes entries must stay in step. Sizes is built once, when this class
	 * is first initialized, so ZXApp.System() must already be usable then, and a later DPI change
	 * is not picked up.
	 */
	public abstract class ZXImageUsingType
	{
		/**
		 * Sizes are computed with integer truncation. For example, at 320 DPI DockablePanel gets
		 * 320 / 3.5 = 91.4, truncated to 91 pixels square; ListIcon gets 320 / 3 = 106.
		 */
		public final static byte DockablePanel = 0;
		public final static byte ListIcon = 1;
		public final static byte Real = 2;
		/**
		 * At 320 DPI the CmdImage entry is 320 / 7 = 45 pixels square, the smallest of the fixed
		 * sizes.
		 */
		public final static byte CmdImage = 3;
		public final static byte Dummy = 4;

		// Indexed by usage type; no fixed size for Real
		public static final ZXSize[] Sizes = new ZXSize[]
		{
			new ZXSize((int) (ZXApp.System().DPI() / 3.5), (int) (ZXApp.System().DPI() / 3.5)),
			new ZXSize(ZXApp.System().DPI() / 3, ZXApp.System().DPI() / 3),
			null,
			new ZXSize(ZXApp.System().DPI()/7, ZXApp.System().DPI() / 7),
		};
	}

	/**
	 * Codes are distinct consecutive short values from 0 through 101, with Dummy holding the
	 * highest. They match the short id parameter of Get.
	 */
	public abstract class ZXImageID
	{
		public static final short LastOpenedBooks = 0;
		public static final short LastAddedBooks = 1;
		public static final short Close = 2;
		public static final short Author = 3;
		public static final short Genre = 4;
		public static final short Sequence = 5;
		public static final short LibraryBookSource = 6;
		public static final short Add = 7;
		public static final short OPDS = 8;
		public static final short Update = 9;
		public static final short ToCurrentBook = 10;
		public static final short MultiSelect = 11;
		public static final short Find = 12;
		public static final short Folder = 13;
		public static final short Favorite = 14;
		public static final short AllBooks = 15;
		public static final short ReadingFinished = 16;
		public static final short ChangeListItemViewType = 17;
		public static final short Book = 18;
		public static final short Delete = 19;
		public static final short DeleteWithSource = 20;
		public static final short Cover = 21;
		public static final short Comment = 22;
		public static final short ZIP = 23;
		public static final short TXT = 24;
		public static final short FB2 = 25;
		public static final short DOCX = 26;
		public static final short EPUB = 27;
		public static final short HTML = 28;
		public static final short Library = 29;
		public static final short Settings = 30;
		public static final short CfgView = 31;
		public static final short CfgControls = 32;
		public static final short CfgSystem = 33;
		public static final short ToParent = 34;
		public static final short Contents = 35;
		public static final short Apply = 36;
		public static final short ApplyFlat = 37;
		public static final short Goto = 38;
		public static final short FastSettings = 39;
		public static final short Bookmarks = 40;
		public static final short Downloader = 41;
		/**
		 * The five Downloader_State_ codes sit consecutively at 42 to 46, directly after
		 * Downloader at 41.
		 */
		public static final short Downloader_State_Error = 42;
		public static final short Downloader_State_Paused = 43;
		public static final short Downloader_State_Added = 44;
		public static final short Downloader_State_Downloading = 45;
		public static final short Downloader_State_Finished = 46;
		public static final short PagingPrev = 47;
		public static final short PagingNext = 48;
		public static final short Start = 49;
		public static final short Pause = 50;
		/**
		 * The Cmd-prefixed codes run without a break from 51 to 87; two more, CmdPrevStyle and
		 * CmdNextStyle, follow later at 97 and 98.
		 */
		public static final short CmdNextPage = 51;
		public static final short CmdPrevPage = 52;
		public static final short CmdNextProfile = 53;
		public static final short CmdToggleInfobar = 54;
		public static final short CmdFondDown = 55;
		public static final short CmdFontUp = 56;
		public static final short CmdBrightnessDown = 57;
		public static final short CmdBrightnessUp = 58;
		public static final short CmdBetweenLinesIntervalDown = 59;
		public static final short CmdBetweenLinesIntervalUp = 60;
		public static final short CmdAddBookmark = 61;
		public static final short CmdBookmarks = 62;
		public static final short CmdBookmarkPrev = 63;
		public static final short CmdBookmarkNext = 64;
		public static final short CmdBackward = 65;
		public static final short CmdForward = 66;
		public static final short CmdAndroidBar = 67;
		public static final short CmdFind = 68;
		public static final short CmdSelectionMode = 69;
		public static final short CmdExit = 70;
		public static final short CmdToBackground = 71;
		public static final short CmdLibrary = 72;
		public static final short CmdContents = 73;
		public static final short CmdGoto = 74;
		public static final short CmdFastSettings = 75;
		public static final short CmdMenu = 76;
		public static final short CmdStartAutoscrolling = 77;
		public static final short CmdToggleFixCurrentOrientation = 78;
		public static final short CmdChangeCurrentOrientation = 79;
		public static final short CmdPrevProfile = 80;
		public static final short CmdPrevPages = 81;
		public static final short CmdNextPages = 82;
		public static final short CmdCitation = 83;
		public static final short CmdDownloader = 84;
		public static final short CmdSpeedUp = 85;
		public static final short CmdSpeedDown = 86;
		public static final short CmdRepeatSingle = 87;
		public static final short Up = 88;
		public static final short Down = 89;
		public static final short CloseWindow = 90;
		public static final short Citations = 91;
		public static final short Export = 92;
		public static final short Charset = 93;
		public static final short About = 94;
		public static final short ShowFinished = 95;
		public static final short HideFinished = 96;
		public static final short CmdPrevStyle = 97;
		public static final short CmdNextStyle = 98;
		public static final short Share = 99;
		public static final short ToRoot = 100;
		public static final short Dummy = 101;
		
	}
	
	/**
	 * The parameters take a ZXImageID code and a ZXImageUsingType code, matching the short and
	 * byte types of those constants.
	 */
	public Bitmap Get(short id, byte usingType);
	public Bitmap GetE(String filename);
	/**
	 * GetE and AddE work on a filename key instead of an image code. AddE declares Throwable, so
	 * every caller has to catch or propagate any failure.
	 */
	public void AddE(Bitmap aBmp, String filename) throws Throwable;
	/**
	 * Takes only a leading part of a name, unlike the other filename-keyed methods, which take a
	 * full filename.
	 */
	public void DelByPrefix(String prefix);
	
	/**
	 * Unlike Get, the caller supplies the target ZXSize directly, which covers usages such as
	 * Real, whose Sizes entry is null.
	 */
	public Bitmap GetByFilename(String filename, ZXSize size);
}
