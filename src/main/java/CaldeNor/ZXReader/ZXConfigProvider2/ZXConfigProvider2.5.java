/*
 * Serves the reader's settings through ZXIConfigProvider, storing each one as a ZXCfgItemBase
 * looked up by a ZXCfgKey constant. Global settings sit in iItems. Layout settings such as
 * margins, binding width and landscape page count sit in per-profile Items tables: getters with no
 * name (or only asPixels) read the current light profile, and the overloads that take a profile
 * name read or write that profile through iProfiles. Every getter calls Val() and casts the result
 * to its primitive type. Every setter passes the new value to Val(value) and calls _Changed with
 * the key only when that returns true.
 */
package CaldeNor.ZXReader.ZXConfigProvider2;

import CaldeNor.ZXReader.ZXInterfaces.ZXIConfigProvider;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import java.util.Hashtable;

public class ZXConfigProvider2 implements ZXIConfigProvider {

	/**
	 * Backs every profile getter that takes no profile name. Those getters dereference its Items
	 * table directly, so this field must be non-null before any of them runs.
	 */
	private ZXLightProfile iCurrentLightProfile;
	/**
	 * Light profiles by name. Hashtable.get returns null for an unknown name and throws on a null
	 * name, so every named overload throws NullPointerException unless the profile exists.
	 */
	private Hashtable<String, ZXLightProfile> iProfiles;
	/**
	 * Global settings keyed by the ZXCfgKey constants. A key that is absent makes get return null,
	 * so the getter or setter for it fails with NullPointerException.
	 */
	private Hashtable<Short, ZXCfgItemBase> iItems;

	//остальные настройки
	
	@Override
	public boolean ScrollableLibraryItems(){
		// The Object from Val() is cast to boolean, which unboxes a Boolean. If the item holds
		// another type, this throws ClassCastException; if it holds null, it throws
		// NullPointerException.
		return (boolean)iItems.get(ZXCfgKey.ScrollableLibraryItems).Val();
	}
	
	@Override
	public void ScrollableLibraryItems(boolean aVal){
		// Val(aVal) receives the new value, and its boolean result decides whether _Changed runs.
		// Every setter below follows this same gate.
		if(iItems.get(ZXCfgKey.ScrollableLibraryItems).Val(aVal)) _Changed(ZXCfgKey.ScrollableLibraryItems);
	}
	
	
	@Override
	public boolean ShutdownKeys(){
		return (boolean)iItems.get(ZXCfgKey.ShutdownKeys).Val();
	}
	
	@Override
	public void ShutdownKeys(boolean aVal){
		if(iItems.get(ZXCfgKey.ShutdownKeys).Val(aVal)) _Changed(ZXCfgKey.ShutdownKeys);
	}
	
	@Override
	public byte HidePaneAfterAction(){
		// Casting Object to byte unboxes a Byte, so this item must hold a Byte rather than another
		// numeric wrapper. The short getters likewise need a Short.
		return (byte)iItems.get(ZXCfgKey.HidePaneAfterAction).Val();
	}
	
	@Override
	public void HidePaneAfterAction(byte aVal){
		if(iItems.get(ZXCfgKey.HidePaneAfterAction).Val(aVal)) _Changed(ZXCfgKey.HidePaneAfterAction);
	}
	@Override
	public byte OPDSDownloadSubFolder(){
		return (byte)iItems.get(ZXCfgKey.OPDSDownloadSubFolder).Val();
	}
	
	@Override
	public void OPDSDownloadSubFolder(byte aVal){
		if(iItems.get(ZXCfgKey.OPDSDownloadSubFolder).Val(aVal)) _Changed(ZXCfgKey.OPDSDownloadSubFolder);
	}
	@Override
	public byte LibraryCurrentGrouping(){
		return (byte)iItems.get(ZXCfgKey.LibraryCurrentGrouping).Val();
	}
	
