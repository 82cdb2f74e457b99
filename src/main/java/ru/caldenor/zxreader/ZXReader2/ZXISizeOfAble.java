package ru.caldenor.zxreader.ZXReader2;

/**
 * Implemented by objects that report an approximate memory footprint.
 */
public interface ZXISizeOfAble
{
	/**
	 * Приблизительный размер памяти, занимаемый данным объектом
	 */
	public int SizeOf();
}
