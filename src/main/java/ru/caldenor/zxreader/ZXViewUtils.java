/*
 * Static helpers that build settings rows and related drawing objects for the reader. Most row
 * builders produce a horizontal LinearLayout whose first child is a caption TextView and whose
 * later children are an editor: a check box, a text or number field, a spinner, a number combo box
 * or a color swatch. Overloads taking an int caption resolve it through ZXApp.Strings() and
 * delegate to the String overload. The check-box-gated builders first call CreateCaptionCheckBox,
 * take the check box back out as child 1, and append an editor whose visibility follows the check
 * box. Other helpers compute the brightness scale, apply a dimming color filter to Paint, and
 * resolve a ZXFont from style configuration.
 */
package ru.caldenor.zxreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ru.caldenor.zxreader.CommonClasses.NoTitleSpinner;
import ru.caldenor.zxreader.CommonClasses.ZXSpinnerStringAdapter;
import ru.caldenor.zxreader.CommonClasses.ZXTextViewExt;
import ru.caldenor.zxreader.CommonClasses.ZXViewIView;
import ru.caldenor.zxreader.ZXCommon.ZXBool;
import ru.caldenor.zxreader.ZXCommon.ZXSize;
import ru.caldenor.zxreader.ZXCommon.ZXWrapper;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXInterfaces.ZXIInterfaceConfigApplier;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

