/*
 * Holds one text style and applies it to an Android Paint for drawing and measuring. All instances
 * share one static anti-aliased Paint: each measuring call first loads its own settings onto it,
 * and the constructor does so once to cache the font metrics used by the height methods.
 */
package ru.caldenor.zxreader;

import android.graphics.Paint;
import android.graphics.Typeface;

public class ZXFont
{
  private static Paint iPaint = null;
  public long LastAccess=0;
  public Typeface Typeface;
  public int Size;
  public int WidthPercent;
  public byte ExtraWeight;
  public int Style_2;
  public boolean IsUnderline;
  public boolean IsSup;
  public boolean IsSub;
  public boolean IsShadow;
  public boolean IsStrikethrough;
  private Paint.FontMetrics iMetrics;

  public ZXFont(Typeface aTypeface, int aSize, int aStyle, boolean aIsUnderline, boolean aIsShadow, boolean aIsStrikethrough, boolean aIsSup, boolean aIsSub, int aWidthPercent, int aExtraWeight)
  {
    Typeface = aTypeface;
    Size = aSize;
    WidthPercent = aWidthPercent;
    ExtraWeight = (byte)aExtraWeight;
    Style_2 = aStyle;
    IsUnderline = aIsUnderline;
    IsSup = aIsSup;
    IsSub = aIsSub;
    IsShadow = aIsShadow;
    IsStrikethrough = aIsStrikethrough;
    if (iPaint==null)
    {
      iPaint = new Paint();
      iPaint.setFlags(iPaint.getFlags()|Paint.ANTI_ALIAS_FLAG);
    }
    BeginMeasuring();
    iMetrics = iPaint.getFontMetrics();
  }

  public int Height()
  {
    // Each part is rounded up separately: top -12.3 and descent 3.1 give 13 + 4 = 17 pixels.
    return AboveBaseline() + UnderBaseline();
  }
  public int AboveBaseline()
  {
    return (int)Math.ceil(-iMetrics.top);
  }
  public int UnderBaseline()
  {
    return (int)Math.ceil(iMetrics.descent);
  }

  public int TextWidth(char[] aText, int aFirstSymbol, int aCount)
  {
    // Another font may have reconfigured the shared Paint since, so this font's settings are
    // applied again before measuring.
    BeginMeasuring();
    int ret = (int)Math.ceil(iPaint.measureText(aText, aFirstSymbol, aCount));
    return ret;
  }

  public void SetToPaint(Paint aPaint, boolean aSetShadow)
  {
    aPaint.setTypeface(Typeface);
    aPaint.setTextSize(Size);
    // WidthPercent 100 means no horizontal scaling. ExtraWeight is in tenths of a pixel, so 5
    // strokes the glyph outlines 0.5 wide, and 0 turns stroking off.
    aPaint.setTextScaleX(WidthPercent/100.0f);
    if (ExtraWeight==0)
    {
      aPaint.setStyle(Paint.Style.FILL);
      aPaint.setStrokeWidth(0.0f);
    }
    else
    {
      aPaint.setStyle(Paint.Style.FILL_AND_STROKE);
      aPaint.setStrokeWidth(ExtraWeight/10.0f);
    }
    int flags = aPaint.getFlags();
    // Synthetic bold is used only when bold is requested and the typeface is not already bold;
    // otherwise the flag is cleared, because the Paint may still carry it from an earlier font.
    if ((Style_2&Typeface.BOLD)!=0 && !Typeface.isBold())
    {
      flags = flags|Paint.FAKE_BOLD_TEXT_FLAG;
    }
    else
      flags = flags&~Paint.FAKE_BOLD_TEXT_FLAG;
    aPaint.setFlags(flags);
    if (aSetShadow)
      SetShadow(aPaint);
    else
      aPaint.clearShadowLayer();
  }

  public void SetShadow(Paint aPaint)
  {
    if (IsShadow)
      aPaint.setShadowLayer(2, 2, 2, aPaint.getColor());
    else
      aPaint.clearShadowLayer();
  }


  public void BeginMeasuring()
  {
    SetToPaint(iPaint, true);
  }

}
