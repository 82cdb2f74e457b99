/*
 * Stores one parsed book as parallel int arrays of sections, paragraphs and fragments, and keeps
 * the anchors and links that are resolved once parsing ends. Parse copies each window, rewrites it
 * in place and hands both forms to the format's Feed, holding back the tail that the rewrite keeps
 * for the next window. The format calls builder methods such as BeginPar, AddChar, AddEOL and
 * EndPar, which keep one open paragraph and one open fragment and commit the paragraph to the
 * current section when it ends. FinishParse closes any open file and paragraph, runs the format's
 * Finish, and then patches link fragments with their resolved targets.
 */
package ru.caldenor.zxreader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * One book of the parser core: sections, paragraphs and fragments in flat int arrays, the
 * paragraph builder the formats feed, and the Parse plumbing shared by every format.
 * Offsets: R* are global raw char positions, V* virtual (rendered) positions per section.
 */
abstract class ZXNDKBook {

	/**
	 * Section kinds stored in iSecType; a target in a SEC_NOTE section turns a link into a note in
	 * _ResolveLinks.
	 */
	static final int SEC_INFO = 0, SEC_ANNOTATION = 1, SEC_BODY = 2, SEC_NOTE = 3;
	static final int PT_TEXT = 1, PT_TITLE = 2, PT_SAMETITLE = 3, PT_SUBTITLE = 4, PT_EPIGRAPH = 5,
			PT_POEM = 6, PT_AUTHOR = 7, PT_CITE = 8, PT_ANNOTATION = 9;
	/** Builder-only type: resolved to Title or SameTitle when the paragraph is committed. */
	static final int PT_ANYTITLE = -2;
	/**
	 * Paragraph property bits kept in iParProps.
	 */
	static final int PP_PAGEBREAK = 1, PP_EMPTY = 2;
	/**
	 * Fragment property bits kept in iFrProps; they combine, so bold italic text is 0x6, and
	 * iStyle supplies them for text fragments.
	 */
	static final int FP_IMAGE = 0x1, FP_BOLD = 0x2, FP_ITALIC = 0x4, FP_UNDERLINE = 0x8, FP_NOTE = 0x10,
			FP_LINK = 0x20, FP_COVER = 0x40, FP_EOL = 0x80, FP_RESTEXT = 0x100, FP_NUMTEXT = 0x200,
			FP_SUB = 0x800, FP_SUP = 0x1000, FP_STRIKE = 0x2000, FP_CODE = 0x4000;
	static final int LINK_ANY = 0, LINK_NOTE = 1;
	/**
	 * AddChar splits a paragraph at a space once its VLength reaches SPLIT_AT, and at any char
	 * except a low surrogate once it reaches FORCE_SPLIT, which keeps the length under
	 * Short.MAX_VALUE (32767).
	 */
	private static final int SPLIT_AT = 30000, FORCE_SPLIT = 32000;

	/** Growable int array. */
	static final class ZXInts {
		int[] iVal = new int[16];
		int iSize;

		void Add( int aVal ) {
			// Capacity doubles when the array is full (16, 32, 64 and so on); _PopFrag lowers
			// iSize directly to drop entries from the end.
			if( iSize == iVal.length ) {
				iVal = Arrays.copyOf( iVal, iSize * 2 );
			}
			iVal[iSize++] = aVal;
		}

		int Get( int aIndex ) {
			return iVal[aIndex];
		}

		void Set( int aIndex, int aVal ) {
			iVal[aIndex] = aVal;
		}

		/**
		 * Returns a copy trimmed to iSize, so callers never see the spare capacity.
		 */
		int[] ToArray() {
			return Arrays.copyOf( iVal, iSize );
		}
	}

