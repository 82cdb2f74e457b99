/*
 * Adds an own-value flag to a config item and a setter that updates the value and the flag
 * together.
 */
package ru.caldenor.zxreader.ZXConfigProvider2;

// Has Own Value - сам или отнаследовал у пагрента
abstract class ZXCfgHOVItemBase<T> extends ZXCfgItemBase<T> {
	protected boolean iHasOwnVal;
	public ZXCfgHOVItemBase(T aVal, boolean aHasOwnVal) {
		super(aVal);
		iHasOwnVal = aHasOwnVal;
	}
	public boolean Val(T aVal, boolean aHasOwnVal) {
		boolean ret = Val(aVal);
		// A flag change alone still sets iChanged and makes the result true.
		if (iHasOwnVal != aHasOwnVal) { iHasOwnVal = aHasOwnVal; iChanged = true; ret = true; };
		return ret;
	}
	public boolean HasOwnVal() { return iHasOwnVal; }
}
