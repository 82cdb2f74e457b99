/*
 * Hands out cached ZXFont objects for a family name and style flags, and builds the table of
 * TrueType font families found on the device. Font first resolves a Typeface for the family and
 * style, either from a cache or by loading the matching file found through GetAllFamilies. It then
 * finds or creates a ZXFont with the same attributes. Both caches are static lists trimmed by last
 * access time. GetAllFamilies scans three font folders once and reads each file's family and style
 * names with GetFileData, a small parser of the TrueType name table.
 */
package ru.caldenor.zxreader;

import android.graphics.Typeface;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import ru.caldenor.zxreader.ZXCommon.ZXInt;
import ru.caldenor.zxreader.ZXCommon.ZXWrapper;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

public abstract class ZXFontManager
{
  /**
   * Caps for the two caches; trimming keeps each list below its cap, so at most 24 entries remain
   * after each Font call.
   */
  private final static int MAX_TYPEFACES = 25, MAX_FONTS = 25;
  private static ArrayList<ZXTypefaceData> iTypefaces = new ArrayList<>(MAX_TYPEFACES);
  private static ArrayList<ZXFont> iFonts = new ArrayList<>(MAX_FONTS);
  
  public static ZXFont Font(
          String aFamily,
          int aSize,
          boolean aBold,
          boolean aItalic,
          boolean aUnderline,
          boolean aShadow,
          boolean aStrikethrough,
          boolean aIsSup,
          boolean aIsSub,
          int aWidthPercent,
          int aExtraWeight)
  {
    // Bold and italic fold into one of the four Typeface style constants, which is also part of
    // both cache keys.
    int style = Typeface.NORMAL;
    if (aBold)
    {
      if (aItalic)
        style = Typeface.BOLD_ITALIC;
      else
        style = Typeface.BOLD;
    }
    else
      if (aItalic)
        style = Typeface.ITALIC;

    ZXTypefaceData complete = null;
    for(ZXTypefaceData data : iTypefaces)
    {
      if (data.Family.equals(aFamily) && data.Style==style)
      {
        complete = data;
        break;
      }
    }
    if (complete==null)
    {
      // next, try to search in available fonts file
      Hashtable<String, ZXTTFFamilyData> families = GetAllFamilies(false, ZXApp.Config());
      ZXTTFFamilyData fd = families.get(aFamily);
      if (fd == null)
        fd = families.get("Droid Serif");
      Typeface prototype = null;
      if (fd != null)
      {
        try
        {
          String filename = null;
          // The family may lack a file for this style. If no usable file is found or loading
          // throws, the prototype stays null and Typeface.SERIF is used below.
          switch (style)
          {
            case Typeface.NORMAL:    filename = fd.RegularFilename();
              break;
            case Typeface.BOLD:      filename = fd.BoldFilename();
              break;
            case Typeface.ITALIC:    filename = fd.ItalicFilename();
              break;
            case Typeface.BOLD_ITALIC: filename = fd.BoldItalicFilename();
              break;
          }
          if (ZXFileUtils.IsFileExists(filename))
            prototype = Typeface.createFromFile(filename);
        }
        catch (Throwable thr)
        {
          thr.printStackTrace();
        }
      }
      if (prototype == null)
        prototype = Typeface.SERIF; // default font
      // The entry is cached under the requested family name even when a fallback font was loaded,
      // so later requests for that name reuse it.
      complete = new ZXTypefaceData();
      complete.Family = aFamily;
      complete.Style = style;
      complete.Typeface = Typeface.create(prototype, style);
      iTypefaces.add(complete);
    }
    // The access time is set before trimming, so the entry just used is the newest and is not the
    // one evicted.
    complete.LastAccess = System.currentTimeMillis();
    _CheckTypefacesLength();

    ZXFont ret = null;
    for(ZXFont f : iFonts)
    {
      // Typefaces are compared by identity. After a typeface is evicted and created again, fonts
      // built on the old object no longer match here and age out of the cache.
      if (f.Typeface==complete.Typeface && f.Size==aSize && f.WidthPercent==aWidthPercent && 
              f.ExtraWeight==aExtraWeight && f.Style_2==style &&
              f.IsUnderline==aUnderline && f.IsShadow==aShadow && f.IsStrikethrough==aStrikethrough
              && f.IsSup == aIsSup && f.IsSub == aIsSub)
      {
        ret = f;
        break;
      }
    }
    if (ret==null)
    {
      ret = new ZXFont(complete.Typeface, aSize, style, aUnderline, aShadow, aStrikethrough, aIsSup, aIsSub, aWidthPercent, aExtraWeight);
      iFonts.add(ret);
    }
    ret.LastAccess = System.currentTimeMillis();
    _CheckFontsLength();

    return ret;
  }

