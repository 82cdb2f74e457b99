/*
 * Reads FB2 books through the native library in the same way as the FB2 parser, except that title,
 * genres, sequences and authors come from native metadata triples of type code and raw text
 * offsets. The annotation is still gathered from paragraphs of sections of type 1. Parsing loads
 * archive data when needed, runs the shared parse and then calls FinishParse, and the later calls
 * rely on the state that parse leaves. In the contents tree, an item whose parent was not built is
 * placed at the top level.
 */
package ru.caldenor.zxreader.ZXBookParser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;

import ru.caldenor.zxreader.ZXCommon.ZXCharArray;
import ru.caldenor.zxreader.ZXCommon.ZXString;
import ru.caldenor.zxreader.ZXCommon.ZXZipUtils;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookFileParser;
import ru.caldenor.zxreader.ZXNDK;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXUtils;

public class ZXFB2_2FileParser extends ZXTextBasedFileParserBase {
	
	/**
	 * Set by each _ParseE call so that _CoverE can pick the native cover in fast mode.
	 */
	private boolean iIsFast;

	
	public ZXFB2_2FileParser() {
		iBookJNIIndex = ZXNDK.Instance.NewBookFB22(
						ZXApp.Config().ShowAnnotationFromMetaInBookBody());
	}
	
	@Override
	protected void _ParseE(String aFilename, boolean aIsFast, ZXString aInOutCharset) throws Exception {
		iIsFast = aIsFast;		
		// A path containing "//" is read through the archive helper, and the data is kept in
		// iZipData.
		if (aFilename.indexOf("//") != -1)
			iZipData = ZXZipUtils.DataE(aFilename);
		_CommonParseE(aFilename, true, aIsFast, aInOutCharset);
		// Skipped if the common parse throws.
		ZXNDK.Instance.FinishParse(iBookJNIIndex);
	}
	
	@Override
	protected Object _CoverE() {
		
		if (iIsFast) {
			return ZXNDK.Instance.GetCoverpage(iBookJNIIndex);
		} else {
			return super._CoverE();
		}
		
	}

	@Override
	public Bitmap GetImageOriginalE(int aTarget) throws Throwable {
		
		Bitmap bitmap = null;

		// The call returns the first and last raw offsets of base64 image text, with -1 first, or
		// null, when there is no image.
		int[] imgData = ZXNDK.Instance.FB22GetImage(aTarget, iBookJNIIndex);
		
		if (imgData != null && imgData[0] != -1) {
			ZXIBookFileParser.ZXLSDFragment fragm = new ZXIBookFileParser.ZXLSDFragment();
			fragm.RFirstOffset = imgData[0];
			fragm.RLastOffset = imgData[1];
			// Inclusive range: offsets 10..19 give a length of 10.
			fragm.VLength = fragm.RLastOffset - fragm.RFirstOffset + 1;
			// image data is stored as base64 text inside the book
			ZXCharArray text = _GetTextE(fragm, (byte) 1);
			byte[] buf = ZXUtils.DecodeBase64(text.ToString());
			// Returns null when the decoded bytes are not a supported image.
			bitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length);
		}
		
