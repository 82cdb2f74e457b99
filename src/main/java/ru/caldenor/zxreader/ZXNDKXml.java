/*
 * Splits rewritten chars into text, tags, comments, CDATA, declarations and processing
 * instructions with one state machine, reporting tags, text chars and line breaks to a listener.
 * Feed skips the 1 slots of decoded entities and marks the next char literal, and a literal char
 * never acts as markup. Each state handles one char and, when it ends a token, may pass the same
 * char on to the next state through a recursive _Char call. A start tag naming one of the raw
 * elements sends the lexer to a raw state that only looks for the matching end tag. The two ZXTag
 * objects are reused for every tag.
 */
package ru.caldenor.zxreader;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Streaming markup lexer over rewritten chars. It keeps all its state between windows, so a tag,
 * comment or CDATA may be cut anywhere. A char right after a 1 (an entity's last slot) is always
 * text. Names are lowercased; Tag.Name is the local name, Tag.QName keeps the prefix.
 */
final class ZXNDKXml {

	interface ZXListener {
		void StartTag( ZXTag aTag );
		void EndTag( ZXTag aTag );
		/** A visible char; aStart is where it begins (the '&' of an entity), aPos where it is. */
		void Char( char aCh, int aStart, int aPos );
		/** A raw line break inside text. */
		void Newline( int aPos );
		/** Markup begins, so no text fragment may run across it. */
		void Break();
		/** Feeding ends early when this turns true. */
		boolean Stopped();
	}

	/**
	 * Refilled for every tag, so a listener must read it during its StartTag or EndTag call.
	 */
	static final class ZXTag {
		String Name = "";
		String QName = "";
		boolean SelfClose;
		int Pos;
		/**
		 * Parallel lists; names are lowercased local names without a prefix.
		 */
		final ArrayList<String> iNames = new ArrayList<String>( 8 );
		final ArrayList<String> iValues = new ArrayList<String>( 8 );
		/**
		 * Grown together by doubling in _AddAttr.
		 */
		int[] iFirst = new int[8], iLast = new int[8], iCount = new int[8];

		/**
		 * The first attribute of a repeated name wins.
		 */
		int Attr( String aName ) {
			for( int i = 0; i < iNames.size(); i++ ) {
				if( iNames.get( i ).equals( aName ) ) {
					return i;
				}
			}
			return -1;
		}

		String Value( String aName ) {
			int i = Attr( aName );
			return i == -1 ? null : iValues.get( i );
		}

		/** First visible non-space char of the value (its start), or -1. */
		int First( int aIndex ) {
			return iFirst[aIndex];
		}

		int Last( int aIndex ) {
			return iLast[aIndex];
		}

		/** Visible chars from First to Last. */
		int Count( int aIndex ) {
			return iCount[aIndex];
		}
	}

	private static final int TEXT = 0, LT = 1, START_NAME = 2, ATTRS = 3, ATTR_NAME = 4, AFTER_ATTR_NAME = 5,
			BEFORE_VALUE = 6, VALUE = 7, END_NAME = 8, END_REST = 9, BANG = 10, COMMENT = 11, CDATA = 12,
			DECL = 13, PI = 14, RAW = 15, RAW_LT = 16, RAW_END = 17, SELF_CLOSE = 18;

	private final ZXListener iListener;
	private int iState = TEXT;
	/**
	 * Position of the first 1 in the current run, or -1; the next visible char gets it as its
	 * start.
	 */
	private int iSpecStart = -1;
	private final StringBuilder iName = new StringBuilder( 32 );
	private final StringBuilder iValue = new StringBuilder( 64 );
	private char iQuote;
	private final ZXNDKText.ZXRange iValRange = new ZXNDKText.ZXRange();
	private final ZXTag iTag = new ZXTag();
	private final ZXTag iEndTag = new ZXTag();
	/**
	 * '-' chars in a row in a comment, or 1 right after a '?' in a processing instruction.
	 */
	private int iMatch;
	/**
	 * Bracket depth inside a declaration, so a '>' in an internal subset does not end it.
	 */
	private int iBracket;
	private String iRawTag;
	/**
	 * Up to two ']' held in CDATA until it is known whether "]]>" follows.
	 */
	private int iPendingBrackets;
	/**
	 * -2 never equals aPos - 1, so the first '\n' always counts.
	 */
	private int iLastCR = -2;
	private final int[] iBracketPos = new int[2];
	/** Elements whose content is raw text (HTML script/style). */
	private String[] iRawElements;

	ZXNDKXml( ZXListener aListener ) {
		iListener = aListener;
	}

	void RawElements( String[] aNames ) {
		iRawElements = aNames;
	}

	/**
	 * The other fields are set again whenever their state is entered.
	 */
	void Reset() {
		iState = TEXT;
		iSpecStart = -1;
		iPendingBrackets = 0;
	}

	/** Feeds rewritten chars; aRaw holds the same chars before the rewrite. */
	void Feed( char[] aBuf, char[] aRaw, int aTo, int aGlobal ) {
		for( int i = 0; i < aTo; i++ ) {
			char c = aBuf[i];
			int pos = aGlobal + i;
			if( c == ZXNDKText.SPEC_SYMBOL ) {
				if( iSpecStart < 0 ) {
					iSpecStart = pos;
				}
				continue;
			}
			int start = iSpecStart;
			iSpecStart = -1;
			_Char( c, aRaw[i], start, pos );
			// Checked after every char, so a stop from a callback takes effect inside the current
			// window.
			if( iListener.Stopped() ) {
				return;
			}
		}
	}

	private static boolean _IsSpace( char aCh ) {
		// 0, a dropped whitespace, also separates names and attributes.
		return aCh == ' ' || aCh == 0;
	}

	private void _Char( char aCh, char aRaw, int aSpecStart, int aPos ) {
		// A decoded "&lt;" is literal, so "&lt;b>" is the text "<b>".
		boolean literal = aSpecStart >= 0;
		switch( iState ) {
		case TEXT:
			if( !literal && aCh == '<' ) {
				// Tells the listener markup begins, so the text fragment before it ends.
				iListener.Break();
				iTag.Pos = aPos;
				iState = LT;
			}
			else {
				_Text( aCh, aRaw, aSpecStart, aPos );
			}
			return;
		case LT:
			if( literal ) {
				iState = TEXT;
				_Text( '<', '<', -1, iTag.Pos );
				_Text( aCh, aRaw, aSpecStart, aPos );
			}
			else if( aCh == '/' ) {
				iName.setLength( 0 );
				iEndTag.Pos = iTag.Pos;
				iState = END_NAME;
			}
			else if( aCh == '!' ) {
				iName.setLength( 0 );
				iState = BANG;
			}
			else if( aCh == '?' ) {
				iMatch = 0;
				iState = PI;
			}
			else if( Character.isLetter( aCh ) || aCh == '_' || aCh == ':' ) {
				iName.setLength( 0 );
				iName.append( Character.toLowerCase( aCh ) );
				iTag.iNames.clear();
				iTag.iValues.clear();
				iTag.SelfClose = false;
				iState = START_NAME;
			}
			else {
				// a lone '<' is text, as browsers take it; aCh is then read as text is
				iState = TEXT;
				_Text( '<', '<', -1, iTag.Pos );
				// Re-read in TEXT, so in "<<b>" the second '<' starts the tag.
				_Char( aCh, aRaw, aSpecStart, aPos );
			}
			return;
		case START_NAME:
			if( !literal && ( _IsSpace( aCh ) || aCh == '/' || aCh == '>' ) ) {
				_SetNames( iTag, iName.toString() );
				iState = ATTRS;
				// The ending char is re-read in ATTRS, so '/' and '>' still take effect.
				_Char( aCh, aRaw, aSpecStart, aPos );
			}
			else {
				iName.append( Character.toLowerCase( aCh ) );
			}
			return;
		case ATTRS:
			if( literal || ( !_IsSpace( aCh ) && aCh != '/' && aCh != '>' ) ) {
				iName.setLength( 0 );
				iName.append( Character.toLowerCase( aCh ) );
				iState = ATTR_NAME;
			}
			else if( aCh == '/' ) {
				iState = SELF_CLOSE;
			}
			else if( aCh == '>' ) {
				_EmitStart();
			}
			return;
		// "<br / >" is still self-closing; anything else after '/' goes back to attributes.
		case SELF_CLOSE:
			if( !literal && aCh == '>' ) {
				iTag.SelfClose = true;
				_EmitStart();
			}
			else if( !_IsSpace( aCh ) ) {
				iState = ATTRS;
				_Char( aCh, aRaw, aSpecStart, aPos );
			}
			return;
		case ATTR_NAME:
			if( !literal && ( _IsSpace( aCh ) || aCh == '=' || aCh == '/' || aCh == '>' ) ) {
				iState = AFTER_ATTR_NAME;
				_Char( aCh, aRaw, aSpecStart, aPos );
			}
			else {
				iName.append( Character.toLowerCase( aCh ) );
			}
			return;
		case AFTER_ATTR_NAME:
			if( !literal && _IsSpace( aCh ) ) {
				return;
			}
			if( !literal && aCh == '=' ) {
				iState = BEFORE_VALUE;
				return;
			}
			// An attribute without '=' gets an empty value with First and Last -1.
			_AddAttr( "", -1, -1, 0 );
			iState = ATTRS;
			_Char( aCh, aRaw, aSpecStart, aPos );
			return;
		case BEFORE_VALUE:
			if( !literal && _IsSpace( aCh ) ) {
				return;
			}
			iValue.setLength( 0 );
			iValRange.Reset();
			iState = VALUE;
			if( !literal && ( aCh == '"' || aCh == '\'' ) ) {
				iQuote = aCh;
			}
			else if( !literal && aCh == '>' ) {
				// "<a href=>" stores an empty value and emits the tag.
				_AddAttr( "", -1, -1, 0 );
				_EmitStart();
			}
			else {
				iQuote = 0;
				_Char( aCh, aRaw, aSpecStart, aPos );
			}
			return;
		case VALUE:
			// A quoted value ends only at its own quote, which is consumed; an unquoted end char
			// is re-read so '>' closes the tag.
			if( !literal && ( iQuote != 0 ? aCh == iQuote : ( _IsSpace( aCh ) || aCh == '>' ) ) ) {
				_AddAttr( iValue.toString(), iValRange.First, iValRange.Last, iValRange.Count );
				iState = ATTRS;
				if( iQuote == 0 ) {
					_Char( aCh, aRaw, aSpecStart, aPos );
				}
			}
			else if( aCh != 0 ) {
				iValue.append( aCh );
				iValRange.Add( aCh, literal ? aSpecStart : aPos, aPos );
			}
			return;
		case END_NAME:
			if( !literal && ( _IsSpace( aCh ) || aCh == '>' ) ) {
				// Leading spaces in "</ p>" are skipped; "</>" emits an end tag with an empty
				// name.
				if( iName.length() == 0 && aCh != '>' ) {
					return;
				}
				_SetNames( iEndTag, iName.toString() );
				iState = END_REST;
				_Char( aCh, aRaw, aSpecStart, aPos );
			}
			else {
				iName.append( Character.toLowerCase( aCh ) );
			}
			return;
		case END_REST:
			// Anything between the end name and '>' is ignored.
			if( !literal && aCh == '>' ) {
				iState = TEXT;
				iListener.EndTag( iEndTag );
			}
			return;
		case BANG:
			// Chars are compared as they are, so only "--" and the uppercase CDATA opener match;
			// anything else becomes a declaration and its char is re-read there.
			iName.append( aCh );
			String s = iName.toString();
			if( s.equals( "--" ) ) {
				iMatch = 0;
				iState = COMMENT;
			}
			else if( s.equals( "[CDATA[" ) ) {
				iPendingBrackets = 0;
				iState = CDATA;
			}
			else if( !"--".startsWith( s ) && !"[CDATA[".startsWith( s ) ) {
				iBracket = 0;
				iState = DECL;
				_Char( aCh, aRaw, aSpecStart, aPos );
			}
			return;
		case COMMENT:
			// Two or more '-' before '>' end the comment, so "--->" works too.
			if( !literal && aCh == '>' && iMatch >= 2 ) {
				iState = TEXT;
			}
			else {
				iMatch = ( !literal && aCh == '-' ) ? iMatch + 1 : 0;
			}
			return;
		case CDATA:
			if( !literal && aCh == ']' ) {
				// A third ']' lets out the oldest as text, so "]]]>" gives one ']' and ends.
				if( iPendingBrackets == 2 ) {
					_Text( ']', ']', -1, iBracketPos[0] );
					iBracketPos[0] = iBracketPos[1];
					iPendingBrackets = 1;
				}
				iBracketPos[iPendingBrackets++] = aPos;
			}
			else if( !literal && aCh == '>' && iPendingBrackets == 2 ) {
				iPendingBrackets = 0;
				iState = TEXT;
				// Text after the CDATA starts a new fragment, as after a tag.
				iListener.Break();
			}
			else {
				// Held brackets go out as text at their own positions before the current char.
				for( int k = 0; k < iPendingBrackets; k++ ) {
					_Text( ']', ']', -1, iBracketPos[k] );
				}
				iPendingBrackets = 0;
				_Text( aCh, aRaw, aSpecStart, aPos );
			}
			return;
		case DECL:
			if( !literal ) {
				if( aCh == '[' ) {
					iBracket++;
				}
				else if( aCh == ']' && iBracket > 0 ) {
					iBracket--;
				}
				else if( aCh == '>' && iBracket == 0 ) {
					iState = TEXT;
				}
			}
			return;
		case PI:
			if( !literal && aCh == '>' && iMatch == 1 ) {
				iState = TEXT;
			}
			else {
				iMatch = ( !literal && aCh == '?' ) ? 1 : 0;
			}
			return;
		case RAW:
			// Raw content is dropped; only a '<' starting an end tag is looked for.
			if( !literal && aCh == '<' ) {
				iState = RAW_LT;
			}
			return;
		case RAW_LT:
			if( !literal && aCh == '/' ) {
				iName.setLength( 0 );
				// aPos - 1 is the position of the '<'.
				iEndTag.Pos = aPos - 1;
				iState = RAW_END;
			}
			else if( literal || aCh != '<' ) {
				iState = RAW;
			}
			return;
		case RAW_END:
			// The whole name must match and be followed by a space or '>', so "</scripts>" stays
			// raw.
			if( !literal && ( _IsSpace( aCh ) || aCh == '>' ) && iName.toString().equals( iRawTag ) ) {
				_SetNames( iEndTag, iRawTag );
				iState = END_REST;
				_Char( aCh, aRaw, aSpecStart, aPos );
			}
			else if( !literal && iName.length() < iRawTag.length() ) {
				iName.append( Character.toLowerCase( aCh ) );
				if( !iRawTag.startsWith( iName.toString() ) ) {
					// A mismatching '<' may begin the real end tag, so it goes to RAW_LT.
					iState = aCh == '<' ? RAW_LT : RAW;
				}
			}
			else {
				iState = RAW;
			}
			return;
		default:
			return;
		}
	}

	private void _Text( char aCh, char aRaw, int aSpecStart, int aPos ) {
		// Tests the raw char: "\r\n" counts once because a '\n' right after a '\r' is skipped,
		// while a lone '\r' or '\n' counts each.
		if( aRaw == '\r' || ( aRaw == '\n' && iLastCR != aPos - 1 ) ) {
			iListener.Newline( aPos );
		}
		if( aRaw == '\r' ) {
			iLastCR = aPos;
		}
		// 0 slots are dropped whitespace and not reported.
		if( aCh != 0 ) {
			iListener.Char( aCh, aSpecStart >= 0 ? aSpecStart : aPos, aPos );
		}
	}

	private static void _SetNames( ZXTag aTag, String aQName ) {
		aTag.QName = aQName;
		int p = aQName.lastIndexOf( ':' );
		// "dc:title" gives Name "title" and QName "dc:title".
		aTag.Name = p == -1 ? aQName : aQName.substring( p + 1 );
	}

	private void _AddAttr( String aValue, int aFirst, int aLast, int aCount ) {
		String q = iName.toString();
		int p = q.lastIndexOf( ':' );
		int i = iTag.iNames.size();
		if( i == iTag.iFirst.length ) {
			iTag.iFirst = Arrays.copyOf( iTag.iFirst, i * 2 );
			iTag.iLast = Arrays.copyOf( iTag.iLast, i * 2 );
			iTag.iCount = Arrays.copyOf( iTag.iCount, i * 2 );
		}
		// Only the local part is kept: "xlink:href" is stored as "href".
		iTag.iNames.add( p == -1 ? q : q.substring( p + 1 ) );
		iTag.iValues.add( aValue );
		iTag.iFirst[i] = aFirst;
		iTag.iLast[i] = aLast;
		iTag.iCount[i] = aCount;
	}

	private void _EmitStart() {
		iState = TEXT;
		// Raw elements match by local name; a self-closed one stays in text state.
		if( !iTag.SelfClose && iRawElements != null ) {
			for( String r : iRawElements ) {
				if( r.equals( iTag.Name ) ) {
					iRawTag = r;
					iState = RAW;
				}
			}
		}
		iListener.StartTag( iTag );
	}
}
