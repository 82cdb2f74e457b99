/*
 * Reads an EPUB as a series of parses that the caller drives. The first file is parsed as
 * container.xml, because the next part starts as the container. After that, each accessor (OPF,
 * NCX, BeginParse) sets iNextPart, and BeginFile copies it into iPart, which picks the handler for
 * every start, end and character event. The OPF's manifest, spine and cover hints are only
 * gathered while parsing. _ResolveOPF turns them into the spine list, the NCX path and the cover
 * id once, on first use. So the OPF must be parsed completely before NCX, FilesCount, BeginParse
 * or Finish are called. Finish turns the nav entries collected from the NCX or nav document into
 * contents records.
 */
package ru.caldenor.zxreader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * EPUB: container.xml gives the OPF; the OPF gives meta, manifest, spine, NCX and cover; the NCX
 * (or an EPUB 3 nav document) gives the contents; every spine file goes into one BookBody.
 * Paths are kept from the zip root and handed out relative to the OPF folder.
 */
final class ZXNDKBookEPUB extends ZXNDKBookHTML {

	/**
	 * Values of iPart. They pick which handler in OnStart, OnEnd and OnChar receives each event.
	 */
	private static final int PART_CONTAINER = 0, PART_OPF = 1, PART_NCX = 2, PART_CONTENT = 3, PART_NAV = 4;
	/**
	 * Capture kind for contents labels, which OnCapture keeps for itself instead of passing it to
	 * the superclass.
	 */
	private static final int CAP_LABEL = 10;
	/** A fast scan for a cover image looks into this many spine files. */
	private static final int FAST_FILES = 3;

	/**
	 * iNextPart is set by the accessors and copied into iPart by BeginFile. EndFile sets iPart to
	 * -1, so events outside a file fall to the default branches.
	 */
	private int iNextPart = PART_CONTAINER, iPart;
	/**
	 * The first element of a file decides whether a file opened as an NCX is really an XHTML nav
	 * document.
	 */
	private boolean iRootSeen;
	private String iOpf;
	private String iOpfFolder = "";
	/**
	 * Manifest id mapped to {path from the zip root with any fragment dropped, media type or ""}.
	 */
	private final HashMap<String, String[]> iManifest = new HashMap<String, String[]>();
	private final ArrayList<String> iSpineIds = new ArrayList<String>();
	/**
	 * Spine idrefs in itemref order. iSpine holds their resolved paths and is filled only by
	 * _ResolveOPF, which drops ids that the manifest lacks.
	 */
	private final ArrayList<String> iSpine = new ArrayList<String>();
	private String iTocId, iCoverRef, iCoverFull, iNavFull, iNcxByType, iNcx;
	/**
	 * Latch that makes _ResolveOPF run only once. Anything the OPF adds after the first call is
	 * ignored.
	 */
	private boolean iOpfResolved;
	/**
	 * iCover is the image id of the declared cover, 0 if none. iFirstImage is the first image met,
	 * used as a fallback cover.
	 */
	private int iCover, iFirstImage;
	private String iCurFile = "";
	private int iContentIndex;
	private boolean iDescription, iAnnotationDone, iEscTag;
	private final StringBuilder iEscName = new StringBuilder();
	// contents entries in document order
	private final ZXInts iNavParent = new ZXInts(), iNavFirst = new ZXInts(), iNavLast = new ZXInts();
	/**
	 * Link key of each nav entry, kept parallel to iNavParent, iNavFirst and iNavLast. It stays
	 * null until a src or href is seen.
	 */
	private final ArrayList<String> iNavSrc = new ArrayList<String>();
	/**
	 * Indices of the nav entries that are still open, innermost last. A new entry's parent is read
	 * from here.
	 */
	private final ZXInts iNavStack = new ZXInts();
	/**
	 * Stack depth at which the table-of-contents nav element opened, or -1 while outside it. Only
	 * li elements inside that nav make entries.
	 */
	private int iTocNavDepth = -1;

	ZXNDKBookEPUB( boolean aShowAnnotation ) {
		super( aShowAnnotation );
	}

