/*
 * Supplies the rows of a detail list for one OPDS catalog entry: row 0 holds a download button for
 * each available format, row 1 the title, author, genre and description, and row 2 the cover once
 * it has loaded. The first getView call starts the cover download, and its callbacks store the
 * bitmap and call notifyDataSetChanged, so getCount grows from 2 to 3. A downloader listener
 * registered in the constructor redraws the rows when tasks change, and it must be removed through
 * Dismissed. A format button either opens a menu for an existing download task or asks for a
 * folder and queues a new download.
 */
package CaldeNor.ZXReader.ZXOPDSView;

import CaldeNor.ZXReader.CommonClasses.ZXTextViewExt;
import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXShowDlgPrms;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXViewForDialog;
import CaldeNor.ZXReader.ZXInterfaces.ZXIDownloader;
import CaldeNor.ZXReader.ZXInterfaces.ZXIDownloaderDB;
import CaldeNor.ZXReader.ZXInterfaces.ZXIInterfaceConfigApplier;
import CaldeNor.ZXReader.ZXInterfaces.ZXINetwork;
import CaldeNor.ZXReader.ZXInterfaces.ZXIOPDSView;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXUtils;
import CaldeNor.ZXReader.ZXViewUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ZXOPDSBookInfoAdapter extends BaseAdapter
	{
	/**
	 * The catalog entry whose URLs, title, author, genre and description fill every row.
	 */
	private ZXOPDSItemData iBook;
	/**
	 * Null until the cover download succeeds; whether it is set decides if the cover row exists at
	 * all.
	 */
	private Bitmap iCover;
	private ZXOPDSBookInfoDlg iDlg;
	/**
	 * Byte buffer passed through to the cover download and not used here otherwise.
	 */
	private byte[] iBuf8;
	private ZXIOPDSView.ZXIOPDSViewListener iListener;
	private ZXIDownloader.ZXIDownloaderListener iDownloaderListener;
	/**
	 * Cover URLs that answered with HTTP 404. The set is static, so later adapters for any book
	 * skip those URLs too.
	 */
	private static Set<String> i404 = new HashSet<String>();
	/**
	 * Starts true only when a cover URL exists and is not in i404, and is cleared when the
	 * download starts, so each adapter fetches the cover at most once.
	 */
	private boolean iNeedDownloadCover;
	/**
	 * The metadata row and its four text views are kept, so row 1 can be refreshed in place when
	 * the list passes this same view back.
	 */
	private ZXIInterfaceConfigApplier.ZXListItemBase iLLMeta;
	private TextView iTVTitle;
	private TextView iTVAuthor;
	private TextView iTVDescription;
	private TextView iTVGenre;

	//------------------------------------------------------------------

	public ZXOPDSBookInfoAdapter(final ListView lv, ZXOPDSBookInfoDlg aBookInfoDlg, ZXOPDSItemData aBook, byte[] aBuf8, ZXIOPDSView.ZXIOPDSViewListener aListener)
		{
		super();

		iBook = aBook;
		iBuf8 = aBuf8;
		iDlg = aBookInfoDlg;
		iListener = aListener;

		String url = iBook.get(ZXOPDSItemData.URL_Cover);
		iNeedDownloadCover = url != null;
		// A URL recorded as 404 by an earlier adapter is not requested again.
		if (iNeedDownloadCover && i404.contains(url))
			iNeedDownloadCover = false;
		// Any change in the downloader's tasks redraws the rows, so the state images on the format
		// buttons follow the download.
		iDownloaderListener = new ZXIDownloader.ZXIDownloaderListener()
			{
			@Override
			public void TasksChanged()
				{
				notifyDataSetChanged();
				}
			};
		// The listener is registered on the shared downloader and stays there until Dismissed
		// removes it, redrawing this adapter on every task change.
		ZXApp.Downloader().AddListener(iDownloaderListener);
		}

	//------------------------------------------------------------------

	public void Dismissed()
		{
		// Called by the dialog when it closes; it undoes the AddListener in the constructor.
		ZXApp.Downloader().DelListener(iDownloaderListener);
		}

	//------------------------------------------------------------------

	public int getCount()
		{
		// Before the cover loads, only positions 0 and 1 exist; after it loads, positions 0, 1 and
		// 2 exist.
		return iCover != null ? 3 : 2;
		}

	//------------------------------------------------------------------

	public Object getItem(int position)
		{
		return new Integer(position);
		}

	//------------------------------------------------------------------

	public long getItemId(int position)
		{
		return position;
		}

	//------------------------------------------------------------------

	public View getView(int position, View convertView, ViewGroup parent)
		{
		Context ctx = ZXApp.Context;

		// The download is deferred to the first row request, and _DownloadCover clears the flag
		// first, so later calls skip it.
		if (iNeedDownloadCover)
			_DownloadCover();

		ZXIInterfaceConfigApplier.ZXListItemBase ret = null;
		final String bookName = iBook.get(ZXOPDSItemData.Title);

		if (position == 0) //btns
			{
			// Row 0 is built anew on every call, so the button images always show the current
			// download state.
			ret = new ZXIInterfaceConfigApplier.ZXListItemBase(true);
			LinearLayout llHor = ZXViewUtils.CreateLinearLayout(ctx, false, false);

			// One button for each format that has a URL, in the fixed order txt, fb2, epub, docx,
			// html; each downloads that URL under the book title.
			if (iBook.get(ZXOPDSItemData.URL_TXT) != null)
				{
				Button btn = ZXViewUtils.CreateButton(ctx, "txt", new View.OnClickListener()
					{
					public void onClick(View v)
						{
						_DownloadBook(bookName, iBook.get(ZXOPDSItemData.URL_TXT));
						}
					});
				ZXViewUtils.AddView(llHor, btn, false, false, 1, Gravity.CENTER);

				// The image below the button shows the downloader's state for this exact URL.
				_SetBtnImage(btn, iBook.get(ZXOPDSItemData.URL_TXT));
				}
			if (iBook.get(ZXOPDSItemData.URL_FB2) != null)
				{
				Button btn = ZXViewUtils.CreateButton(ctx, "fb2", new View.OnClickListener()
					{
					public void onClick(View v)
						{
						_DownloadBook(bookName, iBook.get(ZXOPDSItemData.URL_FB2));
						}
					});
				ZXViewUtils.AddView(llHor, btn, false, false, 1, Gravity.CENTER);

				_SetBtnImage(btn, iBook.get(ZXOPDSItemData.URL_FB2));
				}

			if (iBook.get(ZXOPDSItemData.URL_EPUB) != null)
				{
				Button btn = ZXViewUtils.CreateButton(ctx, "epub", new View.OnClickListener()
					{
					public void onClick(View v)
						{
						_DownloadBook(bookName, iBook.get(ZXOPDSItemData.URL_EPUB));
						}
					});
				ZXViewUtils.AddView(llHor, btn, false, false, 1, Gravity.CENTER);

				_SetBtnImage(btn, iBook.get(ZXOPDSItemData.URL_EPUB));
				}
			if (iBook.get(ZXOPDSItemData.URL_DOCX) != null)
				{
				Button btn = ZXViewUtils.CreateButton(ctx, "docx", new View.OnClickListener()
					{
					public void onClick(View v)
						{
						_DownloadBook(bookName, iBook.get(ZXOPDSItemData.URL_DOCX));
						}
					});
				ZXViewUtils.AddView(llHor, btn, false, false, 1, Gravity.CENTER);

				_SetBtnImage(btn, iBook.get(ZXOPDSItemData.URL_DOCX));
				}
			if (iBook.get(ZXOPDSItemData.URL_HTML) != null)
				{
				Button btn = ZXViewUtils.CreateButton(ctx, "html", new View.OnClickListener()
					{
					public void onClick(View v)
						{
						_DownloadBook(bookName, iBook.get(ZXOPDSItemData.URL_HTML));
						}
					});
				ZXViewUtils.AddView(llHor, btn, false, false, 1, Gravity.CENTER);

				_SetBtnImage(btn, iBook.get(ZXOPDSItemData.URL_HTML));
				}

			//## NoFiles
			if (llHor.getChildCount() == 0)
				{
				ZXTextViewExt noFiles = ZXViewUtils.CreateTextView(ZXApp.Context, R.string.no_files_to_download);
				ZXViewUtils.AddView(llHor, noFiles, true, false, ViewGroup.LayoutParams.FILL_PARENT, Gravity.CENTER);
				}

			ZXViewUtils.AddView(ret, llHor, true, false, 1, Gravity.CENTER);
			}
		else if (position == 1)
			{
			// A new metadata view is built when none exists yet or the list passes a different
			// view, including null. Otherwise only the kept text views are updated. Building anew
			// also replaces the four text view fields.
			if (iLLMeta == null || convertView != iLLMeta)
				{
				iLLMeta = new ZXIInterfaceConfigApplier.ZXListItemBase(true);

				iTVTitle = ZXViewUtils.CreateTextView(ctx, "");
				iTVTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
				ZXViewUtils.AddView(iLLMeta, iTVTitle, true, false, ViewGroup.LayoutParams.FILL_PARENT, Gravity.CENTER);

				iTVAuthor = ZXViewUtils.CreateTextView(ctx, "");
				ZXViewUtils.AddView(iLLMeta, iTVAuthor, true, false, ViewGroup.LayoutParams.FILL_PARENT, Gravity.CENTER);

				iTVGenre = ZXViewUtils.CreateTextView(ctx, "");
				ZXViewUtils.AddView(iLLMeta, iTVGenre, true, false, ViewGroup.LayoutParams.FILL_PARENT, Gravity.CENTER);

				iTVDescription = ZXViewUtils.CreateTextView(ctx, "");
				ZXViewUtils.AddView(iLLMeta, iTVDescription, true, false, ViewGroup.LayoutParams.FILL_PARENT, Gravity.CENTER);
				}

			//title
			if (iBook.get(ZXOPDSItemData.Title) != null)
				{
				iTVTitle.setText(ZXApp.Strings().Get(R.string.title) + ": " + iBook.get(ZXOPDSItemData.Title));
				iTVTitle.setVisibility(View.VISIBLE);
				}
			else
				iTVTitle.setVisibility(View.GONE);

			//author
			if (iBook.get(ZXOPDSItemData.Author) != null)
				{
				iTVAuthor.setText(ZXApp.Strings().Get(R.string.author) + ": " + iBook.get(ZXOPDSItemData.Author));
				iTVAuthor.setVisibility(View.VISIBLE);
				}
			else
				iTVAuthor.setVisibility(View.GONE);

			//genre
			if (iBook.get(ZXOPDSItemData.Genre) != null)
				{
				iTVGenre.setText(ZXApp.Strings().Get(R.string.genre) + ": " + iBook.get(ZXOPDSItemData.Genre));
				iTVGenre.setVisibility(View.VISIBLE);
				}
			else
				iTVGenre.setVisibility(View.GONE);

			//description
			if (iBook.get(ZXOPDSItemData.Description) != null)
				{
				iTVDescription.setText(iBook.get(ZXOPDSItemData.Description));
				iTVDescription.setVisibility(View.VISIBLE);
				}
			else
				iTVDescription.setVisibility(View.GONE);

			ret = iLLMeta;
			}

		// Any position other than 0 and 1 is the cover row. If iCover is null at that point, ret
		// stays null and null is returned.
		if (ret == null)
			{
			if (iCover != null)
				{
				ret = new ZXIInterfaceConfigApplier.ZXListItemBase(true);
				ImageView iv = new ImageView(ctx);
				iv.setImageBitmap(iCover);
				// The image keeps its aspect ratio while it is stretched to the full width.
				iv.setAdjustViewBounds(true);
				ZXViewUtils.AddView(ret, iv, false, false, ViewGroup.LayoutParams.FILL_PARENT, Gravity.CENTER);
				}
			}

		// The interface settings are applied to each row before it is returned.
		ZXApp.InterfaceSettingsApplier().Apply(ret);
		return ret;
		}

	//------------------------------------------------------------------

	private void _SetBtnImage(Button aBtn, String aURL)
		{
		BitmapDrawable bmpDr = null;
		if (aURL != null)
			{
			// The state bitmap for this URL is scaled to a quarter of the screen DPI in each
			// dimension, for example 40 by 40 at 160 DPI.
			Bitmap bmp = ZXApp.Downloader().GetStateBitmap(new String[] { aURL });
			bmp = ZXUtils.ScaleBitmap(bmp, ZXApp.System().DPI() / 4, ZXApp.System().DPI() / 4, true);
			if (bmp != null)
				bmpDr = new BitmapDrawable(bmp);
			}
		// The image goes in the bottom slot, below the button text; a null drawable clears it.
		aBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, bmpDr);
		}

	//------------------------------------------------------------------

	protected void _DownloadBook(final String aName, final String aUrl)
		{
		try
			{
			// An existing downloader task for this URL means the book is already queued or
			// downloaded, so a menu is shown instead of a second download.
			ArrayList<ZXIDownloaderDB.ZXDownloaderTaskData> tds = ZXApp.Downloader().GetTasksE(new String[] { aUrl });
			// Only the first matching task is used.
			final ZXIDownloaderDB.ZXDownloaderTaskData td = tds.size() == 0 ? null : tds.get(0);
			if (td != null)
				_AskBookDownloading(td);
			else
				{
				// Otherwise the user picks a target folder, and the callback builds the final path
				// and queues the download.
				ZXOpdsChooseFolderForDownloading.Show(new ZXOpdsDirectoryChooserListener()
					{
					@Override
					public boolean Choosed(String aDir, byte aSubDir)
						{
						try
							{
							// aSubDir 1 appends an author folder, 2 appends a genre folder, and
							// any other value keeps the chosen folder. For example, "/Books/" with
							// author "A/B" and mode 1 gives "/Books/A_B/".
							if (aSubDir == 1)
								aDir = _Append(aDir, iBook.GetSafe(ZXOPDSItemData.Author));
							aDir = aSubDir == 2 ? _Append(aDir, iBook.GetSafe(ZXOPDSItemData.Genre)) : aDir;

							// Errors from queueing are shown as a message. The list is redrawn
							// either way and true is returned.
							ZXApp.Downloader().AddE(aName, aUrl, aDir, (byte) 0);
							}
						catch (Throwable th)
							{
							ZXDialogHelper.Message(th);
							}
						notifyDataSetChanged();
						return true;
						}

					private String _Append(String aDir, String aAppend)
						{
						// A null or empty name leaves the folder unchanged.
						if (aAppend == null || aAppend.length() == 0)
							return aDir;
						// These characters become underscores, so the appended name stays a single
						// path segment.
						char[] wrong = new char[]
							{ '\t', '|', '?', '<', '>', '*', '\\', ':', '/' };
						for (char ch : wrong)
							aAppend = aAppend.replace(ch, '_');
						aDir += aAppend + "/";
						return aDir;
						}
					});
				}
			}
		catch (Throwable th)
			{
			// A failure in the task lookup or in opening the folder chooser is shown as a message
			// dialog.
			ZXDialogHelper.Message(th);
			}
		}

	//------------------------------------------------------------------

	private void _AskBookDownloading(final ZXIDownloaderDB.ZXDownloaderTaskData td)
		{
		// State 3 counts as finished; any other state shows the downloading text and no open
		// button.
		boolean isFinished = td.State == 3;

		int i = isFinished ? R.string.book_downloaded : R.string.book_downloading;
		// Menu content: a status text, an open button (finished only), a downloader button and a
		// cancel button.
		final ZXViewForDialog dlgMenu = new ZXViewForDialog(ZXApp.Context);
		dlgMenu.setOrientation(LinearLayout.VERTICAL);

		LinearLayout ll = ZXViewUtils.CreateLinearLayout(ZXApp.Context, false, true);
		ZXViewUtils.AddView(dlgMenu, ll, false, false, ViewGroup.LayoutParams.FILL_PARENT, Gravity.CENTER);

		//##tv
		TextView tv = new TextView(ZXApp.Context);
		tv.setText(ZXApp.Strings().Get(i) + " ");
		ZXViewUtils.AddView(ll, tv, true, false, ViewGroup.LayoutParams.FILL_PARENT, Gravity.CENTER);
		tv.setPadding(20, 20, 20, 20);

		//##Open book if downloaded
		if (isFinished)
			{
			Button btnOpenBook = new Button(ZXApp.Context);
			btnOpenBook.setText(R.string.open_book);
			btnOpenBook.setOnClickListener(new View.OnClickListener()
				{
				public void onClick(View v)
					{
					try
						{
						// The menu is dismissed before the book at the task's destination is
						// opened; errors are shown as a message.
						dlgMenu.ParentDialog().dismiss();
						iListener.BookActivatedE(td.Dest);
						}
					catch (Exception e)
						{
						ZXDialogHelper.Message(e);
						}
					}
				});
			ZXViewUtils.AddView(ll, btnOpenBook, true, false, ViewGroup.LayoutParams.FILL_PARENT, Gravity.CENTER);
			}

		//##Downloads
		Button btnOpenDownloader = new Button(ZXApp.Context);
		btnOpenDownloader.setText(R.string.downloader);
		btnOpenDownloader.setOnClickListener(new View.OnClickListener()
			{
			public void onClick(View v)
				{
				// The menu closes first, then the listener is asked to show the downloader.
				dlgMenu.ParentDialog().dismiss();
				iListener.ShowDownloader();
				}
			});
		ZXViewUtils.AddView(ll, btnOpenDownloader, true, false, ViewGroup.LayoutParams.FILL_PARENT, Gravity.CENTER);

		//Cancel
		Button btnCancel = new Button(ZXApp.Context);
		btnCancel.setText(R.string.cancel);
		btnCancel.setOnClickListener(new View.OnClickListener()
			{
			public void onClick(View v)
				{
				dlgMenu.ParentDialog().dismiss();
				}
			});
		ZXViewUtils.AddView(ll, btnCancel, true, false, ViewGroup.LayoutParams.FILL_PARENT, Gravity.CENTER);

		ZXShowDlgPrms prms = new ZXShowDlgPrms();
		prms.View = dlgMenu;
		prms.Cancelable = true;
		// Settings are applied to the inner layout once all its buttons are added.
		ZXApp.InterfaceSettingsApplier().Apply(ll);
		ZXDialogHelper.ShowDialog(prms);
		}

	//------------------------------------------------------------------

	private void _DownloadCover()
		{
		// The flag is cleared before the request, so repeated getView calls never start another
		// download, even if this one fails.
		iNeedDownloadCover = false;
		final String coverUrl = iBook.get(ZXOPDSItemData.URL_Cover);
		if (coverUrl != null)
			{
			// The local file name comes from the URL, so the same cover always maps to the same
			// file.
			String filename = ZXOPDSAdapter.FilenameForURL(coverUrl);
			ZXApp.Network()//
			.DownloadToFile(//
					false, false, iBook.get(ZXOPDSItemData.URL_Cover), filename, //
					true, 150, iBuf8, new ZXINetwork.ZXDownloadListener()
						{
						private Bitmap iLoaded;

						@Override
						public void ProcessFileThreadedE(String aFilename) throws Exception
							{
							// The image is decoded in this processing step and handed to OnSuccess
							// through iLoaded. Its width is limited to the portrait screen height.
							int maxWidth = ZXApp.System().PortraitScreenSize().Height;
							iLoaded = ZXUtils.LoadImageE(aFilename, maxWidth);
							}

						@Override
						public void OnSuccess(String aFilename)
							{
							// A null load keeps the previous cover, but the list is redrawn
							// anyway.
							if (iLoaded != null)
								iCover = iLoaded;
							notifyDataSetChanged();
							}

						@Override
						public void OnError(int aHTTPCode, String aFilename, boolean aWhileProcessFile, Throwable aTh)
							{
							// Only 404 is remembered; after any other error, a later adapter may
							// try this URL again.
							if (aHTTPCode == 404)
								i404.add(coverUrl);
							}

						@Override
						public void OnCancel(String aFilename)
							{
							// A cancel is handled like success: it keeps whatever was loaded and
							// redraws the list.
							OnSuccess(aFilename);
							}
						});
			}
		}
	}
