/*
 * String with a length cap: CheckLength truncates Val to MaxLength when called, so a cap of 5
 * turns "abcdefg" into "abcde".
 */
package CaldeNor.ZXReader.ZXCommon;

public class ZXString {
	public String Val = "";
	public int MaxLength;
	
	public ZXString() {
		MaxLength = 9999999;
	}

	public ZXString(int aMaxlength) {
		MaxLength = aMaxlength;
	}

	public ZXString(String src) {
		this();
		
		Val = src;
	}
	
	/**
	 * A null Val counts as length 0.
	 */
	public int Length() {
		return Val == null
				? 0
				: Val.length();
	}

	public void CheckLength() {
		if (Length() > MaxLength)
			Val = Val.substring(0, MaxLength);
	}

	public ZXString Clone() {
		ZXString ret = new ZXString(MaxLength);
		ret.Val = Val;
		return ret;
	}
}
