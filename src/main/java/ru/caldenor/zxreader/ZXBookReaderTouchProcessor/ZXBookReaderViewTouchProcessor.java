/*
 * Turns raw touch events from the book reader view into reader actions. Process tracks finger,
 * pinch and edge-zone state itself, then passes every event to an Android GestureDetector, whose
 * listeners turn taps, long presses, drags and flings into reader calls or configured commands.
 * Taps go through _TapAction, which may activate links, open reader modes or map the point to a
 * grid zone in _ExecuteZoneCommand. Vertical drags that start on a screen edge step a setting
 * through _ExecEdgeCmd, drags in the body scroll the book, and vertical flings are continued by a
 * Scroller-driven runnable posted on the view. The fields are state shared by Process, the
 * listener inner classes and that runnable, and SideMenuSliding puts them back to their starting
 * values.
 */
package ru.caldenor.zxreader.ZXBookReaderTouchProcessor;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;

import ru.caldenor.zxreader.ZXCommon.ZXSize;
import ru.caldenor.zxreader.ZXDialogsHelper.ZXDialogHelper;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookReaderViewTouchProcessor;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXReader2.ZXIBookReader;
import ru.caldenor.zxreader.ZXReader2.ZXIBookReaderView;
import ru.caldenor.zxreader.ZXViewUtils;

public class ZXBookReaderViewTouchProcessor implements ZXIBookReaderViewTouchProcessor {

   final boolean LOG = false;

   //{ -> interface's implementation
   public void ConfigChanged(ArrayList<Short> aKeys) {
      // A null key list means every key changed, which is how the constructor calls this. The
      // listener is only swapped when the double-tap key is among the changes. With a null
      // listener the detector does not wait to rule out a second tap, and taps are handled in
      // onSingleTapUp instead.
      if (aKeys == null || aKeys.contains(ZXIConfigProvider.ZXCfgKey.BookReadingActionByDoubleTap)) {
         if (ZXApp.Config().BookReadingActionByDoubleTap() != 0) {
            iGestureDetector.setOnDoubleTapListener(new ZXDoubleTapListener());
         } else {
            iGestureDetector.setOnDoubleTapListener(null);
         }
      }
   }

