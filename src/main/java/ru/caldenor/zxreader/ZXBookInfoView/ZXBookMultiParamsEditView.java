/*
 * Shows a full-screen panel for editing a list of book reference values and hands the edited list
 * back to a caller. Show builds the view and passes it to ZXApp.Show in full-screen mode. The
 * constructor stacks a title bar over a list view whose adapter holds all edits. The dock panel
 * offers a Close button and an Add button that appends an entry through the adapter. The host sets
 * iViewListener in OnShow, and both the Close button and the back key go through it, so OnShow
 * must run before either; OnClose passes the adapter's current values to Finished.
 */
package ru.caldenor.zxreader.ZXBookInfoView;

import CaldeNor.ZXReader.R;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import ru.caldenor.zxreader.ZXCommon.ZXDockablePanelItemData;
import ru.caldenor.zxreader.ZXCommon.ZXDockablePanelView;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXInterfaces.ZXIView2;
import ru.caldenor.zxreader.ZXListOrScrollView.ZXListOrScrollView;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXReader2.ZXILibraryDBProvider;
import ru.caldenor.zxreader.ZXWindowTitleBar;

public class ZXBookMultiParamsEditView extends ZXDockablePanelView implements ZXIView2
{
	//--------------------------------------------------------------------
	public interface ZXIBookMultiParamsEditListener
	{
		/**
		 * Receives the values as the adapter holds them when the view closes.
		 */
		public void Finished(ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData> aVals);
	}

	//--------------------------------------------------------------------
	private ZXIViewListener2	iViewListener;
	private ZXListOrScrollView	iView;
	private ZXIBookMultiParamsEditListener iListener;
	private ZXWindowTitleBar	iTB;
	/**
	 * Holds the working copy of the items; Vals and the Add button both go to it.
	 */
	private ZXBookMultiParamsEditAdapter	iAdapter;

	//--------------------------------------------------------------------
	public static void Show(	String						aTitle, 
								boolean						aIsSequence, 
								boolean						aIsNeedSequenceNumber, 
								ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData>	aCurrentItems, 
								String[]					aAllItems, 
								int							aMaxLength,
								ZXIBookMultiParamsEditListener		aListener)
	{
		// The view is built in full, adapter and panel included, before ZXApp is given it for
		// full-screen display.
		ZXApp.Show(new ZXBookMultiParamsEditView(
				aTitle, 
				aIsSequence, 
				aIsNeedSequenceNumber, 
				aCurrentItems, 
				aAllItems, 
				aMaxLength,
				aListener), ZXApp.ShowView2_FullScreen);
	}
	//--------------------------------------------------------------------
	protected ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData>	Vals()
	{
		return iAdapter.Vals();
	}
	//--------------------------------------------------------------------
	private ZXBookMultiParamsEditView(				String						aTitle, 
													boolean						aIsSequence, 
													boolean						aIsNeedSequenceNumber, 
													ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData>	aCurrentItems, 
													String[]					aAllItems, 
													int							aMaxLength,
													ZXIBookMultiParamsEditListener		aListener)
	{
		iListener = aListener;
		
    	LinearLayout ll = new LinearLayout(ZXApp.Context);
    	ll.setOrientation(LinearLayout.VERTICAL);
    	
    	// Created with an empty title; the real title is set at the end of the constructor, after
    	// Init.
    	iTB = new ZXWindowTitleBar(ZXApp.Context, "", false, null, null, null, null, null);
    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
    			LinearLayout.LayoutParams.FILL_PARENT, 
    			LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.addView(iTB, params);

    	params = new LinearLayout.LayoutParams(	
    			LinearLayout.LayoutParams.FILL_PARENT, 
    			LinearLayout.LayoutParams.FILL_PARENT);
    	// Weight 1 lets the list take all the height that the wrap-content title bar leaves.
    	params.weight = 1; 	
    			
    	iView = new ZXListOrScrollView(false);
		ll.addView(iView, params);

		// Every parameter except the listener goes to the adapter.
		iAdapter = new ZXBookMultiParamsEditAdapter(aTitle, aIsSequence, aIsNeedSequenceNumber, aCurrentItems, aAllItems, aMaxLength);
		iView.SetAdapter(iAdapter);
		
		ZXApp.InterfaceSettingsApplier().Apply(this);
		
		// Init takes the built layout and the callbacks that supply the dock panel's two buttons;
		// the callbacks add no touch or key handling of their own, each returning false.
		Init(ll,false, new ZXIDockablePanelCallbacks()
		{

			public boolean OnTouchEvent(MotionEvent event)
			{
				return false;
			}

			public boolean OnKeyEvent(KeyEvent event)
			{
				return false;
			}

			public boolean HidePaneAfterAction()
			{
				return ZXApp.HidePaneAfterAction(false);
			}

			public ZXDockablePanelItemData[] GetPanelItems()
			{
				return new ZXDockablePanelItemData[]
				{
					new ZXDockablePanelItemData(
						(byte) 1, 
						R.string.close, 
						(short) 2,
						new View.OnClickListener()
						{
							public void onClick(View v)
							{
								iViewListener.Close();
							}
						}),
					new ZXDockablePanelItemData(
						(byte) 2, 
						R.string.add, 
						(short) 7,
						new View.OnClickListener()
						{
							public void onClick(View v)
							{
								iAdapter.Add();
							}
						})
				};
			}

			public boolean OnTouchInPanel()
			{
				return false;
			}
			
			// Panel item settings are kept under the Custom1PanelItem config key.
			public Short PanelItemsCfgKey()
			{
				return ZXIConfigProvider.ZXCfgKey.Custom1PanelItem;
			}
			
		});

		iTB.Title(aTitle);

	}
	//--------------------------------------------------------------------
	@Override
	public View OnShow(ZXIViewListener2 aListener)
	{
		iViewListener = aListener;
		return ContainerView();
	}
	//--------------------------------------------------------------------
	@Override
	public View ContainerView()
	{
		return this;
	}
	//--------------------------------------------------------------------
	@Override
	public void OnClose()
	{
		// Reports whatever the adapter holds at close time, including entries added while the view
		// was open.
		iListener.Finished(Vals());
	}
	//--------------------------------------------------------------------
	@Override
	public void OnAppActivated()
	{
	}
	//--------------------------------------------------------------------
	@Override
	public void OnAppDeActivated()
	{
	}
	//--------------------------------------------------------------------
	@Override
	public boolean OnKeyEvent(KeyEvent	aEvent) 
	{
		boolean res = super.OnKeyEvent(aEvent);
				
		return res;
	}			
	//--------------------------------------------------------------------
	@Override
	public void OnBackPressed()
	{
		// Back closes the view the same way as the Close button.
		iViewListener.Close(); 
	}			
	
}
