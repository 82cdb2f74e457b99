/*
 * Android-backed implementation of the system provider that answers screen, input, storage,
 * clipboard, vibration and e-ink device queries through ZXApp.Context. The portrait screen size is
 * computed once and cached. The five e-ink flags start as null and are all filled in one pass by
 * _PrepareEInkState the first time any of their getters runs, using Build fields read by
 * reflection. The combined getters IsEInkNookAny and IsEInk build on those cached flags, and the
 * Sony update-mode getters return fixed bit masks, one of them depending on the configuration.
 */
package ru.caldenor.zxreader.ZXReader2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import ru.caldenor.zxreader.ZXCommon.ZXSize;
import ru.caldenor.zxreader.ZXReaderActivity;
import ru.caldenor.zxreader.ZXUtils;

class ZXSystem implements ZXISystemProvider
{
    /**
     * Nullable wrapper: null means detection has not run yet, and a non-null value is the cached
     * answer for the rest of the object's life.
     */
    private Boolean iIsEInkTexet;
    private Boolean iIsEInkOnyx;
    private Boolean iIsEInkSony;
    private Boolean iIsEInkNook1;
    private Boolean iIsEInkNook2;

    private static final int EINK_WAVEFORM_MODE_GC16 = 0x0002;
    private static final int EINK_UPDATE_MODE_FULL = 0x0020;
    private static final int EINK_WAVEFORM_MODE_AUTO = 0x0004;
    private static final int EINK_WAIT_MODE_WAIT = 0x0040;
    /**
     * The fast mode uses only the GC16 waveform bit, 0x0002.
     */
    private int EInkSonyFastUpdateMode = EINK_WAVEFORM_MODE_GC16;
    /**
     * The full mode ORs three flags: 0x0002 | 0x0020 | 0x0040 = 0x0062.
     */
    private int EInkSonyFullUpdateMode = EINK_WAVEFORM_MODE_GC16 | EINK_UPDATE_MODE_FULL | EINK_WAIT_MODE_WAIT;

