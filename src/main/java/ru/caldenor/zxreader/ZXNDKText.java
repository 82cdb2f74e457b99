/*
 * Char-level helpers for the parser. Rewrite works in place and keeps the buffer length, so every
 * rewritten slot still lines up with its raw char: whitespace runs collapse to one space plus 0
 * slots, and a decoded entity leaves 1 slots ahead of its char, which the lexer skips. Rewrite
 * holds back trailing chars it cannot decide yet, to be fed again with the next window.
 * DetectCharset tries its tests in a fixed order and returns a name at the first one that decides.
 * The rest decode base64 and percent escapes and resolve slash paths relative to a folder.
 */
package ru.caldenor.zxreader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;

/**
 * Char-level helpers of the parser core: the in-place buffer rewrite shared by Parse and
 * OnBufReaded, entities, charset detection, base64, paths.
 */
final class ZXNDKText {

	/**
	 * Slot markers: 0 is a dropped char, 1 fills an entity's slots before its char, and 2 stands
	 * in for a raw 1 so it is never taken for an entity slot.
	 */
	static final char WRONG_SYMBOL = 0;
	static final char SPEC_SYMBOL = 1;
	static final char GOOD_SYMBOL = 2;
	/** Longest entity, "&" and ";" included. */
	static final int MAX_ENTITY = 10;

	/**
	 * Entity name to char, filled once by the static block below.
	 */
	private static final HashMap<String, Character> iEntities = new HashMap<String, Character>( 300 );

	static {
		// HTML 4 names; nbsp is a plain space, as in the prototype
		String s = "quot 34 amp 38 apos 39 lt 60 gt 62 nbsp 32 iexcl 161 cent 162 pound 163 curren 164 "
				+ "yen 165 brvbar 166 sect 167 uml 168 copy 169 ordf 170 laquo 171 not 172 shy 173 "
				+ "reg 174 macr 175 deg 176 plusmn 177 sup2 178 sup3 179 acute 180 micro 181 para 182 "
				+ "middot 183 cedil 184 sup1 185 ordm 186 raquo 187 frac14 188 frac12 189 frac34 190 "
				+ "iquest 191 Agrave 192 Aacute 193 Acirc 194 Atilde 195 Auml 196 Aring 197 AElig 198 "
				+ "Ccedil 199 Egrave 200 Eacute 201 Ecirc 202 Euml 203 Igrave 204 Iacute 205 Icirc 206 "
				+ "Iuml 207 ETH 208 Ntilde 209 Ograve 210 Oacute 211 Ocirc 212 Otilde 213 Ouml 214 "
				+ "times 215 Oslash 216 Ugrave 217 Uacute 218 Ucirc 219 Uuml 220 Yacute 221 THORN 222 "
				+ "szlig 223 agrave 224 aacute 225 acirc 226 atilde 227 auml 228 aring 229 aelig 230 "
				+ "ccedil 231 egrave 232 eacute 233 ecirc 234 euml 235 igrave 236 iacute 237 icirc 238 "
				+ "iuml 239 eth 240 ntilde 241 ograve 242 oacute 243 ocirc 244 otilde 245 ouml 246 "
				+ "divide 247 oslash 248 ugrave 249 uacute 250 ucirc 251 uuml 252 yacute 253 thorn 254 "
				+ "yuml 255 OElig 338 oelig 339 Scaron 352 scaron 353 Yuml 376 fnof 402 circ 710 "
				+ "tilde 732 Alpha 913 Beta 914 Gamma 915 Delta 916 Epsilon 917 Zeta 918 Eta 919 "
				+ "Theta 920 Iota 921 Kappa 922 Lambda 923 Mu 924 Nu 925 Xi 926 Omicron 927 Pi 928 "
				+ "Rho 929 Sigma 931 Tau 932 Upsilon 933 Phi 934 Chi 935 Psi 936 Omega 937 alpha 945 "
				+ "beta 946 gamma 947 delta 948 epsilon 949 zeta 950 eta 951 theta 952 iota 953 "
				+ "kappa 954 lambda 955 mu 956 nu 957 xi 958 omicron 959 pi 960 rho 961 sigmaf 962 "
				+ "sigma 963 tau 964 upsilon 965 phi 966 chi 967 psi 968 omega 969 thetasym 977 "
				+ "upsih 978 piv 982 ensp 8194 emsp 8195 thinsp 8201 zwnj 8204 zwj 8205 lrm 8206 "
				+ "rlm 8207 ndash 8211 mdash 8212 lsquo 8216 rsquo 8217 sbquo 8218 ldquo 8220 "
				+ "rdquo 8221 bdquo 8222 dagger 8224 Dagger 8225 bull 8226 hellip 8230 permil 8240 "
				+ "prime 8242 Prime 8243 lsaquo 8249 rsaquo 8250 oline 8254 frasl 8260 euro 8364 "
				+ "image 8465 weierp 8472 real 8476 trade 8482 alefsym 8501 larr 8592 uarr 8593 "
				+ "rarr 8594 darr 8595 harr 8596 crarr 8629 lArr 8656 uArr 8657 rArr 8658 dArr 8659 "
				+ "hArr 8660 forall 8704 part 8706 exist 8707 empty 8709 nabla 8711 isin 8712 "
				+ "notin 8713 ni 8715 prod 8719 sum 8721 minus 8722 lowast 8727 radic 8730 prop 8733 "
				+ "infin 8734 ang 8736 and 8743 or 8744 cap 8745 cup 8746 int 8747 there4 8756 "
				+ "sim 8764 cong 8773 asymp 8776 ne 8800 equiv 8801 le 8804 ge 8805 sub 8834 sup 8835 "
				+ "nsub 8836 sube 8838 supe 8839 oplus 8853 otimes 8855 perp 8869 sdot 8901 "
				+ "lceil 8968 rceil 8969 lfloor 8970 rfloor 8971 lang 9001 rang 9002 loz 9674 "
				+ "spades 9824 clubs 9827 hearts 9829 diams 9830";
		String[] a = s.split( " " );
		// Tokens alternate name and code; a lone trailing token is ignored.
		for( int i = 0; i + 1 < a.length; i += 2 ) {
			iEntities.put( a[i], Character.valueOf( ( char )Integer.parseInt( a[i + 1] ) ) );
		}
	}

