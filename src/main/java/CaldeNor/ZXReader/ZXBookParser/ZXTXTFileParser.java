/*
 * Parses a plain-text book. The constructor registers a native book that uses the configured
 * join-lines setting, and each full parse streams the file through the shared text parsing before
 * finishing on the native side; a metadata-only request does nothing.
 */
package CaldeNor.ZXReader.ZXBookParser;

import CaldeNor.ZXReader.ZXCommon.ZXString;
import CaldeNor.ZXReader.ZXCommon.ZXZipUtils;
import CaldeNor.ZXReader.ZXInterfaces.ZXIBookFileParser;
import CaldeNor.ZXReader.ZXNDK;
import CaldeNor.ZXReader.ZXReader2.ZXApp;

import java.util.ArrayList;

public class ZXTXTFileParser extends ZXTextBasedFileParserBase
{
	
	public ZXTXTFileParser()
	{
		iBookJNIIndex = ZXNDK.Instance.NewBookTXT(ZXApp.Config().IsTXTJoinLines());
	}
	
	@Override
	protected void _ParseE(String aFilename, boolean aMetaOnly, ZXString aInOutCharset) throws Exception
	{
		if (!aMetaOnly)
		{
			// A "//" in the name marks an archive entry, whose archive data must be loaded before
			// it can be opened.
			if (aFilename.indexOf("//") != -1) iZipData = ZXZipUtils.DataE(aFilename);
			_CommonParseE(aFilename, true, aMetaOnly, aInOutCharset);
			ZXNDK.Instance.FinishParse(iBookJNIIndex);
		}
	}	
	
	@Override
	protected void _MetaE(ZXString title, ArrayList<String> authors, 	ArrayList<String> genres, ArrayList<ZXIBookFileParser.ZXSequenceData> sequences, ZXString comment){/*Nothing to do, no metadata in formats txt*/}


}
