/*
 * Screen listing one book's bookmarks. Init stores the book id, then OnShow loads that book's
 * bookmarks from the library database and builds a title bar over a list driven by
 * ZXBookmarksAdapter. While shown, the screen is registered as a reader fatal-error listener, and
 * OnClose removes that registration. A fatal error, a back press, the title bar's close action, or
 * Close called from the adapter all close the screen through the listener given to OnShow, so Init
 * must run before OnShow, and OnShow before any of these.
 */
package ru.caldenor.zxreader.ZXBookmarksView;

import CaldeNor.ZXReader.R;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import ru.caldenor.zxreader.CommonClasses.ZXListViewExt;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookmarksView;
import ru.caldenor.zxreader.ZXInterfaces.ZXIView2;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXReader2.ZXIBookReader;
import ru.caldenor.zxreader.ZXReader2.ZXILibraryDBProvider;
import ru.caldenor.zxreader.ZXWindowTitleBar;

public class ZXBookmarksView extends LinearLayout implements ZXIBookmarksView, ZXIBookReader.ZXIBookReaderOnFatalErrorListener
{
  /**
   * Id of the book whose bookmarks are listed; set by Init.
   */
  private int iBook;
  /**
   * Assigned in OnShow; until then it is null and every close path depends on it.
   */
  private ZXIView2.ZXIViewListener2 iViewListener;

  public ZXBookmarksView()
  {
    super(ZXApp.Context);
  }

  @Override
  public void Init(int aIDBook)
  {
    iBook = aIDBook;
  }

  @Override
  public View OnShow(final ZXIView2.ZXIViewListener2 aListener)
  {
    View r = null;
    iViewListener = aListener;
    // The screen registers before loading; if no bookmarks are found, the else branch unregisters
    // it again.
    ZXApp.Reader().AddOnFatalErrorListener(this);
    ArrayList<ZXILibraryDBProvider.ZXBookmarkData> lst = ZXApp.LibraryDB().BookmarksE(iBook);
    // With an empty list nothing is built and OnShow returns null.
    if (lst.size() != 0)
    {
      setOrientation(LinearLayout.VERTICAL);
      // title area
      ZXWindowTitleBar tb = new ZXWindowTitleBar(getContext(), ZXApp.Strings().Get(R.string.bookmarks), false, new OnClickListener()
      {
        @Override
        public void onClick(View aV)
        {
          aListener.Close();
        }
      }, null, null, null, null);
      LinearLayout.LayoutParams prms = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
      prms.gravity = Gravity.CENTER_VERTICAL;
      addView(tb, prms);
      // bookmarks list
      prms = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
      // Weight 1 makes the list fill the height left below the title bar.
      prms.weight = 1;
      ZXListViewExt lv = new ZXListViewExt(getContext());
      addView(lv, prms);
      // One adapter serves as the data source and as both the click and long-click listener.
      ZXBookmarksAdapter viewHolder = new ZXBookmarksAdapter(iBook, lst, this);
      lv.setAdapter(viewHolder);
      lv.setOnItemClickListener(viewHolder);
      lv.setOnItemLongClickListener(viewHolder);
      ZXApp.InterfaceSettingsApplier().Apply(this);
      r = ContainerView();
    }
    else ZXApp.Reader().RemoveOnFatalErrorListener(this);
    return r;
  }

  @Override
  public View ContainerView()
  {
    return this;
  }

  @Override
  public void ConfigChanged(ArrayList<Short> aKeys)
  {
  }

  @Override
  public void OnClose()
  {
    // Undoes the registration made in OnShow.
    ZXApp.Reader().RemoveOnFatalErrorListener(this);
  }

  @Override
  public void OnAppActivated()
  {
  }

  @Override
  public void OnAppDeActivated()
  {
  }

  @Override
  public boolean OnKeyEvent(KeyEvent aEvent)
  {
    return false;
  }

  @Override
  public void OnBackPressed()
  {
    iViewListener.Close();
  }
  
  @Override
  public void OnFatalError()
  {
    iViewListener.Close();
  }
  
  public void Close()
  {
    iViewListener.Close();
  }
}
