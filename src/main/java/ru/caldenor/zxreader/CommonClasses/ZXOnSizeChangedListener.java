/*
 * Callback given a view's new and previous width and height.
 */
package ru.caldenor.zxreader.CommonClasses;

public interface ZXOnSizeChangedListener {
	void OnSizeChanged(int w, int h, int oldw, int oldh);
}
