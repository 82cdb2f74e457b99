package ru.caldenor.zxreader.ZXLibrary2;

import CaldeNor.ZXReader.R;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;

import ru.caldenor.zxreader.CommonClasses.ZXListIView;
import ru.caldenor.zxreader.CommonClasses.ZXListOrTilesAdapter;
import ru.caldenor.zxreader.CommonClasses.ZXListViewExt;
import ru.caldenor.zxreader.ZXCommon.ZXInt;
import ru.caldenor.zxreader.ZXConsts;
import ru.caldenor.zxreader.ZXDialogsHelper.ZXDialogHelper;
import ru.caldenor.zxreader.ZXFileUtils;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookInfoView;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBooksInfoView;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXInterfaces.ZXIDirectoryChooser;
import ru.caldenor.zxreader.ZXInterfaces.ZXIOperationCompleteListener;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXReader2.ZXILibraryDBProvider;
import ru.caldenor.zxreader.ZXStringAdapter;

public class ZXLibraryAdapter extends ZXListOrTilesAdapter 
{
	public ZXLibraryAdapter(ZXListViewExt aLV,byte aGroupingType,ZXIAdapterListener aAdapterListener)
	{
		super(aLV,false);
		
		try
		{
		    iAdapterListener = aAdapterListener;
		    // 10 means "use the stored current grouping"
		    Grouping(aGroupingType==10 ? _CurrentGrouping() : aGroupingType);
		}
		catch (Exception e)
		{
            e.printStackTrace();
		}			
	}
	
	private ZXIAdapterListener iAdapterListener;
	//Current folder data
	private ZXLibraryLevelContentInner iContent;

	private static byte _CurrentGrouping()
	{
	    return ZXApp.Config().LibraryCurrentGrouping();
	}
	private static void _CurrentGrouping(byte aGrouping)
	{
	    ZXApp.Config().LibraryCurrentGrouping(aGrouping);
	}

	private static ArrayList<Object> _Path(byte aGrouping)
	{
        ArrayList<Object> ret = null;
	    
	    if (aGrouping!=10)
	    try
	    {
	        String value;
	        value = ZXApp.Config().LibraryGroupPath(aGrouping);
	        if (value.length()==0)
	            ret = null;
	        else
	        {
	            char t;
	            String s;
	            String[] vals = value.split("\0");
	            ArrayList<Object> data = new ArrayList<Object>(vals.length);
	            // A parse error keeps the items read so far
	            ret = data;
	            for (String v : vals)
	            {
	                t = v.charAt(0);
	                s = v.substring(1);
	                if (t=='0')
	                    data.add(s);
	                if (t=='1')
	                    data.add(_FindPrmsFromStr(s));
	            }
	        }
	    }
	    catch (Exception e)
	    {}  

	    if (ret==null)
	        ret = new ArrayList<Object>();
	    return ret;
	}
	private static void _Path(byte aGrouping,ArrayList<Object> aPath)
	{
	    if (aGrouping!=10)
	    {
	        char t;
	        String s;
	        char zero = '\u0000';
	        StringBuilder sb = new StringBuilder();
	        for (Object p : aPath) 
	        {
	            t = '0';s = null;
	            if (p instanceof String)
	            {
	                t = '0';
	                s = (String)p;
	            }
	            if (p instanceof ZXILibraryDBProvider.ZXLibraryFindPrms)
	            {
	                t = '1';
	                s = _FindPrmsToStr((ZXILibraryDBProvider.ZXLibraryFindPrms)p);
	            }
	            if (sb.length()!=0)
	                sb.append(zero);
	            sb.append(t);
	            sb.append(s.replace(zero, '_'));
	        }
	        ZXApp.Config().LibraryGroupPath(aGrouping, sb.toString());
	    }
    }
	