	private ZXNDKText() {
	}

	/** A value's first and last non-space visible chars, and the visible chars between them. */
	static final class ZXRange {
		/**
		 * First and Last stay -1 until a non-space char arrives; Count includes spaces between
		 * them but none after Last.
		 */
		int First = -1, Last = -1, Count;
		private int iRun;

		void Reset() {
			First = -1;
			Last = -1;
			Count = 0;
			iRun = 0;
		}

		/**
		 * iRun counts chars since First, restarting at 1 there, and Count copies it only at a
		 * non-space. Example " ab c ": First is the start of 'a', Count is 4 at 'c', and the
		 * trailing space raises iRun to 5 but leaves Count at 4.
		 */
		void Add( char aCh, int aStart, int aPos ) {
			iRun++;
			if( aCh != ' ' ) {
				if( First < 0 ) {
					// For a decoded entity aStart is its '&', so the range covers the whole
					// entity.
					First = aStart;
					iRun = 1;
				}
				Last = aPos;
				Count = iRun;
			}
		}
	}

	/**
	 * ASCII whitespace only; a raw no-break space is kept as a char.
	 */
	static boolean IsWs( char aCh ) {
		return aCh == ' ' || aCh == '\t' || aCh == '\n' || aCh == '\r' || aCh == '\f';
	}

