/*
 * Builds the body of a list dialog: a vertical layout with an optional title bar over a list that
 * fills the remaining height. A tap on an item passes its position to the given click listener and
 * then dismisses the hosting dialog, which it gets from ZXViewForDialog. So the dialog must be
 * attached with ParentDialog(Dialog) before the user can tap. A long-press listener is attached
 * only when one is given.
 */
package CaldeNor.ZXReader.ZXDialogsHelper;

import CaldeNor.ZXReader.ZXListViewExt;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXViewUtils;
import CaldeNor.ZXReader.ZXWindowTitleBar;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ZXListViewForDialog extends ZXViewForDialog
{
protected Context iContext;

private ListView iLV;


/** 
 * @param aContext
 * @param aTitle
 * @param aAdapter
 * @param aCurrentItem - '-1' == NONE
 * @param aListener
 * @param aLongListener
 */
public ZXListViewForDialog(Context aContext, String aTitle, ListAdapter aAdapter,
		int aCurrentItem, final DialogInterface.OnClickListener aListener, AdapterView.OnItemLongClickListener aLongListener)
//---------------------------------------------------------------------------------------------------------
{
	super(aContext);
	iContext = aContext;
	setOrientation(LinearLayout.VERTICAL);
	
	LinearLayout llMain = ZXViewUtils.CreateLinearLayout(aContext, false, true);
	ZXViewUtils.AddView(this, llMain, true, true, -1, 3);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);
	
	// The title bar is added only for a non-null, non-empty title; otherwise the list is the first
	// child.
	if(aTitle != null && aTitle.length() != 0) {
		ZXWindowTitleBar tb = new ZXWindowTitleBar(aContext, aTitle, true, null, null, null, null, null);
		llMain.addView(tb, params);
	}
	
	LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, 
			ViewGroup.LayoutParams.MATCH_PARENT);
	
	iLV = new ZXListViewExt(aContext);
	// A weight of 1 with MATCH_PARENT height lets the list take all the vertical space the title
	// bar leaves.
	params1.weight = 1;
	iLV.setLayoutParams(params1);
	
	iLV.setOnItemClickListener(new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> arg0, View arg1, int aPos, long arg3)
		{
			// The position goes out as the 'which' argument with a null DialogInterface, so
			// listeners must not use the dialog parameter.
			if(aListener != null)
				aListener.onClick(null, aPos);
			// Dismissal happens even without a listener, so any tap closes the dialog.
			ParentDialog().dismiss();
		}
	});

	if(aLongListener != null)
		iLV.setOnItemLongClickListener(aLongListener);
	
	iLV.setAdapter(aAdapter);
	llMain.addView(iLV, params1);
	
	// Runs after the title bar and list are added, so the settings reach both.
	ZXApp.InterfaceSettingsApplier().Apply(llMain);
	
	// -1 means no preselected row; any other value scrolls the list to that row.
	if(aCurrentItem != -1)
		iLV.setSelection(aCurrentItem);
}


public ListView GetListView() {
	return iLV;
}


}
