package ru.caldenor.zxreader;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import ru.caldenor.zxreader.ZXDialogsHelper.ZXDialogHelper;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookFileParser;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookFilesProcessor;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXZip.ZXZipEntry;
import ru.caldenor.zxreader.ZXZip.ZXZipOutputStream;

public abstract class Tests
{
  public static void DoTestsFromAbout()
  {
  }

  public static void Test1(ZXReaderActivity aActivity)
  {
  }

  // Normalizes the buffer in place: line breaks and whitespace become single spaces,
  // character and named entities are replaced by their characters (consumed chars are
  // marked with '\u0001'). Stops when an entity is cut off by the end of the buffer.
  public static void CheckBuffer(char[] aBuf)
  {
    int ret = 0;
    String[] specSequence = new String[14];
    specSequence[0] = "";
    specSequence[1] = "&apos;";
    specSequence[2] = "&quot;";
    specSequence[3] = "";
    specSequence[4] = "";
    specSequence[5] = "";
    specSequence[6] = "";
    specSequence[7] = "";
    specSequence[8] = "&bull;";
    specSequence[9] = "&mdash;";
    specSequence[10] = "&ndash;";
    specSequence[11] = "&uarr;";
    specSequence[12] = "&rsquo;";
    specSequence[13] = "&hellip;";
    char[] specSequenceReplace = new char[14];
    specSequenceReplace[0] = '&';
    specSequenceReplace[1] = '\'';
    specSequenceReplace[2] = '"';
    specSequenceReplace[3] = '<';
    specSequenceReplace[4] = '>';
    specSequenceReplace[5] = ' ';
    specSequenceReplace[6] = '\u00ab';
    specSequenceReplace[7] = '\u00bb';
    specSequenceReplace[8] = '\u2022';
    specSequenceReplace[9] = '-';
    specSequenceReplace[10] = '-';
    specSequenceReplace[11] = '\u2191';
    specSequenceReplace[12] = '\u2019';
    specSequenceReplace[13] = '\u2026';
    char[] codes = {};
    char[] codesReplace = {};
    int bufLength = aBuf.length;
    for (int i = 0; i < bufLength; i++)
    {
      char ch = aBuf[i];
      if (ch == '\u0001')
        aBuf[i] = '\u0002';
      else if (ch == '\r' || ch == '\n')
        aBuf[i] = ' ';
      else if (ch == '\ufeff')
        aBuf[i] = '\0';
      else if (ch == '\u001e' || ch == '\u001a')
        aBuf[i] = '-';
      else if (Character.isSpace(ch))
      {
        // collapse runs of whitespace into a single space
        if (i != 0 && Character.isSpace(aBuf[i - 1]))
          aBuf[i - 1] = '\0';
        aBuf[i] = ' ';
        if (i == bufLength - 1)
          ret = 1;
      }
      else if (ch == '&')
      {
        boolean succesFound = false;
        if (i == bufLength - 1)
          ret = bufLength - i;
        else
        {
          int j;
          if (aBuf[i + 1] == '#')
          {
            // numeric character reference, decimal or hexadecimal
            char code = '\0';
            j = i + 2;
            int base = 10;
            boolean hex = false;
            if (j < bufLength && (aBuf[j] == 'x' || aBuf[j] == 'X'))
            {
              j++;
              hex = true;
              base = 16;
            }
            for (; j < bufLength; j++)
            {
              char ch1 = aBuf[j];
              if (ch1 >= '0' && ch1 <= '9')
                code = (char) (code * base + ch1 - '0');
              else if (hex && ch1 >= 'a' && ch1 <= 'f')
                code = (char) (code * base + ch1 - 'a' + 10);
              else if (hex && ch1 >= 'A' && ch1 <= 'F')
                code = (char) (code * base + ch1 - 'A' + 10);
              else
              {
                if (ch1 == ';')
                {
                  for (; i < j; i++)
                    aBuf[i] = '\u0001';
                  for (j = 0; j < codes.length; j++)
                    if (codes[j] == code)
                    {
                      code = codesReplace[j];
                      break;
                    }
                  aBuf[i] = code;
                  succesFound = true;
                }
                break;
              }
            }
            if (j == bufLength)
              ret = bufLength - i;
          }
          if (!succesFound && ret == 0)
          {
            // named entities
            for (int spec = 0; spec < 14; spec++)
            {
              String strSpecSeq = specSequence[spec];
              int lengthSpecSeq = strSpecSeq.length();
              char specSeqReplace = specSequenceReplace[spec];
              j = 0;
              while (true)
              {
                if (j == lengthSpecSeq)
                {
                  int pos = i;
                  for (j = 0; j < lengthSpecSeq - 1; j++)
                    aBuf[pos++] = '\u0001';
                  aBuf[pos] = specSeqReplace;
                  i = pos;
                  succesFound = true;
                  break;
                }
                if (i + j >= bufLength)
                {
                  ret = bufLength - i;
                  break;
                }
                if (strSpecSeq.charAt(j) != aBuf[i + j])
                  break;
                j++;
              }
              if (ret != 0 || succesFound)
                break;
            }
          }
        }
        if (ret != 0)
          return;
      }
    }
  }

