/*
 * Declares the OPDS screen as a ZXIView2, whose listener receives a chosen book URL or a request
 * to show the downloader.
 */
package ru.caldenor.zxreader.ZXInterfaces;

public interface ZXIOPDSView extends ZXIView2
{
	public void Init(ZXIOPDSViewListener aListener);
	public void Close();

	interface ZXIOPDSViewListener
	{
		void BookActivatedE(String aUrl) throws Exception;
		void ShowDownloader();
	}
}
