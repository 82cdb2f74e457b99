/*
 * Byte codes for ZXToken.Type, telling images, text runs, spaces, hyphens and end-of-line markers
 * apart from None.
 */
package ru.caldenor.zxreader.ZXBookReader;

abstract class ZXTokenType
{
	public static final byte None       = 0;
	public static final byte Image      = 1;
	public static final byte Text       = 2;
	public static final byte EOL        = 3;    //end-of-line
	public static final byte Space      = 4;
	public static final byte Hyphen     = 5;
}