	@Override
	public void LibraryCurrentGrouping(byte aVal){
		if(iItems.get(ZXCfgKey.LibraryCurrentGrouping).Val(aVal)) _Changed(ZXCfgKey.LibraryCurrentGrouping);
	}
	@Override
	public boolean InterfaceItalic(){
		return (boolean)iItems.get(ZXCfgKey.InterfaceItalic).Val();
	}	
	@Override
	public void InterfaceItalic(boolean aVal){
		if(iItems.get(ZXCfgKey.InterfaceItalic).Val(aVal)) _Changed(ZXCfgKey.InterfaceItalic);
	}

	@Override
	public boolean InterfaceBold(){
		return (boolean)iItems.get(ZXCfgKey.InterfaceBold).Val();
	}	
	@Override
	public void InterfaceBold(boolean aBold){
		if(iItems.get(ZXCfgKey.InterfaceBold).Val(aBold)) _Changed(ZXCfgKey.InterfaceBold);
	}
	
	@Override
	public boolean FullLineAfterScroll(){
		return (boolean)iItems.get(ZXCfgKey.FullLineAfterScroll).Val();
	}
	@Override
	public void FullLineAfterScroll(boolean aVal){
		if(iItems.get(ZXCfgKey.FullLineAfterScroll).Val(aVal)) _Changed(ZXCfgKey.FullLineAfterScroll);
	}
	
	@Override
	public boolean ShowAndroidBar(){
		return (boolean)iItems.get(ZXCfgKey.ShowAndroidBar).Val();
	}
	@Override
	public void ShowAndroidBar(boolean aVal){
		if(iItems.get(ZXCfgKey.ShowAndroidBar).Val(aVal)) _Changed(ZXCfgKey.ShowAndroidBar);
	}

	@Override
	public boolean ShowInfobar(){
		return (boolean)iItems.get(ZXCfgKey.ShowInfobar).Val();
	}
	@Override
	public void ShowInfobar(boolean aVal){
		if(iItems.get(ZXCfgKey.ShowInfobar).Val(aVal)) _Changed(ZXCfgKey.ShowInfobar);
	}
	
	@Override
	public boolean Vibro(){
		return (boolean)iItems.get(ZXCfgKey.Vibro).Val();
	}
	@Override
	public void Vibro(boolean aVal){
		if(iItems.get(ZXCfgKey.Vibro).Val(aVal)) _Changed(ZXCfgKey.Vibro);
	}
	
	@Override
	public boolean InfobarProgressAsDelimiter(){
		return (boolean)iItems.get(ZXCfgKey.InfobarProgressAsDelimiter).Val();
	}
	@Override
	public void InfobarProgressAsDelimiter(boolean aVal){
		if(iItems.get(ZXCfgKey.InfobarProgressAsDelimiter).Val(aVal)) _Changed(ZXCfgKey.InfobarProgressAsDelimiter);
	}
	
	@Override
	public boolean UseColorBrightness(){
		return (boolean)iItems.get(ZXCfgKey.UseColorBrightness).Val();
	}
	@Override
	public void UseColorBrightness(boolean aVal){
		// The two follow-up calls run only when Val reports a change, with _Changed first and
		// _CheckBrightness second. An unchanged value skips both.
		if(iItems.get(ZXCfgKey.UseColorBrightness).Val(aVal)){
			_Changed(ZXCfgKey.UseColorBrightness);
			_CheckBrightness();
		}
	}
	
	@Override
	public boolean DockablePanelVisible(){
		return (boolean)iItems.get(ZXCfgKey.DockablePanelVisible).Val();
	}
	@Override
	public void DockablePanelVisible(boolean aVal){
		if(iItems.get(ZXCfgKey.DockablePanelVisible).Val(aVal)) _Changed(ZXCfgKey.DockablePanelVisible);
	}
	
	
	@Override
	public boolean DontCutImages(){
		return (boolean)iItems.get(ZXCfgKey.DontCutImages).Val();
	}
	@Override
	public void DontCutImages(boolean aVal){
		if(iItems.get(ZXCfgKey.DontCutImages).Val(aVal)) _Changed(ZXCfgKey.DontCutImages);
	}
	
