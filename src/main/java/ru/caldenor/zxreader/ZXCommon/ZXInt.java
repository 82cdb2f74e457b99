/*
 * Mutable int box, so a method can pass an int back through an argument.
 */
package ru.caldenor.zxreader.ZXCommon;

@SuppressWarnings("checkstyle:VisibilityModifier")
public class ZXInt
{
    public int Val;

    public ZXInt(int aVal)
    {
        Val = aVal;
    }
}
