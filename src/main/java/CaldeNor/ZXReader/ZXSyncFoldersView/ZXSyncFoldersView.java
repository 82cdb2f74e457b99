/*
 * Full-screen dialog listing the folders that are watched for books, with a title bar above the
 * list and a dockable panel of Close, Add and Delete actions. Show builds the layout, hands the
 * list to a ZXSyncFoldersAdapter, registers the panel callbacks, and then opens the dialog. Add
 * and Delete go to the adapter. Closing always happens through dismissing the parent dialog, which
 * reports back to the listener given to Show.
 */
package CaldeNor.ZXReader.ZXSyncFoldersView;

import CaldeNor.ZXReader.CommonClasses.ZXListViewExt;
import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXCommon.ZXDockablePanelItemData;
import CaldeNor.ZXReader.ZXCommon.ZXDockablePanelView;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXShowDlgPrms;
import CaldeNor.ZXReader.ZXInterfaces.ZXIConfigProvider;
import CaldeNor.ZXReader.ZXInterfaces.ZXISyncFoldersView;
import CaldeNor.ZXReader.ZXInterfaces.ZXIView;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXWindowTitleBar;

import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class ZXSyncFoldersView extends ZXDockablePanelView implements ZXISyncFoldersView
{  
  /**
   * Created anew by each Show call; the panel buttons act on it.
   */
  private ZXSyncFoldersAdapter iAdapter;
  
  public void Show(final ZXIView.ZXIViewListener aListener)
  {
    LinearLayout ll = new LinearLayout(getContext());
    ll.setOrientation(LinearLayout.VERTICAL);    
    // The title text comes from the string provider, so it follows the chosen interface language.
    ZXWindowTitleBar tb = new ZXWindowTitleBar(getContext(), ZXApp.Strings().Get(R.string.folders), false, null, null, null, null, null); 
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.CENTER_VERTICAL;    
    ll.addView(tb, params);
    // Weight 1 with MATCH_PARENT makes the list take all the height left below the title bar.
    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    params1.weight = 1.0f;
    ZXListViewExt lv = new ZXListViewExt(getContext());
    ll.addView(lv, params1);
    iAdapter = new ZXSyncFoldersAdapter(lv);
    lv.setAdapter(iAdapter);
    
    // Init takes the layout and the callbacks; the panel items and their config key come from
    // these callbacks.
    Init(ll, false, new ZXDockablePanelView.ZXIDockablePanelCallbacks(){

      public boolean OnTouchInPanel()
      {
        return false;
      }

      public boolean HidePaneAfterAction()
      {
        // Whether the panel hides after an action is decided by the app-wide setting.
        return ZXApp.HidePaneAfterAction(false);
      }

      // The config key under which the panel items for this view are stored.
      public Short PanelItemsCfgKey()
      {
        return ZXIConfigProvider.ZXCfgKey.SyncFoldersViewPanelItems;
      }

      public ZXDockablePanelItemData[] GetPanelItems()
      {
        // Items 1, 2 and 3 carry the Close, Add and Delete labels and click handlers.
        return new ZXDockablePanelItemData[] 
               { 
                 new ZXDockablePanelItemData((byte) 1, 
                                             R.string.close, 
                                             (short) 2, 
                                             new View.OnClickListener()
                                             {
                                               public void onClick(View v)
                                               {
                                                 ParentDialog().dismiss();                                               
                                               } 
                                             }),
                 new ZXDockablePanelItemData((byte) 2, 
                                             R.string.add, 
                                             (short) 7, 
                                             new View.OnClickListener()
                 {
                   public void onClick(View v)
                   { 
                     // Add opens a directory chooser; the list refreshes only once a folder is
                     // chosen.
                     iAdapter.Add();                                                 
                   } 
                 }),
                 new ZXDockablePanelItemData((byte) 3, 
                                             R.string.delete, 
                                             (short) 19, 
                                             new View.OnClickListener()
                 {
                   public void onClick(View v)
                   { 
                     // Delete asks for confirmation only when some row is checked.
                     iAdapter.Delete();                                                 
                   } 
                 })
               };
      }

      public boolean OnKeyEvent(KeyEvent aKeyEvent)
      { 
        // Returning false leaves every key and touch event unconsumed.
        return false;
      }

      public boolean OnTouchEvent(MotionEvent aEvent)
      {
        return false;
      }
    });     

    // Interface settings are applied after Init so they reach the finished panel.
    ZXApp.InterfaceSettingsApplier().Apply(this);
    final ZXShowDlgPrms prms = new ZXShowDlgPrms();
    prms.IsFullScreen = true;
    prms.View = this;
    prms.Cancelable = true;
    prms.KeyListener = new DialogInterface.OnKeyListener() {

      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
      {        
        // Dialog key presses are routed through the view's own key handling.
        return ((ZXSyncFoldersView)prms.View).OnKeyEvent(event);
      }
    };
    prms.DismissListener = new DialogInterface.OnDismissListener() {
      
      public void onDismiss(DialogInterface dialog)
      {
        // Any dismissal, from Close, the panel button or cancelling, tells the listener the view
        // has closed.
        aListener.OnClosed();
      }
    };
    
    ZXDialogHelper.ShowDialog(prms);    
  }

  
  /**
   * Dismissing the parent dialog triggers the dismiss listener set in Show.
   */
  public void Close()
  {
    ParentDialog().dismiss();
  }

  public void OnAppActivated()
  {
  }

  public void OnAppDeActivated()
  {
  }
}
