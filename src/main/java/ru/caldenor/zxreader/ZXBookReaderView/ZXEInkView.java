/*
 * Routes this view's redraw requests through e-ink refresh calls so that most redraws use a fast
 * update and a full update comes at a set interval. The counter iRefreshWOClear counts fast
 * refreshes since the last full one and is compared with ZXApp.Config().EInkFastUpdateCnt();
 * NextInvalidateUseFast makes only the next request fast. Sony, Onyx and Texet handling sits in
 * the overridden invalidate and postInvalidate methods, each running the same counter step before
 * its device call. Nook devices instead rely on NookOnDraw, which loads the controller classes by
 * reflection when first used.
 */
package ru.caldenor.zxreader.ZXBookReaderView;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.onyx.android.sdk.device.EpdController;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import ru.caldenor.zxreader.ZXReader2.ZXApp;

/**
 * For Eink-Devices: Reduced-Flickering-Update
 */
public abstract class ZXEInkView extends View {

    /**
     * Subclasses must still implement the abstract parts of View drawing; this constructor only
     * passes the context through.
     */
    public ZXEInkView(Context context) {
        super(context);
    }

    /**
     * Fast refreshes issued since the last full one. Reset to 0 on every full refresh and raised
     * by one on each fast refresh that was not forced by NextInvalidateUseFast.
     */
    private int iRefreshWOClear = 0;
    /**
     * One-shot request for a fast refresh. Every refresh path clears it in a finally block, so it
     * affects exactly one request even when the device call throws.
     */
    private boolean iNextInvalidateUseFast = false;
    /**
     * Set while an override issues its device call. Any invalidate or postInvalidate that reaches
     * this view in that window goes straight to the base View method, which avoids running the
     * counter step and device call again.
     */
    private boolean iBusy = false;

    /**
     * Makes the next refresh fast whatever the counter says, and keeps that refresh out of the
     * count. For example, with the counter at 3 and a limit of 3, the next request would normally
     * be full; after this call it is fast and the counter stays at 3.
     */
    public void NextInvalidateUseFast() {
        iNextInvalidateUseFast = true;
    }

    // Nook ////////////////////////////////////////////////////////////////////

    protected static int nook_full_wave = 0;
    /**
     * The Nook values are indices into the enum constant arrays loaded by _InitNook: the wave
     * values index iNookWaves and the mode values index iNookModes. They are protected and static,
     * so a subclass can change them for every instance at once.
     */
    protected static int nook_full_mode = 5;
    protected static int nook_partial_wave = 1;
    protected static int nook_partial_mode = 5;

    /**
     * Reflection handles for the Nook controller classes. Each is filled once by _InitNook and
     * then reused.
     */
    private Class iNookController;
    private Class iNookRegion;
    private Class iNookWave;
    private Class iNookMode;
    private Class iNookRegionParams;

    /**
     * Constructor of the region params class, taking four ints and a wave constant. It is built
     * for every NookOnDraw call.
     */
    private Constructor iNookRegionParamsCtor;
    /**
     * Public constructors of the controller class. Loaded only on Nook2, where the controller
     * needs an instance.
     */
    private Constructor []iNookControllerConstructors;

    /**
     * Enum constants of the wave, region and mode classes, taken in declaration order, so the int
     * indices used here depend on that order.
     */
    private Object []iNookWaves;
    private Object []iNookRegions;
    private Object []iNookModes;
    /**
     * Receiver for setRegion. Created only on Nook2; on other Nook models it stays null, and
     * Method.invoke accepts a null receiver only when the method is static.
     */
    private Object iNookControllerInstance;

    /**
     * Cached handle for setRegion(String, Region, RegionParams, Mode) on the controller class.
     */
    private Method iNookSetRegion;

    /**
     * Named positions for the wave, mode and region values. Only REGION_APP_3 is used as an index
     * in the code shown here.
     */
    public static final int WAVE_GC = 0;
    public static final int WAVE_GU = 1;
    public static final int WAVE_DU = 2;
    public static final int WAVE_A2 = 3;
    public static final int WAVE_GL16 = 4;
    public static final int WAVE_AUTO = 5;

    public static final int MODE_BLINK = 0;
    public static final int MODE_ACTIVE = 1;
    public static final int MODE_ONESHOT = 2;
    public static final int MODE_CLEAR = 3;
    public static final int MODE_ACTIVE_ALL = 4;
    public static final int MODE_ONESHOT_ALL = 5;
    public static final int MODE_CLEAR_ALL = 6;

