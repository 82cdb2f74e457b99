/*
 * Builds the reader's quick-settings panel: a title bar above a scroll area that holds one row per
 * fast-setting item switched on in the config, laid out in the order the config lists them. OnShow
 * stores the listener, builds the frame and calls ConfigChanged(null), which runs _Fill to rebuild
 * the rows and then applies interface settings to the title bar and scroll view. Most numeric rows
 * read entry 0 of the current style and, on change, shift entries 0 to 14 except 10 by the same
 * difference inside a delayed-notification bracket. Choosing a profile or style writes the current
 * name back to the config.
 */
package ru.caldenor.zxreader.ZXFastSettings;

import CaldeNor.ZXReader.R;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.caldenor.zxreader.CommonClasses.ZXTextViewExt;
import ru.caldenor.zxreader.ZXCommon.ZXBool;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider.ZXCfgKey;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider.ZXCfgReorderableListItemData;
import ru.caldenor.zxreader.ZXInterfaces.ZXIFastSettingsView;
import ru.caldenor.zxreader.ZXInterfaces.ZXIInterfaceConfigApplier;
import ru.caldenor.zxreader.ZXInterfaces.ZXIInterfaceConfigApplier.ZXListItemBase;
import ru.caldenor.zxreader.ZXInterfaces.ZXIView2;
import ru.caldenor.zxreader.ZXInterfaces.ZXIView2.ZXIViewListener2;
import ru.caldenor.zxreader.ZXNumberComboBox.ZXNumberComboBoxListener;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXViewUtils;
import ru.caldenor.zxreader.ZXViewUtils.ZXCheckBoxNumberComboBoxListener;
import ru.caldenor.zxreader.ZXWindowTitleBar;

public class ZXFastSettingsView extends LinearLayout implements ZXIFastSettingsView {

	public ZXFastSettingsView() {
		super(ZXApp.Context);
	}

	/**
	 * Set by OnShow and used by OnBackPressed and the profile rows' click handler, so those paths
	 * need OnShow to have run first.
	 */
	private ZXIView2.ZXIViewListener2 iViewListener;
	private LinearLayout iProfilesLL;
	private LinearLayout iStylesLL;
	/**
	 * Empty row placed by _Fill where the brightness item belongs; its content is built only after
	 * the profile and style lists have been filled.
	 */
	private ZXIInterfaceConfigApplier.ZXListItemBase iBrightnessLL;
	private ZXWindowTitleBar iTB;
	private ScrollView iSV;
	@Override
	public View OnShow(final ZXIViewListener2 aListener) {
		// Kept in a field because profile rows built later in _FillProfiles need it to close the
		// panel.
		iViewListener = aListener;

		View ret = null;
		ArrayList<ZXIConfigProvider.ZXCfgReorderableListItemData> vis = _PrepareData();
		// nothing is shown when no fast setting item is switched on
		if (0!=vis.size()) {
			// The frame is a vertical pair: title bar on top, and a scroll view with weight 1 that
			// takes the remaining height.
			setOrientation(VERTICAL);

			// The title bar's click handler closes through the listener passed to this call.
			iTB = new ZXWindowTitleBar(ZXApp.Context, ZXApp.Strings().Get(R.string.fast_settings), false, new OnClickListener() { @Override public void onClick(View v) { aListener.Close(); } }, null, null, null, null);
			LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER_VERTICAL;
			addView(iTB, lp);

			iSV = new ScrollView(ZXApp.Context);
			LinearLayout.LayoutParams svlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			svlp.weight = 1;
			addView(iSV, svlp);

			// The null key list makes ConfigChanged rebuild unconditionally, which fills the
			// scroll view for the first time.
			ConfigChanged(null);
			ret = ContainerView();
		}
        
		return ret;

	}
	
	@Override
	public View ContainerView() {
		return this;
	}

