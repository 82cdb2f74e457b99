/*
 * Defines the book parser contract and the flat records it exposes: a ZXLSDSection spans a
 * paragraph index range, a ZXLSDParagraph spans a fragment index range and points back to its
 * section, and a ZXLSDFragment carries bit-flag properties, first and last offsets and its
 * paragraph index. Each record reports a fixed SizeOf byte count and offers Clone and
 * field-by-field IsEqual. FastParseE and FullParseE both return ZXBookMetaData, and index-based
 * accessors, GetTextE and ContentsE expose the parsed content.
 */
package ru.caldenor.zxreader.ZXInterfaces;

import android.graphics.Bitmap;

import java.io.OutputStream;
import java.util.ArrayList;

import ru.caldenor.zxreader.ZXCommon.ZXCharArray;
import ru.caldenor.zxreader.ZXDebugs;
import ru.caldenor.zxreader.ZXFileUtils;
import ru.caldenor.zxreader.ZXReader2.ZXISizeOfAble;

public interface ZXIBookFileParser
{

	public static abstract class ZXBookFormat
	{
		public static final byte TXT = 0;
		public static final byte FB2 = 1;
		public static final byte DOCX = 2;
		public static final byte EPUB = 3;
		public static final byte HTML = 4;
		public static final byte Dummy = 5;
	}
	
	public static abstract class ZXLSDSectionType
	{
		public static final byte BookInfo = 0;
		public static final byte Annotation = 1;
		public static final byte BookBody = 2;
		public static final byte NoteBody = 3;
		public static final byte Dummy = 4;
	}
	
	/**
	 * Describes one section by its FirstParagraph and LastParagraph indices and VLength; SizeOf,
	 * Clone and IsEqual all cover these same four fields.
	 */
	public class ZXLSDSection implements ZXISizeOfAble
	{
		public byte Type;
		public int FirstParagraph;
		public int LastParagraph;
		public int VLength;

		public ZXLSDSection()
		{
		}
		
		/**
		 * Starts both paragraph bounds at -1 and VLength at 0, so a section with no paragraphs yet
		 * differs from one that begins at paragraph 0.
		 */
		public ZXLSDSection(byte aType)
		{
			Type = aType;
			
			FirstParagraph = -1;
			LastParagraph = -1;
			
			VLength = 0;
		}
		
		/**
		 * 13 bytes is one byte for Type plus three 4-byte ints; a new field needs this total
		 * updated too.
		 */
		@Override
		public int SizeOf()
		{
			return 13;
		}

		public ZXLSDSection Clone()
		{
			ZXLSDSection ret = new ZXLSDSection();
			
			ret.Type = Type;
			
			ret.VLength = VLength;
			
			ret.FirstParagraph = FirstParagraph;
			ret.LastParagraph = LastParagraph;
			
			return ret;
		}
		
		/**
		 * Compares the values of all four fields; a null argument throws NullPointerException.
		 */
		public boolean IsEqual(ZXLSDSection section)
		{
			return Type == section.Type && VLength == section.VLength && FirstParagraph == section.FirstParagraph && LastParagraph == section.LastParagraph;
		}
	}
	
	/**
	 * Plain values 0 to 2 rather than bit flags; each ZXLSDParagraph starts with None.
	 */
	public static class ZXLSDParagraphProperty
	{
		public static final byte None = 0;
		public static final byte PageBreak = 1;
		public static final byte EmptyLine = 2;
	}
	
	/**
	 * Dummy is -1 and generic kinds are 1 to 9; codes from FirstCustomAdapterParagraphType (70)
	 * upward are left to individual parsers, and the FB2 codes begin exactly there, so
	 * FB2_BookTitle shares the value 70.
	 */
	public static class ZXLSDParagraphType
	{
		public static final byte Dummy = -1;
		
		public static final byte Text = 1;
		public static final byte Title = 2;
		public static final byte SameTitle = 3;
		public static final byte SubTitle = 4;
		public static final byte Epigraph = 5;
		public static final byte Poem = 6;
		public static final byte Author = 7;
		public static final byte Cite = 8;
		public static final byte Annotation = 9;
		
		// FB2 format specific paragraph types
		public static final byte FB2_BookTitle = 70;
		/**
		 * Each name part gets three consecutive codes, so first names are 71 to 73, middle names
		 * 74 to 76 and last names 77 to 79.
		 */
		public static final byte FB2_FirstName0 = 71;
		public static final byte FB2_FirstName1 = 72;
		public static final byte FB2_FirstName2 = 73;
		public static final byte FB2_MiddleName0 = 74;
		public static final byte FB2_MiddleName1 = 75;
		public static final byte FB2_MiddleName2 = 76;
		public static final byte FB2_LastName0 = 77;
		public static final byte FB2_LastName1 = 78;
		public static final byte FB2_LastName2 = 79;
		public static final byte FB2_Sequence = 80;
		public static final byte FB2_SequenceNumber = 81;
		public static final byte FB2_Genre = 82;
		
