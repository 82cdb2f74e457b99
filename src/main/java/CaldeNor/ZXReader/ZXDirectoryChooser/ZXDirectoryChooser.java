/*
 * Shows a full-screen dialog in which the user browses folders and picks one, then reports the
 * result to a ZXDirectoryChooserListener. Init stores the listener and options, and Show builds
 * the title bar, the list and its ZXDirectoryChooserAdapter, plus a panel of action buttons. The
 * adapter calls back into PathChanged when the folder changes and into Choose when an entry is
 * picked. The flag iChoiceReported is shared between Choose, _Close and the dismiss listener, so
 * that Choosed(null) is sent on dismissal only if nothing was reported before. Init must therefore
 * run before Show.
 */
package CaldeNor.ZXReader.ZXDirectoryChooser;

import CaldeNor.ZXReader.CommonClasses.ZXListViewExt;
import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXCommon.ZXDockablePanelItemData;
import CaldeNor.ZXReader.ZXCommon.ZXDockablePanelView;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXShowDlgPrms;
import CaldeNor.ZXReader.ZXInterfaces.ZXIConfigProvider;
import CaldeNor.ZXReader.ZXInterfaces.ZXIDirectoryChooser;
import CaldeNor.ZXReader.ZXInterfaces.ZXIView;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXViewUtils;
import CaldeNor.ZXReader.ZXWindowTitleBar;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

