/*
 * Mutable boolean box whose value can be changed in place.
 */
package CaldeNor.ZXReader.ZXCommon;

public class ZXBool {
	public boolean Val;
	
	public ZXBool(boolean aVal) {
		Val = aVal;
	}
}
