/*
 * Draws text straight onto the canvas, wraps it to the measured width and can cap the number of
 * lines. Each setter that can change the size calls _FullReCalc, which refreshes the unwrapped
 * ("ideal") bounds and asks for a new layout and redraw. onMeasure stores the chosen width in
 * iViewRect.right, and both the height measure and onDraw re-wrap the text to that width, so
 * drawing depends on a prior measure. The Fix* methods apply interface config overrides by going
 * through Typeface and TextSize, and each records that it was used.
 */
package ru.caldenor.zxreader.CommonClasses;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;

import java.util.ArrayList;

import ru.caldenor.zxreader.ZXViewUtils;

public class ZXLabel extends View implements IZXTextViewCommon
{
    /**
     * Raw text. Line breaks are normalised only when lines are computed. It must not be null,
     * because the layout calls replace on it.
     */
    private String iText = "";
    private TextPaint iTextPaint;
    /**
     * Unwrapped extent. Its width is the widest source line plus horizontal padding, and only that
     * width is read while measuring.
     */
    private Rect iIdealTextBounds = new Rect();
    /**
     * Only right and bottom are written, holding the last measured width and height. right is the
     * wrap width for height measuring and drawing.
     */
    private Rect iViewRect = new Rect();
    /**
     * -1 means no limit; any other value caps both the source lines and the wrapped lines.
     */
    private int iMaxLines = -1;
    /**
     * A pixel value, since it goes straight to TextPaint.setTextSize.
     */
    final int DEFAULT_TEXT_SIZE = 15;
    private int iGravity = Gravity.LEFT;
    /**
     * The last style passed to Typeface, read by FixBold and FixItalic so they can keep the other
     * flag.
     */
    private int iTypefaceStyle = 0;
    private Typeface iTypeface = Typeface.DEFAULT;
    /**
     * The current size. FixFontSizePercent scales from it, and TextSize overwrites it, so repeated
     * percent calls compound.
     */
    private int iTextSize;
    private boolean iUseBrightnessSetting;

    public ZXLabel(Context context)
    {
        this(context, false);
    }
    public ZXLabel(Context context, boolean aUseBrightnessSetting)
    {
        super(context);
        iTextSize = DEFAULT_TEXT_SIZE;
        iUseBrightnessSetting = aUseBrightnessSetting;
        initView();
    }
    /**
     * Runs once from the constructor, while padding is still at its default, so the first ideal
     * bounds include no custom padding.
     */
    private final void initView()
    {
        iTextPaint = new TextPaint();
        // The size and black colour below are set after this call, so they replace any size or
        // colour it set.
        if (iUseBrightnessSetting)
            ZXViewUtils.SetPaint(iTextPaint);
        iTextPaint.setAntiAlias(true);
        iTextPaint.setTextSize(DEFAULT_TEXT_SIZE);
        iTextPaint.setColor(Color.BLACK);
        _CalcIdealBounds();
    }
    @Override
    public void Text(String aText)
    {
        iText = aText;
        _FullReCalc();
    }
    @Override
    public void Typeface(Typeface typeface, int style)
    {
        iTypeface = typeface;
        iTypefaceStyle = style;
        iTextPaint.setTypeface(typeface);
        // Example: style BOLD_ITALIC with a regular typeface makes needBold and needIta true while
        // isBold and isItalic are false, so fake bold turns on and the skew is -0.25. With a bold
        // typeface, only the skew is applied.
        boolean needBold = (style == android.graphics.Typeface.BOLD || style == android.graphics.Typeface.BOLD_ITALIC);
        boolean needIta = (style == android.graphics.Typeface.ITALIC || style == android.graphics.Typeface.BOLD_ITALIC);
        // Emulate bold/italic when the typeface itself lacks them
        boolean bId = !needBold || typeface.isBold();
        iTextPaint.setFakeBoldText(!bId);
        boolean iId = !needIta || typeface.isItalic();
        iTextPaint.setTextSkewX(!iId ? -0.25f : 0);
        _FullReCalc();
    }
    @Override
    public void TextSize(int sz)
    {
        iTextSize = sz;
        iTextPaint.setTextSize(sz);
        _FullReCalc();
    }
    /**
     * Colour changes no bounds, so this only redraws and asks for no new layout.
     */
    @Override
    public void TextColor(int color)
    {
        iTextPaint.setColor(color);
        invalidate();
    }
    @Override
    public void MaxLines(int aMaxLines)
    {
        iMaxLines = aMaxLines;
        _FullReCalc();
    }
    @Override
    public void Padding(int left, int top, int right, int bottom)
    {
        setPadding(left, top, right, bottom);
        _FullReCalc();
    }
    @Override
    public void Gravity(int aGravity)
    {
        iGravity = aGravity;
        _FullReCalc();
    }
    /**
     * The ideal bounds must be refreshed before requestLayout, because the next measure reads
     * their width.
     */
    private void _FullReCalc()
    {
        _CalcIdealBounds();
        requestLayout();
        invalidate();
    }
    
