/*
 * A list row that shows one file-tree entry as an icon plus a second layout holding the name and
 * byte size. Data() binds an entry and picks the icon. Image files (jpg, png, bmp) under 3000000
 * bytes get a thumbnail queued with the shared image loader. Other files get a format icon, and
 * directories or the null ".." entry get a folder or zip icon. A static set shared by every row
 * holds filenames whose thumbnail is still pending, so rebinding a row cancels its old request and
 * StopLoading cancels all of them.
 */
package ru.caldenor.zxreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;

import ru.caldenor.zxreader.CommonClasses.ZXLabel;
import ru.caldenor.zxreader.ZXCommon.ZXFileFormat;
import ru.caldenor.zxreader.ZXCommon.ZXSize;
import ru.caldenor.zxreader.ZXInterfaces.ZXIInterfaceConfigApplier;
import ru.caldenor.zxreader.ZXInterfaces.ZXIQueuedImageFileLoader;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

class ZXOpenSaveFileItemView extends ZXIInterfaceConfigApplier.ZXListItemBase
{
  /**
   * Entry currently shown; null stands for the parent ".." row. The listener and Data() both read
   * it to match load results and cancel old requests.
   */
  public ZXFoldersTreeItem File;
  private ImageView iIcon;
  private ZXLabel iName;
  private TextView iSize;
  /**
   * Shared by all rows. A name is added when a load is queued and removed when it loads, is
   * cancelled, or is returned at once by the loader.
   */
  private static HashSet<String> iLoading = new HashSet<String>();

  private ZXIQueuedImageFileLoader.ZXIQueuedImageLoaderListener iImgListener = new ZXIQueuedImageFileLoader.ZXIQueuedImageLoaderListener()
  {
    @Override
    public void Loaded(String aFilename, Bitmap aImg)
    {
      iLoading.remove(aFilename);
      // Rows are rebound to other entries, so a late result is applied only if this row still
      // shows that path (compared ignoring case). It is still dropped from the pending set either
      // way.
      if (File.AbsolutePath().equalsIgnoreCase(aFilename))
        _SetIcon(aImg, true);
    }
  };

  public ZXOpenSaveFileItemView(Context aContext, ZXFoldersTreeItem aFile)
  {
    super(false);
    File = aFile;
    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    llp.gravity = Gravity.CENTER_VERTICAL;
    llp.setMargins(0, 5, 3, 5);
    iIcon = new ImageView(aContext);
    addView(iIcon, llp);
    LinearLayout llRight = ZXViewUtils.CreateLinearLayout(aContext, false, true);
    LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    iName = new ZXLabel(aContext, false);
    llRight.addView(iName, pp);
    pp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    pp.gravity = Gravity.CENTER_VERTICAL;
    // The size label takes the spare height of the right-hand layout, centred vertically.
    pp.weight = 1;
    iSize = new TextView(aContext);
    llRight.addView(iSize, pp);
    pp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    pp.gravity = Gravity.CENTER_VERTICAL;
    // Weight 1 lets the name and size layout fill the width left over after the icon.
    pp.weight = 1;
    addView(llRight, pp);
    Data(aFile);
  }

  public void Data(ZXFoldersTreeItem aFile)
  {
    // Cancels the request for the previously bound file before switching, so its bitmap cannot
    // land on this row later.
    if (File != null)
    {
      String oldFilename = File.AbsolutePath();
      ZXApp.QueuedImageFileLoader().Del(oldFilename);
      iLoading.remove(oldFilename);
    }
    File = aFile;
    try
    {
      if (aFile != null && !aFile.IsDir)
      {
        // Clears the previous entry's image and restores the small icon size while the new icon is
        // chosen or loaded.
        _SetIcon(null, false);
        String ext = ZXFileUtils.FileExt(aFile.Name).toLowerCase();
        if (ext.equals("jpg") || ext.equals("png") || ext.equals("bmp"))
        {
          String fullName = aFile.AbsolutePath();
          // Only smaller images are decoded. For example, a 2500000-byte png is queued, while a
          // 3500000-byte one keeps an empty preview-sized slot.
          if (File.Size < 3000000)
            _AddImageLoader(fullName);
          else
            _SetIcon(null, true);
        }
        else
        {
          byte format = ZXFileFormat.GetType(ext);
          short img = ZXFileFormat.IconID(format);
          Bitmap bmp1 = ZXApp.Images().Get(img, (byte) 1);
          _SetIcon(bmp1, false);
        }
        iSize.setVisibility(View.VISIBLE);
        // Shows the raw byte count with no unit formatting.
        iSize.setText(aFile.Size + "");
      }
      else
      {
        byte format;
        // The zip icon goes to an entry flagged as a directory whose name has a zip extension; the
        // null ".." entry always gets the folder icon.
        if (aFile != null && ZXFileUtils.FileExt(aFile.Name).equalsIgnoreCase("zip"))
          format = ZXFileFormat.ZIP;
        else
          format = ZXFileFormat.FOLDER;
        short img = ZXFileFormat.IconID(format);
        Bitmap bmp = ZXApp.Images().Get(img, (byte) 1);
        _SetIcon(bmp, false);
        iSize.setVisibility(View.GONE);
      }
      iIcon.setAdjustViewBounds(true);
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
    iName.Text(aFile == null ? ".." : aFile.Name);
  }

  /**
   * Cancels every pending thumbnail request of every row and empties the shared set.
   */
  public static void StopLoading()
  {
    for (String filename : iLoading)
      ZXApp.QueuedImageFileLoader().Del(filename);
    iLoading.clear();
  }
  private void _AddImageLoader(String aFilename)
  {
    iLoading.add(aFilename);
    ZXSize sz = new ZXSize();
    sz.Width = ZXConsts.OpenSaveDlg_ImageWidth;
    sz.Height = ZXConsts.OpenSaveDlg_ImageHeight;
    // A non-null return is a bitmap available now; it is shown at once instead of waiting for the
    // listener.
    Bitmap b = ZXApp.QueuedImageFileLoader().Add(aFilename, sz, iImgListener);
    if (b != null)
    {
      iLoading.remove(aFilename);
      _SetIcon(b, true);
    }
  }

  /**
   * Resizes the icon slot only when it changes, to preview size for thumbnails or icon size
   * otherwise. A null icon falls to the last branch and clears the image.
   */
  private void _SetIcon(Object aIcon, boolean aImgPreview)
  {
    ViewGroup.LayoutParams prms = iIcon.getLayoutParams();
    int w = aImgPreview ? ZXConsts.OpenSaveDlg_ImageWidth : ZXConsts.IconSize.Width;
    int h = aImgPreview ? ZXConsts.OpenSaveDlg_ImageHeight : ZXConsts.IconSize.Height;
    if (prms.width != w || prms.height != h)
    {
      prms.width = w;
      prms.height = h;
      iIcon.setLayoutParams(prms);
    }
    if (aIcon instanceof BitmapDrawable)
      iIcon.setImageDrawable((Drawable)aIcon);
    else
      if (aIcon instanceof Bitmap)
        iIcon.setImageBitmap((Bitmap)aIcon);
      else
        iIcon.setImageBitmap((Bitmap)aIcon);
  }

}
