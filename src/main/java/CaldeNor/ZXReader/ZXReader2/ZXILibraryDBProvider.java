/*
 * Declares the library database contract together with the plain data types passed through it.
 * Books, bookmarks and citations are addressed by int IDs. Listings are requested with a byte
 * grouping code and a path of strings, and come back as folder names alongside ID arrays. Most
 * method names end in E and many declare throws Exception. Registered ZXILibraryOnChangeListener
 * callbacks receive byte codes and an int ID.
 */
package CaldeNor.ZXReader.ZXReader2;

import CaldeNor.ZXReader.CommonClasses.ZXOperationFinishedListener;
import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXCommon.ZXRange;
import CaldeNor.ZXReader.ZXCommon.ZXString;
import CaldeNor.ZXReader.ZXFileUtils;
import CaldeNor.ZXReader.ZXInterfaces.ZXIBookFileParser;
import CaldeNor.ZXReader.ZXInterfaces.ZXIOperationCompleteListener;
import CaldeNor.ZXReader.ZXInterfaces.ZXIQueuedImageFileLoader;

import java.util.ArrayList;
import java.util.HashSet;

public interface ZXILibraryDBProvider {
    /**
     * Byte codes that need no instances: the class is abstract and holds only static constants, a
     * pattern the other code tables in this interface repeat.
     */
    abstract class ZXCitationGroupingType {
        public static final byte All = 0;
        public static final byte Author = 1;
    }

    abstract class ZXLibraryGroupingType {
        public static final byte LastOpened = 0;
        public static final byte LastAdded = 1;
        public static final byte Favorites = 2;
        public static final byte Genre = 3;
        public static final byte Author = 4;
        public static final byte Sequence = 5;
        public static final byte Source = 6;
        public static final byte AllBooks = 7;
        public static final byte Finished = 8;
        public static final byte Find = 9;
        public static final byte Dummy = 10;

        /**
         * Names and Icons are parallel arrays indexed by the grouping codes above, with ten
         * entries each covering LastOpened (0) through Find (9), so Dummy (10) has no slot. For
         * example, Favorites = 2 selects R.string.favorites and icon value 14, while Find = 9
         * selects R.string.find and icon value -1.
         */
        public static int [] Names = new int [] {R.string.last_opened, R.string.last_added, R.string.favorites, R.string.genre, R.string.author, R.string.sequence, R.string.by_filesystem, R.string.all_books, R.string.reading_finished, R.string.find};
        public static short [] Icons = new short [] {0, 1, 14, 4, 3, 5, 6, 15, 16, -1};
    }

    class ZXLibraryFolderData {
        public String Name;
        /**
         * Starts at -1 instead of 0, so a count that was never filled in differs from a folder
         * with zero books.
         */
        public int BooksCnt = -1;
    }


    interface ZXILibraryOnChangeListener {
        /**
         * AWho and AAction carry the byte codes declared in ZXLibraryOnChangeWho and
         * ZXLibraryOnChangeAction below, and AID carries an int ID.
         */
        void OnChanged(byte AWho, byte AAction, int AID);
    }

    abstract class ZXLibraryOnChangeWho {
        public static final byte Citation = 0;
        public static final byte Bookmark = 1;
    }

    abstract class ZXLibraryOnChangeAction {
        public static final byte Add = 0;
        public static final byte Del = 1;
    }

    void OnChangeListener(ZXILibraryOnChangeListener AEvent); // Отписка не предусмотрена

    class ZXLibraryLevelContent {
        public ZXLibraryFolderData [] Folders;
        public int [] BookIDs;

        /**
         * A null array counts as zero, so callers can size loops from FoldersCnt and BooksCnt
         * without a null check; ZXCitationsData below repeats this rule.
         */
        public int FoldersCnt() {
            return Folders == null ? 0 : Folders.length;
        }

        public int BooksCnt() {
            return BookIDs == null ? 0 : BookIDs.length;
        }
    }


    class ZXLibraryDBCommonDatas {
        public ArrayList<String> Authors;
        public ArrayList<String> Genres;
        public ArrayList<String> Sequences;
    }
    ZXLibraryDBCommonDatas GetCommonDatas(HashSet<Integer> ABookIDs);


