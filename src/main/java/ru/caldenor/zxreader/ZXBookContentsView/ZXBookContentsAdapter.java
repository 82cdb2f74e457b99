/*
 * Turns a book's nested table of contents into a flat ListView list in which only children of
 * expanded items appear. Parser items are wrapped once into ZXContentListItemData trees kept in a
 * static cache. That cache is reused when a later adapter gets equal contents and the same length,
 * so open states survive reopening the view. The constructor opens the branch that contains the
 * reading position, then _UpdateFlatState rebuilds iFlat from the open flags and marks the current
 * chain. Toggles and expand/collapse run it again and notify the list.
 */
package ru.caldenor.zxreader.ZXBookContentsView;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import ru.caldenor.zxreader.CommonClasses.ZXListViewExt;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookFileParser;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

public class ZXBookContentsAdapter extends BaseAdapter
{
    private ArrayList<ZXContentListItemData> iFlat = new ArrayList<ZXContentListItemData>();
    private int iLength;
    private int iCurPos;
    private ZXBookContentItemListener iItemListener;
    /**
     * Shared by every adapter instance; iContentsLength records the length its percentages were
     * computed with.
     */
    private static ArrayList<ZXContentListItemData> iContents;
    private static int iContentsLength;
    
    
    public ZXBookContentsAdapter(final ZXBookContentsView aView, ArrayList<ZXIBookFileParser.ZXParserContentsItem> aContents, int aLength, int aCurPos)
    {
        this.iLength = aLength;
        this.iCurPos = aCurPos;
        
        this.iItemListener = new ZXBookContentItemListener()
            {
                @Override
                public void Toggle(ZXContentListItemData aData)
                {
                    aData.IsOpen = !aData.IsOpen;
                    _UpdateFlatState();
                    ZXBookContentsAdapter.this.notifyDataSetChanged();
                }

                
                @Override
                public void Activate(ZXContentListItemData aData)
                {
                  aView.Close();
                  ZXApp.Reader().ToContentsItem(aData.Data);
                }
            };
        
        // Rebuilt when the contents or the length differ, which resets all open flags.
        if ( iContents == null || !_Equ(aContents, iContents) || iContentsLength != aLength )
        {
            iContentsLength = aLength;
            iContents = new ArrayList<ZXContentListItemData>(aContents.size());
            this._Convert(aContents, iContents, (byte)0, null);
        }

        _SetOpenedForCurPos(iContents);
        _UpdateFlatState();
    } /*contructor*/
    
    
    /**
     * At each level this picks the last item whose offset is not past iCurPos. It relies on
     * ascending offsets, because the loop stops at the first later item. The chosen item is opened
     * if it has children, and the search goes down into them. For example, offsets 0, 100 and 300
     * with position 250 choose the item at 100.
     */
    private void _SetOpenedForCurPos(ArrayList<ZXContentListItemData> aItems)
    {
        ZXContentListItemData pieWinner = null;
        
        for (ZXContentListItemData d: aItems)
        {
            if (d.Data.VOffset > this.iCurPos) break;
            pieWinner = d;
        }
        
        if (pieWinner != null)
        {
            pieWinner.IsOpen = pieWinner.SubItems != null && pieWinner.SubItems.size() != 0;
            if (pieWinner.IsOpen) this._SetOpenedForCurPos(pieWinner.SubItems);
        }
    } /*_SetOpenedForCurPos*/
    
    
    private void _UpdateFlatState()
    {
        this._UpdateFlat();
        this._UpdateCurrent();
    } /*_UpdateFlatState*/
    
    
    private void _UpdateFlat()
    {
        iFlat.clear();
        _ToFlat(iContents);
    } /*_UpdateFlat*/
    
    
    /**
     * Depth-first, so children follow their parent and closed branches are skipped.
     */
    private void _ToFlat(ArrayList<ZXContentListItemData> aContents)
    {
        for (ZXContentListItemData d: aContents)
        {
            iFlat.add(d);

            if (d.IsOpen)
              _ToFlat(d.SubItems);
        }
    } /*_ToFlat*/


