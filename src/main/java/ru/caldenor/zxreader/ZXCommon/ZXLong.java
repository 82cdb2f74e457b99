/*
 * Mutable long box, so a method can pass a long back through an argument.
 */
package ru.caldenor.zxreader.ZXCommon;

@SuppressWarnings("checkstyle:VisibilityModifier")
public class ZXLong
{
    public long Val;

    public ZXLong(long aVal)
    {
        Val = aVal;
    }
}
