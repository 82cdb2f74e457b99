/*
 * Shows one book's details in a full-screen, cancelable dialog: a list view backed by
 * ZXBookInfoAdapter, plus a dockable action panel whose items call the adapter or a delete flow.
 * Init must run before Show, because Show reads the stored book ID and finished listener. The
 * adapter's Changed callback and any deletion set a shared flag. When the dialog closes, that flag
 * decides whether the reader is told that its open book's metadata changed. The flag is then
 * passed to the finished listener, and the view listener's OnClosed runs last.
 */
package CaldeNor.ZXReader.ZXBookInfoView;

import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXCommon.ZXDockablePanelItemData;
import CaldeNor.ZXReader.ZXCommon.ZXDockablePanelView;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXShowDlgPrms;
import CaldeNor.ZXReader.ZXInterfaces.ZXIBookInfoView;
import CaldeNor.ZXReader.ZXInterfaces.ZXIConfigProvider;
import CaldeNor.ZXReader.ZXInterfaces.ZXIView;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXReader2.ZXILibraryDBProvider;
import CaldeNor.ZXReader.ZXStringAdapter;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

public class ZXBookInfoView extends ZXDockablePanelView implements ZXIBookInfoView {
	private ZXBookInfoAdapter iAdapter;
	private int iID;
	private ZXIBookInfoViewListener iListener;
	private ListView iLV;
	/**
	 * Set by the adapter's Changed callback and by deletions, and read only in the dismiss
	 * listener; it is never reset, so one change reports true for the rest of this view's life.
	 */
	private boolean iChanges;

	@Override
	public void Init(int aBookID, ZXIBookInfoViewListener aFinishedListener) {
		// Only stores the arguments; nothing is built until Show.
		iID = aBookID;
		iListener = aFinishedListener;
	}

