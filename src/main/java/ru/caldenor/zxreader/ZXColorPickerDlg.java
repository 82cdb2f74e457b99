/*
 * Shows an editable hex field and a Gray button above a custom view that draws a hue ring, a
 * filled center disc holding the current color, and a black-to-color-to-white strip. Dragging on
 * the ring picks a hue and rebuilds the strip from it. Dragging on the strip shades the center
 * color, and typing in the field sets the color directly. Two ignore flags stop the field and the
 * color from updating each other in a loop. The listener hears a color only when a press that
 * began on the center disc is released inside it.
 */
package ru.caldenor.zxreader;

import CaldeNor.ZXReader.R;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import ru.caldenor.zxreader.ZXCommon.ZXSize;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

public class ZXColorPickerDlg extends LinearLayout
	{
  private ColorPickerView iView;
  private Context         iCtx;
  private ZXColorPickerListener iListener;
	private int iInitialColor;
  /**
   * Shared with the inner view, which writes the hex of the current color into it and reads colors
   * typed into it.
   */
  private EditText iCode;

  private static class ColorPickerView extends View
		{     
		private Paint          iPaint;
    private Paint          iGradientPaint;
    private Paint          iCenterPaint;
		/**
		 * Hue stops of the ring; red appears at both ends so the end of the sweep meets its start
		 * without a seam.
		 */
		private final int[]    iColors;
		private ZXColorPickerListener iListener;
    /**
     * Stops of the shading strip, rebuilt by getColors from each new hue or typed color.
     */
    private int[]          iLinearColors;
    /**
     * Set on ACTION_DOWN according to where the press landed; they decide which control the later
     * moves drive.
     */
    private boolean        iTrackingCenter;
    private boolean        iHighlightCenter;
    private boolean        iTrackingLinGradient;
    private static final float PI = 3.1415925f;
    /**
     * Evaluated once at class load from the portrait width, so the wheel is square (CENTER_Y uses
     * the width too) and every instance shares this geometry.
     */
    private static final int CENTER_X = ZXApp.System().PortraitScreenSize().Width / 3;
    private static final int CENTER_Y = ZXApp.System().PortraitScreenSize().Width / 3;
    private static final int CENTER_RADIUS = ZXApp.System().DPI() / 4;
    private static final int LINES_STROKE_WIDTH = ZXApp.System().DPI() / 4;
    protected EditText iCode;
    /**
     * Re-entrancy guards: _FromColor writes the field, which fires _FromCode, which sets the
     * color, which calls _FromColor again; each side raises the other's flag around its own
     * update.
     */
    protected boolean iIgnoreFromColor=false;
    protected boolean iIgnoreFromCode=false;
    /**
     * Starts false, so a first measure in portrait counts as an orientation change and rebuilds
     * the strip shader for the horizontal layout.
     */
    private boolean iIsPortrait;
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
     ZXSize sz = ZXApp.System().CurrentScreenSize();     
     boolean isPortrait = sz.Height >= sz.Width;            
     boolean isOrientationChanged = isPortrait != iIsPortrait;
     iIsPortrait = isPortrait;
     if(isOrientationChanged)
       _UpdateLinearGradient();
     // The measure specs are ignored: the size is the wheel diameter plus the strip thickness and
     // a 10 px gap, added below in portrait or to the right in landscape.
     setMeasuredDimension(CENTER_X*2+(iIsPortrait?0:LINES_STROKE_WIDTH+10),CENTER_Y*2+(iIsPortrait?LINES_STROKE_WIDTH+10:0));          
    } 

		ColorPickerView(Context c, ZXColorPickerListener l, int color,EditText aCode, final Button aBtnGray)
			{
			super(c);
			iListener=l;
      iCode=aCode;

			iColors = new int[] {
					0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00,
					0xFFFFFF00, 0xFFFF0000
			};
			// Centered at the origin because onDraw translates the canvas to the wheel center
			// before drawing the ring.
			Shader s=new SweepGradient(0, 0, iColors, null);
		
			iPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
			iPaint.setShader(s);
			iPaint.setStyle(Paint.Style.STROKE);
			iPaint.setStrokeWidth(LINES_STROKE_WIDTH);

      iGradientPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
      iGradientPaint.setStyle(Paint.Style.STROKE);
      iGradientPaint.setStrokeWidth(LINES_STROKE_WIDTH);

      // The default fill style draws the center disc; onDraw switches it to stroke only while
      // drawing the highlight ring.
      iCenterPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
			iCenterPaint.setStrokeWidth(5);

      aBtnGray.setOnClickListener(new View.OnClickListener() 
          {
            @Override
            public void onClick(View v)
            {
             _SetCenterFamilyColor(Color.GRAY);
            }
          });
      TextWatcher tw = new android.text.TextWatcher()
          {
           @Override
           public void onTextChanged(CharSequence aS, int aArg1, int aArg2,int aArg3)
            { 
            }

           @Override
           public void beforeTextChanged(CharSequence aS, int aArg1, int aArg2,int aArg3)
            { 
            }

           @Override
           public void afterTextChanged(Editable aS)
            { 
            _FromCode();
            }
          };
       
      // Attached before the _SetCenterFamilyColor call below, so the initial setText re-enters
      // _FromCode, which returns at once because iIgnoreFromCode is raised.
      iCode.addTextChangedListener(tw); 
      
			_SetCenterFamilyColor(color);
			}
	
		private int[] getColors(int color)
		  {
      // Black and white get a two-stop strip, since a middle stop equal to an end stop would add
      // nothing.
      if(color==Color.BLACK || color==Color.WHITE)
        return new int[]{Color.BLACK,Color.WHITE};
      else
        return new int[]{Color.BLACK,color,Color.WHITE};
		  }
		
		/**
		 * Used for hue picks and typed colors but not for strip moves: it resets the strip around
		 * the new color, so shading starts from the picked color.
		 */
		private void _SetCenterFamilyColor(int aColor)
		  {
      iCenterPaint.setColor(aColor);
      iLinearColors=getColors(aColor);
      _UpdateLinearGradient();
      invalidate();
      _FromColor();
		  }

    public void _UpdateLinearGradient()
      {
      Shader shader;
      // Portrait runs the gradient left to right over 0..2*CENTER_X, landscape bottom to top over
      // 2*CENTER_Y..0, matching the strip coordinates onDraw uses after its second translate.
      if(iIsPortrait)
        shader=new LinearGradient(0, 0, CENTER_X*2, 0,iLinearColors,null , Shader.TileMode.CLAMP);        
      else
        shader=new LinearGradient(0, CENTER_Y*2, 0, 0,iLinearColors,null , Shader.TileMode.CLAMP);        
      iGradientPaint.setShader(shader);
      }
    
    private void _FromColor()
      {
      if(iIgnoreFromColor)
        return;
      iIgnoreFromCode=true;
      // Masks off alpha and zero-pads, e.g. opaque red 0xFFFF0000 becomes ff0000.
      iCode.setText(String.format("%06x", iCenterPaint.getColor()&0xffffff));
      iIgnoreFromCode=false;
      }
    
    private void _FromCode()
      {
      if(iIgnoreFromCode)
        return;
      iIgnoreFromColor=true;
      int col=Color.GRAY;
      try
        {
        String s=iCode.getText().toString();
        // Short input is padded with zeros, e.g. ff becomes ff0000 (red) and an empty field
        // becomes 000000 (black).
        while(s.length()!=6)
          s+="0";        
        // Anything Color.parseColor rejects, such as non-hex characters, leaves col at gray.
        col=Color.parseColor("#"+s);
        }
      catch (Exception e)
        {}

      _SetCenterFamilyColor(col);     
      iIgnoreFromColor=false;      
      }

		@Override 
		protected void onDraw(Canvas canvas)
			{
      // Insetting by half the stroke keeps the thick ring inside the measured square.
      float rx=CENTER_X-iPaint.getStrokeWidth()*0.5f;
			float ry=CENTER_Y-iPaint.getStrokeWidth()*0.5f;
			float r = Math.min(rx, ry);
			canvas.translate(CENTER_X,CENTER_Y);
			canvas.drawOval(new RectF(-r, -r, r, r),iPaint);
			canvas.drawCircle(0,0,CENTER_RADIUS, iCenterPaint);
			if(iTrackingCenter)
				{
				// Saved because setAlpha changes the paint color; setting it back restores the
				// original alpha for the next disc fill.
				int c = iCenterPaint.getColor();
				iCenterPaint.setStyle(Paint.Style.STROKE);
				if(iHighlightCenter)
					iCenterPaint.setAlpha(0xFF);
				else
					iCenterPaint.setAlpha(0x80);
				canvas.drawCircle(0, 0, CENTER_RADIUS+iCenterPaint.getStrokeWidth(),  iCenterPaint);
				iCenterPaint.setStyle(Paint.Style.FILL);
				iCenterPaint.setColor(c);
				}
      if(iIsPortrait)
        {
        // Moves the origin back to the left edge so the strip spans 0..2*CENTER_X, the same range
        // as its shader.
        canvas.translate(-CENTER_X, 0);
				canvas.drawLine(0,ry+LINES_STROKE_WIDTH+10,CENTER_X*2, ry+LINES_STROKE_WIDTH+10,iGradientPaint);
        }
      else
        {
        canvas.translate(0, -CENTER_Y);
				canvas.drawLine(rx+LINES_STROKE_WIDTH+10,0,rx+LINES_STROKE_WIDTH+10, CENTER_Y*2,iGradientPaint);
        }

      
			}

		private int ave(int s, int d, float p)
			{
			// Linear blend rounded to the nearest integer, e.g. ave(0,255,0.5) = 128.
			return s+Math.round(p*(d-s));
			}

		/**
		 * Spreads the stops evenly over 0..1 and blends the two neighbours per channel. With
		 * {BLACK, red, WHITE} and unit 0.75, p = 1.5 gives i = 1 and fraction 0.5, blending red
		 * and white into (255,128,128). The range checks also keep i+1 inside the array.
		 */
		private int interpColor(int colors[], float unit)
			{
      if(unit<=0)
        {
        return colors[0];
        }
      if(unit>=1)
        {
        return colors[colors.length-1];
        }

			float p=unit*(colors.length-1);
			int i=(int)p;
			p-=i;

			int c0=colors[i];
			int c1=colors[i+1];
			int a=ave(Color.alpha(c0),Color.alpha(c1),p);
			int r=ave(Color.red(c0),Color.red(c1),p);
			int g=ave(Color.green(c0),Color.green(c1),p);
			int b=ave(Color.blue(c0),Color.blue(c1),p);
			return Color.argb(a,r,g,b);
			}

		@Override 
		public boolean onTouchEvent(MotionEvent event)
			{
			// Coordinates relative to the wheel center, the frame all hit tests below use.
			float x=event.getX()-CENTER_X;
			float y=event.getY()-CENTER_Y;
			boolean inCenter=Math.sqrt(x*x+y*y)<=CENTER_RADIUS;
      boolean inLinGradient;
      if(iIsPortrait)
        inLinGradient=y>=CENTER_Y+10 && y<=CENTER_Y+10+LINES_STROKE_WIDTH;
      else
        inLinGradient=x>=CENTER_X+10 && x<=CENTER_X+10+LINES_STROKE_WIDTH;
			switch(event.getAction())
				{
			case MotionEvent.ACTION_DOWN:
				iTrackingCenter=inCenter;
        iTrackingLinGradient=inLinGradient;
				if(inCenter)
					{
					iHighlightCenter=true;
					invalidate();
					break;
					}
			// A press outside the center has no break and falls through here, so a tap on the ring
			// or strip picks a color at once.
			case MotionEvent.ACTION_MOVE:
				if(iTrackingCenter)
					{
					// Redraws only when the finger crosses the disc edge; the ring is drawn dimmed
					// while the finger is outside.
					if(iHighlightCenter!=inCenter)
						{
						iHighlightCenter=inCenter;
						invalidate();
						}
					}
        else if(iTrackingLinGradient)
          {
          float unit;
          if(iIsPortrait)
            unit=Math.max(0,Math.min(CENTER_X*2,CENTER_X+x))/(CENTER_X*2);
          else
            unit=(CENTER_Y*2-Math.max(0,Math.min(CENTER_Y*2,CENTER_Y+y)))/(CENTER_Y*2);
          // Sets the paint directly instead of calling _SetCenterFamilyColor, so the strip keeps
          // its stops while the user shades along it.
          iCenterPaint.setColor(interpColor(iLinearColors,unit));
          _FromColor();
          invalidate();
				  }
				else 
				  {
					float angle=(float)Math.atan2(y,x);
					// need to turn angle [-PI ... PI] into unit [0....1]
					float unit= angle/(2*PI);
					// atan2 is measured with y pointing down; e.g. -PI/2 (straight up) gives
					// -0.25, wrapped to 0.75, which falls halfway between green and yellow.
					if(unit<0)
						unit+=1;
					int color=interpColor(iColors, unit);
					_SetCenterFamilyColor(color);
					invalidate();
				  }
				break;
			case MotionEvent.ACTION_UP:
				// Only a press that starts and ends on the disc reports the color; dragging off
				// the disc before release reports nothing.
				if(iTrackingCenter)
					{
					if(inCenter)
						{
						// Notify listener
						iListener.ColorChanged(iCenterPaint.getColor());
						}
					iTrackingCenter=false;
					invalidate();
					break;
					}
			
			default:
				break;
				}
			return true;
			}
		}

  /**
   * Builds the field-and-button row above the picker view and reads the starting color once from
   * the listener.
   */
  public ZXColorPickerDlg(Context context,ZXColorPickerListener aListener)
    {
    super(context);
    iCtx=context;      
    iListener=aListener;
    iInitialColor=iListener.InitialColor();

    // Forwards both calls to the listener held in the field.
    final ZXColorPickerListener l=new ZXColorPickerListener()
      {       
       @Override
       public void ColorChanged(int aColor)
        {
        iListener.ColorChanged(aColor);
        }

       @Override
       public int InitialColor()
        {
        return iListener.InitialColor();
        }
      }; 

    setOrientation(LinearLayout.VERTICAL);
    LinearLayout ll=ZXViewUtils.CreateLinearLayout(getContext(), false, false);
    iCode = new EditText(getContext());
    // Limits the field to six characters, the RRGGBB form that _FromCode pads to and _FromColor
    // writes.
    iCode.setFilters(new InputFilter[] {new InputFilter.LengthFilter(6)});
    iCode.setSingleLine();
    ZXViewUtils.AddView(ll,iCode,true,false,1,Gravity.LEFT);
    View btn = new Button(getContext());
    ((Button)btn).setText(R.string.gray);
    ZXViewUtils.AddView(ll,btn,true,false,1,Gravity.LEFT);
    ZXViewUtils.AddView(this,ll,true,false,-1,Gravity.CENTER);
    iView = new ColorPickerView(iCtx,l,iInitialColor,iCode,(Button)btn); 
    ZXViewUtils.AddView(this,iView,true,true,1,Gravity.CENTER);

    ZXApp.InterfaceSettingsApplier().Apply(this);
    }
	}
