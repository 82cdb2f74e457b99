/*
 * Shows a dialog of quick reader settings, with one row for each fast-settings item the config has
 * switched on. Show builds the title bar and scroll view, then calls ConfigChanged(null), whose
 * _Fill builds the rows by item ID and then fills the profile list, the style list and the
 * brightness placeholder. Interval, extra-weight, width and space-width rows turn a new value into
 * a delta against paragraph type 0 and add it to every paragraph type but 10. Show must run before
 * ConfigChanged, because _Fill uses the scroll view that Show creates.
 */
package CaldeNor.ZXReader.ZXFastSettings;

import CaldeNor.ZXReader.CommonClasses.ZXTextViewExt;
import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXCommon.ZXBool;
import CaldeNor.ZXReader.ZXCommon.ZXSize;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXShowDlgPrms;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXViewForDialog;
import CaldeNor.ZXReader.ZXInterfaces.ZXIConfigProvider;
import CaldeNor.ZXReader.ZXInterfaces.ZXIConfigProvider.ZXCfgReorderableListItemData;
import CaldeNor.ZXReader.ZXInterfaces.ZXIFastSettingsView;
import CaldeNor.ZXReader.ZXInterfaces.ZXIInterfaceConfigApplier;
import CaldeNor.ZXReader.ZXInterfaces.ZXIView;
import CaldeNor.ZXReader.ZXNumberComboBox.ZXNumberComboBoxListener;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXViewUtils;
import CaldeNor.ZXReader.ZXWindowTitleBar;

import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

public class ZXFastSettingsView extends ZXViewForDialog implements ZXIFastSettingsView {

	private ZXWindowTitleBar iTB;
	private ScrollView iSV;
	/**
	 * Placeholder row, assigned by _Fill only when item ID 2 is enabled; the brightness control is
	 * put into it after all rows are added.
	 */
	private ZXIInterfaceConfigApplier.ZXListItemBase iBrightnessLL;
	/**
	 * Holds one row per light profile; created by _CreateProfiles and filled by _FillProfiles,
	 * which returns early while it is null.
	 */
	private LinearLayout iProfilesLL;
	/**
	 * Holds one row per style; created by _CreateStyles and filled by _FillStyles, which returns
	 * early while it is null.
	 */
	private LinearLayout iStylesLL;
	public ZXFastSettingsView() {
		super(ZXApp.Context);
	}

	@Override
	public void OnAppActivated() {
	}

	@Override
	public void OnAppDeActivated() {
	}

