/*
 * Feeds a ListView with download tasks read from ZXApp.Downloader(), kept in iTasks as a sorted
 * snapshot. Delete, Start and Stop pass the chosen task to the downloader, show any failure in a
 * dialog, and then always reload and re-sort the snapshot before telling the list to redraw. Each
 * row comes from ZXDownloaderTaskView.CreateOrUse, which gets this adapter and the listener so row
 * controls can call back into those actions. The settings applier then restyles every row view it
 * returns.
 */
package CaldeNor.ZXReader.ZXDownloaderView;

import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXInterfaces.ZXIDownloaderDB;
import CaldeNor.ZXReader.ZXInterfaces.ZXIDownloaderView;
import CaldeNor.ZXReader.ZXReader2.ZXApp;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ZXDownloaderAdapter extends BaseAdapter  {
  private ListView iLV;
  /**
   * Null when the first load failed; getCount then reports zero rows, so getView is not asked for
   * any.
   */
  private ArrayList<ZXIDownloaderDB.ZXDownloaderTaskData> iTasks;
  private ZXIDownloaderView.ZXIDownloaderViewListener iListener;
  
  /**
   * Loads and sorts the tasks at once; a failure shows a message and leaves the list empty until
   * the next reload.
   */
  public ZXDownloaderAdapter(ListView aLV, ZXIDownloaderView.ZXIDownloaderViewListener aListener) {
    iLV = aLV;
    iListener = aListener;
    iLV.setClickable(true);
    try {
      iTasks = _TasksE();
    } catch (Throwable ex) {
      ZXDialogHelper.Message(ex);
    }
  }

  public void Refresh() {
    _Update();
  }
	
  public int getCount() {
    return (iTasks == null ? 0 : iTasks.size());
  }

  /**
   * Returns the position itself rather than the task; callers needing the task must read it
   * another way.
   */
  public Object getItem(int aPosition) {
    return aPosition;
  }

  public long getItemId(int aPosition) {
    return aPosition;
  }

  public View getView(int position, View convertView, ViewGroup parent) {
    // The cast requires a recycled convertView to be a ZXDownloaderTaskView or null; any other
    // view type throws ClassCastException here.
    View ret = ZXDownloaderTaskView.CreateOrUse(this, 
	                                                        iListener,
	                                                        position, 
	                                                        (ZXDownloaderTaskView)convertView,
	                                                        iTasks.get(position)
    );
    // Runs on every row, including recycled ones, so current interface settings reach each visible
    // row.
    ZXApp.InterfaceSettingsApplier().Apply(ret);
    return ret;
  }
  
  /**
   * Reloads even when the delete fails, so the list shows what the store holds rather than what
   * was expected.
   */
  public void Delete(ZXIDownloaderDB.ZXDownloaderTaskData aData) {
    try {
      ZXApp.Downloader().DeleteE(aData);
    } catch (Throwable ex) {
      ZXDialogHelper.Message(ex);
    }
    _Update();
  }

  public void Start(ZXIDownloaderDB.ZXDownloaderTaskData aData) {
    try {
      ZXApp.Downloader().StartE(aData);
    } catch (Throwable ex) {
      ZXDialogHelper.Message(ex);
    }
    _Update();
  }
  
  /**
   * On a load failure the previous snapshot stays in iTasks, but the list is still told to redraw.
   */
  private void _Update() {
    try {
      iTasks = _TasksE();
    } catch (Throwable ex) {
      ZXDialogHelper.Message(ex);
    }
    notifyDataSetChanged();
  }

  public void Stop(ZXIDownloaderDB.ZXDownloaderTaskData aData) {
    try {
      ZXApp.Downloader().StopE(aData);
    } catch (Throwable ex) {
      ZXDialogHelper.Message(ex);
    }
    _Update();
  }
  
  // Active downloads first, then failed, then paused, then by state; newest added first otherwise
  private static ArrayList<ZXIDownloaderDB.ZXDownloaderTaskData> _TasksE() throws Throwable {
    // Takes a fresh list on each reload, then sorts it in place.
    ArrayList<ZXIDownloaderDB.ZXDownloaderTaskData> ret = ZXApp.Downloader().TasksE();
    // Collections.sort is stable, so tasks the comparator calls equal keep the order TasksE
    // returned them in.
    Collections.sort(ret, new Comparator<ZXIDownloaderDB.ZXDownloaderTaskData>() {
                                                                    public int compare(ZXIDownloaderDB.ZXDownloaderTaskData aFirst, ZXIDownloaderDB.ZXDownloaderTaskData aSecond) {
                                                                      int ret;
                                                                      // A task with an error or a pause flag counts as
                                                                      // stopped; a task in state 1 only ranks as active
                                                                      // when it is neither.
                                                                      boolean t1Err = aFirst.Error != null;
                                                                      boolean t2Err = aSecond.Error != null;
                                                                      boolean t1Pause = aFirst.IsPaused;
                                                                      boolean t2Pause = aSecond.IsPaused;
                                                                      boolean t1Anst = (t1Err || t1Pause);
                                                                      boolean t2Anst = (t2Err || t2Pause);
                                                                      boolean thsSameState = aFirst.State == aSecond.State;
                                                                      // Newer Added comes first by default: Added 200
                                                                      // against 100 gives -1. The branches below replace
                                                                      // this value only when the two tasks differ in rank,
                                                                      // and equal Added gives 0.
                                                                      if (aFirst.Added < aSecond.Added)
                                                                        ret = 1;                                                                              
                                                                      else
                                                                        if (aFirst.Added > aSecond.Added)
                                                                          ret = -1;
                                                                        else
                                                                          ret = 0;                                                                              
                                                                      
                                                                      // An active task goes ahead of any task that is not
                                                                      // both active and in the same state. Example: A in
                                                                      // state 1 with Added 100 and B in state 0 with an
                                                                      // error and Added 200 give -1, so A comes first
                                                                      // although B is newer. Two active tasks keep the
                                                                      // date order.
                                                                      if (aFirst.State == 1 && !t1Anst)
                                                                        if (!thsSameState || t2Anst)
                                                                          ret = -1;
                                                                        else
                                                                          ;
                                                                      else
                                                                        if (aSecond.State == 1 && !t2Anst)
                                                                          if (!thsSameState || t1Anst)
                                                                            ret = 1;
                                                                          else
                                                                            ;
                                                                        else
                                                                          if (t1Err) {
                                                                            // Two failed tasks keep the date order; a failed
                                                                            // task goes ahead of one without an error.
                                                                            if (!t2Err)
                                                                              ret = -1;
                                                                          } else
                                                                            if (t2Err) {
                                                                              // Reached only when the first task has no error, so
                                                                              // a failed second task always goes first here.
                                                                              if (!t1Err)
                                                                                ret = 1;
                                                                            } else
                                                                              if (t1Pause)
                                                                                if (!t2Pause)
                                                                                  ret = -1;
                                                                                else
                                                                                  ;
                                                                              else
                                                                                if (t2Pause)
                                                                                  if (!t1Pause)
                                                                                    ret = 1;
                                                                                  else
                                                                                    ;
                                                                                else
                                                                                  if (aFirst.State < aSecond.State)
                                                                                    ret = -1;
                                                                                  else
                                                                                    if (aFirst.State > aSecond.State)
                                                                                      ret = 1;
                                                                      
                                                                      // Returns -1, 0 or 1, where a negative value puts
                                                                      // aFirst higher in the list.
                                                                      return ret;
                                                                                            }
    });
    return ret;
  }

}
