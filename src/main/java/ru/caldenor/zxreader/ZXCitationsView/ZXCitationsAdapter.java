/*
 * Drives the citations list as a two-level browser. With no grouping mode it shows two fixed
 * folders; once one is picked it shows the folders and citation IDs that the library database
 * returns for that mode and the current folder path. Folder clicks switch the mode or push a path
 * segment, and Up pops a segment or returns to the root. Each of these reloads through _Fill,
 * which refreshes the list and asks the owning view to retitle itself. The mode is static, so a
 * new adapter reopens in the last chosen grouping.
 */
package ru.caldenor.zxreader.ZXCitationsView;

import CaldeNor.ZXReader.R;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import ru.caldenor.zxreader.CommonClasses.ZXListViewExt;
import ru.caldenor.zxreader.ZXDialogsHelper.ZXDialogHelper;
import ru.caldenor.zxreader.ZXInterfaces.ZXICitationsView;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXReader2.ZXILibraryDBProvider;

public class ZXCitationsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{
	private ZXCitationsView iView;
	private ZXICitationsView.ZXICitationsViewListener iListener;
	private ZXCitationsDataInner iData = new ZXCitationsDataInner();
	// Grouping mode and folder path are kept across adapter instances
	private static Byte iMode = null;
	private static ArrayList<String> iPath = new ArrayList<String>();
	public ZXCitationsAdapter(ZXListViewExt lv, ZXCitationsView aView, ZXICitationsView.ZXICitationsViewListener aListener){
		lv.setOnItemClickListener(this);
		lv.setOnItemLongClickListener(this);
		iListener = aListener;
		iView = aView;
		// Going through Group empties the shared path and loads data, so a new adapter starts at
		// the top level of the stored mode rather than in a subfolder.
		Group(iMode);
	}
	@Override
	public int getCount(){
		// Inside a mode, row 0 is an extra up row ahead of the folders and citations; for example,
		// 2 folders and 5 IDs give 8 rows.
		int ret = _NeedUp() ? 1 : 0;
		ret += iData.FoldersCnt();
		ret += iData.IDsCnt();
		return ret;
	}
	private boolean _NeedUp(){
		return iMode != null;
	}
	@Override
	public Object getItem(int aPosition){
		return Integer.valueOf(aPosition);
	}
	@Override
	public long getItemId(int aPosition){
		return aPosition;
	}
	@Override
	public View getView(int aPosition, View aView, ViewGroup aParent){
		View v;
		boolean needUp = _NeedUp();
		// The shift maps the up row to -1, which still takes the folder branch and becomes a
		// folder view with a null name and icon 13; onItemClick treats that null name as Up.
		if (needUp)
			aPosition--;
		if (aPosition < iData.FoldersCnt()){
			String folder = null;
			short imgID = 13;
			if (aPosition >= 0){
				if (iData.FolderIconIDs != null)
					imgID = iData.FolderIconIDs[aPosition];
				folder = iData.Folders[aPosition];
			}
			v = ZXCitationFolderView.CreateOrUse(aView, folder, imgID);
		}
		else {
			// Rows past the folders index IDs after subtracting the folder count; with 2 folders,
			// shifted row 3 reads IDs[1].
			int citationID = iData.IDs[aPosition - iData.FoldersCnt()];
			v = ZXCitationItemView.CreateOrUse(aView, citationID);
		}
		ZXApp.InterfaceSettingsApplier().Apply(v);
		return v;
	}
	private void _Fill(){
		try {
			// A fresh object replaces the old one, so IDs from a previous level do not survive at
			// the root, where only folders are set.
			iData = new ZXCitationsDataInner();
			if (iMode == null){
				// onItemClick matches these two labels back by text to choose mode 0 or 1.
				iData.Folders = new String[] {ZXApp.Strings().Get(R.string.all), ZXApp.Strings().Get(R.string.by_author)};
				iData.FolderIconIDs = new short[] {15, 3};
			}
			else {
				ZXILibraryDBProvider.ZXCitationsData data = ZXApp.LibraryDB().CitationsE(iMode, iPath);
				iData.Folders = data.Folders;
				iData.IDs = data.IDs;
			}
			// The list is notified before the title is updated, so UpdatePath sees the new mode
			// and path.
			notifyDataSetChanged();
			iView.UpdatePath(this);
		}
		catch(Exception e){
			ZXDialogHelper.Message(e);
		}
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> aParent, View aView, int aPosition, long aId){
		// Only citation rows react to a long press; returning false leaves presses on folders
		// unhandled.
		boolean handled = aView instanceof ZXCitationItemView;
		if (handled){
			try {
				int id = ((ZXCitationItemView)aView).Data();
				ZXILibraryDBProvider.ZXCitationData data = ZXApp.LibraryDB().CitationE(id);
				ZXCitationView.Show(data, new ZXCitationView.ZXCitationViewListener(){
					@Override
					public void Finished(boolean aChanged, boolean aDeleted){
						// The list reloads only when the editor reports an edit or a deletion.
						if (aChanged || aDeleted)
							_Fill();
					}
				});

			}
			catch(Exception e){
				ZXDialogHelper.Message(e);
			}
		}
		return handled;
	}
	@Override
	public void onItemClick(AdapterView<?> aParent, View aView, int aPosition, long aId){
		try {
			if (aView instanceof ZXCitationFolderView){
				String folder = ((ZXCitationFolderView)aView).Data();
				// A null name identifies the up row.
				if (folder == null)
					Up();
				else {
					if (iMode == null){
						if (folder.equalsIgnoreCase(ZXApp.Strings().Get(R.string.all)))
							Group(Byte.valueOf((byte)0));
						else if (folder.equalsIgnoreCase(ZXApp.Strings().Get(R.string.by_author)))
							Group(Byte.valueOf((byte)1));
					}
					else {
						// Inside a mode, opening a folder appends its name to the shared path and
						// reloads one level deeper.
						iPath.add(folder);
						_Fill();
					}
				}
			}
			else {
				int id = ((ZXCitationItemView)aView).Data();
				ZXILibraryDBProvider.ZXCitationData data = ZXApp.LibraryDB().CitationE(id);
				// A citation is activated only if its record exists and its book ID is not -1, and
				// the panel closes before the listener is told.
				if ((data != null) && (data.IDBook != -1)){
					iView.Close();
					iListener.ActivateCitation(((ZXCitationItemView)aView).Data());
				}
			}
		}
		catch(Exception e){
			ZXDialogHelper.Message(e);
		}
	}

	public void Up(){
		int cnt = iPath.size();
		// Order of retreat: pop a path segment first, then leave the mode for the root, and only
		// at the root close the panel.
		if (cnt == 0){
			if (iMode == null)
				iView.Close();
			else
				Group(null);
		}
		else {
			iPath.remove(cnt - 1);
			_Fill();
		}
	}
	public void Group(Byte aGrp){
		iMode = aGrp;
		iPath.clear();
		_Fill();
	}
	/**
	 * Callers get a copy and cannot alter the adapter's path.
	 */
	public ArrayList<String> Path(){
		return new ArrayList<String>(iPath);
	}
	public Byte Group(){
		return iMode;
	}
	public void ExportToFile(){
		ZXCitationsExportView.Show();
	}
}