	/**
	 * Section columns, one entry per section: type, total VLength, and first and last paragraph
	 * index, which stay -1 while the section is empty.
	 */
	final ZXInts iSecType = new ZXInts(), iSecVLen = new ZXInts(), iSecFirst = new ZXInts(), iSecLast = new ZXInts();
	/**
	 * Paragraph columns, one entry per committed paragraph: section, VLength, VOffset within its
	 * section, first fragment, type, last fragment and props.
	 */
	final ZXInts iParSection = new ZXInts(), iParVLen = new ZXInts(), iParVOff = new ZXInts(),
			iParFirst = new ZXInts(), iParType = new ZXInts(), iParLast = new ZXInts(), iParProps = new ZXInts();
	/**
	 * Fragment columns: props, target (an image id or a link target fragment), first and last raw
	 * char, owning paragraph, VLength, and a small value that is a resource id or a note number.
	 */
	final ZXInts iFrProps = new ZXInts(), iFrTarget = new ZXInts(), iFrFirst = new ZXInts(), iFrLast = new ZXInts(),
			iFrPar = new ZXInts(), iFrVLen = new ZXInts(), iFrStr = new ZXInts();
	final ZXInts iMeta = new ZXInts();
	final ZXInts iContents = new ZXInts();
	/**
	 * Maps an image key to its 1-based id; iImageKeys holds the keys in id order, so id n is found
	 * at index n-1.
	 */
	private final HashMap<String, Integer> iImageIds = new HashMap<String, Integer>();
	final ArrayList<String> iImageKeys = new ArrayList<String>();
	int iAnnotationLength;
	final boolean iShowAnnotation;

	// Parse state
	boolean iEntities = true;
	boolean iFast;
	/**
	 * Set through Stop() during BeginFile or Feed; Parse turns it into iFileStopped, so the later
	 * windows of that file are not fed.
	 */
	boolean iStop;
	private boolean iFileOpen;
	private boolean iFileStopped;
	private boolean iFinished;
	/**
	 * Global position of the last char of the latest window; it is -1 before any Parse.
	 */
	private int iLastPos = -1;
	/**
	 * Holds a copy of each window taken before the rewrite; it grows to at least 1024 chars and is
	 * reused.
	 */
	private char[] iRaw = new char[0];

	// builder state
	int iSection = -1;
	/** Type of a paragraph opened by text met outside any; 0 drops such text. */
	int iCtxType = PT_TEXT;
	/**
	 * FP_* bits given to each new text fragment that AddChar opens.
	 */
	int iStyle;
	/**
	 * While this is >= 0, each new text fragment gets a patch to this link index.
	 */
	int iLinkRef = -1;
	/**
	 * Used up by the next committed paragraph; NewSection clears it.
	 */
	boolean iPendingPageBreak;
	boolean iParOpen;
	/**
	 * iParFirstFrag is the fragment count at the moment the open paragraph began, so its fragments
	 * run from there to the end; iParLen is the sum of their VLengths.
	 */
	private int iParTypeCur, iParFirstFrag, iParLen;
	private boolean iParExplicit;
	/**
	 * iLastSpace suppresses repeated spaces. iLastFragSpace says the last fragment ends in a space
	 * that _TrimTail may drop, and iLastFragPrev is that fragment's last raw position before the
	 * space.
	 */
	private boolean iFragOpen, iLastSpace, iLastFragSpace;
	private int iLastFragPrev;
	/**
	 * Becomes true once the current title has committed a non-empty Title paragraph.
	 */
	private boolean iTitleMain;

	// anchors {paragraph, fragment, section} and links waiting for FinishParse
	private final HashMap<String, int[]> iAnchors = new HashMap<String, int[]>();
	/**
	 * Link keys indexed by the value NewLink returns; iLinkKind holds each link's LINK_* kind.
	 */
	private final ArrayList<String> iLinkKeys = new ArrayList<String>();
	private final ZXInts iLinkKind = new ZXInts();
	/**
	 * Pairs {fragment, link} to patch in _ResolveLinks; they are added in fragment order, so
	 * _PopFrag can drop the pairs of removed fragments from the end.
	 */
	private final ZXInts iPatchFrag = new ZXInts(), iPatchLink = new ZXInts();

	ZXNDKBook( boolean aShowAnnotation ) {
		iShowAnnotation = aShowAnnotation;
	}

