/*
 * Supplies the device and platform queries and actions behind ZXISystemProvider: screen density,
 * size and orientation, soft keyboard, clipboard, vibration, storage state, screen-off timeout,
 * E-Ink device detection and a delayed restart. Most calls go through the shared ZXApp.Context.
 * Portrait screen size and the E-Ink flags are worked out on first request and then kept in
 * fields. One pass over the build properties fills all five E-Ink flags together.
 */
package CaldeNor.ZXReader.ZXReader2;

import CaldeNor.ZXReader.ZXCommon.ZXSize;
import CaldeNor.ZXReader.ZXReaderActivity;
import CaldeNor.ZXReader.ZXUtils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

class ZXSystem implements ZXISystemProvider {

    /**
     * Mode that EInkSonyFastUpdateMode returns when the configured fast-update count is zero.
     */
    private static final int EINK_WAVEFORM_MODE_AUTO = 4;

    private int EInkSonyFastUpdateMode = 2; // android.view.WaveForm.GC16
    private int EInkSonyFullUpdateMode = 98; // android.view.WaveForm.GC16|android.view.UpdateMode.FULL|android.view.WaveForm.WaitMode.WAIT

    @Override
    public int DPI() {
        return ZXApp.Context.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * Filled on the first PortraitScreenSize call and never refreshed afterwards.
     */
    private ZXSize iPortraitScreenSize;

    @Override
    public ZXSize PortraitScreenSize() {
        if (iPortraitScreenSize == null) {
            DisplayMetrics metrics = new DisplayMetrics();
            ZXApp.Context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Puts the shorter side in Width. For example, metrics read in landscape as 1920x1080
            // become 1080x1920, so the result does not depend on the current rotation.
            iPortraitScreenSize = new ZXSize(ZXUtils.Min(metrics.widthPixels, metrics.heightPixels), ZXUtils.Max(metrics.widthPixels, metrics.heightPixels));
        }
        return iPortraitScreenSize;
    }

    @Override
    public boolean IsSmallResolution() {
        // Tests the shorter side, so a 240x400 screen counts as small in either orientation.
        return PortraitScreenSize().Width <= 300;
    }

    @Override
    public ZXSize CurrentScreenSize()
    {
        // Uses the decor view's laid-out size, which is 0x0 before the first layout pass.
        View v = ZXApp.Context.getWindow().getDecorView();
        return new ZXSize(v.getWidth(), v.getHeight());
    }

    @Override
    public int ApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    @Override
    public boolean IsImmersiveModeAllowed() {
        return Build.VERSION.SDK_INT >= 19; // kitkat
    }

    @Override
    public boolean IsPortrait()
    {
        ZXSize sz = CurrentScreenSize();
        // A zero-sized view counts as portrait. A square view also counts as portrait, because
        // equal sides pass the >= test.
        return sz.Width == 0 || sz.Height == 0 || sz.Height >= sz.Width;
    }

    @Override
    public void SetBrightness(Window win, float val) {
        WindowManager.LayoutParams winParams = win.getAttributes();
        winParams.screenBrightness = val;
        _SetShutdownKeysPrms(winParams);
        win.setAttributes(winParams);
    }

    private static void _SetShutdownKeysPrms(WindowManager.LayoutParams winParams) {
    }

    @Override
    public void CloseKeyboard(View aEditView) {
        InputMethodManager imm = (InputMethodManager) ZXApp.Context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(aEditView.getWindowToken(), 0);
    }

    @Override
    public boolean IsKeyboardActive()
    {
        InputMethodManager imm = (InputMethodManager) ZXApp.Context.getSystemService(Context.INPUT_METHOD_SERVICE);
        return imm.isAcceptingText();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void ToClipboard(String aText) {
        ClipboardManager clipboard = (ClipboardManager) ZXApp.Context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(aText);
    }

    @Override
    public void Vibro()
    {
        // Vibrates for 70 ms, and only when vibration is enabled in the config.
        if (ZXApp.Config().Vibro()) {
            ((Vibrator) ZXApp.Context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(70);
        }
    }

    @Override
    public byte SDCardState() {
        String state = Environment.getExternalStorageState();
        // Returns 2 for a writable mount, 1 for a read-only mount, and 0 for any other state.
        return (Environment.MEDIA_MOUNTED.equals(state)) ? (byte)2 : (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ? (byte)1 : 0);
    }

    @Override
    public int SystemCfgScreenOffTimeout() {
        // Falls back to 15000 ms when the setting cannot be read.
        int i = 15000;
        try {
            i = android.provider.Settings.System.getInt(ZXApp.Context.getContentResolver(), "screen_off_timeout");
        }
        catch (Exception e) {
        }
        return i;
    }

    /**
     * These stay null until the first E-Ink query. _PrepareEInkState then sets all five at once,
     * so later getters return the cached values.
     */
    private Boolean iIsEInkNook1;
    private Boolean iIsEInkNook2;
    private Boolean iIsEInkOnyx;
    private Boolean iIsEInkTexet;
    private Boolean iIsEInkSony;

    @Override
    public boolean IsEInkTexet() {if (iIsEInkTexet == null) _PrepareEInkState(); return iIsEInkTexet;}

    @Override
    public boolean IsEInkOnyx() {if (iIsEInkOnyx == null) _PrepareEInkState(); return iIsEInkOnyx;}

    @Override
    public boolean IsEInkSony() {if (iIsEInkSony == null) _PrepareEInkState(); return iIsEInkSony;}

    @Override
    public boolean IsEInkNook1() {
        if (iIsEInkNook1 == null) _PrepareEInkState();
        return iIsEInkNook1;
    }

    @Override
    public boolean IsEInkNook2() {if (iIsEInkNook2 == null) _PrepareEInkState(); return iIsEInkNook2;}

    @Override
    public boolean IsEInkNookAny() {
        return IsEInkNook1() || IsEInkNook2() ;
    }

    @Override
    public boolean IsEInk() {
        // Each getter runs detection on first use, so whichever E-Ink query comes first pays for
        // it.
        return IsEInkSony() || IsEInkNookAny() || IsEInkOnyx() || IsEInkTexet() ;
    }

    @Override
    public int EInkSonyFastUpdateMode() {
        // A nonzero fast-update count selects the fast-mode field (2). Zero selects the auto
        // constant (4).
        return ZXApp.Config().EInkFastUpdateCnt() != 0 ? EInkSonyFastUpdateMode : EINK_WAVEFORM_MODE_AUTO;
    }

    @Override
    public int EInkSonyFullUpdateMode() {
        return EInkSonyFullUpdateMode;
    }

    private void _PrepareEInkState()
    {
        // Reads the build values by reflection through getBuildField.
        String manufacturer = getBuildField("MANUFACTURER"); //Build.MANUFACTURER
        String model = getBuildField("MODEL"); //Build.MODEL
        String device = getBuildField("DEVICE"); //Build.DEVICE
        // Each flag is true only when the fixed manufacturer, model and device strings match,
        // ignoring case. The last two checks look only at model and device.
        iIsEInkSony = manufacturer.equalsIgnoreCase("Sony") && (model.equalsIgnoreCase("PRS-T1") || model.equalsIgnoreCase("PRS-T2"));
        iIsEInkNook1 = manufacturer.equalsIgnoreCase("barnesandnoble") && model.equalsIgnoreCase("NOOK") && device.equalsIgnoreCase("zoom2");
        iIsEInkNook2 = manufacturer.equalsIgnoreCase("barnesandnoble") && (model.equalsIgnoreCase("BNRV300") || model.equalsIgnoreCase("BNRV350") || model.equalsIgnoreCase("BNRV500")) && device.equalsIgnoreCase("zoom2");
        iIsEInkOnyx = (model.equalsIgnoreCase("i63sml_hd") && device.equalsIgnoreCase("i63sml_hd")) ||
        		      (model.equalsIgnoreCase("i63ml_hd") && device.equalsIgnoreCase("i63ml_hd")) ||
        		      (model.equalsIgnoreCase("i63sl_hd") && device.equalsIgnoreCase("i63sl_hd"));
        iIsEInkTexet = (model.equalsIgnoreCase("rk29sdk") && device.equalsIgnoreCase("Texet"));
    }

    /**
     * Looks up a public static String field of Build by name. It returns an empty string instead
     * of throwing when the lookup fails.
     */
    private static String getBuildField(String fieldName) {
        String s = "";
        try {
            s = (String)android.os.Build.class.getField(fieldName).get(null);
        }
        catch (Exception e) {
        }
        return s;
    }

    @Override
    public boolean IsNoKeyboard() {
        // True only when the configuration reports no hardware keys.
        return ZXApp.Context.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_NOKEYS;
    }

    @Override
    public void RestartApp() {
        Intent mStartActivity = new Intent(ZXApp.Context, ZXReaderActivity.class);
        int mPendingIntentId = 345665536;
        // FLAG_CANCEL_CURRENT drops any earlier pending intent with the same request code, so only
        // this one launches.
        PendingIntent mPendingIntent = PendingIntent.getActivity(ZXApp.Context, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) ZXApp.Context.getSystemService(Context.ALARM_SERVICE);
        // The alarm fires 2000 ms from now on the wall clock. AlarmManager holds it outside this
        // process, so it outlives the exit on the next line.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, mPendingIntent);
        // Ends the process. The alarm then starts ZXReaderActivity in a fresh process.
        System.exit(0);
    }
}
