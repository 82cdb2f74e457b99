/*
 * Draws plain multi-line text on a View, with its own wrapping, measuring and gravity. Every
 * setter that changes size or layout calls _FullReCalc, which refreshes the unwrapped ideal
 * bounds, requests layout and redraws. onMeasure resolves the width first and stores it in
 * iViewRect.right, and measureHeight and onDraw then wrap the text to that width through
 * _CurrentLines, so all three work with the same rows. The Fix methods from the config applier
 * interfaces restyle or resize the text and remember what they applied.
 */
package CaldeNor.ZXReader.CommonClasses;

import CaldeNor.ZXReader.ZXViewUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;

import java.util.ArrayList;

public class ZXLabel extends View implements IZXTextViewCommon
{
    private TextPaint iTextPaint;
    private String iText = "";
    private Rect iIdealTextBounds = new Rect();
    /**
     * Only right and bottom are written, by measureWidth and measureHeight; right is the wrap
     * width that measureHeight and onDraw reuse.
     */
    private Rect iViewRect = new Rect();
    /**
     * -1 means no limit; otherwise both the ideal lines and the wrapped rows are cut to this
     * count.
     */
    private int iMaxLines = -1;
    private boolean iUseBrightnessSetting;

	final int DEFAULT_TEXT_SIZE = 15;

    private boolean iIsFixBold;
    private boolean iIsFixItalic;
    /**
     * Null until the matching Fix method runs; the getters return them as they are.
     */
    private Byte iFixFontSizePercent;
    private Byte iFixFontSizeAbs;

    private int iGravity = Gravity.LEFT;
    private int iTypefaceStyle = Typeface.NORMAL;
    private Typeface iTypeface = Typeface.DEFAULT;
    /**
     * Base for FixFontSizePercent; TextSize overwrites it, so a percent applies to whatever size
     * is current at that call.
     */
    private int iTextSize = DEFAULT_TEXT_SIZE;

    public ZXLabel(Context context)
    {
        this(context, false);
    }

    public ZXLabel(Context context, boolean aUseBrightnessSetting)
    {
        super(context);
        iUseBrightnessSetting = aUseBrightnessSetting;
        initView();
    }

    private final void initView()
    {
        iTextPaint = new TextPaint();
        if (iUseBrightnessSetting)
            ZXViewUtils.SetPaint(iTextPaint);
        iTextPaint.setAntiAlias(true);
        iTextPaint.setTextSize(DEFAULT_TEXT_SIZE);
        iTextPaint.setColor(0xFF000000);
        // Gives iIdealTextBounds a value before the first Text call; with empty text its width is
        // just the horizontal padding.
        _CalcIdealBounds();
    }

    public void Text(String aText)
    {
        iText = aText;
        _FullReCalc();
    }

    public void Typeface(Typeface typeface, int style)
    {
        iTypeface = typeface;
        iTypefaceStyle = style;

        iTextPaint.setTypeface(typeface);

        // The typeface goes to the paint unchanged, and the style is simulated only where the
        // typeface lacks it: fake bold when bold is asked and isBold() is false, a -0.25 skew when
        // italic is asked and isItalic() is false. DEFAULT with BOLD_ITALIC gets both.
        boolean needBold = (style == Typeface.BOLD) || (style == Typeface.BOLD_ITALIC);
        boolean needIta = (style == Typeface.ITALIC) || (style == Typeface.BOLD_ITALIC);

        iTextPaint.setFakeBoldText(!needBold || typeface.isBold() ? false : true);
        iTextPaint.setTextSkewX(needIta && !typeface.isItalic() ? -0.25f : 0.0f);

        _FullReCalc();
    }

    public void TextSize(int sz)
    {
        iTextSize = sz;
        iTextPaint.setTextSize(sz);
        _FullReCalc();
    }

    public void TextColor(int color)
    {
        iTextPaint.setColor(color);
        // Color changes no size, so a redraw is enough and no layout is requested.
        invalidate();
    }

    public void MaxLines(int aMaxLines)
    {
        iMaxLines = aMaxLines;
        _FullReCalc();
    }

