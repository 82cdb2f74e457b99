package CaldeNor.ZXReader.ZXBookParser;

import CaldeNor.ZXReader.ZXZip.ZXZipEntry;
import CaldeNor.ZXReader.ZXZip.ZXZipFile;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.CharsetDecoder;

//exists for each file in "zip/epub/fb2.zip//filename" or in "filename" text format
class ZXTextBasedReaderData 
{
	public String Filename;
	public InputStream Stream;
	public InputStreamReader StreamReader;
	public CharsetDecoder Decoder;
	public ZXZipFile ZipFile;
	public ZXZipEntry ZipEntry;
	/**
	 * Counted in decoded chars, not bytes.
	 */
	public int StreamPos;// position of the reader in the file
	public int Pos;// position of the buffer start in the file
	/**
	 * Books share one offset space: each new book starts at the previous book's LastOffset plus
	 * one, so lookups pick the last book whose FirstOffset does not exceed the offset.
	 */
	public int FirstOffset;// the first page offset in the all file
	public int LastOffset;// the last page offset in the all file
	
	
	public ZXTextBasedReaderData() 
	{
		Filename = "";
		Stream = null;
		StreamReader = null;
		Decoder = null;
		ZipFile = null;
		ZipEntry = null;
		StreamPos = 0;
		Pos = 0;
		FirstOffset = -1;// not set yet
		LastOffset = -1;// not set yet
	}
}
