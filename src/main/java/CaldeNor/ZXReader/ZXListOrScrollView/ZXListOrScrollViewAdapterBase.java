/*
 * Adapter base whose notifyDataSetChanged is redirected to the owning view. In list mode that view
 * calls back NotifyDataSetChangedStandart; in scroll mode it rebuilds its items.
 */
package CaldeNor.ZXReader.ZXListOrScrollView;

import android.widget.BaseAdapter;

public abstract class ZXListOrScrollViewAdapterBase extends BaseAdapter
	{
	protected ZXListOrScrollView iView;

	//-------------------------------------------------------------

	public void View(ZXListOrScrollView aView)
		{
		iView = aView;
		}

	//--------------------------------------------------------------------

	@Override
	public void notifyDataSetChanged()
		{
		iView.NotifyDataSetChanged();
		}

	//--------------------------------------------------------------------

	public void NotifyDataSetChangedStandart()
		{
		super.notifyDataSetChanged();
		}
	}