    /**
     * Scans from the end so that the last marked row, the innermost visible one on the current
     * chain, is the one selected.
     */
    public void ScrollToCurrent(ZXListViewExt iLV)
    {
        int cnt = iFlat.size();
        
        for (int i = cnt - 1; i >= 0; --i)
        {
            ZXContentListItemData d = iFlat.get(i);
            if (d.IsCurrent)
            {
                iLV.setSelection(i);
                break;
            }
        }
    } /*ScrollToCurrent*/
    
    
    /**
     * Finds the last visible row at or before iCurPos and marks it and each of its ancestors as
     * current. For example, a chapter at 100 with an open section at 200 and position 250 marks
     * both.
     */
    private void _UpdateCurrent()
    {
        for (ZXContentListItemData d: iFlat)
          d.IsCurrent = false;
        
        ZXContentListItemData pieWinner = null; 
        for (ZXContentListItemData d: iFlat)
        if (d.Data.VOffset <= iCurPos) pieWinner = d;
        else
          break;

        while (pieWinner != null)
        {
            pieWinner.IsCurrent = true;
            pieWinner = pieWinner.Parent;
        }
    } /*_UpdateCurrent*/
    
    
    /**
     * At the top level the old list holds wrapped items, while nested lists are the parser's own
     * SubItems, so both kinds are unwrapped. Equality needs equal names, offsets and child
     * structure, in order; null and empty child lists count as the same.
     */
    private boolean _Equ(ArrayList<ZXIBookFileParser.ZXParserContentsItem> aNew, ArrayList aOld)
    {
        int cntNew = aNew.size();
        int cntOld = aOld.size();
        
        if (cntNew != cntOld) return false;
        
        for (int i = 0; i < cntNew; ++i)
        {
           ZXIBookFileParser.ZXParserContentsItem dNew = aNew.get(i);
           Object dOldObj = aOld.get(i);
           ZXIBookFileParser.ZXParserContentsItem dOld;
           
           if (dOldObj instanceof ZXContentListItemData)
             dOld = ((ZXContentListItemData)dOldObj).Data;
           else
             dOld = (ZXIBookFileParser.ZXParserContentsItem) dOldObj;
           
           if ( !dNew.Name.equals(dOld.Name) || dNew.VOffset != dOld.VOffset ) return false;
           
           boolean newSubItemsExist = dNew.SubItems != null && dNew.SubItems.size() != 0;
           boolean oldSubItemsExist = dOld.SubItems != null && dOld.SubItems.size() != 0;
           
           if ( newSubItemsExist != oldSubItemsExist ) return false;
           if (newSubItemsExist)
           if ( !_Equ(dNew.SubItems, dOld.SubItems) ) return false;
        }
        
        return true;
    } /*_Equ*/
    
    
    private void _Convert(ArrayList<ZXIBookFileParser.ZXParserContentsItem> aSrc, ArrayList<ZXContentListItemData> aDest, byte aLevel, ZXContentListItemData aParent)
    {
        for (ZXIBookFileParser.ZXParserContentsItem d: aSrc)
        {
            ZXContentListItemData d1 = new ZXContentListItemData();
            d1.Data = d;

            d1.IsOpen = false;
            
            // Percent of the book length; for example, offset 500 in length 2000 gives 25.
            d1.Percent = d.VOffset * (100f / this.iLength);
            d1.Page = ZXApp.CalcPages2000(d.VOffset);
            
            d1.Level  = aLevel;
            d1.Parent = aParent;
            aDest.add(d1);
            
            // A lone top-level item that has children is expanded by default.
            if (  aLevel == 0              &&
                 
                  aSrc.size() == 1         &&
                  aSrc.get(0).SubItems != null &&
                  aSrc.get(0).SubItems.size() != 0 )
            {
               d1.IsOpen = true;
            }
            
            // A non-null but empty child list still gets an empty wrapped list.
            if (d.SubItems != null)
            {
                d1.SubItems = new ArrayList<ZXContentListItemData>();
                this._Convert(d.SubItems, d1.SubItems,  (byte)(aLevel + 1), d1);
            }
        }
    } /*_Convert*/
    
    
    @Override
    public int getCount()
    {
      return this.iFlat.size();
    } /*getCount*/
    

    @Override
    public Object getItem(int i)
    {
        // Returns the position, not the item data.
        return i;
    } /*getItem*/
    

    @Override
    public long getItemId(int i)
    {
        return i;
    } /*getItemId*/
    

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        ZXContentListItemData d = iFlat.get(i);

        // A recycled view is reused only if it is a contents row; it keeps the listener it was
        // built with.
        ZXBookContentsItemView ret = view == null || !(view instanceof ZXBookContentsItemView) ?
                                         new ZXBookContentsItemView(iItemListener) :
                                         (ZXBookContentsItemView) view;
        
        ret.Data(d);
        ZXApp.InterfaceSettingsApplier().Apply(ret);
        
        return ret;
    } /*getView*/


    public void ExpandAll()
    {
        this._Opened(iContents, true);
        this.notifyDataSetChanged();
    }


    public void CollapseAll()
    {
        this._Opened(iContents, false);
        this.notifyDataSetChanged();
    }

    
    /**
     * Applies only to items with children. Each recursive call rebuilds the flat state, and the
     * outermost call does so last, after all flags are set.
     */
    private void _Opened(ArrayList<ZXContentListItemData> aContents, boolean aIsOpen)
    {
        for (ZXContentListItemData d: aContents)
        {
            if (d.SubItems != null && d.SubItems.size() != 0)
            {
              d.IsOpen = aIsOpen;
              this._Opened(d.SubItems, aIsOpen);
            }
        }
        
        this._UpdateFlatState();
    } /*_Opened*/
} /*ZXBookContentsAdapter*/
