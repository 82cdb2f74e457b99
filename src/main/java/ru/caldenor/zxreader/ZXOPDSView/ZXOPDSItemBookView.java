/*
 * Builds or recycles the list row for one catalogue book. Down the left side it stacks a cover and
 * a download-state icon, then a column with title, author, genre and description, and a checkbox
 * on the right. CreateOrUse reuses the passed view when it is already this type and otherwise
 * builds the hierarchy once, then rebinds every field on each call. The checkbox listener reads
 * the row's current fields, so a recycled row reports for the book it now shows.
 */
package ru.caldenor.zxreader.ZXOPDSView;

import CaldeNor.ZXReader.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.caldenor.zxreader.CommonClasses.ZXTextViewExt;
import ru.caldenor.zxreader.ZXConsts;
import ru.caldenor.zxreader.ZXFileUtils;
import ru.caldenor.zxreader.ZXInterfaces.ZXIInterfaceConfigApplier;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXUtils;
import ru.caldenor.zxreader.ZXViewUtils;

public class ZXOPDSItemBookView
    extends ZXIInterfaceConfigApplier.ZXListItemBase {
  private ZXOPDSItemData iData;
  private CheckBox iCB;
  private TextView iAuthor;
  private TextView iGenre;
  private TextView iDescription;
  private ZXTextViewExt iName;
  private ImageView iCover;
  private ImageView iDownloadState;
  /**
   * Receives the new check state and this row's item, but only while the row is checkable.
   */
  private ZXIOpdsItemCheckChanged iCheckChanged;
  private boolean iCheckable;

  public static ZXOPDSItemBookView CreateOrUse(Context aCtx,
                                               View aView,
                                               ZXOPDSItemData book,
                                               boolean aCheckable,
                                               boolean aChecked,
                                               ZXIOpdsItemCheckChanged aCheckChanged) {
    ZXOPDSItemBookView ret;
    // A recycled row keeps its child views, and only the binding below is repeated.
    if ((aView != null) && (aView instanceof ZXOPDSItemBookView)) {
      ret = (ZXOPDSItemBookView) aView;
    } else {
      ret = new ZXOPDSItemBookView();
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      LinearLayout vertL = new LinearLayout(aCtx);
      vertL.setOrientation(LinearLayout.VERTICAL);

      ret.addView(vertL, params);

      ret.iCover = new ImageView(aCtx);
      LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ZXConsts.LibraryCoverSize.Width, ZXConsts.LibraryCoverSize.Height);
      params1.gravity = Gravity.CENTER_VERTICAL;
      params1.setMargins(0, 1, 3, 1);
      vertL.addView(ret.iCover, params1);

      ret.iDownloadState = new ImageView(aCtx);
      params1 = new LinearLayout.LayoutParams(ZXConsts.DownloadeStateIconSize.Width, ZXConsts.DownloadeStateIconSize.Height);
      params1.gravity = Gravity.CENTER_HORIZONTAL;
      params1.setMargins(0, 1, 3, 1);
      vertL.addView(ret.iDownloadState, params1);

      LinearLayout vertL1 = new LinearLayout(aCtx);
      vertL1.setOrientation(LinearLayout.VERTICAL);
      ret.iName = new ZXTextViewExt(aCtx);
      ret.iName.setMaxLines(3);
      ret.iName.FixBold();
      ZXViewUtils.AddView(vertL1, ret.iName, true, false, ViewGroup.LayoutParams.FILL_PARENT, 3);
      ret.iAuthor = ZXViewUtils.CreateTextView(aCtx, "");
      ret.iAuthor.setMaxLines(3);
      ZXViewUtils.AddView(vertL1, ret.iAuthor, true, false, ViewGroup.LayoutParams.FILL_PARENT, 3);
      ret.iGenre = ZXViewUtils.CreateTextView(aCtx, "");
      ret.iGenre.setMaxLines(3);
      ZXViewUtils.AddView(vertL1, ret.iGenre, true, false, ViewGroup.LayoutParams.FILL_PARENT, 3);
      ret.iDescription = ZXViewUtils.CreateTextView(aCtx, "");
      ret.iDescription.setMaxLines(4);
      ZXViewUtils.AddView(vertL1, ret.iDescription, true, false, ViewGroup.LayoutParams.FILL_PARENT, 3);
      ZXViewUtils.AddView(ret, vertL1, true, false, 1, 3);

      ret.iCB = new CheckBox(aCtx);
      final ZXOPDSItemBookView view = ret;
      ret.iCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          if (view.iCheckable) {
            view.iCheckChanged.Changed(isChecked, view.iData);
          }
        }
      });
      ZXViewUtils.AddView(ret, ret.iCB, false, false, ViewGroup.LayoutParams.FILL_PARENT, Gravity.TOP);
    }
    // Fields are set before setChecked, so if that call changes the state and fires the listener,
    // it reports the current book and flag.
    ret.iData = book;
    ret.iCheckable = aCheckable;
    ret.iCheckChanged = aCheckChanged;
    ret.iCB.setVisibility(aCheckable ? View.VISIBLE : View.GONE);
    ret.iCB.setChecked(aChecked);
    // cover
    Bitmap icon = null;
    // The cover is taken only from a file already on disk under the name FilenameForURL gives;
    // nothing is downloaded here.
    if (book.get(ZXOPDSItemData.URL_Cover) != null) {
      String filename = ZXOPDSAdapter.FilenameForURL(book.get(ZXOPDSItemData.URL_Cover));
      try {
        if (ZXFileUtils.IsFileExists(filename)) {
          icon = ZXApp.Images().GetByFilename(filename, ZXConsts.LibraryCoverSize);
        }
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
    // Falls back to a built-in image when there is no cover URL, no file, or loading failed.
    if (icon == null) {
      try {
        icon = ZXApp.Images().Get((short) 21, (byte) 2);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // Both a stored cover and the fallback are scaled to the library cover size.
    if (icon != null) {
      try {
        icon = ZXUtils.ScaleBitmapE(icon, ZXConsts.LibraryCoverSize.Width, ZXConsts.LibraryCoverSize.Height, true);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    ret.iCover.setImageBitmap(icon);
    ret.iCover.setAdjustViewBounds(true);
    // The download-state icon is computed from the readable format URLs only, in the order TXT,
    // FB2, EPUB, HTML, DOCX; cover and unsupported links are left out.
    ArrayList<String> urls = new ArrayList<String>();
    String url;
    url = book.get(ZXOPDSItemData.URL_TXT);
    if (url != null) {
      urls.add(url);
    }
    url = book.get(ZXOPDSItemData.URL_FB2);
    if (url != null) {
      urls.add(url);
    }
    url = book.get(ZXOPDSItemData.URL_EPUB);
    if (url != null) {
      urls.add(url);
    }
    url = book.get(ZXOPDSItemData.URL_HTML);
    if (url != null) {
      urls.add(url);
    }
    url = book.get(ZXOPDSItemData.URL_DOCX);
    if (url != null) {
      urls.add(url);
    }
    String[] urls1 = new String[urls.size()];
    urls.toArray(urls1);
    ret.iDownloadState.setImageBitmap(ZXApp.Downloader().GetStateBitmap(urls1));
    // The title and description are shown without a label, while the author and genre get a
    // localized label prefix.
    _SetData(book, -1, ZXOPDSItemData.Title, ret.iName);
    _SetData(book, R.string.author, ZXOPDSItemData.Author, ret.iAuthor);
    _SetData(book, R.string.genre, ZXOPDSItemData.Genre, ret.iGenre);
    _SetData(book, -1, ZXOPDSItemData.Description, ret.iDescription);
    return ret;
  }

  /**
   * Hides the view when the value is empty after collapsing repeated line breaks; a genre
   * "Fantasy;Poetry" is shown as the genre label, ": ", then "Fantasy;Poetry".
   */
  private static void _SetData(ZXOPDSItemData book, int aPrefixID, Byte aKey, TextView aTv) {
    String val = ZXUtils.RemoveMultiEOL(book.GetSafe(aKey));
    if (val.length() != 0) {
      if (aPrefixID != -1) {
        val = ZXApp.Strings().Get(aPrefixID) + ": " + val;
      }
      aTv.setText(val);
      aTv.setVisibility(View.VISIBLE);
    } else {
      aTv.setVisibility(View.GONE);
    }
  }

  /**
   * Rows are created only through CreateOrUse.
   */
  private ZXOPDSItemBookView() {
    super(false);
  }

  public ZXOPDSItemData Data() {
    return iData;
  }
}
