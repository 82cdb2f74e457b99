/*
 * Callback for InputLoginPwd: OnSuccess gets login and password, OnCancel reports cancellation.
 */
package CaldeNor.ZXReader.ZXDialogsHelper;

public interface
ZXInputLoginPwdListener
{
   void OnSuccess(String aLogin, String aPwd);
   void OnCancel();
}
