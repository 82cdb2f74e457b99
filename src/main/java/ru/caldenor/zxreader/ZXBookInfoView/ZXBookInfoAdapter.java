/*
 * Shows a library book's details as list rows and writes the user's edits back to the library
 * database. The constructor and each edit action call _Reload, which fetches the metadata by ID,
 * rebuilds the editable author, genre and sequence lists and refreshes the list. getCount and
 * getView must decide which optional rows exist from the same flags and sizes, in the same order.
 * Edit methods open a dialog, store the result through ZXApp.LibraryDB(), then reload and call the
 * listener's Changed. Goto and Share pass the book ID, a chosen name or the source path to the
 * listener or the share manager.
 */
package ru.caldenor.zxreader.ZXBookInfoView;

import CaldeNor.ZXReader.R;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import ru.caldenor.zxreader.CommonClasses.IZXTextViewCommon;
import ru.caldenor.zxreader.CommonClasses.ZXLabel;
import ru.caldenor.zxreader.CommonClasses.ZXListIView;
import ru.caldenor.zxreader.CommonClasses.ZXOperationFinishedListener;
import ru.caldenor.zxreader.CommonClasses.ZXTextViewExt;
import ru.caldenor.zxreader.ZXConsts;
import ru.caldenor.zxreader.ZXDialogsHelper.ZXDialogHelper;
import ru.caldenor.zxreader.ZXDialogsHelper.ZXInputStringListener;
import ru.caldenor.zxreader.ZXFoldersTreeItem;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookFileParser;
import ru.caldenor.zxreader.ZXInterfaces.ZXIInterfaceConfigApplier;
import ru.caldenor.zxreader.ZXInterfaces.ZXIQueuedImageFileLoader;
import ru.caldenor.zxreader.ZXOpenSaveFileDlg;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXReader2.ZXILibraryDBProvider;
import ru.caldenor.zxreader.ZXStringAdapter;
import ru.caldenor.zxreader.ZXUtils;

public class ZXBookInfoAdapter extends BaseAdapter
{
	/**
	 * Stays null until a load succeeds; while it is null, getCount reports no rows.
	 */
	private ZXILibraryDBProvider.ZXLibraryBookMetaData iData = null;
	/**
	 * Current values handed to the multi-value editor in _ChangeRef; these three lists are rebuilt
	 * from iData on every reload.
	 */
	private ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData> iAuthors;
	private ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData> iGenres;
	private ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData> iSequences;
	private ZXIBookInfoAdapterListener iAdapterListener = null;
	
	public ZXBookInfoAdapter(final int aID, ZXIBookInfoAdapterListener aListener)
	{
		super();
		iAdapterListener = aListener; 
		_Reload(aID);
	}
	
	private void _Reload(final int aID)
	{
		try
		{
			// If this throws, the message is shown and every field keeps its previous value.
			iData = ZXApp.LibraryDB().LibraryBookMetaDataE(aID, true);
			iAuthors = new ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData>(iData.Authors.size());
			for(String s : iData.Authors)
			{
				// Each author name is passed as both constructor arguments.
				iAuthors.add(new ZXILibraryDBProvider.ZXDBRefUpdateData(s, s));
			}
			iGenres = new ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData>(iData.Genres.size());
			for(String s : iData.Genres)
			{
				iGenres.add(new ZXILibraryDBProvider.ZXDBRefUpdateData(s, s));
			}
			iSequences = new ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData>(iData.Sequences.size());
			for(ZXIBookFileParser.ZXSequenceData s : iData.Sequences)
			{
				// Sequence entries use the sequence subtype so the book's number in the sequence
				// travels with the name, although the list is typed by the base class.
				iSequences.add(new ZXILibraryDBProvider.ZXSequenceUpdateData(s.Name, Integer.valueOf(s.Number), s.Name));
			}
			// Makes the list ask getCount and getView again, so rows appear or disappear to match
			// the new data.
			notifyDataSetChanged();
		}
		catch (Exception e)
		{
			ZXDialogHelper.Message(e);
		}
	}

