/*
 * View initialised with a ZXIConfigProvider.
 */
package ru.caldenor.zxreader.ZXInterfaces;

public interface ZXIConfigView extends ZXIView2
{
	void Init(ZXIConfigProvider configProvider);
}
