package ru.caldenor.zxreader.ZXConfigProvider2;

import java.util.ArrayList;
import java.util.Hashtable;

import ru.caldenor.zxreader.ZXCommon.ZXBool;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;

/**
 * Config provider that keeps named light profiles and named style sets. The calls without a name
 * read from the current style set and current light profile. The calls with a name read or write
 * the set stored under that name in the tables. A name missing from a table gives a null lookup,
 * and the chained access then throws NullPointerException. A null name throws from Hashtable.get.
 */
public class ZXConfigProvider2 implements ZXIConfigProvider
{
	/**
	 * Light profiles by name. The current profile is also one of these values.
	 */
	private Hashtable<String, ZXLightProfile> iProfiles;
	/**
	 * Style sets by name. Each set maps a style byte to an item table, which maps a config key to
	 * an item.
	 */
	private Hashtable<String, ZXStyleData> iAllStyles;
	private ZXStyleData iCurrentStyle;
	private ZXLightProfile iCurrentLightProfile;
	
	// Returns the first own value among the given styles, falling back to style 0 last.
	private Object _StyleVal(ZXStyleData aSD, byte[] aStyles, Short aKey)
	{
		// Styles earlier in the array win over later ones. A null or empty array checks only style
		// 0. Typed callers unbox the result, so every key looked up this way needs an own value at
		// least in style 0. A null result would throw when unboxed.
		Object ret;
		int cnt = aStyles == null? 0: aStyles.length;
		// The loop runs one pass beyond the array so that style 0 is tried last.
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
	/**
	 * Returns the item's value whether or not it has its own value, with no fallback to style 0. A
	 * null aOutHasOwnVal skips reporting the flag.
	 */
	private Object _StyleVal(ZXStyleData aSD, byte aStyle, ZXBool aOutHasOwnVal, Short aKey)
	{
		ZXCfgHOVItemBase val = (ZXCfgHOVItemBase)aSD.Items.get(aStyle).Items.get(aKey);
		if(aOutHasOwnVal != null)
			aOutHasOwnVal.Val = val.HasOwnVal();
		return val.Val();
	} //_StyleVal(
	private void _StyleVal(ZXStyleData aSD, byte aStyle, Object aVal, boolean aHasOwnVal, Short aKey)
	{
		ZXCfgHOVItemBase val = (ZXCfgHOVItemBase)aSD.Items.get(aStyle).Items.get(aKey);
		// A change is reported only when the item's setter returns true.
		if(val.Val(aVal, aHasOwnVal))
			_Changed(aKey);
	} //_StyleVal(
	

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

	@Override public short StyleFontSizeDPI(byte[] aStyles)
	{
		ArrayList<Short> vals = new ArrayList<Short>();
		int cnt = aStyles == null? 0: aStyles.length;
		// Walks the given styles and then style 0, collecting every own font size in order from
		// the innermost style outward.
		for(int i = 0; i <= cnt; i++)
		{
			byte style = i < cnt? aStyles[i]: 0;
			ZXCfgHOVShortItem val = (ZXCfgHOVShortItem)iCurrentStyle.Items.get(style).Items.get(ZXIConfigProvider.ZXCfgKey.StyleFontSize);
			if(val.HasOwnVal())
				vals.add(val.Val());
			// Reaching style 0 or 10 ends the walk. Styles after them in the array are ignored,
			// and style 10 stops style 0 from being added.
			if(style == 0 || style == 10)
				break;
		}
		cnt = vals.size();
		// The outermost collected value is taken as the absolute size. At least one visited style
		// must own a font size, or this get(-1) throws.
		short ret = vals.get(cnt - 1);
		final float f100 = 100; 
		// inner styles hold percents of the outer size
		for(int i = cnt - 2; i >= 0; i--)
		{
			// Dividing by a float keeps the percent from truncating before the multiply. The cast
			// then truncates toward zero. With vals {150, 80, 20}: 20, then 80*20/100 = 16, then
			// 150*16/100 = 24.
			ret = (short)(vals.get(i) * ret / f100);
		}
		return ret;
	} //StyleFontSizeDPI(

	/**
	 * The raw stored value may be an absolute size or a percent, as used by StyleFontSizeDPI.
	 */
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

	@Override public int StyleParagraphBetweenLinesIntervalDPI(byte aStyle, boolean asPixels)
	{
		// Falls back to style 0 when aStyle has no own interval.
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

	@Override public short StyleParagraphLeftOffsetDPI(byte aStyle, boolean aAsPixels)
	{
		// Paragraph offsets read only the given style, with no own-value check and no fallback to
		// style 0.
		int i = _StyleParagraphOffset(aStyle, ZXIConfigProvider.ZXCfgKey.StyleParagraphLeftOffset);
		// The pixel value is narrowed back to short, so results beyond the short range wrap.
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

	/**
	 * Reads from the current style set. Expects a Short item to exist for aStyle and the key.
	 */
	private short _StyleParagraphOffset(byte aStyle, Short aCfgKey)
	{
		return (Short)iCurrentStyle.Items.get(aStyle).Items.get(aCfgKey).Val();
	} //_StyleParagraphOffset(

	private short _StyleParagraphOffset(String aStyleName, byte aStyle, Short aCfgKey)
	{
		return (Short)iAllStyles.get(aStyleName).Items.get(aStyle).Items.get(aCfgKey).Val();
	} //_StyleParagraphOffset(

	/**
	 * Uses the one-argument setter, so the own-value flag is left unchanged here. A change is
	 * reported only when the setter returns true.
	 */
	private void _StyleParagraphOffset(String aStyleName, byte aStyle, short aVal, Short aCfgKey)
	{
		if(iAllStyles.get(aStyleName).Items.get(aStyle).Items.get(aCfgKey).Val(Short.valueOf(aVal)))
			_Changed(aCfgKey);
	} //_StyleParagraphOffset(

	@Override public int BookBackgroundColor()
	{
		// Reads from the current light profile, not from a named one.
		return (Integer)iCurrentLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundColor).Val();
	} //BookBackgroundColor(

	@Override public int BookBackgroundColor(String aLightProfileName)
	{
		return (Integer)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundColor).Val();
	} //BookBackgroundColor(

	@Override public void BookBackgroundColor(String aLightProfileName, int aVal)
	{
		// The change is reported only when the stored color actually differs, as decided by the
		// item's setter.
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

	@Override public void LightProfileStyleName(String aLightProfileName, String aVal)
	{
		try
		{
			// Notifications are held back so that the style-name change and the profile
			// reselection go out as one batch. The finally block releases them even if the lookup
			// throws.
			DelayChangeNotification(true);
			// Null is stored as an empty string, so the item never holds null.
			if(aVal == null)
				aVal = "";
			if(iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileStyleName).Val(aVal))
			{
				_Changed(ZXIConfigProvider.ZXCfgKey.LightProfileStyleName);
				// The current profile is re-selected only when the stored style name actually
				// changed.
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
		// The single-style form wraps the byte into a one-element array and delegates to the array
		// overload.
		return StyleColor(new byte[]{ aStyle });
	} //StyleColor(

}