    public void Padding(int left, int top, int right, int bottom)
    {
        setPadding(left, top, right, bottom);
        _FullReCalc();
    }

    public void Gravity(int aGravity)
    {
        iGravity = aGravity;
        _FullReCalc();
    }

    private void _FullReCalc()
    {
        // Ideal bounds are refreshed before requestLayout because measureWidth reads them.
        _CalcIdealBounds();
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Java evaluates arguments left to right, so measureWidth stores iViewRect.right before
        // measureHeight reads it.
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    private int measureWidth(int measureSpec)
    {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        // EXACTLY takes the given size; AT_MOST takes the narrower of the unwrapped width and the
        // width after wrapping to the limit; UNSPECIFIED takes the unwrapped width.
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            Rect currentBounds = _CalcCurrentBounds(specSize);
            result = Math.min(iIdealTextBounds.width(), currentBounds.width());
        } else {
            result = iIdealTextBounds.width();
        }

        iViewRect.right = result;

        return result;
    }

    private int measureHeight(int measureSpec)
    {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            // Height wraps to the width measureWidth just chose, so a narrower width yields more
            // rows and a taller view.
            Rect currentBounds = _CalcCurrentBounds(iViewRect.right);
            result = Math.min(currentBounds.height(), specSize);
        } else {
            Rect currentBounds = _CalcCurrentBounds(iViewRect.right);
            result = currentBounds.height();
        }

        iViewRect.bottom = result;

