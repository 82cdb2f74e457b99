/*
 * Holds reader settings in three tables: general items by short key, light profiles by name, and
 * style sets by name. The current profile and current style are cached in fields. Switching the
 * profile refreshes the profile cache and, if that profile names a style, also switches the
 * current style. Rendering getters read the cached style and fall back to base style 0, while the
 * named-style overloads read or write one slot directly. Setters call _Changed only when the
 * item's Val setter returns true, and the profile setters wrap their work in
 * DelayChangeNotification(true) and a finally-guarded SendDelayedChangeNotification(true).
 */
package CaldeNor.ZXReader.ZXConfigProvider2;

import CaldeNor.ZXReader.ZXCommon.ZXBool;
import CaldeNor.ZXReader.ZXInterfaces.ZXIConfigProvider;
import java.util.ArrayList;
import java.util.Hashtable;

public class ZXConfigProvider2 implements ZXIConfigProvider {
    /**
     * Same object as the iProfiles entry for the current profile name, so edits made through
     * iProfiles show here too; it becomes null if the name has no entry.
     */
    private ZXLightProfile iCurrentLightProfile;

    /**
     * Style set read by every getter that takes only a byte or byte[] style; it is refreshed from
     * iAllStyles by _SetCurrrentStyle.
     */
    private ZXStyleData iCurrentStyle;
    private Hashtable<String, ZXLightProfile> iProfiles;

    /**
     * Each ZXStyleData maps a byte style number through Items to a table whose Items maps a
     * ZXCfgKey short to a value item.
     */
    private Hashtable<String, ZXStyleData> iAllStyles;
    /**
     * General settings keyed by ZXCfgKey constants; the string getters below cast these values to
     * String.
     */
    private Hashtable<Short, ZXCfgItemBase> iItems;

    /**
     * Looks up the current style name in iAllStyles; if the name is not a key, iCurrentStyle
     * becomes null.
     */
    private void _SetCurrrentStyle() {
        String cur = CurrentStyleName();
        iCurrentStyle = iAllStyles.get(cur);
    }

    private void _SetCurrrentProfile() {
        String cur = CurrentLightProfileName();
        iCurrentLightProfile = iProfiles.get(cur);
        // Если для нового профиля задан стиль, переключаемся на него:
        String style = LightProfileStyleName(cur);
        // A null or empty style name in the profile leaves the current style as it is.
        if (style != null && style.length() != 0)
            CurrentStyleName(style);
    }

    @Override
    public String CurrentLightProfileName() {
        // The cast value is copied into a new String, so callers never get the stored instance; a
        // null value here throws NullPointerException.
        return new String((String) iItems.get(ZXCfgKey.CurrentLightProfileName).Val());
    }

    @Override
    public void CurrentLightProfileName(String aVal) {
        // A name missing from LightProfileNames() is silently ignored: nothing is stored and no
        // change is reported.
        if (LightProfileNames().contains(aVal)) {
            try {
                // Delay is turned on before the change, so the _Changed calls from this switch and
                // from any style switch it triggers are all held until the finally block.
                DelayChangeNotification(true);
                if (iItems.get(ZXCfgKey.CurrentLightProfileName).Val(aVal)) {
                    // The cache is refreshed before _Changed, so any code reached from _Changed
                    // reads the new profile.
                    _SetCurrrentProfile();
                    _Changed(ZXCfgKey.CurrentLightProfileName);
                }
            } finally {
                // Running this in finally matches every DelayChangeNotification(true), even if a
                // step above throws.
                SendDelayedChangeNotification(true);
            }
        }
    }

    @Override
    public String FileNameExportCfg() {
        return new String((String) iItems.get(ZXCfgKey.FilenameExportCfg).Val());
    }

    @Override
    public void FileNameExportCfg(String aVal) {
        // Only a true result from the item's Val setter reports the change; the same pattern holds
        // for every setter below.
        if (iItems.get(ZXCfgKey.FilenameExportCfg).Val(aVal)) {
            _Changed(ZXCfgKey.FilenameExportCfg);
        }
    }

    @Override
    public String FileNameImportCfg() {
        return new String((String) iItems.get(ZXCfgKey.FilenameImportCfg).Val());
    }

