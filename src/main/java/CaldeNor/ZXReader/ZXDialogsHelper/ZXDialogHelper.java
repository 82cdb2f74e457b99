/*
 * Builds and shows the app's dialogs: message boxes, yes/no questions, text input, input-or-pick
 * from a list, and login/password entry. Each builder assembles a view tree, fills a ZXShowDlgPrms
 * and passes it to ShowDialog(ZXShowDlgPrms). That method wraps the view in a ZXDialog with an
 * optional title bar, applies window flags and key handling, then calls ShowDialog(Dialog,
 * listener). The second overload records the dialog in the shared OpenedDialog list, removes it on
 * dismiss and refreshes backlight brightness, which lets CloseDialogs dismiss whatever is still
 * open. Results reach callers through listener interfaces when the buttons are pressed.
 */
package CaldeNor.ZXReader.ZXDialogsHelper;

import CaldeNor.ZXReader.CommonClasses.IZXTextViewCommon;
import CaldeNor.ZXReader.CommonClasses.NoTitleSpinner;
import CaldeNor.ZXReader.CommonClasses.ZXSpinnerStringAdapter;
import CaldeNor.ZXReader.CommonClasses.ZXTextViewExt;
import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXInterfaces.ZXIBacklightManager;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXUtils;
import CaldeNor.ZXReader.ZXViewUtils;
import CaldeNor.ZXReader.ZXWindowTitleBar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public abstract class ZXDialogHelper
{
   /**
    * Turns a parameter set into a shown ZXDialog and returns it, plus the inner ListView when the
    * content is a ZXListViewForDialog, so callers keep a handle after showing.
    */
   public static ZXShowDlgRet
   ShowDialog(final ZXShowDlgPrms aPrms)
   {
      ZXDialog d;
      if (aPrms.IsFullScreen)
         d = new ZXDialog(ZXApp.Context, android.R.style.Theme_NoTitleBar, aPrms.View);
      else
         d = new ZXDialog(ZXApp.Context, aPrms.View);
      d.setOwnerActivity(ZXApp.Context);
      // The dialog above was already built with the original aPrms.View, so ZXDialog's menu and
      // key forwarding go to that view, not to this list view that replaces it as content.
      if (aPrms.Adapter != null)
         aPrms.View = new
            ZXListViewForDialog(
                  ZXApp.Context, null, aPrms.Adapter, aPrms.SelectItem, aPrms.ChoiceListener, aPrms.LongClickListener);

      // The platform title is always suppressed; any title is drawn by ZXWindowTitleBar below.
      d.requestWindowFeature(Window.FEATURE_NO_TITLE);

      LinearLayout ll;
      View v = aPrms.View;
      String title = aPrms.Title;

      // A single space forces the title bar to be built when the caller wants the cancel icon but
      // gave no title.
      if ((title == null || title.length() == 0) && aPrms.NeedCancelInTitle)
         title = " ";

      // With a title, the content is wrapped in a vertical layout: title bar on top, content below
      // filling the rest through weight 1.
      if (title != null && title.length() != 0)
      {

         ll = new LinearLayout(ZXApp.Context);
         ll.setOrientation(LinearLayout.VERTICAL);

         // Only a cancelable dialog gets a click listener for the title bar; otherwise o stays
         // null when passed to ZXWindowTitleBar.
         Dialog cancelDlg = null;
         // to have the ESC icon at the title
         if (aPrms.Cancelable)
         {
            cancelDlg = d;
         }

         View.OnClickListener o = null;
         if (cancelDlg != null)
         {
            final Dialog cancelDialog = cancelDlg;
            o = new View.OnClickListener() {
               @Override
               public void onClick(View v)
               {
                  // cancel() rather than dismiss(), so CancelListener runs just as it does for the
                  // back key.
                  cancelDialog.cancel();
               }
            };
         }

         ZXWindowTitleBar tb = new ZXWindowTitleBar(ZXApp.Context, title, false, o, null, null, null, null);
         ZXViewUtils.AddView(ll, tb, true, false, -1, Gravity.LEFT);

         // Without a content view the wrapper holds only the title bar.
         if (aPrms.View != null)
         {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                  ViewGroup.LayoutParams.MATCH_PARENT);
            lp.weight = 1;
            ll.addView(aPrms.View, lp);
         }

         v = ll;
      }

      // Cancelable also decides whether the back key can close the dialog.
      d.setCancelable(aPrms.Cancelable);
      if (aPrms.CancelListener != null)
         d.setOnCancelListener(aPrms.CancelListener);
      // This listener is replaced by the wrapper that the two-argument ShowDialog installs; the
      // wrapper still calls it once.
      if (aPrms.DismissListener != null)
         d.setOnDismissListener(aPrms.DismissListener);
      // Gives the content view its dialog; the button handlers of the builders below dismiss
      // through it.
      if (aPrms.View instanceof ZXViewForDialog)
         ( (ZXViewForDialog) aPrms.View).ParentDialog(d);

      Window window = d.getWindow();

      // Padding and background go on the outermost view, which is either the title wrapper or the
      // bare content.
      if (!aPrms.IsFullScreen)
      {
         v.setPadding(2, 2, 2, 2);
         v.setBackgroundColor(ZXApp.Config().StyleColor((byte) 0));
      }

      // Hides the status bar over the dialog when the config turns the Android bar off.
      if (!ZXApp.Config().ShowAndroidBar())
         window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

      if (aPrms.Bottom)
      {
         final WindowManager.LayoutParams wlp = window.getAttributes();
         wlp.gravity = Gravity.BOTTOM;
         window.setAttributes(wlp);
      }

      // Dimming behind is skipped when asked or on e-ink devices.
      if (aPrms.DontDimActivity || ZXApp.System().IsEInk())
         window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

      d.addContentView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

      // Keys reach the caller's KeyListener only when ZXApp.CanProcessKey accepts the event;
      // returning false lets the dialog's default handling, such as back to cancel, run.
      d.setOnKeyListener(new DialogInterface.OnKeyListener() {
         @Override
         public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
         {
            if (ZXApp.CanProcessKey(event))
            {
               return aPrms.KeyListener != null ? aPrms.KeyListener.onKey(dialog, keyCode, event) : false;
            }
            return false; // key is not handled here
         }
      });

      ZXShowDlgRet ret = new ZXShowDlgRet();
      ret.Dlg = d;
      // LV is filled only when the content is a ZXListViewForDialog.
      if (aPrms.View instanceof ZXListViewForDialog)
         ret.LV = ( (ZXListViewForDialog) aPrms.View).GetListView();
      // Showing goes through the central overload so the dialog is tracked in OpenedDialog.
      ShowDialog(d, aPrms.DismissListener);

      return ret;
   }

   /**
    * The dialog's own dismiss listener is replaced by a wrapper, so callers must pass theirs in
    * aDismissListener rather than setting it on the dialog, or it is lost.
    */
   public static void// A central place to show all dialogs
   ShowDialog(Dialog aDlg, final DialogInterface.OnDismissListener aDismissListener)
   {
      // Added before show so CloseDialogs can find it; the wrapper below removes it again.
      OpenedDialog.add(aDlg);

      aDlg.setOnDismissListener(new DialogInterface.OnDismissListener()
      {
         @Override
         public void
         onDismiss(DialogInterface dialog)
         {
            // Removal runs before the caller's listener, so that listener already sees the list
            // without this dialog.
            OpenedDialog.remove(dialog);
            if (aDismissListener != null)
               aDismissListener.onDismiss(dialog);
            // BacklightManager() may return null, so each use is guarded.
            if (ZXApp.BacklightManager() != null)
               ZXApp.BacklightManager().UpdateBrightness();
         }
      });
      aDlg.show();
      ZXIBacklightManager bm = ZXApp.BacklightManager();
      if (bm != null)
         bm.UpdateBrightness();
   }

   /**
    * Shows a message with Yes and No buttons; each button dismisses the dialog and then calls its
    * listener with a null view. An empty or null message shows nothing and calls neither listener.
    */
   public static void AskYesNo(Context aCtx, String aTitle, String aMessage, final View.OnClickListener aYesListener,
         final View.OnClickListener aNoListener)
   {
      if (aMessage == null || aMessage.length() == 0)
         return;

      final ZXViewForDialog dlg = new ZXViewForDialog(ZXApp.Context);
      dlg.setOrientation(LinearLayout.VERTICAL);

      LinearLayout llMain = new LinearLayout(ZXApp.Context);
      llMain.setOrientation(LinearLayout.VERTICAL);
      dlg.addView(llMain);

      TextView tv = new TextView(ZXApp.Context);
      tv.setText(aMessage);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      // Margins scale with screen density: at 160 dpi they are 160 / 11 = 14 px on every side.
      params.leftMargin = ZXApp.System().DPI() / 11;
      params.rightMargin = params.leftMargin;
      params.topMargin = params.leftMargin;
      params.bottomMargin = params.leftMargin;
      // Minimum width is two thirds of the portrait width, e.g. 720 px gives 480 px, so short
      // messages don't produce a narrow box.
      tv.setMinimumWidth(ZXApp.System().PortraitScreenSize().Width * 2 / 3);
      llMain.addView(tv, params);

      LinearLayout ll = new LinearLayout(ZXApp.Context);
      ll.setOrientation(LinearLayout.HORIZONTAL);
      // Both buttons get weight 1 in this horizontal row, so they split its width equally.
      llMain.addView(ll, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

      Button btnYes = new Button(ZXApp.Context);
      LinearLayout.LayoutParams yesParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      yesParams.weight = 1;
      btnYes.setText(ZXApp.Strings().Get(R.string.yes));
      ll.addView(btnYes, yesParams);

      Button btnNo = new Button(ZXApp.Context);
      LinearLayout.LayoutParams noParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
      noParams.weight = 1;
      btnNo.setText(ZXApp.Strings().Get(R.string.no));
      ll.addView(btnNo, noParams);

      ZXApp.InterfaceSettingsApplier().Apply(llMain);

      btnYes.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void
         onClick(View v)
         {
            // ParentDialog() is the dialog that ShowDialog handed to this view, so the buttons
            // work only after ShowDialog below has run.
            dlg.ParentDialog().dismiss();
            if (aYesListener != null)
               aYesListener.onClick(null);
         }
      });

      btnNo.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void
         onClick(View v)
         {
            dlg.ParentDialog().dismiss();
            if (aNoListener != null)
               aNoListener.onClick(null);
         }
      });

      ZXShowDlgPrms prms = new ZXShowDlgPrms();
      prms.Title = aTitle;
      prms.View = dlg;
      ShowDialog(prms);
   }

   /** Show message in the shape of dialog. */
   public static void
   Message(String aMessage)
   {
      Message(aMessage, false);
   }

   /** Show message in the shape of dialog. */
   public static void
   Message(String aMessage, boolean aLinkify)
   {
      // Uses a fixed application-name title.
      Message("ZXReader", aMessage, aLinkify);
   }

   /** Show error message in the shape of dialog. */
   public static void
   Message(Throwable ex)
   {
      // Error dialogs use the localized error title and a text built from the exception by
      // ZXUtils.
      Message(ZXApp.Strings().Get(R.string.error), ZXUtils.PrepareExceptionForMessage(ex));
   }

   /** Show message in the shape of dialog. */
   public static void
   Message(String aTitle, String aMessage)
   {
      Message(aTitle, aMessage, false);
   }

   /** Show message in the shape of dialog. */
   public static void
   Message(String aTitle, String aMessage, boolean aLinkify)
   {
      Message(aTitle, aMessage, aLinkify, null);
   }

   /** Show message in the shape of dialog. */
   public static void
   Message(String aTitle, String aMessage, final DialogInterface.OnDismissListener aCloseListener)
   {
      Message(aTitle, aMessage, false, aCloseListener);
   }

   /** Show message in the shape of dialog. */
   public static void
   Message(String aTitle, String aMessage, boolean aLinkify, final DialogInterface.OnDismissListener aCloseListener)
   {
      // With nothing to show, the close listener is still called at once with a null dialog, so
      // callers that continue in it are not left waiting.
      if (aMessage == null || aMessage.length() == 0)
      {
         if (aCloseListener != null)
            aCloseListener.onDismiss(null);
         return;
      }

      final ZXViewForDialog dlg = new ZXViewForDialog(ZXApp.Context);
      dlg.setOrientation(LinearLayout.VERTICAL);

      TextView tv = new TextView(ZXApp.Context);
      tv.setText(aMessage);

      if (aLinkify)
      {
         // The auto-link mask is cleared, then Linkify adds web URL spans to the current text
         // only; other kinds of links stay plain.
         tv.setAutoLinkMask(0);
         Linkify.addLinks(tv, Linkify.WEB_URLS);
      }

      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      params.leftMargin = ZXApp.System().DPI() / 11;
      params.rightMargin = params.leftMargin;
      params.topMargin = params.leftMargin;
      params.bottomMargin = params.leftMargin;
      tv.setMinimumWidth(ZXApp.System().PortraitScreenSize().Width * 2 / 3);
      dlg.addView(tv, params);
      ZXApp.InterfaceSettingsApplier().Apply(dlg);

      ZXShowDlgPrms prms = new ZXShowDlgPrms();
      prms.Title = aTitle;
      // Message boxes have no buttons, so they must be cancelable to be closed by the back key or
      // the title bar's cancel action.
      prms.Cancelable = true;
      prms.DismissListener = aCloseListener;
      prms.View = dlg;
      ShowDialog(prms);
   }

   /**
    * Asks for one line of text; Apply dismisses and then passes the text to the listener, while
    * Cancel only dismisses and reports nothing. aMessage becomes the title.
    */
   public static void
   InputString(Context aCtx, String aMessage, String aDefValue, int aMaxLength, final ZXInputStringListener aListener)
   {
      final ZXViewForDialog dlg = new ZXViewForDialog(ZXApp.Context);
      dlg.setOrientation(LinearLayout.VERTICAL);

      final EditText et = new EditText(aCtx);
      et.setText(aDefValue);
      // LengthFilter caps typed or pasted input at aMaxLength characters.
      et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(aMaxLength) });

      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      params.leftMargin = ZXApp.System().DPI() / 11;
      params.rightMargin = params.leftMargin;
      params.topMargin = params.leftMargin;
      params.bottomMargin = params.leftMargin;
      params.weight = 1;
      et.setMinimumWidth(ZXApp.System().PortraitScreenSize().Width * 2 / 3);
      dlg.addView(et, params);

      // A LinearLayout is horizontal by default, which puts the two buttons side by side.
      LinearLayout ll = new LinearLayout(ZXApp.Context);
      dlg.addView(ll, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

      Button btnYes = new Button(ZXApp.Context);
      LinearLayout.LayoutParams yesParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      yesParams.weight = 1;
      btnYes.setText(ZXApp.Strings().Get(R.string.apply));
      btnYes.setSingleLine();
      ll.addView(btnYes, yesParams);

      Button btnNo = new Button(ZXApp.Context);
      LinearLayout.LayoutParams noParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
      noParams.weight = 1;
      btnNo.setText(ZXApp.Strings().Get(R.string.cancel));
      btnNo.setSingleLine();
      ll.addView(btnNo, noParams);

      ZXApp.InterfaceSettingsApplier().Apply(dlg);

      btnYes.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void
         onClick(View v)
         {
            // The EditText keeps its content after the dismiss, so reading it afterwards still
            // gets the entered value.
            dlg.ParentDialog().dismiss();
            String newVal = et.getText().toString();
            if (aListener != null)
               aListener.InputStringEntered(newVal);
         }
      });

      btnNo.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void
         onClick(View v)
         {
            dlg.ParentDialog().dismiss();
         }
      });

      ZXShowDlgPrms prms = new ZXShowDlgPrms();
      prms.Title = aMessage;
      prms.View = dlg;
      ShowDialog(prms);
   }

   /**
    * The text field starts empty; aDefValue reaches it only through the spinner, when the
    * selection loop below picks the matching entry and onItemSelected copies it in.
    * aInputStringListener must not be null, since Apply calls it unguarded.
    */
   public static void// Lets the user type a value or pick an existing one
   InputOrChooseExistingString(Activity context, String aTitle, String aDefValue, int aMaxLength,
         final String[] existing,
         final ZXInputStringListener aInputStringListener, View... aExtraParams)
   {
      final ZXViewForDialog dlg = new ZXViewForDialog(context);
      dlg.setOrientation(LinearLayout.VERTICAL);

      IZXTextViewCommon tv = new ZXTextViewExt(ZXApp.Context);
      tv.Text(ZXApp.Strings().Get(R.string.enter_value));
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      dlg.addView( (View) tv, params);

      final EditText et = new EditText(ZXApp.Context);
      et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(aMaxLength) });

      dlg.addView(et, params);

      tv = new ZXTextViewExt(ZXApp.Context);
      tv.Text(ZXApp.Strings().Get(R.string.or_choose_existing));
      dlg.addView( (View) tv, params);

      ZXSpinnerStringAdapter strAdapter = new ZXSpinnerStringAdapter(ZXApp.Context, existing, 2);
      final NoTitleSpinner spinner = new NoTitleSpinner(ZXApp.Context);
      spinner.setAdapter(strAdapter);
      spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
      {
         @Override
         public void
         onItemSelected(AdapterView<?> parent, View view, int pos, long id)
         {
            // Every selection overwrites whatever was typed with the chosen string.
            et.setText(existing[pos]);
         }

         @Override
         public void
         onNothingSelected(AdapterView<?> parent)
         {
         }
      });
      dlg.addView(spinner, params);

      // Caller-supplied views sit between the spinner and the buttons, sharing the same layout
      // params object.
      for (View v: aExtraParams)
         dlg.addView(v, params);

      LinearLayout llHor = new LinearLayout(ZXApp.Context);
      llHor.setOrientation(LinearLayout.HORIZONTAL);
      dlg.addView(llHor, params);

      params.weight = 1;
      Button btn = new Button(ZXApp.Context);
      btn.setText(ZXApp.Strings().Get(R.string.apply));
      btn.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void
         onClick(View v)
         {
            // Unlike InputString, the listener runs before the dismiss.
            aInputStringListener.InputStringEntered(et.getText().toString());
            dlg.ParentDialog().dismiss();
         }
      });
      llHor.addView(btn, params);

      Button btnCancel = new Button(ZXApp.Context);
      btnCancel.setText(ZXApp.Strings().Get(R.string.cancel));
      btnCancel.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void
         onClick(View v)
         {
            dlg.ParentDialog().dismiss();
         }
      });
      llHor.addView(btnCancel, params);

      ZXApp.InterfaceSettingsApplier().Apply(dlg);
      // Width is the portrait width minus 20 px, e.g. 720 px gives 700 px.
      dlg.setMinimumWidth(ZXApp.System().PortraitScreenSize().Width - 20);

      // To select the desired item in the spinner
      for (int i = 0; i < existing.length; i++)
      {
         // There is no break: if aDefValue appears more than once the last match is selected, and
         // with no match this loop leaves the selection untouched.
         if (aDefValue.equals(existing[i]))
         {
            spinner.setSelection(i);
         }
      }

      ZXShowDlgPrms prms = new ZXShowDlgPrms();
      prms.Title = aTitle;
      prms.View = dlg;
      ShowDialog(prms);
   }

   /**
    * Shows login and password fields, prefilled from aLoginPwd when it is not null, each capped at
    * 50 characters. Apply reports both strings through OnSuccess and then dismisses; Cancel, back
    * or any other cancel reports OnCancel through the cancel listener. aListener must not be null.
    */
   public static void
   InputLoginPwd(Context aCtx, ZXLoginPwd aLoginPwd, final ZXInputLoginPwdListener aListener)
   {
      // llMain holds llVert, which holds one row per field and then a row of buttons.
      LinearLayout llMain = ZXViewUtils.CreateLinearLayout(aCtx, false, true);
      LinearLayout llVert = ZXViewUtils.CreateLinearLayout(aCtx, false, true);
      ZXViewUtils.AddView(llMain, llVert, true, false, 1, Gravity.CENTER_VERTICAL);

      // Padding scales with density but never drops below 3 px: 160 dpi gives 6 px, 60 dpi gives
      // max(3, 2) = 3 px.
      final int padding = Math.max(3, ZXApp.System().DPI() / 25);

      llVert.setPadding(padding, padding, padding, padding);

      LinearLayout ll = ZXViewUtils.CreateLinearLayout(aCtx, false, false);

      TextView tv = new TextView(aCtx);
      tv.setText(R.string.login);
      ZXViewUtils.AddView(ll, tv, true, false, 2, Gravity.CENTER_VERTICAL);

      final EditText login = new EditText(aCtx);
      if (aLoginPwd != null)
         login.setText(aLoginPwd.Login);
      login.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50) });
      ZXViewUtils.AddView(ll, login, true, false, 1, Gravity.CENTER_VERTICAL);

      ZXViewUtils.AddView(llVert, ll, true, false, LinearLayout.LayoutParams.MATCH_PARENT,
            Gravity.LEFT);

      ll = ZXViewUtils.CreateLinearLayout(aCtx, false, false);
      TextView tvPwd = new TextView(aCtx);
      tvPwd.setText(R.string.pwd);
      ZXViewUtils.AddView(ll, tvPwd, true, false, 2, Gravity.CENTER_VERTICAL);

      final EditText pwd = new EditText(aCtx);
      // Masks the typed password on screen.
      pwd.setTransformationMethod(new PasswordTransformationMethod());
      if (aLoginPwd != null)
         pwd.setText(aLoginPwd.Pwd);
      pwd.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50) });
      ZXViewUtils.AddView(ll, pwd, true, false, 1, Gravity.CENTER_VERTICAL);

      ZXViewUtils.AddView(llVert, ll, true, false, LinearLayout.LayoutParams.MATCH_PARENT,
            Gravity.LEFT);

      ll = ZXViewUtils.CreateLinearLayout(aCtx, false, false);

      Button btnApply = new Button(aCtx);
      btnApply.setText(ZXApp.Strings().Get(R.string.apply));
      btnApply.setSingleLine();
      ZXViewUtils.AddView(ll, btnApply, true, false, 1, Gravity.CENTER_VERTICAL);

      Button btnCancel = new Button(aCtx);
      btnCancel.setText(ZXApp.Strings().Get(R.string.cancel));
      btnCancel.setSingleLine();
      ZXViewUtils.AddView(ll, btnCancel, true, false, 1, Gravity.CENTER_VERTICAL);

      ZXViewUtils.AddView(llVert, ll, true, false, LinearLayout.LayoutParams.MATCH_PARENT,
            Gravity.LEFT);

      // Three quarters of the portrait width, e.g. 720 px gives 540 px.
      llVert.setMinimumWidth(ZXApp.System().PortraitScreenSize().Width * 3 / 4);

      ZXApp.InterfaceSettingsApplier().Apply(llVert);

      ZXShowDlgPrms prms = new ZXShowDlgPrms();
      prms.View = llMain;
      prms.Cancelable = true;
      // dismiss() from Apply does not run this listener, so one Apply never reports both OnSuccess
      // and OnCancel.
      prms.CancelListener = new DialogInterface.OnCancelListener() {
         @Override
         public void
         onCancel(DialogInterface dialog)
         {
            aListener.OnCancel();
         }
      };
      // Button handlers are attached after showing because they need the returned dialog.
      final ZXShowDlgRet dlg = ShowDialog(prms);

      btnApply.setOnClickListener(new View.OnClickListener() {
         @Override
         public void
         onClick(View v)
         {
            String newLogin = login.getText().toString();
            String newPwd = pwd.getText().toString();
            aListener.OnSuccess(newLogin, newPwd);
            dlg.Dlg.dismiss();
         }
      });

      btnCancel.setOnClickListener(new View.OnClickListener() {
         @Override
         public void
         onClick(View v)
         {
            // cancel() routes the Cancel button through the same OnCancel path as the back key.
            dlg.Dlg.cancel();
         }
      });
   }

   /**
    * Dismisses every tracked dialog, oldest first, without running their dismiss wrappers, so
    * callers' dismiss listeners are not called and brightness is not refreshed.
    */
   public static void
   CloseDialogs()
   {
      while (OpenedDialog.size() != 0)
      {
         Dialog d = OpenedDialog.get(0);
         // Clearing the listener first stops the wrapper from removing the dialog a second time
         // and from calling caller code while the loop runs.
         d.setOnDismissListener(null);
         // Removing before dismiss makes each pass shrink the list, so the loop ends.
         OpenedDialog.remove(d);
         d.dismiss();
      }
   }

   /**
    * Dialogs currently shown, in show order; public and static, shared by ShowDialog, its dismiss
    * wrapper and CloseDialogs. The capacity of 5 only sizes the initial backing array.
    */
   public static ArrayList<Dialog> OpenedDialog = new ArrayList<Dialog>(5);
}
