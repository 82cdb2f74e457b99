/*
 * Feeds a list of citations that the user browses like a folder tree. At the root, with no
 * grouping mode, it shows two fixed folders. Picking one sets mode 0 or 1. Each folder tapped
 * after that is appended to a path, and the mode and path together are passed to the library
 * database to fetch the next level's folders and citation IDs. Mode and path are static, so every
 * adapter instance shares them. Each refill rebuilds the data, notifies the list and asks the
 * owning view to retitle itself.
 */
package CaldeNor.ZXReader.ZXCitationsView;

import CaldeNor.ZXReader.CommonClasses.ZXListViewExt;
import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXInterfaces.ZXICitationsView;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXReader2.ZXILibraryDBProvider;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class ZXCitationsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Null means the root level; 0 and 1 are the groupings chosen from the two root folders.
	 */
	private static Byte iMode; /* see funcs Group()/Group() */
	/**
	 * Folder names descended into below the grouping, in order; cleared whenever the grouping is
	 * set.
	 */
	private static ArrayList<String> iPath = new ArrayList<String>(); 

	private ZXCitationsDataInner iData = new ZXCitationsDataInner();
	private ZXICitationsView.ZXICitationsViewListener iListener; 
	private ZXCitationsView iView;
	
	public ZXCitationsAdapter(ZXListViewExt aLv, ZXCitationsView aView, ZXICitationsView.ZXICitationsViewListener aListener) {
		aLv.setOnItemClickListener(this);
		aLv.setOnItemLongClickListener(this);
		iListener = aListener;
		iView = aView;
		// Keeps the static grouping from earlier use but clears the path, so a new adapter reopens
		// at the top of that grouping.
		Group(iMode);
	}	
		
	@Override 
	public int getCount() {
		int ret = 0;
		// Below the root an extra 'to parent' row comes first, e.g. 2 folders and 3 citations
		// inside a grouping give a count of 6.
		if (_NeedUp()) {
			ret++;
		}
		ret += iData.FoldersCnt() + iData.IDsCnt();
		return ret;
	}

	private boolean _NeedUp() {
		return iMode != null; 
	}
	
    @Override 
    public Object getItem(int aPosition) {
        return new Integer(aPosition);
    }

    @Override 
    public long getItemId(int aPosition) {
        return aPosition;
    }

    @Override 
    public View getView(int aPosition, View aCacheView, ViewGroup aParent) {
        View view;
		boolean needUp = _NeedUp();
		// Shift past the 'to parent' row: position 0 becomes -1, which falls into the folder
		// branch but keeps a null name.
		if (needUp) {
			aPosition--;
		}
		
		if (aPosition < iData.FoldersCnt()) {
			String folder = null;
			// Icon for the 'to parent' row; real folder rows overwrite it from FolderIconIDs when
			// that array is set.
			short imgID = 13; 
			if (aPosition >= 0) { // not "to parent" item
				if (iData.FolderIconIDs != null) // paranoic check //
					imgID = iData.FolderIconIDs[aPosition];
				folder = iData.Folders[aPosition];
			}
			view = ZXCitationFolderView.CreateOrUse(aCacheView, folder, imgID);
		} else {
			// Citation rows follow the folders: with 2 folders, shifted position 2 maps to IDs[0].
			view = ZXCitationItemView.CreateOrUse(aCacheView, iData.IDs[aPosition - iData.FoldersCnt()]);
		}
		ZXApp.InterfaceSettingsApplier().Apply(view);
		return view;
    }
	
	private void _Fill() {
		try {
			iData = new ZXCitationsDataInner(); 
			// The root level is not read from the database; its two folders are localized labels,
			// which onItemClick matches again by text.
			if (iMode == null) {
				iData.Folders = new String[]{ZXApp.Strings().Get(R.string.all), ZXApp.Strings().Get(R.string.by_author)};
				iData.FolderIconIDs= new short[]{15, 3};
			} else {
				// Passes the live static path, so the query sees every folder descended into so
				// far.
				ZXILibraryDBProvider.ZXCitationsData data = ZXApp.LibraryDB().CitationsE(iMode, iPath);
				iData.Folders = data.Folders;
				iData.IDs = data.IDs;
			}
			notifyDataSetChanged();			
			// Lets the view rebuild its title from the mode and path just used.
			iView.UpdatePath(this);
		} catch (Exception ex) {
			ZXDialogHelper.Message(ex);
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> aAdapterView, View aView, int aPos, long aId) {
		boolean consumed = true;
		// Only citation rows react; folder rows return false and leave the long click unhandled.
		if (aView instanceof ZXCitationItemView) {
			try {
				int id = ((ZXCitationItemView)aView).Data();
				ZXILibraryDBProvider.ZXCitationData data = ZXApp.LibraryDB().CitationE(id);
				ZXCitationView.Show(data, new ZXCitationView.ZXCitationViewListener() {
					public void Finished(boolean aChanged, boolean aDeleted) {
						// Reload the current level only when the citation editor reports an edit
						// or a deletion.
						if (aChanged || aDeleted) {
							_Fill();
						}
				    }
				});
			} catch (Exception e) {
				ZXDialogHelper.Message(e);
			}
		} else {
			consumed = false;
		}
		return consumed;
	}
	
    @Override 
    public void onItemClick(AdapterView<?> aParent, View aView, int aPos, long aID) {
		try {
			if (aView instanceof ZXCitationFolderView) {
				String folder = ((ZXCitationFolderView)aView).Data();
				// A null name marks the 'to parent' row built in getView.
				if (folder == null) {
					Up();
				} else if (iMode == null) {
					// Root folders are recognised by comparing with the same localized labels
					// _Fill put there, ignoring case.
					if (folder.equalsIgnoreCase(ZXApp.Strings().Get(R.string.all))) {
						Group(Byte.valueOf((byte) 0));
					} else if (folder.equalsIgnoreCase(ZXApp.Strings().Get(R.string.by_author))) {
						Group(Byte.valueOf((byte) 1));
					}
				} else {
					// Inside a grouping, descend one level by extending the path and reloading.
					iPath.add(folder);
					_Fill();
				}
			}  else {
				int id = ((ZXCitationItemView)aView).Data();
				ZXILibraryDBProvider.ZXCitationData data = ZXApp.LibraryDB().CitationE(id);
				if (data != null && data.IDBook != -1) // only citations bound to a book
					iListener.ActivateCitation(((ZXCitationItemView)aView).Data());
			}   
		} catch (Exception ex) {
			ZXDialogHelper.Message(ex);
		}	
    }
	
    public void Up() {
    	// Climbs one step: drop the last path folder, else leave the grouping for the root, else,
    	// already at the root, close the view.
    	int cnt = iPath.size();
    	if (cnt == 0) {
    		if (iMode == null) {
				iView.Close();
    		} else {
    			Group(null);
    		}
    	} else {
    		iPath.remove(cnt - 1);
    		_Fill();
    	}
    }
    
    /**
     * Setting the grouping, even to its current value, always restarts at the top of it.
     */
    public void Group(Byte aGrp) {
    	iMode = aGrp;
    	iPath.clear();
 		_Fill();
    }
    
    public ArrayList<String> Path() {
    	// Returns a copy so callers cannot alter the shared static path.
    	return new ArrayList<String>(iPath);
    }
    
    public Byte Group() {
    	return iMode;
    }
    
    public void ExportToFile() {
		ZXCitationsExportView.Show();
    }
}