	private static String _FindPrmsToStr(ZXILibraryDBProvider.ZXLibraryFindPrms aPrms)
	{
	    StringBuilder sb = new StringBuilder();
	    sb.append('0');
	    sb.append(_StringToCfgString0(aPrms.Author));
	    sb.append(_StringToCfgString0(aPrms.Comment));
	    sb.append(_StringToCfgString0(aPrms.Everywhere));
	    sb.append(_StringToCfgString0(aPrms.Genre));
	    sb.append(_StringToCfgString0(aPrms.Sequence));
	    sb.append(_StringToCfgString0(aPrms.Title));
	    sb.append(aPrms.IsEverywhere ? '1' : '0');
	    return sb.toString();
    }
	private static ZXILibraryDBProvider.ZXLibraryFindPrms _FindPrmsFromStr(String aPrms)
	{
	    ZXILibraryDBProvider.ZXLibraryFindPrms ret = new ZXILibraryDBProvider.ZXLibraryFindPrms();
	    if (aPrms.length()!=0 && aPrms.charAt(0)=='0')
	    {
	        ZXInt start = new ZXInt(1);
	        ret.Author = _StringFromCfgString0(aPrms, start);
	        ret.Comment = _StringFromCfgString0(aPrms, start);
	        ret.Everywhere = _StringFromCfgString0(aPrms, start);
	        ret.Genre = _StringFromCfgString0(aPrms, start);
	        ret.Sequence = _StringFromCfgString0(aPrms, start);
	        ret.Title = _StringFromCfgString0(aPrms, start);
	        ret.IsEverywhere = aPrms.charAt(start.Val)=='1';
	    }
	    return ret;
    }

	private static String _StringToCfgString0(String aStr)
	{
	    short l = (short)aStr.length();
	    String ret = "";
	    ret = ret+(char)(l+1);
	    ret = ret+aStr;
	    return ret;
	}
	private static String _StringFromCfgString0(String aStr,ZXInt aInOutStart)
	{
	    short l = (short)(aStr.charAt(aInOutStart.Val)-1);
	    String ret;
	    if (l==0)
	        ret = "";
	    else
	        ret = aStr.substring(aInOutStart.Val+1, aInOutStart.Val+1+l);
	    aInOutStart.Val += l+1;
	    return ret;
	}

	private static ArrayList<String> _PathToStrings(ArrayList<Object> aPath)
	{
	    ArrayList<String> ret = new ArrayList<String>(aPath.size());
	    for (Object obj : aPath) 
	    {
            ret.add((String)obj);
        }
	    return ret;
	}
    private static ArrayList<Object> _PathToObjects(ArrayList<String> aPath) 
    {
        ArrayList<Object> ret = new ArrayList<Object>(aPath.size());
        for (String str : aPath) 
        {
            ret.add(str);
        }
        return ret;
    }
	
	@Override
	protected View _TileItemView(int position,View itemView, int lastPosInRow) 
	{
	    int beginGrps = _FirstGrouping(),beginFolders = _FirstFolder(),beginBooks = _FirstBook();
	    boolean isFolder = true;
	    Object itemData = null;
	    if (position>=beginGrps && position<beginFolders)
	    {
	        isFolder = true; 
	        itemData = iContent.Groups[position-beginGrps];
	    }
	    if (position>=beginFolders && position<beginBooks)
	    {
	        isFolder = true; 
	        itemData = iContent.Folders[position-beginFolders];
	    }
	    if (position>=beginBooks)
	    {
	        try {
	            itemData = _ReadBookDataE(iContent.BookIDs[position-beginBooks]);
            } catch (Exception e) 
	        {
	            itemData = e;
            }
	        isFolder = itemData instanceof Exception;
	    }

	    if (isFolder)
	    {
	        if (itemView == null || !(itemView instanceof ZXLibraryItemViewFolder))
	            itemView = new ZXLibraryItemViewFolder(true);
	        ((ZXLibraryItemViewFolder)itemView).ScaleIconToCover(lastPosInRow>=beginBooks);
	        ((ZXLibraryItemViewFolder)itemView).Data(itemData);
	    }
	    else
	    {
	        if (itemView == null || !(itemView instanceof ZXLibraryItemViewBook))
	            itemView = new ZXLibraryItemViewBook(true);
	        ((ZXLibraryItemViewBook)itemView).Data((ZXILibraryDBProvider.ZXLibraryBookMetaData)itemData,ZXApp.Reader().IDBook()==((ZXILibraryDBProvider.ZXLibraryBookMetaData)itemData).ID);
	    }
	    return itemView;
	}