	//---------------------------------------------------------------- part order, asked by the caller

	String OPF() {
		// Returns "" when container.xml named no usable rootfile.
		iNextPart = PART_OPF;
		return iOpf == null ? "" : iOpf;
	}

	String NCX() {
		_ResolveOPF();
		// With no NCX or nav document, iNextPart is left unchanged and the caller gets "".
		if( iNcx == null ) {
			return "";
		}
		iNextPart = PART_NCX;
		return ZXNDKText.Relative( iOpfFolder, iNcx );
	}

	int FilesCount() {
		_ResolveOPF();
		return iSpine.size();
	}

	String BeginParse( int aIndex ) {
		_ResolveOPF();
		// An index outside the spine returns "" and leaves the next part unchanged.
		if( aIndex < 0 || aIndex >= iSpine.size() ) {
			return "";
		}
		iNextPart = PART_CONTENT;
		iContentIndex = aIndex;
		iCurFile = iSpine.get( aIndex );
		return ZXNDKText.Relative( iOpfFolder, iCurFile );
	}

	@Override void BeginFile() {
		super.BeginFile();
		iPart = iNextPart;
		iRootSeen = false;
		iInBody = false;
		iSkip = true;
		iDescription = false;
		iTocNavDepth = -1;
		iNavStack.iSize = 0;
		// In fast mode only a cover is wanted. Parsing stops at spine index FAST_FILES (3) or
		// later, or as soon as a cover id is known. So with no cover, files 0, 1 and 2 are scanned
		// and file 3 stops at once.
		if( iPart == PART_CONTENT ) {
			if( iFast && ( iContentIndex >= FAST_FILES || iCover != 0 ) ) {
				Stop();
				return;
			}
			// Registers the start of the file as an anchor. ResolveLinkKey falls back to this for
			// links that name a file but an unknown id, and nav entries that name only a file also
			// resolve to it.
			Anchor( iCurFile );
			iPendingPageBreak = true;
		}
	}

	@Override void EndFile() {
		super.EndFile();
		iPart = -1;
	}

	//---------------------------------------------------------------- markup

	/** HTML's void elements and implied ends hold only in the HTML parts. */
	private boolean _IsHtml() {
		return iPart == PART_CONTENT || iPart == PART_NAV;
	}

	/**
	 * The container, OPF and NCX are plain XML, so HTML rules for void elements and implied end
	 * tags are not applied to them.
	 */
	@Override boolean IsVoid( String aName ) {
		return _IsHtml() && super.IsVoid( aName );
	}

	@Override int ImpliedEnd( String aName ) {
		return _IsHtml() ? super.ImpliedEnd( aName ) : -1;
	}

	@Override void OnStart( ZXNDKXml.ZXTag aTag, String aName ) {
		if( !iRootSeen ) {
			iRootSeen = true;
			// A nav document found through the manifest's nav property is opened as the NCX part.
			// Its html root switches the part, so the nav handling in _NavStart runs instead.
			if( aName.equals( "html" ) && iPart == PART_NCX ) {
				iPart = PART_NAV;
			}
		}
		switch( iPart ) {
		case PART_CONTAINER:
			// Only the first rootfile with a non-blank full-path is used.
			if( aName.equals( "rootfile" ) && iOpf == null ) {
				String path = aTag.Value( "full-path" );
				if( path != null && path.trim().length() != 0 ) {
					iOpf = ZXNDKText.Resolve( "", ZXNDKText.PercentDecode( path.trim() ) );
					iOpfFolder = ZXNDKText.Folder( iOpf );
				}
			}
			break;
		case PART_OPF:
			_OpfStart( aTag, aName );
			break;
		case PART_NCX:
		case PART_NAV:
			_NavStart( aTag, aName );
			break;
		case PART_CONTENT:
			// A fast scan builds no text. It only looks for an image, and OnImage stops the parse
			// at the first one.
			if( iFast ) {
				int target = ImageTarget( aTag, aName );
				if( target > 0 ) {
					OnImage( target );
				}
			}
			else {
				BodyStart( aTag, aName );
			}
			break;
		default:
			break;
		}
	}