  private static void _CheckTypefacesLength()
  {
    // Removes the least recently accessed entry until the size drops below the cap. The
    // oldest==null test makes the first entry the starting candidate even though min starts at 0.
    while (iTypefaces.size()>=MAX_TYPEFACES)
    {
      long min = 0;
      ZXTypefaceData oldest = null;
      for(ZXTypefaceData data:iTypefaces)
      {
        if (oldest==null || data.LastAccess<min)
        {
          oldest=data;
          min=data.LastAccess;
        }
      }
      iTypefaces.remove(oldest);
    }
  }

  private static void _CheckFontsLength()
  {
    // Same trimming rule as for typefaces, applied to fonts.
    while (iFonts.size()>=MAX_FONTS)
    {
      long min = 0;
      ZXFont oldest = null;
      for(ZXFont font : iFonts)
      {
        if (oldest == null || font.LastAccess<min)
        {
          oldest=font;
          min=font.LastAccess;
        }
      }
      iFonts.remove(oldest);
    }
  }

  private static Hashtable<String, ZXTTFFamilyData> iFamilies;

  public static Hashtable<String, ZXTTFFamilyData> GetAllFamilies(boolean aRefresh, ZXIConfigProvider aConfig)
  {
    // The table is rebuilt only when a refresh is asked for or it does not exist yet; otherwise
    // the cached table is returned even if aConfig differs.
    if (iFamilies==null || aRefresh)
    {
      iFamilies = new Hashtable<>();

      ArrayList<ZXTTFData> allTTFs = new ArrayList<>();

      // Order matters: a file equal to one already collected is skipped. The SD card folder is
      // searched first, then the app folder, then the system fonts.
      _AddTTFs(allTTFs, aConfig.SDCard()+"fonts/");
      _AddTTFs(allTTFs, aConfig.RootDir()+"fonts/");
      _AddTTFs(allTTFs, "/system/fonts/");

      for(ZXTTFData d : allTTFs)
      {
        ZXTTFFamilyData fd = iFamilies.get(d.Family);
        if (fd == null)
        {
          fd = new ZXTTFFamilyData();
          iFamilies.put(d.Family, fd);
        }
        // When two files give the same family and style, the later one replaces the filename.
        // Styles outside the four constants set no file.
        if (d.Style==Typeface.NORMAL)
          fd.RegularFilename(d.Filename);
        if (d.Style==Typeface.BOLD)
          fd.BoldFilename(d.Filename);
        if (d.Style==Typeface.ITALIC)
          fd.ItalicFilename(d.Filename);
        if (d.Style==Typeface.BOLD_ITALIC)
          fd.BoldItalicFilename(d.Filename);
      }
    }
    return iFamilies;
  }

