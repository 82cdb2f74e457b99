/*
 * Builds a full-screen dialog for browsing folders and adding books, with a title bar above a
 * list. The list's adapter drives navigation, and its callbacks tie it back to this view: they put
 * the current path in the title, forward activated books to the listener stored by Init, and
 * record that books were added. A dockable panel supplies actions to close, go to the parent
 * folder, check all items, add the checked items and switch the list mode. When the dialog is
 * dismissed, the adapter's folder is saved to config and the Init listener learns whether anything
 * was added, so that listener has to be set before the dialog can close.
 */
package CaldeNor.ZXReader.ZXAddBooksView;

import CaldeNor.ZXReader.CommonClasses.ZXListViewExt;
import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXCommon.ZXDockablePanelItemData;
import CaldeNor.ZXReader.ZXCommon.ZXDockablePanelView;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXShowDlgPrms;
import CaldeNor.ZXReader.ZXInterfaces.ZXIAddBookView;
import CaldeNor.ZXReader.ZXInterfaces.ZXIBookFilesProcessor;
import CaldeNor.ZXReader.ZXInterfaces.ZXIConfigProvider;
import CaldeNor.ZXReader.ZXInterfaces.ZXIView;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXUtils;
import CaldeNor.ZXReader.ZXWindowTitleBar;

