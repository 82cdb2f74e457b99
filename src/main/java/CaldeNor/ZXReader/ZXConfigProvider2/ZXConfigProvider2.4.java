/*
 * Keeps the reader's settings in memory and saves them as three binary files in the config folder,
 * while working out the app's folders from a stored parent path. Plain settings live in iItems
 * keyed by short ids, styles in iAllStyles and light profiles in iProfiles; typed getters read an
 * item's value, and setters call _Changed only when the item's Val setter returns true. _Save
 * writes a group only when forced, changed or its file is absent, sizing a buffer with the
 * matching Length method and filling it with the matching ToArray method, so both must agree byte
 * for byte. Folder accessors build their paths lazily from RootDir(), which resolves the parent
 * folder first, and cache them.
 */
package CaldeNor.ZXReader.ZXConfigProvider2;
import CaldeNor.ZXReader.ZXDebugs;
import CaldeNor.ZXReader.ZXFileUtils;
import CaldeNor.ZXReader.ZXInterfaces.ZXIConfigProvider;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXUtils;

import android.os.Environment;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

/**
 * Each item record written by the serializers is a 2-byte key, a 2-byte payload size and the
 * item's own bytes, so every item adds Size() + 4 bytes to its file.
 */
public class ZXConfigProvider2 implements ZXIConfigProvider
{
    // Внутренние данные
    private ZXIConfigProviderListener iListener;//--  Слушатель событий объекта    
    /**
     * Cleared by _Save only after profiles.239 has been written without an exception.
     */
    private boolean iProfilesListChanged;//--  Изменился ли список профилей
    /**
     * Cleared by _Save only after styles.239 has been written without an exception.
     */
    private boolean iStylesListChanged;//--  Изменился ли список стилей
    // Данные поставщика
    private boolean iInited = false;//--  Инициализирована ли
    /**
     * An empty string means not yet resolved; every lazily built path field below follows the same
     * rule.
     */
    private String iSDCard = "";//--  Внешняя карта памяти (Environment.getExternalStorageDirectory(), с "/")
    private String iRootDirParent = "";//--  Папка, в которой лежит корневая папка (см. RootParentToRoot()). Хранится в файле _DataFolderFilename().
    private String iGfxDir = "";//--  Папка для графики (RootDir()/Gfx)
    private String iTempDir = "";//--  Папка для хранения временных файлов (RootDir()/Temp).
    private String iConfigDir = "";//--  Папка для хранения конфигурации (RootDir()/Config2)
    private String iDownloadCacheDir = "";//--  Папка для хранения кэша закачек (RootDir()/Download.cache)
    private String iCrashDir = "";//--  Папка для хранения файлов перехвата эксепшенов (RootDir()/Crash)
    private String iDSL = "";//--  Путь к ресурсам DSL (SDCard() + "dictdata/")
    private String iDSLIndexDir = "";//--  Путь к индексам DSL (RootDir() + "DictIndex/")
    /**
     * Null until the first read; it becomes -1 when the file is missing or unreadable, and the
     * file is then not read again.
     */
    private Integer iLastOpenedBook;//--  Кеширование настройки "последняя открытая книга"
    private Hashtable<String, ZXLightProfile> iProfiles;// Profiles Name->Items
    private Hashtable<String, ZXStyleData> iAllStyles;// Styles Name->Items
    /**
     * Common settings keyed by ZXCfgKey id; serialized to common.239.
     */
    private Hashtable<Short, ZXCfgItemBase> iItems;




