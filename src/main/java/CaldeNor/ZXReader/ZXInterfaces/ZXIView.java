/*
 * Base for the views here: Show takes a listener that is told OnClosed, and ConfigChanged takes a
 * list of short change codes.
 */
package CaldeNor.ZXReader.ZXInterfaces;

import java.util.ArrayList;

public interface ZXIView {
    void OnAppActivated();
    void OnAppDeActivated();

    interface ZXIViewListener {
        void OnClosed();
    }

    void Show(ZXIViewListener aViewListener);
    void Close();

    void ConfigChanged(ArrayList<Short> aChanges);
}