	//---------------------------------------------------------------- format hooks

	/** Feeds the rewritten chars aBuf[0..aTo); aRaw holds them as they were. */
	abstract void Feed( char[] aBuf, char[] aRaw, int aTo, int aGlobal );

	void BeginFile() {
	}

	/**
	 * By default this only ends the open paragraph.
	 */
	void EndFile() {
		EndPar();
	}

	void Finish() {
	}

	int CoverpageID() {
		return 0;
	}

	byte[] Coverpage() {
		return null;
	}

	int[] BinaryRange( int aTarget ) {
		return null;
	}

	String ImageFilename( int aTarget ) {
		return "";
	}

	//---------------------------------------------------------------- parse plumbing

	synchronized int[] Parse( char[] aBuf, int aLength, int aOffset, boolean aBegin, boolean aFast ) {
		// After FinishParse, every call returns status 2 and changes nothing.
		if( iFinished ) {
			return new int[] { 2, 0 };
		}
		if( aBegin ) {
			// When a new file begins while another is open, the previous file is closed first.
			if( iFileOpen ) {
				EndFile();
			}
			iFileOpen = true;
			iFileStopped = false;
			iFast = aFast;
			iStop = false;
			BeginFile();
			// BeginFile may call Stop; the file's windows are then still rewritten but never fed.
			iFileStopped = iStop;
		}
		// The position is recorded even for an empty window; for example, offset 100 and length 50
		// give 149.
		iLastPos = aOffset + aLength - 1;
		if( aLength <= 0 ) {
			return new int[] { 1, 0 };
		}
		// iRaw must keep the chars as they were, because Rewrite changes aBuf in place.
		if( iRaw.length < aLength ) {
			iRaw = new char[Math.max( aLength, 1024 )];
		}
		System.arraycopy( aBuf, 0, iRaw, 0, aLength );
		// The last hold chars are left for the next window, so only aLength - hold chars reach
		// Feed, and hold is returned as the tail.
		int hold = ZXNDKText.Rewrite( aBuf, aLength, iEntities );
		if( iFileStopped ) {
			return new int[] { 2, 0 };
		}
		// Feed starts with the flag cleared; setting it stops only this file, not the whole book.
		iStop = false;
		Feed( aBuf, iRaw, aLength - hold, aOffset );
		if( iStop ) {
			iFileStopped = true;
			return new int[] { 2, 0 };
		}
		return new int[] { 1, hold };
	}

	/**
	 * Uses the same iEntities as Parse, so a window that is read again gets the same rewrite and
	 * the stored raw positions still match.
	 */
	int OnBufReaded( char[] aBuf, int aLength ) {
		return ZXNDKText.Rewrite( aBuf, aLength, iEntities );
	}

	synchronized int SymbolReadedPos() {
		return iLastPos;
	}

	synchronized void FinishParse() {
		if( iFinished ) {
			return;
		}
		// Order matters here: the open file and paragraph are closed before Finish, and links are
		// resolved last so that anchors made by Finish count.
		if( iFileOpen ) {
			EndFile();
			iFileOpen = false;
		}
		EndPar();
		Finish();
		_ResolveLinks();
		iFinished = true;
	}

	/** Asks Parse to return status 2 after the current char. */
	void Stop() {
		iStop = true;
	}

	//---------------------------------------------------------------- sections and paragraphs

	int NewSection( int aType ) {
		// Closing the paragraph first keeps it in the old section; the new section starts empty
		// and becomes current.
		EndPar();
		iSecType.Add( aType );
		iSecVLen.Add( 0 );
		iSecFirst.Add( -1 );
		iSecLast.Add( -1 );
		iSection = iSecType.iSize - 1;
		iPendingPageBreak = false;
		return iSection;
	}

	void UseSection( int aSection ) {
		EndPar();
		// Passing -1 stops paragraphs from opening, so text is dropped until a section is chosen
		// again.
		iSection = aSection;
	}

	boolean IsSectionEmpty( int aSection ) {
		return iSecFirst.Get( aSection ) < 0;
	}

