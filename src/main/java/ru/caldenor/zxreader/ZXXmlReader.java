/*
 * Reads a file as text in three steps. It loads the first bytes to choose a charset, reopens the
 * file from the start, and wraps that stream in a reader with a decoder for the charset. Charset
 * names go through ReadStreamE, which also accepts CP866 through its own Charset class, and the
 * reader then goes to ReadReaderE.
 */
package ru.caldenor.zxreader;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

import ru.caldenor.zxreader.CommonClasses.ZXByteBufferWrapper;
import ru.caldenor.zxreader.ZXCommon.ZXCP866;

public class ZXXmlReader
{
    public void ReadFileE(String aFilename) throws Exception
    {
        InputStream stm =  new FileInputStream(aFilename);
        // Only the first 35000 bytes are loaded; the buffer is used only to choose the charset.
        ZXByteBufferWrapper buf8 = new ZXByteBufferWrapper(35000);
        int readed;
        try
        {
            readed = ZXUtils.ReadE(stm, buf8.Buffer.length,buf8.Buffer);
        }
        finally
        {
            stm.close();
        }
        buf8.Length = readed;

        String charset = "";
        // The first 100 bytes are decoded as Windows-1251, lowercased and cut at the first '>'.
        // For <?xml version="1.0" encoding="UTF-8"?>, the cut text contains utf-8, which gives
        // UTF-8. With no '>' in that span, or neither name found, the native detector decides.
        String first = new String(buf8.Buffer,0,Math.min(readed,100), "WINDOWS-1251").toLowerCase();
        int p = first.indexOf(">");
        if (p != -1)
        {
            first = first.substring(0,p);
            if(first.indexOf("utf-8")!=-1)
                charset = "UTF-8";else
            if(first.indexOf("utf-16")!=-1)
                charset = "UTF-16";
        }
        if (charset.length() == 0)
        {
            charset = ZXNDK.Instance.DetectCharset(buf8.Buffer, readed);
        }

        // A new stream starts decoding at byte 0, apart from the first read.
        InputStream stm1 =  new FileInputStream(aFilename);
        try
        {
            ReadStreamE(stm1, charset);
        }
        finally
        {
            stm1.close();
        }
    }
    public void ReadStreamE(InputStream aStm, String aCharset)
    {
        Charset chrs;
        if (aCharset.equalsIgnoreCase("CP866"))
            chrs = new ZXCP866();else
            chrs = Charset.forName(aCharset);

        // Bad or unmappable bytes become replacement characters instead of raising errors. Unknown
        // names still throw from Charset.forName.
        CharsetDecoder decoder = chrs.newDecoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);

        ReadStreamE(aStm, decoder);
    }
    public void ReadStreamE(InputStream aStm, CharsetDecoder aDecoder)
    {
        InputStreamReader rdr = new InputStreamReader(aStm, aDecoder);
        ReadReaderE(rdr);
    }
    public void ReadReaderE(InputStreamReader aRdr)
    {
    }
}