    public static final int REGION_APP_1 = 0;
    public static final int REGION_APP_2 = 1;
    public static final int REGION_APP_3 = 2;
    public static final int REGION_APP_4 = 3;

    /**
     * Sets the Nook display region for the next draw, picking the partial or full wave and mode
     * from the same counter rule as the other paths. It does nothing on non-Nook devices and is
     * not triggered by invalidate, so the caller decides when to run it.
     */
    public void NookOnDraw() {
        if (ZXApp.System().IsEInkNookAny()) {
            try {
                int waveVal = 0, modeVal = 0;
                // Fast if forced or if fewer than the configured number of fast refreshes have
                // run. With a limit of 2, calls go fast (0 to 1), fast (1 to 2), then full
                // (counter back to 0), and the cycle repeats. A limit of 0 or less makes every
                // unforced call full.
                if (iNextInvalidateUseFast || iRefreshWOClear < ZXApp.Config().EInkFastUpdateCnt()) {
                    waveVal = nook_partial_wave;
                    modeVal = nook_partial_mode;
                    if (!iNextInvalidateUseFast) {
                        iRefreshWOClear++;
                    }
                } else {
                    waveVal = nook_full_wave;
                    modeVal = nook_full_mode;
                    iRefreshWOClear = 0;
                }

                // The counter has already moved at this point, so a failure in the reflective
                // lookup still advances or resets it.
                _InitNook(); // resolves the Nook EPD classes via reflection
                // Registers the region under the name "ZXReaderView" with fixed region values and
                // the chosen wave, then the chosen mode. Any reflective or index failure lands in
                // the catch below.
                iNookSetRegion.invoke(iNookControllerInstance,
                        "ZXReaderView",
                        iNookRegions[REGION_APP_3],
                        iNookRegionParamsCtor.newInstance(
                                0,
                                0,
                                600,
                                800,
                                iNookWaves[waveVal]),
                        iNookModes[modeVal]);
            } catch (Exception ex){
                // Failures are only printed; drawing goes on without the region update.
                ex.printStackTrace();
            } finally {
                // Clears the one-shot fast request on success and on failure alike.
                iNextInvalidateUseFast = false;
            }
        }
    }

    /**
     * Resolves each Nook reflection handle only while it is still null, so later calls do almost
     * no work. Nook2 loads the region params and wave from EpdRegionParams, other Nook models load
     * them as nested classes of EpdController. A ClassNotFoundException or NoSuchMethodException
     * propagates to the caller and leaves the handles found so far in place.
     */
    protected void _InitNook() throws Exception{
        if (iNookController == null) {
            iNookController = Class.forName("android.hardware.EpdController");
        }
        if (iNookRegion == null) {
            iNookRegion = Class.forName("android.hardware.EpdController$Region");
        }
        if (iNookRegionParams == null) {
            if (ZXApp.System().IsEInkNook2()) {
                iNookRegionParams = Class.forName("android.hardware.EpdRegionParams");
            } else {
                iNookRegionParams = Class.forName("android.hardware.EpdController$RegionParams");
            }
        }
        if (iNookWave == null) {
            if (ZXApp.System().IsEInkNook2()) {
                iNookWave = Class.forName("android.hardware.EpdRegionParams$Wave");
            } else {
                iNookWave = Class.forName("android.hardware.EpdController$Wave");
            }
        }
        if (iNookMode == null) {
            iNookMode = Class.forName("android.hardware.EpdController$Mode");
        }

        if (iNookRegionParamsCtor == null) {
            // Must run after iNookRegionParams and iNookWave are set, since both feed the
            // parameter list.
            iNookRegionParamsCtor = iNookRegionParams.getConstructor(int.class, int.class, int.class, int.class, iNookWave);
        }

        if (iNookWaves == null) {
            // getEnumConstants returns null for a class that is not an enum. In that case the
            // field stays null, the lookup is retried on the next call, and indexing it throws.
            iNookWaves = iNookWave.getEnumConstants();
        }
        if (iNookRegions == null) {
            iNookRegions = iNookRegion.getEnumConstants();
        }
        if (iNookModes == null) {
            iNookModes = iNookMode.getEnumConstants();
        }

        if (iNookSetRegion == null) {
            // Needs iNookRegion, iNookRegionParams and iNookMode to be loaded first, since they
            // form the method signature.
            iNookSetRegion = iNookController.getMethod("setRegion",
                    String.class, iNookRegion, iNookRegionParams, iNookMode);
        }

        // Only Nook2 creates a controller instance. It uses the first public constructor found and
        // passes the application context.
        if (iNookControllerConstructors == null && ZXApp.System().IsEInkNook2()) {
            iNookControllerConstructors = iNookController.getConstructors();
        }
        if (iNookControllerInstance == null && ZXApp.System().IsEInkNook2()) {
            iNookControllerInstance = iNookControllerConstructors[0].newInstance(ZXApp.Context);
        }
    }


