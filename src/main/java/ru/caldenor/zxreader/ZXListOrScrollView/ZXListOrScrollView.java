/*
 * Hosts an adapter's rows either in a list view or, when the constructor flag is false, as fully
 * built children of a vertical layout inside a scroll view. SetAdapter links the adapter back to
 * this view, so the adapter's notifyDataSetChanged lands here. In list mode that call reaches the
 * list's standard observers; in scroll mode every row is rebuilt.
 */
package ru.caldenor.zxreader.ZXListOrScrollView;

import android.widget.LinearLayout;
import android.widget.ScrollView;

import ru.caldenor.zxreader.ZXListViewExt;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

public class ZXListOrScrollView extends LinearLayout
{
  private ZXListViewExt iLV;
  private ScrollView iSV;
  private ZXListOrScrollViewAdapterBase iAdapter;

  public ZXListOrScrollView(boolean aUseLV)
  {
    super(ZXApp.Context);

    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    params.weight = 1f;

    if(aUseLV)
    {
      iLV = new ZXListViewExt(ZXApp.Context);
      addView(iLV, params);
    }
    else
    {
      iSV = new ScrollView(ZXApp.Context);
      addView(iSV, params);
      LinearLayout llItems = new LinearLayout(ZXApp.Context);
      iSV.addView(llItems);
      llItems.setOrientation(LinearLayout.VERTICAL);
    }      
  }
  
  /**
   * Requires SetAdapter first, since iAdapter is used in either mode. Scroll mode drops all rows
   * and asks getView for each position with no view to recycle.
   */
  public void NotifyDataSetChanged()  
  {   
    if(iLV != null)      
      iAdapter.NotifyDataSetChangedStandart();
    if(iSV != null)
    {
      LinearLayout llItems = (LinearLayout)iSV.getChildAt(0);
      llItems.removeAllViews();      
      int cnt = iAdapter.getCount();
      LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
      for(int i = 0; i < cnt; ++i)
        llItems.addView(iAdapter.getView(i, null, null), params);
    }
  };

  public void SetAdapter(ZXListOrScrollViewAdapterBase aAdapter)
  {
    iAdapter = aAdapter;
    aAdapter.View(this);
    if(iLV != null)
      iLV.setAdapter(aAdapter);
    NotifyDataSetChanged();
  }
}
