/*
 * Loads, checks and tracks changes to the reader's settings, which live in three hash tables:
 * common items keyed by config key, light profiles keyed by name and styles keyed by name. InitE
 * creates the working directories, then _LoadE reads the common, style and profile files in that
 * order. For each it tries the newer file name first and falls back to older formats, whose pixel
 * values are rescaled to DPI units. Binary records are walked by position, unknown keys are
 * skipped by their stored length, and each loaded item has its changed flag reset. _CheckAll then
 * writes every value back through its setter and repairs the current style and profile names, and
 * IsChanged later reports whether any item, name or list has changed.
 */
package CaldeNor.ZXReader.ZXConfigProvider2;
import CaldeNor.ZXReader.ZXDebugs;
import CaldeNor.ZXReader.ZXFileUtils;
import CaldeNor.ZXReader.ZXInterfaces.ZXIConfigProvider;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXUtils;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Hashtable;

public class ZXConfigProvider2 implements ZXIConfigProvider{

	@Override
	public void InitE() throws Exception{
		
		// Directories are created before _LoadE because load failures are written to
		// CrashDir()+"cfgLoad.txt"; iInited becomes true only if every step returns without
		// throwing.
		ZXFileUtils.CreateDirE(RootDir());
		ZXFileUtils.CreateDirE(CrashDir());
		ZXFileUtils.CreateDirE(GfxDir());
		ZXFileUtils.CreateDirE(TempDir());
		
		{//.nomedia for GfxDir
			// The empty file is made only when missing and closed at once, since only its presence
			// matters; a null from CreateFile leaves nothing to close.
			String fname=GfxDir()+".nomedia";
			if (!ZXFileUtils.IsFileExists(fname)){
				RandomAccessFile f=ZXFileUtils.CreateFile(fname);
				if (f!=null){
					f.close();
				}
			}
		}
		
		ZXFileUtils.CreateDirE(ConfigDir());
		ZXFileUtils.CreateDirE(DownloadCacheDir());
		ZXFileUtils.CreateDirE(DSLIndexDir());
		_LoadE();
		iInited=true;
	}
	
	/**
	 * Stays false until InitE has finished both the load and the check.
	 */
	private boolean iInited=false;
	
	@Override
	public boolean Inited() {
		return iInited;
	}	
	
	
	/**
	 * Writing each value back through Val(...) runs whatever the item's setter enforces on loaded
	 * data, for common items, each profile's items and each element of each style.
	 */
	private void _CheckAll() {
		for(ZXCfgItemBase ci:iItems.values()){
			ci.Val(ci.Val());
		}//for(ZXCfgItemBase ci:iItems.values()){
		
		for(ZXLightProfile p:iProfiles.values()){
			for(ZXCfgItemBase ci:p.Items.values()){
				ci.Val(ci.Val());
			}//for(ZXCfgItemBase ci:p.Items.values()){
		}//for(ZXLightProfile p:iProfiles.values()){
		
		for(ZXStyleData sd:iAllStyles.values()){
			for(ZXBookElementStyleData besd:sd.Items.values()){
				for(ZXCfgItemBase ci:besd.Items.values()){
					ci.Val(ci.Val());
				}//for(ZXCfgItemBase ci:besd.Items.values()){
			}//for(ZXBookElementStyleData besd:sd.Items.values()){
		}//for(ZXStyleData sd:iAllStyles.values()){
		
		// Done before the current style is chosen, so profiles naming a style that was not loaded
		// get an empty style name.
		_CheckLightProfileStyle();
	
		String curStyleName=CurrentStyleName();
		if (iAllStyles.get(curStyleName)==null){
			// The first key in Hashtable enumeration order is not sorted or insertion order; an
			// empty table makes nextElement throw NoSuchElementException.
			CurrentStyleName(iAllStyles.keys().nextElement());
		}
		_SetCurrrentStyle();
		
		String curLightProfileName=CurrentLightProfileName();
		if (iProfiles.get(curLightProfileName)==null){
			CurrentLightProfileName(iProfiles.keys().nextElement());
		}
		_SetCurrrentProfile();
		
		IsMenuPossible(true);
		
	}

