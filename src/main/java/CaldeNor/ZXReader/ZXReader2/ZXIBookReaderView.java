/*
 * Declares the view side of the reader: it hands out an Android View, takes in Init a listener
 * whose only callback is ShowOPDS, and receives config-change codes plus menu, find,
 * selection-mode and book-closed notices.
 */
package CaldeNor.ZXReader.ZXReader2;

import CaldeNor.ZXReader.ZXInterfaces.ZXIView;

import android.view.View;

import java.util.ArrayList;

public interface ZXIBookReaderView extends ZXIView {
    public interface ZXIBookReaderViewListener {
        void ShowOPDS();
    }

    View View();

    void Init(ZXIBookReaderViewListener AListener);

    void ConfigChanged(ArrayList<Short> AConfigCodes);

    boolean IsPortrait();
    void ShowBackInMenu(boolean AVisible);
    void ShowMenu();
    void Find(String APhrase);
    void Find(boolean AForward);
    void SelectionMode(boolean AEnabled);

    void Invalidate();

    void BookClosed();
}
