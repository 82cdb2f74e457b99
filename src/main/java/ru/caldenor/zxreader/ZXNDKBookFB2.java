/*
 * Builds an FB2 book in one pass of parse events. Text inside the first title-info is captured
 * into iInfo and iMeta, and becomes BookInfo paragraphs only when title-info ends or, failing
 * that, in Finish. Annotation paragraphs are collected in section 1 and copied into the BookBody
 * after its cover image. binary elements are kept as character ranges. In fast mode, body text is
 * skipped: only the cover binary is base64-decoded, after which parsing stops. Parsing also stops
 * at the end of description when no cover is named. iBodyKind and iAnnotating decide through
 * _InContent whether characters and elements go into paragraphs.
 */
package ru.caldenor.zxreader;

import java.util.Arrays;
import java.util.HashMap;

/**
 * FB2 (and FB2.2): section 0 BookInfo from title-info, 1 Annotation, then the first unnamed body
 * as BookBody, and one NoteBody per top-level section of every other body.
 */
final class ZXNDKBookFB2 extends ZXNDKBookXml {

	/**
	 * CAP_FIRST to CAP_NICK index iAuthorParts. Title and genre captures become info types 70 and
	 * 82.
	 */
	private static final int CAP_TITLE = 70, CAP_GENRE = 82, CAP_FIRST = 0, CAP_MIDDLE = 1, CAP_LAST = 2,
			CAP_NICK = 3;

	/**
	 * Stack depth when the first title-info under description opened, or -1 outside it.
	 */
	private int iTitleInfoDepth = -1;
	private boolean iTitleInfoDone;
	/** BookInfo paragraphs waiting for the end of title-info: type, first, last, count. */
	private final ZXInts iInfo = new ZXInts();
	/**
	 * Index of the current author, counting from 0. It starts at -1 because each author start
	 * increments it.
	 */
	private int iAuthor = -1;
	/**
	 * Name parts of the current author as {first, last, count}, indexed by CAP_FIRST to CAP_NICK.
	 * They are cleared at each author start.
	 */
	private final int[][] iAuthorParts = new int[4][];
	private boolean iAnnotating;
	/**
	 * Id of the first coverpage image, without its leading '#'.
	 */
	private String iCoverHref;
	/**
	 * Section index of the BookBody, or -1 before it starts.
	 */
	private int iBody = -1;
	/** 0 outside any body, 1 the BookBody, 2 a notes body. */
	private int iBodyKind;
	/** Per open section of the BookBody: its contents triple, or -1. */
	private final ZXInts iSecTriples = new ZXInts();
	/**
	 * Paragraph count when the current title opened. It is the first paragraph a contents record
	 * can cover.
	 */
	private int iTitleFirstPar;
	private int iNoteNum;
	/**
	 * Open internal link, its kind, and PatchCount when it opened. A numbered note is added only
	 * if the patch count is still unchanged when the link closes.
	 */
	private int iCurLink = -1, iCurLinkKind, iCurLinkPatches;
	private String iBinaryId;
	private int iBinFirst, iBinLast;
	/**
	 * Collects the cover's base64 characters, only in fast mode and only for the cover binary.
	 */
	private StringBuilder iB64;
	/**
	 * Binary id mapped to {first, last} source positions of its non-space content.
	 */
	private final HashMap<String, int[]> iBinaries = new HashMap<String, int[]>();
	private byte[] iCover;

	ZXNDKBookFB2( boolean aShowAnnotation ) {
		super( aShowAnnotation );
		// Sections 0 and 1 are made before any body, so SEC_INFO and SEC_ANNOTATION keep those
		// indices. iSection -1 means no current section, so text is not added anywhere.
		NewSection( SEC_INFO );
		NewSection( SEC_ANNOTATION );
		iSection = -1;
		iCtxType = 0;
	}

	@Override int StyleBits( String aName ) {
		if( aName.equals( "strong" ) ) {
			return FP_BOLD;
		}
		if( aName.equals( "emphasis" ) ) {
			return FP_ITALIC;
		}
		if( aName.equals( "strikethrough" ) ) {
			return FP_STRIKE;
		}
		if( aName.equals( "sub" ) ) {
			return FP_SUB;
		}
		if( aName.equals( "sup" ) ) {
			return FP_SUP;
		}
		if( aName.equals( "code" ) ) {
			return FP_CODE;
		}
		return 0;
	}

