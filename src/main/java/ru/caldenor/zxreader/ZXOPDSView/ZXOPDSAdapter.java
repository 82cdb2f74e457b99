/*
 * Drives an Android ListView that browses OPDS catalogs as a stack of levels in iPath. The first
 * level lists the catalogs saved in config, and each deeper level comes from a downloaded feed
 * parsed with SAX. Clicking a folder downloads its feed and pushes a level, prev/next and reload
 * replace the top level in place, and Up pops it. The path, the catalog list, the last search text
 * and the parse buffer are static, so every adapter instance shares them. Checked folders and
 * books feed a background walk that collects book URLs for the downloader, and after each level
 * change covers are fetched one by one.
 */
package ru.caldenor.zxreader.ZXOPDSView;

import CaldeNor.ZXReader.R;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.sql.Date;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import ru.caldenor.zxreader.CommonClasses.ZXViewIView;
import ru.caldenor.zxreader.ZXCommon.ZXAsyncTask.ZXCancelableAsyncTask;
import ru.caldenor.zxreader.ZXCommon.ZXMessageException;
import ru.caldenor.zxreader.ZXCommon.ZXWrapper;
import ru.caldenor.zxreader.ZXDialogsHelper.ZXDialogHelper;
import ru.caldenor.zxreader.ZXFileUtils;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXInterfaces.ZXINetwork;
import ru.caldenor.zxreader.ZXInterfaces.ZXIOPDSView;
import ru.caldenor.zxreader.ZXNDK;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXUtils;
import ru.caldenor.zxreader.ZXViewUtils;

