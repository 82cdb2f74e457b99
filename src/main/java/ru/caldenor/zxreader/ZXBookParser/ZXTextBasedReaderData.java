/*
 * Holds per-file parser state: the name, the stream, the decoding reader and decoder, the zip
 * objects, and positions. FirstOffset and LastOffset bound the file in the book-wide offsets, with
 * -1 meaning unset; StreamPos counts chars consumed and Pos places the window.
 */
package ru.caldenor.zxreader.ZXBookParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.CharsetDecoder;

import ru.caldenor.zxreader.ZXZip.ZXZipEntry;
import ru.caldenor.zxreader.ZXZip.ZXZipFile;

class ZXTextBasedReaderData {
	public String Filename;
	public InputStream Stream;
	public InputStreamReader StreamReader;
	public CharsetDecoder Decoder;
	public ZXZipFile ZipFile;
	public ZXZipEntry ZipEntry;
	public int StreamPos;
	public int Pos;
	public int FirstOffset;
	public int LastOffset;
	public ZXTextBasedReaderData() {
		Filename = "";
		Stream = null;
		StreamReader = null;
		Decoder = null;
		ZipFile = null;
		ZipEntry = null;
		StreamPos = 0;
		Pos = 0;
		FirstOffset = -1;
		LastOffset = -1;
	}
};
