/*
 * Turns HTML elements into the paragraphs, titles and inline styles of the one body section made
 * in the constructor. The tag stack in ZXNDKBookXml calls ImpliedEnd before it pushes a tag, and
 * then OnStart. Inside head, OnStart only captures the title and the author and description meta;
 * in fast mode it stops at body; otherwise BodyStart maps each element's flags to paragraph, line
 * break, image, link and anchor calls. BodyEnd runs after the element is popped. iSkip caches
 * SkipText after every tag, so OnChar and Newline drop text of head, script, style and title.
 */
package ru.caldenor.zxreader;

import java.util.HashMap;

/**
 * HTML books, and the HTML body handling EPUB content files share: one BookBody, h1/h2 titles,
 * h3-h6 subtitles, blockquote cites, inline styles, br, img and links.
 */
class ZXNDKBookHTML extends ZXNDKBookXml {

	/**
	 * Bit flags ORed per element; one element may carry several, e.g. "hr" is E_VOID and
	 * E_PCLOSER, "h3" is E_PCLOSER and E_HEADING.
	 */
	private static final int E_VOID = 1, E_PCLOSER = 2, E_BLOCK = 4, E_PARBLOCK = 8, E_HEADING = 16;
	private static final HashMap<String, Integer> iElements = new HashMap<String, Integer>();

	/**
	 * ORs onto any earlier entry, so an element named in several _Flag calls keeps every bit.
	 */
	private static void _Flag( int aFlags, String... aNames ) {
		for( String n : aNames ) {
			Integer old = iElements.get( n );
			iElements.put( n, Integer.valueOf( aFlags | ( old == null ? 0 : old.intValue() ) ) );
		}
	}

	static {
		_Flag( E_VOID, "br", "img", "hr", "meta", "link", "input", "area", "base", "col", "embed", "param", "source",
				"track", "wbr" );
		// elements that end an open p
		_Flag( E_PCLOSER, "p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "ul", "ol", "dl", "li", "table", "blockquote",
				"pre", "hr", "section", "article", "header", "footer", "aside", "nav", "figure", "address", "center",
				"form", "fieldset" );
		// Block elements only end an open paragraph, at their start and at their end; they open
		// none of their own.
		_Flag( E_BLOCK, "div", "blockquote", "ul", "ol", "dl", "table", "tbody", "thead", "tfoot", "tr", "section",
				"article", "header", "footer", "nav", "aside", "figure", "main", "form", "fieldset", "details", "html",
				"body", "noscript" );
		// These open a paragraph of their own in the current context, text or cite.
		_Flag( E_PARBLOCK, "li", "dt", "dd", "td", "th", "caption", "figcaption", "pre", "address", "center", "summary",
				"legend" );
		_Flag( E_HEADING, "h1", "h2", "h3", "h4", "h5", "h6" );
	}

	/**
	 * Unlisted names, custom or misspelled, give 0 and get no block handling.
	 */
	private static int _Flags( String aName ) {
		Integer f = iElements.get( aName );
		return f == null ? 0 : f.intValue();
	}

	/** Text before the body tag counts (false for EPUB content, which always has one). */
	boolean iInBody = true;
	/** SkipText() as of the last tag. */
	boolean iSkip;
	int iBody;

	ZXNDKBookHTML( boolean aShowAnnotation ) {
		super( aShowAnnotation );
		// Script and style content goes to the lexer's raw state, so a '<' inside it is never read
		// as a tag.
		iXml.RawElements( new String[] { "script", "style" } );
		iBody = NewSection( SEC_BODY );
	}

	@Override int StyleBits( String aName ) {
		switch( aName ) {
		case "b":
		case "strong": return FP_BOLD;
		case "i":
		case "em":
		case "cite":
		case "dfn":
		case "var": return FP_ITALIC;
		case "u":
		case "ins": return FP_UNDERLINE;
		case "s":
		case "strike":
		case "del": return FP_STRIKE;
		case "sub": return FP_SUB;
		case "sup": return FP_SUP;
		case "code":
		case "tt":
		case "kbd":
		case "samp":
		case "pre": return FP_CODE;
		default: return 0;
		}
	}

