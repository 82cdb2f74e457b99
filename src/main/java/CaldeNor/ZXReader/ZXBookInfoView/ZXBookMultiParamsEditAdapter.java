/*
 * A list adapter for editing a list of named references, each row holding a text field, a "..."
 * button that picks a name from all known names, and a delete button. In sequence mode a row can
 * also carry a number field. Rows edit a working list in place, Add appends a blank entry, and
 * Vals returns the non-empty names with duplicates dropped, ignoring case. getView recycles row
 * views and rebinds them to a position through Data, so every row action goes through its current
 * position.
 */
package CaldeNor.ZXReader.ZXBookInfoView;

import CaldeNor.ZXReader.CommonClasses.ZXTextViewExt;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXShowDlgPrms;
import CaldeNor.ZXReader.ZXInterfaces.ZXIInterfaceConfigApplier.ZXListItemBase;
import CaldeNor.ZXReader.ZXListOrScrollView.ZXListOrScrollViewAdapterBase;
import CaldeNor.ZXReader.ZXNumbersEditText;
import CaldeNor.ZXReader.ZXNumbersEditText.ZXNumbersEditTextListener;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXReader2.ZXILibraryDBProvider.ZXDBRefUpdateData;
import CaldeNor.ZXReader.ZXReader2.ZXILibraryDBProvider.ZXSequenceUpdateData;
import CaldeNor.ZXReader.ZXStringAdapter;
import CaldeNor.ZXReader.ZXViewUtils;
import CaldeNor.ZXReader.ZXViewUtils.ZXTextEditChangedListener;

import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;

class ZXBookMultiParamsEditAdapter extends ZXListOrScrollViewAdapterBase {
	private String[] iAllItems;
	/**
	 * A copy of the caller's list: adding or removing rows leaves the caller's list alone. The
	 * element objects are shared, so name and number edits also change the caller's items.
	 */
	private ArrayList<ZXDBRefUpdateData> iCurrentItems;
	private boolean iIsSequence;
	private boolean iIsNeedSequenceNumber;
	private int iMaxLength;
	private String iTitle;

	public ZXBookMultiParamsEditAdapter(String aTitle, boolean aIsSequence, boolean aIsNeedSequenceNumber,
			ArrayList<ZXDBRefUpdateData> aCurrentItems, String[] aAllItems, int aMaxLength) {
		iIsSequence = aIsSequence;
		// A number field is shown only in sequence mode, whatever the caller asks.
		iIsNeedSequenceNumber = aIsNeedSequenceNumber && iIsSequence;
		iCurrentItems = new ArrayList<ZXDBRefUpdateData>(aCurrentItems);// Current items
		iAllItems = aAllItems;// All items
		iMaxLength = aMaxLength;
		iTitle = aTitle;
	}

	// RU: Добавить
	public void Add() {
		ZXDBRefUpdateData d;
		// The item type must match the mode, because rows with a number field cast their item to
		// ZXSequenceUpdateData.
		if (iIsSequence)
			d = new ZXSequenceUpdateData("", 0, null);
		else
			d = new ZXDBRefUpdateData("", null);
		iCurrentItems.add(d);
		notifyDataSetChanged();
	}

	// RU: Получить значения
	public ArrayList<ZXDBRefUpdateData> Vals() {
		// Keeps the first item for each name and skips empty names. For example, names "Poe", "",
		// "poe", "King" give "Poe" and "King", with "poe" dropped as a duplicate of "Poe".
		ArrayList<ZXDBRefUpdateData> ret = new ArrayList<ZXDBRefUpdateData>(iCurrentItems.size());
		for (ZXDBRefUpdateData d : iCurrentItems) {
			String nameToAdd = d.Name;
			if (nameToAdd.length() == 0)
				continue;// Next item
			boolean exists = false;
			for (ZXDBRefUpdateData o : ret) {
				String nameAdded = o.Name;
				if (nameToAdd.equalsIgnoreCase(nameAdded)) {
					exists = true;
					break;
				}
			}
			if (!exists)
				ret.add(d);
		}
		return ret;
	}

	/**
	 * One editor row; iPosition stays -1 until Data binds the row to an item.
	 */
	private class ZXItemView extends ZXListItemBase {
		private EditText iEdit;
		private ZXNumbersEditText iNumber;
		private int iPosition = -1;

