/*
 * A single-line field that accepts digits, plus a sign and a decimal point where allowed, and
 * holds an int or float value within a range. The min, max and current values are passed as
 * Object: they must be Float when decimal and Integer otherwise. Every text change, including one
 * made by Val(Object), sends the listener the parsed value and whether it is valid. MaxWidth and
 * MaxHeight size the field to fit the longer bound.
 */
package CaldeNor.ZXReader;

import android.content.Context;
import android.graphics.Paint;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;

public class ZXNumbersEditText extends EditText
{
    public interface ZXNumbersEditTextListener
    {
        public void OnValChanged(ZXNumbersEditText aEdit, Object aVal, boolean aIsValid);
    }

    private Object      iMinVal;
    private Object      iMaxVal;
    private boolean     iIsDecimal;
    private boolean     iAllowNoVal;
    private ZXNumbersEditTextListener iListener;

    public ZXNumbersEditText(Context aContext, boolean aIsDecimal, Object aMinVal, Object aMaxVal, Object aCurVal, boolean aAllowNoVal, ZXNumbersEditTextListener aListener)
    {
        super(aContext);
        
        iMinVal = aMinVal;
        iMaxVal = aMaxVal;
        iAllowNoVal = aAllowNoVal;
        iListener = aListener;
        iIsDecimal = aIsDecimal;
        
        this.setSingleLine();
        boolean withSign;
        if( aIsDecimal )
        {
            // The sign key is allowed only when the minimum is negative. The cast throws
            // ClassCastException if the boxed type does not match aIsDecimal.
            withSign = ((Float)aMinVal) < 0;
        }
        else
        {
            withSign = ((Integer)aMinVal) < 0;
        }
        this.setKeyListener(new DigitsKeyListener(withSign, aIsDecimal));
        if( aCurVal != null )
            this.Val(aCurVal);
    }

    /*
     * Pecularity - onTextChanged is also called when the text is changed by Val(), and value is properly checked
     */
    @Override
    protected void onTextChanged(CharSequence text, int start, int before,int after)
    {
        // Val() and IsValid() read the already changed text here. The null check lets the field
        // work without a listener.
        if( iListener != null )
            iListener.OnValChanged(this, Val(), IsValid());
        super.onTextChanged(text, start, before, after);
    }
    
    public int MaxHeight()
    {
        Paint p = this.getPaint();
        // Ascent is negative, so -ascent + descent is the full glyph height, to which the compound
        // paddings are added.
        int ret = (int)(-p.ascent() + p.descent());
        ret += this.getCompoundPaddingTop() + this.getCompoundPaddingBottom();
        return ret;
    }

    public int MaxWidth()
    {
        Paint p = this.getPaint();
        // Uses the longer decimal text of the two bounds. For min -5 and max 100 that is 3
        // characters ("-5" has 2, "100" has 3), measured as "888".
        int maxSymbolCnt = Math.max(String.valueOf(iMaxVal).length(), String.valueOf(iMinVal).length());
        String tst = "";
        for (int i=0; i<maxSymbolCnt; i++)
        {
            tst += "8";
        }
        int ret = (int) Math.ceil(p.measureText(tst, 0, maxSymbolCnt));
        ret += this.getTotalPaddingLeft() + this.getTotalPaddingRight();
        return ret;
    }

    public boolean IsValid()
    {
        boolean ret = true;

        try
        {
            String str = this.getText().toString();
            // Empty text is valid exactly when iAllowNoVal is set, because the final return
            // inverts ret.
            if(str.length() == 0)
            {
                ret = !iAllowNoVal;
            }
            else
            {
                if( iIsDecimal )
                {
                    float val = Float.parseFloat(str);
                    ret = !(val < (Float)iMinVal) && !(val > (Float)iMaxVal);
                }
                else
                {
                    int val = Integer.parseInt(str);
                    ret = val >= (Integer)iMinVal && val <= (Integer)iMaxVal;
                }
                // ret is inverted here and again at the return, so the result equals the range
                // check. If parsing or a cast throws, ret keeps its initial true and the method
                // returns false.
                ret = !ret;
            }
        }
        catch( Exception e )
        {}
        return !ret;
    }

    /*
     * Assumption that ANY object is either Float or integer
     */
    public void Val(Object aVal)
    {
        // String.valueOf turns an Integer or Float into text that _RawValE parses back to the same
        // type; for example, 2.5f becomes "2.5".
        this.setText(String.valueOf(aVal));        
    }

    public void setOnValChangedListener(ZXNumbersEditTextListener aListener)
    {
        iListener = aListener;
    }

    /*
     * Assumption that ANY object is either Float or integer
     */
    public Object Val()
    {
        Object ret = null;
        try
        {
            // Returns null for allowed empty text, for disallowed empty text and for unparseable
            // text alike. Only IsValid() tells these cases apart.
            ret = _RawValE();
        }
        catch (Exception e) {}
        return ret;
    }

    private Object _RawValE() throws Exception
    {
        Object ret;
        String str = this.getText().toString();
        if(str.length() == 0)
        {
            ret = null;
            if( !iAllowNoVal )
                throw new Exception("Empty value");
        }
        else
        {
            if( iIsDecimal )
            {
                ret = Float.parseFloat(str);
            }
            else
            {
                ret = Integer.parseInt(str);
            }
        }
        return ret;
    }
}
