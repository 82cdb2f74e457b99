/*
 * Queued bitmap loader keyed by filename; Add returns a Bitmap right away and also takes a
 * listener whose Loaded call gets a filename and a bitmap.
 */
package CaldeNor.ZXReader.ZXInterfaces;

import CaldeNor.ZXReader.ZXCommon.ZXSize;

import android.graphics.Bitmap;

public interface ZXIQueuedImageFileLoader {
    interface ZXIQueuedImageLoaderListener {
        void Loaded(String aFilename, Bitmap aBitmap);
    }

    Bitmap Add(String aFilename, ZXSize aSize, ZXIQueuedImageLoaderListener aListener);
    void Del(String aFilename);
    void DelFromCache(String aFilename);
    void Stop();
}