		// First paragraph type which can be used by parser implementation
		public static final byte FirstCustomAdapterParagraphType = 70;
		
	}
	
	/**
	 * Describes one paragraph by its fragment index range, its Section index, VLength and VOffset;
	 * Section and VLength are shorts, so they hold at most 32767.
	 */
	public class ZXLSDParagraph implements ZXISizeOfAble
	{
		public byte Type;
		public int FirstFragment;
		public int LastFragment;
		
		public short Section;
		public short VLength;
		public int VOffset;
		
		public byte Properties = ZXLSDParagraphProperty.None;

		public ZXLSDParagraph()
		{
		}
		
		/**
		 * Only Type and VOffset come from the caller; fragment bounds and Section start at -1 and
		 * VLength at 0.
		 */
		public ZXLSDParagraph(byte aType, int aVOffset)
		{
			Type = aType;
			
			FirstFragment = -1;
			LastFragment = -1;
			
			Section = -1;
			VLength = 0;
			VOffset = aVOffset;
		}
		
		@Override
		public int SizeOf()
		{
			// 18 bytes: Type and Properties as two single bytes, Section and VLength as two shorts
			// (4), and three ints (12).
			return 18;
		}
		
		public ZXLSDParagraph Clone()
		{
			ZXLSDParagraph ret = new ZXLSDParagraph();
			
			ret.Type = Type;
			
			ret.FirstFragment = FirstFragment;
			ret.LastFragment = LastFragment;
			
			ret.Section = Section;
			ret.VLength = VLength;
			ret.VOffset = VOffset;
			
			ret.Properties = Properties;
			
			return ret;
		}
		
		public boolean IsEqual(ZXLSDParagraph par)
		{
			return
				Type == par.Type &&
				FirstFragment == par.FirstFragment &&
				LastFragment == par.LastFragment &&
				Section == par.Section &&
				VLength == par.VLength &&
				VOffset == par.VOffset &&
				Properties == par.Properties;
		}
	}
	
	/**
	 * Bit flags OR-ed into ZXLSDFragment.Properties, for example Bold | Italic is 0x6; Text is 0,
	 * so IsProperty(Text) always returns false because masking with 0 gives 0.
	 */
	public static class ZXLSDFragmentProperty
	{
		public static final int Text = 0;
		public static final int Image = 0x1;
		public static final int Bold = 0x2;
		public static final int Italic = 0x4;
		public static final int Underline = 0x8;
		public static final int Note = 0x10;
		public static final int Link = 0x20;
		public static final int Coverpage = 0x40;
		public static final int EOL = 0x80;
		public static final int ResourceText = 0x100;
		public static final int NumberText = 0x200;
		public static final int Citation = 0x400;
		public static final int Sub = 0x800;
		public static final int Sup = 0x1000;
		public static final int Strikethrough = 0x2000;
		public static final int Code = 0x4000;
	}
	
	public class ZXLSDFragment implements ZXISizeOfAble
	{
		public int Properties;
		public int Target;
		public int RFirstOffset;
		public int RLastOffset;
		
		public int Paragraph;
		public int VLength;
		
		public short StringData;

		public ZXLSDFragment()
		{
		}
		
		/**
		 * RLastOffset, Paragraph and VLength are not parameters and start at -1.
		 */
		public ZXLSDFragment(int aRFirstOffset, int aProperties, int aTarget, short aStringData)
		{
			Properties = aProperties;
			Target = aTarget;
			RFirstOffset = aRFirstOffset;
			
			RLastOffset = -1;
			Paragraph = -1;
			VLength = -1;
			
			StringData = aStringData;
		}
		
		/**
		 * True if any bit of aProperty is set: with Properties 0x2 (Bold), IsProperty(Bold |
		 * Italic) is true while IsProperty(Italic) is false.
		 */
		public boolean IsProperty(int aProperty)
		{
			return (Properties & aProperty) != 0;
		}
		
		public void AddProperty(int aProperty)
		{
			Properties |= aProperty;
		}
		
		/**
		 * Clears only the given bits: with Properties 0x6, DelProperty(Bold) leaves 0x4 (Italic).
		 */
		public void DelProperty(int aProperty)
		{
			Properties &= ~aProperty;
		}
		
		@Override
		public int SizeOf()
		{
			// 26 bytes: six 4-byte ints (24) plus the 2-byte StringData.
			return 26;
		}
		
		public ZXLSDFragment Clone()
		{
			ZXLSDFragment ret = new ZXLSDFragment();
			ret.Properties = Properties;
			ret.Target = Target;
			ret.RFirstOffset = RFirstOffset;
			ret.RLastOffset = RLastOffset;
			ret.Paragraph = Paragraph;
			ret.VLength = VLength;
			ret.StringData = StringData;
			return ret;
		}
		
		public boolean IsEqual(ZXLSDFragment aItem)
		{
			return
				Properties == aItem.Properties &&
				Target == aItem.Target &&
				RFirstOffset == aItem.RFirstOffset &&
				RLastOffset == aItem.RLastOffset &&
				Paragraph == aItem.Paragraph &&
				VLength == aItem.VLength &&
				StringData == aItem.StringData;
		}
		