    @Override
    public void FileNameImportCfg(String aVal) {
        if (iItems.get(ZXCfgKey.FilenameImportCfg).Val(aVal)) {
            _Changed(ZXCfgKey.FilenameImportCfg);
        }
    }

    @Override
    public String InterfaceFontName() {
        return new String((String) iItems.get(ZXCfgKey.InterfaceFontName).Val());
    }

    @Override
    public void InterfaceFontName(String aVal) {
        if (iItems.get(ZXCfgKey.InterfaceFontName).Val(aVal)) {
            _Changed(ZXCfgKey.InterfaceFontName);
        }
    }

    // Walks the given styles and then the base style (0); returns the first own value found.
    private Object _StyleVal(ZXStyleData aSD, byte[] aStyles, Short aKey) {
        // A null array counts as empty, so only base style 0 is checked.
        int cnt = aStyles == null ? 0 : aStyles.length;
        // The loop makes cnt+1 passes, and the extra pass uses style 0: for {3,5} it checks 3,
        // then 5, then 0.
        for (int i = 0; i <= cnt; i++) {
            byte style = i < cnt ? aStyles[i] : 0;
            ZXCfgHOVItemBase val = (ZXCfgHOVItemBase) aSD.Items.get(style).Items.get(aKey);
            if (val.HasOwnVal()) {
                return val.Val();
            }
        }
        // Reached when no style in the chain has its own value; callers that unbox the result to a
        // primitive would then throw NullPointerException.
        return null;
    }

    /**
     * Reads one style slot with no fallback and returns its Val() whether it is own or inherited;
     * aOutHasOwnVal is an optional out flag that may be null.
     */
    private Object _StyleVal(ZXStyleData aSD, byte aStyle, ZXBool aOutHasOwnVal, Short aKey) {
        ZXCfgHOVItemBase val = (ZXCfgHOVItemBase) aSD.Items.get(aStyle).Items.get(aKey);
        if (aOutHasOwnVal != null)
            aOutHasOwnVal.Val = val.HasOwnVal();
        return val.Val();
    }

    /**
     * Stores both the value and its own-value flag in one slot, then reports the change under the
     * setting's key.
     */
    private void _StyleVal(ZXStyleData aSD, byte aStyle, Object aVal, boolean aHasOwnVal, Short aKey) {
        ZXCfgHOVItemBase val = (ZXCfgHOVItemBase) aSD.Items.get(aStyle).Items.get(aKey);
        if (val.Val(aVal, aHasOwnVal)) {
            _Changed(aKey);
        }
    }

    @Override
    public byte StyleAlignment(byte aStyle) {
        // Wrapping the single style in an array lets the lookup fall back to base style 0.
        return (Byte) _StyleVal(iCurrentStyle, new byte[]{aStyle}, ZXCfgKey.StyleAlignment);
    }

    @Override
    public byte StyleAlignment(String aStyleName, byte aStyle, ZXBool aOutHasOwnVal) {
        return (Byte) _StyleVal(iAllStyles.get(aStyleName), aStyle, aOutHasOwnVal, ZXCfgKey.StyleAlignment);
    }

    @Override
    public void StyleAlignment(String aStyleName, byte aStyle, byte aVal, boolean aHasOwnVal) {
        _StyleVal(iAllStyles.get(aStyleName), aStyle, aVal, aHasOwnVal, ZXCfgKey.StyleAlignment);
    }

    @Override
    public boolean StyleHyphen(byte aStyle) {
        return (Boolean) _StyleVal(iCurrentStyle, new byte[]{aStyle}, ZXCfgKey.StyleHyphen);
    }

    @Override
    public boolean StyleHyphen(String aStyleName, byte aStyle, ZXBool aOutHasOwnVal) {
        return (Boolean) _StyleVal(iAllStyles.get(aStyleName), aStyle, aOutHasOwnVal, ZXCfgKey.StyleHyphen);
    }

    @Override
    public void StyleHyphen(String aStyleName, byte aStyle, boolean aVal, boolean aHasOwnVal) {
        _StyleVal(iAllStyles.get(aStyleName), aStyle, aVal, aHasOwnVal, ZXCfgKey.StyleHyphen);
    }

