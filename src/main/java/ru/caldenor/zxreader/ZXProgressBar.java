/*
 * A TextView whose background drawable paints a rounded progress bar and centred text. The
 * drawable reads the bar's progress, range, text and style fields on every draw, so each setter
 * only stores a value and invalidates. The filled and empty parts are drawn under separate clips
 * with swapped colours, so the text switches colour exactly at the fill edge.
 */
package ru.caldenor.zxreader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.TextView;

import ru.caldenor.zxreader.ZXReader2.ZXApp;

public class ZXProgressBar extends TextView {
  /**
   * Progress in the same units as iMin and iMax; draw maps it to a width.
   */
  private int iProgress = 40;
  private int iMin = 0;
  private int iMax = 100;
  /**
   * Text painted by the drawable; setText(String) stores it here instead of handing it to
   * TextView.
   */
  private String iText = "";
  private int iTypefaceStyle = Typeface.NORMAL;
  private ZXProgressBar iMe;

  public ZXProgressBar(Context context, int aMin, int aMax) {
    super(context);
    iMin = aMin;
    iMax = aMax;
    iMe = this;
    setGravity(Gravity.CENTER);
    setBackgroundDrawable(new ZXProgressBarDrawable(context));
  }

  public void setProgressAndText(int aVal, String aText) {
    setText(aText);
    iProgress = aVal;
    invalidate();
  }

  public void setText(String aText) {
    iText = aText;
    invalidate();
  }

  public void setProgress(int aVal) {
    iProgress = aVal;
    invalidate();
  }

  @Override
  public void setTypeface(Typeface typeface, int style) {
    // Remembers the requested style so draw can fake bold or italic when the typeface lacks them.
    iTypefaceStyle = style;
    super.setTypeface(typeface, style);
  }

  class ZXProgressBarDrawable extends Drawable {
    public ZXProgressBarDrawable(Context context) {
      super();
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public void draw(Canvas canvas) {
      Rect rc = canvas.getClipBounds();
      Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
      p.setTextSize(iMe.getTextSize());
      Typeface tf = getTypeface();
      p.setTypeface(tf);
      final boolean needBold = (iTypefaceStyle == Typeface.BOLD || iTypefaceStyle == Typeface.BOLD_ITALIC);
      final boolean needIta = (iTypefaceStyle == Typeface.ITALIC || iTypefaceStyle == Typeface.BOLD_ITALIC);
      p.setFakeBoldText(needBold && !tf.isBold());
      p.setTextSkewX((needIta && !tf.isItalic()) ? -0.25f : 0);
      //*** calculate text coords & size
      Paint.FontMetrics metrics = p.getFontMetrics();
      // Centres the text vertically: with height 40, top -20 and descent 5, fontHeight is 25 and
      // textY is (40-25)/2+20 = 27.
      int aboveBaseline = (int)(Math.ceil(-metrics.top));
      int fontHeight = aboveBaseline + (int)(Math.ceil(metrics.descent));
      int textY = (rc.height() - fontHeight) / 2 + aboveBaseline;
      String str = iText;
      int textWidth = (int)(Math.ceil(p.measureText(str)));
      int textX = (rc.width() - textWidth) / 2;
      //***
      float filledPart = ((float)iProgress - iMin) / (float)(iMax - iMin);
      int filledWidth = (int)(rc.width() * filledPart);
      //***Draw border
      Paint.Style style = p.getStyle();
      // Border in the text colour; the stroke style is then restored for the fills.
      p.setStyle(Paint.Style.STROKE);
      p.setColor(ZXApp.Config().InterfaceTextColor());
      canvas.drawRoundRect(new RectF(rc), 10, 10, p);
      p.setStyle(style);
      //***Draw filled area
      canvas.save();
      // The filled part is painted in the text colour, with the text in the background colour on
      // top.
      canvas.clipRect(new Rect(0, 0, filledWidth, rc.height()));
      p.setColor(ZXApp.Config().InterfaceTextColor());
      canvas.drawRoundRect(new RectF(rc), 10, 10, p);
      p.setColor(ZXApp.Config().InterfaceBackgroundColor());
      canvas.drawText(str, textX, textY, p);
      canvas.restore();
      //***Draw non-filled area
      canvas.save();
      // The rest is painted in the background colour, inset 2 pixels so the border stays visible,
      // with the text in the text colour.
      canvas.clipRect(new Rect(filledWidth, 0, rc.width(), rc.height()));
      p.setColor(ZXApp.Config().InterfaceBackgroundColor());
      canvas.drawRoundRect(new RectF(2, 2, rc.width() - 2, rc.height() - 2), 10, 10, p);
      p.setColor(ZXApp.Config().InterfaceTextColor());
      canvas.drawText(str, textX, textY, p);
      canvas.restore();
    }

    @Override
    public int getOpacity() {
      return PixelFormat.UNKNOWN;
    }
  }

}
