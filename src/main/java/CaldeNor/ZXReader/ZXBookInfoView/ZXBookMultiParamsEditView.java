/*
 * Shows a full-screen editable list of book reference values inside a dockable panel and hands the
 * edited list back when the dialog closes. The static Show builds the view and passes it to
 * ZXApp.ShowView. The constructor stacks a title bar above a list view whose content comes from a
 * ZXBookMultiParamsEditAdapter. The instance Show(ZXIViewListener) opens the dialog. Its dismiss
 * listener reports the adapter's current values to the edit listener and then tells the view
 * listener the view has closed.
 */
package CaldeNor.ZXReader.ZXBookInfoView;

import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXCommon.ZXDockablePanelItemData;
import CaldeNor.ZXReader.ZXCommon.ZXDockablePanelView;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXShowDlgPrms;
import CaldeNor.ZXReader.ZXInterfaces.ZXIConfigProvider;
import CaldeNor.ZXReader.ZXInterfaces.ZXIView;
import CaldeNor.ZXReader.ZXListOrScrollView.ZXListOrScrollView;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXReader2.ZXILibraryDBProvider;
import CaldeNor.ZXReader.ZXWindowTitleBar;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class ZXBookMultiParamsEditView extends ZXDockablePanelView implements ZXIView {
  /**
   * Receives the adapter's list as it stands when the dialog is dismissed, including any entries
   * added through the panel's Add item.
   */
  public interface ZXIBookMultiParamsEditListener {
    void Finished(ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData> aVals);
  }

  public static void Show(String aTitle, boolean aIsSequence, boolean aIsNeedSequenceNumber,
    ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData> aCurrentItems, String[] aAllItems,
    int aMaxLength, ZXIBookMultiParamsEditListener aListener)
  {
    ZXBookMultiParamsEditView v = new ZXBookMultiParamsEditView(aTitle, aIsSequence,
      aIsNeedSequenceNumber, aCurrentItems, aAllItems, aMaxLength, aListener);
    ZXApp.ShowView(v);
  }

  /**
   * Reads the live list from the adapter rather than a snapshot, so the result reflects every Add
   * made while the dialog was open.
   */
  protected ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData> Vals() {
    return iAdapter.Vals();
  }

  private ZXBookMultiParamsEditView(String aTitle, boolean aIsSequence, boolean aIsNeedSequenceNumber,
    ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData> aCurrentItems, String[] aAllItems,
    int aMaxLength, ZXIBookMultiParamsEditListener aListener)
  {
    iListener = aListener;
    LinearLayout ll = new LinearLayout(ZXApp.Context);
    ll.setOrientation(LinearLayout.VERTICAL);
    // The title bar starts with an empty title; the real title is set at the very end of the
    // constructor, after Init.
    iTB = new ZXWindowTitleBar(ZXApp.Context, "", false, null, null, null, null, null);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
      LinearLayout.LayoutParams.WRAP_CONTENT);
    ll.addView(iTB, params);
    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
      LinearLayout.LayoutParams.FILL_PARENT);
    // A weight of 1 with FILL_PARENT height lets the list take all the height left below the
    // wrap-content title bar.
    params.weight = 1.0f;
    iView = new ZXListOrScrollView(false);
    ll.addView(iView, params);
    iAdapter = new ZXBookMultiParamsEditAdapter(aTitle, aIsSequence, aIsNeedSequenceNumber,
      aCurrentItems, aAllItems, aMaxLength);
    iView.SetAdapter(iAdapter);

    ZXApp.InterfaceSettingsApplier().Apply(this);

    // Touch and key events are left unhandled by returning false. The panel exposes two items.
    // Close dismisses the parent dialog, which leads into the dismiss listener set in Show. Add
    // appends a new entry through the adapter.
    Init(ll, false, new ZXDockablePanelView.ZXIDockablePanelCallbacks() {
      public boolean OnTouchEvent(MotionEvent event) {
        return false;
      }

      public boolean OnKeyEvent(KeyEvent event) {
        return false;
      }

      public boolean HidePaneAfterAction() {
        return ZXApp.HidePaneAfterAction(false);
      }

      public ZXDockablePanelItemData[] GetPanelItems() {
        return new ZXDockablePanelItemData[] {
          new ZXDockablePanelItemData((byte)1, R.string.close,
            (short)2, new View.OnClickListener() {
              public void onClick(View v) {
                ParentDialog().dismiss();
              }
            }
          ),
          new ZXDockablePanelItemData((byte)2, R.string.add,
            (short)7, new View.OnClickListener() {
              public void onClick(View v) {
                iAdapter.Add();
              }
            }
          )
        };
      }

      public boolean OnTouchInPanel() {
        return false;
      }

      public Short PanelItemsCfgKey() {
        return ZXIConfigProvider.ZXCfgKey.Custom1PanelItem;
      }
    });
    iTB.Title(aTitle);
  }

  /**
   * Opens the view as a cancelable full-screen dialog, and the key listener forwards keys to this
   * view's OnKeyEvent. The dismiss listener first passes Vals() to the edit listener and then
   * calls OnClosed, so the edited list is delivered before the caller learns the view is gone.
   * Cancelling on Android also ends in onDismiss, so a cancel still reports values.
   */
  public void Show(ZXIViewListener aListener) {
    ZXShowDlgPrms prms = new ZXShowDlgPrms();
    prms.IsFullScreen = true;
    prms.Cancelable = true;
    prms.View = this;
    prms.KeyListener = new DialogInterface.OnKeyListener() {
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return ((ZXBookMultiParamsEditView)prms.View).OnKeyEvent(event);
      }
    };
    prms.DismissListener = new DialogInterface.OnDismissListener() {
      public void onDismiss(DialogInterface dialog) {
        iListener.Finished(((ZXBookMultiParamsEditView)prms.View).Vals());
        aListener.OnClosed();
      }
    };
    ZXDialogHelper.ShowDialog(prms);
  }

  /**
   * Goes through the same dismiss path as the panel's Close item, so closing from code still
   * delivers the values to the edit listener.
   */
  public void Close() {
    ParentDialog().dismiss();
  }

  public void OnAppActivated() {
  }

  public void OnAppDeActivated() {
  }

  private ZXIBookMultiParamsEditListener iListener;
  private ZXWindowTitleBar iTB;
  private ZXListOrScrollView iView;
  private ZXBookMultiParamsEditAdapter iAdapter;
}
