/*
 * Adapter whose notifyDataSetChanged is redirected to its attached view, while
 * NotifyDataSetChangedStandart reaches BaseAdapter's own observer notification.
 */
package ru.caldenor.zxreader.ZXListOrScrollView;

import android.widget.BaseAdapter;

public abstract class ZXListOrScrollViewAdapterBase extends BaseAdapter
{
  protected ZXListOrScrollView iView;
  
  public void View(ZXListOrScrollView aView)
  {
    iView = aView;
  }
  
  public void notifyDataSetChanged() 
  {
    iView.NotifyDataSetChanged();
  }

  public void NotifyDataSetChangedStandart()
  {
    super.notifyDataSetChanged();
  }
}
