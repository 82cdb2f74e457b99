/*
 * A ZXToken is one measured piece of a paragraph: a run of text, a space, an image, an end-of-line
 * marker or a hyphen, each with a Rect sized for layout. Constructors work out the type, font and
 * size from the paragraph's characters and a bitmask of fragment properties, and the text paths
 * all end in _Init, which stores the range and measures the characters. Cut splits a text token in
 * place and returns the right-hand remainder, while Pos and Width place and resize the rectangle.
 * CustomImageSizes is static, so every token shares it, keyed by image target.
 */
package ru.caldenor.zxreader.ZXBookReader;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.Hashtable;

import ru.caldenor.zxreader.ZXCommon.ZXSize;
import ru.caldenor.zxreader.ZXFont;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookFileParser;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXUtils;
import ru.caldenor.zxreader.ZXViewUtils;

class ZXToken
{
//Fields---
	public int       FirstOffset      = -1;
	public int       LastOffset       = -1;
	/**
	 * FirstSymbol and LastSymbol index aPar.Text.Val in _Init; end-of-line and hyphen tokens keep
	 * them at -1 because they measure no paragraph characters.
	 */
	public int       FirstSymbol      = -1;
	public int       LastSymbol       = -1;
	public byte      Type             = ZXTokenType.None;
	public byte[]    Styles;           //styles for setup font of token
	public ZXFont    Font;
	public Rect      Rect;
	public int       Target;
	public Bitmap    Image            = null;
	public byte      LinkType         = ZXTokenLinkType.None;
	/**
	 * Fragment property bitmask, kept so Cut can rebuild fonts with the same 0x800, 0x1000 and
	 * 0x2000 flags.
	 */
	public int       Properties;
	/**
	 * When an entry exists it replaces the bitmap's own size, and the constructor writes the final
	 * scaled size back into that same ZXSize object, so the stored entry changes.
	 */
	public static Hashtable<Integer, ZXSize> CustomImageSizes = new Hashtable<Integer, ZXSize>();

//Methods---
	private ZXToken()
	{}

	/**
	 * Used by Cut to build the right-hand part from an existing token's font, styles and
	 * properties.
	 */
	private ZXToken(ZXParagraph aPar, byte aLinkType, int aFirstOffset, int aLastOffset, int aFirstSymbol,
	                int aLastSymbol, ZXFont aFont, byte[] aStyles, int aProperties)
	{
		_Init(aPar, aLinkType, aFirstOffset, aLastOffset, aFirstSymbol, aLastSymbol, aFont, aStyles, aProperties);
	}

	//Create end-of-line token
	public ZXToken(ZXParagraph aPar, ZXToken aTokenAfter)
	{
		// Without a preceding token the marker spans the whole paragraph; otherwise it takes the
		// two offsets after it, e.g. LastOffset 41 gives 42 to 43.
		if (aTokenAfter == null)
		{
			FirstOffset = aPar.FirstOffset;
			LastOffset = aPar.LastOffset;
		}
		else
		{
			FirstOffset = aTokenAfter.LastOffset + 1;
			LastOffset = aTokenAfter.LastOffset + 2;
		}
		FirstSymbol = -1;
		LastSymbol = -1;
		Type = ZXTokenType.EOL;
		Styles = null;
		// Styles is null here, so the default font is used; the zero-width Rect still carries a
		// line height.
		Font = ZXViewUtils.Font(ZXApp.Config(), Styles, false, false, false, false, false, false);
		Rect = new Rect(0, 0, 0, Font.Height());
	}

