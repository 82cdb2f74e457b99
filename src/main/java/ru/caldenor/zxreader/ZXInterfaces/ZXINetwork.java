/*
 * Declares network access: connection and Wi-Fi checks, downloads that report through
 * ZXDownloadListener, URL resolution against a base, and raw HTTP connections.
 */
package ru.caldenor.zxreader.ZXInterfaces;

import java.io.InputStream;

import ru.caldenor.zxreader.ZXCommon.ZXLong;
import ru.caldenor.zxreader.ZXCommon.ZXString;

public interface ZXINetwork
{
	public boolean IsConnected();
	public boolean IsWIFI();

	/**
	 * OnError carries the response code and message, a cancel flag and a Throwable.
	 * ProcessFileThreadedE takes a filename and may throw.
	 */
	public interface ZXDownloadListener
	{
		public void OnSuccess(String aFilename);
		public void OnError(int aResponseCode, String aResponseMessage, boolean aCancelOperation, Throwable aEx);
		public void OnCancel(String aFilename);
		public void ProcessFileThreadedE(String aFilename) throws Exception;
	}

	public void Close();

	public void Stop(String aUrl);

	/**
	 * Every download method takes a caller-owned byte buffer and a timeout. The shorter
	 * DownloadToFile differs only in omitting the aFreshDownloadFromServerOnly flag.
	 */
	public void DownloadToDir(boolean aGetFilenameFromHeaders, String aUrl, String aDstFolder, boolean aCleanBeforeDownload, int aTimeout, byte[] aBuf, ZXDownloadListener aListener);
	public void DownloadToFile(boolean aUseCache, boolean aFreshDownloadFromServerOnly, String aUrl, String aFileDst, boolean aAppend, int aTimeout, byte[] aBuf, ZXDownloadListener aListener);
	public void DownloadToFile(boolean aUseCache, String aUrl, String aFileDst, boolean aAppend, int aTimeout, byte[] aBuf, ZXDownloadListener aListener);

	public String URLToFull(String aBaseUrl, String aUrl);

	/**
	 * Returns an InputStream and also takes ZXString and ZXLong holder parameters. The shorter
	 * overloads drop the content type and timeout, then also the method and body.
	 */
	public InputStream OpenHttpConnectionE(String urlString, String method, String aContentType, String aBody, int timeout, ZXString aContentResponse, ZXLong outLen) throws Exception;
	public InputStream OpenHttpConnectionE(String urlString, String method, String aBody, ZXString aContentResponse, ZXLong outLen) throws Exception;
	public InputStream OpenHttpConnectionE(String urlString, ZXString aContentResponse, ZXLong outLen) throws Exception;
}
