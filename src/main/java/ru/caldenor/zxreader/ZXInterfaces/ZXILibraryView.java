/*
 * Declares the library screen as a ZXIView2. Init receives the listener that is told of book
 * activation and requests for other screens. The ShowBookIn methods address a book by ID within a
 * grouping.
 */
package ru.caldenor.zxreader.ZXInterfaces;

public interface ZXILibraryView extends ZXIView2
{
	public void Init(ZXILibraryViewListener aListener);
	public void Close();
	public void ReRead(int aBookID);
	
	public void ShowBookInAuthor(int aBookID, String aAuthorID);
	public void ShowBookInGenre(int aBookID, String aGenreID);
	public void ShowBookInSequence(int aBookID, String aSeqID);
	public void ShowBookInFolder(int aBookID);
	

	interface ZXILibraryViewListener
	{
		void BookActivated(int aBookID);
		void ShowOPDS();
		void ShowAddBooks();
		void ShowSyncFoldersView();
	}
}
