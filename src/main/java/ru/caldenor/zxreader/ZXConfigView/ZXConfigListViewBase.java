/*
 * Provides a list view that hosts a ZXConfigAdapter. Subclasses supply the root level and may
 * override the initial path and whether ".." appears at the top. Going past the top and every path
 * change are reported to the listener.
 */
package ru.caldenor.zxreader.ZXConfigView;

import android.widget.ListView;

import java.util.ArrayList;

import ru.caldenor.zxreader.CommonClasses.ZXListViewExt;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

public abstract class ZXConfigListViewBase extends ZXListViewExt {
  protected ListView iLV;
  protected ZXConfigAdapter iAdapter;
  protected ZXIConfigListViewListener iListener;
  private String iPath;
  protected ZXIConfigProvider iConfig;
   
  public ZXConfigListViewBase(ZXIConfigProvider aConfig, ZXIConfigListViewListener aListener) {
    super(ZXApp.Context);
    iConfig = aConfig;
    iListener = aListener;

    // The adapter constructor calls UpdatePath on this view, which uses iListener, so the listener
    // must be assigned before this line.
    iAdapter = new ZXConfigAdapter(_GetTopLevel(), this, _GetInitPath());
    setAdapter(iAdapter);
  }
  
  abstract protected ZXConfigLevel _GetTopLevel();
  
  protected boolean _AlwaysCanUp() {
    return true;
  }
  
  protected ArrayList<String> _GetInitPath() {
    return null;  
  }
  
  public void Up() {
    // When the adapter is already at the top level, the listener's OverUp is called instead.
    if (!iAdapter.Up()) iListener.OverUp();
  }
  
  public String Path() {
    return iPath;
  }
  
  public ArrayList<String> UpdatePath(ZXConfigLevel aCurrentLevel) {
    // Builds both a slash-joined string and a name list from the root to the current level; for
    // example, Root > A > B gives "Root/A/B" and [Root, A, B].
    iPath = "";
    ArrayList<String> ret = new ArrayList<String>(5);
    while (aCurrentLevel != null) {
      ret.add(0, aCurrentLevel.GetName());
      iPath = aCurrentLevel.GetName() + (iPath.length()==0 ? "" : "/") + iPath;
      aCurrentLevel = aCurrentLevel.Parent;
    }
    iListener.Path(iPath);
    return ret;
  }
  
  public void NotifyDataSetChanged() {
    iAdapter.notifyDataSetChanged();
    requestFocus();
  }
  

  
  public interface ZXIConfigListViewListener {
    public void OverUp();
    public void Path(String aPath);
    public void Activate(byte aAction);
  }

  

}
