/*
 * Library view; its listener gets activated book IDs and requests for the add-books, OPDS and
 * sync-folders views, and callers can show a book by folder, author, sequence or genre, or ReRead
 * an ID.
 */
package CaldeNor.ZXReader.ZXInterfaces;

public interface ZXILibraryView extends ZXIView {
    interface ZXILibraryViewListener {
        void BookActivated(int aBookID);
        void ShowAddBooks();
        void ShowOPDS();
        void ShowSyncFoldersView();
    }

    void Init(ZXILibraryViewListener aLibraryViewListener);

    void ShowBookInFolder(int aBookID);
    void ShowBookInAuthor(int aBookID, String aAuthor);
    void ShowBookInSequence(int aBookID, String aSequence);
    void ShowBookInGenre(int aBookID, String aGenre);
    void ReRead(int aID);
}
