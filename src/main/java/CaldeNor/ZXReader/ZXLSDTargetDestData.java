/*
 * Holds one fixed-size record of an ID, a destination and a type byte, and writes it to or reads
 * it from a byte array at a given offset. The two ints go through ZXUtils and the type byte
 * follows them. Create makes a blank instance and fills it from the array, so any instance can act
 * as a factory for items read from a buffer.
 */
package CaldeNor.ZXReader;

import ru.caldenor.zxreader.ZXUtils;

class ZXLSDTargetDestData extends ZXFileArrayItemBase
{
	public int   ID;
	public int   Dest;
	public byte  Type;
	
	public ZXLSDTargetDestData(int aID)
	{
		ID   = aID;
		Dest = -1;
		Type = -1;
	}

	private ZXLSDTargetDestData()
	{
		ID   = -1;
		Dest = -1;
		Type = -1;
	}
	
	@Override
	public int SizeOf()
	{
		// 4 bytes for ID, 4 for Dest and 1 for Type, which matches the offsets advanced in
		// ToByteArray and FromByteArray.
		return 9;
	}
	
	public ZXLSDTargetDestData Clone()
	{
		ZXLSDTargetDestData ret = new ZXLSDTargetDestData(ID);
		ret.Dest = Dest;
		ret.Type = Type;
		return ret;
	}
	
	@Override
	public void ToByteArray(byte[] aArray, int aOffset)
	{
		int curOffset = aOffset;
		ZXUtils.ToByteArray(ID, aArray, curOffset); curOffset += 4;
		ZXUtils.ToByteArray(Dest, aArray, curOffset); curOffset += 4;
		aArray[curOffset] = Type; curOffset += 1;
	}

	@Override
	public void FromByteArray(byte[] aArray, int aOffset)
	{
		int curOffset = aOffset;
		ID = ZXUtils.IntFromByteArray(aArray, curOffset); curOffset += 4;
		Dest = ZXUtils.IntFromByteArray(aArray, curOffset); curOffset += 4;
		Type = aArray[curOffset]; ++curOffset;
	}
	
	@Override
	public ZXFileArrayItemBase Create(byte[] aArray, int aOffset)
	{
		ZXLSDTargetDestData ret = new ZXLSDTargetDestData();
		ret.FromByteArray(aArray, aOffset);
		return ret;
	}

	public boolean IsEqual(ZXLSDTargetDestData aItem)
	{
		return aItem.ID   == ID &&
				aItem.Dest == Dest &&
				aItem.Type == Type;
	}
}
