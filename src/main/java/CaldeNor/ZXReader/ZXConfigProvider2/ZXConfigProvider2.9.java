/*
 * Keeps the reader's settings in three stores: keyed items in iItems, named light profiles and
 * named styles, each profile and style element holding its own item table. The typed getters cast
 * an item's stored value, and the setters call _Changed only when the item's Val(...) setter
 * returns true. _Changed flags profile or style list edits, then either queues the key while
 * notifications are delayed or hands it to the listener on the UI thread. Export builds on the
 * selectable tree from CanExport: it resolves the selection, trims dangling style and profile
 * links in a Clone() copy, writes the chosen parts into a "cfg" zip entry and adds icons, fonts
 * and images as further entries.
 */
package CaldeNor.ZXReader.ZXConfigProvider2;

import CaldeNor.ZXReader.CommonClasses.ZXFileInfo;
import CaldeNor.ZXReader.CommonClasses.ZXFolderContent;
import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXCommon.ZXBool;
import CaldeNor.ZXReader.ZXFileUtils;
import CaldeNor.ZXReader.ZXFontManager;
import CaldeNor.ZXReader.ZXInterfaces.ZXIConfigProvider;
import CaldeNor.ZXReader.ZXTTFFamilyData;
import CaldeNor.ZXReader.ZXUtils;
import CaldeNor.ZXReader.ZXZip.ZXZipEntry;
import CaldeNor.ZXReader.ZXZip.ZXZipOutputStream;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public class ZXConfigProvider2 implements ZXIConfigProvider
{

	/**
	 * While true, _Changed appends keys to iDelayedChangeNotification instead of calling the
	 * listener.
	 */
	private boolean	iDelayChangeNotification;
	private ArrayList<Short> iDelayedChangeNotification=new ArrayList<Short>();

	/**
	 * Profiles and styles are looked up by name; their own item tables are walked by
	 * ChangeAllStringsStartWith and by export.
	 */
	private Hashtable<String,ZXLightProfile> iProfiles;
	private Hashtable<String,ZXStyleData> iAllStyles;
	private Hashtable<Short,ZXCfgItemBase> iItems;
	/**
	 * Set by _Changed for the LightProfileList key; nothing shown here clears it.
	 */
	private boolean iProfilesListChanged;
	private boolean iStylesListChanged;

	private ZXIConfigProviderListener iListener;

	public void Listener(ZXIConfigProviderListener aListener)
	{
		iListener=aListener;
	}
	public ZXIConfigProviderListener Listener()
	{
		return iListener;
	}
	
	/**
	 * Returns a new list, so adding to or removing from the result leaves the stored list as it
	 * was.
	 */
	public ArrayList<String> OPDSDownloadingFolders()
	{
		return new ArrayList<String>(
				(ArrayList<String>)iItems.get(ZXCfgKey.OPDSDownloadingFolders).Val());
	}
	/**
	 * Stores a new list built from aVal, so the caller's later edits to aVal don't reach the
	 * stored value.
	 */
	public void OPDSDownloadingFolders(ArrayList<String> aVal)
	{
		if(iItems.get(ZXCfgKey.OPDSDownloadingFolders).Val(new ArrayList<String>(aVal)))
			_Changed(ZXCfgKey.OPDSDownloadingFolders);
	}
	public void CloseFastSettingAfterChoosingProfile(boolean aVal)
	{
		if(iItems.get(ZXCfgKey.CloseFastSettingAfterChoosingProfile).Val(aVal))
			_Changed(ZXCfgKey.CloseFastSettingAfterChoosingProfile);
	}
	public boolean CloseFastSettingAfterChoosingProfile()
	{
		return (Boolean)iItems.get(ZXCfgKey.CloseFastSettingAfterChoosingProfile).Val();
	}
	public void BookScrollingAutoScrollSpeed(byte aVal)
	{
		if(iItems.get(ZXCfgKey.BookScrollingAutoScrollSpeed).Val(aVal))
			_Changed(ZXCfgKey.BookScrollingAutoScrollSpeed);
	}
	public byte BookScrollingAutoScrollSpeed()
	{
		return (Byte)iItems.get(ZXCfgKey.BookScrollingAutoScrollSpeed).Val();
	}
	public void BookTurningAutoScrollSpeed(byte aVal)
	{
		if(iItems.get(ZXCfgKey.BookTurningAutoScrollSpeed).Val(aVal))
			_Changed(ZXCfgKey.BookTurningAutoScrollSpeed);
	}
	public byte BookTurningAutoScrollSpeed()
	{
		return (Byte)iItems.get(ZXCfgKey.BookTurningAutoScrollSpeed).Val();
	}
	public void BookWaveAutoScrollSpeed(byte aVal)
	{
		if(iItems.get(ZXCfgKey.BookWaveAutoScrollSpeed).Val(aVal))
			_Changed(ZXCfgKey.BookWaveAutoScrollSpeed);
	}
	public byte BookWaveAutoScrollSpeed()
	{
		return (Byte)iItems.get(ZXCfgKey.BookWaveAutoScrollSpeed).Val();
	}

	public ArrayList<ZXOPDSData> OPDSList()
	{
		return ZXCfgOPDSDataItem.Clone(
				(ArrayList<ZXOPDSData>)iItems.get(ZXCfgKey.OPDSList).Val());
	}
	/**
	 * Works on the list from OPDSList, changes the first entry whose Name equals aName, then
	 * writes the whole list back; with no match the list is written back unchanged.
	 */
	public void OPDS(String aName, ZXOPDSData aNewData)
	{
		ArrayList<ZXOPDSData> vals=OPDSList(); 
		for(ZXOPDSData d: vals)
		{
			if(d.Name.equals(aName))
			{
				d.Name=aNewData.Name;
				d.URL=aNewData.URL;
				break;
			}
		}
		if(iItems.get(ZXCfgKey.OPDSList).Val(vals))
			_Changed(ZXCfgKey.OPDSList);
	}
	public void AddOPDS(ZXOPDSData aNewData)
	{
		ArrayList<ZXOPDSData> vals=OPDSList(); 
		vals.add(aNewData.Clone());
		if(iItems.get(ZXCfgKey.OPDSList).Val(vals))
			_Changed(ZXCfgKey.OPDSList);
	}
	/**
	 * Removing inside the for-each is followed at once by break, so iteration never continues over
	 * the changed list.
	 */
	public void DelOPDS(String aName)
	{
		ArrayList<ZXOPDSData> vals=OPDSList(); 
		for(ZXOPDSData d: vals)
		{
			if(d.Name.equals(aName))
			{
				vals.remove(d);
				break;
			}
		}
		if(iItems.get(ZXCfgKey.OPDSList).Val(vals))
			_Changed(ZXCfgKey.OPDSList);
	}
	
	public String CitationsExportFilename()
	{
		return new String((String)iItems.get(ZXCfgKey.CitationExportFilename).Val());
	}
	public void CitationsExportFilename(String aVal)
	{
		if(iItems.get(ZXCfgKey.CitationExportFilename).Val(aVal))
			_Changed(ZXCfgKey.CitationExportFilename);
	}

	/**
	 * The key is an offset from LibraryGroupingPathsBegin: if that base were 100, grouping 3 would
	 * use key 103.
	 */
	public void LibraryGroupPath(byte aGrouping, String aVal)
	{
		Short key=(short)(ZXCfgKey.LibraryGroupingPathsBegin+aGrouping);
		if(iItems.get(key).Val(aVal))
			_Changed(key);
	}
	public String LibraryGroupPath(byte aGrouping)
	{
		Short key=(short)(ZXCfgKey.LibraryGroupingPathsBegin+aGrouping);
		return new String((String)iItems.get(key).Val());
	}

	public short LibraryItemContent()
	{
		return (Short)iItems.get(ZXCfgKey.LibraryItemContent).Val();
	}
	public void LibraryItemContent(short aVal)
	{
		if(iItems.get(ZXCfgKey.LibraryItemContent).Val(aVal))
			_Changed(ZXCfgKey.LibraryItemContent);
	}

	
	/**
	 * A null key means "everything changed" and reaches the listener as a null list. When
	 * notifications are not delayed and there is no listener or the call is off the UI thread,
	 * nothing is sent and nothing is queued.
	 */
	private void _Changed(Short aKey)
	{
		if(aKey==ZXCfgKey.LightProfileList)
			iProfilesListChanged=true;
		if(aKey==ZXCfgKey.StyleList)
			iStylesListChanged=true;

		if(iDelayChangeNotification)
			iDelayedChangeNotification.add(aKey);
		else if(iListener!=null&&ZXUtils.IsUIThread())
		{
			ArrayList<Short> changes=null;
			if(aKey!=null)
			{
				changes=new ArrayList<Short>(1);
				changes.add(aKey);
			}
			iListener.Changed(changes);
		}
	}
	/**
	 * Rewrites every string value starting with oldRoot, in the global items, in each element of
	 * each style, and in each profile.
	 */
	public void ChangeAllStringsStartWith(String oldRoot, String newRoot)
	{
		_ChangeItems(oldRoot, newRoot, iItems);

		for(ZXStyleData sd: iAllStyles.values())
		{
			for(ZXBookElementStyleData besd: sd.Items.values())
				_ChangeItems(oldRoot, newRoot, besd.Items);
		}
		
		for(ZXLightProfile pd: iProfiles.values())
			_ChangeItems(oldRoot, newRoot, pd.Items);
	}
	private void _ChangeItems(String oldRoot, String newRoot, Hashtable<Short, ZXCfgItemBase> items)
	{
		for(Short key: items.keySet())
		{
			ZXCfgItemBase item=items.get(key);
			if(item instanceof ZXCfgStringItem)
				_ChangeItem(oldRoot, newRoot, (ZXCfgStringItem)item);
			if(item instanceof ZXCfgStringsItem)
				_ChangeItem(oldRoot, newRoot, (ZXCfgStringsItem)item);
			if(item instanceof ZXCfgHOVStringItem)
				_ChangeItem(oldRoot, newRoot, (ZXCfgHOVStringItem)item);
		}
	}
	/**
	 * The prefix match ignores case, and the first oldRoot.length() characters are replaced:
	 * oldRoot "/mnt/a", value "/MNT/A/x.fb2", newRoot "/b" gives "/b/x.fb2". The list is passed
	 * back to Val only if some entry changed.
	 */
	private void _ChangeItem(String oldRoot, String newRoot, ZXCfgStringsItem item)
	{
		String oldLO=oldRoot.toLowerCase(); 
		int oldLength=oldRoot.length(); 

		boolean changes=false;
		String val;
		ArrayList<String> strs=(ArrayList<String>)item.Val();
		for(int i=0;i<strs.size();i++)
		{
			val=strs.get(i);

			if(val.toLowerCase().startsWith(oldLO))
			{
				val=newRoot+val.substring(oldLength);
				strs.set(i,val);
				changes=true;
			}
		}
		
		if(changes)
			item.Val(strs);
	}
	private void _ChangeItem(String oldRoot, String newRoot, ZXCfgStringItem item)
	{
		String oldLO=oldRoot.toLowerCase(); 
		int oldLength=oldRoot.length(); 

		String val=(String)item.Val();
		if(val.toLowerCase().startsWith(oldLO))
		{
			val=newRoot+val.substring(oldLength);
			item.Val(val);
		}
	}
	/**
	 * Passes the item's current HasOwnVal flag back, so only the string changes.
	 */
	private void _ChangeItem(String oldRoot, String newRoot, ZXCfgHOVStringItem item)
	{
		String oldLO=oldRoot.toLowerCase(); 
		int oldLength=oldRoot.length(); 

		String val=(String)item.Val();
		if(val.toLowerCase().startsWith(oldLO))
		{
			val=newRoot+val.substring(oldLength);
			item.Val(val,item.HasOwnVal());
		}
	}

	public void NotifyAllChanged()
	{
		_Changed(null);
	}


	/**
	 * Builds the tree the user picks from. In this file ID 1 marks a profile, 2 a style, 3 the
	 * common settings, 4 the icon files, and 5 the node that Export uses to force everything on.
	 * ID 7 carries its own CfgKeys subset, and ID 6 only groups children.
	 */
	public ZXCfgExportImportItemData[] CanExport()
	{
		ArrayList<String> profileNames=LightProfileNames();
		ZXCfgExportImportItemData[] profiles=
			new ZXCfgExportImportItemData[profileNames.size()];
		int i;
		for(i=0;i<profiles.length;i++)
			profiles[i]=new ZXCfgExportImportItemData(1,0,profileNames.get(i),
					true,null,null);

		ArrayList<String> styleNames=StyleNames();
		ZXCfgExportImportItemData[] styles=
			new ZXCfgExportImportItemData[styleNames.size()];
		for(i=0;i<styles.length;i++)
			styles[i]=new ZXCfgExportImportItemData(2,0,styleNames.get(i),
					true,null,null);

		ZXCfgExportImportItemData[] ret=new ZXCfgExportImportItemData[]
		{
			new ZXCfgExportImportItemData(5,R.string.all,null,true,null,null),

			new ZXCfgExportImportItemData(3,R.string.common,null,true,
					new ZXCfgExportImportItemData[]
					{
						new ZXCfgExportImportItemData(7,R.string.opds,null,true,null,
								new Short[]{ZXCfgKey.OPDSList})
					},null),
			new ZXCfgExportImportItemData(4,R.string.alternative_icons,null,true,null,null),
						
			new ZXCfgExportImportItemData(6,R.string.profiles,null,true,profiles,null),
			new ZXCfgExportImportItemData(6,R.string.styles,null,true,styles,null),
		};

		return ret;
	}
	
	/**
	 * _SetOnItems and the later steps work on datas, the result of Clone(aExport), and not on
	 * aExport itself. An On node with ID 5 at the top level sets startForceOn for the whole tree.
	 */
	public void Export(String aFilename, ZXCfgExportImportItemData[] aExport)
		throws Exception
	{
		ZXCfgExportImportItemData[] datas=ZXCfgExportImportItemData.Clone(aExport);
		boolean startForceOn=false;
		ZXCfgExportImportItemData d;
		for(ZXCfgExportImportItemData data: datas)
		{
			d=(ZXCfgExportImportItemData)data;
			if(d.On&&d.ID==5)
				startForceOn=true;
		}
		_SetOnItems(datas, startForceOn);

		// Link trimming and image renaming below change cfg, the object from Clone(), and not this
		// provider's own stores.
		ZXConfigProvider2 cfg=(ZXConfigProvider2)Clone();
		_PrepareCfgForExport(cfg,datas);

		Hashtable<String,Hashtable<String,String>> extraFiles=
			new Hashtable<String,Hashtable<String,String>>();
		List<ZXExportItemData> exportData=_PrepareExportDataE(datas, cfg, null, extraFiles);
		
		// When nothing is selected, no file is created.
		if(exportData.size()==0)
			return;
		
//--- save data ---
		byte[] buf;
		int l,after;
		ZXZipOutputStream stm=null;
		try
		{
			stm=new ZXZipOutputStream(new File(aFilename));
			stm.putNextEntry(new ZXZipEntry("cfg"));
			for(ZXExportItemData cd: exportData)
			{
				// Each part's buffer is sized by LengthE; ToArrayE must end at exactly that
				// offset, or the export fails.
				l=cd.LengthE();
				buf=new byte[l];
				after=cd.ToArrayE(buf,0);
				if(after!=l)
					throw new Exception("impossible! after!="+("l"+" ("+after+"!="+l+")"));
				stm.write(buf);
			}
			stm.closeEntry();

			String origFile;
			Hashtable<String,String> files;
			// Keys of each inner table are source paths and values are the names used inside the
			// archive, under "folder/name".
			for(String folder: extraFiles.keySet())
			{
				files=extraFiles.get(folder);
				for(String origName: files.keySet())
				{
					origFile=origName;
					stm.putNextEntry(new ZXZipEntry(folder+"/"+files.get(origFile)));
					ZXFileUtils.FileToStreamE(origFile, stm);
					stm.closeEntry();
				}
			}
			
			stm.close();
		}
		catch(Exception e)
		{
			try
			{
				if(stm!=null)
				{
					stm.closeEntry();
					stm.close();
				}
				ZXFileUtils.DelFileOrDirE(aFilename);
			}
			catch(Exception ee){}
			throw e;
		}
	}
	/**
	 * Drops references to styles or profiles that are not being exported: a profile's linked
	 * style, and the current style and profile in the common settings. The common-settings links
	 * are checked only when a common part is selected.
	 */
	private void _PrepareCfgForExport(ZXConfigProvider2 cfg, ZXCfgExportImportItemData[] aExport)
	{
		List<String> styles=_GetOnNamesByID(aExport, (short)2);
		List<String> profiles=_GetOnNamesByID(aExport, (short)1);
		List<String> common=_GetOnNamesByID(aExport, (short)3);
		
		String linkStyle,linkProfile;
		for(String profileName: profiles)
		{
			linkStyle=cfg.LightProfileStyleName(profileName);
			if(linkStyle.length()!=0&&!styles.contains(linkStyle))
				cfg.iProfiles.get(profileName).Items.remove(ZXCfgKey.LightProfileStyleName);
		}
		
		if(common.size()!=0)
		{
			linkStyle=cfg.CurrentStyleName();
			if(linkStyle.length()!=0&&!styles.contains(linkStyle))
				cfg.iItems.remove(ZXCfgKey.CurrentStyleName);

			linkProfile=cfg.CurrentLightProfileName();
			if(linkProfile.length()!=0&&!profiles.contains(linkProfile))
				cfg.iItems.remove(ZXCfgKey.CurrentLightProfileName);
		}
	}
	/**
	 * Walks the tree depth-first and collects the names of On nodes with the given ID at any
	 * level.
	 */
	private List<String> _GetOnNamesByID(ZXCfgExportImportItemData[] aExport, short aID)
	{
		List<String> ret=new ArrayList<String>();
		for(ZXCfgExportImportItemData d: aExport)
		{
			if(d.On&&d.ID==aID)
				ret.add(d.GetName());
			if(d.Children!=null&&d.Children.length!=0)
				ret.addAll(_GetOnNamesByID(d.Children, aID));
		}
		return ret;
	}
	/**
	 * Turns the selection tree into serializable nodes, recursing into children. Extra files are
	 * collected into aOutExtraFiles as it goes.
	 */
	private List<ZXExportItemData> _PrepareExportDataE(ZXCfgExportImportItemData[] aData, 
			ZXConfigProvider2 aCfg, ZXCfgExportImportItemData aParentPart,
			Hashtable<String,Hashtable<String,String>> aOutExtraFiles) 
		throws Exception
	{
		// parentPart is the nearest node with ID 1, 2 or 3 seen so far. Once a sibling sets it, it
		// stays for the later siblings in this loop.
		ZXCfgExportImportItemData parentPart=aParentPart;
		// A single holder is reused: each background image getter fills it, and the matching
		// setter passes its value back.
		ZXBool hasOwnVal=new ZXBool(false);
		List<ZXExportItemData> ret=new ArrayList<ZXExportItemData>();
		for(ZXCfgExportImportItemData ai: aData)
		{
			if(ai.ID==5)
				continue;
			
			if(ai.ID==1||
					ai.ID==2||
					ai.ID==3)
				parentPart=ai;
			
			List<ZXExportItemData> children;
			if(ai.Children!=null&&ai.Children.length!=0)
				children=_PrepareExportDataE(ai.Children, aCfg, parentPart, aOutExtraFiles);
			else
				children=null;
			// An empty child result counts as none, so a node is emitted only if it is On itself
			// or some descendant produced data.
			if(children!=null&&children.size()==0)
				children=null;
			
			ZXExportItemData ed;
			if(ai.On||children!=null)
			{
				ed=new ZXExportItemData();
				ed.ID=ai.ID;
				ed.Show=ai.Show;
				// Hidden nodes are written with an empty name.
				ed.Name=ai.Show?ai.GetName():"";
				ed.Children=children;
				
				// Every non-directory png in GfxDir is queued under "icons".
				if(ai.ID==4)
				{
					ZXFolderContent gfxs=ZXFileUtils.GetFolderContentE(
							aCfg.GfxDir(), new String[]{"png"}, false, false, null);
					for(ZXFileInfo fi: gfxs.Content)
					{
						if(!fi.IsDir)
							_AddExtraFile(fi.Path+fi.Name,"icons",aOutExtraFiles);
					}
				}

				// The common part serializes all common keys (null filter). It also bundles the
				// four files of the interface font family, when that family is known, under
				// "fonts/" plus the Crc32 of the family name.
				if(ai.ID==3&&
						ai.On)
				{
					ed.Cfgs=new byte[_CommonLength(aCfg,null)];
					_CommonToArray(aCfg, ed.Cfgs, 0,null);
					
					Hashtable<String,ZXTTFFamilyData> families=ZXFontManager.GetAllFamilies(false, aCfg);
					String fontFamily=aCfg.InterfaceFontName();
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
					}
				}
				
				// ID 7 is honoured only below a common part, and serializes just the keys listed
				// in ai.CfgKeys.
				if(ai.ID==7&&
						parentPart!=null&&
						parentPart.ID==3)
				{
					ed.Cfgs=new byte[_CommonLength(aCfg,Arrays.asList(ai.CfgKeys))];
					_CommonToArray(aCfg, ed.Cfgs, 0,Arrays.asList(ai.CfgKeys));
				}

				// For each background image that exists on disk, the file is queued under "img"
				// and the copy's setting is replaced by the name _AddExtraFile returns. This
				// happens before the profile is serialized, so the exported data points at the
				// archived copy.
				if(ai.ID==1)
				{
					String filename=aCfg.BookBackgroundImage(ed.Name,hasOwnVal);
					if(filename.length()!=0&&ZXFileUtils.IsFileExists(filename))
					{
						filename=_AddExtraFile(filename, "img", aOutExtraFiles);
						aCfg.BookBackgroundImage(ed.Name, filename,hasOwnVal.Val);
					}
					
					filename=aCfg.LibraryBackgroundImage(ed.Name,hasOwnVal);
					if(filename.length()!=0&&ZXFileUtils.IsFileExists(filename))
					{
						filename=_AddExtraFile(filename, "img", aOutExtraFiles);
						aCfg.LibraryBackgroundImage(ed.Name, filename,hasOwnVal.Val);
					}
					
					filename=aCfg.LibraryShelfBackgroundImage(ed.Name,hasOwnVal);
					if(filename.length()!=0&&ZXFileUtils.IsFileExists(filename))
					{
						filename=_AddExtraFile(filename, "img", aOutExtraFiles);
						aCfg.LibraryShelfBackgroundImage(ed.Name, filename,hasOwnVal.Val);
					}

					ZXLightProfile profile=aCfg.iProfiles.get(ed.Name);
					ed.Cfgs=new byte[_ProfileLength(profile)];
					_ProfileToArray(profile, ed.Cfgs, 0);
				}
				
				// Serializes the style, then queues the files of every font family the style uses
				// that the font manager knows about, one folder per family.
				if(ai.ID==2)
				{
					ed.Cfgs=new byte[_StyleLength(aCfg.iAllStyles.get(ed.Name))];
					_StyleToArray(aCfg.iAllStyles.get(ed.Name), ed.Cfgs, 0);
					
					Hashtable<String,ZXTTFFamilyData> families=ZXFontManager.GetAllFamilies(false, aCfg);
					List<String> fonts=_GetTTFFamiliesForStyle(aCfg, ed.Name);
					for(String fontFamily: fonts)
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
						}
					}
				}
				
				ret.add(ed);
			}
		}
		return ret;
	}
}
