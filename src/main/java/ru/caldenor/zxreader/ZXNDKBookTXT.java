package ru.caldenor.zxreader;

/**
 * Plain text: one BookBody of Text paragraphs, no entities. Without joining every line is a
 * paragraph and a blank line an empty one; with joining, a blank line or a line that starts with
 * whitespace starts a paragraph, and line breaks inside become spaces through the rewrite.
 */
final class ZXNDKBookTXT extends ZXNDKBook {

	private final boolean iJoin;
	private boolean iLastCR;
	private boolean iLineStart = true;
	private boolean iLineBlank = true;
	private boolean iLineAny;

	ZXNDKBookTXT( boolean aJoinLines ) {
		super( false );
		iJoin = aJoinLines;
		iEntities = false;
		NewSection( SEC_BODY );
		iCtxType = PT_TEXT;
		if( !iJoin ) {
			BeginPar( PT_TEXT, true );
		}
	}

	@Override void Feed( char[] aBuf, char[] aRaw, int aTo, int aGlobal ) {
		for( int i = 0; i < aTo; i++ ) {
			char raw = aRaw[i];
			char c = aBuf[i];
			int pos = aGlobal + i;
			if( raw == '\n' || raw == '\r' ) {
				boolean crlf = raw == '\n' && iLastCR;
				iLastCR = raw == '\r';
				if( !crlf ) {
					_LineBreak();
				}
			}
			else {
				iLastCR = false;
				if( iLineStart ) {
					iLineStart = false;
					if( iJoin && ( raw == ' ' || raw == '\t' || raw == '\u3000' || raw == '\u00a0' ) ) {
						EndPar();
					}
				}
				iLineAny = true;
				if( c != ' ' && c != 0 ) {
					iLineBlank = false;
				}
			}
			if( c != 0 ) {
				AddChar( c, pos, pos );
			}
		}
	}

	private void _LineBreak() {
		if( iJoin ) {
			if( iLineBlank ) {
				EndPar();
			}
		}
		else {
			EndPar();
			BeginPar( PT_TEXT, true );
		}
		iLineStart = true;
		iLineBlank = true;
		iLineAny = false;
	}

	@Override void EndFile() {
		if( !iJoin && !iLineAny ) {
			// the line after the last line break is no paragraph
			DiscardEmptyPar();
		}
		EndPar();
	}
}