    // Sony, Onyx, Texet ///////////////////////////////////////////////////////

    @Override
    public void invalidate() {
        // Sends a whole-view redraw through the vendor refresh on Sony, Onyx or Texet; any other
        // device, or a nested call while iBusy is set, uses the base View method. If several
        // device checks are true, each matching branch runs in turn.
        if (!iBusy && (
                ZXApp.System().IsEInkSony() ||
                ZXApp.System().IsEInkOnyx() ||
                ZXApp.System().IsEInkTexet())) {
            try {
                // Set before any device call so that redraw requests made during it skip this
                // logic.
                iBusy = true;

                boolean isFull = false;
                // Full refresh once the fast count reaches the configured limit, unless a fast
                // refresh was forced. With a limit of 3 the counter goes 0, 1, 2, 3 across three
                // fast refreshes, and the fourth call is full and resets it to 0.
                if (iRefreshWOClear >= ZXApp.Config().EInkFastUpdateCnt() && !iNextInvalidateUseFast) {
                    isFull = true;
                    iRefreshWOClear = 0;
                } else {
                    if (!iNextInvalidateUseFast) {
                        iRefreshWOClear++;
                    }
                }

                if (ZXApp.System().IsEInkSony()) {
                    // super.getClass() gives the runtime class, so this looks up a public
                    // invalidate(int) on the concrete class or its ancestors and passes the Sony
                    // full or fast mode value.
                    Method method = super.getClass().getMethod("invalidate", int.class);
                    method.invoke(
                            this,
                            isFull
                                    ? ZXApp.System().EInkSonyFullUpdateMode()
                                    : ZXApp.System().EInkSonyFastUpdateMode());
                }

                if (ZXApp.System().IsEInkOnyx()) {
                    // Onyx SDK refresh, using GC on a full refresh and GU otherwise.
                    EpdController.invalidate(
                            this,
                            isFull
                                    ? EpdController.UpdateMode.GC
                                    : EpdController.UpdateMode.GU);
                }

                if (ZXApp.System().IsEInkTexet()) {
                    if (isFull){
                        // On a full Texet refresh, a reflective View.requestEpdMode(int) is called
                        // with 1 before the redraw. Fast refreshes skip it and only redraw.
                        Method method = View.class.getMethod(
                                "requestEpdMode",
                                int.class);
                        method.invoke(
                                this,
                                1);
                    }
                    // Calls the base View invalidate directly, so this override is not entered
                    // again.
                    super.invalidate();
                }

            } catch (Exception ex) {
                // In this variant a failure still requests a plain redraw, so the view is not left
                // stale.
                ex.printStackTrace();
                super.invalidate();
            } finally {
                // Reset in finally so that an exception can neither leave the view stuck on the
                // base path nor carry the forced-fast flag over to a later request.
                iNextInvalidateUseFast = false;
                iBusy = false;
            }
        } else {
            super.invalidate();
        }
    }