	public ZXToken(ZXIBookFileParser aAdapter, int aTarget, int aProperties, ZXParagraph aPar, int aFirstOffset, int aLastOffset,
	               int aFirstSymbol, int aLastSymbol, ZXSize aSize)
	{
		ZXFont f = null;
		byte[] styles = null;
		// Bit 0x1 marks an image fragment; every other fragment is treated as text.
		if ((aProperties & 0x1) != 0)
		{
			Type = ZXTokenType.Image;
			boolean noScale = (aProperties & 0x40) != 0;
			try
			{
				//Use cover?
				if (noScale)
				{
					// With bit 0x40 the current book's cover file is tried first; any failure is
					// swallowed so the adapter's image is used instead.
					try
					{
						String fname = ZXApp.LibraryDB().CoverFilenameE(ZXApp.Reader().IDBook());
						Image = ZXApp.Images().GetByFilename(fname, aSize);
					}
					catch(Exception e)
					{}
				}  //if
				//Create image?
				if (Image == null)
					Image = aAdapter.GetImageE(aTarget);
				//Scale image
				ZXSize sz = CustomImageSizes.get(aTarget);
				// With no custom size, images smaller than the configured minimum in either
				// dimension are scaled through ScaleRectE to the minimum box.
				if (sz == null)
				{
					sz = new ZXSize(Image.getWidth(), Image.getHeight());
					if (sz.Width < ZXIConfigProvider.MinBookImageWidth || sz.Height < ZXIConfigProvider.MinBookImageHeight)
					{
						Rect rc = ZXUtils.ScaleRectE(new Rect(0, 0, sz.Width, sz.Height), ZXIConfigProvider.MinBookImageWidth,
						                             ZXIConfigProvider.MinBookImageHeight, true);
						sz.Width = rc.width();
						sz.Height = rc.height();
					}
				}  //if
				Rect srcRc = new Rect(0, 0, sz.Width, sz.Height);
				// The image fits only if it is no wider than aSize and at least 10 px shorter,
				// e.g. 300x795 on a 480x800 page exceeds 790 and is scaled.
				boolean noScales = srcRc.width() <= aSize.Width && srcRc.height() <= aSize.Height - 10;
				Rect rc = noScales ? srcRc : ZXUtils.ScaleRectE(srcRc, aSize.Width, aSize.Height - 10, true);
				Rect = rc;
				sz.Width = rc.width();
				sz.Height = rc.height();
			}
			catch(Throwable e)
			{
				// Any failure, such as a null bitmap, leaves a 7x7 placeholder Rect and Image may
				// stay null.
				Rect = new Rect(0, 0, 7, 7);
			}
		}
		else
		{
			// Text fonts take the styles from GetStyles plus flags 0x2, 0x8, 0x800, 0x1000 and
			// 0x2000.
			styles = GetStyles(aPar, aProperties);
			//Text
			f = ZXViewUtils.Font(ZXApp.Config(), styles,
			                     (aProperties & 0x2) != 0,
			                     false,
			                     (aProperties & 0x8) != 0,
			                     (aProperties & 0x800) != 0,
			                     (aProperties & 0x1000) != 0,
			                     (aProperties & 0x2000) != 0);
		}
		Target = aTarget;
		byte lnkType = (aProperties & 0x20) != 0 ? ZXTokenLinkType.Link : ZXTokenLinkType.None;
		// Bit 0x10 is checked after 0x20, so a fragment with both bits becomes a Note.
		if ((aProperties & 0x10) != 0)
			lnkType = ZXTokenLinkType.Note;
		// For images f is null, so _Init stores the range but keeps the Image type and the Rect
		// computed above.
		_Init(aPar, lnkType, aFirstOffset, aLastOffset, aFirstSymbol, aLastSymbol, f, styles, aProperties);
	}

	public int Size()
	{
		// Byte estimate of the token; e.g. with two styles it gives 13 + 4 + 2 + 32 + 5 = 56.
		return 4+4+1+4 + 4 + (Styles == null ? 0 : Styles.length) + 8 + 8 + 8 + 8 +1+4;
	}

	public void Destructor()
	{
	}

	/**
	 * For text, aY is the baseline and the top is raised by the font's ascent; an image's top is
	 * put at aY.
	 */
	public void Pos(int aX, int aY)
	{
		//Adjust the token vertically to the text line
		if (Type != ZXTokenType.Image)
			aY -= Font.AboveBaseline();
		Rect.offsetTo(aX, aY);
	}

	public void Width(int aValue)
	{
		// Sets the right edge, so the width equals aValue only while left is 0.
		Rect.right = aValue;
	}

	public int Width()
	{
		return Rect.width();
	}

	public static byte[] GetStyles(ZXParagraph aPar, int aFragmentProperties)
	{
		// Seven slots cover the worst case: five flag styles, one paragraph style and one
		// paragraph-type style.
		byte[] styles = new byte[7];
		byte c = 0;
		if ((aFragmentProperties & 0x20) != 0)
		{
			styles[c] = 3;
			c++;
		}
		if ((aFragmentProperties & 0x10) != 0)
		{
			styles[c] = 4;
			c++;
		}
		if ((aFragmentProperties & 0x400) != 0)
		{
			styles[c] = 9;
			c++;
		}
		if ((aFragmentProperties & 0x4) != 0)
		{
			styles[c] = 13;
			c++;
		}
		if ((aFragmentProperties & 0x4000) != 0)
		{
			styles[c] = 14;
			c++;
		}
		// A paragraph style of 15 adds no entry.
		if (aPar.Style != 15)
		{
			styles[c] = aPar.Style;
			c++;
		}
		//Style by paragraph type
		switch (aPar.Type)
		{
			case 2:
			case 3:
				styles[c] = 1;
				c++;
				break;
			case 4:
				styles[c] = 2;
				c++;
				break;
			case 5:
				styles[c] = 5;
				c++;
				break;
			case 6:
				styles[c] = 6;
				c++;
				break;
			case 7:
				styles[c] = 8;
				c++;
				break;
			case 8:
				styles[c] = 9;
				c++;
				break;
			case 9:
				styles[c] = 11;
				c++;
				break;
		}
		// Returns null rather than an empty array; e.g. flags 0x20|0x4 with style 15 and type 4
		// give {3, 13, 2}.
		if (c == 0)
			return null;
		else
		{
			byte[] ret = new byte[c];
			System.arraycopy(styles, 0, ret, 0, c);
			return ret;
		}
	}