	@Override
	protected View _FullItemView(int position, View itemView) 
	{
	    View ret = null;
        int beginGrps = _FirstGrouping(),beginFolders = _FirstFolder(),beginBooks = _FirstBook();
        boolean isFolder = true;
        Object itemData = null;
        if (position>=beginGrps && position<beginFolders)
        {
            isFolder = true; 
            itemData = iContent.Groups[position-beginGrps];
        }
        if (position>=beginFolders && position<beginBooks)
        {
            isFolder = true; 
            itemData = iContent.Folders[position-beginFolders];
        }
        if (position>=beginBooks)
        {
            try {
                itemData = _ReadBookDataE(iContent.BookIDs[position-beginBooks]);
            } catch (Exception e) 
            {
                itemData = e;
                e.printStackTrace();
            }
            isFolder = itemData instanceof Exception;
        }

        if (isFolder)
        {
            ZXLibraryItemViewFolder vF;
            vF = itemView != null && itemView instanceof ZXLibraryItemViewFolder ? (ZXLibraryItemViewFolder)itemView : null;
            if (vF==null)
                vF = new ZXLibraryItemViewFolder(false);
            vF.Data(itemData);
            vF.ScaleIconToCover(false);
            ret = vF;
        }
        else
        {
            ZXLibraryItemViewBook vF;
            vF = itemView != null && itemView instanceof ZXLibraryItemViewBook ? (ZXLibraryItemViewBook)itemView : null;
            if (vF==null)
                vF = new ZXLibraryItemViewBook(false);

            ZXILibraryDBProvider.ZXLibraryBookMetaData meta = (ZXILibraryDBProvider.ZXLibraryBookMetaData)itemData;
            vF.Data(meta,ZXApp.Reader().IDBook()==meta.ID);
            ret = vF;
        }
        return ret;
	}
	
    @Override
    protected void _ApplyListItemSettings(View aView) 
    {
        ZXApp.InterfaceSettingsApplier().Apply(aView, false);
        aView.setBackgroundDrawable((Drawable)ZXApp.LibraryItemBackgroundDrawable());
    }

    @Override
    protected int _LeftMargin() 
    {
        return ZXApp.Config().LibraryItemLeftMarginDPI(true);
    }
    @Override
    protected int _BottomMargin() 
    {
        return ZXApp.Config().LibraryItemBottomMarginDPI(true);
    }
    @Override
    protected int _TopMargin() 
    {
        return ZXApp.Config().LibraryItemTopMarginDPI(true);
    }
    @Override
    protected int _RightMargin() 
    {
        return ZXApp.Config().LibraryItemRightMarginDPI(true);
    }
	
    @Override
    protected void _ItemClicked(View v) 
    {
        ZXLibraryItemViewFolder vF = null;
        ZXLibraryItemViewBook vB = null;
        if (v instanceof ZXLibraryItemViewFolder)
            vF = (ZXLibraryItemViewFolder)v;
        if (v instanceof ZXLibraryItemViewBook)
            vB = (ZXLibraryItemViewBook)v;
        if (vF!=null)
        {
            _ReadContentPrms prms = new _ReadContentPrms();
            Object data = vF.Data();
            if (data==null)//UP
            {
                prms.Up = true;
                _ReadContent(prms);
            }
            else if (data instanceof Byte)//Grouping
            {
                Grouping((Byte)data);
            }
            else if (data instanceof ZXILibraryDBProvider.ZXLibraryFolderData)
            {
                prms.AppendToPath = ((ZXILibraryDBProvider.ZXLibraryFolderData)data).Name;
                _ReadContent(prms);
            }
        }
        if (vB!=null)
        {
            ZXILibraryDBProvider.ZXLibraryBookMetaData data = vB.Data();
            iAdapterListener.OpenBook(data.ID);
        }
    }
	
    @Override
    protected void _ItemLongClicked(View v) 
    {
        if (_CurrentGrouping()==6 && !IsCheckable() && v instanceof ZXLibraryItemViewFolder && ((ZXLibraryItemViewFolder)v).Data()!=null)
        {
            final ZXLibraryItemViewFolder vF = (ZXLibraryItemViewFolder)v;
            ZXApp.Show(new ZXListIView(new ZXStringAdapter(ZXApp.Context,new String[]{ZXApp.Strings().Get(R.string.edit),ZXApp.Strings().Get(R.string.change_full_folder)}), new DialogInterface.OnClickListener() 
            {
                public void onClick(
                    DialogInterface dialog,
                    int which) 
                {
                    if (which==0)
                        ZXLibraryAdapter.this._ShowInfo(vF);
                    else if (which==1)
                        ZXLibraryAdapter.this._ChangeFullFolder(vF);
                }
            },null,null,null),ZXApp.ShowView2_ByContent);
        }
        else
            _ShowInfo(v);
    }
    
