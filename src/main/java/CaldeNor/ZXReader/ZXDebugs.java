/*
 * Provides debug helpers: formatted output to the Android debug log, named elapsed-time totals
 * kept in one shared table and shown sorted in a dialog, and an exception report written to a
 * file. Every method that touches the table locks it, so totals added from several threads are not
 * lost.
 */
package CaldeNor.ZXReader;

import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXReader2.ZXApp;

import android.content.Context;
import android.util.Log;

import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.Set;

public abstract class ZXDebugs
{
  public static boolean CALC_JNI_CALL_TIME = false;
  public static boolean WriteLSDAsText = false;
  public static final boolean WRITE_PARAGRAPH_PARSE = false;
  
  public static void LogPermanent(String aText, Object... aArgs)
  {
    Log(aText, aArgs);
  }
  
  /**
   * aText is a String.format pattern applied to aArgs and logged at debug level; a pattern that
   * does not fit its arguments throws from String.format.
   */
  public static void Log(String aText, Object... aArgs)
  {
    Log.d("", String.format(aText.replace("", ""), aArgs));
  }
  
  private static Hashtable<String, Long> _TimeStops = new Hashtable<String, Long>();
  
  public static void ClearTimeStops()
  {
    synchronized (_TimeStops)
    {
      _TimeStops.clear();
    }
  }
  
  /**
   * Adds aVal to the running total for aKey, starting a new total on first use; adding 5 and then
   * 7 under one key leaves 12.
   */
  public static void AddToTimeStop(String aKey, long aVal)
  {
    synchronized (_TimeStops)
    {
      if (!_TimeStops.containsKey(aKey))
        _TimeStops.put(aKey, aVal);
      else
        _TimeStops.put(aKey, _TimeStops.get(aKey) + aVal);
    }
  }
  
  /**
   * Keys are sorted with ZXUtils.Sort and zero totals are skipped; the dialog appears only if at
   * least one line remains, and the lock is held while it is built and shown.
   */
  public static void ShowTimeStops(Context aCtx)
  {
    synchronized (_TimeStops)
    {
      String msg = "";
      Set<String> keys = _TimeStops.keySet();
      String[] keys1 = new String[keys.size()];
      keys.toArray(keys1);
      ZXUtils.Sort(keys1);
      for (String key : keys1)
        if (_TimeStops.get(key) != 0)
          msg += key + "=" + _TimeStops.get(key) + "\r\n";
      if (msg.length() != 0)
        ZXDialogHelper.Message(msg);
    }
  }
  
  /**
   * Writes the app version name and code, the class of the cause (or of ex when it has none), ex's
   * message and one file:line entry per frame of ex's own stack. Any failure, including creating
   * the file, is swallowed, so the caller gets no signal.
   */
  public static void ExceptionToFile(String aFilename, Throwable ex)
  {
    try
    {
      Throwable ie = ex.getCause();
      if (ie == null)
        ie = ex;
      String err = "";
      err += ZXApp.Context.getPackageManager().getPackageInfo(ZXApp.Context.getApplicationInfo().packageName, 0).versionName +
        "(" +
        ZXApp.Context.getPackageManager().getPackageInfo(ZXApp.Context.getApplicationInfo().packageName, 0).versionCode + ")" +
        "\r\n";
      err += ie.getClass().toString() + "\r\n";
      err += ex.getMessage() + "\r\n";
      StackTraceElement[] stack = ex.getStackTrace();
      for (StackTraceElement elt : stack)
        err += elt.getFileName() + ":" + elt.getLineNumber() + "\r\n";
      RandomAccessFile file = ZXFileUtils.CreateFileE(aFilename);
      try
      {
        file.write(err.getBytes("UTF-8"));
      }
      finally
      {
        // Closes the file even when the write throws.
        file.close();
      }
    }
    catch (Throwable e)
    {
    }
  }

}