public abstract class ZXViewUtils
{
	/**
	 * Callback for the color row: InitialColor is read when the row is built and each time the
	 * picker opens; ColorChanged gets the check box state together with a color.
	 */
	public interface ZXColorChangedListener
	{
		int InitialColor();
		void ColorChanged( boolean aChecked, int aValue );
	}
	// ******************************************************************************
	public static int ColorBrightnessRegion( ZXIConfigProvider aConfig )
	{
		// Size of the negative brightness region: 25 steps when color brightness is enabled,
		// otherwise 0. BrightnessValues uses it to add the negative entries, and SetPaint uses it
		// to scale the dimming factor.
		return (aConfig.UseColorBrightness() ? 25 : 0);
	}
	// ******************************************************************************
	public static int[] BrightnessValues( ZXIConfigProvider aCfg )
	{
		int aMinSafeVal = aCfg.MinSafeBrightness();
		int aRegion = ColorBrightnessRegion( aCfg );
		// Length is the safe range plus the region. For example, MinSafeBrightness 20 with a
		// region of 25 gives 81 + 25 = 106 entries: -25..-1 followed by 20..100. A
		// MinSafeBrightness above 101 gives a negative size, and the allocation throws.
		int ret[] = new int[ 100-aMinSafeVal + 1 + aRegion ];
		int iIter = 0;
		// Negative values form the color-dimming region, then the safe range up to 100
		for( int iCnt = -aRegion; iCnt < 0; iCnt++ ) ret[iIter++] = iCnt;
		for( int iCnt = aMinSafeVal; iCnt <= 100; iCnt++ ) ret[iIter++] = iCnt;
		return ret;		
	}
	// ******************************************************************************
	public static void SetPaint( Paint aPaint )
	{
		ZXBool aIsSet = new ZXBool( false );
		// Brightness reports through aIsSet whether a value is configured at all. The filter is
		// installed only for a configured value of zero or below; every other case clears the
		// filter.
		int aBrightVal = ZXApp.Config().Brightness( aIsSet );
		if( aIsSet.Val && (aBrightVal <= 0) )
		{
			int aRegion = ColorBrightnessRegion( ZXApp.Config() );
			// Linear scale across the region. With region 25, brightness -25 gives (0+1)/26 ≈
			// 0.038, -12 gives 14/26 ≈ 0.54, and 0 gives 26/26 = 1.0. So zero still installs a
			// filter, but it leaves colors unchanged.
			float dV = (float) (aBrightVal + aRegion + 1) / (float) (aRegion + 1);
			float i1 = 1.0F;
			float i2 = 0.0F;
			float i3 = 0.0F;
			float i4 = 0.0F;
			float i5 = 0.0F;
			// The 4x5 matrix multiplies R, G and B by dV, keeps alpha at 1 and uses zero offsets,
			// so pixels darken without changing their transparency.
			ColorMatrix aCM = new ColorMatrix( new float[] { dV,i2,i3,i4,i5,i2,dV,i3,i4,i5,i2,i3,dV,i4,i5,i2,i3,i4,i1,i5 } );
			aPaint.setColorFilter( new ColorMatrixColorFilter( aCM ) );
		}
		else
			aPaint.setColorFilter( null );
	}
	// ******************************************************************************
	public static Paint CreatePaint()
	{
		// The filter matches the configuration at the moment of creation; SetPaint can be called
		// again on the same Paint when brightness changes.
		Paint ret = new Paint();
		SetPaint( ret );
		return ret;
	}
	// ******************************************************************************
	public static ZXFont Font( ZXIConfigProvider aCfg, byte aStyle, boolean aBold, boolean aItalic, boolean aUnderline, 
															     	boolean aSub, boolean aSup, boolean aStrikethrough )
	{
		// Wraps the single style into a one-element array so the style lookup is done in one
		// place.
		return Font( aCfg, new byte[] { aStyle }, aBold, aItalic, aUnderline, aSub, aSup, aStrikethrough );
	}		
	// ******************************************************************************
	public static ZXFont Font( ZXIConfigProvider aCfg, byte[] aStyles, boolean aBold, boolean aItalic, boolean aUnderline, 
															     		   boolean aSub, boolean aSup, boolean aStrikethrough )
	{
		// A flag passed as true always wins. A false flag falls back to the style configuration,
		// so a caller can force bold, italic, underline or sup on but cannot force them off. aSub
		// and aStrikethrough are used exactly as passed and are never looked up.
		if( !aBold )		 aBold = aCfg.StyleBold( aStyles );
		if( !aItalic )	 aItalic = aCfg.StyleItalic( aStyles );
		if( !aUnderline ) aUnderline = aCfg.StyleUnderline( aStyles );
		if( !aSup )			 aSup = aCfg.StyleSup( aStyles );
		String aName = aCfg.StyleFontName( aStyles );
		// The configured size is in DPI units and is converted to pixels before any scaling.
		int aSize = aCfg.DpiUnitsToPixels( aCfg.StyleFontSizeDPI( aStyles ) );
		// Sub- and superscript text is drawn at 60% size, truncated. For example, 20 px becomes 12
		// and 15 px becomes 9.
		if( aSub || aSup ) aSize = (int) (0.6F * (float) (aSize));
		int aWidth = aCfg.StyleFontWidth( aStyles );
		int aExtraWeight = aCfg.StyleFontExtraWeight( aStyles );
		boolean aShadow = aCfg.StyleShadow( aStyles );
		// All resolved attributes go to ZXFontManager.Font, which supplies the ZXFont returned.
		ZXFont ret = ZXFontManager.Font( aName, aSize, aBold, aItalic, aUnderline, aShadow, aStrikethrough, aSup, aSub, aWidth, aExtraWeight );
		return ret;
	}	
	// ******************************************************************************
	public static LinearLayout CreateLinearLayout( Context aCtx, boolean aListItem, boolean aVertical )
	{
		LinearLayout ll;
		// A list-item row uses ZXListItemBase, which gets only the orientation flag; aCtx is used
		// only on the plain LinearLayout path.
		if( aListItem )
			ll = new ZXIInterfaceConfigApplier.ZXListItemBase( aVertical );
		else
		{
			ll = new LinearLayout( aCtx );
			ll.setOrientation( aVertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL );	
		}			
		return ll;		
	}
	// ******************************************************************************
	public static void AddView( LinearLayout aLayout, View aAddView, boolean aHorFillParent, 
		boolean aVertFillParent, int aWeight, int aGravity )
	{
		// Maps each boolean to FILL_PARENT (true) or WRAP_CONTENT (false), then delegates to the
		// int-size overload.
		AddView( aLayout, aAddView, (aHorFillParent ? LinearLayout.LayoutParams.FILL_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT), 
			(aVertFillParent ? LinearLayout.LayoutParams.FILL_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT), aWeight, aGravity );
	}
	// ******************************************************************************
	public static void AddView( LinearLayout aLayout, View aAddView, int aWidth, 
		int aHeight, int aWeight, int aGravity )
	{		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( aWidth, aHeight );
		// A weight of -1 keeps the LayoutParams default weight of 0, so the view takes only its
		// measured size; any other value shares leftover space in proportion.
		if( aWeight != -1 ) lp.weight = aWeight;
		lp.gravity = aGravity;
		aLayout.addView( aAddView, lp );		
	}
	// ******************************************************************************
	public static ZXTextViewExt CreateTextView( Context aCtx, int aTextID )
	{
		String aStr = ZXApp.Strings().Get( aTextID );
		return CreateTextView( aCtx, aStr );
	}
	// ******************************************************************************	
	public static ZXTextViewExt CreateTextView( Context aCtx, String aTextStr )
	{		
		ZXTextViewExt tv = new ZXTextViewExt( aCtx );
		tv.Text( aTextStr );
		return tv;
	}		
	// ******************************************************************************
	public static LinearLayout CreateCaption( Context aCtx, boolean aListItem, int aCaption, int aWeight )
	{
		String aCaptionStr = ZXApp.Strings().Get( aCaption );
		return CreateCaption( aCtx, aListItem, aCaptionStr, aWeight );
	}	
	// ******************************************************************************
	public static LinearLayout CreateCaption( Context aCtx, boolean aListItem, String aCaption, int aWeight )
	{		
		// Creates a horizontal row whose caption is child 0. The check-box builders later depend
		// on this, because they read their check box back as child 1.
		LinearLayout ll = CreateLinearLayout( aCtx, aListItem, false );
		TextView caption = CreateTextView( aCtx, aCaption );
		// The caption fills width with aWeight, so the space split between caption and editor
		// depends on the weight each caller passes.
		AddView( ll, caption, true, false, aWeight, Gravity.CENTER_VERTICAL );
		return ll;
	}
	// ******************************************************************************
	public static CheckBox CreateCheckBox( Context aCtx, int aText, CompoundButton.OnCheckedChangeListener aListener )
	{
		String aTextStr = ZXApp.Strings().Get( aText );
		return CreateCheckBox( aCtx, aTextStr, aListener );
	}
	// ******************************************************************************
	public static CheckBox CreateCheckBox( Context aCtx, String aText, CompoundButton.OnCheckedChangeListener aListener )
	{
		CheckBox cb = new CheckBox( aCtx );
		// An empty string leaves the check box unlabeled. A null string is not accepted, because
		// length() is called on it.
		if( aText.length() != 0 )
			cb.setText( aText );
		if( aListener != null )
			cb.setOnCheckedChangeListener( aListener );
		return cb;
	}	
	// ******************************************************************************
	public static ImageView CreateImageView( Context aCtx, int aResId )
	{
		ImageView img = new ImageView( aCtx );
		// -1 means the ImageView is created without an image.
		if( aResId != -1 )
			img.setImageResource( aResId );
		return img;
	}
	// ******************************************************************************
	public static Button CreateButton( Context aCtx, int aText, View.OnClickListener aListener )
	{
		return CreateButton( aCtx, ZXApp.Strings().Get( aText ), aListener );
	}
	// ******************************************************************************
	public static Button CreateButton( Context aCtx, String aText, View.OnClickListener aListener )
	{
		Button btn = new Button( aCtx );
		btn.setText( aText );
		if( aListener != null ) btn.setOnClickListener( aListener );
		return btn;
	}
	
	
	
