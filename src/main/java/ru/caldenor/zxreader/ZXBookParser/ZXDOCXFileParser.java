/*
 * Parses a DOCX book by first copying it out of an enclosing archive when needed, then feeding its
 * XML parts in a fixed order to the shared text-based parser and the native book created in the
 * constructor. _ParseE must run first, since it sets iFilename and iZipData, which image loading
 * relies on. Metadata, images and the table of contents are then read back from the native book by
 * index, and positions are turned into text through the base class helpers.
 */
package ru.caldenor.zxreader.ZXBookParser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import ru.caldenor.zxreader.ZXCommon.ZXInt;
import ru.caldenor.zxreader.ZXCommon.ZXString;
import ru.caldenor.zxreader.ZXCommon.ZXZipUtils;
import ru.caldenor.zxreader.ZXFileUtils;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookFileParser;
import ru.caldenor.zxreader.ZXNDK;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

public class ZXDOCXFileParser extends ZXTextBasedFileParserBase
{
	//------------------------------------------------------------
	protected String					iFilename;
	
	//------------------------------------------------------------
	public ZXDOCXFileParser()
	{
		super();
		// Each parser owns one native book, reached later only through iBookJNIIndex.
		iBookJNIIndex = ZXNDK.Instance.NewBookDOCX(ZXApp.Config().ShowAnnotationFromMetaInBookBody());
	}
	//------------------------------------------------------------
	@Override
	protected void	_ParseE(String aFilename, boolean aIsFast, ZXString aInOutCharset) throws Exception
    {
    	// Sets iFilename; each part path below is that file, a "//" separator and the entry name
    	// inside it.
    	_UnzipE();
    	    	
    	iZipData = ZXZipUtils.DataE(iFilename);
    	
    	// An empty charset defaults to UTF-8 before any part is read.
    	if (aInOutCharset.Val.length()==0)
    		aInOutCharset.Val = "UTF-8";
    	
		// Parts are read only if present, in this order: relationships, core properties, styles,
		// main document, footnotes. A fast parse skips styles and footnotes and passes its fast
		// flag only to the main document.
		if (ZXFileUtils.IsFileExists(iFilename+"//"+"word/_rels/document.xml.rels"))
			_ParseXMLE("word/_rels/document.xml.rels", false, false, aInOutCharset);
		
		if (ZXFileUtils.IsFileExists(iFilename+"//"+"docProps/core.xml"))
			_ParseXMLE("docProps/core.xml", true, false, aInOutCharset);
		
		if (aIsFast==false && ZXFileUtils.IsFileExists(iFilename+"//"+"word/styles.xml"))
			_ParseXMLE("word/styles.xml", false, false, aInOutCharset);
		
		if (ZXFileUtils.IsFileExists(iFilename+"//"+"word/document.xml"))
			_ParseXMLE("word/document.xml", true, aIsFast, aInOutCharset);
		
		if (aIsFast==false && ZXFileUtils.IsFileExists(iFilename+"//"+"word/footnotes.xml"))
			_ParseXMLE("word/footnotes.xml", true, false, aInOutCharset);
		
		// Ends parsing on the native book after the last part.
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
    	// The native meta array holds triples of kind, first raw offset and last raw offset; kind
    	// 0 is the title, 1 an author and 2 the comment, and other kinds are ignored here.
    	for (int i=0; i<meta.length; i+=3)
    	{
    		ZXIBookFileParser.ZXLSDFragment fdata = new ZXIBookFileParser.ZXLSDFragment(meta[i+1],0,0,(short)0);
    		fdata.RLastOffset = meta[i+2];
    		// The range is inclusive, so offsets 100 to 109 give a length of 10; a length of zero
    		// or less skips the entry.
    		fdata.VLength = fdata.RLastOffset-fdata.RFirstOffset+1;
    		if (fdata.VLength>0)
    		{
    			String val = _GetTextE(fdata, (byte)1).ToString();
    			// Blank values are skipped, so they never replace an earlier title or comment,
    			// while a later non-blank title does.
    			if (val.trim().length()==0)
    				continue;
    			if (meta[i]==0)
    				title.Val = val;
    			if (meta[i]==1)
    				authors.add(val);
    			if (meta[i]==2)
    				comment.Val = val;    						
    		} 
    	}
    }
	//------------------------------------------------------------
	public Bitmap GetImageOriginalE(int aTarget) throws Throwable
	{
		Bitmap res = null;
		char[] filename = ZXNDK.Instance.GetDOCXImageName(aTarget, iBookJNIIndex);
		String sfilename = new String(filename);
		if (sfilename.length()!=0)
		{
			// The native name is made relative to the archive root: image1.png becomes
			// media/image1.png and then word/media/image1.png, while media/image1.png only gets
			// the word/ prefix.
			if (sfilename.startsWith("media/")==false)
				sfilename = "media/"+sfilename;
			if (sfilename.startsWith("word/")==false)
				sfilename = "word/"+sfilename;
			InputStream is = ZXZipUtils.OpenE(iZipData, iFilename+"//"+sfilename);
	  		BitmapFactory.Options o = new BitmapFactory.Options();
	  		o.inDither = false;
	  		// decodeStream returns null for data it cannot decode, so the result may be null even
	  		// when a name was found.
	  		res = BitmapFactory.decodeStream(is,null,o);
	  		if (is!=null)
	  			try{is.close();}catch(Exception e){;};
			
		}
		return res;
	}
	//------------------------------------------------------------
	private void	_ParseXMLE(String aXMLInDOCX, boolean aPermanent, boolean aIsFast, ZXString aInOutCharset) throws Exception
    {
    	// A fresh ZXString with the same value is passed, so changes made while parsing one part
    	// do not reach aInOutCharset.
    	ZXString charset = new ZXString(aInOutCharset.Val);
    	_CommonParseE(iFilename+"//"+aXMLInDOCX, aPermanent, aIsFast, charset);
    }
	//------------------------------------------------------------
	private void	_UnzipE() throws Exception
    {
	    // Runs once per parser; once iFilename is set, later calls do nothing.
	    if (iFilename==null)
	    {
	    	// A path containing "//" names an entry inside an archive; it is copied out to
	    	// unzip.docx in the cache folder and that copy is parsed instead, while other paths
	    	// are used as given.
	    	if (iFilenameOrig.contains("//")) // zip
	    	{
	    		ZXInt builtSizeOfFile = new ZXInt(-1);
	    		InputStream is = ZXZipUtils.OpenE(null, iFilenameOrig, builtSizeOfFile);
	    		try
	    		{
	    		iFilename = iCache+"unzip.docx";
	    		// An existing copy is reused only when its size equals builtSizeOfFile; otherwise
	    		// the cache folder is cleared and the entry rewritten in 50000-byte chunks.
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
	    				try{is.close();}catch(Exception e){;};
	    		}
	    	}
	    	else
	    		iFilename = iFilenameOrig;	    		
	    }
    }
	//------------------------------------------------------------
	@Override
	public ArrayList<ZXIBookFileParser.ZXParserContentsItem> ContentsE() throws Throwable
	{
		int[] contents = ZXNDK.Instance.Contents(iBookJNIIndex);
		// Without native contents, the base class table of contents is used.
		if (contents==null || contents.length==0)
			return super.ContentsE();
		int isection = -1;
		int cnt = iSections.Count();
		// Only the first section of type 2 counts; if there is none, isection stays -1.
		for (int i=0; i<cnt; i++)
			if (iSections.GetE(i).Type==2)
			{
				isection = i;
				break;
			}
		ArrayList<ZXIBookFileParser.ZXParserContentsItem>	res = new ArrayList<ZXIBookFileParser.ZXParserContentsItem>(10);
		for (int parIndex : contents)
		{
			ZXIBookFileParser.ZXLSDParagraph par = iParagraphs.GetE(parIndex);
			// Paragraphs from other sections and paragraphs with property bit 2 set are left out.
			if (par.Section!=isection || (par.Properties&2)!=0)
				continue;
			String name = _ParagraphTextE(parIndex, par, 120);
			name = name.trim();
			ZXIBookFileParser.ZXParserContentsItem	item = new ZXIBookFileParser.ZXParserContentsItem();
			item.VOffset = par.VOffset;
			item.Name = "";
			res.add(item);
			if (item.Name.length()<120)
			{
				if (item.Name.length()>0 && !item.Name.endsWith(".") && !item.Name.endsWith(". "))
					item.Name += ". ";
				// Since the name starts empty, it ends up as the trimmed paragraph text read with
				// 120 passed to _ParagraphTextE.
				item.Name+=name;
			}
		}
		return res;
	}
	//------------------------------------------------------------	
}
