/*
 * Parses plain-text books through the native library, creating the native book with the join-lines
 * setting. Fast parsing does nothing, and no metadata is ever filled in.
 */
package ru.caldenor.zxreader.ZXBookParser;

import java.util.ArrayList;

import ru.caldenor.zxreader.ZXCommon.ZXString;
import ru.caldenor.zxreader.ZXCommon.ZXZipUtils;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookFileParser;
import ru.caldenor.zxreader.ZXNDK;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

public class ZXTXTFileParser extends ZXTextBasedFileParserBase {


	public ZXTXTFileParser() {
		this.iBookJNIIndex = ZXNDK.Instance.NewBookTXT(ZXApp.Config().IsTXTJoinLines());
	}

	@Override
	protected void _ParseE(String aFilename, boolean aIsFast, ZXString aInOutCharset) throws Exception {
		// In fast mode no archive data is loaded, no text is parsed and FinishParse is not called.
		if (!aIsFast) {
			if (aFilename.indexOf("//") != -1)
				iZipData = ZXZipUtils.DataE(aFilename);
			_CommonParseE(aFilename, true, aIsFast, aInOutCharset);
			ZXNDK.Instance.FinishParse(iBookJNIIndex);
		}
	}	

	@Override
	protected void _MetaE(ZXString title, ArrayList<String> authors,
			ArrayList<String> genres, ArrayList<ZXIBookFileParser.ZXSequenceData> sequences,
			ZXString comment) {
	}	
	
	
}