	@Override
	public void Show(final ZXIView.ZXIViewListener aListener) {
		iLV = new ListView(ZXApp.Context);
		Init(iLV, false, new ZXIDockablePanelCallbacks() {
			@Override
			public ZXDockablePanelItemData[] GetPanelItems() {
				// Entries 1 and 13 both carry the close label and both dismiss the dialog. The
				// other handlers read iAdapter when clicked, and iAdapter is only assigned near
				// the end of Show, after the dialog is shown.
				return new ZXDockablePanelItemData[] {

						new ZXDockablePanelItemData((byte) 1, R.string.close,
								(short) 2, new OnClickListener() {
									@Override
									public void onClick(View v) {
										ParentDialog().dismiss();
									}
								}),

						new ZXDockablePanelItemData((byte) 14, R.string.goto_menu,
								(short) 38, new OnClickListener() {
									@Override
									public void onClick(View v) {
										iAdapter.Goto();
									}
								}),

						new ZXDockablePanelItemData((byte) 2, R.string.delete,
								(short) 19, new OnClickListener() {
									@Override
									public void onClick(View v) {
										_DelBook();
									}
								}),

						new ZXDockablePanelItemData((byte) 4, R.string.favorites,
								(short) 14, new OnClickListener() {
									@Override
									public void onClick(View v) {
										iAdapter.ToggleFavorite();
									}
								}),

						new ZXDockablePanelItemData((byte) 5,
								R.string.reading_finished, (short) 16, new OnClickListener() {
									@Override
									public void onClick(View v) {
										iAdapter.ToggleFinished();
									}
								}),

						new ZXDockablePanelItemData((byte) 6, R.string.cover,
								(short) 21, new OnClickListener() {
									@Override
									public void onClick(View v) {
										iAdapter.ChangeCover();
									}
								}),

						new ZXDockablePanelItemData((byte) 7, R.string.author,
								(short) 3, new OnClickListener() {
									@Override
									public void onClick(View v) {
										iAdapter.ChangeAuthor();
									}
								}),

						new ZXDockablePanelItemData((byte) 8, R.string.title,
								(short) 15, new OnClickListener() {
									@Override
									public void onClick(View v) {
										iAdapter.ChangeTitle();
									}
								}),

						new ZXDockablePanelItemData((byte) 9, R.string.genre,
								(short) 4, new OnClickListener() {
									@Override
									public void onClick(View v) {
										iAdapter.ChangeGenres();
									}
								}),

						new ZXDockablePanelItemData((byte) 10, R.string.sequence,
								(short) 5, new OnClickListener() {
									@Override
									public void onClick(View v) {
										iAdapter.ChangeSequence();
									}
								}),

						new ZXDockablePanelItemData((byte) 11, R.string.comment,
								(short) 22, new OnClickListener() {
									@Override
									public void onClick(View v) {
										iAdapter.ChangeComments();
									}
								}),

						new ZXDockablePanelItemData((byte) 12, R.string.src,
								(short) 6, new OnClickListener() {
									@Override
									public void onClick(View v) {
										iAdapter.ChangeSource();
									}
								}),

						new ZXDockablePanelItemData((byte) 13, R.string.close,
								(short) 2, new OnClickListener() {
									@Override
									public void onClick(View v) {
										ParentDialog().dismiss();
									}
								}),

						new ZXDockablePanelItemData((byte) 15, R.string.share,
								(short) 99, new OnClickListener() {
									@Override
									public void onClick(View v) {
										iAdapter.Share();
									}
								}),
				};
			}

			@Override
			public boolean OnTouchInPanel() {
				return false;
			}

			@Override
			public boolean OnKeyEvent(KeyEvent aEvent) {
				return false;
			}

			@Override
			public boolean OnTouchEvent(MotionEvent aEvent) {
				return false;
			}

			@Override
			public boolean HidePaneAfterAction() {
				return ZXApp.HidePaneAfterAction(false);
			}

			@Override
			public Short PanelItemsCfgKey() {
				// Config key for this panel's item list; ConfigChanged refills the panel when this
				// key changes.
				return ZXIConfigProvider.ZXCfgKey.BookInfoViewPanelItems;
			}

		});

		// Interface settings are applied to this view before it is handed to the dialog.
		ZXApp.InterfaceSettingsApplier().Apply(this);
		ZXShowDlgPrms prms = new ZXShowDlgPrms();
		prms.Cancelable = true;
		prms.IsFullScreen = true;
		prms.View = this;
		prms.KeyListener = new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// prms.View was set to this view, so the cast returns it and dialog key presses go
				// to its own OnKeyEvent.
				return ((ZXBookInfoView) prms.View).OnKeyEvent(event);
			}
		};
		prms.DismissListener = new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Notifies the reader only if something changed and the reader's current book is
				// this one. For example, editing book 42 while the reader shows book 42 calls
				// BookMetaChanged, but while it shows book 7 nothing is sent.
				if (iChanges) {
					if (ZXApp.Reader().IDBook() == iID)
						ZXApp.Reader().BookMetaChanged();
				}
				// The finished listener may be null here. The adapter callbacks below call it
				// without this check, so they need it set.
				if (iListener != null)
					iListener.Finished(iChanges);
				aListener.OnClosed();
			}
		};
		ZXDialogHelper.ShowDialog(prms);
		// The adapter is created after the dialog is shown and is then attached to the list view
		// built at the top of Show.
		iAdapter = new ZXBookInfoAdapter(iID, new ZXIBookInfoAdapterListener() {
			@Override
			public void ShowBookInSequence(int aID, String aSequence) {
				// Dismissing first runs the dismiss listener, which reports pending changes; only
				// then is the navigation request forwarded. The other three Show callbacks follow
				// the same order.
				ParentDialog().dismiss();
				iListener.ShowBookInSequence(aID, aSequence);
			}

			@Override
			public void ShowBookInGenre(int aID, String aGenre) {
				ParentDialog().dismiss();
				iListener.ShowBookInGenre(aID, aGenre);
			}

			@Override
			public void ShowBookInFolder(int aID) {
				ParentDialog().dismiss();
				iListener.ShowBookInFolder(aID);
			}

			@Override
			public void ShowBookInAuthor(int aID, String aAuthor) {
				ParentDialog().dismiss();
				iListener.ShowBookInAuthor(aID, aAuthor);
			}

			@Override
			public void Changed() {
				iChanges = true;
			}
		});
		iLV.setAdapter(iAdapter);
	}

	@Override
	public void OnAppActivated() {
	}

	@Override
	public void OnAppDeActivated() {
	}

	@Override
	public void Close() {
		ParentDialog().dismiss();
	}

	@Override
	public void ConfigChanged(ArrayList<Short> aKeys) {
		// A null key list means only the base class reacts; the panel is refilled only when its
		// own key is in the list.
		super.ConfigChanged(aKeys);
		if (aKeys != null) {
			if (aKeys.contains(ZXIConfigProvider.ZXCfgKey.BookInfoViewPanelItems))
				_ReFillPanelItems();
		}
	}

	// Offers deleting the book, with or without source, and from the last opened list if it is there
	private void _DelBook() {
		boolean needDelFromLastOpened = false;
		ZXILibraryDBProvider.ZXLibraryLevelContent content;
		try {
			// Loads level 0 with an empty argument list; this book's ID among the returned IDs is
			// what adds the third menu option.
			content = ZXApp.LibraryDB().LibraryLevelContentE((byte) 0,
					new ArrayList<>());
		} catch (Exception e) {
			// If the lookup fails, the error is shown and no menu appears.
			ZXDialogHelper.Message(e);
			return;
		}
		if (content != null) {
			if (content.BooksCnt() != 0) {
				for (int id : content.BookIDs) {
					if (id == iID) {
						needDelFromLastOpened = true;
						break;
					}
				}
			}
		}
		// Option indices are fixed: 0 deletes, 1 deletes with source, and 2 exists only when the
		// book was found above.
		String[] dels = new String[(needDelFromLastOpened ? 3 : 2)];
		dels[0] = ZXApp.Strings().Get(R.string.delete);
		dels[1] = ZXApp.Strings().Get(R.string.delete_with_source);
		if (needDelFromLastOpened)
			dels[2] = ZXApp.Strings().Get(R.string.delete_from_last_opened);
		ZXShowDlgPrms prms = new ZXShowDlgPrms();
		prms.Cancelable = true;
		prms.Adapter = new ZXStringAdapter(ZXApp.Context, dels);
		prms.ChoiceListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Choices 0 and 1 both ask for confirmation first, with which == 1 selecting
				// deletion with source.
				if (which < 2) {
					final boolean deleteWithSource = which == 1;
					int msgRes = deleteWithSource ? R.string.ask_delete_book_with_source : R.string.ask_delete_book;
					ZXDialogHelper.AskYesNo(ZXApp.Context, "ZXReader", ZXApp.Strings().Get(msgRes),
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									try {
										// The flag is set before the call, so a failed delete
										// still reports a change; the dialog is dismissed only
										// when DelBookE returns normally.
										iChanges = true;
										ZXApp.LibraryDB().DelBookE(iID, deleteWithSource, true);
										ParentDialog().dismiss();
									} catch (Exception ex) {
										ZXDialogHelper.Message(ex);
									}
								}
							}, null);
				}
				// Choice 2 runs at once without confirmation, sets the flag only on success, and
				// leaves the info dialog open.
				if (which == 2) {
					try {
						ZXApp.LibraryDB().DelBookFromLastOpenedE(iID);
						iChanges = true;
					} catch (Exception ex) {
						ZXDialogHelper.Message(ex);
					}
				}
			}
		};
		ZXDialogHelper.ShowDialog(prms);
	}
}
