/*
 * Builds and shows a full-screen, cancelable dialog with a title bar and a list whose rows come
 * from ZXOPDSBookInfoAdapter for one catalog entry. Cancel and dismiss run the same close steps,
 * and iClosed guards them so they run once: the caller's listener is notified first, then the
 * adapter's downloader listener is removed.
 */
package CaldeNor.ZXReader.ZXOPDSView;

import CaldeNor.ZXReader.CommonClasses.ZXListViewExt;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXShowDlgPrms;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXShowDlgRet;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXViewForDialog;
import CaldeNor.ZXReader.ZXInterfaces.ZXIOPDSView;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXWindowTitleBar;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

public class ZXOPDSBookInfoDlg extends ZXViewForDialog
	{
	private ZXOPDSBookInfoAdapter iAdapter;
	/**
	 * Set by whichever close callback runs first, so the other returns early, because Android
	 * dialogs can report both a cancel and a dismiss.
	 */
	private boolean iClosed;

	//------------------------------------------------------------------------

	public static ZXShowDlgRet Show(ZXOPDSItemData aBook, byte[] aBuf8, ZXIOPDSView.ZXIOPDSViewListener aListener, final DialogInterface.OnDismissListener aCloseListener)
		{
		final ZXOPDSBookInfoDlg dlg = new ZXOPDSBookInfoDlg(ZXApp.Context, aBook, aBuf8, aListener);
		ZXShowDlgPrms prms = new ZXShowDlgPrms();
		prms.IsFullScreen = true;
		prms.Cancelable = true;
		prms.View = dlg;
		prms.CancelListener =new DialogInterface.OnCancelListener()
			{
			@Override
			public void onCancel(DialogInterface dialog)
				{
				if (dlg.iClosed)
					return;
				dlg.iClosed = true;
				if (aCloseListener != null)
					aCloseListener.onDismiss(null);
				dlg.iAdapter.Dismissed();
				}
			};
		prms.DismissListener = new DialogInterface.OnDismissListener()
			{
			@Override
			public void onDismiss(DialogInterface dialog)
				{
				if (dlg.iClosed)
					return;
				dlg.iClosed = true;
				if (aCloseListener != null)
					aCloseListener.onDismiss(null);
				dlg.iAdapter.Dismissed();
				}
			};
		return ZXDialogHelper.ShowDialog(prms);
		}

	//------------------------------------------------------------------

	private ZXOPDSBookInfoDlg(Context aCtx, ZXOPDSItemData aBook, byte[] aBuf8, ZXIOPDSView.ZXIOPDSViewListener aListener)
		{
		super(aCtx);
		setOrientation(LinearLayout.VERTICAL);

		//## Window Title bar
		ZXWindowTitleBar tb = new ZXWindowTitleBar(ZXApp.Context, "OPDS - book info", false, new View.OnClickListener()
			{
			public void onClick(View v)
				{
				// The title bar's close button dismisses the dialog, which runs the dismiss
				// listener set in Show.
				ParentDialog().dismiss();
				}
			}, null, null, null, null);
		addView(tb, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		ListView lv = new ZXListViewExt(aCtx);
		params.weight = 1;
		// The gap above the list is a tenth of the screen DPI, for example 16 px at 160 DPI.
		params.topMargin = ZXApp.System().DPI() / 10;
		lv.setLayoutParams(params);
		// The rows themselves are not clickable; all interaction goes through the buttons in row
		// 0.
		lv.setClickable(false);
		addView(lv, params);

		iAdapter = new ZXOPDSBookInfoAdapter(lv, this, aBook, aBuf8, aListener);
		lv.setAdapter(iAdapter);

		// Settings are applied once the title bar and list have been added.
		ZXApp.InterfaceSettingsApplier().Apply(this);
		}
	}
