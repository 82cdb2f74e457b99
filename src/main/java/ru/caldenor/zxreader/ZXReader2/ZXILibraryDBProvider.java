package ru.caldenor.zxreader.ZXReader2;

import CaldeNor.ZXReader.R;

import java.util.ArrayList;
import java.util.HashSet;

import ru.caldenor.zxreader.CommonClasses.ZXOperationFinishedListener;
import ru.caldenor.zxreader.ZXCommon.ZXRange;
import ru.caldenor.zxreader.ZXCommon.ZXString;
import ru.caldenor.zxreader.ZXFileUtils;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookFileParser;
import ru.caldenor.zxreader.ZXInterfaces.ZXIOperationCompleteListener;
import ru.caldenor.zxreader.ZXInterfaces.ZXIQueuedImageFileLoader;

/**
 * Library storage: books and their metadata, bookmarks, citations, covers and the grouping views
 * over them.
 */
public interface ZXILibraryDBProvider
{
	/**
	 * Группировка библиотеки
	 */
	public static abstract class ZXLibraryGroupingType
	{
		/**
		 * Grouping codes double as indices into Names and Icons. Both arrays cover 0 to 9 only, so
		 * Dummy must never be used as an index.
		 */
		public final static byte LastOpened = 0;
		public final static byte LastAdded = 1;
		public final static byte Favorites = 2;
		public final static byte Genre = 3;
		public final static byte Author = 4;
		public final static byte Sequence = 5;
		public final static byte Source = 6;
		public final static byte AllBooks = 7;
		public final static byte Finished = 8;
		public final static byte Find = 9;
		public final static byte Dummy = 10;

		/**
		 * Имена группировок
		 */
		public static int[] Names = {R.string.last_opened, R.string.last_added, R.string.favorites, R.string.genre, R.string.author, R.string.sequence, R.string.by_filesystem, R.string.all_books, R.string.reading_finished, R.string.find};
		
		/**
		 * Иконки для группировок
		 * Для "поиск" иконка "-1"
		 */
		public static short[] Icons = {0, 1, 14, 4, 3, 5, 6, 15, 16, -1};
	}


	/**
	 * Расширенные данные по группировке
	 */
	public static class ZXLibraryFolderData
	{
		/**
		 * Наименование группировочной папки
		 */
		public String Name;

		/**
		 * Кол-во книг
		 */
		public int BooksCnt;

		/**
		 * Конструктор
		 */
		public ZXLibraryFolderData()
		{
			// -1 until a book count is set.
			BooksCnt = -1;
		}
	}

	/**
	 * Данные по подуровню в структуре библиотеки
	 */
	public static class ZXLibraryLevelContent
	{
		/**
		 * Папки на уровне оглавления.
		 * Могут быть null или нулевой длины
		 */
		public ZXLibraryFolderData[] Folders;

		/**
		 * Кол-во папок
		 */
		public int FoldersCnt()
		{
			// Null and empty arrays both count as zero, so callers can use the count instead of a
			// null check.
			return Folders == null ? 0 : Folders.length;
		}

		/**
		 * ID книг, которые на данном уровне иерархии.
		 * Могут быть null или нулевой длины
		 */
		public int[] BookIDs;
		
		/**
		 * Кол-во книг
		 */
		public int BooksCnt()
		{
			return BookIDs == null ? 0 : BookIDs.length;
		}

	}

	/**
	 * Группировка цитат в ридере
	 */
	public static abstract class ZXCitationGroupingType
	{
		/**
		 * Byte codes for grouping citations.
		 */
		public final static byte All = 0;
		public final static byte Author = 1;
	}

	/**
	 * Данные по цитатам по группировке
	 */
	public static class ZXCitationsData
	{
		/**
		 * Папки на уровне оглавления.
		 * Могут быть null или нулевой длины
		 */
		public String[] Folders;

		/**
		 * Кол-во папок
		 */
		public int FoldersCnt()
		{
			return Folders == null ? 0 : Folders.length;
		}
		
		/**
		 * ID на данном уровне иерархии.
		 * Могут быть null или нулевой длины
		 */
		public int[] IDs;
		
		/**
		 * Кол-во ID
		 */
		public int IDsCnt()
		{
			return IDs == null ? 0 : IDs.length;
		}
	}
	
