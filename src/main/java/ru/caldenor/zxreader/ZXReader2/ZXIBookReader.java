package ru.caldenor.zxreader.ZXReader2;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;

import ru.caldenor.zxreader.ZXInterfaces.ZXIBookFileParser;

/**
 * Reader of one open book: navigation, search, selection, bookmarks, citations, auto-turning and
 * touch handling.
 */
public interface ZXIBookReader
{
	/**
	 * Прослушиватель изменения обработки кнопки "Назад"
	 */
	public static interface ZXIOnChangeKeyBackProcessingListener
	{
		/**
		 * Обработчик
		 * @param aIsReading Признак обработки
		 */
		public void Changed(boolean aIsReading);
	}

	/**
	 * Прослушиватель фатальной ошибки в ридере
	 */
	public static interface ZXIBookReaderOnFatalErrorListener
	{
		/**
		 * На книге или читалке возникла ошибка, дальнейшая отработка невозможна
		 */
		public void OnFatalError();
	}

	/**
	 * IDBook открытой книги
	 */
	public int IDBook();

	/**
	 * Показать контекстное меню
	 * @param aPoint Где прикоснулись
	 */
	public void ContextMenu(Point aPoint);

	public void ContextMenuForSelected();

	/**
	 * Проинициализировать вьюпорт
	 */
	public void Viewport(Rect aRect);

	/**
	 * Изменились параметры чтения
	 * @param aKeys Список кодов изменившихся параметров или null
	 */
	void ConfigChanged(ArrayList<Short> aKeys);

	/**
	 * Нарисовать на холсте
	 */
	public void Draw(Canvas aCanvas);

	/**
	 * Новый поиск
	 * @param aText Искомый текст
	 */
	public void NewFind(String aText, boolean aForward);

	/**
	 * Убрать подсветку найденного текста
	 */
	public void ClearFind();

	public void BeginSelection();

	public void Forward();
	public void Backward();

	public boolean OnDoubleTap(Point aPos);

	public boolean OnLongPress(Point aPos);

	/**
	 * One Tap
	 * @param aPos Where
	 */
	public boolean OnSingleTap(Point aPos);

	public boolean VerticalScroll(int aDelta);

	/**
	 * Показать контент
	 */
	public void ShowContents();

	public void Activate();

	public void DeActivate();

	public void SelectionMode(Point aPos);

	/**
	 * Доткнулись до экрана во время пинча
	 */
	public boolean NeedPinch(float aX, float aY, float aX1, float aY1);

	public boolean ActivateLinks(Point aPos, boolean aFalseSingleTap);

	public void Translate(Point aPos);

	public void ToggleAutoTurning();

	public void AutoTurning(boolean aOn);

	public void SpeedUpAutoTurning();

	public void SpeedDownAutoTurning();

	public boolean Pinch(int aGrowing);

	public void ScrollFinished();

	public boolean NextPage();
	public void NextPages();
	public void PrevPage();
	public void PrevPages();

	public boolean IsAutoTurning();

	/**
	 * Fatal-error listeners are added and removed in pairs.
	 */
	public void AddOnFatalErrorListener(ZXIBookReaderOnFatalErrorListener aListener);
	public void RemoveOnFatalErrorListener(ZXIBookReaderOnFatalErrorListener aListener);

	/**
	 * @param aListener Прослушиватель
	 */
	public void SetOnChangeKeyBackProcessingListener(ZXIOnChangeKeyBackProcessingListener aListener);

	/**
	 * Called for both key down and key up; aIsKeyDown tells them apart.
	 */
	public boolean ProcessKeyBack(boolean aIsKeyDown);

	public void NextFind();

	public void PrevFind();

	public void BookmarkNext();

	public void BookmarkPrev();

	public void ToBookmark(ZXILibraryDBProvider.ZXBookmarkData aBookmark);

	public void ToCitation(int aCitationID);

	/**
	 * aVOffset is an offset in the book's text, the same kind stored in bookmarks and citations as
	 * VOffset.
	 */
	public void ToPage(int aVOffset);

	/**
	 * Кол-во страниц
	 */
	public int PagesCnt();

	/**
	 * Takes offsets as stored in the library and converts them to the percent scale used by
	 * CurrentPercent and ToPercent.
	 */
	public float OffsetFromDBToPercent(int aVOffset, int aVPageOffset);

	/**
	 * Парсер книги
	 */
	public ZXIBookFileParser Parser();

	/**
	 * Текущий процент достигнутый в книге
	 */
	public float CurrentPercent();

	public void ToPercent(float aProcent);

	public void CancelSelection();

	public void CloseBook();

	public void SaveReadingPos();

	public void ToContentsItem(ZXIBookFileParser.ZXParserContentsItem aItem);

	public void BookMetaChanged();

	/**
	 * Takes the library ID and the parser of the book being opened.
	 */
	public void OpenBook(int aBookID, ZXIBookFileParser aParser);

	public void SelectionMove(boolean aIsEnd);

	public void ChangeCharset();

	public void AddBookmark();

	public void ToBegin();

	public void ToEnd();
}