	/**
	 * Keeps only items whose On flag is set, preserving the config's order; OnShow and _Fill both
	 * use it, so an empty result means no panel.
	 */
	private ArrayList<ZXCfgReorderableListItemData> _PrepareData() {
		ArrayList<ZXIConfigProvider.ZXCfgReorderableListItemData> vis = new ArrayList<ZXIConfigProvider.ZXCfgReorderableListItemData>();
		for (ZXCfgReorderableListItemData d: ZXApp.Config().FastSettingsItems()) {
			if (d.On) {
				vis.add(d);
			}
		}
		return vis;		
	}
	/**
	 * Clears the scroll view and rebuilds every row into a fresh vertical layout; each item's ID
	 * picks its builder, and IDs matched by no branch reach ZXViewUtils.AddView with a null view.
	 */
	private void _Fill() {
		
		iSV.removeAllViews();
		
		ArrayList<ZXIConfigProvider.ZXCfgReorderableListItemData> vis = _PrepareData();
		
		LinearLayout ll = new LinearLayout(ZXApp.Context);
		ll.setOrientation(VERTICAL);
		iSV.addView(ll);
		
		View v;
		for (ZXIConfigProvider.ZXCfgReorderableListItemData d: vis) {
			v = null;
			if (1 == d.ID) {
				v = _CreateBetweenLineInterval();
			}
			if (2 == d.ID) {
				// brightness content is added after the profiles are filled
				iBrightnessLL = new ZXIInterfaceConfigApplier.ZXListItemBase(false);
				v = iBrightnessLL;
			}
			if (5 == d.ID) {
				v = _CreateFontExtraWeight();
			}
			if (0 == d.ID) {
				v = _CreateFontSize();
			}
			if (4 == d.ID) {
				v = _CreateFontWidth();
			}
			if (6 == d.ID) {
				v = _CreateMinSpaceWidth();
			}
			if (3 == d.ID) {
				v = _CreateProfiles();
			}
			if (7 == d.ID) {
				v = _CreateStyles();
			}
			
			ZXViewUtils.AddView(ll, v, true, false, LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL);
		}

		// Runs after the loop because _CreateProfiles and _CreateStyles only create the empty
		// iProfilesLL and iStylesLL containers that these calls fill.
		_FillProfiles();
		_FillStyles();
		
		if (null!=iBrightnessLL) {
			iBrightnessLL.removeAllViews();
			v = _CreateBrightness();
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			iBrightnessLL.addView(v, lp);
		}
		
	}
	
	@Override
	public void ConfigChanged(ArrayList<Short> aKeys) {
		if (null==aKeys || aKeys.contains(ZXCfgKey.CurrentLightProfileName) || aKeys.contains(ZXCfgKey.CurrentStyleName)) {
			_Fill();
			// Applied after _Fill because _Fill replaces the scroll view's content, which needs
			// the interface settings applied again.
			ZXApp.InterfaceSettingsApplier().Apply(iTB);
			ZXApp.InterfaceSettingsApplier().Apply(iSV);
		}
	}

	@Override
	public void OnClose() {
	}

	private ZXListItemBase _CreateBetweenLineInterval() {
		
		final ZXIConfigProvider cfg = ZXApp.Config();
		
		// The combo starts at entry 0 of the current style, and the listener reads
		// CurrentStyleName when the value changes, not when the row is built.
		ZXListItemBase ret = (ZXListItemBase)ZXViewUtils.CreateCaptionNumberComboBox(ZXApp.Context, true, R.string.between_lines_interval, 1, -25, 25, 1, cfg.StyleParagraphBetweenLinesIntervalDPI((byte)0, false), new ZXNumberComboBoxListener() { @Override public void NumberChanged(int aVal) {
			// The difference is taken against entry 0. If entry 0 is 3 and the user picks 5, chng
			// is 2, and each entry i from 0 to 14 except 10 becomes its old value plus 2, so
			// offsets between entries are kept.
			int chng = aVal - cfg.StyleParagraphBetweenLinesIntervalDPI((byte)0, false);
			if (0!=chng) {
				String stn = cfg.CurrentStyleName();
				// Every write in the loop sits between DelayChangeNotification and
				// SendDelayedChangeNotification; both calls must stay paired around the loop.
				cfg.DelayChangeNotification(true);
				ZXBool hov = new ZXBool(true);
				// shift every style entry except 10 by the same difference
				for (byte i = 0; i< 15; i++) {
					if (i!=10) {
						int oldv;
						// The same ZXBool goes to each read, and its Val is handed to the matching
						// write.
						oldv = cfg.StyleParagraphBetweenLinesIntervalDPI(stn, i, hov);
						cfg.StyleParagraphBetweenLinesIntervalDPI(stn, i, oldv+chng, hov.Val);
					}
				}
				cfg.SendDelayedChangeNotification(true);
			}
		}});
		return ret;
		
	}