    /**
     * Writes common.239, styles.239 and profiles.239 in that order, each in its own try block, so
     * a failure in one group does not stop the others. A group is rewritten when aForce is set,
     * its change check is true, or its file is missing. Change flags are reset only after the
     * write returns, so a failed write leaves them set for the next attempt. Example: on a fresh
     * install common.239 does not exist, so the first save writes it even if nothing changed.
     */
    private void _Save(boolean aForce)
    {
        // Before initialization nothing is written.
        if (!iInited)
        {
            return;
        } //if
        // Resolved once for all three files; on first use ConfigDir() calls RootDir(), which may
        // create folders.
        String configDir = ConfigDir();
        // Declared outside the try blocks so each catch knows which file to delete.
        String filename = "";
        // COMMON
        try
        {
            filename = configDir + "common.239";
            if (aForce || _IsCommonChnaged() || (!ZXFileUtils.IsFileExists(filename)))
            {
                // Подготовка буфера
                int l = _CommonLength(this, null);
                // The buffer is sized exactly from _CommonLength with the same null filter.
                byte[] buf = new byte[l];
                int p = 0;
                // A null key filter writes every item in iItems.
                p = _CommonToArray(this, buf, p, null);
                // A size mismatch is only logged; the buffer is still written as is.
                if (p != l)
                {
                    ZXDebugs.LogPermanent("Config save common p!=l (%i!=%i)", p, l);
                } // if
                // Сохранение в файл
                RandomAccessFile file = ZXFileUtils.CreateFileE(filename);
                // The finally block closes the file even when write throws, and the catch below
                // then deletes it.
                try { file.write(buf); }
                finally { file.close(); }
                // Сброс флагов
                for (ZXCfgItemBase ci : iItems.values())
                {
                    // Reached only after a successful write, so changes that were not saved keep
                    // their flag.
                    if (ci.Changed())
                    {
                        ci.ResetChanged();
                    } // if
                } // for ci
            } // if
        } //try
        catch (Exception ex)
        {
            ZXDebugs.LogPermanent("%s", ZXUtils.PrepareExceptionForMessage(ex));
            ZXDebugs.ExceptionToFile(CrashDir() + "cfgSave.txt", ex);
            // Deleting the partial file makes the missing-file test true next time, which forces a
            // full rewrite; errors from the delete are ignored.
            try { ZXFileUtils.DelFileOrDirE(filename); } catch (Exception e) {}
        } // catch
        // STYLES
        try
        {
            filename = configDir + "styles.239";
            if (aForce || _IsStylesChanged() || (!ZXFileUtils.IsFileExists(filename)))
            {
                // Подготовка буфера
                int l = 0;
                // Two passes over the same map, the first summing sizes and the second writing;
                // nothing modifies the map between them.
                for (ZXStyleData sd : iAllStyles.values())
                {
                    l += _StyleLength(sd);
                } // for sd
                byte[] buf = new byte[l];
                int p = 0;
                for (ZXStyleData sd : iAllStyles.values())
                {
                    // Each style record carries its own 2-byte length, so styles are simply
                    // concatenated.
                    p = _StyleToArray(sd, buf, p);
                } // for sd
                if (p != l)
                {
                    ZXDebugs.LogPermanent("Config save styles p!=l (%i!=%i)", p, l);
                } // if
                // Сохранение в файл
                RandomAccessFile file = ZXFileUtils.CreateFileE(filename);
                try { file.write(buf); }
                finally { file.close(); }
                // Сброс флагов
                for (ZXStyleData sd : iAllStyles.values())
                {
                    // Resets the name's flag as well as every element item, covering everything
                    // _StyleToArray wrote.
                    sd.Name.ResetChanged();
                    for (ZXBookElementStyleData besd : sd.Items.values())
                    {
                        for (ZXCfgItemBase ci : besd.Items.values())
                        {
                            if (ci.Changed())
                            {
                                ci.ResetChanged();
                            } // if
                        } // for ci
                    } // for besd
                } // for sd
                iStylesListChanged = false;
            } // if
        } //try
        catch (Exception ex)
        {
            ZXDebugs.LogPermanent("%s", ZXUtils.PrepareExceptionForMessage(ex));
            ZXDebugs.ExceptionToFile(CrashDir() + "cfgSave.txt", ex);
            try { ZXFileUtils.DelFileOrDirE(filename); } catch (Exception e) {}
        } // catch
        // LIGHTPROFILES
        try
        {
            filename = configDir + "profiles.239";
            if (aForce || _IsLightProfilesChanged() || (!ZXFileUtils.IsFileExists(filename)))
            {
                // Подготовка буфера
                int l = 0;
                // Profiles are sized, then written, in two passes like styles, each record with
                // its own length prefix.
                for (ZXLightProfile pd : iProfiles.values())
                {
                    l += _ProfileLength(pd);
                } // for pd
                byte[] buf = new byte[l];
                int p = 0;
                for (ZXLightProfile pd : iProfiles.values())
                {
                    p = _ProfileToArray(pd, buf, p);
                } // for pd
                if (p != l)
                {
                    ZXDebugs.LogPermanent("Config save profiles p!=l (%i!=%i)", p, l);
                } // if
                // Сохранение в файл
                RandomAccessFile file = ZXFileUtils.CreateFileE(filename);
                try { file.write(buf); }
                finally { file.close(); }
                // Сброс флагов
                for (ZXLightProfile pd : iProfiles.values())
                {
                    for (ZXCfgItemBase ci : pd.Items.values())
                    {
                        if (ci.Changed())
                        {
                            ci.ResetChanged();
                        } // if
                    } // for ci
                } // for pd
                iProfilesListChanged = false;
            } // if
        } //try
        catch (Exception ex)
        {
            ZXDebugs.LogPermanent("%s", ZXUtils.PrepareExceptionForMessage(ex));
            ZXDebugs.ExceptionToFile(CrashDir() + "cfgSave.txt", ex);
            try { ZXFileUtils.DelFileOrDirE(filename); } catch (Exception e) {}
        } // catch
    } //_Save()