	@Override
	public boolean ShowNotes(){
		return (boolean)iItems.get(ZXCfgKey.ShowNotes).Val();
	}
	@Override
	public void ShowNotes(boolean aVal){
		if(iItems.get(ZXCfgKey.ShowNotes).Val(aVal)) _Changed(ZXCfgKey.ShowNotes);
	}
	
	@Override
	public boolean TurnFullPage(){
		return (boolean)iItems.get(ZXCfgKey.TurnFullPage).Val();
	}
	@Override
	public void TurnFullPage(boolean aVal){
		if(iItems.get(ZXCfgKey.TurnFullPage).Val(aVal)) _Changed(ZXCfgKey.TurnFullPage);
	}

	//-------------------
	//dpi operations
	//-------------------
	
	@Override
	public int DpiUnitsToPixels(int aDpiUnits){
		// The divisor is read on every call, so a new DpiUnitDivide value affects every later
		// conversion, including each DPI getter asked for pixels.
		short div = (short)iItems.get(ZXCfgKey.DpiUnitDivide).Val();
		// The math is done in float, then truncated toward zero. With DPI 240 and divisor 160, 3
		// units give 240/160*3 = 4.5, returned as 4. A divisor of 0 yields float infinity instead
		// of an ArithmeticException.
		return (int)((float)ZXApp.System().DPI() / div * aDpiUnits);
	}
	
	@Override
	public int PixelsToDpiUnits(int aPixels){
		short div = (short)iItems.get(ZXCfgKey.DpiUnitDivide).Val();
		// This inverts DpiUnitsToPixels with the same truncation, so a round trip can lose a unit.
		// At DPI 240 and divisor 160, 4 pixels give 4/240*160 ≈ 2.67, returned as 2 rather than
		// the 3 units that produced them.
		return (int)((float)aPixels / ZXApp.System().DPI() * div);
	}
	
	
	@Override
	public boolean DownloaderOnlyWIFI(){
		return (boolean)iItems.get(ZXCfgKey.DownloaderOnlyWIFI).Val();
	}
	
	@Override
	public void DownloaderOnlyWIFI(boolean aVal){
		if(iItems.get(ZXCfgKey.DownloaderOnlyWIFI).Val(aVal)) _Changed(ZXCfgKey.DownloaderOnlyWIFI);
	}

	@Override
	public boolean ShowAnnotationFromMetaInBookBody(){
		return (boolean)iItems.get(ZXCfgKey.ShowAnnotationFromMetaInBookBody).Val();
	}
	
	@Override
	public void ShowAnnotationFromMetaInBookBody(boolean aVal){
		if(iItems.get(ZXCfgKey.ShowAnnotationFromMetaInBookBody).Val(aVal)) _Changed(ZXCfgKey.ShowAnnotationFromMetaInBookBody);
	}
	
	
///pager
	
	@Override
	public short SymbolsOnPage(){
		return (short)iItems.get(ZXCfgKey.SymbolsOnPage).Val();
	}
	
	@Override
	public void SymbolsOnPage(short aVal){
		// The short is boxed explicitly with Short.valueOf before being handed to Val. The other
		// short setters do the same.
		if(iItems.get(ZXCfgKey.SymbolsOnPage).Val(Short.valueOf(aVal))) _Changed(ZXCfgKey.SymbolsOnPage);
	}	
	
///viewer
	
	@Override
	public short SpeedBookPageTurningEffect(){
		// This value is stored and returned as a short with no DPI conversion.
		return (short)iItems.get(ZXCfgKey.SpeedBookPageTurningEffect).Val();
	}
	
