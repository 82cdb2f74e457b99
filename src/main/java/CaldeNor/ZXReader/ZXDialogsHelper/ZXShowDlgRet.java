/*
 * Pairs a shown dialog with its list view.
 */
package CaldeNor.ZXReader.ZXDialogsHelper;

import android.app.Dialog;
import android.widget.ListView;

public class ZXShowDlgRet
{
public Dialog Dlg;
public ListView LV;
}