    private void _ChangeFullFolder(ZXLibraryItemViewFolder aFolder)
    {
        try
        {
            final ZXILibraryDBProvider.ZXLibraryFolderData fData = (ZXILibraryDBProvider.ZXLibraryFolderData)aFolder.Data();
            
            ArrayList<Object> path = _Path(_CurrentGrouping());
            String[] temp = new String[path.size()+1];
            int i;
            String temp0 = "/";
            for (i = 0;i<path.size();i++)
            {
                temp[i] = (String)path.get(i);
                temp0 = ZXFileUtils.AppendPath(temp0, temp[i]);
            }
            temp[i] = fData.Name;
            final String srcF = ZXFileUtils.AppendPath(temp0, temp[i]);
            
            final String[] srcParts = temp;

            ZXApp.ChooseDirectory(true,temp0,new ZXIDirectoryChooser.ZXDirectoryChooserListener() 
            {
                public boolean Choosed(String aV) 
                {
                    if (aV!=null && !srcF.equalsIgnoreCase(aV))
                    {
                        final String destF = aV;
                        ZXDialogHelper.AskYesNo(ZXApp.Context,String.format(ZXApp.Strings().Get(R.string.askchangefullfolderpath), srcF,destF), new View.OnClickListener() 
                        {
                            public void onClick(View v) 
                            {
                                try 
                                {
                                    ZXILibraryDBProvider libDB = ZXApp.LibraryDB();
                                    int idCurrent = ZXApp.Reader().IDBook();
                                    if (idCurrent>0)
                                    {
                                        ZXILibraryDBProvider.ZXLibraryBookMetaData data = libDB.LibraryBookMetaDataE(idCurrent, false);
                                        if (data!=null && data.Source.toLowerCase().startsWith(srcF.toLowerCase()))
                                            ZXApp.Reader().CloseBook();
                                    }
                                    libDB.ChangeFullFolderPath(srcParts,destF,new ZXIOperationCompleteListener()
                                    {
                                        public void Complete()
                                        {
                                            ZXLibraryAdapter.this.ReRead();
                                        }
                                    });
                                }
                                catch (Exception e) 
                                {
                                    ZXDialogHelper.Message(e);
                                }
                            }
                        },null);
                    }
                    return true;
                }
            });
        }
        catch (Exception e)
        {
            ZXDialogHelper.Message(e);
        }
    }

