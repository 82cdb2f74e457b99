/*
 * Font family, style and file; Equals ignores the file name.
 */
package ru.caldenor.zxreader;

class ZXTTFData
{
	public String Family;
	public byte Style = 0;
	public String Filename;
	
	public boolean Equals(ZXTTFData d)
	{
		return d.Family.equals(Family) && d.Style == Style; 
	}
}