	private boolean _InContent() {
		// Annotation text is always kept. Body text is kept only outside a fast scan.
		return iAnnotating || ( iBodyKind != 0 && !iFast );
	}

	private boolean _InTitleInfo() {
		return iTitleInfoDepth >= 0;
	}

	/** Paragraph type for aName (null: text met outside any paragraph). */
	private int _ParType( String aName ) {
		if( "v".equals( aName ) ) {
			return PT_POEM;
		}
		if( "subtitle".equals( aName ) ) {
			return PT_SUBTITLE;
		}
		if( "text-author".equals( aName ) ) {
			return PT_AUTHOR;
		}
		// Falls back to the nearest enclosing container. For example, a p in an epigraph is
		// PT_EPIGRAPH. Poem and stanza end at PT_POEM.
		String n = Nearest( "title", "epigraph", "cite", "annotation", "poem", "stanza" );
		if( n == null ) {
			return PT_TEXT;
		}
		if( n.equals( "title" ) ) {
			int i = Inside( "title" );
			// A title directly in a poem or stanza is styled as a subtitle. Any other title is a
			// heading.
			String parent = i > 0 ? iStack.get( i - 1 ) : "";
			return parent.equals( "poem" ) || parent.equals( "stanza" ) ? PT_SUBTITLE : PT_ANYTITLE;
		}
		if( n.equals( "epigraph" ) ) {
			return PT_EPIGRAPH;
		}
		if( n.equals( "cite" ) ) {
			return PT_CITE;
		}
		if( n.equals( "annotation" ) ) {
			return PT_ANNOTATION;
		}
		return PT_POEM;
	}

	private static String _Href( ZXNDKXml.ZXTag aTag ) {
		String href = aTag.Value( "href" );
		return href == null ? null : href.trim();
	}

	@Override void OnStart( ZXNDKXml.ZXTag aTag, String aName ) {
		// Read before the handlers below change state. So the annotation or body start tag that
		// switches content on is not itself handled as content.
		boolean content = _InContent();
		String parent = Parent();
		if( aName.equals( "title-info" ) ) {
			// Only the first title-info directly inside description is read.
			if( parent.equals( "description" ) && !iTitleInfoDone ) {
				iTitleInfoDepth = iStack.size();
			}
		}
		else if( _InTitleInfo() && parent.equals( "title-info" ) && !aName.equals( "annotation" ) ) {
			_StartInfo( aTag, aName );
		}
		else if( _InTitleInfo() && parent.equals( "author" ) ) {
			int part = aName.equals( "first-name" ) ? CAP_FIRST : aName.equals( "middle-name" ) ? CAP_MIDDLE
					: aName.equals( "last-name" ) ? CAP_LAST : aName.equals( "nickname" ) ? CAP_NICK : -1;
			if( part >= 0 ) {
				Capture( part );
			}
		}
		else if( _InTitleInfo() && parent.equals( "coverpage" ) && aName.equals( "image" ) ) {
			String href = _Href( aTag );
			if( href != null && iCoverHref == null ) {
				// The first coverpage image wins. ImageId gives it an id now, before any body
				// starts.
				iCoverHref = href.startsWith( "#" ) ? href.substring( 1 ) : href;
				ImageId( iCoverHref );
			}
		}
		else if( aName.equals( "annotation" ) && _InTitleInfo() && parent.equals( "title-info" ) ) {
			UseSection( SEC_ANNOTATION );
			iAnnotating = true;
		}
		else if( aName.equals( "body" ) ) {
			_StartBody( aTag );
		}
		else if( aName.equals( "binary" ) ) {
			iBinaryId = aTag.Value( "id" );
			iBinFirst = -1;
			// Fast mode buffers only the cover's binary, and only while no cover bytes have been
			// decoded yet.
			if( iFast && iBinaryId != null && iBinaryId.equals( iCoverHref ) && iCover == null ) {
				iB64 = new StringBuilder( 65536 );
			}
		}
		else if( content ) {
			_StartContent( aTag, aName, parent );
		}
		// Checked again after the handlers, so the opening body's own id is already anchored. Ids
		// are stored as "#id", the same form that links use.
		if( _InContent() ) {
			String id = aTag.Value( "id" );
			if( id != null ) {
				Anchor( "#" + id );
			}
			iCtxType = _ParType( null );
		}
	}

