/*
 * Backs an editable list of names for a book field with several values, where each row has a text
 * field, a "..." button to pick from a fixed list of existing names, and a delete button. In
 * sequence mode with numbers enabled, each row also gets a number editor. Rows write into this
 * adapter's copy of the item list; Add appends a blank row and Vals returns the cleaned result.
 * Row views are reused, so every handler finds its item through the row's current position.
 */
package ru.caldenor.zxreader.ZXBookInfoView;

import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;

import ru.caldenor.zxreader.CommonClasses.ZXListIView;
import ru.caldenor.zxreader.CommonClasses.ZXTextViewExt;
import ru.caldenor.zxreader.ZXInterfaces.ZXIInterfaceConfigApplier;
import ru.caldenor.zxreader.ZXListOrScrollView.ZXListOrScrollViewAdapterBase;
import ru.caldenor.zxreader.ZXNumbersEditText;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXReader2.ZXILibraryDBProvider;
import ru.caldenor.zxreader.ZXStringAdapter;
import ru.caldenor.zxreader.ZXViewUtils;

class ZXBookMultiParamsEditAdapter extends ZXListOrScrollViewAdapterBase
	{
	private boolean iIsSequence;
	private boolean iIsNeedSequenceNumber;
	private ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData> iCurrentItems;
	private String[] iAllItems;
	private int iMaxLength;
	private String iTitle;
	public ZXBookMultiParamsEditAdapter(String aTitle, boolean aIsSequence, boolean aIsNeedSequenceNumber, ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData> aCurrentItems, String[] aAllItems, int aMaxLength)
		{
		iIsSequence = aIsSequence;
		// Numbers are shown only in sequence mode; asking for numbers with aIsSequence false gives
		// plain rows.
		iIsNeedSequenceNumber = aIsNeedSequenceNumber && iIsSequence;
		// The list is copied but its elements are not, so Name and Number edits also reach the
		// caller's objects, while Add and delete change only this copy. With numbers on, every
		// passed item must be a ZXSequenceUpdateData, because Data casts each one.
		iCurrentItems = new ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData>(aCurrentItems);
		iAllItems = aAllItems;
		iMaxLength = aMaxLength;
		iTitle = aTitle;
		}
	/**
	 * In sequence mode blank rows get the sequence subtype, so the number editor's cast holds; the
	 * refresh makes the list show the new row.
	 */
	public void Add(){iCurrentItems.add(iIsSequence ? new ZXILibraryDBProvider.ZXSequenceUpdateData("", 0, null) : new ZXILibraryDBProvider.ZXDBRefUpdateData("", null));notifyDataSetChanged();}
	/**
	 * Drops empty names and any name equal, ignoring case, to one already kept, so the first
	 * spelling wins: "A", "", "a", "B" gives "A", "B".
	 */
	public ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData> Vals()
		{
		ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData> ret = new ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData>(iCurrentItems.size());
		for(ZXILibraryDBProvider.ZXDBRefUpdateData md : iCurrentItems)
			{
			String nameToAdd = md.Name;
			if(nameToAdd.length() == 0)continue;
			boolean exists = false;
			for(ZXILibraryDBProvider.ZXDBRefUpdateData o : ret)
				{
				String nameAdded = o.Name;
				if(nameToAdd.equalsIgnoreCase(nameAdded)){exists=true;break;}
				}
			if(exists)continue;
			ret.add(md);
			}
		return(ret);
		}
	@Override public Object getItem(int aPos){return(Integer.valueOf(aPos));}
	@Override public long getItemId(int position) {return(position);}
	@Override public int getCount(){return(iCurrentItems.size());}
	/**
	 * Reuses a row only if it is a ZXItemView, rebinds it to aPos and reapplies interface settings
	 * on every call.
	 */
	@Override public View getView(int aPos, View convertView, ViewGroup parent)
		{
		View result;
		if(convertView == null || !(convertView instanceof ZXItemView))
			result = new ZXItemView();
		else
			result = convertView;
		((ZXItemView)result).Data(aPos);
		ZXApp.InterfaceSettingsApplier().Apply(result);
		return result;
		}
	private class ZXItemView extends ZXIInterfaceConfigApplier.ZXListItemBase
		{
		private EditText iEdit;
		private ZXNumbersEditText iNumber;
		private int iPosition = -1;
		/**
		 * With numbers on, two horizontal lines are added to this view, holding the name with its
		 * buttons and then the number; otherwise the name field and buttons go straight into this
		 * view.
		 */
		public ZXItemView()
			{
			super(iIsNeedSequenceNumber);
			LinearLayout llHor;
			if(iIsNeedSequenceNumber)
				{
				llHor = new LinearLayout(ZXApp.Context);
				llHor.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER_VERTICAL;
				addView(llHor, params);
				}
			else
				llHor = this;
			iEdit = ZXViewUtils.CreateTextEdit(ZXApp.Context, "", new ZXViewUtils.ZXTextEditChangedListener() {public void TextChanged(EditText ed, String text)
				{
				// Writes through the row's current position, so the text goes to whichever item
				// the reused view now shows.
				iCurrentItems.get(iPosition).Name = text;
				}}, iMaxLength, true);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Weight 1 lets the text field take the width left over by the two wrap-content
			// buttons.
			params.weight = 1;
			params.gravity = Gravity.CENTER_VERTICAL;
			llHor.addView(iEdit, params);
			Button btnChoose = new Button(ZXApp.Context); btnChoose.setText("...");
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			btnChoose.setOnClickListener(new OnClickListener() {@Override public void onClick(View v){_ChooseFromExisting();}});
			params.gravity = Gravity.CENTER_VERTICAL;
			llHor.addView(btnChoose, params);
			Button btnDel = new Button(ZXApp.Context); btnDel.setText("Х");
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Removes by the bound position and refreshes, which rebinds the remaining rows to
			// their new positions.
			btnDel.setOnClickListener(new OnClickListener(){@Override public void onClick(View v){iCurrentItems.remove(iPosition);notifyDataSetChanged();}});
			params.gravity = Gravity.CENTER_VERTICAL;
			llHor.addView(btnDel, params);
			if(iIsNeedSequenceNumber)
				{
				llHor = new LinearLayout(ZXApp.Context);
				llHor.setOrientation(LinearLayout.HORIZONTAL);
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER_VERTICAL;
				addView(llHor, params);
				ZXTextViewExt tv = new ZXTextViewExt(ZXApp.Context);
				tv.setText(" № ");
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER_VERTICAL;
				llHor.addView(tv, params);
				// Changes before the row is bound are ignored; a null or invalid value is stored
				// as 0 rather than keeping the last valid number.
				iNumber = new ZXNumbersEditText(ZXApp.Context, false, -1, 10000, 0, true, new ZXNumbersEditText.ZXNumbersEditTextListener()
					{@Override public void OnValChanged(ZXNumbersEditText aSender, Object aVal, boolean aIsValid)
						{if(iPosition == -1) return;int val=aVal == null ? 0 : (Integer)(aIsValid ? aVal:0);((ZXILibraryDBProvider.ZXSequenceUpdateData)iCurrentItems.get(iPosition)).Number = val;}});
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER_VERTICAL;
				llHor.addView(iNumber, params);
				}
			}
		public void Data(int aPosition)
			{
			// Position is set before the text and number are loaded, so the listeners, which index
			// by it, already point at this row.
			iPosition = aPosition;
			ZXILibraryDBProvider.ZXDBRefUpdateData d = iCurrentItems.get(aPosition);
			iEdit.setText(d.Name);
			if(iIsNeedSequenceNumber)
				iNumber.Val(((ZXILibraryDBProvider.ZXSequenceUpdateData)d).Number);
			}
		protected void _ChooseFromExisting()
			{
			// The position is captured now, so the picked name goes to the row that opened the
			// chooser even if this view is rebound meanwhile.
			final int posF = iPosition;
			ZXApp.Show(new ZXListIView(new ZXStringAdapter(ZXApp.Context, iAllItems), new DialogInterface.OnClickListener(){@Override public void onClick(final DialogInterface aDialog, final int aItem)
					{
					String val = iAllItems[aItem];
					iCurrentItems.get(posF).Name = val;
					// Only the data's Name changes, so this refresh is what puts the picked value
					// into the visible text field.
					notifyDataSetChanged();
					}}, null, null, null), ZXApp.ShowView2_ByContent);
			}
		}
	}
