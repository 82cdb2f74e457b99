/*
 * Keeps the screen lit while the reader is in use, and applies window brightness and system-bar
 * settings taken from the configuration. Start and Stop gate the work through iIsStopped: while
 * stopped, brightness updates and inactivity resets return at once. Each inactivity reset holds a
 * screen-bright wake lock and restarts a one-shot CountDownTimer whose expiry releases the lock,
 * so the screen may turn off only after the configured idle time. Brightness updates rewrite the
 * current window's layout parameters, including the button backlight and the immersive or
 * low-profile system UI flags when ShutdownKeys is on.
 */
package ru.caldenor.zxreader.ZXBacklightManager;

import android.content.Context;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.util.ArrayList;

import ru.caldenor.zxreader.ZXCommon.ZXBool;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBacklightManager;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

public class ZXBacklightManager implements ZXIBacklightManager
{
    /**
     * Created on the first reset and reused after that; it is held from a reset until the timer
     * fires or Stop runs.
     */
    private PowerManager.WakeLock iWakeLock;
    /**
     * The pending release timer, or null when none is running; each reset replaces it, so only the
     * latest timer can release the lock.
     */
    private CountDownTimer iWakeTimer;
    /**
     * Set by PermanentBacklight so that later resets and config changes also use the one-hour
     * duration.
     */
    private boolean iIsPermanent = false;
    private boolean iIsStopped = true;
    
    
    @Override
    public void Stop()
    {
        // No new timer is set here, so the lock stays released until Start is followed by another
        // reset.
        this.iIsStopped = true;
        this.iIsPermanent = false;
        
        if (this.iWakeTimer != null)
        {
           this.iWakeTimer.cancel();
           this.iWakeTimer = null;
        }
        
        if (this.iWakeLock != null && this.iWakeLock.isHeld())
          this.iWakeLock.release();
    } /*Stop*/
    
    
    @Override
    public void Start()
    {
        // Only clears the flag; the wake lock is not taken until the next ResetUserInactivity,
        // PermanentBacklight or matching config change.
        this.iIsStopped = false;
    } /*Start*/
    
    
    @Override
    public void ConfigChanged(ArrayList<Short> aKeys)
    {
        // A null key list is treated as if every setting had changed.
        if ( aKeys == null ||
            
             aKeys.contains(ZXIConfigProvider.ZXCfgKey.BacklightDuration) ||
             aKeys.contains(ZXIConfigProvider.ZXCfgKey.LightProfileBrightness) ||
             aKeys.contains(ZXIConfigProvider.ZXCfgKey.CurrentLightProfileName) ||
             aKeys.contains(ZXIConfigProvider.ZXCfgKey.ShutdownKeys) )
        {
          this._ResetUserInactivity(this.iIsPermanent);
          this.UpdateBrightness();
        }
    } /*ConfigChanged*/
    
    
    @Override
    public void UpdateBrightness()
    {
        if (this.iIsStopped)
          return;

        ZXBool hasOwnVal = new ZXBool(false);
        float val = ZXApp.Config().Brightness(hasOwnVal);
        // A value of -1 lets the system use its default brightness; otherwise the configured
        // percent is raised to the safe minimum, scaled to 0..1 and kept at 0.01 or more. For
        // example, 3 with a minimum of 5 gives 0.05, and 0 with a minimum of 0 gives 0.01.
        if (!hasOwnVal.Val) val = -1;
        else val = Math.max( Math.max(val, ZXApp.Config().MinSafeBrightness()) / 100f,
                             0.01f );
        
        // Needs a current activity window; without one, nothing is applied.
        if (ZXApp.Context != null)
          this._UpdateBrightness(val, ZXApp.Context.getWindow());
    } /*UpdateBrightness*/
    
    
    private void _UpdateBrightness(float val, Window win)
    {
        WindowManager.LayoutParams winParams = win.getAttributes();
        winParams.screenBrightness = val;
        // Button and system-UI settings go into the same params object before the single
        // setAttributes call.
        this._SetShutdownKeysPrms(winParams, win);
        win.setAttributes(winParams);
    } /*_UpdateBrightness*/
    
    
    private void _SetShutdownKeysPrms(WindowManager.LayoutParams winParams, Window win)
    {
        if (ZXApp.Config().ShutdownKeys())
        {
            // Older platforms lack the typed field, so it is set through reflection, and any
            // failure leaves button brightness as it was.
            if (Build.VERSION.SDK_INT < 8)
            {
                try
                {
                    Class paramsClass = winParams.getClass();
                    Field field = paramsClass.getField("buttonBrightness");
                    field.set(winParams, Integer.valueOf(0));
                }
                catch (Exception ignored) {}
            }
            else
            {
                winParams.buttonBrightness = 0f;
            }
        }
        
        this.ProcessSoftButtons(win);
    } /*_SetShutdownKeysPrms*/
    
    
    private void ProcessSoftButtons(final Window win)
    {
        win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        win.setNavigationBarColor(win.getStatusBarColor());
        
        final View v = win.getDecorView();

        // From API 19, immersive sticky mode hides the status and navigation bars, but only while
        // the reader is the top window; otherwise the bars are shown with a stable layout.
        if (Build.VERSION.SDK_INT >= 19)
        {
            if (ZXApp.Config().ShutdownKeys() &&
                ZXApp.IsTopWindowReader())
              v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE    |
                                      View.SYSTEM_UI_FLAG_LOW_PROFILE |
                                      View.SYSTEM_UI_FLAG_FULLSCREEN |
                                      View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                      View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                      View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                      View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                      View.SYSTEM_UI_FLAG_IMMERSIVE |
                                      View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            else
              v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE |
                                      View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        else
        if (Build.VERSION.SDK_INT >= 14)
        {
            if (ZXApp.Config().ShutdownKeys())
            {
                v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                // On API 14 to 18 the system drops low-profile on user interaction; this listener
                // restores it two seconds later by running this method again.
                v.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
                {
                    @Override
                    public void onSystemUiVisibilityChange(int aVis)
                    {
                        if ( (aVis & View.SYSTEM_UI_FLAG_LOW_PROFILE) == 0 )
                        {
                           try
                           {
                               v.getHandler().postDelayed(new Runnable()
                                   {
                                       @Override
                                       public void run()
                                       {
                                           ZXBacklightManager.this.ProcessSoftButtons(win);
                                       }
                                   },
                                   2000);
                           }
                           catch (Throwable ignored) {}
                        }
                    }
                });
            }
            else
            {
                // Clears only the low-profile bit and keeps every other flag.
                v.setSystemUiVisibility( v.getSystemUiVisibility() & (~View.SYSTEM_UI_FLAG_LOW_PROFILE) );
            }
        }
    } /*ProcessSoftButtons*/
    
    
    @Override
    public void ResetUserInactivity()
    {
        this._ResetUserInactivity(this.iIsPermanent);
    } /*ResetUserInactivity*/
    
    
    @Override
    public void PermanentBacklight(boolean aOn)
    {
        this.iIsPermanent = aOn;
        this._ResetUserInactivity(aOn);
    } /*PermanentBacklight*/
    
    
    private void _ResetUserInactivity(boolean aPermanent)
    {
        if (this.iIsStopped)
          return;

        // Uses ZXApp.Context, so a context must be set before the first reset.
        if (this.iWakeLock == null)
            this.iWakeLock = ((PowerManager) ZXApp.Context.getSystemService(Context.POWER_SERVICE)).
                                          newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "ZXReader");
        if ( !this.iWakeLock.isHeld() ) this.iWakeLock.acquire();
        