    private void _ShowInfo(View v)
    {
        //showBookInfo
        try
        {
            final HashSet<Integer> ids = new HashSet<Integer>();
            boolean checkable = IsCheckable();
            ZXLibraryItemViewFolder vF = null;
            ZXLibraryItemViewBook vB = null;
            int[] chIndexes = CheckedIndexes(); 
            
            if (v instanceof ZXLibraryItemViewFolder && (!checkable || chIndexes.length==0))
                vF = (ZXLibraryItemViewFolder)v;
            if (v instanceof ZXLibraryItemViewBook && (!checkable || chIndexes.length==0))
                vB = (ZXLibraryItemViewBook)v;
            
            if (vB!=null)
            {
                ids.add(vB.Data().ID);
            }
            else
            {
                Object d;
                boolean isF;
                final ArrayList<ZXILibraryDBProvider.ZXLibraryFolderData> folders = new ArrayList<ZXILibraryDBProvider.ZXLibraryFolderData>();
                if (vF!=null)
                {
                    d = vF.Data();
                    isF = d instanceof ZXILibraryDBProvider.ZXLibraryFolderData;
                    if (isF)
                        folders.add((ZXILibraryDBProvider.ZXLibraryFolderData)d);                   
                }
                else
                {
                    int beginFolders = _FirstFolder(), beginBooks = _FirstBook();
                    for (int i : chIndexes) 
                    {
                        if (i>=beginFolders && i<beginBooks)
                            folders.add(iContent.Folders[i-beginFolders]);
                        else if (i>=beginBooks)
                            ids.add(iContent.BookIDs[i-beginBooks]);
                    }
                }
                
                byte grp = _CurrentGrouping();
                if (grp!=9)
                {
                    final ArrayList<Object> pathObj = _Path(grp);
                    final ArrayList<String> path = new ArrayList<String>(pathObj.size());
                    for (String s : (ArrayList<String>)(ArrayList)pathObj) 
                    {
                        path.add(s);
                    }
                    int cnt = path.size();
                    int[] temp;
                    for (ZXILibraryDBProvider.ZXLibraryFolderData fData : folders) 
                    {
                        if (fData!=null)
                        {
                            path.add(fData.Name);
                            
                            temp = ZXApp.LibraryDB().DeepLevelContentE(grp,path);
                            int l = temp.length;
                            for (int i = 0;i < l;i++)
                                ids.add(temp[i]);
                
                            path.remove(cnt);
                        }
                    }
                }
            }
            
            //Show dialog
            if (ids.size()==1)
            {
                final int id = ids.iterator().next();
                final ZXLibraryAdapter adapter = this;
                ZXApp.ShowBookInfo(id, new ZXIBookInfoView.ZXIBookInfoViewListener() 
                {
                    public void Finished(boolean aChanges) 
                    {
                        if (aChanges)
                        {
                            ZXLibraryAdapter.this.ToBook(id);
                        }
                    }

                    public void ShowBookInFolder(int aID) 
                    {
                        adapter.ShowBookInFolder(aID);
                    }

                    public void ShowBookInSequence(int aID, String aSequence) 
                    {
                        adapter.ShowBookInSequence(aID, aSequence);
                    }

                    public void ShowBookInGenre(int aID, String aGenre) 
                    {
                        adapter.ShowBookInGenre(aID, aGenre);
                    }

                    public void ShowBookInAuthor(int aID, String aAuthor) 
                    {
                        adapter.ShowBookInAuthor(aID, aAuthor);
                    }
                    
                });
            }
            if (ids.size()>1)
            {
                
                ZXApp.ShowBooksInfo(ids,new ZXIBooksInfoView.ZXIBooksInfoViewListener() 
                {
                    public void Finished(boolean aChanges) 
                    {
                        if (aChanges)
                            ZXLibraryAdapter.this.ReRead();
                    }
                });
            }
        }
        catch (Exception e)          
        {
            ZXDialogHelper.Message(e);
        }
    }
    
    public void ShowBookInFolder(int aID)
    {
        _ReadContentPrms prms = new _ReadContentPrms();
        prms.Grouping = (byte) 6;
        prms.SelectBookID = aID;
        _ReadContent(prms);
    }
    public void ShowBookInSequence(int aID,String aSequence)
    {
        _ReadContentPrms prms = new _ReadContentPrms();
        prms.Grouping = (byte) 5;
        prms.NewPath = aSequence;
        prms.SelectBookID = aID;
        _ReadContent(prms);
    }
    public void ShowBookInGenre(int aID,String aGenre)
    {
        _ReadContentPrms prms = new _ReadContentPrms();
        prms.Grouping = (byte) 3;
        prms.NewPath = aGenre;
        prms.SelectBookID = aID;
        _ReadContent(prms);
    }
    public void ShowBookInAuthor(int aID,String aAuthor)
    {
        _ReadContentPrms prms = new _ReadContentPrms();
        prms.Grouping = (byte) 4;
        prms.NewPath = aAuthor;
        prms.SelectBookID = aID;
        _ReadContent(prms);
    }

    @Override
    protected boolean _CanLongTap() 
    {
        return iAdapterListener.CanLongTap();
    }
    @Override
    protected int _MinTileWidth() 
    {
        return (int)(ZXApp.Config().LibraryCoverWidth()+ZXConsts.BookStatusIconSize.Width*1.5);
    }
    @Override
    protected byte _ViewType() 
    {
        return ZXApp.Config().LibraryListViewType();
    }

    @Override
    protected int _GetCount() 
    {
        int itemsCnt = 0;
        if (iContent!=null)
        {
            if (_IsNeedUp())
                itemsCnt++;
            if (iContent != null)
            {
                itemsCnt += iContent.GroupsCnt();
                itemsCnt += iContent.FoldersCnt();
                itemsCnt += iContent.BooksCnt();
            }
        }
        return itemsCnt;
    }

