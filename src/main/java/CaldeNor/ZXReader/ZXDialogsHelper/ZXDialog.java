/*
 * Dialog that lets its content view take part in options menus and key handling, and keeps the
 * backlight awake while the user interacts. When the view implements ZXIMenuProvider, menu
 * creation and preparation go to it. Key-down events are offered to the view before the default
 * handling. Every key and touch event first resets user inactivity, when a backlight manager
 * exists.
 */
package CaldeNor.ZXReader.ZXDialogsHelper;

import ru.caldenor.zxreader.ZXInterfaces.ZXIBacklightManager;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

public class ZXDialog extends Dialog
{
   @Override
   public boolean
   onCreateOptionsMenu(Menu menu)
   {
      return
            iView instanceof ZXIMenuProvider?
                  ( (ZXIMenuProvider) iView).OnCreateOptionsMenu(menu) :
                  super.onCreateOptionsMenu(menu)
      ;
   }

   @Override
   public boolean
   onPrepareOptionsMenu(Menu menu)
   {
      // The provider's return value is ignored; the result is always the default one.
      if (iView instanceof ZXIMenuProvider)
         ( (ZXIMenuProvider) iView).OnPrepareOptionsMenu(menu);
      return super.onPrepareOptionsMenu(menu);
   }

   public ZXDialog(Context aContext, int themeNotitlebar, View aView)
   {
      super(aContext, themeNotitlebar);
      // The owner is set to ZXApp.Context whatever aContext is.
      setOwnerActivity(ZXApp.Context);
      iView = aView;
   }

   public ZXDialog(Context aContext, View aView)
   {
      super(aContext);
      iView = aView;
   }

   /** Resets user inactivity on every key event */
   @Override
   public boolean
   dispatchKeyEvent(KeyEvent event)
   {
      ZXIBacklightManager mng = ZXApp.BacklightManager();
      if (mng != null)
         mng.ResetUserInactivity();
      return super.dispatchKeyEvent(event);
   }

   @Override
   public boolean
   dispatchTouchEvent(MotionEvent ev)
   {
      if (ZXApp.BacklightManager() != null)
         ZXApp.BacklightManager().ResetUserInactivity();
      return super.dispatchTouchEvent(ev);
   }

   @Override
   public boolean
   onKeyDown(int keyCode, KeyEvent event)
   {
      // A view that consumes the key skips the dialog's own handling, such as back.
      if (iView != null && iView.onKeyDown(keyCode, event))
         return true;
      return super.onKeyDown(keyCode, event);
   }

   private View iView;

   public interface
   ZXIMenuProvider
   {
      boolean OnCreateOptionsMenu(Menu menu);
      boolean OnPrepareOptionsMenu(Menu menu);
   }
}