   public boolean Process(MotionEvent event) {
      // Masking off the pointer-index bits lets ACTION_POINTER_DOWN and ACTION_POINTER_UP match
      // whichever finger caused them.
      int action = event.getAction() & 0xFF;

      if (action == MotionEvent.ACTION_DOWN) {
         iIsPressed = true;
         iLastEdgeY = (int) event.getY();

         ZXSize sz = ZXApp.System().CurrentScreenSize();
         // Each edge strip is a third of the DPI wide, so at 480 dpi it is 160 px. A side counts
         // as an edge only when its configured edge action is nonzero; otherwise the touch belongs
         // to the book body.
         int delta = ZXApp.System().DPI() / 3;
         
         if (event.getX() < delta && ZXApp.Config().BookControlLeftEdgeAction() != 0) {
            iZoneDown = ZXZoneDown.LeftEdge;
         } else if (event.getX() > sz.Width - delta && ZXApp.Config().BookControlRightEdgeAction() != 0) {
            iZoneDown = ZXZoneDown.RightEdge;
         } else {
            iZoneDown = ZXZoneDown.BookBody;
         }

         ZXApp.System().Vibro();

         // A touch within 500 ms of the last lift keeps the scroll state here. onDown, reached
         // later through the detector, still clears it unless a fling is running.
         if (System.currentTimeMillis() - iPrevUp > 500) {
            iIsScrollProcessed = false;
            iScrollDirection = ZXScrollDirection.None;
         }

      }

      if (action == MotionEvent.ACTION_POINTER_DOWN) {
         // The baseline finger distance is taken from pointers 0 and 1, so fingers at (100,200)
         // and (400,600) give sqrt(300²+400²) = 500.
         int distx = (int) (event.getX(0) - event.getX(1));
         int disty = (int) (event.getY(0) - event.getY(1));

         iDist0 = (int) Math.sqrt(distx * distx + disty * disty);
         iIsSecondPressed++;

         if (!iIsPinch) {
            iIsPinch = true;
            iIsPinchUsed = false;
         }

         // The reader is asked on each second-finger down until it accepts the pinch; once it
         // accepts, the answer stays true for the rest of the pinch.
         if (!iIsPinchUsed) {
            iIsPinchUsed = ZXApp.Reader().NeedPinch(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
         }

         ScrollFinished();
      }

      if (action == MotionEvent.ACTION_UP) {
         iIsPressed = false;
         iPrevUp = System.currentTimeMillis();
         if (!iIsPinch) {
            // With finger scroll type 0, the scroll direction never locks, so body scrolling
            // cannot happen. A drag that triggered no edge command is then replayed as a tap,
            // which onSingleTapUp acts on only when no double-tap action is set.
            if (ZXApp.Config().BookFingerScrollType() == 0 && iScrollType == ZXScrollType.Scroll) {
               if (!iIsScrollProcessed) {
                  iGestureDetectorListener.onSingleTapUp(event);
               }
            }
         }

         // This runs before the detector sees the UP, so a fling it reports afterwards sets the
         // scroll type again. The reader is not told here while a fling animates; the runnable's
         // Stop calls ScrollFinished once the fling ends.
         ScrollFinished();
      }
      if (action == MotionEvent.ACTION_POINTER_UP) {
         // The count is clamped at zero in case more pointer-ups arrive than downs were seen. If
         // fingers remain, the baseline is re-measured so the next move does not jump.
         iIsSecondPressed = Math.max(0, iIsSecondPressed - 1);

         if (iIsSecondPressed != 0) {
            int distx = (int) (event.getX(0) - event.getX(1));
            int disty = (int) (event.getY(0) - event.getY(1));
            iDist0 = (int) Math.sqrt(distx * distx + disty * disty);
         }
      }

      if (action == MotionEvent.ACTION_MOVE && iIsPressed && iIsSecondPressed != 0 && iIsPinchUsed) {
         int distx = (int) (event.getX(0) - event.getX(1));
         int disty = (int) (event.getY(0) - event.getY(1));

         int distCurrent = (int) Math.sqrt(distx * distx + disty * disty);

         // The baseline moves only when the reader takes the change, so small changes add up. With
         // a baseline of 500, a move to 520 sends 20; if that is refused, a move to 540 sends 40.
         if (ZXApp.Reader().Pinch(distCurrent - iDist0)) {
            iDist0 = distCurrent;
         }
      }

      if (action == MotionEvent.ACTION_CANCEL) {
         iIsPressed = false;
         iIsSecondPressed = 0;
         iIsPinch = false;
         ScrollFinished();
      }

      // The detector sees every event, even during a pinch, and a pinch makes the result true.
      // iIsPinch is cleared only afterwards, so the listeners still see it on the final up.
      boolean result = iGestureDetector.onTouchEvent(event) || iIsPinch;

      if (!iIsPressed && iIsSecondPressed == 0) {
         iIsPinch = false;
      }

      return result;
   }

   public void SideMenuSliding() {
      // Puts all gesture state back to its starting values without calling ScrollFinished, so the
      // reader gets no notice.
      iIsSecondPressed = 0;
      iDist0 = 0;
      iIsPinch = false;
      iIsPinchUsed = false;
      iIsPressed = false;
      iScrollType = ZXScrollType.None;
      iScrollDirection = ZXScrollDirection.None;
      iIgnoreNextAction = false;
      iIsScrollProcessed = false;
      iPrevUp = 0;
      iZoneDown = ZXZoneDown.None;
      iLastEdgeY = 0;
   }

   public void SideMenuClosed() {
      SideMenuSliding();
   }

   //}
   
   //{ -> own class helpers
   public void ScrollFinished() {
      // The reader hears only about a real scroll or fling, and not while a fling animates, a
      // pinch is active or auto-turning runs. The type is cleared every time, so repeated calls
      // notify the reader at most once per scroll.
      if (iScrollType != ZXScrollType.None && !iFling.IsScrolling() && !iIsPinch && !ZXApp.Reader().IsAutoTurning()) {
         ZXApp.Reader().ScrollFinished();
      }

      iScrollType = ZXScrollType.None;
   }

   //------------------------------------------------------------------------------------------------------------------
   private void _ExecEdgeCmd(byte aCmd, int aY) {
      // Turns vertical finger travel into whole steps of a setting. valsRange is the step count
      // for the command, and pixelRatio is the pixels per step, at least DPI/20.
      float scrHeight = ZXApp.System().CurrentScreenSize().Height;
      int valsRange = 0;

      if (aCmd == 2) {
         valsRange = 50;
      }
      if (aCmd == 1) {
         // The brightness range spans MinSafeBrightness to 100 inclusive, plus the absolute value
         // of ColorBrightnessRegion.
         valsRange = 100 - ZXApp.Config().MinSafeBrightness() + 1 + Math.abs(ZXViewUtils.ColorBrightnessRegion(ZXApp.Config()));
      }
      if (aCmd == 3) {
         valsRange = 51;
      }

      float pixelRatio = Math.max(scrHeight / valsRange, ZXApp.System().DPI() / 20);
      int deltaY = iLastEdgeY - aY;

      // For a 1000 px screen and cmd 2, one step is 20 px. Moving up from 600 to 545 gives deltaY
      // 55 and deltaVal 2, and iLastEdgeY becomes 560, so the leftover 15 px carries over. Upward
      // travel gives positive steps.
      int deltaVal = (int) (deltaY / pixelRatio);
      iLastEdgeY = (int) (iLastEdgeY - deltaVal * pixelRatio);

      if (aCmd == 2) {
         ZXApp.BookReadingCommandsExecutor().FontChange((short) deltaVal);
      }
      if (aCmd == 1) {
         ZXApp.BookReadingCommandsExecutor().BrightnessChange(deltaVal);
      }
      if (aCmd == 3) {
         ZXApp.BookReadingCommandsExecutor().ParagraphBetweenLinesIntervalChange((byte) deltaVal);
      }
   }

   //------------------------------------------------------------------------------------------------------------------
   private void _OnSingleTapUp(Point aPt) {
      // The reader may consume the tap first. During auto-turning, action 6 is forced, so the tap
      // always reaches the zone command. The last argument, 0 here, 2 for double tap and 1 for
      // long press, picks the zone's command kind.
      if (!ZXApp.Reader().OnSingleTap(aPt)) {
         _TapAction(ZXApp.Reader().IsAutoTurning() ? (byte) 6 : ZXApp.Config().BookReadingActionByTap(), (byte) 0, aPt);
      }
   }

   //------------------------------------------------------------------------------------------------------------------
   private void _OnDoubleTap(Point aPt) {
      if (!ZXApp.Reader().OnDoubleTap(aPt)) {
         _TapAction(ZXApp.Reader().IsAutoTurning() ? (byte) 6 : ZXApp.Config().BookReadingActionByDoubleTap(), (byte) 2, aPt);
      }
   }

   //------------------------------------------------------------------------------------------------------------------
   private void _OnLongPress(Point aPt) {
      if (!ZXApp.Reader().OnLongPress(aPt)) {
         _TapAction(ZXApp.Reader().IsAutoTurning() ? (byte) 6 : ZXApp.Config().BookReadingActionByLongTap(), (byte) 1, aPt);
      }
   }

   //------------------------------------------------------------------------------------------------------------------
   private void _HorisontalFling(boolean aToRight) {
      byte fScroll = ZXApp.Config().BookFingerScrollType();

      // Only finger scroll types 1 and 3 turn horizontal flings into reading commands: command 2
      // for a rightward fling, command 1 for a leftward one.
      if (fScroll == 1 || fScroll == 3) {
         if (aToRight) {
            ZXApp.BookReadingCommandsExecutor().ExecuteReadingCommand((byte) 2);
         } else {
            ZXApp.BookReadingCommandsExecutor().ExecuteReadingCommand((byte) 1);
         }
      }
   }

   private boolean _Scroll(int distanceX, int distanceY) {
      // Vertical travel must be at least twice the horizontal, so (dx 10, dy 15) is ignored and
      // (10, 20) scrolls. The fling runnable uses the returned value to decide whether to go on.
      boolean enoughScroll = Math.abs(distanceY) >= Math.abs(distanceX * 2);
      if (enoughScroll) {
         return ZXApp.Reader().VerticalScroll(distanceY);
      }
      return false;
   }

   // ----------------------------------------------------------

   private void _TapAction(byte aActionByTap, final byte aZoneAction, Point aPtGlobal) {
      ZXIBookReader reader = ZXApp.Reader();

      // Actions 5 and 7 try to activate a link, passing true only for 5. When no link is hit they
      // fall back to action 6, the zone command.
      if (aActionByTap == 0 || reader == null || ZXApp.Reader().IDBook() == -1) {
         return;
      }

      if (aActionByTap == 5 || aActionByTap == 7) {
         boolean res = reader.ActivateLinks(aPtGlobal, aActionByTap == 5);
         if (res) {
            return;
         } else {
            aActionByTap = 6;
         }
      }

      switch (aActionByTap) {
         case 6:
            _ExecuteZoneCommand(aPtGlobal, aZoneAction);
            break;
         case 1:
            reader.ContextMenu(aPtGlobal);
            break;
         case 3:
            reader.SelectionMode(aPtGlobal);
            break;
         case 2:
            reader.Translate(aPtGlobal);
            break;
         case 4:
            reader.ActivateLinks(aPtGlobal, false);
            break;
         default:
            ZXDialogHelper.Message("not implement yet (tap action " + aActionByTap + ")");
      }
   }

   private void _ExecuteZoneCommand(final Point aPtGlobal, final byte aZoneAction) {

      ZXIBookReader reader = ZXApp.Reader();
      ZXIBookReaderView iview = ZXApp.ReaderView();

      // rsType picks the auto-turning set of zone commands instead of the reading set.
      byte rsType = reader.IsAutoTurning() ? (byte) 1 : (byte) 0;

      View view = iview.View();
      ZXSize sz = new ZXSize(view.getWidth(), view.getHeight());

      // Clamping writes into the caller's Point object itself; the callers here each pass a new
      // Point.
      Point ptGlobal = aPtGlobal;
      ptGlobal.x = Math.min(ptGlobal.x,sz.Width -1);
      ptGlobal.y = Math.min(ptGlobal.y,sz.Height -1);

      int columns = ZXApp.Config().BookControlHorizontalZonesCount();
      int rows = ZXApp.Config().BookControlVerticalZonesCount();
      // The +1 rounds the cell size up so the last cell reaches the far edge. With a height of
      // 1000 and 3 rows, rowHeight is 334, so y = 700 falls past 334 and 668 and lands in row 2.
      int rowHeight = sz.Height / rows + 1;
      int colWidth = sz.Width / columns + 1;

      byte col = -1;
      byte row = 0;
      boolean findRow = false;
      while(row<rows){
         if((row+1)*rowHeight >= ptGlobal.y){
            findRow = true;
            break;
         }
         row++;
      }

      if(findRow){
         col = 0;
         while(col<columns){
            if((col+1)*colWidth >= ptGlobal.x){
               break;
            }
            col++;
         }
      }

      // The zone table is indexed [column][row].
      ZXIConfigProvider.ZXBookReadingOnZoneActionData[][] zonesCmds = ZXApp.Config().BookReadingOnZoneActionData();

      ZXIConfigProvider.ZXBookReadingOnZoneActionData zoneCmds = zonesCmds[col][row];

      byte cmd = zoneCmds.Cmd(rsType, aZoneAction);
      if (reader.IsAutoTurning()) {
         ZXApp.BookReadingCommandsExecutor().ExecuteAutoturningCommand(cmd);
      }else {
         ZXApp.BookReadingCommandsExecutor().ExecuteReadingCommand(cmd);
      }
   }

   private class ZXGestureListener extends GestureDetector.SimpleOnGestureListener {

      @Override
      public boolean onDown(MotionEvent ev) {
         // A touch during a fling stops it and flags the gesture as ignored, so catching the fling
         // does not also fire a tap, long press or page fling.
         if (iFling.IsScrolling()) {
            iFling.Stop();
            iIgnoreNextAction = true;
         } else {
            iIgnoreNextAction = false;

            iScrollType = ZXScrollType.None;
            iScrollDirection = ZXScrollDirection.None;
            iIsScrollProcessed = false;
         }

         return true;
      }

      @Override
      public void onShowPress(MotionEvent ev) {
      }

      @Override
      public boolean onSingleTapUp(MotionEvent ev) {
         // When a double-tap action exists, single taps wait for
         // ZXDoubleTapListener.onSingleTapConfirmed instead. Process also calls this on ACTION_UP
         // for drags that did nothing.
         if (ZXApp.Config().BookReadingActionByDoubleTap() == 0) {
            if (!iIgnoreNextAction && !iIsPinch) {
               _OnSingleTapUp(new Point((int) ev.getX(), (int) ev.getY()));
            }

            return true;
         }

         return false;
      }

      public void onLongPress(MotionEvent ev) {
         if (!iIgnoreNextAction && !iIsPinch) {
            _OnLongPress(new Point((int) ev.getX(), (int) ev.getY()));
         }
      }

      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
         if (!iIsPinch && !ZXApp.Reader().IsAutoTurning()) {
            iScrollType = ZXScrollType.Scroll;
            
            // The raw orientation ignores config and is computed per event. The locked direction
            // below is set once per gesture and follows config.
            byte rawScrollOrientation = _CalcScrollOrientation((int) distanceX, (int) distanceY,true);
            
            if (iScrollDirection == ZXScrollDirection.None) {
               iScrollDirection = _CalcScrollOrientation((int) distanceX, (int) distanceY,false);
               if(rawScrollOrientation != ZXScrollDirection.Vert) { // если меняем направление не на вертикаль, то скролим тело в любом случае
                  iZoneDown = ZXZoneDown.BookBody;
               }
            }

            // Edge commands follow each event's raw orientation, so every mostly vertical step
            // adjusts the setting. Body scrolling needs the locked direction to be vertical.
            if( rawScrollOrientation == ZXScrollDirection.Vert && iZoneDown == ZXZoneDown.LeftEdge){
               _ExecEdgeCmd(ZXApp.Config().BookControlLeftEdgeAction(), (int) e2.getY());
               iIsScrollProcessed = true;
            }else if( rawScrollOrientation == ZXScrollDirection.Vert && iZoneDown == ZXZoneDown.RightEdge){
               _ExecEdgeCmd(ZXApp.Config().BookControlRightEdgeAction(), (int) e2.getY());
               iIsScrollProcessed = true;
            }else if(iScrollDirection == ZXScrollDirection.Vert && iZoneDown == ZXZoneDown.BookBody){
               _Scroll((int) distanceX, (int) distanceY);
               iIsScrollProcessed = true;
            }

         }
         return true;
      }

      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
         if (!iIsPinch && !ZXApp.Reader().IsAutoTurning()) {
            iScrollType = ZXScrollType.Fling;

            // Direction and threshold use the total travel since the down event. The threshold is
            // min(width/4, 150), so a 1080 px wide view needs 150 px.
            int dX = (int) (e2.getX() - e1.getX());
            int dY = (int) (e2.getY() - e1.getY());

            if (iScrollDirection == ZXScrollDirection.None) {
               iScrollDirection = _CalcScrollOrientation(dX, dY,false);
            }

            if (iScrollDirection == ZXScrollDirection.Hor
                  && Math.abs(dX) > Math.min(ZXApp.ReaderView().View().getWidth() / 4, 150)
                  && !iFling.IsScrolling()
                  && !iIgnoreNextAction) {
               _HorisontalFling(dX > 0);

               iIsScrollProcessed = true;
            }

            if (iScrollDirection == ZXScrollDirection.Vert && iZoneDown == ZXZoneDown.BookBody) {
               // The velocity is negated to match onScroll's distance sign, where moving the
               // finger up is positive, so _Scroll receives deltas with the same meaning.
               iFling.Start((int) -velocityY);

               iIsScrollProcessed = true;
            }
         }

         return true;
      }

