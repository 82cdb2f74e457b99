/*
 * Full-screen view listing one OPDS book's details through ZXOPDSBookInfoAdapter beneath a title
 * bar. The host calls OnShow to hand over its listener, and the close button and back key use it
 * to request closing. OnClose then unregisters the adapter from the downloader and reports the
 * dismissal to the caller's listener.
 */
package ru.caldenor.zxreader.ZXOPDSView;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import ru.caldenor.zxreader.CommonClasses.ZXListViewExt;
import ru.caldenor.zxreader.ZXInterfaces.ZXIOPDSView;
import ru.caldenor.zxreader.ZXInterfaces.ZXIView2;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXWindowTitleBar;

public class ZXOPDSBookInfoDlg extends LinearLayout implements ZXIView2
{

  final private DialogInterface.OnDismissListener iCloseListener;
  private ZXOPDSBookInfoAdapter iAdapter;
  private ZXIView2.ZXIViewListener2 iViewListener;

  /**
   * Builds the view and asks the app to show it full screen; aCloseListener fires from OnClose.
   */
  public static void Show(ZXOPDSItemData aBook, byte[] aBuf8, ZXIOPDSView.ZXIOPDSViewListener aListener, 
                          final DialogInterface.OnDismissListener aCloseListener)
  {
    ZXApp.Show(new ZXOPDSBookInfoDlg(ZXApp.Context, aBook, aBuf8, aListener, aCloseListener), ZXApp.ShowView2_FullScreen);
  }

  private ZXOPDSBookInfoDlg(Context aCtx, ZXOPDSItemData aBook, byte[] aBuf8, ZXIOPDSView.ZXIOPDSViewListener aListener, 
                          final DialogInterface.OnDismissListener aCloseListener)
  {
    super(aCtx);
    iCloseListener = aCloseListener;
    setOrientation(LinearLayout.VERTICAL);

    // The close button relies on iViewListener, which is assigned only in OnShow.
    ZXWindowTitleBar tb =  new ZXWindowTitleBar(ZXApp.Context, "OPDS - book info", false, new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        iViewListener.Close();
      }
    }, null, null, null, null);
    addView(tb, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

    // Weight 1 lets the list fill the height left under the title bar. The top margin is a tenth
    // of the DPI, so 320 DPI gives 32 pixels.
    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    ListView lv = new ZXListViewExt(aCtx);
    params.weight = 1f;
    params.topMargin = ZXApp.System().DPI()/10;
    lv.setLayoutParams(params);
    lv.setClickable(false);
    addView(lv, params);
    iAdapter = new ZXOPDSBookInfoAdapter(lv, this, aBook, aBuf8, aListener);
    lv.setAdapter(iAdapter);    

    ZXApp.InterfaceSettingsApplier().Apply(this);
  }

  @Override
  public View OnShow(ZXIView2.ZXIViewListener2 aListener)
  {
    iViewListener = aListener;
    return ContainerView();
  }

  @Override
  public View ContainerView()
  {
    return this;
  }

  @Override
  public void ConfigChanged(ArrayList<Short> aKeys)
  {
    
  }

  @Override
  public void OnClose()
  {
    iAdapter.Dismissed();
    // Passes null as the dialog, since no DialogInterface exists here.
    iCloseListener.onDismiss(null);
  }

  @Override
  public void OnAppActivated()
  {
    
  }

  @Override
  public void OnAppDeActivated()
  {
    
  }

  @Override
  public boolean OnKeyEvent(KeyEvent aEvent)
  {
    // Returns false, leaving every key event unhandled by this view.
    return false;
  }

  @Override
  public void OnBackPressed()
  {
    iViewListener.Close();    
  }
}
