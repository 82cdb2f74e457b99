/*
 * Feeds the folder list to the chooser and handles navigation on it. It keeps the current path and
 * the loaded folder content. Below the root, an extra ".." row sits at position 0, so every row
 * index is shifted by one there. Loading a path with _Fill also updates the chooser's title. If
 * loading fails, Up() falls back to the parent folder. A tap opens a folder, while a long press,
 * the row's choose button, or ApplyCurrent passes a path to ZXDirectoryChooser.Choose.
 */
package CaldeNor.ZXReader.ZXDirectoryChooser;

import CaldeNor.ZXReader.CommonClasses.ZXFolderContent;
import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXInputStringListener;
import CaldeNor.ZXReader.ZXFileUtils;
import CaldeNor.ZXReader.ZXReader2.ZXApp;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class ZXDirectoryChooserAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
private ZXFolderContent iContent;
private String iPath;

private ListView iLV;
private ZXDirectoryChooser iDirectoryChooser;

private boolean iSupportArchive;


public ZXDirectoryChooserAdapter(ZXDirectoryChooser aDirectoryChooser, ListView aLV,
		boolean aSupportArchive, String aInitialDir)
//------------------------------------------------------------------------------------------------------------------------------------
{
	// Normalizes the start path to begin and end with '/', so "a/b" becomes "/a/b/". Up() and
	// CreateDir both rely on the trailing slash.
	if(!aInitialDir.startsWith("/"))
		aInitialDir = "/" + aInitialDir;
	if(!aInitialDir.endsWith("/"))
		aInitialDir = aInitialDir + "/";

	iSupportArchive = aSupportArchive;
	
	iLV = aLV;
	iDirectoryChooser = aDirectoryChooser;
	iLV.setClickable(true);
	// The adapter is its own click and long-click listener, so it replaces any listeners already
	// set on the list.
	iLV.setOnItemClickListener(this);
	iLV.setOnItemLongClickListener(this);
	
	_Fill(aInitialDir);
}


public void CreateDir() 
{
	ZXDialogHelper.InputString(ZXApp.Context, 
			ZXApp.Strings().Get(R.string.input_name), 
			"", 
			150, new ZXInputStringListener()
			{
				public void InputStringEntered(String aVal)
				{
					try
					{
						// The trimmed name is appended to the current path. For example, " New "
						// in "/a/" creates "/a/New".
						String s = aVal.trim();
						
						//Create dir
						ZXFileUtils.CreateDirE(iPath + s);

						// Reloads the folder so the new entry shows, then scrolls to it.
						_Fill(iPath);
						_ScrollTo(s);
					} catch(Exception e) {
						ZXDialogHelper.Message(e);
					}
				}
    });
	
}


@Override
public int getCount() {
	// Nothing loaded yet: no rows.
	if(iContent == null)
		return 0;
	// Below the root, one extra row is added for "..". For example, three entries under "/a/" give
	// 4 rows, while at "/" they give 3.
	return iContent.Content.size() + (_IsTop() ? 0 : 1);
}


@Override   
public Object getItem(int aPosition) {
	return aPosition;
}


@Override
public long getItemId(int aPosition) {
	return aPosition;
}


@Override
public View getView(int aPosition, View aConvertView, ViewGroup aParent)
//----------------------------------------------------------------------------------
{
	int i = aPosition;
	
	View view = null;
	
	// Row 0 is the ".." row. Every other row maps to content index aPosition - 1.
	if(!_IsTop()) {
		if(aPosition == 0) {
			view = ZXDirectoryChooserItemView.CreateOrUseUp(ZXApp.Context, aConvertView);
		}
		else
			i--;
	}

	if(view == null) {
		final int iF = i;
		
		view = ZXDirectoryChooserItemView.CreateOrUse(ZXApp.Context, aConvertView, 
				iContent.Content.get(i).Name,
				new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// The choose button reports the entry's absolute path; tapping the row
						// itself opens the folder instead.
						iDirectoryChooser.Choose(iContent.Content.get(iF).AbsolutePath());
					}
				});	
	}
	
	ZXApp.InterfaceSettingsApplier().Apply(view);
	
	return view;
}


public void onItemClick(AdapterView<?> arg0, View aView, int aPos, long arg3)
//----------------------------------------------------------------------------
{
	boolean isTop = _IsTop();

	if(!isTop) {
		if(aPos == 0) {
			Up();
			return;
		} else
			aPos--;
	}

	String path = iContent.Content.get(aPos).AbsolutePath();
	// Tapping an entry opens it, and any loading failure there falls back to Up().
	_Fill(path);
}


public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int aPos, long arg3)
//---------------------------------------------------------------------------------
{
	boolean isTop = _IsTop();

	if(!isTop) {
		if(aPos == 0) {
			// Returning false leaves a long press on ".." unconsumed.
			return false;
		} else
			aPos--;
	}

	iDirectoryChooser.Choose(iContent.Content.get(aPos).AbsolutePath());
	
	return true;
}


private void _Fill(String aPath)
//------------------------------
{
	try
	{
		// iPath is set before the load, so when the load fails, Up() computes the parent of the
		// path that failed.
		iPath = aPath;
		iDirectoryChooser.PathChanged(aPath);
		
		// The previous content's ZipDataIfExist is passed to the new load.
		iContent = ZXFileUtils.GetFolderContentE(aPath, null, true, iSupportArchive, iContent != null ? iContent.ZipDataIfExist : null);
		if(iContent.NotExist)
			//Not exists. Go upper
			Up();
        else {
        	notifyDataSetChanged();
        	iLV.setSelection(0);
        }
	} catch(Exception e) {
		//Up
		Up();
    }
}


/**
 * Returns true if it moved up and false at the root. Trace for "/a/b/": pathUpLen is 1, the last
 * '/' in "/a/b" is at 2, the parent is "/a/" and the folder just left is "b", which gets scrolled
 * to. A path ending in "//", such as "/a/b//", drops two characters and gives the same result.
 */
public boolean Up()
//-----------------
{
	    boolean res = false;
	    
		if(!_IsTop()) {
			String path = iPath;
			
			int pathUpLen = 1 + (path.endsWith("//") ? 1 : 0);
			
			int i = path.substring(0, path.length() - pathUpLen).lastIndexOf('/');
		    String pathUp = path.substring(0, i + 1);
		    String dir = path.substring(i + 1, path.length() - pathUpLen);
		    _Fill(pathUp);		   
		    _ScrollTo(dir);
		    res = true;
	    }
		
		return res;
}


private void _ScrollTo(String aDir)
//--------------------------------------
{
	int cnt = iContent == null ? 0 : iContent.Content.size();
	for(int i = 0; i < cnt; i++) {
		if(iContent.Content.get(i).Name.equalsIgnoreCase(aDir)) {
			// Adds 1 below the root to skip the ".." row. The match ignores case, and the first
			// match wins.
			iLV.setSelection((_IsTop() ? 0 : 1)+i);
			break;
		}
	}
}


/**
 * @return 'true' if top
 */
private boolean _IsTop() {
	// Only the exact path "/" counts as the top.
	return iPath.equals("/");
}


public void ApplyCurrent()
//------------------------
{
	iDirectoryChooser.Choose(iPath);
}

}
