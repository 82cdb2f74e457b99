/*
 * Shows a book's details as a list inside a dockable panel, with panel actions on that book:
 * close, goto, delete, favourite and finished toggles, edits of cover, author, title, genres,
 * sequence, comment and source, and share. Init must run before OnShow, because OnShow builds the
 * adapter from the stored book ID. Adapter edits and deletions set iChanges. OnClose turns that
 * flag into a metadata refresh of the open book and a Finished callback. The panel items are
 * rebuilt when their config key changes.
 */
package ru.caldenor.zxreader.ZXBookInfoView;

import CaldeNor.ZXReader.R;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import ru.caldenor.zxreader.CommonClasses.ZXListIView;
import ru.caldenor.zxreader.ZXCommon.ZXDockablePanelItemData;
import ru.caldenor.zxreader.ZXCommon.ZXDockablePanelView;
import ru.caldenor.zxreader.ZXDialogsHelper.ZXDialogHelper;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookInfoView;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXInterfaces.ZXIView2;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXReader2.ZXILibraryDBProvider;
import ru.caldenor.zxreader.ZXStringAdapter;

public class ZXBookInfoView extends ZXDockablePanelView implements ZXIBookInfoView
	{
	private ZXBookInfoAdapter iAdapter;
	/**
	 * Receives Finished on close and the ShowBookIn... navigation requests; OnClose checks it for
	 * null.
	 */
	private ZXIBookInfoView.ZXIBookInfoViewListener iListener;
	/**
	 * Stored by OnShow and used to close this view from Back and after a successful delete.
	 */
	private ZXIView2.ZXIViewListener2 iViewListener;
	private int iID;
	/**
	 * Set when the adapter reports an edit or when a delete runs; read once in OnClose to decide
	 * on the refresh and passed to Finished.
	 */
	private boolean iChanges;
	private ListView iLV;

	/**
	 * Stores the book ID and the result listener only; nothing is loaded until OnShow, so this
	 * must be called first.
	 */
	@Override public void Init(int aBookID, ZXIBookInfoView.ZXIBookInfoViewListener aFinishedListener)
		{
		iID = aBookID;
		iListener = aFinishedListener;
		}
	/**
	 * Builds the ListView and dock panel and applies interface settings, then creates the adapter
	 * for iID and attaches it; returns this view itself as the container.
	 */
	@Override public View OnShow(final ZXIView2.ZXIViewListener2 aListener)
		{
		iViewListener = aListener;
		{
		iLV = new ListView(ZXApp.Context);
		// Calls the superclass Init with the list as content; the callbacks pass touch and key
		// events through unhandled and supply the panel actions.
		Init(iLV, false, new ZXIDockablePanelCallbacks()
			{
			@Override public boolean OnTouchEvent(MotionEvent event){return(false);}
			@Override public boolean OnKeyEvent(KeyEvent event){return(false);}
			@Override public boolean HidePaneAfterAction(){return(ZXApp.HidePaneAfterAction(false));}
			// Each entry carries a byte, a string resource, a short and a click action, and two
			// entries both close the view. Book actions go to iAdapter, except delete, which this
			// class handles.
			@Override public ZXDockablePanelItemData[] GetPanelItems()
				{
				ZXDockablePanelItemData[] items = new ZXDockablePanelItemData[]
						{
						new ZXDockablePanelItemData((byte) 1, R.string.close, (short) 2, new View.OnClickListener(){@Override public void onClick(View v){aListener.Close();}} )
						,new ZXDockablePanelItemData((byte) 14, R.string.goto_menu, (short) 38, new View.OnClickListener(){@Override public void onClick(View v){iAdapter.Goto();}} )
						,new ZXDockablePanelItemData((byte) 2, R.string.delete, (short) 19, new View.OnClickListener(){@Override public void onClick(View v){_DelBook();}} )
						,new ZXDockablePanelItemData((byte) 4, R.string.favorites, (short) 14, new View.OnClickListener(){@Override public void onClick(View v){iAdapter.ToggleFavorite();}} )
						,new ZXDockablePanelItemData((byte) 5, R.string.reading_finished, (short) 16, new View.OnClickListener(){@Override public void onClick(View v){iAdapter.ToggleFinished();}} )
						,new ZXDockablePanelItemData((byte) 6, R.string.cover, (short) 21, new View.OnClickListener(){@Override public void onClick(View v){iAdapter.ChangeCover();}} )
						,new ZXDockablePanelItemData((byte) 7, R.string.author, (short) 3, new View.OnClickListener(){@Override public void onClick(View v){iAdapter.ChangeAuthor();}} )
						,new ZXDockablePanelItemData((byte) 8, R.string.title, (short) 15, new View.OnClickListener(){@Override public void onClick(View v){iAdapter.ChangeTitle();}} )
						,new ZXDockablePanelItemData((byte) 9, R.string.genre, (short) 4, new View.OnClickListener(){@Override public void onClick(View v){iAdapter.ChangeGenres();}} )
						,new ZXDockablePanelItemData((byte) 10, R.string.sequence, (short) 5, new View.OnClickListener(){@Override public void onClick(View v){iAdapter.ChangeSequence();}} )
						,new ZXDockablePanelItemData((byte) 11, R.string.comment, (short) 22, new View.OnClickListener(){@Override public void onClick(View v){iAdapter.ChangeComments();}} )
						,new ZXDockablePanelItemData((byte) 12, R.string.src, (short) 6, new View.OnClickListener(){@Override public void onClick(View v){iAdapter.ChangeSource();}} )
						,new ZXDockablePanelItemData((byte) 13, R.string.close, (short) 2, new View.OnClickListener(){@Override public void onClick(View v){aListener.Close();}} )
						,new ZXDockablePanelItemData((byte) 15, R.string.share, (short) 99, new View.OnClickListener(){@Override public void onClick(View v){iAdapter.Share();}} )
						};
				return(items);
				}
			@Override public boolean OnTouchInPanel() {return(false);}
			// The panel item set is stored under this config key, and ConfigChanged watches the
			// same key to rebuild the items.
			@Override public Short PanelItemsCfgKey(){return(ZXIConfigProvider.ZXCfgKey.BookInfoViewPanelItems);}
			});
		ZXApp.InterfaceSettingsApplier().Apply(this);
		}
		{
		// Changed only marks iChanges; each ShowBookIn... callback closes this view first and then
		// forwards its arguments to iListener.
		iAdapter = new ZXBookInfoAdapter(iID, new ZXIBookInfoAdapterListener()
			{
			@Override public void Changed(){iChanges = true;}
			@Override public void ShowBookInFolder(int aID){aListener.Close();iListener.ShowBookInFolder(aID);}
			@Override public void ShowBookInSequence(int aID, String aSequence){aListener.Close();iListener.ShowBookInSequence(aID, aSequence);}
			@Override public void ShowBookInGenre(int aID, String aGenre){aListener.Close();iListener.ShowBookInGenre(aID, aGenre);}
			@Override public void ShowBookInAuthor(int aID, String aAuthor){aListener.Close();iListener.ShowBookInAuthor(aID, aAuthor);}
			});
		iLV.setAdapter(iAdapter);
		}
		return(ContainerView());
		}
	@Override public View ContainerView() {return(this);}
	@Override public boolean OnKeyEvent(KeyEvent aEvent)
		{
		return(super.OnKeyEvent(aEvent));
		}
	/**
	 * Back closes the whole view through the listener given to OnShow instead of passing the event
	 * on to the superclass.
	 */
	@Override public void OnBackPressed()
		{
		iViewListener.Close();
		}
	@Override public void OnClose()
		{
		// The reader is told about metadata changes only when the edited book is the one it has
		// open; editing book 7 while book 9 is open just reports Finished(true).
		if(iChanges && ZXApp.Reader().IDBook() == iID)
			ZXApp.Reader().BookMetaChanged();
		if(iListener != null)
			iListener.Finished(iChanges);
		}
	/**
	 * Offers delete and delete with source, plus a third choice only if the book's ID is among the
	 * level-0 library content; if loading that content throws, the error is shown and no choices
	 * appear.
	 */
	private void _DelBook()
		{
		ZXILibraryDBProvider.ZXLibraryLevelContent lvlNow;
		try{lvlNow = ZXApp.LibraryDB().LibraryLevelContentE((byte) 0, new ArrayList<>());}
		catch(Exception e){ZXDialogHelper.Message(e);return;}
		boolean needDelFromLastOpened = false;
		if(lvlNow != null && lvlNow.BooksCnt() != 0)
			for(int id : lvlNow.BookIDs)
				if(id == iID){needDelFromLastOpened = true;break;}
		// Array length follows the flag, so the chooser lists exactly the options that apply and
		// index 2 exists only when the third string was added.
		String[] dels = new String[needDelFromLastOpened ? 3 : 2];
		dels[0] = ZXApp.Strings().Get(R.string.delete);
		dels[1] = ZXApp.Strings().Get(R.string.delete_with_source);
		if(needDelFromLastOpened)
			dels[2] = ZXApp.Strings().Get(R.string.delete_from_last_opened);
		ZXListIView listView = new ZXListIView(new ZXStringAdapter(ZXApp.Context, dels), new DialogInterface.OnClickListener(){
				public void onClick(final DialogInterface aDialog, final int aItem)
					{
					// Indices 0 and 1 both go through a yes/no prompt; index 1 sets the flag
					// passed to DelBookE and picks its own prompt text.
					if(aItem < 2)
						{
						final boolean z = (aItem == 1);
						String ask = ZXApp.Strings().Get(z ? R.string.ask_delete_book_with_source : R.string.ask_delete_book);
						ZXDialogHelper.AskYesNo(ZXApp.Context, ask, new View.OnClickListener(){public void onClick(View v){
							try
								{
								// iChanges is set before the delete call, so it stays true even if
								// DelBookE throws; the view is closed only after the delete
								// returns.
								iChanges = true;
								ZXApp.LibraryDB().DelBookE(iID, z, true);
								iViewListener.Close();
								} catch(Exception e){ZXDialogHelper.Message(e);}
							}}, null);
						}
					// This removal has no confirmation and leaves the view open; iChanges is set
					// only after the call succeeds.
					if(aItem == 2)
						try
							{
							ZXApp.LibraryDB().DelBookFromLastOpenedE(iID);
							iChanges = true;
							} catch(Exception e){ZXDialogHelper.Message(e);}
					}}, null, null, null);
		ZXApp.Show(listView, ZXApp.ShowView2_ByContent);
		}
	@Override public void OnAppActivated() {}
	@Override public void OnAppDeActivated() {}
	/**
	 * The superclass reacts first, then panel items are rebuilt only when their own key is among
	 * the changed keys; a null key list skips the rebuild.
	 */
	@Override public void ConfigChanged(ArrayList<Short> aKeys)
		{
		super.ConfigChanged(aKeys);
		if(aKeys != null && aKeys.contains(ZXIConfigProvider.ZXCfgKey.BookInfoViewPanelItems))_ReFillPanelItems();
		}
	}
