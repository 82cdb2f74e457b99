package CaldeNor.ZXReader.ZXBookParser;

import CaldeNor.ZXReader.CommonClasses.ZXByteBufferWrapper;
import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXCommon.ZXCP866;
import CaldeNor.ZXReader.ZXCommon.ZXCharArray;
import CaldeNor.ZXReader.ZXCommon.ZXCharsetException;
import CaldeNor.ZXReader.ZXCommon.ZXInt;
import CaldeNor.ZXReader.ZXCommon.ZXString;
import CaldeNor.ZXReader.ZXCommon.ZXWrapper;
import CaldeNor.ZXReader.ZXCommon.ZXZipUtils;
import CaldeNor.ZXReader.ZXDebugs;
import CaldeNor.ZXReader.ZXFileUtils;
import CaldeNor.ZXReader.ZXInterfaces.ZXIBookFileParser;
import CaldeNor.ZXReader.ZXNDK;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXUtils;
import CaldeNor.ZXReader.ZXZip.ZXZipEntry;
import CaldeNor.ZXReader.ZXZip.ZXZipFile;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;

public abstract class ZXTextBasedFileParserBase extends ZXBookFileParserBase
{

	private ZXTextBasedReaderData iRdrData;
	private ArrayList<ZXTextBasedReaderData> iRdrDatas = new ArrayList<ZXTextBasedReaderData>(5);

	private ZXCharArray iBuf = new ZXCharArray(75000);
	private ZXCharArray iTailBuf = new ZXCharArray(300);
	
	@Override
	protected ZXCharArray _GetTextE(ZXIBookFileParser.ZXLSDFragment fdata, byte aOffsetsPosInBuffer) throws Exception	
	{
		int rFirstOffset = fdata.RFirstOffset;
		// find the book containing this offset: the last one whose first offset
		// is not greater than it
		int i;
		int indexRdrData = -1;
		for (i = 0; i < iRdrDatas.size(); i++)
		{
			ZXTextBasedReaderData rd1 = iRdrDatas.get(i);
			if (rFirstOffset < rd1.FirstOffset)
			{
				indexRdrData = i - 1;
				break;
			}
			indexRdrData = i;
		}

		final ZXTextBasedReaderData rd = iRdrDatas.get(indexRdrData);

		if (!iRdrData.Filename.equals(rd.Filename))// если предыдущая книга
													// отличается от новой, то ее
													// и будем искать
		{
			iRdrData = rd;// reset pos (to 0)
			iRdrData.Pos = 0;// reset
			iBuf.Length = 0;
			iTailBuf.Length = 0;
		}

		char[] ret = new char[fdata.VLength];

		// именно тут идет чтение
		int pos = 0;
		rFirstOffset = fdata.RFirstOffset - iRdrData.FirstOffset;
		int rLastOffset = fdata.RLastOffset - iRdrData.FirstOffset;
		while (true) 
		{
			int offset = rFirstOffset - iRdrData.Pos;
			if (offset < 0 || offset >= iBuf.Length)
			{
				int readStart=-1;

				if(aOffsetsPosInBuffer==0)
				{// text placed around the middle of the buffer
					readStart=(int)Math.max(rFirstOffset-iBuf.Val.length/2.5F, 0.0F);
				}
				if(aOffsetsPosInBuffer==1)
				{
					readStart=rFirstOffset;// begin read page
				}
				if(aOffsetsPosInBuffer==2)
				{// end read page
					readStart=rLastOffset-iBuf.Val.length+1;
					if(readStart<0)readStart=0;
				}
				
				_ReadBufferE(readStart, false);
				aOffsetsPosInBuffer=1;
				continue;// recompute the offset in the new buffer
			}
			
			for (i = offset; i < iBuf.Length; i++)
			{
				// skip service symbols
				if (iBuf.Val[i] != '\0' && iBuf.Val[i] != '\u0001')
				{
					ret[pos++] = iBuf.Val[i];
				}
				rFirstOffset++;

				if (rFirstOffset > rLastOffset)
				{
					break;// chapter readed
				}

			}

			if (rFirstOffset > rLastOffset) break;// chapter readed
		}
	
		return new ZXCharArray(ret, pos);
	}
	
