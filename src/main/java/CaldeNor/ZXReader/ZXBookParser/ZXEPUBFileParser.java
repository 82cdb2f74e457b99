/*
 * Parses an EPUB through a native parser. After preparing a plain file path and zip data, it
 * parses META-INF/container.xml, from which native code reports the OPF path. The OPF's folder
 * becomes the base for every later relative name. It then parses the OPF, the NCX when not in fast
 * mode, and the content files in the order EPUBBeginParse yields them. _MetaE, GetImageOriginalE
 * and the NCX-based ContentsE read the native state that this parse produces.
 */
package CaldeNor.ZXReader.ZXBookParser;

import CaldeNor.ZXReader.ZXCommon.ZXCharArray;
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

public class ZXEPUBFileParser extends ZXTextBasedFileParserBase {
  public ZXEPUBFileParser() {
    iBookJNIIndex = ZXNDK.Instance.NewBookEPUB(ZXApp.Config().ShowAnnotationFromMetaInBookBody());
  }

  protected void _ParseE(String aFilename, boolean aIsFast, ZXString aInOutCharset) throws Exception {
    _UnzipE();

    iZipData = ZXZipUtils.DataE(iFilename);

    _ParseEPUBFileE("META-INF/container.xml", false, false, aInOutCharset);
    String opf = ZXNDK.Instance.EPUBOPF(iBookJNIIndex);
    // The NCX, content and image names are appended directly to this folder, so it serves as their
    // common base path.
    iFilesFolder = ZXFileUtils.FilePath(opf);
    _ParseEPUBFileE(opf, true, false, aInOutCharset);
    if (!aIsFast) {
      String ncx = ZXNDK.Instance.EPUBNCX(iBookJNIIndex);
      if (ncx.length() != 0)
        _ParseEPUBFileE(iFilesFolder + ncx, true, false, aInOutCharset);
    }

    // In fast mode, content files are parsed only when no cover page id was found; a full parse
    // always reads them.
    if (!aIsFast || (ZXNDK.Instance.CoverpageID(iBookJNIIndex) == 0)) {
      int cnt = ZXNDK.Instance.EPUBFilesCount(iBookJNIIndex);
      for (int i=0; i<cnt; i++) {
        String filename = ZXNDK.Instance.EPUBBeginParse(i, iBookJNIIndex);
        // A false result from _CommonParseE stops the loop, and the remaining files stay unparsed.
        if (!_ParseEPUBFileE(iFilesFolder + filename, true, aIsFast, aInOutCharset))
          break;
      }
    }

    ZXNDK.Instance.FinishParse(iBookJNIIndex);
  }

  protected void _MetaE(ZXString title, ArrayList<String> authors, ArrayList<String> genres,
    ArrayList<ZXIBookFileParser.ZXSequenceData> sequences, ZXString comment) throws Exception
  {
    // Meta returns triples of kind, first raw offset and last raw offset. Kinds 0 to 5 map to
    // title, author, comment, genre, series name and series number. Genres pass through
    // _ConvertCodeGenreE, and blank values are skipped.
    final int CPropertiesListCommon = 3;

    int[] meta = ZXNDK.Instance.Meta(iBookJNIIndex);
    for (int i=0; i<meta.length; i+=CPropertiesListCommon) { // properties list
      String str = _GetTextE(meta[i + 1], meta[i + 2]).ToString();
      if (str.trim().length() == 0)
        continue;
      if (meta[i] == 0) // title
        title.Val = str;
      if (meta[i] == 1) // authors
        authors.add(str);
      if (meta[i] == 2) // comment
        comment.Val = str;
      if (meta[i] == 3) // genre
        genres.add(_ConvertCodeGenreE(str));
      if (meta[i] == 4) // series
        _CreateOrUpdateSequence(sequences, str, true);
      if (meta[i] == 5) // series number
        _CreateOrUpdateSequence(sequences, str, false);
    }
  }

  /**
   * All series data goes into the first list element, which is created as ("", -1) when the list
   * is empty. A name or number seen later overwrites the earlier one.
   */
  protected void _CreateOrUpdateSequence(ArrayList<ZXIBookFileParser.ZXSequenceData> aSequences, String aVal, boolean aIsName) {
    if (aSequences.isEmpty())
      aSequences.add(new ZXIBookFileParser.ZXSequenceData("", -1));
    ZXIBookFileParser.ZXSequenceData seq = aSequences.get(0);
    if (aIsName)
      seq.Name = aVal;
    else {
      int index = -1;
      try {
        // Integer.decode turns "3" into 3 and "0x10" into 16. Text such as "3.0" throws, and the
        // number becomes -1.
        Integer i = Integer.decode(aVal);
        if (i != null)
          index = i;
      } catch (Exception e) {}
      seq.Number = index;
    }
  }

