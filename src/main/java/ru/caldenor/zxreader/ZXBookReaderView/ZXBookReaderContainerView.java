/*
 * Builds the reader screen's dockable panel around the main reading view and bottom views, and
 * supplies the panel's callbacks and menu items. Side-menu sliding and closing, key events and the
 * hide-after-action choice are forwarded to application-wide processors reached through ZXApp.
 * Each menu item's click runs a reader command, opens another screen or calls the supplied
 * listener. Items are built fresh on every GetPanelItems call, and ConfigChanged asks the panel to
 * refill them when the configured item set changes.
 */
package ru.caldenor.zxreader.ZXBookReaderView;

import CaldeNor.ZXReader.R;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import ru.caldenor.zxreader.ZXCommon.ZXDockablePanelItemData;
import ru.caldenor.zxreader.ZXCommon.ZXDockablePanelView;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookInfoView;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXInterfaces.ZXILibraryView;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXReader2.ZXIBookReaderView;

public class ZXBookReaderContainerView extends ZXDockablePanelView
	{
	private ZXBookReaderView iLogic;
	/**
	 * Private, so instances come only from Create; super(false) runs first, then Init receives the
	 * views and the anonymous callback object.
	 */
	private ZXBookReaderContainerView(ZXBookReaderView aLogic, View aMainView, View[] aBottomViews, final ZXIBookReaderView.ZXIBookReaderViewListener aListener)
		{
		super(false);
		iLogic = aLogic;
		Init(aMainView, aBottomViews, true, new ZXIDockablePanelCallbacks() 
			{
			@Override
			public void SideMenuSliding() 
				{
				ZXApp.BookReaderTouchProcessor().SideMenuSliding();
				}
			@Override
			public void SideMenuClosed() 
				{				
				ZXApp.BookReaderTouchProcessor().SideMenuClosed();
				}
			@Override
			public boolean OnTouchInPanel() 
				{
				// A touch in the panel while auto-turning only stops auto-turning and returns
				// true; otherwise it returns false.
				if (ZXApp.Reader().IsAutoTurning())
					{
					ZXApp.Reader().AutoTurning(false);
					return true;
					}
				else
					return false;
				}
			@Override
			public boolean OnKeyEvent(KeyEvent event) 
				{
				return ZXApp.BookReaderKeyProcessor().Process(event);
				}			
			@Override
			public boolean HidePaneAfterAction() 
				{
				return ZXApp.HidePaneAfterAction(true);
				}			
			@Override
			public boolean OnTouchEvent(MotionEvent event) 
				{
				// Always returns false, so this callback never claims a motion event.
				return false;
				}
			@Override
			public ZXDockablePanelItemData[] GetPanelItems()
				{
				// Each entry pairs a byte ID, a string resource, a short and a click handler; the
				// IDs 1 to 15 are all distinct, so ID-based lookups such as ShowBackInMenu hit
				// exactly one entry.
				ZXDockablePanelItemData[] items = new ZXDockablePanelItemData[]
								{
									new ZXDockablePanelItemData((byte) 1, R.string.close, (short) 2,
											new View.OnClickListener() 
												{
												@Override
												public void onClick(View v) 
													{
													// Back handling is tried first, and the exit prompt
													// appears only when ProcessKeyBack returns false;
													// entry 14 repeats this behaviour under the same
													// label.
													if (!ZXApp.Reader().ProcessKeyBack(true)) 
														ZXApp.AskExit();
													}
												}),
									new ZXDockablePanelItemData((byte) 15, R.string.close_note, (short) 34,
											new View.OnClickListener() 
												{
												@Override
												public void onClick(View v) 
													{
													// Unlike entry 1, the result of ProcessKeyBack is
													// ignored, so this entry never leads to the exit
													// prompt.
													ZXApp.Reader().ProcessKeyBack(true);
													}
												}),
									new ZXDockablePanelItemData((byte) 2, R.string.library, (short) 29,
											new View.OnClickListener() 
												{
												@Override
												public void onClick(View v) 
													{
													ZXApp.BookReadingCommandsExecutor().ExecuteReadingCommand((byte) 22);
													}
												}),
									new ZXDockablePanelItemData((byte) 3, R.string.opds, (short) 8,
											new View.OnClickListener() 
												{
												@Override
												public void onClick(View v) 
													{
													// Uses the listener captured from the constructor
													// argument, so it must be non-null whenever this
													// item can be clicked.
													aListener.ShowOPDS();
													}
												}),
									new ZXDockablePanelItemData((byte) 4, R.string.find, (short) 12,
											new View.OnClickListener() 
												{
												@Override
												public void onClick(View v) 
													{
													ZXApp.BookReadingCommandsExecutor().ExecuteReadingCommand((byte) 18);
													}
												}),
									new ZXDockablePanelItemData((byte) 5, R.string.contents, (short) 35,
											new View.OnClickListener() 
												{
												@Override
												public void onClick(View v) 
													{
													ZXApp.BookReadingCommandsExecutor().ExecuteReadingCommand((byte) 23);
													}
												}),
									new ZXDockablePanelItemData((byte) 6, R.string.goto_menu, (short) 38,
											new View.OnClickListener() 
												{
												@Override
												public void onClick(View v) 
													{
													ZXApp.BookReadingCommandsExecutor().ExecuteReadingCommand((byte) 24);
													}
												}),
									new ZXDockablePanelItemData((byte) 7, R.string.info, (short) 18,
											new View.OnClickListener() 
												{
												@Override
												public void onClick(View v) 
													{
													final int idBook = ZXApp.Reader().IDBook();
													// An ID of -1 skips the info screen entirely.
													if (idBook!=-1)
														{
														// Each navigation callback opens the library first
														// and then places it on the book by sequence, genre,
														// folder or author; Finished ignores whether changes
														// were made.
														ZXIBookInfoView.ZXIBookInfoViewListener l = new ZXIBookInfoView.ZXIBookInfoViewListener() 
															{
															@Override
															public void Finished(boolean aChanges) {}
															@Override
															public void ShowBookInSequence(int aID, String aSequence) 
																{
																ZXILibraryView lib = ZXApp.ShowLibrary();
																lib.ShowBookInSequence(aID, aSequence);
																}
															@Override
															public void ShowBookInGenre(int aID, String aGenre) 
																{
																ZXILibraryView lib = ZXApp.ShowLibrary();
																lib.ShowBookInGenre(aID, aGenre);
																}
															@Override
															public void ShowBookInFolder(int aID) 
																{
																ZXILibraryView lib = ZXApp.ShowLibrary();
																lib.ShowBookInFolder(aID);
																}
															@Override
															public void ShowBookInAuthor(int aID, String aAuthor) 
																{
																ZXILibraryView lib = ZXApp.ShowLibrary();
																lib.ShowBookInAuthor(aID, aAuthor);
																}
														    };
														ZXApp.ShowBookInfo(idBook, l);
														}
													}
												}),
									new ZXDockablePanelItemData((byte) 8, R.string.bookmarks, (short) 40,
											new View.OnClickListener() 
												{
												@Override
												public void onClick(View v) 
													{
													ZXApp.ShowBookmarks();
													}
												}),
									new ZXDockablePanelItemData((byte) 9, R.string.citation, (short) 91,
											new View.OnClickListener() 
												{
												@Override
												public void onClick(View v) 
													{
													ZXApp.ShowCitations();
													}
												}),
									new ZXDockablePanelItemData((byte) 10, R.string.charset, (short) 93,
											new View.OnClickListener() 
												{
												@Override
												public void onClick(View v) 
													{
													ZXApp.Reader().ChangeCharset();
													}
												}),
									new ZXDockablePanelItemData((byte) 11, R.string.fast_settings, (short) 39,
											new View.OnClickListener() 
												{
												@Override
												public void onClick(View v) 
													{
													ZXApp.ShowFastSettings();
													}
												}),
									new ZXDockablePanelItemData((byte) 12, R.string.settings, (short) 30,
											new View.OnClickListener() 
												{
												@Override
												public void onClick(View v) 
													{
													ZXApp.ShowSettings();
													}
												}),
									new ZXDockablePanelItemData((byte) 13, R.string.about, (short) 94,
											new View.OnClickListener() 
												{
												@Override
												public void onClick(View v) 
													{
													ZXApp.ShowAbout();
													}
												}),
									new ZXDockablePanelItemData((byte) 14, R.string.close, (short) 2,
											new View.OnClickListener() 
												{
												@Override
												public void onClick(View v) 
													{
													if (!ZXApp.Reader().ProcessKeyBack(true)) 
														ZXApp.AskExit();
													}
												})
								};
				
				return items;
				}
			@Override
			public Short PanelItemsCfgKey()
				{
				// ConfigChanged checks for this same key, so the two must stay in step for item
				// changes to trigger a refill.
				return ZXIConfigProvider.ZXCfgKey.ReaderViewPanelItems;
				}
			});
		}
	public static ZXBookReaderContainerView Create(ZXBookReaderView aLogic, View aView, View[] aBottomViews, ZXIBookReaderView.ZXIBookReaderViewListener aListener)
		{
		ZXBookReaderContainerView v = new ZXBookReaderContainerView(aLogic, aView, aBottomViews, aListener);
		return v;
		}
	/**
	 * Depth-first search: a ViewGroup child is searched recursively and its first hit is returned,
	 * while only non-group children are tested with isFocused, so a focused ViewGroup itself is
	 * never returned.
	 */
	@SuppressWarnings("unused")
	private View _Focused(ViewGroup aParent)
		{
		int cnt = aParent.getChildCount();
        for(int i=0; i<cnt; i++)
        	{
        	View ch = aParent.getChildAt(i);
        	if	(ch instanceof ViewGroup)
        		{
        		ch = _Focused((ViewGroup)ch);
        		if	(ch != null)
        			return ch;
        		}
        	else
        		if	(ch.isFocused())
        			return ch;
        	}
		return null;
		}
	@Override
	public void ConfigChanged(ArrayList<Short> aKeys)
		{
		// The base class handles the change first; items are refilled only when the list is
		// non-null and contains the panel-items key.
		super.ConfigChanged(aKeys);
		if	(aKeys!=null && aKeys.contains(ZXIConfigProvider.ZXCfgKey.ReaderViewPanelItems))
			_ReFillPanelItems();
		}
	public void ShowBackInMenu(boolean aShow)
		{
		// 15 is the ID of the close-note entry built in GetPanelItems.
		_ShowByID((byte) 15, aShow);
		}
	}
