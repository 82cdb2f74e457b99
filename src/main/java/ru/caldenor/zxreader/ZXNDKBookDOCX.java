/*
 * Turns the XML parts of a DOCX package into book sections, with each file's root element deciding
 * how its elements are read. Relationships map ids to image targets, core properties feed captures
 * and, if enabled, the description as a body annotation, and styles give heading levels through
 * basedOn chains. The document and footnotes parts build paragraphs, runs, images, bookmarks,
 * hyperlinks and numbered notes. Image ids and heading levels resolve only from relationship and
 * style parts parsed earlier in the same book. Content inside mc:fallback is skipped, and in fast
 * mode the first resolved image is taken as the cover and that file stops.
 */
package ru.caldenor.zxreader;

import java.util.HashMap;

/**
 * DOCX: relationships, core properties, styles (heading levels), the document body and the
 * footnotes, each footnote its own NoteBody. Elements are matched by their prefixed names.
 */
final class ZXNDKBookDOCX extends ZXNDKBookXml {

	/**
	 * Part kinds chosen from the name of a file's root element.
	 */
	private static final int PART_RELS = 0, PART_CORE = 1, PART_STYLES = 2, PART_DOC = 3, PART_NOTES = 4,
			PART_OTHER = 5;

	private int iPart = PART_OTHER;
	private boolean iRootSeen;
	/**
	 * The one body section is created at construction, so it is section 0 and comes before every
	 * note section.
	 */
	private final int iBody;
	/**
	 * Maps a relationship id to its target path, which also serves as the image key.
	 */
	private final HashMap<String, String> iRels = new HashMap<String, String>();
	/**
	 * Style id to outline level (0 is a title, 9 or more is body text), and style id to the id of
	 * its base style.
	 */
	private final HashMap<String, Integer> iStyleLevel = new HashMap<String, Integer>();
	private final HashMap<String, String> iStyleBase = new HashMap<String, String>();
	private String iStyleId;
	private int iLevel;
	private boolean iPageNext;
	private int iRunBits;
	private boolean iInT;
	/**
	 * Nesting depth inside mc:fallback; while it is positive, starts and ends are ignored and run
	 * text is dropped.
	 */
	private int iFallback;
	private boolean iDescription, iAnnotationDone;
	private boolean iNoteOpen;
	private String iNoteId;
	/**
	 * Maps a footnote id to its 1-based display number, given in order of first reference.
	 */
	private final HashMap<String, Integer> iNoteNums = new HashMap<String, Integer>();
	private int iCover;

	ZXNDKBookDOCX( boolean aShowAnnotation ) {
		super( aShowAnnotation );
		iBody = NewSection( SEC_BODY );
	}

	@Override String Key( ZXNDKXml.ZXTag aTag ) {
		return aTag.QName;
	}

	@Override int StyleBits( String aName ) {
		return aName.equals( "w:t" ) ? iRunBits : 0;
	}

	/**
	 * Each file starts unclassified, and its first element sets iPart.
	 */
	@Override void BeginFile() {
		super.BeginFile();
		iRootSeen = false;
		iPart = PART_OTHER;
		iFallback = 0;
		iInT = false;
	}

	private static boolean _On( ZXNDKXml.ZXTag aTag ) {
		String v = aTag.Value( "val" );
		// A missing val means on; "0", "false", "off" and "none" mean off.
		return v == null || !( v.equals( "0" ) || v.equals( "false" ) || v.equals( "off" ) || v.equals( "none" ) );
	}