    private boolean _IsNeedUp()
    {
        return _CurrentGrouping()!=10;
    }
    private int _FirstGrouping()
    {
        return _IsNeedUp() ? 1 : 0;
    }
    private int _FirstFolder()
    {
        return _FirstGrouping()+iContent.GroupsCnt();
    }
    private int _FirstBook()
    {
        return _FirstFolder()+iContent.FoldersCnt();
    }
    private class ZXLibraryLevelContentInner extends ZXILibraryDBProvider.ZXLibraryLevelContent
    {
        public byte[] Groups;
        public int GroupsCnt()
        {
            return Groups==null ? 0 : Groups.length;
        }
    }


    private ZXILibraryDBProvider.ZXLibraryBookMetaData _ReadBookDataE(int aID) throws Exception 
    {
        ZXILibraryDBProvider.ZXLibraryBookMetaData ret = null;
        boolean cover = 
            (ZXApp.Config().LibraryItemContent() & 0x100)!=0 && 
            _ViewType()==0;
        ret = ZXApp.LibraryDB().LibraryBookMetaDataE(aID, cover);
        return ret;
    }


    public void Grouping(byte aGroupingType)
    {
        _ReadContentPrms prms = new _ReadContentPrms();
        prms.Grouping = aGroupingType;
        _ReadContent(prms);
    }
    
    private void _ReadContent(final _ReadContentPrms aPrms)
    {
        try 
        {
            String strSelect = null;
            boolean scrollToTop = false;
            byte currentGroupingType = _CurrentGrouping(); 
            if (aPrms.ToRoot)
                currentGroupingType = 10;
            ArrayList<Object> startPathObj = _Path(currentGroupingType);
            ArrayList<Object> pathObj = new ArrayList<Object>(startPathObj); 
            if (aPrms.Grouping!=null && currentGroupingType!=aPrms.Grouping)
            {
                pathObj = _Path(aPrms.Grouping);
                currentGroupingType = aPrms.Grouping;
                scrollToTop = true;
            }
            if (aPrms.NewPath!=null)
            {
                pathObj.clear();
                pathObj.add(aPrms.NewPath);
                scrollToTop = true;
            }
            else if (aPrms.AppendToPath!=null)
            {
                pathObj.add(aPrms.AppendToPath);
                scrollToTop = true;
            }
            else if (aPrms.Up)
            {
                Object toSel = null;
                boolean levelUp = false;
                while (true)
                {
                    int count = pathObj.size();
                    if (count==0)
                        break;
                    toSel = pathObj.get(count-1);
                    pathObj.remove(count-1);
                    if (currentGroupingType==9 && pathObj.size()==0)
                        continue;
                    else
                    {
                        strSelect = (String)toSel;
                        levelUp = true;
                        break;
                    }
                }
                // Path is exhausted: go to the groupings list or leave the top level
                if (!levelUp)
                {
                    if (currentGroupingType!=10)
                        currentGroupingType = 10;
                    else
                        iAdapterListener.UpOnTopLevel();
                }
            }
            else if (aPrms.SelectBookID != null)
                //Try to find book in path
                pathObj = _GeneratePathForBookE(aPrms.SelectBookID,currentGroupingType,pathObj);
            
            if (pathObj==null)
                pathObj = new ArrayList<Object>(startPathObj);

            ZXLibraryLevelContentInner content = new ZXLibraryLevelContentInner();
            if (currentGroupingType == 10)
            {//Groups
                content.Groups = new byte[]{0, 1, 2, 4, 3, 5, 6, 7, 8};
            }
            else if (currentGroupingType == 9)
            {//Find
                content.BookIDs = ZXApp.LibraryDB().FindE((ZXILibraryDBProvider.ZXLibraryFindPrms)pathObj.get(0)).BookIDs;
            }
            else
            {//Folders or books
                ZXILibraryDBProvider.ZXLibraryLevelContent contentDB;
                contentDB = ZXApp.LibraryDB().LibraryLevelContentE(currentGroupingType,_PathToStrings(pathObj));
                content.Folders = contentDB.Folders;
                content.BookIDs = contentDB.BookIDs;
            }

            //Read end
            iContent = content;
            _Path(currentGroupingType,pathObj);
            _CurrentGrouping(currentGroupingType);
            
            notifyDataSetChanged(true);

            byte grp = _CurrentGrouping(); 
            StringBuilder strPath = new StringBuilder();
            if (grp!=10)
            {
                strPath.append(ZXApp.Strings().Get(ZXILibraryDBProvider.ZXLibraryGroupingType.Names[grp]));
                strPath.append(":/");        
            }
            for (Object d : _Path(grp)) 
            {
                if (d instanceof String)
                {
                    String title = (String)d;
                    if (title.length()==0)
                        title="???";
                    strPath.append(title);
                    strPath.append("/");
                }
            }
            iAdapterListener.PathChanged(strPath.toString());

            int itemToSel = -1;
            if (strSelect!=null)
            {
                int cnt = iContent.FoldersCnt();
                for (int i = 0;i<cnt;i++)
                {
                    if (iContent.Folders[i].Name.equals(strSelect))
                    {
                        itemToSel = _FirstFolder()+i;
                        break;
                    }
                }
            }
            if (aPrms.SelectBookID!=null)
            {
                int id = aPrms.SelectBookID;
                int cnt = iContent.BooksCnt();
                for (int i = 0;i<cnt;i++)
                {
                    if (iContent.BookIDs[i]==id)
                    {
                        itemToSel = _FirstBook()+i;
                        break;
                    }
                }
            }
            if (scrollToTop && itemToSel < 0)
                itemToSel = 0;
            
            _ScrollTo(itemToSel);            
        } 
        catch (Exception ex) 
        {
            ZXDialogHelper.Message(ex);
        }
    }