        if (this.iWakeTimer != null)
        {
            this.iWakeTimer.cancel();
            this.iWakeTimer = null;
        }
        
        // Duration codes: 0 relies on the system timeout alone; 1 to 4 give 1, 3, 5 and 10
        // minutes; 5, also forced by aPermanent, gives one hour.
        byte backlight = ZXApp.Config().BacklightDuration();
        if (aPermanent) backlight = 5;
        int l = 0;
        
        if (backlight != 0)
        if (backlight == 5)
        {
            l = 3600000; // 1 hour
        }
        else
        {
            l = 60000;

            if (backlight == 1) l *= 1;
            if (backlight == 2) l *= 3;
            if (backlight == 3) l *= 5;
            if (backlight == 4) l *= 10;
        }
        
        int sys = ZXApp.System().SystemCfgScreenOffTimeout();

        // The timer never ends before the system screen-off timeout plus 10, which is compared
        // directly with the millisecond duration. For example, code 1 (60000) with a system
        // timeout of 120000 gives 120010.
        l = Math.max(l, sys + 10);
        
        // The interval equals the duration, so only onFinish does work: it releases the lock and
        // clears the field.
        this.iWakeTimer = new CountDownTimer(l, l)
        {

          @Override
          public void onTick(long millisUntilFinished)
          {
          }

          @Override
          public void onFinish()
          {
            if (ZXBacklightManager.this.iWakeLock.isHeld())
              ZXBacklightManager.this.iWakeLock.release();

            ZXBacklightManager.this.iWakeTimer = null;
          }
        };

        this.iWakeTimer.start();
    } /*_ResetUserInactivity*/
} /*ZXBacklightManager*/