	@Override void OnEnd( String aName ) {
		if( iPart == PART_CONTENT ) {
			BodyEnd( aName );
		}
		else if( iPart == PART_OPF && aName.equals( "description" ) && iDescription ) {
			EndPar();
			iDescription = false;
			iAnnotationDone = true;
			iAnnotationLength = iSecVLen.Get( iBody );
			iCtxType = PT_TEXT;
		}
		else if( ( iPart == PART_NCX && aName.equals( "navpoint" ) ) || ( iPart == PART_NAV && aName.equals( "li" )
				&& iTocNavDepth >= 0 ) ) {
			if( iNavStack.iSize > 0 ) {
				iNavStack.iSize--;
			}
		}
		else if( iPart == PART_NAV && aName.equals( "nav" ) && iStack.size() <= iTocNavDepth ) {
			iTocNavDepth = -1;
		}
	}

	@Override void OnChar( char aCh, int aStart, int aPos ) {
		if( iPart == PART_CONTENT ) {
			super.OnChar( aCh, aStart, aPos );
		}
		else if( iDescription ) {
			_DescriptionChar( aCh, aStart, aPos );
		}
	}

	@Override void OnImage( int aTarget ) {
		// Keeps the first image in document order for CoverpageID.
		if( iFirstImage == 0 ) {
			iFirstImage = aTarget;
		}
		if( iFast ) {
			Stop();
		}
		else {
			super.OnImage( aTarget );
		}
	}

	private void _OpfStart( ZXNDKXml.ZXTag aTag, String aName ) {
		// Inside dc:description, real child elements only end the current paragraph. Their names
		// are not handled as metadata.
		if( iDescription ) {
			if( aName.equals( "p" ) || aName.equals( "div" ) || aName.equals( "br" ) || aName.equals( "li" ) ) {
				EndPar();
			}
			return;
		}
		if( Inside( "metadata" ) >= 0 ) {
			_MetaStart( aTag, aName );
		}
		else if( aName.equals( "item" ) ) {
			String id = aTag.Value( "id" ), href = aTag.Value( "href" );
			if( id != null && href != null ) {
				String type = aTag.Value( "media-type" );
				String props = aTag.Value( "properties" );
				String full = _Full( iOpfFolder, href );
				iManifest.put( id, new String[] { full, type == null ? "" : type } );
				// A substring test, so any properties value containing "cover-image" counts. The
				// first such item wins.
				if( props != null && props.contains( "cover-image" ) && iCoverFull == null ) {
					iCoverFull = full;
				}
				// Padding with spaces matches "nav" only as a whole token. For example, "nav
				// scripted" matches but "navigation" does not.
				if( props != null && ( " " + props + " " ).contains( " nav " ) && iNavFull == null ) {
					iNavFull = full;
				}
				// The first item with the NCX media type. It is used only when the spine names no
				// toc.
				if( "application/x-dtbncx+xml".equals( type ) && iNcxByType == null ) {
					iNcxByType = full;
				}
			}
		}
		else if( aName.equals( "spine" ) ) {
			iTocId = aTag.Value( "toc" );
		}
		else if( aName.equals( "itemref" ) ) {
			String idref = aTag.Value( "idref" );
			if( idref != null ) {
				iSpineIds.add( idref );
			}
		}
	}

