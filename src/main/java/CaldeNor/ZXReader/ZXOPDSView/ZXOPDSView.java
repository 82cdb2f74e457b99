/*
 * Shows a full-screen OPDS catalog browser: a title bar above a list fed by ZXOPDSAdapter, framed
 * by a dockable panel of actions. Init must run before Show, because Show hands the stored
 * listener to the adapter it creates. Show builds the UI and registers with the downloader so that
 * task changes redraw the list. When the dialog is dismissed it unregisters and notifies the
 * caller. UpdatePath keeps the title and the visibility of the paging and multi-select items in
 * step with the adapter, and the Back and Search keys drive the adapter's navigation.
 */
package CaldeNor.ZXReader.ZXOPDSView;

import CaldeNor.ZXReader.CommonClasses.ZXListViewExt;
import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXCommon.ZXDockablePanelItemData;
import CaldeNor.ZXReader.ZXCommon.ZXDockablePanelView;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXShowDlgPrms;
import CaldeNor.ZXReader.ZXInterfaces.ZXIConfigProvider;
import CaldeNor.ZXReader.ZXInterfaces.ZXIDownloader;
import CaldeNor.ZXReader.ZXInterfaces.ZXIOPDSView;
import CaldeNor.ZXReader.ZXInterfaces.ZXIView;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXUtils;
import CaldeNor.ZXReader.ZXViewUtils;
import CaldeNor.ZXReader.ZXWindowTitleBar;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

public class ZXOPDSView extends ZXDockablePanelView implements ZXIOPDSView{
	
	/**
	 * These are the panel item IDs whose visibility UpdatePath toggles. They are assigned in
	 * GetPanelItems and must match the IDs passed to the matching ZXDockablePanelItemData entries.
	 */
	protected byte iIDPrevPage, iIDNextPage, iIDMultiSelect, iIDCheckAll;
	private ZXWindowTitleBar iWindowTitle;
	private ZXOPDSAdapter iAdapter;
	private ZXIOPDSView.ZXIOPDSViewListener iListener;
	private ZXIDownloader.ZXIDownloaderListener iDownloaderListener;
	
	@Override
	public void Init(ZXIOPDSView.ZXIOPDSViewListener aListener) {
		iListener = aListener;
		
	}

	@Override
	public void Show(final ZXIView.ZXIViewListener aListener) {
		Context ctx = ZXApp.Context;
		setOrientation(VERTICAL);
		LinearLayout llMain = new LinearLayout(ctx);
		llMain.setOrientation(VERTICAL);
		
		iWindowTitle = new ZXWindowTitleBar(ctx, "", true, null, null, null,null,null);
		ZXViewUtils.AddView(llMain, iWindowTitle, true, false, LinearLayout.LayoutParams.FILL_PARENT, Gravity.LEFT);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		// Weight 1 lets the list take all the height left below the title bar.
		params.weight = 1;
		ListView lv = new ZXListViewExt(ctx);
		lv.setFastScrollEnabled(true);
		iAdapter = new ZXOPDSAdapter(this, lv, iListener);
		lv.setAdapter(iAdapter);
		llMain.addView(lv, params);
		lv.setClickable(true);
		
		
		Init(llMain, false, new ZXIDockablePanelCallbacks(){

			@Override
			public ZXDockablePanelItemData[] GetPanelItems() {
				// The check box's change listener is the single place that calls CheckAll. The
				// select-all item below only flips the box, so both the box and that item take the
				// same path.
				final CheckBox cb = new CheckBox(ZXApp.Context);
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){


					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						iAdapter.CheckAll(isChecked);
						
					}
					
				});
				cb.setGravity(Gravity.BOTTOM);
				cb.setText("");
				RelativeLayout rl = new RelativeLayout(ZXApp.Context);
				
				RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				rparams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				rl.addView(cb, rparams);
				
				iIDPrevPage = 3;
				iIDNextPage = 4;
				iIDMultiSelect = 10;
				iIDCheckAll = 11;
				
				// The first and last items, IDs 1 and 9, both close the dialog.
				return new ZXDockablePanelItemData[]{
						new ZXDockablePanelItemData((byte) 1, R.string.close, (short) 2, new View.OnClickListener(){

							@Override
							public void onClick(View aV) {
								ParentDialog().dismiss();
								
							}
							
						}),
						new ZXDockablePanelItemData((byte) 2, R.string.to_parent, (short) 34, new View.OnClickListener(){

							@Override
							public void onClick(View aV) {
								// When Up returns false, the view is closed instead, the same rule
								// the Back key follows in OnKeyEvent.
								if(!iAdapter.Up())
									ParentDialog().dismiss();								
							}
							
						}),
						new ZXDockablePanelItemData(iIDPrevPage, R.string.prev_page, (short) 47, new View.OnClickListener(){

							@Override
							public void onClick(View aV) {
								iAdapter.PrevPage();								
							}
							
						}),
						new ZXDockablePanelItemData(iIDNextPage, R.string.next_page, (short) 48, new View.OnClickListener(){

							@Override
							public void onClick(View aV) {
								iAdapter.NextPage();								
							}
							
						}),
						new ZXDockablePanelItemData((byte) 5,R.string.find, (short) 12, new View.OnClickListener(){

							@Override
							public void onClick(View aV) {
								iAdapter.Search();
								
							}
							
						}),
						new ZXDockablePanelItemData((byte) 6, R.string.downloader, (short) 41, new View.OnClickListener(){

							@Override
							public void onClick(View aV) {
								iListener.ShowDownloader();
								
							}
							
						}),
						new ZXDockablePanelItemData((byte) 7, R.string.update, (short) 9, new View.OnClickListener(){

							@Override
							public void onClick(View aV) {
								iAdapter.Reload();
								
							}
							
						}),
						new ZXDockablePanelItemData((byte) 8, R.string.add, (short) 7, new View.OnClickListener(){

							@Override
							public void onClick(View aV) {
								iAdapter.Add();
								
							}
							
						}),
						new ZXDockablePanelItemData(iIDMultiSelect, R.string.toggle_multi_select, (short) 11, new View.OnClickListener(){

							@Override
							public void onClick(View aV) {
								iAdapter.ToggleCheckable();
								
							}
							
						}),
						new ZXDockablePanelItemData(iIDCheckAll, R.string.select_all, rl, new View.OnClickListener(){

							@Override
							public void onClick(View aV) {
								cb.setChecked(!cb.isChecked());
								
							}
							
						}),
						new ZXDockablePanelItemData((byte) 9, R.string.close, (short) 2, new View.OnClickListener(){

							@Override
							public void onClick(View aV) {
								ParentDialog().dismiss();
								
							}
							
						})
				};
			}

