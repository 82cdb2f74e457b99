/*
 * Turns a book file into a metadata record and a browsable structure of sections, paragraphs and
 * fragments held by the ZXNDK layer, while the reading of each format is left to subclasses.
 * CreateE picks a subclass by format code and rejects it unless its constructor opened a book
 * handle. FastParseE or FullParseE must then run before any accessor, because _ParseE builds the
 * three readers on that handle and calls the subclass's _ParseE, _MetaE and _CoverE to fill the
 * record. Later calls read the structure through the inner reader classes, which unpack int arrays
 * returned by ZXNDK on every request. Text comes through GetTextE, which handles marker, resource
 * and line-break fragments itself before passing the rest to _GetTextE. Images are cached in the
 * app-wide image store under keys built from the source path, Close releases both the handle and
 * those images, and a debug flag makes each parse also dump the whole structure as UTF-16LE text.
 */
package CaldeNor.ZXReader.ZXBookParser;

import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXCommon.ZXCharArray;
import CaldeNor.ZXReader.ZXCommon.ZXMessageException;
import CaldeNor.ZXReader.ZXCommon.ZXString;
import CaldeNor.ZXReader.ZXCommon.ZXZipData;
import CaldeNor.ZXReader.ZXDebugs;
import CaldeNor.ZXReader.ZXFileUtils;
import CaldeNor.ZXReader.ZXInterfaces.ZXIBookFileParser;
import CaldeNor.ZXReader.ZXNDK;
import CaldeNor.ZXReader.ZXReader2.ZXApp;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Subclasses must open their book in ZXNDK during construction and store the handle in
 * iBookJNIIndex, because CreateE checks it right after the constructor returns and never sets it
 * itself.
 */
