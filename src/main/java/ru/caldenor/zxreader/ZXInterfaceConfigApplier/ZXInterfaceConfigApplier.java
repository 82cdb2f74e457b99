/*
 * Applies the interface look from a config provider to a whole view tree. The root view gets the
 * interface background colour. A recursive walk then sets font, size and colour on text views, a
 * selector on list views, and heights, paddings and backgrounds on list items, spinners, title
 * bars and dockable panels. The walk passes flags down the tree marking descendants of a title
 * bar, dockable panel or collapsed spinner, and those flags pick the text colour. A view can keep
 * its own background, font size, bold or italic by implementing the matching fixing interface.
 */
package ru.caldenor.zxreader.ZXInterfaceConfigApplier;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import ru.caldenor.zxreader.CommonClasses.IZXTextViewCommon;
import ru.caldenor.zxreader.ZXConsts;
import ru.caldenor.zxreader.ZXFont;
import ru.caldenor.zxreader.ZXFontManager;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXInterfaces.ZXIInterfaceConfigApplier;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

public class ZXInterfaceConfigApplier implements ZXIInterfaceConfigApplier
{
	/**
	 * Shortcut that applies margins, taking the config and profile from the app.
	 */
	@Override
	public void Apply(View aView)
	{ Apply(aView, true); }
	@Override
	public void Apply(View aView, boolean aApplyMargins)
	{
		// Uses the app-wide config and its current light profile, so the result follows whichever
		// profile is active at call time.
		ZXIConfigProvider cfg = ZXApp.Config();
		Apply(cfg, cfg.CurrentLightProfileName(), aView, aApplyMargins);
	}
	//*********************************************************************************
	@Override
	public void Apply(final ZXIConfigProvider aCfg, final String aLightProfileName, final View aView, final boolean aApplyMargins)
	{
		// A null view is ignored silently.
		if(aView != null)
		{
			final boolean isListItem = (aView instanceof ZXListItemBase);
			final ZXIInterfaceConfigApplierBackgroundDrawableFixing bkg = aView instanceof ZXIInterfaceConfigApplierBackgroundDrawableFixing ? (ZXIInterfaceConfigApplierBackgroundDrawableFixing)aView : null;
			// Only the root view gets the plain background colour, and only if it does not fix its
			// own background and is not a list item or collapsed spinner. Children never receive
			// this colour from the walk.
			if(!((bkg != null) && bkg.FixBackgroundDrawable()) && !isListItem && !(aView instanceof ZXSpinnerCollapsedBase))
				aView.setBackgroundColor(aCfg.InterfaceBackgroundColor(aLightProfileName));
			_Apply(aCfg, aLightProfileName, aView, false, false, false, aApplyMargins);
		}
	}

//--- private ---
	//-----------------------------------------------
	private void _Apply(final ZXIConfigProvider aCfg, final String aProfileName, final View aView, final boolean aIsInWindowTitle, final boolean aIsInDockablePanel, final boolean aUseSystem, final boolean aApplyMargins)
	{
		//--- convertions ---
		final ListView lv = aView instanceof ListView ? (ListView)aView : null;
		final ViewGroup gv = aView instanceof ViewGroup ? (ViewGroup)aView : null;
		final ZXListItemBase li = aView instanceof ZXListItemBase ? (ZXListItemBase)aView : null;
		final ZXWindowTitleBarBase wt = aView instanceof ZXWindowTitleBarBase ? (ZXWindowTitleBarBase)aView : null;
		final ZXDockablePanelBase dp = aView instanceof ZXDockablePanelBase ? (ZXDockablePanelBase)aView : null;
		final ZXSpinnerCollapsedBase sc = aView instanceof ZXSpinnerCollapsedBase ? (ZXSpinnerCollapsedBase)aView : null;
		final ZXSpinnerExpandedBase se = aView instanceof ZXSpinnerExpandedBase ? (ZXSpinnerExpandedBase)aView : null;
		final EditText et = aView instanceof EditText ? (EditText)aView : null;
		final TextView tv = aView instanceof TextView ? (TextView)aView : null;
		final Button btn = aView instanceof Button ? (Button)aView : null;
		final CheckBox cb = aView instanceof CheckBox ? (CheckBox)aView : null;
		final RadioButton rb = aView instanceof RadioButton ? (RadioButton)aView : null;
		final IZXTextViewCommon iztv = aView instanceof IZXTextViewCommon ? (IZXTextViewCommon)aView : null;
		//--- x-interfaces ---
		final ZXIInterfaceConfigApplierBackgroundDrawableFixing bkg = aView instanceof ZXIInterfaceConfigApplierBackgroundDrawableFixing ? (ZXIInterfaceConfigApplierBackgroundDrawableFixing)aView : null;
		final ZXIInterfaceConfigApplierFontSizePercentFixing fontSizePercentFix = aView instanceof ZXIInterfaceConfigApplierFontSizePercentFixing ? (ZXIInterfaceConfigApplierFontSizePercentFixing)aView : null;
		final ZXIInterfaceConfigApplierFontSizeAbsFixing fontSizeAbsFix = aView instanceof ZXIInterfaceConfigApplierFontSizeAbsFixing ? (ZXIInterfaceConfigApplierFontSizeAbsFixing)aView : null;
		final ZXIInterfaceConfigApplierBoldFixing boldFix = aView instanceof ZXIInterfaceConfigApplierBoldFixing ? (ZXIInterfaceConfigApplierBoldFixing)aView : null;
		final ZXIInterfaceConfigApplierItalicFixing italicFix = aView instanceof ZXIInterfaceConfigApplierItalicFixing ? (ZXIInterfaceConfigApplierItalicFixing)aView : null;
		
		//--- children ---
		if(gv != null)
		{
			// Children are styled before the view itself. A flag that is set stays set for all
			// deeper descendants, because it is ORed with the current view's type.
			final int cnt = gv.getChildCount();
			for(int i = 0; i < cnt; i++)
			{
				final View v = gv.getChildAt(i);
				_Apply(aCfg, aProfileName, v, aIsInWindowTitle || (wt != null), aIsInDockablePanel || (dp != null), aUseSystem || (sc != null), aApplyMargins);
			}
		}
		//--- this ---
		final byte bkgNotFix = (bkg != null) && bkg.FixBackgroundDrawable() ? 0 : (byte)1;
		final Byte fontSizePercent = fontSizePercentFix == null ? null : fontSizePercentFix.FixFontSizePercent();
		final Byte fontSizeAbs = fontSizeAbsFix == null ? null : fontSizeAbsFix.FixFontSizeAbs();
		final boolean bold = aCfg.InterfaceBold() || ((boldFix != null) && boldFix.IsFixBold());
		final boolean italic = aCfg.InterfaceItalic() || ((italicFix != null) && italicFix.IsFixItalic());
		//
		final String fontName = aCfg.InterfaceFontName();
		// Both overrides go through the same variable, so the absolute size is applied after the
		// percent and wins over it. For example, base 15 at 90 percent gives 13.5, which is
		// truncated to 13; an absolute value of 18 would replace that.
		int fontSize = aCfg.InterfaceFontSizeDPI(true);
		if(fontSizePercent != null)
			fontSize = (int)((double)fontSize * (double)fontSizePercent / (double)100);
		if(fontSizeAbs != null)
			fontSize = fontSizeAbs;
		final ZXFont f = ZXFontManager.Font(fontName, fontSize, bold, italic, false, false, false, false, false, 100, 0);
		//
		final Integer col = aIsInWindowTitle ? aCfg.InterfaceTitleTextColor(aProfileName) : aIsInDockablePanel ? aCfg.InterfaceDockablePanelTextColor(aProfileName) : (aUseSystem ? 0xFF000000 : aCfg.InterfaceTextColor(aProfileName));
		
		// Only the first matching branch runs, so the order matters. An EditText is also a
		// TextView but is caught earlier and gets no colour. CheckBox and RadioButton are Buttons,
		// yet they skip the Button branch and fall through to the IZXTextViewCommon or TextView
		// branch, which also set the colour. The colour itself comes from the title bar flag
		// first, then the panel flag, then black inside a collapsed spinner, otherwise the
		// profile's text colour.
		if(lv != null)
		{
			lv.setSelector(_ListViewSelector(aCfg, aProfileName));
			lv.setDrawSelectorOnTop(true);
			// The divider height is only written when it differs, which avoids a redundant layout
			// request.
			if(lv.getDividerHeight() != 1)
				lv.setDividerHeight(1);
			lv.setFastScrollEnabled(true);
			// A cache colour hint of 0 is transparent, so scrolling draws over the real background
			// instead of a solid cache colour.
			lv.setCacheColorHint(0);
		}
		else if(sc != null)
		{
			// do nothing
		}
		else if(se != null)
		{
			// The expanded spinner gets the same minimum height and horizontal-only padding as
			// list items.
			se.setMinimumHeight(aCfg.InterfaceMinItemHeightDPI(true));
			if(aApplyMargins)
				se.setPadding(ZXConsts.InterfaceMargins, 0, ZXConsts.InterfaceMargins, 0);
		}
		else if(li != null)
		{
			li.setMinimumHeight(aCfg.InterfaceMinItemHeightDPI(true));
			if(aApplyMargins)
				li.setPadding(ZXConsts.InterfaceMargins, 0, ZXConsts.InterfaceMargins, 0);
		}
		else if(wt != null)
		{
			if(bkgNotFix != 0)
				wt.setBackgroundColor(aCfg.InterfaceTitleBackgroundColor(aProfileName));
			// The title bar padding ignores aApplyMargins and is always set, unlike list items and
			// spinners.
			wt.setPadding(ZXConsts.InterfaceMargins, 0, ZXConsts.InterfaceMargins, 0);
		}
		else if(dp != null)
		{
			if(bkgNotFix != 0)
				dp.setBackgroundColor(aCfg.InterfaceDockablePanelBackgroundColor());
			// The dockable panel is padded the same way as the title bar, also regardless of
			// aApplyMargins.
			dp.setPadding(ZXConsts.InterfaceMargins, 0, ZXConsts.InterfaceMargins, 0);
		}
		else if (et != null)
		{
			et.setTypeface(f.Typeface, f.Style_2);
			et.setTextSize(TypedValue.COMPLEX_UNIT_PX, f.Size);
		}
		else if((btn != null) && (rb == null) && (cb == null))
		{
			btn.setTypeface(f.Typeface, f.Style_2);
			btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, f.Size);
		}
		else if(iztv != null)
		{
			iztv.Typeface(f.Typeface, f.Style_2);
			iztv.TextSize(f.Size);
			if(col != null)
				iztv.TextColor(col);
		}
		else if(tv != null)
		{
			tv.setTypeface(f.Typeface, f.Style_2);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, f.Size);
			if(col != null)
				tv.setTextColor(col);
		}
		
	}
	
	/**
	 * Builds a top-to-bottom gradient with eight evenly spaced stops. The background colour sits
	 * at both ends and the six inner stops are fully transparent, so the selection shows as bands
	 * that fade out over the first and last seventh of the row height.
	 */
	private Drawable _ListViewSelector(final ZXIConfigProvider aCfg, final String aProfileName)
	{
		int col0 = aCfg.InterfaceBackgroundColor(aProfileName);
		int col1 = 0x00000000;
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{col0, col1, col1, col1, col1, col1, col1, col0});
		gd.setShape(GradientDrawable.RECTANGLE);
		//
		return gd;
	}

}