public class ZXDirectoryChooser extends ZXDockablePanelView implements ZXIDirectoryChooser
{
private ZXDirectoryChooserAdapter iAdapter;
private ZXWindowTitleBar iWindowTitle;
private String iInitialDir;
private boolean iSupportArchive;
/**
 * Set once the listener has been told the outcome. The dismiss listener checks it to avoid a
 * second report.
 */
private boolean iChoiceReported;

private ZXIDirectoryChooser.ZXDirectoryChooserListener iListener;


@Override
public void Init(boolean aSupportArchive, String aInitialDir, ZXIDirectoryChooser.ZXDirectoryChooserListener aListener)
//--------------------------------------------------------------------------------------------------
{
	iListener = aListener;
	iSupportArchive = aSupportArchive;
	iInitialDir = aInitialDir;
	iChoiceReported = false;
}


@Override
public void Show(final ZXIView.ZXIViewListener aListener)
//-------------------------------------------------
{
	// The content goes into a separate layout, which Init(ll, ...) below passes to the dockable
	// panel base.
	LinearLayout ll = new LinearLayout(ZXApp.Context);
	ll.setOrientation(LinearLayout.VERTICAL);
	setOrientation(LinearLayout.VERTICAL);

	
	// The title bar must exist before the adapter is built, because the adapter's constructor
	// loads the first folder and calls PathChanged, which writes to this title bar.
	iWindowTitle = new ZXWindowTitleBar(ZXApp.Context, "", true, null, null, null, null, null);
	    ZXViewUtils.AddView(ll, iWindowTitle, true, false, -1, 3);


	ListView lv = new ZXListViewExt(ZXApp.Context);
		ZXViewUtils.AddView(ll, lv, true, true, 1, 17);

	
	// Building the adapter loads iInitialDir right away, so Init must have set iInitialDir and
	// iSupportArchive first.
	iAdapter = new ZXDirectoryChooserAdapter(this, lv, iSupportArchive, iInitialDir);
    lv.setAdapter(iAdapter);
	
	
    Init(ll, false, 
    		new ZXDockablePanelView.ZXIDockablePanelCallbacks()
			{
				public boolean HidePaneAfterAction() {
					return ZXApp.HidePaneAfterAction(false);
				}
	
				
				public Short PanelItemsCfgKey() {
					return ZXIConfigProvider.ZXCfgKey.DirectoryChooserPanelItems;
				}
	
				
				public boolean OnTouchEvent(MotionEvent event) {
					return false;
				}
	
				
    	// The panel handles no keys itself; returning false leaves them to the default handling.
    	public boolean OnKeyEvent(KeyEvent aKeyEvent) {
    	    return false;
    	}

    	
				public boolean OnTouchInPanel() {
					return false;
				}
	
				
    	public ZXDockablePanelItemData[] GetPanelItems() {
    		// The buttons are close, go to the parent, create a folder, apply the current folder,
    		// and close again.
    		return new ZXDockablePanelItemData[] {
    				new ZXDockablePanelItemData((byte) 1, R.string.close, (short) 2, 
    						new View.OnClickListener()
    						{
								public void onClick(View v) {
									ParentDialog().dismiss();
								}
    						}),

    				new ZXDockablePanelItemData((byte) 2, R.string.to_parent, (short) 34, 
    						new View.OnClickListener()
    						{
								public void onClick(View v) {
									// At the root Up() returns false, so "to parent" closes the
									// dialog there.
									if(!iAdapter.Up())
										ParentDialog().dismiss();
								}
    						}),

    				new ZXDockablePanelItemData((byte) 3, R.string.create, (short) 7, 
    						new View.OnClickListener()
    						{
								public void onClick(View v) {
									iAdapter.CreateDir();
								}
    						}),

    				new ZXDockablePanelItemData((byte) 4, R.string.apply, (short) 36, 
					new View.OnClickListener()
					{
						public void onClick(View v) {
							// Chooses the folder being shown, as opposed to one of the listed
							// entries.
							iAdapter.ApplyCurrent();
						}
					}),
					
    				new ZXDockablePanelItemData((byte) 5, R.string.close, (short) 2, 
    						new View.OnClickListener()
    						{
								public void onClick(View v) {
									ParentDialog().dismiss();
								}
    						})
					};
		}
    });

		
	ZXApp.InterfaceSettingsApplier().Apply(this);
	
	ZXShowDlgPrms prms = new ZXShowDlgPrms();
	
	prms.IsFullScreen = true;
	// Not cancelable, so the dialog leaves only through these buttons, the back key or a choice.
	prms.Cancelable = false;
	prms.View = this;
	
	prms.KeyListener = new DialogInterface.OnKeyListener()
	{
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Dialog key events go to this view's OnKeyEvent.
			return ZXDirectoryChooser.this.OnKeyEvent(event);
		}
    }; 
 
	
	// Runs on every dismissal; the listener receives Choosed(null) only when no choice was
	// reported yet.
	prms.DismissListener = new DialogInterface.OnDismissListener()
	{
		public void onDismiss(DialogInterface dialog)
		{
			// The caller's view listener hears of every closing, whatever the reason.
			aListener.OnClosed();
			if(!iChoiceReported)
				iListener.Choosed(null);
		}
	};

	
	ZXDialogHelper.ShowDialog(prms);
}


@Override
public void OnAppActivated() {
}


@Override
public void OnAppDeActivated() {
}


@Override
public boolean onKeyDown(int keyCode, KeyEvent event)
//-----------------------------------------------------
{
	// Back moves up one folder. At the root it closes with a null choice, and the event is
	// consumed in both cases.
	if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
	    if(!iAdapter.Up())
	    	_Close();
	    return true;
    } else {
    	return super.onKeyDown(keyCode, event);
    }
    
}


private void _Close()
//-------------------
{
	// The flag is set before dismiss(), because the dismiss listener would otherwise send a second
	// Choosed(null).
	iChoiceReported = true;
	iListener.Choosed(null);
	ParentDialog().dismiss();
}


/**
 * The listener decides: if Choosed returns true, the choice counts and the dialog closes; if it
 * returns false, the dialog stays open for another pick.
 */
public void Choose(String aDir)
//-----------------------------
{
	if(iListener.Choosed(aDir)) {
		iChoiceReported = true;
		ParentDialog().dismiss();
	}
}


/**
 * Called by the adapter on each folder load, so the title always shows the current path.
 */
public void PathChanged(String aPath) {
	iWindowTitle.Title(aPath);
}


@Override
public void Close() {
	ParentDialog().dismiss();
}


}