	int FirstSectionOfType( int aType ) {
		for( int i = 0; i < iSecType.iSize; i++ ) {
			if( iSecType.Get( i ) == aType ) {
				return i;
			}
		}
		return -1;
	}

	/** Starts a title: its first non-empty paragraph becomes Title, the rest SameTitle. */
	void BeginTitle() {
		EndPar();
		iTitleMain = false;
	}

	/** An explicit paragraph is kept as an empty line when nothing comes into it. */
	void BeginPar( int aType, boolean aExplicit ) {
		EndPar();
		// Without a current section the paragraph stays closed and text is dropped.
		if( iSection < 0 ) {
			return;
		}
		iParOpen = true;
		iParTypeCur = aType;
		iParExplicit = aExplicit;
		iParFirstFrag = iFrProps.iSize;
		iParLen = 0;
		iFragOpen = false;
		// Setting iLastSpace to true drops any leading spaces of the paragraph.
		iLastSpace = true;
		iLastFragSpace = false;
	}

	void SetParType( int aType ) {
		if( iParOpen ) {
			iParTypeCur = aType;
		}
	}

	boolean ParHasContent() {
		return iParOpen && iFrProps.iSize > iParFirstFrag;
	}

	/** Closes the open paragraph without keeping it, if nothing came into it. */
	void DiscardEmptyPar() {
		if( iParOpen && !ParHasContent() ) {
			iParOpen = false;
			iFragOpen = false;
		}
	}

	/**
	 * Commits an empty line of the context type; with no current section, nothing happens.
	 */
	void EmptyPar() {
		BeginPar( iCtxType, true );
		EndPar();
	}

	void EndPar() {
		if( !iParOpen ) {
			return;
		}
		iParOpen = false;
		iFragOpen = false;
		// Trailing spaces and EOLs are removed before emptiness is judged, so trailing whitespace
		// never counts as content.
		_TrimTail( true );
		int first = iParFirstFrag, last = iFrProps.iSize - 1;
		boolean empty = last < first;
		// Implicit empty paragraphs are dropped; explicit ones are committed as one-unit empty
		// lines marked PP_EMPTY.
		if( empty && !iParExplicit ) {
			return;
		}
		int props = 0;
		if( iPendingPageBreak ) {
			props |= PP_PAGEBREAK;
			iPendingPageBreak = false;
		}
		int type = iParTypeCur;
		// Example: title paragraphs that are empty, then "Part", then "One" are committed as
		// Title, Title and SameTitle, because only a non-empty paragraph sets iTitleMain.
		if( type == PT_ANYTITLE ) {
			type = iTitleMain ? PT_SAMETITLE : PT_TITLE;
			if( !empty ) {
				iTitleMain = true;
			}
		}
		int vlen = iParLen;
		if( empty ) {
			props |= PP_EMPTY;
			vlen = 1;
		}
		_CommitPar( type, props, vlen, first, last );
	}

	private int _CommitPar( int aType, int aProps, int aVLen, int aFirst, int aLast ) {
		int index = iParSection.iSize;
		int sec = iSection;
		iParSection.Add( sec );
		iParVLen.Add( aVLen );
		// The VOffset is the section's length before this paragraph, so offsets follow on one
		// another; lengths 5 and 3 give offsets 0 and 5 and a section length of 8.
		iParVOff.Add( iSecVLen.Get( sec ) );
		iParFirst.Add( aFirst );
		iParType.Add( aType );
		iParLast.Add( aLast );
		iParProps.Add( aProps );
		iSecVLen.Set( sec, iSecVLen.Get( sec ) + aVLen );
		if( iSecFirst.Get( sec ) < 0 ) {
			iSecFirst.Set( sec, index );
		}
		iSecLast.Set( sec, index );
		return index;
	}

