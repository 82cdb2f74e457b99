/*
 * Parses FB2 books through a second native book type; the handle in iBookJNIIndex is passed to
 * each native call. Parsing, cover, image and contents lookup follow the same steps as the other
 * FB2 parser. _MetaE works differently: it reads typed offset triplets from the native Meta call
 * for title, sequences, genres and authors. Only the annotation is taken from the parsed section
 * and paragraph tables, through _FillFromParagraphE, and _MakeFIO builds each author's name from
 * the parts it collects.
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

public class ZXFB2_2FileParser extends ZXTextBasedFileParserBase {

	public ZXFB2_2FileParser() {
		// The native book is created with the configured flag for showing the annotation from
		// metadata in the book body.
		iBookJNIIndex = ZXNDK.Instance.NewBookFB22(ZXApp.Config().ShowAnnotationFromMetaInBookBody());
	}
	
	/**
	 * Recorded during parsing, and decides whether _CoverE asks the native side for the cover.
	 */
	private boolean iIsFast;

	@Override protected void _ParseE(String aFilename, boolean aIsFast, ZXString aInOutCharset) throws Exception {
		iIsFast = aIsFast;
		// A "//" in the path marks a file inside a zip archive, and its data is loaded into
		// iZipData first.
		if (aFilename.indexOf("//") != -1) {	//in Zip archive
			iZipData = ZXZipUtils.DataE(aFilename);
		}
		_CommonParseE(aFilename, true, aIsFast, aInOutCharset);
		// FinishParse is skipped if the shared parse throws.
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
		int[] data = ZXNDK.Instance.FB22GetImage(aTarget, iBookJNIIndex);
		// A null result, or a first offset of -1, leaves the result null.
		if (data != null && data[0] != -1) {
			ZXLSDFragment fragm = new ZXLSDFragment();
			fragm.RFirstOffset = data[0];
			fragm.RLastOffset = data[1];
			// The range is inclusive at both ends, hence the +1.
			fragm.VLength = fragm.RLastOffset - fragm.RFirstOffset + 1;
			ZXCharArray chars = _GetTextE(fragm, (byte)1);
			// The base64 text is decoded to bytes before bitmap decoding, which yields null for
			// bytes that are not an image.
			byte[] imgData = ZXUtils.DecodeBase64(chars.ToString());
			ret = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
		}
		return ret;
	}
	

	@Override public ArrayList<ZXParserContentsItem> ContentsE() throws Throwable {
		ArrayList<ZXParserContentsItem> ret;
		// triplets: first paragraph, last paragraph, parent item index
		int[] data = ZXNDK.Instance.Contents(iBookJNIIndex);
		if (data == null || data.length == 0) {
			ret = super.ContentsE();
		} else {
			// Names come only from the first section of type 2.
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
			// Items are stored by triplet index so that later triplets can attach to them as
			// children.
			ZXParserContentsItem[] items = new ZXParserContentsItem[cnt / 3];
			ret = new ArrayList<ZXParserContentsItem>(cnt / 6);
			for (int i = 0; i < cnt; i += 3) {
				ZXParserContentsItem item = null;
				for (int par = data[i]; par <= data[i + 1]; par++) {
					ZXLSDParagraph paragraph = (ZXLSDParagraph)iParagraphs.GetE(par);
					if (paragraph.Section == isection && (paragraph.Properties & 2) == 0) {
						String n = _ParagraphTextE(par, paragraph, 120);
						n = n.trim();
						if (item == null) {
							item = new ZXParserContentsItem();
							item.VOffset = paragraph.VOffset;
							item.Name = "";
						}
						// A ". " separator is added only when the name does not already end in a
						// period.
						if (item.Name.length() > 0 && !item.Name.endsWith(".") && !item.Name.endsWith(". ")) {
							item.Name += ". ";
						}
						item.Name += n;
						if (item.Name.length() >= 120) { break; }
					}
				}
				if (item != null) {
					int itemIndex = i / 3;
					items[itemIndex] = item;
					int parentIndex = data[i + 2];
					// A parent that is -1 or has no item yet sends the item to the top level.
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
	
	@Override protected void _MetaE(ZXString title, ArrayList<String> authors, ArrayList<String> genres, ArrayList<ZXSequenceData> sequences, ZXString commentary) throws Exception {
		// triplets: type, first offset, last offset
		int[] data = ZXNDK.Instance.Meta(iBookJNIIndex);
		// Author types carry the author index as an offset: 100+n is the first name, 500+n the
		// middle name and 1000+n the last name of author n.
		int typeTitle = 0;
		int typeSeq = 1;
		int typeSeqNum = 2;
		int typeGenre = 3;
		int typeAuthor_FirstName0 = 100;
		int typeAuthor_MiddleName0 = 500;
		int typeAuthor_LastName0 = 1000;
		int prevAuthorNumber = -1;
		String fName = "";
		String mName = "";
		String lName = "";
		int i;
		for (i = 0; i < data.length; i+=3) {
			int type = data[i];
			// Builds a throwaway fragment over the inclusive offset range so the base-class reader
			// can fetch the text.
			ZXLSDFragment fdata = new ZXLSDFragment(data[i + 1], (short)0, (short)0, (short)0);
			fdata.RLastOffset = data[i + 2];
			fdata.VLength = fdata.RLastOffset - fdata.RFirstOffset + 1;
			int len = fdata.VLength;
			// Empty ranges and values that are only whitespace are skipped.
			if (len <= 0) { continue; }
			ZXCharArray chars = _GetTextE(fdata, (byte)1);
			String val = chars.ToString().trim();
			if (val.length() == 0) { continue; }
			// A later title entry overwrites an earlier one.
			if (type == typeTitle) {
				title.Val = val;
			} else if (type == typeGenre) {
				// Genres are added as given, with no code conversion and no duplicate check.
				genres.add(val);
			} else if (type == typeSeq) {
				sequences.add(new ZXSequenceData(val, (short)0));
			} else if (type == typeSeqNum) {
				short sequenceNumber = 0;
				try {
					sequenceNumber = Short.parseShort(val);
				} catch (Exception ex) {
				}
				int seqCnt = sequences.size();
				// A nonzero number goes to the most recently added sequence, and numbers that
				// cannot be parsed stay 0 and are dropped.
				if (sequenceNumber != 0 && seqCnt != 0) {
					sequences.get(seqCnt - 1).Number = sequenceNumber;
				}
			} else if (type >= typeAuthor_FirstName0 && type < typeAuthor_MiddleName0) {
				int index = type - typeAuthor_FirstName0;
				// A change of author index first saves the names collected so far, so the parts of
				// one author must come one after another. For example, types 100, 1000, 101 give
				// author 0 from a first and last name, then author 1.
				if (index != prevAuthorNumber) {
					if (prevAuthorNumber != -1) { authors.add(_MakeFIO(lName, mName, fName)); }
					fName = "";
					mName = "";
					lName = "";
				}
				fName = val;
				prevAuthorNumber = index;
			} else if (type >= typeAuthor_MiddleName0 && type < typeAuthor_LastName0) {
				int index = type - typeAuthor_MiddleName0;
				if (index != prevAuthorNumber) {
					if (prevAuthorNumber != -1) { authors.add(_MakeFIO(lName, mName, fName)); }
					fName = "";
					mName = "";
					lName = "";
				}
				mName = val;
				prevAuthorNumber = index;
			} else {
				int index = type - typeAuthor_LastName0;
				if (index != prevAuthorNumber) {
					if (prevAuthorNumber != -1) { authors.add(_MakeFIO(lName, mName, fName)); }
					fName = "";
					mName = "";
					lName = "";
				}
				lName = val;
				prevAuthorNumber = index;
			}
		}
		// Saves the author still being collected after the loop ends.
		if (prevAuthorNumber != -1) {	authors.add(_MakeFIO(lName, mName, fName)); }
		
		int cnt = iSections.Count();
		for (int sectionIndex = 0; sectionIndex < cnt; sectionIndex++) {
			ZXLSDSection section = (ZXLSDSection)iSections.GetE(sectionIndex);
			// The annotation is collected from paragraphs of type-1 sections, joined with CRLF,
			// and each section stops once the annotation is full.
			if (section.Type == 1) {
				for (i = section.FirstParagraph; i <= section.LastParagraph; i++) {
					ZXLSDParagraph par = (ZXLSDParagraph)iParagraphs.GetE(i);	
					if (par.Section == sectionIndex) {
						_FillFromParagraphE(i, commentary, "\r\n");
						if (commentary.Length() >= commentary.MaxLength) { break; }
					}
				}
			}
		}
	}
	
	/**
	 * Appends one paragraph's fragment text untrimmed, with the fragments placed side by side. The
	 * delimiter goes in front whenever the output is already non-empty, even if this paragraph
	 * adds nothing.
	 */
	void _FillFromParagraphE(int aParagraph, ZXString aOutString, String aDelimiter) throws Exception {
		if (aOutString.Val.length() != 0) { aOutString.Val += aDelimiter; }
		ZXLSDParagraph par = (ZXLSDParagraph)iParagraphs.GetE(aParagraph);
		// A paragraph with bit 2 set adds a second delimiter, so "abc" with CRLF becomes "abc"
		// followed by two CRLFs.
		if ((par.Properties & 2) != 0) {
			aOutString.Val += aDelimiter;
			aOutString.CheckLength();
			return;
		}
		for (int i = par.FirstFragment; i <= par.LastFragment; i++) {
			if (aOutString.Val.length() >= aOutString.MaxLength) { break; }
			ZXLSDFragment fragm = (ZXLSDFragment)iFragments.GetE(i);
			if (fragm.Paragraph == aParagraph) {
				ZXCharArray chars = GetTextE(fragm, (byte)0);
				String str = chars.ToString();
				if (str.length() != 0) {
					aOutString.CheckLength();
					// Truncates to the room left under MaxLength, and stops once no room remains.
					if (aOutString.Val.length() + str.length() > aOutString.MaxLength) {
						str = str.substring(0, aOutString.MaxLength - aOutString.Val.length());
					}
					if (str.length() == 0) { return; }
					aOutString.Val += str;
				}
			}
		}
	}
	
	/**
	 * Joins last, first and middle names with single spaces and skips empty parts; a last name
	 * "A", an empty middle name and a first name "B" give "A B".
	 */
	private String _MakeFIO(String lName, String mName, String fName) {
		String ret = lName;
		if (fName.length() != 0) {
			if (ret.length() != 0) { ret += " "; }
			ret += fName;
		}
		if (mName.length() != 0) {
			if (ret.length() != 0) { ret += " "; }
			ret += mName;
		}
		return ret;
	}
	
}
