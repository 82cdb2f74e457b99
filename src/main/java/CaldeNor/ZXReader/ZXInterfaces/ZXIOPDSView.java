/*
 * OPDS view whose listener receives activated filenames and requests to show the downloader.
 */
package CaldeNor.ZXReader.ZXInterfaces;

public interface ZXIOPDSView extends ZXIView {
    interface ZXIOPDSViewListener {
        void BookActivatedE(String aFilename) throws Exception;
        void ShowDownloader();
    }

    void Init(ZXIOPDSViewListener aListener);
}
