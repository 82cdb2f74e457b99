package ru.caldenor.zxreader.ZXDialogsHelper;

import CaldeNor.ZXReader.R;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.caldenor.zxreader.CommonClasses.ZXViewIView;
import ru.caldenor.zxreader.ZXInterfaces.ZXIStringProvider;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXUtils;
import ru.caldenor.zxreader.ZXViewUtils;

/**
 * Отображение диалогов: вопросов (да/нет), сообщений, запроса строки
 */

public abstract class ZXDialogHelper {
    /**
     * Отображает диалог, предоставляющий пользователю выбор "да" или "нет",
     * которые связываются с переданными методами обратного вызова соответственно.
     * Диалог закрывается до вызова метода обратного вызова; если метод не задан (null),
     * нажатие кнопки только закрывает диалог.
     * @param aCtx Контекст активити
     * @param aMessage Сообщение, отображаемое в центре диалога
     * @param aYesListener Метод обратного вызова для кнопки Да
     * @param aNoListener Метод обратного вызова для кнопки Нет
     */

    public static void AskYesNo(Context aCtx, String aMessage, final View.OnClickListener aYesListener,
                                final View.OnClickListener aNoListener) {
        // Nothing is shown and neither listener is called when the message is null or empty.
        if (aMessage == null || aMessage.length() == 0)
            return;

        LinearLayout llMain = new LinearLayout(ZXApp.Context);
        llMain.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(ZXApp.Context);
        tv.setText(aMessage);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins scale with screen density: at 440 dpi each side gets 440 / 11 = 40 px.
        params.leftMargin = ZXApp.System().DPI() / 11;
        params.rightMargin = params.leftMargin;
        params.topMargin = params.leftMargin;
        params.bottomMargin = params.leftMargin;

        // The minimum width is two thirds of the portrait width whatever the current orientation,
        // e.g. 1080 * 2 / 3 = 720 px.
        tv.setMinimumWidth(ZXApp.System().PortraitScreenSize().Width * 2 / 3);
        llMain.addView(tv, params);

        LinearLayout ll = new LinearLayout(ZXApp.Context);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        llMain.addView(ll, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // The string provider may be null here, so the button captions fall back to fixed English
        // text.
        ZXIStringProvider strs = ZXApp.Strings();

        Button btnYes = new Button(ZXApp.Context);
        LinearLayout.LayoutParams yesParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Equal weights split the button row evenly between Yes and No.
        yesParams.weight = 1;
        btnYes.setText(strs == null ? "Yes" : strs.Get(R.string.yes));
        ll.addView(btnYes, yesParams);

        Button btnNo = new Button(ZXApp.Context);
        LinearLayout.LayoutParams noParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        noParams.weight = 1;
        btnNo.setText(strs == null ? "No" : strs.Get(R.string.no));
        ll.addView(btnNo, noParams);


        // The dialog is created before the click handlers because both of them close it.
        final ZXViewIView vv = new ZXViewIView(llMain, false, null);

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is already closed when the listener runs, and the listener receives
                // null instead of the button.
                vv.Close();
                if (aYesListener != null)
                    aYesListener.onClick(null);
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vv.Close();
                if (aNoListener != null)
                    aNoListener.onClick(null);
            }
        });

        // The text size is set by hand only when no interface settings applier exists, e.g. 440 /
        // 8 = 55 px at 440 dpi.
        if (ZXApp.InterfaceSettingsApplier() == null)
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ZXApp.System().DPI() / 8);
        else
            ZXApp.InterfaceSettingsApplier().Apply(llMain);

        ZXApp.Show(vv, ZXApp.ShowView2_ByContent);
    }


    /**
     * Отображает диалог с сообщением. Не преобразует ссылки в тексте, чтобы они отображались как ссылки.
     * @param aMessage Сообщение, отображаемое в центре диалога
     */
    public static void Message(String aMessage) {
        Message(aMessage, false);
    }


    /**
     * Отображает диалог с сообщением.
     * @param aMessage Сообщение, отображаемое в центре диалога
     * @param aLinkify Преобразовывать ли ссылки в сообщении так, чтобы они отображались как ссылки.
     */
    public static void Message(String aMessage, boolean aLinkify) {
        // The title is always the fixed "ZXReader" text.
        Message("ZXReader", aMessage, aLinkify);
    }


    /**
     * Отображает диалог с сообщением об исключении.
     * @param ex Объект исключения
     */
    public static void Message(Throwable ex) {
        // Unlike AskYesNo, this relies on ZXApp.Strings() being non-null.
        Message(ZXApp.Strings().Get(R.string.error), ZXUtils.PrepareExceptionForMessage(ex));
    }


    /**
     * Отображает диалог с сообщением.
     * @param aTitle Заголовок диалога
     * @param aMessage Сообщение, отображаемое в центре диалога
     */
    public static void Message(String aTitle, String aMessage) {
        Message(aTitle, aMessage, false);
    }


    /**
     * Отображает диалог с сообщением.
     * @param aTitle Заголовок диалога
     * @param aMessage Сообщение, отображаемое в центре диалога
     * @param aLinkify Преобразовывать ли ссылки в сообщении так, чтобы они отображались как ссылки.
     */
    public static void Message(String aTitle, String aMessage, boolean aLinkify) {
        Message(aTitle, aMessage, aLinkify, null);
    }


    /**
     * Отображает диалог с сообщением. По закрытии диалога вызывается aCloseListener.
     * @param aTitle Заголовок диалога
     * @param aMessage Сообщение, отображаемое в центре диалога
     * @param aCloseListener Обработчик, который вызывается при закрытии диалога.
     */
    public static void Message(String aTitle, String aMessage, DialogInterface.OnDismissListener aCloseListener) {
        Message(aTitle, aMessage, false, aCloseListener);
    }


    /**
     * Отображает диалог с сообщением. По закрытии диалога вызывается aCloseListener.
     * Если сообщение пустое, диалог не отображается, а aCloseListener вызывается сразу.
     * @param aTitle Заголовок диалога
     * @param aMessage Сообщение, отображаемое в центре диалога
     * @param aLinkify Преобразовывать ли ссылки в сообщении так, чтобы они отображались как ссылки.
     * @param aCloseListener Обработчик, который вызывается при закрытии диалога.
     */
    public static void Message(String aTitle, String aMessage, boolean aLinkify, DialogInterface.OnDismissListener aCloseListener) {
        // With an empty message, the close listener is still called once, with a null dialog, so
        // code waiting on it carries on.
        if (aMessage == null || aMessage.length() == 0) {
            if (aCloseListener != null)
                aCloseListener.onDismiss(null);
            return;
        }

        LinearLayout dlg = new LinearLayout(ZXApp.Context);
        dlg.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(ZXApp.Context);
        tv.setText(aMessage);

        if (aLinkify) {
            // The auto-link mask is cleared and only web URLs are turned into links.
            tv.setAutoLinkMask(0);
            Linkify.addLinks(tv, Linkify.WEB_URLS);
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = ZXApp.System().DPI() / 11;
        params.rightMargin = params.leftMargin;
        params.topMargin = params.leftMargin;
        params.bottomMargin = params.leftMargin;

        tv.setMinimumWidth(ZXApp.System().PortraitScreenSize().Width * 2 / 3);
        dlg.addView(tv, params);

        // This relies on an interface settings applier being present, unlike AskYesNo, which only
        // checks for it.
        ZXApp.InterfaceSettingsApplier().Apply(dlg);

        ZXApp.Show(new ZXViewIView(dlg, aCloseListener), ZXApp.ShowView2_ByContent);
    }


    /** Отображает диалог, в котором можно ввести строку.
     *
     * @param aCtx Контекст активити
     * @param aMessage Сообщение (в диалоге не отображается)
     * @param aDefValue Текущее значение
     * @param aMaxLength Максимальная длина строки, которую можно ввести
     * @param aSingleLine Несколько строк или одна
     * @param aListener Обработчик, который вызывается после ввода строки. Диалог закрывается до вызова обработчика.
     */

    public static void InputString(Context aCtx, String aMessage, String aDefValue, int aMaxLength,
                                   boolean aSingleLine, final ZXInputStringListener aListener) {
        final LinearLayout dlg = new LinearLayout(ZXApp.Context);
        dlg.setOrientation(LinearLayout.VERTICAL);

        // The dialog is created before the button handlers because both of them close it.
        final ZXViewIView vv = new ZXViewIView(dlg, false, null);

        final EditText et = new EditText(aCtx);
        et.setText(aDefValue);
        if(aSingleLine)
            et.setSingleLine();
        // The length filter is set after the default value, so it limits later edits and does not
        // cut aDefValue.
        et.setFilters(new InputFilter[] {new InputFilter.LengthFilter(aMaxLength)});
        et.setGravity(Gravity.TOP);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = ZXApp.System().DPI() / 11;
        params.rightMargin = params.leftMargin;
        params.topMargin = params.leftMargin;
        params.bottomMargin = params.leftMargin;
        // Weight 1 lets the editor take the vertical space left above the buttons.
        params.weight = 1;
        et.setMinimumWidth(ZXApp.System().PortraitScreenSize().Width * 2 / 3);
        dlg.addView(et, params);


        LinearLayout ll = new LinearLayout(ZXApp.Context);
        dlg.addView(ll, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        Button btnYes = new Button(ZXApp.Context);
        LinearLayout.LayoutParams yesParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        yesParams.weight = 1;
        btnYes.setText(ZXApp.Strings().Get(R.string.apply));
        btnYes.setSingleLine();
        ll.addView(btnYes, yesParams);

        Button btnNo = new Button(ZXApp.Context);
        LinearLayout.LayoutParams noParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        noParams.weight = 1;
        btnNo.setText(ZXApp.Strings().Get(R.string.cancel));
        btnNo.setSingleLine();
        ll.addView(btnNo, noParams);


        ZXApp.InterfaceSettingsApplier().Apply(dlg);

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing first does not lose the text, because the EditText still holds it. The
                // listener gets the text as typed, possibly empty.
                vv.Close();
                String newVal = et.getText().toString();
                if(aListener != null)
                    aListener.InputStringEntered(newVal);
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog and calls no listener.
                vv.Close();
            }
        });


        ZXApp.Show(vv, ZXApp.ShowView2_ByContent);
    }


    /**
     * Shows a login and password dialog. aLoginPwd may be null to start with empty fields.
     * aListener must not be null, because every outcome calls it.
     */
    public static void InputLoginPwd(Context aCtx, ZXLoginPwd aLoginPwd, final ZXInputLoginPwdListener aListener) {
        LinearLayout llMain = ZXViewUtils.CreateLinearLayout(aCtx, false, true);

        LinearLayout llVert = ZXViewUtils.CreateLinearLayout(aCtx, false, true);
        ZXViewUtils.AddView(llMain, llVert, true, false, 1, Gravity.CENTER_VERTICAL);
        // Padding is DPI / 25 with a floor of 3 px, e.g. 440 / 25 = 17 px, while 60 dpi gives 2
        // and is raised to 3.
        int padding = Math.max(3, ZXApp.System().DPI() / 25);
        llVert.setPadding(padding, padding, padding, padding);

        LinearLayout llHor = ZXViewUtils.CreateLinearLayout(aCtx, false, false);
        TextView loginLabel = new TextView(aCtx);
        loginLabel.setText(R.string.login);
        ZXViewUtils.AddView(llHor, loginLabel, true, false, 2, Gravity.CENTER_VERTICAL);

        final EditText login = new EditText(aCtx);
        if(aLoginPwd != null)
            login.setText(aLoginPwd.Login);
        login.setSingleLine();
        // Login and password are each limited to 50 characters.
        login.setFilters(new InputFilter[] {new InputFilter.LengthFilter(50)});
        ZXViewUtils.AddView(llHor, login, true, false, 1, Gravity.CENTER_VERTICAL);

        ZXViewUtils.AddView(llVert, llHor, true, false, -1, Gravity.LEFT);

        llHor = ZXViewUtils.CreateLinearLayout(aCtx, false, false);
        TextView pwdLabel = new TextView(aCtx);
        pwdLabel.setText(R.string.pwd);
        ZXViewUtils.AddView(llHor, pwdLabel, true, false, 2, Gravity.CENTER_VERTICAL);

        final EditText pwd = new EditText(aCtx);
        // The password field shows masked characters, including the prefilled value.
        pwd.setTransformationMethod(new PasswordTransformationMethod());
        if(aLoginPwd != null)
            pwd.setText(aLoginPwd.Pwd);
        pwd.setSingleLine();
        pwd.setFilters(new InputFilter[] {new InputFilter.LengthFilter(50)});
        ZXViewUtils.AddView(llHor, pwd, true, false, 1, Gravity.CENTER_VERTICAL);

        ZXViewUtils.AddView(llVert, llHor, true, false, -1, Gravity.LEFT);

        llHor = ZXViewUtils.CreateLinearLayout(aCtx, false, false);
        final Button btnApply = new Button(aCtx);
        btnApply.setText(ZXApp.Strings().Get(R.string.apply));
        btnApply.setSingleLine();
        ZXViewUtils.AddView(llHor, btnApply, true, false, 1, Gravity.CENTER_VERTICAL);

        final Button btnCancel = new Button(aCtx);
        btnCancel.setText(ZXApp.Strings().Get(R.string.cancel));
        btnCancel.setSingleLine();
        ZXViewUtils.AddView(llHor, btnCancel, true, false, 1, Gravity.CENTER_VERTICAL);

        ZXViewUtils.AddView(llVert, llHor, true, false, -1, Gravity.LEFT);

        // The minimum width is three quarters of the portrait width, e.g. 1080 * 3 / 4 = 810 px.
        llVert.setMinimumWidth(ZXApp.System().PortraitScreenSize().Width * 3 / 4);

        ZXApp.InterfaceSettingsApplier().Apply(llVert);
        final ZXViewIView vv = new ZXViewIView(llMain, null);
        // Cancelling the dialog is reported to the listener as OnCancel.
        vv.SetOnCancelListener(new ZXViewIView.ZXICancelListener() {
            @Override
            public void OnCancel() {
                aListener.OnCancel();
            }
        });

        ZXApp.Show(vv, ZXApp.ShowView2_ByContent);

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newLogin = login.getText().toString();
                String newPwd = pwd.getText().toString();
                // Here the listener runs before the dialog closes, the reverse of the other
                // dialogs.
                aListener.OnSuccess(newLogin, newPwd);
                vv.Close();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Cancel button closes the dialog and reports OnCancel itself.
                vv.Close();
                aListener.OnCancel();
            }
        });
    }
}