    class ZXBookmarkData { // Закладки привязываются к виртуальным координатам книги
        public int ID;
        public int VOffset;
        public int VLength;
        /**
         * Name and SectionName are ZXString objects built with the numbers 250 and 150, the same
         * figures ZXCitationData uses for its title and section name.
         */
        public ZXString Name = new ZXString(250);
        public int Section;
        public ZXString SectionName = new ZXString(150);

        public ZXBookmarkData() {
        }
    }
    ArrayList<ZXBookmarkData> BookmarksE(int AIDBook);
    void BookmarkNameE(int AID, String AName) throws Exception;
    void DelBookmarkE(int AID);
    void AddBookmarkE(int AIDBook, ZXBookmarkData ABookmark);


    class ZXCitationData {
        /**
         * These limits are passed to the ZXString constructors for Text, Author and BookTitle.
         * Inside this class the unqualified names resolve to these short constants, which shadow
         * the int MaxTitleLength and MaxAuthorLength of the enclosing interface.
         */
        public static final short MaxTextLength = 1500;
        public static final short MaxTitleLength = 250;
        public static final short MaxAuthorLength = 250;

        public int ID = -1;
        public int IDBook;
        public int VOffset;
        public int VLength;
        public ZXString Text = new ZXString(MaxTextLength);
        public int Section;
        public ZXString SectionName = new ZXString(150);
        public ZXString Author = new ZXString(MaxAuthorLength);
        public ZXString BookTitle = new ZXString(MaxTitleLength);

        public ZXCitationData() {
        }

        /**
         * Ints are assigned directly, while each ZXString field gets the result of calling Clone()
         * on the source field instead of the source's reference itself.
         */
        public ZXCitationData Clone() {
            ZXCitationData Result = new ZXCitationData();
            Result.ID = this.ID;
            Result.IDBook = this.IDBook;
            Result.VOffset = this.VOffset;
            Result.VLength = this.VLength;
            Result.Text = this.Text.Clone();
            Result.Section = this.Section;
            Result.SectionName = this.SectionName.Clone();
            Result.Author = this.Author.Clone();
            Result.BookTitle = this.BookTitle.Clone();
            return Result;
        }

        // Вызывается после того, как значение типа String
        // каким-то способом было присвоено полям
        public void CheckLength() {
            // Only the four ZXString fields are checked; the ID, offsets, lengths and Section are
            // not touched.
            this.Text.CheckLength();
            this.Author.CheckLength();
            this.SectionName.CheckLength();
            this.BookTitle.CheckLength();
        }
    }

    class ZXCitationsData {
        public String [] Folders;
        public int [] IDs;

        public int FoldersCnt() {
            return Folders == null ? 0 : Folders.length;
        }

        public int IDsCnt() {
            return IDs == null ? 0 : IDs.length;
        }
    }
    void CitationE(ZXCitationData ACitation);
    void DelCitationE(int AID) throws Exception;


