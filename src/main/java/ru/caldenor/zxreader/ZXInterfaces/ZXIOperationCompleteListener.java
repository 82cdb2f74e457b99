/*
 * Callback with a single Complete method that carries no result data.
 */
package ru.caldenor.zxreader.ZXInterfaces;

public interface ZXIOperationCompleteListener
{
	public void Complete();
}