	protected  boolean _ReadNextBufferE() throws Exception
	{
		int nextBufStart=iRdrData.Pos + iBuf.Length;
		return _ReadBufferE(nextBufStart, true);
	}

	protected boolean _ReadBufferE(int aOffset, boolean aIsFirstPass) throws Exception 
	{
		int deltaBuffer=iTailBuf.Length;
		if (iRdrData.StreamPos - aOffset != deltaBuffer) 
		{
			iTailBuf.Length = 0;

			if (iRdrData.StreamPos > aOffset) 
			{
				_OpenE(null);
			}
		}

		if (iRdrData.StreamPos < aOffset)
		{

			long needSkip = aOffset - iRdrData.StreamPos;
			while (needSkip > 0) 
			{
				long skipped = iRdrData.StreamReader.skip(needSkip);
				needSkip -= skipped;
			}
			iRdrData.StreamPos = aOffset;
			iTailBuf.Length=0; // tail invalid now!
		}

		deltaBuffer=iTailBuf.Length;
		int toRead = iBuf.Val.length - deltaBuffer;
		int length = iRdrData.StreamReader.read(iBuf.Val, deltaBuffer, toRead);

		
		if (length != -1) 
		{
			iBuf.Length = length;

			iRdrData.Pos = iRdrData.StreamPos - deltaBuffer;
			iRdrData.StreamPos += iBuf.Length;

			if(deltaBuffer!=0)
			{
				for (int i = 0; i < deltaBuffer; i++) iBuf.Val[i]=iTailBuf.Val[i];
				iBuf.Length+=deltaBuffer;
			}
			iTailBuf.Length=0;
			
			//read rest of data!
			while (true) 
			{
				if (iBuf.Length != iBuf.Val.length)
				{
					toRead = iBuf.Val.length - iBuf.Length;
					int readed = iRdrData.StreamReader.read(iBuf.Val, iBuf.Length, toRead);
					if (readed != -1)
					{
						iBuf.Length += readed;
						iRdrData.StreamPos += readed;
					} else 
						break;
				} else
					break;
			}
			
			if(!aIsFirstPass)
			{
				int bad = _OnBuf16Readed();
				
				if(bad>0 && bad<iBuf.Length)
				{
					_PrepareBadTail(bad);
				}			
				
			}//if(!aIsFirstPass)
			
			
			return true;
		} else {
			return false;
		}

	}

	protected void _OpenE(ZXString aInOutCharset) throws Exception {
	
		int p=iRdrData.Filename.indexOf("//");
	
		String fileName;
		if(p==-1)
			fileName=iRdrData.Filename;
		else
			fileName=iRdrData.Filename.substring(0,p);
	
		String filenameExt;
		if(p==-1)
			filenameExt="";
		else
			filenameExt=iRdrData.Filename.substring(p+2);
		
	
		if (!ZXFileUtils.IsFileExists(fileName)) throw new FileNotFoundException(fileName+" "+ZXApp.Strings().Get(R.string.not_exist));
		
		if(iRdrData.StreamReader!=null) iRdrData.StreamReader.close();
		if(iRdrData.Stream!=null) iRdrData.Stream.close();
		iRdrData.Stream=null;
		iRdrData.StreamReader=null;
		
		int length8;
		if (p!=-1)
		{
			ZXInt length=new ZXInt(-1);

			ZXWrapper<ZXZipFile> zf = new ZXWrapper<ZXZipFile>(null);
			ZXWrapper<ZXZipEntry> ze = new ZXWrapper<ZXZipEntry>(null);
			iRdrData.Stream = ZXZipUtils.OpenE(iZipData, iRdrData.Filename, length,	zf, ze);
			iRdrData.ZipFile = zf.Val;
			iRdrData.ZipEntry = ze.Val;
			
			length8=length.Val;
			
		} else {
			length8=ZXFileUtils.FileSizeE(fileName);
			iRdrData.Stream=new FileInputStream(fileName);
		}

		if (length8 == 0) 
		{
			iRdrData.Stream.close();
			throw new Exception(iRdrData.Filename+" "+ZXApp.Strings().Get(R.string.is_empty));
		}

		if(iRdrData.Decoder==null)
		{
			boolean reenter=false;

			// try to detect charset if it needed
			if (aInOutCharset!=null && aInOutCharset.Length() == 0) 
			{
				ZXByteBufferWrapper buf8=new ZXByteBufferWrapper(35000);

				try
				{
					buf8.Length = ZXUtils.ReadE(iRdrData.Stream, Math.min(buf8.Buffer.length, length8),buf8.Buffer);
					
					aInOutCharset.Val=DetectCharsetE(buf8);
				} catch (Exception e) {
					iRdrData.Stream.close();
					throw e;
				}
				reenter=true;
			}
			
			_CreateDecoder(aInOutCharset.Val);
			
			if(reenter) 
			{				
				// reopen so that reading starts from the beginning with the new decoder
				_OpenE(aInOutCharset);
				return;
			}
		}	
		
		iRdrData.StreamReader = new InputStreamReader(iRdrData.Stream, iRdrData.Decoder);
		iRdrData.StreamPos = 0;
		iTailBuf.Length=0;
		iBuf.Length = 0;
		iRdrData.Pos = 0;
		
	}

