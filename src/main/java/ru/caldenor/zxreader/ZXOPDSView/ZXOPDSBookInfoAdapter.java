/*
 * Backs the OPDS book-info list. Row 0 offers one download button per available format, row 1
 * shows the book's metadata, and row 2 appears only once a cover has loaded. The first getView
 * call starts the cover download, and success stores the bitmap and notifies, raising the row
 * count from 2 to 3. A listener registered with the app downloader refreshes the rows when tasks
 * change, so the button state icons stay current; Dismissed unregisters it. Tapping a format
 * either offers actions for an existing task on that URL or asks for a folder and queues a new
 * download.
 */
package ru.caldenor.zxreader.ZXOPDSView;

import CaldeNor.ZXReader.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import ru.caldenor.zxreader.CommonClasses.ZXTextViewExt;
import ru.caldenor.zxreader.CommonClasses.ZXViewIView;
import ru.caldenor.zxreader.ZXDialogsHelper.ZXDialogHelper;
import ru.caldenor.zxreader.ZXInterfaces.ZXIDownloader;
import ru.caldenor.zxreader.ZXInterfaces.ZXIDownloaderDB;
import ru.caldenor.zxreader.ZXInterfaces.ZXIInterfaceConfigApplier;
import ru.caldenor.zxreader.ZXInterfaces.ZXINetwork;
import ru.caldenor.zxreader.ZXInterfaces.ZXIOPDSView;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXUtils;
import ru.caldenor.zxreader.ZXViewUtils;

public class ZXOPDSBookInfoAdapter extends BaseAdapter
{
  /**
   * Cover URLs that answered HTTP 404. The set is shared by all instances, and entries are only
   * ever added, so no later adapter requests such a cover again.
   */
  private static Set<String> i404 = new HashSet<String>();

  private ZXOPDSBookInfoDlg iDlg;
  private ZXOPDSItemData iBook;
  private ZXIOPDSView.ZXIOPDSViewListener iListener;
  /**
   * True until the first getView starts the cover download. It is false from the start when the
   * book has no cover URL or that URL is already in i404.
   */
  private boolean iNeedDownloadCover;
  private Bitmap iCover;
  /**
   * Caller-supplied buffer handed to the network download call.
   */
  private byte[] iBuf8;
  
  /**
   * Cached view for row 1, together with the four text views below. It is rebuilt whenever the
   * list does not pass it back as the convert view.
   */
  private ZXIInterfaceConfigApplier.ZXListItemBase iLLMeta;
  private TextView iTVTitle;
  private TextView iTVAuthor;
  private TextView iTVGenre;
  private TextView iTVDescription;
  private ZXIDownloader.ZXIDownloaderListener iDownloaderListener;
  
  
  public ZXOPDSBookInfoAdapter(ListView aLV, ZXOPDSBookInfoDlg aBookInfoDlg, ZXOPDSItemData aBook, byte[] aBuf8, ZXIOPDSView.ZXIOPDSViewListener aListener)
  {
    iBook = aBook;
    iBuf8 = aBuf8;
    iDlg = aBookInfoDlg;
    iListener = aListener;
    String url = iBook.get(ZXOPDSItemData.URL_Cover);
    iNeedDownloadCover = url != null;
    if(iNeedDownloadCover && i404.contains(url))
      iNeedDownloadCover = false;
    
    // Any change in the downloader's tasks re-renders the rows, so the buttons in row 0 pick up
    // new state icons.
    iDownloaderListener = new ZXIDownloader.ZXIDownloaderListener()
    {
      @Override
      public void TasksChanged()
      {
        notifyDataSetChanged();
      }
    };
    ZXApp.Downloader().AddListener(iDownloaderListener);
  }
  
  /**
   * Undoes the AddListener registration made in the constructor; the dialog calls this when it
   * closes.
   */
  public void Dismissed()
  {
    ZXApp.Downloader().DelListener(iDownloaderListener);
  }


  /**
   * Rows are 0 for downloads, 1 for metadata and 2 for the cover. The cover row exists only after
   * iCover is set.
   */
  @Override
  public int getCount()
  {
    return iCover == null ? 2 : 3;
  }

  @Override
  public Object getItem(int aPosition)
  {
    return new Integer(aPosition);
  }

  @Override
  public long getItemId(int aPosition)
  {
    return aPosition;
  }

