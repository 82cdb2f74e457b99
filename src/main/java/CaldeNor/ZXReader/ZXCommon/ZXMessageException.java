/*
 * Checked exception that carries a message and, optionally, an extra object in Additional.
 */
package CaldeNor.ZXReader.ZXCommon;

import CaldeNor.ZXReader.ZXReader2.ZXApp;

public class ZXMessageException extends Exception {
	private static final long serialVersionUID = 2L;

	public Object Additional;

	public ZXMessageException(String aMsg) {
		super(aMsg);
	}

	public ZXMessageException(String aMsg, Object aAdditional) {
		this(aMsg);

		Additional = aAdditional;
	}

	/**
	 * Treats the int as a string resource id and looks up the message text in the app's string
	 * table.
	 */
	public ZXMessageException(int aMsg) {
		this(ZXApp.Strings().Get(aMsg));
	}
}
