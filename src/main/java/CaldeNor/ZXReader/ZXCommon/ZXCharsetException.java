/*
 * Checked exception for charset errors; the int constructor looks up its message as a string
 * resource through ZXApp.Strings().
 */
package CaldeNor.ZXReader.ZXCommon;

import CaldeNor.ZXReader.ZXReader2.ZXApp;

public class ZXCharsetException extends Exception {
	private static final long serialVersionUID = 1L;

	public ZXCharsetException(String aMsg) {
		super(aMsg);
	}
	public ZXCharsetException(int aMsg) {
		this(ZXApp.Strings().Get(aMsg));
	}
}