	/**
	 * Rewrites aBuf[0..aLength) in place and returns how many trailing chars are held back
	 * untouched: 1 for a trailing whitespace, or the length of an entity cut by the end. A
	 * whitespace followed by whitespace becomes 0, any other whitespace ' '; an entity becomes
	 * 1s and its char in the ';' slot. Each char depends only on itself and the chars after it.
	 */
	static int Rewrite( char[] aBuf, int aLength, boolean aEntities ) {
		// Example "a", ' ', '\n', ' ', "b": the space before '\n' and the '\n' become 0, the last
		// space stays ' ', so each run keeps one space at its end.
		for( int i = 0; i < aLength; i++ ) {
			char c = aBuf[i];
			if( IsWs( c ) ) {
				// Its successor is unknown, so this whitespace waits for the next window.
				if( i + 1 == aLength ) {
					return 1;
				}
				aBuf[i] = IsWs( aBuf[i + 1] ) ? WRONG_SYMBOL : ' ';
			}
			else if( c == '&' && aEntities ) {
				int len = _EntityLength( aBuf, i, aLength );
				if( len < 0 ) {
					// Holds back everything from the '&' so the entity is decoded when more chars
					// arrive.
					return aLength - i;
				}
				if( len > 0 ) {
					_DecodeEntity( aBuf, i, len );
					// Jumps to the ';' slot; the loop's i++ moves past it.
					i += len - 1;
				}
			}
			else {
				aBuf[i] = _Plain( c );
			}
		}
		return 0;
	}

	/**
	 * A raw 1 becomes 2, a byte order mark becomes 0, and 0x1e and 0x1a become '-'; other chars
	 * are kept.
	 */
	private static char _Plain( char aCh ) {
		switch( aCh ) {
		case SPEC_SYMBOL: return GOOD_SYMBOL;
		case '\ufeff': return WRONG_SYMBOL;
		case '\u001e':
		case '\u001a': return '-';
		default: return aCh;
		}
	}

	/** Length of the entity at aPos, 0 if there is none, -1 if the buffer end cuts it. */
	private static int _EntityLength( char[] aBuf, int aPos, int aLength ) {
		// Caps the body so '&', body and ';' fit in MAX_ENTITY chars: ';' can be at aPos + 9 at
		// the latest, giving length 10.
		int lim = aPos + MAX_ENTITY - 1;
		int j = aPos + 1;
		// A lone '&' at the end cannot be judged yet.
		if( j >= aLength ) {
			return -1;
		}
		int start;
		if( aBuf[j] == '#' ) {
			j++;
			if( j >= aLength ) {
				return -1;
			}
			boolean hex = aBuf[j] == 'x' || aBuf[j] == 'X';
			if( hex ) {
				j++;
			}
			start = j;
			// Example "&#x41;": the digits start at aPos + 3, ';' is at aPos + 5, so the length is
			// 6.
			while( j < aLength && j < lim && _Digit( aBuf[j], hex ) >= 0 ) {
				j++;
			}
		}
		else {
			start = j;
			while( j < aLength && j < lim && _IsAlnum( aBuf[j] ) ) {
				j++;
			}
		}
		if( j >= aLength ) {
			return -1;
		}
		// No ';' or an empty body means plain text, so "&amp" and "&#;" stay as written.
		if( aBuf[j] != ';' || j == start ) {
			return 0;
		}
		// Named entities must be in the table; any digits pass for numeric ones.
		if( aBuf[aPos + 1] != '#' && !iEntities.containsKey( new String( aBuf, start, j - start ) ) ) {
			return 0;
		}
		return j - aPos + 1;
	}

	private static boolean _IsAlnum( char aCh ) {
		return ( aCh >= 'a' && aCh <= 'z' ) || ( aCh >= 'A' && aCh <= 'Z' ) || ( aCh >= '0' && aCh <= '9' );
	}

	private static int _Digit( char aCh, boolean aHex ) {
		if( aCh >= '0' && aCh <= '9' ) {
			return aCh - '0';
		}
		if( aHex && aCh >= 'a' && aCh <= 'f' ) {
			return aCh - 'a' + 10;
		}
		if( aHex && aCh >= 'A' && aCh <= 'F' ) {
			return aCh - 'A' + 10;
		}
		return -1;
	}