	@Override boolean IsVoid( String aName ) {
		return ( _Flags( aName ) & E_VOID ) != 0;
	}

	/**
	 * Returns the outermost depth to pop back to, or -1. Example: stack [html, body, p, b] and a
	 * "div" start: "p" is at depth 2, and no scope element lies deeper ("body" is at 1), so the
	 * result is 2 and StartTag pops "b" and "p" before it pushes "div".
	 */
	@Override int ImpliedEnd( String aName ) {
		int end = -1;
		if( ( _Flags( aName ) & E_PCLOSER ) != 0 ) {
			end = _Outer( end, _After( "p", "div", "li", "td", "th", "blockquote", "body" ) );
		}
		if( aName.equals( "li" ) ) {
			end = _Outer( end, _After( "li", "ul", "ol" ) );
		}
		if( aName.equals( "dt" ) || aName.equals( "dd" ) ) {
			end = _Outer( end, _Outer( _After( "dt", "dl" ), _After( "dd", "dl" ) ) );
		}
		if( aName.equals( "td" ) || aName.equals( "th" ) ) {
			end = _Outer( end, _Outer( _After( "td", "tr", "table" ), _After( "th", "tr", "table" ) ) );
		}
		if( aName.equals( "tr" ) ) {
			end = _Outer( end, _After( "tr", "table" ) );
		}
		return end;
	}

	/**
	 * Merges two depths where -1 means none and keeps the smaller, so the most elements get
	 * closed: (-1, 3) gives 3, (2, 3) gives 2.
	 */
	private static int _Outer( int aA, int aB ) {
		return aA < 0 ? aB : aB < 0 ? aA : Math.min( aA, aB );
	}

	/** Depth of the innermost open aName if no aScopes element is open inside it, else -1. */
	private int _After( String aName, String... aScopes ) {
		// With aName not open this is -1, and any open scope then sits deeper than -1, so the
		// result stays -1.
		int i = Inside( aName );
		for( String s : aScopes ) {
			if( Inside( s ) > i ) {
				return -1;
			}
		}
		return i;
	}

	boolean SkipText() {
		// True before body while iInBody is false, and anywhere under head, script, style or
		// title.
		return !iInBody || Nearest( "head", "script", "style", "title" ) != null;
	}

	private int _Ctx() {
		// A blockquote at any depth makes new paragraphs cites.
		return Inside( "blockquote" ) >= 0 ? PT_CITE : PT_TEXT;
	}

	/** Link key of an href, or null for one that leads out of the book. */
	String LinkKey( String aHref ) {
		// Only fragment links count; "#" alone or any other href gives no link. The key has the
		// same "#"+id form AnchorKey makes, so "#n1" meets id "n1".
		return aHref.startsWith( "#" ) && aHref.length() > 1 ? aHref : null;
	}

	String AnchorKey( String aId ) {
		return "#" + aId;
	}

	String ImageKeyOf( String aSrc ) {
		return aSrc;
	}

	/** Image id of an img or svg image tag, 0 for none. */
	int ImageTarget( ZXNDKXml.ZXTag aTag, String aName ) {
		// "image" is the SVG image; its xlink:href is found as "href" because the lexer keeps only
		// local attribute names.
		if( !aName.equals( "img" ) && !aName.equals( "image" ) ) {
			return 0;
		}
		String src = aTag.Value( aName.equals( "img" ) ? "src" : "href" );
		// A blank src or a data URI gives no image.
		if( src == null || src.trim().length() == 0 || src.trim().startsWith( "data:" ) ) {
			return 0;
		}
		return ImageId( ImageKeyOf( src.trim() ) );
	}

	void OnImage( int aTarget ) {
		AddImage( aTarget, 0, iTagPos );
	}

