/*
 * Byte constants 0 to 4 used as partition identifiers; the abstract class only holds them.
 */
package ru.caldenor.zxreader.ZXConfigView;

abstract class ZXPartition
{
	public static final byte View = 0;
	public static final byte Controls = 1;
	public static final byte System = 2;
	public static final byte ChooseType = 3;
	public static final byte Dummy = 4;
}
