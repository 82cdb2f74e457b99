/*
 * EditText that accepts only numeric keys and parses its text as an Integer or a Float, depending
 * on the decimal flag. The value is checked against inclusive bounds. Each text change sends the
 * parsed value (null when empty or unparseable) and its validity to the listener. The min and max
 * values are cast to Float in decimal mode and to Integer otherwise, so they must be of that boxed
 * type.
 */
package ru.caldenor.zxreader;

import android.content.Context;
import android.graphics.Paint;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;

public class ZXNumbersEditText extends EditText
{
	public interface ZXNumbersEditTextListener
	{
		public void OnValChanged(ZXNumbersEditText aView, Object aEnteredVal, boolean aIsValid);
	}
	
	//aMinVal and aMaxVal should be Float or Integer, aCurVal can be also null
	public ZXNumbersEditText(Context context, boolean aIsDecimal, Object aMinVal, Object aMaxVal, Object aCurVal, boolean aAllowNoVal, ZXNumbersEditTextListener aListener)
	{
		super(context);
		
		iMinVal = aMinVal;
		iMaxVal = aMaxVal;
		iAllowNoVal = aAllowNoVal;
		iListener = aListener;
		iIsDecimal = aIsDecimal;
		
		setSingleLine();
		// The minus key is allowed only when the minimum is negative, e.g. a min of -5 lets '-' be
		// typed but a min of 0 does not.
		boolean allowSign = (aIsDecimal ? ((Float)iMinVal < 0) : ((Integer)iMinVal < 0));
		setKeyListener(new DigitsKeyListener(allowSign, aIsDecimal));
		
		// Val sets the text, which triggers onTextChanged, so the listener also hears the initial
		// value.
		if(aCurVal != null)
			Val(aCurVal);
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after)
	{
		// The listener receives Val(), which is null for empty or unparseable text, together with
		// IsValid() computed from the same text.
		if(iListener != null)
			iListener.OnValChanged(this, Val(), IsValid());
		super.onTextChanged(text, start, before, after);
	}
	
	public int MaxHeight()
	{
		Paint p = getPaint();
		
		// Ascent is negative, so the line height is descent minus ascent, plus the compound top
		// and bottom padding.
		int ret = (int)(-p.ascent() + p.descent());
		ret += getCompoundPaddingTop() + getCompoundPaddingBottom();

		return ret;
	}
	
	public int MaxWidth()
	{
		Paint p = getPaint();
		
		// The lengths come from the bounds as text, e.g. min -100 and max 50 give max(2, 4) = 4
		// characters.
		int maxSymbolCnt = Math.max(String.valueOf(iMaxVal).length(), String.valueOf(iMinVal).length());
		String tst = "";
		for(int i = 0; i < maxSymbolCnt; i++)
		{
			tst += "8";
		}
		
		// The width of that many '8' characters, plus the total left and right padding, gives the
		// field width needed for the longest bound.
		int ret = (int)Math.ceil(p.measureText(tst, 0, maxSymbolCnt));
		ret += getTotalPaddingLeft() + getTotalPaddingRight();

		return ret;
	}
	
	public boolean IsValid()
	{
		// This starts as invalid, so any parse exception caught below leaves the text invalid,
		// e.g. a lone "-".
		boolean notValid = true;
		
		try
		{
			String str = getText().toString();
			if(str.length() == 0)
			{
				// Empty text is valid only when no value is allowed.
				notValid = (iAllowNoVal ? false : true);
			}
			else
			{
				if(iIsDecimal)
				{
					float val = Float.parseFloat(str);
					// Both bounds are inclusive: with a range of 1 to 10, both 1 and 10 pass.
					notValid = (val < (Float)iMinVal || val > (Float)iMaxVal);
				}
				else
				{
					int val = Integer.parseInt(str);
					notValid = (val < (Integer)iMinVal || val > (Integer)iMaxVal);
				}
			}
		}
		catch(Exception ignore)
		{
			//do nothing
		}
		
		return !notValid;
	}

	//can accept null as a value
	public void Val(Object aVal)
	{
		// Null clears the field.
		setText(aVal == null ? "" : String.valueOf(aVal));
	}
	
	public void setOnValChangedListener(ZXNumbersEditTextListener aListener)
	{
		iListener = aListener;
	}
	
	//may return null
	public Object Val()
	{
		Object ret = null;
		
		try
		{
			ret = _RawValE();
		}
		catch(Exception ignore)
		{
			//return null
		}
		
		return ret;
	}
	
	private Object _RawValE() throws Exception
	{
		Object ret = null;
		String str = getText().toString();
		// Empty text returns null when allowed, and otherwise throws. Val() turns that throw into
		// null as well.
		if(str.length() == 0)
		{
			if(!iAllowNoVal)
				throw new Exception("Empty value");
		}
		else
		{
			ret = (iIsDecimal ? (Object)Float.parseFloat(str) : (Object)Integer.parseInt(str));
		}
		return ret;
	}

	private Object iMinVal;
	private Object iMaxVal;
	private boolean iAllowNoVal;
	private ZXNumbersEditTextListener iListener;
	private boolean iIsDecimal;
}