    /**
     * Returns a copy of the map's keys, narrowed to those also in aCfgKeys when it is given; null
     * keeps every key. Filter keys that are not in the map are dropped, so callers never look up a
     * missing item. Example: map keys {1,2,3} with filter {2,5} gives [2].
     */
    private static Collection<Short> _FilterKeys(Hashtable<Short, ZXCfgItemBase> aItems, Collection<Short> aCfgKeys)
    {
        // A new list, so retainAll does not remove entries from the map itself through its key
        // set.
        Collection<Short> keys = new ArrayList<Short>(aItems.keySet());
        if (aCfgKeys != null) { keys.retainAll(aCfgKeys); }
        return keys;
    } //_FilterKeys()

    /**
     * Sums Size() + 4 over the filtered items, matching the key, size and payload that
     * _CommonToArray writes for each record. Example: two items of 1 and 2 bytes need (1+4)+(2+4)
     * = 11 bytes.
     */
    private static int _CommonLength(ZXConfigProvider2 aCfg, Collection<Short> aCfgKeys)
    {
        int l = 0;
        for (Short key : _FilterKeys(aCfg.iItems, aCfgKeys))
        {
            ZXCfgItemBase ci = aCfg.iItems.get(key);
            l += ci.Size()
               + 4;
        } // for ci
        return l;
    } //_CommonLength()

    /**
     * Writes each filtered item as a key (2 bytes), a payload size (2 bytes) and the payload from
     * item.Save, and returns the offset just past the last byte. The caller must pass a buffer at
     * least as long as _CommonLength gives for the same filter.
     */
    private static int _CommonToArray(ZXConfigProvider2 aCfg, byte[] buf, int p, Collection<Short> aCfgKeys)
    {
        for (Short key : _FilterKeys(aCfg.iItems, aCfgKeys))
        {
            ZXUtils.ToByteArray(key.shortValue(), buf, p); p += 2;
            ZXCfgItemBase item = aCfg.iItems.get(key);
            // Size is narrowed to short, so the size field holds payloads up to 32767 bytes as a
            // positive value.
            ZXUtils.ToByteArray((short)item.Size(), buf, p);
            p += 2;
            // p takes the offset that Save returns, so the next record starts right after this
            // payload.
            p = item.Save(buf, p);
        } // for ci
        return p;
    } //_CommonToArray()

    /**
     * Counts the bytes _StyleToArray writes for one style: a 2-byte total-length prefix, the name,
     * 3 bytes per element style (1-byte id and 2-byte length), and Size() + 4 per item. Example: a
     * 6-byte name and one element with one 2-byte item give 2+6+3+6 = 17.
     */
    private static int _StyleLength(ZXStyleData sd)
    {
        int l = 2; // ToalLength
             l += sd.Name.Size();
        for (ZXBookElementStyleData besd : sd.Items.values())
        {
             l += 3;
            for (ZXCfgItemBase ci : besd.Items.values())
            {
                l += ci.Size()
                   + 4;
            } // for ci
        } // for besd
        return l;
    } //_StyleLength()

