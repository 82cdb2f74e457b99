/*
 * Callbacks an adapter uses to report a change and to request showing the book by folder position,
 * or within a sequence, author or genre given by id and name.
 */
package CaldeNor.ZXReader.ZXBookInfoView;

interface ZXIBookInfoAdapterListener {
  void Changed();
  void ShowBookInFolder(int aIndexInFolder);
  void ShowBookInSequence(int aID, String aName);
  void ShowBookInAuthor(int aID, String aName);
  void ShowBookInGenre(int aID, String aName);
}