    void UpdateLastOpened(int ABookID); // Указываем БД, что книга открывалась сейчас
    void FavoriteE(int AID, boolean AFavorite) throws Exception;
    void ToggleFavoriteE(int ABookID);
    void ToggleReadingFinishedE(int ABookID);
    void SaveReadingPos(int ABookID, int APos);
    void FinishedE(int AID, boolean AFinished) throws Exception;
    void TitleE(int AID, String ATitle) throws Exception;
    void CommentsE(int AID, String AComments) throws Exception;
    void CharsetE(int AID, String ACharset) throws Exception;
    void AddCitationE(ZXCitationData ACitation);
    void DelBooksFromLastOpenedE(ArrayList<Integer> ABookIDs);
    void DelBookFromLastOpenedE(int ABookID) throws Exception;
    void SourceE(int AID, String ASource);
    String SourceE(int AID);
    String CoverFilenameE(int AIDBook) throws Exception;
    void CoverE(int AIDBook, ZXIBookFileParser.ZXBookMetaData ABookMeta); // Высчитывание и сохранение обложки
    /**
     * The three CoverE overloads share a name but differ by input: book metadata, a full folder
     * path with a completion listener, or a queued image-loader listener; StopLoadCover and
     * IsCoverExists take just the book ID.
     */
    void CoverE(int AIDBook, String AFullFolderPath, ZXOperationFinishedListener AOnFinished) throws Exception;
    void CoverE(int AIDBook, ZXIQueuedImageFileLoader.ZXIQueuedImageLoaderListener AFileLoader) throws Exception;
    void StopLoadCover(int AIDBook);
    boolean IsCoverExists(int AIDBook);
    /**
     * DeepLevelContentE, CitationsE and LibraryLevelContentE all take a grouping byte plus an
     * ArrayList<String> path, the same list type PathE returns for a grouping code and an ID.
     */
    int [] DeepLevelContentE(byte AGroupingType, ArrayList<String> APath) throws Exception;
    ZXRange[] GetBeginEndBookmarks(int AIDBook, int ASection);
    ZXCitationData CitationE(int AID) throws Exception;
    int GetIDE(String AFullFolderPath) throws Exception;
    ZXCitationsData CitationsE(byte AGroupingType, ArrayList<String> APath) throws Exception;
    ZXRange[] GetBeginEndCitations(int ABookID, int ASection);
    ZXLibraryBookMetaData LibraryBookMetaDataE(int AID, boolean AVSize) throws Exception;
    void DelBookE(int AID, boolean ADeleteFile, boolean AIsSourceDir) throws Exception;
    ArrayList<String> PathE(byte AGroupingType, int AID, ArrayList<String> AAuthorSequence) throws Exception;
    String[] AuthorsE() throws Exception;
    String[] GenresE() throws Exception;
    String [] SequencesE() throws Exception;
    void ProcessCitationsE(ZXICitationProcessor AEvent) throws Exception;
    interface ZXICitationProcessor {
        void ProcessE(int ACitationID, ZXCitationData ACitation) throws Exception;
    }
    ZXLibraryLevelContent LibraryLevelContentE(byte AGroupingType, ArrayList<String> APath) throws Exception;

    boolean IsEmpty();
    ZXLibraryLevelContent FindE(ZXILibraryDBProvider.ZXLibraryFindPrms AFindPrms);
    void BeginMassOperationE() throws Exception;
    void EndMassOperationE() throws Exception;
    int NextAddingBookID();
    void Close();
    int AddBookE(ZXIBookFileParser.ZXBookMetaData AMetaData, boolean AReplaceExisting) throws Exception;
    ArrayList<Integer> BooksWithAbsentSourceE();
    void ChangeFullFolderPath(String [] AFullFolderPathSourceTargetAuthorTitle,
                                String AFullFolderPath,
                                ZXIOperationCompleteListener AOnFinished);

    void Test1();


    /**
     * Interface fields are implicitly public static final. These int limits sit beside, but
     * separate from, the short limits in ZXCitationData, which hold the same 250 for titles and
     * authors.
     */
    int MaxTitleLength = 250;

    int MaxAuthorLength = 250;

    int MaxSequenceLength = 250;

    int MaxCommentLength = 800;

    int MaxGenreLength = 100;

    /**
     * Declared before its superclass ZXDBRefUpdateData, which Java allows within one type. Number
     * is a boxed Integer and so can be null; an instance can be an element of the
     * ArrayList<ZXDBRefUpdateData> that BookSequencesE takes.
     */
    class ZXSequenceUpdateData extends ZXDBRefUpdateData {
        public Integer Number;

        public ZXSequenceUpdateData(String aName, Integer aNumber, String aNameOrig) {
            super(aName, aNameOrig);

            Number = aNumber;
        }
    }

    class ZXDBRefUpdateData {
        public String NameOrig;
        public String Name;

        public ZXDBRefUpdateData(String aName, String aNameOrig) {
            super();

            NameOrig = aNameOrig;
            Name = aName;
        }
    }