    @Override
    public boolean StyleBold(byte[] aStyles) {
        return (Boolean) _StyleVal(iCurrentStyle, aStyles, ZXCfgKey.StyleBold);
    }

    @Override
    public boolean StyleBold(String aStyleName, byte aStyle, ZXBool aOutHasOwnVal) {
        return (Boolean) _StyleVal(iAllStyles.get(aStyleName), aStyle, aOutHasOwnVal, ZXCfgKey.StyleBold);
    }

    @Override
    public void StyleBold(String aStyleName, byte aStyle, boolean aVal, boolean aHasOwnVal) {
        _StyleVal(iAllStyles.get(aStyleName), aStyle, aVal, aHasOwnVal, ZXCfgKey.StyleBold);
    }

    @Override
    public boolean StyleItalic(byte[] aStyles) {
        return (Boolean) _StyleVal(iCurrentStyle, aStyles, ZXCfgKey.StyleItalic);
    }

    @Override
    public boolean StyleItalic(String aStyleName, byte aStyle, ZXBool aOutHasOwnVal) {
        return (Boolean) _StyleVal(iAllStyles.get(aStyleName), aStyle, aOutHasOwnVal, ZXCfgKey.StyleItalic);
    }

    @Override
    public void StyleItalic(String aStyleName, byte aStyle, boolean aVal, boolean aHasOwnVal) {
        _StyleVal(iAllStyles.get(aStyleName), aStyle, aVal, aHasOwnVal, ZXCfgKey.StyleItalic);
    }

    @Override
    public boolean StyleUnderline(byte[] aStyles) {
        return (Boolean) _StyleVal(iCurrentStyle, aStyles, ZXCfgKey.StyleUnderline);
    }

    @Override
    public boolean StyleUnderline(String aStyleName, byte aStyle, ZXBool aOutHasOwnVal) {
        return (Boolean) _StyleVal(iAllStyles.get(aStyleName), aStyle, aOutHasOwnVal, ZXCfgKey.StyleUnderline);
    }

    @Override
    public void StyleUnderline(String aStyleName, byte aStyle, boolean aVal, boolean aHasOwnVal) {
        _StyleVal(iAllStyles.get(aStyleName), aStyle, aVal, aHasOwnVal, ZXCfgKey.StyleUnderline);
    }

    @Override
    public boolean StyleSup(byte[] aStyles) {
        return (Boolean) _StyleVal(iCurrentStyle, aStyles, ZXCfgKey.StyleSup);
    }

    @Override
    public boolean StyleSup(String aStyleName, byte aStyle, ZXBool aOutHasOwnVal) {
        return (Boolean) _StyleVal(iAllStyles.get(aStyleName), aStyle, aOutHasOwnVal, ZXCfgKey.StyleSup);
    }

    @Override
    public void StyleSup(String aStyleName, byte aStyle, boolean aVal, boolean aHasOwnVal) {
        _StyleVal(iAllStyles.get(aStyleName), aStyle, aVal, aHasOwnVal, ZXCfgKey.StyleSup);
    }

    @Override
    public boolean StyleShadow(byte[] aStyles) {
        return (Boolean) _StyleVal(iCurrentStyle, aStyles, ZXCfgKey.StyleShadow);
    }

    @Override
    public boolean StyleShadow(String aStyleName, byte aStyle, ZXBool aOutHasOwnVal) {
        return (Boolean) _StyleVal(iAllStyles.get(aStyleName), aStyle, aOutHasOwnVal, ZXCfgKey.StyleShadow);
    }

    @Override
    public void StyleShadow(String aStyleName, byte aStyle, boolean aVal, boolean aHasOwnVal) {
        _StyleVal(iAllStyles.get(aStyleName), aStyle, aVal, aHasOwnVal, ZXCfgKey.StyleShadow);
    }

