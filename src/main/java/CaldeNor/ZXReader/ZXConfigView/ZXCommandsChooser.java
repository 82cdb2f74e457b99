/*
 * Full-screen, cancelable dialog with a title bar and a list of commands from
 * ZXConfigCommandChooserAdapter, which is built from the repeat flag and the zone action data. The
 * constructor is private, so only the static Show creates the view. Show opens the dialog and
 * calls the listener's Finished when the dialog is dismissed, whether by cancel or by the title
 * bar's button. Finished takes no arguments.
 */
package CaldeNor.ZXReader.ZXConfigView;

import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXShowDlgPrms;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXViewForDialog;
import CaldeNor.ZXReader.ZXInterfaces.ZXIConfigProvider;
import CaldeNor.ZXReader.ZXListViewExt;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXViewUtils;
import CaldeNor.ZXReader.ZXWindowTitleBar;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

public class ZXCommandsChooser extends ZXViewForDialog
{
	private ZXConfigCommandChooserAdapter iAdapter;

	public static void Show(Context aCtx, boolean aAllowRepeatSingle, ZXIConfigProvider.ZXBookReadingOnZoneActionData aData, final ZXConfigCommandChooserListener aListener)
	{
		final ZXCommandsChooser ch = new ZXCommandsChooser(aCtx, aAllowRepeatSingle, aData);
		ZXShowDlgPrms prms = new ZXShowDlgPrms();
		prms.IsFullScreen = true;
		prms.Cancelable = true;
		prms.View = ch;

		prms.DismissListener = new DialogInterface.OnDismissListener()
		{ 
			public void onDismiss(DialogInterface dialog)
			{ 
				aListener.Finished();
			}
		}; //DismissListener

		ZXDialogHelper.ShowDialog(prms);
	} //Show()


	private ZXCommandsChooser(final Context context, final boolean aAllowRepeatSingle, final ZXIConfigProvider.ZXBookReadingOnZoneActionData aData)
	{
		super(context);

		setOrientation(LinearLayout.VERTICAL);

		ZXWindowTitleBar tb = new ZXWindowTitleBar(context, ZXApp.Strings().Get(R.string.choose_command), false, new View.OnClickListener()
			{ 
				public void onClick(View v)
				{ 
					// Dismissing here fires the same dismiss listener that Show installed, so
					// Finished runs on this path too.
					ZXCommandsChooser.this.ParentDialog().dismiss();
				}
			},  //onClick(View v)
			null, 
			null, 
			null, 
			null
		); //tb
		ZXViewUtils.AddView(this, tb, true, false, -1, Gravity.LEFT);

		ListView lv = new ZXListViewExt(context);

		// The adapter gets the same repeat flag and zone action data that were passed to Show.
		iAdapter = new ZXConfigCommandChooserAdapter(context, aAllowRepeatSingle, aData);

		lv.setAdapter(iAdapter);
		ZXViewUtils.AddView(this, lv, true, true, 1, Gravity.CENTER);

		ZXApp.InterfaceSettingsApplier().Apply(this);
	} //Constructor

} //public class ZXCommandsChooser extends ZXViewForDialog
