package ru.caldenor.zxreader.ZXConfigProvider2;

import CaldeNor.ZXReader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import ru.caldenor.zxreader.ZXCommon.ZXBool;
import ru.caldenor.zxreader.ZXFileUtils;
import ru.caldenor.zxreader.ZXFoldersTree;
import ru.caldenor.zxreader.ZXFoldersTreeItem;
import ru.caldenor.zxreader.ZXFontManager;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXTTFFamilyData;
import ru.caldenor.zxreader.ZXUtils;
import ru.caldenor.zxreader.ZXZip.ZXZipEntry;
import ru.caldenor.zxreader.ZXZip.ZXZipOutputStream;

/**
 * The unchecked warnings come from casting the Object returned by Val() to generic lists.
 */
@SuppressWarnings("unchecked")
public class ZXConfigProvider2 implements ZXIConfigProvider
{
    /**
     * Light profiles keyed by profile name; each holds its own item table, and the export code
     * looks profiles up by that name.
     */
    private Hashtable<String, ZXLightProfile> iProfiles;
    /**
     * Styles keyed by style name; each has per-element item tables that ChangeAllStringsStartWith
     * also walks.
     */
    private Hashtable<String, ZXStyleData> iAllStyles;
    /**
     * Common settings keyed by ZXCfgKey short codes; getters and setters all go through this
     * table.
     */
    private Hashtable<Short, ZXCfgItemBase> iItems;



    @Override
    public ArrayList<String> OPDSDownloadingFolders()
    {
        // A copy is returned so callers cannot change the stored list without going through the
        // setter.
        return new ArrayList<String>((ArrayList<String>)iItems.get(ZXIConfigProvider.ZXCfgKey.OPDSDownloadingFolders).Val());
    } // OPDSDownloadingFolders

    @Override
    public void OPDSDownloadingFolders(ArrayList<String> aVal)
    {
        // The caller's list is copied before storing, and listeners hear of it only when Val
        // reports true.
        if(iItems.get(ZXIConfigProvider.ZXCfgKey.OPDSDownloadingFolders).Val(new ArrayList<String>(aVal)))_Changed(ZXIConfigProvider.ZXCfgKey.OPDSDownloadingFolders);
    } // OPDSDownloadingFolders

    @Override
    public void CloseFastSettingAfterChoosingProfile(boolean aVal)
    {
        if(iItems.get(ZXIConfigProvider.ZXCfgKey.CloseFastSettingAfterChoosingProfile).Val(Boolean.valueOf(aVal)))_Changed(ZXIConfigProvider.ZXCfgKey.CloseFastSettingAfterChoosingProfile);
    } // CloseFastSettingAfterChoosingProfile

    @Override
    public boolean CloseFastSettingAfterChoosingProfile()
    {
        return (Boolean)iItems.get(ZXIConfigProvider.ZXCfgKey.CloseFastSettingAfterChoosingProfile).Val();
    } // CloseFastSettingAfterChoosingProfile



    @Override
    public void BookScrollingAutoScrollSpeed(byte aVal)
    {
        if(iItems.get(ZXIConfigProvider.ZXCfgKey.BookScrollingAutoScrollSpeed).Val(Byte.valueOf(aVal)))_Changed(ZXIConfigProvider.ZXCfgKey.BookScrollingAutoScrollSpeed);
    } // BookScrollingAutoScrollSpeed

    @Override
    public byte BookScrollingAutoScrollSpeed()
    {
        return (Byte)iItems.get(ZXIConfigProvider.ZXCfgKey.BookScrollingAutoScrollSpeed).Val();
    } // BookScrollingAutoScrollSpeed


    @Override
    public void BookTurningAutoScrollSpeed(byte aVal)
    {
        if(iItems.get(ZXIConfigProvider.ZXCfgKey.BookTurningAutoScrollSpeed).Val(Byte.valueOf(aVal)))_Changed(ZXIConfigProvider.ZXCfgKey.BookTurningAutoScrollSpeed);
    } // BookTurningAutoScrollSpeed

    @Override
    public byte BookTurningAutoScrollSpeed()
    {
        return (Byte)iItems.get(ZXIConfigProvider.ZXCfgKey.BookTurningAutoScrollSpeed).Val();
    } // BookTurningAutoScrollSpeed


