/*
 * Shows a full-screen dialog that edits the metadata of several library books at once, and writes
 * nothing to the database until the dialog closes. Init must run before Show: it stores the ID set
 * and loads the authors, genres and sequences the books share. Show builds a title bar, a
 * scrolling list and a panel of actions. Each edit action records a pending value in a
 * ZXBooksChanges object and calls _FillUI to redraw the list. On close, _SaveAndClose asks whether
 * to apply, and _ApplyChangesAndClose writes the same data to every ID in a background task;
 * delete and removal from the last-opened list act at once.
 */
package CaldeNor.ZXReader.ZXBooksInfoView;

import CaldeNor.ZXReader.CommonClasses.ZXTextViewExt;
import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXBookInfoView.ZXBookMultiParamsEditView;
import CaldeNor.ZXReader.ZXCommon.ZXAsyncTask.ZXCancelableAsyncTask;
import CaldeNor.ZXReader.ZXCommon.ZXDockablePanelItemData;
import CaldeNor.ZXReader.ZXCommon.ZXDockablePanelView;
import CaldeNor.ZXReader.ZXConsts;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXInputStringListener;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXShowDlgPrms;
import CaldeNor.ZXReader.ZXInterfaces.ZXIBooksInfoView;
import CaldeNor.ZXReader.ZXInterfaces.ZXIConfigProvider;
import CaldeNor.ZXReader.ZXInterfaces.ZXIDirectoryChooser;
import CaldeNor.ZXReader.ZXInterfaces.ZXIInterfaceConfigApplier;
import CaldeNor.ZXReader.ZXInterfaces.ZXIView;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXReader2.ZXILibraryDBProvider;
import CaldeNor.ZXReader.ZXStringAdapter;
import CaldeNor.ZXReader.ZXUtils;
import CaldeNor.ZXReader.ZXViewUtils;
import CaldeNor.ZXReader.ZXWindowTitleBar;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

public class ZXBooksInfoView extends ZXDockablePanelView implements ZXIBooksInfoView
{
	
	/**
	 * Pending edits shared by all selected books; null in any field means that field is untouched,
	 * which is why the flags are Boolean wrappers rather than primitives, so that false can be a
	 * real pending value.
	 */
	private class ZXBooksChanges
	{
		public String                                               Title = null;
		public ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData>    Genres = null;
		public ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData>    Authors = null;
		public ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData>    Sequences = null;
		public String                                               Comments = null;
		public String 											    Folder = null;
		public Boolean                                              IsFavorite = null;
		public Boolean                                              IsFinished = null;		
		public boolean IsChanged()
		{
			// True as soon as any single field holds a pending value, including an empty string or
			// an empty list.
			return Title != null || Genres != null || Authors != null || Sequences != null || Comments != null || Folder != null || IsFavorite != null || IsFinished != null;
		}
	}
	
	/**
	 * Stores the selection and finish listener, then asks the database for the values common to
	 * all IDs and converts them into update records, which _ChangeRef later offers as starting
	 * values when no edit is pending.
	 */
	public void Init(HashSet<Integer> aIDs, ZXIBooksInfoViewListener aFinishedListener)
	{
		iIDs = aIDs;
		iListener = aFinishedListener;
		ZXILibraryDBProvider.ZXLibraryDBCommonDatas data = ZXApp.LibraryDB().GetCommonDatas(aIDs);
		iCommonAuthors = _Convert(data.Authors, false);
		iCommonGenres = _Convert(data.Genres, false);
		iCommonSequences = _Convert(data.Sequences, true);
	}

	/**
	 * Turns plain names into update records, using each name for both constructor arguments; null
	 * input yields null, so a missing common list stays null. For sequences it builds
	 * ZXSequenceUpdateData with a null middle argument, which keeps the later cast in
	 * _ApplyChangesAndClose valid, e.g. ["A","B"] gives two sequence records named A and B.
	 */
	private ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData> _Convert(ArrayList<String> vals, boolean aIsSequence)
	{
		ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData> ret = vals == null ? null : new ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData>(vals.size());
		if (vals != null)
			for (String s : vals) 
				ret.add(aIsSequence ? new ZXILibraryDBProvider.ZXSequenceUpdateData(s, null, s) : new ZXILibraryDBProvider.ZXDBRefUpdateData(s, s));
		return ret;
	}

