/*
 * Backs the OPDS catalog list: it turns a navigation stack of parsed feed levels into list rows
 * and changes that stack as the user browses. The stack iPath is static, so every adapter instance
 * shares the same position and the top-level catalog list. Opening a folder downloads its feed to
 * a cache file named after the URL, parses it into a new level and pushes it. Paging and reloading
 * replace the top level instead of pushing. After each change, cover images for the visible books
 * are fetched one at a time. Checked folders and books can be crawled in the background and handed
 * to the downloader.
 */
package CaldeNor.ZXReader.ZXOPDSView;

import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXCommon.ZXAsyncTask.ZXCancelableAsyncTask;
import CaldeNor.ZXReader.ZXCommon.ZXMessageException;
import CaldeNor.ZXReader.ZXCommon.ZXWrapper;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXShowDlgPrms;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXShowDlgRet;
import CaldeNor.ZXReader.ZXFileUtils;
import CaldeNor.ZXReader.ZXInterfaces.ZXIConfigProvider.ZXOPDSData;
import CaldeNor.ZXReader.ZXInterfaces.ZXINetwork.ZXDownloadListener;
import CaldeNor.ZXReader.ZXInterfaces.ZXIOPDSView.ZXIOPDSViewListener;
import CaldeNor.ZXReader.ZXNDK;
import CaldeNor.ZXReader.ZXOPDSView.ZXOPDSParamsDlg.ZXOPDSParamsChanged;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXUtils;
import CaldeNor.ZXReader.ZXViewUtils;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.format.DateFormat;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.sql.Date;
import java.util.ArrayList;

import org.xml.sax.helpers.DefaultHandler;