	private void _MetaStart( ZXNDKXml.ZXTag aTag, String aName ) {
		if( aName.equals( "title" ) ) {
			Capture( 0 );
		}
		else if( aName.equals( "creator" ) ) {
			String role = aTag.Value( "role" );
			// Only creators with no role or the role "aut" are captured as authors.
			if( role == null || role.equals( "aut" ) ) {
				Capture( 1 );
			}
		}
		else if( aName.equals( "description" ) ) {
			Capture( 2 );
			// Only the first description goes into the BookBody, and only when annotations are
			// shown.
			if( iShowAnnotation && !iAnnotationDone ) {
				UseSection( iBody );
				iDescription = true;
				iEscTag = false;
				iCtxType = PT_ANNOTATION;
			}
		}
		else if( aName.equals( "subject" ) ) {
			Capture( 3 );
		}
		else if( aName.equals( "meta" ) ) {
			String name = aTag.Value( "name" ), property = aTag.Value( "property" );
			int content = aTag.Attr( "content" );
			// The cover meta's content is kept raw. _ResolveOPF first looks it up as a manifest
			// id, then tries it as an image path.
			if( "cover".equals( name ) && content >= 0 ) {
				iCoverRef = aTag.Value( "content" ).trim();
			}
			else if( "calibre:series".equals( name ) && content >= 0 ) {
				// Calibre series values sit in an attribute, so the attribute's character range is
				// passed straight to OnCapture instead of capturing element text.
				OnCapture( 4, aTag.First( content ), aTag.Last( content ), aTag.Count( content ) );
			}
			else if( "calibre:series_index".equals( name ) && content >= 0 ) {
				OnCapture( 5, aTag.First( content ), aTag.Last( content ), aTag.Count( content ) );
			}
			else if( "belongs-to-collection".equals( property ) ) {
				Capture( 4 );
			}
			else if( "group-position".equals( property ) ) {
				Capture( 5 );
			}
		}
	}

	/** dc:description text: HTML escaped in it (&lt;p&gt;) splits paragraphs and is not shown. */
	private void _DescriptionChar( char aCh, int aStart, int aPos ) {
		// A character whose source span covers more than one position, such as a '<' written as an
		// entity reference, is escaped markup. A one-position character is plain text.
		boolean literal = aStart != aPos;
		if( iEscTag ) {
			if( aCh == '>' && literal ) {
				iEscTag = false;
				String n = iEscName.toString().trim();
				// Keeps only the tag name. For example, "p class=x" becomes "p".
				if( n.indexOf( ' ' ) != -1 ) {
					n = n.substring( 0, n.indexOf( ' ' ) );
				}
				// "br/" becomes "br". The length check keeps a lone "/" as it is.
				if( n.length() > 1 && n.endsWith( "/" ) ) {
					n = n.substring( 0, n.length() - 1 );
				}
				if( n.equals( "p" ) || n.equals( "/p" ) || n.equals( "br" ) || n.equals( "div" ) || n.equals( "/div" )
						|| n.equals( "li" ) ) {
					EndPar();
				}
			}
			else if( iEscName.length() < 16 ) {
				iEscName.append( Character.toLowerCase( aCh ) );
			}
			return;
		}
		// An escaped '<' opens an escaped tag. Break runs first, and the tag's characters are
		// never added as text.
		if( aCh == '<' && literal ) {
			Break();
			iEscTag = true;
			iEscName.setLength( 0 );
			return;
		}
		AddChar( aCh, aStart, aPos );
	}

	private void _NavStart( ZXNDKXml.ZXTag aTag, String aName ) {
		if( iPart == PART_NCX ) {
			// Only navPoints inside navMap make entries, so page lists and other NCX lists are
			// ignored.
			if( aName.equals( "navpoint" ) && Inside( "navmap" ) >= 0 ) {
				_NewNavEntry();
			}
			else if( aName.equals( "text" ) && Inside( "navlabel" ) >= 0 && iNavStack.iSize > 0
					&& iNavFirst.Get( iNavStack.Get( iNavStack.iSize - 1 ) ) < 0 ) {
				Capture( CAP_LABEL );
			}
			else if( aName.equals( "content" ) && iNavStack.iSize > 0 ) {
				_SetNavSrc( aTag.Value( "src" ) );
			}
			return;
		}
		// The type attribute is matched as a space-separated token, so "toc landmarks" counts.
		// Only the first such nav is used.
		if( aName.equals( "nav" ) && iTocNavDepth < 0 ) {
			String type = aTag.Value( "type" );
			if( type != null && ( " " + type + " " ).contains( " toc " ) ) {
				iTocNavDepth = iStack.size();
			}
		}
		else if( iTocNavDepth >= 0 && aName.equals( "li" ) ) {
			_NewNavEntry();
		}
		else if( iTocNavDepth >= 0 && ( aName.equals( "a" ) || aName.equals( "span" ) ) && iNavStack.iSize > 0
				&& iNavFirst.Get( iNavStack.Get( iNavStack.iSize - 1 ) ) < 0 ) {
			Capture( CAP_LABEL );
			_SetNavSrc( aTag.Value( "href" ) );
		}
	}