    /**
     * Rectangle variant with the same counter step. The Sony branch forwards l, t, r, b with the
     * mode; the Onyx and Texet branches refresh without the rectangle.
     */
    @Override
    public void invalidate(int l, int t, int r, int b) {
        if (!iBusy && (
                ZXApp.System().IsEInkSony() ||
                ZXApp.System().IsEInkOnyx() ||
                ZXApp.System().IsEInkTexet())) {
            try {
                iBusy = true;

                boolean isFull = false;
                if (iRefreshWOClear >= ZXApp.Config().EInkFastUpdateCnt() && !iNextInvalidateUseFast) {
                    isFull = true;
                    iRefreshWOClear = 0;
                } else {
                    if (!iNextInvalidateUseFast) {
                        iRefreshWOClear++;
                    }
                }

                if (ZXApp.System().IsEInkSony()) {
                    // Looks up invalidate(int, int, int, int, int) on the runtime class: the four
                    // edges followed by the Sony mode value.
                    Method method = super.getClass().getMethod(
                            "invalidate",
                            int.class,
                            int.class,
                            int.class,
                            int.class,
                            int.class);
                    method.invoke(
                            this,
                            l,
                            t,
                            r,
                            b,
                            isFull
                                    ? ZXApp.System().EInkSonyFullUpdateMode()
                                    : ZXApp.System().EInkSonyFastUpdateMode());
                }

                if (ZXApp.System().IsEInkOnyx()) {
                    EpdController.invalidate(
                            this,
                            isFull
                                    ? EpdController.UpdateMode.GC
                                    : EpdController.UpdateMode.GU);
                }

                if (ZXApp.System().IsEInkTexet()) {
                    if (isFull){
                        Method method = View.class.getMethod(
                                "requestEpdMode",
                                int.class);
                        method.invoke(
                                this,
                                1);
                    }
                    super.invalidate();
                }

            } catch (Exception ex) {
                // Failures are printed only; unlike the no-argument invalidate, no fallback redraw
                // is requested here.
                ex.printStackTrace();
            } finally {
                iNextInvalidateUseFast = false;
                iBusy = false;
            }
        } else {
            super.invalidate(l, t, r, b);
        }
    }

