/*
 * Full-screen view holding a reorderable list of the given items. Back asks the view listener from
 * OnShow to close. OnClose then passes the list's reordered array to the finish listener whether
 * or not anything changed. The key, config and activation hooks do nothing, and OnKeyEvent returns
 * false.
 */
package ru.caldenor.zxreader;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import ru.caldenor.zxreader.ZXInterfaces.ZXIView2;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXReorderableListView.ZXReorderableListViewBaseItemData;

public class ZXReorderableListViewDlg extends LinearLayout implements ZXIView2
{
	private ZXReorderableListView iLV;
	private ZXReorderableListViewDlgFinishedListener iListener;
	private ZXIViewListener2 iViewListener;
	
	public static void Show(ZXReorderableListViewBaseItemData[] aItems, ZXReorderableListViewDlgFinishedListener aListener)
	{
		// Shown full screen.
		ZXApp.Show(new ZXReorderableListViewDlg(aItems, aListener), ZXApp.ShowView2_FullScreen);
	}
	
	protected ZXReorderableListViewDlg(ZXReorderableListViewBaseItemData[] aItems, ZXReorderableListViewDlgFinishedListener aListener)
	{
		super(ZXApp.Context);
		
		iListener = aListener;
		iLV = new ZXReorderableListView(ZXApp.Context);
		// Adds the list so it fills the view, then applies interface settings before loading the
		// items.
		ZXViewUtils.AddView(this, iLV, true, true, -1, Gravity.CENTER);

		
		ZXApp.InterfaceSettingsApplier().Apply(iLV);
		iLV.Items(aItems);
	}
	
	
	@Override
	public View OnShow(ZXIViewListener2 aListener)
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
	public void OnBackPressed()
	{
		// Relies on OnShow having stored the view listener.
		iViewListener.Close();
	}

	@Override
	public void OnClose()
	{
		// Passes the adapter's copy of the array, so the order the caller passed in is left as it
		// was.
		iListener.Finished(iLV.Items());
	}

	public static interface ZXReorderableListViewDlgFinishedListener
	{
		void Finished(ZXReorderableListViewBaseItemData[] aItems);
	}

	@Override
	public boolean OnKeyEvent(KeyEvent event)
	{
		return false;
	}

	@Override
	public void OnAppActivated()
	{
		
	}

	@Override
	public void OnAppDeActivated()
	{
		
	}
}
