/*
 * Stores a boolean as one byte, 1 for true and 0 for false. Clone copies the value and the changed
 * flag.
 */
package ru.caldenor.zxreader.ZXConfigProvider2;

class ZXCfgBoolItem extends ZXCfgItemBase<Boolean> {
	public ZXCfgBoolItem(Boolean aVal) {
		super(aVal);
	}
	@Override	public int Size() { return 1; }
	@Override	public int Save(byte[] aBuf, int aPos) {
		aBuf[aPos++] = (byte) (iVal ? 1 : 0);
		return aPos;
	}
	@Override	public int Load(byte[] aBuf, int aPos) {
		if (aPos + 1 > aBuf.length) return -1;
		// Any byte other than 1 loads as false.
		iVal = aBuf[aPos++] == 1 ? true: false;
		return aPos;
	}
	@Override protected boolean _Equals(Boolean aVal) { return iVal == aVal; };
	@Override
	public ZXCfgBoolItem Clone() {
		ZXCfgBoolItem ret = new ZXCfgBoolItem(iVal);
		ret.iChanged = iChanged;
		return ret;
	}
}