public abstract class ZXBookFileParserBase implements ZXIBookFileParser
	{
	/**
	 * Format code given to CreateE, copied into every metadata record as Type.
	 */
	private byte iType;
	protected ZXZipData iZipData;
	/**
	 * The three readers are created by _ParseE, so they are null until a parse has run, and any
	 * getter below that is called earlier throws NullPointerException.
	 */
	protected ZXLSDJNIFragments iFragments;
	protected ZXLSDJNISections iSections;
	protected ZXLSDJNIParagraphs iParagraphs;
	private ZXBookMetaData iMeta;
	/**
	 * Handle of the book in ZXNDK, where -1 means none was opened. CreateE rejects that value and
	 * Close skips the native close for it. Every reader and native query in this class passes this
	 * value.
	 */
	protected int iBookJNIIndex=-1;
	/**
	 * Cache location given to the last parse, kept for subclasses; this class only stores it.
	 */
	protected String iCache;
	/**
	 * Source path of the last parse, used for the title fallback and inside every image cache key,
	 * so it must be set before images are cached or released.
	 */
	protected String iFilenameOrig;

	/**
	 * Lowercase genre code mapped to a string resource ID, built lazily on the first
	 * _ConvertCodeGenreE call and shared by all parser instances.
	 */
	private static Hashtable<String, Integer> iCodeGenreToNormal;
	


//====================================================================

	public static ZXIBookFileParser CreateE(byte aFormat) throws Exception{
		// Format codes 0 to 4 map to the TXT, FB2, DOCX, EPUB and HTML parsers, and any other code
		// throws before an object is made. Example: CreateE((byte)3) builds a ZXEPUBFileParser
		// and, if its constructor left a handle, returns it with iType 3.
		ZXBookFileParserBase ret=null;
		switch(aFormat){
			case 0: ret=new ZXTXTFileParser(); break;
			case 1: ret=new ZXFB2FileParser(); break;
			case 2: ret=new ZXDOCXFileParser(); break;
			case 3: ret=new ZXEPUBFileParser(); break;
			case 4: ret=new ZXHTMLFileParser(); break;
			default: throw new Exception("unknown format "+aFormat);
		}
		
		// A handle still at -1 means the subclass constructor did not open the book, so the object
		// is dropped and the caller gets an exception instead of a parser with no book behind it.
		if(ret.iBookJNIIndex==-1)
			throw new Exception("Adapter can't be created");
		// iType is set only here, so a parser built directly with new keeps the default byte 0 as
		// its format in the metadata.
		ret.iType=aFormat;
		return ret;
	}	
//====================================================================

	public void Close(){
		// The native book is released only if one was opened. Then every image in the shared store
		// whose key starts with this book's prefix is removed, so images cached by GetImageE do
		// not outlive the parser. Before any parse, the prefix contains the text null in place of
		// a path because iFilenameOrig is still null.
		if(iBookJNIIndex!=-1)
			ZXNDK.Instance.CloseBook(iBookJNIIndex);
		ZXApp.Images().DelByPrefix(_ImageIDPrefix());
	}
//====================================================================

	public ZXBookMetaData FastParseE(String aFilename, String aCache) throws Exception{
		// Fast parse passes an empty charset so the subclass chooses one, and isFast true so VSize
		// stays the file size. It always asks for both metadata and cover.
		return _ParseE(aFilename, aCache, "", true, true, true);
	}
//====================================================================

	public ZXBookMetaData FullParseE(String aFilename, String aCache, String aCharset, boolean aNeedMeta, boolean aNeedCover) throws Exception{
		// Full parse passes the caller's charset and flags. With isFast false, VSize is taken from
		// the book body section once parsing ends.
		return _ParseE(aFilename, aCache, aCharset, false, aNeedMeta, aNeedCover);
	}
//====================================================================

	private ZXBookMetaData _ParseE(String aFilename, String aCache, String aCharset, boolean aIsFast, boolean aNeedMeta, boolean aNeedCover) throws Exception{
		// Order matters here. Both file checks run before any state changes. The readers must
		// exist with the current handle before the subclass parse fills the native structure. The
		// metadata record is built only afterwards, from what that parse reported. A missing file
		// raises a ZXMessageException carrying the path and the localized not-exist text.
		if(!ZXFileUtils.IsFileExists(aFilename))
			throw new ZXMessageException(aFilename+"\r\n"+ZXApp.Strings().Get(R.string.not_exist));
			
		int fileSize=ZXFileUtils.FileSizeE(aFilename);
		
		// A size of zero or below is rejected as an empty file, so a subclass parse never runs on
		// an empty source.
		if(fileSize<=0) throw new Exception(aFilename+" "+ZXApp.Strings().Get(R.string.is_empty));

		iFilenameOrig=aFilename;
		// Each reader copies the handle when it is built, and they are rebuilt on every parse.
		// Nothing in this class changes iBookJNIIndex after construction, so all three keep
		// pointing at the same book.
		iSections=new ZXLSDJNISections(iBookJNIIndex);
		iParagraphs = new ZXLSDJNIParagraphs(iBookJNIIndex);
		iFragments = new ZXLSDJNIFragments(iBookJNIIndex);
		
		// In/out holder: the subclass may replace the requested charset with the one it detected
		// or used, and that final value is what goes into the metadata. A fast parse starts it
		// empty.
		ZXString inOutCharset=new ZXString(aCharset);
		iCache=aCache;
	
		_ParseE(aFilename, aIsFast, inOutCharset);
		
		iMeta=new ZXBookMetaData();
		iMeta.Charset=inOutCharset.Val;
		iMeta.Src=aFilename;
		iMeta.SrcSize=fileSize;
		// VSize starts as the source's byte size and stays so on a fast parse or when no section
		// has type 2. Example: a 1000-byte file whose body section has VLength 800 gets VSize 800
		// after a full parse and 1000 after a fast one.
		iMeta.VSize=iMeta.SrcSize;
		iMeta.Type=iType;
		
		if(!aIsFast){
			// Only the first section of type 2 counts, because the break stops the scan there.
			for(int t=0; t<iSections.Count(); t++){
				ZXLSDSection s=iSections.GetE(t);
				// book body section
				if(s.Type==2){
					iMeta.VSize=s.VLength;
					break;
				}
				}
			}
		

		// The debug dump reads the author, genre and sequence lists of iMeta, so metadata is
		// collected whenever the debug flag is on, even if the caller did not ask for it.
		if(aNeedMeta || (ZXDebugs.WriteLSDAsText)){
			ArrayList<String> authors=new ArrayList<String>();
			ZXString comment=new ZXString("");
			ArrayList<String> genres=new ArrayList<String>();
			ArrayList<ZXSequenceData> sequences=new ArrayList<ZXIBookFileParser.ZXSequenceData>();
			ZXString title=new ZXString("");
			
			// The subclass fills the five holders in place. Lists start empty and strings start as
			// empty text, so anything it leaves alone comes out empty rather than null.
			_MetaE(title, authors, genres, sequences, comment);
			// A title of only whitespace counts as missing and is replaced by the file name from
			// ZXFileUtils.FileName, so every collected record has some title.
			if(title.Val.trim().length()==0){
				title.Val=ZXFileUtils.FileName(iFilenameOrig);
				}
			
			iMeta.Authors=authors;
			iMeta.Comment=comment.Val;
			iMeta.Genres=genres;
			iMeta.Sequences=sequences;
			iMeta.Title=title.Val;
			}

		if(aNeedCover){
			// _CoverE may return a Bitmap, a byte array or null; the base version returns only a
			// Bitmap or null, and overrides can return raw bytes. Each field takes the object only
			// if it has the matching type, and the other field is left null.
			Object cover=_CoverE();
			iMeta.CoverBitmap=(cover instanceof Bitmap) ? (Bitmap)cover : null;
			iMeta.CoverBuf=(cover instanceof byte[]) ? (byte[])cover : null;
			
			// An empty byte array is treated as no cover, so readers of the record need only a
			// null check.
			if(iMeta.CoverBuf!=null && iMeta.CoverBuf.length==0){
				iMeta.CoverBuf=null;
				}
			}

		
		// The dump runs last, after metadata and cover are in place. Any exception it throws
		// propagates out of the parse.
		if(ZXDebugs.WriteLSDAsText){
			_DebugWriteToFileE(this);
			}
		
		// The same record stays reachable through Meta() until the next parse replaces it.
		return iMeta;
	}
//====================================================================

	protected abstract void _ParseE(String aFilename, boolean aIsFast, ZXString aInOutCharset) throws Exception;
//====================================================================

	protected abstract void _MetaE(ZXString aTitle, ArrayList<String> aAuthors, ArrayList<String> aGenres,
					ArrayList<ZXSequenceData> aSequences, ZXString aComment) throws Exception;
//====================================================================

	public ZXBookMetaData Meta(){
		// Null until a parse has completed.
		return iMeta;
	}
//====================================================================

	public ZXCharArray GetTextE(ZXLSDFragment fdata, byte aPosInNewlyReadBuffer) throws Exception{
		// The checks run in a fixed order, so a fragment carrying several of these bits is
		// rendered by the first one that matches. Only fragments with none of them reach the
		// subclass _GetTextE, which gets aPosInNewlyReadBuffer unchanged.
		ZXCharArray text=null;
		// note marker: its number is shown in brackets
		if(fdata.IsProperty(16) && fdata.IsProperty(512)){
			// StringData is printed in decimal between brackets: StringData 3 yields the three
			// characters [3].
			String val="["+String.valueOf(fdata.StringData)+"]";
			text=new ZXCharArray(val.toCharArray(), val.length());
			}
		else
		// resource text
		if(fdata.IsProperty(256)){
			// Here StringData is a key for ZXResourceText, not a number to print.
			String val=ZXResourceText.Get(fdata.StringData);
			text=new ZXCharArray(val.toCharArray(), val.length());
			}
		else
		// forced end of line
		if(fdata.IsProperty(128)){
			// A CR LF pair of two characters, the same for every source format.
			text=new ZXCharArray(new char[]{'\r', '\n'}, 2);
			}
		else{
			text=_GetTextE(fdata, aPosInNewlyReadBuffer);
			}
		return text;
	}
//====================================================================

	protected abstract ZXCharArray _GetTextE(ZXLSDFragment fdata, byte aPosInNewlyReadBuffer) throws Exception;
//====================================================================

	public int GetAnnotationInBookBodyLength(){
		// Asked from ZXNDK on each call; nothing is cached here.
		return ZXNDK.Instance.GetAnnotationInBookBodyLength(iBookJNIIndex);
	}

//====================================================================

	public Bitmap GetImageE(int aTarget) throws Throwable{
		// The shared image store is checked first, keyed by the book prefix plus the target
		// number, and GetImageOriginalE is asked only on a miss. Only non-null results are stored,
		// so a target with no image is looked up again on every call. Example: target 12 of a book
		// at path p uses the key Book_p_12.
		String id=_ImageID(aTarget);
		Bitmap img=ZXApp.Images().GetE(id);
		if(img==null){
			img=GetImageOriginalE(aTarget);
			
			if(img==null){
				img=null;
				}
			else{
				ZXApp.Images().AddE(img, id);
				}
			}
		return img;
	}
//====================================================================

	public int AnnotationInBookBodyLength(){
		// Same native query as GetAnnotationInBookBodyLength.
		return ZXNDK.Instance.GetAnnotationInBookBodyLength(iBookJNIIndex);
	}

//====================================================================

	public ZXLSDFragment GetFragmentE(int aFragment){
		// Each getter builds a fresh object from the native arrays, so changing the returned
		// object does not change the book's structure.
		return iFragments.GetE(aFragment);
	}
//====================================================================

	public ZXLSDSection GetSectionE(int aIndex){
		return iSections.GetE(aIndex);
	}
//====================================================================
	public ZXLSDParagraph GetParagraphE(int paragraph){
		return iParagraphs.GetE(paragraph);
	}

//====================================================================
	public int SectionsCount() {
		// Queried from ZXNDK on each call.
		return iSections.Count();
	}
//====================================================================

	private String _ImageID(int aTarget){
		// The target number is appended to the prefix: prefix Book_/a/b.fb2_ and target 7 give
		// Book_/a/b.fb2_7.
		return _ImageIDPrefix()+aTarget;
	}
//====================================================================

	private String _ImageIDPrefix(){
		// Keys depend only on the source path, so two parsers opened on the same path use the same
		// keys in the shared store.
		return "Book_"+iFilenameOrig+"_"; 
	}
//====================================================================

	public Bitmap GetImageOriginalE(int aTarget) throws Throwable{
		// The base version has no image source and returns null, so GetImageE caches nothing
		// unless a subclass overrides this.
		return null;
	}
//====================================================================

	protected Object _CoverE(){
		// ZXNDK gives the target of the cover image, with 0 meaning no cover. Any Throwable from
		// that lookup or from loading the image is caught and turns into a null cover, so a broken
		// cover does not abort the parse.
		Bitmap bmp=null;
		try{
			int id=ZXNDK.Instance.CoverpageID(iBookJNIIndex);
			if(id!=0){
				bmp=GetImageE(id);
				}
		}catch(Throwable e){
			bmp=null;
		}
		
		return bmp;
	}
//====================================================================

	protected static String _ConvertCodeGenreE(String aCode) throws Exception{
		
		// Built once on first use and then reused. Every key is lowercase so the lookup below can
		// lowercase its input; the initial capacity of 100 only sizes the table, which grows to
		// hold all entries.
		if(iCodeGenreToNormal==null){
			iCodeGenreToNormal=new Hashtable<String, Integer>(100);
			iCodeGenreToNormal.put("sf_history",R.string.sf_history);
			iCodeGenreToNormal.put("sf_action",R.string.sf_action);
			iCodeGenreToNormal.put("sf_epic",R.string.sf_epic);
			iCodeGenreToNormal.put("sf_heroic",R.string.sf_heroic);
			iCodeGenreToNormal.put("sf_detective",R.string.sf_detective);
			iCodeGenreToNormal.put("sf_cyberpunk",R.string.sf_cyberpunk);
			iCodeGenreToNormal.put("sf_space",R.string.sf_space);
			iCodeGenreToNormal.put("sf_social",R.string.sf_social);
			iCodeGenreToNormal.put("sf_horror",R.string.sf_horror);
			iCodeGenreToNormal.put("sf_humor",R.string.sf_humor);
			iCodeGenreToNormal.put("sf_fantasy",R.string.sf_fantasy);
			iCodeGenreToNormal.put("sf",R.string.sf);
			iCodeGenreToNormal.put("det_classic",R.string.det_classic);
			iCodeGenreToNormal.put("det_police",R.string.det_police);
			iCodeGenreToNormal.put("det_action",R.string.det_action);
			iCodeGenreToNormal.put("det_irony",R.string.det_irony);
			iCodeGenreToNormal.put("det_history",R.string.det_history);
			iCodeGenreToNormal.put("det_espionage",R.string.det_espionage);
			iCodeGenreToNormal.put("det_crime",R.string.det_crime);
			iCodeGenreToNormal.put("det_political",R.string.det_political);
			iCodeGenreToNormal.put("det_maniac",R.string.det_maniac);
			iCodeGenreToNormal.put("det_hard",R.string.det_hard);
			iCodeGenreToNormal.put("thriller",R.string.thriller);
			iCodeGenreToNormal.put("detective",R.string.detective);
			iCodeGenreToNormal.put("prose_classic",R.string.prose_classic);
			iCodeGenreToNormal.put("prose_history",R.string.prose_classic);
			iCodeGenreToNormal.put("prose_contemporary",R.string.prose_contemporary);
			iCodeGenreToNormal.put("prose_counter",R.string.prose_counter);
			iCodeGenreToNormal.put("prose_rus_classic",R.string.prose_rus_classic);
			iCodeGenreToNormal.put("prose_su_classics",R.string.prose_su_classics); 
			iCodeGenreToNormal.put("love_contemporary",R.string.love_contemporary); 
			iCodeGenreToNormal.put("love_history",R.string.love_history); 
			iCodeGenreToNormal.put("love_detective",R.string.love_detective); 
			iCodeGenreToNormal.put("love_short",R.string.love_short); 
			iCodeGenreToNormal.put("love_erotica",R.string.love_erotica); 
			iCodeGenreToNormal.put("adv_western",R.string.adv_western); 
			iCodeGenreToNormal.put("adv_history",R.string.adv_history); 
			iCodeGenreToNormal.put("adv_indian",R.string.adv_indian); 
			iCodeGenreToNormal.put("adv_maritime",R.string.adv_maritime); 
			iCodeGenreToNormal.put("adv_geo",R.string.adv_geo); 
			iCodeGenreToNormal.put("adv_animal",R.string.adv_animal); 
			iCodeGenreToNormal.put("adventure",R.string.adventure); 
			iCodeGenreToNormal.put("child_tale",R.string.child_tale); 
			iCodeGenreToNormal.put("child_verse",R.string.child_verse); 
			iCodeGenreToNormal.put("child_prose",R.string.child_prose); 
			iCodeGenreToNormal.put("child_sf",R.string.child_sf); 
			iCodeGenreToNormal.put("child_det",R.string.child_det); 
			iCodeGenreToNormal.put("child_adv",R.string.child_adv); 
			iCodeGenreToNormal.put("child_education",R.string.child_education); 
			iCodeGenreToNormal.put("children",R.string.children); 
			iCodeGenreToNormal.put("poetry",R.string.poetry); 
			iCodeGenreToNormal.put("dramaturgy",R.string.dramaturgy); 
			iCodeGenreToNormal.put("antique_ant",R.string.antique_ant); 
			iCodeGenreToNormal.put("antique_european",R.string.antique_european); 
			iCodeGenreToNormal.put("antique_russian",R.string.antique_russian); 
			iCodeGenreToNormal.put("antique_east",R.string.antique_east); 
			iCodeGenreToNormal.put("antique_myths",R.string.antique_myths); 
			iCodeGenreToNormal.put("antique",R.string.antique); 
			iCodeGenreToNormal.put("sci_history",R.string.sci_history); 
			iCodeGenreToNormal.put("sci_psychology",R.string.sci_psychology); 
			iCodeGenreToNormal.put("sci_culture",R.string.sci_culture); 
			iCodeGenreToNormal.put("sci_religion",R.string.sci_religion); 
			iCodeGenreToNormal.put("sci_philosophy",R.string.sci_philosophy); 
			iCodeGenreToNormal.put("sci_politics",R.string.sci_politics); 
			iCodeGenreToNormal.put("sci_business",R.string.sci_business); 
			iCodeGenreToNormal.put("sci_juris",R.string.sci_juris); 
			iCodeGenreToNormal.put("sci_linguistic",R.string.sci_linguistic); 
			iCodeGenreToNormal.put("sci_medicine",R.string.sci_medicine); 
			iCodeGenreToNormal.put("sci_phys",R.string.sci_phys); 
			iCodeGenreToNormal.put("sci_math",R.string.sci_math); 
			iCodeGenreToNormal.put("sci_chem",R.string.sci_chem); 
			iCodeGenreToNormal.put("sci_biology",R.string.sci_biology); 
			iCodeGenreToNormal.put("sci_tech",R.string.sci_tech); 
			iCodeGenreToNormal.put("science",R.string.science); 
			iCodeGenreToNormal.put("comp_www",R.string.comp_www); 
			iCodeGenreToNormal.put("comp_programming",R.string.comp_programming); 
			iCodeGenreToNormal.put("comp_hard",R.string.comp_hard); 
			iCodeGenreToNormal.put("comp_soft",R.string.comp_soft); 
			iCodeGenreToNormal.put("comp_db",R.string.comp_db); 
			iCodeGenreToNormal.put("comp_osnet",R.string.comp_osnet); 
			iCodeGenreToNormal.put("computers",R.string.computers); 
			iCodeGenreToNormal.put("ref_encyc",R.string.ref_encyc); 
			iCodeGenreToNormal.put("ref_dict",R.string.ref_dict); 
			iCodeGenreToNormal.put("ref_ref",R.string.ref_ref); 
			iCodeGenreToNormal.put("ref_guide",R.string.ref_guide); 
			iCodeGenreToNormal.put("reference",R.string.reference); 
			iCodeGenreToNormal.put("nonf_biography",R.string.nonf_biography); 
			iCodeGenreToNormal.put("nonf_publicism",R.string.nonf_publicism);		
			iCodeGenreToNormal.put("nonf_criticism",R.string.nonf_criticism);		
			iCodeGenreToNormal.put("design",R.string.design);		
			iCodeGenreToNormal.put("nonfiction",R.string.nonfiction);		
			iCodeGenreToNormal.put("religion_rel",R.string.religion_rel);		
			iCodeGenreToNormal.put("religion_esoterics",R.string.religion_esoterics); 		
			iCodeGenreToNormal.put("religion_self",R.string.religion_self); 		
			iCodeGenreToNormal.put("religion",R.string.religion); 		
			iCodeGenreToNormal.put("humor_anecdote",R.string.humor_anecdote); 		
			iCodeGenreToNormal.put("humor_prose",R.string.humor_prose);		
			iCodeGenreToNormal.put("humor_verse",R.string.humor_verse);		
			iCodeGenreToNormal.put("humor",R.string.humor);		
			iCodeGenreToNormal.put("home_cooking",R.string.home_cooking);		
			iCodeGenreToNormal.put("home_pets",R.string.home_pets);	
			iCodeGenreToNormal.put("home_crafts",R.string.home_crafts);		
			iCodeGenreToNormal.put("home_entertain",R.string.home_entertain);		
			iCodeGenreToNormal.put("home_health",R.string.home_health);	
			iCodeGenreToNormal.put("home_garden",R.string.home_garden); 	
			iCodeGenreToNormal.put("home_diy",R.string.home_diy); 		
			iCodeGenreToNormal.put("home_sport",R.string.home_sport); 		
			iCodeGenreToNormal.put("home_sex",R.string.home_sex); 		
			iCodeGenreToNormal.put("home",R.string.home); 	
					
			iCodeGenreToNormal.put("architecture",R.string.architecture); 	
			iCodeGenreToNormal.put("art",R.string.art); 		
			iCodeGenreToNormal.put("art_instr",R.string.art_instr); 		
			iCodeGenreToNormal.put("artists",R.string.artists); 	
			iCodeGenreToNormal.put("fashion",R.string.fashion); 	
			iCodeGenreToNormal.put("graph_design",R.string.graph_design); 
			iCodeGenreToNormal.put("performance",R.string.performance); 		
			iCodeGenreToNormal.put("photography",R.string.photography); 		
			iCodeGenreToNormal.put("people",R.string.people); 		
			iCodeGenreToNormal.put("biography",R.string.biography); 		
			iCodeGenreToNormal.put("biogr_arts",R.string.biogr_arts); 
			iCodeGenreToNormal.put("biogr_ethnic",R.string.biogr_ethnic); 
			iCodeGenreToNormal.put("biogr_family",R.string.biogr_family); 
			iCodeGenreToNormal.put("biogr_historical",R.string.biogr_historical); 
			iCodeGenreToNormal.put("biogr_leaders",R.string.biogr_leaders); 
			iCodeGenreToNormal.put("biogr_professionals",R.string.biogr_professionals); 
			iCodeGenreToNormal.put("biogr_sports",R.string.biogr_sports); 
			iCodeGenreToNormal.put("biogr_travel",R.string.biogr_travel); 
			iCodeGenreToNormal.put("business",R.string.business); 
			iCodeGenreToNormal.put("biz_accounting",R.string.biz_accounting); 
			iCodeGenreToNormal.put("biz_beogr",R.string.biz_beogr); 
			iCodeGenreToNormal.put("biz_life",R.string.biz_life); 
			iCodeGenreToNormal.put("biz_careers",R.string.biz_careers); 
			iCodeGenreToNormal.put("biz_economics",R.string.biz_economics); 
			iCodeGenreToNormal.put("biz_finance",R.string.biz_finance); 
			iCodeGenreToNormal.put("biz_international",R.string.biz_international); 
			iCodeGenreToNormal.put("biz_professions",R.string.biz_professions); 
			iCodeGenreToNormal.put("biz_investing",R.string.biz_investing); 
			iCodeGenreToNormal.put("biz_management",R.string.biz_management); 
			iCodeGenreToNormal.put("biz_sales",R.string.biz_sales); 
			iCodeGenreToNormal.put("biz_personal_fin",R.string.biz_personal_fin); 
			iCodeGenreToNormal.put("biz_ref",R.string.biz_ref); 
			iCodeGenreToNormal.put("biz_small_biz",R.string.biz_small_biz); 
			iCodeGenreToNormal.put("child_3",R.string.child_3); 
			iCodeGenreToNormal.put("child_4",R.string.child_4); 
			iCodeGenreToNormal.put("child_9",R.string.child_9); 
			iCodeGenreToNormal.put("child_animals",R.string.child_animals); 
			iCodeGenreToNormal.put("child_art",R.string.child_art); 
			iCodeGenreToNormal.put("child_computers",R.string.child_computers); 
			iCodeGenreToNormal.put("child_edu",R.string.child_edu); 
			iCodeGenreToNormal.put("child_history",R.string.child_history); 
			iCodeGenreToNormal.put("child_obsessions",R.string.child_obsessions); 
			iCodeGenreToNormal.put("child_people",R.string.child_people); 
			iCodeGenreToNormal.put("child_characters",R.string.child_characters); 
			iCodeGenreToNormal.put("child_ref",R.string.child_ref); 
			iCodeGenreToNormal.put("child_religion",R.string.child_religion); 
			iCodeGenreToNormal.put("child_nature",R.string.child_nature); 
			iCodeGenreToNormal.put("child_series",R.string.child_series); 
			iCodeGenreToNormal.put("child_sports",R.string.child_sports); 
			iCodeGenreToNormal.put("chris_bibles",R.string.chris_bibles); 
			iCodeGenreToNormal.put("chris_pravoslavie",R.string.chris_pravoslavie); 
			iCodeGenreToNormal.put("chris_catholicism",R.string.chris_catholicism); 
			iCodeGenreToNormal.put("chris_living",R.string.chris_living); 
			iCodeGenreToNormal.put("chris_history",R.string.chris_history); 
			iCodeGenreToNormal.put("chris_clergy",R.string.chris_clergy); 
			iCodeGenreToNormal.put("chris_edu",R.string.chris_edu); 
			iCodeGenreToNormal.put("chris_evangelism",R.string.chris_evangelism); 
			iCodeGenreToNormal.put("chris_fiction",R.string.chris_fiction); 
			iCodeGenreToNormal.put("chris_holidays",R.string.chris_holidays); 
			iCodeGenreToNormal.put("chris_jesus",R.string.chris_jesus); 
			iCodeGenreToNormal.put("chris_mormonism",R.string.chris_mormonism); 
			iCodeGenreToNormal.put("chris_orthodoxy",R.string.chris_orthodoxy); 
			iCodeGenreToNormal.put("chris_protestantism",R.string.chris_protestantism); 
			iCodeGenreToNormal.put("chris_ref",R.string.chris_ref); 
			iCodeGenreToNormal.put("chris_theology",R.string.chris_theology); 
			iCodeGenreToNormal.put("chris_devotion",R.string.chris_devotion); 
			iCodeGenreToNormal.put("comp_office",R.string.comp_office); 
			iCodeGenreToNormal.put("comp_cert",R.string.comp_cert); 
			iCodeGenreToNormal.put("comp_games",R.string.comp_games); 
			iCodeGenreToNormal.put("comp_sci",R.string.comp_sci); 
			iCodeGenreToNormal.put("comp_biz",R.string.comp_biz); 
			iCodeGenreToNormal.put("comp_graph",R.string.comp_graph); 
			iCodeGenreToNormal.put("comp_hardware",R.string.comp_hardware); 
			iCodeGenreToNormal.put("comp_microsoft",R.string.comp_microsoft); 
			iCodeGenreToNormal.put("comp_networking",R.string.comp_networking); 
			iCodeGenreToNormal.put("comp_os",R.string.comp_os); 
			iCodeGenreToNormal.put("comp_software",R.string.comp_software); 
			iCodeGenreToNormal.put("cooking",R.string.cooking); 
			iCodeGenreToNormal.put("cook_baking",R.string.cook_baking); 
			iCodeGenreToNormal.put("cook_can",R.string.cook_can); 
			iCodeGenreToNormal.put("cook_art",R.string.cook_art); 
			iCodeGenreToNormal.put("cook_drink",R.string.cook_drink); 
			iCodeGenreToNormal.put("cook_gastronomy",R.string.cook_gastronomy); 
			iCodeGenreToNormal.put("cook_meals",R.string.cook_meals); 
			iCodeGenreToNormal.put("cook_natural",R.string.cook_natural); 
			iCodeGenreToNormal.put("cook_outdoor",R.string.cook_outdoor); 
			iCodeGenreToNormal.put("cook_pro",R.string.cook_pro); 
			iCodeGenreToNormal.put("cook_quick",R.string.cook_quick); 
			iCodeGenreToNormal.put("cook_ref",R.string.cook_ref); 
			iCodeGenreToNormal.put("cook_regional",R.string.cook_regional); 
			iCodeGenreToNormal.put("cook_appliances",R.string.cook_appliances); 
			iCodeGenreToNormal.put("cook_diet",R.string.cook_diet); 
			iCodeGenreToNormal.put("cook_spec",R.string.cook_spec); 
			iCodeGenreToNormal.put("cook_veget",R.string.cook_veget); 
			iCodeGenreToNormal.put("entertainment",R.string.entertainment); 
			iCodeGenreToNormal.put("entert_comics",R.string.entert_comics); 
			iCodeGenreToNormal.put("entert_games",R.string.entert_games); 
			iCodeGenreToNormal.put("entert_humor",R.string.entert_humor); 
			iCodeGenreToNormal.put("entert_movies",R.string.entert_movies); 
			iCodeGenreToNormal.put("entert_music",R.string.entert_music); 
			iCodeGenreToNormal.put("nonfiction_pop_culture",R.string.nonfiction_pop_culture); 
			iCodeGenreToNormal.put("entert_radio",R.string.entert_radio); 
			iCodeGenreToNormal.put("entert_tv",R.string.entert_tv); 
			iCodeGenreToNormal.put("gay_biogr",R.string.gay_biogr); 
			iCodeGenreToNormal.put("history_gay",R.string.history_gay); 
			iCodeGenreToNormal.put("literature_gay",R.string.literature_gay); 
			iCodeGenreToNormal.put("gay_mystery",R.string.gay_mystery); 
			iCodeGenreToNormal.put("gay_nonfiction",R.string.gay_nonfiction); 
			iCodeGenreToNormal.put("gay_parenting",R.string.gay_parenting); 
			iCodeGenreToNormal.put("gay_travel",R.string.gay_travel); 
			iCodeGenreToNormal.put("health",R.string.health); 
			iCodeGenreToNormal.put("health_aging",R.string.health_aging); 
			iCodeGenreToNormal.put("health_alt_medicine",R.string.health_alt_medicine); 
			iCodeGenreToNormal.put("health_beauty",R.string.health_beauty); 
			iCodeGenreToNormal.put("health_cancer",R.string.health_cancer); 
			iCodeGenreToNormal.put("health_death",R.string.health_death); 
			iCodeGenreToNormal.put("health_diets",R.string.health_diets); 
			iCodeGenreToNormal.put("health_dideases",R.string.health_dideases); 
			iCodeGenreToNormal.put("health_fitness",R.string.health_fitness); 
			iCodeGenreToNormal.put("health_men",R.string.health_men); 
			iCodeGenreToNormal.put("health_mental",R.string.health_mental); 
			iCodeGenreToNormal.put("health_nutrition",R.string.health_nutrition); 
			iCodeGenreToNormal.put("health_personal",R.string.health_personal); 
			iCodeGenreToNormal.put("health_psy",R.string.health_psy); 
			iCodeGenreToNormal.put("health_recovery",R.string.health_recovery); 
			iCodeGenreToNormal.put("health_ref",R.string.health_ref); 
			iCodeGenreToNormal.put("health_rel",R.string.health_rel); 
			iCodeGenreToNormal.put("health_first_aid",R.string.health_first_aid); 
			iCodeGenreToNormal.put("health_self_help",R.string.health_self_help); 
			iCodeGenreToNormal.put("health_sex",R.string.health_sex); 
			iCodeGenreToNormal.put("health_women",R.string.health_women); 
			iCodeGenreToNormal.put("history_africa",R.string.history_africa); 
			iCodeGenreToNormal.put("history_america",R.string.history_america); 
			iCodeGenreToNormal.put("history_ancient",R.string.history_ancient); 
			iCodeGenreToNormal.put("history_asia",R.string.history_asia); 
			iCodeGenreToNormal.put("history_australia",R.string.history_australia); 
			iCodeGenreToNormal.put("history_europe",R.string.history_europe); 
			iCodeGenreToNormal.put("history_study",R.string.history_study); 
			iCodeGenreToNormal.put("history_jewish",R.string.history_jewish); 
			iCodeGenreToNormal.put("history_middle_east",R.string.history_middle_east); 
			iCodeGenreToNormal.put("histor_military",R.string.histor_military); 
			iCodeGenreToNormal.put("history_military_science",R.string.history_military_science); 
			iCodeGenreToNormal.put("history_russia",R.string.history_russia); 
			iCodeGenreToNormal.put("history_usa",R.string.history_usa); 
			iCodeGenreToNormal.put("history_world",R.string.history_world); 
			iCodeGenreToNormal.put("home_collect",R.string.home_collect); 
			iCodeGenreToNormal.put("home_expert",R.string.home_expert); 
			iCodeGenreToNormal.put("home_design",R.string.home_design); 
			iCodeGenreToNormal.put("home_howto",R.string.home_howto); 
			iCodeGenreToNormal.put("home_interior_design",R.string.home_interior_design); 
			iCodeGenreToNormal.put("home_cottage",R.string.home_cottage); 
			iCodeGenreToNormal.put("home_weddings",R.string.home_weddings); 
			iCodeGenreToNormal.put("horror",R.string.horror); 
			iCodeGenreToNormal.put("horror_antology",R.string.horror_antology); 
			iCodeGenreToNormal.put("horror_british",R.string.horror_british); 
			iCodeGenreToNormal.put("horror_fantasy",R.string.horror_fantasy); 
			iCodeGenreToNormal.put("horror_erotic",R.string.horror_erotic); 
			iCodeGenreToNormal.put("horror_ghosts",R.string.horror_ghosts); 
			iCodeGenreToNormal.put("horror_graphic",R.string.horror_graphic); 
			iCodeGenreToNormal.put("horror_occult",R.string.horror_occult); 
			iCodeGenreToNormal.put("horror_ref",R.string.horror_ref); 
			iCodeGenreToNormal.put("horror_usa",R.string.horror_usa); 
			iCodeGenreToNormal.put("horror_vampires",R.string.horror_vampires); 
			iCodeGenreToNormal.put("literature",R.string.literature); 
			iCodeGenreToNormal.put("literature_books",R.string.literature_books); 
			iCodeGenreToNormal.put("literature_british",R.string.literature_british); 
			iCodeGenreToNormal.put("literature_classics",R.string.literature_classics); 
			iCodeGenreToNormal.put("literature_drama",R.string.literature_drama); 
			iCodeGenreToNormal.put("literature_essay",R.string.literature_essay); 
			iCodeGenreToNormal.put("literature_adv",R.string.literature_adv); 
			iCodeGenreToNormal.put("literature_antology",R.string.literature_antology); 
			iCodeGenreToNormal.put("literature_erotica",R.string.literature_erotica); 
			iCodeGenreToNormal.put("literature_fairy",R.string.literature_fairy); 
			iCodeGenreToNormal.put("literature_saga",R.string.literature_saga); 
			iCodeGenreToNormal.put("literature_history",R.string.literature_history); 
			iCodeGenreToNormal.put("literature_men_advent",R.string.literature_men_advent); 
			iCodeGenreToNormal.put("literature_political",R.string.literature_political); 
			iCodeGenreToNormal.put("literature_religion",R.string.literature_religion); 
			iCodeGenreToNormal.put("literature_sea",R.string.literature_sea); 
			iCodeGenreToNormal.put("literature_sports",R.string.literature_sports); 
			iCodeGenreToNormal.put("literature_war",R.string.literature_war); 
			iCodeGenreToNormal.put("literature_western",R.string.literature_western); 
			iCodeGenreToNormal.put("literature_critic",R.string.literature_critic); 
			iCodeGenreToNormal.put("literature_letters",R.string.literature_letters); 
			iCodeGenreToNormal.put("literature_poetry",R.string.literature_poetry); 
			iCodeGenreToNormal.put("literature_short",R.string.literature_short); 
			iCodeGenreToNormal.put("literature_usa",R.string.literature_usa); 
			iCodeGenreToNormal.put("literature_women",R.string.literature_women); 
			iCodeGenreToNormal.put("literature_world",R.string.literature_world); 
			iCodeGenreToNormal.put("literature_rus_classsic",R.string.literature_rus_classsic); 
			iCodeGenreToNormal.put("literature_su_classics",R.string.literature_su_classics); 
			iCodeGenreToNormal.put("mystery",R.string.mystery); 
			iCodeGenreToNormal.put("thriller_mystery",R.string.thriller_mystery); 
			iCodeGenreToNormal.put("thriller_police",R.string.thriller_police); 
			iCodeGenreToNormal.put("nonfiction_avto",R.string.nonfiction_avto); 
			iCodeGenreToNormal.put("nonfiction_crime",R.string.nonfiction_crime); 
			iCodeGenreToNormal.put("nonfiction_events",R.string.nonfiction_events); 
			iCodeGenreToNormal.put("nonfiction_edu",R.string.nonfiction_edu); 
			iCodeGenreToNormal.put("nonfiction_gov",R.string.nonfiction_gov); 
			iCodeGenreToNormal.put("nonfiction_holidays",R.string.nonfiction_holidays); 
			iCodeGenreToNormal.put("nonfiction_law",R.string.nonfiction_law); 
			iCodeGenreToNormal.put("nonfiction_philosophy",R.string.nonfiction_philosophy); 
			iCodeGenreToNormal.put("nonfiction_politics",R.string.nonfiction_politics); 
			iCodeGenreToNormal.put("nonfiction_social_sci",R.string.nonfiction_social_sci); 
			iCodeGenreToNormal.put("nonfiction_antropology",R.string.nonfiction_antropology); 
			iCodeGenreToNormal.put("science_archaeology",R.string.science_archaeology); 
			iCodeGenreToNormal.put("nonfiction_traditions",R.string.nonfiction_traditions); 
			iCodeGenreToNormal.put("nonfiction_demography",R.string.nonfiction_demography); 
			iCodeGenreToNormal.put("nonfiction_racism",R.string.nonfiction_racism);  
			iCodeGenreToNormal.put("nonfiction_emigration",R.string.nonfiction_emigration); 
			iCodeGenreToNormal.put("nonfiction_ethnology",R.string.nonfiction_ethnology); 
			iCodeGenreToNormal.put("nonfiction_folklor",R.string.nonfiction_folklor); 
			iCodeGenreToNormal.put("nonfiction_gender",R.string.nonfiction_gender); 
			iCodeGenreToNormal.put("nonfiction_gerontology",R.string.nonfiction_gerontology); 
			iCodeGenreToNormal.put("nonfiction_hum_geogr",R.string.nonfiction_hum_geogr); 
			iCodeGenreToNormal.put("nonfiction_methodology",R.string.nonfiction_methodology); 
			iCodeGenreToNormal.put("nonfiction_philantropy",R.string.nonfiction_philantropy); 
			iCodeGenreToNormal.put("nonfiction_pornography",R.string.nonfiction_pornography); 
			iCodeGenreToNormal.put("nonfiction_ref",R.string.nonfiction_ref); 
			iCodeGenreToNormal.put("nonfiction_research",R.string.nonfiction_research); 
			iCodeGenreToNormal.put("nonfiction_social_work",R.string.nonfiction_social_work); 
			iCodeGenreToNormal.put("nonfiction_sociology",R.string.nonfiction_sociology); 
			iCodeGenreToNormal.put("nonfiction_spec_group",R.string.nonfiction_spec_group); 
			iCodeGenreToNormal.put("nonfiction_stat",R.string.nonfiction_stat); 
			iCodeGenreToNormal.put("nonfiction_transportation",R.string.nonfiction_transportation); 
			iCodeGenreToNormal.put("nonfiction_true_accounts",R.string.nonfiction_true_accounts);
			iCodeGenreToNormal.put("nonfiction_urban",R.string.nonfiction_urban); 
			iCodeGenreToNormal.put("nonfiction_women",R.string.nonfiction_women); 
			iCodeGenreToNormal.put("outdoors_birdwatching",R.string.outdoors_birdwatching); 
			iCodeGenreToNormal.put("outdoors_conservation",R.string.outdoors_conservation); 
			iCodeGenreToNormal.put("outdoors_ecology",R.string.outdoors_ecology); 
			iCodeGenreToNormal.put("outdoors_ecosystems",R.string.outdoors_ecosystems); 
			iCodeGenreToNormal.put("outdoors_env",R.string.outdoors_env); 
			iCodeGenreToNormal.put("outdoors_fauna",R.string.outdoors_fauna); 
			iCodeGenreToNormal.put("outdoors_field_guides",R.string.outdoors_field_guides); 
			iCodeGenreToNormal.put("outdoors_flora",R.string.outdoors_flora); 
			iCodeGenreToNormal.put("outdoors_hiking",R.string.outdoors_hiking); 
			iCodeGenreToNormal.put("outdoors_hunt_fish",R.string.outdoors_hunt_fish); 
			iCodeGenreToNormal.put("outdoors_resources",R.string.outdoors_resources); 
			iCodeGenreToNormal.put("outdoors_nature_writing",R.string.outdoors_nature_writing); 
			iCodeGenreToNormal.put("outdoors_outdoor_recreation",R.string.outdoors_outdoor_recreation); 
			iCodeGenreToNormal.put("outdoors_ref",R.string.outdoors_ref); 
			iCodeGenreToNormal.put("outdoors_survive",R.string.outdoors_survive); 
			iCodeGenreToNormal.put("outdoors_travel",R.string.outdoors_travel); 
			iCodeGenreToNormal.put("family",R.string.family); 
			iCodeGenreToNormal.put("family_adoption",R.string.family_adoption); 
			iCodeGenreToNormal.put("family_aging_parents",R.string.family_aging_parents); 
			iCodeGenreToNormal.put("family_edu",R.string.family_edu); 
			iCodeGenreToNormal.put("family_activities",R.string.family_activities); 
			iCodeGenreToNormal.put("family_health",R.string.family_health); 
			iCodeGenreToNormal.put("family_relations",R.string.family_relations); 
			iCodeGenreToNormal.put("family_fertility",R.string.family_fertility); 
			iCodeGenreToNormal.put("family_humor",R.string.family_humor); 
			iCodeGenreToNormal.put("family_lit_guide",R.string.family_lit_guide); 
			iCodeGenreToNormal.put("family_parenting",R.string.family_parenting); 
			iCodeGenreToNormal.put("family_pregnancy",R.string.family_pregnancy); 
			iCodeGenreToNormal.put("family_ref",R.string.family_ref); 
			iCodeGenreToNormal.put("family_special_needs",R.string.family_special_needs); 
			iCodeGenreToNormal.put("professional_finance",R.string.professional_finance); 
			iCodeGenreToNormal.put("professional_management",R.string.professional_management); 
			iCodeGenreToNormal.put("professional_edu",R.string.professional_edu); 
			iCodeGenreToNormal.put("professional_enginering",R.string.professional_enginering); 
			iCodeGenreToNormal.put("professional_law",R.string.professional_law); 
			iCodeGenreToNormal.put("professional_medical",R.string.professional_medical); 
			iCodeGenreToNormal.put("professional_sci",R.string.professional_sci); 
			iCodeGenreToNormal.put("references",R.string.references); 
			iCodeGenreToNormal.put("ref_almanacs",R.string.ref_almanacs); 
			iCodeGenreToNormal.put("ref_careers",R.string.ref_careers); 
			iCodeGenreToNormal.put("ref_catalogs",R.string.ref_catalogs); 
			iCodeGenreToNormal.put("ref_cons_guides",R.string.ref_cons_guides); 
			iCodeGenreToNormal.put("ref_edu",R.string.ref_edu); 
			iCodeGenreToNormal.put("ref_encyclopedia",R.string.ref_encyclopedia); 
			iCodeGenreToNormal.put("ref_etiquette",R.string.ref_etiquette); 
			iCodeGenreToNormal.put("ref_langs",R.string.ref_langs); 
			iCodeGenreToNormal.put("ref_fun",R.string.ref_fun); 
			iCodeGenreToNormal.put("ref_genealogy",R.string.ref_genealogy); 
			iCodeGenreToNormal.put("ref_books",R.string.ref_books); 
			iCodeGenreToNormal.put("ref_quotations",R.string.ref_quotations); 
			iCodeGenreToNormal.put("ref_study_guides",R.string.ref_study_guides); 
			iCodeGenreToNormal.put("ref_words",R.string.ref_words); 
			iCodeGenreToNormal.put("ref_writing",R.string.ref_writing); 
			iCodeGenreToNormal.put("religion_bibles",R.string.religion_bibles); 
			iCodeGenreToNormal.put("religion_buddhism",R.string.religion_buddhism); 
			iCodeGenreToNormal.put("religion_earth",R.string.religion_earth); 
			iCodeGenreToNormal.put("religion_fiction",R.string.religion_fiction); 
			iCodeGenreToNormal.put("religion_hinduism",R.string.religion_hinduism); 
			iCodeGenreToNormal.put("religion_islam",R.string.religion_islam); 
			iCodeGenreToNormal.put("religion_judaism",R.string.religion_judaism); 
			iCodeGenreToNormal.put("religion_new_age",R.string.religion_new_age); 
			iCodeGenreToNormal.put("religion_occult",R.string.religion_occult); 
			iCodeGenreToNormal.put("religion_religious_studies",R.string.religion_religious_studies); 
			iCodeGenreToNormal.put("religion_spirituality",R.string.religion_spirituality); 
			iCodeGenreToNormal.put("religion_east",R.string.religion_east); 
			iCodeGenreToNormal.put("religion_other",R.string.religion_other); 
			iCodeGenreToNormal.put("romance",R.string.romance); 
			iCodeGenreToNormal.put("romance_anthologies",R.string.romance_anthologies); 
			iCodeGenreToNormal.put("romance_contemporary",R.string.romance_contemporary); 
			iCodeGenreToNormal.put("romance_fantasy",R.string.romance_fantasy); 
			iCodeGenreToNormal.put("romance_sf",R.string.romance_sf); 
			iCodeGenreToNormal.put("romance_historical",R.string.romance_historical); 
			iCodeGenreToNormal.put("romance_multicultural",R.string.romance_multicultural); 
			iCodeGenreToNormal.put("romance_regency",R.string.romance_regency); 
			iCodeGenreToNormal.put("romance_religion",R.string.romance_religion); 
			iCodeGenreToNormal.put("romance_romantic_suspense",R.string.romance_romantic_suspense); 
			iCodeGenreToNormal.put("romance_series",R.string.romance_series); 
			iCodeGenreToNormal.put("romance_time_travel",R.string.romance_time_travel); 
			iCodeGenreToNormal.put("science_agri",R.string.science_agri); 
			iCodeGenreToNormal.put("science_astronomy",R.string.science_astronomy); 
			iCodeGenreToNormal.put("science_behavioral sciences",R.string.science_behavioral_sciences); 
			iCodeGenreToNormal.put("science_psy",R.string.science_psy); 
			iCodeGenreToNormal.put("science_biolog",R.string.science_biolog); 
			iCodeGenreToNormal.put("science_chemistry",R.string.science_chemistry); 
			iCodeGenreToNormal.put("science_earth",R.string.science_earth); 
			iCodeGenreToNormal.put("science_edu",R.string.science_edu); 
			iCodeGenreToNormal.put("science_evolution",R.string.science_evolution); 
			iCodeGenreToNormal.put("science_measurement",R.string.science_measurement); 
			iCodeGenreToNormal.put("science_history_philosophy",R.string.science_history_philosophy); 
			iCodeGenreToNormal.put("science_math",R.string.science_math); 
			iCodeGenreToNormal.put("science_medicine",R.string.science_medicine); 
			iCodeGenreToNormal.put("science_eco",R.string.science_eco); 
			iCodeGenreToNormal.put("science_physics",R.string.science_physics); 
			iCodeGenreToNormal.put("science_ref",R.string.science_ref); 
			iCodeGenreToNormal.put("science_technology",R.string.science_technology); 
			iCodeGenreToNormal.put("gaming",R.string.gaming); 
			iCodeGenreToNormal.put("sf_writing",R.string.sf_writing); 
			iCodeGenreToNormal.put("fantasy_alt_hist",R.string.fantasy_alt_hist); 
			iCodeGenreToNormal.put("sf_cyber_punk",R.string.sf_cyber_punk); 
			iCodeGenreToNormal.put("sport",R.string.sport); 
			iCodeGenreToNormal.put("teens_beogr",R.string.teens_beogr); 
			iCodeGenreToNormal.put("teens_health",R.string.teens_health); 
			iCodeGenreToNormal.put("teens_history",R.string.teens_history); 
			iCodeGenreToNormal.put("teens_horror",R.string.teens_horror); 
			iCodeGenreToNormal.put("teens_literature",R.string.teens_literature); 
			iCodeGenreToNormal.put("teens_mysteries",R.string.teens_mysteries); 
			iCodeGenreToNormal.put("teens_ref",R.string.teens_ref); 
			iCodeGenreToNormal.put("teens_religion",R.string.teens_religion); 
			iCodeGenreToNormal.put("teens_school_sports",R.string.teens_school_sports); 
			iCodeGenreToNormal.put("teens_sf",R.string.teens_sf); 
			iCodeGenreToNormal.put("teens_tech",R.string.teens_tech); 
			iCodeGenreToNormal.put("teens_series",R.string.teens_series); 
			iCodeGenreToNormal.put("teens_social",R.string.teens_social); 
			iCodeGenreToNormal.put("travel",R.string.travel); 
			iCodeGenreToNormal.put("travel_africa",R.string.travel_africa); 
			iCodeGenreToNormal.put("travel_asia",R.string.travel_asia); 
			iCodeGenreToNormal.put("travel_australia",R.string.travel_australia); 
			iCodeGenreToNormal.put("travel_canada",R.string.travel_canada); 
			iCodeGenreToNormal.put("travel_caribbean",R.string.travel_caribbean); 
			iCodeGenreToNormal.put("travel_europe",R.string.travel_europe); 
			iCodeGenreToNormal.put("travel_guidebook_series",R.string.travel_guidebook_series); 
			iCodeGenreToNormal.put("travel_lat_am",R.string.travel_lat_am); 
			iCodeGenreToNormal.put("travel_middle_east",R.string.travel_middle_east); 
			iCodeGenreToNormal.put("travel_polar",R.string.travel_polar); 
			iCodeGenreToNormal.put("travel_spec",R.string.travel_spec); 
			iCodeGenreToNormal.put("travel_usa",R.string.travel_usa); 
			iCodeGenreToNormal.put("travel_rus",R.string.travel_rus); 
			iCodeGenreToNormal.put("travel_ex_ussr",R.string.travel_ex_ussr); 
			iCodeGenreToNormal.put("women_divorce",R.string.women_divorce); 
			iCodeGenreToNormal.put("women_domestic",R.string.women_domestic); 
			iCodeGenreToNormal.put("women_child",R.string.women_child); 
			iCodeGenreToNormal.put("women_single",R.string.women_single); 
		}

		// Unknown codes, and codes whose resource text is empty, come back as given, in their
		// original case. Example: SF_Space lowercases to sf_space, is found, and returns the
		// localized text, while unknown_x comes back unchanged. aCode must not be null, because
		// toLowerCase is called on it.
		String ret=aCode;
		String keyLower=aCode.toLowerCase();
		
		if(iCodeGenreToNormal.containsKey(keyLower)){
			String s=ZXApp.Strings().Get(iCodeGenreToNormal.get(keyLower));
			if(s.length()!=0){
				ret=s;
				}
			}

		return ret;
	}
//====================================================================
	public int ParagraphIndexByVOffsetE(int aOffset, int aSectionIndex) throws Exception {
		// ZXNDK reports which paragraph holds offset aOffset within section aSectionIndex.
		return ZXNDK.Instance.ParagraphByVOffset(iBookJNIIndex, aOffset, aSectionIndex);
	}
//====================================================================
	public ArrayList<ZXParserContentsItem> ContentsE() throws Throwable{
		// Builds a two-level table of contents from the book body section. Titles become items,
		// title continuations extend the last item's name, and subtitles become sub-items of the
		// last item.
		ArrayList<ZXParserContentsItem> ret=new ArrayList<ZXParserContentsItem>(10);
		
		ZXLSDSection section=null;
		int isection=-1;
		// After this loop, section holds the first type-2 section and isection holds its index.
		int cnt=iSections.Count();
		
		// find the book body section
		for(int i=0; i<cnt; i++){
			section=iSections.GetE(i);
			if(section.Type==2){
				isection=i;
				break;
				}
			}
		
		// The paragraph range comes from the section record. Paragraphs that report a different
		// section are skipped as well.
		for(int ipar=section.FirstParagraph; ipar<=section.LastParagraph; ipar++){
			ZXLSDParagraph par=iParagraphs.GetE(ipar);

			if(par.Section!=isection){
				continue;
				}

			// empty paragraph
			if((par.Properties & 2)!=0){
				continue;
				}

			ZXParserContentsItem item=null;
			String name=null;

			// title or its continuation
			if(par.Type==2 || par.Type==3){
				// The text is fetched before deciding where it goes, and _ParagraphTextE cuts it
				// off soon after 120 characters.
				name=_ParagraphTextE(ipar, par, 120);
				// Type 2 starts a new item with an empty name, as does Type 3 when no item was
				// added before it. Otherwise Type 3 continues the name of the last item added.
				if(par.Type==2 || ret.size()==0){
					item=new ZXParserContentsItem();
					// The item keeps the VOffset of the paragraph that created it, and later
					// continuations do not move it.
					item.VOffset=par.VOffset;
					item.Name=""; //empty name
					ret.add(item);
					}
				else{
					item=ret.get(ret.size()-1);
					}
				}

			// subtitle goes under the last title
			if(par.Type==4){
				name=_ParagraphTextE(ipar, par, 120);
				// A subtitle that comes before any title becomes a top-level item. Otherwise it is
				// added to the SubItems of the last top-level item, whose list is created on first
				// use, so sub-items never nest deeper than one level.
				int sz=ret.size();
				item=new ZXParserContentsItem();
				item.VOffset=par.VOffset;
				item.Name="";
				if(sz==0){
					ret.add(item);
					}
				else{
					ZXParserContentsItem parent=ret.get(sz-1);
					if(parent.SubItems==null) parent.SubItems=new ArrayList<ZXParserContentsItem>();
					parent.SubItems.add(item);
					}
				}

			if(item!=null){
				// A name grows only while it is shorter than 120 characters, and pieces are joined
				// with a period and space unless the name already ends with a period. Trace: Type
				// 2 with Chapter 1 gives Chapter 1. A following Type 3 with The start gives
				// Chapter 1. The start, and a following Type 4 with Part A becomes a sub-item
				// named Part A. The length check comes before appending, so a finished name can
				// exceed 120.
				if(item.Name.length()<120){
					if(item.Name.length()>0 && (!item.Name.endsWith(".") && !item.Name.endsWith(". "))){
						item.Name+=". ";
						}
					item.Name+=name;
					}
				}
			}
		return ret;
	}
//====================================================================

	protected String _ParagraphTextE(int ipar, ZXLSDParagraph par, int aMaxLength) throws Exception{
		// Joins the text of a paragraph's fragments through GetTextE. Fragments of other
		// paragraphs, images and forced line ends are skipped, and a run of whitespace-only
		// fragments contributes only its first member. Trace: fragments A, space, space, B give A
		// B. Appending stops once the text exceeds aMaxLength, so the result can pass the limit by
		// one fragment before the final trim.
		String ret="";
		
		boolean prevEmpty=false;
		
		for(int ifragm=par.FirstFragment; ifragm<=par.LastFragment; ifragm++){
			ZXLSDFragment f=iFragments.GetE(ifragm);

			if(f.Paragraph!=ipar){
				continue;
				}

			// image
			if(f.IsProperty(1)){
				continue;
				}

			// forced end of line
			if(f.IsProperty(128)){
				continue;
				}

			// Position argument 1 is passed to GetTextE, the same value the debug dump uses.
			ZXCharArray txt=GetTextE(f, (byte)1);
			String str=txt.ToString();

			boolean isEmpty=str.trim().length()==0;

			if(!isEmpty || !prevEmpty){
				ret+=str;
				if(ret.length()>aMaxLength){
					break;
					}
				}
			prevEmpty=isEmpty;
			}
		return ret.trim();
	}


//====================================================================
	class ZXLSDJNISections{
		/**
		 * Nothing is cached by this reader: every Count and GetE goes to ZXNDK with the handle
		 * stored here.
		 */
		private int iBookJNIIndex;

		public ZXLSDJNISections(int aBookJNIIndex) {
			iBookJNIIndex=aBookJNIIndex;
		}

		public int Count(){
			return ZXNDK.Instance.SectionsCount(iBookJNIIndex);
		}

		public ZXLSDSection GetE(int aSection){
			// The array is read in a fixed order: type, VLength, first paragraph, last paragraph.
			// The type is narrowed to byte. In this call the section index comes before the
			// handle.
			int[] sec=ZXNDK.Instance.SectionGet(aSection, iBookJNIIndex);
			int index=0;
			
			ZXLSDSection ret=new ZXLSDSection();
			
			ret.Type=(byte)sec[index++];
			ret.VLength=sec[index++];
			ret.FirstParagraph=sec[index++];	
			ret.LastParagraph=sec[index++];

			return ret;
		}
	}
//====================================================================
	class ZXLSDJNIParagraphs{
		private int iBookJNIIndex;

		public ZXLSDJNIParagraphs(int aBookJNIIndex) {
			iBookJNIIndex=aBookJNIIndex;
		}

		public ZXLSDParagraph GetE(int aParagraph){
			// Seven ints are read in order: section, VLength, VOffset, first fragment, type, last
			// fragment, properties. Section and VLength are narrowed to short, and type and
			// properties to byte, so values outside those ranges wrap: (short)40000 gives -25536.
			int[] par=ZXNDK.Instance.ParagraphGet(aParagraph, iBookJNIIndex); 
			ZXLSDParagraph ret=new ZXLSDParagraph();

			int index=0;
			ret.Section=(short)par[index++];
			ret.VLength=(short)par[index++];
			ret.VOffset=par[index++];
			ret.FirstFragment=par[index++];
			ret.Type=(byte)par[index++];
			ret.LastFragment=par[index++];
			ret.Properties=(byte)par[index++];
			
			return ret;
		}

		public int Count(){
			return ZXNDK.Instance.ParagraphsCount(iBookJNIIndex);
		}
	}
//====================================================================
	class ZXLSDJNIFragments{
		private int iBookJNIIndex;

		public ZXLSDJNIFragments(int aBookJNIIndex) {
			iBookJNIIndex=aBookJNIIndex;
		}

		public ZXLSDFragment GetE(int aFragment){
			ZXLSDFragment ret=new ZXLSDFragment();
			// Seven ints are read in order: properties, target, RFirstOffset, RLastOffset,
			// paragraph, VLength, string data. Only StringData is narrowed, to short, and that is
			// the number GetTextE prints for note markers.
			int[] frag=ZXNDK.Instance.FragmentGet(aFragment, iBookJNIIndex);
			int index=0;
			ret.Properties=frag[index++];
			ret.Target=frag[index++];
			ret.RFirstOffset=frag[index++];
			ret.RLastOffset=frag[index++];
			ret.Paragraph=frag[index++];
			ret.VLength=frag[index++];
			ret.StringData=(short)frag[index++];
			return ret;
		}

		public int Count(){
			return ZXNDK.Instance.FragmentsCount(iBookJNIIndex);
		}
	}
//====================================================================

	private void _DebugWriteToFileE(ZXBookFileParserBase aParser) throws Exception{
		
		// Writes the metadata and the whole section, paragraph and fragment tree as UTF-16LE text.
		// Text is collected in a buffer and written out whenever the next piece would push it past
		// 50000 characters, so memory stays bounded however large the book is. A single piece
		// longer than that limit still goes in whole.
		if(aParser==null) return;
		
		Log.d("ZX", "JNI DebugWriteToFileE enter");

		int maxLength=50000;
		StringBuffer sb=new StringBuffer(maxLength);

		// The file lsd sits directly under the path returned by the configured SD card setting.
		String filename=ZXApp.Config().SDCard()+"lsd";
		RandomAccessFile file=ZXFileUtils.CreateFileE(filename);
		// The finally block writes whatever is still buffered and closes the file even when a read
		// or a text call throws, so a failed dump keeps its content up to the failure.
		try{
		if(aParser.iMeta!=null){
			sb.append("\r\nMeta");
			sb.append("\r\n    Title=["+aParser.iMeta.Title+"]");
			
			sb.append("\r\n    Authors=");
			for(String str : aParser.iMeta.Authors){
				sb.append("\r\n        ["+str+"]");
				}
			
			sb.append("\r\n    Genres=");
			for(String str : aParser.iMeta.Genres){
				sb.append("\r\n        ["+str+"]");
				}
			
			sb.append("\r\n    Sequences=");
			for(ZXSequenceData seq : aParser.iMeta.Sequences){
				sb.append("\r\n        ["+seq.Name+"]:"+seq.Number);
				}

			sb.append("\r\n    Charset=["+aParser.iMeta.Charset+"]");
			sb.append("\r\n    Comment=["+aParser.iMeta.Comment+"]");
			}
		// The section count is asked from ZXNDK again on each test of the loop below.
		sb.append("\r\nSections count="+iSections.Count());
			
		for(int section=0; section<iSections.Count(); section++){
			ZXLSDSection sdata=iSections.GetE(section);
			// A section type without a label is printed as its number.
			String secType=String.valueOf(sdata.Type);
			if(sdata.Type==1) secType="Annotation";
			if(sdata.Type==2) secType="BookBody";
			if(sdata.Type==0) secType="BookInfo";
			if(sdata.Type==3) secType="NoteBody";
			
			String buf=String.format("\r\n                       ### section %d -- type=%s -- vlength=%d\r\n", 
					section, secType, sdata.VLength);
			
			// Each flush check compares the buffered characters plus the next piece against the
			// limit before that piece is appended.
			if(sb.length()+buf.length()>maxLength){
				file.write(sb.toString().getBytes("UTF-16LE"));
				sb.setLength(0);
				};
			sb.append(buf);
			
			for(int paragraph=sdata.FirstParagraph; paragraph<=sdata.LastParagraph; paragraph++){
				ZXLSDParagraph pdata=iParagraphs.GetE(paragraph);

				// Only paragraphs that report this section are listed, the same filter ContentsE
				// applies.
				if(pdata.Section!=section) continue;
				// isempty prints 1 when property bit 2 is set, and props prints the raw properties
				// byte.
				buf=String.format("                         ~~~ paragraph %d -- isempty=%d -- voffset=%d -- vlength=%d -- props=%d -- type=",
						paragraph, (pdata.Properties & 2)!=0 ? 1 : 0,
								pdata.VOffset, pdata.VLength, pdata.Properties);
				
				if(pdata.Type==7) buf+="Author ";
				else if(pdata.Type==2) buf+="Title ";
				else if(pdata.Type==3) buf+="SameTitle ";
				else if(pdata.Type==8) buf+="Cite ";
				else if(pdata.Type==5) buf+="Epigraph ";
				else if(pdata.Type==6) buf+="Poem ";
				else if(pdata.Type==9) buf+="Annotation ";
				else if(pdata.Type==4) buf+="SubTitle ";
				else if(pdata.Type==1) buf+="Text ";
				else buf+=pdata.Type;
				
				buf+="\r\n";
				if(sb.length()+buf.length()>maxLength){
					file.write(sb.toString().getBytes("UTF-16LE"));
					sb.setLength(0);
					};

				sb.append(buf);

				// Fragments of empty paragraphs are not listed.
				if((pdata.Properties & 2)==0){
					for(int fragment=pdata.FirstFragment; fragment<=pdata.LastFragment; fragment++){
						ZXLSDFragment fdata=iFragments.GetE(fragment);
						if(fdata.Paragraph!=paragraph) continue;
						
						buf=String.format("                           +++ fragment %d -- roffsetfirst=0x%x -- roffsetlast=0x%x -- vlength=%d -- target=%d -- stringData=%d -- ",
								fragment, fdata.RFirstOffset, fdata.RLastOffset, fdata.VLength, fdata.Target, fdata.StringData);
						
						// Every set property bit adds its own label, so one fragment can show
						// several.
						if(fdata.IsProperty(1)) buf+="image ";
						else buf+="text ";
						if(fdata.IsProperty(64)) buf+="coverpage ";
						if(fdata.IsProperty(2)) buf+="bold ";
						if(fdata.IsProperty(2048)) buf+="sub ";
						if(fdata.IsProperty(4096)) buf+="sup ";
						if(fdata.IsProperty(4)) buf+="italic ";
						if(fdata.IsProperty(8192)) buf+="strikethrough ";
						if(fdata.IsProperty(8)) buf+="underline ";
						if(fdata.IsProperty(16)) buf+="note ";
						if(fdata.IsProperty(32)) buf+="link ";
						if(fdata.IsProperty(128)) buf+="eol ";
						if(fdata.IsProperty(256)) buf+="ResText ";
						if(fdata.IsProperty(1024)) buf+="Citation ";
						if(fdata.IsProperty(16384)) buf+="Code ";
						
						buf+="\r\n";
						if(sb.length()+buf.length()>maxLength){
							file.write(sb.toString().getBytes("UTF-16LE"));
							sb.setLength(0);
							};
						sb.append(buf);
						
						buf="==\r\n";
						if(sb.length()+buf.length()>maxLength){
							file.write(sb.toString().getBytes("UTF-16LE"));
							sb.setLength(0);
							};
						sb.append(buf);
						
						// A forced line end is printed as a label instead of the CR LF pair
						// GetTextE would return, so that pair never appears in the dump's text
						// lines.
						if(fdata.IsProperty(128)){
							buf="forced EOL";
							}
						else{
							// Other fragments go through GetTextE, so note markers and resource
							// texts appear as they are rendered. An exception from the subclass
							// text call ends the dump, and the finally block still writes what was
							// already collected.
							ZXCharArray arr=aParser.GetTextE(fdata, (byte)1);
						
							buf=new String(arr.Val, 0, arr.Length);
							}
						if(sb.length()+buf.length()>maxLength){
							file.write(sb.toString().getBytes("UTF-16LE"));
							sb.setLength(0);
							};
						sb.append(buf);
						
						buf="\r\n==\r\n";
						if(sb.length()+buf.length()>maxLength){
							file.write(sb.toString().getBytes("UTF-16LE"));
							sb.setLength(0);
							};
						sb.append(buf);
						}
					}
				}
			}
		}
		finally{
			if(sb.length()!=0){
				file.write(sb.toString().getBytes("UTF-16LE"));
				}
			file.close();
		}
		// Logged only when the dump finishes; an exception skips it once the finally block has
		// run.
		Log.d("ZX", "JNI DebugWriteToFileE exit");
	}
//====================================================================
}
