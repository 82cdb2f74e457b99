/*
 * Debug helpers: formatted logging under one tag, a synchronized table that sums named timings for
 * display in a dialog, and a routine that writes an exception summary to a file. Timings build up
 * through AddToTimeStop until ClearTimeStops empties the table; ShowTimeStops reads the table
 * without clearing it.
 */
package ru.caldenor.zxreader;

import android.content.Context;
import android.util.Log;

import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Set;

import ru.caldenor.zxreader.ZXDialogsHelper.ZXDialogHelper;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

public abstract class ZXDebugs
	{
  public static boolean WriteLSDAsText = false;
  public static boolean CALC_JNI_CALL_TIME = false;
  /**
   * Every method that touches it synchronizes on the table itself, so timings can be added from
   * several threads.
   */
  private static Hashtable<String,Long> _TimeStops = new Hashtable<>();
  
  public static final boolean WRITE_PARAGRAPH_PARSE = false;
  
  public static void LogPermanent(String aFmt,Object... aP)
    {
    // Produces the same output as Log.
    Log(aFmt,aP);
    }

	public static void Log(String aFmt,Object... aP)
	  {
	  // Java's formatter has no %i conversion, so it is rewritten to %d before formatting.
	  Log.d("ZXRLog", String.format(aFmt.replace("%i","%d"),aP));
	  }

  public static void ClearTimeStops()
    {
    synchronized(_TimeStops)
      {
      _TimeStops.clear();
      }
    }

  public static void AddToTimeStop(String aKey,long aVal)
    {
    synchronized(_TimeStops)
      {
      // Repeated keys accumulate, e.g. adding 5 and then 7 under one key leaves 12.
      if(!_TimeStops.containsKey(aKey))
          _TimeStops.put(aKey,aVal);
      else
          _TimeStops.put(aKey,_TimeStops.get(aKey)+aVal);
      }
    }
  
  public static void ShowTimeStops(Context aCtx)
    {
    synchronized(_TimeStops)
      {
      String s = "";
      Set<String> ss = _TimeStops.keySet();
      String[] keys = new String[ss.size()];
      ss.toArray(keys);
      ZXUtils.Sort(keys);
      for(String key:keys)
        {
        // Keys whose total is zero are skipped, and no dialog appears when the table is empty or
        // every total is zero.
        if(_TimeStops.get(key)!=0)
            s = s+key+"="+String.valueOf(_TimeStops.get(key))+"\r\n";
        }
      if(s.length()!=0)
        ZXDialogHelper.Message(s);
      }
    }
  
  public static void ExceptionToFile(String aFilename,Throwable ex)
    {
    // The whole report is built and written inside one catch-all, so any failure, such as a
    // package lookup or I/O error, is swallowed and the method never throws.
    try
      {
      // The class line names the cause when there is one, while the message and stack frames still
      // come from the outer exception.
      Throwable exx = ex.getCause();
      if(exx==null)
          exx = ex;
      String err = "";
      err+=ZXApp.Context.getPackageManager().getPackageInfo(ZXApp.Context.getApplicationInfo().packageName,0).versionName+"("+ZXApp.Context.getPackageManager().getPackageInfo(ZXApp.Context.getApplicationInfo().packageName,0).versionCode+")\r\n";
      err+=exx.getClass().toString()+"\r\n";
      err+=ex.getMessage()+"\r\n";
      for(StackTraceElement elt:ex.getStackTrace())
        {
        // Each frame contributes only its file name and line number, without class or method.
        err+=elt.getFileName()+":"+elt.getLineNumber()+"\r\n";
        }
      OutputStream fos = ZXFileUtils.CreateOutputStreamE(aFilename);
      // close runs in finally so the stream is released even when the write fails.
      try
        {
        fos.write(err.getBytes("UTF-8"));
        }
      finally
        {
        fos.close();
        }
      }
    catch(Throwable e)
      {
      }
    }
	}