	/** A paragraph of one fragment over a raw range, as for meta values. */
	void RangePar( int aType, int aFirst, int aLast, int aCount ) {
		EndPar();
		// Counts that are not positive or do not fit in a short are skipped; the single fragment
		// has no props and uses the count as its VLength.
		if( aCount <= 0 || aCount > Short.MAX_VALUE || iSection < 0 ) {
			return;
		}
		int f = _AddFrag( 0, 0, aFirst, aLast, iParSection.iSize, aCount, 0 );
		_CommitPar( aType, 0, aCount, f, f );
	}

	/** Copies paragraphs as aType into the current section; links are dropped. Returns their VLength. */
	int CopyPars( int aSection, int aType ) {
		EndPar();
		int total = 0;
		int last = iSecLast.Get( aSection );
		// last is read before copying, so copying a section into itself stops at its old end; an
		// empty section has first -1 and copies nothing.
		for( int p = iSecFirst.Get( aSection ); p >= 0 && p <= last; p++ ) {
			int first = iFrProps.iSize;
			int index = iParSection.iSize;
			for( int f = iParFirst.Get( p ); f <= iParLast.Get( p ); f++ ) {
				int props = iFrProps.Get( f );
				int target = iFrTarget.Get( f );
				if( ( props & ( FP_LINK | FP_NOTE ) ) != 0 ) {
					// a note number would show as its raw tag, so it becomes a blank
					props = ( props & FP_NUMTEXT ) != 0 ? FP_RESTEXT : props & ~( FP_LINK | FP_NOTE );
					target = 0;
				}
				// iFrStr is kept only for resource text that was not a note number; the new
				// fragments point to the paragraph about to be committed.
				_AddFrag( props, target, iFrFirst.Get( f ), iFrLast.Get( f ), index, iFrVLen.Get( f ),
						( props & FP_RESTEXT ) != 0 && ( iFrProps.Get( f ) & FP_NUMTEXT ) == 0 ? iFrStr.Get( f ) : 0 );
			}
			// Only PP_EMPTY carries over, and an empty copy gets no fragments because last is set
			// to first - 1.
			int props = iParProps.Get( p ) & PP_EMPTY;
			int lastFrag = iFrProps.iSize - 1;
			if( props != 0 ) {
				first = iFrProps.iSize;
				lastFrag = first - 1;
			}
			_CommitPar( aType, props, iParVLen.Get( p ), first, lastFrag );
			total += iParVLen.Get( p );
		}
		return total;
	}

	private int _AddFrag( int aProps, int aTarget, int aFirst, int aLast, int aPar, int aVLen, int aStr ) {
		iFrProps.Add( aProps );
		iFrTarget.Add( aTarget );
		iFrFirst.Add( aFirst );
		iFrLast.Add( aLast );
		iFrPar.Add( aPar );
		iFrVLen.Add( aVLen );
		iFrStr.Add( aStr );
		return iFrProps.iSize - 1;
	}

	private void _PopFrag() {
		// Every fragment column shrinks by one, and the fragment's VLength is taken off the open
		// paragraph.
		int n = --iFrProps.iSize;
		iFrTarget.iSize = n;
		iFrFirst.iSize = n;
		iFrLast.iSize = n;
		iFrPar.iSize = n;
		iParLen -= iFrVLen.Get( n );
		iFrVLen.iSize = n;
		iFrStr.iSize = n;
		// Pending link patches aimed at the removed fragment are dropped as well.
		while( iPatchFrag.iSize > 0 && iPatchFrag.Get( iPatchFrag.iSize - 1 ) >= n ) {
			iPatchFrag.iSize--;
			iPatchLink.iSize--;
		}
		iLastFragSpace = false;
		iFragOpen = false;
	}