	private void _CheckLightProfileStyle() {
		// For example, a profile naming "Night" when only "Day" was loaded ends up with "".
		ArrayList<String> styles=StyleNames();
		for(String profileName:LightProfileNames()){
			String styleName=this.LightProfileStyleName(profileName);
			if(!styles.contains(styleName)){
				this.LightProfileStyleName(profileName, "");
			}
		}
	}

	@Override
	public boolean IsConfigExists() {
		String cfgDir=ConfigDir();
		// The 239 file names are checked along with the older 200 and 227 ones.
		return ZXFileUtils.IsFileExists(cfgDir+"common.239") ||
		ZXFileUtils.IsFileExists(cfgDir+"styles.239") ||
		ZXFileUtils.IsFileExists(cfgDir+"profiles.239") ||
		ZXFileUtils.IsFileExists(cfgDir+"common.200") ||
		ZXFileUtils.IsFileExists(cfgDir+"styles.200") ||
		ZXFileUtils.IsFileExists(cfgDir+"styles.227") ||
		ZXFileUtils.IsFileExists(cfgDir+"profiles.200")
		;
	}

	/**
	 * Keyed by the string value of each profile's LightProfileName item.
	 */
	private Hashtable<String, ZXLightProfile> iProfiles;
	/**
	 * Keyed by each style's Name value.
	 */
	private Hashtable<String, ZXStyleData> iAllStyles;	
	
	private void _LoadE() {
		
		// Common items load first because _PXToDPI reads DpiUnitDivide from iItems and
		// _Common200ToProfile copies common values into profiles. A loader returns false only when
		// its file is absent, so an older file is tried only if the newer one does not exist, and
		// rescaling applies only to data read from an older file.
		String cfgDir=ConfigDir();
		
		Short kPXToDPI[];
		Short kPXToDPInoText[];
		
		
		{
			
			if (!_LoadCommon239(cfgDir+"common.239")){
				if (_LoadCommon200(cfgDir+"common.200")){
					
					for(ZXLightProfile profile:iProfiles.values()){
						// Margin and page keys that common.200 held are copied into each profile
						// already present in iProfiles.
						_Common200ToProfile(profile);
					}//for(ZXLightProfile profile:iProfiles.values()){
					
					kPXToDPI=new Short[]{ZXCfgKey.NewParagraphOffset,
							ZXCfgKey.InterfaceMinItemHeight,
							ZXCfgKey.InterfaceFontSize,
							ZXCfgKey.InfobarProgressHeight,
							ZXCfgKey.LinkActivationZone,
							ZXCfgKey.InfobarLongSideMargin,
							ZXCfgKey.InfobarLeftMargin,
							ZXCfgKey.InfobarRightMargin,							
					};
					_PXToDPI(iItems, kPXToDPI, null);
				}//if (_LoadCommon200(cfgDir+"common.200")){
			}//if (!_LoadCommon239(cfgDir+"common.239")){
			
		}
		
		{
			if (!_LoadStyles239(cfgDir+"styles.239")){
				// Short-circuits, so styles.200 is read only when styles.227 does not exist.
				if (_LoadStyles227(cfgDir+"styles.227") || _LoadStyles200(cfgDir+"styles.200")){
					
					kPXToDPI=new Short[]{
							ZXCfgKey.StyleFontSize,
							ZXCfgKey.StyleParagraphTopOffset,
							ZXCfgKey.StyleParagraphBottomOffset,
							ZXCfgKey.StyleParagraphLeftOffset,
							ZXCfgKey.StyleParagraphRightOffset,

							ZXCfgKey.StyleParagraphBetweenLinesInterval
					};

					kPXToDPInoText=new Short[]{
							ZXCfgKey.StyleFontSize
					};

					for(ZXStyleData styleData:iAllStyles.values()){
						for(byte b:styleData.Items.keySet()){
							byte bels=b;
							ZXBookElementStyleData beld = styleData.Items.get(bels);
							// For element keys other than 0 and 10, StyleFontSize is passed as the
							// ignore list, so only those two elements get their font size
							// rescaled; the offsets are rescaled for all elements.
							_PXToDPI(beld.Items, kPXToDPI,(bels!=0 && bels!=10) ? kPXToDPInoText : null);
						}//for(byte b:styleData.Items.keySet()){
					}//for(ZXStyleData styleData:iAllStyles.values()){
				}//if (_LoadStyles227(cfgDir+"styles.227") || _LoadStyles200(cfgDir+"styles.200")){
			}//if (!_LoadStyles239(cfgDir+"styles.239")){
		}
		
		{
			if (!_LoadProfiles239(cfgDir+"profiles.239")){
				if (_LoadProfiles200(cfgDir+"profiles.200")){
					kPXToDPI=new Short[]{
							ZXCfgKey.PagesBindingWidth,
							ZXCfgKey.BookLeftMargin,
							ZXCfgKey.BookRightMargin,
							ZXCfgKey.BookTopMargin,
							ZXCfgKey.BookBottomMargin,
							ZXCfgKey.LibraryItemLeftMargin,
							ZXCfgKey.LibraryItemRightMargin,
							ZXCfgKey.LibraryItemTopMargin,
							ZXCfgKey.LibraryItemBottomMargin
					};
					// If profiles.200 holds no record, iProfiles keeps its earlier entries and
					// those are rescaled instead.
					for(ZXLightProfile pData:iProfiles.values()){
						_PXToDPI(pData.Items, kPXToDPI, null);
					}//for(ZXLightProfile pData:iProfiles.values()){
				}//if (_LoadProfiles200(cfgDir+"profiles.200")){
			}//if (!_LoadProfiles239(cfgDir+"profiles.239")){
		}
		// Runs even when no config file existed.
		_CheckAll();
	}

