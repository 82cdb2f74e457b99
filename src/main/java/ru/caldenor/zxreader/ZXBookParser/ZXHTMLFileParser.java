/*
 * Reads HTML books through the native library: parsing loads archive data when needed, runs the
 * shared text parse and then calls FinishParse. Metadata comes from native triples of type, first
 * offset and last offset. Images are resolved by a filename taken from the book, relative to the
 * book's folder, and read either from disk or from the archive in iZipData.
 */
package ru.caldenor.zxreader.ZXBookParser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;

import ru.caldenor.zxreader.ZXCommon.ZXString;
import ru.caldenor.zxreader.ZXCommon.ZXZipUtils;
import ru.caldenor.zxreader.ZXFileUtils;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookFileParser;
import ru.caldenor.zxreader.ZXNDK;

public class ZXHTMLFileParser extends ZXTextBasedFileParserBase {

	public ZXHTMLFileParser() {
		iBookJNIIndex = ZXNDK.Instance.NewBookHTML();
	}

	@Override
	protected void _ParseE(String aFilename, boolean aIsFast,
			ZXString aInOutCharset) throws Exception {
		
		// A path containing "//" is read through the archive helper, and the data stays in
		// iZipData for image loading.
		if (aFilename.indexOf("//") != -1)
			iZipData = ZXZipUtils.DataE(aFilename);
		_CommonParseE(aFilename, true, aIsFast, aInOutCharset);

		ZXNDK.Instance.FinishParse(iBookJNIIndex);
	}	
	
	@Override
	protected void _MetaE(ZXString title, 
			ArrayList<String> authors, 
			ArrayList<String> genres, 
			ArrayList<ZXIBookFileParser.ZXSequenceData> sequences, 
			ZXString comment) throws Exception {
		
		// triples: type (0 title, 1 author, 2 comment), first offset, last offset
		int[] meta = ZXNDK.Instance.Meta(iBookJNIIndex);
		
		for(int i=0; i<meta.length; i+=3) {
			
			ZXIBookFileParser.ZXLSDFragment fdata = new ZXIBookFileParser.ZXLSDFragment(meta[i+1], 0, 0, (short)0);
			fdata.RLastOffset = meta[i+2];
			fdata.VLength = fdata.RLastOffset - fdata.RFirstOffset + 1;
		
			if (fdata.VLength > 0) {
				String val = _GetTextE(fdata, (byte) 1).ToString();
				if (val.trim().length() != 0) {
					// Values are tested after trimming but stored untrimmed; a later title or
					// comment replaces an earlier one, while every author is added.
					if (meta[i] == 0) title.Val = val;
					if (meta[i] == 1) authors.add(val);
					if (meta[i] == 2) comment.Val = val;
				}
			}
		}
	}

	@Override
	public Bitmap GetImageOriginalE(int aTarget) throws Throwable {
		
		Bitmap bitmap = null;
		
		// Target 0 gets no lookup and returns null.
		if (aTarget != 0) {
			
			String filename = ZXNDK.Instance.HTMLGetImageFilename(aTarget, iBookJNIIndex);
			if (filename.length() != 0) {
				
				// Percent-escapes are decoded, so "a%20b.png" becomes "a b.png"; this URLDecoder
				// overload also turns "+" into a space.
				filename = URLDecoder.decode(filename);
				String imgFullFilename = ZXFileUtils.FilePath(iFilenameOrig) + filename;
				
				InputStream stream = null;
				if (iZipData == null) {
					// Plain files are opened only when their canonical path lies inside the book's
					// folder; for example, "../x.png" returns null.
					if (!_IsInsideFolder(ZXFileUtils.FilePath(iFilenameOrig), imgFullFilename)) {
						return bitmap;
					}
					stream = new FileInputStream(imgFullFilename);	
				} else {
					stream = ZXZipUtils.OpenE(iZipData, imgFullFilename);
				}
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inDither = false;
				// decodeStream returns null when the stream holds no decodable image.
				bitmap = BitmapFactory.decodeStream(stream, null, options);
				
				if (stream != null) {
					try {
						// Errors while closing are ignored, so the decoded bitmap is still
						// returned.
						stream.close();
					} catch (Exception e) {}					
				}
				
			}
		}
		
		return bitmap;
	}
	
	/**
	 * Canonical paths resolve ".." and links. The trailing separator keeps "/books/a" from
	 * matching "/books/ab/x.png".
	 */
	private static boolean _IsInsideFolder(String aFolder, String aPath) throws IOException {
		String base = new File(aFolder).getCanonicalPath();
		String path = new File(aPath).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}

}
