package ru.caldenor.zxreader.ZXReader2;

/**
 * Cache of book data keyed by any object. Each call can throw.
 */
public interface ZXIBooksCacheProvider
{
	/**
	 * Создать данные в кеше
	 * @param aKey Ключ
	 * @throws Exception
	 */
	public String CreateE(Object aKey) throws Exception;

	/**
	 * Получить данные из кеша
	 * @param aKey Ключ
	 * @throws Exception
	 */
	public String GetE(Object aKey) throws Exception;

	/**
	 * Удалить данные из кеша
	 * @param aKey Ключ
	 */
	public void RemoveE(Object aKey) throws Exception;
}