	/**
	 * Reads the whole file into memory and parses profile records while at least two bytes remain.
	 * Returns true whenever the file exists, even if parsing throws; the exception is logged and
	 * profiles parsed up to that point stay.
	 */
	private boolean _LoadProfiles200(String aFilename) {
		boolean res=false;

		RandomAccessFile file;
		
		if (ZXFileUtils.IsFileExists(aFilename)){
			
			res=true;
			try {
				boolean first=true;
				file=ZXFileUtils.OpenFileE(aFilename, true);
				int length=(int) file.length();
				byte[] buf=new byte[length];
				length=file.read(buf, 0, buf.length);
				file.close();
				int p=0;
				while(p+2<=length){
					ZXLightProfile profile=new ZXLightProfile(true);
					
					// Seeding from common items first means keys the record lacks keep the common
					// values.
					_Common200ToProfile(profile);
					p=_ProfileFromArray(profile, buf, p);
					if (first){
						first=false;
						// Cleared only once the first record has parsed, so a file shorter than
						// two bytes, or one that throws on its first record, leaves the existing
						// profiles.
						iProfiles.clear();
					}
					// A later record with the same name replaces an earlier one.
					iProfiles.put((String)profile.Items.get(ZXCfgKey.LightProfileName).Val(),profile);
				}//while(p+2<=length){
			} catch (Exception ex) {
				//not exist or corrupted
				ZXDebugs.ExceptionToFile(CrashDir()+"cfgLoad.txt", ex);
				ZXDebugs.LogPermanent(ZXUtils.PrepareExceptionForMessage(ex));
			}
			
			
		}//if (ZXFileUtils.IsFileExists(aFilename)){
		return res;
	}

	/**
	 * A style record is a two-byte length, then the name as its item loads it, then the element
	 * body; the length counts everything after the length bytes. Returning p1 rather than p keeps
	 * the next record aligned with the declared length even if the body parse ends elsewhere; the
	 * mismatch is only logged.
	 */
	private static int _StyleFromArray(ZXStyleData aStyle, byte[] aBuf, int aPos) {
		int p=aPos;
		int p1;
		short sl=ZXUtils.ShortFromByteArray(aBuf, p);p+=2;
		p1=p+sl;
		
		p=aStyle.Name.Load(aBuf, p);
		aStyle.Name.ResetChanged();
		
		p=_LoadStyleBody227(p1, aBuf, p, aStyle.Items);
		
		if (p!=p1){
			ZXDebugs.LogPermanent("Load styles p!=p1 (%i!=%i)", p,p1);
		}
		
		return p1;
	}

