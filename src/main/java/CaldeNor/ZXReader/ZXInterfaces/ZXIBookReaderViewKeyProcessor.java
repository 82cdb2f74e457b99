/*
 * Receives reader-view key events through Process, which returns a boolean, and can be
 * deactivated.
 */
package CaldeNor.ZXReader.ZXInterfaces;

import android.view.KeyEvent;

public interface ZXIBookReaderViewKeyProcessor {
    boolean Process(KeyEvent aKeyEvent);

    void DeActivate();
}
