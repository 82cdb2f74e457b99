/*
 * Builds a dialog that writes the citations handed out by the library database's processor to a
 * chosen file. The file name starts from the saved configuration value and can be replaced through
 * a save-file chooser opened from either the name label or the '...' button. Apply stores the
 * trimmed name back in the configuration. It then runs a background task that writes plain text,
 * or HTML when the extension is htm or html, and dismisses the dialog on success or reports the
 * error.
 */
package CaldeNor.ZXReader.ZXCitationsView;

import CaldeNor.ZXReader.CommonClasses.ZXFileInfo;
import CaldeNor.ZXReader.CommonClasses.ZXLabel;
import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXCommon.ZXAsyncTask.ZXAsyncTask;
import CaldeNor.ZXReader.ZXCommon.ZXSize;
import CaldeNor.ZXReader.ZXCommon.ZXWrapper;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXShowDlgPrms;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXViewForDialog;
import CaldeNor.ZXReader.ZXFileUtils;
import CaldeNor.ZXReader.ZXOpenSaveFileDlg;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXReader2.ZXILibraryDBProvider;
import CaldeNor.ZXReader.ZXViewUtils;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

public class ZXCitationsExportView extends ZXViewForDialog {
	public static void Show() {
		ZXShowDlgPrms prms = new ZXShowDlgPrms();
		prms.View = new ZXCitationsExportView();
		prms.Cancelable = true;
		ZXDialogHelper.ShowDialog(prms);
	}
	
