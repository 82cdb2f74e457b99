/*
 * Shows a dialog for repointing a book's source file path, and returns the chosen path through a
 * listener when the dialog closes. Show builds the view and passes it to the dialog helper with a
 * dismiss listener that reports the view's current iSrc. Inside the dialog, the Folder and File
 * buttons each open a chooser that rewrites iSrc and refreshes the label through _Fill. Apply only
 * dismisses, which keeps the edited path, while Cancel first restores the original path so the
 * listener receives it unchanged.
 */
package CaldeNor.ZXReader.ZXBookInfoView;

import CaldeNor.ZXReader.CommonClasses.ZXFileInfo;
import CaldeNor.ZXReader.CommonClasses.ZXLabel;
import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXShowDlgPrms;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXViewForDialog;
import CaldeNor.ZXReader.ZXFileUtils;
import CaldeNor.ZXReader.ZXInterfaces.ZXIDirectoryChooser;
import CaldeNor.ZXReader.ZXOpenSaveFileDlg;
import CaldeNor.ZXReader.ZXReader2.ZXApp;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class ZXBookChangeSource extends ZXViewForDialog {

	private ZXLabel iFilename;
	/**
	 * Working path that both choosers edit; the dismiss listener reads it as the dialog's result.
	 */
	private String iSrc;
	
	public static void Show(final String aSrc, final ZXBookChangeSourceListener aListener){
		final ZXBookChangeSource v = new ZXBookChangeSource(aSrc); 
		ZXShowDlgPrms prms = new ZXShowDlgPrms();
		prms.View = v; 
		// The caller is told only on dismissal, so Apply and Cancel both deliver their result by
		// dismissing rather than by calling the listener directly.
		prms.DismissListener = new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				aListener.Finished(v.iSrc);
			}
		};
		ZXDialogHelper.ShowDialog(prms);
	}
	
	private ZXBookChangeSource(final String aSrc){
		super(ZXApp.Context);

		LinearLayout llMain = new LinearLayout(ZXApp.Context);
		addView(llMain, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Padding scales with screen density: a DPI of 240 gives 20 pixels on each side.
		int padding = ZXApp.System().DPI() / 12;
		llMain.setPadding(padding, padding, padding ,padding);
		
		iSrc = aSrc;
		llMain.setOrientation(LinearLayout.VERTICAL);
		
		iFilename = new ZXLabel(ZXApp.Context);
		llMain.addView(iFilename, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		LinearLayout llHor = new LinearLayout(ZXApp.Context);
		llHor.setOrientation(LinearLayout.HORIZONTAL);
		llHor.setPadding(0, padding, 0 ,0);
		llMain.addView(llHor, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Weight 1 on both buttons that share this params object splits the row evenly between
		// them.
		lp.weight = 1;
		Button btnChangeFolder = new Button(ZXApp.Context);
		btnChangeFolder.setText(ZXApp.Strings().Get(R.string.folder));
		btnChangeFolder.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chooser starts in the folder of the current path.
				String path = ZXFileUtils.FilePath(iSrc);
				ZXApp.ChooseDirectory(true, path, new ZXIDirectoryChooser.ZXDirectoryChooserListener() {
					@Override
					public boolean Choosed(String aDir) {
						// A null directory means nothing was chosen, so the path stays as it was.
						if (aDir != null) {
							String name = ZXFileUtils.FileNameExt(iSrc);
							// The file name is kept and joined to the new folder by plain
							// concatenation, so any separator must come from aDir.
							iSrc = aDir + name;
							_Fill();
						}
						// Returns true for both outcomes.
						return true;
					}					
				});
			}
		});
		llHor.addView(btnChangeFolder, lp);
		Button btnChangeName = new Button(ZXApp.Context);
		btnChangeName.setText(ZXApp.Strings().Get(R.string.file));
		btnChangeName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String path = ZXFileUtils.FilePath(iSrc);
				String name = ZXFileUtils.FileNameExt(iSrc);
				// Limits the picker to five extensions and opens it at the current folder and file
				// name.
				ZXOpenSaveFileDlg.Open(ZXApp.Context, new String[]{"txt", "fb2", "docx", "epub", "html"}, true, path, name, new ZXOpenSaveFileDlg.ZXOpenSaveFileListener() {
					@Override
					public void Do(ZXFileInfo aFI) {
						iSrc = aFI.AbsolutePath();
						_Fill();
					}				
				});
			}
		});
		llHor.addView(btnChangeName, lp);
	
		LinearLayout llHor1 = new LinearLayout(ZXApp.Context);
		llHor1.setOrientation(LinearLayout.HORIZONTAL);
		llHor1.setPadding(0, padding, 0 ,0);
		llMain.addView(llHor1, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		Button btnApply = new Button(ZXApp.Context);
		btnApply.setText(ZXApp.Strings().Get(R.string.apply));
		btnApply.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ParentDialog().dismiss();
			}
		});
		LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		llParams.weight = 1;
		llHor1.addView(btnApply, llParams);
		Button btnCancel = new Button(ZXApp.Context);
		btnCancel.setText(ZXApp.Strings().Get(R.string.cancel));
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Restores the path given to the constructor, so the dismiss listener reports the
				// original and discards any choices made.
				iSrc = aSrc;
				ParentDialog().dismiss();
			}
		});
		LinearLayout.LayoutParams llParams1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		llParams1.weight = 1;
		llHor1.addView(btnCancel, llParams1);
			
		ZXApp.InterfaceSettingsApplier().Apply(llMain);
		
		// Shows the initial path before the user changes anything.
		_Fill();
	}
	

	private void _Fill(){
		iFilename.Text(iSrc);
	}
	
}