    @Override
    public void BookWaveAutoScrollSpeed(byte aVal)
    {
        if(iItems.get(ZXIConfigProvider.ZXCfgKey.BookWaveAutoScrollSpeed).Val(Byte.valueOf(aVal)))_Changed(ZXIConfigProvider.ZXCfgKey.BookWaveAutoScrollSpeed);
    } // BookWaveAutoScrollSpeed

    @Override
    public byte BookWaveAutoScrollSpeed()
    {
        return (Byte)iItems.get(ZXIConfigProvider.ZXCfgKey.BookWaveAutoScrollSpeed).Val();
    } // BookWaveAutoScrollSpeed






    @Override
    public ArrayList<ZXIConfigProvider.ZXOPDSData> OPDSList()
    {
        // Returns cloned entries, so OPDS, AddOPDS and DelOPDS edit a private copy and then store
        // it whole.
        return ZXCfgOPDSDataItem.Clone((ArrayList<ZXIConfigProvider.ZXOPDSData>)iItems.get(ZXIConfigProvider.ZXCfgKey.OPDSList).Val());
    } // OPDSList

    @Override
    public void OPDS(String aName, ZXIConfigProvider.ZXOPDSData aNewData)
    {
        ArrayList<ZXIConfigProvider.ZXOPDSData> vals=OPDSList();
        for(ZXIConfigProvider.ZXOPDSData d:vals)
        {
            // Only the first entry with this name is renamed; if no name matches, the unchanged
            // list is still handed to Val.
            if(d.Name.equals(aName))
            {
                d.Name=aNewData.Name;
                d.URL=aNewData.URL;
                break;
            }
        }
        if(iItems.get(ZXIConfigProvider.ZXCfgKey.OPDSList).Val(vals))_Changed(ZXIConfigProvider.ZXCfgKey.OPDSList);
    } // OPDS

    @Override
    public void AddOPDS(ZXIConfigProvider.ZXOPDSData aNewData)
    {
        ArrayList<ZXIConfigProvider.ZXOPDSData> vals=OPDSList();
        // A clone is stored so later edits to aNewData do not reach the config.
        vals.add(aNewData.Clone());
        if(iItems.get(ZXIConfigProvider.ZXCfgKey.OPDSList).Val(vals))_Changed(ZXIConfigProvider.ZXCfgKey.OPDSList);
    } // AddOPDS

    @Override
    public void DelOPDS(String aName)
    {
        ArrayList<ZXIConfigProvider.ZXOPDSData> vals=OPDSList();
        for(ZXIConfigProvider.ZXOPDSData d:vals)
        {
            if(d.Name.equals(aName))
            {
                // Removing inside the for-each is only safe because of the break right after it.
                vals.remove(d);
                break;
            }
        }
        if(iItems.get(ZXIConfigProvider.ZXCfgKey.OPDSList).Val(vals))_Changed(ZXIConfigProvider.ZXCfgKey.OPDSList);
    } // DelOPDS



    @Override
    public String CitationsExportFilename()
    {
        return (new String((String)iItems.get(ZXIConfigProvider.ZXCfgKey.CitationExportFilename).Val()));
    }

    @Override
    public void CitationsExportFilename(String aVal)
    {
        if(iItems.get(ZXIConfigProvider.ZXCfgKey.CitationExportFilename).Val(aVal))_Changed(ZXIConfigProvider.ZXCfgKey.CitationExportFilename);
    } // CitationsExportFilename





    @Override
    public void LibraryGroupPath(byte aGrouping, String aVal)
    {
        // The grouping number is an offset from LibraryGroupingPathsBegin; grouping 2 uses key
        // Begin+2.
        Short key=(short)(ZXIConfigProvider.ZXCfgKey.LibraryGroupingPathsBegin.shortValue()+aGrouping);
        if(iItems.get(key).Val(aVal))_Changed(key);
    } // LibraryGroupPath

    @Override
    public String LibraryGroupPath(byte aGrouping)
    {
        Short key=(short)(ZXIConfigProvider.ZXCfgKey.LibraryGroupingPathsBegin.shortValue()+aGrouping);
        return (new String((String)iItems.get(key).Val()));
    } // LibraryGroupPath