		public ZXItemView() {
			super(iIsNeedSequenceNumber);

			// Without a number field, the edit and buttons go straight into the row. With one, the
			// row holds two horizontal lines: edit and buttons, then the number.
			LinearLayout llHor = this;
			if (iIsNeedSequenceNumber) {
				llHor = new LinearLayout(ZXApp.Context);
				llHor.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams paramsHor = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				paramsHor.gravity = Gravity.CENTER_VERTICAL;
				addView(llHor, paramsHor);
			}

			iEdit = ZXViewUtils.CreateTextEdit(ZXApp.Context, "", new ZXTextEditChangedListener() {
				@Override
				public void TextChanged(EditText aView, String aVal) {
					// Writes into whatever item the row is currently bound to, so a recycled row
					// edits its new item.
					iCurrentItems.get(iPosition).Name = aVal;
				}
			}, iMaxLength, true);
			LinearLayout.LayoutParams paramsEdit = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			paramsEdit.weight = 1f;
			paramsEdit.gravity = Gravity.CENTER_VERTICAL;
			llHor.addView(iEdit, paramsEdit);

			Button btnChoose = new Button(ZXApp.Context);
			btnChoose.setText("...");
			LinearLayout.LayoutParams paramsChoose = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			btnChoose.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					_ChooseFromExisting();
				}
			});
			paramsChoose.gravity = Gravity.CENTER_VERTICAL;
			llHor.addView(btnChoose, paramsChoose);

			Button btnDel = new Button(ZXApp.Context);
			btnDel.setText("\u0425");
			LinearLayout.LayoutParams paramsDel = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			btnDel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removes by the bound position, then refreshes so every row is rebound to the
					// shifted indices.
					iCurrentItems.remove(iPosition);
					notifyDataSetChanged();
				}// onClick(View v)
			});
			paramsDel.gravity = Gravity.CENTER_VERTICAL;
			llHor.addView(btnDel, paramsDel);

			if (iIsNeedSequenceNumber) {
				LinearLayout llSeq = new LinearLayout(ZXApp.Context);
				llSeq.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams paramsSeq = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				paramsSeq.gravity = Gravity.CENTER_VERTICAL;
				addView(llSeq, paramsSeq);

				ZXTextViewExt tv = new ZXTextViewExt(ZXApp.Context);
				tv.setText(" № ");
				LinearLayout.LayoutParams paramsText = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				paramsText.gravity = Gravity.CENTER_VERTICAL;
				llSeq.addView(tv, paramsText);

				iNumber = new ZXNumbersEditText(ZXApp.Context, false, -1, 10000, 0, true,
						new ZXNumbersEditTextListener() {
							@Override
							public void OnValChanged(ZXNumbersEditText aSender, Object aVal, boolean aIsValid) {
								// Ignores changes before the row is bound. A null or invalid value
								// is stored as 0, so clearing the field sets the item's number to
								// 0.
								if (iPosition == -1)
									return;
								if (aVal == null)
									aVal = 0;
								Object oVal = aIsValid ? aVal : 0;
								int val = (Integer) oVal;
								ZXSequenceUpdateData itm = (ZXSequenceUpdateData) iCurrentItems.get(iPosition);
								itm.Number = val;
							}
						});
				LinearLayout.LayoutParams paramsNumber = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				paramsNumber.gravity = Gravity.CENTER_VERTICAL;
				llSeq.addView(iNumber, paramsNumber);
			}// if (iIsNeedSequenceNumber)
		}

		/**
		 * Called on every getView, including for recycled rows, to point the row at a new item and
		 * show its values.
		 */
		public void Data(int aPosition) {
			iPosition = aPosition;
			ZXDBRefUpdateData d = iCurrentItems.get(aPosition);
			iEdit.setText(d.Name);
			if (iIsNeedSequenceNumber) {
				ZXSequenceUpdateData itm = (ZXSequenceUpdateData) d;
				iNumber.Val(itm.Number);
			}
		}

		// RU: Выбор из уже имеющихся
		protected void _ChooseFromExisting() {
			// The position is captured when the picker opens, so the chosen name goes to that item
			// even if the row is rebound before a choice is made.
			final int posF = iPosition;
			ZXShowDlgPrms prms = new ZXShowDlgPrms();
			prms.Title = iTitle;
			prms.Cancelable = true;
			prms.Adapter = new ZXStringAdapter(ZXApp.Context, iAllItems);
			prms.ChoiceListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which indexes iAllItems directly, because the picker's adapter is built from
					// the same array.
					String val = iAllItems[which];// Set Val
					iCurrentItems.get(posF).Name = val;
					notifyDataSetChanged();
				}// onClick(DialogInterface dialog, int which)
			};
			ZXDialogHelper.ShowDialog(prms);
		}
	}// class ZXItemView

	@Override
	public int getCount() {
		return iCurrentItems.size();
	}

	@Override
	public Object getItem(int position) {
		return new Integer(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int pos, View aView, ViewGroup parent) {
		// A recycled view is reused only if it is a row of this adapter; anything else is replaced
		// with a new row.
		if ((aView == null) || !(aView instanceof ZXItemView))
			aView = new ZXItemView();
		((ZXItemView) aView).Data(pos);
		// Interface settings are applied again on every bind, reused rows included.
		ZXApp.InterfaceSettingsApplier().Apply(aView);
		return aView;
	}
}