	public void Show(final ZXIView.ZXIViewListener aListener)
	{
		LinearLayout ll = new LinearLayout(ZXApp.Context);
		ll.setOrientation(LinearLayout.VERTICAL);
				
		// The format string receives the number of selected books, e.g. 3 for three IDs.
		String title = String.format(ZXApp.Strings().Get(R.string.books_change), iIDs.size());			
		ZXWindowTitleBar tb = new ZXWindowTitleBar(ZXApp.Context, title, false, null, null, null, null, null);		
		ZXViewUtils.AddView(ll, tb, true, false, LinearLayout.LayoutParams.MATCH_PARENT, Gravity.TOP);
		
		// iLLContainer sits inside the scroll view and receives the rows that _FillUI rebuilds;
		// the weight of 1 lets the scroll view take the height left under the title bar.
		iSV = new ScrollView(ZXApp.Context);
		iLLContainer = new LinearLayout(ZXApp.Context);
		iLLContainer.setOrientation(LinearLayout.VERTICAL);
		iSV.addView(iLLContainer);
		ZXViewUtils.AddView(ll, iSV, true, true, 1, Gravity.CENTER);			
		
		// The panel items below are stored under the BooksInfoViewPanelItems key, which
		// ConfigChanged watches to refill the panel; two of the items both lead to _SaveAndClose.
		Init(ll, false, new ZXDockablePanelView.ZXIDockablePanelCallbacks()
		{
			public boolean OnTouchEvent(MotionEvent aEv) { return false; }
			public boolean OnKeyEvent(final KeyEvent aEv) { return false; }
			public boolean HidePaneAfterAction(){ return ZXApp.HidePaneAfterAction(false); }
			public boolean OnTouchInPanel() { return false; }
			public ZXDockablePanelItemData[] GetPanelItems()
			{
				return new ZXDockablePanelItemData[] { 
					new ZXDockablePanelItemData((byte) 1, R.string.close, (short) 2, new View.OnClickListener()
					{
						public void onClick(View v) { _SaveAndClose(); }
					}),
					new ZXDockablePanelItemData((byte) 2, R.string.delete, (short) 19, new View.OnClickListener()
					{
						public void onClick(View v) { _Delete(); }
					}),
					new ZXDockablePanelItemData((byte) 4, R.string.favorites, (short) 14, new View.OnClickListener()
					{
						public void onClick(View v) { _ChangeFavorite(); }
					}),					
					new ZXDockablePanelItemData((byte) 5, R.string.reading_finished, (short) 16, new View.OnClickListener()
					{
						public void onClick(View v) { _ChangeFinished(); }
					}),					
					new ZXDockablePanelItemData((byte) 6, R.string.author, (short) 3, new View.OnClickListener()
					{
						public void onClick(View v) { _ChangeAuthor(); }
					}),
					new ZXDockablePanelItemData((byte) 7, R.string.title, (short) 15, new View.OnClickListener()
					{
						public void onClick(View v) { _ChangeTitle(); }
					}),
					new ZXDockablePanelItemData((byte) 8, R.string.genre, (short) 4, new View.OnClickListener()
					{
						public void onClick(View v) { _ChangeGenres(); }
					}),
					new ZXDockablePanelItemData((byte) 9, R.string.sequence, (short) 5, new View.OnClickListener()
					{
						public void onClick(View v) { _ChangeSequence(); }
					}),
					new ZXDockablePanelItemData((byte) 10, R.string.comment, (short) 22, new View.OnClickListener()
					{
						public void onClick(View v) { _ChangeComments(); }
					}),
					new ZXDockablePanelItemData((byte) 11, R.string.folder, (short) 6, new View.OnClickListener()
					{
						public void onClick(View v) { _ChangeFolder(); }
					}),					
					new ZXDockablePanelItemData((byte) 12, R.string.close, (short) 2, new View.OnClickListener()
					{
						public void onClick(View v) { _SaveAndClose(); }
					}),
					new ZXDockablePanelItemData((byte) 13, R.string.share, (short) 99, new View.OnClickListener()
					{
						public void onClick(View v) { _Share(); }
					}),
				};
			}
			
			public Short PanelItemsCfgKey() { return ZXIConfigProvider.ZXCfgKey.BooksInfoViewPanelItems; }
			
		});
		
		ZXApp.InterfaceSettingsApplier().Apply(this);
				
		// iChanges starts with every field null, so the first fill leaves the list empty until an
		// edit is made.
		_FillUI();
		final ZXShowDlgPrms prms = new ZXShowDlgPrms();
		prms.IsFullScreen = true;
		prms.View = this;
		// Routes dialog key events into OnKeyEvent so that Back goes through _SaveAndClose instead
		// of closing straight away.
		prms.KeyListener = new DialogInterface.OnKeyListener()
		{
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				return ((ZXBooksInfoView)prms.View).OnKeyEvent(event);
			}
		};
		// isChanged counts only pending edits that survived, because choosing No in the apply
		// prompt nulls iChanges first; iIsChanged adds deletions and last-opened removals. The
		// reader is told of a metadata change only when its current book is among the selected
		// IDs.
		prms.DismissListener = new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface dialog)
			{
				boolean isChanged = iChanges != null && iChanges.IsChanged();
				if (isChanged && iIDs.contains(ZXApp.Reader().IDBook()))
					ZXApp.Reader().BookMetaChanged();
				if (iListener != null)
					iListener.Finished(isChanged || iIsChanged);
				aListener.OnClosed();
			}
			
		};
		ZXDialogHelper.ShowDialog(prms);
		
	}
	
	/**
	 * Lets the base panel handle the key first, then consumes only Back on key release, which goes
	 * through _SaveAndClose; key-down and every other key return false.
	 */
	public boolean OnKeyEvent(final KeyEvent aEv)
	{		
		if (super.OnKeyEvent(aEv)) return true;
		boolean ret = true;
		int code = ZXUtils.GetCode(aEv);
		int act = aEv.getAction();
		if (act==KeyEvent.ACTION_UP)
			switch(code)
			{
				case KeyEvent.KEYCODE_BACK : { _SaveAndClose(); break; }
				default : ret = false; break;
			}
		else
			ret = false;
		return ret;
	}
	
	/**
	 * With nothing pending the dialog closes at once; otherwise Yes starts the background update
	 * and No drops the edits by nulling iChanges before dismissing, so the dismiss listener
	 * reports no metadata change.
	 */
	private void _SaveAndClose()
	{
		if (!iChanges.IsChanged())
		{
			ParentDialog().dismiss();
			return;
		}
		ZXDialogHelper.AskYesNo(ZXApp.Context, "ZXReader", ZXApp.Strings().Get(R.string.apply_changes), 
				new View.OnClickListener()
				{
					public void onClick(View v) { _ApplyChangesAndClose(); }
				}, 
				new View.OnClickListener()
				{
					public void onClick(View v) { iChanges = null; ParentDialog().dismiss(); }
				});		
	}
	
	protected void _ApplyChangesAndClose()
	{
		
		// The same update object is built once and passed to every selected ID, so each book
		// receives identical values for the edited fields.
		ZXCancelableAsyncTask t = new ZXCancelableAsyncTask(ZXApp.Strings().Get(R.string.updating))
		{

			@Override
			protected void _NeedStop() {  }

			@Override
			protected void _DoInBackgroundE() throws Throwable
			{
				ZXILibraryDBProvider.ZXLibraryUpdateBookMetaData data = new ZXILibraryDBProvider.ZXLibraryUpdateBookMetaData();
				data.Genres = iChanges.Genres;
				data.Authors = iChanges.Authors;
				// The cast assumes every sequence entry is a ZXSequenceUpdateData, as _Convert
				// produces when called with aIsSequence true.
				if (iChanges.Sequences != null)
				{
					data.Sequences = new ArrayList<>(iChanges.Sequences.size());
					for (ZXILibraryDBProvider.ZXDBRefUpdateData d : iChanges.Sequences) data.Sequences.add((ZXILibraryDBProvider.ZXSequenceUpdateData)d);
				}
				data.Title = iChanges.Title;
				data.Comments = iChanges.Comments;
				data.Folder = iChanges.Folder;
				data.IsFavorite = iChanges.IsFavorite;
				data.IsFinished = iChanges.IsFinished;
				
				ZXILibraryDBProvider db = ZXApp.LibraryDB();
				// Updates run inside a mass operation that is closed and reopened every 50 books:
				// with 120 IDs, batches end before the 51st and 101st updates, and the finally
				// block closes the last batch of 20.
				db.BeginMassOperationE();
				try 
				{
					int cnt = 0;
					for (int id : iIDs)
					{
						// Returning here still passes through finally, so the open batch is ended;
						// books already updated keep their new values.
						if (IsInterrupted()) return;
						// commit the mass operation in batches of 50 books
						if (cnt!=0 && (cnt % 50)==0)
						{
							db.EndMassOperationE();
							db.BeginMassOperationE();
						}
						db.UpdateBookDataE(id, data);
						cnt++;
					}					
				}
				finally
				{
					db.EndMassOperationE();
				}				
			}

			@Override
			protected void _OnPostExecute(Throwable aTh)
			{
				// The dialog closes only after a complete, uninterrupted run; on an error the
				// message is shown and the dialog stays open with its pending edits intact.
				if (aTh==null)
				{
					if (!IsInterrupted())					
						ParentDialog().dismiss();
				}
				else ZXDialogHelper.Message(aTh);						
			}
		
		};
		t.execute();		
	}

    /**
     * Collects the source of every selected book through SourceE, in the ID set's iteration order,
     * and hands the whole list to the share manager.
     */
    private void _Share()
    {
		ZXILibraryDBProvider db = ZXApp.LibraryDB();
		ArrayList<String> files = new ArrayList<String>(iIDs.size());
		for (int id : iIDs) files.add(db.SourceE(id));
        ZXApp.ShareManager().Share(files);
    }

    /**
     * Builds a delete menu with two entries, plus a third when some selected books appear in the
     * content returned for level 0, whose IDs are gathered into inLastOpened for that option; a
     * failing lookup shows the error and opens no menu.
     */
    private void _Delete()
	{
		final ArrayList<Integer> inLastOpened = new ArrayList<Integer>();
		ZXILibraryDBProvider.ZXLibraryLevelContent cnt = null;
		try 
		{
			cnt = ZXApp.LibraryDB().LibraryLevelContentE((byte) 0, new ArrayList<>());
		}
		catch (Exception e) 
		{
			ZXDialogHelper.Message(e);
			return;
		}
		if (cnt!=null && cnt.BooksCnt()!=0)
			for (int id : cnt.BookIDs) if (iIDs.contains(id)) inLastOpened.add(id);
		
		// Array size is 2, or 3 when at least one selected book matched, so index 2 exists only in
		// the latter case.
		String[] dels = new String[2 + (inLastOpened.size()==0 ? 0 : 1)];
		dels[0] = ZXApp.Strings().Get(R.string.delete);
		dels[1] = ZXApp.Strings().Get(R.string.delete_with_source);
		if (inLastOpened.size()!=0) dels[2] = ZXApp.Strings().Get(R.string.delete_from_last_opened);			
		ZXShowDlgPrms prms = new ZXShowDlgPrms();
		prms.Cancelable = true;
		prms.Adapter = new ZXStringAdapter(ZXApp.Context, dels);
		prms.ChoiceListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// which 0 means plain delete, 1 means delete with source, 2 means removal from the
				// last-opened list; withSource is true only for 1.
				final boolean withSource = which>=2 ? false : which!=1 ? false : true;
				if (which<2)
				{
					int msgID = withSource ? R.string.ask_delete_book_with_source : R.string.ask_delete_book;
	    	    	ZXDialogHelper.AskYesNo(ZXApp.Context, "ZXReader", ZXApp.Strings().Get(msgID), new View.OnClickListener()
	    	    	{
						public void onClick(View v)
						{
							_DeleteConfirmed(withSource);
						}
	    	    	}, null);
				}
				// This removal runs immediately without confirmation and sets iIsChanged, so
				// closing reports a change even with no pending edits.
				if (which==2)
				{
	    	    	try 
	    	    	{
						ZXApp.LibraryDB().DelBooksFromLastOpenedE(inLastOpened);
						iIsChanged = true;
					}
	    	    	catch (Exception e) 
	    	    	{
						ZXDialogHelper.Message(e);
					}
				}
			}
		};
		ZXDialogHelper.ShowDialog(prms);
		
	}
	
	/**
	 * Closes any selected book that is currently open before the background deletion starts;
	 * iIsChanged is set after each book, so a deletion stopped midway is still reported as a
	 * change.
	 */
	protected void _DeleteConfirmed(final boolean aWithSource)
	{
		for (int id : iIDs)
			ZXApp.CloseIfCurrentBook(id);
		ZXCancelableAsyncTask t = new ZXCancelableAsyncTask(ZXApp.Strings().Get(R.string.deleting))
		{

			@Override
			protected void _NeedStop() {  }

			@Override
			protected void _DoInBackgroundE() throws Throwable
			{
				ZXILibraryDBProvider db = ZXApp.LibraryDB();
				db.BeginMassOperationE();
				try
				{
					for (int id : iIDs)
					{
						if (IsInterrupted()) return;
						db.DelBookE(id, aWithSource, true);						
						iIsChanged = true;
					}
				}
				finally
				{
					db.EndMassOperationE();
				}				
			}

			@Override
			protected void _OnPostExecute(Throwable aTh)
			{
				if (aTh==null)
				{
					if (!IsInterrupted())					
						ParentDialog().dismiss();
				}
				else ZXDialogHelper.Message(aTh);						
			}
			
		};
		t.execute();		
	}
	
	/**
	 * A null or false pending value becomes true and true becomes false, so the first tap always
	 * marks favourite and later taps alternate; the row's X button returns it to null.
	 */
	private void _ChangeFavorite()
	{
		if (iChanges.IsFavorite==null || !iChanges.IsFavorite)
			iChanges.IsFavorite = true;
		else
			iChanges.IsFavorite = false;
		_FillUI(); 
	}

	private void _ChangeFinished()
	{
		if (iChanges.IsFinished==null || !iChanges.IsFinished)
			iChanges.IsFinished = true;
		else
			iChanges.IsFinished = false;
		_FillUI(); 
	}
	
	private void _ChangeComments()
	{
		// The pending comment, null at first, is offered as the initial text with 800 passed as
		// the limit; any entry that differs is stored, so even an empty entry on an untouched
		// field becomes a pending "" and counts as a change.
		ZXDialogHelper.InputString(ZXApp.Context, ZXApp.Strings().Get(R.string.comment), iChanges.Comments, 800, new ZXInputStringListener()
		{
			public void InputStringEntered(String aVal)
			{
				if (!aVal.equals(iChanges.Comments))
				{
					iChanges.Comments = aVal;
					_FillUI();
				}
			}
		});
	}
	
	private void _ChangeTitle()
	{
		// Same flow as comments, with 250 passed as the limit for the title.
		ZXDialogHelper.InputString(ZXApp.Context, ZXApp.Strings().Get(R.string.title), iChanges.Title, 250, new ZXInputStringListener()
		{
			public void InputStringEntered(String aVal)
			{
				if (!aVal.equals(iChanges.Title))
				{
					iChanges.Title = aVal;
					_FillUI();
				}
			}
		});

	}
	
	/**
	 * Type codes 0, 1 and 2 select authors, genres and sequences in _ChangeRef and in its
	 * completion callback.
	 */
	private void _ChangeAuthor()  { _ChangeRef((byte) 0); }
	private void _ChangeGenres()  { _ChangeRef((byte) 1); }
	private void _ChangeSequence(){ _ChangeRef((byte) 2); }
	
	/**
	 * Loads all known values of the chosen kind for suggestions and picks the current list: the
	 * pending edit if any, else the common values from Init, else an empty list. A database error
	 * shows a message and opens nothing.
	 */
	private void _ChangeRef(final byte aType)
	{
		ZXILibraryDBProvider db = ZXApp.LibraryDB();
		int strID = -1, maxLength = -1;
		ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData> curVals = null;
		String[] allVals = null;
		try
		{
			if (aType == 0)
			{
				allVals = db.AuthorsE();
				curVals = iChanges.Authors==null ? iCommonAuthors : iChanges.Authors;
				strID = R.string.author;
				maxLength = 250;
			}
			if (aType == 1)
			{
				allVals = db.GenresE();
				curVals = iChanges.Genres==null ? iCommonGenres : iChanges.Genres;
				strID = R.string.genres;
				maxLength = 100;
			}
			if (aType == 2)
			{
				allVals = db.SequencesE();
				curVals = iChanges.Sequences==null ? iCommonSequences : iChanges.Sequences;
				strID = R.string.sequence;
				maxLength = 250;
			}					
			if (curVals == null) curVals = new ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData>();
		}
		catch (Exception e)
		{
			ZXDialogHelper.Message(e);
			return;
		}
		// The second argument is true only for sequences; the edited list replaces the pending
		// list as a whole and the rows are redrawn.
		ZXBookMultiParamsEditView.Show( ZXApp.Strings().Get(strID), 
				                        aType == 2, 
				                        false, 
				                        curVals, 
				                        allVals, 
				                        maxLength,
				                        new ZXBookMultiParamsEditView.ZXIBookMultiParamsEditListener()
										{
											public void Finished(ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData> vals)
											{
												if (aType == 0) iChanges.Authors = vals;
												if (aType == 1) iChanges.Genres = vals;
												if (aType == 2) iChanges.Sequences = vals;
												_FillUI();
											}											
										});
	}
	
	/**
	 * Starts from "/" when no folder is pending; a null result leaves the pending folder
	 * unchanged, and the listener returns true in both cases.
	 */
	private void _ChangeFolder()
	{
		ZXApp.ChooseDirectory(true, iChanges.Folder==null ? "/" : iChanges.Folder,
		    new ZXIDirectoryChooser.ZXDirectoryChooserListener()
		    {
				public boolean Choosed(String aDir)
				{
					if (aDir!=null)
					{
						iChanges.Folder = aDir; 
						_FillUI();
					}
					return true;
				}
			});
	}
	
	/**
	 * Rebuilds the list from scratch on every call, one row per non-null pending field, in the
	 * order title, authors, genres, sequences, comments, favourite, finished, folder. Each reset
	 * listener is created once, kept in its field and reused; it nulls its field and redraws,
	 * which removes the row.
	 */
	private void _FillUI()
	{
		Bitmap bitmap = null;
		iLLContainer.removeAllViews();
		if (iChanges.Title != null)
		{
			if (iResetTitle==null)
				iResetTitle = new View.OnClickListener()
				{
					public void onClick(View v)
					{
						iChanges.Title = null;
						_FillUI();												
					}
				};
			_CreateItem(ZXApp.Strings().Get(R.string.title), iChanges.Title, iResetTitle);
		}
		if (iChanges.Authors != null)
		{
			if (iResetAuthors==null)
				iResetAuthors = new View.OnClickListener()
				{
					public void onClick(View v)
					{
						iChanges.Authors = null;
						_FillUI();												
					}
				};
			_CreateItem(ZXApp.Strings().Get(R.string.author), iChanges.Authors, iResetAuthors);
		}
		if (iChanges.Genres != null)
		{
			if (iResetGenres==null)
				iResetGenres = new View.OnClickListener()
				{
					public void onClick(View v)
					{
						iChanges.Genres = null;
						_FillUI();												
					}
				};
			_CreateItem(ZXApp.Strings().Get(R.string.genres), iChanges.Genres, iResetGenres);
		}
		if (iChanges.Sequences != null)
		{
			if (iResetSequences==null)
				iResetSequences = new View.OnClickListener()
				{
					public void onClick(View v)
					{
						iChanges.Sequences = null;
						_FillUI();												
					}
				};
			_CreateItem(ZXApp.Strings().Get(R.string.sequence), iChanges.Sequences, iResetSequences);
		}
		if (iChanges.Comments != null)
		{
			if (iResetComments==null)
				iResetComments = new View.OnClickListener()
				{
					public void onClick(View v)
					{
						iChanges.Comments = null;
						_FillUI();												
					}
				};
			_CreateItem(ZXApp.Strings().Get(R.string.comment), iChanges.Comments, iResetComments);
		}
		if (iChanges.IsFavorite != null)
		{
			if (iResetIsFavorite==null)
				iResetIsFavorite = new View.OnClickListener()
				{
					public void onClick(View v)
					{
						iChanges.IsFavorite = null;
						_FillUI();												
					}
				};
			// A pending true shows the status image; a pending false passes the null bitmap, so
			// the row shows only its caption to mark "not favourite".
			_CreateItem(ZXApp.Strings().Get(R.string.favorites), 
			        iChanges.IsFavorite ? ZXApp.Images().Get((short) 14, (byte) 1) : bitmap, 
			        iResetIsFavorite);
		}
		if (iChanges.IsFinished != null)
		{
			if (iResetIsFinished==null)
				iResetIsFinished = new View.OnClickListener()
				{
					public void onClick(View v)
					{
						iChanges.IsFinished = null;
						_FillUI();												
					}
				};
			_CreateItem(ZXApp.Strings().Get(R.string.reading_finished), 
			        iChanges.IsFinished ? ZXApp.Images().Get((short) 16, (byte) 1) : bitmap, 
			        iResetIsFinished);
		}
		if (iChanges.Folder != null)
		{
			if (iResetFolder==null)
				iResetFolder = new View.OnClickListener()
				{
					public void onClick(View v)
					{
						iChanges.Folder = null;
						_FillUI();												
					}
				};
			_CreateItem(ZXApp.Strings().Get(R.string.folder), iChanges.Folder, iResetFolder);
		}
	}
	
	/**
	 * Joins record names with CRLF, e.g. names A and B give "A\r\nB"; an empty list gives "", so a
	 * cleared list still shows its caption row.
	 */
	private void _CreateItem(String aCaption, ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData> aData, View.OnClickListener aResetListener)
	{
		String data = "";
		int cnt = aData.size();
		for (int i=0; i<cnt; i++)
		{
			if (i!=0) data+="\r\n";
			ZXILibraryDBProvider.ZXDBRefUpdateData d = aData.get(i);
			data+=d.Name;
		}
		_CreateItem(aCaption, data, aResetListener);
	}
	
	private void _CreateItem(String aCaption, String aData, View.OnClickListener aResetListener)
	{
		// Vertical padding scales with screen density using integer division, e.g. 160 DPI gives
		// 16 pixels top and bottom.
		int incr = ZXApp.System().DPI() / 10;
		
		ZXIInterfaceConfigApplier.ZXListItemBase ll = new ZXIInterfaceConfigApplier.ZXListItemBase(false);
		ll.setPadding(0, incr, 0, incr);
		
		Button btn = new Button(ZXApp.Context);
		btn.setText(" X ");
		btn.setOnClickListener(aResetListener);
		// The X button on the left of each row runs the reset listener for that field.
		ZXViewUtils.AddView(ll, btn, false, false, -1, Gravity.CENTER_VERTICAL);
		
        LinearLayout llVert = new LinearLayout(ZXApp.Context);
        llVert.setOrientation(LinearLayout.VERTICAL);

        ZXViewUtils.AddView(ll, llVert, true, false, 1, Gravity.CENTER_VERTICAL);

        ZXTextViewExt tve = new ZXTextViewExt(ZXApp.Context);
        tve.Text(aCaption);
        tve.FixBold();
        ZXViewUtils.AddView(llVert, tve, true, false, LinearLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL);

        TextView tv = new TextView(ZXApp.Context);
        tv.setText(aData);
        ZXViewUtils.AddView(llVert, tv, true, false, LinearLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL);
		
        // Rows are appended in call order, so the order of the checks in _FillUI sets the display
        // order.
        ZXViewUtils.AddView(iLLContainer, ll, true, false, -1, Gravity.CENTER);
		
		ZXApp.InterfaceSettingsApplier().Apply(ll);
	}
	
	/**
	 * Same row layout as the text version, but the value is an image sized to the book status icon
	 * size; a null bitmap leaves the image area empty.
	 */
	private void _CreateItem(String aCaption, Bitmap aData, View.OnClickListener aResetListener)
	{
		int incr = ZXApp.System().DPI() / 10;
		
		ZXIInterfaceConfigApplier.ZXListItemBase ll = new ZXIInterfaceConfigApplier.ZXListItemBase(false);
		ll.setPadding(0, incr, 0, incr);
		
		Button btn = new Button(ZXApp.Context);
		btn.setText(" X ");
		btn.setOnClickListener(aResetListener);
		ZXViewUtils.AddView(ll, btn, false, false, -1, Gravity.CENTER_VERTICAL);
		
        LinearLayout llVert = new LinearLayout(ZXApp.Context);
        llVert.setOrientation(LinearLayout.VERTICAL);

        ZXViewUtils.AddView(ll, llVert, true, false, 1, Gravity.CENTER_VERTICAL);

        ZXTextViewExt tve = new ZXTextViewExt(ZXApp.Context);
        tve.Text(aCaption);
        tve.FixBold();
        ZXViewUtils.AddView(llVert, tve, true, false, LinearLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL);

        ImageView iv = new ImageView(ZXApp.Context);  
        iv.setImageBitmap(aData);
    	LinearLayout.LayoutParams pr = new LinearLayout.LayoutParams(ZXConsts.BookStatusIconSize.Width, ZXConsts.BookStatusIconSize.Height);
        llVert.addView(iv, pr);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
        ZXViewUtils.AddView(iLLContainer, ll, true, false, -1, Gravity.CENTER);
		
		ZXApp.InterfaceSettingsApplier().Apply(ll);
	}
	
	private LinearLayout                                                iLLContainer;
	private ScrollView                                                  iSV;
	private HashSet<Integer>                                            iIDs;
	/**
	 * Created with the view; set to null only by the No answer in the apply prompt.
	 */
	private ZXBooksChanges                                              iChanges = new ZXBooksChanges();
	private ZXIBooksInfoViewListener                                    iListener;
	/**
	 * Records database changes made at once (deletions and last-opened removals), separately from
	 * pending metadata edits; _DeleteConfirmed sets it from the background task.
	 */
	private boolean                                                     iIsChanged; 	
	/**
	 * Values shared by all selected books, loaded by Init and used by _ChangeRef as the starting
	 * list when no edit is pending; null when none are shared.
	 */
	private ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData>           iCommonAuthors;
	private ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData>           iCommonGenres;
	private ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData>           iCommonSequences;
	
	/**
	 * Reset listeners are built lazily by _FillUI and reused on every redraw.
	 */
	private View.OnClickListener                                        iResetTitle;
	private View.OnClickListener                                        iResetAuthors;
	private View.OnClickListener                                        iResetGenres;
	private View.OnClickListener                                        iResetSequences;
	private View.OnClickListener                                        iResetComments;
	private View.OnClickListener                                        iResetFolder;
	private View.OnClickListener                                        iResetIsFavorite;
	private View.OnClickListener                                        iResetIsFinished;
	
	public void OnAppActivated() {  }
	public void OnAppDeActivated() {   }

	/**
	 * Refills the panel only when its own item key is among the changed keys; a null key list
	 * skips the check.
	 */
	public void ConfigChanged(final ArrayList<Short> aKeys)
	{
		super.ConfigChanged(aKeys);
		if (aKeys!=null && aKeys.contains(ZXIConfigProvider.ZXCfgKey.BooksInfoViewPanelItems))
			_ReFillPanelItems();
	}
	
	/**
	 * Dismisses directly without the apply prompt of _SaveAndClose; the dismiss listener still
	 * runs and reports to the finish listener as usual.
	 */
	public void Close() 
	{
		ParentDialog().dismiss();		
	}

}