	/** Drops a trailing space (and, with aEols, trailing EOLs) of the open paragraph. */
	private void _TrimTail( boolean aEols ) {
		while( iFrProps.iSize > iParFirstFrag ) {
			int k = iFrProps.iSize - 1;
			int props = iFrProps.Get( k );
			if( ( aEols && ( props & FP_EOL ) != 0 )
					|| ( ( props & FP_RESTEXT ) != 0 && iFrStr.Get( k ) != 1 ) ) {
				_PopFrag();
				continue;
			}
			// A text fragment that ends in a space loses it: it is dropped whole if it is only
			// that space, or otherwise its last raw position goes back to iLastFragPrev.
			if( iLastFragSpace ) {
				if( iFrVLen.Get( k ) == 1 ) {
					_PopFrag();
				}
				else {
					iFrLast.Set( k, iLastFragPrev );
					iFrVLen.Set( k, iFrVLen.Get( k ) - 1 );
					iParLen--;
					iLastFragSpace = false;
				}
			}
			return;
		}
	}

	private int _NewFrag( int aProps, int aTarget, int aFirst, int aLast, int aVLen, int aStr ) {
		int f = _AddFrag( aProps, aTarget, aFirst, aLast, iParSection.iSize, aVLen, aStr );
		iParLen += aVLen;
		return f;
	}

	private boolean _OpenImplicit() {
		if( iParOpen ) {
			return true;
		}
		if( iCtxType == 0 ) {
			return false;
		}
		BeginPar( iCtxType, false );
		return iParOpen;
	}

	/** A visible char of text under the current style. */
	void AddChar( char aCh, int aStart, int aPos ) {
		// A space is kept only inside an open paragraph after a non-space; a skipped space still
		// ends the fragment, so the next text starts a new one.
		if( aCh == ' ' ) {
			if( !iParOpen || iLastSpace ) {
				iFragOpen = false;
				return;
			}
			// Example: at VLength 30000, a space ends the paragraph and opens one of the same
			// type, and the space itself is dropped.
			if( iParLen >= SPLIT_AT ) {
				_SplitPar();
				return;
			}
		}
		else if( !_OpenImplicit() ) {
			return;
		}
		else if( iParLen >= FORCE_SPLIT && !Character.isLowSurrogate( aCh ) ) {
			_SplitPar();
		}
		// An open fragment is extended to aPos; aStart matters only when a new fragment opens.
		if( iFragOpen ) {
			int k = iFrProps.iSize - 1;
			iLastFragPrev = iFrLast.Get( k );
			iFrLast.Set( k, aPos );
			iFrVLen.Set( k, iFrVLen.Get( k ) + 1 );
			iParLen++;
		}
		else {
			int f = _NewFrag( iStyle, 0, aStart, aPos, 1, 0 );
			if( iLinkRef >= 0 ) {
				_Patch( f, iLinkRef );
			}
			iFragOpen = true;
		}
		iLastSpace = iLastFragSpace = aCh == ' ';
	}

	/** Keeps a paragraph's VLength within a short. */
	private void _Room() {
		if( iParOpen && iParLen >= FORCE_SPLIT ) {
			_SplitPar();
		}
	}

	private void _SplitPar() {
		int type = iParTypeCur;
		EndPar();
		BeginPar( type, false );
	}

	/** No text fragment may continue across this point. */
	public void Break() {
		iFragOpen = false;
	}

	void AddImage( int aTarget, int aExtraProps, int aPos ) {
		_Room();
		// A target of zero or below, or no paragraph that can be opened, adds nothing.
		if( aTarget <= 0 || !_OpenImplicit() ) {
			return;
		}
		iFragOpen = false;
		_NewFrag( FP_IMAGE | aExtraProps, aTarget, aPos, aPos, 1, 0 );
		iLastSpace = iLastFragSpace = false;
	}

	/** A forced line break; never the first fragment of a paragraph. */
	void AddEOL( int aPos ) {
		_Room();
		if( !ParHasContent() ) {
			return;
		}
		// Trailing spaces go first, and if that empties the paragraph no EOL is added; an EOL
		// counts 2 in VLength.
		_TrimTail( false );
		if( !ParHasContent() ) {
			return;
		}
		iFragOpen = false;
		_NewFrag( FP_EOL, 0, aPos, aPos, 2, 0 );
		iLastSpace = true;
		iLastFragSpace = false;
	}