	/**
	 * A record is a two-byte length sl followed by entries of two-byte key, two-byte value length
	 * and value. E.g. at aPos 0 with sl 8 and one entry with a four-byte value, p goes 2, 6, 10
	 * and p1 is 10. A Load result of -1 ends the record, and returning p1 still moves on to the
	 * next one.
	 */
	private static int _ProfileFromArray(ZXLightProfile aProfile, byte[] aBuf, int aPos) {
		int p=aPos;
		int p1;
		short sl=ZXUtils.ShortFromByteArray(aBuf, p);p+=2;
		p1=p+sl;
		
		short key;
		short valL;
		ZXCfgItemBase ci;
		while(p!=p1){
			key = ZXUtils.ShortFromByteArray(aBuf, p);p+=2;
			valL = ZXUtils.ShortFromByteArray(aBuf, p);p+=2;
			
			ci=aProfile.Items.get(key);
			if (ci==null){
				p+=valL;
			}else{
				p=ci.Load(aBuf, p);
				if (p==-1){
					break;
				}
				// Without the reset, freshly loaded values would count as changes in IsChanged.
				ci.ResetChanged();
			}
		}//while(p!=p1){
		
		if (p1!=p){
			ZXDebugs.LogPermanent("Load profiles p!=p1 (%i!=%i)", p,p1);
		}
		
		return p1;
	}

	/**
	 * Returns false only when the file is absent, which lets _LoadE fall back to common.200.
	 */
	private boolean _LoadCommon239(String aFilename) {
		//!!! not impl
		return _LoadCommon200(aFilename);
	}

	

	private boolean _LoadProfiles239(String aFilename) {
		//!!! not impl
		return _LoadProfiles200(aFilename);
	}

	private boolean _LoadStyles239(String aFilename) {
		//!!! not impl	
		return _LoadStyles227(aFilename);
	}

	/**
	 * Converts values stored in pixels into units of dpi/DpiUnitDivide. dpi/div is float
	 * division, so dpi 240 with divisor 160 gives unit 1.5. Every listed key must exist in items.
	 */
	private void _PXToDPI(Hashtable<Short, ZXCfgItemBase> items,
			Short[] aKeysPXToDPI, Short[] aKeysIgnore) {
		int dpi=ZXApp.System().DPI();
		short div=(Short)iItems.get(ZXCfgKey.DpiUnitDivide).Val();
		// With unit 1.5, a Short of 30 becomes round(20.0)=20 and 25 becomes round(16.67)=17.
		float unit=(float)dpi/div;
		
		for(Short key:aKeysPXToDPI){
			
			if (aKeysIgnore!=null){
				boolean ignore=false;
				for(Short keyIgnore:aKeysIgnore){
					// equals compares the boxed Short values; == would compare references.
					if (keyIgnore.equals(key)){
						ignore=true;
						break;
					}
				}//for(Short keyIgnore:aKeysIgnore){
				if (ignore){
					continue;
				}
			}//if (aKeysIgnore!=null){
			
			Object val=items.get(key).Val();
			Number number=null;
			
			// Each branch keeps the item's original numeric type: Math.round on a float gives an
			// int, which is narrowed back to short or byte before it reaches the setter.
			if (val instanceof Short){
				Short num=(Short)val;
				number=new Short((short)Math.round(num.shortValue()/unit));//!!!Math.floor?
				Math.round(num/unit);
			}//if (val instanceof Short){

			if (val instanceof Byte){
				Byte num=(Byte)val;
				number=new Byte((byte)Math.round(num.byteValue()/unit));//!!!Math.floor?
				Math.round(num/unit);
			}//if (val instanceof Byte){
			
			if (val instanceof Integer){
				Integer num=(Integer)val;
				number=new Integer((int)Math.round(num/unit));//!!!Math.floor?
				Math.round(num/unit);
			}

			items.get(key).Val(number);
		}//for(Short key:aKeysPXToDPI){
	}

