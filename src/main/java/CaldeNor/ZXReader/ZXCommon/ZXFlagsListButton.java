/*
 * Shows a set of up to 15 bit flags as newline-separated names on a button and edits them in a
 * checkbox dialog. The listener supplies each flag's name; a flag named null is neither listed nor
 * displayed. The dialog's checkboxes write iContent directly, and on dismissal the text is rebuilt
 * and the listener gets the final value. Content(short) sets the value from code without notifying
 * the listener.
 */
package CaldeNor.ZXReader.ZXCommon;

import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXShowDlgPrms;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXViewForDialog;
import CaldeNor.ZXReader.ZXInterfaces.ZXIInterfaceConfigApplier;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXViewUtils;

import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class ZXFlagsListButton extends Button {
	private ZXIFlagsListButtonListener iMultiListener;
	private short iContent = 0;
	/**
	 * When false, the dialog refuses to clear the last set flag.
	 */
	private boolean iCanOffAll;
	
	public ZXFlagsListButton(boolean aCanOffAll, ZXIFlagsListButtonListener aListener) {
		super(ZXApp.Context);
		iMultiListener = aListener;
		iCanOffAll = aCanOffAll;
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ZXShowDlgPrms pr = new ZXShowDlgPrms();
				pr.IsFullScreen = false;
				pr.View = new ZXMultiListDlg();
				pr.Cancelable = true;
				pr.NeedCancelInTitle = true;
				// Fires on any close, cancel included, so edits made before cancelling are still
				// reported.
				pr.DismissListener = new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						_UpdateButton();
						iMultiListener.Changed(iContent);
					}
				};
				ZXDialogHelper.ShowDialog(pr);
			}
		});
	}
	
	public short Content() {
		return iContent;
	}
	public void Content(short aContent) {
		iContent = aContent;
		_UpdateButton();
	}
	
	
	private void _UpdateButton() {
		String txt = "";
		String delim = "\n";
		// Walks 1, 2, 4 up to 16384; doubling 16384 overflows the short to -32768, which ends the
		// loop, so bit 15 is never read.
		for (short v = 1; v > 0; v *= 2)
			if ((iContent & v) != 0) {
				String name = iMultiListener.DisplayName(v);
				if (name != null)
					txt += name + delim;
			}
		// With no named flag set, the localized "none" string is shown; otherwise the trailing
		// newline is cut off.
		if (txt.length() == 0) txt = ZXApp.Strings().Get(R.string.none);
		else txt = txt.substring(0, txt.length() - delim.length());
		
		setText(txt);
	}
	
	public interface ZXIFlagsListButtonListener {
		String DisplayName(short aFlag);
		void Changed(short aContent);
	}
	
	private class ZXMultiListDlg extends ZXViewForDialog {
		public ZXMultiListDlg() {
			super(ZXApp.Context);
			setOrientation(LinearLayout.VERTICAL);
			
			ScrollView sv = new ScrollView(ZXApp.Context);
			ZXViewUtils.AddView(this, sv, true, true, LinearLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
			
			LinearLayout ll = ZXViewUtils.CreateLinearLayout(ZXApp.Context, false, true);
			sv.addView(ll);
			for (short v = 1; v > 0; v *= 2) {
				_Add(ll, iMultiListener.DisplayName(v), v);
			}
			
			ZXApp.InterfaceSettingsApplier().Apply(sv);
		}
		
		private void _Add(LinearLayout aParentLL, String aName, final short aVal) {
			if (aName == null) return;
			
			ZXIInterfaceConfigApplier.ZXListItemBase ll = new ZXIInterfaceConfigApplier.ZXListItemBase(false);
			
			CheckBox cb = ZXViewUtils.CreateCheckBox(getContext(), aName,
				new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						short content = iContent;
						if (isChecked) content |= aVal;
						else content &= ~aVal;
						// Unchecking the only set flag while iCanOffAll is false re-checks the
						// box. That re-check fires this listener with isChecked true, which leaves
						// iContent unchanged because the bit was never cleared.
						if (content == 0 && !iCanOffAll) buttonView.setChecked(true);
						else iContent = content;
					}
				}
			);
			ZXViewUtils.AddView(ll, cb, true, false, LinearLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
			ZXViewUtils.AddView(aParentLL, ll, true, false, LinearLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)cb.getLayoutParams();
			// Each side margin is a tenth of the DPI() value.
			params.leftMargin = ZXApp.System().DPI() / 10;
			params.rightMargin = ZXApp.System().DPI() / 10;
			cb.setLayoutParams(params);
			// Runs after the listener is attached, so checking fires it, but OR-ing a bit already
			// in iContent changes nothing.
			cb.setChecked((iContent & aVal) != 0);
		}
	}
}