	private static void _DecodeEntity( char[] aBuf, int aPos, int aLen ) {
		int last = aPos + aLen - 1;
		int code;
		if( aBuf[aPos + 1] == '#' ) {
			boolean hex = aBuf[aPos + 2] == 'x' || aBuf[aPos + 2] == 'X';
			code = 0;
			// Length caps keep this in range: at most 7 decimal or 6 hex digits, so code stays
			// below 10^7 or 0x1000000.
			for( int j = aPos + ( hex ? 3 : 2 ); j < last; j++ ) {
				code = code * ( hex ? 16 : 10 ) + _Digit( aBuf[j], hex );
			}
			// Zero, values above 0x10ffff and surrogates become U+FFFD.
			if( code <= 0 || code > 0x10ffff || ( code >= 0xd800 && code <= 0xdfff ) ) {
				code = 0xfffd;
			}
		}
		else {
			// Never null here, since _EntityLength already looked the name up.
			code = iEntities.get( new String( aBuf, aPos + 1, aLen - 2 ) ).charValue();
		}
		// Every slot but the last becomes 1; the lexer skips them and reports the '&' as the
		// char's start.
		for( int j = aPos; j < last; j++ ) {
			aBuf[j] = SPEC_SYMBOL;
		}
		// A code above 0xffff needs two slots. Example "&#128512;" (9 slots): slots 0 to 6 are 1,
		// slot 7 the high and slot 8 the low surrogate.
		if( code > 0xffff ) {
			aBuf[last - 1] = Character.highSurrogate( code );
			aBuf[last] = Character.lowSurrogate( code );
		}
		else {
			char c = ( char )code;
			// A decoded whitespace or no-break space becomes ' ' and is not collapsed with its
			// neighbours; other chars pass _Plain, so "&#1;" becomes 2.
			aBuf[last] = IsWs( c ) || c == '\u00a0' ? ' ' : _Plain( c );
		}
	}

	//---------------------------------------------------------------- charset

	/**
	 * BOM, then a UTF-16 zero pattern, then a declared encoding, then valid UTF-8, then the best
	 * Cyrillic code page by letter frequencies, or WINDOWS-1252 for text of mostly Latin letters.
	 * "" only for an empty buffer.
	 */
	static String DetectCharset( byte[] aBuf, int aLength ) {
		// Null or empty input is the only case that returns "".
		if( aBuf == null || aLength <= 0 ) {
			return "";
		}
		int n = Math.min( aLength, aBuf.length );
		int b0 = aBuf[0] & 0xff, b1 = n > 1 ? aBuf[1] & 0xff : -1, b2 = n > 2 ? aBuf[2] & 0xff : -1;
		if( b0 == 0xef && b1 == 0xbb && b2 == 0xbf ) {
			return "UTF-8";
		}
		// "UTF-16" lets the Java decoder read the byte order from the BOM.
		if( b0 == 0xff && b1 == 0xfe ) {
			return "UTF-16";
		}
		if( b0 == 0xfe && b1 == 0xff ) {
			return "UTF-16BE";
		}
		// Tested before the declared encoding, since the ASCII of a UTF-16 declaration is
		// interleaved with zero bytes and would not be found.
		String utf16 = _DetectUTF16( aBuf, n );
		if( utf16 != null ) {
			return utf16;
		}
		String declared = _DeclaredCharset( aBuf, n );
		if( declared != null ) {
			return declared;
		}
		if( _IsUTF8( aBuf, n ) ) {
			return "UTF-8";
		}
		return _IsLatin( aBuf, n ) ? "WINDOWS-1252" : _BestCyrillic( aBuf, n );
	}

	/** Few high bytes among ASCII letters: accented Latin letters rather than Cyrillic words. */
	private static boolean _IsLatin( byte[] aBuf, int aLength ) {
		// Counts bytes at or above 0x80 against ASCII letters. Example: with 100 letters, 24 high
		// bytes gives Latin (96 < 100) and 25 does not.
		int ascii = 0, high = 0;
		for( int i = 0; i < aLength; i++ ) {
			int b = aBuf[i] & 0xff;
			if( b >= 0x80 ) {
				high++;
			}
			else if( Character.isLetter( b ) ) {
				ascii++;
			}
		}
		return high * 4 < ascii;
	}

