package ru.caldenor.zxreader.ZXReader2;

import android.view.View;
import android.view.Window;

import ru.caldenor.zxreader.ZXCommon.ZXSize;

/**
 * Platform and device queries used by the reader, so callers do not touch Android APIs directly.
 */
public interface ZXISystemProvider {
    /**
     * Byte codes returned by SDCardState(), ordered from least to most available.
     */
    public static abstract class ZXSDCardState
    {
        /**
         * Карта памяти отсутствует, или находится в состоянии "отключена".
         */
        public static final byte NOT_PRESENT = 0;
        /**
         * Карта памяти подключена в режиме "только чтение", или она защищена от записи.
         */
        public static final byte NOT_WRITEABLE = 1;
        /**
         * Карта памяти подключена и доступна для записи.
         */
        public static final byte PRESENT = 2;
    }

    int DPI();
    boolean IsSmallResolution();
    /**
     * A zero-sized or square screen also counts as portrait.
     */
    boolean IsPortrait();
    ZXSize CurrentScreenSize();
    /**
     * The shorter screen side is always the width, whatever the current orientation.
     */
    ZXSize PortraitScreenSize();
    int ApiLevel();
    boolean IsImmersiveModeAllowed();
    void Vibro();
    /**
     * Определяет текущее состояние карты SDCard.
     *
     * @return Возвращает одно из значений {@link ZXSDCardState}.
     */
    byte SDCardState();

    void SetBrightness(Window aWindow, float aBrightness);
    /**
     * Возвращает таймаут в мс., указанный в настройках системы для отключения экрана,
     * или 15000, если не удалось определить.
     */
    int SystemCfgScreenOffTimeout();

    boolean IsKeyboardActive();
    boolean IsNoKeyboard();
    void CloseKeyboard(View aEditView);

    void RestartApp();
    void ToClipboard(String aText);

    boolean IsEInkTexet();
    boolean IsEInkOnyx();
    boolean IsEInkSony();
    boolean IsEInkNook1();
    boolean IsEInkNook2();
    boolean IsEInkNookAny();
    boolean IsEInk();

    /**
     * Flag sets for partial and full e-ink page refreshes.
     */
    int EInkSonyFastUpdateMode();
    int EInkSonyFullUpdateMode();
}
