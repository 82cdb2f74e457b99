package ru.caldenor.zxreader;

import java.util.HashMap;

/**
 * The book parser core. Each NewBook* call opens a book and returns its index; the caller feeds
 * it decoded chars through Parse, window by window, then reads sections, paragraphs and
 * fragments back. Parse and OnBufReaded rewrite the chars in place the same way, so text ranges
 * can be read back from any freshly read window.
 */
public class ZXNDK {

	public static ZXNDK Instance = new ZXNDK();

	private final HashMap<Integer, ZXNDKBook> iBooks = new HashMap<Integer, ZXNDKBook>();
	private int iNextBook;

	public ZXNDK() {
	}

	public void Init() {
	}

	private synchronized int _Add( ZXNDKBook aBook ) {
		int index = iNextBook++;
		iBooks.put( Integer.valueOf( index ), aBook );
		return index;
	}

	private synchronized ZXNDKBook _Book( int aBook ) {
		return iBooks.get( Integer.valueOf( aBook ) );
	}

	public String DetectCharset( byte[] aBuf, int aLength ) {
		return ZXNDKText.DetectCharset( aBuf, aLength );
	}

	public int NewBookTXT( boolean aJoinLines ) {
		return _Add( new ZXNDKBookTXT( aJoinLines ) );
	}

	public int NewBookFB2( boolean aShowAnnotationInBody ) {
		return _Add( new ZXNDKBookFB2( aShowAnnotationInBody ) );
	}

	public int NewBookFB22( boolean aShowAnnotationInBody ) {
		return _Add( new ZXNDKBookFB2( aShowAnnotationInBody ) );
	}

	public int NewBookEPUB( boolean aShowAnnotationInBody ) {
		return _Add( new ZXNDKBookEPUB( aShowAnnotationInBody ) );
	}

	public int NewBookDOCX( boolean aShowAnnotationInBody ) {
		return _Add( new ZXNDKBookDOCX( aShowAnnotationInBody ) );
	}

	public int NewBookHTML() {
		return _Add( new ZXNDKBookHTML( false ) );
	}

	public synchronized void CloseBook( int aBook ) {
		iBooks.remove( Integer.valueOf( aBook ) );
	}

	/**
	 * Returns {status, tail}: status 1 goes on and the last tail chars were not consumed, 2 stops
	 * this file, 0 is an unknown book.
	 */
	public int[] Parse( char[] aBuf, int aLength, int aBufGlobalOffset, boolean aReadPosToBegin, boolean aIsFast,
			int aBook ) {
		ZXNDKBook book = _Book( aBook );
		if( book == null ) {
			return new int[] { 0, 0 };
		}
		return book.Parse( aBuf, aLength, aBufGlobalOffset, aReadPosToBegin, aIsFast );
	}

	/** Rewrites a freshly read window; returns how many trailing chars to cut off. */
	public int OnBufReaded( char[] aBuf, int aLength, int aBufGlobalOffset, int aBook ) {
		ZXNDKBook book = _Book( aBook );
		if( book == null ) {
			return ZXNDKText.Rewrite( aBuf, aLength, true );
		}
		return book.OnBufReaded( aBuf, aLength );
	}

	public int SymbolReadedPos( int aBook ) {
		ZXNDKBook book = _Book( aBook );
		return book == null ? -1 : book.SymbolReadedPos();
	}

	public void FinishParse( int aBook ) {
		ZXNDKBook book = _Book( aBook );
		if( book != null ) {
			book.FinishParse();
		}
	}

	public int SectionsCount( int aBook ) {
		ZXNDKBook book = _Book( aBook );
		return book == null ? 0 : book.iSecType.iSize;
	}

	public int[] SectionGet( int aSection, int aBook ) {
		ZXNDKBook book = _Book( aBook );
		return book == null ? new int[] { 0, 0, 0, -1 } : book.SectionGet( aSection );
	}

	public int ParagraphsCount( int aBook ) {
		ZXNDKBook book = _Book( aBook );
		return book == null ? 0 : book.ParagraphsCount();
	}

