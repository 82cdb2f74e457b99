/*
 * Holds a folder path and its description.
 */
package ru.caldenor.zxreader;

public class ZXRootFolderData
{
	public String Path;
	public String Description;
}
