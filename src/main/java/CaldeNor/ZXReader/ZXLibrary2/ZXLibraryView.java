/*
 * Full-screen library browser: a title bar above a list that ZXLibraryAdapter drives, plus a
 * dockable panel of command items. Init must run before Show, because the adapter callbacks and
 * panel actions call the stored listener. Show builds the views, connects the adapter events (open
 * book, path shown as title, going up from the top level closes the dialog) and registers the
 * panel callbacks, including a two-finger pinch that changes LibraryCoverWidth. It then shows the
 * dialog and opens add-books when the library database is empty. The other public methods forward
 * to the adapter, and a sync runs as a cancelable background task that rereads the list when done.
 */
package CaldeNor.ZXReader.ZXLibrary2;

import CaldeNor.ZXReader.CommonClasses.ZXListViewExt;
import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXCommon.ZXAsyncTask.ZXCancelableAsyncTask;
import CaldeNor.ZXReader.ZXCommon.ZXDockablePanelItemData;
import CaldeNor.ZXReader.ZXCommon.ZXDockablePanelView;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXShowDlgPrms;
import CaldeNor.ZXReader.ZXInterfaces.ZXIBookFilesProcessor;
import CaldeNor.ZXReader.ZXInterfaces.ZXIConfigProvider;
import CaldeNor.ZXReader.ZXInterfaces.ZXILibraryView;
import CaldeNor.ZXReader.ZXInterfaces.ZXIView;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXReader2.ZXILibraryDBProvider;
import CaldeNor.ZXReader.ZXUtils;
import CaldeNor.ZXReader.ZXWindowTitleBar;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.FloatMath;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class ZXLibraryView extends ZXDockablePanelView implements ZXILibraryView
{
	private ZXWindowTitleBar iTB;
	private ZXListViewExt iLV;
	private ZXLibraryAdapter iAdapter;
	private ZXILibraryViewListener iLibraryListener;
	/**
	 * Distance in pixels between the pinch pointers at the last step, used as the baseline for the
	 * next move.
	 */
	private int iDist0;
	/**
	 * Counts the pointers pressed beyond the first; while it is nonzero, long taps are refused and
	 * the touch handler consumes the events.
	 */
	private int iIsSecondPressed;
	
	@Override
	public void Init(ZXILibraryViewListener aLibListener)
	{
		iLibraryListener = aLibListener;
	}
	
	@Override
	public void Show(final ZXIView.ZXIViewListener aListener)
	{
		LinearLayout ll = new LinearLayout(getContext());
		ll.setOrientation(LinearLayout.VERTICAL);
		
		iTB = new ZXWindowTitleBar(getContext(), "", true, null, null, null, null, null);	
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_VERTICAL;
		ll.addView(iTB, lp);
		
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		lp.weight = 1;
		iLV = new ZXListViewExt(getContext());
		ll.addView(iLV, lp);
		
		iAdapter = new ZXLibraryAdapter(iLV, (byte)10, new ZXIAdapterListener()
		{
    		@Override
    		public void OpenBook(int aID)
    		{
    			iLibraryListener.BookActivated(aID);
    		}
    		
    		@Override
    		public void PathChanged(String aPath)
    		{
    			iTB.Title(aPath);
    		}
    		
    		@Override
    		public void UpOnTopLevel()
    		{
    			// Dismissing fires the DismissListener set in Show, which reports OnClosed to the
    			// caller.
    			ParentDialog().dismiss();
    		}
    		
    		@Override
    		public boolean CanLongTap()
    		{
    			// A long tap is allowed only while no second finger is down, so starting a pinch
    			// does not also open an item's long-tap action.
    			return iIsSecondPressed == 0;
    		}
    	});
		iLV.setAdapter(iAdapter);
		
		Init(ll, false, new ZXIDockablePanelCallbacks()
		{
			@Override
			public boolean HidePaneAfterAction()
			{
				return ZXApp.HidePaneAfterAction(false);
			}
			
			@Override
			public boolean OnKeyEvent(KeyEvent event)
			{
				return false;
			}
			
			@Override
			public boolean OnTouchEvent(MotionEvent event)
			{
				//tracking a two-finger pinch to resize covers; long tap is allowed only without a second pointer
				try
				{
					boolean res = true;
					
					// ACTION_MASK strips the pointer-index bits, so POINTER_DOWN and POINTER_UP
					// match no matter which finger caused them.
					int a = event.getAction() & MotionEvent.ACTION_MASK;
					
					if (a == MotionEvent.ACTION_POINTER_DOWN)
					{
						// A new finger resets the baseline to the distance between pointers 0 and
						// 1; for example, offsets of 30 and 40 give a distance of 50.
						int x = (int)(event.getX(0) - event.getX(1));
						int y = (int)(event.getY(0) - event.getY(1));
						iDist0 = (int)FloatMath.sqrt(x * x + y * y);
						iIsSecondPressed++;
					}
					if (a == MotionEvent.ACTION_CANCEL || a == MotionEvent.ACTION_UP)
						iIsSecondPressed = 0;
					if (a == MotionEvent.ACTION_POINTER_UP)
					{
						// Clamped at 0, so an unmatched POINTER_UP cannot drive the count
						// negative.
						iIsSecondPressed = Math.max(0, iIsSecondPressed - 1);
						if (iIsSecondPressed != 0)
						{
							// Some extra finger is still down, so the baseline is measured between
							// two pointers that stay: if pointer 0 lifts it uses 1 and 2, if
							// pointer 1 lifts it uses 0 and 2, and otherwise 0 and 1. For example,
							// up=1 gives p0=0 and p1=2.
							int up = event.getActionIndex();
							int p0 = (up == 0) ? 1 : 0;
							int p1 = (up <= 1) ? 2 : 1;
							int x = (int)(event.getX(p0) - event.getX(p1));
							int y = (int)(event.getY(p0) - event.getY(p1));
							iDist0 = (int)FloatMath.sqrt(x * x + y * y);
						}
					}
					if (a == MotionEvent.ACTION_MOVE && iIsSecondPressed != 0)
					{
						int x = (int)(event.getX(0) - event.getX(1));
						int y = (int)(event.getY(0) - event.getY(1));
						int dist = (int)FloatMath.sqrt(x * x + y * y);
						ZXIConfigProvider cfg = ZXApp.Config();
						// Each move adds the change in spread to the cover width: with a baseline
						// of 200 and a new distance of 230, the width grows by 30. The baseline
						// then becomes 230, so the next move only adds its own difference.
						cfg.LibraryCoverWidth((short)(cfg.LibraryCoverWidth() + (dist - iDist0)));
						iDist0 = dist;
						// A null key list makes the adapter reload its whole configuration, so the
						// rows pick up the new cover size.
						iAdapter.ConfigChanged(null);
					}
					// The event is consumed only while a pinch is in progress; a single-finger
					// touch returns false and falls through to the normal list handling.
					if (iIsSecondPressed != 0)
						res = true;
					else
						res = false;
					return res;
				}
				catch(Throwable e)
				{
					// Any failure while reading the pointers, such as an index that is not
					// present, drops the event back to default handling and does not crash.
					return false;
				}
			}			
			
			@Override
			public boolean OnTouchInPanel()
			{
				return false;
			}
			
			@Override
			public Short PanelItemsCfgKey()
			{
				return ZXIConfigProvider.ZXCfgKey.LibraryViewPanelItems;
			}
			
			@Override
			public ZXDockablePanelItemData[] GetPanelItems()
			{
				// Select-all checkbox: checking it first turns on multi-select if it is off, then
				// checks every item; unchecking it clears them all.
				final CheckBox cb = new CheckBox(ZXApp.Context);
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						if (isChecked && !iAdapter.IsCheckable())
							iAdapter.ToggleCheckable();
						iAdapter.CheckAll(isChecked);
					}
			    });
				cb.setGravity(Gravity.BOTTOM);
				cb.setText("");
				RelativeLayout rl = new RelativeLayout(ZXApp.Context);
				RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				rparams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				rl.addView(cb, rparams);
				
			    return new ZXDockablePanelItemData[]
			    {
			    	new ZXLibraryPanelItemData((byte)1, R.string.close, (short)2, new View.OnClickListener()
					{
						public void onClick(View v)
						{
							ParentDialog().dismiss();
						}
					}),
					new ZXDockablePanelItemData((byte)2, R.string.to_parent, (short)34, new View.OnClickListener()
					{
						public void onClick(View v)
						{
							iAdapter.Up();
						}
					}),
					new ZXDockablePanelItemData((byte)25, R.string.to_root, (short)100, new View.OnClickListener()
					{
						public void onClick(View v)
						{
							iAdapter.ToRoot();
						}
					}),
					new ZXLibraryPanelItemData((byte)3, R.string.opds, (short)8, new View.OnClickListener()
					{
						public void onClick(View v)
						{
							iLibraryListener.ShowOPDS();
						}
					}),
					new ZXLibraryPanelItemData((byte)4, R.string.add, (short)7, new View.OnClickListener() 
					{
						public void onClick(View v)
						{
							_ShowAddBooks();
						}
					}),
					new ZXLibraryPanelItemData((byte)5, R.string.update, (short)9, new View.OnClickListener()
					{
						public void onClick(View arg0)
						{
							_Sync();
						}
					}),
					new ZXLibraryPanelItemData((byte)6, R.string.find, (short)12, new View.OnClickListener()
					{
						public void onClick(View v)
						{
							_Find();
						}
					}),
					new ZXLibraryPanelItemData((byte)7, R.string.toggle_multi_select, (short)11, new View.OnClickListener()
					{
						public void onClick(View arg0)
						{
							iAdapter.ToggleCheckable();
							// Turning multi-select off also unchecks the select-all box, so the
							// box never shows checked while items cannot be checked.
							if (!iAdapter.IsCheckable())
								cb.setChecked(false);
						}
					}),
					new ZXLibraryPanelItemData((byte)8, R.string.to_current_book, (short)10, new View.OnClickListener()
					{
						public void onClick(View v)
						{
							int id = ZXApp.Reader().IDBook();
							// IDBook returns -1 when no book is open in the reader, and the user
							// is told so instead of the list jumping.
							if (id == -1)
								ZXDialogHelper.Message(ZXApp.Strings().Get(R.string.no_current_book));
							else	
								iAdapter.ToBook(id);
						}
					}),					
					new ZXLibraryPanelItemData((byte)10, (byte)0, new View.OnClickListener()
					{
						public void onClick(View v)
						{
							_ChangeGrouping((byte)0);
						}
					}),
					new ZXLibraryPanelItemData((byte)11, (byte)1, new View.OnClickListener()
					{
						public void onClick(View v)
						{
							_ChangeGrouping((byte)1);
						}
					}),
					new ZXLibraryPanelItemData((byte)12, (byte)4, new View.OnClickListener()
					{
						public void onClick(View v)
						{
							_ChangeGrouping((byte)4);
						}
					}),						
					new ZXLibraryPanelItemData((byte)13, (byte)3, new View.OnClickListener()
					{
						public void onClick(View v)
						{
							_ChangeGrouping((byte)3);
						}
					}),
					new ZXLibraryPanelItemData((byte)15, (byte)5, new View.OnClickListener()
					{
						public void onClick(View v)
						{
							_ChangeGrouping((byte)5);
						}
					}),
					new ZXLibraryPanelItemData((byte)16, (byte)6, new View.OnClickListener()
					{
						public void onClick(View v)
						{
							_ChangeGrouping((byte)6);
						}
					}),
					new ZXLibraryPanelItemData((byte)17, (byte)7, new View.OnClickListener()
					{
						public void onClick(View v)
						{
							_ChangeGrouping((byte)7);
						}
					}),
					new ZXLibraryPanelItemData((byte)18, (byte)2, new View.OnClickListener()
					{
						public void onClick(View v)
						{
							_ChangeGrouping((byte)2);
						}
					}),
					new ZXLibraryPanelItemData((byte)19, (byte)8, new View.OnClickListener()
					{
						public void onClick(View v)
						{
							_ChangeGrouping((byte)8);
						}
					}),

					new ZXLibraryPanelItemData((byte)21, R.string.close, (short)2, new View.OnClickListener()
			    	{
						public void onClick(View v)
						{
							ParentDialog().dismiss();
						}
					}),
					new ZXDockablePanelItemData((byte)23, R.string.select_all, rl, new View.OnClickListener()
			    	{
						public void onClick(View v)
						{
							// Tapping the panel item toggles the checkbox, which runs the check
							// listener above.
							cb.setChecked(!cb.isChecked());
						}
					}),

					new ZXDockablePanelItemData((byte)24, R.string.settings, (short)30, new View.OnClickListener()
					{
						public void onClick(View v)
						{
							ZXApp.ShowLibrarySettings();
						}
					})
			     };
			}
		});
		
		// prms is final so the key listener can reach prms.View; keys pressed in the dialog are
		// routed to this view's OnKeyEvent.
		final ZXShowDlgPrms prms = new ZXShowDlgPrms();
		prms.IsFullScreen = true;
		prms.View = this;
		prms.KeyListener = new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				return ((ZXLibraryView)prms.View).OnKeyEvent(event);
			}
		};
		prms.DismissListener = new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				aListener.OnClosed();
			}
		};
		ZXDialogHelper.ShowDialog(prms);
		
		iLV.setBackgroundDrawable((Drawable)ZXApp.LibraryBackgroundDrawable());
		
		// An empty library database opens the add-books flow straight away.
		if (ZXApp.LibraryDB().IsEmpty())
			_ShowAddBooks();
	}
	
	private void _Find()
	{
		iAdapter.ShowFind();
	}
	
	private void _Sync()
	{
		ZXCancelableAsyncTask task = new ZXCancelableAsyncTask(ZXApp.Strings().Get(R.string.updating))
		{
			private ZXIBookFilesProcessor.ZXSyncResult iRes;
			@Override
			protected void _NeedStop()
			{				
			}
			
			@Override
			protected void _DoInBackgroundE() throws Throwable
			{
				// Runs off the UI thread; if SyncE throws, iRes stays null and the error arrives
				// in _OnPostExecute as aTh.
				iRes = ZXApp.BookFilesProcessor().SyncE(this);
			}
			
			@Override
			protected void _OnPostExecute(Throwable aTh)
			{
				String msg = "";
				// With a result, the message lists the added and deleted counts, for example
				// "Added: 3" and "Deleted: 1" on separate lines. The error count, the info text
				// and the error-list file are added only when NotAddedByError is nonzero. The
				// exception text follows whenever aTh is set.
				if (iRes != null)
				{
					msg += ZXApp.Strings().Get(R.string.added) + ": " + iRes.Added;
					msg += "\r\n" + ZXApp.Strings().Get(R.string.deleted) + ": " + iRes.Removed;
					if (iRes.NotAddedByError != 0)
					{
						msg += "\r\n" + ZXApp.Strings().Get(R.string.errors) + ": " + iRes.NotAddedByError;
						msg += "\r\n" + ZXApp.Strings().Get(R.string.not_added_info);
						msg += "\r\n" + iRes.ErrorListFilename;
					}
				}
				if (aTh != null)
					msg += "\r\n" + ZXUtils.PrepareExceptionForMessage(aTh);
	    		ZXDialogHelper.Message(msg);
	    		// The list is reread even after a failure, so it shows any changes the sync made
	    		// before it stopped.
	    		iAdapter.ReRead();
			}
		};
		task.execute();
	}
		
	@Override
	public boolean OnKeyEvent(KeyEvent event)
	{
		// The superclass handles the event first; BACK and SEARCH are acted on only when it
		// declines, and only on key release, so one press triggers one action.
		boolean res = super.OnKeyEvent(event);
		if (!res)
		{
			int key = ZXUtils.GetCode(event);
			int action = event.getAction();
			if (action == KeyEvent.ACTION_UP && key == KeyEvent.KEYCODE_BACK)
			{
				iAdapter.Up();
				res = true;
			}
			else
			if (action == KeyEvent.ACTION_UP && key == KeyEvent.KEYCODE_SEARCH)
			{
				_Find();
				res = true;
			}
		}		
		return res;
	}
	
	protected void _ShowAddBooks()
	{
		iLibraryListener.ShowAddBooks();
	}
	
	private class ZXLibraryPanelItemData extends ZXDockablePanelItemData
	{
		/**
		 * Command items keep the default value 10; only the grouping constructor stores a real
		 * grouping index.
		 */
		public byte LibraryGrouping = 10;
		public ZXLibraryPanelItemData(byte aID, int aTitleID, short aImgID, View.OnClickListener aListener)
		{
			super(aID, aTitleID, aImgID, aListener);
		}
		public ZXLibraryPanelItemData(byte aID, byte aLibraryGrouping, View.OnClickListener aListener)
		{
			super(aID, ZXILibraryDBProvider.ZXLibraryGroupingType.Names[aLibraryGrouping], ZXILibraryDBProvider.ZXLibraryGroupingType.Icons[aLibraryGrouping], aListener);
			LibraryGrouping = aLibraryGrouping;
		}
	}	
	
	private void _ChangeGrouping(byte aGrouping)
	{
		iAdapter.Grouping(aGrouping);
	}
	
	@Override
	public void ReRead(int aScrollToID)
	{
		// Rereading is done by navigating to the given book, which moves the list to show it.
		iAdapter.ToBook(aScrollToID);		
	}
	
	@Override
	public void Close()
	{
		ParentDialog().dismiss();
	}
	
	@Override
	public void ConfigChanged(ArrayList<Short> aKeys)
	{
		super.ConfigChanged(aKeys);
		// The adapter always sees the change; a null key list skips the panel refill and the
		// background update.
		iAdapter.ConfigChanged(aKeys);
		if (aKeys != null && aKeys.contains(ZXIConfigProvider.ZXCfgKey.LibraryViewPanelItems))
			_ReFillPanelItems();
		if (aKeys != null && aKeys.contains(ZXIConfigProvider.ZXCfgKey.LightProfileLibraryBackgroundImage))
			iLV.setBackgroundDrawable((Drawable)ZXApp.LibraryBackgroundDrawable());
	}
	
	@Override
	protected boolean _IsApplyInterfaceMargins()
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
	
	@Override
	public void ShowBookInSequence(int aID, String aSequence)
	{
		// The ShowBookIn methods below all hand the book id, plus the sequence, genre or author
		// name, to the adapter, which moves to that book inside the given grouping.
		iAdapter.ShowBookInSequence(aID, aSequence);		
	}
	
	@Override
	public void ShowBookInGenre(int aID, String aGenre)
	{
		iAdapter.ShowBookInGenre(aID, aGenre);
	}
	@Override
	public void ShowBookInFolder(int aID)
	{
		iAdapter.ShowBookInFolder(aID);
	}
	@Override
	public void ShowBookInAuthor(int aID, String aAuthor)
	{
		iAdapter.ShowBookInAuthor(aID, aAuthor);
	}
}
