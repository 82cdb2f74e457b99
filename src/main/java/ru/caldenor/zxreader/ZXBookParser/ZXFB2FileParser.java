/*
 * Reads FB2 books through the native library and turns the resulting sections, paragraphs and
 * fragments into metadata, a contents tree and images. The constructor creates a native book
 * handle. _ParseE loads archive data when needed, runs the shared text parse and then calls
 * FinishParse; the other methods read the iSections, iParagraphs and iFragments state that the
 * parse fills. Metadata comes from walking paragraphs by their numeric type, so it depends on that
 * parsed state rather than on a separate native query. Contents start from native paragraph-range
 * triples, and images are base64 text decoded from the book.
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

public class ZXFB2FileParser extends ZXTextBasedFileParserBase {
	
	/**
	 * Set by each _ParseE call so that _CoverE can later choose between the native cover and the
	 * base-class cover.
	 */
	private boolean iIsFast;

	
	public ZXFB2FileParser() {
		// The annotation setting is read once, when the native book is created.
		iBookJNIIndex = ZXNDK.Instance.NewBookFB2(
						ZXApp.Config().ShowAnnotationFromMetaInBookBody());
	}
	
	@Override
	protected void _ParseE(String aFilename, boolean aIsFast, ZXString aInOutCharset) throws Exception {
		iIsFast = aIsFast;		
		// A path containing "//" is opened through the archive helper, and its data is kept in
		// iZipData for later reads.
		if (aFilename.indexOf("//") != -1)
			iZipData = ZXZipUtils.DataE(aFilename);
		_CommonParseE(aFilename, true, aIsFast, aInOutCharset);
		// Runs only if the common parse returns normally; an exception skips it.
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

		// The native call returns the first and last raw offsets of the image text; null, or -1 in
		// the first slot, means there is no image and the method returns null.
		int[] imgData = ZXNDK.Instance.FB2GetImage(aTarget, iBookJNIIndex);
		
		if (imgData != null && imgData[0] != -1) {
			ZXIBookFileParser.ZXLSDFragment fragm = new ZXIBookFileParser.ZXLSDFragment();
			fragm.RFirstOffset = imgData[0];
			fragm.RLastOffset = imgData[1];
			// The offsets are inclusive, so 100..199 gives a length of 100.
			fragm.VLength = fragm.RLastOffset - fragm.RFirstOffset + 1;
			// image data is stored as base64 text inside the book
			ZXCharArray text = _GetTextE(fragm, (byte) 1);
			byte[] buf = ZXUtils.DecodeBase64(text.ToString());
			// decodeByteArray returns null when the bytes are not a supported image.
			bitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length);
		}
		
		return bitmap;
	}
	
	@Override
	protected void _MetaE(ZXString title,
			ArrayList<String> authors, 
			ArrayList<String> genres, 
			ArrayList<ZXIBookFileParser.ZXSequenceData> sequences, 
			ZXString comment) throws Exception {
		
		// There are three slots per name part, so at most three authors are built. -1 marks a slot
		// with no paragraph, and a later paragraph of the same type overwrites an earlier one.
		int[] indexFirstName = new int[]{-1,-1,-1};
		int[] indexLastName = new int[]{-1,-1,-1};
		int[] indexMiddleName = new int[]{-1,-1,-1};
		
		final int cnt = iSections.Count();
		for (int sectionIndex=0; sectionIndex<cnt; sectionIndex++) {
			
			ZXIBookFileParser.ZXLSDSection section = iSections.GetE(sectionIndex);
			
			if (section.Type == 0) 
			for (int i = section.FirstParagraph; i <= section.LastParagraph; i++) {
				
				ZXIBookFileParser.ZXLSDParagraph par = iParagraphs.GetE(i);
				// A section's paragraph range can include paragraphs owned by another section, so
				// those are skipped.
				if (par.Section != sectionIndex) {
					continue;
				}
				
				// 70: title, 82: genre, 80: sequence, 81: sequence number,
				// 71-73: first names, 74-76: middle names, 77-79: last names
				final byte parType = par.Type;
				if (parType == 70) {
					// Cleared first so that a later title paragraph replaces the previous title
					// instead of being appended to it.
					title.Val = "";
					_FillFromParagraphE(i, title, "");
				}
				
				if (parType == 82) {
					_ProcessGenreE(i, genres);
				}
				if (parType == 80) {
					ZXString str = new ZXString();
					_FillFromParagraphE(i, str, "");
					sequences.add(new ZXIBookFileParser.ZXSequenceData(str.Val, 0));
				}
				if (parType == 81) {
					int sequenceNumber = 0;
					ZXString number = new ZXString(10);
					_FillFromParagraphE(i, number, "");
					try
					{
						// Text that is not a number, or is outside the short range (above 32767),
						// becomes 0, and 0 is never stored. The number attaches to the most
						// recently added sequence, so a number that comes before any sequence is
						// dropped.
						sequenceNumber = Short.parseShort(number.Val);
					}
					catch (Exception e)
					{
						sequenceNumber = 0;
					}
					int seqCnt = sequences.size();
					if (sequenceNumber != 0 && seqCnt != 0) {
						sequences.get(seqCnt-1).Number = sequenceNumber;	
					}
				}
				
				if (parType >= 71 && parType <= 73) {
					// For example, type 72 fills slot 1, the second author's first name.
					indexFirstName[parType-71] = i;
				}
				
				if (parType >= 74 && parType <= 76) {
					indexMiddleName[parType-74] = i;
				}

				if (parType >= 77 && parType <= 79) {
					indexLastName[parType-77] = i;
				}				

			}
			
			if (section.Type == 1)
			for (int i = section.FirstParagraph; i <= section.LastParagraph; i++) {
				
				ZXIBookFileParser.ZXLSDParagraph par = iParagraphs.GetE(i);
				if (par.Section != sectionIndex) {
					continue;
				}
				
				// Annotation paragraphs are joined with CRLF, and reading stops once the comment
				// reaches its MaxLength.
				_FillFromParagraphE(i, comment, "\r\n");
				if (comment.Length() >= comment.MaxLength)
					break;
			}
			
		}
		
		// Each author is written as last, first, middle, joined by spaces. Slots that produce no
		// text add no author.
		for (int i=0; i<3; i++) {
		
			ZXString str = new ZXString();
			if (indexLastName[i] != -1) {
				_FillFromParagraphE(indexLastName[i], str, " ");
			}
			if (indexFirstName[i] != -1) {
				_FillFromParagraphE(indexFirstName[i], str, " ");
			}
			if (indexMiddleName[i] != -1) {
				_FillFromParagraphE(indexMiddleName[i], str, " ");
			}
			
			if (str.Val.length() != 0) {
				authors.add(str.Val);
			}

		}
		
	}
	
	@Override
	public ArrayList<ZXIBookFileParser.ZXParserContentsItem> ContentsE() throws Throwable
	{
		int[] jniContents = ZXNDK.Instance.Contents(iBookJNIIndex);
		// When the native side has no contents, the base-class contents are used instead.
		if (jniContents == null || jniContents.length == 0)
			return super.ContentsE();
		
		// Only paragraphs from the first section of type 2 can name contents items; isection stays
		// -1 if there is no such section.
		int isection = -1;
		int cnt = this.iSections.Count();
		for (int i=0; i<cnt; i++) {
			if (iSections.GetE(i).Type == 2) {
				isection = i;
				break;
			}
		}
		
		// triples: first paragraph, last paragraph, parent item index
		cnt = jniContents.length;
		// Items are indexed by triple number so that a later triple can find its parent. cnt/6 is
		// only an initial capacity.
		ZXIBookFileParser.ZXParserContentsItem[] items = new ZXIBookFileParser.ZXParserContentsItem[cnt / 3];
		ArrayList<ZXIBookFileParser.ZXParserContentsItem> ret = new ArrayList<ZXIBookFileParser.ZXParserContentsItem>(cnt / 6);
		for (int i=0; i<cnt; i+=3) {
			ZXIBookFileParser.ZXParserContentsItem item = null;
			
			// The item name joins the trimmed text of qualifying paragraphs with ". " unless the
			// name already ends with a period. For example, "Chapter 1" and "Intro" give "Chapter
			// 1. Intro". Building stops once the name reaches 120 chars.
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
						// The item points at the first paragraph that contributed text.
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
			
			// A range with no usable paragraph produces no item, and its children then attach to a
			// nearer ancestor.
			if (item == null) continue;
			
			int index = i / 3;
			items[index] = item;
			int parent = jniContents[i + 2];
			while (parent != -1 && items[parent] == null) parent = jniContents[parent * 3 + 2];
			if (parent == -1) {
				ret.add(item);
			} else {
				if (items[parent].SubItems == null) items[parent].SubItems = new ArrayList<ZXIBookFileParser.ZXParserContentsItem>();
				items[parent].SubItems.add(item);
			}
			
		}
		return ret;
	}
	
	private void _ProcessGenreE(int aParagraph, ArrayList<String> genres) throws Exception {
		ZXString name = new ZXString(100);
		_FillFromParagraphE(aParagraph, name, "");
		if (name.Val.length() != 0) {
			// The genre code goes through the inherited converter; empty results and genres
			// already in the list are not added.
			String genre = _ConvertCodeGenreE(name.Val);
			if (genre.length() != 0 && genres.indexOf(genre) == -1) {
				genres.add(genre);
			}
		}
	}

	/**
	 * Appends the trimmed text of every fragment that belongs to the paragraph, putting the
	 * delimiter before each non-empty piece when the output already holds text; with "" the pieces
	 * run together. A paragraph with property bit 2 adds only the delimiter. Output is capped at
	 * aOutString.MaxLength.
	 */
	void _FillFromParagraphE(int aParagraph, ZXString aOutString, String aDelimiter) throws Exception {
		
		ZXIBookFileParser.ZXLSDParagraph par;		
		par = iParagraphs.GetE(aParagraph);
		
		if ((par.Properties & 2) == 0) {
			for (int i = par.FirstFragment; i <= par.LastFragment; i++) {
	
				if (aOutString.Val.length() >= aOutString.MaxLength) {
					break;
				}
				
				ZXIBookFileParser.ZXLSDFragment fragm = iFragments.GetE(i);
				// Fragment ranges can include fragments from other paragraphs, so those are
				// ignored.
				if (fragm.Paragraph != aParagraph) {
					continue;
				}
				
				String str = GetTextE(fragm, (byte) 0).ToString().trim();
				
				if (str.length() != 0) {
					if (aOutString.Val.length() != 0) {
						aOutString.Val += aDelimiter;
					} 
					aOutString.CheckLength();
					if (aOutString.Val.length() + str.length() > aOutString.MaxLength) {
						// The piece is cut to the space that is left. For example, with MaxLength
						// 100, 95 chars already stored and a 10-char piece, 5 chars are kept.
						str = str.substring(0, aOutString.MaxLength - aOutString.Val.length());
					}					
					if (str.length() == 0) {
						// An empty remainder means the output is full, so reading stops.
						return;
					}
					aOutString.Val += str;
				}
				
			}			
		} 
		else 
		{
			aOutString.Val += aDelimiter;
			aOutString.CheckLength();
		}
	}
	

}