  private static void _AddTTFs(ArrayList<ZXTTFData> allTTFs, String aPath)
  {
    // A folder that cannot be listed or read is logged and skipped, and files already collected
    // stay.
    try
    {
      ArrayList<String> ttfs = ZXFileUtils.AllTTFFilesE(aPath);
      for(String f : ttfs)
      {
        ZXTTFData d = GetFileData(f);
        // Files that fail to parse yield null and are left out.
        if (d != null)
        {
          boolean exist = false;
          for(ZXTTFData data : allTTFs)
          {
            if (data.Equals(d))
            {
              exist = true;
              break;
            }
          }
          if (!exist)
            allTTFs.add(d);
        }
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  public static ZXTTFData GetFileData(String aFilename)
  {
    ZXWrapper<InputStream> stm = null;
    try
    {
      byte[] buf8 = new byte[150];
      short[] buf16 = new short[6];
      int[] buf32 = new int[3];
      // The stream is wrapped because _SkipE may close and reopen it; the finally block closes
      // whichever stream is current.
      stm = new ZXWrapper<>(new FileInputStream(aFilename));
      ZXInt offset = new ZXInt(0);
      // The 12-byte header is read as six big-endian shorts; the third one is the table count.
      _ReadE(buf16, 12, stm.Val, offset);
      short tblCnt = buf16[2];

      ZXTTFNameData[] vals = new ZXTTFNameData[2];
      for(int i=0; i<tblCnt; i++)
      {
        // Each table record is a 4-byte tag followed by three ints; the second int is the table's
        // offset from the start of the file.
        stm.Val.read(buf8, 0, 4);
        offset.Val+=4;
        String tblName = new String(buf8, 0, 4, "WINDOWS-1251");
        _ReadE(buf32, 12, stm.Val, offset);
        int tblOffset = buf32[1];
        if (tblName.equals("name"))
        {
          _SkipE(aFilename, stm, offset, tblOffset);
          // The name table starts with its format, its record count and the offset of its string
          // storage relative to the table.
          _ReadE(buf16, 6, stm.Val, offset);
          short nameCnt = buf16[1];
          short storageOffset = buf16[2];
          for(int j=0; j<nameCnt; j++)
          {
            // Each name record has six shorts: platform, encoding, language, name id, string
            // length and string offset within the storage. Name id 1 is the family and 2 the
            // style. Only the first record for each id with language 0 or 0x0409 is kept, and the
            // loop stops once both are found.
            _ReadE(buf16, 12, stm.Val, offset);
            short lang = buf16[2];
            short nameUID = buf16[3];
            short platform = buf16[0];
            short encoding = buf16[1];
            short strLength = buf16[4];
            short strOffset = buf16[5];
            byte type = -1;
            if (nameUID==1)
              type=0;
            if (nameUID==2)
              type=1;
            if (type!=-1 && vals[type]==null && (lang==0 || lang==0x0409))
            {
              ZXTTFNameData nameData = new ZXTTFNameData();
              // The string's absolute position: table offset 1000, storage 300 and string offset
              // 20 give byte 1320.
              nameData.Offset = tblOffset + storageOffset + strOffset;
              nameData.Length = strLength;
              nameData.Platform = platform;
              nameData.Encoding = encoding;
              vals[type] = nameData;
            }
            if (vals[0]!=null && vals[1]!=null)
              break;
          }
        }
      }

      ZXTTFData data = new ZXTTFData();
      // The two strings are read in file order, so the stream only moves forward: with the family
      // at 1320 and the style at 1340, type goes 0 then 1. If either record was not found, vals
      // holds null and the resulting exception makes the method return null.
      boolean familyFirst = vals[0].Offset<vals[1].Offset;
      int type = familyFirst ? 0 : 1;
      int delta = familyFirst ? 1 : -1;
      for(int i=0; i<vals.length; i++)
      {
        _SkipE(aFilename, stm, offset, vals[type].Offset);

        int length = vals[type].Length;
        // The buffer holds 150 bytes; a longer name makes read throw, so the file is dropped.
        stm.Val.read(buf8,0, length);
        offset.Val+=length;
        String charset = "WINDOWS-1251";
        // Platform 0, and platform 3 with encoding 1, store names as big-endian UTF-16; every
        // other record is decoded as Windows-1251.
        if (vals[type].Platform==0) //unicode
          charset = "UTF-16BE";
        if (vals[type].Platform==3 && vals[type].Encoding==1)
          charset = "UTF-16BE";
        vals[type].Val = new String(buf8, 0, length, charset);
        type+=delta;
      }
      // Style detection ignores case. "Bold" gives BOLD, and "Italic" or "Faux Italic" gives
      // ITALIC. Any name holding both words gives BOLD_ITALIC, which overrides the earlier checks.
      // Other names such as "Regular" leave Style as ZXTTFData sets it.
      vals[1].Val = vals[1].Val.toLowerCase();

      data.Filename = aFilename;
      data.Family = vals[0].Val;
      if (vals[1].Val.equals("bold"))
        data.Style = Typeface.BOLD;
      if (vals[1].Val.equals("italic") || vals[1].Val.equals("faux italic"))
        data.Style = Typeface.ITALIC;
      if (vals[1].Val.contains("bold") && vals[1].Val.contains("italic"))
        data.Style = Typeface.BOLD_ITALIC;

      return data;
    }
    catch (Exception e)
    {
      return null;
    }
    finally
    {
      if (stm != null && stm.Val != null)
      {
        try { stm.Val.close(); } catch (Exception ignored) { }
      }
    }
  }
  
  private static void _SkipE(String filename, ZXWrapper<InputStream> stm, ZXInt aInOutCurOffset, int needOffset) throws Exception
  {
    // Example: at offset 200 with a target of 120, the file is reopened and 120 bytes are skipped.
    // A target ahead of the current offset only skips forward.
    if (needOffset<aInOutCurOffset.Val) //impossible to move back through InputStream, so reopen it to read data from beginning
    {
      stm.Val.close();
      stm.Val = new FileInputStream(filename);
      aInOutCurOffset.Val=0;
    }
    int toSkip = needOffset-aInOutCurOffset.Val;
    while(toSkip>0)
    {
      long skipped = stm.Val.skip(toSkip);
      // A skip of zero bytes, for example at end of file, throws instead of looping forever.
      if (skipped==0)
        throw new Exception("Skipped 0");
      toSkip-=skipped;
    }
    aInOutCurOffset.Val = needOffset;
  }

  private static void _ReadE(short[] buf, int bytes, InputStream stm, ZXInt aOutOffset) throws Exception
  {
    final byte[] b = new byte[bytes];

    int readed = stm.read(b, 0, b.length);
    // A single read must return every byte asked for; a short read throws even if more data would
    // follow.
    if (readed!=bytes)
      throw new Exception("Cant read "+bytes);
    int shorts = bytes/2;
    for(int i=0; i<shorts; i++)
    {
      // Big-endian: bytes 0x01 0x2C give 300. The low byte is masked so its sign does not leak
      // into the result.
      buf[i] = (short)((b[i*2]<<8) + (b[i*2+1]&255));
    }
    aOutOffset.Val += readed;
  }

  private static void _ReadE(int[] buf, int bytes, InputStream stm, ZXInt aOutOffset) throws Exception
  {
    final byte[] b = new byte[bytes];

    int readed = stm.read(b, 0, b.length);
    if (readed!=bytes)
      throw new Exception("Cant read "+bytes);
    int ints = bytes/4;
    for(int i=0; i<ints; i++)
    {
      int p = i*4;
      // Same big-endian rule for four bytes; only the top byte keeps its sign.
      buf[i] = (b[p]<<24) + ((b[p+1]&255)<<16) + ((b[p+2]&255)<<8) + (b[p+3]&255);
    }
    aOutOffset.Val += readed;
  }

  public static String ConvertFontNameToFamilyName(String val)
  {
    String family;
    // A file name maps to the family whose file for any style ends with "/" plus the name,
    // ignoring case. So "DroidSans.ttf" matches ".../fonts/DroidSans.ttf" but not a file named
    // "MyDroidSans.ttf". No match gives "Droid Serif".
    if (val.toLowerCase().endsWith(".ttf"))
    {
      //find which family it is
      Hashtable<String, ZXTTFFamilyData> families = GetAllFamilies(false, ZXApp.Config());
      boolean found = false;
      val = "/"+val.toLowerCase();
      for(Map.Entry<String, ZXTTFFamilyData> entry : families.entrySet())
      {
        ZXTTFFamilyData fd = entry.getValue();
        if (fd.RegularFilename().toLowerCase().endsWith(val) || fd.BoldFilename().toLowerCase().endsWith(val) || fd.ItalicFilename().toLowerCase().endsWith(val) || fd.BoldItalicFilename().toLowerCase().endsWith(val))
        {
          val = entry.getKey();
          found = true;
          break;
        }
      }
      if (!found)
        val = "Droid Serif";
      family = val;
    }
    else
      if (val.equals("Sans Serif"))
        family = "Droid Sans";
      else
        if (val.equals("Serif"))
          family = "Droid Serif";
        else
          if (val.equals("Monospace"))
            family = "Droid Sans Mono";
          else
            family = val;
    
    return  family;
  }
}
