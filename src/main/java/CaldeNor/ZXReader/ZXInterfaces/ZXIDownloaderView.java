/*
 * Downloader view whose listener receives a filename through BookActivatedE, which may throw any
 * Throwable.
 */
package CaldeNor.ZXReader.ZXInterfaces;

public interface ZXIDownloaderView extends ZXIView {
    interface ZXIDownloaderViewListener {
        void BookActivatedE(String aFilename) throws Throwable;
    }

    void Init(ZXIDownloaderViewListener aListener);
}
