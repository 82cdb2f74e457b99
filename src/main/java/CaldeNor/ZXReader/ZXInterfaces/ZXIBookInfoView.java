/*
 * Details view for one book ID; its listener learns when the view finishes, with a deleted flag,
 * or which folder, author, genre or sequence to jump to.
 */
package CaldeNor.ZXReader.ZXInterfaces;

public interface ZXIBookInfoView extends ZXIView {
    void Init(int aBookID, ZXIBookInfoViewListener aBookInfoViewListener);

    interface ZXIBookInfoViewListener {
        void Finished(boolean aDeleted);
        void ShowBookInFolder(int aFolderID);
        void ShowBookInAuthor(int aAuthorID, String aAuthorName);
        void ShowBookInGenre(int aGenreID, String aGenreName);
        void ShowBookInSequence(int aBookID, String aSequenceName);
    }

}
