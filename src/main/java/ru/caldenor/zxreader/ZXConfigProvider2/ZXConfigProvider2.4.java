package ru.caldenor.zxreader.ZXConfigProvider2;

import android.os.Environment;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import ru.caldenor.zxreader.ZXFileUtils;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXUtils;

/**
 * Configuration that keeps typed settings items, named styles and light profiles in tables,
 * together with lazily resolved storage paths. The paths are cached in fields where an empty
 * string means not yet computed.
 */
public class ZXConfigProvider2 implements ZXIConfigProvider {
    private Integer         iLastOpenedBook;
    private ZXIConfigProvider.ZXIConfigProviderListener iListener;
    private boolean iInited = false;
    private String iSDCard = "";
    private String iRootDirParent = "";
    private String iGfxDir = "";
    private String iTempDir = "";
    private String iConfigDir = "";
    private String iDownloadCacheDir = "";
    private String iCrashDir = "";
    private String iDSL = "";
    private String iDSLIndexDir = "";
    private Hashtable<String, ZXLightProfile> iProfiles;
    private Hashtable<String, ZXStyleData> iAllStyles;
    private Hashtable<Short, ZXCfgItemBase> iItems;

    /**
     * The keys are copied into a new list so that retainAll does not remove entries from the table
     * itself. A null filter selects every key; an empty one selects none.
     */
    private static Collection<Short> _FilterKeys(Hashtable<Short, ZXCfgItemBase> aItems, Collection<Short> aCfgKeys)
    {
        Collection<Short> keys = new ArrayList<Short>(aItems.keySet());
        if (aCfgKeys != null)
            keys.retainAll(aCfgKeys);
        return keys;
    }
    /**
     * Must stay in step with _CommonToArray. Each item costs 2 bytes of key, 2 bytes of size and
     * its payload, so an item of Size 4 takes 8 bytes.
     */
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
    /**
     * Writes key, size and payload for each selected item and returns the position just past the
     * last one. The size goes out as a short, so one item's payload must fit in two bytes.
     */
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
    /**
     * Must agree byte for byte with _StyleToArray: a two-byte length prefix, the name, and per
     * element a one-byte style id, a two-byte length and its item records.
     */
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
    private static int _StyleToArray(ZXStyleData sd, byte[] buf, int p)
    {
        // The prefix covers the name and all element blocks but not its own two bytes, so it is
        // always two less than _StyleLength. Example: name Size 5 and one element holding one item
        // of Size 1 gives 5 + 3 + (4 + 1) = 13, and _StyleLength returns 15.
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
            // Each element's length counts only its key/size/payload records, not the one-byte
            // style id and two-byte length written ahead of them.
            sl = 0;
            for (ZXCfgItemBase ci : besd.Items.values())
                sl += 2 + 2 + ci.Size();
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
    private static int _ProfileLength(ZXLightProfile aP)
    {
        int l = 2;
        for (ZXCfgItemBase ci : aP.Items.values())
            l += 2 + 2 + ci.Size();
        return l;
    }
    private static int _ProfileToArray(ZXLightProfile aP, byte[] buf, int p)
    {
        // As with styles, the two-byte prefix excludes itself. Example: items of Size 1 and 4 give
        // 5 + 8 = 13 here and 15 from _ProfileLength.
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

    @Override
    public void From(ZXIConfigProvider aSrc)
    {
        // aSrc must be a ZXConfigProvider2, otherwise the cast throws ClassCastException.
        _Copy((ZXConfigProvider2)aSrc, this);
    }
    @Override
    public ZXIConfigProvider Clone()
    {
        ZXConfigProvider2 ret = new ZXConfigProvider2();
        _Copy(this, ret);
        return ret;
    }
    /**
     * Items, styles and profiles are cloned one by one so the two providers do not share mutable
     * settings. The listener and the path strings are shared.
     */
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
        // Runs only after the new tables are in place, so it works on the cloned data rather than
        // the source's.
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
        // Closing persists the current settings.
        Save();
    }
    @Override
    public String SDCard()
    {
        // An empty string marks the path as not yet resolved, so the value is cached after the
        // first call.
        if (iSDCard.length() == 0)
            iSDCard = Environment.getExternalStorageDirectory() + "/";
        return iSDCard;
    }
    @Override
    public String RootDir()
    {
        String ret = null;
        // The parent is resolved once: first from the dataFolder file, then from the default on
        // the SD card. Once it is non-empty, later calls only build the path and create no
        // directories.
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
                    // An empty file leaves the field empty, so the default below is used.
                    iRootDirParent = new String(buf, 0, buf.length, "UTF-8");
                }
                
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            // Reached also when reading threw, because the exception is only printed.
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

            // Example: a parent of "/sdcard/Data/" gives a root of "/sdcard/Data/ZXReader/".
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
        if (ret == null)
            ret = RootParentToRoot(iRootDirParent);
        return ret;
    }
    @Override
    public String RootParentToRoot(String newDataFolder)
    {
        return newDataFolder + "ZXReader/";
    }
    @Override
    public String RootDirParent()
    {
        // Called for its side effect of filling iRootDirParent.
        RootDir();
        return iRootDirParent;
    }
    @Override
    public void RootDirParentE(String aDir) throws Exception
    {
        // The file is written first, so if writing throws the in-memory parent is left unchanged.
        // Directory paths already cached by the other getters keep their old values.
        ZXFileUtils.WriteE(_DataFolderFilename(), aDir);
        iRootDirParent = aDir;
    }
    private String _DataFolderFilename()
    {
        String ret = ZXApp.AppCtx.getFilesDir().getAbsolutePath();
        // Guarantees exactly one separator before the file name.
        if (!ret.endsWith("/"))
            ret += "/";
        return ret + "dataFolder";
    }
    @Override
    public String GfxDir()
    {
        // Cached after first use; a later change of the root parent does not refresh it.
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
    @Override
    public String DSL()
    {
        // The dictionary folder hangs off the SD card, not off RootDir.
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
    @Override
    public int LastOpenedBook()
    {
        if (iLastOpenedBook == null)
        {
            try
            {
                // Set to -1 before reading so that a missing or unreadable file leaves -1, and
                // because the field is then non-null the file is not read again.
                iLastOpenedBook = -1;
                RandomAccessFile file = ZXFileUtils.OpenFileE(ConfigDir() + "openedBook", true);
                if (file != null)
                {
                    // RandomAccessFile.readInt reads four bytes, high byte first.
                    iLastOpenedBook = file.readInt();
                    file.close();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return iLastOpenedBook;
    }
    @Override
    public void LastOpenedBook(int aID)
    {
        try
        {
            // The in-memory value changes even if writing the file fails.
            iLastOpenedBook = aID;
            OutputStream file = ZXFileUtils.CreateOutputStreamE(ConfigDir() + "openedBook");
            byte[] arr = new byte[4];
            ZXUtils.ToByteArray(iLastOpenedBook.intValue(), arr, 0);
            file.write(arr);
            file.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    @Override
    public byte BacklightDuration()
    {
        // Throws NullPointerException if the table has no entry for the key, and
        // ClassCastException if the stored value is not a Byte. The same applies to every getter
        // below.
        return ((Byte)iItems.get(ZXCfgKey.BacklightDuration).Val()).byteValue();
    }
    @Override
    public void BacklightDuration(byte aVal)
    {
        // _Changed fires only when the item's Val setter returns true; the other setters follow
        // the same pattern.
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
    @Override
    public byte InfobarProgressHeightDPI(boolean asPixels)
    {
        Byte ret = (Byte)iItems.get(ZXCfgKey.InfobarProgressHeight).Val();
        // The stored value is in DPI units. The pixel result is narrowed to a byte, so it must lie
        // between -128 and 127 to come back intact.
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
}