	private void _StartInfo( ZXNDKXml.ZXTag aTag, String aName ) {
		if( aName.equals( "genre" ) ) {
			Capture( CAP_GENRE );
		}
		else if( aName.equals( "book-title" ) ) {
			Capture( CAP_TITLE );
		}
		else if( aName.equals( "author" ) ) {
			iAuthor++;
			Arrays.fill( iAuthorParts, null );
		}
		else if( aName.equals( "sequence" ) ) {
			int i = aTag.Attr( "name" );
			// A sequence number is kept only when the sequence has a non-empty name.
			if( i >= 0 && aTag.Count( i ) > 0 ) {
				_Info( 80, 1, aTag.First( i ), aTag.Last( i ), aTag.Count( i ) );
				i = aTag.Attr( "number" );
				if( i >= 0 && aTag.Count( i ) > 0 ) {
					_Info( 81, 2, aTag.First( i ), aTag.Last( i ), aTag.Count( i ) );
				}
			}
		}
	}

	private void _StartBody( ZXNDKXml.ZXTag aTag ) {
		EndPar();
		String name = aTag.Value( "name" );
		// Only the first body without a name becomes the BookBody. Every other body is a notes
		// body.
		if( iBody < 0 && iBodyKind == 0 && ( name == null || name.length() == 0 ) ) {
			iBodyKind = 1;
			// A fast scan records only the body kind and builds no sections.
			if( iFast ) {
				return;
			}
			iBody = NewSection( SEC_BODY );
			if( iCoverHref != null ) {
				// The cover image, then the copied annotation, come before the first text of the
				// BookBody.
				BeginPar( PT_TEXT, false );
				AddImage( ImageId( iCoverHref ), FP_COVER, aTag.Pos );
				EndPar();
			}
			if( iShowAnnotation ) {
				iAnnotationLength = CopyPars( SEC_ANNOTATION, PT_ANNOTATION );
			}
		}
		else {
			iBodyKind = 2;
			if( !iFast ) {
				NewSection( SEC_NOTE );
			}
		}
	}

	private void _StartContent( ZXNDKXml.ZXTag aTag, String aName, String aParent ) {
		if( aName.equals( "section" ) ) {
			EndPar();
			// A section is top-level when the first section in the stack is this one, meaning no
			// section encloses it.
			boolean top = iStack.indexOf( "section" ) == iStack.size() - 1;
			if( iBodyKind == 1 ) {
				// Each BookBody section gets a slot, -1 until its title makes a contents record.
				// It is popped when the section ends.
				iSecTriples.Add( -1 );
				if( top ) {
					iPendingPageBreak = true;
				}
			}
			else if( iBodyKind == 2 && top && !IsSectionEmpty( iSection ) ) {
				NewSection( SEC_NOTE );
			}
		}
		else if( aName.equals( "title" ) ) {
			BeginTitle();
			iTitleFirstPar = ParagraphsCount();
		}
		else if( aName.equals( "p" ) || aName.equals( "v" ) || aName.equals( "subtitle" )
				|| aName.equals( "text-author" ) ) {
			BeginPar( _ParType( aName ), true );
		}
		else if( aName.equals( "empty-line" ) ) {
			iCtxType = _ParType( null );
			EmptyPar();
		}
		else if( aName.equals( "image" ) ) {
			String href = _Href( aTag );
			if( href != null ) {
				int target = ImageId( href.startsWith( "#" ) ? href.substring( 1 ) : href );
				// An image is inline only inside an open paragraph whose parent is not section or
				// body. Otherwise it gets a paragraph of its own.
				boolean inline = iParOpen && !aParent.equals( "section" ) && !aParent.equals( "body" );
				if( !inline ) {
					BeginPar( PT_TEXT, false );
				}
				AddImage( target, 0, aTag.Pos );
				if( !inline ) {
					EndPar();
				}
			}
		}
		else if( aName.equals( "a" ) ) {
			String href = _Href( aTag );
			// Only internal "#id" links become links. type="note" marks them as footnote
			// references.
			if( href != null && href.startsWith( "#" ) && href.length() > 1 ) {
				iCurLinkKind = "note".equals( aTag.Value( "type" ) ) ? LINK_NOTE : LINK_ANY;
				iCurLink = NewLink( href, iCurLinkKind );
				iCurLinkPatches = PatchCount();
				SetLink( iCurLink );
			}
		}
		else if( aName.equals( "td" ) || aName.equals( "th" ) ) {
			BeginPar( _ParType( null ), false );
		}
		else if( _IsBlock( aName ) ) {
			EndPar();
		}
	}

