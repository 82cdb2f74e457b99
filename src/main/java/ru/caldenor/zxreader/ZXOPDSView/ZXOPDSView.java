/*
 * Runs the OPDS catalog browser: a title bar above a list filled by ZXOPDSAdapter, plus a dockable
 * panel of actions that forward to the adapter or the listener. Init must come before OnShow,
 * because OnShow hands iListener to the adapter's constructor. OnShow also registers a downloader
 * listener so the list redraws when download tasks change, and OnClose removes that same instance.
 * UpdatePath keeps the title and the visible panel items in step with the adapter's path, paging
 * and checking state. Back and "to parent" climb one level through Up and close the view when Up
 * returns false.
 */
package ru.caldenor.zxreader.ZXOPDSView;

import CaldeNor.ZXReader.R;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import ru.caldenor.zxreader.CommonClasses.ZXListViewExt;
import ru.caldenor.zxreader.ZXCommon.ZXDockablePanelItemData;
import ru.caldenor.zxreader.ZXCommon.ZXDockablePanelView;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXInterfaces.ZXIDownloader;
import ru.caldenor.zxreader.ZXInterfaces.ZXIOPDSView;
import ru.caldenor.zxreader.ZXInterfaces.ZXIView2;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXViewUtils;
import ru.caldenor.zxreader.ZXWindowTitleBar;

public class ZXOPDSView extends ZXDockablePanelView implements ZXIOPDSView
{
	/**
	 * Set in OnShow; Close and OnBackPressed use it, so both need OnShow to have run.
	 */
	private ZXIView2.ZXIViewListener2 iViewListener;
    private ZXIOPDSViewListener iListener;
    private ZXOPDSAdapter iAdapter;
    private ZXWindowTitleBar iWindowTitle;
    private ZXIDownloader.ZXIDownloaderListener iDownloaderListener;
    
    
    @Override
    public void Init(ZXIOPDSViewListener aListener)
    {
    	// Stored for OnShow, which passes it to the adapter and uses it for the downloader action.
    	iListener = aListener;
    }

    
    @Override
    public void Close()
    {
    	iViewListener.Close();
    }
    
