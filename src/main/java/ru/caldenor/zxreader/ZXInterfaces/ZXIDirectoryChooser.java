/*
 * Chooses a path in file or directory mode, reporting it to a listener that returns a boolean.
 */
package ru.caldenor.zxreader.ZXInterfaces;

public interface ZXIDirectoryChooser extends ZXIView2
{
	interface ZXDirectoryChooserListener
	{
		boolean Choosed(String path);
	}
	
	void Init(boolean fileMode, String defaultPath, ZXDirectoryChooserListener listener);
}
