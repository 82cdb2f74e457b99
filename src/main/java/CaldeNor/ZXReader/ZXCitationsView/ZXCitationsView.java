/*
 * Shows the citations browser as a full-screen dialog: a title bar over a list driven by
 * ZXCitationsAdapter, plus a dockable panel of actions. Init must run before Show, because Show
 * hands the stored listener to the adapter it creates. The adapter calls back UpdatePath after
 * each reload to retitle the window, and calls Close when the user climbs past the root. The back
 * key and the 'to parent' panel item both climb through the adapter's Up.
 */
package CaldeNor.ZXReader.ZXCitationsView;

import CaldeNor.ZXReader.CommonClasses.ZXListViewExt;
import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXCommon.ZXDockablePanelItemData;
import CaldeNor.ZXReader.ZXCommon.ZXDockablePanelView;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXShowDlgPrms;
import CaldeNor.ZXReader.ZXInterfaces.ZXICitationsView;
import CaldeNor.ZXReader.ZXInterfaces.ZXIConfigProvider;
import CaldeNor.ZXReader.ZXInterfaces.ZXIView;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXReader2.ZXILibraryDBProvider;
import CaldeNor.ZXReader.ZXUtils;
import CaldeNor.ZXReader.ZXWindowTitleBar;

import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class ZXCitationsView extends ZXDockablePanelView 
	implements ZXICitationsView
{
	private ZXWindowTitleBar iTB;
	private ZXListViewExt iLv;
	private ZXCitationsAdapter iAdapter; 
	private ZXICitationsViewListener iListener; 
	
	/** 
	 * @see ZXICitationsView#AddCitation(ZXILibraryDBProvider.ZXCitationData)
	 */
	public void AddCitation(ZXILibraryDBProvider.ZXCitationData aData) {
		// Opens the citation editor with no listener, so nothing here is refreshed when it
		// finishes.
		ZXCitationView.Show(aData, null);
	}
	
	/** 
	 * @see ZXICitationsView#Init(ZXICitationsViewListener)
	 */
	public void Init(ZXICitationsViewListener aListener) {
		iListener = aListener;
	}
	
	/** 
	 * @see ZXICitationsView#Show(ZXIView.ZXIViewListener)
	 */
	public void Show(final ZXIView.ZXIViewListener aListener) {
		final LinearLayout ll = new LinearLayout(getContext());
		ll.setOrientation(LinearLayout.VERTICAL);
		iTB = new ZXWindowTitleBar(getContext(), ZXApp.Strings().Get(R.string.citation), true, null, null, null, null, null);
		android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		ll.addView(iTB, params);
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Weight 1 lets the list take all the height left under the title bar.
		params1.weight = 1;
		iLv = new ZXListViewExt(getContext()); 
		ll.addView(iLv, params1);
		// Must come after iTB and iLv exist: the adapter's constructor already fills the list and
		// calls UpdatePath, which sets iTB's title and styles iLv.
		iAdapter = new ZXCitationsAdapter(iLv, this, iListener);
		iLv.setAdapter(iAdapter);
		Init(ll, false, new ZXIDockablePanelCallbacks() {
			/* @see ZXIDockablePanelCallbacks#PanelItemsCfgKey()*/
			public Short PanelItemsCfgKey() { return ZXIConfigProvider.ZXCfgKey.CitationsPanelItems; }

			/* @see ZXIDockablePanelCallbacks#HidePaneAfterAction()*/
			public boolean HidePaneAfterAction() { 
				return ZXApp.HidePaneAfterAction(false);
			}
			
			/* @see ZXIDockablePanelCallbacks#OnTouchInPanel()*/
			public boolean OnTouchInPanel() {
				return false;
			}
			
			/* @see ZXIDockablePanelCallbacks#OnTouchEvent()*/
			public boolean OnTouchEvent(MotionEvent aE) {
				return false;
			}
			
			/* @see ZXIDockablePanelCallbacks#OnKeyEvent(KeyEvent)*/
			public boolean OnKeyEvent(KeyEvent aEvent) { return false; }
			
			/* @see ZXIDockablePanelCallbacks#GetPanelItems() */
			public ZXDockablePanelItemData[] GetPanelItems() {
				// Close appears twice, as item IDs 1 and 6, with the same label, icon and handler;
				// the other items call the same adapter methods as tapping list rows.
				return new ZXDockablePanelItemData[]{ 
					new ZXDockablePanelItemData((byte) 1, R.string.close, (short) 2, new View.OnClickListener() {
						public void onClick(View aV) { ParentDialog().dismiss(); }
					}),
					new ZXDockablePanelItemData((byte) 2, R.string.to_parent, (short) 34, new View.OnClickListener() {
						public void onClick(View aV) { iAdapter.Up(); }
					}),
					new ZXDockablePanelItemData((byte) 3, R.string.all, (short) 15, new View.OnClickListener() {
						public void onClick(View aV) { iAdapter.Group(Byte.valueOf((byte) 0)); }
					}),
					new ZXDockablePanelItemData((byte) 4, R.string.by_author, (short) 3, new View.OnClickListener() {
						public void onClick(View aV) { iAdapter.Group(Byte.valueOf((byte) 1)); }
					}),
					new ZXDockablePanelItemData((byte) 5, R.string.export_to_file, (short) 92, new View.OnClickListener() {
						public void onClick(View aV) { iAdapter.ExportToFile(); }
					}),
					new ZXDockablePanelItemData((byte) 6, R.string.close, (short) 2, new View.OnClickListener() {
						public void onClick(View aV) { ParentDialog().dismiss(); }
					}),
				};
			}
		});
		ZXApp.InterfaceSettingsApplier().Apply(ZXCitationsView.this);
		final ZXShowDlgPrms prms = new ZXShowDlgPrms(); 
		prms.IsFullScreen = true;
		prms.View = ZXCitationsView.this;
		// Routes dialog key presses to OnKeyEvent, so back climbs the list instead of dismissing
		// the dialog directly.
		prms.KeyListener = new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface aDlg, int aKeyCode, KeyEvent aEvent) {
				return ((ZXCitationsView)prms.View).OnKeyEvent(aEvent);
			}
		};
		prms.DismissListener = new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface aDlg) {
				// Reports closure however the dialog was dismissed, whether from a panel item,
				// Close or elsewhere.
				aListener.OnClosed();
			}
		};
		ZXDialogHelper.ShowDialog(prms);
	}
	
	/** 
	 * @see ZXDockablePanelView#OnKeyEvent(KeyEvent)
	 */
	public boolean OnKeyEvent(KeyEvent aEvent) {
		boolean consumed = true;
		// The panel gets the key first; only keys it leaves unhandled reach the back-key check.
		if (super.OnKeyEvent(aEvent)) return consumed;
		
		int key = ZXUtils.GetCode(aEvent);  
		int action = aEvent.getAction();
		// Only the release climbs, so one press moves one level; the matching press event is
		// reported as not consumed.
		if (action == KeyEvent.ACTION_UP && key == KeyEvent.KEYCODE_BACK) {
			iAdapter.Up();
		} else {
			consumed = false;
		}
		return consumed;
	}

	/**
	 * Rebuilds the title from the adapter's grouping and path. For example, grouping 1 with path
	 * [A, B] gives the citation label, then ': ' and the by-author label, then '/A/B'. At the root
	 * it gives just the citation label.
	 */
	public void UpdatePath(ZXCitationsAdapter aAdapter) {
		String path = ZXApp.Strings().Get(R.string.citation);
		final Byte grp = aAdapter.Group();
		if (grp != null) {
			if (grp.byteValue() == 0) {
				path += ": " + 
				ZXApp.Strings().Get(R.string.all);
			}
			if (grp.byteValue() == 1) {
				path += ": " + 
				ZXApp.Strings().Get(R.string.by_author);
			}
		}
		final ArrayList<String> p = aAdapter.Path();
		if (p.size() != 0) {
			for (String i : p) {
				path = path + "/" + i; // separator
			}
		}
		iTB.Title(path);
		// Re-applies interface settings to the list, whose rows were just rebuilt.
		ZXApp.InterfaceSettingsApplier().Apply(iLv);
	}
	
	/**
	 * @see ZXICitationsView#Close()
	 */
	public void Close() {
		// Called by the adapter when Up runs at the root; dismissing fires the dismiss listener
		// set in Show.
		ParentDialog().dismiss();
	}
	
	public void OnAppActivated() {}
	
	public void OnAppDeActivated() {}
}
