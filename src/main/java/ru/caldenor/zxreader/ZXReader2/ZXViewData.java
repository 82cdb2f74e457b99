/*
 * A plain holder that groups a view, its container view and its listener.
 */
package ru.caldenor.zxreader.ZXReader2;

import android.view.View;

import ru.caldenor.zxreader.ZXInterfaces.ZXIView2;

class ZXViewData
{
    public ZXIView2 View;
    public View Container;
    public ZXIView2.ZXIViewListener2 ViewListener;
}