	@Override
	public void Show(final ZXIView.ZXIViewListener aListener) {
		
		// Reads the enabled items up front so that an empty selection can end here before any view
		// is built.
		final ArrayList<ZXCfgReorderableListItemData> data = _PrepareData();
		
		// With no enabled items no dialog appears, and the listener is told at once that the panel
		// is closed, so callers see the same end as after a real dismissal.
		if (data.size() == 0) {
			if (aListener != null)
				aListener.OnClosed();
			return;
		}

		
		setOrientation(LinearLayout.VERTICAL);
		// The title bar's click handler dismisses the parent dialog, which then reaches the
		// dismiss listener set below.
		iTB = new ZXWindowTitleBar(ZXApp.Context, ZXApp.Strings().Get(R.string.fast_settings), false,
				    new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ParentDialog().dismiss();
				}
			}, null, null, null, null);
		LinearLayout.LayoutParams sLP_TB = new LinearLayout.LayoutParams(-1, -2);
		sLP_TB.gravity = Gravity.CENTER_VERTICAL;
		addView(iTB, sLP_TB);		
		
		iSV = new ScrollView(ZXApp.Context);
		LinearLayout.LayoutParams sLP_List = new LinearLayout.LayoutParams(-1, -1);
		// Weight 1 with a match-parent height lets the scroll view take all the height the title
		// bar leaves.
		sLP_List.weight = 1;
		addView(iSV, sLP_List);		
		
		// Null keys make ConfigChanged always run _Fill and apply the interface settings, which
		// builds the first set of rows.
		ConfigChanged(null);
		
		ZXShowDlgPrms prms = new ZXShowDlgPrms();
		prms.IsFullScreen = false;
		prms.Cancelable = true;
		prms.View = this;
		prms.DontDimActivity = true;
		// Cancelable is true, so this listener reports closing for back-press cancels as well as
		// for the title button, Close and profile clicks.
		prms.DismissListener = new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (aListener != null)
					aListener.OnClosed();				
			}
		};
		ZXDialogHelper.ShowDialog(prms);
	}
	
	/**
	 * Keeps only items whose On flag is set, in the config's order; _Fill lays out rows in this
	 * same order.
	 */
	private ArrayList<ZXCfgReorderableListItemData> _PrepareData() {
		ZXIConfigProvider cfg = ZXApp.Config();
		ArrayList<ZXCfgReorderableListItemData> data = new ArrayList<ZXCfgReorderableListItemData>();
		for (ZXCfgReorderableListItemData v : cfg.FastSettingsItems())
			if (v.On)
				data.add(v);
		return data;
	}
	
	private void _Fill() {
		// Every call discards all rows and builds them again, so each row picks up the current
		// style name and values.
		iSV.removeAllViews();
		
		final ArrayList<ZXCfgReorderableListItemData> data = _PrepareData();
		
		LinearLayout ll = new LinearLayout(ZXApp.Context);
		ll.setOrientation(LinearLayout.VERTICAL);
		iSV.addView(ll);
		
		// IDs map to rows as follows: 0 font size, 1 line interval, 2 brightness placeholder, 3
		// profiles, 4 font width, 5 extra weight, 6 space width, 7 styles.
		for (ZXCfgReorderableListItemData v : data)  {
			View aV = null;
			if (v.ID == 1) {
				aV = _CreateBetweenLineInterval();}
			if (v.ID == 2) {
				iBrightnessLL = new  ZXIInterfaceConfigApplier.ZXListItemBase(false);
				aV = iBrightnessLL;
			}
			if (v.ID == 5) {
				aV = _CreateFontExtraWeight();}
			if (v.ID == 0) {
				aV = _CreateFontSize();}
			if (v.ID == 4) {
				aV = _CreateFontWidth();}
			if (v.ID == 6) {
				aV = _CreateMinSpaceWidth();}
			if (v.ID == 3) {
				aV = _CreateProfiles();}
			if (v.ID == 7) {
				aV = _CreateStyles();}
			ZXViewUtils.AddView(ll, aV, true, false, -1, Gravity.CENTER_VERTICAL);
		}
		// The profile and style lists are filled only after the loop, because _CreateProfiles and
		// _CreateStyles create the containers they fill.
		_FillProfiles();
		_FillStyles();
		// The brightness control is built last and put into the placeholder, which is cleared
		// first so that only one control sits in it.
		if (iBrightnessLL != null) {
			iBrightnessLL.removeAllViews();
			View aBrightness = _CreateBrightness();
			LinearLayout.LayoutParams sLP_TB = new LinearLayout.LayoutParams(-1, -2);
			iBrightnessLL.addView(aBrightness, sLP_TB);
		}
	}
	
	@Override
	protected void onMeasure(int aWidthMeasureSpec, int aHeightMeasureSpec) {
		// The size is derived from the portrait screen size in both orientations. For a 720x1280
		// portrait size the width is 660; the height is 1280*3/5 = 768 in portrait and 720-50 =
		// 670 in landscape.
		ZXSize aSz = ZXApp.System().PortraitScreenSize();
		boolean aPortrait = ZXApp.ReaderView().IsPortrait();
		int w, h;
		w = aSz.Width - 60;
		if (aPortrait) {
			h = aSz.Height * 3 / 5;
		} else {
			h = aSz.Width - 50;
		}
		this.setMeasuredDimension(w, h);
		// The incoming measure modes are kept and only the sizes are replaced, so the children are
		// measured within the fixed dialog bounds.
		w = MeasureSpec.makeMeasureSpec(w, MeasureSpec.getMode(aWidthMeasureSpec));
		h = MeasureSpec.makeMeasureSpec(h, MeasureSpec.getMode(aHeightMeasureSpec));
		super.onMeasure(w, h);
	}

	@Override
	public void ConfigChanged(ArrayList<Short> aKeys) {
		// Only a null key list, or a change of the current light profile or style name, rebuilds
		// the rows; other config changes leave the shown values as they are.
		if (aKeys == null || aKeys.contains(ZXIConfigProvider.ZXCfgKey.CurrentLightProfileName) ||
				aKeys.contains(ZXIConfigProvider.ZXCfgKey.CurrentStyleName)) {
			_Fill();
			// The rows were just created, so the title bar and scroll view get the interface
			// settings applied again.
			ZXApp.InterfaceSettingsApplier().Apply(iTB);
			ZXApp.InterfaceSettingsApplier().Apply(iSV);
		}
	}

	@Override
	public void Close() {
		// Dismissing the dialog makes the dismiss listener from Show call OnClosed.
		ParentDialog().dismiss();
	}

	private ZXIInterfaceConfigApplier.ZXListItemBase _CreateBetweenLineInterval() {
		final ZXIConfigProvider cfg = ZXApp.Config();
		// Range -25..25 in steps of 1; the start value is paragraph type 0's interval, read
		// through the overload that takes no style name.
		View ret = ZXViewUtils.CreateCaptionNumberComboBox(ZXApp.Context, true, R.string.between_lines_interval, 1, 
				-25, 25, 1, cfg.StyleParagraphBetweenLinesIntervalDPI((byte)0, false), new ZXNumberComboBoxListener() {					
					@Override
					public void NumberChanged(int aVal) {
						// The delta is taken against type 0's value as it is now. If type 0 is 3
						// and the user picks 5, the delta is 2 and each of the 14 other updated
						// types gains 2, so their offsets from type 0 are kept.
						final int aDelta = aVal - cfg.StyleParagraphBetweenLinesIntervalDPI((byte)0, false);
						if (aDelta == 0)
							return;
						final String styleName = cfg.CurrentStyleName();
						cfg.DelayChangeNotification(true);
						// hov is passed to each read and its Val then goes to the matching write,
						// so every type is written back with the own-value flag from its own read.
						ZXBool hov = new ZXBool(true);
						// shift every paragraph type except type 10 by the same delta
						for (byte i = 0; i < 15; i++) {
							if (i == 10)
								continue;
							int oldVal = cfg.StyleParagraphBetweenLinesIntervalDPI(styleName, i, hov);
							// The new value is oldVal + aDelta with no clamping, so a type that
							// already differs from type 0 can end outside the combo box range.
							cfg.StyleParagraphBetweenLinesIntervalDPI(styleName, i, oldVal + aDelta, hov.Val);
						}
						// All writes in the loop sit between DelayChangeNotification(true) and
						// this call, as in the other delta rows.
						cfg.SendDelayedChangeNotification(true);
					}
				});
		return (ZXIInterfaceConfigApplier.ZXListItemBase)ret;
	}

	private ZXIInterfaceConfigApplier.ZXListItemBase _CreateBrightness() {
		final ZXIConfigProvider cfg = ZXApp.Config();
		final ZXBool hasOwnVal = new ZXBool(true);
		int brightNess = cfg.Brightness(hasOwnVal);
		// The check box starts from the flag that Brightness(hasOwnVal) reports, and the combo box
		// offers the values that BrightnessValues gives for this config.
		View ret = ZXViewUtils.CreateCaptionCheckBoxNumberComboBox(ZXApp.Context, true, R.string.brightness, true, hasOwnVal.Val,
				ZXViewUtils.BrightnessValues(cfg), brightNess, new ZXViewUtils.ZXCheckBoxNumberComboBoxListener() {
					@Override
					public void ValChanged(boolean aOwnVal, int aVal) {
						// The profile name is read when the callback runs, so the value goes to
						// the profile that is current at that moment.
						cfg.Brightness(cfg.CurrentLightProfileName(), aVal, aOwnVal);
					}
				});
		return (ZXIInterfaceConfigApplier.ZXListItemBase)ret;
	}

	private ZXIInterfaceConfigApplier.ZXListItemBase _CreateFontExtraWeight() {
		final ZXIConfigProvider cfg = ZXApp.Config();
		final ZXBool hasOwnVal = new ZXBool(true);
		final String styleName = cfg.CurrentStyleName();
		int fontExtraWeight = cfg.StyleFontExtraWeight(styleName, (byte)0, hasOwnVal);
		// Range 0..9 in steps of 1, starting from type 0's extra weight in the style that was
		// current when the row was built.
		View ret = ZXViewUtils.CreateCaptionNumberComboBox(ZXApp.Context, true, R.string.font_extra_weight, 1, 
				0, 9, 1, fontExtraWeight, new ZXNumberComboBoxListener() {					
					@Override
					public void NumberChanged(final int aVal) {
						// The same delta scheme as the line interval: picking 4 while type 0 is at
						// 2 gives a delta of 2, and a type at 1 becomes 3.
						final int aDelta = aVal - cfg.StyleFontExtraWeight(styleName, (byte)0, hasOwnVal);
						if (aDelta == 0)
							return;
						cfg.DelayChangeNotification(true);
						for (byte i = 0; i < 15; i++) {
							if (i == 10)
								continue;
							int oldVal = cfg.StyleFontExtraWeight(styleName, i, hasOwnVal);
							cfg.StyleFontExtraWeight(styleName, i, oldVal + aDelta, hasOwnVal.Val);
						}
						cfg.SendDelayedChangeNotification(true);
					}
				});
		return (ZXIInterfaceConfigApplier.ZXListItemBase)ret;
	}

	private ZXIInterfaceConfigApplier.ZXListItemBase _CreateFontSize() {
		final ZXIConfigProvider cfg = ZXApp.Config();
		final String styleName = cfg.CurrentStyleName();
		final ZXBool hasOwnVal = new ZXBool(false);
		int val = cfg.StyleFontSizeDPIOrPercent(styleName, (byte)0, hasOwnVal);
		// Range 6..55 in steps of 1. Unlike the delta rows, only paragraph type 0 is written, and
		// the value is set directly.
		View ret = ZXViewUtils.CreateCaptionNumberComboBox(ZXApp.Context, true, R.string.font_size, 1, 6, 
				55, 1, val, new ZXNumberComboBoxListener() {					
					@Override
					public void NumberChanged(int aVal) {						
						// hasOwnVal starts false and is passed to the read above, and its Val is
						// what this write uses.
						cfg.StyleFontSizeDPIOrPercent(styleName, (byte)0, (short)aVal, hasOwnVal.Val);
					}
				});
		return (ZXIInterfaceConfigApplier.ZXListItemBase)ret;
	}

	private ZXIInterfaceConfigApplier.ZXListItemBase _CreateFontWidth() {
		final ZXIConfigProvider cfg = ZXApp.Config();
		final ZXBool hasOwnVal = new ZXBool(true);
		final String styleName = cfg.CurrentStyleName();
		int fontWidth = cfg.StyleFontWidth(styleName, (byte)0, hasOwnVal);
		// Range 50..200 in steps of 5; picking 105 while type 0 is at 100 adds 5 to every
		// paragraph type but 10.
		View ret = ZXViewUtils.CreateCaptionNumberComboBox(ZXApp.Context, true, R.string.font_width, 1, 
				50, 200, 5, fontWidth, new ZXNumberComboBoxListener() {					
					@Override
					public void NumberChanged(final int aVal) {
						final int aDelta = aVal - cfg.StyleFontWidth(styleName, (byte)0, hasOwnVal);
						if (aDelta == 0)
							return;
						cfg.DelayChangeNotification(true);
						for (byte i = 0; i < 15; i++) {
							if (i == 10)
								continue;
							int oldVal = cfg.StyleFontWidth(styleName, i, hasOwnVal);
							cfg.StyleFontWidth(styleName, i, oldVal + aDelta, hasOwnVal.Val);
						}
						cfg.SendDelayedChangeNotification(true);
					}
				});
		return (ZXIInterfaceConfigApplier.ZXListItemBase)ret;
	}

	private ZXIInterfaceConfigApplier.ZXListItemBase _CreateMinSpaceWidth() {
		final ZXIConfigProvider cfg = ZXApp.Config();
		final String styleName = cfg.CurrentStyleName();
		final ZXBool hasOwnVal = new ZXBool(true);
		int fontWidth = cfg.StyleSpaceWidth(styleName, (byte)0, hasOwnVal);
		// Range 50..200 in steps of 5; the delta is applied to the style's space width for types
		// 0..14 except 10.
		View ret = ZXViewUtils.CreateCaptionNumberComboBox(ZXApp.Context, true, R.string.space_width, 1,
				50, 200, 5, fontWidth, new ZXNumberComboBoxListener() {
					@Override
					public void NumberChanged(final int aVal) {
						final int aDelta = aVal - cfg.StyleSpaceWidth(styleName, (byte)0, hasOwnVal);
						if (aDelta == 0)
							return;
						cfg.DelayChangeNotification(true);
						for (byte i = 0; i < 15; i++) {
							if (i == 10)
								continue;
							int oldVal = cfg.StyleSpaceWidth(styleName, i, hasOwnVal);
							cfg.StyleSpaceWidth(styleName, i, oldVal + aDelta, hasOwnVal.Val);
						}
						cfg.SendDelayedChangeNotification(true);
					}
				});
		return (ZXIInterfaceConfigApplier.ZXListItemBase)ret;
	}
	
	/**
	 * Builds the profiles header, with its caption and a check box tied to
	 * CloseFastSettingAfterChoosingProfile, above an empty iProfilesLL that _FillProfiles fills.
	 */
	private View _CreateProfiles() {
		final ZXIConfigProvider cfg = ZXApp.Config();
		LinearLayout ret = new LinearLayout(ZXApp.Context);
		ret.setOrientation(LinearLayout.VERTICAL);
		ZXIInterfaceConfigApplier.ZXListItemBase title = new ZXIInterfaceConfigApplier.ZXListItemBase(false);
		TextView tv = new TextView(ZXApp.Context);
		tv.setText(R.string.profiles);
		LinearLayout.LayoutParams sLP = new LinearLayout.LayoutParams(-2, -2);
		sLP.gravity = Gravity.CENTER_VERTICAL;
		title.addView(tv, sLP);
		CheckBox cb = new CheckBox(ZXApp.Context);
		cb.setText(R.string.close_fast_setting_by_profile);
		cb.setChecked(cfg.CloseFastSettingAfterChoosingProfile());
		cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean aIsChecked) {
				cfg.CloseFastSettingAfterChoosingProfile(aIsChecked);
			}
		});
		sLP = new LinearLayout.LayoutParams(-2, -2);
		sLP.leftMargin = 30;
		sLP.gravity = Gravity.CENTER_VERTICAL;
		title.addView(cb, sLP);
		sLP = new LinearLayout.LayoutParams(-1, -2);
		sLP.gravity = Gravity.CENTER_VERTICAL;
		ret.addView(title, sLP);
		
		iProfilesLL = new LinearLayout(ZXApp.Context);
		iProfilesLL.setOrientation(LinearLayout.VERTICAL);
		sLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		sLP.gravity = Gravity.CENTER_VERTICAL;
		ret.addView(iProfilesLL, sLP);		
		return ret;
	}
	
	/**
	 * The first fill happens when iProfilesLL has no children. Later fills reuse child i for
	 * profile i, so the child count must match the number of profiles.
	 */
	private void _FillProfiles() {
		if (iProfilesLL == null)
			return;
		final ZXIConfigProvider cfg = ZXApp.Config();
		ArrayList<String> profiles = cfg.LightProfileNames();
		String curProfile = cfg.CurrentLightProfileName();
		boolean firstFill = iProfilesLL.getChildCount() == 0;
		int cnt = profiles.size();
		for (int i = 0; i < cnt; i++) {
			ZXIInterfaceConfigApplier.ZXListItemBase v;
			ZXTextViewExt tv;
			if (firstFill) {
				v = new ZXIInterfaceConfigApplier.ZXListItemBase(false);
				LinearLayout.LayoutParams sLP = new LinearLayout.LayoutParams(-1, -2);
				sLP.gravity = Gravity.CENTER_VERTICAL;
				iProfilesLL.addView(v, sLP);
				tv = new ZXTextViewExt(ZXApp.Context);
				tv.setGravity(Gravity.CENTER_VERTICAL);
				// The row's layout params are reused here, so the text view fills the row's width.
				v.addView(tv, sLP);
			} else {
				v = (ZXIInterfaceConfigApplier.ZXListItemBase)iProfilesLL.getChildAt(i);
				tv = (ZXTextViewExt)v.getChildAt(0);
			}
			final String pName = profiles.get(i);
			String p = pName;
			// The current profile is marked with a "(*) " prefix; every name is indented by six
			// spaces.
			if (curProfile.equals(p))
				p = "(*) " + p;			
			
			tv.Text("      " + p);
			// On a reused row, setting the listener again replaces the old one, so a click uses
			// this fill's profile name.
			v.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View aV) {
					// The setting is read at click time, so a change to the header check box
					// applies to the next click at once. The dialog is dismissed before the
					// profile switch.
					if (cfg.CloseFastSettingAfterChoosingProfile())
						ParentDialog().dismiss();
					cfg.CurrentLightProfileName(pName);					
				}
			});
			
		}
	}
	/**
	 * Builds the styles header and an empty iStylesLL in the same way as _CreateProfiles, but with
	 * no check box.
	 */
	private View _CreateStyles() {
		LinearLayout ret = new LinearLayout(ZXApp.Context);
		ret.setOrientation(LinearLayout.VERTICAL);
		ZXIInterfaceConfigApplier.ZXListItemBase title = new ZXIInterfaceConfigApplier.ZXListItemBase(false);
		TextView tv = new TextView(ZXApp.Context);
		tv.setText(R.string.styles);
		LinearLayout.LayoutParams sLP = new LinearLayout.LayoutParams(-2, -2);
		sLP.gravity = Gravity.CENTER_VERTICAL;
		title.addView(tv, sLP);
		sLP = new LinearLayout.LayoutParams(-1, -2);
		sLP.gravity = Gravity.CENTER_VERTICAL;
		ret.addView(title, sLP);

		iStylesLL = new LinearLayout(ZXApp.Context);
		iStylesLL.setOrientation(LinearLayout.VERTICAL);
		sLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		sLP.gravity = Gravity.CENTER_VERTICAL;
		ret.addView(iStylesLL, sLP);
		return ret;
	}

	/**
	 * Mirrors _FillProfiles for style names. The first fill happens when iStylesLL has no
	 * children, and later fills reuse rows by index.
	 */
	private void _FillStyles() {
		if (iStylesLL == null)
			return;
		final ZXIConfigProvider cfg = ZXApp.Config();
		ArrayList<String> names = cfg.StyleNames();
		String cur = cfg.CurrentStyleName();
		boolean firstFill = iStylesLL.getChildCount() == 0;
		int cnt = names.size();
		for (int i = 0; i < cnt; i++) {
			ZXIInterfaceConfigApplier.ZXListItemBase v;
			ZXTextViewExt tv;
			if (firstFill) {
				v = new ZXIInterfaceConfigApplier.ZXListItemBase(false);
				LinearLayout.LayoutParams sLP = new LinearLayout.LayoutParams(-1, -2);
				sLP.gravity = Gravity.CENTER_VERTICAL;
				iStylesLL.addView(v, sLP);
				tv = new ZXTextViewExt(ZXApp.Context);
				tv.setGravity(Gravity.CENTER_VERTICAL);
				v.addView(tv, sLP);
			} else {
				v = (ZXIInterfaceConfigApplier.ZXListItemBase)iStylesLL.getChildAt(i);
				tv = (ZXTextViewExt)v.getChildAt(0);
			}
			final String pName = names.get(i);
			String p = pName;
			if (cur.equals(p))
				p = "(*) " + p;

			tv.Text("      " + p);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View aV) {
					// A style click only switches the current style and never closes the dialog.
					cfg.CurrentStyleName(pName);
				}
			});

		}
	}

}
