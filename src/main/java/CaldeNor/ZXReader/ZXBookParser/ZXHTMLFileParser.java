/*
 * Parses HTML books through a native book object created in the constructor. After the shared
 * parse, FinishParse is called, and metadata comes as typed offset triplets from the native Meta
 * call. Images are looked up by native target and loaded from files next to the book, or from its
 * zip archive, by relative name.
 */
package CaldeNor.ZXReader.ZXBookParser;

import CaldeNor.ZXReader.ZXCommon.ZXCharArray;
import CaldeNor.ZXReader.ZXCommon.ZXString;
import CaldeNor.ZXReader.ZXCommon.ZXZipUtils;
import CaldeNor.ZXReader.ZXFileUtils;
import CaldeNor.ZXReader.ZXNDK;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;

public class ZXHTMLFileParser extends ZXTextBasedFileParserBase {

	public ZXHTMLFileParser() {
		iBookJNIIndex = ZXNDK.Instance.NewBookHTML();
	}
	
	@Override protected void _ParseE(String aFilename, boolean aIsFast, ZXString aInOutCharset) throws Exception {
		// A "//" in the path marks a file inside a zip archive, and its data is kept in iZipData
		// for the parse and for later image loading.
		if (aFilename.indexOf("//") != -1) {	//in Zip archive
			iZipData = ZXZipUtils.DataE(aFilename);
		}
		_CommonParseE(aFilename, true, aIsFast, aInOutCharset);
		ZXNDK.Instance.FinishParse(iBookJNIIndex);
	}
	
	@Override protected void _MetaE(ZXString aTitle, ArrayList<String> aAuthors, ArrayList<String> aGenres, ArrayList<ZXSequenceData> aSequences, ZXString aAnnotation) throws Exception {
		// triplets: type, first offset, last offset
		int[] data = ZXNDK.Instance.Meta(iBookJNIIndex);
		for (int i = 0; i < data.length; i+=3) {
			ZXLSDFragment fdata = new ZXLSDFragment(data[i + 1], (short)0, (short)0, (short)0);
			fdata.RLastOffset = data[i + 2];
			fdata.VLength = fdata.RLastOffset - fdata.RFirstOffset + 1;
			int len = fdata.VLength;
			if (len <= 0) { continue; }
			ZXCharArray chars = _GetTextE(fdata, (byte)1);
			String val = chars.ToString();
			// Values are stored untrimmed, but values that are only whitespace are skipped. Type 0
			// sets the title, type 1 adds an author and type 2 sets the annotation, with later
			// entries overwriting earlier ones.
			if (val.trim().length() == 0) { continue; }
			if (data[i] == 0) {
				aTitle.Val = val;
			}
			if (data[i] == 1) {
				aAuthors.add(val);
			}
			if (data[i] == 2) {
				aAnnotation.Val = val;
			}
		}
	}
	
	@Override public Bitmap GetImageOriginalE(int aTarget) throws Throwable {
		Bitmap ret = null;
		// Target 0 and an empty file name both give a null bitmap.
		if (aTarget != 0) {
			String name = ZXNDK.Instance.HTMLGetImageFilename(aTarget, iBookJNIIndex);
			if (name.length() != 0) {
				name = URLDecoder.decode(name);
				// The URL-decoded name is resolved against the directory of the book file.
				String file = ZXFileUtils.FilePath(iFilenameOrig) + name;
				InputStream strm;
				if (iZipData == null) {
					strm = new FileInputStream(file);
				} else {
					strm =  ZXZipUtils.OpenE(iZipData, file);
				}
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inDither = false;
				ret = BitmapFactory.decodeStream(strm, null, options);
				// The stream is closed after decoding, and errors from closing are ignored.
				if (strm != null) {
					try {
						strm.close();
					} catch (Exception ex) {
					}
				}
			}
		}
		return ret;
	}

}