	/**
	 * Данные по цитате
	 */
	public static class ZXCitationData
	{
		/**
		 * Общие константы
		 */
		public static final short MaxTextLength = 1500;
		/**
		 * Capacities of the ZXString fields. SectionName uses a literal 150 with no constant.
		 */
		public static final short MaxAuthorLength = 250;
		public static final short MaxTitleLength = 250;


		/**
		 * Конструктор
		 */
		public ZXCitationData()
		{
			// -1 marks a citation that has no library ID yet.
			ID = -1;
			Text = new ZXString(MaxTextLength);
			SectionName = new ZXString(150);
			Author = new ZXString(MaxAuthorLength);
			BookTitle = new ZXString(MaxTitleLength);
			// Chained assignment sets all three to 0. Section keeps the default 0.
			IDBook = VOffset = VLength = 0;
		}
		
		/**
		 * ID цитаты в библиотеке
		 */
		public int ID;
		
		/**
		 * ID книги в библиотеке
		 */
		public int IDBook;
		
		/**
		 * Смещение в книге
		 */
		public int VOffset;

		/**
		 * Кол-во символов цитаты
		 */
		public int VLength;

		/**
		 * Текст цитаты
		 */
		public ZXString Text;

		/**
		 * Номер секции, к кот. данная цитата
		 */
		public int Section;

		/**
		 * Наименование секции
		 */
		public ZXString SectionName;

		/**
		 * Автор книги
		 */
		public ZXString Author;

		/**
		 * Наименование книги
		 */
		public ZXString BookTitle;
		
		/**
		 * Клонировать
		 */
		public ZXCitationData Clone()
		{
			// The constructor allocates fresh strings first; each is then replaced by the Clone()
			// of the source's string.
			ZXCitationData ret = new ZXCitationData();
			ret.ID = this.ID;
			ret.IDBook = this.IDBook;
			ret.VOffset = this.VOffset;
			ret.VLength = this.VLength;
			ret.Text = this.Text.Clone();
			ret.Section = this.Section;
			ret.SectionName = this.SectionName.Clone();
			ret.Author = this.Author.Clone();
			ret.BookTitle = this.BookTitle.Clone();
			return ret;
		}
		
		/**
		 * Проверка длины строк
		 */
		public void CheckLength()
		{
			// Each string applies its own length check.
			this.Text.CheckLength();
			this.Author.CheckLength();
			this.SectionName.CheckLength();
			this.BookTitle.CheckLength();
		}
	}
	
	/**
	 * Параметры поиска книг
	 */
	public static class ZXLibraryFindPrms
	{
		/**
		 * Автор
		 */
		public String Author;

		/**
		 * Наименование
		 */
		public String Title;

		/**
		 * Серия
		 */
		public String Sequence;

		/**
		 * Жанр
		 */
		public String Genre;

		/**
		 * Искать везде или каждый параметр по отдельности
		 */
		public boolean IsEverywhere;

		/**
		 * То что нужно везде искать
		 */
		public String Everywhere;
		
		/**
		 * Комментарий
		 */
		public String Comment;
	}

	/**
	 * Данные, необх. для обновления книги в библиотеке
	 */
	public static class ZXLibraryUpdateBookMetaData
	{
		//ID этой структуры не имеет

		/**
		 * Наименование
		 * null - без изменений
		 */
		public String Title;
		
		/**
		 * Список авторов
		 */
		public ArrayList<ZXDBRefUpdateData> Authors;
		
		/**
		 * Список жанров
		 */
		public ArrayList<ZXDBRefUpdateData> Genres;
		
		/**
		 * Список серий
		 */
		public ArrayList<ZXSequenceUpdateData> Sequences;
		
		/**
		 * Комментарий
		 * null - без изменений
		 */
		public String Comments;
		
		/**
		 * Источник
		 * null - без изменений
		 */
		public String Source;
		
		/**
		 * Размер книжки, выраженный в символах текста.
		 * null - без изменений
		 */
		public Integer VSize;
		
		/**
		 * Размер книжки в байтах
		 * null - без изменений
		 */
		public Integer SrcSize;
		
		/**
		 * Признак избранного
		 * null - без изменений
		 */
		public Boolean IsFavorite;
		
		/**
		 * Признак дочитанности
		 */
		public Boolean IsFinished;
		
		/**
		 * Кодировка
		 */
		public String Charset;
		
		/**
		 * Виртуальная папка
		 */
		public String Folder;
	}
	