    /**
     * Writes one style as its total length, its name, then each element block as an id byte, a
     * block length and item records. The total leaves out its own 2 bytes, so in the 17-byte
     * example the prefix holds 15.
     */
    private static int _StyleToArray(ZXStyleData sd, byte[] buf, int p)
    {
        short sl = 0;
            sl   += sd.Name.Size();
        for (ZXBookElementStyleData besd : sd.Items.values())
        {
             // 1 byte for the element id plus 2 for the block length.
             sl++;
             sl+=2;
            for (ZXCfgItemBase ci : besd.Items.values())
            {
                sl+= ci.Size()
                   + 4;
            } // for ci
        } // for besd
        // Written before the name, so the total covers everything that follows it.
        ZXUtils.ToByteArray(sl, buf, p);
        p+=2;
        p = sd.Name.Save(buf, p);
        for (Byte style : sd.Items.keySet())
        {
            ZXBookElementStyleData besd = sd.Items.get(style);
            // The block length counts only the item records, not the id byte or the length field
            // itself.
            sl = 0;
            for (ZXCfgItemBase ci : besd.Items.values())
            {
                sl+= ci.Size()
                   + 4;
            } // for ci
            // The element style key takes a single byte in the buffer.
            buf[p++] = style;
            ZXUtils.ToByteArray(sl, buf, p);
            p+=2;
            for (Short key : besd.Items.keySet())
            {
                // Same key, size and payload layout as the common records.
                ZXUtils.ToByteArray(key.shortValue(), buf, p); p += 2;
                ZXCfgItemBase item = besd.Items.get(key);
                ZXUtils.ToByteArray((short)item.Size(), buf, p);
                p+=2;
                p = item.Save(buf, p);
            } // for key
        } // for style
        return p;
    } //_StyleToArray()

    /**
     * A 2-byte length prefix plus Size() + 4 per item. Example: items of 1 and 4 bytes give 2+5+8
     * = 15.
     */
    private static int _ProfileLength(ZXLightProfile aP)
    {
        int l = 2; // ToalLength
        for (ZXCfgItemBase ci : aP.Items.values())
        {
            l += ci.Size()
               + 4;
        } // for ci
        return l;
    } //_ProfileLength()

    /**
     * Writes a 2-byte length that leaves out its own two bytes, then each item record; in the
     * 15-byte example the prefix holds 13.
     */
    private static int _ProfileToArray(ZXLightProfile aP, byte[] buf, int p)
    {
        short sl = 0;
        for (ZXCfgItemBase ci : aP.Items.values())
        {
            sl+= ci.Size()
               + 4;
        } // for ci
        ZXUtils.ToByteArray(sl, buf, p);
        p+=2;
        for (Short key : aP.Items.keySet())
        {
            ZXUtils.ToByteArray(key.shortValue(), buf, p); p += 2;
            ZXCfgItemBase item = aP.Items.get(key);
            ZXUtils.ToByteArray((short)item.Size(), buf, p);
            p+=2;
            p = item.Save(buf, p);
        } // for key
        return p;
    } //_ProfileToArray()


    //>ZXIConfigProvider Implementation

    @Override public void From(ZXIConfigProvider aSrc)
    {
        // The cast requires aSrc to be a ZXConfigProvider2; any other implementation throws
        // ClassCastException.
        _Copy((ZXConfigProvider2)aSrc, this);
    } //From()

    /**
     * Returns a new provider filled by _Copy from this one.
     */
    @Override public ZXIConfigProvider Clone()
    {
        ZXConfigProvider2 ret = new ZXConfigProvider2();
        _Copy(this, ret);
        return ret;
    } //Clone()

