package ru.caldenor.zxreader.ZXConfigProvider2;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Hashtable;
import ru.caldenor.zxreader.ZXDebugs;
import ru.caldenor.zxreader.ZXFileUtils;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXUtils;

// # Configs.
public class ZXConfigProvider2 implements ZXIConfigProvider {
    private boolean iInited = false;

    private Hashtable<String, ZXLightProfile> iProfiles;

    private Hashtable<String, ZXStyleData> iAllStyles;

    private boolean iStylesListChanged;

    private boolean iProfilesListChanged;

    private Hashtable<Short, ZXCfgItemBase> iItems;

    @Override
    public void InitE() throws Exception {
        // Directories are created before _LoadE so the load and a later save find their folders in
        // place.
        ZXFileUtils.CreateDirE(RootDir());
        ZXFileUtils.CreateDirE(CrashDir());

        ZXFileUtils.CreateDirE(GfxDir());
        ZXFileUtils.CreateDirE(TempDir());
        // An empty .nomedia file keeps the Android media scanner from indexing the graphics
        // folder. It is created only once.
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

        // iInited is set only after loading, so a Save before this point writes nothing and cannot
        // overwrite files with defaults.
        _LoadE();
        iInited = true;
    }

    @Override
    public boolean Inited() {
        return iInited;
    }

    /**
     * Assigns each item its own value again, so that whatever Val(Object) does on assignment also
     * runs over values read from disk.
     */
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

        // This must run before the current style is picked, so profiles never keep the name of a
        // style that is gone.
        _CheckLightProfileStyle();

        {
            String curStyleName = CurrentStyleName();
            ZXStyleData sd = iAllStyles.get(curStyleName);

            if (sd == null) {
                // If the saved style name is missing, the first key the Hashtable enumerates is
                // used. This needs at least one style, or nextElement throws.
                CurrentStyleName(iAllStyles.keys().nextElement());
            }

            _SetCurrrentStyle();
        }

        {
            String curLightProfileName = CurrentLightProfileName();
            ZXLightProfile lp = iProfiles.get(curLightProfileName);

            if (lp == null) {
                // The same fallback as for styles: there must be at least one profile.
                CurrentLightProfileName(iProfiles.keys().nextElement());
            }

            _SetCurrrentProfile();
        }