	@Override void OnEnd( String aName ) {
		// The stack no longer holds title-info here, so its depth is below the one recorded at its
		// start.
		if( aName.equals( "title-info" ) && _InTitleInfo() && iStack.size() < iTitleInfoDepth ) {
			_EndTitleInfo();
		}
		else if( aName.equals( "author" ) && _InTitleInfo() ) {
			_EndAuthor();
		}
		else if( aName.equals( "annotation" ) && iAnnotating && iStack.size() == iTitleInfoDepth ) {
			EndPar();
			iAnnotating = false;
			iSection = -1;
		}
		else if( aName.equals( "description" ) ) {
			// A fast scan with no coverpage image has nothing left to find after description.
			if( iFast && iCoverHref == null ) {
				Stop();
			}
		}
		else if( aName.equals( "body" ) ) {
			EndPar();
			iBodyKind = 0;
			iSection = -1;
		}
		else if( aName.equals( "binary" ) ) {
			_EndBinary();
		}
		else if( _InContent() ) {
			_EndContent( aName );
		}
		iCtxType = _InContent() ? _ParType( null ) : 0;
	}

	private void _EndContent( String aName ) {
		if( aName.equals( "section" ) ) {
			EndPar();
			if( iBodyKind == 1 && iSecTriples.iSize > 0 ) {
				iSecTriples.iSize--;
			}
		}
		else if( aName.equals( "title" ) ) {
			EndPar();
			// A contents record is added only for a title directly inside a section, checked after
			// the title has left the stack.
			if( iBodyKind == 1 && iStack.size() > 0 && iStack.get( iStack.size() - 1 ).equals( "section" ) ) {
				_AddContentsItem();
			}
		}
		else if( aName.equals( "a" ) ) {
			if( iCurLink >= 0 && iCurLinkKind == LINK_NOTE && PatchCount() == iCurLinkPatches ) {
				AddNumNote( ++iNoteNum, iCurLink, iTagPos );
			}
			iCurLink = -1;
		}
		else if( _IsBlock( aName ) ) {
			EndPar();
		}
	}

	private static boolean _IsBlock( String aName ) {
		return aName.equals( "p" ) || aName.equals( "v" ) || aName.equals( "subtitle" ) || aName.equals( "text-author" )
				|| aName.equals( "td" ) || aName.equals( "th" ) || aName.equals( "tr" ) || aName.equals( "table" )
				|| aName.equals( "epigraph" ) || aName.equals( "cite" ) || aName.equals( "poem" )
				|| aName.equals( "stanza" ) || aName.equals( "annotation" ) || aName.equals( "date" );
	}

	/** A contents triple for a section title that has a non-empty body paragraph. */
	private void _AddContentsItem() {
		// Requires at least one non-empty BookBody paragraph from the title's first paragraph to
		// the latest one. Untitled or empty titles get no record.
		int last = ParagraphsCount() - 1;
		boolean has = false;
		for( int p = iTitleFirstPar; p <= last && !has; p++ ) {
			has = iParSection.Get( p ) == iBody && ( iParProps.Get( p ) & PP_EMPTY ) == 0;
		}
		if( !has || iSecTriples.iSize == 0 ) {
			return;
		}
		int parent = -1;
		// The parent is the nearest enclosing section that has a record. Untitled sections in
		// between are passed over. For example, slots [2, -1, -1] give parent 2.
		for( int i = iSecTriples.iSize - 2; i >= 0 && parent < 0; i-- ) {
			parent = iSecTriples.Get( i );
		}
		// Records are three ints, {first paragraph, last paragraph, parent record or -1}, so the
		// new record's index is size / 3.
		iSecTriples.Set( iSecTriples.iSize - 1, iContents.iSize / 3 );
		iContents.Add( iTitleFirstPar );
		iContents.Add( last );
		iContents.Add( parent );
	}

	private void _Info( int aType, int aMetaKind, int aFirst, int aLast, int aCount ) {
		// iInfo holds quads {type, first, last, count} for the BookInfo paragraphs. iMeta gets
		// triples {kind, first, last}.
		iInfo.Add( aType );
		iInfo.Add( aFirst );
		iInfo.Add( aLast );
		iInfo.Add( aCount );
		iMeta.Add( aMetaKind );
		iMeta.Add( aFirst );
		iMeta.Add( aLast );
	}