	/** Start of an element of the body. */
	void BodyStart( ZXNDKXml.ZXTag aTag, String aName ) {
		// Turns text on for a book that starts with iInBody false.
		if( aName.equals( "body" ) ) {
			iInBody = true;
		}
		// Cached for OnChar and Newline until the next tag.
		iSkip = SkipText();
		if( iSkip ) {
			return;
		}
		int flags = _Flags( aName );
		// Order matters: h1 and h2 also carry E_HEADING, so they must be tested before the
		// subtitle branch.
		if( aName.equals( "p" ) ) {
			BeginPar( _Ctx(), true );
		}
		else if( aName.equals( "h1" ) || aName.equals( "h2" ) ) {
			BeginTitle();
			BeginPar( PT_ANYTITLE, false );
		}
		else if( ( flags & E_HEADING ) != 0 ) {
			BeginPar( PT_SUBTITLE, false );
		}
		else if( ( flags & E_PARBLOCK ) != 0 ) {
			BeginPar( _Ctx(), false );
		}
		else if( ( flags & E_BLOCK ) != 0 ) {
			EndPar();
		}
		else if( aName.equals( "hr" ) ) {
			EmptyPar();
		}
		else if( aName.equals( "br" ) ) {
			AddEOL( aTag.Pos );
		}
		else if( aName.equals( "img" ) || aName.equals( "image" ) ) {
			int target = ImageTarget( aTag, aName );
			if( target > 0 ) {
				OnImage( target );
			}
		}
		else if( aName.equals( "a" ) ) {
			String href = aTag.Value( "href" );
			String key = href == null ? null : LinkKey( href.trim() );
			if( key != null ) {
				// Sets the link of the "a" entry just pushed, so its text carries the link until
				// the element is popped.
				SetLink( NewLink( key, LINK_ANY ) );
			}
			String name = aTag.Value( "name" );
			if( name != null ) {
				Anchor( AnchorKey( name ) );
			}
		}
		// Ids are recorded on any element, but not where text is skipped, because of the early
		// return above.
		String id = aTag.Value( "id" );
		if( id != null ) {
			Anchor( AnchorKey( id ) );
		}
		iCtxType = _Ctx();
	}

	void BodyEnd( String aName ) {
		// Called after the element left the stack, so after </head> SkipText is already false
		// again.
		iSkip = SkipText();
		if( aName.equals( "p" ) || ( _Flags( aName ) & ( E_HEADING | E_PARBLOCK | E_BLOCK ) ) != 0 ) {
			EndPar();
		}
		iCtxType = _Ctx();
	}

	@Override public void Newline( int aPos ) {
		// Raw line breaks count only inside pre, as an EOL each; elsewhere the rewrite's single
		// space stands for them.
		if( !iSkip && Inside( "pre" ) >= 0 ) {
			AddEOL( aPos );
		}
	}

	//---------------------------------------------------------------- plain HTML

	@Override void OnStart( ZXNDKXml.ZXTag aTag, String aName ) {
		// The head start tag itself is already on the stack here. Title text is captured as kind 0
		// and ends when title is popped; meta gives kind 1 for author and 2 for description from
		// the content attribute's visible range.
		if( Inside( "head" ) >= 0 ) {
			iSkip = true;
			if( aName.equals( "title" ) ) {
				Capture( 0 );
			}
			else if( aName.equals( "meta" ) ) {
				String name = aTag.Value( "name" );
				int i = aTag.Attr( "content" );
				int kind = "author".equalsIgnoreCase( name ) ? 1 : "description".equalsIgnoreCase( name ) ? 2 : -1;
				if( kind >= 0 && i >= 0 ) {
					OnCapture( kind, aTag.First( i ), aTag.Last( i ), aTag.Count( i ) );
				}
			}
			return;
		}
		// Fast mode wants only head metadata, so the first body tag stops feeding.
		if( iFast ) {
			if( aName.equals( "body" ) ) {
				Stop();
			}
			return;
		}
		BodyStart( aTag, aName );
	}

	@Override void OnEnd( String aName ) {
		BodyEnd( aName );
	}

	@Override void OnChar( char aCh, int aStart, int aPos ) {
		if( !iFast && !iSkip ) {
			AddChar( aCh, aStart, aPos );
		}
	}

	@Override String ImageFilename( int aTarget ) {
		String key = ImageKey( aTarget );
		// Gives the src as written for an image id, "" for an unknown one.
		return key == null ? "" : key;
	}
}
