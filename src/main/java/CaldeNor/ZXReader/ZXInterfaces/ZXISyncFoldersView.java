/*
 * Sync folders view that adds nothing beyond ZXIView.
 */
package CaldeNor.ZXReader.ZXInterfaces;

public interface ZXISyncFoldersView extends ZXIView {
}