	/**
	 * Метаданные книги в библиотеке
	 */
	public static class ZXLibraryBookMetaData
	{
		/**
		 * Конструктор
		 */
		public ZXLibraryBookMetaData(int aID, String aTitle, ArrayList<String> aAuthors, ArrayList<String> aGenres, ArrayList<ZXIBookFileParser.ZXSequenceData> aSequences, String aComments, String aSource, byte aBookType, int aSrcSize, int aVSize, boolean aIsFavorite, boolean aIsFinished, String aCharset, int aReadingPos)
		{
			// The lists are stored as given, not copied, so later changes made through the
			// caller's list show here. VSize, SrcSize, Charset and ReadingPosition stay writable
			// after construction.
			ID = aID;
			Title = aTitle;
			Authors = aAuthors;
			Genres = aGenres;
			Sequences = aSequences;
			Comments = aComments;
			Source = aSource;
			BookType = aBookType;
			VSize = aVSize;
			SrcSize = aSrcSize;
			IsFavorite = aIsFavorite;
			IsFinished = aIsFinished;
			Charset = aCharset;
			ReadingPosition = aReadingPos;
		}
		
		/**
		 * ID в библиотеке
		 */
		public final int ID;
		
		/**
		 * Наименование
		 */
		public final String Title;
		
		/**
		 * Автор(ы)
		 */
		public final ArrayList<String> Authors;
		
		/**
		 * Жанр(ы)
		 */
		public final ArrayList<String> Genres;
		
		/**
		 * Серии
		 */
		public final ArrayList<ZXIBookFileParser.ZXSequenceData> Sequences;
		
		/**
		 * Комментарий
		 */
		public final String Comments;
		
		/**
		 * Источник книги
		 */
		public final String Source;
		
		/**
		 * Тип книги 
		 */
		public final byte BookType;
		
		/**
		 * Размер книжки, выраженный в символах (посимвольный размер)
		 */
		public int VSize;
		
		/**
		 * Размер книжки, выраженный в байтах
		 */
		public int SrcSize;
		
		/**
		 * Признак избранного
		 */
		public final boolean IsFavorite;
		
		/**
		 * Признак, что прочитана
		 */
		public final boolean IsFinished;
		
		/**
		 * Кодировка
		 */
		public String Charset;

		/**
		 * Позиция чтения
		 */
		public int ReadingPosition;

		/**
		 * Наименование, а если оно пустое - имя файла источника
		 */
		public String TitleOrSource()
		{
			// Title must not be null. A blank or whitespace-only title falls back to the file name
			// taken from Source.
			if (Title.trim().length() != 0) {
				return Title;
			} else {
				return ZXFileUtils.FileNameExt(Source);
			}
		}

		/**
		 * Кэш JoinAuthors
		 */
		private String iAuthorsJoined = null;

		/**
		 * Представить авторов как единую строку
		 * @return Авторы, разделенные ","
		 */
		public String JoinAuthors()
		{
			// Built on the first call only; later changes to the Authors list are not reflected.
			// Example: ["A", "B"] gives "A,B" with no space. A null list gives "".
			if (iAuthorsJoined == null) {
				iAuthorsJoined = "";
				if (Authors != null) {
					for (String s : Authors) {
						if (iAuthorsJoined.length() != 0) {
							iAuthorsJoined = iAuthorsJoined + ",";
						}
						iAuthorsJoined = iAuthorsJoined + s;
					}
				}
			}
			return iAuthorsJoined;
		}

		/**
		 * Имеет ли автора
		 */
		public boolean HasAuthor(String aAuthor)
		{
			// Authors must be non-null here, unlike in JoinAuthors. The match is exact, via
			// equals.
			return Authors.contains(aAuthor);
		}

		/**
		 * Имеет ли книга данную серию
		 */
		public boolean HasSequence(String aSequence)
		{
			boolean ret = false;
			// Sequences must be non-null. Names are compared exactly.
			for (ZXIBookFileParser.ZXSequenceData sd : Sequences) {
				if (sd.Name.equals(aSequence)) {
					ret = true;
					break;
				}
			}
			return ret;
		}
	}

	/**
	 * Данные по закладке
	 */
	public static class ZXBookmarkData
	{
		/**
		 * Конструктор
		 */
		public ZXBookmarkData()
		{
			// The name holds up to 250 characters and the section name up to 150.
			VOffset = VLength = Section = ID = 0;
			Name = new ZXString(250);
			SectionName = new ZXString(150);
		}

