/*
 * Declares the device and platform queries and actions the reader needs. These cover e-ink model
 * checks with Sony update-mode values, keyboard and clipboard handling, screen size, orientation
 * and DPI, brightness, SD card state, API level, app restart and vibration.
 */
package CaldeNor.ZXReader.ZXReader2;

import CaldeNor.ZXReader.ZXCommon.ZXSize;

import android.view.View;
import android.view.Window;

public interface ZXISystemProvider {
    /**
     * State codes that SDCardState returns as a byte; the class is abstract and holds only
     * constants.
     */
    abstract class ZXSDCardState {
        public static final byte NOT_PRESENT = 0;
        public static final byte NOT_WRITEABLE = 1;
        public static final byte PRESENT = 2;
    }


    boolean IsEInk();

    boolean IsEInkNook1();

    boolean IsEInkNook2();

    boolean IsEInkNookAny();

    boolean IsEInkOnyx();

    boolean IsEInkSony();

    boolean IsEInkTexet();
    int EInkSonyFullUpdateMode();
    int EInkSonyFastUpdateMode();

    boolean IsNoKeyboard();

    // Скрыть или закрыть клавиатуру
    void CloseKeyboard(View AAnchor);

    boolean IsKeyboardActive();

    void ToClipboard(String AText);

    boolean IsSmallResolution();

    boolean IsPortrait();

    ZXSize PortraitScreenSize();

    ZXSize CurrentScreenSize();

    int DPI();

    int SystemCfgScreenOffTimeout();

    // Устанавливает яркость экрана
    void SetBrightness(Window activityWindow, float ABrightness);

    byte SDCardState();

    int ApiLevel();

    // Перезагружает приложение
    void RestartApp();


    boolean IsImmersiveModeAllowed();
    void Vibro();
}