	@Override
	public void SpeedBookPageTurningEffect(short aVal){
		if(iItems.get(ZXCfgKey.SpeedBookPageTurningEffect).Val(Short.valueOf(aVal))) _Changed(ZXCfgKey.SpeedBookPageTurningEffect);
	}
	
	@Override
	public short InterfaceFontSizeDPI(boolean asPixels){
		short ret = (short)iItems.get(ZXCfgKey.InterfaceFontSize).Val();
		// With asPixels false, the stored units come back unchanged. With asPixels true, the int
		// pixel count is narrowed to short, so any result above 32767 wraps.
		return (short)(asPixels ? DpiUnitsToPixels(ret) : ret);
	}
	
	@Override
	public void InterfaceFontSizeDPI(short aVal){
		// This setter takes DPI units, not pixels. To store a pixel size, convert it first with
		// PixelsToDpiUnits.
		if(iItems.get(ZXCfgKey.InterfaceFontSize).Val(Short.valueOf(aVal))) _Changed(ZXCfgKey.InterfaceFontSize);
	}
	
//light profile
	
	@Override
	public short LibraryItemLeftMarginDPI(boolean asPixels){
		// Works like InterfaceFontSizeDPI but reads the current light profile instead of iItems,
		// so switching profiles changes the result without any setter running.
		short ret = (short)iCurrentLightProfile.Items.get(ZXCfgKey.LibraryItemLeftMargin).Val();
		return (short)(asPixels ? DpiUnitsToPixels(ret) : ret);
	}	

	@Override
	public short LibraryItemLeftMarginDPI(String aLightProfileName){
		// The named getters return raw stored units and offer no pixel conversion. To get pixels,
		// call DpiUnitsToPixels on the result.
		return (short)iProfiles.get(aLightProfileName).Items.get(ZXCfgKey.LibraryItemLeftMargin).Val();
	}
	
	@Override
	public void LibraryItemLeftMarginDPI(String aLightProfileName, short aVal){
		// _Changed receives only the key, not the profile name. It runs the same way whether or
		// not the named profile is the current one.
		if(iProfiles.get(aLightProfileName).Items.get(ZXCfgKey.LibraryItemLeftMargin).Val(Short.valueOf(aVal))) _Changed(ZXCfgKey.LibraryItemLeftMargin);
	}
	
	@Override
	public short LibraryItemRightMarginDPI(boolean asPixels){
		// The right margin follows the left-margin pattern: it reads the current profile and
		// optionally converts with the same short narrowing.
		short ret = (short)iCurrentLightProfile.Items.get(ZXCfgKey.LibraryItemRightMargin).Val();
		return (short)(asPixels ? DpiUnitsToPixels(ret) : ret);
	}
	
	@Override
	public short LibraryItemRightMarginDPI(String aLightProfileName){
		return (short)iProfiles.get(aLightProfileName).Items.get(ZXCfgKey.LibraryItemRightMargin).Val();
	}
	
	@Override
	public void LibraryItemRightMarginDPI(String aLightProfileName, short aVal){
		if(iProfiles.get(aLightProfileName).Items.get(ZXCfgKey.LibraryItemRightMargin).Val(Short.valueOf(aVal))) _Changed(ZXCfgKey.LibraryItemRightMargin);
	}
	
	@Override
	public short LibraryItemTopMarginDPI(boolean asPixels){
		// The top margin uses the same unit-to-pixel path as the other margins.
		short ret = (short)iCurrentLightProfile.Items.get(ZXCfgKey.LibraryItemTopMargin).Val();
		return (short)(asPixels ? DpiUnitsToPixels(ret) : ret);
	}
	
	@Override
	public short LibraryItemTopMarginDPI(String aLightProfileName){
		return (short)iProfiles.get(aLightProfileName).Items.get(ZXCfgKey.LibraryItemTopMargin).Val();
	}
	@Override
	public void LibraryItemTopMarginDPI(String aLightProfileName, short aVal){
		if(iProfiles.get(aLightProfileName).Items.get(ZXCfgKey.LibraryItemTopMargin).Val(Short.valueOf(aVal))) _Changed(ZXCfgKey.LibraryItemTopMargin);
	}
	