	/** No BOM: the high bytes of UTF-16 text (0 for Latin, 4 for Cyrillic) sit at every other
	 * position, and such control bytes are rare in 8-bit text. */
	private static String _DetectUTF16( byte[] aBuf, int aLength ) {
		// At most the first 4000 bytes, rounded down to even so each pair is whole; under 4 bytes
		// nothing is decided.
		int n = Math.min( aLength, 4000 ) & ~1;
		if( n < 4 ) {
			return null;
		}
		int even = 0, odd = 0;
		for( int i = 0; i < n; i += 2 ) {
			if( ( aBuf[i] & 0xff ) < 9 ) {
				even++;
			}
			if( ( aBuf[i + 1] & 0xff ) < 9 ) {
				odd++;
			}
		}
		int pairs = n / 2;
		// Little-endian needs at least 40% of odd bytes below 9 and under 5% of even ones. Example
		// with 1000 pairs: odd at least 400, even below 50.
		if( odd * 10 >= pairs * 4 && even * 20 < pairs ) {
			return "UTF-16LE";
		}
		if( even * 10 >= pairs * 4 && odd * 20 < pairs ) {
			return "UTF-16BE";
		}
		return null;
	}

	private static String _DeclaredCharset( byte[] aBuf, int aLength ) {
		// Only the first 4096 bytes, ASCII lowercased; high bytes become spaces so they cannot
		// form part of a keyword.
		int n = Math.min( aLength, 4096 );
		StringBuilder sb = new StringBuilder( n );
		for( int i = 0; i < n; i++ ) {
			int b = aBuf[i] & 0xff;
			sb.append( b < 0x80 ? Character.toLowerCase( ( char )b ) : ' ' );
		}
		String s = sb.toString();
		String name = null;
		// An XML declaration counts only at the very start, with "encoding" before the first "?>".
		if( s.startsWith( "<?xml" ) ) {
			int end = s.indexOf( "?>" );
			int p = s.indexOf( "encoding" );
			if( p != -1 && ( end == -1 || p < end ) ) {
				name = _ValueAfter( s, p + 8 );
			}
		}
		if( name == null ) {
			int p = s.indexOf( "charset" );
			// A "charset" counts only if some "<meta" begins earlier in the text; it need not be
			// in the same tag.
			if( p != -1 && s.lastIndexOf( "<meta", p ) != -1 ) {
				name = _ValueAfter( s, p + 7 );
			}
		}
		return name == null ? null : _JavaCharsetName( name );
	}

	/**
	 * Skips spaces, '=' and quotes, then takes letters, digits and "-_:."; null if that leaves
	 * nothing.
	 */
	private static String _ValueAfter( String aStr, int aPos ) {
		int i = aPos, n = aStr.length();
		while( i < n && ( aStr.charAt( i ) == ' ' || aStr.charAt( i ) == '=' || aStr.charAt( i ) == '"'
				|| aStr.charAt( i ) == '\'' ) ) {
			i++;
		}
		int j = i;
		while( j < n && ( Character.isLetterOrDigit( aStr.charAt( j ) ) || "-_:.".indexOf( aStr.charAt( j ) ) != -1 ) ) {
			j++;
		}
		return j > i ? aStr.substring( i, j ) : null;
	}

	private static String _JavaCharsetName( String aName ) {
		String n = aName.toLowerCase();
		// ASCII is a subset of UTF-8, so it maps to UTF-8.
		if( n.equals( "utf8" ) || n.equals( "utf-8" ) || n.equals( "us-ascii" ) || n.equals( "ascii" ) ) {
			return "UTF-8";
		}
		if( n.equals( "utf-16" ) || n.equals( "unicode" ) ) {
			return "UTF-16";
		}
		if( n.equals( "cp866" ) || n.equals( "ibm866" ) || n.equals( "866" ) || n.equals( "dos-866" ) ) {
			return "CP866";
		}
		if( n.equals( "cp1251" ) || n.equals( "win-1251" ) || n.equals( "windows-1251" ) || n.equals( "1251" ) ) {
			return "WINDOWS-1251";
		}
		if( n.equals( "koi8-r" ) || n.equals( "koi8r" ) || n.equals( "koi8" ) ) {
			return "KOI8-R";
		}
		// An illegal name throws and is ignored; null then lets detection go on to the UTF-8 test.
		try {
			if( Charset.isSupported( aName ) ) {
				return aName.toUpperCase();
			}
		}
		catch( Exception e ) {
		}
		return null;
	}