        return result;
    }

    private String[] _IdealLines()
    {
        // CRLF and a lone CR both become LF before splitting, so a, CRLF, b, CR, c gives three
        // lines; split drops trailing empty strings.
        String[] ret = iText.replace("\r\n", "\n").replace("\r", "\n").split("\n");
        if ((iMaxLines == -1) || (ret.length <= iMaxLines))
            return ret;
        else
        {
            // Keeps only the first iMaxLines lines.
            String[] ret1 = new String[iMaxLines];
            for (int i = 0; i < iMaxLines; i++)
                ret1[i] = ret[i];
            return ret1;
        }
    }

    /**
     * Wraps each ideal line by characters, not words, taking as many as breakText says fit in
     * aAvailableWidth. Rows made only of whitespace, including empty source lines, are dropped,
     * and once iMaxLines rows exist the rest is cut.
     */
    private ArrayList<String> _CurrentLines(int aAvailableWidth)
    {
        String[] idealLines = _IdealLines();
        ArrayList<String> ret = new ArrayList<String>();
        for (String line : idealLines)
        {
            int p = 0, l = line.length();
            while (p < l)
            {
                int cnt = iTextPaint.breakText(line, p, l, true, aAvailableWidth, null);
                if (cnt == 0) // breakText может вернуть 0 - всегда продвигаемся хотя бы на один символ
                    cnt = 1;
                String str = line.substring(p,  Math.min(p + cnt, l)); // substring с end-параметром которыйм больше размера - падает
                p += cnt;
                if (str.trim().length() == 0)
                    continue;
                ret.add(str);
                if ((iMaxLines != -1) && (ret.size() == iMaxLines))
                    return ret;
            }
        }
        return ret;
    }

    /**
     * Bounds after wrapping to aViewWidth minus horizontal padding: width is the widest row plus
     * that padding, and never less than the padding; height is the vertical padding plus rows
     * times line height.
     */
    private Rect _CalcCurrentBounds(int aViewWidth)
    {
        int lPadding = getPaddingLeft();
        int rPadding = getPaddingRight();
        int hPadding = lPadding + rPadding;

        ArrayList<String> lines = _CurrentLines(aViewWidth - hPadding);

        Rect rc = new Rect();
        rc.right = hPadding;
        // Line height is ceil(-(int)ascent + descent): an ascent of -11.7 truncates to 11, plus a
        // descent of 3.2 gives ceil(14.2) = 15.
        rc.bottom = getPaddingTop() + getPaddingBottom() + lines.size() * (int) Math.ceil(-(int) iTextPaint.ascent() + iTextPaint.descent());
        for (String line : lines)
            rc.right = Math.max(rc.right, hPadding + (int) Math.ceil(iTextPaint.measureText(line, 0, line.length())));

        return rc;
    }

    /**
     * Unwrapped bounds, read by measureWidth as the preferred width: the widest source line plus
     * horizontal padding.
     */
    private void _CalcIdealBounds()
    {
        int lPadding = getPaddingLeft();
        int rPadding = getPaddingRight();
        int hPadding = lPadding + rPadding;

        String[] lines = _IdealLines();

        iIdealTextBounds.right = hPadding;
        iIdealTextBounds.bottom = lines.length * (int) Math.ceil(-(int) iTextPaint.ascent() + iTextPaint.descent());
        for (String line : lines)
            iIdealTextBounds.right = Math.max(iIdealTextBounds.right, hPadding + (int) Math.ceil(iTextPaint.measureText(line, 0, line.length())));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        int tPadding = getPaddingTop();
        int lPadding = getPaddingLeft();
        int rPadding = getPaddingRight();
        int hPadding = lPadding + rPadding;

        int ascent = -(int)iTextPaint.ascent();
        int lineHeight = (int) Math.ceil(ascent + iTextPaint.descent());

        // Wraps to the width stored by the last measureWidth, matching the rows that measureHeight
        // counted.
        ArrayList<String> lines = _CurrentLines(iViewRect.right - hPadding);

        int y = tPadding;
        // Vertical centering applies only when gravity is exactly CENTER_VERTICAL or CENTER, and
        // it ignores padding; any other value, even one with extra bits, starts at the top
        // padding.
        if ((iGravity == (Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL)) ||
            (iGravity == Gravity.CENTER_VERTICAL))
            y = (getHeight() - lines.size() * lineHeight) / 2;

        for (String line : lines)
        {
            int x = lPadding;
            // Each row is centered on its own, under the same exact-match rule: a width of 200 and
            // a row 80 wide give x = 60.
            if ((iGravity == (Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL)) ||
                (iGravity == Gravity.CENTER_HORIZONTAL))
                x = ((getWidth() - (int)Math.ceil(iTextPaint.measureText(line, 0, line.length()))) / 2);

            // drawText takes the baseline, so the row top y is moved down by the ascent.
            canvas.drawText(line, x, y + ascent, iTextPaint);
            y += lineHeight;
        }
    }

    @Override
    public void FixBold()
    {
        iIsFixBold = true;
        // Keeps an existing italic bit and adds bold, then goes through Typeface again so fake
        // bold is decided afresh for the stored typeface.
        int style = ((iTypefaceStyle & Typeface.ITALIC) != 0) ? Typeface.BOLD_ITALIC : Typeface.BOLD;
        Typeface(iTypeface, style);
    }

    @Override
    public boolean IsFixBold()
    {
        return iIsFixBold;
    }

    @Override
    public void FixItalic()
    {
        iIsFixItalic = true;
        // Keeps an existing bold bit and adds italic, rebuilding the style the same way.
        int italicStyle = ((iTypefaceStyle & Typeface.BOLD) != 0) ? Typeface.BOLD_ITALIC : Typeface.ITALIC;
        Typeface(iTypeface, italicStyle);
    }

    @Override
    public boolean IsFixItalic()
    {
        return iIsFixItalic;
    }

    @Override
    public void FixFontSizePercent(byte aVal)
    {
        iFixFontSizePercent = aVal;
        // Scales the current iTextSize and truncates toward zero: 15 at 120 percent gives 18.
        TextSize((int)(iTextSize * aVal / 100.0));
    }

    @Override
    public Byte FixFontSizePercent()
    {
        return iFixFontSizePercent;
    }

    @Override
    public void FixFontSizeAbs(byte aVal)
    {
        iFixFontSizeAbs = aVal;
        // Absolute size, in the same pixel units as TextSize.
        TextSize(aVal);
    }

    @Override
    public Byte FixFontSizeAbs()
    {
        return iFixFontSizeAbs;
    }

    @Override
    public String Text() {
        return iText;
    }
}
