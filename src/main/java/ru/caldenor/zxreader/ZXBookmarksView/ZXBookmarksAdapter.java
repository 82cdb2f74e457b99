/*
 * Adapter behind the bookmark list. It renders each bookmark as a row, moves the reader to a
 * bookmark on tap, and on long press opens a small editor to rename or delete that bookmark. The
 * adapter edits the same list object it was given, so renames and removals change what getCount
 * and getView return after notifyDataSetChanged. Before each jump it closes the owning bookmarks
 * view.
 */
package ru.caldenor.zxreader.ZXBookmarksView;

import CaldeNor.ZXReader.R;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

import ru.caldenor.zxreader.CommonClasses.ZXViewIView;
import ru.caldenor.zxreader.ZXDialogsHelper.ZXDialogHelper;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXReader2.ZXILibraryDBProvider;
import ru.caldenor.zxreader.ZXViewUtils;

public class ZXBookmarksAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
  /**
   * Bookmark records in display order; a row's position is its index in this list.
   */
  private ArrayList<ZXILibraryDBProvider.ZXBookmarkData> iData;
  private int iIDBook;
  private ZXBookmarksView iView;

  public ZXBookmarksAdapter(int aIDBook, ArrayList<ZXILibraryDBProvider.ZXBookmarkData> aData, ZXBookmarksView aView)
  {
    iData = aData;
    iIDBook = aIDBook;
    iView = aView;
  }

  @Override
  public int getCount()
  {
    return iData.size();
  }

  @Override
  public Object getItem(int aPos)
  {
    // Returns the position itself, not the record; the record is available only by indexing iData.
    return aPos;
  }

  @Override
  public long getItemId(int aPos)
  {
    return aPos;
  }

  @Override
  public View getView(int aPos, View aView, ViewGroup aParent)
  {
    ZXBookmarkItemView viewHolder;
    
    // A recycled view is reused when the list passes one in, and the cast assumes every recycled
    // view was made here.
    if (aView == null)
    {
      viewHolder = new ZXBookmarkItemView();
      aView = viewHolder;
    } else viewHolder = (ZXBookmarkItemView)aView;
    viewHolder.Data(iData.get(aPos));
    // Interface settings are applied on every bind, including binds to recycled rows.
    ZXApp.InterfaceSettingsApplier().Apply(viewHolder);
    return aView;
  }


  @Override
  public void onItemClick(AdapterView<?> aParent, View aView, int aPos, long aID)
  {
    // The bookmarks view closes first, then the reader moves to the chosen bookmark.
    iView.Close();
    ZXApp.Reader().ToBookmark(iData.get(aPos));
  }
  
  @Override
  public boolean onItemLongClick(AdapterView<?> aParent, View aView, final int aPos, long aID)
  {
    // Kept final so both button handlers below act on the same bookmark object.
    final ZXILibraryDBProvider.ZXBookmarkData val = iData.get(aPos);

    ScrollView sv = new ScrollView(ZXApp.Context);
    final ZXViewIView vv = new ZXViewIView(sv, null);
    sv.setFillViewport(true);
    LinearLayout ll = new LinearLayout(ZXApp.Context);
    sv.addView(ll);
    ll.setOrientation(LinearLayout.VERTICAL);
    // Minimum width is the smaller of 2.5 × DPI and 80% of the portrait width. For example, DPI
    // 160 gives 400 and a 480-pixel width gives 384, so 384 is used.
    ll.setMinimumWidth((int)Math.min(ZXApp.System().DPI() * 2.5, ZXApp.System().PortraitScreenSize().Width * 0.8));
    // The edit box starts with the current name and is passed the name field's MaxLength.
    final EditText et = ZXViewUtils.CreateTextEdit(ZXApp.Context, val.Name.Val, null, val.Name.MaxLength, false);

    LinearLayout.LayoutParams prms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    ll.addView(et, prms);
    Button btn = new Button(ZXApp.Context);
    btn.setText(ZXApp.Strings().Get(R.string.rename));
    btn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View aV)
      {
        String s = et.getText().toString();
        // If the text is unchanged, nothing happens: there is no database call and the editor
        // stays open.
        if (!s.equals(val.Name.Val))
        {
          try
          {
            // The database rename runs first. The in-memory name and the list update only if it
            // does not throw; otherwise the error is shown and the editor stays open.
            ZXApp.LibraryDB().BookmarkNameE(val.ID, s);
            val.Name.Val = s;
            vv.Close();
            notifyDataSetChanged();
          } catch (Exception ee)
          {
            ZXDialogHelper.Message(ee);
          }
        }
      }
    });
    prms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    ll.addView(btn, prms);
    btn = new Button(ZXApp.Context);
    btn.setText(ZXApp.Strings().Get(R.string.delete));
    btn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View aV)
      {
        try
        {
          ZXApp.LibraryDB().DelBookmarkE(val.ID);
          // Removes the entry at the position captured at long-press time, and only after the
          // database delete succeeded.
          iData.remove(aPos);
          vv.Close();
          notifyDataSetChanged();
        } catch (Exception ee)
        {
          ZXDialogHelper.Message(ee);
        }
      }
    });
    prms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    ll.addView(btn, prms);
    ZXApp.InterfaceSettingsApplier().Apply(sv);
    ZXApp.Show(vv, ZXApp.ShowView2_ByContent);
    // Returning true marks the long press as handled.
    return true;
  }
}