	/** Valid UTF-8; a sequence cut by the buffer end is allowed. */
	private static boolean _IsUTF8( byte[] aBuf, int aLength ) {
		// Checks lead bytes c2-df, e0-ef and f0-f4 and that the follow bytes have the form
		// 10xxxxxx; pure ASCII passes. Example: C3 A9 passes, C0 or F5 fails.
		int i = 0;
		while( i < aLength ) {
			int b = aBuf[i] & 0xff;
			int more;
			if( b < 0x80 ) {
				i++;
				continue;
			}
			else if( b >= 0xc2 && b <= 0xdf ) {
				more = 1;
			}
			else if( b >= 0xe0 && b <= 0xef ) {
				more = 2;
			}
			else if( b >= 0xf0 && b <= 0xf4 ) {
				more = 3;
			}
			else {
				return false;
			}
			for( int k = 1; k <= more; k++ ) {
				// A sequence whose follow bytes lie past aLength ends the test as valid.
				if( i + k >= aLength ) {
					return true;
				}
				if( ( aBuf[i + k] & 0xc0 ) != 0x80 ) {
					return false;
				}
			}
			i += more + 1;
		}
		return true;
	}

	// Russian lowercase letter frequencies, per mille, for а..я
	private static final int[] iRuFreq = { 80, 16, 45, 17, 30, 85, 9, 17, 74, 12, 35, 44, 32, 67, 110,
			28, 47, 55, 63, 26, 3, 10, 5, 14, 7, 4, 1, 19, 17, 3, 6, 20 };

	private static String _BestCyrillic( byte[] aBuf, int aLength ) {
		String[] names = { "WINDOWS-1251", "KOI8-R", "CP866" };
		String[] javaNames = { "windows-1251", "KOI8-R", "IBM866" };
		String best = names[0];
		long bestScore = Long.MIN_VALUE;
		// Decodes at most 35000 bytes with each candidate; the highest score wins, a tie keeps the
		// earlier name, a charset that cannot decode is skipped, and WINDOWS-1251 is left if all
		// fail.
		int n = Math.min( aLength, 35000 );
		for( int k = 0; k < names.length; k++ ) {
			String text;
			try {
				text = new String( aBuf, 0, n, javaNames[k] );
			}
			catch( Exception e ) {
				continue;
			}
			long score = 0;
			char prev = ' ';
			for( int i = 0; i < text.length(); i++ ) {
				char c = text.charAt( i );
				if( c >= '\u0410' && c <= '\u044f' ) {
					boolean upper = c < '\u0430';
					// Capitals map to small letters by adding 32; e.g. U+0411 becomes U+0431,
					// index 1.
					score += iRuFreq[( upper ? c + 32 : c ) - '\u0430'];
					// a capital right after a small letter is rare
					if( upper && prev >= '\u0430' && prev <= '\u044f' ) {
						score -= 60;
					}
				}
				else if( c == '\u0451' || c == '\u0401' ) {
					// Letters outside the frequency table get a small fixed bonus.
					score += 2;
				}
				else if( c >= 0x80 && !Character.isLetter( c ) ) {
					// Any other non-letter char from 0x80 up costs 30.
					score -= 30;
				}
				prev = c;
			}
			if( score > bestScore ) {
				bestScore = score;
				best = names[k];
			}
		}
		return best;
	}

	//---------------------------------------------------------------- misc

	/** Decodes base64, skipping whitespace and any other char outside the alphabet. */
	static byte[] DecodeBase64( CharSequence aText ) {
		// Accepts both '+' '/' and '-' '_', stops at the first '=' and skips anything else.
		// Example "TWE=": 19, 22, 4 give bytes 77 and 97, then '=' ends it.
		ByteArrayOutputStream out = new ByteArrayOutputStream( aText.length() * 3 / 4 + 3 );
		int acc = 0, bits = 0;
		for( int i = 0; i < aText.length(); i++ ) {
			char c = aText.charAt( i );
			int v;
			if( c >= 'A' && c <= 'Z' ) {
				v = c - 'A';
			}
			else if( c >= 'a' && c <= 'z' ) {
				v = c - 'a' + 26;
			}
			else if( c >= '0' && c <= '9' ) {
				v = c - '0' + 52;
			}
			else if( c == '+' || c == '-' ) {
				v = 62;
			}
			else if( c == '/' || c == '_' ) {
				v = 63;
			}
			else if( c == '=' ) {
				break;
			}
			else {
				continue;
			}
			acc = ( acc << 6 ) | v;
			bits += 6;
			if( bits >= 8 ) {
				bits -= 8;
				// Only the low bits of acc are read, so bits shifted out of the int do no harm.
				out.write( ( acc >> bits ) & 0xff );
			}
		}
		return out.toByteArray();
	}