	@Override void OnCapture( int aKind, int aFirst, int aLast, int aCount ) {
		// Empty captures are dropped, so an empty tag adds neither info nor meta.
		if( aCount <= 0 ) {
			return;
		}
		if( aKind == CAP_TITLE ) {
			_Info( 70, 0, aFirst, aLast, aCount );
		}
		else if( aKind == CAP_GENRE ) {
			_Info( 82, 3, aFirst, aLast, aCount );
		}
		else if( aKind >= CAP_FIRST && aKind <= CAP_NICK ) {
			iAuthorParts[aKind] = new int[] { aFirst, aLast, aCount };
		}
	}

	private void _EndAuthor() {
		int[][] parts = iAuthorParts;
		// A nickname stands in as the last name only when both first and last names are missing.
		if( parts[CAP_FIRST] == null && parts[CAP_LAST] == null ) {
			parts[CAP_LAST] = parts[CAP_NICK];
		}
		int a = iAuthor;
		int[] types = { 71, 74, 77 };
		int[] kinds = { 100, 500, 1000 };
		// The loop covers first, middle and last names only. With author index a, info types are
		// 71/74/77 + a, but only for the first three authors. Meta kinds are 100/500/1000 + a for
		// every author. For example, the second author's last name gives info type 78 and meta
		// kind 1001.
		for( int k = 0; k < 3; k++ ) {
			int[] p = parts[k];
			if( p == null ) {
				continue;
			}
			if( a < 3 ) {
				iInfo.Add( types[k] + a );
				iInfo.Add( p[0] );
				iInfo.Add( p[1] );
				iInfo.Add( p[2] );
			}
			iMeta.Add( kinds[k] + a );
			iMeta.Add( p[0] );
			iMeta.Add( p[1] );
		}
	}

	private void _EndTitleInfo() {
		iTitleInfoDepth = -1;
		iTitleInfoDone = true;
		UseSection( SEC_INFO );
		// Each stored quad becomes one paragraph in the BookInfo section, in capture order.
		for( int i = 0; i < iInfo.iSize; i += 4 ) {
			RangePar( iInfo.Get( i ), iInfo.Get( i + 1 ), iInfo.Get( i + 2 ), iInfo.Get( i + 3 ) );
		}
		iSection = -1;
	}

	private void _EndBinary() {
		// A binary with no id, or with no non-space content, is not recorded.
		if( iBinaryId != null && iBinFirst >= 0 ) {
			iBinaries.put( iBinaryId, new int[] { iBinFirst, iBinLast } );
			if( iB64 != null ) {
				// The cover has now been decoded, so the fast scan stops here.
				iCover = ZXNDKText.DecodeBase64( iB64 );
				iB64 = null;
				Stop();
			}
		}
		iBinaryId = null;
		iB64 = null;
	}

	@Override void OnChar( char aCh, int aStart, int aPos ) {
		if( iBinaryId != null ) {
			// Spaces are skipped, so the range runs from the first to the last non-space
			// character.
			if( aCh != ' ' ) {
				if( iBinFirst < 0 ) {
					iBinFirst = aStart;
				}
				iBinLast = aPos;
				if( iB64 != null ) {
					iB64.append( aCh );
				}
			}
			return;
		}
		if( _InContent() ) {
			AddChar( aCh, aStart, aPos );
		}
	}

	@Override void Finish() {
		// A title-info that never closed still gets its BookInfo paragraphs.
		if( !iTitleInfoDone && iInfo.iSize > 0 ) {
			_EndTitleInfo();
		}
		// Makes sure a BookBody section exists even when the document has no usable body.
		if( FirstSectionOfType( SEC_BODY ) < 0 ) {
			NewSection( SEC_BODY );
		}
	}

	@Override int CoverpageID() {
		return iCoverHref == null ? 0 : ImageId( iCoverHref );
	}

	@Override byte[] Coverpage() {
		return iCover;
	}

	@Override int[] BinaryRange( int aTarget ) {
		String key = ImageKey( aTarget );
		int[] r = key == null ? null : iBinaries.get( key );
		return r == null ? null : new int[] { r[0], r[1] };
	}
}
