/*
 * Parses FB2 books through a native book object whose handle, iBookJNIIndex, is created in the
 * constructor and passed to every native call. _ParseE loads archive data when needed, runs the
 * shared base-class parse and then calls FinishParse. After that, the cover, image and contents
 * lookups get paragraph ranges or offsets from the native side and read the text through the base
 * class. _MetaE walks the parsed section, paragraph and fragment tables to fill title, genres,
 * sequences, authors and annotation, and _FillFromParagraphE is the text collector they all share.
 */
package CaldeNor.ZXReader.ZXBookParser;

import CaldeNor.ZXReader.ZXCommon.ZXCharArray;
import CaldeNor.ZXReader.ZXCommon.ZXString;
import CaldeNor.ZXReader.ZXCommon.ZXZipUtils;
import CaldeNor.ZXReader.ZXNDK;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXUtils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;

public class ZXFB2FileParser extends ZXTextBasedFileParserBase {

	public ZXFB2FileParser() {
		// The native book is created with the configured flag for showing the annotation from
		// metadata in the book body.
		iBookJNIIndex = ZXNDK.Instance.NewBookFB2(ZXApp.Config().ShowAnnotationFromMetaInBookBody());
	}
	
	/**
	 * Set by _ParseE and read by _CoverE, which asks the native side for the cover only when the
	 * parse was fast.
	 */
	private boolean iIsFast;

	@Override protected void _ParseE(String aFilename, boolean aIsFast, ZXString aInOutCharset) throws Exception {
		iIsFast = aIsFast;
		// A "//" in the path marks a file inside a zip archive, and its archive data is kept in
		// iZipData before parsing starts.
		if (aFilename.indexOf("//") != -1) {	//in Zip archive
			iZipData = ZXZipUtils.DataE(aFilename);
		}
		_CommonParseE(aFilename, true, aIsFast, aInOutCharset);
		// FinishParse runs only after _CommonParseE returns; if the shared parse throws, it is
		// skipped.
		ZXNDK.Instance.FinishParse(iBookJNIIndex);
	}
	
	@Override protected Object _CoverE() {
		if (iIsFast) {
			return ZXNDK.Instance.GetCoverpage(iBookJNIIndex);
		} else {
			return super._CoverE();
		}
	}
	
	@Override public Bitmap GetImageOriginalE(int aTarget) throws Throwable {
		Bitmap ret = null;
		int[] data = ZXNDK.Instance.FB2GetImage(aTarget, iBookJNIIndex);
		// The native call returns an inclusive offset pair, and a first value of -1 means there is
		// no image for this target.
		if (data != null && data[0] != -1) {
			ZXLSDFragment fragm = new ZXLSDFragment();
			fragm.RFirstOffset = data[0];
			fragm.RLastOffset = data[1];
			// The offsets are inclusive, so offsets 100 to 199 give a length of 100.
			fragm.VLength = fragm.RLastOffset - fragm.RFirstOffset + 1;
			ZXCharArray chars = _GetTextE(fragm, (byte)1);
			// The stored text is base64 and is decoded to bytes; BitmapFactory returns null if the
			// bytes are not a decodable image.
			byte[] imgData = ZXUtils.DecodeBase64(chars.ToString());
			ret = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
		}
		return ret;
	}
	
	/**
	 * Appends the trimmed text of the fragments owned by one paragraph to aOutString, puts
	 * aDelimiter between pieces, and never lets the text grow past MaxLength.
	 */
	void _FillFromParagraphE(int aParagraph, ZXString aOutString, String aDelimiter) throws Exception {
		ZXLSDParagraph par = (ZXLSDParagraph)iParagraphs.GetE(aParagraph);
		// A paragraph with bit 2 set in Properties adds only the delimiter and no text.
		if ((par.Properties & 2) != 0) {
			aOutString.Val += aDelimiter;
			aOutString.CheckLength();
			return;
		}
		for (int i = par.FirstFragment; i <= par.LastFragment; i++) {
			if (aOutString.Val.length() >= aOutString.MaxLength) { break; }
			ZXLSDFragment fragm = (ZXLSDFragment)iFragments.GetE(i);
			// The fragment range can include fragments of other paragraphs, and those are skipped.
			if (fragm.Paragraph == aParagraph) {
				ZXCharArray chars = GetTextE(fragm, (byte)0);
				String str = chars.ToString().trim();
				if (str.length() != 0) {
					// The delimiter goes only between pieces, so an empty output gets no leading
					// delimiter.
					if (aOutString.Val.length() != 0) {
						aOutString.Val += aDelimiter;
					}
					aOutString.CheckLength();
					// Cuts the piece to the room left; with MaxLength 10 and 7 characters already
					// stored, "abcde" becomes "abc".
					if (aOutString.Val.length() + str.length() > aOutString.MaxLength) {
						str = str.substring(0, aOutString.MaxLength - aOutString.Val.length());
					}
					// When there is no room left, nothing more can be added, so the method
					// returns.
					if (str.length() == 0) { return; }
					aOutString.Val += str;
				}
			}
		}
	}
	
