/*
 * Describes one dockable panel item: an ID, a title resource, a click listener, and either an
 * image ID or a prebuilt view.
 */
package ru.caldenor.zxreader.ZXCommon;

import android.view.View;

public class ZXDockablePanelItemData
{
    public byte ID;
    public int TitleID;
    public short ImgID;
    public View View;
    public View.OnClickListener Listener;

    /**
     * Image variant: View stays null.
     */
    public ZXDockablePanelItemData(byte aID, int aTitleID, short aImgID, View.OnClickListener aListener)
    {
        ID = aID;
        TitleID = aTitleID;
        ImgID = aImgID;
        Listener = aListener;
    }

    /**
     * View variant: ImgID stays 0.
     */
    public ZXDockablePanelItemData(byte aID, int aTitleID, View aView, View.OnClickListener aListener)
    {
        ID = aID;
        TitleID = aTitleID;
        View = aView;
        Listener = aListener;
    }
}
