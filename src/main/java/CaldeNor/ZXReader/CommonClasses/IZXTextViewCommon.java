/*
 * Common contract for text views, so ZXWindowTitleBar can drive a ZXLabel or a ZXTextViewExt
 * through one type: padding, color, size, gravity, line limit, text and typeface, plus the bold,
 * italic and font-size fix hooks.
 */
package CaldeNor.ZXReader.CommonClasses;

import CaldeNor.ZXReader.ZXInterfaces.ZXIInterfaceConfigApplier;

import android.graphics.Typeface;

public interface IZXTextViewCommon extends ZXIInterfaceConfigApplier.ZXIInterfaceConfigApplierBoldFixing,
                                           ZXIInterfaceConfigApplier.ZXIInterfaceConfigApplierItalicFixing,
                                           ZXIInterfaceConfigApplier.ZXIInterfaceConfigApplierFontSizePercentFixing,
                                           ZXIInterfaceConfigApplier.ZXIInterfaceConfigApplierFontSizeAbsFixing
{
    void Padding(int aLeft, int aTop, int aRight, int aBottom);

    void TextColor(int aColor);
    void TextSize(int aSize);
    void Gravity(int aGravity);

    void MaxLines(int aMaxLines);

    void Text(String aText);
    String Text();
    /**
     * aStyle is a Typeface style constant such as Typeface.BOLD_ITALIC.
     */
    void Typeface(Typeface aTypeface, int aStyle);
}
