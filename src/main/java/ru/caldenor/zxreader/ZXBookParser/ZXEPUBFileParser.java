/*
 * Parses an EPUB book: the file is copied out of an enclosing archive when needed, then the
 * container file, the package file it leads to, the navigation file and the content files are
 * parsed in turn into a native book. Each step relies on the one before, because the native book
 * reports the paths: the container step yields the package path, and that path's folder becomes
 * iFilesFolder, the prefix for navigation, content and image paths. Metadata and the nested table
 * of contents are read back from the native book as offset ranges and turned into text through the
 * base class.
 */
package ru.caldenor.zxreader.ZXBookParser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import ru.caldenor.zxreader.ZXCommon.ZXCharArray;
import ru.caldenor.zxreader.ZXCommon.ZXInt;
import ru.caldenor.zxreader.ZXCommon.ZXString;
import ru.caldenor.zxreader.ZXCommon.ZXZipUtils;
import ru.caldenor.zxreader.ZXFileUtils;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookFileParser;
import ru.caldenor.zxreader.ZXNDK;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

public class ZXEPUBFileParser extends ZXTextBasedFileParserBase
{
	//------------------------------------------------------------
	protected String					iFilename;
	/**
	 * Folder of the package file inside the archive; it is set during _ParseE and prefixes each
	 * later content and image path.
	 */
	protected String					iFilesFolder;
	
