/*
 * Byte codes for configuration sections: View to ChooseType are 0 to 3, Dummy 4.
 */
package CaldeNor.ZXReader.ZXConfigView;

abstract class ZXPartition{
	public static final byte Dummy=4;
	public static final byte View=0;
	public static final byte Controls=1;
	public static final byte System=2;
	public static final byte ChooseType=3;
}
