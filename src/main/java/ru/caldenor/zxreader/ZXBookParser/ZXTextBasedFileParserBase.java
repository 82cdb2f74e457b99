/*
 * Parses a book made of one or more text files into a single offset space, decoding each file
 * through a charset that native code detects when none is given. _CommonParseE adds a record whose
 * FirstOffset follows the previous record's LastOffset, opens the file, and feeds successive
 * decoded buffers to native Parse. _GetTextE later maps a fragment's global offsets to its record,
 * refills the shared window around them through _ReadBufferE, and copies the chars out. Chars cut
 * from a buffer's end are kept in a tail buffer and put at the start of the next read.
 */
package ru.caldenor.zxreader.ZXBookParser;

import CaldeNor.ZXReader.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;

import ru.caldenor.zxreader.CommonClasses.ZXByteBufferWrapper;
import ru.caldenor.zxreader.ZXCommon.ZXCP866;
import ru.caldenor.zxreader.ZXCommon.ZXCharArray;
import ru.caldenor.zxreader.ZXCommon.ZXCharsetException;
import ru.caldenor.zxreader.ZXCommon.ZXInt;
import ru.caldenor.zxreader.ZXCommon.ZXString;
import ru.caldenor.zxreader.ZXCommon.ZXWrapper;
import ru.caldenor.zxreader.ZXCommon.ZXZipUtils;
import ru.caldenor.zxreader.ZXDebugs;
import ru.caldenor.zxreader.ZXFileUtils;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookFileParser;
import ru.caldenor.zxreader.ZXNDK;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXUtils;
import ru.caldenor.zxreader.ZXZip.ZXZipEntry;
import ru.caldenor.zxreader.ZXZip.ZXZipFile;

public abstract class ZXTextBasedFileParserBase extends ZXBookFileParserBase {

	/**
	 * Records of permanently added files in ascending FirstOffset order, since each starts right
	 * after the previous one's LastOffset.
	 */
	private ArrayList<ZXTextBasedReaderData> iRdrDatas =
			new ArrayList<ZXTextBasedReaderData>( 5 );
	/**
	 * The open record; iBuf and iTailBuf hold its text, so switching records must clear them.
	 */
	private ZXTextBasedReaderData iRdrData;
	/**
	 * Decoded window; iRdrData.Pos is the file-relative char offset of Val[0].
	 */
	private ZXCharArray iBuf;
	/**
	 * Chars trimmed from the end of iBuf; its Length equals the gap between the window end and
	 * StreamPos.
	 */
	private ZXCharArray iTailBuf;