		/**
		 * ID закладки
		 */
		public int ID;

		/**
		 * Смещение
		 */
		public int VOffset;

		/**
		 * Длина
		 */
		public int VLength;

		/**
		 * Наименование закладки
		 */
		public ZXString Name;

		/**
		 * Номер секции
		 */
		public int Section;

		/**
		 * Наименование секции
		 */
		public ZXString SectionName;
	}
	
	/**
	 * Данные о серии, необх. для обновления книги в библиотеке
	 */
	public class ZXSequenceUpdateData extends ZXDBRefUpdateData
	{
		/**
		 * Номер в серии
		 */
		public Integer Number;
		
		/**
		 * Конструктор
		 */
		public ZXSequenceUpdateData(String aTitle, Integer aNumber, String aTitleOrig)
		{
			// Classes declared inside an interface are implicitly static, so neither class needs
			// an enclosing instance. Number may be null.
			super(aTitle, aTitleOrig);
			Number = aNumber;
		}
	}
	
	/**
	 * Данные ссылки на запись, необходимые для обновления книги в библиотеке
	 */
	public class ZXDBRefUpdateData
	{
		/**
		 * Наименование записи
		 */
		public String Name;
		
		/**
		 * Оригинальное наименование записи
		 */
		public String NameOrig;
		
		/**
		 * Конструктор
		 */
		public ZXDBRefUpdateData(String aTitle, String aTitleOrig)
		{
			// aTitle is stored as Name and aTitleOrig as NameOrig.
			NameOrig = aTitleOrig;
			Name = aTitle;
		}
	}

	/**
	 * Описание действия: добавление или удаление
	 */
	public static abstract class ZXLibraryOnChangeAction
	{
		/**
		 * Добавление
		 */
		public static final byte Add = 0;
		
		/**
		 * Удаление
		 */
		public static final byte Del = 1;
	}
	
	/**
	 * Описание типа записи, которая изменена
	 */
	public static abstract class ZXLibraryOnChangeWho
	{
		/**
		 * Цитата
		 */
		public static final byte Citation = 0;
		
		/**
		 * Закладка
		 */
		public static final byte Bookmark = 1;
	}
	
	/**
	 * Прослушиватель события "Изменилась библиотека"
	 */
	public static interface ZXILibraryOnChangeListener
	{
		/**
		 * При изменении библиотеки
		 * @param aWho Кто
		 * @param aAction Что
		 * @param aWhat Идентификатор
		 */
		public void OnChanged(byte aWho, byte aAction, int aWhat);
	}

	/**
	 * Интерфейс на объект, который хочет обработать все цитаты
	 */
	public static interface ZXICitationProcessor
	{
		/**
		 * Обработать цитату
		 * @param aBookID ID книги
		 * @param aCitation Цитата
		 */
		public void ProcessE(int aBookID, ZXCitationData aCitation) throws Exception;
	}
	
	/**
	 * Константы
	 */
	public static int MaxAuthorLength	= 250;
	/**
	 * Interface fields are implicitly public, static and final, so these limits cannot change at
	 * run time.
	 */
	public static int MaxSequenceLength	= 250;
	public static int MaxGenreLength	= 100;
	public static int MaxTitleLength	= 250;
	public static int MaxCommentLength	= 800;

	/**
	 * Закрыть "базу данных"
	 */
	public void Close();

	/**
	 * Reports whether the library is empty.
	 */
	public boolean IsEmpty();
	
	/**
	 * Следующий ID книги для добавления
	 */
	public int NextAddingBookID();

	/**
	 * Установить слушателя
	 */
	public void OnChangeListener(ZXILibraryOnChangeListener aListener);

	/**
	 * Получить диапазоны закладок книги в секции
	 */
	public ZXRange[] GetBeginEndBookmarks(int aBookID, int aSectionNumber);

	/**
	 * Получить диапазоны цитат книги в секции
	 */
	public ZXRange[] GetBeginEndCitations(int aBookID, int aSectionNumber);

	/**
	 * Получить метаданные
	 * @param aBookID ID книги
	 * @param aIsShortForm Нужна ли только минимальная инф-я
	 */
	public ZXLibraryBookMetaData LibraryBookMetaDataE(int aBookID, boolean aIsShortForm) throws Exception;

	/**
	 * Добавить цитату
	 */
	public void AddCitationE(ZXCitationData aCitation);

