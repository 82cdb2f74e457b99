package ru.caldenor.zxreader.ZXConfigProvider2;

import CaldeNor.ZXReader.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import ru.caldenor.zxreader.ZXCommon.ZXBool;
import ru.caldenor.zxreader.ZXCommon.ZXWrapper;
import ru.caldenor.zxreader.ZXCommon.ZXZipData;
import ru.caldenor.zxreader.ZXCommon.ZXZipUtils;
import ru.caldenor.zxreader.ZXFileUtils;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXUtils;
import ru.caldenor.zxreader.ZXZip.ZXZipEntry;

public class ZXConfigProvider2 implements ZXIConfigProvider {
	private Hashtable<String, ZXLightProfile> iProfiles;
	private Hashtable<String, ZXStyleData> iAllStyles;

	/**
	 * Maps each source path under aKey to a unique bare file name. The same path always gets the
	 * same name. Null or empty input returns null.
	 */
	private String _AddExtraFile(String aFile, String aKey, Hashtable<String, Hashtable<String, String>> aOutExtraFiles) throws Exception {
		String result;
		if (aFile == null || aFile.length() == 0)
			result = null;
		else {
			if (!aOutExtraFiles.containsKey(aKey))
				aOutExtraFiles.put(aKey, new Hashtable<String, String>());
			Hashtable<String, String> files = aOutExtraFiles.get(aKey);
			if (!files.containsKey(aFile)) {
				String resultFilename = ZXFileUtils.GetUniqFilenameE(ZXFileUtils.FileNameExt(aFile), files.values());
				files.put(aFile, resultFilename);
			}
			result = files.get(aFile);
		}
		return result; 
	}
	/**
	 * A checked item turns all its descendants on. A checked child never turns its parent on.
	 */
	private void _SetOnItems(ZXCfgExportImportItemData[] aData, boolean aForceOn) {
		for (ZXCfgExportImportItemData d : aData) {
			d.On = d.On || aForceOn;
			if (d.Children != null)
				_SetOnItems(d.Children, d.On);
		}
	}
	@Override public ZXCfgExportImportItemData[] CanImport(String name) throws Throwable {
		List<ZXExportItemData> exportData = _LoadExportDataE(name);
		ZXCfgExportImportItemData[] ret = _Convert(exportData);
		ZXCfgExportImportItemData[] ret2 = new ZXCfgExportImportItemData[ret.length + 1];
		// Synthetic "all" entry at index 0. Import recognises it by ID 5.
		ret2[0] = new ZXCfgExportImportItemData(5,R.string.all,null,true,null,null);
		System.arraycopy(ret, 0, ret2, 1, ret.length);
		return ret2;
	}
	private List<ZXExportItemData> _LoadExportDataE(String name) throws Throwable {
		ZXZipData zd = ZXZipUtils.DataE(name);
		ZXZipEntry zeCfg = null;
		for (ZXZipEntry ze : zd.Entries) {
			if (!ze.isDirectory() && ze.getName().equalsIgnoreCase("cfg")) {
				zeCfg = ze;
				break;
			}
		}
		if (zeCfg == null)
			throw new Exception("Wrong file");
		long cfgSize = zeCfg.getSize();
		// getSize() is -1 when the size is unknown; the buffer also has to fit in an int-sized
		// array.
		if (cfgSize < 0 || cfgSize > Integer.MAX_VALUE)
			throw new Exception("Wrong file");
		byte[] buf = new byte[(int) cfgSize];
		InputStream stm = null;
		try {
			stm = zd.File.getInputStream(zeCfg);
			int r = ZXUtils.ReadE(stm, buf.length, buf);
			// A short read rejects the file rather than parsing a truncated buffer.
			if (r != buf.length)
				throw new Exception("Wrong file");
		} finally {
			if (stm != null)
				stm.close();
		}
		List<ZXExportItemData> ret = new ArrayList<ZXConfigProvider2.ZXExportItemData>();
		int p = 0;
		// Top-level records follow one another until the buffer ends. Any malformed record throws
		// from FromArrayE.
		while (p < buf.length) {
			ZXExportItemData d = new ZXExportItemData();
			p = d.FromArrayE(buf, p);
			ret.add(d);
		}
		return ret;
	}
	
