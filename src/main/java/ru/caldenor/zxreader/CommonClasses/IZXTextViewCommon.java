/*
 * Shared interface for text views. ZXLabel implements it, and ZXWindowTitleBar also holds
 * ZXTextViewExt through it. It combines setters for text, font, lines, gravity, padding and colour
 * with the config-applier hooks that fix bold, italic and font size.
 */
package ru.caldenor.zxreader.CommonClasses;

import android.graphics.Typeface;

import ru.caldenor.zxreader.ZXInterfaces.ZXIInterfaceConfigApplier;

public interface IZXTextViewCommon extends ZXIInterfaceConfigApplier.ZXIInterfaceConfigApplierBoldFixing, ZXIInterfaceConfigApplier.ZXIInterfaceConfigApplierItalicFixing, ZXIInterfaceConfigApplier.ZXIInterfaceConfigApplierFontSizePercentFixing, ZXIInterfaceConfigApplier.ZXIInterfaceConfigApplierFontSizeAbsFixing
{
    void TextSize(int sz);
    void Text(String aText);
    String Text();
    void Typeface(Typeface typeface, int style);

    void MaxLines(int aMaxLines);
    void Gravity(int aGravity);
    void Padding(int left, int top, int right, int bottom);
    void TextColor(int color);
}
