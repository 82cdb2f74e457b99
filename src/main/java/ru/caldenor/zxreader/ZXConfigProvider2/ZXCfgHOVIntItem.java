/*
 * Stores an integer with its own-value flag as a flag byte followed by 4 value bytes. Optional
 * bounds clamp values through _Check, and neither Save nor Load stores the bounds.
 */
package ru.caldenor.zxreader.ZXConfigProvider2;

import ru.caldenor.zxreader.ZXUtils;

class ZXCfgHOVIntItem extends ZXCfgHOVItemBase<Integer> {
	// null равносилен отсутствию ограничения
	protected Integer iMin, iMax;
	public ZXCfgHOVIntItem(Integer aVal, boolean aHasOwnVal, Integer aMin, Integer aMax) {
		super(aVal, aHasOwnVal);
		iMin = aMin;
		iMax = aMax;
	}
	@Override	public int Size() { return 1 + 4; }
	@Override
	public int Save(byte[] aBuf, int aPos) {
		aBuf[aPos++] = (byte) (iHasOwnVal ? 1 : 0);
		ZXUtils.ToByteArray(iVal.intValue(), aBuf, aPos); aPos += 4;
		return aPos;
	}
	@Override
	public int Load(byte[] aBuf, int aPos) {
		int length = aBuf.length;
		if (aPos + 1 > length) return -1;
		iHasOwnVal = aBuf[aPos++] == 1 ? true : false;
		if ((aPos + 4) > length) return -1;
		// The value is taken as read and is not clamped here.
		iVal = ZXUtils.IntFromByteArray(aBuf, aPos); aPos += 4;
		return aPos;
	}
	@Override protected boolean _Equals(Integer aVal) { return iVal.equals(aVal); };
	@Override
	protected Integer _Check(Integer aVal) {
		// For example, with bounds 50..200, the value 250 becomes 200 and 20 becomes 50.
		if (iMin != null && aVal < iMin.intValue()) aVal = iMin;
		if (iMax != null && aVal > iMax.intValue()) aVal = iMax;
		return aVal;
	}
	@Override
	public ZXCfgHOVIntItem Clone() {
		ZXCfgHOVIntItem ret = new ZXCfgHOVIntItem(iVal, iHasOwnVal, iMin, iMax);
		ret.iChanged = iChanged;
		return ret;
	}
}