	@Override void OnStart( ZXNDKXml.ZXTag aTag, String aName ) {
		if( !iRootSeen ) {
			iRootSeen = true;
			String root = aTag.Name;
			iPart = root.equals( "relationships" ) ? PART_RELS : root.equals( "coreproperties" ) ? PART_CORE
					: root.equals( "styles" ) ? PART_STYLES : root.equals( "document" ) ? PART_DOC
					: root.equals( "footnotes" ) ? PART_NOTES : PART_OTHER;
			// Each footnote gets its own section; until one opens there is no section, so text is
			// dropped.
			if( iPart == PART_NOTES ) {
				UseSection( -1 );
			}
		}
		// The depth is counted before the skip check, so nested fallbacks stay balanced with
		// OnEnd.
		if( aName.equals( "mc:fallback" ) ) {
			iFallback++;
		}
		if( iFallback > 0 ) {
			return;
		}
		switch( iPart ) {
		case PART_RELS:
			if( aName.equals( "relationship" ) ) {
				String id = aTag.Value( "id" ), target = aTag.Value( "target" );
				if( id != null && target != null ) {
					iRels.put( id, target );
				}
			}
			break;
		case PART_CORE:
			if( aName.equals( "dc:title" ) ) {
				Capture( 0 );
			}
			else if( aName.equals( "dc:creator" ) ) {
				Capture( 1 );
			}
			else if( aName.equals( "dc:description" ) ) {
				Capture( 2 );
				// The annotation goes into the body only once, and text met there opens annotation
				// paragraphs; OnChar feeds it even outside w:t.
				if( iShowAnnotation && !iAnnotationDone ) {
					UseSection( iBody );
					iDescription = true;
					iCtxType = PT_ANNOTATION;
				}
			}
			break;
		case PART_STYLES:
			_StyleStart( aTag, aName );
			break;
		case PART_DOC:
		case PART_NOTES:
			// Fast mode only looks for the first image with a known relationship, takes it as the
			// cover and stops this file.
			if( iFast ) {
				int target = _Image( aTag, aName );
				if( target > 0 ) {
					iCover = target;
					Stop();
				}
			}
			else {
				_BodyStart( aTag, aName );
			}
			break;
		default:
			break;
		}
	}

	private void _StyleStart( ZXNDKXml.ZXTag aTag, String aName ) {
		String val = aTag.Value( "val" );
		if( aName.equals( "w:style" ) ) {
			// Only paragraph styles are tracked; other types leave iStyleId null, so their
			// children are ignored.
			iStyleId = "paragraph".equals( aTag.Value( "type" ) ) ? aTag.Value( "styleid" ) : null;
		}
		else if( iStyleId == null || val == null ) {
			return;
		}
		else if( aName.equals( "w:name" ) ) {
			String n = val.toLowerCase().replace( " ", "" );
			// Names are compared lowercased and without spaces, so "Heading 2" gives level 1 and
			// "Title" gives 0; an explicit outlineLvl overwrites these in either order.
			if( n.matches( "heading[1-9]" ) && !iStyleLevel.containsKey( iStyleId ) ) {
				iStyleLevel.put( iStyleId, Integer.valueOf( n.charAt( 7 ) - '1' ) );
			}
			else if( n.equals( "title" ) && !iStyleLevel.containsKey( iStyleId ) ) {
				iStyleLevel.put( iStyleId, Integer.valueOf( 0 ) );
			}
		}
		else if( aName.equals( "w:outlinelvl" ) ) {
			iStyleLevel.put( iStyleId, Integer.valueOf( _Int( val, 9 ) ) );
		}
		else if( aName.equals( "w:basedon" ) ) {
			iStyleBase.put( iStyleId, val );
		}
	}

	private static int _Int( String aVal, int aDefault ) {
		try {
			// A missing or unparsable value gives the default, and the callers' default of 9 means
			// body text.
			return Integer.parseInt( aVal.trim() );
		}
		catch( Exception e ) {
			return aDefault;
		}
	}

	/** Outline level of a paragraph style, or -1 for body text. */
	private int _Level( String aStyle ) {
		// Follows basedOn links for at most 8 steps, which also ends any cycle; a style based on
		// Heading1 gets 0.
		for( int i = 0; i < 8 && aStyle != null; i++ ) {
			Integer l = iStyleLevel.get( aStyle );
			if( l != null ) {
				return l.intValue() < 9 ? l.intValue() : -1;
			}
			aStyle = iStyleBase.get( aStyle );
		}
		return -1;
	}