	/**
	 * Same file pattern as profiles, but with style records; iAllStyles is cleared only after the
	 * first record, and a duplicate name replaces the earlier style.
	 */
	private boolean _LoadStyles227(String aFilename) {
		boolean res=false;

		RandomAccessFile file;
		
		if (ZXFileUtils.IsFileExists(aFilename)){
			
			res=true;
			try {
				boolean first=true;
				file=ZXFileUtils.OpenFileE(aFilename, true);
				int length=(int) file.length();
				byte[] buf=new byte[length];
				length=file.read(buf, 0, buf.length);
				file.close();
				int p=0;
				while(p+2<=length){
					ZXStyleData style=new ZXStyleData();
					p=_StyleFromArray(style, buf, p);
					if (first){
						first=false;
						iAllStyles.clear();
					}
					iAllStyles.put(style.Name.Val(), style);
				}//while(p+2<=length){
			} catch (Exception ex) {
				//not exist or corrupted
				ZXDebugs.ExceptionToFile(CrashDir()+"cfgLoad.txt", ex);
				ZXDebugs.LogPermanent(ZXUtils.PrepareExceptionForMessage(ex));
			}
			
			
		}//if (ZXFileUtils.IsFileExists(aFilename)){
		return res;
	}

	
	/**
	 * Each section is a one-byte element key, a two-byte length slp, then key, length and value
	 * entries. E.g. at p 0 with key 3, slp 6 and one entry holding a two-byte value, p0 is 3, p1
	 * is 9, and the entry ends at 3+4+2=9. Afterwards p is set to p0+slp, so parsing resumes at
	 * the declared section end however the entries went.
	 */
	protected static int _LoadStyleBody227(int pAfterLast, byte[] buf, int p, Hashtable<Byte, ZXBookElementStyleData> aItems) {
		int p0;
		int p1;
		short slp;
		byte styleKey;
		short key;
		short vall;
		ZXBookElementStyleData style;

		while(p+1<=pAfterLast){
			//load styles
			styleKey = buf[p];p++;
			if (p+2>pAfterLast){
				// A key byte with fewer than two bytes after it ends the body, and the position
				// just past that byte is returned.
				return p;
			}				
			
			slp = ZXUtils.ShortFromByteArray(buf, p);p+=2;
			
			// Sections are matched only to elements already in aItems; none are created.
			style = aItems.get(styleKey);
			p0=p;
			p1=p+slp;
			
			while(p!=p1 && p+2<=pAfterLast){
				key = ZXUtils.ShortFromByteArray(buf, p);p+=2;
				vall = ZXUtils.ShortFromByteArray(buf, p);p+=2;
				
				ZXCfgItemBase ci=style.Items.get(key);
				if (ci==null){
					p+=vall;
				}else{
					p=ci.Load(buf, p);
					if (p==-1){
						break;
					}//if (p==-1){
					ci.ResetChanged();
				}//if (ci==null){else
			}//while(p!=p1 && p+2<=pAfterLast){
			if (p>p1){
				ZXDebugs.LogPermanent("Load stylebody p>p1 (%i>%i)", p,p1);
			}
			p=p0+slp;
		}//while(p+1<=pAfterLast){
		return p;
	}
	
	
	
	
	private boolean _LoadStyles200(String aFilename) {
		boolean res=false;
		RandomAccessFile file;
		
		if (ZXFileUtils.IsFileExists(aFilename)){
			res=true;
			try {
				file=ZXFileUtils.OpenFileE(aFilename, true);
				int length=(int) file.length();
				byte[] buf=new byte[length];
				length=file.read(buf, 0, buf.length);
				file.close();
				int p=0;
				// This older format is one style body with no name or length prefix. It goes into
				// the first style in enumeration order, bounded by the bytes actually read, and
				// iAllStyles is not cleared.
				_LoadStyleBody227(length, buf, p, iAllStyles.get(iAllStyles.keys().nextElement()).Items);
			} catch (Exception ex) {
				//not exist or corrupted
				ZXDebugs.ExceptionToFile(CrashDir()+"cfgLoad.txt", ex);
				ZXDebugs.LogPermanent(ZXUtils.PrepareExceptionForMessage(ex));
			}
		}//if (ZXFileUtils.IsFileExists(aFilename)){
		return res;
	}		
	
	
	
	
	
