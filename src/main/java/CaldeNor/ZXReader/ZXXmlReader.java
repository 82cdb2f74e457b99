/*
 * Picks a character set for a text file and opens a decoding reader over it for ReadReaderE.
 * ReadFileE samples the start of the file, takes UTF-8 or UTF-16 from an XML-style declaration or
 * asks the native detector, then reopens the file from byte 0. The ReadStreamE overloads turn the
 * charset name into a decoder that replaces bad input.
 */
package CaldeNor.ZXReader;

import CaldeNor.ZXReader.CommonClasses.ZXByteBufferWrapper;
import CaldeNor.ZXReader.ZXCommon.ZXCP866;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

public class ZXXmlReader
{
    public void ReadFileE(String aFilename) throws Exception
    {
        InputStream stm = new FileInputStream(aFilename);

        // At most the first 35000 bytes are read, and only to choose the charset.
        ZXByteBufferWrapper buf8 = new ZXByteBufferWrapper(35000);
        int readed;
        try
        {
            readed = ZXUtils.ReadE(stm, buf8.Buffer.length, buf8.Buffer);
        }
        finally
        {
            stm.close();
        }
        buf8.Length = readed;

        String charset = "";
        // Windows-1251 maps ASCII bytes to themselves, so the declaration can be searched; only
        // text before the first '>' counts, so a declaration with encoding UTF-8 gives UTF-8.
        String first = new String(buf8.Buffer, 0, Math.min(readed, 100), "WINDOWS-1251").toLowerCase();
        int p = first.indexOf(">");
        if (p != -1)
        {
            first = first.substring(0, p);
            if (first.indexOf("utf-8") != -1)
                charset = "UTF-8";
            else if (first.indexOf("utf-16") != -1)
                charset = "UTF-16";
        }

        if (charset.length() == 0)
            charset = ZXNDK.Instance.DetectCharset(buf8.Buffer, readed);

        // A fresh stream starts again at byte 0, so the sampled bytes are decoded too.
        InputStream stm1 = new FileInputStream(aFilename);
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
        // CP866 is handled by ZXCP866; any other name goes to Charset.forName, which throws for
        // unknown names.
        if (aCharset.equalsIgnoreCase("CP866"))
            chrs = new ZXCP866();
        else
            chrs = Charset.forName(aCharset);
        CharsetDecoder decoder = chrs.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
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
