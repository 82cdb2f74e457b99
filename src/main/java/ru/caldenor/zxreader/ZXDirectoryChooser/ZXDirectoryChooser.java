/*
 * Shows a folder picker as a dockable panel. `Init` must run before `OnShow`, because `OnShow`
 * passes the stored archive flag and start folder to the adapter it creates. `OnShow` stacks a
 * title bar above a list and registers the panel buttons. The adapter calls back into
 * `PathChanged` to update the title and into `Choose` to report a pick. `Choose` closes the view
 * only when the listener accepts the folder, and `OnClose` reports null when no folder was
 * accepted.
 */
package ru.caldenor.zxreader.ZXDirectoryChooser;

import CaldeNor.ZXReader.R;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import ru.caldenor.zxreader.CommonClasses.ZXListViewExt;
import ru.caldenor.zxreader.ZXCommon.ZXDockablePanelItemData;
import ru.caldenor.zxreader.ZXCommon.ZXDockablePanelView;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXInterfaces.ZXIDirectoryChooser;
import ru.caldenor.zxreader.ZXInterfaces.ZXIView2;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXViewUtils;
import ru.caldenor.zxreader.ZXWindowTitleBar;

public class ZXDirectoryChooser extends ZXDockablePanelView implements ZXIDirectoryChooser
{
	/**
	 * Only stores the values; nothing is built until `OnShow` passes them to the adapter.
	 */
	public void Init(boolean aSupportArchive, String aInitialDir, ZXIDirectoryChooser.ZXDirectoryChooserListener aListener)
	{
		iListener=aListener;
		iSupportArchive=aSupportArchive;
		iInitialDir=aInitialDir;
	}
	
	public View OnShow(final ZXIView2.ZXIViewListener2 aListener)
	{
		// Kept so that `Choose` and `OnBackPressed` can close the view later.
		iViewListener=aListener;
		LinearLayout ll=new LinearLayout(ZXApp.Context);
		ll.setOrientation(LinearLayout.VERTICAL);
		setOrientation(LinearLayout.VERTICAL);
		iWindowTitle=new ZXWindowTitleBar(ZXApp.Context, "", true, null, null, null, null, null);
		ZXViewUtils.AddView(ll, iWindowTitle, true, false, LinearLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT);
		ListView lv=new ZXListViewExt(ZXApp.Context);
		ZXViewUtils.AddView(ll, lv, true, true, 1, Gravity.CENTER);
		// The adapter constructor loads the start folder at once and calls `PathChanged`, so
		// `iWindowTitle` has to exist before this line.
		iAdapter=new ZXDirectoryChooserAdapter(this, lv, iSupportArchive, iInitialDir);
		lv.setAdapter(iAdapter);
		
		// The key and touch callbacks return false, so those events are not consumed here.
		Init(ll, false, new ZXDockablePanelView.ZXIDockablePanelCallbacks()
		{
			public boolean HidePaneAfterAction()
			{
				return ZXApp.HidePaneAfterAction(false);
			}
			public boolean OnKeyEvent(KeyEvent aEvent)
			{
				return false;
			}
			public boolean OnTouchEvent(MotionEvent aEvent)
			{
				return false;
			}
			public ZXDockablePanelItemData[] GetPanelItems()
			{
				return new ZXDockablePanelItemData[]
						{
						new ZXDockablePanelItemData((byte) 1, R.string.close, (short) 2, new View.OnClickListener()
						{
							public void onClick(View aView)
							{
								aListener.Close();
							}
						}),
						new ZXDockablePanelItemData((byte) 2, R.string.to_parent, (short) 34, new View.OnClickListener()
						{
							public void onClick(View aView)
							{
								// At the top level, or when moving up fails, `Up` returns false
								// and this button closes the chooser instead.
								if (!iAdapter.Up())
									aListener.Close();
							}
						}),
						new ZXDockablePanelItemData((byte) 3, R.string.create, (short) 7, new View.OnClickListener()
						{
							public void onClick(View aView)
							{
								iAdapter.CreateDir();
							}
						}),
						new ZXDockablePanelItemData((byte) 4, R.string.apply, (short) 36, new View.OnClickListener()
						{
							public void onClick(View aView)
							{
								// Chooses the folder whose contents are currently listed, not a
								// row inside it.
								iAdapter.ApplyCurrent();
							}
						}),
						new ZXDockablePanelItemData((byte) 5, R.string.close, (short) 2, new View.OnClickListener()
						{
							public void onClick(View aView)
							{
								aListener.Close();
							}
						}),};
			}
			public boolean OnTouchInPanel()
			{
				return false;
			}
			public Short PanelItemsCfgKey()
			{
				return ZXIConfigProvider.ZXCfgKey.DirectoryChooserPanelItems;
			}});
		ZXApp.InterfaceSettingsApplier().Apply(this);
		return ContainerView();
	}
	public View ContainerView()
	{
		return this;
	}
	

	public void OnClose()
	{
		// Reports a null choice when the view closes without an accepted choice; `iChosen` is set
		// only by `Choose` after the listener accepts.
		if (!iChosen)
			iListener.Choosed(null);
	}
	public void OnBackPressed()
	{
		// Back moves one level up; only when `Up` cannot move does it close the view.
		if (!iAdapter.Up())
			iViewListener.Close();
	}
	public void OnAppActivated(){}
	public void OnAppDeActivated(){}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}
	
	public void Choose(String aDir)
	{
		// If the listener returns false, the chooser stays open so another folder can be picked.
		if (iListener.Choosed(aDir))
		{
			iChosen=true;
			iViewListener.Close();
		}
	}
	
	public void PathChanged(String aPath)
	{
		iWindowTitle.Title(aPath);
	}

	private boolean iSupportArchive;
	/**
	 * Set once a choice is accepted, so that `OnClose` does not report a second result.
	 */
	private boolean iChosen;
	private String iInitialDir;
	private ZXWindowTitleBar iWindowTitle;
	private ZXDirectoryChooserAdapter iAdapter;
	private ZXIDirectoryChooser.ZXDirectoryChooserListener iListener;
	private ZXIView2.ZXIViewListener2 iViewListener;
}
