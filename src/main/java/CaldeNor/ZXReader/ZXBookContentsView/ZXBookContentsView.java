/*
 * Shows a book's table of contents in a full-screen dialog. Init stores the contents list, length
 * and current position, and Show later builds a title bar over a list backed by
 * ZXBookContentsAdapter, then hands that layout to the dockable-panel base together with its panel
 * actions. For as long as the dialog is up, the view is registered as a fatal-error listener of
 * the reader, so a reader failure dismisses it. That registration is removed either on dismiss or
 * at once when there are no contents. The dialog's key listener routes keys into OnKeyEvent, where
 * the base panel gets first chance before Back closes the dialog.
 */
package CaldeNor.ZXReader.ZXBookContentsView;

import CaldeNor.ZXReader.CommonClasses.ZXListViewExt;
import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXCommon.ZXDockablePanelItemData;
import CaldeNor.ZXReader.ZXCommon.ZXDockablePanelView;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXShowDlgPrms;
import CaldeNor.ZXReader.ZXInterfaces.ZXIBookContentsView;
import CaldeNor.ZXReader.ZXInterfaces.ZXIBookFileParser;
import CaldeNor.ZXReader.ZXInterfaces.ZXIConfigProvider;
import CaldeNor.ZXReader.ZXInterfaces.ZXIView;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXReader2.ZXIBookReader;
import CaldeNor.ZXReader.ZXUtils;
import CaldeNor.ZXReader.ZXWindowTitleBar;