    private ArrayList<Object> _GeneratePathForBookE(Integer aFindAndSelectBook,byte aGrouping,ArrayList<Object> aPath) throws Exception
    {
        ArrayList<Object> ret = null;
        if (aGrouping!=10 && aGrouping!=9)
        {
            ZXILibraryDBProvider.ZXLibraryBookMetaData data = _ReadBookDataE(aFindAndSelectBook);
            if (data!=null)
            {
                ret = _PathToObjects(ZXApp.LibraryDB().PathE(aGrouping, aFindAndSelectBook, _PathToStrings(aPath)));
            }
        }
        return ret;
    }
   

    public void ConfigChanged(ArrayList<Short> aProps) 
    {
        if (aProps!=null && aProps.contains(ZXIConfigProvider.ZXCfgKey.ShowFinished))
            ReRead();
        notifyDataSetChanged(true);
    }
    
    public void Up() 
    {
        _ReadContentPrms prms = new _ReadContentPrms();
        prms.Up = true;
        _ReadContent(prms);
    }
    public void ToBook(int aBook) 
    {
        _ReadContentPrms prms = new _ReadContentPrms();
        prms.SelectBookID = aBook;
        _ReadContent(prms);
    }
    public void DoFind(ZXILibraryDBProvider.ZXLibraryFindPrms aPrms) 
    {
        _ReadContentPrms prms = new _ReadContentPrms();
        prms.Grouping = (byte) 9;
        prms.NewPath = aPrms;
        _ReadContent(prms);
    }
    
    class _ReadContentPrms
    {
        public boolean Up;
        public boolean ToRoot;
        
        public Byte Grouping;
        public Object NewPath;
        public String AppendToPath;
        
        //Select
        public Integer SelectBookID;
    }

    @Override
    protected boolean _IsCheckable(int position) 
    {
        return _IsNeedUp() && position>0;
    }
    public void ReRead()
    {
        _ReadContentPrms prms = new _ReadContentPrms();
        _ReadContent(prms);
    }
    
    public void ShowFind()
    {
        ArrayList<Object> path = _Path((byte) 9);
        ZXILibraryDBProvider.ZXLibraryFindPrms prms = (ZXILibraryDBProvider.ZXLibraryFindPrms)(path.size() == 0 ? new ZXILibraryDBProvider.ZXLibraryFindPrms() : path.get(0));
        ZXLibraryFindView.Show(prms, new ZXLibraryFindListener() 
        {
            public void Finished(ZXILibraryDBProvider.ZXLibraryFindPrms aPrms) 
            {
                ZXLibraryAdapter.this.DoFind(aPrms);
            }
        });
    }
    
    @Override
    protected boolean _UseHorisontalScroll() 
    {
        return ZXApp.Config().ScrollableLibraryItems();
    }
    public void ToRoot() 
    {
        _ReadContentPrms prms = new _ReadContentPrms();
        prms.ToRoot = true;
        _ReadContent(prms);
    }
}