public class ZXOPDSAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
  private ZXOPDSView iView;
  /**
   * Navigation stack, created once when still null. Index 0 is the catalog list, index 1 is a
   * catalog root whose search URLs Search uses, and the last element is the level shown.
   */
  private static ArrayList<ZXOPDSLevel> iPath;
  /**
   * Kept in the same order as iPath.get(0).Folders: both are filled in one loop in the constructor
   * and are added to or removed from together, so the long-click handler can map a row index into
   * this list.
   */
  private static ArrayList<ZXIConfigProvider.ZXOPDSData> iOPDSList;
  /**
   * Last text typed into the search box, static so the next search dialog starts with it.
   */
  private static String iSearch = "";
  private ListView iLV;
  private ZXIOPDSView.ZXIOPDSViewListener iListener;
  
  /**
   * Registers itself as the item and long-item listener of lv and starts fetching covers for
   * whatever level is already on top of the shared path.
   */
  public ZXOPDSAdapter(final ZXOPDSView aView, final ListView lv, final ZXIOPDSView.ZXIOPDSViewListener aListener)
  {
    iView = aView;
    iLV = lv;
    iListener = aListener;
    // Shared 5000-byte buffer passed to the catalog downloads and used by _ParseE to read the
    // start of a feed when detecting its encoding.
    if( iBuf8 == null )
      iBuf8 = new byte[5000];
    // Shared by getView for every row and by onItemClick. A folder row opens its sublevel, a book
    // row shows the info dialog and redraws when it closes, and any other row, such as the
    // last-update info row, reloads the current level.
    iItemClickListener = new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        ZXOPDSItemFolderView fv = v instanceof ZXOPDSItemFolderView ? (ZXOPDSItemFolderView) v : null;
        ZXOPDSItemBookView bv = v instanceof ZXOPDSItemBookView ? (ZXOPDSItemBookView) v : null;
        if( fv != null )
          _LoadChildren(fv.Data());
        else if( bv != null )
        {
          ZXOPDSBookInfoDlg.Show(bv.Data(), iBuf8, iListener, new DialogInterface.OnDismissListener()
          {
            @Override
            public void onDismiss(DialogInterface arg0)
            {
              notifyDataSetChanged();
            }
          });
        }
        else
          Reload();
      }
    };
    
    iItemLongClickListener = new View.OnLongClickListener()
    {
      @Override
      public boolean onLongClick(View v)
      {
        // only the top level (the list of OPDS catalogs) can be edited
        if( iPath.size() <= 1 )
        {
          // The cast assumes a folder row, which holds at the top level because it is built only
          // from catalog folders.
          ZXOPDSItemFolderView fv = (ZXOPDSItemFolderView)v;
          final ZXOPDSLevel lvl = iPath.get(0);
          final ZXOPDSItemData opdsData = fv.Data();
          // Because of the ordering invariant on iOPDSList, the row's index among the top folders
          // is also the index of its config entry.
          final int indexF = lvl.Folders.indexOf(opdsData);
          final ZXIConfigProvider.ZXOPDSData d = iOPDSList.get(indexF);
          ZXOPDSParamsDlg.Show(d.Name, d.URL, new ZXOPDSParamsDlg.ZXOPDSParamsChanged()
          {
            @Override
            public void ChangedE(String aName, String aURL) throws Exception
            {
              // Passing d makes the duplicate check skip the entry being edited, so keeping its
              // own name or URL is not reported as a clash.
              if( _CheckExist(aName, aURL, d) )
                return;
              ZXIConfigProvider.ZXOPDSData newD = new ZXIConfigProvider.ZXOPDSData();
              newD.Name = aName;
              newD.URL = aURL;
              // The config is addressed by the old name, so this call must come before d.Name is
              // overwritten.
              ZXApp.Config().OPDS(d.Name, newD);
              d.Name = newD.Name;
              d.URL = newD.URL;
              opdsData.put(ZXOPDSItemData.Title, aName);
              opdsData.put(ZXOPDSItemData.URL_Sublevel, aURL);
              // -1 redraws without moving the selection.
              _OnDataChanged(-1);
            }
            
            @Override
            public void DeleteE() throws Exception
            {
              ZXApp.Config().DelOPDS(d.Name);
              // Removes by index from the rows and by object from iOPDSList, which keeps the two
              // parallel lists aligned.
              lvl.Folders.remove(indexF);
              iOPDSList.remove(d);
              _OnDataChanged(-1);
            }
          });
        }
        return true;
      }
    };
    // Only the first adapter builds the top level; later instances reuse the static path and keep
    // the user's position.
    if( iPath == null )
    {
      iOPDSList = ZXApp.Config().OPDSList();
      iPath = new ArrayList<ZXOPDSLevel>(iOPDSList.size());
      ZXOPDSLevel top = new ZXOPDSLevel();
      top.Name = "OPDS:";
      for(ZXIConfigProvider.ZXOPDSData opds : iOPDSList)
      {
        ZXOPDSItemData item = new ZXOPDSItemData();
        item.put(ZXOPDSItemData.Title, opds.Name);
        item.put(ZXOPDSItemData.URL_Sublevel, opds.URL);
        top.Folders.add(item);
        
      }
      iPath.add(top);
    }
    iLV.setOnItemClickListener(this);
    iLV.setOnItemLongClickListener(this);
    _StartCoversDownloading();
  }

  @Override
  public int getCount()
  {
    // Rows are the optional info row, the prev/next bar at the top, the folders, the books and the
    // prev/next bar again at the bottom. Example: below the top level, with 3 folders, 10 books
    // and a next page, the count is 1 + 2 + 13 = 16.
    int ret;
    int cur = iPath.size() - 1;
    ret = iPath.get(cur).Folders.size() + iPath.get(cur).Books.size();
    if( _IsInfoPresent() )
      ret += 1;
    if( _IsPrevNextPresent() )
      ret += 2;
    return ret;
  }
  private boolean _IsPrevNextPresent()
  {
    // Only the top of the path matters; PrevURL() and the NextURL field decide whether the
    // navigation bars are shown.
    int cur = iPath.size() - 1;
    ZXOPDSLevel lvl = iPath.get(cur);
    return lvl.PrevURL() != null || lvl.NextURL != null;
  }

  @Override
  public Object getItem(int  position)
  {
    // Row contents are resolved from the position in getView, so the position itself serves as the
    // item.
    return new Integer(position);
  }

  @Override
  public long getItemId(int  position)
  {
    return position;
  }
  
  @Override
  public View getView(int  position, View  convertView, ViewGroup  parent)
  {
    View ret;
    Context ctx = ZXApp.Context;
    ret = null;
    // p counts the header rows before the folder and book rows. In the 16-row example, row 0 is
    // the info row, row 1 and row 15 are prev/next bars, row 2 is folder 0, and row 5 gives i = 3,
    // which is past the 3 folders and becomes book 0.
    int cur = iPath.size() - 1;
    ZXOPDSLevel lvl = iPath.get(cur);
    int p = 0;
    if( _IsInfoPresent() )
    {
      if( position == p )
      {
        // A recycled view is reused only when it is already a TextView; otherwise a new one is
        // made.
        TextView tv = convertView!=null && convertView instanceof TextView ? (TextView)convertView : new TextView(ctx);
        // The cached file for the level URL is the one the level was parsed from, so its date is
        // shown as the time of the last update.
        String filename = FilenameForURL(lvl.URL);
        try
        {
          Date dt = ZXFileUtils.FileDateE(filename);
          CharSequence dtStr = DateFormat.format("dd.MM.yyyy kk:mm:ss", dt);
          tv.setText(String.format("%s: %s\r\n%s", ZXApp.Strings().Get(R.string.last_update), dtStr, ZXApp.Strings().Get(R.string.press_to_update)));
        }
        catch(Throwable th)
        {
          // Errors are shown in the row text instead of being thrown out of getView.
          tv.setText(th.getClass().getName() + ": " + th.getMessage());
        }
        ret = tv;
      }
      
      p++;
    }
    if( _IsPrevNextPresent() )
    {
      // prev/next navigation is shown both at the top and at the bottom of the list
      if( position == p || position == this.getCount() - 1 )
      {
        ret = ZXOPDSPrevNextView.CreateOrUse(convertView, lvl.PrevURL() != null, lvl.NextURL != null, new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            PrevPage();
          }
        }, new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            NextPage();
          }
        });
      }
      
      p++;
    }
    // ret is still null only for folder and book rows. The count in getCount keeps i inside
    // folders plus books, so one of the two branches fills it.
    if( ret == null )
    {
      int i = position - p;
      if( i < lvl.Folders.size() )
      {
        ZXOPDSItemData d = lvl.Folders.get(i);
        ret = ZXOPDSItemFolderView.CreateOrUse(ctx, convertView, d, iCheckable, iCheckable ? iCheckedFolders.contains(d) : false, iFolderCheckChanged);
      }
      else
      {
        i = i - lvl.Folders.size();
        if( i < lvl.Books.size() )
        {
          ZXOPDSItemData d = lvl.Books.get(i);
          ret = ZXOPDSItemBookView.CreateOrUse(ctx, convertView, d, iCheckable, iCheckable ? iCheckedBooks.contains(d) : false, iBookCheckChanged);
        }
      }
      // Only folder and book rows get the long-click handler; header rows do not.
      ret.setOnLongClickListener(iItemLongClickListener);
    }
    // Every row, header rows included, gets the shared click handler.
    ret.setOnClickListener(iItemClickListener);
    ZXApp.InterfaceSettingsApplier().Apply(ret);
    return ret;
  }

  private View.OnClickListener iItemClickListener;
  /**
   * Walks a folder tree in the background, then queues the collected books on the UI side.
   * aURLFolders works as a stack of URLs still to visit, and aURLFoldersProcessed holds those
   * already taken, so each URL is fetched at most once.
   */
  protected void _MultiAdd(final ArrayList<String>  aURLFolders, final ArrayList<String>  aURLFoldersProcessed, final ArrayList<ZXMultiBookInfo> aURLFiles, final String aDestFolder, final byte aSubDir)
  {
    ZXCancelableAsyncTask task = new ZXCancelableAsyncTask(ZXApp.Strings().Get(R.string.adding))
    {
      // Volatile because both the stop request and the download cancel callback set it while the
      // background loop reads it.
      private volatile boolean iCancelled;
      private String iCurrentUrl;
      {
        iCurrentUrl = null;
      }
      
      @Override
      protected void _DoInBackgroundE() throws Throwable
      {
        // Holds an error reported by the download callbacks, so it can be rethrown from the
        // background method after the download call returns.
        final ZXWrapper<Throwable> th = new ZXWrapper<Throwable>(null);
        // walk the folder tree, collecting sub-folders and books
        while( !iCancelled )
        {
          // Takes the last URL first, giving a depth-first order, and marks it as processed before
          // downloading so that a failed folder is not queued again.
          final int cnt = aURLFolders.size();
          if( cnt == 0 )
            break;
          iCurrentUrl = aURLFolders.get(cnt-1);
          aURLFolders.remove(cnt-1);
          aURLFoldersProcessed.add(iCurrentUrl);

          String filename = FilenameForURL(iCurrentUrl);
          ZXApp.Network().DownloadToFile(true, iCurrentUrl, filename, true, 1, iBuf8, new ZXINetwork.ZXDownloadListener()
          {
            ZXOPDSLevel lvl = new ZXOPDSLevel();
            @Override
            public void ProcessFileThreadedE(String aFilename) throws Exception
            {
              if( iCancelled )
                return;
              lvl.URL = iCurrentUrl;
              // Parses into a local level with a fresh, empty path list, so the shared iPath is
              // not handed to the handler during the walk.
              _ParseE(aFilename, new ZXOPDSHandler(lvl, new ArrayList<ZXOPDSLevel>()));
            }
            
            @Override
            public void OnSuccess(String aFilename)
            {
              if( iCancelled )
                return;
              for(ZXOPDSItemData folder : lvl.Folders)
              {
                // Sub-folder URLs are checked for duplicates against both lists.
                String url = folder.get(ZXOPDSItemData.URL_Sublevel);
                if( !aURLFoldersProcessed.contains(url) && !aURLFolders.contains(url) )
                  aURLFolders.add(url);
              }
              // Books from each parsed page join aURLFiles, which drops repeated URLs.
              _PrepareBookForMultiAdd(lvl.Books, aURLFiles, aSubDir);
            }
            
            @Override
            public void OnError(int aHttpCode, String aFilename, boolean aWhileProcessFile, Throwable aTh)
            {
              // Only the error is kept; it ends the walk when it is rethrown after the download
              // call.
              th.Val = aTh;
            }
            
            @Override
            public void OnCancel(String aFilename)
            {
              iCancelled = true;
            }
          });
          if( th.Val != null )
            throw th.Val;
        }
      }
      
      @Override
      protected void _OnPostExecute(Throwable aTh)
      {
        // After an error the books collected so far are still queued once the message is
        // dismissed, but a cancelled walk with no error queues nothing.
        if( aTh != null )
          ZXDialogHelper.Message("ZXReader", ZXUtils.PrepareExceptionForMessage(aTh), new DialogInterface.OnDismissListener()
          {
            @Override
            public void onDismiss(DialogInterface arg0)
            {
              _MultiAdd(aURLFiles, aDestFolder, aSubDir);
            }
          });
        else
        {
          if( !iCancelled )
            _MultiAdd(aURLFiles, aDestFolder, aSubDir);
        }
      }
      
      @Override
      protected void _NeedStop()
      {
        // Sets the flag for the loop and callbacks, and stops the download that is running, if
        // any.
        iCancelled = true;
        ZXApp.Network().Stop(iCurrentUrl);
      }
    };
    task.execute();
  }
  
  /**
   * Picks one link per book in the order FB2, EPUB, DOCX, TXT, HTML, and skips books that have
   * none of these links. aSubDir 1 puts the book in a subfolder named after its author, 2 one
   * named after its genre, and any other value none.
   */
  protected void _PrepareBookForMultiAdd(final ArrayList<ZXOPDSItemData> aBooks, final ArrayList<ZXMultiBookInfo> aURLFiles, final byte aSubDir)
  {
    for(final ZXOPDSItemData book : aBooks)
    {
      String url = book.get(ZXOPDSItemData.URL_FB2);
      if( url == null )
        url = book.get(ZXOPDSItemData.URL_EPUB);
      if( url == null )
        url = book.get(ZXOPDSItemData.URL_DOCX);
      if( url == null )
        url = book.get(ZXOPDSItemData.URL_TXT);
      if( url == null )
        url = book.get(ZXOPDSItemData.URL_HTML);
      if( url != null )
      {
        boolean exists = false;
        // Linear, case-insensitive scan for a repeated URL; entries already in the list come only
        // from this method, so their URL is never null.
        for(ZXMultiBookInfo bi1 : aURLFiles)
          if( bi1.URL.equalsIgnoreCase(url) )
          {
            exists = true;
            break;
          }
        if( !exists )
        {
          ZXMultiBookInfo bi = new ZXMultiBookInfo();
          bi.Name = book.get(ZXOPDSItemData.Title);
          bi.URL = url;
          if( aSubDir == 1 )
            bi.SubDir = book.get(ZXOPDSItemData.Author);
          if( aSubDir == 2 )
            bi.SubDir = book.get(ZXOPDSItemData.Genre);
          aURLFiles.add(bi);
        }
      }
    }
  }
  /**
   * Hands each book to the downloader and reports counts. A false result from AddE counts as
   * neither added nor an error, and only the last exception is shown. Example: 5 books with 3
   * true, 1 false and 1 throwing give "Added: 3" and "Errors: 1".
   */
  private void _MultiAdd(final ArrayList<ZXMultiBookInfo>  aURLFiles, final String aDestFolder, final byte aSubDir)
  {
    Throwable th = null;
    int errsCnt = 0;
    int okCnt = 0;
    for(ZXMultiBookInfo b : aURLFiles)
    {
      try
      {
        String folder = _Append(aDestFolder, b.SubDir);
        if( ZXApp.Downloader().AddE(b.Name, b.URL, folder, (byte) 0) )
          okCnt++;
      }
      catch (Throwable aTh)
      {
        th = aTh;
        errsCnt++;
      }
    }
    String msg = "Added: " + okCnt;
    if( th != null )
      msg += ("\r\nErrors: " + errsCnt + "\r\n" + ZXUtils.PrepareExceptionForMessage(th));
    ZXDialogHelper.Message(msg);
  }
  /**
   * Appends a sanitized subfolder name and a trailing slash. Example: aDir "/books/" and "A/B?"
   * give "/books/A_B_/"; a null or empty name returns aDir unchanged.
   */
  private String _Append(String aDir, String aAppend)
  {
    if( aAppend == null || aAppend.length() == 0 )
      return aDir;
    // replace characters not allowed in folder names
    final char[] wrong = { '\t', '|', '?', '<', '>', '*', '\\', ':', '/' };
    for (char ch : wrong)
      aAppend = aAppend.replace(ch, '_');
    return aDir + aAppend + "/";
  }
  private void _LoadChildren(ZXOPDSItemData  aFolder)
  {
    // The level name prefers URL_Sublevel_Title, which Up later matches against the same two
    // fields.
    String title = aFolder.get(ZXOPDSItemData.URL_Sublevel_Title) != null ? aFolder.get(ZXOPDSItemData.URL_Sublevel_Title) : aFolder.get(ZXOPDSItemData.Title);
    _LoadChildren(aFolder.get(ZXOPDSItemData.URL_Sublevel), title);
  }
  
  /**
   * Downloads and parses a feed into a new level, which is pushed onto the path only in OnSuccess.
   * A parse error still pushes the partly filled level, while a download error leaves the path
   * unchanged.
   */
  private void _LoadChildren(final String aUrl, final String aTitle)
  {
    String filename = FilenameForURL(aUrl);
    ZXApp.Network().DownloadToFile(true, aUrl, filename, true, 24, iBuf8, new ZXINetwork.ZXDownloadListener()
    {
      private ZXOPDSLevel iLvl;
      @Override
      public void ProcessFileThreadedE(String aFilename) throws Exception
      {
        iLvl = new ZXOPDSLevel();
        iLvl.Name = aTitle;
        iLvl.URL = aUrl;
        _ParseE(aFilename, iLvl);
      }
      
      @Override
      public void OnSuccess(String aFilename)
      {
        iPath.add(iLvl);
        // Selects the first row of the new level.
        _OnDataChanged(0);
        _StartCoversDownloading();
      }
      
      @Override
      public void OnError(int aHttpCode, String aFilename,  boolean aWhileProcessFile, Throwable aTh)
      {
        if( aWhileProcessFile )
          OnSuccess(aFilename);
      }
      
      @Override
      public void OnCancel(String aFilename)
      {
      }
    });
  }

  public void Search()
  {
    // Search uses level 1, the root of the open catalog, so at the top level it does nothing.
    if( iPath.size() == 1 )
      return;
    final ZXOPDSLevel lvl = iPath.get(1);
    if( lvl.URLSearch == null )
    {
      // With no search template but a description link, the description is fetched first; its
      // success handler calls Search again.
      if( lvl.URLSearchDescription != null )
        _LoadSearchDescription();
      return;
    }
    Context ctx = ZXApp.Context;
    // Only catalogs whose URL contains this word get the title/author choice. The radio buttons
    // exist only in that case, and the code that reads them checks the same flag.
    final boolean isFlibusta = lvl.URL.toLowerCase().contains("flibusta");
    final LinearLayout llMain = ZXViewUtils.CreateLinearLayout(ctx, false, true);
    final EditText et = new EditText(ctx);
    et.setText(iSearch);
    et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
    et.setMaxLines(5);
    ZXViewUtils.AddView(llMain, et, true, false, -1, Gravity.CENTER);
    final ZXViewIView llv = new ZXViewIView(llMain, null);
    final ZXWrapper<RadioButton> rbTitle = new ZXWrapper<RadioButton>(null);
    final ZXWrapper<RadioButton> rbAuthor = new ZXWrapper<RadioButton>(null);
    if( isFlibusta )
    {
      RadioGroup rg = new RadioGroup(ctx);
      rbTitle.Val = new RadioButton(ctx);
      rbTitle.Val.setText(R.string.title);
      ZXViewUtils.AddView(rg, rbTitle.Val, true, false, -1, Gravity.CENTER);
      rbAuthor.Val = new RadioButton(ctx);
      rbAuthor.Val.setText(R.string.author);
      ZXViewUtils.AddView(rg, rbAuthor.Val, true, false, -1, Gravity.CENTER);
      
      ZXViewUtils.AddView(llMain, rg, true, false, -1, Gravity.CENTER);
    }
    
    LinearLayout llHor = ZXViewUtils.CreateLinearLayout(ctx, false, false);
    Button btnFind = ZXViewUtils.CreateButton(ctx, R.string.find, new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
      String val = et.getText().toString().trim();
      iSearch = val;
      // Queries shorter than 2 characters after trimming are rejected.
      if( val.length() < 2 )
        ZXDialogHelper.Message(ZXApp.Strings().Get(R.string.find_too_small));
      else
      {
        llv.Close();
        // Keeps only the top list and the catalog root, so the result is pushed as level 2 and Up
        // returns to the catalog root.
        while( iPath.size() > 2 )
          iPath.remove(2);
        // Form-encodes the query, so for example spaces become '+', before it is put into the
        // OpenSearch {searchTerms} placeholder.
        val = URLEncoder.encode(val);
        try
        {
          String url = lvl.URLSearch.replace("{searchTerms}", val);
          if( isFlibusta )
          {
            if( rbAuthor.Val.isChecked() )
              url += "&searchType=authors";
            if( rbTitle.Val.isChecked() )
              url += "&searchType=books";
          }
          _LoadChildren(url, "Search");
        }
        catch (Throwable th)
        {
          ZXDialogHelper.Message(th);
          _OnDataChanged(0);
        }
      }
      }
    });
    ZXViewUtils.AddView(llHor, btnFind, true, false, 1, Gravity.CENTER);
    ZXViewUtils.AddView(llMain, llHor, true, false, -1, Gravity.CENTER);
    llMain.setMinimumWidth(ZXApp.System().PortraitScreenSize().Width - 40);
    ZXApp.InterfaceSettingsApplier().Apply(llMain);
    ZXApp.Show(llv, ZXApp.ShowView2_FullScreen);
  }
  private void _LoadSearchDescription()
  {
    // Parses into level 1, the catalog root that Search reads.
    final ZXOPDSLevel lvl = iPath.get(1);
    String filename = FilenameForURL(lvl.URLSearchDescription);
    ZXApp.Network().DownloadToFile(true, lvl.URLSearchDescription, filename, true , 150, iBuf8, new ZXINetwork.ZXDownloadListener()
    {
      @Override
      public void ProcessFileThreadedE(String aFilename) throws Exception
      {
        _ParseE(filename, new ZXOPDSSearchDescriptionHandler(lvl));
      }
      
      @Override
      public void OnSuccess(String aFilename)
      {
        // Search is called again only when the description set a template, which stops a loop of
        // repeated description fetches.
        if( lvl.URLSearch != null )
          Search();
      }
      
      @Override
      public void OnError(int aHttpCode, String aFilename, boolean aWhileProcessFile, Throwable aTh)
      {
      }
      
      @Override
      public void OnCancel(String aFilename)
      {
      }
    });
  }
  /**
   * Joins level names with "/" and shows "?" for a nameless level, for example
   * "OPDS:/Catalog/Search".
   */
  public String Path()
  {
    String ret = "";
    for(ZXOPDSLevel p : iPath)
    {
      if( ret.length() != 0 )
        ret += "/";
      ret += (p.Name == null ? "?" : p.Name);
    }
    return ret;
  }
  /**
   * Cache name is the decimal CRC32 of the URL in the download cache folder, so the same URL maps
   * to the same file, and a negative checksum gives a name starting with '-'.
   */
  public static String FilenameForURL(String  aURL)
  {
    int crc32 = ZXUtils.Crc32(aURL);
    return ZXApp.Config().DownloadCacheDir() + crc32;
  }
  private boolean _IsInfoPresent()
  {
    int cur = iPath.size() - 1;
    // Every level below the top shows the last-update info row.
    return cur > 0;
  }
  /**
   * Replaces the top level instead of pushing one. aForce turns off the cache flag passed to
   * DownloadToFile. aIsNext is null for a reload, true for the next page and false for the
   * previous page.
   */
  private void _LoadCurrentLevel(final String  aURL, final boolean  aForce, final Boolean aIsNext)
  {
    String filename = FilenameForURL(aURL);
    ZXApp.Network().DownloadToFile(true, aURL, filename, !aForce, 24, iBuf8, new ZXINetwork.ZXDownloadListener()
    {
      private ZXOPDSLevel iLvl;
      @Override
      public void ProcessFileThreadedE(String aFilename) throws Exception
      {
        int cur = iPath.size() - 1;
        ZXOPDSLevel lvl = iPath.get(cur);
        iLvl = new ZXOPDSLevel();
        iLvl.Name = lvl.Name;
        iLvl.URL = aURL;
        // The new level takes the old level's PrevUrls list itself, so the page history carries
        // over to the replacement.
        iLvl.PrevUrls = lvl.PrevUrls;
        _ParseE(aFilename, iLvl);
      }
      
      @Override
      public void OnSuccess(String aFilename)
      {
        int cur = iPath.size() - 1;
        if( aIsNext != null )
        {
          ZXOPDSLevel lvl = iPath.get(cur);
          // Next records the page being left; previous drops the last recorded URL. Example: page
          // 1, then next gives [p1], then previous gives [] again.
          if( aIsNext )
            iLvl.PrevUrls.add(lvl.URL);
          else
            iLvl.PrevUrls.remove(iLvl.PrevUrls.size() - 1);
        }
        // The level is swapped only on success, so a failed download keeps the page that is shown.
        iPath.set(cur, iLvl);
        _OnDataChanged(0);
        _StartCoversDownloading();
      }
      
      @Override
      public void OnError(int aHttpCode, String aFilename,  boolean aWhileProcessFile, Throwable aTh)
      {
        if( aWhileProcessFile )
          OnSuccess(aFilename);
      }
      
      @Override
      public void OnCancel(String aFilename)
      {
      }
    });
  }
  private void _StartCoversDownloading()
  {
      // Cover downloads get their own 10000-byte buffer rather than iBuf8.
      _DownloadCovers(0, new byte[10000]);
  }
  // downloads missing covers of the current level one by one, stopping when the level changes
  private void _DownloadCovers(int aFirstIndex, final byte[] aBuf8)
  {
    // Stops when the view is inactive, the list is empty, the network is down, or the setting
    // forbids it. Setting 0 disables covers, 2 allows them only on Wi-Fi, and any other value on
    // any connection.
    if( !iView.IsActive() )
      return;
    final int lvlCnt = iPath.size();
    if( lvlCnt == 0 )
      return;
    final ZXOPDSLevel lvl = iPath.get(lvlCnt-1);
    if( lvl.Books == null )
      return;
    final int cnt = lvl.Books.size();
    if( cnt == 0 )
      return;
    if( !ZXApp.Network().IsConnected() )
      return;
    byte cfgDownloadCovers = ZXApp.Config().DownloadCoversInOPDSList();
    if( cfgDownloadCovers == 0 )
      return;
    if( cfgDownloadCovers == 2 && !ZXApp.Network().IsWIFI() )
      return;
    // Starts at most one download and then breaks; the callbacks continue from the next index. The
    // loop also stops once the path length or the top level no longer matches the level it started
    // on.
    for(int i=aFirstIndex; i<cnt && lvlCnt == iPath.size() && lvl == iPath.get(lvlCnt - 1); i++)
    {
      ZXOPDSItemData d = lvl.Books.get(i);
      String url = d.get(ZXOPDSItemData.URL_Cover);
      if( url == null )
        continue;
      String filename = FilenameForURL(url);
      if( ZXFileUtils.IsFileExists(filename) )
        continue;
      final int iF = i;
      ZXApp.Network().DownloadToFile(false, false, url, filename, true, 150, aBuf8, new ZXINetwork.ZXDownloadListener()
      {
        @Override
        public void ProcessFileThreadedE(String aFilename) throws Exception
        {
        }
        
        @Override
        public void OnSuccess(String aFilename)
        {
          // A cover that finishes after the level changed ends the chain without redrawing.
          if( lvlCnt != iPath.size() || lvl != iPath.get(lvlCnt-1) )
            return;
          notifyDataSetChanged();
          _DownloadCovers(iF+1, aBuf8);
        }
        
        @Override
        public void OnError(int aHTTPCode, String aFilename, boolean aWhileProcessFile, Throwable aTh)
        {
          // A failed cover is skipped and the chain moves on; a cancelled one is handled like a
          // success.
          _DownloadCovers(iF+1, aBuf8);
        }
        
        @Override
        public void OnCancel(String aFilename)
        {
          OnSuccess(aFilename);
        }
      });
      break;
    }
  }
  private void _OnDataChanged(final int  aIndexToSelect)
  {
    // The top list cannot be in check mode, and checked items are cleared on every change because
    // they belong to the level that was shown.
    if( iPath.size() == 1 )
      iCheckable = false;
    iCheckedFolders.clear();
    iCheckedBooks.clear();
    notifyDataSetChanged();
    iView.UpdatePath();
    if( aIndexToSelect != -1 )
      iLV.post(new Runnable()
      {
        @Override
        public void run()
        {
          iLV.setSelection(aIndexToSelect);
        }
      });
  }
  private void _ParseE(final String  filename, final ZXOPDSLevel  aLvl) throws Exception
  {
    // Gives the handler the shared path, unlike the multi-add walk, which passes its own list.
    _ParseE(filename, new ZXOPDSHandler(aLvl, iPath));
  }
  private void _ParseE(final String  filename, final DefaultHandler aHandler) throws Exception
  {
    // Reads at most the buffer's size from the start of the file for encoding detection, then
    // reopens the file for the full parse.
    int length8 = ZXFileUtils.FileSizeE(filename);
    FileInputStream stm = new FileInputStream(filename);
    int readed;
    try
    {
      readed = ZXUtils.ReadE(stm, Math.min(length8, iBuf8.length), iBuf8);
    }
    finally
    {
      stm.close();
    }
    String first;
    int p;
    String charset = "";
    // look for the encoding in the XML declaration, otherwise detect it
    first = new String(iBuf8, 0, Math.min(readed, 100), "WINDOWS-1251").toLowerCase();
    p = first.indexOf(">");
    if( p != -1 )
    {
      first = first.substring(0, p);
      if( first.indexOf("utf-8") != -1 )
        charset = "UTF-8";
      else if( first.indexOf("utf-16") != -1 )
        charset = "UTF-16";
    }
    if( charset.length() == 0 )
      charset = ZXNDK.Instance.DetectCharset(iBuf8, readed);
    // The strict decoder makes bad bytes fail the parse, and any parse exception becomes a
    // ZXMessageException with the cause.
    CharsetDecoder decoder = Charset.forName(charset).newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
    FileInputStream stm1 = new FileInputStream(filename);
    Reader rdr = new InputStreamReader(stm1, decoder);
    try
    {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.newSAXParser().parse(new InputSource(rdr), aHandler);
    }
    catch (Exception ex)
    {
      throw new ZXMessageException(ZXApp.Strings().Get(R.string.wrong_opds_xml) + "\r\n(" + ex.getClass() + ": " + ex.getMessage() + ")");
    }
    finally
    {
      rdr.close();
    }
  }
  /**
   * Returns false and changes nothing at the top level. Otherwise it pops a level and selects the
   * folder it came from, matched by name against URL_Sublevel_Title or Title.
   */
  public boolean Up()
  {
    int toSel;
    boolean ret;
    int cur = iPath.size() - 1;
    if( cur == 0 )
      return false;
    ret = true;
    toSel = 0;
    String name = iPath.get(cur).Name;
    ZXOPDSLevel preLast = iPath.get(cur - 1);
    // select the folder we came from in the parent level
    for(int i=0; i<preLast.Folders.size(); i++)
    {
      ZXOPDSItemData fld = preLast.Folders.get(i);
      if( (name == null && fld.get(ZXOPDSItemData.URL_Sublevel_Title) == null && fld.get(ZXOPDSItemData.Title) == null)
        ||
          (name != null && (name.equals(fld.GetSafe(ZXOPDSItemData.URL_Sublevel_Title)) || name.equals(fld.GetSafe(ZXOPDSItemData.Title))))
        )
      {
        toSel = i;
        // Adds one for the info row when the parent is not the top level. Example: coming back to
        // folder 3 of level 1 selects row 4, while folder 3 of the top list selects row 3.
        if( cur - 1 > 0 )
          toSel++;
        break;
      }
    }
    iPath.remove(cur);
    _OnDataChanged(toSel);
    return ret;
  }
  public void Reload()
  {
    int cnt = iPath.size();
    if( cnt > 1 )
    {
      ZXOPDSLevel lvl = iPath.get(cnt - 1);
      // Forced reload, so the cache is bypassed; at the top level there is nothing to reload.
      _LoadCurrentLevel(lvl.URL, true, null);
    }
  }
  public void PrevPage()
  {
    int cur = iPath.size() - 1;
    ZXOPDSLevel lvl = iPath.get(cur);
    if( lvl.PrevURL() != null )
      _LoadCurrentLevel(lvl.PrevURL(), false, false);
  }
  public void NextPage()
  {
    int cur = iPath.size() - 1;
    ZXOPDSLevel lvl = iPath.get(cur);
    if( lvl.NextURL != null )
      _LoadCurrentLevel(lvl.NextURL, false, true);
  }
  public void Add()
  {
    // At the top level it adds a catalog; deeper down it queues the checked items.
    if( iPath.size() == 1 )
      AddOPDS();
    else
      AddChecked();
  }
  private void AddChecked()
  {
    // Does nothing when nothing is checked.
    if( iCheckedFolders.size() == 0 && iCheckedBooks.size() == 0 )
      return;
    ZXOpdsChooseFolderForDownloading.Show(new ZXOpdsDirectoryChooserListener()
    {
      @Override
      public boolean Choosed(String aDir, byte aSubDir)
      {
      // Checked folders enter the walk as URLs still to visit, while checked books are prepared
      // directly. The processed list starts empty for each run.
      ArrayList<String> folders = new ArrayList<String>(iCheckedFolders.size());
      for(ZXOPDSItemData folder : iCheckedFolders)
        folders.add(folder.get(ZXOPDSItemData.URL_Sublevel));
      ArrayList<ZXMultiBookInfo> books = new ArrayList<ZXMultiBookInfo>(iCheckedBooks.size());
      _PrepareBookForMultiAdd(iCheckedBooks, books, aSubDir);
      _MultiAdd(folders, new ArrayList<String>(), books, aDir, aSubDir);
      return true;
      }
    });
  }
  public void AddOPDS()
  {
    ZXOPDSParamsDlg.ShowForNew(new ZXOPDSParamsDlg.ZXOPDSParamsChanged()
    {
      @Override
      public void ChangedE(String aName, String aURL) throws Exception
      {
        if( _CheckExist(aName, aURL, null) )
          return;
        ZXIConfigProvider.ZXOPDSData d = new ZXIConfigProvider.ZXOPDSData();
        d.Name = aName;
        d.URL = aURL;
        // Writes the config, the parallel list and the top-level row in the same order, keeping
        // the index mapping used by the long-click editor.
        ZXApp.Config().AddOPDS(d);
        iOPDSList.add(d);
        ZXApp.Config().Save();
        
        ZXOPDSItemData item = new ZXOPDSItemData();
        item.put(ZXOPDSItemData.Title, aName);
        item.put(ZXOPDSItemData.URL_Sublevel, aURL);
        iPath.get(0).Folders.add(item);
        _OnDataChanged(-1);
      }
      
      @Override
      public void DeleteE() throws Exception
      {
      }
    });
  }
  /**
   * Compares against the stored catalogs and skips current, which is null for a new entry. A
   * case-sensitive match on name or URL shows a message and returns true.
   */
  protected boolean _CheckExist(String aName, String aURL, final ZXIConfigProvider.ZXOPDSData  current)
  {
    for (ZXIConfigProvider.ZXOPDSData old : ZXApp.Config().OPDSList())
    {
      if( old.Equals(current) )
        continue;
      if( old.Name.equals(aName) )
      {
        ZXDialogHelper.Message(ZXApp.Strings().Get(R.string.already_exists));
        return true;
      }
      if( old.URL.equals(aURL) )
      {
        ZXDialogHelper.Message(ZXApp.Strings().Get(R.string.already_exists));
        return true;
      }
    }
    return false;
  }
  public boolean HasPrevPage()
  {
    int cur = iPath.size() - 1;
    ZXOPDSLevel lvl = iPath.get(cur);
    return lvl.PrevUrls.size() != 0;
  }
  public boolean HasNextPage()
  {
    int cur = iPath.size() - 1;
    ZXOPDSLevel lvl = iPath.get(cur);
    return lvl.NextURL!=null;
  }

  /**
   * Check mode and the checked items of the current level. The lists hold item objects and are
   * cleared by ToggleCheckable and _OnDataChanged.
   */
  private boolean iCheckable;
  private ArrayList<ZXOPDSItemData> iCheckedFolders = new ArrayList<ZXOPDSItemData>();
  private ArrayList<ZXOPDSItemData> iCheckedBooks = new ArrayList<ZXOPDSItemData>();
  public void ToggleCheckable()
  {
    if( iPath.size() == 1 )
      return;
    iCheckable = !iCheckable;
    iCheckedFolders.clear();
    iCheckedBooks.clear();
    notifyDataSetChanged();
  }
  public boolean CanChecking()
  {
    return iPath.size() != 1;
  }
  public void CheckAll(boolean isChecked)
  {
    // Entering check mode clears earlier checks before every item of the current level is marked.
    if( !iCheckable )
      ToggleCheckable();
    int cur = iPath.size() - 1;
    ZXOPDSLevel lvl = iPath.get(cur);
    for(ZXOPDSItemData f : lvl.Folders)
      iFolderCheckChanged.Changed(isChecked, f);
    for(ZXOPDSItemData b : lvl.Books)
      iBookCheckChanged.Changed(isChecked, b);
    notifyDataSetChanged();
  }
  private ZXIOpdsItemCheckChanged iFolderCheckChanged = new ZXIOpdsItemCheckChanged()
  {
    @Override
    public void Changed(boolean aOn, ZXOPDSItemData aData)
    {
      // Adds only absent items, so the checked lists stay free of duplicates.
      if( aOn )
      {
        if( !iCheckedFolders.contains(aData) )
          iCheckedFolders.add(aData);
      }
      else
        iCheckedFolders.remove(aData);
      notifyDataSetChanged();
    }
  };
  private ZXIOpdsItemCheckChanged iBookCheckChanged = new ZXIOpdsItemCheckChanged()
  {
    @Override
    public void Changed(boolean aOn, ZXOPDSItemData aData)
    {
      if( aOn )
      {
        if( !iCheckedBooks.contains(aData) )
          iCheckedBooks.add(aData);
      }
      else
        iCheckedBooks.remove(aData);
      notifyDataSetChanged();
    }
  };

  private static byte[] iBuf8;
  private View.OnLongClickListener iItemLongClickListener;

  @Override
  public boolean onItemLongClick(AdapterView<?> aParent, View aView, int aPosition, long aId)
  {
    // List item events go to the same handlers that getView sets on the rows, so both paths behave
    // alike; true consumes the long press.
    iItemLongClickListener.onLongClick(aView);
    return true;
  }

  @Override
  public void onItemClick(AdapterView<?> aParent, View aView, int aPosition, long aId)
  {
    iItemClickListener.onClick(aView);
  }
}