	/** ZXResourceText: 0 space, 1 hyphen, 2 tab. */
	void AddResText( int aId, int aPos ) {
		_Room();
		boolean space = aId != 1;
		// Ids 0 and 2 act as spaces and are skipped at the start of a paragraph or after another
		// space; a hyphen is always added.
		if( space && ( !iParOpen || iLastSpace ) ) {
			return;
		}
		if( !_OpenImplicit() ) {
			return;
		}
		iFragOpen = false;
		_NewFrag( FP_RESTEXT, 0, aPos, aPos, 1, aId );
		iLastSpace = space;
		iLastFragSpace = false;
	}

	/** A note shown as "[n]"; its target comes from aLinkRef. */
	void AddNumNote( int aNumber, int aLinkRef, int aPos ) {
		_Room();
		if( !_OpenImplicit() ) {
			return;
		}
		iFragOpen = false;
		// The VLength is the length of the shown text: note 7 gives "[7]", which is 3, and note 12
		// gives 4. The number is kept in iFrStr, and the target is patched later.
		int f = _NewFrag( FP_NOTE | FP_NUMTEXT, 0, aPos, aPos, ( "[" + aNumber + "]" ).length(), aNumber );
		_Patch( f, aLinkRef );
		iLastSpace = iLastFragSpace = false;
	}

	int FragmentsCount() {
		return iFrProps.iSize;
	}

	int ParagraphsCount() {
		return iParSection.iSize;
	}

	//---------------------------------------------------------------- images, anchors, links

	/** 1-based id of an image key; the same key gets the same id. */
	int ImageId( String aKey ) {
		// A null or empty key gets 0, which AddImage ignores.
		if( aKey == null || aKey.length() == 0 ) {
			return 0;
		}
		Integer id = iImageIds.get( aKey );
		if( id == null ) {
			iImageKeys.add( aKey );
			id = Integer.valueOf( iImageKeys.size() );
			iImageIds.put( aKey, id );
		}
		return id.intValue();
	}

	String ImageKey( int aTarget ) {
		return aTarget >= 1 && aTarget <= iImageKeys.size() ? iImageKeys.get( aTarget - 1 ) : null;
	}

	/** Marks where aKey points: the next paragraph and fragment to come, in the current section. */
	void Anchor( String aKey ) {
		// The first mark wins. The stored values are counts, so they name whatever is committed
		// next.
		if( !iAnchors.containsKey( aKey ) ) {
			iAnchors.put( aKey, new int[] { iParSection.iSize, iFrProps.iSize, iSection } );
		}
	}

	int[] AnchorGet( String aKey ) {
		return iAnchors.get( aKey );
	}

	int NewLink( String aKey, int aKind ) {
		iLinkKeys.add( aKey );
		iLinkKind.Add( aKind );
		return iLinkKeys.size() - 1;
	}

	int PatchCount() {
		return iPatchFrag.iSize;
	}

	private void _Patch( int aFrag, int aLink ) {
		iPatchFrag.Add( aFrag );
		iPatchLink.Add( aLink );
	}

	/** The fragment an anchor resolves to, or -1 if it is not inside the anchor's section. */
	int AnchorFragment( int[] aAnchor ) {
		// The fragment can fall in another section when nothing was added to the anchor's section
		// after the mark.
		if( aAnchor == null || aAnchor[1] >= iFrProps.iSize ) {
			return -1;
		}
		int f = aAnchor[1];
		return iParSection.Get( iFrPar.Get( f ) ) == aAnchor[2] ? f : -1;
	}

	/** VOffset an anchor resolves to, or -1. */
	int AnchorVOffset( int[] aAnchor ) {
		if( aAnchor == null || aAnchor[0] >= iParSection.iSize || iParSection.Get( aAnchor[0] ) != aAnchor[2] ) {
			return -1;
		}
		return iParVOff.Get( aAnchor[0] );
	}

	/** Lets a format map a link key to an anchor, e.g. with a fallback. */
	int[] ResolveLinkKey( String aKey ) {
		return iAnchors.get( aKey );
	}