    @Override
    public short LibraryItemContent()
    {
        return (Short)iItems.get(ZXIConfigProvider.ZXCfgKey.LibraryItemContent).Val();
    } // LibraryItemContent
    @Override
    public void LibraryItemContent(short aVal)
    {
        if(iItems.get(ZXIConfigProvider.ZXCfgKey.LibraryItemContent).Val(Short.valueOf(aVal)))_Changed(ZXIConfigProvider.ZXCfgKey.LibraryItemContent);
    } // LibraryItemContent




    @Override
    public void ChangeAllStringsStartWith(final String oldRoot, final String newRoot)
    {
        // Rewrites path prefixes in common items, in every style element and in every profile. No
        // change notification is sent here; NotifyAllChanged sends one for all keys.
        _ChangeItems(oldRoot, newRoot, iItems); // common
        for(ZXStyleData sd:iAllStyles.values()) // styles
            for(ZXBookElementStyleData besd:sd.Items.values())
                _ChangeItems(oldRoot, newRoot, besd.Items);
        for(ZXLightProfile pd:iProfiles.values()) // profiles
            _ChangeItems(oldRoot, newRoot, pd.Items);
    } // ChangeAllStringsStartWith
    //********
    private void _ChangeItems(final String oldRoot, final String newRoot, final Hashtable<Short, ZXCfgItemBase> items)
    {
        for(Short key:items.keySet())
        {
            ZXCfgItemBase item=items.get(key);
            // Only the three string item kinds are rewritten; all other item types are left as
            // they are.
            if(item instanceof ZXCfgStringItem)
                _ChangeItem(oldRoot, newRoot, ((ZXCfgStringItem)item));
            if(item instanceof ZXCfgStringsItem)
                _ChangeItem(oldRoot, newRoot, ((ZXCfgStringsItem)item));
            if(item instanceof ZXCfgHOVStringItem)
                _ChangeItem(oldRoot, newRoot, (ZXCfgHOVStringItem)item);
        }
    } // _ChangeItems
    //********
    private void _ChangeItem(final String oldRoot, final String newRoot, final ZXCfgStringsItem item)
    {
        final String oldLO=oldRoot.toLowerCase();
        final int oldLength=oldRoot.length();
        boolean changes=false;

        ArrayList<String> strs=(ArrayList<String>)item.Val();
        for(int i=0; i<strs.size(); i++)
        {
            String val=strs.get(i);
            // The prefix match ignores case. With oldRoot "/sdcard/Books" and newRoot "/mnt/x",
            // the value "/SDCARD/books/a.fb2" becomes "/mnt/x/a.fb2".
            if(val.toLowerCase().startsWith(oldLO))
            {
                val=newRoot+val.substring(oldLength);
                // The stored list is changed in place; Val is called afterwards only if something
                // matched.
                strs.set(i, val);
                changes=true;
            }
        }
        if(changes)
            item.Val(strs);
    } // _ChangeItem
    //********
    private void _ChangeItem(final String oldRoot, final String newRoot, final ZXCfgStringItem item)
    {
        final String oldLO=oldRoot.toLowerCase();
        final int oldLength=oldRoot.length();

        String val=(String)item.Val();
        if(val.toLowerCase().startsWith(oldLO))
        {
            val=newRoot+val.substring(oldLength);
            item.Val(val);
        }
    } // _ChangeItem
    //********
    private void _ChangeItem(final String oldRoot, final String newRoot, final ZXCfgHOVStringItem item)
    {
        final String oldLO=oldRoot.toLowerCase();
        final int oldLength=oldRoot.length();

        String val=(String)item.Val();
        if(val.toLowerCase().startsWith(oldLO))
        {
            val=newRoot+val.substring(oldLength);
            // The item's HasOwnVal flag is passed back unchanged, so a value inherited before the
            // rename stays inherited.
            item.Val(val, item.HasOwnVal());
        }
    } // _ChangeItem





    @Override
    public void NotifyAllChanged()
    {
        // A null key means "everything changed".
        _Changed(null);
    } // NotifyAllChanged




