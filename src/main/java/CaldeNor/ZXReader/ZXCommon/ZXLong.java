/*
 * Mutable holder for a long, so a method can hand back a value through a parameter.
 */
package CaldeNor.ZXReader.ZXCommon;

public class ZXLong {
	public long Val;

	public ZXLong(long aVal) { Val = aVal; }
}
