/*
 * Holds a typeface with its family, style and last-access value.
 */
package ru.caldenor.zxreader;

import android.graphics.Typeface;

class ZXTypefaceData
{
	public String Family;
	public int Style;
	public Typeface Typeface;
	public long LastAccess = 0;
}
