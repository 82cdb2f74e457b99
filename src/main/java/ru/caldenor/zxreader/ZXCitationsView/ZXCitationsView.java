/*
 * Hosts the citations browser as a dockable panel. OnShow builds a title bar above a list view,
 * attaches a ZXCitationsAdapter, and registers panel actions to close, go up, switch grouping or
 * export. Init must run before OnShow, because the adapter receives the listener stored there. The
 * adapter calls UpdatePath after each reload to retitle the bar with the grouping and folder path,
 * and calls Close to dismiss the panel through the listener that OnShow saved.
 */
package ru.caldenor.zxreader.ZXCitationsView;

import CaldeNor.ZXReader.R;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import ru.caldenor.zxreader.CommonClasses.ZXListViewExt;
import ru.caldenor.zxreader.ZXCommon.ZXDockablePanelItemData;
import ru.caldenor.zxreader.ZXCommon.ZXDockablePanelView;
import ru.caldenor.zxreader.ZXInterfaces.ZXICitationsView;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXInterfaces.ZXIView2;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXReader2.ZXILibraryDBProvider;
import ru.caldenor.zxreader.ZXWindowTitleBar;

public class ZXCitationsView extends ZXDockablePanelView implements ZXICitationsView{
	private ZXListViewExt iLv;
	private ZXCitationsAdapter iAdapter;
	private ZXICitationsViewListener iListener;
	private ZXIView2.ZXIViewListener2 iViewListener;
	private ZXWindowTitleBar iTB;

	@Override
	public void AddCitation(ZXILibraryDBProvider.ZXCitationData aData){
		// New citations go straight to the citation editor with no finish listener.
		ZXCitationView.Show(aData, null);
	}
	public void Init(ZXICitationsViewListener aListener){
		iListener = aListener;
	}
	public View OnShow(final ZXIView2.ZXIViewListener2 aListener){
		iViewListener = aListener;
		LinearLayout ll = new LinearLayout(getContext());
		ll.setOrientation(LinearLayout.VERTICAL);
		// The title bar must exist before the adapter is built, since UpdatePath sets its title.
		iTB = new ZXWindowTitleBar(getContext(), ZXApp.Strings().Get(R.string.citation), true, null, null, null, null, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		ll.addView(iTB, params);

		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Weight 1 lets the list take all the height below the title bar.
		params.weight = 1;
		iLv = new ZXListViewExt(getContext());
		ll.addView(iLv, params);
		// The constructor loads data and calls UpdatePath at once, so the title bar and list have
		// to be created before this point.
		iAdapter = new ZXCitationsAdapter(iLv, this, iListener);
		iLv.setAdapter(iAdapter);
		Init(ll, false, new ZXIDockablePanelCallbacks(){
			@Override
			public ZXDockablePanelItemData[] GetPanelItems(){
				// Each item carries an id byte, a label and an icon number; the first and last
				// items both close the panel.
				return new ZXDockablePanelItemData[]{new ZXDockablePanelItemData((byte)1, R.string.close, (short)2, new OnClickListener(){
					     @Override
					     public void onClick(View aView){
						     aListener.Close();
					     }
				     }), new ZXDockablePanelItemData((byte)2, R.string.to_parent, (short)34, new OnClickListener(){
					     @Override
					     public void onClick(View aView){
						     iAdapter.Up();
					     }
				     }), new ZXDockablePanelItemData((byte)3, R.string.all, (short)15, new OnClickListener(){
					     @Override
					     public void onClick(View aView){
						     // Group values 0 and 1 match the adapter's root folders, all and by
						     // author.
						     iAdapter.Group(Byte.valueOf((byte)0));
					     }
				     }), new ZXDockablePanelItemData((byte)4, R.string.by_author, (short)3, new OnClickListener(){
					     @Override
					     public void onClick(View aView){
						     iAdapter.Group(Byte.valueOf((byte)1));
					     }
				     }), new ZXDockablePanelItemData((byte)5, R.string.export_to_file, (short)92, new OnClickListener(){
					     @Override
					     public void onClick(View aView){
						     iAdapter.ExportToFile();
					     }
				     }), new ZXDockablePanelItemData((byte)6, R.string.close, (short)2, new OnClickListener(){
					     @Override
					     public void onClick(View aView){
						     aListener.Close();
					     }
				     })
				};
			}
			@Override
			public boolean OnTouchInPanel(){
				return false;
			}
			@Override
			public boolean OnTouchEvent(MotionEvent aEvent){
				return false;
			}
			@Override
			public Short PanelItemsCfgKey(){
				return ZXIConfigProvider.ZXCfgKey.CitationsPanelItems;
			}
			@Override
			public boolean OnKeyEvent(KeyEvent aEvent){
				return false;
			}
			@Override
			public boolean HidePaneAfterAction(){
				return ZXApp.HidePaneAfterAction(false);
			}
		});
		ZXApp.InterfaceSettingsApplier().Apply(this);
		return ContainerView();
	}
	public View ContainerView(){
		return this;
	}
	public void OnClose(){
	}
	public void OnAppActivated(){
	}
	@Override
	public boolean OnKeyEvent(KeyEvent aEvent){
		return super.OnKeyEvent(aEvent);
	}
	public void OnAppDeActivated(){
	}
	public void OnBackPressed(){
		// Back moves up one level and closes the panel only from the root with no mode.
		iAdapter.Up();
	}
	public void Close(){
		iViewListener.Close();
	}
	public void UpdatePath(ZXCitationsAdapter aAdapter){
		// For example, mode 1 with path X then Y gives the citation label, then ": " and the
		// by-author label, then /X/Y; at the root only the citation label is shown.
		String path = ZXApp.Strings().Get(R.string.citation);
		Byte grp = aAdapter.Group();
		if ((grp != null) && (grp.byteValue() == 0))
			path += ": " + ZXApp.Strings().Get(R.string.all);
		if ((grp != null) && (grp.byteValue() == 1))
			path += ": " + ZXApp.Strings().Get(R.string.by_author);

		ArrayList<String> parts = aAdapter.Path();
		if (parts.size() != 0){
			for (String part : parts)
				path += "/" + part;
		}
		iTB.Title(path);
		// Interface settings are applied to the list again because a reload produces new rows.
		ZXApp.InterfaceSettingsApplier().Apply(iLv);
	}
}
