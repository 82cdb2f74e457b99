/*
 * Dockable panel for browsing folders and picking book files to add. OnShow builds a title bar and
 * a list backed by ZXAddBooksAdapter. The adapter's callbacks show the current path as the title,
 * close the view at the top level, forward activated books, and record that books were added.
 * OnShow then registers the panel actions: close, up, select all, add, and toggle view type. Init
 * must be called first, because OnClose saves the adapter's path as the adding folder and reports
 * to the Init listener whether any books were added.
 */
package ru.caldenor.zxreader.ZXAddBooksView;

import CaldeNor.ZXReader.R;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ru.caldenor.zxreader.CommonClasses.ZXListViewExt;
import ru.caldenor.zxreader.ZXCommon.ZXDockablePanelItemData;
import ru.caldenor.zxreader.ZXCommon.ZXDockablePanelView;
import ru.caldenor.zxreader.ZXInterfaces.ZXIAddBookView;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookFilesProcessor;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXInterfaces.ZXIView2;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXWindowTitleBar;

public class ZXAddBooksView extends ZXDockablePanelView implements ZXIAddBookView{

	private ZXListViewExt iLV;
	private ZXWindowTitleBar iTB;
	private ZXAddBooksAdapter iAdapter;
	/**
	 * Set by the adapter's BooksAdded callback, never reset, and reported to the listener on
	 * close.
	 */
	protected boolean iBooksWasAdded;
	private ZXIAddBookView.ZXIAddBookViewListener iAddBookListener;
	private ZXIView2.ZXIViewListener2 iViewListener;
	
	@Override
	public void Init(	ZXIAddBookView.ZXIAddBookViewListener aAddBookListener) {
		iAddBookListener = aAddBookListener;
	}

	@Override
	public void Close() {
		iViewListener.Close();
	}

	@Override
	public void OnAppActivated() {
		
	}


	@Override
	public void OnAppDeActivated() {
		
	}
	
	@Override
	public View OnShow(	final ZXIView2.ZXIViewListener2 aListener) {
		iViewListener = aListener;
		
		LinearLayout ll = new LinearLayout(getContext());
		ll.setOrientation(LinearLayout.VERTICAL);
		// Starts with an empty title until the adapter reports a path through the Path callback.
		iTB = new ZXWindowTitleBar(	getContext(), "", true, null, null, null, null, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
		params.gravity = Gravity.CENTER_VERTICAL;
		ll.addView(iTB, params);
		
		// Weight 1 makes the list take all the height left below the title bar.
		params = new LinearLayout.LayoutParams(-1, -1);
		params.weight = 1;
		iLV = new ZXListViewExt(getContext());
		ll.addView(iLV, params);
		
		iAdapter = new ZXAddBooksAdapter(	iLV, 
											new ZXAddBooksAdapter.ZXAddBooksAdapterListener() {
			@Override
			public void UpOnTopLevel() {
				aListener.Close();
			}
			
			@Override
			public void Path(	String aPath) {
				iTB.Title(aPath);
			}
			
			@Override
			public void ActivateBook(	ZXIBookFilesProcessor.ZXFullSingleAddResult aRes) {
				iAddBookListener.BookActivated(aRes);
			}

			@Override
			public void BooksAdded() {
				iBooksWasAdded = true;
			}
		});
		
		iLV.setAdapter(iAdapter);
		
		ZXApp.InterfaceSettingsApplier().Apply(ll);
		
		Init(ll, false, new ZXDockablePanelView.ZXIDockablePanelCallbacks() {
			
			@Override
			public boolean OnTouchInPanel() {
				return false;
			}
			
			@Override
			public boolean OnTouchEvent(	MotionEvent event) {
				return false;
			}
			
			@Override
			public boolean OnKeyEvent(	KeyEvent event) {
				return false;
			}
			
			@Override
			public ZXDockablePanelItemData[] GetPanelItems() {
				
				// A new checkbox is made on each GetPanelItems call; its checked state is pushed
				// to every list entry through CheckAll.
				final CheckBox cb = new CheckBox(ZXApp.Context);
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(	CompoundButton buttonView, boolean isChecked) {
						iAdapter.CheckAll(isChecked);
					}
				});
				cb.setGravity(Gravity.BOTTOM);
				cb.setText("");
				// Wrapped in a RelativeLayout so the checkbox is centred inside the panel item.
				RelativeLayout rl = new RelativeLayout(ZXApp.Context);
				RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(-2, -2);
				rparams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
				rl.addView(cb, rparams);
				// Items are numbered 1 to 6; both 1 and 6 close the view, so either one can be
				// placed in the panel.
				ZXDockablePanelItemData[] res = new ZXDockablePanelItemData[] 
				{
					new ZXDockablePanelItemData((byte) 1, R.string.close, 
									(short) 2, new View.OnClickListener() {
														@Override
														public void onClick(	View v)
														{
															aListener.Close();
														}
									}),
					new ZXDockablePanelItemData((byte) 2, R.string.to_parent,
											(short) 34, new View.OnClickListener() {
														@Override
														public void onClick(	View v) {
															iAdapter.Up();
														}
									}), 
					new ZXDockablePanelItemData((byte) 3, R.string.select_all, 
							rl, new View.OnClickListener() {
						@Override
						public void onClick(	View v) {
							// Clicking the item toggles the checkbox, which then checks or
							// unchecks all entries through its listener.
							cb.setChecked(!cb.isChecked());
						}
					}),
					new ZXDockablePanelItemData((byte) 4, R.string.add,
									(short) 7, new View.OnClickListener() {
												@Override
												public void onClick(	View v)
												{
													iAdapter.AddChecked();
												}
									}), 
					new ZXDockablePanelItemData((byte) 5, R.string.change_items_mode,
							(short) 17, new View.OnClickListener() {
						@Override
						public void onClick(	View v) {
							// switch between the two list view types
							byte vt = ZXApp.Config().BooksAddingListViewType();
							// Cycles between the two types, 0 to 1 and 1 to 0; ConfigChanged then
							// lets the adapter pick up the new setting.
							vt = (byte)((vt + 1) % 2);
							ZXApp.Config().BooksAddingListViewType(vt);
							iAdapter.ConfigChanged();
						}
					}),
					new ZXDockablePanelItemData((byte) 6, R.string.close,
									(short) 2, new View.OnClickListener() {
										@Override
										public void onClick(	View v)
										{
											aListener.Close();
										}
									}),
				}
				;
				return res;
			}

			
			@Override
	    	public boolean HidePaneAfterAction() {
	    		return ZXApp.HidePaneAfterAction(false);
	    	}

			@Override
			public Short PanelItemsCfgKey() {
				return ZXIConfigProvider.ZXCfgKey.AddBooksPanelItemData;
			}
		});
		
		return ContainerView();
	}
	
	
	@Override
	public View ContainerView() {
		return this;
	}

	@Override
	public void OnClose() {
		// Saves the folder being browsed at close time to the BooksAddingFolder setting.
		ZXApp.Config().BooksAddingFolder(iAdapter.Path());
		iAddBookListener.Finished(iBooksWasAdded);
	}
	
	@Override
	public boolean OnKeyEvent(	KeyEvent event) {
		// Only the base panel's key handling can consume an event; everything else is passed on.
		boolean vol = super.OnKeyEvent(event);
		if(vol)
			return true;
		
		return false;
	}
	
	@Override
	public void OnBackPressed() {
		// Back moves up one folder instead of closing; at the top level the adapter's UpOnTopLevel
		// callback closes the view.
		iAdapter.Up();
	}
	
	protected boolean _OnTouchEvent(MotionEvent event) {
		return false;
	}

}