    // Collects own font sizes up the style chain; the outermost one is absolute,
    // the ones before it are percentages applied to it in turn.
    @Override
    public short StyleFontSizeDPI(byte[] aStyles) {
        ArrayList<Short> vals = new ArrayList<Short>();
        // With a null array, only style 0 is read.
        int cnt = aStyles == null ? 0 : aStyles.length;
        for (int i = 0; i <= cnt; i++) {
            byte b = i < cnt ? aStyles[i] : 0;

            ZXCfgHOVShortItem val = (ZXCfgHOVShortItem) iCurrentStyle.Items.get(b).Items
                    .get(ZXCfgKey.StyleFontSize);
            if (val.HasOwnVal()) {
                vals.add(val.Val());
            }
            // Style 10 ends the chain just as style 0 does, so later entries are skipped, and so
            // is the base style when 10 comes first.
            if (b == 0 || b == 10)
                break;
        }
        cnt = vals.size();
        // The last collected value is the outermost absolute size; if no style has its own size,
        // vals is empty and get(-1) throws IndexOutOfBoundsException.
        short ret = vals.get(cnt - 1);
        for (int i = cnt - 2; i >= 0; i--) {
            // Example: for {4,2}, if style 4 has its own 120, style 2 has none and style 0 has its
            // own 200, then vals is [120,200] and ret becomes 120*200/100 = 240; the float result
            // is truncated to short.
            ret = (short) (vals.get(i) * ret / 100.0f);
        }
        return ret;
    }

    @Override
    public short StyleFontSizeDPIOrPercent(String aStyleName, byte aStyle, ZXBool aOutHasOwnVal) {
        // Returns the slot's raw stored number, which can be a percentage rather than an absolute
        // size.
        return (Short) _StyleVal(iAllStyles.get(aStyleName), aStyle, aOutHasOwnVal, ZXCfgKey.StyleFontSize);
    }

    @Override
    public void StyleFontSizeDPIOrPercent(String aStyleName, byte aStyle, short aVal, boolean aHasOwnVal) {
        _StyleVal(iAllStyles.get(aStyleName), aStyle, aVal, aHasOwnVal, ZXCfgKey.StyleFontSize);
    }

    @Override
    public String StyleFontName(byte[] aStyles) {
        return (String) _StyleVal(iCurrentStyle, aStyles, ZXCfgKey.StyleFontName);
    }

    @Override
    public String StyleFontName(String aStyleName, byte aStyle, ZXBool aOutHasOwnVal) {
        return (String) _StyleVal(iAllStyles.get(aStyleName), aStyle, aOutHasOwnVal, ZXCfgKey.StyleFontName);
    }

    @Override
    public void StyleFontName(String aStyleName, byte aStyle, String aVal, boolean aHasOwnVal) {
        _StyleVal(iAllStyles.get(aStyleName), aStyle, aVal, aHasOwnVal, ZXCfgKey.StyleFontName);
    }

    @Override
    public int StyleFontWidth(byte[] aStyles) {
        return (Integer) _StyleVal(iCurrentStyle, aStyles, ZXCfgKey.StyleFontWidth);
    }

    @Override
    public int StyleFontWidth(String aStyleName, byte aStyle, ZXBool aOutHasOwnVal) {
        return (Integer) _StyleVal(iAllStyles.get(aStyleName), aStyle, aOutHasOwnVal, ZXCfgKey.StyleFontWidth);
    }

    @Override
    public void StyleFontWidth(String aStyleName, byte aStyle, int aVal, boolean aHasOwnVal) {
        _StyleVal(iAllStyles.get(aStyleName), aStyle, aVal, aHasOwnVal, ZXCfgKey.StyleFontWidth);
    }

    @Override
    public int StyleSpaceWidth(byte[] aStyles) {
        return (Integer) _StyleVal(iCurrentStyle, aStyles, ZXCfgKey.StyleSpaceWidth);
    }

    @Override
    public int StyleSpaceWidth(String aStyleName, byte aStyle, ZXBool aOutHasOwnVal) {
        return (Integer) _StyleVal(iAllStyles.get(aStyleName), aStyle, aOutHasOwnVal, ZXCfgKey.StyleSpaceWidth);
    }

    @Override
    public void StyleSpaceWidth(String aStyleName, byte aStyle, int aVal, boolean aHasOwnVal) {
        _StyleVal(iAllStyles.get(aStyleName), aStyle, aVal, aHasOwnVal, ZXCfgKey.StyleSpaceWidth);
    }

