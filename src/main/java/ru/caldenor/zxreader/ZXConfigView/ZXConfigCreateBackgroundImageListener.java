/*
 * Base class for background-image choice callbacks. Subclasses supply the image and its filename
 * and handle preview, use toggling and file choice. UpdatePreview shows the image as a cover-sized
 * thumbnail on a button.
 */
package ru.caldenor.zxreader.ZXConfigView;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import ru.caldenor.zxreader.ZXConsts;
import ru.caldenor.zxreader.ZXUtils;

abstract class ZXConfigCreateBackgroundImageListener {
  abstract public Bitmap GetImage();
  abstract public String GetImageFilename();

  public void UpdatePreview(final ImageView aBtn) {
    Bitmap bmp = GetImage();
    if (bmp != null) {
      try {
        // If scaling throws, the unscaled bitmap is kept and shown instead.
        bmp = ZXUtils.ScaleBitmapE(bmp, ZXConsts.LibraryCoverSize.Width, ZXConsts.LibraryCoverSize.Height, true);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    if (bmp != null) aBtn.setImageBitmap(bmp);
    // With no image the button turns INVISIBLE, so it still takes its space in the layout.
    aBtn.setVisibility(bmp == null ? View.INVISIBLE : View.VISIBLE);
  }

  abstract public void ShowPreview();
  abstract public void UseChanged(boolean aUse);
  abstract public void ImgChoosed(String aFilename, final ImageView aBtn);
}