	/** Decodes %XX sequences as UTF-8; a malformed sequence is kept as is. */
	static String PercentDecode( String aStr ) {
		if( aStr.indexOf( '%' ) == -1 ) {
			return aStr;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream( aStr.length() );
		StringBuilder sb = new StringBuilder( aStr.length() );
		for( int i = 0; i < aStr.length(); i++ ) {
			char c = aStr.charAt( i );
			int h = -1, l = -1;
			// A '%' without two hex digits after it is copied as a plain char.
			if( c == '%' && i + 2 < aStr.length() ) {
				h = _Digit( aStr.charAt( i + 1 ), true );
				l = _Digit( aStr.charAt( i + 2 ), true );
			}
			if( h >= 0 && l >= 0 ) {
				// Escaped bytes are collected and decoded together, so a run like "%D0%B0" forms
				// one two-byte char.
				out.write( h * 16 + l );
				i += 2;
				continue;
			}
			// Pending bytes go out before each plain char, so order is kept.
			_FlushUTF8( out, sb );
			sb.append( c );
		}
		_FlushUTF8( out, sb );
		return sb.toString();
	}

	private static void _FlushUTF8( ByteArrayOutputStream aOut, StringBuilder aSb ) {
		if( aOut.size() != 0 ) {
			try {
				aSb.append( new String( aOut.toByteArray(), "UTF-8" ) );
			}
			catch( Exception e ) {
			}
			aOut.reset();
		}
	}

	/** Folder part of a path with its trailing '/', or "". */
	static String Folder( String aPath ) {
		int p = aPath.lastIndexOf( '/' );
		// Example "OEBPS/text/ch1.xhtml" gives "OEBPS/text/"; a path without '/' gives "".
		return p == -1 ? "" : aPath.substring( 0, p + 1 );
	}

	/** Joins aRel to aFolder and folds "." and ".." segments. */
	static String Resolve( String aFolder, String aRel ) {
		// A leading '/' means the zip root and ignores aFolder.
		String path = aRel.startsWith( "/" ) ? aRel.substring( 1 ) : aFolder + aRel;
		String[] parts = path.split( "/", -1 );
		StringBuilder sb = new StringBuilder( path.length() );
		int[] starts = new int[parts.length + 1];
		int depth = 0;
		for( int i = 0; i < parts.length; i++ ) {
			String p = parts[i];
			// Drops "." and empty segments except the last, so "a//b" gives "a/b" and "a/" keeps
			// its slash.
			if( p.equals( "." ) || ( p.length() == 0 && i != parts.length - 1 ) ) {
				continue;
			}
			if( p.equals( ".." ) ) {
				if( depth > 0 ) {
					depth--;
					// starts holds where each kept segment begins, so ".." cuts back to it.
					// Example ("OEBPS/text/", "../img/a.png") gives "OEBPS/img/a.png"; ".." above
					// the root is dropped.
					sb.setLength( starts[depth] );
				}
				continue;
			}
			starts[depth++] = sb.length();
			if( sb.length() != 0 ) {
				sb.append( '/' );
			}
			sb.append( p );
		}
		return sb.toString();
	}

	/** aFull relative to aFolder (both from the zip root). */
	static String Relative( String aFolder, String aFull ) {
		// Otherwise one "../" per '/' in aFolder climbs to the root. Example ("OEBPS/text/",
		// "img/x.png") gives "../../img/x.png".
		if( aFull.startsWith( aFolder ) ) {
			return aFull.substring( aFolder.length() );
		}
		StringBuilder sb = new StringBuilder();
		for( int i = 0; i < aFolder.length(); i++ ) {
			if( aFolder.charAt( i ) == '/' ) {
				sb.append( "../" );
			}
		}
		return sb + aFull;
	}
}
