package ru.caldenor.zxreader.ZXConfigProvider2;

import java.util.Hashtable;

import ru.caldenor.zxreader.ZXCommon.ZXBool;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

@SuppressWarnings({"unused"})
public class ZXConfigProvider2 implements ZXIConfigProvider
{
	// The value cast in each getter (Boolean, Short or Byte) must match what the item for that key
	// holds, or the cast throws ClassCastException.
	private Hashtable<Short, ZXCfgItemBase>iItems;
	private ZXLightProfile                 iCurrentLightProfile;
	// A Hashtable keyed by profile name. get returns null for an unknown name and throws on a null
	// name, so every name-taking method needs an existing profile.
	private Hashtable<String, ZXLightProfile>iProfiles;

	@Override
	public void ShowAndroidBar(boolean aVal)
	{
		// _Changed is sent only when Val(aVal) returns true. The same pattern is used by every
		// setter below.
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

	@Override
	public void UseColorBrightness(boolean aVal)
	{
		if(iItems.get(ZXCfgKey.UseColorBrightness).Val(aVal))
		{
			_Changed(ZXCfgKey.UseColorBrightness);
			// Re-clamp after notifying, because turning pseudo brightness off turns stored
			// negative levels into values below minSafe.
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

	@Override
	public int DpiUnitsToPixels(int aDpiUnits)
	{
		short div = ((Short)iItems.get(ZXCfgKey.DpiUnitDivide).Val()).shortValue();
		
		// Float ratio times units, truncated toward zero. For example, DPI 240 and div 160 give
		// 1.5 * 7 = 10.5, returned as 10.
		return (int)(((float)ZXApp.System().DPI() / (float)div) * aDpiUnits);
	}

	@Override
	public int PixelsToDpiUnits(int aPixels)
	{
		short div = ((Short)iItems.get(ZXCfgKey.DpiUnitDivide).Val()).shortValue();
		
		// Also truncates, so a round trip can lose value. 10 px at DPI 240 and div 160 gives 6.67,
		// returned as 6; 6 units map back to 9 px.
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

	@Override
	public short InterfaceFontSizeDPI(boolean asPixels)
	{
		Short ret = (Short)iItems.get(ZXCfgKey.InterfaceFontSize).Val();
		// The pixel result is narrowed back to short, so a conversion above 32767 wraps around.
		return (short)(asPixels ? DpiUnitsToPixels(ret.shortValue()) : (int)ret.shortValue());
	}

	@Override
	public void InterfaceFontSizeDPI(short aVal)
	{
		if(iItems.get(ZXCfgKey.InterfaceFontSize).Val(aVal))
			_Changed(ZXCfgKey.InterfaceFontSize);
	}

	@Override
	public short LibraryItemLeftMarginDPI(boolean asPixels)
	{
		// Reads the current light profile, not iItems, so the value follows whichever profile is
		// active.
		Short ret = (Short)iCurrentLightProfile.Items.get(ZXCfgKey.LibraryItemLeftMargin).Val();
		return (short)(asPixels ? DpiUnitsToPixels(ret.shortValue()) : (int)ret.shortValue());
	}

	@Override
	public short LibraryItemLeftMarginDPI(String aLightProfileName)
	{
		// The named-profile getter returns raw DPI units with no pixel conversion.
		return ((Short)iProfiles.get(aLightProfileName).Items.get(ZXCfgKey.LibraryItemLeftMargin).Val()).shortValue();
	}

	@Override
	public void LibraryItemLeftMarginDPI(String aLightProfileName, short aVal)
	{
		// _Changed receives only the key, not the profile name, so listeners cannot tell which
		// profile was edited.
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

	@Override
	public short PagesBindingWidthDPI(boolean asPixels)
	{
		// Same conversion as the other margins. The short is widened to int first, and the result
		// is narrowed back to short.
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
		// Per-profile byte value, read from the active profile.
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
		// A global setting from iItems, unlike the book and library margins, which are per
		// profile.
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

	@Override
	public void MinSafeBrightness(byte aVal)
	{
		if(iItems.get(ZXCfgKey.MinSafeBrightness).Val(aVal))
		{
			_Changed(ZXCfgKey.MinSafeBrightness);
			// Raising the minimum can leave stored profile levels below it, so all profiles are
			// re-clamped.
			_CheckBrightness();
		}
	}
	
	// Clamps the brightness of every light profile to the currently allowed range
	private void _CheckBrightness()
	{
		// Brightness(p, hov) is called with hov set to true, and whatever hov holds afterwards is
		// passed back unchanged to the write below, so only the level itself is adjusted here.
		byte minSafe = MinSafeBrightness();
		boolean allowPseudo = UseColorBrightness();
		
		// Iterates over every profile, not just the current one, so that inactive profiles also
		// respect the new limits.
		for(String p : LightProfileNames())
		{
			ZXBool hov = new ZXBool(true);
			int v = Brightness(p, hov);
			// With pseudo brightness off, a negative level falls to the minSafe branch. For
			// example, with minSafe 10: -40 becomes -25 if allowPseudo is set, else 10; 5 becomes
			// 10; 30 stays 30.
			if(allowPseudo && v < 0)
			{ // negative values are pseudo brightness, limited to -25
				v = Math.max(v, -25);
			}
			else if(v < minSafe)
			{
				v = minSafe;
			}
			// Every profile is written back, even when v did not change.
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

}
