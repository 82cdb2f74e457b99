/*
 * Mutable float box, so a method can pass a float back through an argument.
 */
package ru.caldenor.zxreader.ZXCommon;

@SuppressWarnings("checkstyle:VisibilityModifier")
public class ZXFloat
{
    public float Val;

    public ZXFloat(float aVal)
    {
        Val = aVal;
    }
}