  /**
   * Offsets are inclusive, so 100 to 109 gives a fragment of length 10.
   */
  protected ZXCharArray _GetTextE(int aRFirst, int aRLast) throws Exception {
    ZXIBookFileParser.ZXLSDFragment fdata = new ZXIBookFileParser.ZXLSDFragment(aRFirst, 0, 0, (short)0);
    fdata.RLastOffset = aRLast;
    fdata.VLength = fdata.RLastOffset - fdata.RFirstOffset + 1;
    return _GetTextE(fdata, (byte)1);
  }

  public Bitmap GetImageOriginalE(int aTarget) throws Throwable {
    Bitmap result = null;
    // A target of 0, or an empty native filename, yields null. Otherwise the image path is the
    // archive path, then "//", then the OPF folder, then the filename.
    if (aTarget == 0)
      return result;
    String filename = ZXNDK.Instance.EPUBGetImageFilename(aTarget, iBookJNIIndex);
    if (filename.length() == 0)
      return result;
    InputStream file = ZXZipUtils.OpenE(iZipData, iFilename + "//" + iFilesFolder + filename);
    // using direct stream
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inDither = false;
    result = BitmapFactory.decodeStream(file, null, options);
    if (file != null)
      try {
        file.close();
      } catch (Exception e) {}
    return result;
  }
  
  private boolean _ParseEPUBFileE(String aFileInDOCX, boolean aPermanent, boolean aIsFast, ZXString aInOutCharset) throws Exception {
    ZXString charset = new ZXString(aInOutCharset.Val);
    return _CommonParseE(iFilename + "//" + aFileInDOCX, aPermanent, aIsFast, charset);
  }

  /**
   * Works like the DOCX copy, using "unzip.epub" in the cache and reusing it when the sizes match.
   */
  private void _UnzipE() throws Exception {
    if (iFilename == null) {
      if (iFilenameOrig.contains("//")) {
        // unzip to tmp
        ZXInt length = new ZXInt(-1);
        InputStream stream = ZXZipUtils.OpenE(null, iFilenameOrig, length);
        try {
          iFilename = iCache + "unzip.epub";
          if (!ZXFileUtils.IsFileExists(iFilename) || ZXFileUtils.FileSizeE(iFilename) != length.Val) {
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
   * Falls back to the base-class contents when native code reports none. Each entry consists of
   * four integers.
   */
  public ArrayList<ZXIBookFileParser.ZXParserContentsItem> ContentsE() throws Throwable {
    int[] jniContents = ZXNDK.Instance.Contents(iBookJNIIndex);
    if ((jniContents == null) || (jniContents.length == 0))
      return super.ContentsE();
    // each entry: first offset, last offset, offset, parent index
    int cnt = jniContents.length;
    ZXIBookFileParser.ZXParserContentsItem[] items = new ZXIBookFileParser.ZXParserContentsItem[cnt / 4];
    ArrayList<ZXIBookFileParser.ZXParserContentsItem> ret = new ArrayList<ZXIBookFileParser.ZXParserContentsItem>(cnt / 6);
    ZXIBookFileParser.ZXLSDFragment fragm = new ZXIBookFileParser.ZXLSDFragment();
    for (int i=0; i<cnt; i+=4) {
      ZXIBookFileParser.ZXParserContentsItem item = new ZXIBookFileParser.ZXParserContentsItem();
      fragm.RFirstOffset = jniContents[i];
      fragm.RLastOffset = jniContents[i + 1];
      fragm.VLength = fragm.RLastOffset - fragm.RFirstOffset + 1;
      item.Name = GetTextE(fragm, (byte)1).ToString();
      item.VOffset = jniContents[i + 2];
      items[i / 4] = item;
      // The parent index counts entries rather than array positions, so a parent must appear
      // before its children. For example {10,19,500,-1, 20,29,800,0} gives one top-level item with
      // one child at VOffset 800.
      int parent = jniContents[i + 3];
      if (parent == -1)
        ret.add(item);
      else {
        if (items[parent].SubItems == null)
          items[parent].SubItems = new ArrayList<ZXIBookFileParser.ZXParserContentsItem>();
        items[parent].SubItems.add(item);
      }
    }
    return ret;
  }
  
  protected String iFilename, iFilesFolder;
}
