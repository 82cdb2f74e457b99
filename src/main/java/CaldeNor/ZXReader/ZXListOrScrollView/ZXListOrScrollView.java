/*
 * Shows a list of items in one of two ways, chosen once at construction: a list view that the
 * adapter drives directly, or a scroll view holding a vertical layout. SetAdapter links the
 * adapter back to this view. From then on, every change notice from the adapter comes through
 * NotifyDataSetChanged, which takes the path matching whichever child was created.
 */
package CaldeNor.ZXReader.ZXListOrScrollView;

import CaldeNor.ZXReader.ZXListViewExt;
import CaldeNor.ZXReader.ZXReader2.ZXApp;

import android.widget.LinearLayout;
import android.widget.ScrollView;

public class ZXListOrScrollView extends LinearLayout
	{
	private ZXListViewExt iLV;
	private ScrollView iSV;
	private ZXListOrScrollViewAdapterBase iAdapter;

	//------------------------------------------------------------------------

	public ZXListOrScrollView(boolean aUseLV)
		{
		super(ZXApp.Context);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Weight 1 lets the single child take all the space the parent gives this layout.
		params.weight = 1;
		if (aUseLV)
			{
			iLV = new ZXListViewExt(ZXApp.Context);
			addView(iLV, params);
			}
		else
			{
			iSV = new ScrollView(ZXApp.Context);
			addView(iSV, params);

			LinearLayout llItems = new LinearLayout(ZXApp.Context);
			// The vertical layout is the scroll view's only child, and NotifyDataSetChanged finds
			// it again as child 0.
			iSV.addView(llItems);
			llItems.setOrientation(LinearLayout.VERTICAL);
			}
		}

	//--------------------------------------------------------------------

	public void NotifyDataSetChanged()
		{
		if (iLV != null)
			{
			// iAdapter is null until SetAdapter runs, so this method must not be called before it.
			iAdapter.NotifyDataSetChangedStandart();
			}
		if (iSV != null)
			{
			// scroll mode: rebuild every item view from the adapter
			LinearLayout llItems = (LinearLayout) iSV.getChildAt(0);
			llItems.removeAllViews();

			int cnt = iAdapter.getCount();

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			// No view is passed in for reuse, and every row is added again after the layout was
			// cleared, so each change rebuilds all items.
			for (int i = 0; i < cnt; i++)
				llItems.addView(iAdapter.getView(i, null, null), params);
			}
		}

	//------------------------------------------------------------------------

	public void SetAdapter(ZXListOrScrollViewAdapterBase aAdapter)
		{
		iAdapter = aAdapter;
		// The back link is set before NotifyDataSetChanged below, because the adapter's
		// notifyDataSetChanged calls back into this view.
		aAdapter.View(this);

		if (iLV != null)
			iLV.setAdapter(aAdapter);

		NotifyDataSetChanged();
		}

	}
