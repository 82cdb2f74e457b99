/*
 * Mutable float box whose value can be changed in place.
 */
package CaldeNor.ZXReader.ZXCommon;

public class ZXFloat {
	public float Val;
	
	public ZXFloat(float aVal) {
		Val = aVal;
	}
}
