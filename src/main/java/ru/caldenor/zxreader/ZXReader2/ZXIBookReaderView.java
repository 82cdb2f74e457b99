package ru.caldenor.zxreader.ZXReader2;

import android.view.View;

import java.util.ArrayList;

import ru.caldenor.zxreader.ZXInterfaces.ZXIView2;

/**
 * Интерфейс формы чтения книги
 */
public interface ZXIBookReaderView extends ZXIView2
{
	/**
	 * Отображение
	 * @return View
	 */
	public View View();

	/**
	 * Обновить
	 */
	public void Invalidate();

	/**
	 * Признак того, что текущая ориентация экрана - портретная
	 */
	public boolean IsPortrait();

	/**
	 * Supplies the listener the view calls for actions such as showing OPDS.
	 */
	public void Init(ZXIBookReaderViewListener aListener);

	public void SelectionMode(boolean aEntered);

	/**
	 * One overload repeats the search forward or backward; the other starts a search for the given
	 * text.
	 */
	public void Find(boolean aNext);

	public void Find(String aText);

	public void ShowBackInMenu(boolean aShow);

	public void ShowMenu();

	public void BookClosed();

	@Override
	public void ConfigChanged(ArrayList<Short> aKeys);

	/**
	 * Прослушиватель действий
	 */
	public static interface ZXIBookReaderViewListener
	{
		/**
		 * Показать ОПДС
		 */
		public void ShowOPDS();
	}
}