	@Override
	public int getCount()
	{
		int ret = 0;
		if(iData != null)
		{
			// Cover and title rows always exist; each optional group adds one row only when it has
			// content; sizes and file add the final 2. Example: authors and genres present,
			// neither favorite nor finished, no sequences, empty comments gives 1+1+1+0+1+0+0+2 =
			// 6.
			ret = 1 + 1 + (iData.Authors.size() == 0 ? 0 : 1) + (!iData.IsFavorite && !iData.IsFinished ? 0 : 1) + (iData.Genres.size() == 0 ? 0 : 1) + (iData.Sequences.size() == 0 ? 0 : 1) + (iData.Comments.length() == 0 ? 0 : 1) + 2;
		}
		return ret;
	}

	@Override
	public Object getItem(int position)
	{
		return new Integer(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// rowID walks the rows in the same order getCount counts them, and each optional block
		// advances it only when that row exists. Example: no authors but marked favorite puts the
		// state row at position 2. convertView is ignored, so every call builds new views.
		View ret = null;
		int rowID = 0;
		if(position == rowID)
		{
			ret = _CreateCover();
		}
		rowID++;
		if(position == rowID)
		{
			ret = _CreateTitle();
		}
		rowID++;
		if(iData.Authors.size() != 0)
		{
			if(position == rowID)
			{
				ret = _CreateAuthors();
			}
			rowID++;
		}
		if(iData.IsFavorite || iData.IsFinished)
		{
			if(position == rowID)
			{
				ret = _CreateState();
			}
			rowID++;
		}
		if(iData.Genres.size() != 0)
		{
			if(position == rowID)
			{
				ret = _CreateGenres();
			}
			rowID++;
		}
		if(iData.Sequences.size() != 0)
		{
			if(position == rowID)
			{
				ret = _CreateSequences();
			}
			rowID++;
		}
		if(iData.Comments.length() != 0)
		{
			if(position == rowID)
			{
				ret = _CreateComments();
			}
			rowID++;
		}
		if(position == rowID)
		{
			ret = _CreateSizes();
		}
		rowID++;
		if(position == rowID)
		{
			ret = _CreateFile();	
		}
		// Every row is wrapped in the same list item container so the interface settings are
		// applied to it uniformly.
		ZXIInterfaceConfigApplier.ZXListItemBase li = new ZXIInterfaceConfigApplier.ZXListItemBase(false);
		li.addView(ret, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ZXApp.InterfaceSettingsApplier().Apply(li);
		return li;
	}
	
	private View _CreateState()
	{
		RelativeLayout rel = new RelativeLayout(ZXApp.Context);
		LinearLayout ll = new LinearLayout(ZXApp.Context);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		// The icon strip is centered in a container twice the status icon height.
		RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, ZXConsts.BookStatusIconSize.Height * 2);
		rparams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		rel.addView(ll, rparams);
		// One params object is shared by both icons, which are added side by side.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ZXConsts.BookStatusIconSize.Width, ZXConsts.BookStatusIconSize.Height);
		params.gravity = Gravity.CENTER;
		if(iData.IsFavorite)
		{
			ImageView isFavorite = new ImageView(ZXApp.Context);
			ll.addView(isFavorite, params);
			isFavorite.setScaleType(ImageView.ScaleType.FIT_CENTER);
			isFavorite.setImageBitmap(ZXApp.Images().Get((short)14, (byte)1));
		}
		if(iData.IsFinished)
		{
			ImageView isFinished = new ImageView(ZXApp.Context);
			ll.addView(isFinished, params);
			isFinished.setScaleType(ImageView.ScaleType.FIT_CENTER);
			isFinished.setImageBitmap(ZXApp.Images().Get((short)16, (byte)1));
		}
		return rel;
	}
	
	private View _CreateFile()
	{
		IZXTextViewCommon t = new ZXLabel(ZXApp.Context);
		t.Text(iData.Source);
		return (View)t;
	}
	
	private View _CreateSizes()
	{
		LinearLayout ll = new LinearLayout(ZXApp.Context);
		ll.setOrientation(LinearLayout.VERTICAL);
		IZXTextViewCommon t = new ZXTextViewExt(ZXApp.Context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		ll.addView((View)t, params);
		// Source size and book size are each formatted with NumToStringWithSpaces.
		t.Text(ZXApp.Strings().Get(R.string.src_size) + ": " + ZXUtils.NumToStringWithSpaces(iData.SrcSize));
		t = new ZXTextViewExt(ZXApp.Context);
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params1.gravity = Gravity.CENTER;
		ll.addView((View)t, params1);
		t.Text(ZXApp.Strings().Get(R.string.book_size) + ": " + ZXUtils.NumToStringWithSpaces(iData.VSize));
		return ll;
	}
	
	private View _CreateComments()
	{
		IZXTextViewCommon t = new ZXTextViewExt(ZXApp.Context);
		t.Text(iData.Comments);
		return (View)t;
	}
	
	private View _CreateGenres()
	{
		LinearLayout ll = new LinearLayout(ZXApp.Context);
		ll.setOrientation(LinearLayout.VERTICAL);
		IZXTextViewCommon tv = new ZXTextViewExt(ZXApp.Context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		ll.addView((View)tv, params);
		tv.Text(ZXApp.Strings().Get(R.string.genres));
		for(String s : iData.Genres)
		{
			tv = new ZXTextViewExt(ZXApp.Context);
			ll.addView((View)tv, params);
			tv.Text(s);
		}
		return ll;
	}
	
	private View _CreateAuthors()
	{
		LinearLayout ll = new LinearLayout(ZXApp.Context);
		ll.setOrientation(LinearLayout.VERTICAL);
		IZXTextViewCommon tv = new ZXTextViewExt(ZXApp.Context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		ll.addView((View)tv, params);
		tv.Text(ZXApp.Strings().Get(R.string.author));
		for(String s : iData.Authors)
		{
			tv = new ZXTextViewExt(ZXApp.Context);
			ll.addView((View)tv, params);
			tv.Text(s);
		}
		return ll;
	}
	
	private View _CreateSequences()
	{
		LinearLayout ll = new LinearLayout(ZXApp.Context);
		ll.setOrientation(LinearLayout.VERTICAL);
		IZXTextViewCommon tv = new ZXTextViewExt(ZXApp.Context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		ll.addView((View)tv, params);
		tv.Text(ZXApp.Strings().Get(R.string.sequence));
		for(ZXIBookFileParser.ZXSequenceData s : iData.Sequences)
		{
			tv = new ZXTextViewExt(ZXApp.Context);
			ll.addView((View)tv, params);
			String str = s.Name;
			// The number is appended only when positive, e.g. "Saga № 3"; zero or a negative
			// number shows the name alone.
			if(s.Number > 0)
			{
				str += " № " + s.Number;
			}
			tv.Text(str);
		}
		return ll;
	}
	
	private View _CreateTitle()
	{
		LinearLayout ll = new LinearLayout(ZXApp.Context);
		ll.setOrientation(LinearLayout.VERTICAL);
		IZXTextViewCommon title = new ZXTextViewExt(ZXApp.Context);
		title.FixBold();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		ll.addView((View)title, params);
		// TitleOrSource supplies the text shown in the bold title row.
		title.Text(iData.TitleOrSource());
		((ZXTextViewExt)title).setGravity(Gravity.CENTER);
		return ll;
	}
	
	private View _CreateCover()
	{
		final ImageView ret = new ImageView(ZXApp.Context);
		ret.setAdjustViewBounds(true);
		try
		{
			// The bitmap arrives through the callback, so the view can be returned before any
			// image is set. A failure here is only printed, and the row stays empty.
			ZXApp.LibraryDB().CoverE(iData.ID, new ZXIQueuedImageFileLoader.ZXIQueuedImageLoaderListener() 
			{
				@Override
				public void Loaded(String filename, Bitmap bmp)
				{
					ret.setImageBitmap(bmp);
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}
	
	public void ToggleFavorite()
	{
		try
		{
			// Stores the opposite of the currently loaded flag; the reload after it reads back
			// whatever was actually stored, even if the write failed.
			ZXApp.LibraryDB().FavoriteE(iData.ID, !iData.IsFavorite);
		}
		catch (Exception e)
		{
			ZXDialogHelper.Message(e);
		}
		_Reload(iData.ID);
		iAdapterListener.Changed();
	}
	
	public void ToggleFinished()
	{
		try
		{
			ZXApp.LibraryDB().FinishedE(iData.ID, !iData.IsFinished);
		}
		catch (Exception e)
		{
			ZXDialogHelper.Message(e);
		}
		_Reload(iData.ID);
		iAdapterListener.Changed();
	}
	
	public void ChangeTitle()
	{
		// Opens an input dialog prefilled with the current title and limited to 250 characters.
		ZXDialogHelper.InputString(ZXApp.Context, ZXApp.Strings().Get(R.string.title), iData.Title, 250, true, new ZXInputStringListener()
		{
			@Override
			public void InputStringEntered(String aVal)
			{
				// Unchanged input writes nothing and skips the reload and the Changed
				// notification.
				if(!iData.Title.equals(aVal))
				{
					try
					{
						ZXApp.LibraryDB().TitleE(iData.ID, aVal);
					}
					catch (Exception e)
					{
						ZXDialogHelper.Message(e);
					}
					_Reload(iData.ID);
					iAdapterListener.Changed();
				}
			}	
		});
	}
	
	public void ChangeAuthor()
	{
		// The type codes 0, 1 and 2 select authors, genres and sequences in _ChangeRef.
		_ChangeRef((byte)0);
	}
	
	public void ChangeGenres()
	{
		_ChangeRef((byte)1);
	}
	
	public void ChangeSequence()
	{
		_ChangeRef((byte)2);
	}
	
	// aType: 0 - authors, 1 - genres, 2 - sequences
	private void _ChangeRef(final byte aType)
	{
		// Held in a final local so the editor callback can use it later.
		final ZXILibraryDBProvider db = ZXApp.LibraryDB();
		int strID = -1;
		int maxLength = -1;
		ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData> curVals = null;
		String[] allVals = null;
		try
		{
		// Each type picks its full catalog, its current list, its caption and an input limit: 250
		// characters for authors and sequences, 100 for genres. If loading a catalog fails, the
		// editor is never opened.
		if(aType == 0)
			{
			allVals = db.AuthorsE();
			curVals = iAuthors;
			strID = R.string.author;
			maxLength = 250;
			}
		if(aType == 1)
			{
			allVals = db.GenresE();
			curVals = iGenres;
			strID = R.string.genres;
			maxLength = 100;
			}
		if(aType == 2)
			{
			curVals = iSequences;
			allVals = db.SequencesE();
			strID = R.string.sequence;
			maxLength = 250; 
			}
		}
		catch (Exception e)
		{
			ZXDialogHelper.Message(e);
			return;
		}
		// Only for sequences is the second argument true.
		ZXBookMultiParamsEditView.Show(ZXApp.Strings().Get(strID), aType == 2, true, curVals, allVals, maxLength, new ZXBookMultiParamsEditView.ZXIBookMultiParamsEditListener()
		{
			@Override
			public void Finished(ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData> vals)
			{
				try
				{
					// The same type code routes the edited values to the matching database method
					// for this book.
					if(aType == 0)
					{
						db.BookAuthorsE(iData.ID, vals);
					}
					if(aType == 1)
					{
						db.BookGenresE(iData.ID, vals);
					}
					if(aType == 2)
					{
						db.BookSequencesE(iData.ID, vals);
					}
				}
				catch (Exception e)
				{
					ZXDialogHelper.Message(e);
				}
				_Reload(iData.ID);
				iAdapterListener.Changed();
			}

		});
	}
	
	public void ChangeCover()
	{
		// Lets the user choose a png, jpg or bmp file as the new cover.
		ZXOpenSaveFileDlg.Open(ZXApp.Context, new String[]{"png", "jpg", "bmp"}, false, null, null, new ZXOpenSaveFileDlg.ZXOpenSaveFileListener()
		{
			@Override
			public void Do(ZXFoldersTreeItem aFI)
			{
				String filename = aFI.AbsolutePath();
				try
				{
					// The cover is stored asynchronously, so the reload and Changed run in the
					// completion callback rather than after this call returns.
					ZXApp.LibraryDB().CoverE(iData.ID, filename, new ZXOperationFinishedListener()
					{
						@Override
						public void Finished(Throwable thr)
						{
							if(thr != null)
							{
								// A Throwable that is not an Exception is wrapped so the message
								// helper can show it.
								ZXDialogHelper.Message(thr instanceof Exception ? (Exception)thr : new Exception(thr));
							}
							_Reload(iData.ID);
							iAdapterListener.Changed();
						}
					});
				}
				catch (Exception e)
				{
					ZXDialogHelper.Message(e);
				}
			}
		});
	}
	
	public void ChangeComments()
	{
		ZXDialogHelper.InputString(ZXApp.Context, ZXApp.Strings().Get(R.string.comment), iData.Comments, 800, false, new ZXInputStringListener()
		{
			@Override
			public void InputStringEntered(String aVal)
			{
				if(!iData.Comments.equals(aVal))
				{
					try
					{
						ZXApp.LibraryDB().CommentsE(iData.ID, aVal);
					}
					catch (Exception e)
					{
						ZXDialogHelper.Message(e);
					}
					_Reload(iData.ID);
					iAdapterListener.Changed();
				}
			}	
		});
	}
	
	public void ChangeSource()
	{
		ZXBookChangeSource.Show(iData.Source, new ZXBookChangeSourceListener()
		{
			@Override
			public void Finished(String aResult)
			{
				// The comparison ignores case, so a new path that differs only in letter case is
				// not saved.
				if(!iData.Source.equalsIgnoreCase(aResult))
				{
					try
					{
						// If this book is the one open in the reader, it is closed before its
						// source is changed.
						ZXApp.CloseIfCurrentBook(iData.ID);
						ZXApp.LibraryDB().SourceE(iData.ID, aResult);
					}
					catch (Exception e)
					{
						ZXDialogHelper.Message(e);
					}
					_Reload(iData.ID);
					iAdapterListener.Changed();
				}
			}
		});
	}
	
	/**
	 * Pairs a menu label with a target kind: 0 author, 1 genre, 2 sequence, 3 folder.
	 */
	class _GotoItemData
	{
		public String Title;
		public int Type;
		
		public _GotoItemData(String aTitle, int aType)
		{
			Title = aTitle;
			Type = aType;
		}
	}
	
	public void Goto()
	{
		final ArrayList<_GotoItemData> items = new ArrayList<_GotoItemData>();
		for(String s : iData.Authors)
		{
			items.add(new _GotoItemData(s, 0));
		}
		for(String s : iData.Genres)
		{
			items.add(new _GotoItemData(s, 1));
		}
		for(ZXIBookFileParser.ZXSequenceData s : iData.Sequences)
		{
			items.add(new _GotoItemData(s.Name, 2));
		}
		// The folder entry is always added last, so the menu is never empty even for a book with
		// no authors, genres or sequences.
		items.add(new _GotoItemData(ZXApp.Strings().Get(R.string.folder), 3));
		String[] vars = new String[items.size()];
		for(int i = 0; i < items.size(); i++)
		{
			// The folder entry keeps this empty prefix, so only the localized folder label is
			// shown for it.
			String prefix = "";
			_GotoItemData d = items.get(i);
			if(d.Type == 0)
			{
				prefix = ZXApp.Strings().Get(R.string.author) + ": ";
			}
			if(d.Type == 1)
			{
				prefix = ZXApp.Strings().Get(R.string.genre) + ": ";
			}
			if(d.Type == 2)
			{
				prefix = ZXApp.Strings().Get(R.string.sequence) + ": ";
			}
			vars[i] = prefix + d.Title;
		}
		ZXApp.Show(new ZXListIView(new ZXStringAdapter(ZXApp.Context, vars), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// vars was filled in the same order as items, so the clicked index maps straight
				// back to its entry.
				_GotoItemData d = items.get(which);
				if(d.Type == 0)
				{
					iAdapterListener.ShowBookInAuthor(iData.ID, d.Title);
				}
				if(d.Type == 1)
				{
					iAdapterListener.ShowBookInGenre(iData.ID, d.Title);
				}
				if(d.Type == 2)
				{
					iAdapterListener.ShowBookInSequence(iData.ID, d.Title);
				}
				if(d.Type == 3)
				{
					iAdapterListener.ShowBookInFolder(iData.ID);
				}
			}
		}, null, null, null), ZXApp.ShowView2_ByContent);
	}

	public void Share()
	{
		ArrayList<String> files = new ArrayList<String>();
		// Only the book's source path is shared, as a one-element list.
		files.add(iData.Source);
		ZXApp.ShareManager().Share(files);
	}
}
