/*
 * TextView wrapper that keeps its typeface, style and pixel text size in fields, so the Fix
 * methods can change them relative to their current values. The constructor applies the default
 * style and a size of 15 px. The Fix methods record a flag or value that can be read back and
 * apply the change at once.
 */
package ru.caldenor.zxreader.CommonClasses;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

public class ZXTextViewExt extends TextView implements IZXTextViewCommon {
	final int DEFAULT_TEXT_SIZE = 15;
	private int iTypefaceStyle = Typeface.NORMAL;
	private Typeface iTypeface;

	private int iTextSize = DEFAULT_TEXT_SIZE;
	private Byte iFixFontSizePercent;
	private Byte iFixFontSizeAbs;

	private boolean iIsFixBold;
	private boolean iIsFixItalic;

	public ZXTextViewExt(Context aCtx) {
		super(aCtx);
		Typeface(iTypeface, iTypefaceStyle);
		TextSize(iTextSize);
	}

	public void Text(String aText) {
		this.setText(aText);
	}

	public void Typeface(Typeface typeface, int style) {
		iTypeface = typeface;
		iTypefaceStyle = style;
		this.setTypeface(iTypeface, iTypefaceStyle);
	}	

	public void TextSize(int sz) {
		iTextSize=sz;
		// Sizes are raw pixels, not scaled units.
		this.setTextSize(TypedValue.COMPLEX_UNIT_PX, sz);
	}

	public void TextColor(int col) {
		this.setTextColor(col);
	}

	public void MaxLines(int aMaxLines) {
		this.setMaxLines(aMaxLines);
	}

	public void Padding(int left, int top, int right, int bottom) {
		this.setPadding(left, top, right, bottom);
	}

	public void Gravity(int aGravity) {
		this.setGravity(aGravity);
	}

	@Override
	public void FixBold() {
		iIsFixBold=true;
		int style = Typeface.BOLD;
		// A plain italic style becomes bold italic, so the italic is kept.
		if (iTypefaceStyle==Typeface.ITALIC) {
			style|=Typeface.ITALIC;
		}
		Typeface(iTypeface, style);
	}

	@Override
	public boolean IsFixBold() {
		return iIsFixBold;
	}

	@Override
	public void FixItalic() {
		iIsFixItalic=true;
		int i=(iTypefaceStyle==Typeface.BOLD?Typeface.BOLD_ITALIC:Typeface.ITALIC);
		Typeface(iTypeface, i);
	}

	@Override
	public boolean IsFixItalic() {
		return iIsFixItalic;
	}

	@Override
	public void FixFontSizePercent(byte aVal) {
		iFixFontSizePercent=aVal;
		// Scales the current size and stores the result: 20 px at 120 percent gives 24 px, and a
		// second call scales from 24.
		TextSize((int)(iTextSize*aVal/100d));
	}

	@Override
	public Byte FixFontSizePercent() {
		return iFixFontSizePercent;
	}

	@Override
	public void FixFontSizeAbs(byte aVal) {
		iFixFontSizeAbs=aVal;
		TextSize(aVal);
	}

	@Override
	public Byte FixFontSizeAbs() {
		return iFixFontSizeAbs;
	}

	@Override
	public String Text() {
		return this.getText().toString();
	}

}