	//Create token about hyphen
	public static ZXToken CreateHyphen(ZXParagraph aPar, ZXToken aTokenAfter)
	{
		ZXToken ret = new ZXToken();
		ret.Type = ZXTokenType.Hyphen;
		ret.FirstOffset = aTokenAfter.LastOffset;
		ret.LastOffset = aTokenAfter.LastOffset;
		ret.FirstSymbol = -1;
		ret.LastSymbol = -1;
		ret.Styles = aTokenAfter.Styles;
		ret.Font = ZXViewUtils.Font(ZXApp.Config(), ret.Styles, false, false, false, false, false, false);
		ret.Rect = new Rect(0, 0, ret.Font.TextWidth(new char[]{'-'}, 0, 1), ret.Font.Height());
		ret.Target = aTokenAfter.Target;
		ret.LinkType = aTokenAfter.LinkType;
		return ret;
	}

	//aPosInToken: A position of a cutting in a left token
	public ZXToken Cut(int aPosInToken, ZXParagraph aPar, byte[] aLeftStyles)
	{
		ZXToken ret = null;
		if(FirstSymbol != LastSymbol)
		{
			ret = new ZXToken(aPar, LinkType, FirstOffset + aPosInToken + 1, LastOffset, FirstSymbol + aPosInToken + 1,
			                  LastSymbol, Font, Styles, Properties);
			ret.Target = Target;
		}
		// The left font is rebuilt from aLeftStyles while keeping the old font's Style_2 bits and
		// underline.
		ZXFont f = ZXViewUtils.Font(ZXApp.Config(), aLeftStyles,
		                            (Font.Style_2 & 0x1) != 0, (Font.Style_2 & 0x2) != 0, Font.IsUnderline,
		                            (Properties & 0x800) != 0,
		                            (Properties & 0x1000) != 0,
		                            (Properties & 0x2000) != 0);
		// The right part must be built first, because _Init overwrites the offsets, font and
		// styles it copies.
		_Init(aPar, LinkType, FirstOffset, ret == null ? LastOffset : ret.FirstOffset - 1,
		     FirstSymbol, ret == null ? LastSymbol : ret.FirstSymbol - 1, f, aLeftStyles, Properties);
		return ret;
	}

	/**
	 * A token whose first character is a space becomes a Space and measures that one character
	 * only; otherwise every symbol in the range is measured.
	 */
	private void _Init(ZXParagraph aPar, byte aLinkType, int aFirstOffset, int aLastOffset,
	                int aFirstSymbol, int aLastSymbol, ZXFont aFont, byte[] aStyles, int aProperties)
	{
		FirstOffset = aFirstOffset;
		LastOffset = aLastOffset;
		FirstSymbol = aFirstSymbol;
		LastSymbol = aLastSymbol;
		Font = aFont;
		Styles = aStyles;
		LinkType = aLinkType;
		Properties = aProperties;
		if (Font != null)
		{
			int len;
			// aFirstSymbol must be a valid index into the paragraph text.
			if (aPar.Text.Val[aFirstSymbol] == ' ')
			{
				Type = ZXTokenType.Space;
				len = 1;
			}
			else
			{
				Type = ZXTokenType.Text;
				len = aLastSymbol - aFirstSymbol + 1;
			}
			int rectWidth = Font.TextWidth(aPar.Text.Val, aFirstSymbol, len);
			//Custom space width?
			if(Type == ZXTokenType.Space)
			{
				// The space width is a percentage, e.g. an 8 px space at 150 becomes 12 px.
				int spaceWidth = ZXApp.Config().StyleSpaceWidth(Styles);
				if(spaceWidth != 100)
					rectWidth = (int)(rectWidth * (spaceWidth / 100f));
			}
			Rect = new Rect(0, 0, rectWidth, Font.Height());
		}
	}
}