		/**
		 * The capitalised name does not override Object.toString, so it must be called by name;
		 * Target and StringData are left out.
		 */
		public String ToString()
		{
			return String.format("RFirstOffset=%d,RLastOffset=%d,VLength=%d,Par=%d,Properties=%d", RFirstOffset, RLastOffset, VLength, Paragraph, Properties);
		}
	}
	
	/**
	 * One contents node with a Name, a VOffset and child SubItems; Name starts empty, while
	 * SubItems stays null until assigned.
	 */
	public static class ZXParserContentsItem
	{
		public String Name;
		public int VOffset;
		public ArrayList<ZXParserContentsItem> SubItems;

		public ZXParserContentsItem()
		{
			Name = "";
		}
	}
	
	public static abstract class ZXPosInNewlyReadBuffer
	{
		public static final byte Middle = 0;
		public static final byte Begin = 1;
		public static final byte End = 2;
	}
	
	public static class ZXSequenceData
	{
		public String Name;
		public int Number;

		public ZXSequenceData(String aName, int aNumber)
		{
			Name = aName;
			Number = aNumber;
		}
	}
	
	/**
	 * The cover may be held as a decoded CoverBitmap, as raw bytes in CoverBuf, or both.
	 */
	public static class ZXBookMetaData
	{
		public String Title;
		public ArrayList<String> Authors;
		public ArrayList<String> Genres;
		public ArrayList<ZXSequenceData> Sequences;
		public String Comment;
		public Bitmap CoverBitmap;
		public byte[] CoverBuf;
		public String Src;
		public int SrcSize;
		public int VSize;
		public byte Type;
		public String Charset;
		
		/**
		 * Logs each field, skipping null lists, then writes any cover to a fixed file path; stream
		 * creation or write failures propagate to the caller.
		 */
		public void ToLogE() throws Exception
		{
			ZXDebugs.LogPermanent("title: %s", Title);
			
			if(Authors != null)
				for(String author: Authors)
					ZXDebugs.LogPermanent("author: %s", author);
			
			if(Genres != null)
				for(String genre: Genres)
					ZXDebugs.LogPermanent("genre: %s", genre);
			
			if(Sequences != null)
				for(ZXSequenceData sequence: Sequences)
					ZXDebugs.LogPermanent("sequence: %s № %d", sequence.Name, sequence.Number);
			
			ZXDebugs.LogPermanent("Comment: %s", Comment);
			ZXDebugs.LogPermanent("Src: %s", Src);
			ZXDebugs.LogPermanent("SrcSize: %d", SrcSize);
			ZXDebugs.LogPermanent("VSize: %d", VSize);
			ZXDebugs.LogPermanent("Type: %d", Type);
			ZXDebugs.LogPermanent("Charset: %s", Charset);
			
			// CoverBitmap wins when both are set; CoverBuf is used only when the bitmap is null.
			Object cover = CoverBitmap == null ? CoverBuf : CoverBitmap;
			
			ZXDebugs.LogPermanent("Cover: %s", cover == null ? "null" : cover.getClass().getCanonicalName());
			
			if(cover != null)
			{
				// Closed in finally so that a failing compress or write still releases the stream.
				OutputStream stream = ZXFileUtils.CreateOutputStreamE("/mnt/sdcard/cover.jpg");
				
				try
				{
					if(cover instanceof Bitmap)
						((Bitmap)cover).compress(Bitmap.CompressFormat.JPEG, 75, stream);
					else
					{
						ZXDebugs.LogPermanent("Cover: %i", ((byte[])cover).length);
						stream.write((byte[])cover);
					}
				}
				finally
				{
					stream.close();
				}
			}
		}
	}
	
	/**
	 * Takes only the source and charset, whereas FullParseE also takes a cache database path plus
	 * cover-loading and text-cache flags.
	 */
	public abstract ZXBookMetaData FastParseE(String aSrc, String aCharset) throws Exception;
	public abstract ZXBookMetaData FullParseE(String aSrc, String aCacheDB, String aCharset, boolean loadCovers, boolean createTextCache) throws Exception;
	public abstract ZXBookMetaData Meta();
	public abstract ZXLSDFragment GetFragmentE(int aIndex);
	public abstract ZXLSDParagraph GetParagraphE(int aIndex);
	public abstract ZXLSDSection GetSectionE(int aIndex);
	public abstract int SectionsCount();
	public abstract Bitmap GetImageE(int aIndex) throws Throwable;
	public abstract Bitmap GetImageOriginalE(int aIndex) throws Throwable;
	public abstract ZXCharArray GetTextE(ZXLSDFragment aFragment, byte aPosInNewlyReadBuffer) throws Exception;
	public abstract int ParagraphIndexByVOffsetE(int aVOffset, int aStartParIndex) throws Exception;
	public abstract int AnnotationInBookBodyLength();
	public abstract ArrayList<ZXParserContentsItem> ContentsE() throws Throwable;
	public abstract void Close();
}
