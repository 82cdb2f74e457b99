/*
 * Builds a dialog that writes the citations the library database passes to a processor into a text
 * or HTML file. The filename label and the "..." button both open a save-file chooser, which
 * writes the picked path back into the label. Apply saves the trimmed name to the config and
 * starts an async task that buffers each citation and flushes the buffer to the file in chunks.
 * The task then reports success and closes the dialog, or shows the error. OnShow has to run
 * first, because Apply, Cancel and Back all close through the listener it stores.
 */
package ru.caldenor.zxreader.ZXCitationsView;

import CaldeNor.ZXReader.R;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.OutputStream;
import java.util.ArrayList;

import ru.caldenor.zxreader.CommonClasses.ZXLabel;
import ru.caldenor.zxreader.ZXCommon.ZXAsyncTask.ZXAsyncTask;
import ru.caldenor.zxreader.ZXCommon.ZXSize;
import ru.caldenor.zxreader.ZXCommon.ZXWrapper;
import ru.caldenor.zxreader.ZXDialogsHelper.ZXDialogHelper;
import ru.caldenor.zxreader.ZXFileUtils;
import ru.caldenor.zxreader.ZXFoldersTreeItem;
import ru.caldenor.zxreader.ZXInterfaces.ZXIView2;
import ru.caldenor.zxreader.ZXOpenSaveFileDlg;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXReader2.ZXILibraryDBProvider;
import ru.caldenor.zxreader.ZXViewUtils;

public class ZXCitationsExportView extends LinearLayout implements ZXIView2{

	public static void Show(){
		ZXApp.Show(new ZXCitationsExportView(), ZXApp.ShowView2_ByContent);
	}
	/**
	 * This is null until OnShow sets it, and every close path uses it.
	 */
	private ZXIViewListener2 iViewListener;