	private int _Image( ZXNDKXml.ZXTag aTag, String aName ) {
		// Only an id whose relationship has a target gives an image, and that target path becomes
		// the image key.
		String id = aName.equals( "a:blip" ) ? aTag.Value( "embed" ) : aName.equals( "v:imagedata" ) ? aTag.Value( "id" )
				: null;
		String target = id == null ? null : iRels.get( id );
		return target == null ? 0 : ImageId( target );
	}

	private int _NoteNum( String aId ) {
		Integer n = iNoteNums.get( aId );
		if( n == null ) {
			n = Integer.valueOf( iNoteNums.size() + 1 );
			iNoteNums.put( aId, n );
		}
		return n.intValue();
	}

	private void _BodyStart( ZXNDKXml.ZXTag aTag, String aName ) {
		String parent = Parent();
		switch( aName ) {
		case "w:footnote":
			String type = aTag.Value( "type" );
			// Separator notes and other typed notes get no section, so their text is dropped.
			iNoteOpen = type == null || type.equals( "normal" );
			iNoteId = aTag.Value( "id" );
			if( iNoteOpen && iNoteId != null ) {
				NewSection( SEC_NOTE );
				Anchor( "fn:" + iNoteId );
			}
			else {
				iNoteOpen = false;
				UseSection( -1 );
			}
			break;
		case "w:body":
			UseSection( iBody );
			break;
		case "w:p":
			// Resetting the title state on every w:p makes each level-0 paragraph a Title, and the
			// explicit paragraph keeps an empty w:p as an empty line.
			BeginTitle();
			BeginPar( PT_TEXT, true );
			iLevel = -1;
			// A page break seen during the previous paragraph is applied to this one.
			if( iPageNext ) {
				iPendingPageBreak = true;
				iPageNext = false;
			}
			break;
		case "w:pstyle":
			if( parent.equals( "w:ppr" ) ) {
				_SetLevel( _Level( aTag.Value( "val" ) ) );
			}
			break;
		case "w:outlinelvl":
			if( parent.equals( "w:ppr" ) ) {
				int l = _Int( aTag.Value( "val" ), 9 );
				_SetLevel( l < 9 ? l : -1 );
			}
			break;
		case "w:pagebreakbefore":
			if( parent.equals( "w:ppr" ) && _On( aTag ) && iParOpen ) {
				iPendingPageBreak = true;
			}
			break;
		case "w:r":
			iRunBits = 0;
			break;
		case "w:t":
			// Text counts only inside a w:t that sits directly under a run.
			iInT = parent.equals( "w:r" );
			break;
		case "w:tab":
			if( parent.equals( "w:r" ) ) {
				AddResText( 2, aTag.Pos );
			}
			break;
		case "w:nobreakhyphen":
			AddResText( 1, aTag.Pos );
			break;
		case "w:cr":
			AddEOL( aTag.Pos );
			break;
		case "w:br":
			// A page break is moved to the next paragraph; any other break becomes a line break.
			if( "page".equals( aTag.Value( "type" ) ) ) {
				iPageNext = true;
			}
			else {
				AddEOL( aTag.Pos );
			}
			break;
		case "a:blip":
		case "v:imagedata":
			int target = _Image( aTag, aName );
			if( target > 0 ) {
				// The first image met in full parsing becomes the cover, unless a cover is already
				// set.
				if( iCover == 0 ) {
					iCover = target;
				}
				AddImage( target, 0, aTag.Pos );
			}
			break;
		case "w:hyperlink":
			String anchor = aTag.Value( "anchor" );
			if( anchor != null ) {
				// These links use the same "bm:" keys as the anchors set by w:bookmarkStart.
				SetLink( NewLink( "bm:" + anchor, LINK_ANY ) );
			}
			break;
		case "w:bookmarkstart":
			String name = aTag.Value( "name" );
			if( name != null ) {
				Anchor( "bm:" + name );
			}
			break;
		case "w:footnotereference":
			String id = aTag.Value( "id" );
			if( id != null ) {
				// The note is numbered by its first use and linked to the "fn:" anchor that its
				// footnote section sets.
				AddNumNote( _NoteNum( id ), NewLink( "fn:" + id, LINK_NOTE ), aTag.Pos );
			}
			break;
		case "w:footnoteref":
			if( iNoteOpen ) {
				// Inside a footnote, the reference mark repeats the note's own number.
				AddNumNote( _NoteNum( iNoteId ), NewLink( "fn:" + iNoteId, LINK_NOTE ), aTag.Pos );
			}
			break;
		default:
			// Formatting elements under w:rPr set or clear bits in iRunBits, which StyleBits
			// reports for w:t.
			if( parent.equals( "w:rpr" ) && Inside( "w:r" ) == iStack.size() - 3 ) {
				_RunProp( aTag, aName );
			}
			break;
		}
	}