	@Override
	public short LibraryItemBottomMarginDPI(boolean asPixels){
		// The bottom margin comes from the current profile's table, like the other library item
		// margins.
		short ret = (short)iCurrentLightProfile.Items.get(ZXCfgKey.LibraryItemBottomMargin).Val();
		return (short)(asPixels ? DpiUnitsToPixels(ret) : ret);
	}
	@Override
	public short LibraryItemBottomMarginDPI(String aLightProfileName){
		return (short)iProfiles.get(aLightProfileName).Items.get(ZXCfgKey.LibraryItemBottomMargin).Val();
	}
	@Override
	public void LibraryItemBottomMarginDPI(String aLightProfileName, short aVal){
		if(iProfiles.get(aLightProfileName).Items.get(ZXCfgKey.LibraryItemBottomMargin).Val(Short.valueOf(aVal))) _Changed(ZXCfgKey.LibraryItemBottomMargin);
	}
	
	@Override
	public short PagesBindingWidthDPI(boolean asPixels){
		// The binding width is read per profile and converted like the margins when asPixels is
		// true.
		short ret = (short)iCurrentLightProfile.Items.get(ZXCfgKey.PagesBindingWidth).Val();
		return (short)(asPixels ? DpiUnitsToPixels(ret) : ret);
	}
	@Override
	public short PagesBindingWidthDPI(String aLightProfileName){
		return (short)iProfiles.get(aLightProfileName).Items.get(ZXCfgKey.PagesBindingWidth).Val();
	}
	@Override
	public void PagesBindingWidthDPI(String aLightProfileName, short aVal){
		// Like the other named setters, this changes only the given profile's table. The current
		// profile sees the new value only if it is that same profile object.
		if(iProfiles.get(aLightProfileName).Items.get(ZXCfgKey.PagesBindingWidth).Val(Short.valueOf(aVal))) _Changed(ZXCfgKey.PagesBindingWidth);
	}
	
	@Override
	public byte LandscapePageCnt(){
		// A count, not a size, so there is no DPI conversion. The stored item must hold a Byte.
		return (byte)iCurrentLightProfile.Items.get(ZXCfgKey.LandscapePageCnt).Val();
	}
	@Override
	public byte LandscapePageCnt(String aLightProfileName){
		return (byte)iProfiles.get(aLightProfileName).Items.get(ZXCfgKey.LandscapePageCnt).Val();
	}
	@Override
	public void LandscapePageCnt(String aLightProfileName, byte aVal){
		// The byte is boxed explicitly with Byte.valueOf, matching the Short.valueOf pattern of
		// the size setters.
		if(iProfiles.get(aLightProfileName).Items.get(ZXCfgKey.LandscapePageCnt).Val(Byte.valueOf(aVal))) _Changed(ZXCfgKey.LandscapePageCnt);
	}	

	@Override
	public short BookLeftMarginDPI(boolean asPixels){
		// Book margins come from the current profile, so each profile can carry its own page
		// margins for the book view.
		short ret = (short)iCurrentLightProfile.Items.get(ZXCfgKey.BookLeftMargin).Val();
		return (short)(asPixels ? DpiUnitsToPixels(ret) : ret);
	}
	
	@Override
	public short BookLeftMarginDPI(String aLightProfileName){
		return (short)iProfiles.get(aLightProfileName).Items.get(ZXCfgKey.BookLeftMargin).Val();
	}
	
	@Override
	public void BookLeftMarginDPI(String aLightProfileName, short aVal){
		// This writes only the named profile. A caller reading through BookLeftMarginDPI(boolean)
		// sees the change only once that profile is current.
		if(iProfiles.get(aLightProfileName).Items.get(ZXCfgKey.BookLeftMargin).Val(Short.valueOf(aVal))) _Changed(ZXCfgKey.BookLeftMargin);
	}
	