	/**
	 * Returns true whenever the file exists, even if parsing throws. Parsing runs to buf.length,
	 * not to the count read returns.
	 */
	private boolean _LoadCommon200(String aFilename) {
		boolean res=false;
		if (ZXFileUtils.IsFileExists(aFilename)){
			try {
				RandomAccessFile file=ZXFileUtils.OpenFileE(aFilename, true);
				int length=(int) file.length();
				byte[] buf=new byte[length];
				file.read(buf, 0, buf.length);
				file.close();
				_CommonFromArray(this, buf,0);
			} catch (Exception ex) {
				ZXDebugs.LogPermanent(ZXUtils.PrepareExceptionForMessage(ex));
				ZXDebugs.ExceptionToFile(CrashDir()+"cfgLoad.txt", ex);
			}
			res=true;
		}//if (ZXFileUtils.IsFileExists(aFilename)){
		return res;		
	}
	
	
	/**
	 * Parses flat key, length and value entries until fewer than two bytes remain; a -1 from Load
	 * stops the rest of the buffer, leaving later items at their current values.
	 */
	private static void _CommonFromArray(ZXConfigProvider2 aCfg, byte[] buf, int p) {
		int p1;
		short key;
		short valL;
		ZXCfgItemBase ci;
		int length=buf.length;
		while(p+2<=length){
			key = ZXUtils.ShortFromByteArray(buf, p);p+=2;
			valL = ZXUtils.ShortFromByteArray(buf, p);p+=2;
			ci = aCfg.iItems.get(key);
			if (ci==null){
				p+=valL;
			}else{
				p1=ci.Load(buf, p);
				if (p1==-1){
					break;
				}//if (p1==-1){
				p=p1;
				ci.ResetChanged();
			}//if (ci==null){else
		}//while(p+2<=length){
	}	

	/**
	 * Each listed key must exist in both tables, or get returns null and calling Val on it throws
	 * NullPointerException.
	 */
	private void _Common200ToProfile(ZXLightProfile aProfile) {
		short keysToMove[]={
				ZXCfgKey.BookLeftMargin,
				ZXCfgKey.BookRightMargin,
				ZXCfgKey.BookTopMargin,
				ZXCfgKey.BookBottomMargin,
				ZXCfgKey.LandscapePageCnt,
				ZXCfgKey.PagesBindingWidth,
				ZXCfgKey.LibraryItemLeftMargin,
				ZXCfgKey.LibraryItemRightMargin,
				ZXCfgKey.LibraryItemTopMargin,
				ZXCfgKey.LibraryItemBottomMargin
				};
		
		for(short key:keysToMove){
			aProfile.Items.get(key).Val(iItems.get(key).Val());
		}//for(short key:keysToMove){
		
		return;
	}
	
	
	/**
	 * Common items keyed by config key; DpiUnitDivide is read from here for every rescale.
	 */
	private Hashtable<Short, ZXCfgItemBase> iItems;
	/**
	 * When set, the matching check reports a change without scanning any items.
	 */
	private boolean iProfilesListChanged;
	private boolean iStylesListChanged;

	@Override
	public boolean IsChanged() {
		// Stops at the first group that reports a change.
		return _IsCommonChnaged() || _IsStylesChanged() || _IsLightProfilesChanged();
	}

	private boolean _IsLightProfilesChanged() {
		if (!iProfilesListChanged){
			for(ZXLightProfile pd:iProfiles.values()){
				for(ZXCfgItemBase ci:pd.Items.values()){
					if (ci.Changed()){
						return true;
					}
				}
			}//for(ZXLightProfile pd:iProfiles.values()){
			return false;
		}
		return true;
	}

	/**
	 * Besides the items of each element, each style's Name is also checked for changes.
	 */
	private boolean _IsStylesChanged() {
		if (!iStylesListChanged){
			for(ZXStyleData sd:iAllStyles.values()){
				if (sd.Name.Changed()){
					return true;
				}
				for(ZXBookElementStyleData besd:sd.Items.values()){
					for(ZXCfgItemBase ci:besd.Items.values()){
						if (ci.Changed()){
							return true;
						}
					}
				}
			}//for(ZXStyleData sd:iAllStyles.values()){
			return false;
		}
		return true;
	}

	private boolean _IsCommonChnaged() {
		for(ZXCfgItemBase ci:iItems.values()){
			if (ci.Changed()){
				return true;
			}
		}
		return false;
	}

	@Override
	public void Save() {
		this._Save(false);
	}

	
}