  /**
   * Row 0 is built afresh on every call and ignores the convert view, row 1 reuses iLLMeta, and
   * row 2 wraps the cover. The returned view passes through the interface settings applier first.
   */
  @Override
  public View getView(int aPosition, View aConvertView, ViewGroup aParent)
  {
    Context ctx = ZXApp.Context;
    
    // Starts the cover download lazily on the first row request. _DownloadCover clears the flag,
    // so later calls skip this.
    if(iNeedDownloadCover)
      _DownloadCover();
    
    ZXIInterfaceConfigApplier.ZXListItemBase ret = null;
    
    final String bookName = iBook.get(ZXOPDSItemData.Title);
    
    if(aPosition == 0)
    {
      ret = new ZXIInterfaceConfigApplier.ZXListItemBase(true);

      LinearLayout llHor = ZXViewUtils.CreateLinearLayout(ctx, false, false);
      if(iBook.get(ZXOPDSItemData.URL_TXT) != null)
      {
        // The listener reads the format URL again at click time and names the task after the book
        // title captured above.
        Button btn = ZXViewUtils.CreateButton(ctx, "txt", new OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            _DownloadBook(bookName, iBook.get(ZXOPDSItemData.URL_TXT));
          }
        });
        ZXViewUtils.AddView(llHor, btn, false, false, 1, Gravity.CENTER);
        // The bottom icon reflects the downloader's state for this URL.
        _SetBtnImage(btn, iBook.get(ZXOPDSItemData.URL_TXT));
      }
      if(iBook.get(ZXOPDSItemData.URL_FB2) != null)
      {
        Button btn = ZXViewUtils.CreateButton(ctx, "fb2", new OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            _DownloadBook(bookName, iBook.get(ZXOPDSItemData.URL_FB2));
          }
        });
        ZXViewUtils.AddView(llHor, btn, false, false, 1, Gravity.CENTER);
        _SetBtnImage(btn, iBook.get(ZXOPDSItemData.URL_FB2));
      }
      if(iBook.get(ZXOPDSItemData.URL_EPUB) != null)
      {
        Button btn = ZXViewUtils.CreateButton(ctx, "epub", new OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            _DownloadBook(bookName, iBook.get(ZXOPDSItemData.URL_EPUB));
          }
        });
        ZXViewUtils.AddView(llHor, btn, false, false, 1, Gravity.CENTER);
        _SetBtnImage(btn, iBook.get(ZXOPDSItemData.URL_EPUB));
      }
      if(iBook.get(ZXOPDSItemData.URL_DOCX) != null)
      {
        Button btn = ZXViewUtils.CreateButton(ctx, "docx", new OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            _DownloadBook(bookName, iBook.get(ZXOPDSItemData.URL_DOCX));
          }
        });
        ZXViewUtils.AddView(llHor, btn, false, false, 1, Gravity.CENTER);
        _SetBtnImage(btn, iBook.get(ZXOPDSItemData.URL_DOCX));
      }
      if(iBook.get(ZXOPDSItemData.URL_HTML) != null)
      {
        Button btn = ZXViewUtils.CreateButton(ctx, "html", new OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            _DownloadBook(bookName, iBook.get(ZXOPDSItemData.URL_HTML));
          }
        });
        ZXViewUtils.AddView(llHor, btn, false, false, 1, Gravity.CENTER);
        _SetBtnImage(btn, iBook.get(ZXOPDSItemData.URL_HTML));
      }
      // When the book lists none of the five formats, a message takes the place of the buttons.
      if(llHor.getChildCount() == 0)
      {
        ZXTextViewExt noFiles = ZXViewUtils.CreateTextView(ZXApp.Context, R.string.no_files_to_download);
        ZXViewUtils.AddView(llHor, noFiles, true, false, LayoutParams.FILL_PARENT, Gravity.CENTER);
      }
      
      ZXViewUtils.AddView(ret, llHor, true, false, 1, Gravity.CENTER);
    }
    else
      if(aPosition == 1)
      {
        // The list may pass null or some other recycled view. The existing text views are reused
        // only when it hands back this exact cached row.
        if(iLLMeta == null || aConvertView != iLLMeta)
        {
          iLLMeta = new ZXIInterfaceConfigApplier.ZXListItemBase(true);

          iTVTitle = ZXViewUtils.CreateTextView(ctx, "");
          iTVTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
          ZXViewUtils.AddView(iLLMeta, iTVTitle, true, false, LayoutParams.FILL_PARENT, Gravity.CENTER);
          iTVAuthor = ZXViewUtils.CreateTextView(ctx, "");
          ZXViewUtils.AddView(iLLMeta, iTVAuthor, true, false, LayoutParams.FILL_PARENT, Gravity.CENTER);
          iTVGenre = ZXViewUtils.CreateTextView(ctx, "");
          ZXViewUtils.AddView(iLLMeta, iTVGenre, true, false, LayoutParams.FILL_PARENT, Gravity.CENTER);
          iTVDescription = ZXViewUtils.CreateTextView(ctx, "");
          ZXViewUtils.AddView(iLLMeta, iTVDescription, true, false, LayoutParams.FILL_PARENT, Gravity.CENTER);        
        }

        // Each absent field is hidden with GONE, so missing metadata leaves no blank line. Title,
        // author and genre get a localized label prefix; a title Foo shows as the title label
        // followed by ": Foo".
        if(iBook.get(ZXOPDSItemData.Title) != null)
        {
          iTVTitle.setText(ZXApp.Strings().Get(R.string.title) + ": " + iBook.get(ZXOPDSItemData.Title));
          iTVTitle.setVisibility(View.VISIBLE);
        }
        else
          iTVTitle.setVisibility(View.GONE);

        if(iBook.get(ZXOPDSItemData.Author) != null)
        {
          iTVAuthor.setText(ZXApp.Strings().Get(R.string.author) + ": " + iBook.get(ZXOPDSItemData.Author));
          iTVAuthor.setVisibility(View.VISIBLE);
        }
        else
          iTVAuthor.setVisibility(View.GONE);

        if(iBook.get(ZXOPDSItemData.Genre) != null)
        {
          iTVGenre.setText(ZXApp.Strings().Get(R.string.genre) + ": " + iBook.get(ZXOPDSItemData.Genre));
          iTVGenre.setVisibility(View.VISIBLE);
        }
        else
          iTVGenre.setVisibility(View.GONE);

        // The description is shown as is, with no label.
        if(iBook.get(ZXOPDSItemData.Description) != null)
        {
          iTVDescription.setText(iBook.get(ZXOPDSItemData.Description));
          iTVDescription.setVisibility(View.VISIBLE);
        }
        else
          iTVDescription.setVisibility(View.GONE);
        
        ret = iLLMeta;
      }
      else
        if(iCover != null)
        {
          ret = new ZXIInterfaceConfigApplier.ZXListItemBase(true);
          ImageView iv = new ImageView(ctx);
          iv.setImageBitmap(iCover);
          iv.setAdjustViewBounds(true);
          ZXViewUtils.AddView(ret, iv, false, false, LayoutParams.FILL_PARENT, Gravity.CENTER);
        }

    ZXApp.InterfaceSettingsApplier().Apply(ret);
    
    return ret; 
  }
  
  
  /**
   * Sets the button's bottom drawable. With a null URL, or when scaling returns no bitmap, the
   * bottom drawable is cleared.
   */
  private void _SetBtnImage(Button aBtn, String aURL)
  {
    BitmapDrawable bmpDr = null;
    
    if(aURL != null)
    {
      Bitmap bmp = ZXApp.Downloader().GetStateBitmap(new String[]{aURL});
      // The target is a quarter of the screen DPI on each side; 320 DPI gives an 80 by 80 pixel
      // icon.
      bmp = ZXUtils.ScaleBitmap(bmp, ZXApp.System().DPI()/4, ZXApp.System().DPI()/4, true);
      if(bmp != null)
        bmpDr = new BitmapDrawable(bmp);
    }
    aBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, bmpDr);
  }


  /**
   * Entry point for a format button. An existing downloader task for the URL is reported through
   * _AskBookDownloading instead of queuing another one; otherwise the user picks a folder and a
   * new task is added. Any exception is shown in a message dialog.
   */
  protected void _DownloadBook(String aName, String aUrl)
  {
    try
    {
      ArrayList<ZXIDownloaderDB.ZXDownloaderTaskData> tds = ZXApp.Downloader().GetTasksE(new String[]{aUrl});
      // Only the first matching task is considered.
      ZXIDownloaderDB.ZXDownloaderTaskData td = tds.size() == 0 ? null : tds.get(0);
      if(td != null)
      {
        _AskBookDownloading(td);
        return;
      }
      
      ZXOpdsChooseFolderForDownloading.Show(new ZXOpdsDirectoryChooserListener()
      {
        // Always returns true. It refreshes the rows even when adding the task failed, so the
        // buttons show the downloader's current state.
        @Override
        public boolean Choosed(String aDir, byte aSubDir)
        {
          try
          {
            // 1 - subfolder by author, 2 - subfolder by genre
            if(aSubDir == 1)
              aDir = _Append(aDir, iBook.GetSafe(ZXOPDSItemData.Author));
            else
              if(aSubDir == 2)
                aDir = _Append(aDir, iBook.GetSafe(ZXOPDSItemData.Genre));
            
            ZXApp.Downloader().AddE(aName, aUrl, aDir, (byte)0);
          }
          catch(Throwable th)
          {
            ZXDialogHelper.Message(th);
          }
          notifyDataSetChanged();
          return true;
        }
        
        // Appends a sanitized subfolder name: characters listed below become '_' and a trailing
        // '/' is added. For example, author "A/B: C" yields aDir followed by "A_B_ C/". A null or
        // empty value leaves aDir unchanged, so the file goes straight into the chosen folder.
        private String _Append(String aDir, String aAppend)
        {
          if(aAppend == null || aAppend.length() == 0) 
            return aDir;
          char[] wrong = {'\t', '|', '?', '<', '>', '*', '\\', ':', '/'};
          for(char ch: wrong)
            aAppend = aAppend.replace(ch, '_');
          return aDir + aAppend + "/";          
        }
      });
    }
    catch(Throwable th)
    {
      ZXDialogHelper.Message(th);
    }
  }


  /**
   * Dialog for a URL that already has a task. A finished task also offers to open the book at
   * td.Dest, and every state offers the downloader screen and cancel. Each button closes the
   * dialog before acting.
   */
  private void _AskBookDownloading(final ZXIDownloaderDB.ZXDownloaderTaskData td)
  {
    // state 3 - download finished
    final boolean isFinished = td.State == 3;
    // The message depends on whether the task is finished.
    int i = isFinished ? R.string.book_downloaded : R.string.book_downloading;
    LinearLayout dlgMenu = new LinearLayout(ZXApp.Context);
    dlgMenu.setOrientation(LinearLayout.VERTICAL);
    ZXViewIView vv = new ZXViewIView(dlgMenu, null);
    
    LinearLayout ll = ZXViewUtils.CreateLinearLayout(ZXApp.Context, false, true);
    ZXViewUtils.AddView(dlgMenu, ll, true, true, LayoutParams.FILL_PARENT, Gravity.CENTER);
    TextView tv = new TextView(ZXApp.Context);
    tv.setText(ZXApp.Strings().Get(i) + " ");
    ZXViewUtils.AddView(ll, tv, true, false, LayoutParams.FILL_PARENT, Gravity.CENTER);
    tv.setPadding(20, 20, 20, 20);
    if(isFinished)
    {
      Button btnOpenBook = new Button(ZXApp.Context);
      btnOpenBook.setText(R.string.open_book);
      btnOpenBook.setOnClickListener(new OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          try
          {
            vv.Close();
            iListener.BookActivatedE(td.Dest);
          }
          catch(Exception e)
          {
            ZXDialogHelper.Message(e);
          }
        }
      });
      ZXViewUtils.AddView(ll, btnOpenBook, true, false, LayoutParams.FILL_PARENT, Gravity.CENTER);
    }
    Button btnOpenDownloader = new Button(ZXApp.Context);
    btnOpenDownloader.setText(R.string.downloader);
    btnOpenDownloader.setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        vv.Close();
        iListener.ShowDownloader();
      }
    });
    ZXViewUtils.AddView(ll, btnOpenDownloader, true, false, LayoutParams.FILL_PARENT, Gravity.CENTER);
    
    Button btnCancel = new Button(ZXApp.Context);
    btnCancel.setText(R.string.cancel);
    btnCancel.setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        vv.Close();
      }
    });
    ZXViewUtils.AddView(ll, btnCancel, true, false, LayoutParams.FILL_PARENT, Gravity.CENTER);
    ZXApp.InterfaceSettingsApplier().Apply(ll);
    
    // The dialog is sized to its content.
    ZXApp.Show(vv, ZXApp.ShowView2_ByContent);
  }


  /**
   * Downloads the cover to a file named after its URL, decodes it in the processing callback, and
   * publishes the bitmap on success.
   */
  private void _DownloadCover()
  {
    // Cleared before anything else, so repeated getView calls during the download start no second
    // request.
    iNeedDownloadCover = false;
    
    final String coverUrl = iBook.get(ZXOPDSItemData.URL_Cover);
    
    if(coverUrl != null)
    {
      String filename = ZXOPDSAdapter.FilenameForURL(coverUrl);
      ZXApp.Network().DownloadToFile(false, false, iBook.get(ZXOPDSItemData.URL_Cover), filename, true, 150, iBuf8, new ZXINetwork.ZXDownloadListener()
      {
        private Bitmap cover;
        
        @Override
        public void ProcessFileThreadedE(String aFilename) throws Exception
        {
          // Decoding is bounded by the portrait screen height. The bitmap stays in a field until
          // OnSuccess publishes it.
          final int maxWidth = ZXApp.System().PortraitScreenSize().Height;
          cover = ZXUtils.LoadImageE(aFilename, maxWidth);
        }
  
        @Override
        public void OnSuccess(String aFilename)
        {
          // Setting iCover raises getCount to 3, so the notification adds the cover row.
          iCover = cover;
          notifyDataSetChanged();
        }
  
        @Override
        public void OnError(int aHTTPCode, String aFilename, boolean aWhileProcessFile, Throwable aTh)
        {
          // Only a 404 is remembered; after other errors a later adapter may try the URL again.
          if(aHTTPCode == 404)
            i404.add(coverUrl);
        }
  
        @Override
        public void OnCancel(String aFilename)
        {
          // Cancel publishes whatever was decoded. That is null if processing never ran, which
          // leaves the count at 2.
          OnSuccess(aFilename);
        }
      });
    }
  }
}
