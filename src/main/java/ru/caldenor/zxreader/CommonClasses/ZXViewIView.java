/*
 * Wraps a given view in a centred LinearLayout so a host can show it through ZXIView2. The host
 * passes its listener to OnShow, and Close and OnBackPressed later use that listener, so OnShow
 * must come first. Key events go to an optional key listener, back presses cancel and close only
 * when the view is cancelable, and OnClose reports the end to the dismiss listener.
 */
package ru.caldenor.zxreader.CommonClasses;

import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import ru.caldenor.zxreader.ZXInterfaces.ZXIInterfaceConfigApplier;
import ru.caldenor.zxreader.ZXInterfaces.ZXIView2;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXUtils;
import ru.caldenor.zxreader.ZXViewUtils;

public class ZXViewIView extends LinearLayout implements ZXIView2 {

	public interface ZXICancelListener {
		void OnCancel();
	}

	private ZXIViewListener2 iViewListener;
	private final DialogInterface.OnDismissListener iFinishListener;
	private OnKeyListener iKeyListener;
	private ZXICancelListener iCancelListener;
	private final boolean iCancelable;	

	public ZXViewIView(View aV, DialogInterface.OnDismissListener aFinishListener) {
		this(aV, true, aFinishListener);
	}

	public ZXViewIView(View aV, boolean aCancelable, DialogInterface.OnDismissListener aFinishListener) {
		super(ZXApp.Context);
		iCancelable = aCancelable;
		iFinishListener = aFinishListener;

		ZXViewUtils.AddView(this, aV, true, true, -1, Gravity.CENTER);

		ZXIInterfaceConfigApplier applier = ZXApp.InterfaceSettingsApplier();
		// With no applier, the interface settings are skipped.
		if (applier!=null) applier.Apply(this);	
	}

	public void SetOnKeyListener(OnKeyListener aKeyListener) {
		iKeyListener=aKeyListener;
	}

	public void SetOnCancelListener(ZXICancelListener aCancelListener) {
		iCancelListener=aCancelListener;
	}

	@Override
	public View OnShow(ZXIViewListener2 aListener) {
		iViewListener=aListener;
		return ContainerView();
	}	

	@Override
	public View ContainerView() {
		return this;
	}

	@Override
	public void ConfigChanged(ArrayList<Short> aKeys) {
	}

	@Override
	public void OnClose() {
		if (iFinishListener!=null) {
			// Passes null because no DialogInterface is involved.
			iFinishListener.onDismiss(null);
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
		boolean ret = false;
		// The key listener receives the code from ZXUtils.GetCode together with the event.
		int key = ZXUtils.GetCode(ev);
		if (iKeyListener!=null) {
			ret=iKeyListener.onKey(this, key, ev);
		}
		// Without a key listener the event is reported as unhandled.
		return ret;
	}

	@Override
	public void OnBackPressed() {
		// A view that is not cancelable ignores back presses; otherwise the cancel listener runs
		// before the view is closed.
		if (iCancelable) {
			if (iCancelListener!=null) {
				iCancelListener.OnCancel();				
			}
			iViewListener.Close();
		}
	}

	public void Close() {
		iViewListener.Close();
	}

}
