/*
 * Network contract: connectivity checks, opening HTTP input streams, resolving a URL against a
 * base URL, and downloads to a directory or file that report through a ZXDownloadListener rather
 * than a return value; Stop takes a URL.
 */
package CaldeNor.ZXReader.ZXInterfaces;

import CaldeNor.ZXReader.ZXCommon.ZXLong;
import CaldeNor.ZXReader.ZXCommon.ZXString;

import java.io.InputStream;

public interface ZXINetwork {
    interface ZXDownloadListener {
        void OnSuccess(String aURL);
        void OnError(int aId, String aURL, boolean aCanRetry, Throwable aError);
        void OnCancel(String aURL);
        void ProcessFileThreadedE(String aFilename) throws Exception;
    }

    boolean IsWIFI();
    boolean IsConnected();
    /**
     * The three overloads differ in credentials: none, user and password, or those plus realm and
     * port; content type and length are passed as ZXString and ZXLong objects.
     */
    InputStream OpenHttpConnectionE(String aUrl, ZXString aContentType, ZXLong aContentLength) throws Exception;
    InputStream OpenHttpConnectionE(String aUrl, String aUser, String aPassword, ZXString aContentType, ZXLong aContentLength) throws Exception;
    InputStream OpenHttpConnectionE(String aUrl, String aUser, String aPassword, String aRealm, int aPort, ZXString aContentType, ZXLong aContentLength) throws Exception;

    String URLToFull(String aBaseURL, String aURL);
    void DownloadToDir(boolean aReportErrorsOnlyToLog, String aURL, String aDir, boolean aSuccessRemove, int aTimeout, byte[] aPostData, ZXDownloadListener aDownloadListener);
    void DownloadToFile(boolean aReportErrorsOnlyToLog, String aURL, String aFilename, boolean aSuccessRemove, int aTimeout, byte[] aPostData, ZXDownloadListener aDownloadListener);
    /**
     * Same as the overload above with an added aKeepPartial flag.
     */
    void DownloadToFile(boolean aReportErrorsOnlyToLog, boolean aKeepPartial, String aURL, String aFilename, boolean aSuccessRemove, int aTimeout, byte[] aPostData, ZXDownloadListener aDownloadListener);
    void Stop(String aURL);
    void Close();
}
