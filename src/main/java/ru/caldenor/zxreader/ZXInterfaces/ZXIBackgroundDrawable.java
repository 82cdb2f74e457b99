/*
 * Contract for a background painter that takes config lists and a viewport size and draws onto an
 * Android Canvas.
 */
package ru.caldenor.zxreader.ZXInterfaces;

import android.graphics.Canvas;

import java.util.ArrayList;

import ru.caldenor.zxreader.ZXCommon.ZXSize;

public interface ZXIBackgroundDrawable
{
	void ConfigChanged(ArrayList<Short> aConfig);
	void Draw(Canvas canvas);
	void ViewportSize(ZXSize vpSize);
}