	//------------------------------------------------------------
	public ZXEPUBFileParser()
	{
		super();
		iBookJNIIndex = ZXNDK.Instance.NewBookEPUB(ZXApp.Config().ShowAnnotationFromMetaInBookBody());
	}
	//------------------------------------------------------------
	@Override
	protected void	_ParseE(String aFilename, boolean aIsFast, ZXString aInOutCharset) throws Exception
    {
    	_UnzipE();
    	    	
    	iZipData = ZXZipUtils.DataE(iFilename);
    	    	
    	// Parsed first, because the package path read next is taken from the native book after
    	// this step.
    	_ParseEPUBFileE("META-INF/container.xml", false, false, aInOutCharset);
    	
    	String opf = ZXNDK.Instance.EPUBOPF(iBookJNIIndex);
    	iFilesFolder = ZXFileUtils.FilePath(opf);
    	_ParseEPUBFileE(opf, true, false, aInOutCharset);
    	
    	// The navigation file is read only in a full parse, and only when the native book names
    	// one.
    	if (aIsFast==false)
    	{
	    	String ncx = ZXNDK.Instance.EPUBNCX(iBookJNIIndex);
	    	if (ncx.length()!=0)
	    		_ParseEPUBFileE(iFilesFolder+ncx, true, false, aInOutCharset);
    	}
		
		// Content files are parsed in a full parse, and in a fast one only when no cover id was
		// found; a fast parse of a book with a non-zero cover id skips them all.
		if (aIsFast==false || ZXNDK.Instance.CoverpageID(iBookJNIIndex)==0)
		{
			int cnt = ZXNDK.Instance.EPUBFilesCount(iBookJNIIndex);
			for (int i=0; i<cnt; i++)
			{
				String filename = ZXNDK.Instance.EPUBBeginParse(i, iBookJNIIndex);
				// A false result from _CommonParseE stops the loop and leaves the later files
				// unparsed.
				if (_ParseEPUBFileE(iFilesFolder+filename, true, aIsFast, aInOutCharset)==false)
					break;
			}
		}
		
		ZXNDK.Instance.FinishParse(iBookJNIIndex);
    }
	//------------------------------------------------------------
	@Override
	protected void	_MetaE(ZXString title, 
							ArrayList<String> authors, 
							ArrayList<String> genres, 
							ArrayList<ZXIBookFileParser.ZXSequenceData> sequences,
							ZXString comment) throws Exception
    {
    	int[] meta = ZXNDK.Instance.Meta(iBookJNIIndex);
    	// Triples of kind, first raw offset and last raw offset: 0 title, 1 author, 2 comment, 3
    	// genre code converted by _ConvertCodeGenreE, 4 sequence name, 5 sequence number. Blank
    	// values are skipped, and a later title or comment overwrites an earlier one.
    	for (int i=0; i<meta.length; i+=3)
    	{
    		String val = _GetTextE(meta[i+1], meta[i+2]).ToString();
			if (val.trim().length()==0)
				continue;
			if (meta[i]==0)
				title.Val = val;
			if (meta[i]==1)
				authors.add(val);
			if (meta[i]==2)
				comment.Val = val;
			if (meta[i]==3)
				genres.add(_ConvertCodeGenreE(val));
			if (meta[i]==4)
				_CreateOrUpdateSequence(sequences, val, true);
			if (meta[i]==5)
				_CreateOrUpdateSequence(sequences, val, false);
    	}
    }
	//------------------------------------------------------------
	protected void _CreateOrUpdateSequence(ArrayList<ZXIBookFileParser.ZXSequenceData> aSequences, String aVal, boolean aIsName)
    {
    	// Only the first entry is ever used; an empty list first gets a placeholder with an empty
    	// name and number -1, so a number may arrive before a name.
    	if (aSequences.isEmpty())
    		aSequences.add(new ZXIBookFileParser.ZXSequenceData("", -1));

    	ZXIBookFileParser.ZXSequenceData	seq = aSequences.get(0);

    	if (aIsName)
    		seq.Name = aVal;
    	else
    	{
    		Integer i = null;
    		int index = -1;
    		// Integer.decode accepts decimal, 0x hex and leading-zero octal: "7" gives 7 and "010"
    		// gives 8, while "abc" or "08" fail and leave -1.
    		try{	i = Integer.decode(aVal);} catch(Exception e){;}
    		if (i!=null)
    			index = i;
    		seq.Number = index;
    	}
    }
	//------------------------------------------------------------
	protected ZXCharArray _GetTextE(int aRFirst, int aRLast) throws Exception
	{
		ZXIBookFileParser.ZXLSDFragment fdata = new ZXIBookFileParser.ZXLSDFragment(aRFirst,0,0,(short)0);
		fdata.RLastOffset = aRLast;
		// The range is inclusive: offsets 100 to 109 give 10 characters.
		fdata.VLength = fdata.RLastOffset-fdata.RFirstOffset+1;
		return _GetTextE(fdata, (byte)1);
	}
	//------------------------------------------------------------
	private boolean	_ParseEPUBFileE(String aFileInDOCX, boolean aPermanent, boolean aIsFast, ZXString aInOutCharset) throws Exception
    {
    	// A fresh ZXString with the caller's charset keeps changes made in one file out of
    	// aInOutCharset, so each file starts from the same value.
    	ZXString charset = new ZXString(aInOutCharset.Val);
    	return _CommonParseE(iFilename+"//"+aFileInDOCX, aPermanent, aIsFast, charset);
    }
	//------------------------------------------------------------
	private void	_UnzipE() throws Exception
    {
	    // Runs once per parser. A "//" path is an entry inside an archive; it is copied to
	    // unzip.epub in the cache and the copy is reused while its size matches builtSizeOfFile.
	    // Other paths are used as given.
	    if (iFilename==null)
	    {
	    	if (iFilenameOrig.contains("//")) // zip
	    	{
	    		ZXInt builtSizeOfFile = new ZXInt(-1);
	    		InputStream is = ZXZipUtils.OpenE(null, iFilenameOrig, builtSizeOfFile);
	    		try
	    		{
	    		iFilename = iCache+"unzip.epub";
	    		if (	ZXFileUtils.IsFileExists(iFilename)==false || 
	    				ZXFileUtils.FileSizeE(iFilename)!=builtSizeOfFile.Val)
	    		{
	    			ZXFileUtils.ClearDirE(iCache,true);
	    			OutputStream os = ZXFileUtils.CreateOutputStreamE(iFilename);
		    		try
		    		{
		    		byte[] buf = new byte[50000];
		    		while (true)
		    		{
		    			int cnt=is.read(buf,0,buf.length); 
		    			if (cnt==-1)
		    				break;
		    			os.write(buf,0,cnt);
		    		}
		    		os.flush();
		    		}
		    		finally
		    		{
		    		os.close();
		    		}
	    		}
	    		}
	    		finally
	    		{
	    			if (is!=null)
	    				is.close();
	    		}
	    	}
	    	else
	    		iFilename = iFilenameOrig;	    		
	    }
    }
	//------------------------------------------------------------
	public Bitmap GetImageOriginalE(int aTarget) throws Throwable
	{
		Bitmap res = null;
		// Target 0 yields no image, without asking the native book.
		if (aTarget==0)
			return res;
		String filename = ZXNDK.Instance.EPUBGetImageFilename(aTarget, iBookJNIIndex);
		if (filename.length()!=0)
		{
			// Image names are relative to the package file's folder.
			InputStream is = ZXZipUtils.OpenE(iZipData, iFilename+"//"+iFilesFolder+filename);
	  		BitmapFactory.Options o = new BitmapFactory.Options();
	  		o.inDither = false;
	  		res = BitmapFactory.decodeStream(is,null,o);
	  		if (is!=null)
	  			try{is.close();}catch(Exception e){;};
			
		}
		return res;
	}
	//------------------------------------------------------------
	@Override
	public ArrayList<ZXIBookFileParser.ZXParserContentsItem> ContentsE() throws Throwable
	{
		int[] contents = ZXNDK.Instance.Contents(iBookJNIIndex);
		// Without native contents, the base class table of contents is used.
		if (contents==null || contents.length==0)
			return super.ContentsE();
		int cnt = contents.length;
		ZXIBookFileParser.ZXParserContentsItem[]	items = new ZXIBookFileParser.ZXParserContentsItem[cnt/4];
		ArrayList<ZXIBookFileParser.ZXParserContentsItem>	res = new ArrayList<ZXIBookFileParser.ZXParserContentsItem>(cnt/6);
		ZXIBookFileParser.ZXLSDFragment fragm = new ZXIBookFileParser.ZXLSDFragment();
		// Entries come in groups of four: first and last raw offset of the title, the visual
		// offset to jump to, and the parent entry index or -1 for a top-level entry. For example,
		// {10,20,0,-1, 30,40,5,0} gives one top-level item whose child is the second item.
		for (int i=0; i<cnt; i+=4)
		{
			ZXIBookFileParser.ZXParserContentsItem item = new ZXIBookFileParser.ZXParserContentsItem();
			fragm.RFirstOffset = contents[i]; 
			fragm.RLastOffset = contents[i+1];
			fragm.VLength = fragm.RLastOffset-fragm.RFirstOffset+1;
			item.Name = GetTextE(fragm, (byte)1).ToString();
			item.VOffset = contents[i+2];
			items[i/4] = item;
			int parent = contents[i+3];
			if (parent==-1)
				res.add(item);
			else
			{
				// The parent is looked up among the items already built, so a parent must come
				// before its children in the array.
				if (items[parent].SubItems==null)
					items[parent].SubItems = new ArrayList<ZXIBookFileParser.ZXParserContentsItem>();
				items[parent].SubItems.add(item);
			}
		}
		return res;
	}
	//------------------------------------------------------------	
}