	@Override
	public short BookRightMarginDPI(boolean asPixels){
		short ret = (short)iCurrentLightProfile.Items.get(ZXCfgKey.BookRightMargin).Val();
		return (short)(asPixels ? DpiUnitsToPixels(ret) : ret);
	}
	
	@Override
	public short BookRightMarginDPI(String aLightProfileName){
		return (short)iProfiles.get(aLightProfileName).Items.get(ZXCfgKey.BookRightMargin).Val();
	}
	
	@Override
	public void BookRightMarginDPI(String aLightProfileName, short aVal){
		if(iProfiles.get(aLightProfileName).Items.get(ZXCfgKey.BookRightMargin).Val(Short.valueOf(aVal))) _Changed(ZXCfgKey.BookRightMargin);
	}

	@Override
	public short BookTopMarginDPI(boolean asPixels){
		short ret = (short)iCurrentLightProfile.Items.get(ZXCfgKey.BookTopMargin).Val();
		// The pixel result is narrowed to short like the other DPI getters.
		return (short)(asPixels ? DpiUnitsToPixels(ret) : ret);
	}
	
	@Override
	public short BookTopMarginDPI(String aLightProfileName){
		return (short)iProfiles.get(aLightProfileName).Items.get(ZXCfgKey.BookTopMargin).Val();
	}
	@Override
	public void BookTopMarginDPI(String aLightProfileName, short aVal){
		if(iProfiles.get(aLightProfileName).Items.get(ZXCfgKey.BookTopMargin).Val(Short.valueOf(aVal))) _Changed(ZXCfgKey.BookTopMargin);
	}
	
	@Override
	public short BookBottomMarginDPI(boolean asPixels){
		short ret = (short)iCurrentLightProfile.Items.get(ZXCfgKey.BookBottomMargin).Val();
		// The bottom book margin uses the same optional pixel conversion as the other margins.
		return (short)(asPixels ? DpiUnitsToPixels(ret) : ret);
	}
	@Override
	public short BookBottomMarginDPI(String aLightProfileName){
		return (short)iProfiles.get(aLightProfileName).Items.get(ZXCfgKey.BookBottomMargin).Val();
	}
	@Override
	public void BookBottomMarginDPI(String aLightProfileName, short aVal){
		if(iProfiles.get(aLightProfileName).Items.get(ZXCfgKey.BookBottomMargin).Val(Short.valueOf(aVal))) _Changed(ZXCfgKey.BookBottomMargin);
	}		
		
	@Override
	public short LinkActivationZoneDPI(boolean asPixels){
		// Unlike the margins around it, this value comes from the global iItems, so it is shared
		// by all light profiles.
		short ret = (short)iItems.get(ZXCfgKey.LinkActivationZone).Val();
		return (short)(asPixels ? DpiUnitsToPixels(ret) : ret);
	}
	
	@Override
	public void LinkActivationZoneDPI(short aVal){
		// Because this writes iItems, the change applies regardless of which light profile is
		// current.
		if(iItems.get(ZXCfgKey.LinkActivationZone).Val(Short.valueOf(aVal))) _Changed(ZXCfgKey.LinkActivationZone);
	}
	
	@Override
	public byte BookReadingActionByTap(){
		// Read as a Byte from iItems and returned as a raw value, without range checks.
		return (byte)iItems.get(ZXCfgKey.BookReadingActionByTap).Val();
	}
	
	@Override
	public void BookReadingActionByTap(byte aVal){
		// A byte setter, like HidePaneAfterAction: the value goes to Val, and _Changed fires only
		// on a reported change.
		if(iItems.get(ZXCfgKey.BookReadingActionByTap).Val(aVal)) _Changed(ZXCfgKey.BookReadingActionByTap);
	}
	
}