	private ZXCitationsExportView() {
		super(ZXApp.Context);
		setOrientation(LinearLayout.VERTICAL);
		final ZXLabel tvFilename = new ZXLabel(ZXApp.Context, false);
		final LinearLayout llMain = ZXViewUtils.CreateLinearLayout(ZXApp.Context, false, true);
		llMain.setPadding(5, 5, 5, 5);
		ZXViewUtils.AddView(this, llMain, true, false, -1, Gravity.LEFT);
		
		/* filename */ {
			tvFilename.Text(ZXApp.Config().CitationsExportFilename());
			// Shared by the filename label and the '...' button: it splits the current text into
			// folder and name so the chooser opens there, then writes the chosen absolute path
			// back into the label.
			final View.OnClickListener chooseFilename = new View.OnClickListener() {
				public void onClick(View aView) {
					try {
						String fullFilename = tvFilename.Text();
						String path = ZXFileUtils.FilePath(fullFilename);
						String filename = ZXFileUtils.FileNameExt(fullFilename);
						ZXOpenSaveFileDlg.Save(getContext(), null, path, filename, 
								new ZXOpenSaveFileDlg.ZXOpenSaveFileListener() {
									public void Do(ZXFileInfo aFI) {
										tvFilename.Text(aFI.AbsolutePath());
									}
								});
					} catch (Exception ex) {
						ZXDialogHelper.Message(ex);
					}
				}
			};
			tvFilename.setOnClickListener(chooseFilename);
			/* {{ row */ {
				final LinearLayout llHor = ZXViewUtils.CreateLinearLayout(ZXApp.Context, false, false);
				final TextView tv = ZXViewUtils.CreateTextView(ZXApp.Context, ZXApp.Strings().Get(R.string.export_to_file));
   				ZXViewUtils.AddView(llHor, tv, true, false, 1, Gravity.CENTER_VERTICAL);
   				final Button btn = new Button(ZXApp.Context);
   				btn.setText("...");
   				btn.setOnClickListener(chooseFilename);
   				ZXViewUtils.AddView(llHor, btn, false, false, -1, Gravity.RIGHT);
   				ZXViewUtils.AddView(llMain, llHor, true, false, -1, Gravity.LEFT);
   			}
   			/* }} row */
			ZXViewUtils.AddView(llMain, tvFilename, true, false, -1, Gravity.LEFT); // another row
   		}
		
		/* btns */ {
			final LinearLayout llHor = ZXViewUtils.CreateLinearLayout(ZXApp.Context, false, false);
			final Button btnApply = ZXViewUtils.CreateButton(ZXApp.Context, ZXApp.Strings().Get(R.string.apply), new View.OnClickListener() {
				public void onClick(View aView) {
					// Trimmed once, and this same value is both saved in the configuration and
					// used for the export, so the setting is kept even if writing fails.
					final String destFilename = tvFilename.Text().trim();
					ZXApp.Config().CitationsExportFilename(destFilename);
					ZXAsyncTask t = new ZXAsyncTask(ZXApp.Strings().Get(R.string.export_to_file)) {
						protected void _DoInBackgroundE() throws Throwable {
							// Holds the stream outside the try so the finally block can close it
							// once opened; it stays null if the FileOutputStream constructor
							// throws.
							ZXWrapper<OutputStream> out = new ZXWrapper<OutputStream>(null);
							try {
								String ext = ZXFileUtils.FileExt(destFilename);
								// Format is chosen by extension alone, ignoring case: notes.HTML
								// gives HTML, notes.txt gives plain text.
								boolean html = ext.equalsIgnoreCase("htm") || ext.equalsIgnoreCase("html");  
								// false truncates an existing file instead of appending to it.
								out.Val = new FileOutputStream(destFilename, false);
								// UTF-8 byte order mark
								out.Val.write(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
								
								final StringBuffer sb = new StringBuffer();
								// Final copy so the anonymous processor can read it.
								final boolean isHtml = html;
								ZXApp.LibraryDB().ProcessCitationsE(new ZXILibraryDBProvider.ZXICitationProcessor() {
									public void ProcessE(int aIndex, ZXILibraryDBProvider.ZXCitationData aData) throws Exception {
										/* creating entry */ {
											// Index 0 opens the HTML document; every later entry
											// is preceded by a separator, so separators only
											// appear between entries.
											if (aIndex == 0) {
												if (isHtml)
													sb.append("<html>\r\n<head>\r\n<meta http-equiv='Content-Type' content='text/html; charset=utf-8'>\r\n</head>\r\n<body>");
											} else {
												sb.append(isHtml ? "<hr>\r\n" : "--------------------------\r\n");
											}
											// In HTML mode the text goes through htmlEncode, so
											// markup characters in a citation show literally
											// instead of being parsed.
											sb.append((isHtml ? ("<p>" + TextUtils.htmlEncode(aData.Text.Val) + "<br>") : aData.Text.Val) + "\r\n");
											final String credit = ZXCitationView.Join(aData.Author.Val, aData.BookTitle.Val);
											// An empty author-and-title credit is left out
											// entirely rather than printed as empty parentheses.
											if (credit.length() != 0)
												sb.append(isHtml ? ("<i style='margin-left: 40px;'>(" + TextUtils.htmlEncode(credit) + ")</i>\r\n") : ("\t\t(" + credit + ")\r\n"));
											if (isHtml) 
												sb.append("</p>\r\n");
										}
										/* write to file */ {
											// Flush once the buffer reaches 2000 characters so
											// memory stays bounded for long exports; a smaller
											// remainder waits for a later entry or the final
											// flush.
											if (sb.length() >= 2000) {
												out.Val.write(sb.toString().getBytes("UTF-8"));
												sb.setLength(0);
											}
										}
									}
								});
								// Closing tags are added after the last entry and go out with the
								// final flush.
								if (html)
									sb.append("</body>\r\n</html>");
								if (sb.length() != 0) {
									out.Val.write(sb.toString().getBytes("UTF-8"));
									sb.setLength(0);
								}
							} finally {
								if (out.Val != null)
									out.Val.close();
							}
						}
						
						// On failure the dialog stays open, so another filename can be tried.
						protected void _OnPostExecute(Throwable aTh) {
							if (aTh == null) {
								ZXDialogHelper.Message(ZXApp.Strings().Get(R.string.export_complete));
								ParentDialog().dismiss();
							} else {
								ZXDialogHelper.Message(aTh);
							}
						}
					};
					t.execute();
				}
			});
			ZXViewUtils.AddView(llHor, btnApply, true, false, 1, Gravity.LEFT);
   			final Button btnCancel = ZXViewUtils.CreateButton(ZXApp.Context, ZXApp.Strings().Get(R.string.cancel), new View.OnClickListener() {
   				public void onClick(View aView) {
   					ParentDialog().dismiss();
   				}
   			});
			ZXViewUtils.AddView(llHor, btnCancel, true, false, 1, Gravity.LEFT);
			llHor.setPadding(0, 30, 0, 0);
			ZXViewUtils.AddView(llMain, llHor, true, false, -1, Gravity.LEFT);
		}
		
		ZXApp.InterfaceSettingsApplier().Apply(llMain);
		final ZXSize sz = ZXApp.System().PortraitScreenSize();
		// The minimum width follows the portrait screen width minus 50, so the dialog stays nearly
		// full portrait width in either orientation.
		setMinimumWidth(sz.Width - 50);
	}
}
