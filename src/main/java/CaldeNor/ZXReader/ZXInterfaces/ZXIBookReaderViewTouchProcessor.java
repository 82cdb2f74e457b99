/*
 * Receives reader-view touch events through Process, which returns a boolean, plus notices that
 * the side menu closed or is sliding and lists of config changes.
 */
package CaldeNor.ZXReader.ZXInterfaces;

import android.view.MotionEvent;

import java.util.ArrayList;

public interface ZXIBookReaderViewTouchProcessor {
    boolean Process(MotionEvent aMotionEvent);
    void SideMenuClosed();
    void SideMenuSliding();
    void ConfigChanged(ArrayList<Short> aChanges);
}