	private ZXCfgExportImportItemData[] _Convert(List<ZXExportItemData> aExportData) {
		int cnt = aExportData.size(); 
		ZXCfgExportImportItemData[] ret = new ZXCfgExportImportItemData[cnt];
		for (int i = 0; i < cnt; i++) {
			ZXExportItemData ed = aExportData.get(i);
			int chCnt =(ed.Children == null ? 0 : ed.Children.size());
			ZXCfgExportImportItemData[] datas = chCnt == 0 ? null : _Convert(ed.Children);
			ZXCfgExportImportItemData d = new ZXCfgExportImportItemData(ed.ID,0,ed.Name,ed.Show,datas,null);
			// The source record is kept so _Import can read its ID, Cfgs and Children.
			d.CustomData = ed;
			ret[i] = d;
			
		}
		return ret;
	}
	@Override public void Import(String aFilename, ZXCfgExportImportItemData[] aImport, byte aMode) throws Throwable {
		// Works on a copy of the items and on a clone of the config. The result is copied into
		// this only after checks and save succeed.
		ZXCfgExportImportItemData[] datas = ZXCfgExportImportItemData.Clone(aImport);
		boolean startForceOn = false;
		// The "all" item (ID 5) added by CanImport forces every item on.
		for (ZXCfgExportImportItemData d : datas) {
			if (d.On && d.ID == 5) {
				startForceOn = true;
			} 
		}
		_SetOnItems(datas, startForceOn);
		Hashtable<String, String> resultProfileNames = new Hashtable<String, String>(); //<exportedProfName,resultProfName>, только тех, которые имеют настройки
		Hashtable<String, String> resultStyleNames = new Hashtable<String, String>(); //<exportedStyleName,resultStyleName>, только тех, которые имеют настройки 
		ZXConfigProvider2 cfg = (ZXConfigProvider2)Clone();
		ZXBool needgfx = new ZXBool(false);
		ZXBool needInterfaceFont = new ZXBool(false);
		_Import(datas, aMode, null, cfg, resultProfileNames, resultStyleNames, needgfx, needInterfaceFont);
		final boolean needProfileImages = resultProfileNames.size() == 0 ? false : true;
		boolean needFontStyles = resultStyleNames.size() == 0 ? false : true;
		if (needgfx.Val || needProfileImages || needFontStyles || needInterfaceFont.Val) {
			final int UNINIT = 0;
			final int CHANGED = 2;
			int fontFolderState = UNINIT;
			// archive folders ("fonts/<crc32 of family>/") whose files are unpacked to the fonts dir
			HashSet<String> fontFolderToUnpack = null;
			if (needFontStyles) {
				if (fontFolderState == UNINIT) {
					fontFolderState = CHANGED;
					fontFolderToUnpack = new HashSet<String>();
				}
				for (String styleName : resultStyleNames.values()) {
					HashSet<String> families = _GetTTFFamiliesForStyle(cfg, styleName);
					for (String fontFamily : families)
						fontFolderToUnpack.add("fonts/"+ZXUtils.Crc32(fontFamily)+"/");
				}
			}
			if (needInterfaceFont.Val) {
				if (fontFolderState == UNINIT) {
					fontFolderState = CHANGED;
					fontFolderToUnpack = new HashSet<String>();
				}
				fontFolderToUnpack.add("fonts/"+ZXUtils.Crc32(cfg.InterfaceFontName())+"/");
			}
			ZXFileUtils.ZXIGetUniqFilenameListener listener = null;
			final ZXWrapper<ZXZipEntry> zeF = new ZXWrapper<ZXZipEntry>(null);
			final ZXZipData zd = ZXZipUtils.DataE(aFilename);
			for (ZXZipEntry ze : zd.Entries) {
				if (!ze.isDirectory()) {
					zeF.Val = ze;
					String name = ze.getName();
					final String folder = ZXFileUtils.FilePath(name).toLowerCase();
					String filename = ZXFileUtils.FileNameExt(name);
					if (needgfx.Val && folder.equals("icons/"))
						ZXFileUtils.StreamToFileE(ZXZipUtils.OpenE(zd, name), cfg.GfxDir()+filename);
					if (needProfileImages && folder.equals("img/")) {
						ZXBool hasOwnVal = new ZXBool(false);
						final String destFolder = cfg.RootDir()+"images/";
						// Created once and shared. zeF is a wrapper so the listener always sees
						// the entry currently being unpacked. An existing file counts as good only
						// when its size and bytes both match that entry.
						if (listener == null) listener = new ZXFileUtils.ZXIGetUniqFilenameListener() {
							@Override public boolean IsExistingGoodE(String aExists) throws Exception {
								boolean result;
								if (ZXFileUtils.FileSizeE(destFolder+aExists) != zeF.Val.getSize())
									result = false;
								else
									result = ZXFileUtils.IsBodyEqualsE(destFolder+aExists, ZXZipUtils.OpenE(zd, zeF.Val.getName()));
								return result;
							}
						};
						for (String profileName : resultProfileNames.values()) {
							String imgFilename = cfg.BookBackgroundImage(profileName, hasOwnVal);
							// Images are matched by bare file name. On a match the setting is
							// rewritten to the full path of the unpacked copy, and hasOwnVal is
							// kept.
							if (imgFilename.equals(filename)) {
								imgFilename = ZXFileUtils.GetUniqFilenameE(filename, destFolder, listener);
								cfg.BookBackgroundImage(profileName, destFolder+imgFilename, hasOwnVal.Val);
								ZXFileUtils.StreamToFileE(ZXZipUtils.OpenE(zd, name), destFolder+imgFilename);
							}
							imgFilename = cfg.LibraryBackgroundImage(profileName, hasOwnVal);
							if (imgFilename.equals(filename)) {
								imgFilename = ZXFileUtils.GetUniqFilenameE(filename, destFolder, listener);
								cfg.LibraryBackgroundImage(profileName, destFolder+imgFilename, hasOwnVal.Val);
								ZXFileUtils.StreamToFileE(ZXZipUtils.OpenE(zd, name), destFolder+imgFilename);
							}
							imgFilename = cfg.LibraryShelfBackgroundImage(profileName, hasOwnVal);
							if (imgFilename.equals(filename)) {
								imgFilename = ZXFileUtils.GetUniqFilenameE(filename, destFolder, listener);
								cfg.LibraryShelfBackgroundImage(profileName, destFolder+imgFilename, hasOwnVal.Val);
								ZXFileUtils.StreamToFileE(ZXZipUtils.OpenE(zd, name), destFolder+imgFilename);
							}
						}
					}
					if (fontFolderToUnpack != null) {
						for (String toUnpack : fontFolderToUnpack) {
							if (folder.startsWith(toUnpack)) {
								final String destFolder = cfg.RootDir()+"fonts/";
								ZXFileUtils.CreateDirE(destFolder);
								// Font files are flattened into one fonts/ directory. Files with
								// equal names from different families overwrite each other.
								ZXFileUtils.StreamToFileE(ZXZipUtils.OpenE(zd, name), destFolder+filename);
							}
						}
					}
				}
			}
		}
		Collection<String> importedProfiles = resultProfileNames.values(); 
		Collection<String> importedStyles = resultStyleNames.values(); 
		// Mode 0 replaces: profiles and styles that were not imported are deleted. This happens
		// only when at least one of that kind was imported, and only after images were resolved.
		if (aMode == 0) {
			if (importedProfiles.size() != 0) {
				ArrayList<String> tmpProfNames = cfg.LightProfileNames(); 
				for (String pName : tmpProfNames)
					if (!importedProfiles.contains(pName))
						cfg.DelLightProfile(pName);
			}
			if (importedStyles.size() != 0) {
				ArrayList<String> tmpStyleNames = cfg.StyleNames(); 
				for (String sName : tmpStyleNames)
					if (!importedStyles.contains(sName))
						cfg.DelStyle(sName);
			}
		}
		// Each imported profile's style is remapped to the name its style got on import. It
		// becomes "" when that style was not imported.
		for (String name : importedProfiles) {
			String profileStyleName = cfg.LightProfileStyleName(name);
			cfg.iProfiles.get(name).Items.get(ZXCfgKey.LightProfileStyleName).Val(resultStyleNames.containsKey(profileStyleName) ? resultStyleNames.get(profileStyleName) : "");
		}
		cfg._CheckAll();
		cfg._Save(true);
		_Copy(cfg, this);
	}
	private void _Import(ZXCfgExportImportItemData[] aImport, byte aMode, ZXExportItemData aParentCfgPart, ZXConfigProvider2 aCfg, Hashtable<String, String> aResultProfileNames, Hashtable<String, String> aResultStyleNames, ZXBool aOutNeedGfx, ZXBool aOutneedInterfaceFont) {
			for (int i = 0; i < aImport.length; i++) {
				ZXCfgExportImportItemData d = aImport[i];
				ZXExportItemData ed = (ZXExportItemData)(d.CustomData == null ? null : d.CustomData);
				if (ed != null) {
					// IDs 1, 2 and 3 mark a profile, style or common part. Later siblings in this
					// loop and all children write into that part until another such ID replaces
					// it.
					if (ed.ID == 1
							|| ed.ID == 2
							|| ed.ID == 3)
						aParentCfgPart = ed;
					// Children are imported before this item's own Cfgs.
					if (ed.Children != null)
						_Import(d.Children, aMode, aParentCfgPart, aCfg, aResultProfileNames, aResultStyleNames, aOutNeedGfx, aOutneedInterfaceFont);
					if (d.On && ed.Cfgs != null) {
						String exportedPartName = aParentCfgPart == null ? null : aParentCfgPart.Name;
						if (aParentCfgPart != null && aParentCfgPart.ID == 1) {
							if (!aResultProfileNames.containsKey(exportedPartName)) {
								String resultProfileName = _PrepareResultName(exportedPartName, aMode, aCfg.LightProfileNames());
								aResultProfileNames.put(exportedPartName, resultProfileName);
								if (!aCfg.iProfiles.containsKey(resultProfileName)) 
									aCfg.AddLightProfile(resultProfileName);
							}
							String resultProfileName = aResultProfileNames.get(exportedPartName);
							ZXLightProfile profile = aCfg.iProfiles.get(resultProfileName);
							_ProfileFromArray(profile,ed.Cfgs,0);
							// Set after loading so the stored name matches the key it was added
							// under, which may differ from the exported name.
							profile.Items.get(ZXCfgKey.LightProfileName).Val(resultProfileName);
						}
						if (aParentCfgPart != null && aParentCfgPart.ID == 2) {
							if (!aResultStyleNames.containsKey(exportedPartName)) {
								String resultStyleName = _PrepareResultName(exportedPartName, aMode, aCfg.StyleNames());
								aResultStyleNames.put(exportedPartName, resultStyleName);
								if (!aCfg.iAllStyles.containsKey(resultStyleName))
									aCfg.AddStyle(resultStyleName);
							}
							String resultStyleName = aResultStyleNames.get(exportedPartName);
							ZXStyleData style = aCfg.iAllStyles.get(resultStyleName);
							_StyleFromArray(style,ed.Cfgs,0);
							style.Name.Val(resultStyleName);
						}
						if (aParentCfgPart != null && aParentCfgPart.ID == 3) {
							// in mode 0 the imported OPDS list replaces the current one, otherwise old entries are kept
							ArrayList<ZXOPDSData> list = aMode == 0 ? null : aCfg.OPDSList();
							_CommonFromArray(aCfg,ed.Cfgs,0);
							if (ed.ID == 3)
								aOutneedInterfaceFont.Val = true;
							if (list != null) {
								for (ZXOPDSData old : list) {
									boolean add = true;
									for (ZXOPDSData nnew : aCfg.OPDSList()) {
										if (nnew.URL.equalsIgnoreCase(old.URL)) {
											add = false;
											break;
										}
									}
									if (add) 
										aCfg.AddOPDS(old);
								}
							}
						}
					}
					// ID 4 requests unpacking of icons/ into the gfx dir.
					if (d.On && ed.ID == 4)
						aOutNeedGfx.Val = true;
				}
			}
	}
	/**
	 * Only mode 2 renames on a clash: "Day" becomes "Day_imported", then "Day_imported1",
	 * "Day_imported2" and so on. Other modes keep the name, so an existing entry is reused and
	 * overwritten.
	 */
	private static String _PrepareResultName(String aName,byte aMode, ArrayList<String> aExists) {
		String result = aName;
		if (aMode == 2 && aExists.contains(aName)) {
			result += "_imported";
			int num = 0;
			while (true) {
				String test = result+(num == 0 ? "" : num);
				if (!aExists.contains(test)) {
					result = test;
					break;
				}
				num++;
			}
		}
		return result;
	}
	private class ZXExportItemData {
		public int ID;
		public String Name; //name of the exported profile, style or part
		public boolean Show;
		public byte[] Cfgs;
		public List<ZXExportItemData> Children = null;
		public int LengthE() throws Exception {
			byte[] name = this.Name.getBytes("UTF-8");
			int cfgLength = this.Cfgs == null ? 0 : this.Cfgs.length;
			// Record size in bytes including all nested children: 4 total length, 4 ID, 1 Show, 2
			// name length, name, 4 cfg length, cfg bytes, 2 child count. A name "abc" with no cfgs
			// and no children gives 4+4+1+2+3+4+0+2 = 20.
			int length = 4+4+1+2+name.length+4+cfgLength+2;
			if (Children != null)
				for (ZXExportItemData d : Children)
					length+=d.LengthE();
			return length;
		}
		public int ToArrayE(byte[] aBuf, int aPos) throws Exception {
			byte[] name = this.Name.getBytes("UTF-8");
			int cfgLength = this.Cfgs == null ? 0 : this.Cfgs.length;
			short childrenCnt = (short) (this.Children == null ? 0 : this.Children.size());
			int pos = ZXUtils.ToByteArray(LengthE(),aBuf,aPos);
			pos = ZXUtils.ToByteArray(ID,aBuf,pos);
			aBuf[pos++] = (byte)(Show ? 1 : 0);
			pos = ZXUtils.ToByteArray((short)name.length,aBuf,pos);
			pos = ZXUtils.ToByteArray(name,aBuf,pos);
			pos = ZXUtils.ToByteArray(cfgLength,aBuf,pos);
			if (cfgLength != 0)
				pos = ZXUtils.ToByteArray(Cfgs,aBuf,pos);
			pos = ZXUtils.ToByteArray(childrenCnt,aBuf,pos);
			if (childrenCnt != 0) 
				for (ZXExportItemData d : this.Children)
					pos = d.ToArrayE(aBuf,pos);
			return pos;
		}
		private void _CheckRangeE(byte[] aBuf, int aPos, int aLength) throws Exception {
			// Compared as aPos > length - aLength so that a huge aLength cannot overflow aPos +
			// aLength. A negative length, such as a short name length above 32767, also throws.
			// For a 10-byte buffer, pos 8 and length 4: 8 > 6 throws.
			if (aLength < 0 || aPos < 0 || aPos > aBuf.length - aLength)
				throw new Exception("Wrong file");
		}
		public int FromArrayE(byte[] aBuf, int aPos) throws Throwable {
			int pos;
			_CheckRangeE(aBuf, aPos, 4+4+1+2);
			// The stored total length is skipped; parsing relies on the field lengths that follow.
			ZXUtils.IntFromByteArray(aBuf,aPos); //total length, not needed here
			pos = aPos+4;
			this.ID = ZXUtils.IntFromByteArray(aBuf,pos);
			pos+=4;
			this.Show = aBuf[pos++] == 1;
			short nameLength = ZXUtils.ShortFromByteArray(aBuf,pos);
			pos+=2;
			_CheckRangeE(aBuf, pos, nameLength);
			this.Name = new String(aBuf,pos,nameLength,"UTF-8");
			pos+=nameLength;
			_CheckRangeE(aBuf, pos, 4);
			int cfgLength = ZXUtils.IntFromByteArray(aBuf,pos);
			pos+=4;
			_CheckRangeE(aBuf, pos, cfgLength);
			if (cfgLength != 0) {
				this.Cfgs = ZXUtils.ByteArrayFromByteArray(aBuf,pos,cfgLength);
				pos+=cfgLength;
			}
			_CheckRangeE(aBuf, pos, 2);
			short childrenCnt = ZXUtils.ShortFromByteArray(aBuf, pos);
			pos+=2;
			// A negative count can only come from a corrupt file.
			if (childrenCnt < 0)
				throw new Exception("Wrong file");
			for (short i = 0; i < childrenCnt; i++) {
				if (this.Children == null) 
					this.Children = new ArrayList<ZXExportItemData>(childrenCnt);
				ZXExportItemData ch = new ZXExportItemData();
				pos = ch.FromArrayE(aBuf, pos);
				this.Children.add(ch);
			}
			return pos;
		}
	}
}
