package ru.caldenor.zxreader.ZXOPDSView;

/**
 * Callback from the OPDS directory chooser. A false return reports that the choice was not
 * handled.
 */
interface ZXOpdsDirectoryChooserListener
{
	/**
	 * Действие при выборе каталога ОПДС
	 * @param aPath Путь к файлу/каталогу
	 * @param aType Тип файла
	 * @return Успешность обработки выбора
	 */
	public boolean Choosed(String aPath, byte aType);
}
