/*
 * Backs the list of folders that are watched for books, keeping one row per folder stored in the
 * config. Add and Delete change the config list first and then rebuild the rows from it. Each row
 * has a checkbox that marks the folder for the next Delete.
 */
package CaldeNor.ZXReader.ZXSyncFoldersView;

import CaldeNor.ZXReader.CommonClasses.ZXLabel;
import CaldeNor.ZXReader.CommonClasses.ZXListViewExt;
import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXInterfaces.ZXIDirectoryChooser;
import CaldeNor.ZXReader.ZXInterfaces.ZXIInterfaceConfigApplier;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXViewUtils;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;

public class ZXSyncFoldersAdapter extends BaseAdapter
{      
  /**
   * One entry per configured folder, in config order, with its check mark; rebuilt by _Update.
   */
  private ArrayList<ZXItemData> iData;
 
  public ZXSyncFoldersAdapter(ZXListViewExt aLV)
  {
    _Update(); 
  }

  @Override
  public int getCount()
  {
    return iData.size();
  }

  @Override
  public Object getItem(int position)
  {
    // The item is only its boxed position; rows are looked up in iData by index.
    return new Integer(position);
  }

  @Override
  public long getItemId(int position)
  {
    return position;
  }

  @Override
  public View getView(final int aIndex, View convertView, ViewGroup parent)
  {
    // A new row is built on every call and convertView is not reused.
    final ZXItemData d = iData.get(aIndex);
    ZXIInterfaceConfigApplier.ZXListItemBase ret = new ZXIInterfaceConfigApplier.ZXListItemBase(false);
    ZXLabel lbl = new ZXLabel(ZXApp.Context);
    ZXViewUtils.AddView(ret, lbl, true, false, 1, Gravity.CENTER_VERTICAL);
    CheckBox cb = new CheckBox(ZXApp.Context);
    ZXViewUtils.AddView(ret, cb, false, false, -1, Gravity.CENTER_VERTICAL);
    // The listener is attached before setChecked, so the initial setChecked call writes the same
    // value back into d.Checked.
    cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        d.Checked = isChecked;
      }
    }); 
    ZXApp.InterfaceSettingsApplier().Apply(ret);
    lbl.Text(d.Name);
    cb.setChecked(d.Checked);
    return ret;
  }

  /**
   * Rebuilding from the config clears every check mark, since new entries start unchecked.
   */
  private void _Update()
  {
    ArrayList<String> folders = ZXApp.Config().BooksMonitorFolders();
    iData = new ArrayList<ZXItemData>(folders.size());
    for (String folder : folders)
    {
      ZXItemData d = new ZXItemData();
      d.Name = folder;
      iData.add(d);
    }
    notifyDataSetChanged();
  }
  
  public void Add()
  {
    // The chooser starts at "/" when no folder is listed, otherwise at the first listed folder.
    ZXApp.ChooseDirectory(false, iData.size() == 0 ? "/" : iData.get(0).Name, new ZXIDirectoryChooser.ZXDirectoryChooserListener() {
      
      public boolean Choosed(String aDir)
      {        
        if (aDir != null)
        {
          // The chosen folder is appended and the list is cleaned before saving, so a subfolder of
          // a listed folder is not added.
          ArrayList<String> old = ZXApp.Config().BooksMonitorFolders();
          old.add(aDir);
          old = _CheckFolders(old);
          ZXApp.Config().BooksMonitorFolders(old);
          _Update();
        }
        // Returning true for both a chosen folder and null is all the chooser gets back.
        return true;
      }
    });
  }
  
  // Drops duplicates and folders nested inside another listed folder
  protected ArrayList<String> _CheckFolders(ArrayList<String> aFolders)
  {   
    ArrayList<String> good = new ArrayList<String>();
    for (String f : aFolders)
    {
      boolean fIgnore = false;
      // cnt is cached and lowered on each removal so the loop covers only entries already kept.
      int cnt = good.size();
      for (int i = 0; i < cnt; i++)
      {
        String g = good.get(i);
        // Example: for ["/a/b", "/a"], "/a/b" is kept first; "/a" is neither equal to nor inside
        // it, but "/a/b" lies inside "/a", so it is removed and the result is ["/a"].
        if (g.equals(f) || _IsInside(f, g))
        {
          fIgnore = true;
          break;
        }
        else
        if (_IsInside(g, f))
        {
          good.remove(i);
          // Stepping i back compensates for the shift after removal, so the next kept entry is not
          // skipped.
          i--;
          cnt--;
        }
      }
      if (!fIgnore)
        good.add(f);
    }
    return good;
  }

  // True when aPath is aDir itself or lies below it, matching whole path segments only
  private static boolean _IsInside(String aPath, String aDir)
  {
    if (!aPath.startsWith(aDir))
      return false;
    // Example: "/ab" starts with "/a", but the character after "/a" is 'b', so it is not inside;
    // "/a/x" has '/' there and is inside.
    return aDir.endsWith("/") || aPath.length() == aDir.length() || aPath.charAt(aDir.length()) == '/';
  }

  public void Delete()
  {
    // Names of the checked rows are collected; the confirmation dialog is shown only if there is
    // at least one.
    final ArrayList<String> toDel = new ArrayList<String>(); 
    for (ZXItemData d : iData)
      if (d.Checked)
        toDel.add(d.Name);
    
    if (toDel.size() == 0)
      return;
    
    ZXDialogHelper.AskYesNo(ZXApp.Context, "ZXReader", ZXApp.Strings().Get(R.string.ask_delete), new View.OnClickListener() {
      
      public void onClick(View v)
      {
        ArrayList<String> old = ZXApp.Config().BooksMonitorFolders();
        // Walking backwards keeps unvisited indexes valid while entries are removed.
        for (int i = old.size() - 1; i >= 0; i--)
        {
          if (toDel.contains(old.get(i)))
            old.remove(i);
        }
        ZXApp.Config().BooksMonitorFolders(old);
        // Reloading after the save also drops every remaining check mark.
        _Update();
      }
    }, null);
  }

  private class ZXItemData
  {   
    public String Name;
    public boolean Checked;    
  }  
}
