/*
 * Mutable holder for a value of any type, which OpenE uses as an out parameter.
 */
package CaldeNor.ZXReader.ZXCommon;

public class ZXWrapper<T> {
	public T Val;

	public ZXWrapper(T aVal) {
		Val = aVal;
	}
}
