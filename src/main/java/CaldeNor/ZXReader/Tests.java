/*
 * Collects manual test and benchmark routines: an in-place pass over a char buffer that rewrites
 * XHTML character references, named '&...;' sequences and whitespace, a timing comparison of ways
 * to find one character, runs of parse, add and zip operations on fixed paths through services
 * reached from ZXApp, and a dialog where an edit field inside a list echoes its text into a text
 * view through the static iTV. The parse and add routines report success or any Throwable through
 * ZXDialogHelper.Message. Test11 adds each timing to ZXDebugs time stops and shows them at its
 * end.
 */
package CaldeNor.ZXReader;

import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXShowDlgPrms;
import CaldeNor.ZXReader.ZXInterfaces.ZXIBookFileParser;
import CaldeNor.ZXReader.ZXInterfaces.ZXIBookFilesProcessor;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXZip.ZXZipEntry;
import CaldeNor.ZXReader.ZXZip.ZXZipOutputStream;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public abstract class Tests
{
  public static void DoTestsFromAbout()
  {
  }

  public static void Test1(ZXReaderActivity zxReaderActivity)
  {
  }

  public static void CheckBuffer(char[] aBuf)
  {
    // A nonzero ret stops the scan at an '&' whose reference may run past lastPos; while it stays
    // 0 the whole buffer is processed.
    int ret = 0;// 1 - need nore data, >1 - remaining size - skip the chars
    // Special characters
    String[] specSequence ={"", "&apos;", "&quot;", "", "", "", "", "", "&bull;", "&mdash;", "&ndash;", "&uarr;", "&rsquo;", "&hellip;"};
    // specSequenceReplace pairs with specSequence by index: the character at index k replaces a
    // match of sequence k.
    char[] specSequenceReplace ={'&', '\'', '"', '<', '>', ' ', '«', '»', '•', '-', '-', '↑', '’', '…'};

    // Special codes
    char[] codes ={};
    // codes and codesReplace pair by index the same way, mapping a decoded numeric code to another
    // character.
    char[] codesReplace ={};

    // With ret still 0 here, lastPos equals the buffer length.
    int lastPos = (int)aBuf.length - ret;
    int i = 0;
    // Consumed characters are overwritten with marker values rather than removed, so the array
    // length never changes.
    while (i < lastPos)
    {
      char val = aBuf[i];
      if (val == ZXConsts.SPEC_SYMBOL)// Replace SPEC_SYMBOL symbol by
        aBuf[i] = ZXConsts.GOOD_SYMBOL;// GOOD_SYMBOL(just worning)
      else if (val == '\r' || val == '\n')// 13 or 10
        aBuf[i] = ' ';
      else if (val == 65279)
        aBuf[i] = 0;// $FEFF
      else if (val == (char)30 || val == (char)26)
        aBuf[i] = '-';
      else if (Character.isSpace(val))// mark the previous of double spaces as wrong symbol
      {
        // Of two adjacent whitespace characters the earlier becomes WRONG_SYMBOL and the later a
        // plain space, so a run of n whitespace characters leaves n-1 markers and one space.
        if (i != 0 && Character.isSpace(aBuf[i - 1]))
          aBuf[i - 1] = ZXConsts.WRONG_SYMBOL;
        aBuf[i] = ' ';
        // A space in the last slot sets ret to 1, the 'need more data' value.
        if (i == lastPos - 1)
          ret = 1;
      }
      else if (val == '&')
      {
        boolean succesFound = false;
        // An '&' in the last slot cannot be decoded, so ret becomes 1 and the scan stops below.
        if (i == lastPos - 1)
          ret = lastPos - i;
        else
        {
          // Check for XHTML spec symbols, like &#39; or &#x27; (char code in decimal or hex view)
          if (aBuf[i + 1] == '#')// two(i + 0 and i + 1) special symbols are checked here
          {
            char code = 0;
            int j = i + 2;// start to collect code digits
            int digitsRadix = 10;
            boolean isHex = false;
            if (j < lastPos && (aBuf[j] == 'x' || aBuf[j] == 'X'))
            {
              j++;// skip the hex marker
              digitsRadix = 16;
              isHex = true;
            }
            // Digits accumulate in a char, so a value above 0xFFFF wraps modulo 65536; '&#39;'
            // gives 3 then 39, and '&#x27;' gives 2 then 39.
            for (; j < lastPos; j++)
            {
              char vj = aBuf[j];
              if (vj >= '0' && vj <= '9')
                code = (char)(code * digitsRadix + vj - '0');
              else if (isHex && vj >= 'a' && vj <= 'f')
                code = (char)(code * digitsRadix + vj - 'a' + 10);
              else if (isHex && vj >= 'A' && vj <= 'F')
                code = (char)(code * digitsRadix + vj - 'A' + 10);
              else
              {
                // Only ';' completes the reference: every slot from '&' to just before ';' becomes
                // SPEC_SYMBOL and the ';' slot takes the code, so '&#39;' turns into four markers
                // and a quote. Any other character ends the loop without a change.
                if (vj == ';')
                {
                  // Mark source char codes as bad
                  for (; i < j; i++)
                    aBuf[i] = ZXConsts.SPEC_SYMBOL;

                  // Replace the code by other code if needed
                  for (j = 0; j < codes.length; j++)
                    if (codes[j] == code)
                    {
                      code = codesReplace[j];
                      break;
                    }

                  // Replace the last symbol by char code value
                  aBuf[i] = code;
                  succesFound = true;
                }
                break;
              }
            }
            // Reaching the end of the buffer before ';' means the reference may continue in the
            // next chunk, so ret records how many characters from '&' remain.
            if (j == aBuf.length)
              ret = lastPos - i;
          }
          
          // Check for spec symbols that are written in '&...;' view, like &nbsp;
          if (!succesFound && ret == 0)
          {
            // Sequences are tried in array order and the first full match wins; a match cut off by
            // lastPos sets ret instead.
            for (int k = 0; k < specSequence.length; k++)
            {
              String strSpecSeq = specSequence[k];
              int lengthSpecSeq = (int)strSpecSeq.length();
              char specSeqReplace = specSequenceReplace[k];
              int j;
              for (j = 0; j < lengthSpecSeq; j++)
                if (i + j >= lastPos)
                {
                  ret = lastPos - i;
                  break;
                }
                else if (strSpecSeq.charAt(j) != aBuf[i + j])
                  break;
              // For a match of length n, the first n-1 characters become SPEC_SYMBOL and the last
              // takes the replacement; i is stepped back onto that slot so the i++ at the loop end
              // moves past it.
              if (j == lengthSpecSeq)
              {
                // Mark source char codes as bad
                for (j = 0; j < lengthSpecSeq - 1; j++)
                  aBuf[i++] = ZXConsts.SPEC_SYMBOL;

                // Replace the last symbol by char code value
                aBuf[i++] = specSeqReplace;
                i--;
                succesFound = true;
              }
              if (ret != 0 || succesFound)
                break;
            }
          }
        }
        // Stop when more data is needed
        if (ret != 0)
          break;
      }
      i++;
    }
  }
  
  
  /**
   * Times five ways of finding '<' placed in the last of 100000 slots: a char-array loop,
   * String.indexOf, a native call through ZXNDK, a charAt loop and a loop over boxed Characters.
   * Every elapsed time goes under the same time-stop key, so ShowTimeStops shows their sum.
   */
  public static void Test11()
  {
    final int count = 100000;
    char[] arr = new char[count];
    int i = 0;
    for (; i < count - 1; i++)
      arr[i] = 'd';
    arr[i] = '<';
    int found = -1;
    long start = System.currentTimeMillis();
    for (i = 0; i < count; i++)
      if (arr[i] == '<')
      {
        found = i;
        break;
      }
    long end = System.currentTimeMillis();
    ZXDebugs.AddToTimeStop("", end - start);
    ZXDebugs.Log("~~~~ found1=%i, %i", found, end - start);

    String str = new String(arr);
    start = System.currentTimeMillis();
    found = str.indexOf('<');
    end = System.currentTimeMillis();
    ZXDebugs.AddToTimeStop("", end - start);
    ZXDebugs.Log("found2=%i, %i", found, end - start);

    start = System.currentTimeMillis();
    found = ZXNDK.Instance.Test1();
    end = System.currentTimeMillis();
    ZXDebugs.AddToTimeStop("", end - start);
    ZXDebugs.Log("found3=%i, %i", found, end - start);

    start = System.currentTimeMillis();
    found = -1;
    for (i = 0; i < count; i++)
      if (str.charAt(i) == '<')
      {
        found = i;
        break;
      }
    end = System.currentTimeMillis();
    ZXDebugs.AddToTimeStop("", end - start);
    ZXDebugs.Log("found4=%i, %i", found, end - start);

    // The boxed list is filled before the clock starts, so only the lookup is timed.
    ArrayList<Character> li = new ArrayList<Character>(count);
    for (i = 0; i < count; i++)
      li.add(arr[i]);
    start = System.currentTimeMillis();
    found = -1;
    for (i = 0; i < count; i++)
      if (li.get(i) == '<')
      {
        found = i;
        break;
      }
    end = System.currentTimeMillis();
    ZXDebugs.AddToTimeStop("", end - start);
    ZXDebugs.Log("found5=%i, %i", found, end - start);

    ZXDebugs.ShowTimeStops(ZXApp.Context);

  }

  /**
   * Parses a fixed book path with the parser ZXApp creates for the given type byte, passing the
   * cache entry fetched for the library's next book ID, and logs the returned data.
   */
  public static void FullParse()
  {
    try
    {
      ZXIBookFileParser parser = ZXApp.CreateBookFileParserE((byte)3);

      parser.FastParseE("/mnt/sdcard/Lady_Chatterley_s_Lover___D._H._Lawrence_epub.zip//Lady_Chatterley_s_Lover___D._H._Lawrence.epub", ZXApp.BooksCache().GetE(ZXApp.LibraryDB().NextAddingBookID())).ToLogE();

      ZXDialogHelper.Message("");
    }
    catch (Throwable ex)
    {
      ZXDialogHelper.Message(ex);
    }
  }
  
  /**
   * Runs the full single-file add on one fixed path and logs the metadata held by the parser in
   * the result.
   */
  public static void FullSingleAdd()
  {
    try
    {
      String filename = "/mnt/sdcard/simple+image.fb2";
      ZXIBookFilesProcessor.ZXFullSingleAddResult res = ZXApp.BookFilesProcessor().FullSingleAddE(filename);
      ZXIBookFileParser.ZXBookMetaData data = res.Parser.Meta();
      data.ToLogE();
      ZXDialogHelper.Message("");
    }
    catch (Throwable ex)
    {
      ZXDialogHelper.Message(ex);
    }
  }
  
  /**
   * Passes a three-entry path list to MultiAddE in one call, with null as the second argument.
   */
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
    catch (Throwable ex)
    {
      ZXDialogHelper.Message(ex);
    }
  }
  
  /**
   * Writes a zip holding 'cfg' then 'img'; each entry is closed before the next is opened, and
   * close finishes the archive. Only IOException is caught.
   */
  public static void TestCreateZip()
  {
    try
    {
      ZXZipOutputStream stm = new ZXZipOutputStream(new File("/mnt/sdcard/test.zip"));
      stm.putNextEntry(new ZXZipEntry("cfg"));
      stm.write("".getBytes("UTF-8"));
      stm.closeEntry();
      stm.putNextEntry(new ZXZipEntry("img"));
      stm.write("".getBytes("UTF-8"));
      stm.closeEntry();
      stm.close();
    }
    catch (IOException ex)
    {
      ZXDialogHelper.Message(ex);
    }
  }
  
  /**
   * Assigned before the dialog is shown; the listener built in ZXTestAdapter.getView writes into
   * it, so it must be set before the list builds its row.
   */
  static TextView iTV;
  /**
   * Builds a full-screen cancelable dialog: a text view above a list whose single row is an edit
   * field, and every text change is copied into the text view.
   */
  public static void TestEditAndSetText()
  {
    LinearLayout ll =  ZXViewUtils.CreateLinearLayout(ZXApp.Context, false, true);

    iTV = new TextView(ZXApp.Context);
    ZXViewUtils.AddView(ll, iTV, true, false, -1, 3);
    
   ListView lv = new ListView(ZXApp.Context);
    lv.setAdapter(new ZXTestAdapter());
    ZXViewUtils.AddView(ll, lv, true, true, 1, 3);

    ZXShowDlgPrms prms = new ZXShowDlgPrms();
    prms.View = ll;
    prms.IsFullScreen = true;
    prms.Cancelable = true;
    ZXDialogHelper.ShowDialog(prms);
  }
  
  /**
   * Adapter with exactly one row, so only position 0 is requested; item and ID are the position
   * itself.
   */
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
      // A new edit field with empty text is built on each call, and aConvertView is not reused.
      if (aPosition == 0)
        return ZXViewUtils.CreateTextEdit(ZXApp.Context, "", new ZXViewUtils.ZXTextEditChangedListener()
        {
          @Override
          public void TextChanged(EditText aView, String aVal) 
          {
            iTV.setText(aVal);
          }
        }, 50, false);
      else
        return null;
    }
  }


}
