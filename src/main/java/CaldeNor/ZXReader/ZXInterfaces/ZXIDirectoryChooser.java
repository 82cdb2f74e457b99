/*
 * Directory picker view; Init takes whether creating directories is allowed, a path and a listener
 * whose Choosed call returns a boolean.
 */
package CaldeNor.ZXReader.ZXInterfaces;

public interface ZXIDirectoryChooser extends ZXIView {
    interface ZXDirectoryChooserListener {
        boolean Choosed(String aNewPath);
    }

    void Init(boolean aAllowCreate, String aPath, ZXDirectoryChooserListener aListener);
}
