/*
 * Bookmarks view whose Init takes a single book ID.
 */
package CaldeNor.ZXReader.ZXInterfaces;

public interface ZXIBookmarksView extends ZXIView {
    void Init(int aBookID);
}
