/*
 * Shows a list of ID/name items as a button whose text lists the names of the enabled items, one
 * per line. Clicking the button opens a dialog with one checkbox per item, and ticking a box
 * writes straight into the button's own item array. When the dialog is dismissed, the text is
 * rebuilt and the listener receives that array. Content(...) must be set before the first click,
 * because both the dialog and the text walk the stored items.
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

public class ZXIDsListButton extends Button {
	public interface ZXIIDsListButtonListener {
		/**
		 * Receives the button's live internal array, not a copy, so any edits the receiver makes
		 * change the button's items too.
		 */
		void Changed(Data[] aContent);
	}

	private ZXIIDsListButtonListener iIDsListener;
	private Data[] iContent;

	public ZXIDsListButton(ZXIIDsListButtonListener aListener) {
		super(ZXApp.Context);

		iIDsListener = aListener;

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ZXShowDlgPrms prms = new ZXShowDlgPrms();
				prms.IsFullScreen = false;
				prms.View = new ZXIDsListDlg();
				prms.Cancelable = true;
				prms.NeedCancelInTitle = true;
				prms.DismissListener = new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						_UpdateButton();
						iIDsListener.Changed(iContent);
					}
				};
				ZXDialogHelper.ShowDialog(prms);
			}
		});
	}

	public Data[] Content() {
		return _CloneData(iContent);
	}

	public void Content(Data[] aContent) {
		iContent = _CloneData(aContent);

		_UpdateButton();
	}

	/**
	 * Builds a new Data for each entry so that the button and the caller never share item objects.
	 */
	private Data[] _CloneData(Data[] aSrc) {
		Data[] ret = new Data[aSrc.length];
		for (int i = 0; i < aSrc.length; i++) {
			Data d = new Data();
			d.ID = aSrc[i].ID;
			d.Name = aSrc[i].Name;
			d.On = aSrc[i].On;
			ret[i] = d;
		}
		return ret;
	}

	/**
	 * Appends the name of each item with On set, plus a newline, then drops the last newline. For
	 * example, A on, B off and C on give "A\nC". With no item enabled, the text is the none
	 * string.
	 */
	private void _UpdateButton() {
		String txt = "";
		String delim = "\n";
		for (Data d : iContent) {
			if (d.On) txt += d.Name + delim;
		}
		if (txt.length() == 0) txt = ZXApp.Strings().Get(R.string.none);
			else txt = txt.substring(0, txt.length() - delim.length());
		setText(txt);
	}

	/**
	 * This is an inner class, not a static one, so each instance is bound to an enclosing button.
	 */
	public class Data {
		public int ID;
		public String Name;
		public boolean On;
	}

	private class ZXIDsListDlg extends ZXViewForDialog {

		public ZXIDsListDlg() {
			super(ZXApp.Context);

			setOrientation(LinearLayout.VERTICAL);

			ScrollView sv = new ScrollView(ZXApp.Context);
			ZXViewUtils.AddView(this, sv, true, true, -1, Gravity.CENTER);

			LinearLayout ll = ZXViewUtils.CreateLinearLayout(ZXApp.Context, false, true);
			sv.addView(ll);

			for (Data d : iContent) _Add(ll, d);

			ZXApp.InterfaceSettingsApplier().Apply(sv);
		}

		private void _Add(LinearLayout aParentLL, final Data aData) {
			ZXIInterfaceConfigApplier.ZXListItemBase ll = new ZXIInterfaceConfigApplier.ZXListItemBase(false);

			CheckBox cb = ZXViewUtils.CreateCheckBox(getContext(), aData.Name,
					new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// Edits the shared item in place, and the button only picks up the
							// change when the dialog is dismissed.
							aData.On = isChecked;
						}
					});
			ZXViewUtils.AddView(ll, cb, true, false, -1, Gravity.CENTER);

			ZXViewUtils.AddView(aParentLL, ll, true, false, -1, Gravity.CENTER);

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cb.getLayoutParams();
			// Each side margin is a tenth of the DPI value, so a DPI of 160 gives 16.
			params.leftMargin = ZXApp.System().DPI() / 10;
			params.rightMargin = ZXApp.System().DPI() / 10;
			cb.setLayoutParams(params);

			// Runs after the listener is attached, so it fires the listener once with the current
			// value and leaves On unchanged.
			cb.setChecked(aData.On);
		}
	}
}
