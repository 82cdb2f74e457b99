/*
 * Record with offset, length, encoding and platform defaulting to -1, and an empty string value.
 */
package ru.caldenor.zxreader;

class ZXTTFNameData
{
	public int Offset = -1;
	public String Val = "";
	public int Length = -1;
	public short Encoding = -1;
	public short Platform = -1;
}