	@Override
	public View OnShow(final ZXIView2.ZXIViewListener2 aListener)
	{
		iViewListener = aListener;
		
		Context ctx = ZXApp.Context;
		setOrientation(LinearLayout.VERTICAL);

		LinearLayout llMain = new LinearLayout(ctx);
		llMain.setOrientation(LinearLayout.VERTICAL);

		iWindowTitle = new ZXWindowTitleBar(ctx, "", true, null, null, null, null, null);
		ZXViewUtils.AddView(llMain, iWindowTitle, true, false, -1, 3);
		
		
		// The -1 sizes with weight 1 let the list fill the height left below the title bar.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -1);
		lp.weight = 1;
		ListView lv = new ZXListViewExt(ctx);
		lv.setFastScrollEnabled(true);
		iAdapter = new ZXOPDSAdapter(this, lv, iListener);
		lv.setAdapter(iAdapter);
		llMain.addView(lv, lp);
		
		lv.setClickable(true);
		
		Init(llMain, false, new ZXDockablePanelView.ZXIDockablePanelCallbacks()
		{
			
			@Override
			public boolean OnTouchInPanel()
			{
				return false;
			}
			
			@Override
			public Short PanelItemsCfgKey()
			{
				return ZXIConfigProvider.ZXCfgKey.OPDSViewPanelItems;
			}
			
			@Override
			public ZXDockablePanelItemData[] GetPanelItems()
			{
				// The checkbox is built anew on each call. Its change handler checks or clears
				// every item, and the check-all item's click flips it, which fires that handler.
				final CheckBox cb = new CheckBox(ZXApp.Context);
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						iAdapter.CheckAll(isChecked);
						
					}
				});
				cb.setGravity(Gravity.BOTTOM);
				cb.setText("");
				RelativeLayout rl = new RelativeLayout(ZXApp.Context);
				RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(-2, -2);
				rparams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
				rl.addView(cb, rparams);
				
				// These IDs tie the panel items to UpdatePath's _ShowByID calls; until this method
				// runs they keep Java's default 0.
				iIDPrevPage = 3;
				iIDNextPage = 4;
				iIDMultiSelect = 10;
				iIDCheckAll = 11;
				
				// Two items, 1 and 9, both close the view.
				return new ZXDockablePanelItemData[] {  
						new ZXDockablePanelItemData((byte)1, R.string.close, (short)2, new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								aListener.Close();
							}
						}),
						new ZXDockablePanelItemData((byte)2, R.string.to_parent, (short)34, new OnClickListener()
						{
							
							@Override
							public void onClick(View v)
							{
								// Up returns false when there is no level to climb, and the view
								// then closes.
								if(!iAdapter.Up())
									aListener.Close();
							}
						}),
						new ZXDockablePanelItemData(iIDPrevPage, R.string.prev_page, (short)47, new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								iAdapter.PrevPage();
							}
						}),
						new ZXDockablePanelItemData(iIDNextPage, R.string.next_page, (short)48, new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								iAdapter.NextPage();
							}
						}),
						new ZXDockablePanelItemData((byte)5, R.string.find, (short)12, new OnClickListener()
						{
							
							@Override
							public void onClick(View v)
							{
								iAdapter.Search();
								
							}
						}),
						new ZXDockablePanelItemData((byte)6,R.string.downloader, (short)41, new OnClickListener()
						{
							
							@Override
							public void onClick(View v)
							{
								iListener.ShowDownloader();
								
							}
						}),
						new ZXDockablePanelItemData((byte)7, R.string.update, (short)9, new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								iAdapter.Reload();
							}
						}),
						new ZXDockablePanelItemData((byte)8, R.string.add, (short)7, new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								iAdapter.Add();								
							}
						}),
						new ZXDockablePanelItemData(iIDMultiSelect, R.string.toggle_multi_select, (short)11, new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								iAdapter.ToggleCheckable();
							}
						}),
						new ZXDockablePanelItemData(iIDCheckAll, R.string.select_all, rl, new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								cb.setChecked(!cb.isChecked());
							}
						}), 
						new ZXDockablePanelItemData((byte)9, R.string.close, (short)2, new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								aListener.Close();
							}
						})}; 
			}
			
			@Override
			public boolean OnTouchEvent(MotionEvent event)
			{
				return false;
			}
			
			@Override
			public boolean OnKeyEvent(KeyEvent event)
			{
				return false;
			}
			
			@Override
			public boolean HidePaneAfterAction()
			{
				return ZXApp.HidePaneAfterAction(false);
			} 
		});
		
		// Kept in a field so OnClose can remove the same instance it registered.
		iDownloaderListener = new ZXIDownloader.ZXIDownloaderListener()
		{
			@Override
			public void TasksChanged()
			{
				iAdapter.notifyDataSetChanged();
			}
		};
		
		ZXApp.Downloader().AddListener(iDownloaderListener);
		ZXApp.InterfaceSettingsApplier().Apply(this);
		
		// Runs after the title bar and adapter exist, so the first title and item states are set
		// at once.
		UpdatePath();
		
		return ContainerView();
	} 

	protected byte iIDPrevPage;
	protected byte iIDNextPage;
	protected byte iIDMultiSelect;
	protected byte iIDCheckAll;

	@Override
	public View ContainerView()
	{
		return this;
	}

	@Override
	public void OnClose()
	{
		ZXApp.Downloader().DelListener(iDownloaderListener);
	}

 

	@Override
	public void OnAppActivated()
	{
		
	}


	@Override
	public void OnAppDeActivated()
	{
		
	}

	/**
	 * Multi-select and select-all share one condition, so they appear and hide together.
	 */
	public void UpdatePath()
	{
		iWindowTitle.Title(iAdapter.Path());
		_ShowByID(iIDPrevPage, iAdapter.HasPrevPage());
		_ShowByID(iIDNextPage, iAdapter.HasNextPage());
		_ShowByID(iIDMultiSelect, iAdapter.CanChecking());
		_ShowByID(iIDCheckAll, iAdapter.CanChecking());
	} 

	@Override
	public boolean OnKeyEvent(KeyEvent event)
	{
		// The base class gets the key first; only keys it leaves unhandled reach the search check.
		if (!super.OnKeyEvent(event))
		{

			boolean ret = false;

			// Both the press and the release of the search key are consumed, but the search starts
			// only on release, so it runs once per press.
			if ((event.getKeyCode() == KeyEvent.KEYCODE_SEARCH))
			{
				if(event.getAction() == KeyEvent.ACTION_UP)
					iAdapter.Search();
				
				ret = true;
			}

			return ret;

		}
		return true;

	}

	@Override
	public void OnBackPressed()
	{
		if (!iAdapter.Up())
			iViewListener.Close();
	}
	
	public boolean IsActive()
	{
		// Reports being active only while the view and all its ancestors are visible.
		return isShown();
	}

}
