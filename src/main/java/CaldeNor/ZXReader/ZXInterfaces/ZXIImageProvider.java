/*
 * Supplies bitmaps: built-in images looked up by a ZXImageID short and a ZXImageUsingType byte,
 * images by filename at a given ZXSize, and a filename-keyed store with add, get and
 * delete-by-prefix. ZXImageUsingType pairs usage codes with pixel sizes derived from screen DPI,
 * so those sizes scale with density, and ZXImageID numbers each built-in image from 0 up to Dummy.
 */
package CaldeNor.ZXReader.ZXInterfaces;

import CaldeNor.ZXReader.ZXCommon.ZXSize;
import CaldeNor.ZXReader.ZXReader2.ZXApp;

import android.graphics.Bitmap;

public interface ZXIImageProvider {
    /**
     * Usage codes for the aImageUsingType argument of Get; codes 0 to 3 also serve as indexes into
     * Sizes.
     */
    abstract class ZXImageUsingType {
        public final static byte DockablePanel = 0, ListIcon = 1, Real = 2, CmdImage = 3, Dummy = 4;

        /**
         * Sizes has four square entries derived from ZXApp.System().DPI() and is filled in when
         * this class is first initialized, so ZXApp.System() must be usable by then. DockablePanel
         * is DPI/3.5 truncated to int, so 320 DPI gives 91 by 91; ListIcon is DPI/3 and CmdImage
         * DPI/7; Real holds null, and Dummy, 4, lies past the last index.
         */
        public final static ZXSize[] Sizes = new ZXSize[] { new ZXSize((int) (ZXApp.System().DPI() / 3.5), (int) (ZXApp.System().DPI() / 3.5)), new ZXSize(ZXApp.System().DPI() / 3, ZXApp.System().DPI() / 3), null, new ZXSize(ZXApp.System().DPI() / 7, ZXApp.System().DPI() / 7) };
    }

    /**
     * Identifiers for built-in images, passed as aImageID to Get; the values are consecutive
     * shorts from 0 to 101 with no gaps or repeats, and Dummy holds the highest value.
     */
    abstract class ZXImageID {
        public final static short LastOpenedBooks = 0;
        public final static short LastAddedBooks = 1;
        public final static short Close = 2;
        public final static short Author = 3;
        public final static short Genre = 4;
        public final static short Sequence = 5;
        public final static short LibraryBookSource = 6;
        public final static short Add = 7;
        public final static short OPDS = 8;
        public final static short Update = 9;
        public final static short ToCurrentBook = 10;
        public final static short MultiSelect = 11;
        public final static short Find = 12;
        public final static short Folder = 13;
        public final static short Favorite = 14;
        public final static short AllBooks = 15;
        public final static short ReadingFinished = 16;
        public final static short ChangeListItemViewType = 17;
        public final static short Book = 18;
        public final static short Delete = 19;
        public final static short DeleteWithSource = 20;
        public final static short Cover = 21;
        public final static short Comment = 22;
        public final static short ZIP = 23;
        public final static short TXT = 24;
        public final static short FB2 = 25;
        public final static short DOCX = 26;
        public final static short EPUB = 27;
        public final static short HTML = 28;
        public final static short Library = 29;
        public final static short Settings = 30;
        public final static short CfgView = 31;
        public final static short CfgControls = 32;
        public final static short CfgSystem = 33;
        public final static short ToParent = 34;
        public final static short Contents = 35;
        public final static short Apply = 36;
        public final static short ApplyFlat = 37;
        public final static short Goto = 38;
        public final static short FastSettings = 39;
        public final static short Bookmarks = 40;
        public final static short Downloader = 41;

        /**
         * Images for download task states, numbered 42 to 46.
         */
        public final static short Downloader_State_Error = 42;
        public final static short Downloader_State_Paused = 43;
        public final static short Downloader_State_Added = 44;
        public final static short Downloader_State_Downloading = 45;
        public final static short Downloader_State_Finished = 46;

        public final static short PagingPrev = 47;
        public final static short PagingNext = 48;
        public final static short Start = 49;
        public final static short Pause = 50;

        /**
         * Command images run without gaps from 51 to 87; CmdPrevStyle and CmdNextStyle sit outside
         * this run at 97 and 98.
         */
        public final static short CmdNextPage = 51;
        public final static short CmdPrevPage = 52;
        public final static short CmdNextProfile = 53;
        public final static short CmdToggleInfobar = 54;
        public final static short CmdFondDown = 55;
        public final static short CmdFontUp = 56;
        public final static short CmdBrightnessDown = 57;
        public final static short CmdBrightnessUp = 58;
        public final static short CmdBetweenLinesIntervalDown = 59;
        public final static short CmdBetweenLinesIntervalUp = 60;
        public final static short CmdAddBookmark = 61;
        public final static short CmdBookmarks = 62;
        public final static short CmdBookmarkPrev = 63;
        public final static short CmdBookmarkNext = 64;
        public final static short CmdBackward = 65;
        public final static short CmdForward = 66;
        public final static short CmdAndroidBar = 67;
        public final static short CmdFind = 68;
        public final static short CmdSelectionMode = 69;
        public final static short CmdExit = 70;
        public final static short CmdToBackground = 71;
        public final static short CmdLibrary = 72;
        public final static short CmdContents = 73;
        public final static short CmdGoto = 74;
        public final static short CmdFastSettings = 75;
        public final static short CmdMenu = 76;
        public final static short CmdStartAutoscrolling = 77;
        public final static short CmdToggleFixCurrentOrientation = 78;
        public final static short CmdChangeCurrentOrientation = 79;
        public final static short CmdPrevProfile = 80;
        public final static short CmdPrevPages = 81;
        public final static short CmdNextPages = 82;
        public final static short CmdCitation = 83;
        public final static short CmdDownloader = 84;
        public final static short CmdSpeedUp = 85;
        public final static short CmdSpeedDown = 86;
        public final static short CmdRepeatSingle = 87;

        /**
         * Up and Down follow the command run at 88 and 89.
         */
        public final static short Up = 88;
        public final static short Down = 89;

        public final static short CloseWindow = 90;

        public final static short Citations = 91;
        public final static short Export = 92;
        public final static short Charset = 93;
        public final static short About = 94;

        public final static short ShowFinished = 95;
        public final static short HideFinished = 96;

        public final static short CmdPrevStyle = 97;
        public final static short CmdNextStyle = 98;

        public final static short Share = 99;

        public final static short ToRoot = 100;

        /**
         * Dummy, 101, is the highest ID declared.
         */
        public final static short Dummy = 101;
    }

    /**
     * Get takes an image ID and a usage code; GetByFilename takes an explicit ZXSize instead of a
     * usage code.
     */
    Bitmap Get(short aImageID, byte aImageUsingType);
    Bitmap GetByFilename(String aFilename, ZXSize aSize);

    /**
     * GetE, AddE and DelByPrefix address stored images by filename; DelByPrefix matches on a
     * filename prefix rather than an exact name.
     */
    Bitmap GetE(String aFilename);
    void AddE(Bitmap aImage, String aFilename) throws Throwable;
    void DelByPrefix(String aPrefix);
}
