/*
 * Parses a DOCX book by feeding its XML parts to a native parser created in the constructor, then
 * reads metadata, images and an outline-based table of contents back from it. _ParseE first makes
 * sure a plain file path exists, copying an archive entry into the cache when needed, and opens
 * the zip data. It then parses the parts in a fixed order and ends with FinishParse. _MetaE,
 * GetImageOriginalE and ContentsE query the native results through the same book index.
 */
package CaldeNor.ZXReader.ZXBookParser;

import CaldeNor.ZXReader.ZXCommon.ZXInt;
import CaldeNor.ZXReader.ZXCommon.ZXString;
import CaldeNor.ZXReader.ZXCommon.ZXZipUtils;
import CaldeNor.ZXReader.ZXFileUtils;
import CaldeNor.ZXReader.ZXInterfaces.ZXIBookFileParser;
import CaldeNor.ZXReader.ZXNDK;
import CaldeNor.ZXReader.ZXReader2.ZXApp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class ZXDOCXFileParser extends ZXTextBasedFileParserBase {
  public ZXDOCXFileParser() {
    // The returned index identifies this book in every later ZXNDK call made by this parser.
    iBookJNIIndex = ZXNDK.Instance.NewBookDOCX(ZXApp.Config().ShowAnnotationFromMetaInBookBody());
  }

  protected void _ParseE(String aFilename, boolean aIsFast, ZXString aInOutCharset) throws Exception {
    _UnzipE();

    iZipData = ZXZipUtils.DataE(iFilename);

    // An empty charset defaults to UTF-8. _ParseXMLE passes each part a copy, so nothing a part's
    // parse does to the charset reaches the caller's object.
    if (aInOutCharset.Val.length() == 0)
      aInOutCharset.Val = "UTF-8";
    // A part is parsed only if present under the "//" archive path. Relationships and styles are
    // parsed with aPermanent false, while core properties, the document and footnotes are parsed
    // with aPermanent true.
    if (ZXFileUtils.IsFileExists(iFilename + "//word/_rels/document.xml.rels"))
      _ParseXMLE("word/_rels/document.xml.rels", false, false, aInOutCharset);
    if (ZXFileUtils.IsFileExists(iFilename + "//docProps/core.xml"))
      _ParseXMLE("docProps/core.xml", true, false, aInOutCharset);
    if (!aIsFast) {
      if (ZXFileUtils.IsFileExists(iFilename + "//word/styles.xml"))
        _ParseXMLE("word/styles.xml", false, false, aInOutCharset);
    }
    if (ZXFileUtils.IsFileExists(iFilename + "//word/document.xml"))
      _ParseXMLE("word/document.xml", true, aIsFast, aInOutCharset);
    if (!aIsFast) {
      if (ZXFileUtils.IsFileExists(iFilename + "//word/footnotes.xml"))
        _ParseXMLE("word/footnotes.xml", true, false, aInOutCharset);
    }

    ZXNDK.Instance.FinishParse(iBookJNIIndex);
  }

  protected void _MetaE(ZXString title, ArrayList<String> authors, ArrayList<String> genres,
    ArrayList<ZXIBookFileParser.ZXSequenceData> sequences, ZXString comment) throws Exception
  {
    // Meta returns flat triples of kind, first raw offset and last raw offset. For example {1, 40,
    // 52} becomes a 13-character fragment that is added as an author. Kinds other than 0, 1 and 2
    // are ignored, and blank values are skipped.
    final int CPropertiesListCommon = 3;

    int[] meta = ZXNDK.Instance.Meta(iBookJNIIndex);
    for (int i=0; i<meta.length; i+=CPropertiesListCommon) { // properties list
      ZXIBookFileParser.ZXLSDFragment fdata = new ZXIBookFileParser.ZXLSDFragment(meta[i+1], 0, 0, (short)0);
      fdata.RLastOffset = meta[i+2];
      fdata.VLength = fdata.RLastOffset - fdata.RFirstOffset + 1;
      // A last offset below the first gives a length of zero or less, and the entry is skipped
      // without reading text.
      if (fdata.VLength > 0) {
        String val = _GetTextE(fdata, (byte)1).ToString();
        if (val.trim().length() == 0)
          continue;
        if (meta[i] == 0) // title
          title.Val = val;
        if (meta[i] == 1) // authors
          authors.add(val);
        if (meta[i] == 2) // comment
          comment.Val = val;
      }
    }
  }

  public Bitmap GetImageOriginalE(int aTarget) throws Throwable {
    Bitmap result = null;
    // An empty native name means the target has no image, and null is returned. Otherwise "media/"
    // and then "word/" are prefixed when missing, so "image1.png" is read from
    // "word/media/image1.png".
    char[] imageName = ZXNDK.Instance.GetDOCXImageName(aTarget, iBookJNIIndex);
    String filename = new String(imageName);
    if (filename.length() == 0)
      return result;
    if (!filename.startsWith("media/"))
      filename = "media/" + filename;
    if (!filename.startsWith("word/"))
      filename = "word/" + filename;
    InputStream file = ZXZipUtils.OpenE(iZipData, iFilename + "//" + filename);
    // using direct stream
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Dithering is off, and decodeStream returns null when the data cannot be decoded. The stream
    // is then closed and any close error is ignored.
    options.inDither = false;
    result = BitmapFactory.decodeStream(file, null, options);
    if (file != null)
      try {
        file.close();
      } catch (Exception e) {}
    return result;
  }

  private void _ParseXMLE(String aXMLInDOCX, boolean aPermanent, boolean aIsFast, ZXString aInOutCharset) throws Exception {
    ZXString charset = new ZXString(aInOutCharset.Val);
    _CommonParseE(iFilename + "//" + aXMLInDOCX, aPermanent, aIsFast, charset);
  }

  /**
   * Runs only while iFilename is still null. A source path containing "//" names an entry inside
   * an archive. That entry is copied to "unzip.docx" in the cache, which is reused when an
   * existing file has the entry's exact size. Any other path is used directly.
   */
  private void _UnzipE() throws Exception {
    if (iFilename == null) {
      if (iFilenameOrig.contains("//")) {
        // unzip to tmp
        ZXInt length = new ZXInt(-1);
        InputStream stream = ZXZipUtils.OpenE(null, iFilenameOrig, length);
        try {
          iFilename = iCache + "unzip.docx";
          if (!ZXFileUtils.IsFileExists(iFilename) || ZXFileUtils.FileSizeE(iFilename) != length.Val) {
            // On a size mismatch or a missing file, the cache directory is cleared before the
            // entry is copied in 50000-byte chunks until read returns -1.
            ZXFileUtils.ClearDirE(iCache, true);
            OutputStream stream1 = new FileOutputStream(iFilename, false);
            try {
              int count;
              byte[] buf = new byte[50000];
              for(;;) {
                count = stream.read(buf, 0, 50000);
                if (count == -1)
                  break;
                stream1.write(buf, 0, count);
              }
              stream1.flush();
            } finally {
              stream1.close();
            }
          }
        } finally {
          if (stream != null)
            stream.close();
        }
      } else
        iFilename = iFilenameOrig;
    }
  }

  /**
   * Falls back to the base-class contents when native code reports no outline paragraphs.
   * Otherwise it keeps paragraphs in the first section of type 2 whose Properties bit 2 is clear.
   * Each item takes the paragraph's VOffset and its trimmed text, fetched with 120 as the length
   * argument.
   */
  public ArrayList<ZXIBookFileParser.ZXParserContentsItem> ContentsE() throws Throwable {
    int[] jniOutlineParagraphs = ZXNDK.Instance.Contents(iBookJNIIndex);
    if ((jniOutlineParagraphs == null) || (jniOutlineParagraphs.length == 0))
      return super.ContentsE();
    // section of type 2 holds the outline paragraphs
    int isection = -1;
    // If no section has type 2, isection stays -1 and only paragraphs whose Section is -1 pass the
    // filter.
    for (int i=0,cnt=iSections.Count(); i<cnt; i++)
      if (iSections.GetE(i).Type == 2) {
        isection = i;
        break;
      }
    ArrayList<ZXIBookFileParser.ZXParserContentsItem> ret = new ArrayList<ZXIBookFileParser.ZXParserContentsItem>(10);
    for (int parIndex : jniOutlineParagraphs) {
      final ZXIBookFileParser.ZXLSDParagraph par = iParagraphs.GetE(parIndex);
      if ((par.Section != isection) || ((par.Properties & 2) != 0))
        continue;
      String name = _ParagraphTextE(parIndex, par, 120);
      name = name.trim();
      ZXIBookFileParser.ZXParserContentsItem item = new ZXIBookFileParser.ZXParserContentsItem();
      item.VOffset = par.VOffset;
      item.Name = "";
      ret.add(item);
      if (item.Name.length() < 120) {
        if ((item.Name.length() > 0) && !item.Name.endsWith(". ") && !item.Name.endsWith("."))
          item.Name += ". ";
        item.Name += name;
      }
    }
    return ret;
  }

  protected String iFilename;
}