	private void _SetLevel( int aLevel ) {
		iLevel = aLevel;
		// Level -1 is body text, 0 is a title, and every deeper level is a subtitle.
		SetParType( aLevel < 0 ? PT_TEXT : aLevel == 0 ? PT_ANYTITLE : PT_SUBTITLE );
	}

	private void _RunProp( ZXNDKXml.ZXTag aTag, String aName ) {
		int bit = 0;
		boolean on = _On( aTag );
		switch( aName ) {
		case "w:b": bit = FP_BOLD; break;
		case "w:i": bit = FP_ITALIC; break;
		case "w:u": bit = FP_UNDERLINE; break;
		case "w:strike":
		case "w:dstrike": bit = FP_STRIKE; break;
		case "w:vertalign":
			String v = aTag.Value( "val" );
			// vertAlign replaces any earlier subscript or superscript, and any other value clears
			// both.
			iRunBits &= ~( FP_SUB | FP_SUP );
			bit = "superscript".equals( v ) ? FP_SUP : "subscript".equals( v ) ? FP_SUB : 0;
			on = true;
			break;
		default: break;
		}
		// w:r resets these bits, so formatting does not carry from one run to the next.
		iRunBits = on ? iRunBits | bit : iRunBits & ~bit;
	}

	@Override void OnEnd( String aName ) {
		if( aName.equals( "mc:fallback" ) ) {
			iFallback--;
			return;
		}
		if( iFallback > 0 ) {
			return;
		}
		if( iPart == PART_CORE && aName.equals( "dc:description" ) && iDescription ) {
			EndPar();
			iDescription = false;
			iAnnotationDone = true;
			// The annotation length is the body's VLength at the moment the description ends.
			iAnnotationLength = iSecVLen.Get( iBody );
			iCtxType = PT_TEXT;
		}
		else if( iPart == PART_STYLES && aName.equals( "w:style" ) ) {
			iStyleId = null;
		}
		else if( ( iPart == PART_DOC || iPart == PART_NOTES ) && !iFast ) {
			if( aName.equals( "w:t" ) ) {
				iInT = false;
			}
			else if( aName.equals( "w:p" ) ) {
				// A body paragraph with a heading level is listed in the contents by its index
				// only if it was committed and is not empty.
				int count = ParagraphsCount();
				EndPar();
				if( iLevel >= 0 && ParagraphsCount() > count && iParSection.Get( count ) == iBody
						&& ( iParProps.Get( count ) & PP_EMPTY ) == 0 ) {
					iContents.Add( count );
				}
				iLevel = -1;
			}
			else if( aName.equals( "w:footnote" ) ) {
				EndPar();
				iNoteOpen = false;
			}
		}
	}

	@Override void OnChar( char aCh, int aStart, int aPos ) {
		if( iDescription ) {
			AddChar( aCh, aStart, aPos );
		}
		else if( iInT && iFallback == 0 && !iFast ) {
			// Fast mode adds no text.
			AddChar( aCh, aStart, aPos );
		}
	}

	@Override int CoverpageID() {
		return iCover;
	}

	@Override String ImageFilename( int aTarget ) {
		String key = ImageKey( aTarget );
		return key == null ? "" : key;
	}
}
