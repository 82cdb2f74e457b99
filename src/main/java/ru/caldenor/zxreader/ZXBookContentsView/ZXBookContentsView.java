/*
 * A dockable panel that shows a book's table of contents. Init stores the contents, total length
 * and position, and OnShow then builds a title bar and a list backed by ZXBookContentsAdapter,
 * scrolls to the current entry and supplies the panel buttons. It registers for reader fatal
 * errors when shown and unregisters when closed. Every closing path goes through the view listener
 * passed to OnShow, so OnShow must run before Close, OnBackPressed or OnFatalError.
 */
package ru.caldenor.zxreader.ZXBookContentsView;

import CaldeNor.ZXReader.R;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import ru.caldenor.zxreader.CommonClasses.ZXListViewExt;
import ru.caldenor.zxreader.ZXCommon.ZXDockablePanelItemData;
import ru.caldenor.zxreader.ZXCommon.ZXDockablePanelView;
import ru.caldenor.zxreader.ZXDialogsHelper.ZXDialogHelper;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookContentsView;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookFileParser;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXInterfaces.ZXIView2;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXReader2.ZXIBookReader;
import ru.caldenor.zxreader.ZXWindowTitleBar;

public class ZXBookContentsView extends ZXDockablePanelView implements ZXIBookContentsView, ZXIBookReader.ZXIBookReaderOnFatalErrorListener
{
    private ArrayList<ZXIBookFileParser.ZXParserContentsItem> iContents;
	private int iLength;
	private int iCurPos;
	private ZXIView2.ZXIViewListener2 iViewListener;
	private ZXBookContentsAdapter iAdapter;


    /**
     * Only stores the values; nothing is built until OnShow.
     */
    @Override
    public void Init(ArrayList<ZXIBookFileParser.ZXParserContentsItem> aContents, int aLength, int aCurPos)
    {
        this.iContents = aContents;
        this.iLength = aLength;
        this.iCurPos = aCurPos;
    } /*Init*/


    @Override
    public View OnShow(ZXIView2.ZXIViewListener2 aListener)
    {
        this.iViewListener = aListener;
        ZXApp.Reader().AddOnFatalErrorListener(this);

        // An empty list still opens, after a message; null is replaced by an empty list so the
        // adapter always gets a list.
        if (this.iContents == null || this.iContents.size() == 0)
          ZXDialogHelper.Message(ZXApp.Strings().Get(R.string.no_contents));
        if (this.iContents == null)
          this.iContents = new ArrayList<ZXIBookFileParser.ZXParserContentsItem>();

        //=========================
        // Main view
        LinearLayout ll = new LinearLayout(this.getContext());
        ll.setOrientation(LinearLayout.VERTICAL);

        //=========================
        // Title bar
        ZXWindowTitleBar tb = new ZXWindowTitleBar(this.getContext(),
					ZXApp.Strings().Get(R.string.contents),
					false, null, null, null, null, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                     LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        ll.addView(tb, lp);

        //=========================
        //List
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                           LinearLayout.LayoutParams.MATCH_PARENT);
        lp.weight = 1;

		ZXListViewExt lv = new ZXListViewExt(this.getContext());
        ll.addView(lv, lp);

        //=========================
        // Create adapter
		this.iAdapter = new ZXBookContentsAdapter(this, this.iContents, this.iLength, this.iCurPos);
		lv.setAdapter(this.iAdapter);
		// Runs after setAdapter, when the flat list already reflects the opened branch.
		this.iAdapter.ScrollToCurrent(lv);

		//=========================
		// Init
		this.Init(ll, false, new ZXIDockablePanelCallbacks()
  			{
	            @Override
	            public boolean OnTouchEvent(MotionEvent event) {return false;}


	            @Override
	            public boolean OnKeyEvent(KeyEvent event) {return false;}
	            

	            @Override
	            public boolean HidePaneAfterAction()
	            {
	                return ZXApp.HidePaneAfterAction(false);
	            } /*HidePaneAfterAction*/


	            @Override
	            public ZXDockablePanelItemData[] GetPanelItems()
	            {
	            	// Expand and collapse buttons appear only when some top-level item has
	            	// children.
	            	boolean needExpand = false;
	            	
	            	for (ZXIBookFileParser.ZXParserContentsItem d: iContents)
	            	if (d.SubItems != null && d.SubItems.size() != 0)
	            	{
						needExpand = true;
						break;
	            	}
	            	
					// The expand and collapse buttons reuse the row expander's closed (89) and
					// opened (88) arrow images.
					return needExpand ? new ZXDockablePanelItemData[]
							{
							/*0*/ new ZXDockablePanelItemData((byte) 1, R.string.close, (short) 2, new View.OnClickListener()
									{
										@Override
										public void onClick(View view)
										{
											iViewListener.Close();
										}
									}
							),

							/*1*/ new ZXDockablePanelItemData((byte) 2, R.string.expand_all, (short) 89, new View.OnClickListener()
							{
								@Override
								public void onClick(View view)
								{
									iAdapter.ExpandAll();
								}
							}
							),

							/*2*/ new ZXDockablePanelItemData((byte) 3, R.string.collapse_all, (short) 88, new View.OnClickListener()
							{
								@Override
								public void onClick(View view)
								{
									iAdapter.CollapseAll();
								}
							})
							
							} : new ZXDockablePanelItemData[]
							{
							
							/*0*/ new ZXDockablePanelItemData((byte) 1, R.string.close, (short) 2, new View.OnClickListener()
									{
										@Override
										public void onClick(View view)
										{
											iViewListener.Close();
										}
									}
							)};
	            } /*GetPanelItems*/


	            @Override
	            public boolean OnTouchInPanel()
	            {
	            	return false;
	            } /*OnTouchInPanel*/
				
	            
	            @Override
	            public Short PanelItemsCfgKey()
	            {
	                return ZXIConfigProvider.ZXCfgKey.BookContentsPanelItems;
	            }
			} );

        return this.ContainerView();
    } /*OnShow*/


    @Override
    public View ContainerView()
    {
        return this;
    } /*ContainerView*/


    @Override
    public void OnClose()
    {
        ZXApp.Reader().RemoveOnFatalErrorListener(this);
    } /*OnClose*/


    @Override
    public boolean OnKeyEvent(KeyEvent event)
    {
        boolean ret = super.OnKeyEvent(event);
        return ret;
    } /*OnKeyEvent*/


    @Override
    public void OnAppDeActivated() {}

    @Override
    public void OnAppActivated() {}


    @Override
    public void OnBackPressed()
    {
        this.iViewListener.Close();
    } /*OnBackPressed*/


    @Override
    public void OnFatalError()
    {
        this.iViewListener.Close();
    } /*OnFatalError*/


	/**
	 * Called by the adapter when a row is activated, before the reader jumps to that entry.
	 */
	public void Close()
	{
		this.iViewListener.Close();
	} /*Close*/
} /*ZXBookContentsView*/