    /**
     * Java evaluates arguments left to right, so measureWidth stores iViewRect.right before
     * measureHeight wraps text to it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    /**
     * EXACTLY takes the spec size. AT_MOST takes the smaller of the unwrapped width and the width
     * after wrapping to the spec size: a single 300-pixel line under AT_MOST 200 wraps into lines
     * no wider than 200, for example 195, which gives 195. UNSPECIFIED uses the unwrapped width.
     */
    private int measureWidth(int measureSpec)
    {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY)
        {
            result = specSize;
        } 
        else 
        {
            int width;
            if (specMode == MeasureSpec.AT_MOST)
            {
                Rect currentBounds = _CalcCurrentBounds(specSize);
                width = Math.min(iIdealTextBounds.width(), currentBounds.width());
            } 
            else 
            {
                width = iIdealTextBounds.width();
            }
            result = width;
        }
        iViewRect.right = result;
        return result;
    }

    /**
     * In the non-EXACTLY modes, height comes from wrapping to the width just stored, with padding
     * included. AT_MOST clamps that height to the spec size, while EXACTLY ignores the text.
     */
    private int measureHeight(int measureSpec)
    {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY)
        {
            result = specSize;
        } 
        else 
        {
            int height;
            if (specMode == MeasureSpec.AT_MOST)
            {
                Rect currentBounds = null;
                currentBounds = _CalcCurrentBounds(iViewRect.right);
                height = Math.min(currentBounds.height(), specSize);
            } 
            else
            {
                Rect currentBounds = _CalcCurrentBounds(iViewRect.right);
                height = currentBounds.height();
            }
            result = height;
        }
        iViewRect.bottom = result;
        return result;
    }
    /**
     * Example: "a\r\nb\rc" becomes ["a","b","c"], and with iMaxLines 2 only ["a","b"] are kept.
     * split drops trailing empty lines, but empty text still gives one empty line.
     */
    private String[] _IdealLines()
    {
        String[] ret = iText.replace("\r\n","\n").replace("\r", "\n").split("\n");
        if (iMaxLines != -1)
        {
            if (ret.length > iMaxLines)
            {
                String[] ret1 = new String[iMaxLines];
                for (int i=0; i<iMaxLines; ++i)
                    ret1[i] = ret[i];
                ret = ret1;
            }
        }
        return ret;
    }
    /**
     * Wraps each source line to aAvailableWidth with TextPaint.breakText. Segments that are blank
     * after trimming, including empty source lines, add no line. With a limit set, collecting
     * stops once the count across all source lines reaches iMaxLines.
     */
    private ArrayList<String> _CurrentLines(int aAvailableWidth)
    {
        String[] idealLines = _IdealLines();
        boolean needBreak = false;
        ArrayList<String> ret = new ArrayList<String>();
        for (String line : idealLines)
        {
            int p = 0;
            int l = line.length();
            while (p < l)
            {
                int cnt = iTextPaint.breakText(line, p, l, true, aAvailableWidth, null);
                // breakText returns 0 when not even one character fits, so taking one character
                // anyway keeps p moving and lets the loop end.
                if (cnt == 0)
                    cnt = 1;
                int nextP = p + cnt;
                String str = line.substring(p, Math.min(nextP, l));
                p = nextP;
                if (str.trim().length() == 0)
                    continue;
                ret.add(str);
                if (iMaxLines == -1)
                    continue;
                if (ret.size() == iMaxLines)
                {
                    needBreak = true;
                    break;
                }
            }
            if (needBreak)
                break;
        }
        return ret;
    }
    /**
     * Returns a rect at the origin. Its right is the widest wrapped line plus horizontal padding,
     * and never less than that padding even with no lines. Its bottom is the line count times the
     * line height plus vertical padding.
     */
    private Rect _CalcCurrentBounds(int aViewWidth)
    {
        int lPadding = getPaddingLeft();
        int rPadding = getPaddingRight();
        int hPadding = lPadding + rPadding;

        ArrayList<String> lines = _CurrentLines(aViewWidth - hPadding);

        Rect rc = new Rect();

        rc.right = hPadding;
        // Line height is ceil(-ascent + descent) with ascent truncated first: ascent -14.2 and
        // descent 3.6 give ceil(17.6) = 18, so 3 lines give 54. Vertical padding is added on top.
        rc.bottom = getPaddingTop() + getPaddingBottom() + lines.size() * (int)Math.ceil(-(int)iTextPaint.ascent() + iTextPaint.descent());

        for (String line : lines)
            rc.right = Math.max(rc.right, hPadding + (int)Math.ceil(iTextPaint.measureText(line,0,line.length())));

        return rc;
    }

    /**
     * Uses the same width rule as _CalcCurrentBounds but on unwrapped lines, and its bottom leaves
     * out vertical padding.
     */
    private void _CalcIdealBounds()
    {
        int lPadding = getPaddingLeft();
        int rPadding = getPaddingRight();
        int hPadding = lPadding + rPadding;

        String[] lines = _IdealLines();

        iIdealTextBounds.right = hPadding;
        iIdealTextBounds.bottom = lines.length * (int)Math.ceil(-(int)iTextPaint.ascent() + iTextPaint.descent());
        for (String line : lines)
            iIdealTextBounds.right = Math.max(iIdealTextBounds.right, hPadding + (int)Math.ceil(iTextPaint.measureText(line,0,line.length())));
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        int tPadding = getPaddingTop();
        int lPadding = getPaddingLeft();
        int rPadding = getPaddingRight();
        int hPadding = lPadding + rPadding;
        
        int ascent = (int)-iTextPaint.ascent();
        int lineHeight = (int)Math.ceil(ascent + iTextPaint.descent());

        // Wraps to the measured width rather than getWidth(), so the drawn lines match what
        // measureHeight counted.
        ArrayList<String> lines = _CurrentLines(iViewRect.right - hPadding);

        int y = tPadding;
        // Gravity is compared by equality, so only CENTER and CENTER_VERTICAL centre vertically,
        // and top padding is then ignored. Example: a height of 100 with 3 lines of 18 gives y =
        // (100 - 54) / 2 = 23.
        if (iGravity == Gravity.CENTER || iGravity == Gravity.CENTER_VERTICAL)
            y = (getHeight() - lines.size() * lineHeight) / 2;
        
        for (String line : lines)
        {
            int x = lPadding;
            // Horizontal centring is worked out for each line separately and ignores left padding.
            if (iGravity == Gravity.CENTER || iGravity == Gravity.CENTER_HORIZONTAL)
                x = (getWidth() - (int)Math.ceil(iTextPaint.measureText(line, 0, line.length()))) / 2;

            // drawText takes a baseline, so the top of each line box is moved down by the
            // truncated ascent.
            canvas.drawText(line, x, y + ascent, iTextPaint);

            y += lineHeight;
        }
    }

    @Override
    public void FixBold()
    {
        iIsFixBold = true;
        // Italic is kept when the previous style had it.
        int style = android.graphics.Typeface.BOLD;
        if ((iTypefaceStyle & android.graphics.Typeface.ITALIC) != 0)
            style = android.graphics.Typeface.BOLD | android.graphics.Typeface.ITALIC;
        Typeface(iTypeface, style);
    }
    private boolean iIsFixBold;
    @Override
    public boolean IsFixBold()
    {
        return iIsFixBold;
    }

    @Override
    public void FixItalic()
    {
        iIsFixItalic = true;
        // Mirrors FixBold: bold from the previous style is kept, so a BOLD label becomes
        // BOLD_ITALIC.
        int style = android.graphics.Typeface.ITALIC;
        if ((iTypefaceStyle & android.graphics.Typeface.BOLD) != 0)
            style |= android.graphics.Typeface.BOLD;
        Typeface(iTypeface, style);
    }
    private boolean iIsFixItalic;
    @Override
    public boolean IsFixItalic()
    {
        return iIsFixItalic;
    }
    /**
     * Stays null until FixFontSizePercent is called; the same holds for iFixFontSizeAbs below.
     */
    private Byte iFixFontSizePercent;
    @Override
    public void FixFontSizePercent(byte aVal)
    {
        iFixFontSizePercent = aVal;
        // Example: size 15 at 120 percent gives (int)(15 * 120 / 100.0) = 18, and a second call
        // turns 18 into 21. A byte caps the percent at 127.
        TextSize((int)(iTextSize * aVal / 100.0));
    }
    @Override
    public Byte FixFontSizePercent()
    {
        return iFixFontSizePercent;
    }

    private Byte iFixFontSizeAbs;
    @Override
    public void FixFontSizeAbs(byte aVal)
    {
        iFixFontSizeAbs = aVal;
        // Goes through TextSize, so iTextSize also becomes this value, and later percent fixes
        // scale from it.
        TextSize(aVal);
    }
    
    @Override
    public Byte FixFontSizeAbs()
    {
        return iFixFontSizeAbs;
    }

    @Override
    public String Text()
    {
        return iText;
    }
}
