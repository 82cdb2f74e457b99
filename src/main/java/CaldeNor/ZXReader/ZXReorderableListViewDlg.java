/*
 * Wraps a ZXReorderableListView in a cancelable, non-fullscreen dialog and reports the items when
 * it closes. Show builds the dialog view, which copies the items into the list, and hands it to
 * ZXDialogHelper. The dismiss listener then calls OnDismiss, which passes the list's current array
 * to the caller's listener.
 */
package CaldeNor.ZXReader;

import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXShowDlgPrms;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXViewForDialog;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXReorderableListView.ZXReorderableListViewBaseItemData;

import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;

public class ZXReorderableListViewDlg extends ZXViewForDialog
{
  //********************** <ZXReorderableListViewDlgFinishedListener> *********************
  public interface ZXReorderableListViewDlgFinishedListener
  {
    void Finished(ZXReorderableListViewBaseItemData[] aItems);
  }
  //********************** </ZXReorderableListViewDlgFinishedListener> *********************
  
  
  public static void Show(ZXReorderableListViewBaseItemData[] aItems, ZXReorderableListViewDlgFinishedListener aListener)
  {
    final ZXReorderableListViewDlg dlg = new ZXReorderableListViewDlg(aItems, aListener);
    ZXShowDlgPrms prms = new ZXShowDlgPrms();
    prms.IsFullScreen = false; prms.View = dlg; prms.Cancelable = true; prms.NeedCancelInTitle = true;
    prms.DismissListener = new DialogInterface.OnDismissListener() {@Override public void onDismiss(DialogInterface dialog) {dlg.OnDismiss();}};
    ZXDialogHelper.ShowDialog(prms);
  }

  /**
   * Runs on every dismiss, cancel included, and does not check IsChanged, so the listener always
   * gets the array, reordered or not.
   */
  protected void OnDismiss() {iListener.Finished(iLV.Items());}

  private ZXReorderableListViewDlgFinishedListener iListener;
  private ZXReorderableListView iLV;

  protected ZXReorderableListViewDlg(ZXReorderableListViewBaseItemData[] aItems, ZXReorderableListViewDlgFinishedListener aListener)
  {
    super(ZXApp.Context); 
    iListener = aListener;
    iLV = new ZXReorderableListView(ZXApp.Context);
    ZXViewUtils.AddView(this, iLV, true, false, -1, Gravity.CENTER);
    ZXApp.InterfaceSettingsApplier().Apply(iLV);
    iLV.Items(aItems);
    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)iLV.getLayoutParams();
    // Layout params exist only after AddView, so the width is set after adding; it is the portrait
    // screen width less 50.
    lp.width = ZXApp.System().PortraitScreenSize().Width-50;
  }
}