import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class ZXBookContentsView extends ZXDockablePanelView implements 
											ZXIBookContentsView, ZXIBookReader.ZXIBookReaderOnFatalErrorListener
{
	/**
	 * Copied from Init and passed unchanged to the adapter when Show runs; this class does not
	 * interpret them itself.
	 */
	private int iLength, iCurPos;
	//
	private ArrayList<ZXIBookFileParser.ZXParserContentsItem> iContents;
	private ZXBookContentsAdapter iAdapter;
	//
	public void Init(ArrayList<ZXIBookFileParser.ZXParserContentsItem> aContents, int aLength, int aCurPos)
	{
		iContents = aContents;
		iLength = aLength;
		iCurPos = aCurPos;
	}
	public void Show(final ZXIView.ZXIViewListener aListener)
	{
		// Registered before anything is shown. Removed in the no-contents branch or in the dismiss listener below.
		ZXApp.Reader().AddOnFatalErrorListener(this);
		//If book has no contents
		if (iContents == null || iContents.size() == 0)
		{
			// In this branch no dialog is ever created, so the listener is unregistered here and
			// OnClosed is called synchronously before returning.
			ZXDialogHelper.Message(ZXApp.Strings().Get(R.string.no_contents));
			ZXApp.Reader().RemoveOnFatalErrorListener(this);
			aListener.OnClosed();
			return;
		}
		//
		LinearLayout ll = new LinearLayout(getContext());
		ll.setOrientation(LinearLayout.VERTICAL);
		//Header
		ZXWindowTitleBar tb = new ZXWindowTitleBar(getContext(), ZXApp.Strings().Get(R.string.contents), false, null, null, null, null, null);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.gravity = Gravity.CENTER_VERTICAL;
		ll.addView(tb, llp);
		//View
		llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Weight 1 with MATCH_PARENT makes the list take all the height left below the title bar.
		llp.weight = 1;
		//
		ZXListViewExt lv = new ZXListViewExt(getContext());
		ll.addView(lv, llp);
		//
		iAdapter = new ZXBookContentsAdapter(this, iContents, iLength, iCurPos);
		lv.setAdapter(iAdapter);
		// Called after setAdapter so the adapter can position this list on the current item.
		iAdapter.ScrollToCurrent(lv);
		//
		super.Init(ll, false, new ZXDockablePanelView.ZXIDockablePanelCallbacks()
		{
			public boolean HidePaneAfterAction() {return ZXApp.HidePaneAfterAction(false);}
			public ZXDockablePanelItemData[] GetPanelItems()
			{
				// Expand all and Collapse all are offered only when at least one top-level item
				// has a non-empty SubItems list; deeper levels are not checked here.
				boolean expandCollapse = false;
				for (ZXIBookFileParser.ZXParserContentsItem d : iContents)
					{if (d.SubItems != null && d.SubItems.size() != 0) {expandCollapse = true; break;}}
				//
				if (expandCollapse)
					return new ZXDockablePanelItemData[]
					{
						new ZXDockablePanelItemData((byte) 1, R.string.close, (short) 2, new View.OnClickListener()
						{
							public void onClick(View v){ZXBookContentsView.this.ParentDialog().dismiss();}
						}),
						new ZXDockablePanelItemData((byte) 2, R.string.expand_all, (short) 89, new View.OnClickListener()
						{
							public void onClick(View v){iAdapter.ExpandAll();}
						}),
						new ZXDockablePanelItemData((byte) 3, R.string.collapse_all, (short) 88, new View.OnClickListener()
						{
							public void onClick(View v){iAdapter.CollapseAll();}
						})
					};
				else
					return new ZXDockablePanelItemData[]
					{
						new ZXDockablePanelItemData((byte) 1, R.string.close, (short) 2, new View.OnClickListener()
						{
							public void onClick(View v){ZXBookContentsView.this.ParentDialog().dismiss();}
						})
					};
			}
			public boolean OnTouchInPanel() {return false;}
			public Short PanelItemsCfgKey() {return ZXIConfigProvider.ZXCfgKey.BookContentsPanelItems;}
			//
			public boolean OnTouchEvent(MotionEvent aEvent){return false;}
			public boolean OnKeyEvent(KeyEvent aEvent){return false;}
		});

		//Show
		ZXShowDlgPrms prms = new ZXShowDlgPrms();
		prms.IsFullScreen = true;
		prms.View = this;
		// Captured so the dismiss listener removes this same instance, matching the
		// AddOnFatalErrorListener call at the start of Show.
		final ZXBookContentsView view = this;
		prms.DismissListener = new DialogInterface.OnDismissListener()
		{
			// Runs on every path that dismisses the dialog (Close, the Close panel item, Back, a
			// fatal error), so unregistering and OnClosed are not repeated elsewhere.
			public void onDismiss(DialogInterface dialog)
			{
				ZXApp.Reader().RemoveOnFatalErrorListener(view);
				aListener.OnClosed();
			}
		};
		prms.KeyListener = new DialogInterface.OnKeyListener()
		{
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				// prms.View is this view, so dialog key events reach OnKeyEvent below.
				return ((ZXBookContentsView)prms.View).OnKeyEvent(event);
			}
		};
		ZXDialogHelper.ShowDialog(prms);
	}
	//
	public boolean OnKeyEvent(KeyEvent aEvent)
	{
		// The base panel handles keys first; if it consumes one, Back is not checked.
		if (super.OnKeyEvent(aEvent))
			return true;
		//
		boolean ret = true;
		int code = ZXUtils.GetCode(aEvent);
		int action = aEvent.getAction();
		// Only the key-up of Back closes the dialog; the key-down returns false and is left
		// unconsumed.
		if ((action == KeyEvent.ACTION_UP) && (code == KeyEvent.KEYCODE_BACK))
			{ParentDialog().dismiss();}
		else
			ret = false;
		//
		return ret;
	}
	//
	public void OnFatalError()
	{
		// Dismissing fires the dismiss listener from Show, which unregisters this listener and
		// notifies the caller.
		if (ParentDialog() != null)
			ParentDialog().dismiss();
	}
	//
	public void Close()
	{
		ParentDialog().dismiss();
	}
	/**
	 * Activation changes need no handling for this view.
	 */
	public void OnAppActivated() {}
	public void OnAppDeActivated() {}
}