    public int DPI() {
        return ZXApp.Context.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * Cached after the first call, so later rotation does not change it.
     */
    private ZXSize iPortraitScreenSize;
    public ZXSize PortraitScreenSize() {
        if (iPortraitScreenSize == null) {
            DisplayMetrics metrics = new DisplayMetrics();
            ZXApp.Context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // The shorter side becomes Width and the longer side Height, so a 1280x800 landscape
            // reading is stored as 800x1280.
            iPortraitScreenSize = new ZXSize(ZXUtils.Min(metrics.widthPixels, metrics.heightPixels), ZXUtils.Max(metrics.widthPixels, metrics.heightPixels));
        }
        return iPortraitScreenSize;
    }

    public boolean IsSmallResolution() {
        // Tests the shorter screen side: a 240x320 screen counts as small, a 480x800 one does not.
        return PortraitScreenSize().Width <= 300;
    }

    public ZXSize CurrentScreenSize() {
        // The decor view reports 0x0 until it has been laid out, which IsPortrait has to allow
        // for.
        View v = ZXApp.Context.getWindow().getDecorView();
        return new ZXSize(v.getWidth(), v.getHeight());
    }

    public int ApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    public boolean IsImmersiveModeAllowed() {
        return Build.VERSION.SDK_INT >= 19;
    }

    public boolean IsPortrait() {
        ZXSize sz = CurrentScreenSize();
        // A zero dimension (layout not done yet) and a square screen both count as portrait.
        return sz.Width == 0 || sz.Height == 0 || sz.Height >= sz.Width;
    }

    public void SetBrightness(Window aWindow, float aBrightness) {
        WindowManager.LayoutParams winParams = aWindow.getAttributes();
        winParams.screenBrightness = aBrightness;
        // The layout params are passed to _SetShutdownKeysPrms before setAttributes, so whatever
        // it sets goes out in the same update.
        _SetShutdownKeysPrms(winParams);
        // Changes to the params object take effect only once they are written back with
        // setAttributes.
        aWindow.setAttributes(winParams);
    }

    private static void _SetShutdownKeysPrms(WindowManager.LayoutParams winParams) {
    }

    public void CloseKeyboard(View aEditView) {
        InputMethodManager imm = (InputMethodManager) ZXApp.Context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A flag value of 0 hides the soft keyboard with no extra conditions.
        imm.hideSoftInputFromWindow(aEditView.getWindowToken(), 0);
    }

    public boolean IsKeyboardActive() {
        InputMethodManager imm = (InputMethodManager) ZXApp.Context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Reports whether some view currently holds an input connection, which is what "keyboard
        // active" means here.
        return imm.isAcceptingText();
    }

    public void ToClipboard(String aText) {
        ClipboardManager clipboard = (android.text.ClipboardManager) ZXApp.Context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(aText);
    }

    public void Vibro() {
        // Vibrates only when the Vibro setting is on, for a fixed 70 ms pulse.
        if (ZXApp.Config().Vibro()) {
            Vibrator v = (Vibrator) ZXApp.Context.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(70);
        }
    }

    @Override
    public byte SDCardState() {
        String state = Environment.getExternalStorageState();
        // MEDIA_MOUNTED maps to PRESENT, MEDIA_MOUNTED_READ_ONLY maps to NOT_WRITEABLE, and every
        // other state (removed, unmounted, checking and so on) maps to NOT_PRESENT.
        return Environment.MEDIA_MOUNTED.equals(state)
                ? ZXSDCardState.PRESENT
                : (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ? ZXSDCardState.NOT_WRITEABLE : ZXSDCardState.NOT_PRESENT);
    }

    public int SystemCfgScreenOffTimeout() {
        // The default holds if the setting is missing or any exception is thrown while it is read.
        int res = 15000;
        try {
            res = android.provider.Settings.System.getInt(ZXApp.Context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
        }
        catch (Exception e) {
        }
        return res;
    }

    public boolean IsEInkTexet() {
        // The first call to any e-ink getter fills all five flags at once, so each later call just
        // returns the cached value.
        if (iIsEInkTexet == null) _PrepareEInkState();
        return iIsEInkTexet;
    }

    public boolean IsEInkOnyx() {
        if (iIsEInkOnyx == null) _PrepareEInkState();
        return iIsEInkOnyx;
    }

    public boolean IsEInkSony() {
        if (iIsEInkSony == null) _PrepareEInkState();
        return iIsEInkSony;
    }

    public boolean IsEInkNook1() {
        if (iIsEInkNook1 == null) _PrepareEInkState();
        return iIsEInkNook1;
    }

    public boolean IsEInkNook2() {
        if (iIsEInkNook2 == null) _PrepareEInkState();
        return iIsEInkNook2;
    }

    public boolean IsEInkNookAny() {
        return IsEInkNook1() || IsEInkNook2();
    }

    public boolean IsEInk() {
        // True when any one of the four device families is detected.
        return IsEInkSony() || IsEInkNookAny() || IsEInkOnyx() || IsEInkTexet();
    }

    public int EInkSonyFastUpdateMode() {
        // When the EInkFastUpdateCnt setting is 0, this returns the literal 4 (the same value as
        // EINK_WAVEFORM_MODE_AUTO) instead of the GC16 mode.
        return ZXApp.Config().EInkFastUpdateCnt() != 0 ? EInkSonyFastUpdateMode : 4;
    }

    public int EInkSonyFullUpdateMode() {
        return EInkSonyFullUpdateMode;
    }




    /**
     * Every comparison ignores case, and all five fields are assigned here, so none of the getters
     * sees null after this runs.
     */
    private void _PrepareEInkState() {
        String manufacturer = getBuildField("MANUFACTURER");
        String model = getBuildField("MODEL");
        String device = getBuildField("DEVICE");
        // A match needs both the manufacturer and one of the listed model strings.
        iIsEInkSony = manufacturer.equalsIgnoreCase("Sony") && (model.equalsIgnoreCase("PRS-T1") || model.equalsIgnoreCase("PRS-T2"));
        iIsEInkNook1 = manufacturer.equalsIgnoreCase("barnesandnoble") && model.equalsIgnoreCase("NOOK") && device.equalsIgnoreCase("zoom2");
        // The same manufacturer and device strings as the line above, but with a different set of
        // model strings.
        iIsEInkNook2 = manufacturer.equalsIgnoreCase("barnesandnoble") && (model.equalsIgnoreCase("BNRV300") || model.equalsIgnoreCase("BNRV350") || model.equalsIgnoreCase("BNRV500")) && device.equalsIgnoreCase("zoom2");
        // Needs the model and the device to equal the same one of three identifiers.
        iIsEInkOnyx = (model.equalsIgnoreCase("i63sml_hd") && device.equalsIgnoreCase("i63sml_hd")) || (model.equalsIgnoreCase("i63ml_hd") && device.equalsIgnoreCase("i63ml_hd")) || (model.equalsIgnoreCase("i63sl_hd") && device.equalsIgnoreCase("i63sl_hd"));
        iIsEInkTexet = model.equalsIgnoreCase("rk29sdk") && device.equalsIgnoreCase("Texet");
    }

    /**
     * Reads a public static field of Build by name through reflection.
     */
    private static String getBuildField(String fieldName) {
        String res = "";
        try {
            res = (String)Build.class.getField(fieldName).get(null);
        }
        catch (Exception ignored) {
        }
        // Any reflection failure leaves the empty string, which matches none of the device
        // comparisons.
        return res;
    }

    public boolean IsNoKeyboard() {
        // True when the device reports no hardware keyboard.
        return ZXApp.Context.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_NOKEYS;
    }

    public void RestartApp() {
        Intent mStartActivity = new Intent(ZXApp.Context, ZXReaderActivity.class);
        int mPendingIntentId = 345665536;

        // FLAG_CANCEL_CURRENT drops any earlier pending intent with the same request code before
        // this one is created.
        PendingIntent mPendingIntent = PendingIntent.getActivity(ZXApp.Context, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager)ZXApp.Context.getSystemService(Context.ALARM_SERVICE);
        // The alarm is set for 2000 ms from now using wall-clock time, and it has to be registered
        // before the process exits.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, mPendingIntent);
        // Ends the whole process at once, and the alarm then starts ZXReaderActivity fresh.
        System.exit(0);
    }
}
