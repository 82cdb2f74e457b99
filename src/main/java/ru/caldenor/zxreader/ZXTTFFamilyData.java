/*
 * Holds file names for a font family's four styles. Each getter returns its own name, or falls
 * back through the others in a set order, and returns null only when all four are null. For
 * example, with only italic set, RegularFilename checks bold, then italic, and returns the italic
 * file. BoldFilename tries regular, then bold-italic, then italic, also ending on italic.
 */
package ru.caldenor.zxreader;

public class ZXTTFFamilyData
{
	private String iRegularFilename = null;
	private String iBoldFilename;
	private String iItalicFilename;
	private String iBoldItalicFilename;
	
	public String RegularFilename()
	{
		String ret = iRegularFilename;
		if (ret == null)
		{
			ret = iBoldFilename;
			if (ret == null) ret = iItalicFilename;
			if (ret == null) ret = iBoldItalicFilename;
		}
		return ret;
	}
	public void RegularFilename(String aVal)
	{
		iRegularFilename = aVal;
	}
	
	public String BoldFilename()
	{
		String ret = iBoldFilename;
		if (ret == null)
		{
			ret = iRegularFilename;
			if (ret == null) ret = iBoldItalicFilename;
			if (ret == null) ret = iItalicFilename;
		}
		return ret;
	}
	public void BoldFilename(String aVal)
	{
		iBoldFilename = aVal;
	}
	
	public String ItalicFilename()
	{
		String ret = iItalicFilename;
		if (ret == null)
		{
			ret = iRegularFilename;
			if (ret == null) ret = iBoldItalicFilename;
			if (ret == null) ret = iBoldFilename;
		}
		return ret;
	}
	public void ItalicFilename(String aVal)
	{
		iItalicFilename = aVal;
	}
	
	public String BoldItalicFilename()
	{
		String ret = iBoldItalicFilename;
		if (ret == null)
		{
			ret = iItalicFilename;
			if (ret == null) ret = iBoldFilename;
			if (ret == null) ret = iRegularFilename;
		}
		return ret;
	}
	
	public void BoldItalicFilename(String aVal)
	{
		iBoldItalicFilename = aVal;
	}	
}
