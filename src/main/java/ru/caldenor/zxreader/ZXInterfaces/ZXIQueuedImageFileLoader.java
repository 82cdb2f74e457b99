/*
 * Declares a queued image loader. Add takes a filename, a target size and a listener and returns a
 * Bitmap; the listener's Loaded method receives a filename and a bitmap; Del and DelFromCache act
 * by filename.
 */
package ru.caldenor.zxreader.ZXInterfaces;

import android.graphics.Bitmap;

import ru.caldenor.zxreader.ZXCommon.ZXSize;

public interface ZXIQueuedImageFileLoader
{
	public interface ZXIQueuedImageLoaderListener
	{
		public void Loaded(String aFilename, Bitmap aBitmap);
	}
	
	public void Stop();
	public Bitmap Add(String aFilename, ZXSize aSize, ZXIQueuedImageLoaderListener aListener);
	public void Del(String aFilename);
	public void DelFromCache(String aFilename);
}