        IsMenuPossible(true);
    }

    /**
     * Sets a profile's style name to "" when it names no existing style.
     */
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

    @Override
    public boolean IsConfigExists() {
        String cfgDir = ConfigDir();

        // Only the 200 and 227 file names are checked here; the 239 files are not.
        return (
                ZXFileUtils.IsFileExists(cfgDir + "common.200")
                        || ZXFileUtils.IsFileExists(cfgDir + "styles.200")
                        || ZXFileUtils.IsFileExists(cfgDir + "styles.227")
                        || ZXFileUtils.IsFileExists(cfgDir + "profiles.200")
        );
    }

    /**
     * Each file is tried in its 239 form first and then in older forms. Values from the older
     * forms are in pixels and are converted to DPI units after loading. Common must load first:
     * _PXToDPI reads DpiUnitDivide from iItems, and _Common200ToProfile copies common values into
     * profiles.
     */
    private void _LoadE() {
        String cfgDir = ConfigDir();

        if (!_LoadCommon239(cfgDir + "common.239")) {
            if (!_LoadCommon200(cfgDir + "common.200")) {
                // No config.
            } else {
                // Old common files held the page and library margins, so they are copied into
                // every existing profile before the common values are converted.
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

                _PXToDPI(iItems, keysPXToDPI, null);
            }

        }

        if (!_LoadStyles239(cfgDir + "styles.239")) {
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

                for (ZXLightProfile pData : iProfiles.values()) {
                    _PXToDPI(pData.Items, keysPXToDPI, null);
                }

            }

        }

        _CheckAll();
    }

    /**
     * Returns true whenever the file exists, even if parsing threw. In that case any profiles read
     * before the error are kept.
     */
    private boolean _LoadProfiles200(String aFilename) {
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

                // Records are read until fewer than 2 bytes remain for a length prefix.
                while (p + 2 <= length) {
                    ZXLightProfile profile = new ZXLightProfile(true);

                    // Each new profile is seeded from the common items, and values present in the
                    // file then overwrite them.
                    _Common200ToProfile(profile);

                    p = _ProfileFromArray(profile, buf, p);

                    if (first) {
                        first = false;
                        // The default profiles are cleared only once a record has been parsed, so
                        // an empty file leaves them in place.
                        iProfiles.clear();
                    }

                    // Profiles are keyed by their name item, so a later record with the same name
                    // replaces an earlier one.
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

    /**
     * Record layout: a 2-byte body length, then the name, then element styles. The next record
     * always starts at aPos + 2 + length, even if the body parses short or long.
     */
    private static int _StyleFromArray(ZXStyleData aStyle, byte[] aBuf, int aPos) {
        short styleLength = ZXUtils.ShortFromByteArray(aBuf, aPos);
        int pBody = aPos + 2;
        int pNext = pBody + styleLength;

        int pAfterName = aStyle.Name.Load(aBuf, pBody);
        aStyle.Name.ResetChanged();

        int pBodyEnd = _LoadStyleBody227(pNext, aBuf, pAfterName, aStyle.Items);

        if (pBodyEnd != pNext) {
            ZXDebugs.LogPermanent("Load styles p!=p1 (%i!=%i)", pBodyEnd, pNext);
        }

        return pNext;
    }

    /**
     * Record layout: a 2-byte length, then entries of key(2), value length(2) and value. Unknown
     * keys are skipped by their length. A Load result of -1 stops parsing, but the caller still
     * resumes at the record end.
     */
    private static int _ProfileFromArray(ZXLightProfile aProfile, byte[] aBuf, int aPos) {
        int pos = aPos;
        short profileLength = ZXUtils.ShortFromByteArray(aBuf, pos);
        pos += 2;
        int pNextProfile = pos + profileLength;

        while (pos != pNextProfile) {
            short key = ZXUtils.ShortFromByteArray(aBuf, pos);
            pos += 2;
            short valLength = ZXUtils.ShortFromByteArray(aBuf, pos);
            pos += 2;

            ZXCfgItemBase ci = aProfile.Items.get(key);

            if (ci == null) {
                pos = pos + valLength;
                continue;
            }

            pos = ci.Load(aBuf, pos);

            if (pos == -1) {
                break;
            }

            ci.ResetChanged();
        }

        if (pos != pNextProfile) {
            ZXDebugs.LogPermanent("Load profiles p!=p1 (%i!=%i)", pos, pNextProfile);
        }

        return pNextProfile;
    }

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
     * Every key in aKeysPXToDPI must be present in aItems. unit is an integer quotient: with dpi
     * 320 and div 160, unit is 2.0, and a stored 30 becomes 15. A div of 0 throws
     * ArithmeticException.
     */
    private void _PXToDPI(Hashtable<Short, ZXCfgItemBase> aItems, Short[] aKeysPXToDPI, Short[] aKeysIgnore) {
        int dpi = ZXApp.System().DPI();
        short div = (Short) iItems.get(ZXCfgKey.DpiUnitDivide).Val();
        float unit = dpi / div;

        for (Short key : aKeysPXToDPI) {
            // Keys in aKeysIgnore keep their stored value.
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

            if (val instanceof Short) {
                Short num = ((Short) val);
                newVal = new Short((short) Math.round(num.shortValue() / unit));
                short newValue = (short)(Math.round(num.shortValue() / unit));

            }

            if (val instanceof Byte) {
                Byte num = ((Byte) val);
                newVal = new Byte((byte) Math.round(num.byteValue() / unit));
                byte newValue = (byte)(Math.round(num.byteValue() / unit));

            }

            if (val instanceof Integer) {
                Integer num = ((Integer) val);
                newVal = new Integer((int) Math.round(num.intValue() / unit));
                int newValue = (int)(Math.round(num.intValue() / unit));
            }


            aItems.get(key).Val(newVal);
        }
    }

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

                // The same clear-on-first-record rule as for profiles. Styles are keyed by name,
                // and duplicates keep the last one.
                while (p + 2 <= length) {
                    ZXStyleData style = new ZXStyleData();
                    p = _StyleFromArray(style, buf, p);

                    if (first) {
                        first = false;
                        iAllStyles.clear();
                    }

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

    /**
     * Body layout: element key(1), element length(2), then entries of key(2), value length(2) and
     * value. After each element, parsing resumes at its start plus its length, whatever the item
     * reads consumed.
     */
    protected static int _LoadStyleBody227(int pAfterLast,
                                           byte[] aBuf,
                                           int aPos,
                                           Hashtable<Byte, ZXBookElementStyleData> aItems) {

        int pCur = aPos;

        while (pCur + 1 <= pAfterLast) {
            byte styleKey = aBuf[pCur++];

            // Stops if a key byte is left without a full length field after it.
            if (pCur + 2 > pAfterLast) {
                break;
            }

            short sl = ZXUtils.ShortFromByteArray(aBuf, pCur);
            pCur += 2;

            ZXBookElementStyleData style = aItems.get(styleKey);

            int pBeginStyle = pCur;
            int pNextStyle = pCur + sl;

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

            pCur = pBeginStyle + sl;
        }


        return pCur;
    }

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

                // This format has no record header, so the whole file is read as the body of one
                // style: the first one the Hashtable enumerates.
                _LoadStyleBody227(length, buf, p, iAllStyles.get(iAllStyles.keys().nextElement()).Items);
            } catch (Exception ex) {
                ZXDebugs.ExceptionToFile(CrashDir() + "cfgLoad.txt", ex);
                ZXDebugs.LogPermanent(ZXUtils.PrepareExceptionForMessage(ex));
            }

            result = true;
        }

        return result;
    }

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

    /**
     * There is no outer length. Entries are read until fewer than 2 bytes remain in the buffer.
     */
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

    private void _Common200ToProfile(ZXLightProfile aProfile) {
        // Keys that moved from the common settings into each light profile.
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

    /**
     * Returns true if the style list itself changed, or if any style name or element item changed.
     */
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

    /**
     * The three files are saved independently, so a failure in one does not stop the others. A
     * file is written when forced, when it has changed, or when it is missing. Save always writes
     * the 239 names, which the loader tries first.
     */
    private void _Save(boolean aForce) {
        if (!iInited) {
            return;
        }

        String configDir = ConfigDir();
        String filename = "";

        try {
            filename = configDir + "common.239";

            if (aForce || _IsCommonChnaged() || !ZXFileUtils.IsFileExists(filename)) {
                // The size is computed first so the buffer is exact. A mismatch with the bytes
                // actually written is only logged.
                int len = _CommonLength(this, null);
                byte[] buf = new byte[len];

                int p = 0;

                p = _CommonToArray(this, buf, p, null);

                if (p != len) {
                    ZXDebugs.LogPermanent("Config save common p!=l (%i!=%i)", p, len);
                }

                OutputStream file = ZXFileUtils.CreateOutputStreamE(filename);

                file.write(buf);
                file.close();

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
                // A partly written file is deleted so the next load falls back to the older files
                // or defaults instead of reading truncated data.
                ZXFileUtils.DelFileOrDirE(filename);
            } catch (Exception e) {
            }
        }

        try {
            filename = configDir + "styles.239";

            if (aForce || _IsStylesChanged() || !ZXFileUtils.IsFileExists(filename)) {
                int len = 0;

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

                file.write(buf);
                file.close();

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

                file.write(buf);
                file.close();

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
}
