package ru.caldenor.zxreader.ZXDialogsHelper;

/**
 * Вызывается после ввода строки и закрытия диалога, в котором происходит ввод строки.
 */

public interface ZXInputStringListener {
    /**
     * @param aValue Значение, которое ввёл пользователь при запросе строки.
     */
    void InputStringEntered(String aValue);
}