import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class ZXAddBooksView extends ZXDockablePanelView implements ZXIAddBookView
	{

	/**
	 * Set only by the adapter's BooksAdded callback and never cleared here; reported to the
	 * listener on dismissal.
	 */
	protected boolean iBooksWasAdded;
	
	private ZXIAddBookViewListener iAddBookListener;
	private ZXWindowTitleBar iTB;
	private ZXListViewExt iLV;
	private ZXAddBooksAdapter iAdapter;

    @SuppressWarnings("deprecation")
    public ZXAddBooksView()
	    {
 	   	super();
 	    LinearLayout ll = new LinearLayout(getContext());
 	    ll.setOrientation(LinearLayout.VERTICAL);
	    // The title starts empty and is filled by the adapter's Path callback as the user moves
	    // between folders.
	    iTB = new ZXWindowTitleBar(getContext(), "", true, null, null, null, null, null);
 	    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
 	    params.gravity = Gravity.CENTER_VERTICAL;
 	    ll.addView(iTB, params);
 	    // Fill-parent with weight 1 lets the list take all of the height left under the title bar.
 	    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
 	    params1.weight = 1;
        iLV = new ZXListViewExt(getContext()); 
        ll.addView(iLV, params1);
        iAdapter = new ZXAddBooksAdapter(iLV, new ZXAddBooksAdapter.ZXAddBooksAdapterListener()
			{
			@Override
			public void UpOnTopLevel()
				{
				// The adapter reports that it cannot go above the top level, and the dialog closes
				// instead.
				ParentDialog().dismiss();
				}
			@Override
			public void Path(String aPath)
				{
				iTB.Title(aPath);
				}
			@Override
			public void ActivateBook(ZXIBookFilesProcessor.ZXFullSingleAddResult aAdded)
				{
				iAddBookListener.BookActivated(aAdded);
				}
			@Override
			public void BooksAdded()
				{
				iBooksWasAdded = true;
				}
			});
        iLV.setAdapter(iAdapter);
        
        // Runs after the view tree is built, so the settings reach both the title bar and the
        // list.
        ZXApp.InterfaceSettingsApplier().Apply(ll);
	    final ZXIDockablePanelCallbacks callbacks = new ZXIDockablePanelCallbacks()
    	    {
    		@Override
            public ZXDockablePanelItemData[] GetPanelItems()
            	{
        		// A new checkbox is made on every GetPanelItems call. Its change listener checks
        		// or unchecks every adapter item, and the select-all item toggles the box, so
        		// clicking the item or the box takes the same path.
        		final CheckBox cb = new CheckBox(ZXApp.Context);
        		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                    {
            		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    					{
    					iAdapter.CheckAll(isChecked);
						}
                    });
        		cb.setGravity(Gravity.BOTTOM);
        		cb.setText("");
        		RelativeLayout rl = new RelativeLayout(ZXApp.Context);
                RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rparams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                rl.addView(cb, rparams);
                // Items 1 and 6 both dismiss the dialog; item 3 carries the centred checkbox
                // layout where the other items pass a short value.
                return new ZXDockablePanelItemData[] {
                		new ZXDockablePanelItemData((byte)1, R.string.close, (short)2, new View.OnClickListener()
                    		{
                    		@Override
                    	    public void onClick(View v)
									{
                    				ParentDialog().dismiss();
									}
                    		}),
                		new ZXDockablePanelItemData((byte)2, R.string.to_parent, (short)34, new View.OnClickListener()
                    		{
                    		@Override
                    	    public void onClick(View v)
									{
                    				iAdapter.Up();
									}
                    		}),
            		new ZXDockablePanelItemData((byte)3, R.string.select_all, rl, new View.OnClickListener()
						{
						@Override
						public void onClick(View v)
							{
							cb.setChecked(!cb.isChecked());
							}
    				    }),
            		new ZXDockablePanelItemData((byte)4, R.string.add, (short)7, new View.OnClickListener()
						{
						@Override
						public void onClick(View v)
							{
							iAdapter.AddChecked();
							}
    				    }),
            		new ZXDockablePanelItemData((byte)5, R.string.change_items_mode, (short)17, new View.OnClickListener()
						{
						@Override
						public void onClick(View v)
							{
							// Toggle between the two list view types
							byte vt = ZXApp.Config().BooksAddingListViewType();
							// Flips between the two list types: 0 becomes 1 and 1 becomes 0. The
							// adapter then rebuilds itself through ConfigChanged.
							vt = (byte)((vt + 1) % 2);
							ZXApp.Config().BooksAddingListViewType(vt);
							iAdapter.ConfigChanged();
							}
    				    }),
            		new ZXDockablePanelItemData((byte)6, R.string.close, (short)2, new View.OnClickListener()
						{
						@Override
						public void onClick(View v)
							{
							ParentDialog().dismiss();
							}
    				    })
                		};
            	}
            @Override
            public Short PanelItemsCfgKey()
            	{
            	// Config key under which this panel's item layout is stored.
            	return ZXIConfigProvider.ZXCfgKey.AddBooksPanelItemData;
            	}
            @Override
            public boolean OnKeyEvent(KeyEvent aEvent)
    	        {
    	        // These handlers return false, so the panel takes no key or touch events for
    	        // itself.
    	        return false;
    	        }
            @Override
            public boolean OnTouchEvent(MotionEvent aEvent)
    	        {
    	        return false;
    	        }
            @Override
    		public boolean OnTouchInPanel()
    			{
    			return false;
    			}
            @Override
            public boolean HidePaneAfterAction()
            	{
            	return ZXApp.HidePaneAfterAction(false);
            	}
    	    };
    	Init(ll, false, callbacks);
		}
	
	@Override
	public void Init(ZXIAddBookViewListener aAddBookListener)
		{
		// Used by the ActivateBook callback and by the dismiss handler in Show, neither of which
		// checks it for null.
		iAddBookListener = aAddBookListener;
		}
	
	@Override
	public void Show(final ZXIView.ZXIViewListener aListener)
		{
		final ZXShowDlgPrms prms = new ZXShowDlgPrms();
		prms.IsFullScreen = true;
		prms.View = this;
		prms.KeyListener = new DialogInterface.OnKeyListener()
			{
	        @Override
	        public boolean onKey(DialogInterface aDialog, int aKeyCode, KeyEvent aEvent)
	    	    {
	    		// Key presses in the dialog go to OnKeyEvent below.
	    		return ((ZXAddBooksView)prms.View).OnKeyEvent(aEvent);
	    	    }
			};
		prms.DismissListener = new DialogInterface.OnDismissListener()
			{
	        @Override
	        public void onDismiss(DialogInterface aDialog)
	            {
				// Order on close: the current adapter folder is saved first, then the Init
				// listener gets the added flag, and finally the caller's listener is told that the
				// view closed.
				ZXApp.Config().BooksAddingFolder(((ZXAddBooksView)prms.View).iAdapter.Path());
	            iAddBookListener.Finished(iBooksWasAdded);
	            aListener.OnClosed();
	            }
			};
		ZXDialogHelper.ShowDialog(prms);
		}
	
	@Override
	public boolean OnKeyEvent(KeyEvent aKeyEvent)
	    {
	   	// The base panel sees the key first; only an event it does not consume reaches the Back
	   	// handling.
	   	if (!super.OnKeyEvent(aKeyEvent))
    		{
    		int key = ZXUtils.GetCode(aKeyEvent);
    	    int action = aKeyEvent.getAction();
    		// Acting only on the release means one Back press calls Up once, even though its down
    		// and up events both arrive here. Up is the same action as the to-parent panel item.
    		if (action == KeyEvent.ACTION_UP && key == KeyEvent.KEYCODE_BACK)
    			{
    			iAdapter.Up();
    			return true;
    			}
    		return false;
    		}
    	return true;
	    }
	
	protected boolean _OnTouchEvent(MotionEvent aEvent)
		{
		return false;
		}
	
	@Override
	public void Close()
		{
		// Closing goes through dismiss, so the dismiss listener set in Show still saves the folder
		// and notifies both listeners.
		ParentDialog().dismiss();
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
