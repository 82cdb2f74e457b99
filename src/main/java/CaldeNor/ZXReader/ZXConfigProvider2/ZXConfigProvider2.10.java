/*
 * Imports settings from a zip archive. The archive's "cfg" entry is parsed into a tree of export
 * items, and CanImport offers that tree for selection. Import then applies the chosen items to a
 * clone of this provider and unpacks the icons, background images and font folders they need. In
 * mode 0 it drops profiles and styles that were not imported, and it remaps profile style names.
 * Finally it validates, saves the clone and copies it back into this instance. The iProfiles and
 * iAllStyles tables are shared state, read and written directly on the clone while importing.
 */
package CaldeNor.ZXReader.ZXConfigProvider2;
import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXCommon.ZXBool;
import CaldeNor.ZXReader.ZXCommon.ZXWrapper;
import CaldeNor.ZXReader.ZXCommon.ZXZipData;
import CaldeNor.ZXReader.ZXCommon.ZXZipUtils;
import CaldeNor.ZXReader.ZXFileUtils;
import CaldeNor.ZXReader.ZXInterfaces.ZXIConfigProvider;
import CaldeNor.ZXReader.ZXUtils;
import CaldeNor.ZXReader.ZXZip.ZXZipEntry;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

public class ZXConfigProvider2 implements ZXIConfigProvider
	{
	private Hashtable<String, ZXLightProfile> iProfiles;
	private Hashtable<String, ZXStyleData> iAllStyles;

	/**
	 * Tries style indexes 0 through 14 and keeps a font family only when StyleFontName reports
	 * that the style has its own value for that index. Inherited fonts are skipped, so only fonts
	 * the style itself names get their folders unpacked.
	 */
	private static HashSet<String> _GetTTFFamiliesForStyle(ZXConfigProvider2 aCfg, String aStyleName)
		{
		HashSet<String> ret = new HashSet<String>();
		String fontFamily;
		for (byte style = 0; style < 15; style++)
			{
			ZXBool hasOwnVal = new ZXBool(false);
			fontFamily = aCfg.StyleFontName(aStyleName, style, hasOwnVal);
			if (hasOwnVal.Val)
				ret.add(fontFamily);
			}
		return ret;
		}
	
	/**
	 * Returns null for a null or empty path. Otherwise the path is mapped, per key, to a file name
	 * that is unique among names already given under that key. A repeated call with the same path
	 * and key returns the name from the first call.
	 */
	private String _AddExtraFile(String aFile, String aKey, Hashtable<String, Hashtable<String, String>> aOutExtraFiles) throws Exception
		{
		String s;
		if ((aFile == null) || (aFile.length() == 0))
			s = null;
		else
			{
			//Map the file to a name that is unique within its key
			if (!aOutExtraFiles.containsKey(aKey))
				aOutExtraFiles.put(aKey, new Hashtable<String, String>());
			Hashtable<String, String> files = aOutExtraFiles.get(aKey);
			if (!files.containsKey(aFile))
				{
				String resultFilename = ZXFileUtils.GetUniqFilenameE(ZXFileUtils.FileNameExt(aFile), files.values());
				files.put(aFile, resultFilename);
				}
			s = files.get(aFile);
			}
		return s;
		}
	
	//Extra data import and export
	private void _SetOnItems(ZXCfgExportImportItemData[] aData, boolean aForceOn)
		{
		for (ZXCfgExportImportItemData d : aData)
			{
			d.On = d.On || aForceOn;
			if (d.Children != null)
				_SetOnItems(d.Children, d.On);
			}
		}

	@Override
	public ZXCfgExportImportItemData[] CanImport(String aFilename) throws Throwable
		{
		List<ZXExportItemData> exportData = _LoadExportDataE(aFilename);
		ZXCfgExportImportItemData[] items = _Convert(exportData);
		ZXCfgExportImportItemData[] ret = 
				new ZXCfgExportImportItemData[items.length + 1];
		ret[0] = new ZXCfgExportImportItemData(5, R.string.all, null, true, null, null);
		System.arraycopy(items, 0, ret, 1, items.length);
		return ret;
		}
	
	private List<ZXExportItemData> _LoadExportDataE(String aName) throws Throwable
		{
		// Throws "Wrong file" if the archive has no non-directory entry named "cfg"
		// (case-insensitive) or if its declared size is negative or does not fit in an int.
		ZXZipData zd = ZXZipUtils.DataE(aName);
		ZXZipEntry zeCfg = null;
		//Find cfg file
		for(ZXZipEntry ze : zd.Entries)
			if (!ze.isDirectory() && ze.getName().equalsIgnoreCase("cfg"))
				{zeCfg = ze; break;}
		if (zeCfg == null) throw new Exception("Wrong file");
		
		//Load content
		long cfgSize = zeCfg.getSize();
		if ((cfgSize < 0) || (cfgSize > Integer.MAX_VALUE)) throw new Exception("Wrong file");
		byte[] buf = new byte[(int)cfgSize];
		InputStream stm = null;
		try
			{
			stm = zd.File.getInputStream(zeCfg);
			// A short read is rejected, so the parser never sees a partly filled buffer.
			if (ZXUtils.ReadE(stm, buf.length, buf) != buf.length) throw new Exception("Wrong file");
			}
		finally 
			{
			if (stm != null) stm.close();
			}
		
		//Convert to import objects
		List<ZXExportItemData> ret = new ArrayList<ZXExportItemData>();
		ZXExportItemData d;
		int p = 0;
		// Top-level items sit back to back. Each FromArrayE call returns the position just past
		// the item and all its children, so the loop ends exactly at the buffer end or throws on a
		// bounds failure.
		while (p < buf.length)
			{
			d = new ZXExportItemData();
			p = d.FromArrayE(buf, p);
			ret.add(d);
			}
		
		return ret;
		}
	
	/**
	 * Converts recursively, keeping the same order. The source item is stored in CustomData so
	 * that _Import can later get back its ID, its parent grouping and its raw Cfgs bytes.
	 */
	private ZXCfgExportImportItemData[] _Convert(List<ZXExportItemData> aExportData)
		{
		int cnt = aExportData.size();
		ZXCfgExportImportItemData[] ret = new ZXCfgExportImportItemData[cnt];
		ZXExportItemData ed;
		int chCnt;
		ZXCfgExportImportItemData d;
		ZXCfgExportImportItemData[] datas;
		for (int i = 0; i < cnt; i++)
			{
			ed = aExportData.get(i);
			chCnt = (ed.Children == null) ? 0 : ed.Children.size();
			datas = (chCnt == 0) ? null : _Convert(ed.Children);
			
			d = new ZXCfgExportImportItemData(ed.ID, 0, ed.Name, ed.Show, datas, null);
			d.CustomData = ed;
			
			ret[i] = d;
			}
		return ret;
		}
	
	@Override
	public void Import(String aFilename, ZXCfgExportImportItemData[] aImport, byte aMode) throws Throwable
		{
		// The On flags are changed on the result of Clone, not directly on the caller's array.
		ZXCfgExportImportItemData[] datas = ZXCfgExportImportItemData.Clone(aImport);
		
		//If ALL, set all On
		boolean startForceOn = false;
		for (ZXCfgExportImportItemData d : datas)
			if (d.On && d.ID == 5)
				{
				startForceOn = true;
				break;
				}
		_SetOnItems(datas, startForceOn);
		
		//Import
		Hashtable<String, String> resultProfileNames = new Hashtable<String, String>();
		Hashtable<String, String> resultStyleNames = new Hashtable<String, String>();
		// All changes go to a clone. This instance is only updated by _Copy after the clone has
		// been checked and saved, so an exception before that leaves this provider's in-memory
		// state unchanged.
		ZXConfigProvider2 cfg = (ZXConfigProvider2)Clone();
		ZXBool needgfx = new ZXBool(false);
		ZXBool needInterfaceFont = new ZXBool(false);
		_Import(datas, aMode, null, cfg, resultProfileNames, resultStyleNames, needgfx, needInterfaceFont);
		
		//Unpack gfx, fonts, images
		boolean needProfileImages = resultProfileNames.size() != 0;
		boolean needFontStyles = resultStyleNames.size() != 0;
		if (needgfx.Val || needProfileImages || needFontStyles || needInterfaceFont.Val)
			{
			HashSet<String> fontFolderToUnpack = null;
			if (needFontStyles)
				{
				fontFolderToUnpack = new HashSet<String>();
				// Each needed font family maps to an archive folder "fonts/<Crc32 of family>/".
				// Entries are later matched by prefix on their lowercased folder.
				for (String styleName : resultStyleNames.values())
					{
					for (String fontFamily : _GetTTFFamiliesForStyle(cfg, styleName))
						fontFolderToUnpack.add("fonts/" + ZXUtils.Crc32(fontFamily) + "/");
					}
				}
			if (needInterfaceFont.Val)
				{
				if (fontFolderToUnpack == null)
					fontFolderToUnpack = new HashSet<String>();
				fontFolderToUnpack.add("fonts/" + ZXUtils.Crc32(cfg.InterfaceFontName()) + "/");
				}
			
			ZXFileUtils.ZXIGetUniqFilenameListener listener = null;
			// The listener below is an anonymous class and needs a final reference, so the current
			// entry is passed through this wrapper and updated on every loop step.
			final ZXWrapper<ZXZipEntry> zeF = new ZXWrapper<ZXZipEntry>(null);
			final ZXZipData zd = ZXZipUtils.DataE(aFilename);
			for (ZXZipEntry ze : zd.Entries)
				if (!ze.isDirectory())
					{
					zeF.Val = ze;
					String name = ze.getName();
					final String folder = ZXFileUtils.FilePath(name).toLowerCase();
					String filename = ZXFileUtils.FileNameExt(name);
					if (needgfx.Val && folder.equals("icons/"))
						ZXFileUtils.StreamToFileE(ZXZipUtils.OpenE(zd, name), cfg.GfxDir() + filename);
					if (needProfileImages && folder.equals("img/"))
						{
						String imgFilename;
						ZXBool hasOwnVal = new ZXBool(false);
						final String destFolder = cfg.RootDir() + "images/";
						
						if (listener == null)
							listener = new ZXFileUtils.ZXIGetUniqFilenameListener()
								{@Override
								public boolean IsExistingGoodE(String aExists) throws Exception
									{
									return
											(
											ZXFileUtils.FileSizeE(destFolder + aExists) == zeF.Val.getSize() &&
											ZXFileUtils.IsBodyEqualsE(destFolder + aExists, ZXZipUtils.OpenE(zd, zeF.Val.getName()))
											);
									}
								};
						
						// An image is unpacked only if some imported profile's book, library or
						// shelf background setting equals its bare file name. The setting is then
						// rewritten to the full path in images/, keeping the profile's own-value
						// flag.
						for (String profileName : resultProfileNames.values())
							{
							imgFilename = cfg.BookBackgroundImage(profileName, hasOwnVal);
							if (imgFilename.equals(filename))
								{
								imgFilename = ZXFileUtils.GetUniqFilenameE(filename, destFolder, listener);
								
								cfg.BookBackgroundImage(profileName, destFolder + imgFilename, hasOwnVal.Val);
								ZXFileUtils.StreamToFileE(ZXZipUtils.OpenE(zd, name), destFolder + imgFilename);
								}
							
							imgFilename = cfg.LibraryBackgroundImage(profileName, hasOwnVal);
							if (imgFilename.equals(filename))
								{
								imgFilename = ZXFileUtils.GetUniqFilenameE(filename, destFolder, listener);
								
								cfg.LibraryBackgroundImage(profileName, destFolder + imgFilename, hasOwnVal.Val);
								ZXFileUtils.StreamToFileE(ZXZipUtils.OpenE(zd, name), destFolder + imgFilename);
								}

							imgFilename = cfg.LibraryShelfBackgroundImage(profileName, hasOwnVal);
							if (imgFilename.equals(filename))
								{
								imgFilename = ZXFileUtils.GetUniqFilenameE(filename, destFolder, listener);
								
								cfg.LibraryShelfBackgroundImage(profileName, destFolder + imgFilename, hasOwnVal.Val);
								ZXFileUtils.StreamToFileE(ZXZipUtils.OpenE(zd, name), destFolder + imgFilename);
								}
							}
						}
					if (fontFolderToUnpack != null)
						{
						String destFolder;
						// Font files from matching folders are written flat into RootDir/fonts/,
						// so their subfolder structure is lost.
						for (String toUnpack : fontFolderToUnpack)
							if (folder.startsWith(toUnpack))
								{
								destFolder = cfg.RootDir() + "fonts/";
								ZXFileUtils.CreateDirE(destFolder);
								ZXFileUtils.StreamToFileE(ZXZipUtils.OpenE(zd, name), destFolder + filename);
								}
						}
					}
			}
		
		//Clean if need
		Collection<String> importedProfiles = resultProfileNames.values();
		Collection<String> importedStyles = resultStyleNames.values();
		// In mode 0 the import replaces what exists. Profiles, or styles, not produced by this
		// import are deleted, but only when at least one of that kind was imported, so an import
		// without profiles keeps the existing ones.
		if (aMode == 0)
			{
			if (importedProfiles.size() != 0)
				{
				for (String pName : cfg.LightProfileNames())
					if (!importedProfiles.contains(pName))
						cfg.DelLightProfile(pName);
				}
			if (importedStyles.size() != 0)
				{
				for (String sName : cfg.StyleNames())
					if (!importedStyles.contains(sName))
						cfg.DelStyle(sName);
				}
			}
		
		//Set styles
		for (String name : importedProfiles)
			{
			// The stored style name is still the name from the archive. It is swapped for the name
			// the style got on import, or cleared when that style was not imported, so a profile
			// never points at a renamed-away style.
			String profileStyleName = cfg.LightProfileStyleName(name);
			cfg.iProfiles.get(name).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileStyleName).Val(
					resultStyleNames.containsKey(profileStyleName) ?
							resultStyleNames.get(profileStyleName) : "");
			}
		
		//Check and commit changes
		cfg._CheckAll();
		cfg._Save(true);

		//Reloading changes
		_Copy(cfg, this);
		}
	
	/**
	 * Walks the selection tree depth first, handling children before the item's own data.
	 * aParentCfgPart is the nearest item, the current one included, with ID 1 (profile), 2 (style)
	 * or 3 (common settings). Its Name decides which profile or style receives the Cfgs bytes.
	 */
	private void _Import(
			ZXCfgExportImportItemData[] aImport,
			byte aMode,
			ZXExportItemData aParentCfgPart,
			ZXConfigProvider2 aCfg,
			Hashtable<String, String> aResultProfileNames,
			Hashtable<String, String> aResultStyleNames,
			ZXBool aOutNeedGfx,
			ZXBool aOutneedInterfaceFont)
		{
		ZXCfgExportImportItemData d;
		ZXExportItemData ed;
		String resultProfileName, resultStyleName;
		ZXLightProfile profile;
		ZXStyleData style;
		ArrayList<ZXOPDSData> oldOpds;
		for (int i = 0; i < aImport.length; i++)
			{
			d = aImport[i]; 
			ed = (ZXExportItemData)((d.CustomData == null) ? null : d.CustomData);
			if (ed == null) continue;
			
			if((ed.ID == 1) || (ed.ID == 2) || (ed.ID == 3)) aParentCfgPart = ed;
			if (ed.Children != null) 
				_Import(d.Children, aMode, aParentCfgPart, aCfg, 
						aResultProfileNames, aResultStyleNames,
						aOutNeedGfx, aOutneedInterfaceFont);
			
			if (d.On && ed.Cfgs != null)
				{
				String exportedPartName = aParentCfgPart.Name;
				
				if((aParentCfgPart != null) && (aParentCfgPart.ID == 1))
					{
					// The first item of an exported profile fixes its result name and creates the
					// profile if it is missing. Later items of the same export reuse that entry
					// and load more fields into the same profile.
					if (!aResultProfileNames.containsKey(exportedPartName))
						{
						resultProfileName = _PrepareResultName(exportedPartName, aMode, aCfg.LightProfileNames());
						aResultProfileNames.put(exportedPartName, resultProfileName);
						if (!aCfg.iProfiles.containsKey(resultProfileName))
							aCfg.AddLightProfile(resultProfileName);
						}
					
					resultProfileName = aResultProfileNames.get(exportedPartName);
					profile = aCfg.iProfiles.get(resultProfileName);
					_ProfileFromArray(profile, ed.Cfgs, 0);
					
					profile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileName).Val(resultProfileName);
					}
				
				if((aParentCfgPart != null) && (aParentCfgPart.ID == 2))
					{
					if (!aResultStyleNames.containsKey(exportedPartName))
						{
						resultStyleName = _PrepareResultName(exportedPartName, aMode, aCfg.StyleNames());
						aResultStyleNames.put(exportedPartName, resultStyleName);
						if (!aCfg.iAllStyles.containsKey(resultStyleName))
							aCfg.AddStyle(resultStyleName);
						}

					resultStyleName = aResultStyleNames.get(exportedPartName);
					style = aCfg.iAllStyles.get(resultStyleName);
					_StyleFromArray(style, ed.Cfgs, 0);

					style.Name.Val(resultStyleName);
					}
				
				if((aParentCfgPart != null) && (aParentCfgPart.ID == 3))
					{
					// In mode 0 the OPDS list loaded from the archive replaces the old one. In
					// other modes the old list is kept here so that entries whose URL
					// (case-insensitive) is missing from the new list can be added back.
					oldOpds = (aMode == 0) ? null : aCfg.OPDSList();
					
					_CommonFromArray(aCfg, ed.Cfgs, 0);
					
					if (ed.ID == 3)
						aOutneedInterfaceFont.Val = true;
					
					if (oldOpds != null)
						{
						boolean add;
						for (ZXOPDSData old : oldOpds)
							{
							add = true;
							for (ZXOPDSData nnew : aCfg.OPDSList())
								if (nnew.URL.equalsIgnoreCase(old.URL))
									{
									add = false;
									break;
									}
							if (add)
								aCfg.AddOPDS(old);
							}
						}
					}
				}
			
			// ID 4 marks the icon set. Turning it On makes Import extract the icons/ folder into
			// GfxDir.
			if (d.On && ed.ID == 4)
				aOutNeedGfx.Val = true;
			}
		}
	
	private static void _CheckBoundsE(byte[] aBuf, int aPos, int aLen) throws Exception
		{
		// The test is written as aPos > length - aLen instead of aPos + aLen > length, so large
		// values cannot overflow. For example, a length of 10, position 8 and aLen 4 give 8 > 6,
		// and it throws.
		if ((aLen < 0) || (aPos < 0) || (aPos > aBuf.length - aLen))
			throw new Exception("Wrong file");
		}

	private static String _PrepareResultName(String aName, byte aMode, ArrayList<String> aExists)
		{
		// Only mode 2 renames on a clash. Other modes reuse the existing name, so the import
		// overwrites that profile or style.
		if ((aMode == 2) &&
				aExists.contains(aName))
			{
			aName += "_imported";
			String test;
			int num = 0;
			while (true)
				{
				// Example: "Day" exists in mode 2. "Day_imported" is tried first; if it also
				// exists, num 1 gives "Day_imported1", and so on until an unused name is found.
				test = aName + ((num == 0) ? "" : num);
				if (!aExists.contains(test))
					{
					aName = test;
					break;
					}
				num++;
				}
			}
		return aName;
		}


	/**
	 * One node of the archive's item tree. It is written by ToArrayE, read by FromArrayE and sized
	 * by LengthE, and all three use the same field order.
	 */
	private class ZXExportItemData
		{
		public int ID;
		public String Name;
		public boolean Show;
		public byte[] Cfgs;
		public List<ZXExportItemData> Children;
		
		/**
		 * Counts the item's own length field, so the result covers the whole serialized subtree.
		 * Example: name "ab", no Cfgs and no children gives 4+4+1+(2+2)+4+0+2 = 19 bytes.
		 */
		public int LengthE() throws Exception
			{
			byte[] name = Name.getBytes("UTF-8");
			int cfgLength = (Cfgs == null) ? 0 : Cfgs.length;
			int l = //Length+ID+Show+Name structure
				4 + 4 + 1 + (2 + name.length) +
				//Cfg length + Cfg
				4 + cfgLength +
				//Children count
				2;
			
			if (Children != null)
				{
				for(ZXExportItemData d : Children)
					l += d.LengthE();
				}
			
			return l;
			}
		
		/**
		 * The caller must supply a buffer with at least LengthE() bytes from aPos. The name length
		 * and children count are stored as shorts, and the return value is the position after the
		 * last child.
		 */
		public int ToArrayE(byte[] aBuf, int aPos) throws Exception
			{
			byte[] name = Name.getBytes("UTF-8");
			int cfgLength = (Cfgs == null) ? 0 : Cfgs.length;
			short childrenCnt = (short)((Children == null) ? 0 : Children.size());
			
			int p = aPos;
			
			//length
			p = ZXUtils.ToByteArray(LengthE(), aBuf, p);
			//ID
			p = ZXUtils.ToByteArray(ID, aBuf, p);
			//Show
			aBuf[p++] = (byte)((Show) ? 1 : 0);
			//Name length
			p = ZXUtils.ToByteArray((short)name.length, aBuf, p);
			//Name
			p = ZXUtils.ToByteArray(name, aBuf, p);
			//CfgLen
			p = ZXUtils.ToByteArray(cfgLength, aBuf, p);
			//Cfg
			if (cfgLength != 0)
				p = ZXUtils.ToByteArray(Cfgs, aBuf, p);
			//ChildrenCnt
			p = ZXUtils.ToByteArray(childrenCnt, aBuf, p);
			
			if (childrenCnt != 0)
				{
				for(ZXExportItemData d : Children)
					p = d.ToArrayE(aBuf, p);
				}

			return p;
			}
		
		/**
		 * Reads the same layout that ToArrayE writes and checks bounds before every field, so
		 * truncated data throws "Wrong file" instead of reading past the buffer.
		 */
		public int FromArrayE(byte[] aBuf, int aPos) throws Throwable
			{
			int l;
			
			int p = aPos;
			
			//length
			_CheckBoundsE(aBuf, p, 4);
			l = ZXUtils.IntFromByteArray(aBuf, p);
			p += 4;
			//ID
			_CheckBoundsE(aBuf, p, 4);
			ID = ZXUtils.IntFromByteArray(aBuf, p);
			p += 4;
			//Show
			_CheckBoundsE(aBuf, p, 1);
			Show = aBuf[p++] == 1;
			//Name length
			_CheckBoundsE(aBuf, p, 2);
			l = ZXUtils.ShortFromByteArray(aBuf, p);
			p += 2;
			//Name
			_CheckBoundsE(aBuf, p, l);
			Name = new String(aBuf, p, l, "UTF-8");
			p += l;
			//Cfg length
			_CheckBoundsE(aBuf, p, 4);
			l = ZXUtils.IntFromByteArray(aBuf, p);
			p += 4;
			//Cfg
			if (l != 0)
				{
				_CheckBoundsE(aBuf, p, l);
				Cfgs = ZXUtils.ByteArrayFromByteArray(aBuf, p, l);
				p += l;
				}
			//ChildrenCnt
			_CheckBoundsE(aBuf, p, 2);
			// Children is created only when the count is positive. A leaf therefore keeps Children
			// null, which _Convert and _Import treat as having no children.
			short childrenCnt = ZXUtils.ShortFromByteArray(aBuf, p);
			p += 2;
			ZXExportItemData ch;
			for (short i = 0; i < childrenCnt; i++)
				{
				if (Children == null)
					Children = new ArrayList<ZXConfigProvider2.ZXExportItemData>(childrenCnt);
				ch = new ZXExportItemData();
				p = ch.FromArrayE(aBuf, p);
				Children.add(ch);
				}
			return p;
			}
		}
	
	}
