package ru.caldenor.zxreader.ZXDialogsHelper;

/**
 * Успешное получение набора логин+пароль пользователем, или его отказ.
 */

public interface ZXInputLoginPwdListener {
    void OnCancel();
    /**
     * The values come from the input fields as typed. They may be empty but are never null.
     */
    void OnSuccess(String aLogin, String aPassword);
}
