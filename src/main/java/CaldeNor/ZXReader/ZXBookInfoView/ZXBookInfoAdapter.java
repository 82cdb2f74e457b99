/*
 * Shows one library book's metadata as a list of rows and lets the user edit, browse from or share
 * it. The constructor loads the record through _Reload, which also rebuilds the editable author,
 * genre and sequence lists. getCount and getView decide which rows exist from the same
 * optional-field checks, so the two must stay in step. Each edit method opens a dialog, writes the
 * result to the library database, then reloads the record and calls the listener's Changed. Goto
 * and Share read the current record to jump to related lists or to share the book's source file.
 */
package CaldeNor.ZXReader.ZXBookInfoView;

import CaldeNor.ZXReader.CommonClasses.IZXTextViewCommon;
import CaldeNor.ZXReader.CommonClasses.ZXFileInfo;
import CaldeNor.ZXReader.CommonClasses.ZXLabel;
import CaldeNor.ZXReader.CommonClasses.ZXOperationFinishedListener;
import CaldeNor.ZXReader.CommonClasses.ZXTextViewExt;
import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXConsts;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXInputStringListener;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXShowDlgPrms;
import CaldeNor.ZXReader.ZXInterfaces.ZXIBookFileParser;
import CaldeNor.ZXReader.ZXInterfaces.ZXIInterfaceConfigApplier;
import CaldeNor.ZXReader.ZXInterfaces.ZXIQueuedImageFileLoader;
import CaldeNor.ZXReader.ZXOpenSaveFileDlg;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXReader2.ZXILibraryDBProvider;
import CaldeNor.ZXReader.ZXStringAdapter;
import CaldeNor.ZXReader.ZXUtils;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class ZXBookInfoAdapter extends BaseAdapter{

	/**
	 * Receives Changed after every edit attempt, and the navigation requests from Goto.
	 */
	private ZXIBookInfoAdapterListener iAdapterListener;
	/**
	 * Current book record. It stays null only if the first load fails, in which case getCount
	 * reports zero rows; a later failed reload keeps the previous record.
	 */
	private ZXILibraryDBProvider.ZXLibraryBookMetaData iData;
	/**
	 * Current values handed to the multi-value editor. Each entry pairs a name with itself, and
	 * the list is rebuilt on every reload.
	 */
	private ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData> iAuthors;
	private ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData> iGenres;
	private ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData> iSequences;
	
	public ZXBookInfoAdapter(int aID,ZXIBookInfoAdapterListener aListener){
		super();
		iAdapterListener = aListener;
		_Reload(aID);
	}
	
	/**
	 * Errors are shown to the user rather than thrown, so callers always go on to notify their
	 * listener.
	 */
	private void _Reload(int aID){
		try {
			iData = ZXApp.LibraryDB().LibraryBookMetaDataE(aID,true);
			
			iAuthors = new ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData>(iData.Authors.size()); 
			for (String author : iData.Authors){
				iAuthors.add(new ZXILibraryDBProvider.ZXDBRefUpdateData(author, author));
			}
			iGenres = new ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData>(iData.Genres.size()); 
			for (String genre : iData.Genres){
				iGenres.add(new ZXILibraryDBProvider.ZXDBRefUpdateData(genre, genre));
			}
			iSequences = new ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData>(iData.Sequences.size()); 
			for (ZXIBookFileParser.ZXSequenceData seq : iData.Sequences){
				// Sequences use the ZXSequenceUpdateData subtype, so the number is carried along
				// with the name.
				iSequences.add(new ZXILibraryDBProvider.ZXSequenceUpdateData(seq.Name, seq.Number, seq.Name));
			}
			
			// Makes the list ask again for the count and the rows, since optional sections may
			// have appeared or vanished.
			notifyDataSetChanged();
		} catch (Exception e) {
			ZXDialogHelper.Message(e);
		}
	}
	
	@Override
	public int getCount() {
		// Example: one author, neither favorite nor finished, no genres, one sequence and no
		// comment gives 2 + 1 + 0 + 0 + 1 + 0 + 2 = 6 rows.
		int ret = 0;
		
		if (iData != null){
			//mandatory: cover, title, book sizes, file
			//optional: authors, state, genres, sequences, comments
			ret = 2 + (iData.Authors.size() == 0 ? 0 : 1) + 
				(!iData.IsFavorite && !iData.IsFinished ? 0 : 1) + 
				(iData.Genres.size() == 0 ? 0 : 1) + 				
				(iData.Sequences.size() == 0 ? 0 : 1) + 				
				(iData.Comments.length() == 0 ? 0 : 1) + 				
				2;
		}
		
		return ret;
	}

	@Override
	public Object getItem(int position) {
		// Rows have no backing objects, so the position itself is returned, boxed.
		return new Integer(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View ret = null;
		
		// The row counter advances only for sections that are present, so positions follow the
		// order counted in getCount. Example: with no authors but a favorite flag, position 2 is
		// the state row and position 3 is the next present section.
		int row = 0;
		if (position == row++ ) ret = _CreateCover();
		if (position == row++ ) ret = _CreateTitle();
		if (iData.Authors.size() != 0) if (position == row++ ) ret = _CreateAuthors();
		if (iData.IsFavorite || iData.IsFinished) if (position == row++ ) ret = _CreateState();
		if (iData.Genres.size() != 0) if (position == row++ ) ret = _CreateGenres();
		if (iData.Sequences.size() != 0) if (position == row++ ) ret = _CreateSequences();
		if (iData.Comments.length() != 0) if (position == row++ ) ret = _CreateComments();
		if (position == row++) ret = _CreateSizes(); 
		if (position == row++) ret = _CreateFile(); 
	
		// convertView is ignored; every call wraps the row in a fresh list item and applies the
		// interface settings to it.
		ZXIInterfaceConfigApplier.ZXListItemBase lvi = new ZXIInterfaceConfigApplier.ZXListItemBase(false);
		lvi.addView(ret, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		ZXApp.InterfaceSettingsApplier().Apply(lvi);
		return lvi;
	}

	private View _CreateState() {
		RelativeLayout rel = new RelativeLayout(ZXApp.Context);
		LinearLayout ll = new LinearLayout(ZXApp.Context);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		// The row is twice the icon height, and the icon strip is centred inside it.
		RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT,ZXConsts.BookStatusIconSize.Height * 2);
		rparams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		rel.addView(ll,rparams);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ZXConsts.BookStatusIconSize.Width,ZXConsts.BookStatusIconSize.Height); 
		params.gravity = Gravity.CENTER;
		// The favorite icon comes first and the finished icon second; either may be missing. The
		// row exists only when at least one flag is set.
		if (iData.IsFavorite){
			ImageView isFavorite = new ImageView(ZXApp.Context);
			ll.addView(isFavorite, params);
			isFavorite.setScaleType(ImageView.ScaleType.FIT_CENTER);
			isFavorite.setImageBitmap(ZXApp.Images().Get((short) 14, (byte) 1));
		}
		if (iData.IsFinished){
			ImageView isFinished = new ImageView(ZXApp.Context);
			ll.addView(isFinished, params);
			isFinished.setScaleType(ImageView.ScaleType.FIT_CENTER);
			isFinished.setImageBitmap(ZXApp.Images().Get((short) 16, (byte) 1));
		}
		return rel;
	}

	private View _CreateFile() {
		IZXTextViewCommon t = new ZXLabel(ZXApp.Context);
		t.Text(iData.Source);
		return (View) t;
	}

	private View _CreateSizes() {
		LinearLayout ll = new LinearLayout(ZXApp.Context);
		ll.setOrientation(LinearLayout.VERTICAL);
		
		{
			IZXTextViewCommon t = new ZXTextViewExt(ZXApp.Context);
			android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT); 
			params.gravity = Gravity.CENTER;
			ll.addView((View)t,params);
			// The source size and the book size appear as two centred lines, each behind a
			// localized label.
			t.Text(ZXApp.Strings().Get(R.string.src_size) + ": " + ZXUtils.NumToStringWithSpaces(iData.SrcSize));
		}
		{
			IZXTextViewCommon t = new ZXTextViewExt(ZXApp.Context);
			android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT); 
			params.gravity = Gravity.CENTER;
			ll.addView((View)t,params);
			t.Text(ZXApp.Strings().Get(R.string.book_size) + ": " + ZXUtils.NumToStringWithSpaces(iData.VSize));
		}
		
		return ll;
	}

	private View _CreateComments() {
		IZXTextViewCommon t = new ZXTextViewExt(ZXApp.Context);
		t.Text(iData.Comments);
		return (View) t;
	}

	private View _CreateGenres() {
		LinearLayout ll = new LinearLayout(ZXApp.Context);
		ll.setOrientation(LinearLayout.VERTICAL);
		
		{
			// A header line with the localized caption, followed by one centred line per genre.
			IZXTextViewCommon tv = new ZXTextViewExt(ZXApp.Context);
			android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT); 
			params.gravity = Gravity.CENTER;
			ll.addView((View)tv,params);
			tv.Text(ZXApp.Strings().Get(R.string.genres));
		}
		for (String g : iData.Genres){
			IZXTextViewCommon tv = new ZXTextViewExt(ZXApp.Context);
			android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT); 
			params.gravity = Gravity.CENTER;
			ll.addView((View)tv,params);
			tv.Text(g);
		}
		return ll;
	}

	private View _CreateAuthors(){
		LinearLayout ll = new LinearLayout(ZXApp.Context);
		ll.setOrientation(LinearLayout.VERTICAL);
		
		{
			// A header line, then one centred line per author, in the order the record holds them.
			IZXTextViewCommon tv = new ZXTextViewExt(ZXApp.Context);
			android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT); 
			params.gravity = Gravity.CENTER;
			ll.addView((View)tv,params);
			tv.Text(ZXApp.Strings().Get(R.string.author));
		}
		for (String a : iData.Authors){
			IZXTextViewCommon tv = new ZXTextViewExt(ZXApp.Context);
			android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT); 
			params.gravity = Gravity.CENTER;
			ll.addView((View)tv,params);
			tv.Text(a);
		}
		
		return ll;
	}
	
	private View _CreateSequences(){
		LinearLayout ll = new LinearLayout(ZXApp.Context);
		ll.setOrientation(LinearLayout.VERTICAL);
		
		{
			IZXTextViewCommon tv = new ZXTextViewExt(ZXApp.Context);
			android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT); 
			params.gravity = Gravity.CENTER;
			ll.addView((View)tv,params);
			tv.Text(ZXApp.Strings().Get(R.string.sequence));
		}
		for (ZXIBookFileParser.ZXSequenceData s : iData.Sequences){
			IZXTextViewCommon tv = new ZXTextViewExt(ZXApp.Context);
			android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT); 
			params.gravity = Gravity.CENTER;
			ll.addView((View)tv,params);
			String str = s.Name;
			// The number follows a numero sign only when it is positive. Example: a sequence with
			// number 3 reads "Name № 3", while number 0 shows the name alone.
			if (s.Number > 0) str = str + " \u2116 " + s.Number;
			tv.Text(str);
		}
		
		return ll;
	}
		
	private View _CreateTitle() {
		LinearLayout ll = new LinearLayout(ZXApp.Context);
		ll.setOrientation(LinearLayout.VERTICAL);
		
		IZXTextViewCommon title = new ZXTextViewExt(ZXApp.Context);
		title.FixBold();
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT); 
		params.gravity = Gravity.CENTER;
		ll.addView((View)title,params);
		
		// Falls back to the source when there is no title, so the title row is never dropped from
		// the count.
		title.Text(iData.TitleOrSource());
		((ZXTextViewExt)title).setGravity(Gravity.CENTER);
		
		return ll;
	}
	
	private View _CreateCover(){
		// The view is returned empty and gets its bitmap only when the loader calls Loaded. If the
		// request fails it is only printed, and the row stays blank.
		final ImageView ret = new ImageView(ZXApp.Context);
		ret.setAdjustViewBounds(true);
		try {
			ZXApp.LibraryDB().CoverE(iData.ID, new ZXIQueuedImageFileLoader.ZXIQueuedImageLoaderListener() {				
				@Override
				public void Loaded(String filename, Bitmap bmp) {
					ret.setImageBitmap(bmp);			
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	//aType: 0 - authors, 1 - genres, 2 - sequences
	private void _ChangeRef(final byte aType){
		// aType selects the full list of choices from the database, the current values, the
		// caption and the maximum entry length. An exception while fetching the choices aborts
		// before the editor opens.
		final ZXILibraryDBProvider db = ZXApp.LibraryDB();
		
		int strID = -1;
		int maxLength = -1;
		ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData> curVals = null;
		String[] allVals = null;
		try {
			if (aType == 0){
				allVals = db.AuthorsE();
				curVals = iAuthors;
				strID = R.string.author;
				maxLength = 250;
			}
			if (aType == 1){
				allVals = db.GenresE();
				curVals = iGenres;
				strID = R.string.genres;
				maxLength = 100;
			}
			if (aType == 2){
				curVals = iSequences;
				allVals = db.SequencesE();
				strID = R.string.sequence;
				maxLength = 250;
			}
		} catch (Exception e) {
			ZXDialogHelper.Message(e);
			return;
		}
		
		// The flag that is true only for sequences is passed to the editor for that case alone;
		// the edited list is written back through the matching database call.
		ZXBookMultiParamsEditView.Show(ZXApp.Strings().Get(strID), aType == 2, true, curVals, allVals, maxLength, new ZXBookMultiParamsEditView.ZXIBookMultiParamsEditListener() {
			@Override
			public void Finished(ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData> vals) {
				try {
					if (aType == 0) db.BookAuthorsE(iData.ID, vals);
					if (aType == 1) db.BookGenresE(iData.ID, vals);
					if (aType == 2) db.BookSequencesE(iData.ID, vals);
				} catch (Exception e) {
					ZXDialogHelper.Message(e);
				}
				// The reload runs even when the write failed, so the view always shows what the
				// database actually holds.
				_Reload(iData.ID);
				iAdapterListener.Changed();
			}
		});
	}
	
	public void ToggleFavorite(){
		try {
			// Writes the opposite of the cached flag, so the cached record must be current; the
			// reload afterwards refreshes it.
			ZXApp.LibraryDB().FavoriteE(iData.ID, !iData.IsFavorite);
		} catch (Exception e) {
			ZXDialogHelper.Message(e);
		}
		_Reload(iData.ID);
		iAdapterListener.Changed();
	}
	
	public void ToggleFinished(){
		try {
			ZXApp.LibraryDB().FinishedE(iData.ID, !iData.IsFinished);
		} catch (Exception e) {
			ZXDialogHelper.Message(e);
		}
		_Reload(iData.ID);
		iAdapterListener.Changed();
	}
	
	public void ChangeTitle(){
		// The dialog caps the title at 250 characters and starts from the current title.
		ZXDialogHelper.InputString(ZXApp.Context, ZXApp.Strings().Get(R.string.title), iData.Title,250, new ZXInputStringListener() {
			@Override
			public void InputStringEntered(String aVal) {
				// An unchanged title skips the write, the reload and the Changed notification.
				if (iData.Title.equals(aVal)) return;
				try {
					ZXApp.LibraryDB().TitleE(iData.ID, aVal);
				} catch (Exception e) {
					ZXDialogHelper.Message(e);
				}
				_Reload(iData.ID);
				iAdapterListener.Changed();
			}
		});
	}
	
	public void ChangeAuthor(){
		_ChangeRef((byte) 0);
	}

	public void ChangeGenres(){
		_ChangeRef((byte) 1);
	}
	
	public void ChangeSequence(){
		_ChangeRef((byte) 2);
	}
	
	public void ChangeCover(){
		// The file picker offers only png, jpg and bmp files.
		ZXOpenSaveFileDlg.Open(ZXApp.Context, new String[]{"png","jpg","bmp"}, false,null,null, new ZXOpenSaveFileDlg.ZXOpenSaveFileListener() {
			@Override
			public void Do(ZXFileInfo aFI) {
				final String filename = aFI.AbsolutePath();
				try {
					ZXApp.LibraryDB().CoverE(iData.ID, filename,new ZXOperationFinishedListener() {				
						@Override
						public void Finished(Throwable thr) {
							// A Throwable that is not an Exception is wrapped so it can be shown.
							// The reload and Changed run in this callback, after the cover
							// operation reports that it has finished.
							if (thr != null) ZXDialogHelper.Message(thr instanceof Exception ? (Exception) thr : new Exception(thr));
							_Reload(iData.ID);
							iAdapterListener.Changed();
						}
					});
				} catch (Exception e) {
					ZXDialogHelper.Message(e);
				}	
			}
		});
	}
	
	public void ChangeComments(){
		// Comments allow up to 800 characters, unlike the 250-character title.
		ZXDialogHelper.InputString(ZXApp.Context, ZXApp.Strings().Get(R.string.comment), iData.Comments,800, new ZXInputStringListener() {
			@Override
			public void InputStringEntered(String aVal) {
				if (iData.Comments.equals(aVal)) return;
				try {
					ZXApp.LibraryDB().CommentsE(iData.ID, aVal);
				} catch (Exception e) {
					ZXDialogHelper.Message(e);
				}
				_Reload(iData.ID);
				iAdapterListener.Changed();
			}
		});	
	}

	public void ChangeSource(){
		ZXBookChangeSource.Show(iData.Source, new ZXBookChangeSourceListener() {
			@Override
			public void Finished(String aResult) {
				// The comparison ignores case, so a change in letter case alone counts as no
				// change and is not saved.
				if (iData.Source.equalsIgnoreCase(aResult)) return;
				try {
					// The book is closed first if it is the one currently open, before its source
					// is changed in the database.
					ZXApp.CloseIfCurrentBook(iData.ID);
					ZXApp.LibraryDB().SourceE(iData.ID, aResult);
				} catch (Exception e) {
					ZXDialogHelper.Message(e);
				}
				_Reload(iData.ID);
				iAdapterListener.Changed();
			}
		});	
	}
	
	//Type: 0 - author, 1 - genre, 2 - sequence, 3 - folder
	class _GotoItemData{public String Title; public int Type;
		public _GotoItemData(String aTitle,int aType){Title = aTitle;Type = aType;}
	}
	public void Goto(){
		// Entries are added as authors, then genres, then sequences, and the folder entry last.
		// vars is filled in the same order, so the dialog's which index selects the matching item.
		final ArrayList<_GotoItemData> items = new ArrayList<ZXBookInfoAdapter._GotoItemData>();
		for (String author : iData.Authors){
			items.add(new _GotoItemData(author, 0));		
		}
		for (String genre : iData.Genres){
			items.add(new _GotoItemData(genre, 1));		
		}
		for (ZXIBookFileParser.ZXSequenceData seq : iData.Sequences){
			items.add(new _GotoItemData(seq.Name, 2));		
		}
		// The folder entry is always added, so the choice list is never empty.
		items.add(new _GotoItemData(ZXApp.Strings().Get(R.string.folder), 3));	

		final String vars[] = new String[items.size()];
		for (int i=0;i<items.size();i++){
			String prefix = "";
			_GotoItemData d = items.get(i);
			// Only authors, genres and sequences get a caption prefix. The folder entry already
			// shows its localized label as its title.
			if (d.Type == 0) prefix = ZXApp.Strings().Get(R.string.author) + ": "; 		
			if (d.Type == 1) prefix = ZXApp.Strings().Get(R.string.genre) + ": "; 		
			if (d.Type == 2) prefix = ZXApp.Strings().Get(R.string.sequence) + ": "; 	
			vars[i] = prefix + d.Title;
		}		
		
		ZXShowDlgPrms prms = new ZXShowDlgPrms();
        prms.Cancelable = true;
        prms.Adapter = new ZXStringAdapter(ZXApp.Context, vars);
        prms.ChoiceListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				_GotoItemData d = items.get(which);
				if (d.Type == 0) iAdapterListener.ShowBookInAuthor(iData.ID, d.Title);
				if (d.Type == 1) iAdapterListener.ShowBookInGenre(iData.ID, d.Title);
				if (d.Type == 2) iAdapterListener.ShowBookInSequence(iData.ID, d.Title);
				// The folder choice passes only the book id, since no title is needed to locate
				// it.
				if (d.Type == 3) iAdapterListener.ShowBookInFolder(iData.ID);
			}
		};
        ZXDialogHelper.ShowDialog(prms);    
		
	}
	
	public void Share(){
		// The source path is shared as a single-element list.
		ArrayList<String> files = new ArrayList<String>();
		files.add(iData.Source);
		ZXApp.ShareManager().Share(files);
	}
}