      /**
       * Config values 0, 2 and 3 force None, vertical and horizontal. Any other value, or
       * aIgnoreConfig, falls through to geometry: vertical when |dy| > 1.2·|dx|, so dx 10 with dy
       * 13 is vertical and dy 12 is horizontal.
       */
      private byte _CalcScrollOrientation(int aDX, int aDY, boolean aIgnoreConfig) {
         if (!aIgnoreConfig) {
            byte fScroll = ZXApp.Config().BookFingerScrollType();

            if (fScroll == 0) {
               return ZXScrollDirection.None;
            }

            if (fScroll == 2) {
               return ZXScrollDirection.Vert;
            }

            if (fScroll == 3) {
               return ZXScrollDirection.Hor;
            }
         }

         return (Math.abs(aDY) > Math.abs(aDX * 1.2f)) ? ZXScrollDirection.Vert : ZXScrollDirection.Hor;
      }
   }

   /**
    * Installed only while a double-tap action is configured, which delays single taps until the
    * double-tap timeout passes.
    */
   private class ZXDoubleTapListener implements GestureDetector.OnDoubleTapListener {

      @Override
      public boolean onDoubleTap(MotionEvent ev) {
         if (!iIgnoreNextAction && !iIsPinch) {
            _OnDoubleTap(new Point((int) ev.getX(), (int) ev.getY()));
         }


         return true;
      }

      @Override
      public boolean onDoubleTapEvent(MotionEvent ev) {
         return false;
      }

      @Override
      public boolean onSingleTapConfirmed(MotionEvent ev) {
         if (!iIgnoreNextAction && !iIsPinch) {
            _OnSingleTapUp(new Point((int) ev.getX(), (int) ev.getY()));
         }

         return true;
      }
   }

   private class ZXFlingRunnable implements Runnable {

      Scroller scroller;
      private int lastX,lastY;
      boolean scrolledLastFrame = false;

      public ZXFlingRunnable() {
         scroller = new Scroller(ZXApp.Context);
      }

      public void Stop() {
         scroller.forceFinished(true);
         scrolledLastFrame = false;
         ZXApp.ReaderView().View().removeCallbacks(this);
         ScrollFinished();
      }

      public boolean IsScrolling() {
         return !scroller.isFinished();
      }

      public void Start(int aVelY) {
         scrolledLastFrame = false;
         // The start point sits in the middle of the bounds 0 to 2·start, so a velocity of 2000
         // starts at 30000 in 0..60000, leaving travel room either way.
         int start = Math.abs(aVelY) * 15;
         scroller.fling(0, start, 0, aVelY, 0, 0, 0, start * 2);

         ZXApp.ReaderView().View().post(this);
      }

      public void run() {
         boolean needStop = true;

         // The first frame takes its baseline from the start position, and later frames send only
         // the change since the previous frame. The runnable reposts before checking needStop, and
         // Stop's removeCallbacks cancels that post. Horizontal motion is always 0, so the fling
         // stops when the Scroller finishes or when the reader refuses a nonzero step.
         if (scroller.computeScrollOffset()) {
            if (!scrolledLastFrame) {
               lastX = scroller.getStartX();
               lastY = scroller.getStartY();
            }

            int dx = scroller.getCurrX() - lastX;
            int dy = scroller.getCurrY() - lastY;
            lastX = scroller.getCurrX();
            lastY = scroller.getCurrY();

            needStop = (dy != 0 && !_Scroll(dx, dy));
            ZXApp.ReaderView().View().post(this);
            scrolledLastFrame = true;
         }

         if (needStop) {
            Stop();
         }
      }
   }

   /**
    * Area where the first finger landed. None appears only after a reset or at construction.
    */
   private class ZXZoneDown {

      public static final byte None = 0;
      public static final byte LeftEdge = 1;
      public static final byte RightEdge = 2;
      public static final byte BookBody = 3;
   }

   private class ZXScrollType {

      public static final byte None = -1;
      public static final byte Scroll = 0;
      public static final byte Fling = 1;
   }

   private class ZXScrollDirection {

      public static final byte None = -1;
      public static final byte Hor = 0;
      public static final byte Vert = 1;
   }
   //}

   // fields
   //{ tap gestures detection
   protected byte iScrollType = ZXScrollType.None;
   /**
    * Direction locked on the first scroll or fling of a gesture.
    */
   protected byte iScrollDirection = ZXScrollDirection.None;
   protected boolean iIgnoreNextAction = false;
   /**
    * Set once a drag or fling has done something; ACTION_UP checks it before replaying the drag as
    * a tap.
    */
   protected boolean iIsScrollProcessed = false;
   /**
    * Time of the last lift, in milliseconds, used by the 500 ms check on ACTION_DOWN.
    */
   protected long iPrevUp = 0;
   //}

   //{ pinch
   int iIsSecondPressed = 0;
   int iDist0 = 0;
   /**
    * True from the first second-finger down until all fingers are lifted; tap and scroll handling
    * is skipped while it is set.
    */
   boolean iIsPinch = false;
   boolean iIsPinchUsed = false;
   //}


   protected ZXGestureListener iGestureDetectorListener = new ZXGestureListener();
   protected GestureDetector iGestureDetector = null;
   protected ZXFlingRunnable iFling = null;
   protected boolean iIsPressed = false;

   protected byte iZoneDown = 0;
   /**
    * Y position at which the last whole edge step was applied, so partial travel carries over to
    * the next event.
    */
   protected int iLastEdgeY;


   public ZXBookReaderViewTouchProcessor() {
      // The detector must exist before ConfigChanged(null) installs or clears its double-tap
      // listener.
      iGestureDetector = new GestureDetector(ZXApp.Context, iGestureDetectorListener);
      iFling = new ZXFlingRunnable();

      iIsPressed = false;
      iZoneDown = 0;

      ConfigChanged(null);
   }
}
