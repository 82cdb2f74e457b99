/*
 * Spinner offering integer choices, built from a min-to-max range with a step or from an explicit
 * array and stored as strings. The starting selection is the last entry whose value is not above
 * the current value, or 0 if none is. Every selection reports the parsed integer to the listener.
 * Val(int) reselects by the same rule, and Val() parses the selected entry back.
 */
package ru.caldenor.zxreader;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import ru.caldenor.zxreader.CommonClasses.NoTitleSpinner;
import ru.caldenor.zxreader.CommonClasses.ZXSpinnerStringAdapter;

public class ZXNumberComboBox extends NoTitleSpinner
{
	public ZXNumberComboBox(Context aCtx, String aCaption, int aMin, int aMax, int aStep, int aCurVal, final ZXNumberComboBoxListener aListener)
	{
		super(aCtx);

		int posCurVal = 0;
		// The capacity is the count of range values, e.g. min 10, max 20, step 5 gives 10/5+1 = 3
		// entries: 10, 15, 20. aStep must be non-zero for this division.
		iVals = new ArrayList<String>((aMax - aMin) / aStep + 1);
		for(int i = aMin; i <= aMax; i += aStep)
		{
			iVals.add(String.valueOf(i));
			// With entries 10, 15, 20 and a current value of 17, the last entry not above 17 is
			// 15, so posCurVal ends at 1.
			if(i <= aCurVal)
				posCurVal = iVals.size() - 1;
		}
		_Init(aCaption, posCurVal, aListener);
	}
	
	public ZXNumberComboBox(Context aCtx, String aCaption, int[] aVals, int aCurVal, final ZXNumberComboBoxListener aListener)
	{
		super(aCtx);
		
		int posCurVal = 0;
		iVals = new ArrayList<String>(aVals.length);
		for(int i = 0; i < aVals.length; i++)
		{
			iVals.add(String.valueOf(aVals[i]));
			// The array order is kept as given. The chosen index is the last one whose value is
			// not above aCurVal, which is the nearest lower value only when the array is
			// ascending.
			if(aVals[i] <= aCurVal)
				posCurVal = i;
		}
		_Init(aCaption, posCurVal, aListener);
	}
	
	private void _Init(String aCaption, int aPosCurVal, final ZXNumberComboBoxListener aListener)
	{
		ZXSpinnerStringAdapter adapter = new ZXSpinnerStringAdapter(getContext(), iVals, 1);
		setAdapter(adapter);
		setPrompt(aCaption);
		setSelection(aPosCurVal);
		setOnItemSelectedListener(new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> aParent, View arg1, int aPos, long arg3)
			{
				// iVals holds only decimal strings built from ints, so parsing back gives the
				// original value.
				aListener.NumberChanged(Integer.parseInt(iVals.get(aPos)));
			}
	
			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
				//do nothing
			}
			
		});
	}

	public void Val(int val)
	{
		int posCurVal = 0;
		for(int i = 0; i < iVals.size(); i++)
		{
			int v = Integer.parseInt(iVals.get(i));
			if(v <= val)
				posCurVal = i;
		}
		setSelection(posCurVal);
	}
	
	public int Val()
	{
		// Requires a selection, because getSelectedItemPosition returns -1 when nothing is
		// selected.
		int ret = Integer.parseInt(iVals.get(getSelectedItemPosition()));
		return ret;
	}
	
	public interface ZXNumberComboBoxListener
	{
		public void NumberChanged(int aNewVal);
	}
	
	private ArrayList<String> iVals;
}
