/*
 * Maps the short codes Space, Hyphen and Tab to display text: Hyphen gives "-", and every other
 * value gives a single space.
 */
package CaldeNor.ZXReader.ZXBookParser;

abstract class ZXResourceText {
	
	public static final short Space = 0;
	public static final short Hyphen = 1;
	public static final short Tab = 2;

	public static String Get(short aStringData) {
		String ret;
		if (aStringData == ZXResourceText.Space) {
			ret = " ";
		} else if (aStringData == ZXResourceText.Hyphen) {
			ret = "-";
		} else if (aStringData == ZXResourceText.Tab) {
			ret = " ";
		} else {
			ret = " ";
		}
		return ret;
	}

}