	/**
	 * Добавить закладку
	 */
	public void AddBookmarkE(int aIDBook, ZXBookmarkData aBookmark);

	/**
	 * Получить закладки книги
	 */
	public ArrayList<ZXBookmarkData> BookmarksE(int aBookID);

	/**
	 * Сохранить позицию чтения
	 * @param aBookID ID книги
	 * @param aReadingPos Позиция чтения
	 */
	public void SaveReadingPos(int aBookID, int aReadingPos);

	/**
	 * Добавить в "базу данных" книгу
	 * @param aMetaData Метаданные
	 * @throws Exception Если ошибка
	 */
	public int AddBookE(ZXIBookFileParser.ZXBookMetaData aMetaData, boolean aIgnoreTempStorage) throws Exception;

	/**
	 * Удалить книгу из библиотеки
	 * @param aBookID ID книги
	 * @throws Exception Если ошибка
	 */
	public void DelBookE(int aBookID, boolean aDelHard, boolean aOneMore) throws Exception;

	/**
	 * Удалить цитату
	 * @param aID ID цитаты
	 * @throws Exception Если ошибка
	 */
	public void DelCitationE(int aID) throws Exception;

	/**
	 * Обновить цитату
	 */
	public void CitationE(ZXCitationData aCitation);

	/**
	 * Удалить закладку по ID
	 * @param aBookmarkID ID закладки
	 */
	public void DelBookmarkE(int aBookmarkID);
	
	/**
	 * Переименовать закладку
	 * @param aBookmarkID ID закладки
	 * @param aNewBookmarkName Новое наименование закладки
	 * @throws Exception Если ошибка
	 */
	public void BookmarkNameE(int aBookmarkID, String aNewBookmarkName) throws Exception;

	/**
	 * Процессировать цитаты всех книг
	 * @throws Exception Если ошибка
	 */
	public void ProcessCitationsE(ZXICitationProcessor aProcessor) throws Exception;


	/**
	 * Получить цитату
	 * @throws Exception Если ошибка
	 */
	public ZXCitationData CitationE(int aID) throws Exception;

	/**
	 * Обновить кодировку книги
	 * @param aBookID ID книги
	 * @param aCharset Кодировка
	 * @throws Exception Если ошибка
	 */
	public void CharsetE(int aBookID, String aCharset) throws Exception;

	/**
	 * Отметить избранное
	 * @param aBookID ID книги
	 * @param aFavorite Избранное
	 * @throws Exception Если ошибка
	 */
	public void FavoriteE(int aBookID, boolean aFavorite) throws Exception;
	
	/**
	 * Переключить признак прочитанности
	 * @param aBookID ID книги
	 */
	public void ToggleReadingFinishedE(int aBookID);

	/**
	 * Переключить признак избранности
	 * @param aBookID ID книги
	 */
	public void ToggleFavoriteE(int aBookID);

	/**
	 * Обновить информацию о книге в библиотеке
	 * @param aBookID ID книги
	 * @param aData Данные, необх. для обновления книги
	 * @throws Exception Если ошибка
	 */
	public void UpdateBookDataE(int aBookID, ZXLibraryUpdateBookMetaData aData) throws Exception;

	/**
	 * Обновить метку "время последнего открытия книги"
	 * @param aBookID ID книги
	 */
	public void UpdateLastOpened(int aBookID);

	/**
	 * Поменять признак прочитанности
	 * @param aBookID ID книги
	 * @param aFinished Признак прочитанности
	 * @throws Exception Если ошибка
	 */
	public void FinishedE(int aBookID, boolean aFinished) throws Exception;

	/**
	 * Paired with EndMassOperationE around bulk changes.
	 */
	void BeginMassOperationE() throws Exception;

	/**
	 * Удалить книги из последних открытых
	 */
	void DelBooksFromLastOpenedE(ArrayList<Integer> aBookIDs);

	/**
	 * Обновить источник книги
	 * @param aID ID книги
	 * @param aSource Источник (полный путь к файлу)
	 */
	void SourceE(int aID, String aSource);

	/**
	 * Обновить авторов книги
	 * @param aBookID ID книги
	 * @param aAuthors Данные об авторах, необх. для обновления книги
	 * @throws Exception Если ошибка
	 */
	void BookAuthorsE(int aBookID, ArrayList<ZXDBRefUpdateData> aAuthors) throws Exception;