    /**
     * Every field is a reference or boxed type, so each starts as null and can stay null. Authors
     * and Genres hold ZXDBRefUpdateData, while Sequences holds the subclass that carries a Number.
     */
    class ZXLibraryUpdateBookMetaData {
        public String Folder;
        public Integer VSize;
        public Integer SrcSize;
        public String Title;
        public ArrayList<ZXDBRefUpdateData> Authors;
        public ArrayList<ZXDBRefUpdateData> Genres;
        public ArrayList<ZXSequenceUpdateData> Sequences;
        public String Comments;
        public Boolean IsFavorite;
        public Boolean IsFinished;
        public String Source;
        public String Charset;
    }


    void UpdateBookDataE(int AIDBook, ZXLibraryUpdateBookMetaData AMetaData) throws Exception;

    void BookAuthorsE(int AID, ArrayList<ZXDBRefUpdateData> AAuthors) throws Exception;
    void BookGenresE(int AID, ArrayList<ZXDBRefUpdateData> AGenres) throws Exception;
    void BookSequencesE(int AID, ArrayList<ZXDBRefUpdateData> ASequences) throws Exception;
    /**
     * Most fields are final and set once by the constructor, but VSize, SrcSize, Charset and
     * ReadingPosition stay writable. The lists are stored as the references passed in.
     */
    class ZXLibraryBookMetaData {
        public final int ID;
        public final String Title;
        public final ArrayList<String> Authors;
        public final ArrayList<String> Genres;
        public final ArrayList<ZXIBookFileParser.ZXSequenceData> Sequences;
        public final String Comments;
        public final String Source;
        public final byte BookType;
        public int VSize;
        public int SrcSize;
        public final boolean IsFavorite;
        public final boolean IsFinished;
        public String Charset;
        public int ReadingPosition;

        /**
         * The parameter order puts aSrcSize before aVSize, so positional callers must keep that
         * order even though the fields declare VSize first.
         */
        public ZXLibraryBookMetaData(int aID, String aTitle, ArrayList<String> aAuthors, ArrayList<String> aGenres, ArrayList<ZXIBookFileParser.ZXSequenceData> aSequences, String aComments, String aSource, byte aBookType, int aSrcSize, int aVSize, boolean aIsFavorite, boolean aIsFinished, String aCharset, int aReadingPos) {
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

        public String TitleOrSource() {
            // Falls back when Title is empty after trimming: a Title of three spaces yields
            // ZXFileUtils.FileNameExt(Source), while a non-empty Title is returned untrimmed.
            return this.Title.trim().length() != 0 ? this.Title : ZXFileUtils.FileNameExt(this.Source);
        }


        /**
         * Caches the joined author string on the first call, so later changes to the Authors list
         * are not reflected in it.
         */
        private String iAuthorsJoined = null;
        // Строка с авторами через запятую
        public String JoinAuthors() {
            if (this.iAuthorsJoined == null) {
                this.iAuthorsJoined = "";
                // Commas are added with no space: Authors ["A", "B"] gives "A,B", and a null list
                // gives an empty string. Because the comma depends on the current length, ["",
                // "B"] gives "B".
                if (Authors != null)
                    for (String AuthorName : Authors) {
                        if (this.iAuthorsJoined.length() != 0)
                            this.iAuthorsJoined += ",";
                        this.iAuthorsJoined += AuthorName;
                    }
            }
            return this.iAuthorsJoined;
        }

        public boolean HasAuthor(String aAuthor) {
            return Authors.contains(aAuthor);
        }

        public boolean HasSequence(String aSequence) {
            boolean Result = false;
            // Linear scan that stops at the first sequence whose Name equals aSequence; an empty
            // list yields false.
            for (ZXIBookFileParser.ZXSequenceData sd : Sequences) {
                if (sd.Name.equals(aSequence)) {
                    Result = true;
                    break;
                }
            }
            return Result;
        }
    }


    /**
     * Every field starts as null or false. FindE takes one instance and returns a
     * ZXLibraryLevelContent, the same folder-and-ID shape as a library listing.
     */
    class ZXLibraryFindPrms {
        public String Author;
        public String Genre;
        public String Sequence;
        public String Title;
        public String Comment;
        public String Everywhere;
        public boolean IsEverywhere; // Если true, то используется поле Everywhere вместо Author, Genre, Sequence и т.д.
    }
}