public class ZXOPDSAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Checked items of the current level; cleared whenever the path changes or check mode is
	 * toggled.
	 */
	private ArrayList<ZXOPDSItemData> iCheckedFolders = new ArrayList<ZXOPDSItemData>();
	private ArrayList<ZXOPDSItemData> iCheckedBooks = new ArrayList<ZXOPDSItemData>();
	private boolean iCheckable;
	private ZXOPDSView iView;
	private ListView iLV;
	/**
	 * Navigation stack shared by all adapters: index 0 is the list of configured catalogs, and the
	 * last entry is the level being shown.
	 */
	private static ArrayList<ZXOPDSLevel> iPath;
	
	/**Стартовый список OPDS каталогов*/
	private static ArrayList<ZXOPDSData> iOPDSList;
	private View.OnClickListener iItemClickListener;
	private View.OnLongClickListener iItemLongClickListener;
	
	/**
	 * Static 5000-byte buffer shared by every adapter; downloads use it, and _ParseE sniffs a
	 * feed's encoding from it.
	 */
	private static byte[] iBuf8;
	private ZXShowDlgRet iBookInfoDlg;
	private ZXIOPDSViewListener iListener;
	/**
	 * Last search text, kept static so the search dialog reopens with it.
	 */
	private static String iSearch = "";
	
	/**
	 * Keeps iCheckedFolders free of duplicates: a check adds an item once, and an uncheck removes
	 * it.
	 */
	private ZXIOpdsItemCheckChanged iFolderCheckChanged = new ZXIOpdsItemCheckChanged() {
		
		public void Changed(boolean aOn, ZXOPDSItemData aData) {
			if (aOn) {
				if (!iCheckedFolders.contains(aData))
					iCheckedFolders.add(aData);
			} else
				iCheckedFolders.remove(aData);
		}
	};
	private ZXIOpdsItemCheckChanged iBookCheckChanged = new ZXIOpdsItemCheckChanged() {
		
		public void Changed(boolean aOn, ZXOPDSItemData aData) {
			if (aOn) {
				if (!iCheckedBooks.contains(aData))
					iCheckedBooks.add(aData);
			} else
				iCheckedBooks.remove(aData);
		}
	};
	/**
	 * @param aView - представление
	 * @param aListener - слушатель вызовов (кого вызываем)
	 * @param lv - ListView представление, чтоб уведомлять его об обновлении данных...
	 */
	public ZXOPDSAdapter(ZXOPDSView aView, ListView lv, ZXIOPDSViewListener aListener) {
		this.iView = aView;
		this.iLV = lv;
		this.iListener = aListener;
		
		if (iBuf8 == null)
			iBuf8 = new byte[5000];
		
		// A folder row opens its children, a book row opens the info dialog, and any other row
		// (the info row or the prev/next bar) reloads the current level.
		iItemClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				ZXOPDSItemFolderView fv = v instanceof ZXOPDSItemFolderView ? (ZXOPDSItemFolderView) v : null;
				//Попали на книгу?
				ZXOPDSItemBookView bv = v instanceof ZXOPDSItemBookView ? (ZXOPDSItemBookView) v : null;
				if (fv != null) {
					_LoadChildren(fv.Data());
				} else if (bv != null) {
					iBookInfoDlg = ZXOPDSBookInfoDlg.Show(bv.Data(), iBuf8, iListener, new DialogInterface.OnDismissListener() {
						
						public void onDismiss(DialogInterface dialog) {
							iBookInfoDlg = null;
							// Rows are refreshed after the dialog closes so the list shows
							// whatever the dialog changed.
							notifyDataSetChanged();
						}
					});
				} else
					Reload();
			}
		};
		
		//Длительное нажатие на элемент
		iItemLongClickListener = new View.OnLongClickListener() {
			public boolean onLongClick(final View v) {
				//Именно на первом уровне? (показываются OPDS)
				if (iPath.size() <= 1) {
					ZXOPDSItemFolderView fv = (ZXOPDSItemFolderView) v;
					
					final ZXOPDSLevel lvl = iPath.get(0);
					final ZXOPDSItemData opdsData = fv.Data();
					// The folder index is used directly as an iOPDSList index. This relies on
					// top.Folders and iOPDSList staying in the same order: the constructor builds
					// them together, AddOPDS appends to both and DeleteE removes from both.
					final int indexF = lvl.Folders.indexOf(opdsData);
					final ZXOPDSData d = iOPDSList.get(indexF);
					ZXOPDSParamsDlg.Show(d.Name, d.URL, new ZXOPDSParamsChanged() {
						
						public void DeleteE() throws Exception {
							ZXApp.Config().DelOPDS(d.Name);
							lvl.Folders.remove(indexF);
							iOPDSList.remove(d);
							_OnDataChanged(-1);
						}
						
						public void ChangedE(String aName, String aURL) throws Exception {
							// _CheckExist skips the entry being edited, so keeping the same name
							// or URL is not reported as a duplicate.
							if (_CheckExist(aName, aURL, d))
								return;
							ZXOPDSData newD = new ZXOPDSData();
							newD.Name = aName;
							newD.URL = aURL;
							// The config entry is replaced under its old name, then the shared
							// ZXOPDSData and the row data are updated in place so the list shows
							// the new values.
							ZXApp.Config().OPDS(d.Name, newD);
							d.Name = newD.Name;
							d.URL = newD.URL;
							opdsData.put(ZXOPDSItemData.Title, aName);
							opdsData.put(ZXOPDSItemData.URL_Sublevel, aURL);
							_OnDataChanged(-1);
						}
					});
				}
				return true;
			}
		};
		
		// Only the first adapter builds the top level from the config; later adapters reuse the
		// static stack and stay where the user was.
		if (iPath == null) {//При первом создании адаптера для первого OPDS View
			iOPDSList = ZXApp.Config().OPDSList();
			iPath = new ArrayList<ZXOPDSLevel>(iOPDSList.size());
			
			ZXOPDSLevel top = new ZXOPDSLevel();
			top.Name = "OPDS:";
			for (ZXOPDSData opds : iOPDSList) {
				ZXOPDSItemData item = new ZXOPDSItemData();
				item.put(ZXOPDSItemData.Title, opds.Name);
				item.put(ZXOPDSItemData.URL_Sublevel, opds.URL);
				top.Folders.add(item);
			}
			iPath.add(top);
		}
		iLV.setOnItemClickListener(this);
		iLV.setOnItemLongClickListener(this);
		_StartCoversDownloading();
	}
	
	@Override
	public int getCount() {
		int cur = iPath.size() - 1;
		int ret = iPath.get(cur).Folders.size() + iPath.get(cur).Books.size();
		if (_IsInfoPresent())
			ret++;
		if (_IsPrevNextPresent())
			ret += 2;
		return ret;
	}

	/**Нужно ли выводить кнопки Prev/Next 
	 * (нужно наличие prev/next ссылок...)*/
	private boolean _IsPrevNextPresent() {
		int cur = iPath.size() - 1;
		ZXOPDSLevel lvl = iPath.get(cur);
		return lvl.PrevURL() != null || lvl.NextURL != null;
	}

	@Override
	public Object getItem(int position) {
		return new Integer(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int aPosition, View convertView, ViewGroup parent) {
		Context ctx = ZXApp.Context;
		View ret = null;
		int cur = iPath.size() - 1;
		ZXOPDSLevel lvl = iPath.get(cur);
		
		// p counts the leading special rows. With both info and paging rows present, position 0 is
		// the info row, position 1 and the last position are the prev/next bar, and the items
		// start at position 2.
		int p = 0;
		if (_IsInfoPresent()) {
			//Первая строка в списке, если путь не пуст
			if (aPosition == p++) {
				TextView tv = convertView != null && convertView instanceof TextView ? (TextView) convertView : new TextView(ctx);
				// The info row shows when the cached feed file of the current level was last
				// written. Any failure is shown as the exception class and message instead.
				String filename = FilenameForURL(lvl.URL);
				try {
					Date dt = ZXFileUtils.FileDateE(filename);
					CharSequence dtStr = DateFormat.format("dd.MM.yyyy kk:mm:ss", dt);
					tv.setText(String.format("%s: %s\r\n%s", ZXApp.Strings().Get(R.string.last_update), dtStr, ZXApp.Strings().Get(R.string.press_to_update)));
				} catch (Throwable th) {
					tv.setText(th.getClass().getName() + ": " + th.getMessage());
				}
				ret = tv;
			}
		}
		if (_IsPrevNextPresent()) {
			if (aPosition == p++ || aPosition == getCount() - 1)
				ret = ZXOPDSPrevNextView.CreateOrUse(convertView, lvl.PrevURL() != null, lvl.NextURL != null, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						PrevPage();
					}
				}, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						NextPage();
					}
				});
		}
		if (ret == null) {
			// Folders come first, then books. In the 8-row example, positions 2..4 are folders and
			// 5..6 are books.
			int i = aPosition - p;
			//В адаптере сначала выводим все Folder
			if (i < lvl.Folders.size()) {
				ZXOPDSItemData d = lvl.Folders.get(i);
				ret = ZXOPDSItemFolderView.CreateOrUse(ctx, convertView, d, iCheckable, iCheckable ? iCheckedFolders.contains(d) : false, iFolderCheckChanged);
			} else {
				//Теперь переходим к книгам
				i -= lvl.Folders.size();
				if (i < lvl.Books.size()) {
					ZXOPDSItemData d = lvl.Books.get(i);
					ret = ZXOPDSItemBookView.CreateOrUse(ctx, convertView, d, iCheckable, iCheckable ? iCheckedBooks.contains(d) : false, iBookCheckChanged);
				}
			}
			// Only item rows get the long-click handler; special rows get just the click handler.
			ret.setOnLongClickListener(iItemLongClickListener);
		}
		ret.setOnClickListener(iItemClickListener);
		ZXApp.InterfaceSettingsApplier().Apply(ret);
		return ret;
	}

	/**Добавление списка заданных каталогов в текущий каталог
	 * @param aURLFolders - список каталогов
	 * @param aURLFoldersProcessed - обработанные УРЛы папок (кэш)
	 * @param aURLFiles - список книг для добавления
	 * @param aDestFolder - папка в папку для добавления книг
	 */
	protected void _MultiAdd(final ArrayList<String> aURLFolders, final ArrayList<String> aURLFoldersProcessed, final ArrayList<ZXMultiBookInfo> aURLFiles, final String aDestFolder, final byte aSubDir) {
		ZXCancelableAsyncTask task = new ZXCancelableAsyncTask(ZXApp.Strings().Get(R.string.adding)) {
			private volatile boolean iCancelled;
			private String iCurrentUrl = null;
			
			protected void _DoInBackgroundE() throws Throwable {
				// The download listener can only store an error in the wrapper. The loop rethrows
				// it after the call, which ends the crawl.
				final ZXWrapper<Throwable> th = new ZXWrapper<Throwable>(null);
				while (!iCancelled) {
					int cnt = aURLFolders.size();
					if (cnt == 0)
						break;
					iCurrentUrl = aURLFolders.get(cnt - 1);
					aURLFolders.remove(cnt - 1);
					aURLFoldersProcessed.add(iCurrentUrl);
					String filename = FilenameForURL(iCurrentUrl);
					ZXApp.Network().DownloadToFile(true, iCurrentUrl, filename, true, 1, iBuf8, new ZXDownloadListener() {
						private ZXOPDSLevel lvl = new ZXOPDSLevel();
						
						public void ProcessFileThreadedE(String aFilename) throws Exception {
							if (!iCancelled) {
								lvl.URL = iCurrentUrl;
								// Each fetched page is parsed into its own throwaway level with an
								// empty path list, so the shown iPath is untouched.
								_ParseE(aFilename, new ZXOPDSHandler(lvl, new ArrayList<ZXOPDSLevel>()));
							}
						}
						
						public void OnSuccess(String aFilename) {
							if (!iCancelled) {
								for (ZXOPDSItemData folder : lvl.Folders) {
									// Discovered sublevel URLs are compared and queued as
									// they are.
									String url1 = folder.get(ZXOPDSItemData.URL_Sublevel);
									// A sublevel is queued only if it has not been fetched and is
									// not already waiting. This keeps catalog cycles from looping
									// forever.
									if (!aURLFoldersProcessed.contains(url1) && !aURLFolders.contains(url1))
										aURLFolders.add(url1);
								}
								_PrepareBookForMultiAdd(lvl.Books, aURLFiles, aSubDir);
							}
						}
						
						public void OnError(int aHttpCode, String aFilename, boolean aWhileProcessFile, Throwable aTh) {
							th.Val = aTh;
						}
						
						public void OnCancel(String aFilename) {
							iCancelled = true;
						}
					});
					if (th.Val != null) {
						throw th.Val;
					}
				}
			}
			
			// On an error the message is shown first, and the books collected so far are still
			// queued when it closes. A cancel queues nothing.
			protected void _OnPostExecute(Throwable aTh) {
				if (aTh != null)
					ZXDialogHelper.Message("ZXReader", ZXUtils.PrepareExceptionForMessage(aTh), new DialogInterface.OnDismissListener() {
						
						public void onDismiss(DialogInterface dialog) {
							_MultiAdd(aURLFiles, aDestFolder, aSubDir);
						}
					});
				else if (!iCancelled)
					_MultiAdd(aURLFiles, aDestFolder, aSubDir);
			}
			
			// Stopping also aborts the download in progress, not just the loop.
			protected void _NeedStop() {
				iCancelled = true;
				ZXApp.Network().Stop(iCurrentUrl);
			}
		};
		task.execute();
	}

	/**Подготовить список книг для добавления в каталог
	 * @param aBooks - список книг
	 * @param aURLFiles - куда добавлять (список)
	 */
	protected void _PrepareBookForMultiAdd(ArrayList<ZXOPDSItemData> aBooks, ArrayList<ZXMultiBookInfo> aURLFiles, byte aSubDir) {
		for (ZXOPDSItemData book : aBooks) {
			String url1 = book.get(ZXOPDSItemData.URL_FB2);
			if (url1 == null)
				url1 = book.get(ZXOPDSItemData.URL_EPUB);
			if (url1 == null)
				url1 = book.get(ZXOPDSItemData.URL_DOCX);
			if (url1 == null)
				url1 = book.get(ZXOPDSItemData.URL_TXT);
			if (url1 == null)
				url1 = book.get(ZXOPDSItemData.URL_HTML);
			if (url1 == null)
				continue;
			boolean exists = false;
			for (ZXMultiBookInfo bi1 : aURLFiles) 
				if (bi1.URL.equalsIgnoreCase(url1)) {
					exists = true;
					break;
				}
			if (exists)
				continue;
			ZXMultiBookInfo bi = new ZXMultiBookInfo();
			bi.Name = book.get(ZXOPDSItemData.Title);
			bi.URL = url1;
			if (aSubDir == 1)
				bi.SubDir = book.get(ZXOPDSItemData.Author);
			if (aSubDir == 2)
				bi.SubDir = book.get(ZXOPDSItemData.Genre);
			aURLFiles.add(bi);
		}
	}
	
	/**
	 * Queues every collected book. The summary reports how many the downloader accepted and how
	 * many threw, with the text of the last error.
	 */
	private void _MultiAdd(ArrayList<ZXMultiBookInfo> aURLFiles, String aDestFolder, byte aSubDir) {
		int errsCnt = 0;
		Throwable th = null;
		int okCnt = 0;
		for (ZXMultiBookInfo b : aURLFiles) {
			try {
				String folder = _Append(aDestFolder, b.SubDir);
				if (ZXApp.Downloader().AddE(b.Name, b.URL, folder, (byte) 0))
					okCnt++;
			} catch (Throwable t) {
				errsCnt++;
				th = t;
			}
		}
		String msg = "Added: " + okCnt;
		if (th != null)
			msg = msg + "\r\nErrors: " + errsCnt + "\r\n" + ZXUtils.PrepareExceptionForMessage(th);
		ZXDialogHelper.Message(msg);
	}
	
	/**
	 * Appends a sanitized subfolder name: tab, | ? < > * \ : / become '_'. For example, "books/"
	 * with "Sci/Fi" gives "books/Sci_Fi/". A null or empty name returns aDir unchanged.
	 */
	private String _Append(String aDir, String aAppend) {
		if (aAppend == null || aAppend.length() == 0)
			return aDir;
		char[] wrong = new char[] {'\t', '|', '?', '<', '>', '*', '\\', ':', '/'};
		for (char ch : wrong)
			aAppend = aAppend.replace(ch, '_');
		aDir += aAppend + "/";
		return aDir;
	}

	/**
	 * Прочитать список детей для заданной папки (обобщённое) (URL_Sublevel_Title)
	 */
	private void _LoadChildren(ZXOPDSItemData aFolder) {
		String title;
		// The sublevel title, when the feed gave one, names the new level; otherwise the folder's
		// own title does.
		if (aFolder.get(ZXOPDSItemData.URL_Sublevel_Title) != null)
			title = aFolder.get(ZXOPDSItemData.URL_Sublevel_Title);
		else
			title = aFolder.get(ZXOPDSItemData.Title);
		_LoadChildren(aFolder.get(ZXOPDSItemData.URL_Sublevel), title);
	}

	private void _LoadChildren(final String aUrl, final String aTitle) {
		String filename = FilenameForURL(aUrl);
		// The level is built by the parse callback and pushed only in OnSuccess. A failed download
		// leaves the path unchanged.
		ZXApp.Network().DownloadToFile(true, aUrl, filename, true, 24, iBuf8, new ZXDownloadListener() {
			private ZXOPDSLevel iLvl;
			
			@Override
			public void ProcessFileThreadedE(String aFilename) throws Exception {
				iLvl = new ZXOPDSLevel();
				iLvl.Name = aTitle;
				iLvl.URL = aUrl;
				_ParseE(aFilename, iLvl);
			}
			
			@Override
			public void OnSuccess(String aFilename) {
				iPath.add(iLvl);
				_OnDataChanged(0);
				_StartCoversDownloading();
			}
			
			@Override
			public void OnError(int aHttpCode, String aFilename, boolean aWhileProcessFile, Throwable aTh) {
				// If parsing failed part way, the partly filled level is still pushed and shown.
				if (aWhileProcessFile)
					OnSuccess(aFilename);
			}
			
			@Override
			public void OnCancel(String aFilename) {
			}
		});
	}

	/**
	 * Search uses the catalog root at iPath index 1, so it works from any depth but not on the
	 * catalog list. If that level has only a search-description URL, the description is loaded
	 * first, and Search runs again once a template has been found.
	 */
	public void Search() {
		if (iPath.size() == 1)
			return;
		final ZXOPDSLevel lvl = iPath.get(1);
		if (lvl.URLSearch == null) {
			if (lvl.URLSearchDescription == null)
				return;
			_LoadSearchDescription();
			return;
		}
		final Context ctx = ZXApp.Context;
		// For one catalog host, picked by a substring of its URL, a title/author choice is offered
		// and added as a searchType query parameter.
		final boolean isFlibusta = lvl.URL.toLowerCase().contains("flibusta");
		final ZXWrapper<ZXShowDlgRet> dlg = new ZXWrapper<ZXShowDlgRet>(null);
		LinearLayout llMain = ZXViewUtils.CreateLinearLayout(ctx, false, true);
		final EditText et = new EditText(ctx);
		et.setText(iSearch);
		et.setFilters(new InputFilter[] {new InputFilter.LengthFilter(200)});
		et.setMaxLines(5);
		ZXViewUtils.AddView(llMain, et, true, false, android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.Gravity.CENTER);
		
		final ZXWrapper<RadioButton> rbTitle = new ZXWrapper<RadioButton>(null);
		final ZXWrapper<RadioButton> rbAuthor = new ZXWrapper<RadioButton>(null);
		if (isFlibusta) {
			RadioGroup rg = new RadioGroup(ctx);
			rbTitle.Val = new RadioButton(ctx);
			rbTitle.Val.setText(R.string.title);
			ZXViewUtils.AddView(rg, rbTitle.Val, true, false, android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.Gravity.CENTER);
			rbAuthor.Val = new RadioButton(ctx);
			rbAuthor.Val.setText(R.string.author);
			ZXViewUtils.AddView(rg, rbAuthor.Val, true, false, android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.Gravity.CENTER);
			ZXViewUtils.AddView(llMain, rg, true, false, android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.Gravity.CENTER);
		}
		
		LinearLayout llHor = ZXViewUtils.CreateLinearLayout(ctx, false, false);
		Button btnFind = ZXViewUtils.CreateButton(ctx, R.string.find, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String val = et.getText().toString().trim();
				iSearch = val;
				// Queries shorter than 2 characters are rejected. Otherwise the path is cut back
				// to the catalog root, and the URL-encoded text replaces {searchTerms} in the
				// template before a "Search" level is pushed.
				if (val.length() >= 2) {
					dlg.Val.Dlg.dismiss();
					while (iPath.size() > 2)
						iPath.remove(2);
					val = URLEncoder.encode(val);
					try {
						String url = lvl.URLSearch.replace("{searchTerms}", val);
						//Для flibusta
						if (isFlibusta) {
							if (rbAuthor.Val.isChecked())
								url += "&searchType=authors";
							if (rbTitle.Val.isChecked())
								url += "&searchType=books";
						}
						_LoadChildren(url, "Search");
					} catch (Throwable th) {
						ZXDialogHelper.Message(th);
						_OnDataChanged(0);
					}
				} else
					ZXDialogHelper.Message(ZXApp.Strings().Get(R.string.find_too_small));
			}
		});
		ZXViewUtils.AddView(llHor, btnFind, true, false, 1, android.view.Gravity.CENTER);
		ZXViewUtils.AddView(llMain, llHor, true, false, android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.Gravity.CENTER);
		
		llMain.setMinimumWidth(ZXApp.System().PortraitScreenSize().Width - 40);
		ZXApp.InterfaceSettingsApplier().Apply(llMain);
		
		ZXShowDlgPrms prms = new ZXShowDlgPrms();
		prms.Cancelable = true;
		prms.Title = ZXApp.Strings().Get(R.string.find);
		prms.View = llMain;
		dlg.Val = ZXDialogHelper.ShowDialog(prms);
	}

	/**
	 * Parses the description into the catalog root level so that level gets URLSearch. Errors are
	 * ignored, and if no template appears nothing more happens.
	 */
	private void _LoadSearchDescription() {
		final ZXOPDSLevel lvl = iPath.get(1);
		final String filename = FilenameForURL(lvl.URLSearchDescription);
		ZXApp.Network().DownloadToFile(true, lvl.URLSearchDescription, filename, true, 150, iBuf8, new ZXDownloadListener() {
			@Override
			public void ProcessFileThreadedE(String aFilename) throws Exception {
				_ParseE(filename, new ZXOPDSSearchDescriptionHandler(lvl));
			}
			
			@Override
			public void OnSuccess(String aFilename) {
				if (lvl.URLSearch != null)
					Search();
			}
			
			@Override
			public void OnError(int aHttpCode, String aFilename, boolean aWhileProcessFile, Throwable aTh) {
			}
			
			@Override
			public void OnCancel(String aFilename) {
			}
		});
	}

	public String Path() {
		// Joins the level names with '/', writing "?" for unnamed levels, e.g.
		// "OPDS:/Catalog/Search".
		String ret = "";
		for (ZXOPDSLevel p : iPath) {
			if (ret.length() != 0)
				ret += "/";
			ret += p.Name == null ? "?" : p.Name;
		}
		return ret;
	}

	/**
	 * Cache file name is the download cache directory plus the CRC32 of the URL. The same URL
	 * always maps to the same file, which the info row and the cover check rely on.
	 */
	public static String FilenameForURL(String aURL) {
		int crc32 = ZXUtils.Crc32(aURL);
		return ZXApp.Config().DownloadCacheDir() + crc32;
	}

	/**
	 * True below the catalog list, which is when the info row is shown.
	 */
	private boolean _IsInfoPresent() {
		int cur = iPath.size() - 1;
		return cur > 0;
	}

	/**
	 * Reloads or pages the current level in place. aIsNext is null for a reload, true for the next
	 * page and false for the previous one. aForce is passed inverted as the fourth download flag,
	 * which the other calls always pass as true.
	 */
	private void _LoadCurrentLevel(final String aURL, boolean aForce, final Boolean aIsNext) {
		String filename = FilenameForURL(aURL);
		ZXApp.Network().DownloadToFile(true, aURL, filename, !aForce, 24, iBuf8, new ZXDownloadListener() {
			private ZXOPDSLevel iLvl;
			
			@Override
			public void ProcessFileThreadedE(String aFilename) throws Exception {
				int cur = iPath.size() - 1;
				ZXOPDSLevel lvl = iPath.get(cur);//Текущий уровень
				iLvl = new ZXOPDSLevel();
				iLvl.Name = lvl.Name;
				iLvl.URL = aURL;
				// The new level shares the PrevUrls list object of the current one, so the
				// back-history carries across pages.
				iLvl.PrevUrls = lvl.PrevUrls;
				_ParseE(aFilename, iLvl);
			}
			
			@Override
			public void OnSuccess(String aFilename) {
				int cur = iPath.size() - 1;
				if (aIsNext != null) {
					ZXOPDSLevel lvl = iPath.get(cur);//Текущий уровень
					//Если пришли вперёд, то добавим текущую ссылку в сохранённые
					if (aIsNext)
						iLvl.PrevUrls.add(lvl.URL);
					else//Если пришли назад - берём из ранее сохранённых
						iLvl.PrevUrls.remove(iLvl.PrevUrls.size() - 1);
				}
				// The top of the stack is replaced, so paging does not add depth and Up still
				// returns to the parent.
				iPath.set(cur, iLvl);
				_OnDataChanged(0);
				_StartCoversDownloading();
			}
			
			@Override
			public void OnError(int aHttpCode, String aFilename, boolean aWhileProcessFile, Throwable aTh) {
				if (aWhileProcessFile)
					OnSuccess(aFilename);
			}
			
			@Override
			public void OnCancel(String aFilename) {
			}
		});
	}

	private void _StartCoversDownloading() {
		final byte[] buf8 = new byte[10000];
		_DownloadCovers(0, buf8);
	}

	/**Начиная с заданного места, по очереди загружаем всё, что нужно. После загрузки - рекурсия (со сдвигом)*/
	private void _DownloadCovers(int aFirstIndex, final byte[] aBuf8) {
		if (!iView.IsActive())
			return;
		final int lvlCnt = iPath.size();
		if (lvlCnt == 0)
			return;
		final ZXOPDSLevel lvl = iPath.get(lvlCnt - 1);
		if (lvl.Books == null)
			return;
		int cnt = lvl.Books.size();
		if (cnt == 0 || !ZXApp.Network().IsConnected())
			return;
		byte cfgDownloadCovers = ZXApp.Config().DownloadCoversInOPDSList();
		// A setting of 0 disables covers, and 2 allows them only over Wi-Fi. Any other value
		// allows them on any connection.
		if (cfgDownloadCovers == 0 || cfgDownloadCovers == 2 && !ZXApp.Network().IsWIFI())
			return;
		//Пробегаем по книгам, пока не найдём, того, что надо
		for (int i = aFirstIndex; i < cnt; i++) {
			//Уровень сменился?
			if (lvlCnt != iPath.size() || lvl != iPath.get(lvlCnt - 1))
				return;
			final ZXOPDSItemData d = lvl.Books.get(i);
			String url = d.get(ZXOPDSItemData.URL_Cover);
			if (url == null)
				continue;
			String filename = FilenameForURL(url);
			if (ZXFileUtils.IsFileExists(filename))
				continue;
			final int iF = i;
			ZXApp.Network().DownloadToFile(false, false, url, filename, true, 150, aBuf8, new ZXDownloadListener() {
				
				@Override
				public void ProcessFileThreadedE(String aFilename) throws Exception {
				}
				
				@Override
				public void OnSuccess(String aFilename) {
					if (lvlCnt == iPath.size() && lvl == iPath.get(lvlCnt - 1)) {
						// The list is redrawn only if the same level is still shown. The next
						// cover is requested only then.
						notifyDataSetChanged();
						_DownloadCovers(iF + 1, aBuf8);
					}
				}
				
				@Override
				public void OnError(int aHTTPCode, String aFilename, boolean aWhileProcessFile, Throwable aTh) {
					// A failed cover is skipped and the chain goes on; a cancel is handled like a
					// success.
					_DownloadCovers(iF + 1, aBuf8);
				}
				
				@Override
				public void OnCancel(String aFilename) {
					OnSuccess(aFilename);
				}
			});
			break;
		}
	}

	/**Когда путь изменился*/
	private void _OnDataChanged(int aIndexToSelect) {
		// Check mode is switched off on the catalog list, and checks are always cleared because
		// they refer to items of the previous level.
		if (iPath.size() == 1)
			iCheckable = false;
		iCheckedFolders.clear();
		iCheckedBooks.clear();
		notifyDataSetChanged();
		iView.UpdatePath();
		if (aIndexToSelect != -1) {
			final int index = aIndexToSelect;
			// Selection is posted to the ListView so it runs after the data change, not against
			// the old rows.
			iLV.post(new Runnable() {
				public void run() {
					iLV.setSelection(index);
				}
			});
		}
	}

	/**
	 * Parses into aLvl with a handler that also receives the shared path.
	 */
	private void _ParseE(final String filename, ZXOPDSLevel aLvl) throws Exception {
		_ParseE(filename, new ZXOPDSHandler(aLvl, iPath));
	}

	/**
	 * Reads the file's first bytes into iBuf8, up to its 5000-byte size, to choose the charset.
	 * The part of the first 100 bytes before the first '>' is checked for an utf-8 or utf-16
	 * declaration. Failing that, the native detector looks at all bytes read. The file is then
	 * reopened and parsed with a decoder that reports malformed input. Any parse error is rethrown
	 * as a message exception with the localized text.
	 */
	private void _ParseE(final String aFilename, DefaultHandler aHandler) throws Exception {
		int length8 = ZXFileUtils.FileSizeE(aFilename);
		FileInputStream stm = new FileInputStream(aFilename);
		int readed;
		try {
			readed = ZXUtils.ReadE(stm, Math.min(length8, iBuf8.length), iBuf8);
		} finally {
			stm.close();
		}
		String charset = "";
		String first = new String(iBuf8, 0, Math.min(readed, 100), "WINDOWS-1251").toLowerCase();
		int p = first.indexOf(">");
		if (p != -1) {
			first = first.substring(0, p);
			if (first.indexOf("utf-8") != -1)
				charset = "UTF-8";
			else
				if (first.indexOf("utf-16") != -1)
					charset = "UTF-16";
		}
		if (charset.length() == 0) {
			charset = ZXNDK.Instance.DetectCharset(iBuf8, readed);
		}
		FileInputStream stm1 = new FileInputStream(aFilename);
		CharsetDecoder decoder = Charset.forName(charset).newDecoder().onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT);
		Reader rdr = new InputStreamReader(stm1, decoder);
		try {
			Xml.parse(rdr, aHandler);
		} catch (Exception ex) {
			ZXMessageException mex = new ZXMessageException(ZXApp.Strings().Get(R.string.wrong_opds_xml) + "\r\n(" + ex.getClass() + ": "
					+ ex.getMessage() + ")");
			throw mex;
		} finally {
			rdr.close();
		}
	}

	/**Понизиться на каталог
	 * @return true - понизились (если уже самый верхний, то false)
	 */
	public boolean Up() {
		// Pops one level; returns false on the catalog list.
		int cur = iPath.size() - 1;
		if (cur == 0)
			return false;
		String name = iPath.get(cur).Name;
		ZXOPDSLevel preLast = iPath.get(cur - 1);
		//Ищим папку по наименованию (на всякий случай проверяем три варианта)
		int toSel = 0;
		for (int i = 0; i < preLast.Folders.size(); i++) {
			ZXOPDSItemData fld = preLast.Folders.get(i);
			if ((name == null && fld.get(ZXOPDSItemData.URL_Sublevel_Title) == null && fld.get(ZXOPDSItemData.Title) == null) || (name != null && (name
					.equals(fld.GetSafe(ZXOPDSItemData.URL_Sublevel_Title)) || name.equals(fld.GetSafe(ZXOPDSItemData.Title)))))
			{
				toSel = i;
				if (cur - 1 > 0)
					toSel++;
				break;
			}
		}
		iPath.remove(cur);
		_OnDataChanged(toSel);
		return true;
	}

	/**
	 * Reloads only below the catalog list, and forces a download by passing aForce true.
	 */
	public void Reload() {
		int cnt = iPath.size();
		if (cnt <= 1)
			return;
		ZXOPDSLevel lvl = iPath.get(cnt - 1);//Текущий уровень
		_LoadCurrentLevel(lvl.URL, true, null);
	}

	public void PrevPage() {
		int cur = iPath.size() - 1;
		ZXOPDSLevel lvl = iPath.get(cur);
		if (lvl.PrevURL() != null)
			_LoadCurrentLevel(lvl.PrevURL(), false, false);
	}

	public void NextPage() {
		int cur = iPath.size() - 1;
		ZXOPDSLevel lvl = iPath.get(cur);
		if (lvl.NextURL != null)
			_LoadCurrentLevel(lvl.NextURL, false, true);
	}

	/**
	 * On the catalog list this adds a new catalog; deeper down it adds the checked items.
	 */
	public void Add() {
		if (iPath.size() == 1)
			AddOPDS();
		else
			AddChecked();
	}

	/**
	 * Checked folder URLs become the crawl stack, and checked books are prepared directly. Both
	 * then go through the background _MultiAdd with the chosen folder and subfolder mode.
	 */
	private void AddChecked() {
		if (iCheckedFolders.size() == 0 && iCheckedBooks.size() == 0)
			return;
		ZXOpdsChooseFolderForDownloading.Show(new ZXOpdsDirectoryChooserListener() {
			
			@Override
			public boolean Choosed(String aDir, byte aSubDir) {
				ArrayList<String> folders = new ArrayList<String>(iCheckedFolders.size());
				for (ZXOPDSItemData folder : iCheckedFolders)
					folders.add(folder.get(ZXOPDSItemData.URL_Sublevel));
				ArrayList<ZXMultiBookInfo> books = new ArrayList<ZXMultiBookInfo>(iCheckedBooks.size());
				_PrepareBookForMultiAdd(iCheckedBooks, books, aSubDir);
				_MultiAdd(folders, new ArrayList<String>(), books, aDir, aSubDir);
				return true;
			}
		});
	}

	public void AddOPDS() {
		ZXOPDSParamsDlg.ShowForNew(new ZXOPDSParamsChanged() {
			
			@Override
			public void DeleteE() throws Exception {
			}
			
			@Override
			public void ChangedE(String aName, String aURL) throws Exception {
				// New catalogs are added to the config, iOPDSList and the top level together,
				// keeping the index mapping used by the long-click handler.
				if (_CheckExist(aName, aURL, null))
					return;
				ZXOPDSData d = new ZXOPDSData();
				d.Name = aName;
				d.URL = aURL;
				ZXApp.Config().AddOPDS(d);
				iOPDSList.add(d);
				ZXApp.Config().Save();
				
				ZXOPDSItemData item = new ZXOPDSItemData();
				item.put(ZXOPDSItemData.Title, aName);
				item.put(ZXOPDSItemData.URL_Sublevel, aURL);
				iPath.get(0).Folders.add(item);
				_OnDataChanged(-1);
			}
		});
	}

	/**
	 * Checks the saved catalogs for a matching name or URL, skipping current, and shows a message
	 * before returning true.
	 */
	protected boolean _CheckExist(String aName, String aURL, ZXOPDSData current) {
		for (ZXOPDSData old : ZXApp.Config().OPDSList()) {
			if (old.Equals(current))
				continue;
			if (old.Name.equals(aName)) {
				ZXDialogHelper.Message(ZXApp.Strings().Get(R.string.already_exists));
				return true;
			}
			if (old.URL.equals(aURL)) {
				ZXDialogHelper.Message(ZXApp.Strings().Get(R.string.already_exists));
				return true;
			}
		}
		return false;
	}

	public void Close() {
		if (iBookInfoDlg != null)
			iBookInfoDlg.Dlg.dismiss();
	}

	/**
	 * Based on the saved back-history, not on the feed's own previous link.
	 */
	public boolean HasPrevPage() {
		int cur = iPath.size() - 1;
		ZXOPDSLevel lvl = iPath.get(cur);
		return lvl.PrevUrls.size() != 0;
	}

	public boolean HasNextPage() {
		int cur = iPath.size() - 1;
		ZXOPDSLevel lvl = iPath.get(cur);
		return lvl.NextURL != null;
	}

	/**
	 * Check mode is not available on the catalog list; toggling also clears any checks.
	 */
	public void ToggleCheckable() {
		if (iPath.size() == 1)
			return;
		iCheckable = !iCheckable;
		iCheckedFolders.clear();
		iCheckedBooks.clear();
		notifyDataSetChanged();
	}

	public boolean CanChecking() {
		return iPath.size() != 1;
	}

	/**
	 * Turns check mode on first, since toggling clears checks, then sets every folder and book of
	 * the current level to aCheck.
	 */
	public void CheckAll(boolean aCheck) {
		if (!iCheckable)
			ToggleCheckable();
		int cur = iPath.size() - 1;
		ZXOPDSLevel lvl = iPath.get(cur);
		for (ZXOPDSItemData f : lvl.Folders)
			iFolderCheckChanged.Changed(aCheck, f);
		for (ZXOPDSItemData b : lvl.Books)
			iBookCheckChanged.Changed(aCheck, b);
		notifyDataSetChanged();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		iItemLongClickListener.onLongClick(view);
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		iItemClickListener.onClick(view);
	}
}