    @Override
    public int StyleFontExtraWeight(byte[] aStyles) {
        return (Integer) _StyleVal(iCurrentStyle, aStyles, ZXCfgKey.StyleFontExtraWeight);
    }

    @Override
    public int StyleFontExtraWeight(String aStyleName, byte aStyle, ZXBool aOutHasOwnVal) {
        return (Integer) _StyleVal(iAllStyles.get(aStyleName), aStyle, aOutHasOwnVal, ZXCfgKey.StyleFontExtraWeight);
    }

    @Override
    public void StyleFontExtraWeight(String aStyleName, byte aStyle, int aVal, boolean aHasOwnVal) {
        _StyleVal(iAllStyles.get(aStyleName), aStyle, aVal, aHasOwnVal, ZXCfgKey.StyleFontExtraWeight);
    }

    @Override
    public int StyleParagraphBetweenLinesIntervalDPI(byte aStyle, boolean asPixels) {
        int ret = (Integer) _StyleVal(iCurrentStyle, new byte[]{aStyle},
                                      ZXCfgKey.StyleParagraphBetweenLinesInterval);
        // The interval is returned in DPI units unless asPixels asks for DpiUnitsToPixels
        // conversion.
        return asPixels ? DpiUnitsToPixels(ret) : ret;
    }

    @Override
    public int StyleParagraphBetweenLinesIntervalDPI(String aStyleName, byte aStyle, ZXBool aOutHasOwnVal) {
        return (Integer) _StyleVal(iAllStyles.get(aStyleName), aStyle, aOutHasOwnVal,
                ZXCfgKey.StyleParagraphBetweenLinesInterval);
    }

    @Override
    public void StyleParagraphBetweenLinesIntervalDPI(String aStyleName, byte aStyle, int aVal, boolean aHasOwnVal) {
        _StyleVal(iAllStyles.get(aStyleName), aStyle, aVal, aHasOwnVal, ZXCfgKey.StyleParagraphBetweenLinesInterval);
    }

    @Override
    public short StyleParagraphLeftOffsetDPI(byte aStyle, boolean aAsPixels) {
        // Offsets are read from the single current-style slot, with no fallback to style 0.
        int i = _StyleParagraphOffset(aStyle, ZXCfgKey.StyleParagraphLeftOffset);
        // The int result, possibly converted to pixels, is narrowed to short.
        return (short) (aAsPixels ? DpiUnitsToPixels(i) : i);
    }

    @Override
    public short StyleParagraphLeftOffsetDPI(String aStyleName, byte aStyle) {
        return _StyleParagraphOffset(aStyleName, aStyle, ZXCfgKey.StyleParagraphLeftOffset);
    }

    @Override
    public void StyleParagraphLeftOffsetDPI(String aStyleName, byte aStyle, short aVal) {
        _StyleParagraphOffset(aStyleName, aStyle, aVal, ZXCfgKey.StyleParagraphLeftOffset);
    }

    @Override
    public short StyleParagraphRightOffsetDPI(byte aStyle, boolean aAsPixels) {
        int i = _StyleParagraphOffset(aStyle, ZXCfgKey.StyleParagraphRightOffset);
        return (short) (aAsPixels ? DpiUnitsToPixels(i) : i);
    }

    @Override
    public short StyleParagraphRightOffsetDPI(String aStyleName, byte aStyle) {
        return _StyleParagraphOffset(aStyleName, aStyle, ZXCfgKey.StyleParagraphRightOffset);
    }

    @Override
    public void StyleParagraphRightOffsetDPI(String aStyleName, byte aStyle, short aVal) {
        _StyleParagraphOffset(aStyleName, aStyle, aVal, ZXCfgKey.StyleParagraphRightOffset);
    }

    @Override
    public short StyleParagraphTopOffsetDPI(byte aStyle, boolean aAsPixels) {
        int i = _StyleParagraphOffset(aStyle, ZXCfgKey.StyleParagraphTopOffset);
        return (short) (aAsPixels ? DpiUnitsToPixels(i) : i);
    }

    @Override
    public short StyleParagraphTopOffsetDPI(String aStyleName, byte aStyle) {
        return _StyleParagraphOffset(aStyleName, aStyle, ZXCfgKey.StyleParagraphTopOffset);
    }