	private void _ResolveLinks() {
		int n = iLinkKeys.size();
		int[] target = new int[n];
		for( int i = 0; i < n; i++ ) {
			// Each link is resolved once, so many patches can share it.
			target[i] = AnchorFragment( ResolveLinkKey( iLinkKeys.get( i ) ) );
		}
		for( int i = 0; i < iPatchFrag.iSize; i++ ) {
			int f = iPatchFrag.Get( i );
			int link = iPatchLink.Get( i );
			int t = target[link];
			int props = iFrProps.Get( f );
			// For an unresolved link the fragment stays as it is, except that a numbered note
			// becomes a plain space resource.
			if( t <= 0 ) {
				if( ( props & FP_NUMTEXT ) != 0 ) {
					iFrProps.Set( f, FP_RESTEXT );
					iFrStr.Set( f, 0 );
				}
				continue;
			}
			int ts = iParSection.Get( iFrPar.Get( t ) );
			int fs = iParSection.Get( iFrPar.Get( f ) );
			// Notes take precedence: note links, or targets in note sections, get FP_NOTE; other
			// links get FP_LINK only within the same section, and links across sections stay
			// plain.
			if( iLinkKind.Get( link ) == LINK_NOTE || iSecType.Get( ts ) == SEC_NOTE ) {
				props |= FP_NOTE;
			}
			else if( ts == fs ) {
				props |= FP_LINK;
			}
			else {
				continue;
			}
			iFrProps.Set( f, props );
			iFrTarget.Set( f, t );
		}
	}

	//---------------------------------------------------------------- getters

	int[] SectionGet( int aSection ) {
		if( aSection < 0 || aSection >= iSecType.iSize ) {
			return new int[] { 0, 0, 0, -1 };
		}
		int first = iSecFirst.Get( aSection );
		// An empty section reports first 0 and last -1.
		return new int[] { iSecType.Get( aSection ), iSecVLen.Get( aSection ), first < 0 ? 0 : first,
				first < 0 ? -1 : iSecLast.Get( aSection ) };
	}

	int[] ParagraphGet( int aPar ) {
		if( aPar < 0 || aPar >= iParSection.iSize ) {
			// A paragraph out of range reads as an empty one-unit text line with no section.
			return new int[] { -1, 1, 0, 0, PT_TEXT, -1, PP_EMPTY };
		}
		return new int[] { iParSection.Get( aPar ), iParVLen.Get( aPar ), iParVOff.Get( aPar ), iParFirst.Get( aPar ),
				iParType.Get( aPar ), iParLast.Get( aPar ), iParProps.Get( aPar ) };
	}

	int[] FragmentGet( int aFrag ) {
		if( aFrag < 0 || aFrag >= iFrProps.iSize ) {
			return new int[] { 0, 0, 0, 0, -1, 0, 0 };
		}
		return new int[] { iFrProps.Get( aFrag ), iFrTarget.Get( aFrag ), iFrFirst.Get( aFrag ), iFrLast.Get( aFrag ),
				iFrPar.Get( aFrag ), iFrVLen.Get( aFrag ), iFrStr.Get( aFrag ) };
	}

	/**
	 * A binary search over the section's paragraphs, which works because VOffsets rise in
	 * paragraph order; with offsets 0, 5, 8 and lengths 5, 3, 4, VOffset 6 gives the second
	 * paragraph and VOffset 12 gives -1.
	 */
	int ParagraphByVOffset( int aVOffset, int aSection ) {
		if( aSection < 0 || aSection >= iSecType.iSize || iSecFirst.Get( aSection ) < 0 ) {
			return -1;
		}
		int lo = iSecFirst.Get( aSection ), hi = iSecLast.Get( aSection );
		while( lo <= hi ) {
			int mid = ( lo + hi ) >>> 1;
			int off = iParVOff.Get( mid );
			if( aVOffset < off ) {
				hi = mid - 1;
			}
			else if( aVOffset >= off + iParVLen.Get( mid ) ) {
				lo = mid + 1;
			}
			else {
				return mid;
			}
		}
		return -1;
	}
}
