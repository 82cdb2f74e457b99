/*
 * Mutable width and height; the no-argument constructor leaves both zero, and Clone copies them.
 */
package ru.caldenor.zxreader.ZXCommon;

public class ZXSize {
    public int Width;
    public int Height;

    public ZXSize() {
    }

    public ZXSize(int aWidth, int aHeight) {
        Width = aWidth;
        Height = aHeight;
    }

    public ZXSize Clone() {
        ZXSize ret = new ZXSize(Width, Height);
        return ret;
    }
}
