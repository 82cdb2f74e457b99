/*
 * Pairs a login with a password; InputLoginPwd reads both to prefill its fields.
 */
package ru.caldenor.zxreader.ZXDialogsHelper;

/**
 * Набор логина и пароля
 */

public class ZXLoginPwd {
    public String Login;
    public String Pwd;

    public ZXLoginPwd(String aLogin, String aPwd) {
        Login = aLogin;
        Pwd = aPwd;
    }
}