	private ZXListItemBase _CreateBrightness() {
		final ZXIConfigProvider cfg = ZXApp.Config();
		ZXBool hasOwnVal = new ZXBool(true);
		// Reads the brightness and fills hasOwnVal, which sets the row's check box; the listener
		// writes both the value and the check state to the current light profile.
		int val = cfg.Brightness(hasOwnVal);
		ZXListItemBase ret = (ZXListItemBase)ZXViewUtils.CreateCaptionCheckBoxNumberComboBox(ZXApp.Context, true, R.string.brightness, true, hasOwnVal.Val, ZXViewUtils.BrightnessValues(cfg), val, new ZXCheckBoxNumberComboBoxListener() { @Override public void ValChanged
			(boolean aOwnVal, int aVal) {
				cfg.Brightness(cfg.CurrentLightProfileName(), aVal, aOwnVal);
			}});
		return ret;
	}
	

	private ZXListItemBase _CreateFontExtraWeight() {
		final ZXIConfigProvider cfg = ZXApp.Config();
		final ZXBool hasOwnVal = new ZXBool(true);
		// The style name is captured when the row is built, so the listener keeps writing to that
		// style even if the current style changes while the row exists.
		final String styleName = cfg.CurrentStyleName();
		int wext = cfg.StyleFontExtraWeight(styleName, (byte)0, hasOwnVal);
		ZXListItemBase ret = (ZXListItemBase)ZXViewUtils.CreateCaptionNumberComboBox(ZXApp.Context, true, R.string.font_extra_weight, 1, 0, 9, 1, wext, new ZXNumberComboBoxListener() { @Override public void NumberChanged(int aVal) {
			// Same fan-out as the line interval: a change of d on entry 0 is added to entries 0 to
			// 14 except 10, and nothing is written when d is 0.
			int chng = aVal - cfg.StyleFontExtraWeight(styleName, (byte)0, hasOwnVal);
			if (0!=chng) { 
				cfg.DelayChangeNotification(true);
				for (byte i = 0; i< 15; i++) {
					if (i!=10) {
						int oldv;
						oldv = cfg.StyleFontExtraWeight(styleName, i, hasOwnVal);
						cfg.StyleFontExtraWeight(styleName, i, oldv+chng, hasOwnVal.Val);
					}
				}
			cfg.SendDelayedChangeNotification(true);
			}
		}});
		return ret;

	}


	private ZXListItemBase _CreateFontSize() {
		final ZXIConfigProvider cfg = ZXApp.Config();
		final String styleName = cfg.CurrentStyleName();
		// Unlike the other numeric rows, this flag starts false, and the listener writes the
		// chosen value as an absolute value to entry 0 only, with no fan-out and no delayed
		// notification.
		final ZXBool hasOwnVal = new ZXBool(false);
		int val = cfg.StyleFontSizeDPIOrPercent(styleName, (byte)0, hasOwnVal);
		ZXListItemBase ret = (ZXListItemBase)ZXViewUtils.CreateCaptionNumberComboBox(ZXApp.Context, true, R.string.font_size, 1, 6, 55, 1, val, new ZXNumberComboBoxListener() { @Override public void NumberChanged(int aVal) {
			cfg.StyleFontSizeDPIOrPercent(styleName, (byte)0, (short)aVal, hasOwnVal.Val);
		}});
		return ret;

	}
	private ZXListItemBase _CreateFontWidth() {
		final ZXIConfigProvider cfg = ZXApp.Config();
		final ZXBool hasOwnVal = new ZXBool(true);
		final String styleName = cfg.CurrentStyleName();
		int wext = cfg.StyleFontWidth(styleName, (byte)0, hasOwnVal);
		ZXListItemBase ret = (ZXListItemBase)ZXViewUtils.CreateCaptionNumberComboBox(ZXApp.Context, true, R.string.font_width, 1, 50, 200, 5, wext, new ZXNumberComboBoxListener() { @Override public void NumberChanged(int aVal) {
			// Font width moves in steps of 5 on the combo; going from 100 to 110 adds 10 to each
			// entry 0 to 14 except 10, reading the old value per entry.
			int chng = aVal - cfg.StyleFontWidth(styleName, (byte)0, hasOwnVal);
			if (0!=chng) { 
				cfg.DelayChangeNotification(true);
				for (byte i = 0; i< 15; i++) {
					if (i!=10) {
						int oldv;
						oldv = cfg.StyleFontWidth(styleName, i, hasOwnVal);
						cfg.StyleFontWidth(styleName, i, oldv+chng, hasOwnVal.Val);
					}
				}
			cfg.SendDelayedChangeNotification(true);
			}
		}});
		return ret;

	}

