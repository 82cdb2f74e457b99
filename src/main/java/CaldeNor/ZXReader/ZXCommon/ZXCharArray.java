/*
 * Char buffer with a separate logical Length; only the first Length slots count for bounds checks,
 * string conversion and appends.
 */
package CaldeNor.ZXReader.ZXCommon;

public class ZXCharArray {
	public char[] Val;
	public int Length;
	
	public ZXCharArray() {
		Val = null;
		Length = 0;
	}
	public ZXCharArray(int aMaxLength) {
		Val = new char[aMaxLength];
		Length = 0;
	}
	public ZXCharArray(char[] aArray, int aLength) {
		Val = aArray;
		Length = aLength;
	}
	/**
	 * Adopts the whole array, so Length becomes its full size.
	 */
	public void Val(char[] aArray) {
		Val = aArray;
		Length = aArray.length;
	}
	/**
	 * Bounds are checked against Length, not capacity, so allocated slots past Length still throw.
	 */
	public char At(int aIndex) {
		if (aIndex < 0 || aIndex >= Length) throw new ArrayIndexOutOfBoundsException();
		return Val[aIndex];
	}
	public void At(int aIndex, char aCh) {
		if (aIndex < 0 || aIndex >= Length) throw new ArrayIndexOutOfBoundsException();
		Val[aIndex] = aCh;
	}
	/**
	 * Copies from aFirst up to Length: with Length 10 and aFirst 4 the result holds 6 chars.
	 */
	public char[] SubArray(int aFirst) {
		char[] ret = new char[Length - aFirst];
		System.arraycopy(Val, aFirst, ret, 0, ret.length);
		return ret;
	}
	public String ToString() {
		return new String(Val, 0, Length);
	}
	public String Mid(int aStart, int aLength) {
		return new String(Val, aStart, aLength);
	}
	public String Mid(int aStart) {
		return new String(Val, aStart, Length - aStart);
	}
	/**
	 * Once Length reaches the capacity, the character is dropped and the buffer does not grow.
	 */
	public void Add(char ch) {
		if (Val.length != Length) {
			Val[Length] = ch;
			Length++;
		}
	}
	public void Destructor() {
		Val = null;
	}
}
