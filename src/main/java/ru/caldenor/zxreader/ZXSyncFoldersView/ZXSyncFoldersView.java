/*
 * Shows the monitored-folders screen as a dockable panel: a title bar above a list filled by
 * ZXSyncFoldersAdapter, with panel items for close, add and delete. OnShow must run first, since
 * it stores the listener that OnBackPressed closes through and creates the adapter that the add
 * and delete items call.
 */
package ru.caldenor.zxreader.ZXSyncFoldersView;

import CaldeNor.ZXReader.R;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ru.caldenor.zxreader.CommonClasses.ZXListViewExt;
import ru.caldenor.zxreader.ZXCommon.ZXDockablePanelItemData;
import ru.caldenor.zxreader.ZXCommon.ZXDockablePanelView;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXInterfaces.ZXISyncFoldersView;
import ru.caldenor.zxreader.ZXInterfaces.ZXIView2;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXWindowTitleBar;

public class ZXSyncFoldersView extends ZXDockablePanelView implements ZXISyncFoldersView
{
	private ZXSyncFoldersAdapter iAdapter;
	private ZXIView2.ZXIViewListener2 iViewListener; 
	
	public View OnShow(final ZXIView2.ZXIViewListener2 aListener)
	{
		iViewListener = aListener;
		LinearLayout ll = new LinearLayout(getContext());
		ll.setOrientation(LinearLayout.VERTICAL);
		
		ZXWindowTitleBar tb = new ZXWindowTitleBar(getContext(),ZXApp.Strings().Get(R.string.folders),false,null,null,null,null, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		ll.addView(tb,params);
		
		// Weight 1 with MATCH_PARENT lets the list take all the height left under the title bar.
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		params1.weight = 1;
		ZXListViewExt lv = new ZXListViewExt(getContext());
		ll.addView(lv, params1);
		iAdapter = new ZXSyncFoldersAdapter(lv);
		lv.setAdapter(iAdapter);
			
		// Init wraps the layout in the panel; the callbacks return false for touch and key events
		// and supply the panel's items.
		Init(ll, false, new ZXIDockablePanelCallbacks() {

			@Override
			public boolean OnTouchEvent(MotionEvent event)
			{return false;}
			
			@Override
			public boolean OnTouchInPanel()
			{return false;}
			
			@Override
			public boolean HidePaneAfterAction()
			{return ZXApp.HidePaneAfterAction(false);}
			
			@Override
			public boolean OnKeyEvent(KeyEvent event)
			{return false;}
			
			@Override
			public Short PanelItemsCfgKey()
			{return ZXIConfigProvider.ZXCfgKey.SyncFoldersViewPanelItems;}
			
			@Override
			public ZXDockablePanelItemData[] GetPanelItems()
			{
				// Each item pairs a byte ID and a caption string resource with a short code and a
				// click handler; Add and Delete work through the adapter, which writes config and
				// refreshes the list itself.
				return new ZXDockablePanelItemData[]{
						new ZXDockablePanelItemData((byte) 1, R.string.close, (short) 2, new OnClickListener() {
							public void onClick(View v) 
							{
								aListener.Close();
							}
						}),
						new ZXDockablePanelItemData((byte) 2, R.string.add, (short) 7, new OnClickListener() {
							public void onClick(View v) 
							{
								iAdapter.Add();
							}
						}),
						new ZXDockablePanelItemData((byte) 3, R.string.delete, (short) 19, new OnClickListener() {
							public void onClick(View v) 
							{
								iAdapter.Delete();
							}
						})
					};
			}
		});
		// Applied last, once the panel and all its child views exist.
		ZXApp.InterfaceSettingsApplier().Apply(this);
		return ContainerView();
	}
	
	public View ContainerView()
	{return this;}

	public void OnAppActivated()
	{}
	
	public void OnAppDeActivated()
	{}

	public void OnClose()
	{}
	
	public boolean OnKeyEvent(KeyEvent event)
	{return super.OnKeyEvent(event);}

	/**
	 * Depends on OnShow having stored the listener; before that the field is null.
	 */
	public void OnBackPressed()
	{iViewListener.Close();}

}