	private void _NewNavEntry() {
		// Entries are stored in parallel arrays in document order. The parent is the innermost
		// open entry, or -1, and the new index is pushed onto the open stack.
		int parent = iNavStack.iSize > 0 ? iNavStack.Get( iNavStack.iSize - 1 ) : -1;
		iNavParent.Add( parent );
		iNavFirst.Add( -1 );
		iNavLast.Add( -1 );
		iNavSrc.add( null );
		iNavStack.Add( iNavParent.iSize - 1 );
	}

	/**
	 * The first src or href of an entry wins.
	 */
	private void _SetNavSrc( String aSrc ) {
		int e = iNavStack.Get( iNavStack.iSize - 1 );
		if( aSrc != null && iNavSrc.get( e ) == null ) {
			// Links in the NCX or nav document are relative to that file's own folder. The OPF
			// folder is used only when there is no NCX path.
			String key = _LinkKey( ZXNDKText.Folder( iNcx == null ? iOpfFolder : iNcx ), aSrc.trim(), null );
			iNavSrc.set( e, key );
		}
	}

	@Override void OnCapture( int aKind, int aFirst, int aLast, int aCount ) {
		if( aKind == CAP_LABEL ) {
			// An empty label stores nothing, so the entry stays unlabelled and Finish skips it.
			if( aCount > 0 && iNavStack.iSize > 0 ) {
				int e = iNavStack.Get( iNavStack.iSize - 1 );
				iNavFirst.Set( e, aFirst );
				iNavLast.Set( e, aLast );
			}
		}
		else {
			super.OnCapture( aKind, aFirst, aLast, aCount );
		}
	}

	//---------------------------------------------------------------- paths

	private static String _Full( String aFolder, String aHref ) {
		// The fragment is removed before percent-decoding, so "%23" in a file name is not taken as
		// a fragment. For example, "../Text/a%20b.xhtml#p2" becomes "../Text/a b.xhtml" and is
		// then resolved against aFolder.
		String h = aHref.trim();
		int p = h.indexOf( '#' );
		if( p != -1 ) {
			h = h.substring( 0, p );
		}
		return ZXNDKText.Resolve( aFolder, ZXNDKText.PercentDecode( h ) );
	}

	/** "file#id" from the zip root, or null for a link out of the book. */
	private static String _LinkKey( String aFolder, String aHref, String aCurFile ) {
		int colon = aHref.indexOf( ':' );
		// A colon before the first slash, or a colon with no slash at all, marks a URI scheme such
		// as "http:" or "mailto:". "img/a:b.png" is kept, since its colon comes after a slash.
		if( colon != -1 && ( aHref.indexOf( '/' ) == -1 || colon < aHref.indexOf( '/' ) ) ) {
			return null;
		}
		int p = aHref.indexOf( '#' );
		String file = p == -1 ? aHref : aHref.substring( 0, p );
		String frag = p == -1 ? "" : aHref.substring( p );
		// "#note1" alone refers to aCurFile. Where aCurFile is null, as for NCX links, the folder
		// path is used instead.
		String full = file.length() == 0 && aCurFile != null ? aCurFile : _Full( aFolder, file );
		// A bare "#" adds nothing, so the key is the file alone.
		return frag.length() > 1 ? full + frag : full;
	}

	@Override String LinkKey( String aHref ) {
		return _LinkKey( ZXNDKText.Folder( iCurFile ), aHref, iCurFile );
	}