	/**
	 * Обновить серии книги
	 * @param aBookID ID книги
	 * @param aSequences Данные о сериях, необх. для обновления книги
	 * @throws Exception Если ошибка
	 */
	void BookSequencesE(int aBookID, ArrayList<ZXDBRefUpdateData> aSequences) throws Exception;

	/**
	 * Обновить жанры книги
	 * @param aBookID ID книги
	 * @param aGenres Данные о жанрах, необх. для обновления книги
	 * @throws Exception Если ошибка
	 */
	void BookGenresE(int aBookID, ArrayList<ZXDBRefUpdateData> aGenres) throws Exception;

	/**
	 * Обновить комментарии книги
	 * @param aBookID ID книги
	 * @param aComments Комментарий
	 * @throws Exception Если ошибка
	 */
	void CommentsE(int aBookID, String aComments) throws Exception;

	/**
	 * Обновить наименование книги
	 * @param aBookID ID книги
	 * @param aTitle Наименование книги
	 * @throws Exception Если ошибка
	 */
	void TitleE(int aBookID, String aTitle) throws Exception;

	/**
	 * Получить все серии, встречающиеся в библиотеке
	 * @return Все серии
	 * @throws Exception Если ошибка
	 */
	String[] SequencesE() throws Exception;

	/**
	 * All genres in the library, like SequencesE and AuthorsE.
	 */
	String[] GenresE() throws Exception;

	/**
	 * Three CoverE overloads: from parsed metadata, loading through an image listener, and from a
	 * file with a finish listener.
	 */
	void CoverE(int aBookID, ZXIBookFileParser.ZXBookMetaData aMetaData);

	/**
	 * IDs of books whose source is missing.
	 */
	ArrayList<Integer> BooksWithAbsentSourceE();

	/**
	 * Содержимое уровня со всеми вложенными уровнями
	 */
	int[] DeepLevelContentE(byte aGrouping, ArrayList<String> aFolders) throws Exception;

	/**
	 * Удалить из последних открытых
	 * @param aBookID ID книги
	 */
	void DelBookFromLastOpenedE(int aBookID) throws Exception;

	/**
	 * Получить всех авторов библиотеки
	 */
	String[] AuthorsE() throws Exception;

	/**
	 * aParams.IsEverywhere selects searching by Everywhere rather than by each field on its own.
	 */
	ZXLibraryLevelContent FindE(ZXLibraryFindPrms aParams);

	ArrayList<String> PathE(byte aGrouping, int aBookID, ArrayList<String> aPath) throws Exception;

	void EndMassOperationE() throws Exception;

	void CoverE(int aBookID, ZXIQueuedImageFileLoader.ZXIQueuedImageLoaderListener aListener) throws Exception;
	
	void Test1();
	
	String CoverFilenameE(int aBookID) throws Exception;

	/**
	 * Collects authors, genres and sequences for the given set of book IDs.
	 */
	ZXLibraryDBCommonDatas GetCommonDatas(HashSet<Integer> aBookIDs);

	public static class ZXLibraryDBCommonDatas
	{
		public ArrayList<String> Authors;

		public ArrayList<String> Genres;

		public ArrayList<String> Sequences;
	}

	/**
	 * Counterpart of the CoverE overload that loads through a listener.
	 */
	void StopLoadCover(int aBookID);

	void CoverE(int aBookID, String aFilename, ZXOperationFinishedListener aListener) throws Exception;

	/**
	 * Получить ID книги
	 */
	int GetIDE(String aSource) throws Exception;

	/**
	 * Есть ли обложка у книги
	 */
	boolean IsCoverExists(int aBookID);

	/**
	 * @param aOperationListener Прослушиватель операции
	 * @param aFoldersFull Полные наименования папок, начиная с корня при глубокой группировке
	 * @param aFolder Наименование папки, которое заменяем везде
	 */
	public void ChangeFullFolderPath(String[] aFoldersFull, String aFolder, ZXIOperationCompleteListener aOperationListener);

	/**
	 * Получить содержание определ. типа
	 */
	public ZXLibraryLevelContent LibraryLevelContentE(byte aForm, ArrayList<String> aPath) throws Exception;

	/**
	 * Citations for the grouping code in aForm, one level down the folder path in aPath.
	 */
	public ZXCitationsData CitationsE(byte aForm, ArrayList<String> aPath) throws Exception;

	/**
	 * Getter counterpart of SourceE(int, String).
	 */
	public String SourceE(int aBookID);
}