	private ZXListItemBase _CreateMinSpaceWidth() {
		final ZXIConfigProvider cfg = ZXApp.Config();
		final String styleName = cfg.CurrentStyleName();
		final ZXBool hasOwnVal = new ZXBool(true);
		int wext = cfg.StyleSpaceWidth(styleName, (byte)0, hasOwnVal);
		ZXListItemBase ret = (ZXListItemBase)ZXViewUtils.CreateCaptionNumberComboBox(ZXApp.Context, true, R.string.space_width, 1, 50, 200, 5, wext, new ZXNumberComboBoxListener() { @Override public void NumberChanged(int aVal) {
			// Identical fan-out to font width, applied to the space width entries of the captured
			// style.
			int chng = aVal - cfg.StyleSpaceWidth(styleName, (byte)0, hasOwnVal);
			if (0!=chng) { 
				cfg.DelayChangeNotification(true);
				for (byte i = 0; i< 15; i++) {
					if (i!=10) {
						int oldv;
						oldv = cfg.StyleSpaceWidth(styleName, i, hasOwnVal);
						cfg.StyleSpaceWidth(styleName, i, oldv+chng, hasOwnVal.Val);
					}
				}
			cfg.SendDelayedChangeNotification(true);
			}
		}});
		return ret;

	}

	
	/**
	 * Returns a header row (caption plus the close-after-choice check box) above the empty
	 * iProfilesLL, which _FillProfiles fills later.
	 */
	private View _CreateProfiles() {
		final ZXIConfigProvider cfg = ZXApp.Config();
		LinearLayout ret = new LinearLayout(ZXApp.Context);
		ret.setOrientation(LinearLayout.VERTICAL);

		{
			ZXListItemBase title = new ZXListItemBase(false);

			TextView tv = new TextView(ZXApp.Context);
			tv.setText(R.string.profiles);
			LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER_VERTICAL;
			title.addView(tv, lp);
			
			CheckBox cb = new CheckBox(ZXApp.Context);
			cb.setText(R.string.close_fast_setting_by_profile);
			cb.setChecked(cfg.CloseFastSettingAfterChoosingProfile());
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The check box writes straight to the config; profile clicks read this setting at
				// click time, so later toggles take effect without a rebuild.
				cfg.CloseFastSettingAfterChoosingProfile(isChecked);
			}});
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.leftMargin = 30;
			lp.gravity = Gravity.CENTER_VERTICAL;
			title.addView(cb, lp);
			
			lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER_VERTICAL;
			ret.addView(title, lp);
		}
		
		iProfilesLL = new LinearLayout(ZXApp.Context);
		iProfilesLL.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_VERTICAL;
		ret.addView(iProfilesLL, lp);
		
		return ret;
	}

	private void _FillProfiles() {
		
		// iProfilesLL stays null when the profiles item is not shown, and then nothing is filled.
		if (null!=iProfilesLL) {
			
			final ZXIConfigProvider cfg = ZXApp.Config();
			
			ArrayList<String> profiles = cfg.LightProfileNames();
			String curProfile = cfg.CurrentLightProfileName();
			// rows are created on the first fill and reused afterwards
			boolean firstFill = 0==iProfilesLL.getChildCount();
			
			int cnt = profiles.size();
			ZXListItemBase v;
			ZXTextViewExt tv;
			
			for (int i=0; i<cnt; i++) {
				
				if (firstFill) {
					v = new ZXListItemBase(false);
					LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					lp.gravity = Gravity.CENTER_VERTICAL;
					iProfilesLL.addView(v, lp);
					
					tv = new ZXTextViewExt(ZXApp.Context);
					tv.setGravity(Gravity.CENTER_VERTICAL);
					v.addView(tv, lp);
				}
				else {
					// The reuse branch expects child i to be a ZXListItemBase whose first child is
					// a ZXTextViewExt, as built by the first-fill branch.
					v = (ZXListItemBase)iProfilesLL.getChildAt(i);
					tv = (ZXTextViewExt)v.getChildAt(0);					
				}
				final String pName = profiles.get(i); 
				String p = pName;
				if (curProfile.equals(p)) {
					p = "(*) "+p;
				}
				// Labels get six leading spaces and the current entry a "(*) " mark: for profiles
				// Day and Night with Night current, the rows read "      Day" and "      (*)
				// Night".
				tv.Text("      "+p);
				// A fresh listener replaces the old one each fill, so a reused row always acts on
				// the name now at its index.
				v.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) {
					// The panel is closed before the profile name is written when
					// CloseFastSettingAfterChoosingProfile is set.
					if (cfg.CloseFastSettingAfterChoosingProfile()) {
						iViewListener.Close();
					}
					cfg.CurrentLightProfileName(pName);
				}});
				
			}
			
		}
		
	}

	

	/**
	 * Same shape as _CreateProfiles but with only a caption in the header; _FillStyles fills
	 * iStylesLL.
	 */
	private View _CreateStyles() {
		LinearLayout ret = new LinearLayout(ZXApp.Context);
		ret.setOrientation(LinearLayout.VERTICAL);

		{
			ZXListItemBase title = new ZXListItemBase(false);

			TextView tv = new TextView(ZXApp.Context);
			tv.setText(R.string.styles);
			LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER_VERTICAL;
			title.addView(tv, lp);
			
			lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER_VERTICAL;
			ret.addView(title, lp);
		}
		
		iStylesLL = new LinearLayout(ZXApp.Context);
		iStylesLL.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_VERTICAL;
		ret.addView(iStylesLL, lp);
		
		return ret;
	}
	
	/**
	 * Mirrors _FillProfiles for style names, marking the current style with "(*) "; clicking a row
	 * only sets the current style name and never closes the panel.
	 */
	private void _FillStyles() {
		
		if (null!=iStylesLL) {
			
			final ZXIConfigProvider cfg = ZXApp.Config();
			
			ArrayList<String> ps = cfg.StyleNames();
			String cur = cfg.CurrentStyleName();
			// rows are created on the first fill and reused afterwards
			boolean firstFill = 0==iStylesLL.getChildCount();
			int cnt = ps.size();
			ZXListItemBase v;
			ZXTextViewExt tv;
			
			for (int i=0; i<cnt; i++) {
				
				if (firstFill) {
					v = new ZXListItemBase(false);
					LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					lp.gravity = Gravity.CENTER_VERTICAL;
					iStylesLL.addView(v, lp);
					
					tv = new ZXTextViewExt(ZXApp.Context);
					tv.setGravity(Gravity.CENTER_VERTICAL);
					v.addView(tv, lp);
				}
				else {
					v = (ZXListItemBase)iStylesLL.getChildAt(i);
					tv = (ZXTextViewExt)v.getChildAt(0);					
				}
				final String pName = ps.get(i); 
				String p = pName;
				if (cur.equals(p)) {
					p = "(*) "+p;
				}
				tv.Text("      "+p);
				v.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) {
					cfg.CurrentStyleName(pName);
				}});
				
			}
			
		}
		
	}

	@Override
	public void OnAppActivated() {
	}

	@Override
	public void OnAppDeActivated() {
	}

	@Override
	public boolean OnKeyEvent(KeyEvent ev) {
		return false;
	}

	@Override
	public void OnBackPressed() {
		// Back closes through the listener stored by OnShow.
		iViewListener.Close();		
	}
	
}
