package ru.caldenor.zxreader;

import java.util.ArrayList;

/**
 * A book made of markup files: keeps the open elements with their style bits and links, and
 * captures the text range of a value element (a title, an author name) for meta.
 */
abstract class ZXNDKBookXml extends ZXNDKBook implements ZXNDKXml.ZXListener {

	final ZXNDKXml iXml = new ZXNDKXml( this );
	final ArrayList<String> iStack = new ArrayList<String>( 32 );
	private final ZXInts iStackBits = new ZXInts(), iStackLink = new ZXInts();
	/** Pos of the tag being handled. */
	int iTagPos;

	private int iCapKind = -1, iCapDepth;
	private final ZXNDKText.ZXRange iCap = new ZXNDKText.ZXRange();
	private boolean iCapClosed;

	ZXNDKBookXml( boolean aShowAnnotation ) {
		super( aShowAnnotation );
	}

	/** Style bits an element gives the text inside it. */
	abstract int StyleBits( String aName );

	abstract void OnStart( ZXNDKXml.ZXTag aTag, String aName );

	abstract void OnEnd( String aName );

	abstract void OnChar( char aCh, int aStart, int aPos );

	/** A captured value ended: aCount visible chars from aFirst to aLast (aCount 0: none). Adds a
	 * meta triple by default. */
	void OnCapture( int aKind, int aFirst, int aLast, int aCount ) {
		if( aCount > 0 ) {
			iMeta.Add( aKind );
			iMeta.Add( aFirst );
			iMeta.Add( aLast );
		}
	}

	String Key( ZXNDKXml.ZXTag aTag ) {
		return aTag.Name;
	}

	/** An element that never has content, as HTML br. */
	boolean IsVoid( String aName ) {
		return false;
	}

	/** Depth of an open element that aName implicitly closes (HTML p before a block), or -1. */
	int ImpliedEnd( String aName ) {
		return -1;
	}

	@Override void Feed( char[] aBuf, char[] aRaw, int aTo, int aGlobal ) {
		iXml.Feed( aBuf, aRaw, aTo, aGlobal );
	}

	@Override public boolean Stopped() {
		return iStop;
	}

	@Override void BeginFile() {
		iXml.Reset();
		iStack.clear();
		iStackBits.iSize = 0;
		iStackLink.iSize = 0;
		iCapKind = -1;
		_Recompute();
	}

	@Override void EndFile() {
		while( !iStack.isEmpty() ) {
			_Pop();
		}
		super.EndFile();
	}

	String Parent() {
		return iStack.size() < 2 ? "" : iStack.get( iStack.size() - 2 );
	}

	/** Depth of the innermost open aName, or -1. */
	int Inside( String aName ) {
		return iStack.lastIndexOf( aName );
	}

	/** The innermost open element among aNames, or null. */
	String Nearest( String... aNames ) {
		for( int i = iStack.size() - 1; i >= 0; i-- ) {
			String s = iStack.get( i );
			for( String n : aNames ) {
				if( n.equals( s ) ) {
					return s;
				}
			}
		}
		return null;
	}

	/** Text of the element just opened will be captured as aKind. */
	void Capture( int aKind ) {
		iCapKind = aKind;
		iCapDepth = iStack.size();
		iCap.Reset();
		iCapClosed = false;
	}

	/** Links the text of the element just opened to aLink. */
	void SetLink( int aLink ) {
		if( iStackLink.iSize > 0 ) {
			iStackLink.Set( iStackLink.iSize - 1, aLink );
			_Recompute();
		}
	}

	@Override public void StartTag( ZXNDKXml.ZXTag aTag ) {
		if( iCapKind >= 0 ) {
			iCapClosed = true;
		}
		iTagPos = aTag.Pos;
		String name = Key( aTag );
		int implied = ImpliedEnd( name );
		while( implied >= 0 && iStack.size() > implied ) {
			_Pop();
		}
		iStack.add( name );
		iStackBits.Add( StyleBits( name ) );
		iStackLink.Add( -1 );
		_Recompute();
		OnStart( aTag, name );
		if( aTag.SelfClose || IsVoid( name ) ) {
			_Pop();
		}
	}

	@Override public void EndTag( ZXNDKXml.ZXTag aTag ) {
		iTagPos = aTag.Pos;
		String name = Key( aTag );
		int i = iStack.lastIndexOf( name );
		if( i < 0 ) {
			return;
		}
		while( iStack.size() > i ) {
			_Pop();
		}
	}

	private void _Pop() {
		int n = iStack.size() - 1;
		String name = iStack.remove( n );
		iStackBits.iSize = n;
		iStackLink.iSize = n;
		_Recompute();
		if( iCapKind >= 0 && iStack.size() < iCapDepth ) {
			int kind = iCapKind;
			iCapKind = -1;
			OnCapture( kind, iCap.First, iCap.Last, iCap.Count );
		}
		OnEnd( name );
	}

	private void _Recompute() {
		int style = 0, link = -1;
		for( int i = 0; i < iStackBits.iSize; i++ ) {
			style |= iStackBits.Get( i );
			if( iStackLink.Get( i ) >= 0 ) {
				link = iStackLink.Get( i );
			}
		}
		if( style != iStyle || link != iLinkRef ) {
			Break();
		}
		iStyle = style;
		iLinkRef = link;
	}

	@Override public void Char( char aCh, int aStart, int aPos ) {
		if( iCapKind >= 0 && !iCapClosed ) {
			iCap.Add( aCh, aStart, aPos );
		}
		OnChar( aCh, aStart, aPos );
	}

	@Override public void Newline( int aPos ) {
	}
}