		return bitmap;
	}
	
	@Override
	public ArrayList<ZXIBookFileParser.ZXParserContentsItem> ContentsE() throws Throwable
	{
		int[] jniContents = ZXNDK.Instance.Contents(iBookJNIIndex);
		// With no native contents, the base-class contents are used.
		if (jniContents == null || jniContents.length == 0)
			return super.ContentsE();
		
		int isection = -1;
		int cnt = this.iSections.Count();
		for (int i=0; i<cnt; i++) {
			// Only the first section of type 2 supplies contents names.
			if (iSections.GetE(i).Type == 2) {
				isection = i;
				break;
			}
		}
		
		// triples: first paragraph, last paragraph, parent item index
		cnt = jniContents.length;
		// Indexed by triple number so that parents can be looked up; cnt/6 is only an initial
		// capacity.
		ZXIBookFileParser.ZXParserContentsItem[] items = new ZXIBookFileParser.ZXParserContentsItem[cnt / 3];
		ArrayList<ZXIBookFileParser.ZXParserContentsItem> ret = new ArrayList<ZXIBookFileParser.ZXParserContentsItem>(cnt / 6);
		for (int i=0; i<cnt; i+=3) {
			ZXIBookFileParser.ZXParserContentsItem item = null;
			
			// Qualifying paragraphs are joined with ". " unless the name already ends with a
			// period, and building stops at 120 chars.
			for (int parIndex = jniContents[i]; parIndex <= jniContents[i + 1]; parIndex++) {
				ZXIBookFileParser.ZXLSDParagraph par = this.iParagraphs.GetE(parIndex);
				if (par.Section != isection) {
					continue;
				}
				
				if ((par.Properties & 2) == 0) {
					String nameP = _ParagraphTextE(parIndex, par, 120);
					nameP = nameP.trim();

					if (item == null) {
						item = new ZXIBookFileParser.ZXParserContentsItem();
						// Positions the item at its first contributing paragraph.
						item.VOffset = par.VOffset;
						item.Name = "";
					}
					
					if (item.Name.length() > 0 && !item.Name.endsWith(".") && !item.Name.endsWith(". ")) {
						item.Name += ". ";
					}
					item.Name += nameP;
					if (item.Name.length() >= 120) break;
				}
			}
			
			if (item == null) continue;
			
			int index = i / 3;
			items[index] = item;
			int parent = jniContents[i + 2];
			// A parent that is -1, was skipped, or has not yet been built makes the item
			// top-level; there is no walk further up the chain.
			if (parent == -1 || items[parent] == null) {
				ret.add(item);
			} else {
				if (items[parent].SubItems == null) items[parent].SubItems = new ArrayList<ZXIBookFileParser.ZXParserContentsItem>();
				items[parent].SubItems.add(item);
			}
			
		}
		return ret;
	}

	@Override
	protected void _MetaE(ZXString title,
			ArrayList<String> authors, 
			ArrayList<String> genres, 
			ArrayList<ZXIBookFileParser.ZXSequenceData> sequences, 
			ZXString comment) throws Exception {
		
		final int typeTitle = 0;
		final int typeSeq = 1;
		final int typeSeqNum = 2;
		final int typeGenre = 3;
		// Author type codes carry the author's index as an offset: 101 is the first name of author
		// 1, 503 the middle name of author 3, and 1000 the last name of author 0.
		final int typeAuthor_FirstName0 = 100;
		final int typeAuthor_MiddleName0 = 500;
		final int typeAuthor_LastName0 = 1000;
		
		// triples: type, first offset, last offset
		int[] meta = ZXNDK.Instance.Meta(iBookJNIIndex);
		
		// Tracks the author whose name parts are being collected. Parts of one author must arrive
		// one after another to be joined into one name.
		int prevAuthorNumber = -1;
		String fName = "";
		String mName = "";
		String lName = "";
		for(int i=0; i<meta.length; i+=3) {
			
			final int type = meta[i];
			// The fragment holds only raw offsets; the length is inclusive, and empty or reversed
			// ranges are skipped.
			ZXIBookFileParser.ZXLSDFragment fdata = new ZXIBookFileParser.ZXLSDFragment(meta[i+1], 0, 0, (short)0);
			fdata.RLastOffset = meta[i+2];
			fdata.VLength = fdata.RLastOffset - fdata.RFirstOffset + 1;
			
			if (fdata.VLength <= 0) {
				continue;
			}
			
			String val = _GetTextE(fdata, (byte) 1).ToString();
			val = val.trim();
			
			// Whitespace-only values are ignored for every type.
			if (val.length() == 0) {
				continue;
			}
			
			if (type == typeTitle) {
				// A later title overwrites an earlier one.
				title.Val = val;
			}
			else if (type == typeGenre) {
				// Genres are stored as raw text, without conversion and without removing
				// duplicates.
				genres.add(val);
			}
			else
			if (type == typeSeq) {
				sequences.add(new ZXIBookFileParser.ZXSequenceData(val, 0));
			}
			else
			if (type == typeSeqNum) {
				int sequenceNumber = 0;
				try
				{
					// Non-numbers and values outside the short range become 0, which is not
					// stored; the number goes to the last sequence read so far.
					sequenceNumber = Short.parseShort(val);
				}
				catch (Exception e)
				{
					sequenceNumber = 0;
				}
				if (sequenceNumber != 0 && sequences.size() != 0) {
					sequences.get(sequences.size()-1).Number = sequenceNumber;	
				}
			}
			else if (type >= typeAuthor_FirstName0 && type < typeAuthor_MiddleName0) {
				int index = type - typeAuthor_FirstName0;
				// A new index flushes the previous author and clears the other two parts. For
				// example, 100 "Ivan", 1000 "Petrov", 101 "Anna" emits "Petrov Ivan" when 101
				// arrives.
				if (index != prevAuthorNumber) {
					if (prevAuthorNumber != -1) {
						authors.add(_MakeFIO(lName, mName, fName));
					}
					mName = "";
					lName = "";
				}
				fName = val;
				prevAuthorNumber = index;
			}
			else if (type >= typeAuthor_MiddleName0 && type < typeAuthor_LastName0) {
				int index = type - typeAuthor_MiddleName0;
				if (index != prevAuthorNumber) {
					if (prevAuthorNumber != -1) {
						authors.add(_MakeFIO(lName, mName, fName));
					}
					fName = "";
					lName = "";
				}
				mName = val;
				prevAuthorNumber = index;
			}
			else {
				// Every type not matched by an earlier branch lands here and is treated as a last
				// name at index type minus 1000.
				int index = type - typeAuthor_LastName0;
				if (index != prevAuthorNumber) {
					if (prevAuthorNumber != -1) {
						authors.add(_MakeFIO(lName, mName, fName));
					}
					fName = "";
					mName = "";
				}
				lName = val;
				prevAuthorNumber = index;
			}
		}
		
		// The last author being collected has no following index change, so it is flushed here.
		if (prevAuthorNumber != -1) {
			authors.add(_MakeFIO(lName, mName, fName));
		}


		final int cnt = iSections.Count();
		for (int sectionIndex=0; sectionIndex<cnt; sectionIndex++) {
			
			ZXIBookFileParser.ZXLSDSection section = iSections.GetE(sectionIndex);
			// Only sections of type 1 contribute to the comment, and paragraphs are joined with
			// CRLF until MaxLength is reached.
			if (section.Type != 1) {
				continue;
			}
			
			for (int i = section.FirstParagraph; i <= section.LastParagraph; i++) {
				
				ZXIBookFileParser.ZXLSDParagraph par = iParagraphs.GetE(i);
				if (par.Section != sectionIndex) {
					continue;
				}
				
				_FillFromParagraphE(i, comment, "\r\n");
				if (comment.Length() >= comment.MaxLength)
					break;
			}
			
		}		
		
	}	

	/**
	 * Adds the delimiter once before the paragraph when the output already holds text, then
	 * appends the untrimmed text of the paragraph's own fragments back to back, cut at MaxLength.
	 * A paragraph with property bit 2 appends only the delimiter.
	 */
	void _FillFromParagraphE(int aParagraph, ZXString aOutString, String aDelimiter) throws Exception {
		
		if (aOutString.Val.length() != 0) {
			aOutString.Val += aDelimiter;
		}
		
		ZXIBookFileParser.ZXLSDParagraph par;		
		par = iParagraphs.GetE(aParagraph);
		
		if ((par.Properties & 2) == 0) {
			for (int i = par.FirstFragment; i <= par.LastFragment; i++) {
	
				if (aOutString.Val.length() >= aOutString.MaxLength) {
					break;
				}
				
				ZXIBookFileParser.ZXLSDFragment fragm = iFragments.GetE(i);
				if (fragm.Paragraph != aParagraph) {
					continue;
				}
				
				String str = GetTextE(fragm, (byte) 0).ToString();
				
				if (str.length() != 0) {
					aOutString.CheckLength();
					if (aOutString.Val.length() + str.length() > aOutString.MaxLength) {
						// The piece is cut to the room that is left; an empty remainder means the
						// output is full, so the method returns.
						str = str.substring(0, aOutString.MaxLength - aOutString.Val.length());
					}					
					if (str.length() == 0) {
						return;
					}
					aOutString.Val += str;
				}
				
			}				
		} else {
			aOutString.Val += aDelimiter;
			aOutString.CheckLength();
		}
	}

	/**
	 * Joins last, first and middle names with single spaces and skips empty parts, so ("Petrov",
	 * "", "Ivan") gives "Petrov Ivan".
	 */
	private String _MakeFIO(String lName, String mName, String fName) {
		String ret = lName;
		if (fName.length() != 0) {
			if (ret.length() != 0) {
				ret += " ";
			}
			ret += fName;
		}
		if (mName.length() != 0) {
			if (ret.length() != 0) {
				ret += " ";
			}
			ret += mName;
		}
		return ret;
	}
	

}