    /**
     * Replaces aDest's three maps with new maps holding each entry's Clone(), then copies the
     * cached paths, the init flag, the cached last book and the listener reference. The two
     * list-changed flags are left as they were in aDest.
     */
    private static void _Copy(ZXConfigProvider2 aSrc, ZXConfigProvider2 aDest)
    {
        aDest.iItems     = new Hashtable<Short, ZXCfgItemBase> (aSrc.iItems     .size());
        for (Short key : aSrc.iItems.keySet())
        {
            aDest.iItems.put(key, aSrc.iItems.get(key).Clone());
        } // for iItems
        aDest.iAllStyles = new Hashtable<String, ZXStyleData>(aSrc.iAllStyles.size());
        for (String key : aSrc.iAllStyles.keySet())
        {
            aDest.iAllStyles.put(key, aSrc.iAllStyles.get(key).Clone());
        } // for iAllStyles
        aDest.iProfiles = new Hashtable<String, ZXLightProfile>(aSrc.iProfiles.size());
        for (String key : aSrc.iProfiles.keySet())
        {
            aDest.iProfiles.put(key, aSrc.iProfiles.get(key).Clone());
        } // for iProfiles
        // Called only after all three cloned maps are in place on aDest.
        aDest._SetCurrrentStyle();
        aDest._SetCurrrentProfile();
        aDest.iConfigDir = aSrc.iConfigDir;
        aDest.iCrashDir = aSrc.iCrashDir;
        aDest.iDownloadCacheDir = aSrc.iDownloadCacheDir;
        aDest.iDSL = aSrc.iDSL;
        aDest.iDSLIndexDir = aSrc.iDSLIndexDir;
        aDest.iGfxDir = aSrc.iGfxDir;
        aDest.iLastOpenedBook = aSrc.iLastOpenedBook;
        // The listener object is shared, not cloned.
        aDest.iListener = aSrc.iListener;
        aDest.iRootDirParent = aSrc.iRootDirParent;
        aDest.iSDCard = aSrc.iSDCard;
        aDest.iInited = aSrc.iInited;
        aDest.iTempDir = aSrc.iTempDir;
    } //_Copy()

    @Override public void Close()
    {
        // Closing saves the settings through Save().
        Save();
    } //Close()

    @Override public String SDCard()
    {
        // Resolved once; the value ends in '/', so callers append folder names directly.
        if (iSDCard.length()==0)
        {
            iSDCard = Environment.getExternalStorageDirectory() + "/";
        } //if
        return iSDCard;
    } //SDCard()

    @Override public String RootDir()
    {
        // ret stays null when the parent is already known, and the plain derivation below then
        // applies.
        String ret = null;
        // По файлу _DataFolderFilename() определяем родительскую папку рута
        if (iRootDirParent.length()==0)
        {
            try
            {
                // The parent path is read from the app's private files folder, apart from the data
                // folder it names.
                String filename = _DataFolderFilename();
                if (ZXFileUtils.IsFileExists(filename))
                {
                    RandomAccessFile f = ZXFileUtils.OpenFileE(filename, true);
                    // The whole file content, decoded as UTF-8, becomes the path.
                    byte[] buf = new byte[(int)f.length()];
                    f.read(buf);
                    f.close();
                    iRootDirParent = new String(buf, 0, buf.length, "UTF-8");
                } // if
            } //try
            catch (Exception ex)
            {
                // Read errors are only printed, leaving the field empty so the default below
                // applies.
                ex.printStackTrace();
            } // catch
            if (iRootDirParent.length() == 0) // не получилось - папка по умолчанию
            {
                // Example: an SDCard() of /sdcard/ gives the parent /sdcard/Data/ and the root
                // /sdcard/Data/ZXReader/.
                iRootDirParent = SDCard() + "Data/";
            } // if
            // Folder creation errors are ignored; the parent and root folders are created only on
            // the first resolution.
            try { ZXFileUtils.CreateDirE(iRootDirParent);
            } catch (Exception e) {}
            ret = RootParentToRoot(iRootDirParent);
            try { ZXFileUtils.CreateDirE(ret);
            } catch (Exception e) {}
        } // if
        if (ret == null)
        {
            ret = RootParentToRoot(iRootDirParent);
        } // if
        return ret;
    } //RootDir()

    /**
     * Appends ZXReader/ to the given parent, so newDataFolder needs a trailing '/' to form a
     * nested path.
     */
    @Override public String RootParentToRoot(String newDataFolder)
    {
        return newDataFolder + "ZXReader/";
    } //RootParentToRoot()

