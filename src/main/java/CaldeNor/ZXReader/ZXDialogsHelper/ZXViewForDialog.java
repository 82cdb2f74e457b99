/*
 * A LinearLayout that remembers the dialog hosting it, so its click handlers can dismiss that
 * dialog.
 */
package CaldeNor.ZXReader.ZXDialogsHelper;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;

public class ZXViewForDialog extends LinearLayout
{
private Dialog iDialog;


public ZXViewForDialog(Context aContext)
//----------------------------------------------
{
	super(aContext);
}


/**
 * Returns null until the setter has been called.
 */
public Dialog ParentDialog() {
	return iDialog;
}


public void ParentDialog(Dialog aDlg) {
	iDialog = aDlg;
}


}
