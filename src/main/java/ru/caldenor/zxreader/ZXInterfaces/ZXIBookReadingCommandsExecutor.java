/*
 * Executes reading and autoturning commands given as byte codes and applies font, brightness and
 * interval changes; its listener is asked to show the downloader or citations.
 */
package ru.caldenor.zxreader.ZXInterfaces;

public interface ZXIBookReadingCommandsExecutor
{
	interface ZXIBookReadingCommandsExecutorListener
	{
		void ShowDownloader();
		void ShowCitations();
	}
	
	void Init(ZXIBookReadingCommandsExecutorListener aListener);
	void ExecuteAutoturningCommand(byte aCommand);
	void ExecuteReadingCommand(byte aCommand);
	void FontChange(short aValue);
	void BrightnessChange(int aValue);
	void ParagraphBetweenLinesIntervalChange(byte aValue);
}
