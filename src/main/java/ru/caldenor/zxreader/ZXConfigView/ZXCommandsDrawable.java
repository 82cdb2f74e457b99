/*
 * Draws a grid of command icons with one row per action and one icon per mode in that row. The
 * constructor loads every bitmap up front from the data's Cmds(action) arrays through
 * ZXApp.Images(). draw only copies those cached bitmaps onto the canvas, using size entry 3 of the
 * image provider with a 3 px gap between icons. The minimum and intrinsic sizes use the same row
 * count, longest-row length and gap, so the reported size matches what draw paints.
 */
package ru.caldenor.zxreader.ZXConfigView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXInterfaces.ZXIImageProvider;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

public class ZXCommandsDrawable extends Drawable {
  public static final int BetweenIcon = 3; //px
  
  
  /**
   * Rows are indexed by action and columns by mode; the outer length of 3 sets the number of rows
   * for the constructor, draw and getMinimumHeight.
   */
  private Bitmap[][] iCmds = new Bitmap[3][];
      

  @Override
  public void draw(Canvas aCanvas) {
    Paint p = new Paint();
    
    int w  = ZXIImageProvider.ZXImageUsingType.Sizes[3].Width;
    int h = ZXIImageProvider.ZXImageUsingType.Sizes[3].Height;
    int x = 0, y = 0;
    for (int ig=0; ig<iCmds.length; ig++) {
      Bitmap[] bmps = iCmds[ig];
      for (int ic=0; ic<bmps.length; ic++) {
        Bitmap bmp = bmps[ic];
        if (bmp != null) {
          aCanvas.drawBitmap(bmp, 
              new Rect(0, 0, w, h),
              new Rect(x, y, x+w, y+h), 
              p);
        }
        // x advances even when a bitmap is null, so each icon keeps its column slot and the
        // columns stay aligned across rows.
        x += w + BetweenIcon;
      }
      y += h + BetweenIcon;
      x = 0;
    }
  }

  @Override
  public int getOpacity() {
    return 0;
  }

  @Override
  public void setAlpha(int alpha) {
    
  }

  @Override
  public void setColorFilter(ColorFilter cf) {
    
  }

  @Override
  public int getMinimumHeight() {
    int cnt = iCmds.length;
    // Every row counts toward the height whether or not it has icons; for example, three rows give
    // 3*h plus 2*3 px of gaps.
    return ZXIImageProvider.ZXImageUsingType.Sizes[3].Height*cnt + (cnt-1)*BetweenIcon;
  }

  @Override
  public int getMinimumWidth() {
    int maxCnt = 0;
    for (int ig=0; ig<iCmds.length; ig++) {
      Bitmap[] bmps = iCmds[ig];
      if (bmps.length > maxCnt) maxCnt = bmps.length;
    }
    // The width follows the longest row; for example, rows of 2, 4 and 3 icons give 4*w plus 3*3
    // px of gaps.
    return ZXIImageProvider.ZXImageUsingType.Sizes[3].Width*maxCnt + (maxCnt-1)*BetweenIcon;
  }

  @Override
  public int getIntrinsicHeight() {
    return getMinimumHeight();
  }

  @Override
  public int getIntrinsicWidth() {
    return getMinimumWidth();
  }

  @SuppressWarnings("cast")
  public ZXCommandsDrawable(Context aCtx, ZXIConfigProvider.ZXBookReadingOnZoneActionData aData) throws Throwable {
    // The byte counters are widened back to int for indexing; action selects the row and also the
    // argument to Cmds.
    for (byte action=0; action<(byte)iCmds.length; action++) {
      byte[] cmds = aData.Cmds(action);
      int cntCmd = cmds.length;
      iCmds[action] = new Bitmap[cntCmd];
      for (byte mode=0; mode<(byte)cntCmd; mode++) {
        // mode is both the column index and the mode passed to CmdImage, and size type 3 matches
        // the source rectangle used in draw.
        iCmds[action][mode] = ZXApp.Images().Get(ZXIConfigProvider.ZXBookReadingCommand.CmdImage(mode, cmds[mode]), (byte)3);  
      }

    }
  }

}
