/*
 * Stores a boolean together with its own-value flag as two bytes, the flag first and then the
 * value. Load reads them back in the same order.
 */
package ru.caldenor.zxreader.ZXConfigProvider2;

// Has Own Value - сам или отнаследовал у пагрента
class ZXCfgHOVBoolItem extends ZXCfgHOVItemBase<Boolean> {
	public ZXCfgHOVBoolItem(Boolean aVal, boolean aHasOwnVal) {
		super(aVal, aHasOwnVal);
	}
	@Override
	public int Size() { return 2; }
	@Override
	public int Save(byte[] aBuf, int aPos) {
		aBuf[aPos++] = (byte) (iHasOwnVal ? 1 : 0);
		aBuf[aPos++] = (byte) (iVal ? 1 : 0);
		return aPos;
	}
	@Override
	public int Load(byte[] aBuf, int aPos) {
		if (aPos + 1 > aBuf.length) return -1;
		// The flag is set before the second check, so a buffer that ends after one byte returns -1
		// with the flag already updated.
		iHasOwnVal = aBuf[aPos++] == 1 ? true : false;
		if (aPos + 1 > aBuf.length) return -1;
		iVal = aBuf[aPos++] == 1 ? true: false;
		return aPos;
	}
	@Override protected boolean _Equals(Boolean aVal) { return iVal == aVal; };
	@Override
	public ZXCfgHOVBoolItem Clone() {
		ZXCfgHOVBoolItem ret = new ZXCfgHOVBoolItem(iVal, iHasOwnVal);
		ret.iChanged = iChanged;
		return ret;
	}
}