			@Override
			public boolean HidePaneAfterAction() {
				return ZXApp.HidePaneAfterAction(false);
			}

			@Override
			public boolean OnTouchEvent(MotionEvent aEvent) {
				return false;
			}

			@Override
			public boolean OnKeyEvent(KeyEvent aEvent) {
				return false;
			}

			@Override
			public boolean OnTouchInPanel() {
				return false;
			}

			@Override
			public Short PanelItemsCfgKey() {
				return ZXIConfigProvider.ZXCfgKey.OPDSViewPanelItems;
			}
			
		});
		
		iDownloaderListener = new ZXIDownloader.ZXIDownloaderListener(){

			@Override
			public void TasksChanged() {
				// Redraws the rows whenever the downloader reports that its tasks changed.
				iAdapter.notifyDataSetChanged();				
			}
			
		};
		ZXApp.Downloader().AddListener(iDownloaderListener);
		
		ZXApp.InterfaceSettingsApplier().Apply(this);
		
		// Runs only after the adapter and the title bar exist, because it reads from both.
		UpdatePath();
		
		final ZXShowDlgPrms prms = new ZXShowDlgPrms();
		prms.IsFullScreen = true;
		prms.View = this;
		// Removes the downloader listener added above before telling the caller the view closed.
		prms.DismissListener = new DialogInterface.OnDismissListener(){

			@Override
			public void onDismiss(DialogInterface aDialog) {
				ZXApp.Downloader().DelListener(iDownloaderListener);
				aListener.OnClosed();
				
			}
			
		};
		prms.KeyListener = new DialogInterface.OnKeyListener(){

			@Override
			public boolean onKey(DialogInterface aDialog, int aKeyCode, KeyEvent aEvent) {
				// Sends the dialog's key events to this view's own key handling.
				return ((ZXOPDSView)prms.View).OnKeyEvent(aEvent);
			}
			
		};
		ZXDialogHelper.ShowDialog(prms);
		
	}

	public void UpdatePath()
	{
		iWindowTitle.Title(iAdapter.Path());
		_ShowByID(iIDPrevPage, iAdapter.HasPrevPage());
		_ShowByID(iIDNextPage, iAdapter.HasNextPage());
		_ShowByID(iIDMultiSelect, iAdapter.CanChecking());
		_ShowByID(iIDCheckAll, iAdapter.CanChecking());
	}

	@Override
	public boolean OnKeyEvent(KeyEvent aEvent) {
		// The panel base gets the first chance at the key; only keys it leaves unhandled reach the
		// Back and Search logic.
		boolean ret = super.OnKeyEvent(aEvent);
		if(!ret)
		{
			int key = ZXUtils.GetCode(aEvent);
			int action = aEvent.getAction();
			if(key == KeyEvent.KEYCODE_BACK)
			{
				// Navigation happens on ACTION_UP, but both the down and up events are consumed,
				// so the dialog's own Back handling never sees the key.
				if(action == KeyEvent.ACTION_UP)
					if(!iAdapter.Up())
						ParentDialog().dismiss();
				ret = true;
			}
			else
				if (aEvent.getKeyCode()== KeyEvent.KEYCODE_SEARCH)
				{
					if(aEvent.getAction()== KeyEvent.ACTION_UP)
						iAdapter.Search();						
					ret = true;
				}
		}
		return ret;
	}

	public boolean IsActive() {
		// Checks for null first, so the result is false before the view has a dialog.
		return ParentDialog()!=null && ParentDialog().isShowing();
	}

	@Override
	public void OnAppActivated() {
		
	}

	@Override
	public void OnAppDeActivated() {
		
	}

	@Override
	public void Close() {
		// The adapter is closed first. Dismissing then runs the dismiss listener, which
		// unregisters from the downloader and calls OnClosed.
		iAdapter.Close();
		ParentDialog().dismiss();		
	}

}
