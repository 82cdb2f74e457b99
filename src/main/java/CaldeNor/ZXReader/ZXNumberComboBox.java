/*
 * A spinner that lists integers as text, built either from a stepped range or from an explicit
 * array. It preselects an entry for a starting value and reports each selection to a listener as
 * an int. Both constructors fill iVals and then call _Init. Val(int) and Val() convert between
 * numbers and positions in that list.
 */
package CaldeNor.ZXReader;

import CaldeNor.ZXReader.CommonClasses.NoTitleSpinner;
import CaldeNor.ZXReader.CommonClasses.ZXSpinnerStringAdapter;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

public class ZXNumberComboBox extends NoTitleSpinner
{
    public interface ZXNumberComboBoxListener
    {
        void NumberChanged(int aVal);
    }

    private ArrayList<String> iVals;

    public ZXNumberComboBox(Context aCtx, String aCaption, int aMin, int aMax, int aStep, int aCurVal, final ZXNumberComboBoxListener aListener)
    {
        super(aCtx);
        int posCurVal = 0;
        // Sets capacity only. For example, min 0, max 10 and step 3 give 10/3+1 = 4 slots, for 0,
        // 3, 6 and 9.
        iVals = new ArrayList<>((aMax-aMin)/aStep+1);
        for (int i=aMin; i<=aMax; i+=aStep)
        {
            iVals.add(String.valueOf(i));
            // Keeps the last value not above aCurVal. With 0, 3, 6, 9 and aCurVal 7 the position
            // is 2 (value 6). If every value is above aCurVal, position 0 stays.
            if( i <= aCurVal )
                posCurVal = iVals.size()-1;
        }
        _Init(aCaption, posCurVal, aListener);
    }

    public ZXNumberComboBox(Context aCtx, String aCaption, int[] aVals, int aCurVal, final ZXNumberComboBoxListener aListener)
    {
        super(aCtx);
        int posCurVal = 0;
        iVals = new ArrayList<>(aVals.length);
        for (int i = 0; i<aVals.length; i++)
        {
            iVals.add(String.valueOf(aVals[i]));
            if( aVals[i] <= aCurVal )
                posCurVal = i;
        }
        _Init(aCaption, posCurVal, aListener);
    }

    private void _Init(String aCaption, int aPosCurVal, final ZXNumberComboBoxListener aListener)
    {
        ZXSpinnerStringAdapter adapter = new ZXSpinnerStringAdapter(this.getContext(), iVals, 1);
        this.setAdapter(adapter);
        this.setPrompt(aCaption);
        this.setSelection(aPosCurVal);
        this.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int aPos, long id)
            {
                // The list holds only text for the adapter, so the chosen entry is parsed back to
                // an int.
                aListener.NumberChanged(Integer.parseInt(iVals.get(aPos)));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    public void Val(int val)
    {
        int posCurVal = 0;
        // Same rule as the constructors: the last entry not above val wins, which picks the
        // nearest lower value only when the entries ascend.
        for (int i=0; i<iVals.size(); i++)
        {
            int v = Integer.parseInt(iVals.get(i));
            if(v<=val)
                posCurVal = i;
        }
        this.setSelection(posCurVal);
    }
    public int Val()
    {
        return Integer.parseInt(iVals.get(this.getSelectedItemPosition()));
    }
}