	public ZXTextBasedFileParserBase() {
		super();
		iBuf = new ZXCharArray( 75000 );
		iTailBuf = new ZXCharArray( 300 );
	}
	/**
	 * Returns the chars of [RFirstOffset, RLastOffset] without markers 0 and 1, so the length can
	 * be below VLength. On reload, mode 0 puts the start 30000 chars (75000 / 2.5) into the
	 * window, mode 1 at its start, and mode 2 makes RLastOffset the window's last char. After one
	 * reload the mode becomes 1, so later reloads stream forward.
	 */
	@Override protected ZXCharArray _GetTextE( ZXIBookFileParser.ZXLSDFragment fdata,
			byte aOffsetsPosInBuffer ) throws Exception {
		int i, offset, pos = 0, rFirstOffset, rLastOffset;
		int indexRdrData = -1;
		ZXTextBasedReaderData rd;
		char[] ret;

		rFirstOffset = fdata.RFirstOffset;

		// Picks the last record with FirstOffset <= RFirstOffset; with FirstOffsets 0 and 5000 and
		// a start of 7000 it picks index 1.
		for( i = 0; i < iRdrDatas.size(); i++ ) {
			ZXTextBasedReaderData rd1 = iRdrDatas.get( i );
			if( rFirstOffset < rd1.FirstOffset ) {
				indexRdrData = i - 1;
				break;
			}
			else {
				indexRdrData = i;
			}
		}
		rd = iRdrDatas.get( indexRdrData );

		// Another file's record has stale window state, so zeroing Pos and both lengths forces a
		// reload.
		if( !iRdrData.Filename.equals( rd.Filename ) ) {
			iRdrData = rd;
			iRdrData.Pos = 0;
			iBuf.Length = 0;
			iTailBuf.Length = 0;
		}

		ret = new char[fdata.VLength];

		// From here on, offsets are relative to the file.
		rFirstOffset = fdata.RFirstOffset - iRdrData.FirstOffset;
		rLastOffset = fdata.RLastOffset - iRdrData.FirstOffset;

		while( true ) {
			offset = rFirstOffset - iRdrData.Pos;
			if( offset < 0 || offset >= iBuf.Length ) {
				int readStart = -1;

				if( aOffsetsPosInBuffer == 0 ) {
					readStart = ( int )Math.max( rFirstOffset -
							iBuf.Val.length / 2.5F, 0 );
				}
				if( aOffsetsPosInBuffer == 1 ) {
					readStart = rFirstOffset;
				}
				if( aOffsetsPosInBuffer == 2 ) {
					readStart = Math.max( rLastOffset - iBuf.Val.length + 1, 0 );
				}

				_ReadBufferE( readStart, false );
				aOffsetsPosInBuffer = 1;
				continue;
			}

			// rFirstOffset advances even for skipped markers, so the copy stops exactly at
			// rLastOffset; if the window runs out first, the outer loop reloads from the next
			// offset.
			for( i = offset; i < iBuf.Length; i++ ) {
				// служебные символы 0 и 1 в текст не попадают
				if( iBuf.Val[i] != 0 && iBuf.Val[i] != 1 ) {
					ret[pos++] = iBuf.Val[i];
				}
				rFirstOffset++;
				if( rFirstOffset > rLastOffset ) {
					return new ZXCharArray( ret, pos );
				}
			}
		}
	}
	/**
	 * Starting just past the window keeps any tail from _PrepareBadTail consistent with StreamPos,
	 * so the tail is prepended.
	 */
	protected boolean _ReadNextBufferE() throws Exception {
		int nextBufStart = iRdrData.Pos + iBuf.Length;
		return _ReadBufferE( nextBufStart, true );
	}
	/**
	 * Fills iBuf from file char offset aOffset and returns false only when the first read is at
	 * end of stream. Unless aIsFirstPass is set, native OnBufReaded sees the window and may return
	 * a count of trailing chars to carry over.
	 */
	protected boolean _ReadBufferE( int aOffset, boolean aIsFirstPass )
			throws Exception {
		int length, deltaBuffer, toRead;

		deltaBuffer = iTailBuf.Length;
		// The tail is reusable only when the stream is exactly tail-length past aOffset; a
		// backward target needs a reopen, since the reader cannot rewind.
		if( iRdrData.StreamPos - aOffset != deltaBuffer ) {
			iTailBuf.Length = 0;
			if( iRdrData.StreamPos > aOffset ) {
				_OpenE( null );
			}
		}

		if( iRdrData.StreamPos < aOffset ) {
			// skip may skip fewer chars than asked, hence the loop.
			for( long skipped, needSkip = aOffset - iRdrData.StreamPos;
					needSkip > 0; needSkip -= skipped ) {
				skipped = iRdrData.StreamReader.skip( needSkip );
			}
			iRdrData.StreamPos = aOffset;
			iTailBuf.Length = 0;
		}

		deltaBuffer = iTailBuf.Length;
		toRead = iBuf.Val.length - deltaBuffer;
		length = iRdrData.StreamReader.read( iBuf.Val, deltaBuffer, toRead );
		if( length != -1 ) {
			iBuf.Length = length;
			// The tail precedes the new chars: with StreamPos 1000 and a 20-char tail, Pos becomes
			// 980.
			iRdrData.Pos = iRdrData.StreamPos - deltaBuffer;
			iRdrData.StreamPos += iBuf.Length;
			if( 0 != deltaBuffer ) {
				// The read started at index deltaBuffer, so the front is free for the tail.
				System.arraycopy( iTailBuf.Val, 0, iBuf.Val, 0, deltaBuffer );
				iBuf.Length += deltaBuffer;
			}

			iTailBuf.Length = 0;

			// A single read may return fewer chars than asked.
			while( iBuf.Length < iBuf.Val.length ) {
				toRead = iBuf.Val.length - iBuf.Length;
				int readed = iRdrData.StreamReader.read( iBuf.Val, iBuf.Length, toRead );
				if( readed != -1 ) {
					iBuf.Length += readed;
					iRdrData.StreamPos += readed;
				}
				else {
					break;
				}
			}

			if( !aIsFirstPass ) {
				int bad;
				bad = _OnBuf16Readed();
				// A bad count of zero, or one covering the whole buffer, is not carried over.
				if( bad > 0 && bad < iBuf.Length ) {
					_PrepareBadTail( bad );
				}
			}

			return true;
		}
		return false;
	}
	/**
	 * Opens the record's file, wraps it in a decoding reader and resets all positions to zero.
	 * With a non-null empty aInOutCharset it detects the charset from up to 35000 bytes, stores it
	 * back, builds the decoder and calls itself once to reopen, since detection consumed bytes.
	 * Once a Decoder exists, the argument is not read.
	 */
	protected void _OpenE( ZXString aInOutCharset ) throws Exception {
		boolean reenter;
		ZXByteBufferWrapper buf8;
		String fileName;
		int p;

		p = iRdrData.Filename.indexOf( "//" );

		if( -1 == p ) {
			fileName = iRdrData.Filename;
		}
		else {
			fileName = iRdrData.Filename.substring( 0, p );
		}
		if( -1 != p ) {
			iRdrData.Filename.substring( p + 2 );
		}

		// For a name with "//", only the part before it is checked.
		if( !ZXFileUtils.IsFileExists( fileName ) ) {
			throw new FileNotFoundException( fileName + " 2130969178" );
		}

		if( iRdrData.StreamReader != null ) {
			iRdrData.StreamReader.close();
		}
		if( iRdrData.Stream != null ) {
			iRdrData.Stream.close();
		}

		iRdrData.Stream = null;
		iRdrData.StreamReader = null;

		int fileLength;
		// The full name goes to the zip utilities, which return the stream, the entry length and
		// the zip objects kept on the record.
		if( -1 != p ) {
			ZXInt length = new ZXInt( -1 );
			ZXWrapper<ZXZipFile> zf = new ZXWrapper<ZXZipFile>( null );
			ZXWrapper<ZXZipEntry> ze = new ZXWrapper<ZXZipEntry>( null );

			iRdrData.Stream = ZXZipUtils.OpenE( iZipData, iRdrData.Filename,
					length, zf, ze );
			iRdrData.ZipFile = zf.Val;
			iRdrData.ZipEntry = ze.Val;

			fileLength = length.Val;
		}
		else {
			fileLength = ZXFileUtils.FileSizeE( fileName );
			iRdrData.Stream = new FileInputStream( fileName );
		}

		if( fileLength == 0 ) {
			iRdrData.Stream.close();
			iRdrData.Stream = null;
			throw new Exception( iRdrData.Filename + " " +
					ZXApp.Strings().Get( R.string.is_empty ) );
		}

		if( iRdrData.Decoder == null ) {
			reenter = false;
			if( ( aInOutCharset != null ) && ( aInOutCharset.Length() == 0 ) ) {
				//буфер, по которому определяется кодировка
				buf8 = new ZXByteBufferWrapper( 35000 );
				try {
					buf8.Length = ZXUtils.ReadE( iRdrData.Stream, Math.min(
							buf8.Buffer.length, fileLength ), buf8.Buffer );
					aInOutCharset.Val = DetectCharsetE( buf8 );
				}
				catch( Exception e ) {
					iRdrData.Stream.close();
					iRdrData.Stream = null;
					throw e;
				}
				reenter = true;
			}

			_CreateDecoder( aInOutCharset.Val );

			if( reenter ) {
				// кодировка определена, переоткрываем файл
				_OpenE( aInOutCharset );
				return;
			}
		}

		// Reset so that decoding state from the previous stream does not carry over.
		iRdrData.Decoder.reset();
		iRdrData.StreamReader = new InputStreamReader( iRdrData.Stream,
				iRdrData.Decoder );
		iRdrData.StreamPos = 0;
		iTailBuf.Length = 0;
		iBuf.Length = 0;
		iRdrData.Pos = 0;
	}
	/**
	 * "CP866", in any case, uses the app's own Charset, and Charset.forName throws for unknown
	 * names. Bad input decodes to replacement chars instead of failing.
	 */
	private void _CreateDecoder( String aCharset ) {
		Charset chrs;

		if( aCharset.equalsIgnoreCase( "CP866" ) ) {
			chrs = new ZXCP866();
		}
		else {
			chrs = Charset.forName( aCharset );
		}

		iRdrData.Decoder = chrs.newDecoder()
				.onMalformedInput( CodingErrorAction.REPLACE )
				.onUnmappableCharacter( CodingErrorAction.REPLACE );
	}
	/**
	 * Native detection over the first Length bytes; an empty result raises ZXCharsetException.
	 */
	public static String DetectCharsetE( ZXByteBufferWrapper aBuf8 )
			throws Exception {
		String charset;
		long start = 0;

		if( ZXDebugs.CALC_JNI_CALL_TIME ) {
			start = System.currentTimeMillis();
		}

		charset = ZXNDK.Instance.DetectCharset( aBuf8.Buffer, aBuf8.Length );

		if( ZXDebugs.CALC_JNI_CALL_TIME ) {
			long end;
			end = System.currentTimeMillis();
			ZXDebugs.AddToTimeStop( "jni", end - start );
		}

		if( charset.length() == 0 ) {
			throw new ZXCharsetException( R.string.cant_detect_charset );
		}

		return charset;
	}
	/**
	 * Moves the last bad chars of iBuf into iTailBuf, replacing it when bad exceeds its capacity.
	 */
	protected void _PrepareBadTail( int bad ) {
		iBuf.Length -= bad;

		if( iTailBuf.Val.length < bad ) {
			iTailBuf = new ZXCharArray( bad );
		}

		iTailBuf.Length = bad;
		System.arraycopy( iBuf.Val, iBuf.Length, iTailBuf.Val, 0, bad );
	}
	protected int _OnBuf16Readed() {
		int ret;
		long start = 0;

		if( ZXDebugs.CALC_JNI_CALL_TIME ) {
			start = System.currentTimeMillis();
		}

		// The window is passed with its global offset, Pos plus FirstOffset.
		ret = ZXNDK.Instance.OnBufReaded( iBuf.Val, iBuf.Length,
				iRdrData.Pos + iRdrData.FirstOffset, iBookJNIIndex );

		if( ZXDebugs.CALC_JNI_CALL_TIME ) {
			long end = System.currentTimeMillis();
			ZXDebugs.AddToTimeStop( "jni", end - start );
		}

		return ret;
	}
	/**
	 * Parses one file as the next segment. Returns true when the file is exhausted and false when
	 * Parse reports 2. aPermanent keeps the record for _GetTextE. The finally block sets
	 * LastOffset even after an exception, so the next file starts after it.
	 */
	protected boolean _CommonParseE( String aFilename, boolean aPermanent,
			boolean aIsFast, ZXString aInOutCharset ) throws Exception {
		int beginOffset = 0;
		int cnt = iRdrDatas.size();

		if( cnt != 0 ) {
			beginOffset = iRdrDatas.get( cnt - 1 ).LastOffset + 1;
		}

		iRdrData = new ZXTextBasedReaderData();
		iRdrData.Filename = aFilename;
		iRdrData.FirstOffset = beginOffset;

		try {
			_OpenE( aInOutCharset );
			if( !_ReadNextBufferE() ) {
				return true;
			}

			if( aPermanent ) {
				iRdrDatas.add( iRdrData );
			}

			// readPosToBegin is true only for the first buffer.
			for( boolean readPosToBegin = true; true; readPosToBegin = false ) {
				int[] res;
				res = ZXNDK.Instance.Parse( iBuf.Val, iBuf.Length,
						iRdrData.Pos + iRdrData.FirstOffset, readPosToBegin,
						aIsFast, iBookJNIIndex );

				// res[0] is 0 for an error, 2 to stop, or 1 to continue with res[1] chars carried
				// over.
				if( res[0] == 0 ) {
					throw new Exception( "Parsing error" );
				}
				else if( res[0] == 2 ) {
					return false;
				}
				else if( res[0] == 1 ) {
					if( res[1] != 0 ) {
						//обрезать конец буфера, потому что в конце буфера оборванный
						//тег или символ и этот кусок надо воткнуть в начало
						//следующего буфера
						_PrepareBadTail( res[1] );
					}
					if( !_ReadNextBufferE() ) {
						return true;
					}
				}
			}
		}
		finally {
			iRdrData.LastOffset = ZXNDK.Instance.SymbolReadedPos(
					iBookJNIIndex );
		}

	}
};