    @Override public String RootDirParent()
    {
        // Called for its side effect of resolving iRootDirParent.
        RootDir();
        // Можно вернуть гарантированно инициализированное значение.
        // Инициализируется в RootDir()
        return iRootDirParent;
    } //RootDirParent()

    /**
     * Writes the new parent to the data folder file first and updates the field only if that
     * succeeds; exceptions reach the caller. Subfolder paths that are already cached, such as
     * ConfigDir(), keep their old values.
     */
    @Override public void RootDirParentE(String aDir) throws Exception
    {
        RandomAccessFile f = ZXFileUtils.CreateFileE(_DataFolderFilename());
        f.write(aDir.getBytes("UTF-8"));
        f.close();
        iRootDirParent = aDir;
    } //RootDirParentE()

    /**
     * Builds <files dir>/dataFolder, adding '/' only when the files path lacks one.
     */
    private String _DataFolderFilename()
    {
        String ret = ZXApp.AppCtx.getFilesDir().getAbsolutePath();
        if (!ret.endsWith("/")) { ret += "/"; }
        return ret + "dataFolder";
    } //_DataFolderFilename()

    @Override public String GfxDir()
    {
        // Cached on the first call, so a later change of root does not update it.
        if (iGfxDir.length()==0)
        {
            iGfxDir = RootDir() + "Gfx/";
        } //if
        return iGfxDir;
    } //GfxDir()

    @Override public String TempDir()
    {
        if (iTempDir.length()==0)
        {
            iTempDir = RootDir() + "Temp/";
        } //if
        return iTempDir;
    } //TempDir()

    @Override public String ConfigDir()
    {
        if (iConfigDir.length()==0)
        {
            iConfigDir = RootDir() + "Config2/";
        } //if
        return iConfigDir;
    } //ConfigDir()

    @Override public String DownloadCacheDir()
    {
        if (iDownloadCacheDir.length()==0)
        {
            iDownloadCacheDir = RootDir() + "Download.cache/";
        } //if
        return iDownloadCacheDir;
    } //DownloadCacheDir()

    @Override public String CrashDir()
    {
        if (iCrashDir.length()==0)
        {
            iCrashDir = RootDir() + "Crash/";
        } //if
        return iCrashDir;
    } //CrashDir()

    @Override public String DSL()
    {
        if (iDSL.length() == 0)
        {
            // Built from SDCard(), not RootDir(), so it does not follow the data folder setting.
            iDSL = SDCard() + "dictdata/";
        } //if
        return iDSL;
    } //DSL()

    @Override public String DSLIndexDir()
    {
        if (iDSLIndexDir.length() == 0)
        {
            iDSLIndexDir = RootDir() + "DictIndex/";
        } //if
        return iDSLIndexDir;
    } //DSLIndexDir()

    /**
     * Reads the id once from openedBook in the config folder and caches it; if the file is missing
     * or a read fails, the value is -1 and the file is not read again.
     */
    @Override public int LastOpenedBook()
    {
        if (iLastOpenedBook == null )
        {
            try
            {
                // Set before reading, so any failure leaves -1.
                iLastOpenedBook = -1;
                RandomAccessFile file = ZXFileUtils.OpenFileE(ConfigDir() + "openedBook" , true);
                if (file != null)
                {
                    try { iLastOpenedBook = file.readInt(); }
                    finally { file.close(); }
                } // if
            } // try
            catch (Exception ex)
            {
                ex.printStackTrace();
            } // catch
        } // if
        return iLastOpenedBook;
    } //LastOpenedBook()

    /**
     * Updates the cache first, then writes the int to openedBook; a write failure is printed and
     * the cache still holds aID.
     */
    @Override public void LastOpenedBook(int aID)
    {
        try
        {
            iLastOpenedBook = aID;
            RandomAccessFile file = ZXFileUtils.CreateFileE(ConfigDir() + "openedBook");
            try { file.writeInt(iLastOpenedBook); }
            finally { file.close(); }
        } // try
        catch (Exception ex) { ex.printStackTrace(); }
    } //LastOpenedBook()