  public static void Test11()
  {
    int len = 100000;
    char[] aBuf = new char[len];
    for (int i = 0; i < len - 1; i++)
      aBuf[i] = 'd';
    aBuf[len - 1] = '<';

    long start;
    long stop;

    start = System.currentTimeMillis();
    int found1 = -1;
    for (int i = 0; i < len; i++)
      if (aBuf[i] == '<')
      {
        found1 = i;
        break;
      }
    stop = System.currentTimeMillis();
    ZXDebugs.AddToTimeStop("", stop - start);
    ZXDebugs.Log("~~~~ found1=%i, %i", found1, stop - start);

    String s = new String(aBuf);
    start = System.currentTimeMillis();
    int found2 = s.indexOf('<');
    stop = System.currentTimeMillis();
    ZXDebugs.AddToTimeStop("", stop - start);
    ZXDebugs.Log("found2=%i, %i", found2, stop - start);

    start = System.currentTimeMillis();
    int found3 = ZXNDK.Instance.Test1();
    stop = System.currentTimeMillis();
    ZXDebugs.AddToTimeStop("", stop - start);
    ZXDebugs.Log("found3=%i, %i", found3, stop - start);

    start = System.currentTimeMillis();
    int found4 = -1;
    for (int i = 0; i < len; i++)
      if (s.charAt(i) == '<')
      {
        found4 = i;
        break;
      }
    stop = System.currentTimeMillis();
    ZXDebugs.AddToTimeStop("", stop - start);
    ZXDebugs.Log("found4=%i, %i", found4, stop - start);

    ArrayList<Character> li = new ArrayList<Character>(len);
    for (int i = 0; i < len; i++)
      li.add(aBuf[i]);
    start = System.currentTimeMillis();
    int found5 = -1;
    for (int i = 0; i < len; i++)
      if (li.get(i) == '<')
      {
        found5 = i;
        break;
      }
    stop = System.currentTimeMillis();
    ZXDebugs.AddToTimeStop("", stop - start);
    ZXDebugs.Log("found5=%i, %i", found5, stop - start);

    ZXDebugs.ShowTimeStops(ZXApp.Context);
  }

  static class ZXTestAdapter extends BaseAdapter
  {
    @Override
    public int getCount()
    {
      return 1;
    }

    @Override
    public Object getItem(int aPosition)
    {
      return aPosition;
    }

    @Override
    public long getItemId(int aPosition)
    {
      return aPosition;
    }

    @Override
    public View getView(int aPosition, View aConvertView, ViewGroup aParent)
    {
      if (aPosition == 0)
      {
        return ZXViewUtils.CreateTextEdit(ZXApp.Context, "", new ZXViewUtils.ZXTextEditChangedListener()
          {
            @Override
            public void TextChanged(EditText aView, String aVal)
            {
              iTV.setText(aVal);
            }
          }, 50, false);
      }
      else
        return null;
    }
  }


  private static TextView iTV;

  public static void TestEditAndSetText()
  {
  }

  public static void FullParse()
  {
    try
    {
      ZXIBookFileParser parser = ZXApp.CreateBookFileParserE((byte) 3);
      parser.FastParseE("/mnt/sdcard/Lady_Chatterley_s_Lover___D._H._Lawrence_epub.zip//Lady_Chatterley_s_Lover___D._H._Lawrence.epub", ZXApp.BooksCache().GetE(ZXApp.LibraryDB().NextAddingBookID())).ToLogE();

      ZXDialogHelper.Message("");
    }
    catch (Throwable e)
    {
      ZXDialogHelper.Message(e);
    }
  }

  public static void FullSingleAdd()
  {
    try
    {
      String fileName = "/mnt/sdcard/simple+image.fb2";
      ZXIBookFilesProcessor.ZXFullSingleAddResult res = ZXApp.BookFilesProcessor().FullSingleAddE(fileName);

      ZXIBookFileParser.ZXBookMetaData data = res.Parser.Meta();
      data.ToLogE();

      ZXDialogHelper.Message("");
    }
    catch (Throwable e)
    {
      ZXDialogHelper.Message(e);
    }
  }

  public static void MultiAdd()
  {
    try
    {
      ArrayList<String> files = new ArrayList<String>();
      files.add("/mnt/sdcard/simple+image.fb2");
      files.add("");
      files.add("/mnt/sdcard/log.txt");

      ZXApp.BookFilesProcessor().MultiAddE(files, null);

      ZXDialogHelper.Message("");
    }
    catch (Throwable e)
    {
      ZXDialogHelper.Message(e);
    }
  }

  public static void TestCreateZip()
  {
    try
    {
      ZXZipOutputStream stm = new ZXZipOutputStream(new File("/mnt/sdcard/test.zip"));

      ZXZipEntry ze = new ZXZipEntry("cfg");
      stm.putNextEntry(ze);
      String s = "";
      stm.write(s.getBytes("UTF-8"));
      stm.closeEntry();

      ze = new ZXZipEntry("img");
      stm.putNextEntry(ze);
      s = "";
      stm.write(s.getBytes("UTF-8"));
      stm.closeEntry();

      stm.close();
    }
    catch (Throwable e)
    {
      ZXDialogHelper.Message(e);
    }
  }
}