    /**
     * Rect variant following the same counter rule. Only the Sony branch passes dirty on; the
     * other branches redraw without it.
     */
    @Override
    public void invalidate(Rect dirty) {
        if (!iBusy && (
                ZXApp.System().IsEInkSony() ||
                ZXApp.System().IsEInkOnyx() ||
                ZXApp.System().IsEInkTexet())) {

            try {
                iBusy = true;

                boolean isFull = false;
                if (iRefreshWOClear >= ZXApp.Config().EInkFastUpdateCnt() && !iNextInvalidateUseFast) {
                    isFull = true;
                    iRefreshWOClear = 0;
                } else {
                    if (!iNextInvalidateUseFast) {
                        iRefreshWOClear++;
                    }
                }

                if (ZXApp.System().IsEInkSony()) {
                    // Looks up invalidate(Rect, int) so that the dirty rectangle and the Sony mode
                    // value go together.
                    Method method = super.getClass().getMethod(
                            "invalidate",
                            Rect.class,
                            int.class);
                    method.invoke(
                            this,
                            dirty,
                            isFull
                                    ? ZXApp.System().EInkSonyFullUpdateMode()
                                    : ZXApp.System().EInkSonyFastUpdateMode());
                }

                if (ZXApp.System().IsEInkOnyx()) {
                    EpdController.invalidate(
                            this,
                            isFull
                                    ? EpdController.UpdateMode.GC
                                    : EpdController.UpdateMode.GU);
                }

                if (ZXApp.System().IsEInkTexet()) {
                    if (isFull){
                        Method method = View.class.getMethod(
                                "requestEpdMode",
                                int.class);
                        method.invoke(
                                this,
                                1);
                    }
                    super.invalidate();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                iNextInvalidateUseFast = false;
                iBusy = false;
            }
        } else {
            super.invalidate(dirty);
        }
    }

    /**
     * Drawable-triggered redraw. Because the e-ink paths redraw the whole view, the counter
     * advances on each drawable change just as on a full invalidate.
     */
    @Override
    public void invalidateDrawable(Drawable drawable) {
        if (!iBusy && (
                ZXApp.System().IsEInkSony() ||
                ZXApp.System().IsEInkOnyx() ||
                ZXApp.System().IsEInkTexet())) {
            try {
                iBusy = true;

                boolean isFull = false;
                if (iRefreshWOClear >= ZXApp.Config().EInkFastUpdateCnt() && !iNextInvalidateUseFast) {
                    isFull = true;
                    iRefreshWOClear = 0;
                } else {
                    if (!iNextInvalidateUseFast) {
                        iRefreshWOClear++;
                    }
                }

                if (ZXApp.System().IsEInkSony()) {
                    // Looks up invalidateDrawable(Drawable, int) on the runtime class, adding the
                    // Sony mode value after the drawable.
                    Method method = super.getClass().getMethod(
                            "invalidateDrawable",
                            Drawable.class,
                            int.class);
                    method.invoke(
                            this,
                            drawable,
                            isFull
                                    ? ZXApp.System().EInkSonyFullUpdateMode()
                                    : ZXApp.System().EInkSonyFastUpdateMode());
                }

                if (ZXApp.System().IsEInkOnyx()) {
                    EpdController.invalidate(
                            this,
                            isFull
                                ? EpdController.UpdateMode.GC
                                : EpdController.UpdateMode.GU);
                }

                if (ZXApp.System().IsEInkTexet()) {
                    if (isFull){
                        Method method = View.class.getMethod(
                                "requestEpdMode",
                                int.class);
                        method.invoke(
                                this,
                                1);
                    }

                    super.invalidate();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                iNextInvalidateUseFast = false;
                iBusy = false;
            }
        } else {
            // Non-e-ink devices, and nested calls while busy, keep the standard per-drawable
            // handling.
            super.invalidateDrawable(drawable);
        }
    }

    /**
     * Posted variant for use off the UI thread on the base path. The Sony branch uses a posted
     * overload and Onyx uses EpdController.postInvalidate. The Texet branch calls invalidate
     * directly, which Android expects to run on the UI thread.
     */
    @Override
    public void postInvalidate() {
        if (!iBusy && (
                ZXApp.System().IsEInkSony() ||
                ZXApp.System().IsEInkOnyx() ||
                ZXApp.System().IsEInkTexet())) {
            try {
                iBusy = true;

                boolean isFull = false;
                if (iRefreshWOClear >= ZXApp.Config().EInkFastUpdateCnt() && !iNextInvalidateUseFast) {
                    isFull = true;
                    iRefreshWOClear = 0;
                } else {
                    if (!iNextInvalidateUseFast) {
                        iRefreshWOClear++;
                    }
                }

                if (ZXApp.System().IsEInkSony()) {
                    // Looks up postInvalidate(int) on the runtime class and passes the Sony full
                    // or fast mode value.
                    Method method = super.getClass().getMethod("postInvalidate", int.class);
                    method.invoke(
                            this,
                            isFull
                                    ? ZXApp.System().EInkSonyFullUpdateMode()
                                    : ZXApp.System().EInkSonyFastUpdateMode());
                }


                if (ZXApp.System().IsEInkOnyx()) {
                    // Onyx posted refresh with the same GC/GU choice as the direct paths.
                    EpdController.postInvalidate(
                            this,
                            isFull
                                ? EpdController.UpdateMode.GC
                                : EpdController.UpdateMode.GU);
                }

                if (ZXApp.System().IsEInkTexet()) {
                    if (isFull){
                        Method method = View.class.getMethod(
                                "requestEpdMode",
                                int.class);
                        method.invoke(
                                this,
                                1);
                    }
                    super.invalidate();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                iNextInvalidateUseFast = false;
                iBusy = false;
            }
        } else {
            super.postInvalidate();
        }
    }

    /**
     * Posted rectangle variant. Only the Sony branch forwards the four edges.
     */
    @Override
    public void postInvalidate(int left, int top, int right, int bottom) {
        if (!iBusy && (
                ZXApp.System().IsEInkSony() ||
                        ZXApp.System().IsEInkOnyx() ||
                        ZXApp.System().IsEInkTexet())) {

            try {
                iBusy = true;
                boolean isFull = false;
                if (iRefreshWOClear >= ZXApp.Config().EInkFastUpdateCnt() && !iNextInvalidateUseFast) {
                    isFull = true;
                    iRefreshWOClear = 0;
                } else {
                    if (!iNextInvalidateUseFast) {
                        iRefreshWOClear++;
                    }
                }

                if (ZXApp.System().IsEInkSony()) {
                    // Looks up postInvalidate(int, int, int, int, int): the edges followed by the
                    // Sony mode value.
                    Method method = super.getClass().getMethod(
                            "postInvalidate",
                            int.class,
                            int.class,
                            int.class,
                            int.class,
                            int.class);
                    method.invoke(
                            this,
                            left,
                            top,
                            right,
                            bottom,
                            isFull
                                ? ZXApp.System().EInkSonyFullUpdateMode()
                                : ZXApp.System().EInkSonyFastUpdateMode());
                }

                if (ZXApp.System().IsEInkOnyx()) {
                    EpdController.postInvalidate(
                            this,
                            isFull
                                    ? EpdController.UpdateMode.GC
                                    : EpdController.UpdateMode.GU);
                }

                if (ZXApp.System().IsEInkTexet()) {
                    if (isFull) {
                        Method method = View.class.getMethod(
                                "requestEpdMode",
                                int.class);
                        method.invoke(
                                this,
                                1);
                    }

                    super.invalidate();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                iNextInvalidateUseFast = false;
                iBusy = false;
            }
        } else {
            super.postInvalidate(left, top, right, bottom);
        }
    }

    /**
     * Delayed posted rectangle variant. The counter step and the mode choice happen at call time,
     * not when the delayed redraw runs, and only the Sony branch receives the delay and the
     * rectangle.
     */
    @Override
    public void postInvalidateDelayed(long delayMilliseconds, int left, int top, int right, int bottom) {
        if (!iBusy && (
                ZXApp.System().IsEInkSony() ||
                        ZXApp.System().IsEInkOnyx() ||
                        ZXApp.System().IsEInkTexet())) {
            try {
                iBusy = true;

                boolean isFull = false;
                if (iRefreshWOClear >= ZXApp.Config().EInkFastUpdateCnt() && !iNextInvalidateUseFast) {
                    isFull = true;
                    iRefreshWOClear = 0;
                } else {
                    if (!iNextInvalidateUseFast) {
                        iRefreshWOClear++;
                    }
                }

                if (ZXApp.System().IsEInkSony()) {
                    // Looks up postInvalidateDelayed(long, int, int, int, int, int): delay, four
                    // edges, then the Sony mode value.
                    Method method = super.getClass().getMethod(
                            "postInvalidateDelayed",
                            long.class,
                            int.class,
                            int.class,
                            int.class,
                            int.class,
                            int.class);
                    method.invoke(
                            this,
                            delayMilliseconds,
                            left,
                            top,
                            right,
                            bottom,
                            isFull
                                    ? ZXApp.System().EInkSonyFullUpdateMode()
                                    : ZXApp.System().EInkSonyFastUpdateMode());
                }

                if (ZXApp.System().IsEInkOnyx()) {
                    // The Onyx call takes no delay, so this refresh is posted without waiting for
                    // delayMilliseconds.
                    EpdController.postInvalidate(
                            this,
                            isFull
                                    ? EpdController.UpdateMode.GC
                                    : EpdController.UpdateMode.GU);

                }

                if (ZXApp.System().IsEInkTexet()) {
                    if (isFull){
                        Method method = View.class.getMethod(
                                "requestEpdMode",
                                int.class);
                        method.invoke(
                                this,
                                1);
                    }

                    // Texet redraws at once here; delayMilliseconds is not applied on this branch.
                    super.invalidate();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                iNextInvalidateUseFast = false;
                iBusy = false;
            }
        } else {
            super.postInvalidateDelayed(delayMilliseconds, left, top, right, bottom);
        }
    }

    /**
     * Delayed whole-view variant with the same counter rule. As with the rectangle overload, the
     * counter moves when the request is made.
     */
    @Override
    public void postInvalidateDelayed(long delayMilliseconds) {
        if (!iBusy && (
                ZXApp.System().IsEInkSony() ||
                        ZXApp.System().IsEInkOnyx() ||
                        ZXApp.System().IsEInkTexet())) {
            try {
                iBusy = true;

                boolean isFull = false;
                if (iRefreshWOClear >= ZXApp.Config().EInkFastUpdateCnt() && !iNextInvalidateUseFast) {
                    isFull = true;
                    iRefreshWOClear = 0;
                } else {
                    if (!iNextInvalidateUseFast) {
                        iRefreshWOClear++;
                    }
                }

                if (ZXApp.System().IsEInkSony()) {
                    // Looks up postInvalidateDelayed(long, int), passing the delay and then the
                    // Sony mode value.
                    Method method = super.getClass().getMethod(
                            "postInvalidateDelayed",
                            long.class,
                            int.class);
                    method.invoke(
                            this,
                            delayMilliseconds,
                            isFull
                                    ? ZXApp.System().EInkSonyFullUpdateMode()
                                    : ZXApp.System().EInkSonyFastUpdateMode());
                }

                if (ZXApp.System().IsEInkOnyx()) {
                    EpdController.postInvalidate(
                            this,
                            isFull
                                    ? EpdController.UpdateMode.GC
                                    : EpdController.UpdateMode.GU);
                }

                if (ZXApp.System().IsEInkTexet()) {
                    if (isFull){
                        Method method = View.class.getMethod(
                                "requestEpdMode",
                                int.class);
                        method.invoke(
                                this,
                                1);
                    }

                    super.invalidate();
                }

            } catch (Exception ex) {
                // Failures are printed only, and the finally block still clears both flags.
                ex.printStackTrace();
            } finally {
                iNextInvalidateUseFast = false;
                iBusy = false;
            }
        } else {
            // Base delayed redraw for non-e-ink devices or for nested calls made while busy.
            super.postInvalidateDelayed(delayMilliseconds);
        }
    }
}
