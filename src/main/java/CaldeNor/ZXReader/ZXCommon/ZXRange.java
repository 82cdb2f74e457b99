/*
 * Pair of int bounds that are both -1 until set; Clone copies them into a new instance.
 */
package CaldeNor.ZXReader.ZXCommon;

public class ZXRange {
	public int First = -1;
	public int Last = -1;
	
	public ZXRange Clone() {
		ZXRange ret = new ZXRange();
		ret.First = this.First;
		ret.Last = this.Last;
		return ret;
	}
}