	// ******************************************************************************
	public interface ZXTextEditChangedListener
	{
		void TextChanged( EditText aEdit, String aText );
	}
	// ******************************************************************************
	public static LinearLayout CreateCaptionTextEdit( Context aCtx, boolean aListItem, int aCaption, 
				String aCurVal, final ZXTextEditChangedListener aListener, int aMaxLength, boolean aMultiLine )
	{
		String aCaptionStr = ZXApp.Strings().Get( aCaption );
		return CreateCaptionTextEdit( aCtx, aListItem, aCaptionStr, aCurVal, aListener, aMaxLength, aMultiLine );
	}
	// ******************************************************************************
	public static LinearLayout CreateCaptionTextEdit( Context aCtx, boolean aListItem, String aCaption, String aCurVal, 
				final ZXTextEditChangedListener aListener, int aMaxLength, boolean aMultiLine )
	{
		// Caption weight 2 against editor weight 1 splits the leftover width between the two in
		// that proportion.
		LinearLayout ll = CreateCaption( aCtx, aListItem, aCaption, 2 );
		EditText te = CreateTextEdit( aCtx, aCurVal, aListener, aMaxLength, aMultiLine );		
		AddView( ll, te, true, false, 1, Gravity.CENTER_VERTICAL );
		return ll;
	}
	// ******************************************************************************
	public static EditText CreateTextEdit( Context aCtx, String aCurVal, 
			final ZXTextEditChangedListener aListener, int aMaxLength, boolean aMultiLine )
	{
		final EditText te = new EditText( aCtx );
		if( !aMultiLine )
			te.setSingleLine();
		// -1 means no length limit; any other value installs a LengthFilter that rejects input
		// beyond aMaxLength characters. setFilters replaces the whole filter array.
		if( aMaxLength != -1 )
			te.setFilters( new InputFilter[] { new InputFilter.LengthFilter( aMaxLength ) } );
		TextWatcher tw = new android.text.TextWatcher()
		{
			@Override 
			public void onTextChanged( CharSequence s, int start, int before, int count ) {}
			@Override
			public void beforeTextChanged( CharSequence s, int start, int count, int after ) {}
			@Override
			public void afterTextChanged( Editable s )
			{ 
				// Reports the full current text with the EditText itself after every edit; a null
				// listener makes edits silent.
				if( aListener != null ) aListener.TextChanged( te, te.getText().toString() ); 
			}
		};
		// The initial text is set before the watcher is attached, so seeding the field with
		// aCurVal never reaches aListener.
		te.setText( aCurVal );
		te.addTextChangedListener( tw );
		return te;
	}
	// ******************************************************************************
	public static LinearLayout CreateCaptionNumberEdit( Context aCtx, boolean aIsListItem, String aCaption, int aMinVal, int aMaxVal, 
								Integer aCurVal, boolean aAllowNoVal, ZXNumbersEditText.ZXNumbersEditTextListener aListener )
	{
			LinearLayout ll = CreateCaption( aCtx, aIsListItem, aCaption, 1 );
			// The field is constructed with a null listener and receives aListener just below, so
			// nothing set during construction is delivered to it. Here the caption weight is 1,
			// not 2.
			ZXNumbersEditText te = new ZXNumbersEditText( aCtx, false, aMinVal, aMaxVal, aCurVal, aAllowNoVal, null );			
			AddView( ll, te, true, false, 1, Gravity.CENTER_VERTICAL );
			// Listener -----------------------------------------------------------------	
			te.setOnValChangedListener( aListener );
			//	--------------------------------------------------------------------------
			return ll;		
	}
	// ******************************************************************************
	public static LinearLayout CreateCaptionCheckBox( Context aCtx, boolean aIsListItem, int aCaptionID, int aWeight,
		String aCheckBoxText, CompoundButton.OnCheckedChangeListener aListener, boolean aVisible )
	{
		String aCaptionStr = ZXApp.Strings().Get( aCaptionID );
		return CreateCaptionCheckBox( aCtx, aIsListItem, aCaptionStr, aWeight, aCheckBoxText, aListener, aVisible );
	}
	// ******************************************************************************
	public static LinearLayout CreateCaptionCheckBox( Context aCtx, boolean aIsListItem, String aCaptionStr, int aWeight,
			String aCheckBoxText, CompoundButton.OnCheckedChangeListener aListener, boolean aVisible )
	{
		LinearLayout ll = CreateCaption( aCtx, aIsListItem, aCaptionStr, aWeight );
		CheckBox cb = CreateCheckBox( aCtx, aCheckBoxText, aListener );
		// GONE removes the check box from layout so the caption takes its space. It stays child 1,
		// so getChildAt(1) in the callers still finds it.
		cb.setVisibility( aVisible ? View.VISIBLE : View.GONE );
		// The check box wraps its content with default weight, so it never competes for leftover
		// width.
		AddView( ll, cb, false, false, -1, Gravity.CENTER_VERTICAL );
		return ll;
	}
	// ******************************************************************************
	public static View CreateCaptionCheckBoxView( 
			Context aCtx, boolean aIsListItem, int aCaption, boolean aCBVisible, boolean aCBChecked, 
			View aView, CompoundButton.OnCheckedChangeListener aListener		
	)
	{
		String aCaptionStr = ZXApp.Strings().Get( aCaption );		
		return CreateCaptionCheckBoxView( aCtx, aIsListItem, aCaptionStr, aCBVisible, aCBChecked, aView, aListener );
	}
	// ******************************************************************************
	public static View CreateCaptionCheckBoxView( 
			Context aCtx, boolean aIsListItem, String aCaption, boolean aCBVisible, boolean aCBChecked, 
			final View aView, final CompoundButton.OnCheckedChangeListener aListener ) 
	{			
		// Check box -----------------------------------------------------------------------------------		
		if( !aCBVisible ) aCBChecked = true;		
		LinearLayout ll = CreateCaptionCheckBox( aCtx, aIsListItem, aCaption, 1, "", null, aCBVisible );		
		// Child 0 is the caption and child 1 is the check box added by CreateCaptionCheckBox.
		// Inserting anything before it in that method would break this cast.
		final CheckBox cb = (CheckBox) ll.getChildAt( 1 );
		// The check state is set while the check box still has no listener, so the initial state
		// is never reported to aListener.
		cb.setChecked( aCBChecked );
		AddView( ll, aView, true, false, 1, Gravity.CENTER_VERTICAL );		
		// INVISIBLE rather than GONE keeps the view's space, so the row layout does not shift when
		// the box is toggled.
		aView.setVisibility( aCBChecked ? View.VISIBLE : View.INVISIBLE );
		// Listener -----------------------------------------------------------------------------------
		cb.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
			{
				// The caller's listener runs before the visibility change, with the same arguments
				// the check box delivered.
				if( aListener != null )	aListener.onCheckedChanged( buttonView, isChecked );
				aView.setVisibility( isChecked ? View.VISIBLE : View.INVISIBLE );
			}
		});
		return ll;
	}
	
	
	
	// ******************************************************************************
	public static Spinner CreateSpinner( Context aCtx, String aCaption, String[] aItems, Bitmap[] aIcons, ZXSize aIconSize, 
			android.widget.AdapterView.OnItemSelectedListener aListener )
	{
		BaseAdapter adapter;
		if( aIcons == null )
		{
			// Without icons, a plain string adapter is used.
			ZXSpinnerStringAdapter strAdapter = new ZXSpinnerStringAdapter( aCtx, aItems, 5 );
			adapter = strAdapter;
		}
		else
		{
			// With icons, an icon adapter shows aIcons next to aItems at aIconSize; it uses the
			// platform dropdown item layout.
			ZXIconSpinnerAdapter imgAdapter = new ZXIconSpinnerAdapter( aCtx, aItems, aIcons, aIconSize );
			imgAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
			adapter = imgAdapter;
		}			
		return CreateSpinner( aCtx, aCaption, adapter, aListener );		
	}
	// ******************************************************************************
	public static Spinner CreateSpinner( Context aCtx, String aCaption, BaseAdapter aAdapter, 
			android.widget.AdapterView.OnItemSelectedListener aListener )
	{				
		NoTitleSpinner spinner = new NoTitleSpinner( aCtx );	
		spinner.setAdapter( aAdapter );
		// An empty caption leaves the spinner's prompt unset. aListener is passed through as
		// given, including null from the caption builders, which install their own listener
		// afterwards.
		if( aCaption.length() != 0 )
			spinner.setPrompt( aCaption );
		spinner.setOnItemSelectedListener( aListener );
		return spinner;
	}
	// ******************************************************************************
	public static LinearLayout CreateCaptionCheckBoxColor( 
			Context aCtx, boolean aIsListItem, String aCaptionStr, boolean aCBVisible, boolean aCBChecked, 
			final ZXColorChangedListener aListener )
	{					
		// A hidden check box is forced to checked so the color text and button stay visible.
		if( !aCBVisible ) aCBChecked = true;
		// CheckBox ----------------------------------------------------------------------------------
		LinearLayout ll = CreateCaptionCheckBox( aCtx, aIsListItem, aCaptionStr, 1, "", null, aCBVisible );
		final CheckBox cb = (CheckBox) ll.getChildAt( 1 );
		// Text ---------------------------------------------------------------------------------------		
		final TextView tv = CreateTextView( aCtx, "" );		
		tv.setGravity( Gravity.RIGHT );		
		AddView( ll, tv, true, false, 2, Gravity.CENTER_VERTICAL );
		// The swatch width is DPI()/4 pixels (for example 160 gives 40) and its height matches the
		// row, with a 3-pixel margin on each side.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( ZXApp.System().DPI()/4, LinearLayout.LayoutParams.MATCH_PARENT );
		lp.gravity = Gravity.CENTER_VERTICAL;
		lp.leftMargin = 3; lp.topMargin = 3; lp.rightMargin = 3; lp.bottomMargin = 3; 
		final ImageButton btn = new ImageButton( aCtx );
		ll.addView( btn, lp );
		// Listener --------------------------------------------------------------------------------
		cb.setChecked( aCBChecked );
		btn.setVisibility( aCBChecked ? View.VISIBLE : View.INVISIBLE );
		tv.setVisibility( aCBChecked ? View.VISIBLE : View.INVISIBLE );
		// The TextView shows the color as six lowercase hex digits with alpha masked off; for
		// example 0xFF3366CC shows as "3366cc". The check box listener parses this text back, so
		// it also serves as the row's current color.
		tv.setText( String.format( "%06x", aListener.InitialColor() & 0x00ffffff ) );
		btn.setBackgroundColor( aListener.InitialColor() );		
		// Btn listener ------------------------------------------------------------------------------
		class BtnOnClickListener implements View.OnClickListener
		{
			Context vCtx;
			ImageButton vBtn;
			TextView vTv;
			ZXColorChangedListener vListener;

			public BtnOnClickListener( Context aCtx, final ImageButton aBtn, final TextView aTv, ZXColorChangedListener aListener )
			{
				vCtx = aCtx; vBtn = aBtn; vTv = aTv;	
				vListener = aListener;
			}
			@Override
			public void onClick( View v )
			{				
				// Clicks while the swatch is hidden (check box unchecked) are ignored; this covers
				// clicks on the whole row as well.
				if( vBtn.getVisibility() == View.VISIBLE )
				{
					// The wrapper lets the picker callback reach the view that is created after
					// the dialog. vv.Val is assigned before Show, so it is set by the time the
					// picker reports.
					final ZXWrapper<ZXViewIView> vv = new ZXWrapper<ZXViewIView>( null );
					ZXColorPickerDlg dlg = new ZXColorPickerDlg( vCtx, new ZXColorPickerListener()
					{
						@Override
						public int InitialColor() { return vListener.InitialColor(); }
						@Override
						public void ColorChanged( int aClr )
						{
							// Closes the picker view, notifies with checked = true, then updates
							// the hex text and swatch. Later check box toggles therefore parse the
							// newly chosen color.
							vv.Val.Close();
							vListener.ColorChanged( true, aClr );							
							vTv.setText( String.format( "%06x", 0x00ffffff & aClr ) );							
							vBtn.setBackgroundColor( aClr );
						}					
					});
					vv.Val = new ZXViewIView( dlg, null );
					// Presents the picker view using the ShowView2_ByContent mode.
					ZXApp.Show( vv.Val, ZXApp.ShowView2_ByContent );
				}				
			}
		};
		View.OnClickListener onClickListener = new BtnOnClickListener( aCtx, btn, tv, aListener );		
		// -----------------------------------------------------------------------------------
		ll.setOnClickListener( onClickListener );
		btn.setOnClickListener( onClickListener );
		cb.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() 
		{
		    public void onCheckedChanged( CompoundButton buttonView, boolean aChecked )
		    {		    	
		    	// The color is rebuilt from the hex text, so the listener receives an opaque color
		    	// with alpha lost. It fires on both check and uncheck, passing the new state.
		    	aListener.ColorChanged( aChecked, Color.parseColor( "#" + (String) tv.getText() ) );		    	
		    	btn.setVisibility( aChecked ? View.VISIBLE : View.INVISIBLE );
		    	tv.setVisibility( aChecked ? View.VISIBLE : View.INVISIBLE );
		    }		    
		});				
		return ll;
		//---------------------------------------------------------------------------------------------        
	}
	
	

	// ******************************************************************************
	public interface ZXSpinnerChangedListener
	{
		/**
		 * aUserAction is passed as true by every caller shown here.
		 */
		void SelectionChanged( boolean aUserAction, int aPos, String aItem );
	}
	// ******************************************************************************
	public static LinearLayout CreateCaptionSpinner( final Context aCtx, boolean aIsListItem, int aCaption, 
			final String[] aItems, final int aCurVal, final ZXSpinnerChangedListener aListener )
	{
		String aCaptionStr = ZXApp.Strings().Get( aCaption );
		return CreateCaptionSpinner( aCtx, aIsListItem, aCaptionStr, aItems, null, null, aCurVal, aListener );
	}
	// ******************************************************************************
	public static LinearLayout CreateCaptionSpinner( final Context aCtx, boolean aIsListItem, int aCaption, 
			final String[] aItems, final Bitmap[] aIcons, final ZXSize aIconSize, final int aCurVal, final ZXSpinnerChangedListener aListener )
	{		
		String aCaptionStr = ZXApp.Strings().Get( aCaption );
		return CreateCaptionSpinner(aCtx, aIsListItem, aCaptionStr, aItems, aIcons, aIconSize, aCurVal, aListener );
	}
	// ******************************************************************************
	public static LinearLayout CreateCaptionSpinner( final Context aCtx, boolean aIsListItem, String aCaption, 
			final String[] aItems, final Bitmap[] aIcons, final ZXSize aIconSize, final int aCurVal, final ZXSpinnerChangedListener aListener )
	{						
		LinearLayout ll = CreateCaption( aCtx, aIsListItem, aCaption, 2 );
		Spinner spinner = CreateSpinner( aCtx, aCaption, aItems, aIcons, aIconSize, null );
		AddView( ll, spinner, true, false, 1, Gravity.CENTER_VERTICAL );
		// -1 leaves the spinner on its default position instead of selecting one.
		if( aCurVal != -1 )
			spinner.setSelection( aCurVal );
		// Listener ---------------------------------------------------
		class SpinnerOnItemSelectedListener implements AdapterView.OnItemSelectedListener
		{
			/**
			 * iSel starts at aCurVal, so a selection callback for the position already recorded is
			 * dropped and only real changes are reported. With aCurVal -1, the first delivered
			 * position differs from it and is reported.
			 */
			private int iSel = aCurVal;
			@Override
		    public void onItemSelected( AdapterView<?> parent, View view, int aPos, long id)
		    {
				if( iSel != aPos )
				{
					iSel = aPos;
					// aPos indexes aItems directly, so the adapter's items must line up with
					// aItems; a null listener only updates iSel.
					if( aListener != null ) aListener.SelectionChanged( true, aPos, aItems[aPos] );
				}
		    }
			@Override
		    public void onNothingSelected( AdapterView<?> parent) {}
		}
		spinner.setOnItemSelectedListener( new SpinnerOnItemSelectedListener() );
		//-----------------------------------------------------------
		return ll;		
	}
	// ******************************************************************************
	public static LinearLayout CreateCaptionSpinner( final Context aCtx, boolean aIsListItem, int aCaption, 
			final BaseAdapter aAdapter, final int aCurVal, final ZXSpinnerChangedListener aListener )
	{		
		String aCaptionStr = ZXApp.Strings().Get( aCaption );
		return CreateCaptionSpinner(aCtx, aIsListItem, aCaptionStr, aAdapter, aCurVal, aListener );
	}
	// ******************************************************************************
	public static LinearLayout CreateCaptionSpinner( final Context aCtx, boolean aIsListItem, String aCaption, 
			final BaseAdapter aAdapter, final int aCurVal, final ZXSpinnerChangedListener aListener )
	{						
		LinearLayout ll = CreateCaption( aCtx, aIsListItem, aCaption, 2 );
		Spinner spinner = CreateSpinner( aCtx, aCaption, aAdapter, null );
		AddView( ll, spinner, true, false, 1, Gravity.CENTER_VERTICAL );		
		// Unlike the String-array overload, every selection is reported, with a null item string.
		// aListener is called without a null check, so it must be non-null.
		spinner.setOnItemSelectedListener( new android.widget.AdapterView.OnItemSelectedListener() 
		{    		      		
	      public void onItemSelected( android.widget.AdapterView<?> aParent, 
	    		  View aView, int aPos, long aId )
	      {	        
	          aListener.SelectionChanged( true, aPos, null );	          
	      }
	      public void onNothingSelected( AdapterView<?> aParent )
	      {
	    	    
	      }    
	    });
		// The selection is set after the listener is attached, so if the spinner reports this
		// position the listener receives it too. aCurVal is not checked for -1 here.
		spinner.setSelection( aCurVal );
		return ll;		
	}
	
	
	
	// ******************************************************************************
	public static LinearLayout CreateCaptionNumberComboBox( Context aCtx, boolean aIsListItem, int aCaption, 
			int aCaptionWeight, int aMinVal, int aMaxVal, int aStep, int aCurVal, ZXNumberComboBox.ZXNumberComboBoxListener aListener )
	{
		String aCaptionStr = ZXApp.Strings().Get( aCaption );
		return CreateCaptionNumberComboBox( aCtx, aIsListItem, aCaptionStr, aCaptionWeight, aMinVal, aMaxVal, aStep, aCurVal, aListener );
	}
	// ******************************************************************************
	public static LinearLayout CreateCaptionNumberComboBox( Context aCtx, boolean aIsListItem, String aCaption, 
			int aCaptionWeight, int aMinVal, int aMaxVal, int aStep, int aCurVal, ZXNumberComboBox.ZXNumberComboBoxListener aListener )
	{
		LinearLayout ll = CreateCaption( aCtx, aIsListItem, aCaption, aCaptionWeight );
		// The combo box gets the caption, the range aMinVal..aMaxVal, the step, the current value
		// and aListener, and takes weight 1 against aCaptionWeight.
		ZXNumberComboBox cb = new ZXNumberComboBox( aCtx, aCaption, aMinVal, aMaxVal, aStep,	aCurVal,	aListener );
		AddView( ll, cb, true, false, 1, Gravity.CENTER_VERTICAL );
		return ll;
	}
	// ******************************************************************************
	public static LinearLayout CreateCaptionNumberComboBox( 
		Context aCtx, boolean aIsListItem, int aCaption, int[] aVals, int aCurVal, ZXNumberComboBox.ZXNumberComboBoxListener aListener )
	{
		String aCaptionStr = ZXApp.Strings().Get( aCaption );
		return CreateCaptionNumberComboBox( aCtx, aIsListItem, aCaptionStr, aVals, aCurVal, aListener );
	}
	// ******************************************************************************
	public static LinearLayout CreateCaptionNumberComboBox( 
		Context aCtx, boolean aIsListItem, String aCaption, int[] aVals, int aCurVal, ZXNumberComboBox.ZXNumberComboBoxListener aListener )
	{
		// Same as the range overload, but the choices come from aVals and the caption weight is
		// fixed at 2.
		LinearLayout ll = CreateCaption( aCtx, aIsListItem, aCaption, 2 );
		ZXNumberComboBox cb = new ZXNumberComboBox( aCtx, aCaption, aVals, aCurVal, aListener );
		AddView( ll, cb, true, false, 1, Gravity.CENTER_VERTICAL );
		return ll;
	}
	// ******************************************************************************
	public interface ZXCheckBoxNumberComboBoxListener
	{
		/**
		 * aChecked is the check box state; aVal is the combo box value at the time of the change.
		 */
		void ValChanged( boolean aChecked, int aVal );
	}
	// ******************************************************************************
	public static LinearLayout CreateCaptionCheckBoxNumberComboBox( final Context aCtx, boolean aIsListItem, int aCaption, 
			boolean aCBVisible, boolean aCBChecked, int aMinVal, int aMaxVal, int aStep, int aCurVal, final ZXCheckBoxNumberComboBoxListener aListener )
	{
		String aCaptionStr = ZXApp.Strings().Get( aCaption );
		return CreateCaptionCheckBoxNumberComboBox( aCtx, aIsListItem, aCaptionStr,
				aCBVisible, aCBChecked, aMinVal, aMaxVal, aStep, aCurVal, aListener );
	}
	// ******************************************************************************
	public static LinearLayout CreateCaptionCheckBoxNumberComboBox( final  Context aCtx, boolean aIsListItem, String aCaption, 
			boolean aCBVisible, boolean aCBChecked, int aMinVal, int aMaxVal, int aStep, int aCurVal, final ZXCheckBoxNumberComboBoxListener aListener )
	{
		// A hidden check box is forced to checked so the combo box stays visible and its changes
		// are forwarded.
		if( !aCBVisible ) aCBChecked = true;
		// Check ----------------------------------------------------------------------------------
		LinearLayout ll = CreateCaptionCheckBox( aCtx, aIsListItem, aCaption, 1, "", null, aCBVisible );
		final CheckBox cb = (CheckBox) ll.getChildAt( 1 );
		// ComboBox ------------------------------------------------------------------------------
		final ZXNumberComboBox ncb = new ZXNumberComboBox( 
				aCtx, aCaption, aMinVal, aMaxVal, aStep, aCurVal, new ZXNumberComboBox.ZXNumberComboBoxListener()
		{			
			@Override
			public void NumberChanged( int aVal )
			{				
				// Number changes are forwarded only while the box is checked, always with aChecked
				// true; changes made while unchecked are never reported.
				if( cb.isChecked() ) aListener.ValChanged( true, aVal );
			}
		} );
		AddView( ll, ncb, true, false, 1, Gravity.CENTER_VERTICAL );
		// Listener ------------------------------------------------------------------------------
		cb.setChecked( aCBChecked );
		// The check state is set before the check box listener is attached, so no initial
		// ValChanged is sent.
		ncb.setVisibility( aCBChecked ? View.VISIBLE : View.INVISIBLE );
		cb.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
			{
				// Toggling reports the combo box's current value with the new state, so unchecking
				// delivers false plus the last value.
				aListener.ValChanged( isChecked, ncb.Val() );       	
				ncb.setVisibility( isChecked ? View.VISIBLE : View.INVISIBLE );
			}
		});
		//---------------------------------------------------------------------------------------
		return ll;
	}
	// ******************************************************************************
	public static LinearLayout CreateCaptionCheckBoxNumberComboBox(  
			Context aCtx, boolean aIsListItem, int aCaption, boolean aCBVisible, boolean aCBChecked, 
			int[] aVals, int aCurVal, final ZXCheckBoxNumberComboBoxListener aListener )
	{
		String aCaptionStr = ZXApp.Strings().Get( aCaption );
		return CreateCaptionCheckBoxNumberComboBox( aCtx, aIsListItem, aCaptionStr,
				aCBVisible, aCBChecked, aVals, aCurVal, aListener );
	}
	// ******************************************************************************
	public static LinearLayout CreateCaptionCheckBoxNumberComboBox( 
			Context aCtx, boolean aIsListItem, String aCaption, boolean aCBVisible, boolean aCBChecked, 
			int[] aVals, int aCurVal, final ZXCheckBoxNumberComboBoxListener aListener )
	{
		// Same flow as the range overload, but the combo box choices come from aVals.
		if( !aCBVisible ) aCBChecked = true;
		// Check ----------------------------------------------------------------------------------
		LinearLayout ll = CreateCaptionCheckBox( aCtx, aIsListItem, aCaption, 1, "", null, aCBVisible );
		final CheckBox cb = (CheckBox) ll.getChildAt( 1 );
		// ComboBox ------------------------------------------------------------------------------
		final ZXNumberComboBox ncb = new ZXNumberComboBox( 
				aCtx, aCaption, aVals, aCurVal, new ZXNumberComboBox.ZXNumberComboBoxListener()
		{			
			@Override
			public void NumberChanged( int aVal )
			{				
				// Values are forwarded only while the box is checked, as in the range overload.
				if( cb.isChecked() ) aListener.ValChanged( true, aVal );
			}
		} );
		AddView( ll, ncb, true, false, 1, Gravity.CENTER_VERTICAL );
		// Listener ------------------------------------------------------------------------------
		cb.setChecked( aCBChecked );
		// The initial visibility matches the check state; no listener has fired yet.
		ncb.setVisibility( aCBChecked ? View.VISIBLE : View.INVISIBLE );
		cb.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() 
		{
		    public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
		    {		    	
		        // The current combo value is reported on both check and uncheck, with the new
		        // state.
		        aListener.ValChanged( isChecked, ncb.Val() );       	
		        ncb.setVisibility( isChecked ? View.VISIBLE : View.INVISIBLE );
		    }
		});
		//---------------------------------------------------------------------------------------
		return ll;
	}

}