	@Override protected void _MetaE(ZXString aTitle, ArrayList<String> aAuthors, ArrayList<String> aGenres, ArrayList<ZXSequenceData> aSequences, ZXString aAnnotation) throws Exception {
		// There are three slots, one per author, indexed by the offset of the paragraph type; a
		// later paragraph of the same type overwrites the slot.
		int[] indexFirstName = { -1, -1, -1 };
		int[] indexLastName = { -1, -1, -1 };
		int[] indexMiddleName = { -1, -1, -1 };

		int cnt = iSections.Count();
		for (int sectionIndex = 0; sectionIndex < cnt; sectionIndex++) {
			ZXLSDSection section = (ZXLSDSection)iSections.GetE(sectionIndex);
			// Metadata paragraphs are read only from sections of type 0, and a paragraph counts
			// only if its Section field points back to this section.
			if (section.Type == 0) {
				for (int i = section.FirstParagraph; i <= section.LastParagraph; i++) {
					ZXLSDParagraph par = (ZXLSDParagraph)iParagraphs.GetE(i);	
					if (par.Section == sectionIndex) {
						switch (par.Type) {
							case 70:
								// The title is reset for each type-70 paragraph, so the last one
								// wins.
								aTitle.Val = "";
								_FillFromParagraphE(i, aTitle, "");
								break;
							case 82:
								_ProcessGenreE(i, aGenres);
								break;
							case 80:
								ZXString str = new ZXString();
								_FillFromParagraphE(i, str, "");
								// The sequence is added with number 0, and a later type-81
								// paragraph may fill in the number.
								aSequences.add(new ZXSequenceData(str.Val, (short)0));
								break;
							case 81:
								short sequenceNumber = 0;
								ZXString snum = new ZXString(10);
								_FillFromParagraphE(i, snum, "");
								try {
									// Text that cannot be parsed, or that falls outside the short
									// range, leaves 0, and 0 is ignored. A valid number goes to
									// the most recently added sequence.
									sequenceNumber = Short.parseShort(snum.Val);
								} catch (Exception ex) {
								}
								int seqCnt = aSequences.size();
								if (sequenceNumber != 0 && seqCnt != 0) {
									aSequences.get(seqCnt - 1).Number = sequenceNumber;
								}
								break;
							default:
								// Types 71 to 73 are the first names of authors 0 to 2, so type 72
								// fills slot 1; the middle-name and last-name ranges below work
								// the same way.
								if (par.Type >= 71 && par.Type <= 73) {
									int cons = par.Type - 71;
									indexFirstName[cons] = i;
								}
								if (par.Type >= 74 && par.Type <= 76) {
									int cons = par.Type - 74;
									indexMiddleName[cons] = i;
								}
								if (par.Type >= 77 && par.Type <= 79) {
									int cons = par.Type - 77;
									indexLastName[cons] = i;
								}
						}
					}
				}
			}
		}
		// Each author's name is built as last, first, middle, joined by single spaces, and a slot
		// that yields no text adds no author.
		for (int i = 0; i < 3; i++) {
			ZXString name = new ZXString();
			if (indexLastName[i] != -1) { _FillFromParagraphE(indexLastName[i], name, " "); }
			if (indexFirstName[i] != -1) { _FillFromParagraphE(indexFirstName[i], name, " "); }
			if (indexMiddleName[i] != -1) { _FillFromParagraphE(indexMiddleName[i], name, " "); }
			if (name.Val.length() != 0) {
				aAuthors.add(name.Val);
			}
		}
		
		// annotation sections
		for (int sectionIndex = 0; sectionIndex < cnt; sectionIndex++) {
			ZXLSDSection section = (ZXLSDSection)iSections.GetE(sectionIndex);
			// Paragraphs of type-1 sections are joined with CRLF into the annotation. The break
			// stops only the current section once the annotation is full.
			if (section.Type == 1) {
				for (int i = section.FirstParagraph; i <= section.LastParagraph; i++) {
					ZXLSDParagraph par = (ZXLSDParagraph)iParagraphs.GetE(i);	
					if (par.Section == sectionIndex) {
						_FillFromParagraphE(i, aAnnotation, "\r\n");
						if (aAnnotation.Length() >= aAnnotation.MaxLength) { break; }
					}
				}
			}
		}
	}
	