    @Override
    public ZXCfgExportImportItemData[] CanExport()
    {
        // Ids used by export: 1 profile, 2 style, 3 common, 4 alternative icons, 5 all, 6 group, 7
        // a subset of common keys.
        ArrayList<String> profileNames=LightProfileNames();
        ZXCfgExportImportItemData[] profiles=new ZXCfgExportImportItemData[profileNames.size()];
        for(int i=0; i<profiles.length; i++)
            profiles[i]=new ZXCfgExportImportItemData(1, 0, profileNames.get(i), true, null, null);
        ArrayList<String> styleNames=StyleNames();
        ZXCfgExportImportItemData[] styles=new ZXCfgExportImportItemData[styleNames.size()];
        for(int i=0; i<styles.length; i++)
            styles[i]=new ZXCfgExportImportItemData(2, 0, styleNames.get(i), true, null, null);

        ZXCfgExportImportItemData[] ret=
        {new ZXCfgExportImportItemData(5, R.string.all, null, true, null, null),
         new ZXCfgExportImportItemData(3, R.string.common, null, true,
                 new ZXCfgExportImportItemData[]
                         {new ZXCfgExportImportItemData(7, R.string.opds, null, true, null, new Short[]{ZXCfgKey.OPDSList})},
                 null),
         new ZXCfgExportImportItemData(4, R.string.alternative_icons, null, true, null, null),
         new ZXCfgExportImportItemData(6, R.string.profiles, null, true, profiles, null),
         new ZXCfgExportImportItemData(6, R.string.styles, null, true, styles, null)
        };
        return(ret);
    } // CanExport



