/*
 * Maps the short codes used in parsed text to the string each renders as: a hyphen, or a single
 * space for space, tab and any unknown code.
 */
package ru.caldenor.zxreader.ZXBookParser;

abstract class ZXResourceText {

	public final static short Space = 0;
	public final static short Hyphen = 1;
	public final static short Tab = 2;

	public static String Get(short aStringData) {
		switch (aStringData) {
		case Space: return " ";
		case Hyphen: return "-";
		case Tab: return " ";
		default: return " ";
		}
	}
	
}
