/*
 * Stores a byte value with optional bounds. Only the value is written, so the bounds always come
 * from the constructor and not from stored data.
 */
package ru.caldenor.zxreader.ZXConfigProvider2;

class ZXCfgByteItem extends ZXCfgItemBase<Byte> {
	// null равносилен отсутствию ограничения
	protected Byte iMin, iMax;
	public ZXCfgByteItem(Byte aVal, Byte aMin, Byte aMax) {
		super(aVal);
		iMin = aMin;
		iMax = aMax;
	}
	@Override
	public int Save(byte[] aBuf, int aPos) {
		// Сохраняем только значения
		aBuf[aPos++] = iVal;
		return aPos;
	}
	@Override
	public int Load(byte[] aBuf, int aPos) {
		if (aPos + 1 > aBuf.length) return -1;
		// The byte is stored as read, with no bounds check here.
		iVal = aBuf[aPos++];
		return aPos;
	}
	@Override
	protected Byte _Check(Byte aVal) {
		// Clamps into the bounds, for example 5 with bounds 0..3 becomes 3; a null bound is
		// skipped.
		if (iMin != null && aVal < iMin) aVal = iMin;
		if (iMax != null && aVal > iMax) aVal = iMax;
		return aVal;
	}
	@Override
	public ZXCfgByteItem Clone() {
		ZXCfgByteItem ret = new ZXCfgByteItem(iVal, iMin, iMax);
		ret.iChanged = iChanged;
		return ret;
	}
	@Override public int Size() { return 1; }
	@Override protected boolean _Equals(Byte aVal) {
		return iVal.equals(aVal);
	};
}
