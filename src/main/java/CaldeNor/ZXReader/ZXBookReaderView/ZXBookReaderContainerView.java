/*
 * Shows a book's reader view inside a full-screen, non-cancelable dialog, wrapped in a dockable
 * panel that supplies the reader's side-menu items. Show builds the dialog parameters and creates
 * the view, then attaches a key listener and a dismiss listener; dismissing the dialog, including
 * through Close, reports OnClosed to the caller. Keys are offered first to the panel, then left to
 * the system when the shared reader logic asks for that, and otherwise handed to the app's key
 * processor. The panel's item list is rebuilt whenever the config key named in PanelItemsCfgKey
 * changes.
 */
package CaldeNor.ZXReader.ZXBookReaderView;

import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXCommon.ZXDockablePanelItemData;
import CaldeNor.ZXReader.ZXCommon.ZXDockablePanelView;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXShowDlgPrms;
import CaldeNor.ZXReader.ZXInterfaces.ZXIBookInfoView;
import CaldeNor.ZXReader.ZXInterfaces.ZXIConfigProvider;
import CaldeNor.ZXReader.ZXInterfaces.ZXILibraryView;
import CaldeNor.ZXReader.ZXInterfaces.ZXIView;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXReader2.ZXIBookReaderView;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ZXBookReaderContainerView extends ZXDockablePanelView	{
	
	public static ZXBookReaderContainerView Show(ZXBookReaderView aLogic,View aView,View[] aBottomViews,ZXIBookReaderView.ZXIBookReaderViewListener aListener,ZXIView.ZXIViewListener aViewListener)		{
		// prms is final so that the anonymous key listener can read prms.View, which is set before
		// the dialog is shown.
		final ZXShowDlgPrms prms = new ZXShowDlgPrms();
		prms.IsFullScreen = true;
		prms.Cancelable = false;
		prms.View = new ZXBookReaderContainerView(aLogic, aView, aBottomViews, aListener);
		prms.KeyListener = new DialogInterface.OnKeyListener()	{

			@Override
			public boolean onKey(DialogInterface dialog,int keyCode, KeyEvent event)	{
				// Returning false lets the dialog apply its own default handling to the key.
				return ((ZXBookReaderContainerView)prms.View).OnKeyEvent(event);
				}}
			;
		prms.DismissListener = new DialogInterface.OnDismissListener()	{

			@Override
			public void onDismiss(DialogInterface dialog)	{
				aViewListener.OnClosed();
				}}
			;
		ZXDialogHelper.ShowDialog(prms);
		return (ZXBookReaderContainerView)prms.View;
		}
	
	@Override
	public boolean OnKeyEvent(KeyEvent event)	{
		// Order matters: the panel gets the key first; if it declines and UseSystemKeyProcess is
		// true, false is returned so the dialog handles the key; only otherwise does the reader's
		// key processor see it.
		return super.OnKeyEvent(event) ? true : (iLogic.UseSystemKeyProcess(event) ? false : ZXApp.BookReaderKeyProcessor().Process(event));
		}
	
	private ZXBookReaderView	iLogic;
	
	/**
	 * Depth-first search that returns the first focused leaf view, or null when none is found or
	 * aParent has no children; a ViewGroup that is itself focused is never returned, only its
	 * descendants.
	 */
	private View _Focused(ViewGroup aParent)		{
		View Res = null;
		View ch;
		for (int i = 0, cnt = aParent.getChildCount(); i < cnt; ++i)	{
			ch = aParent.getChildAt(i);
			if (ch instanceof ViewGroup)	{
				ch = _Focused((ViewGroup)ch);
				if (ch != null)		{
					Res = ch;
					break;
					}
				}
			else if (ch.isFocused())		{
				Res = ch;
				break;
				}
			}
		return Res;
		}
	
	public void Close()		{
		// Dismissing fires the dismiss listener set in Show, so the view listener's OnClosed runs
		// here as well.
		ParentDialog().dismiss();
		}
	
	@Override
	public void ConfigChanged(ArrayList<Short> aKeys)		{
	    super.ConfigChanged(aKeys);
	    // A null key list never triggers a refill; the key checked is the same one returned by
	    // PanelItemsCfgKey.
	    if (aKeys != null && aKeys.contains(ZXIConfigProvider.ZXCfgKey.ReaderViewPanelItems))
	    	_ReFillPanelItems();
	    }
	
	public void ShowBackInMenu(boolean aShow)	{
		// 15 is the ID of the panel item whose click only calls ProcessKeyBack(true).
		_ShowByID((byte) 15, aShow);
		}
	
	private ZXBookReaderContainerView(ZXBookReaderView aLogic,View aMainView,View[] aBottomViews,final ZXIBookReaderView.ZXIBookReaderViewListener aListener)		{
		super();
		iLogic = aLogic;
		// The true argument and the callbacks go to the inherited panel setup; the callbacks route
		// side-menu and key events to the app's shared processors.
		Init(aMainView, aBottomViews, true, new ZXIDockablePanelCallbacks()	{

			@Override
			public void SideMenuClosed()	{
				ZXApp.BookReaderTouchProcessor().SideMenuClosed();
				}

			@Override
			public void SideMenuSliding()	{
				ZXApp.BookReaderTouchProcessor().SideMenuSliding();
				}

			@Override
			public boolean OnTouchEvent(MotionEvent event) {
				return false;
				}

			@Override
			public boolean OnKeyEvent(KeyEvent event) {
				return ZXApp.BookReaderKeyProcessor().Process(event);
				}

			@Override
			public boolean HidePaneAfterAction() {
				return ZXApp.HidePaneAfterAction(true);
				}

			@Override
			public ZXDockablePanelItemData[] GetPanelItems() {
				// Each item carries a byte ID, a string resource, a short value and a click
				// handler; IDs 1 and 14 use the same label and the same handler.
				return new ZXDockablePanelItemData[]	{
					new ZXDockablePanelItemData((byte) 1, R.string.close, (short) 2,
						new View.OnClickListener()	{
							@Override
							public void onClick(View v)		{
								// When ProcessKeyBack(true) reports that it did not handle the
								// back action, the app asks whether to exit.
								if (!ZXApp.Reader().ProcessKeyBack(true))
									ZXApp.AskExit();
								}
							}
						),
					new ZXDockablePanelItemData((byte) 15,R.string.close_note,(short) 34,
						new View.OnClickListener()	{
							@Override
							public void onClick(View v) {ZXApp.Reader().ProcessKeyBack(true);}
						}
						),
					new ZXDockablePanelItemData((byte) 2,R.string.library,(short) 29,
						new View.OnClickListener()	{
							@Override
							public void onClick(View v) {ZXApp.BookReadingCommandsExecutor().ExecuteReadingCommand((byte) 22);}
						}								
						),
					new ZXDockablePanelItemData((byte) 3,R.string.opds,(short) 8,
							new View.OnClickListener()	{
								@Override
								public void onClick(View v) {aListener.ShowOPDS();}
							}								
							),
					new ZXDockablePanelItemData((byte) 4,R.string.find,(short) 12,
						new View.OnClickListener()	{
							@Override
							public void onClick(View v) {ZXApp.BookReadingCommandsExecutor().ExecuteReadingCommand((byte) 18);}
						}								
						),
					new ZXDockablePanelItemData((byte) 5,R.string.contents,(short) 35,
						new View.OnClickListener()	{
							@Override
							public void onClick(View v) {ZXApp.BookReadingCommandsExecutor().ExecuteReadingCommand((byte) 23);}
						}								
						),
					new ZXDockablePanelItemData((byte) 6,R.string.goto_menu,(short) 38,
						new View.OnClickListener()	{
							@Override
							public void onClick(View v) {ZXApp.BookReadingCommandsExecutor().ExecuteReadingCommand((byte) 24);}
						}								
						),
					new ZXDockablePanelItemData((byte) 7,R.string.info,(short) 18,
						new View.OnClickListener()	{
							@Override
							public void onClick(View v) {
								int idBook = ZXApp.Reader().IDBook();
								// An ID of -1 means no book ID is available, so no info dialog is
								// opened.
								if (idBook != -1)	{
									ZXIBookInfoView.ZXIBookInfoViewListener l = new ZXIBookInfoView.ZXIBookInfoViewListener()	{
										@Override
										public void ShowBookInSequence(int aID, String aSequence)	{
											// Every navigation callback opens the library first
											// and then asks it to show the book in the requested
											// grouping.
											final ZXILibraryView v = ZXApp.ShowLibrary();
											v.ShowBookInSequence(aID, aSequence);
											}

										@Override
										public void ShowBookInGenre(int aID, String aGenre)	{
											final ZXILibraryView v = ZXApp.ShowLibrary();
											v.ShowBookInGenre(aID, aGenre);
											}

										@Override
										public void ShowBookInFolder(int aID)		{
											final ZXILibraryView v = ZXApp.ShowLibrary();
											v.ShowBookInFolder(aID);
											}

										// Whether or not the info dialog reports changes, nothing
										// is done when it finishes.
										@Override
										public void Finished(boolean aChanges)		{
											}

										@Override
										public void ShowBookInAuthor(int aID, String aAuthor)	{
											final ZXILibraryView v = ZXApp.ShowLibrary();
											v.ShowBookInAuthor(aID, aAuthor);
											}}
										;
									ZXApp.ShowBookInfo(idBook, l);
									}
								}}								
						),
					new ZXDockablePanelItemData((byte) 8,R.string.bookmarks,(short) 40,
						new View.OnClickListener()	{
							@Override
							public void onClick(View v) {ZXApp.ShowBookmarks();}
						}								
						),
					new ZXDockablePanelItemData((byte) 9,R.string.citation,(short) 91,
							new View.OnClickListener()	{
								@Override
								public void onClick(View v) {ZXApp.ShowCitations();}
							}								
							),
					new ZXDockablePanelItemData((byte) 10,R.string.charset,(short) 93,
						new View.OnClickListener()	{
							@Override
							public void onClick(View v) {ZXApp.Reader().ChangeCharset();}
						}								
						),
					new ZXDockablePanelItemData((byte) 11,R.string.fast_settings,(short) 39,
						new View.OnClickListener()	{
							@Override
							public void onClick(View v) {ZXApp.ShowFastSettings();}
						}								
						),
					new ZXDockablePanelItemData((byte) 12,R.string.settings,(short) 30,
						new View.OnClickListener()	{
							@Override
							public void onClick(View v) {ZXApp.ShowSettings();}
						}								
						),
					new ZXDockablePanelItemData((byte) 13,R.string.about,(short) 94,
							new View.OnClickListener()	{
								@Override
								public void onClick(View v) {ZXApp.ShowAbout();}
							}								
						),
					new ZXDockablePanelItemData((byte) 14,R.string.close,(short) 2,
						new View.OnClickListener()	{
							@Override
							public void onClick(View v)		{
								if (!ZXApp.Reader().ProcessKeyBack(true))
									ZXApp.AskExit();
								}
							}
						),

					};
				}

			@Override
			public boolean OnTouchInPanel() {
				// A touch in the panel stops automatic page turning when it is active; the result
				// reports whether it was active, for example true and now stopped, or false and
				// left unchanged.
				boolean Res = ZXApp.Reader().IsAutoTurning();
				if (Res)	{
					ZXApp.Reader().AutoTurning(false);
					}
				return Res;
				}

			@Override
			public Short PanelItemsCfgKey()		{
				return ZXIConfigProvider.ZXCfgKey.ReaderViewPanelItems;
				}}
			);
		}
	
	}