	@Override String AnchorKey( String aId ) {
		return iCurFile + "#" + aId;
	}

	@Override String ImageKeyOf( String aSrc ) {
		return _Full( ZXNDKText.Folder( iCurFile ), aSrc );
	}

	@Override int[] ResolveLinkKey( String aKey ) {
		int[] a = AnchorGet( aKey );
		int p = aKey.indexOf( '#' );
		// An unknown id falls back to the start of its file, which BeginFile registered as an
		// anchor.
		if( a == null && p != -1 ) {
			a = AnchorGet( aKey.substring( 0, p ) );
		}
		return a;
	}

	private void _ResolveOPF() {
		if( iOpfResolved ) {
			return;
		}
		iOpfResolved = true;
		// Spine paths follow itemref order. Idrefs missing from the manifest are skipped, so
		// FilesCount can be less than the number of itemrefs.
		for( String id : iSpineIds ) {
			String[] item = iManifest.get( id );
			if( item != null ) {
				iSpine.add( item[0] );
			}
		}
		String[] toc = iTocId == null ? null : iManifest.get( iTocId );
		// NCX priority: the spine's toc item, then any item with the NCX media type, then the EPUB
		// 3 nav document.
		iNcx = toc != null ? toc[0] : iNcxByType != null ? iNcxByType : iNavFull;
		String cover = null;
		String[] item = iCoverRef == null ? null : iManifest.get( iCoverRef );
		// Cover priority: the meta cover id when its item is an image, then the cover-image
		// property, then the meta content read as a path with an image extension.
		if( item != null && item[1].startsWith( "image/" ) ) {
			cover = item[0];
		}
		else if( iCoverFull != null ) {
			cover = iCoverFull;
		}
		else if( iCoverRef != null && iCoverRef.matches( "(?i).*\\.(jpe?g|png|gif|bmp|webp)" ) ) {
			cover = _Full( iOpfFolder, iCoverRef );
		}
		if( cover != null ) {
			// ImageId gives the cover path an image id, which in fast mode makes BeginFile stop
			// the spine scan.
			iCover = ImageId( cover );
		}
	}

	//---------------------------------------------------------------- results

	@Override void Finish() {
		_ResolveOPF();
		int n = iNavParent.iSize;
		int[] emitted = new int[n];
		int lastV = -1;
		for( int i = 0; i < n; i++ ) {
			emitted[i] = -1;
			int parent = iNavParent.Get( i );
			// Walks up past parents that were not emitted, so a child of a skipped entry hangs
			// under its nearest emitted ancestor, or at the top level.
			while( parent >= 0 && emitted[parent] < 0 ) {
				parent = iNavParent.Get( parent );
			}
			String src = iNavSrc.get( i );
			if( iNavFirst.Get( i ) < 0 || src == null ) {
				continue;
			}
			int v = AnchorVOffset( ResolveLinkKey( src ) );
			// Entries whose target does not resolve, or lies before the previous emitted entry,
			// are dropped. This keeps offsets non-decreasing. For example, targets at 0, 500 and
			// 300 emit only the first two.
			if( v < 0 || v < lastV ) {
				continue;
			}
			// Each record is four ints: label first, label last, vertical offset, and the parent's
			// record index or -1.
			emitted[i] = iContents.iSize / 4;
			iContents.Add( iNavFirst.Get( i ) );
			iContents.Add( iNavLast.Get( i ) );
			iContents.Add( v );
			iContents.Add( parent < 0 ? -1 : emitted[parent] );
			lastV = v;
		}
	}

	@Override int CoverpageID() {
		_ResolveOPF();
		// Falls back to the first image met while parsing when the OPF named no cover.
		return iCover != 0 ? iCover : iFirstImage;
	}

	@Override String ImageFilename( int aTarget ) {
		String key = ImageKey( aTarget );
		// Image keys are paths from the zip root. The caller gets them relative to the OPF folder,
		// or "" for an unknown target.
		return key == null ? "" : ZXNDKText.Relative( iOpfFolder, key );
	}
}
