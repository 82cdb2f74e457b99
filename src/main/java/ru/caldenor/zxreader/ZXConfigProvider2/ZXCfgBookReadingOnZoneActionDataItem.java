/*
 * Stores a fixed 5 by 5 grid of screen zones, each with a 3 by 2 table of command bytes indexed by
 * action and mode. Save writes the four grid sizes and then the 150 command bytes, column by
 * column. Load reads the sizes from the buffer and writes the values into the grid cells that
 * already exist. Clone builds a new grid of equal size and copies every cell.
 */
package ru.caldenor.zxreader.ZXConfigProvider2;

import java.lang.reflect.Array;

import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;

class ZXCfgBookReadingOnZoneActionDataItem extends ZXCfgItemBase<ZXIConfigProvider.ZXBookReadingOnZoneActionData[][]> {
	public ZXCfgBookReadingOnZoneActionDataItem(ZXIConfigProvider.ZXBookReadingOnZoneActionData[][] aVal) {
		super(aVal);
	}
	// Размер 4 (заголовок) + 5 * 5 (зоны) * 3 (действия) * 2 (режимы)
	@Override
	public int Size() { return 4 + 5 * 5 * 3 * 2; }
	@Override
	public int Save(byte[] aBuf, int aPos) {
		aBuf[aPos++] = 5;
		aBuf[aPos++] = 5;
		aBuf[aPos++] = 3;
		aBuf[aPos++] = 2;
		for (byte col = 0; col < 5; col++) {
			for (byte row = 0; row < 5; row++) {
				// iVal must be a fully populated 5 by 5 grid, with no null cells.
				ZXIConfigProvider.ZXBookReadingOnZoneActionData zone = iVal[col][row];
				for (byte action = 0; action < 3; action++) {
					for (byte mode = 0; mode < 2; mode++) {
						aBuf[aPos++] = zone.Cmd(mode, action);
					}
				}
			}
		}
		return aPos;
	}
	@Override
	public int Load(byte[] aBuf, int aPos) {
		int pos = aPos;
		byte cntAction, cntMode;
		
		// Each count is read as a signed byte, and a zero or negative count reads no commands on
		// that level.
		if (pos + 1 > aBuf.length) return -1;  byte cntCols = aBuf[pos++];
		if (pos + 1 > aBuf.length) return -1;  byte cntRows = aBuf[pos++];
		if (pos + 1 > aBuf.length) return -1;  cntAction = aBuf[pos++];
		if (pos + 1 > aBuf.length) return -1;  cntMode = aBuf[pos++];
		for (byte col = 0; col < cntCols; col++) {
			for (byte row = 0; row < cntRows; row++) {
				for (byte action = 0; action < cntAction; action++) {
					for (byte mode = 0; mode < cntMode; mode++) {
						// Из входящего буффера берем новые значения
						if (pos + 1 > aBuf.length) return -1;
						byte cmd = aBuf[pos++];
						// В список загоняем только актуальные значения
						if (col < 5 && row < 5 && action < 3 && mode < 2) iVal[col][row].Cmd(mode, action, cmd);
					}
				}
			}
		}
	    return pos;
	}
	@Override
	protected boolean _Equals(ZXIConfigProvider.ZXBookReadingOnZoneActionData[][] aVal) {
		for (byte col = 0; col < 5; col++) {
			for (byte row = 0; row < 5; row++) {
				if (!iVal[col][row].Equals(aVal[col][row])) return false;
			}
		}
		return true;
	};
	@Override
	public ZXCfgBookReadingOnZoneActionDataItem Clone() {
		ZXCfgBookReadingOnZoneActionDataItem ret = new ZXCfgBookReadingOnZoneActionDataItem(Clone(iVal));
		ret.iChanged = iChanged;
		return ret;
	}
	/**
	 * The new grid takes its row length from the first row, so aVal must have at least one row and
	 * every row must be the same length.
	 */
	static public ZXIConfigProvider.ZXBookReadingOnZoneActionData[][] Clone(ZXIConfigProvider.ZXBookReadingOnZoneActionData[][] aVal) {
		int[] dims = new int[] {aVal.length, aVal[0].length};
		ZXIConfigProvider.ZXBookReadingOnZoneActionData[][] val = (ZXIConfigProvider.ZXBookReadingOnZoneActionData[][]) Array.newInstance(ZXIConfigProvider.ZXBookReadingOnZoneActionData.class, dims);
		for (int i = 0; i < aVal.length; i++) {
			ZXIConfigProvider.ZXBookReadingOnZoneActionData[] d = aVal[i];
			for (int j = 0; j < d.length; j++) {
				val[i][j] = aVal[i][j].Clone();
			}
		}
		return val;
	}
}