	public int[] ParagraphGet( int aParagraph, int aBook ) {
		ZXNDKBook book = _Book( aBook );
		return book == null ? new int[] { -1, 1, 0, 0, 1, -1, 2 } : book.ParagraphGet( aParagraph );
	}

	public int FragmentsCount( int aBook ) {
		ZXNDKBook book = _Book( aBook );
		return book == null ? 0 : book.FragmentsCount();
	}

	public int[] FragmentGet( int aFragment, int aBook ) {
		ZXNDKBook book = _Book( aBook );
		return book == null ? new int[] { 0, 0, 0, 0, -1, 0, 0 } : book.FragmentGet( aFragment );
	}

	/** Note the order: book first, and aSection is a section index. */
	public int ParagraphByVOffset( int aBook, int aVOffset, int aSection ) {
		ZXNDKBook book = _Book( aBook );
		return book == null ? -1 : book.ParagraphByVOffset( aVOffset, aSection );
	}

	public int GetAnnotationInBookBodyLength( int aBook ) {
		ZXNDKBook book = _Book( aBook );
		return book == null ? 0 : book.iAnnotationLength;
	}

	public int CoverpageID( int aBook ) {
		ZXNDKBook book = _Book( aBook );
		return book == null ? 0 : book.CoverpageID();
	}

	public byte[] GetCoverpage( int aBook ) {
		ZXNDKBook book = _Book( aBook );
		return book == null ? null : book.Coverpage();
	}

	/** Triples {kind, RFirst, RLast}. */
	public int[] Meta( int aBook ) {
		ZXNDKBook book = _Book( aBook );
		return book == null ? new int[0] : book.iMeta.ToArray();
	}

	/** FB2: triples {first paragraph, last paragraph, parent}; EPUB: quadruples {RFirst, RLast,
	 * VOffset, parent}; DOCX: paragraph indices. Null when there are none. */
	public int[] Contents( int aBook ) {
		ZXNDKBook book = _Book( aBook );
		return book == null || book.iContents.iSize == 0 ? null : book.iContents.ToArray();
	}

	/** {RFirst, RLast} of the base64 text of an image, or null. */
	public int[] FB2GetImage( int aTarget, int aBook ) {
		ZXNDKBook book = _Book( aBook );
		return book == null ? null : book.BinaryRange( aTarget );
	}

	public int[] FB22GetImage( int aTarget, int aBook ) {
		return FB2GetImage( aTarget, aBook );
	}

	private ZXNDKBookEPUB _Epub( int aBook ) {
		ZXNDKBook book = _Book( aBook );
		return book instanceof ZXNDKBookEPUB ? ( ZXNDKBookEPUB )book : null;
	}

	/** Zip path of the OPF. */
	public String EPUBOPF( int aBook ) {
		ZXNDKBookEPUB book = _Epub( aBook );
		return book == null ? "" : book.OPF();
	}

	/** The NCX relative to the OPF folder, "" for none. */
	public String EPUBNCX( int aBook ) {
		ZXNDKBookEPUB book = _Epub( aBook );
		return book == null ? "" : book.NCX();
	}

	public int EPUBFilesCount( int aBook ) {
		ZXNDKBookEPUB book = _Epub( aBook );
		return book == null ? 0 : book.FilesCount();
	}

	/** The spine file aIndex relative to the OPF folder; the next parsed file is taken as it. */
	public String EPUBBeginParse( int aIndex, int aBook ) {
		ZXNDKBookEPUB book = _Epub( aBook );
		return book == null ? "" : book.BeginParse( aIndex );
	}

	public String EPUBGetImageFilename( int aTarget, int aBook ) {
		ZXNDKBook book = _Book( aBook );
		return book == null ? "" : book.ImageFilename( aTarget );
	}

	public String HTMLGetImageFilename( int aTarget, int aBook ) {
		return EPUBGetImageFilename( aTarget, aBook );
	}

	public char[] GetDOCXImageName( int aTarget, int aBook ) {
		return EPUBGetImageFilename( aTarget, aBook ).toCharArray();
	}

	public int Test1() {
		return -1;
	}
}
