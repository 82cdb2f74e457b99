/*
 * Keeps a single app-wide progress dialog in a static field. Show creates and shows it only when
 * none exists and otherwise just changes its message. Stop closes it and clears the field so the
 * next Show builds a new one.
 */
package ru.caldenor.zxreader;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;

import ru.caldenor.zxreader.ZXReader2.ZXApp;

public class ZXProgressDialog
{
  public static ProgressDialog Dlg = null;

  public static void Show(Context aContext, String aMsg)
  {
    Show(aContext, aMsg, false, null);
  }
  public static void Show(Context aContext, String aMsg, boolean aCancelable,
      DialogInterface.OnCancelListener aCancelListener)
  {
    if (Dlg != null)
      Message(aMsg);
    else
    {
      Dlg = new ProgressDialog(aContext);
      Dlg.setMessage(aMsg);
      Dlg.setCancelable(aCancelable);
      Dlg.setOnCancelListener(aCancelListener);
      // The window is made non-focusable while shown, gets the main activity's system UI
      // visibility flags, and only then becomes focusable again.
      Dlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
      Dlg.show();
      Dlg.getWindow().getDecorView().setSystemUiVisibility(ZXApp.Context.getWindow().getDecorView()
          .getSystemUiVisibility());
      Dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }
    // Applies on both paths, so a reused dialog also ignores outside touches.
    Dlg.setCanceledOnTouchOutside(false);
  }

  public static void Message(String aMsg)
  {
    if (Dlg != null)
      Dlg.setMessage(aMsg);
  }

  public static void Stop(View aViewForInvalidate)
  {
    if (Dlg != null)
    {
      // Hide and dismiss each have their own try, so a failing hide still lets dismiss run. The
      // field is cleared whatever happens.
      try
      {
        Dlg.hide();
      }
      catch (Throwable e)
      {
      }
      try
      {
        Dlg.dismiss();
      }
      catch (Throwable e)
      {
      }
    }
    Dlg = null;
    if (aViewForInvalidate != null)
      aViewForInvalidate.invalidate();
  }
}