    @Override
    public void Export(final String aFilename, final ZXCfgExportImportItemData[] aExport)throws Throwable
    {
        // данные
        final ZXCfgExportImportItemData[] datas=ZXCfgExportImportItemData.Clone(aExport);
        // проверяем на выделение всего
        boolean startForceOn=false;
        for(ZXCfgExportImportItemData d:datas)
            if(d.On && d.ID==5)
            {
                startForceOn=true;
                break;
            }
        // Once "all" (id 5) is on, every item is forced on before the names are gathered.
        _SetOnItems(datas, startForceOn);
        // конфиг для экспорта
        ZXConfigProvider2 cfg=(ZXConfigProvider2)Clone();
        // чистим конфигурацию (если текущие профиль и стиль отсутствуют в списке - обнуляем)
        _PrepareCfgForExport(cfg, datas);
        // экстрафайлы (иконки, шрифты и пр.)
        Hashtable<String, Hashtable<String, String>> extraFiles=new Hashtable<String, Hashtable<String, String>>();
        // заголовок конфигурации
        List<ZXExportItemData> exportData=_PrepareExportDataE(datas, cfg, null, extraFiles);
        // If nothing is selected, no file is created.
        if(exportData.size()==0)return; // ничего не экспортируется

        ZXZipOutputStream stm=null;
        try{
            // заголовок
            stm=new ZXZipOutputStream(new File(aFilename));
            stm.putNextEntry(new ZXZipEntry("cfg"));
            for(ZXExportItemData d:exportData)
            {
                int l=d.LengthE();
                byte[] buf=new byte[l];
                int after=d.ToArrayE(buf, 0);
                // LengthE and ToArrayE must agree on the byte count, or the "cfg" entry would be
                // corrupt.
                if(after!=l)throw new Exception("impossible! after!=l ("+after+"!="+l+")");
                stm.write(buf);
            }
            stm.closeEntry();
            // экстрафайлы
            for(String folder:extraFiles.keySet())
            {
                Hashtable<String, String> files=extraFiles.get(folder);
                for(String origFile:files.keySet())
                {
                    // Extra files are stored under the names _AddExtraFile gave them, and the
                    // exported settings refer to those names.
                    stm.putNextEntry(new ZXZipEntry(folder+"/"+files.get(origFile)));
                    ZXFileUtils.FileToStreamE(origFile, stm);
                    stm.closeEntry();
                }
            } // for(String folder : keySet)
            stm.close();
        } // try
        catch(Throwable e)
        {
            try{
                if(stm!=null)
                {
                    stm.closeEntry();
                    stm.close();
                }
                // On any failure the partial archive is deleted and the original error is
                // rethrown. Errors from this cleanup are ignored.
                ZXFileUtils.DelFileOrDirE(aFilename);
            }catch(Exception ee){}
            throw e;
        }
    } // Export
    //********
    private void _PrepareCfgForExport(ZXConfigProvider2 cfg, final ZXCfgExportImportItemData[] aExport)
    {
        List<String> styles=_GetOnNamesByID(aExport, (short)2);
        List<String> profiles=_GetOnNamesByID(aExport, (short)1);
        List<String> common=_GetOnNamesByID(aExport, (short)3);

        String linkStyle;
        for(String profileName:profiles)
        {
            linkStyle=cfg.LightProfileStyleName(profileName);
            // A link to a style that is not in the export is dropped, so the imported profile does
            // not point at a missing style.
            if(linkStyle.length()!=0 && !styles.contains(linkStyle))
                cfg.iProfiles.get(profileName).Items.remove(ZXCfgKey.LightProfileStyleName);
        }
        // The current style and profile names are checked only when common settings are exported,
        // since only common carries them.
        if(common.size()!=0)
        {
            linkStyle=cfg.CurrentStyleName();
            if(linkStyle.length()!=0 && !styles.contains(linkStyle))
                cfg.iItems.remove(ZXCfgKey.CurrentStyleName);
            linkStyle=cfg.CurrentLightProfileName();
            if(linkStyle.length()!=0 && !profiles.contains(linkStyle))
                cfg.iItems.remove(ZXCfgKey.CurrentLightProfileName);
        }
    } // _PrepareCfgForExport
    //********
    private List<String> _GetOnNamesByID(final ZXCfgExportImportItemData[] aExport, short aID)
    {
        List<String> ret=new ArrayList<String>();
        for(ZXCfgExportImportItemData d:aExport)
        {
            // Searches the whole tree; a node and its children can both add names.
            if(d.On && d.ID==aID)
                ret.add(d.GetName());
            if(d.Children!=null && d.Children.length!=0)
                ret.addAll(_GetOnNamesByID(d.Children, aID));
        }
        return(ret);
    } // _GetOnNamesByID
    //********
    private List<ZXExportItemData> _PrepareExportDataE(final ZXCfgExportImportItemData[] aData,
                                                       final ZXConfigProvider2 aCfg,
                                                       ZXCfgExportImportItemData aParentPart,
                                                       final Hashtable<String, Hashtable<String, String>> aOutExtraFiles)throws Throwable
    {
        ZXBool hasOwnVal=new ZXBool(false);
        List<ZXExportItemData> ret=new ArrayList<ZXExportItemData>();
        for(ZXCfgExportImportItemData d:aData)
        {
            // The "all" node is only a switch; its effect was already applied through _SetOnItems.
            if(d.ID==5)continue;
            // The nearest profile, style or common ancestor is passed down so a child such as id 7
            // knows which part it belongs to.
            if(d.ID==1 || d.ID==2 || d.ID==3)aParentPart=d;
            List<ZXExportItemData> children;
            if(d.Children==null || d.Children.length==0)children=null;
            else children=_PrepareExportDataE(d.Children, aCfg, aParentPart, aOutExtraFiles);
            if(children!=null && children.size()==0)children=null;
            // A node is kept if it is on itself or has at least one exported child.
            if(!d.On && children==null)continue;

            ZXExportItemData ed=new ZXExportItemData();
            ed.ID=d.ID;
            ed.Show=d.Show;
            // Hidden nodes get an empty name.
            ed.Name=(d.Show?d.GetName():"");
            ed.Children=children;
            // нужно ли подготовить cfgs
            if(d.ID==4)
            {
                // Every png file under GfxDir is bundled into the "icons" folder.
                ZXFoldersTree tree=new ZXFoldersTree(new String[] {"png"}, false, false, false);
                tree.PathE(aCfg.GfxDir());
                for(ZXFoldersTreeItem fi:tree.Content())
                    if(!fi.IsDir)
                        _AddExtraFile(fi.AbsolutePath(), "icons", aOutExtraFiles);
            } // alternative icons
            if(d.ID==3 && d.On)
            {
                ed.Cfgs=new byte[_CommonLength(aCfg, null)];
                _CommonToArray(aCfg, ed.Cfgs, 0, null);
                // шрифт интерфейса
                Hashtable<String, ZXTTFFamilyData> families=ZXFontManager.GetAllFamilies(false, aCfg);
                String fontFamily=aCfg.InterfaceFontName();
                ZXTTFFamilyData fd=families.get(fontFamily);
                if(fd!=null)
                {
                    // Each font family gets its own folder named by the CRC32 of the family name,
                    // so files from different families with the same name do not clash.
                    String folder="fonts/"+ZXUtils.Crc32(fontFamily);
                    String filename=fd.RegularFilename();
                    _AddExtraFile(filename, folder, aOutExtraFiles);
                    filename=fd.BoldFilename();
                    _AddExtraFile(filename, folder, aOutExtraFiles);
                    filename=fd.ItalicFilename();
                    _AddExtraFile(filename, folder, aOutExtraFiles);
                    filename=fd.BoldItalicFilename();
                    _AddExtraFile(filename, folder, aOutExtraFiles);
                } // fd!=null
            } // common
            // Id 7 is exported only under common; the whole common block, if on, is written
            // separately above.
            if(d.ID==7 && aParentPart!=null && aParentPart.ID==3)
            {
                ed.Cfgs=new byte[_CommonLength(aCfg, Arrays.asList(d.CfgKeys))];
                _CommonToArray(aCfg, ed.Cfgs, 0, Arrays.asList(d.CfgKeys));
            }
            if(d.ID==1)
            {
                String filename;
                // - фон книги
                filename=aCfg.BookBackgroundImage(ed.Name, hasOwnVal);
                // Missing or empty image paths are left as they are. Existing files are copied,
                // and the clone's path is replaced by the archive name while the own-value flag is
                // kept.
                if(filename.length()!=0 && ZXFileUtils.IsFileExists(filename))
                    aCfg.BookBackgroundImage(ed.Name, _AddExtraFile(filename, "img", aOutExtraFiles), hasOwnVal.Val);
                // - фон библиотеки
                filename=aCfg.LibraryBackgroundImage(ed.Name, hasOwnVal);
                if(filename.length()!=0 && ZXFileUtils.IsFileExists(filename))
                    aCfg.LibraryBackgroundImage(ed.Name, _AddExtraFile(filename, "img", aOutExtraFiles), hasOwnVal.Val);
                // - фон полки библиотеки
                filename=aCfg.LibraryShelfBackgroundImage(ed.Name, hasOwnVal);
                if(filename.length()!=0 && ZXFileUtils.IsFileExists(filename))
                    aCfg.LibraryShelfBackgroundImage(ed.Name, _AddExtraFile(filename, "img", aOutExtraFiles), hasOwnVal.Val);
                // - другое
                ZXLightProfile profile=aCfg.iProfiles.get(ed.Name);
                // The profile is serialised after the image paths are rewritten, so the archive
                // names are what gets stored.
                ed.Cfgs=new byte[_ProfileLength(profile)];
                _ProfileToArray(profile, ed.Cfgs, 0);
            } // LightProfile
            if(d.ID==2)
            {
                ed.Cfgs=new byte[_StyleLength(aCfg.iAllStyles.get(ed.Name))];
                _StyleToArray(aCfg.iAllStyles.get(ed.Name), ed.Cfgs, 0);
                // шрифты стиля
                Hashtable<String, ZXTTFFamilyData> families=ZXFontManager.GetAllFamilies(false, aCfg);
                for(String fontFamily:_GetTTFFamiliesForStyle(aCfg, ed.Name))
                {
                    ZXTTFFamilyData fd=families.get(fontFamily);
                    if(fd!=null)
                    {
                        String folder="fonts/"+ZXUtils.Crc32(fontFamily);
                        String filename=fd.RegularFilename();
                        _AddExtraFile(filename, folder, aOutExtraFiles);
                        filename=fd.BoldFilename();
                        _AddExtraFile(filename, folder, aOutExtraFiles);
                        filename=fd.ItalicFilename();
                        _AddExtraFile(filename, folder, aOutExtraFiles);
                        filename=fd.BoldItalicFilename();
                        _AddExtraFile(filename, folder, aOutExtraFiles);
                    } // fd!=null
                } // for(String fontFamily : GetTTFFamiliesForStyle)
            } // style
            ret.add(ed);
        } // for(ZXCfgExportImportItemData d : aData)
        return(ret);
    } // _PrepareExportDataE
    //********
    private static HashSet<String> _GetTTFFamiliesForStyle(final ZXConfigProvider2 aCfg, final String aStyleName)
    {
        HashSet<String> ret=new HashSet<String>();
        // Element styles 0 to 14 are scanned; only fonts the style sets itself are bundled, and
        // inherited ones are skipped. The set removes duplicates.
        for(byte style=0; style<15; style++)
        {
            ZXBool hasOwnVal=new ZXBool(false);
            String fontFamily=aCfg.StyleFontName(aStyleName, style, hasOwnVal);
            if(hasOwnVal.Val)
                ret.add(fontFamily);
        }
        return(ret);
    } // _GetTTFFamiliesForStyle
}
