/*
 * Byte codes for a token's link kind: none, link or note.
 */
package ru.caldenor.zxreader.ZXBookReader;

abstract class ZXTokenLinkType
{
	public static final byte None    = 0;
	public static final byte Link    = 1;
	public static final byte Note    = 2;
}
