/*
 * Stores the list of key-to-command bindings as one config item. Each binding has a 4-byte key
 * code and a 3 by 2 table of command bytes, indexed by action and mode. Save writes a header
 * holding the binding count, the action count and the mode count, then one record per binding.
 * Load reads those counts back from the buffer, so it can read records that have other table
 * sizes. Clone and the static Clone copy every binding, so copies share no entries.
 */
package ru.caldenor.zxreader.ZXConfigProvider2;

import java.util.ArrayList;

import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXUtils;

class ZXCfgBookReadingOnKeyActionDataItem  extends ZXCfgItemBase<ArrayList<ZXIConfigProvider.ZXBookReadingOnKeyActionData>> {
	public ZXCfgBookReadingOnKeyActionDataItem(ArrayList<ZXIConfigProvider.ZXBookReadingOnKeyActionData> aVal) {
		super(aVal);
	}

	// Размер 2(кол-во кнопок) + 1(кол-во действий) + 1(кол-во режимов) + (4(код кнопки) + 3 * 2(cmd)) * кол-во кнопок
	@Override
	public int Size() { return 2 + 1 + 1 + 4 * iVal.size() + 3 * 2 * iVal.size(); }

	/**
	 * The buffer must have Size() bytes free from aPos, since nothing is checked here. Commands
	 * are written action by action, with both modes for each action.
	 */
	@Override
	public int Save(byte[] aBuf, int aPos) {
		ZXUtils.ToByteArray((short)iVal.size(), aBuf, aPos); aPos += 2;
		aBuf[aPos++] = 3;
		aBuf[aPos++] = 2;
		for (int key = 0; key < iVal.size(); key++) {
			ZXIConfigProvider.ZXBookReadingOnKeyActionData kd = iVal.get(key);
			ZXUtils.ToByteArray(kd.Code(), aBuf, aPos); aPos += 4;
			for (byte action = 0; action < 3; action++) {
				for (byte mode = 0; mode < 2; mode++) {
					aBuf[aPos++] = kd.Cmd(mode, action);
				}
			}
		}
		return aPos;
	}

	/**
	 * Counts are read from the buffer, so records with more actions or modes are stepped over and
	 * only the first 3 by 2 are kept. Returns -1 if the buffer ends early, and iVal keeps its
	 * value.
	 */
	@Override
	public int Load(byte[] aBuf, int aPos) {
		int pos = aPos;
		byte cntAction, cntMode;
		ArrayList<ZXIConfigProvider.ZXBookReadingOnKeyActionData> list = new ArrayList<ZXIConfigProvider.ZXBookReadingOnKeyActionData>();
		
		if (pos + 2 > aBuf.length) return -1;  short cntKeys = ZXUtils.ShortFromByteArray(aBuf, pos); pos += 2;
		if (pos + 1 > aBuf.length) return -1;  cntAction = aBuf[pos++];
		if (pos + 1 > aBuf.length) return -1;  cntMode = aBuf[pos++];
		for (int key = 0; key < cntKeys; key++) {
			// The whole record is checked before it is read, so a short record returns -1 before
			// any of its bytes are used.
			if (pos + 4 + cntMode * cntAction > aBuf.length) return -1;
			int code = ZXUtils.IntFromByteArray(aBuf, pos); pos += 4;
			// A table entry that the record does not cover keeps whatever value the new binding
			// object starts with.
			ZXIConfigProvider.ZXBookReadingOnKeyActionData kd = new ZXIConfigProvider.ZXBookReadingOnKeyActionData(code);
			for (byte action = 0; action < cntAction; action++) {
				for (byte mode = 0; mode < cntMode; mode++) {
					// Из входящего буффера берем новые значения
					byte cmd = aBuf[pos++];
					// В список загоняем только актуальные значения
					if (action < 3 && mode < 2) kd.Cmd(mode, action, cmd);
				}
			}
			list.add(kd);
		}
		// iVal is replaced only after every record has been read, so a failed load leaves the old
		// list in place.
		iVal = list;
	    return pos;
	}
	/**
	 * Order is ignored, and the lists match when their sizes are equal and each current binding
	 * has an Equals match somewhere in aVal.
	 */
	@Override
	protected boolean _Equals(ArrayList<ZXIConfigProvider.ZXBookReadingOnKeyActionData> aVal) {
		int cntOld = iVal.size();
		int cntNew = aVal.size();
		if (cntOld == cntNew) {
			for (ZXIConfigProvider.ZXBookReadingOnKeyActionData old: iVal) {
				boolean exists = false;
				for (ZXIConfigProvider.ZXBookReadingOnKeyActionData _new: aVal) {
					if (_new.Equals(old)) {
						exists = true; break;
					}
				}
				if (!exists) return false;
			}
			return true;
		} else {
			return false;
		}
	};
	@Override
	public ZXCfgBookReadingOnKeyActionDataItem Clone() {
		// The copy keeps the changed flag, so a copy still needs saving if the source did.
		ZXCfgBookReadingOnKeyActionDataItem ret = new ZXCfgBookReadingOnKeyActionDataItem(Clone(iVal));
		ret.iChanged = iChanged;
		return ret;
	}
	static public ArrayList<ZXIConfigProvider.ZXBookReadingOnKeyActionData> Clone(ArrayList<ZXIConfigProvider.ZXBookReadingOnKeyActionData> vals) {
		ArrayList<ZXIConfigProvider.ZXBookReadingOnKeyActionData> ret = new ArrayList<ZXIConfigProvider.ZXBookReadingOnKeyActionData>(vals.size());
		for (ZXIConfigProvider.ZXBookReadingOnKeyActionData val: vals) {
			ret.add(val.Clone());
		}
		return ret;
	}
}