	/**
	 * Reads up to 100 characters of genre text and converts it with _ConvertCodeGenreE. Empty
	 * codes and codes already in the list are dropped.
	 */
	private void _ProcessGenreE(int aParagraph, ArrayList<String> aGenres) throws Exception {
		ZXString name = new ZXString(100);
		_FillFromParagraphE(aParagraph, name, "");
		if (name.Val.length() != 0) {
			String code = _ConvertCodeGenreE(name.Val);
			if (code.length() != 0 && aGenres.indexOf(code) == -1) {
				aGenres.add(code);
			}
		}
	}

	@Override public ArrayList<ZXParserContentsItem> ContentsE() throws Throwable {
		ArrayList<ZXParserContentsItem> ret;
		// triplets: first paragraph, last paragraph, parent item index
		int[] data = ZXNDK.Instance.Contents(iBookJNIIndex);
		// With no native contents data, the base-class contents are used instead.
		if (data == null || data.length == 0) {
			ret = super.ContentsE();
		} else {
			// Only paragraphs of the first type-2 section give item names, and isection stays -1
			// if there is none.
			int isection = -1;
			int cnt = iSections.Count();
			for (int i = 0; i < cnt; i++) {
				ZXLSDSection section = (ZXLSDSection)iSections.GetE(i);
				if (section.Type == 2) {
					isection = i;
					break;
				}
			}
			cnt = data.length;
			// There is one slot per triplet, so a child can find its parent item by triplet index.
			ZXParserContentsItem[] items = new ZXParserContentsItem[cnt / 3];
			ret = new ArrayList<ZXParserContentsItem>(cnt / 6);
			for (int i = 0; i < cnt; i += 3) {
				ZXParserContentsItem item = null;
				for (int par = data[i]; par <= data[i + 1]; par++) {
					ZXLSDParagraph paragraph = (ZXLSDParagraph)iParagraphs.GetE(par);
					// Paragraphs with bit 2 set in Properties are left out of names.
					if (paragraph.Section == isection && (paragraph.Properties & 2) == 0) {
						String n = _ParagraphTextE(par, paragraph, 120);
						n = n.trim();
						if (item == null) {
							item = new ZXParserContentsItem();
							// The item points at the offset of the first paragraph that adds to
							// its name.
							item.VOffset = paragraph.VOffset;
							item.Name = "";
						}
						// Pieces are joined with ". " unless the name already ends in a period, so
						// "Part 1" and "Intro" give "Part 1. Intro".
						if (item.Name.length() > 0 && !item.Name.endsWith(".") && !item.Name.endsWith(". ")) {
							item.Name += ". ";
						}
						item.Name += n;
						// Stops adding pieces at 120 characters, though the last piece added can
						// push the name past that.
						if (item.Name.length() >= 120) { break; }
					}
				}
				if (item != null) {
					int itemIndex = i / 3;
					items[itemIndex] = item;
					int parentIndex = data[i + 2];
					// A parent index of -1, or a parent that produced no item (including one not
					// reached yet), puts the item at the top level.
					if (parentIndex == -1 || items[parentIndex] == null) {
						ret.add(item);
					} else {
						if (items[parentIndex].SubItems == null) {
							items[parentIndex].SubItems = new ArrayList<ZXParserContentsItem>();
						}
						items[parentIndex].SubItems.add(item);
					}
				}
			}
		}
		return ret;
	}
}