	private void _CreateDecoder(String aCharset) {
		Charset chrs;
		if (aCharset.equalsIgnoreCase("CP866"))
			chrs = new ZXCP866();
		else
			chrs = Charset.forName(aCharset);

		iRdrData.Decoder = chrs.newDecoder()
				.onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE);
	}

	public static String DetectCharsetE(ZXByteBufferWrapper aBuf8) throws Exception{
		long start=0;
		if(ZXDebugs.CALC_JNI_CALL_TIME) start=System.currentTimeMillis();
		String charset=ZXNDK.Instance.DetectCharset(aBuf8.Buffer, aBuf8.Length);
		if(ZXDebugs.CALC_JNI_CALL_TIME) ZXDebugs.AddToTimeStop("jni",System.currentTimeMillis()-start);
		if (charset.length()==0) throw new ZXCharsetException(R.string.cant_detect_charset);
		return charset;
	}
	
	protected void _PrepareBadTail(int bad)
	{
		iBuf.Length-=bad;
		if(iTailBuf.Val.length<bad)
		{
			iTailBuf=new ZXCharArray(bad);
		}		
		iTailBuf.Length =bad;
		System.arraycopy(iBuf.Val, iBuf.Length, iTailBuf.Val, 0, bad);			
	}
	protected int _OnBuf16Readed()
	{
		long start=0;
		if(ZXDebugs.CALC_JNI_CALL_TIME) start=System.currentTimeMillis();
		int ret=ZXNDK.Instance.OnBufReaded(iBuf.Val,iBuf.Length,iRdrData.Pos+iRdrData.FirstOffset, iBookJNIIndex);
		if(ZXDebugs.CALC_JNI_CALL_TIME) ZXDebugs.AddToTimeStop("jni",System.currentTimeMillis()-start);
		return ret;
	}	
	
	protected  boolean _CommonParseE(String aFilename, boolean aPermanent, boolean aMetaOnly, ZXString aInOutCharset) throws Exception
	{
		// find last offset from all books
		int beginOffset = 0;
		int cnt = iRdrDatas.size();
		if (cnt != 0)
		{
			beginOffset = iRdrDatas.get(cnt-1).LastOffset + 1;
		}
		
		iRdrData=new ZXTextBasedReaderData();
		iRdrData.Filename=aFilename;
		iRdrData.FirstOffset=beginOffset;
		
		try
		{
			_OpenE(aInOutCharset);
			if (!_ReadNextBufferE()) return true;

			if(aPermanent) iRdrDatas.add(iRdrData);
			
			boolean readPosToBegin=true;
			while (true) 	
			{
				int[] res = ZXNDK.Instance.Parse(iBuf.Val, iBuf.Length, iRdrData.Pos + iRdrData.FirstOffset,readPosToBegin, aMetaOnly, iBookJNIIndex);
				readPosToBegin = false;
				
				if (res[0] == 0) throw new Exception("Parsing error");
				if (res[0] == 2) { /* стоп */return false; }
				if (res[0] == 1)
				{
					if(res[1] != 0)_PrepareBadTail(res[1]);//non zero bad-tail!
					
					if(!_ReadNextBufferE()) break;		
				}
			}//while
		} finally {
			iRdrData.LastOffset = ZXNDK.Instance.SymbolReadedPos(iBookJNIIndex);
		}
		return true;
	}//_CommonParseE
	
}