    /**
     * Getters unbox Val() to the expected type; a missing key or a value of another type throws.
     */
    @Override public byte BacklightDuration()
    {
        return (Byte)iItems.get(ZXIConfigProvider.ZXCfgKey.BacklightDuration)
                           .Val();
    } //BacklightDuration()

    @Override public void BacklightDuration(byte aVal)
    {
        // _Changed runs only when Val(...) returns true for the new value.
        if (iItems.get(ZXIConfigProvider.ZXCfgKey.BacklightDuration)
                  .Val(Byte.valueOf(aVal)))
        {
            _Changed(ZXCfgKey.BacklightDuration);
        } // if
    } //BacklightDuration()

    @Override public byte TextHilight()
    {
        return (Byte)iItems.get(ZXIConfigProvider.ZXCfgKey.TextHilight)
                           .Val();
    } //TextHilight()

    @Override public void TextHilight(byte aVal)
    {
        if (iItems.get(ZXIConfigProvider.ZXCfgKey.TextHilight)
                  .Val(Byte.valueOf(aVal)))
        {
            _Changed(ZXCfgKey.TextHilight);
        } // if
    } //TextHilight()

    @Override public byte SlidingMenuPos()
    {
        return (Byte)iItems.get(ZXIConfigProvider.ZXCfgKey.SlidingMenuPos)
                           .Val();
    } //SlidingMenuPos()

    @Override public void SlidingMenuPos(byte aVal)
    {
        if (iItems.get(ZXIConfigProvider.ZXCfgKey.SlidingMenuPos)
                  .Val(Byte.valueOf(aVal)))
        {
            _Changed(ZXCfgKey.SlidingMenuPos);
        } // if
    } //SlidingMenuPos()

    @Override public short InfobarContent()
    {
        return (Short)iItems.get(ZXIConfigProvider.ZXCfgKey.InfobarContent)
                            .Val();
    } //InfobarContent()

    @Override public void InfobarContent(short aVal)
    {
        if (iItems.get(ZXIConfigProvider.ZXCfgKey.InfobarContent)
                  .Val(Short.valueOf(aVal)))
        {
            _Changed(ZXCfgKey.InfobarContent);
        } // if
    } //InfobarContent()

    @Override public short LibraryCoverWidth()
    {
        return (Short)iItems.get(ZXIConfigProvider.ZXCfgKey.LibraryCoverWidth)
                            .Val();
    } //LibraryCoverWidth()

    @Override public void LibraryCoverWidth(short aVal)
    {
        if (iItems.get(ZXIConfigProvider.ZXCfgKey.LibraryCoverWidth)
                  .Val(Short.valueOf(aVal)))
        {
            _Changed(ZXCfgKey.LibraryCoverWidth);
        } // if
    } //LibraryCoverWidth()

    @Override public byte InfobarPos()
    {
        return (Byte)iItems.get(ZXIConfigProvider.ZXCfgKey.InfobarPos)
                           .Val();
    } //InfobarPos()

    @Override public void InfobarPos(byte aVal)
    {
        if (iItems.get(ZXIConfigProvider.ZXCfgKey.InfobarPos)
                  .Val(Byte.valueOf(aVal)))
        {
            _Changed(ZXCfgKey.InfobarPos);
        } // if
    } //InfobarPos()

    /**
     * Stored in DPI units. With asPixels the value goes through DpiUnitsToPixels and is cast back
     * to byte, so results above 127 wrap to negatives; for example, 200 becomes -56.
     */
    @Override public byte InfobarProgressHeightDPI(boolean asPixels)
    {
        Byte ret = (Byte)iItems.get(ZXIConfigProvider.ZXCfgKey.InfobarProgressHeight)
                               .Val();
        return (byte)(asPixels ? DpiUnitsToPixels(ret.byteValue()) : ret.byteValue());
    } //InfobarProgressHeightDPI()

    /**
     * Takes DPI units, not pixels.
     */
    @Override public void InfobarProgressHeightDPI(byte aVal)
    {
        if (iItems.get(ZXIConfigProvider.ZXCfgKey.InfobarProgressHeight)
                  .Val(Byte.valueOf(aVal)))
        {
            _Changed(ZXCfgKey.InfobarProgressHeight);
        } // if
    } //InfobarProgressHeightDPI()

