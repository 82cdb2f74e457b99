/*
 * Holds a login name and a password as two public strings.
 */
package CaldeNor.ZXReader.ZXDialogsHelper;

public class ZXLoginPwd
{
public String Login;
public String Pwd;


public ZXLoginPwd(String aLogin, String aPwd)
//-------------------------------------------
{
	Login = aLogin;
	Pwd = aPwd;
}


}
