package ru.caldenor.zxreader.ZXDialogsHelper;

import android.view.Menu;

public interface ZXIMenuProvider {
    /**
     * Метод вызываемый при создании главного меню
     */

    boolean OnCreateOptionsMenu(Menu menu);

    /**
     * Called with the same menu as OnCreateOptionsMenu, to update it before it is shown.
     */
    boolean OnPrepareOptionsMenu(Menu menu);
}