    @Override
    public void StyleParagraphTopOffsetDPI(String aStyleName, byte aStyle, short aVal) {
        _StyleParagraphOffset(aStyleName, aStyle, aVal, ZXCfgKey.StyleParagraphTopOffset);
    }

    @Override
    public short StyleParagraphBottomOffsetDPI(byte aStyle, boolean aAsPixels) {
        int i = _StyleParagraphOffset(aStyle, ZXCfgKey.StyleParagraphBottomOffset);
        return (short) (aAsPixels ? DpiUnitsToPixels(i) : i);
    }

    @Override
    public short StyleParagraphBottomOffsetDPI(String aStyleName, byte aStyle) {
        return _StyleParagraphOffset(aStyleName, aStyle, ZXCfgKey.StyleParagraphBottomOffset);
    }

    @Override
    public void StyleParagraphBottomOffsetDPI(String aStyleName, byte aStyle, short aVal) {
        _StyleParagraphOffset(aStyleName, aStyle, aVal, ZXCfgKey.StyleParagraphBottomOffset);
    }

    /**
     * Reads through the general item's Val(), not the own-value item, so whether the value is own
     * or inherited is never checked.
     */
    private short _StyleParagraphOffset(byte aStyle, Short aCfgKey) {
        return (Short) iCurrentStyle.Items.get(aStyle).Items.get(aCfgKey).Val();
    }

    private short _StyleParagraphOffset(String aStyleName, byte aStyle, Short aCfgKey) {
        return (Short) iAllStyles.get(aStyleName).Items.get(aStyle).Items.get(aCfgKey).Val();
    }

    /**
     * The short is boxed for the one-argument Val setter, which leaves the own-value flag
     * untouched.
     */
    private void _StyleParagraphOffset(String aStyleName, byte aStyle, short aVal, Short aCfgKey) {
        if (iAllStyles.get(aStyleName).Items.get(aStyle).Items.get(aCfgKey)
                .Val(Short.valueOf(aVal))) {
            _Changed(aCfgKey);
        }
    }

    @Override
    public int BookBackgroundColor() {
        // Reads from the cached current profile rather than looking it up by name.
        return (Integer) iCurrentLightProfile.Items.get(ZXCfgKey.LightProfileBackgroundColor)
                .Val();
    }

    @Override
    public int BookBackgroundColor(String aLightProfileName) {
        return (Integer) iProfiles.get(aLightProfileName).Items
                .get(ZXCfgKey.LightProfileBackgroundColor).Val();
    }

    @Override
    public void BookBackgroundColor(String aLightProfileName, int aVal) {
        // The change is reported under the same key whichever profile was edited; no cache refresh
        // is needed because iCurrentLightProfile is the same object as its iProfiles entry.
        if (iProfiles.get(aLightProfileName).Items
                .get(ZXCfgKey.LightProfileBackgroundColor).Val(Integer.valueOf(aVal))) {
            _Changed(ZXCfgKey.LightProfileBackgroundColor);
        }
    }

    @Override
    public String LightProfileStyleName() {
        return (String) iCurrentLightProfile.Items.get(ZXCfgKey.LightProfileStyleName).Val();
    }

    @Override
    public String LightProfileStyleName(String aLightProfileName) {
        return (String) iProfiles.get(aLightProfileName).Items.get(ZXCfgKey.LightProfileStyleName)
                .Val();
    }

    @Override
    public void LightProfileStyleName(String aLightProfileName, String aVal) {
        try {
            DelayChangeNotification(true);
            // Null becomes an empty string so _SetCurrrentProfile treats it as no style.
            if (aVal == null)
                aVal = "";
            if (iProfiles.get(aLightProfileName).Items
                    .get(ZXCfgKey.LightProfileStyleName).Val(aVal)) {
                _Changed(ZXCfgKey.LightProfileStyleName);
                // Runs even when the edited profile is not the current one, so it re-applies the
                // current profile's style name; here _Changed comes before the refresh, unlike in
                // CurrentLightProfileName.
                _SetCurrrentProfile();
            }
        } finally {
            SendDelayedChangeNotification(true);
        }
    }

}