	private ZXCitationsExportView(){
		super(ZXApp.Context);
		setOrientation(LinearLayout.VERTICAL);
		final ZXLabel tvFilename = new ZXLabel(ZXApp.Context, false);
		OnClickListener chooseFilename = new OnClickListener(){
			@Override
			public void onClick(View aView){
				try {
					String fullFilename = tvFilename.Text();
					// The current label text is split into folder and name to preset the chooser.
					String path = ZXFileUtils.FilePath(fullFilename);
					String filename = ZXFileUtils.FileNameExt(fullFilename);
					ZXOpenSaveFileDlg.Save(getContext(), null, path, filename, new ZXOpenSaveFileDlg.ZXOpenSaveFileListener(){
						@Override
						public void Do(ZXFoldersTreeItem aFI){
							tvFilename.Text(aFI.AbsolutePath());
						}
					});
				}
				catch(Exception e){
					ZXDialogHelper.Message(e);
				}
			}
		};

		LinearLayout llMain = ZXViewUtils.CreateLinearLayout(ZXApp.Context, false, true);
		llMain.setPadding(5, 5, 5, 5);
		ZXViewUtils.AddView(this, llMain, true, true, -1, 3);

		tvFilename.Text(ZXApp.Config().CitationsExportFilename());
		tvFilename.setOnClickListener(chooseFilename);
		LinearLayout llHor = ZXViewUtils.CreateLinearLayout(ZXApp.Context, false, false);
		TextView tv = ZXViewUtils.CreateTextView(ZXApp.Context, ZXApp.Strings().Get(R.string.export_to_file));
		ZXViewUtils.AddView(llHor, tv, true, false, 1, 16);
		Button btn = new Button(ZXApp.Context);
		btn.setText("...");
		btn.setOnClickListener(chooseFilename);
		ZXViewUtils.AddView(llHor, btn, false, false, -1, 5);
		ZXViewUtils.AddView(llMain, llHor, true, false, -1, 3);
		ZXViewUtils.AddView(llMain, tvFilename, true, false, -1, 3);

		llHor = ZXViewUtils.CreateLinearLayout(ZXApp.Context, false, false);
		Button btnApply = ZXViewUtils.CreateButton(ZXApp.Context, ZXApp.Strings().Get(R.string.apply), new OnClickListener(){
			@Override
			public void onClick(View aView){
				final String destFilename = tvFilename.Text().trim();
				// The name is stored before the export runs, so it is remembered even if writing
				// fails.
				ZXApp.Config().CitationsExportFilename(destFilename);
				ZXAsyncTask task = new ZXAsyncTask(ZXApp.Strings().Get(R.string.export_to_file)){
					@Override
					protected void _DoInBackgroundE() throws Throwable{
						// The wrapper gives the finally block access to the stream even when the
						// failure happens after it is opened.
						ZXWrapper<OutputStream> out = new ZXWrapper<OutputStream>(null);
						try {
							boolean isHtml = false;
							String ext = ZXFileUtils.FileExt(destFilename);
							// Only the extensions htm or html, in any case, select HTML; every
							// other name produces plain text.
							if (ext.equalsIgnoreCase("htm") || ext.equalsIgnoreCase("html"))
								isHtml = true;
							out.Val = ZXFileUtils.CreateOutputStreamE(destFilename);
							// UTF-8 byte order mark
							out.Val.write(new byte[]{(byte)0xEF, (byte)0xBB, (byte)0xBF});
							// The buffer and flag are final so the anonymous processor can use
							// them.
							final StringBuffer sb = new StringBuffer();
							final boolean html = isHtml;
							ZXApp.LibraryDB().ProcessCitationsE(new ZXILibraryDBProvider.ZXICitationProcessor(){
								@Override
								public void ProcessE(int aIndex, ZXILibraryDBProvider.ZXCitationData aData) throws Exception{
									// Index 0 writes the HTML header, and each later index first
									// writes a separator, so separators fall only between
									// citations.
									if (aIndex == 0){
										if (html)
											sb.append("<html>\r\n<head>\r\n<meta http-equiv='Content-Type' content='text/html; charset=utf-8'>\r\n</head>\r\n<body>");
									}
									else
										sb.append(html ? "<hr>\r\n" : "--------------------------\r\n");
									// In HTML the text is entity-escaped and followed by a br tag;
									// plain text is written as is, with every line ending in CRLF.
									sb.append((html ? "<p>" + TextUtils.htmlEncode(aData.Text.Val) + "<br>" : aData.Text.Val) + "\r\n");

									String joined = ZXCitationView.Join(aData.Author.Val, aData.BookTitle.Val);
									// The author and title line appears only when the joined
									// string is non-empty: in HTML as indented italics, in text
									// after two tabs, in both cases in parentheses.
									if (joined.length() != 0){
										sb.append((html ? "<i style='margin-left: 40px;'>(" + TextUtils.htmlEncode(joined) + ")</i>\r\n" : "\t\t(" + joined + ")\r\n"));
									}
									if (html)
										sb.append("</p>\r\n");

									// The buffer is flushed once it reaches 2000 characters, which
									// keeps memory bounded for large libraries.
									if (sb.length() >= 2000){
										out.Val.write(sb.toString().getBytes("UTF-8"));
										sb.setLength(0);
									}
								}
							});
							// If no citation reaches the processor, the HTML header is never
							// written and the file holds only these closing tags after the byte
							// order mark.
							if (isHtml)
								sb.append("</body>\r\n</html>");
							if (sb.length() != 0){
								out.Val.write(sb.toString().getBytes("UTF-8"));
								sb.setLength(0);
							}
						}
						finally {
							// The stream is closed on success and on failure alike.
							if (out.Val != null)
								out.Val.close();
						}
					}
					@Override
					protected void _OnPostExecute(Throwable aTh){
						// A null throwable means the export finished without error.
						if (aTh == null){
							ZXDialogHelper.Message(ZXApp.Strings().Get(R.string.export_complete));
							iViewListener.Close();
						}
						else
							ZXDialogHelper.Message(aTh);
					}
				};
				task.execute();
			}
		});
		ZXViewUtils.AddView(llHor, btnApply, true, false, 1, 3);

		Button btnCancel = ZXViewUtils.CreateButton(ZXApp.Context, ZXApp.Strings().Get(R.string.cancel), new OnClickListener(){
			@Override
			public void onClick(View aView){
				iViewListener.Close();
			}
		});
		ZXViewUtils.AddView(llHor, btnCancel, true, false, 1, 3);
		llHor.setPadding(0, 30, 0, 0);
		ZXViewUtils.AddView(llMain, llHor, true, false, -1, 3);
		ZXApp.InterfaceSettingsApplier().Apply(llMain);
		// The minimum width comes from the portrait screen width minus 50, so the dialog is
		// equally wide in landscape.
		ZXSize size = ZXApp.System().PortraitScreenSize();
		setMinimumWidth(size.Width - 50);
	}
	public View OnShow(ZXIViewListener2 aListener){
		iViewListener = aListener;
		return ContainerView();
	}
	public View ContainerView(){
		return this;
	}
	public void ConfigChanged(ArrayList<Short> aKeys){
	}
	public void OnBackPressed(){
		iViewListener.Close();
	}
	public void OnClose(){
	}
	public void OnAppActivated(){
	}
	public void OnAppDeActivated(){
	}
	@Override
	public boolean OnKeyEvent(KeyEvent aEvent){
		// Returning false leaves every key event unconsumed.
		return false;
	}
}