    @Override public byte BookFingerScrollType()
    {
        return (Byte)iItems.get(ZXIConfigProvider.ZXCfgKey.BookFingerScrollType)
                           .Val();
    } //BookFingerScrollType()

    @Override public void BookFingerScrollType(byte aVal)
    {
        if (iItems.get(ZXIConfigProvider.ZXCfgKey.BookFingerScrollType)
                  .Val(Byte.valueOf(aVal)))
        {
            _Changed(ZXCfgKey.BookFingerScrollType);
        } // if
    } //BookFingerScrollType()

    @Override public byte BookPageTurningEffect()
    {
        return (Byte)iItems.get(ZXIConfigProvider.ZXCfgKey.BookPageTurningEffect)
                           .Val();
    } //BookPageTurningEffect()

    @Override public void BookPageTurningEffect(byte aVal)
    {
        if (iItems.get(ZXIConfigProvider.ZXCfgKey.BookPageTurningEffect)
                  .Val(Byte.valueOf(aVal)))
        {
            _Changed(ZXCfgKey.BookPageTurningEffect);
        } // if
    } //BookPageTurningEffect()

    @Override public byte MenuType()
    {
        return (Byte)iItems.get(ZXIConfigProvider.ZXCfgKey.MenuType)
                           .Val();
    } //MenuType()

    @Override public void MenuType(byte aVal)
    {
        if (iItems.get(ZXIConfigProvider.ZXCfgKey.MenuType)
                  .Val(Byte.valueOf(aVal)))
        {
            _Changed(ZXCfgKey.MenuType);
        } // if
    } //MenuType()

    @Override public boolean LibrarySettingsMaximized()
    {
        return (Boolean)iItems.get(ZXIConfigProvider.ZXCfgKey.LibrarySettingsMaximized)
                              .Val();
    } //LibrarySettingsMaximized()

    @Override public void LibrarySettingsMaximized(boolean aVal)
    {
        if (iItems.get(ZXIConfigProvider.ZXCfgKey.LibrarySettingsMaximized)
                  .Val(Boolean.valueOf(aVal)))
        {
            _Changed(ZXCfgKey.LibrarySettingsMaximized);
        } // if
    } //LibrarySettingsMaximized()

    @Override public boolean IsTXTJoinLines()
    {
        return (Boolean)iItems.get(ZXIConfigProvider.ZXCfgKey.IsTXTJoinLines)
                              .Val();
    } //IsTXTJoinLines()

    @Override public void IsTXTJoinLines(boolean aVal)
    {
        if (iItems.get(ZXIConfigProvider.ZXCfgKey.IsTXTJoinLines)
                  .Val(Boolean.valueOf(aVal)))
        {
            _Changed(ZXCfgKey.IsTXTJoinLines);
        } // if
    } //IsTXTJoinLines()

    @Override public boolean ChapterPageBreak()
    {
        return (Boolean)iItems.get(ZXIConfigProvider.ZXCfgKey.ChapterPageBreak)
                              .Val();
    } //ChapterPageBreak()

    @Override public void ChapterPageBreak(boolean aVal)
    {
        if (iItems.get(ZXIConfigProvider.ZXCfgKey.ChapterPageBreak)
                  .Val(Boolean.valueOf(aVal)))
        {
            _Changed(ZXCfgKey.ChapterPageBreak);
        } // if
    } //ChapterPageBreak()

    @Override public boolean ShowFinished()
    {
        return (Boolean) iItems.get(ZXIConfigProvider.ZXCfgKey.ShowFinished).Val();
    } //ShowFinished()

    @Override public void ShowFinished(boolean aVal)
    {
        // Same rule as the other setters: _Changed runs only when Val returns true.
        if (iItems.get(ZXIConfigProvider.ZXCfgKey.ShowFinished).Val(Boolean.valueOf(aVal)))
        {
            _Changed(ZXIConfigProvider.ZXCfgKey.ShowFinished);
        } // if
    } //ShowFinished()

} //class ZXConfigProvider2
