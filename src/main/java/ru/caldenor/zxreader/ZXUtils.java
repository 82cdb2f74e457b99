package ru.caldenor.zxreader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.KeyEvent;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.CRC32;

import ru.caldenor.zxreader.CommonClasses.ZXHandlerPair;
import ru.caldenor.zxreader.ZXCommon.ZXCharsetException;
import ru.caldenor.zxreader.ZXCommon.ZXMessageException;
import ru.caldenor.zxreader.ZXCommon.ZXSize;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

/**
 * Static helpers. Numbers are packed big-endian, the order of DataInput.
 */
public abstract class ZXUtils {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	// ---- byte packing; each ToByteArray returns the position after the written bytes

	public static int ToByteArray(short aVal, byte[] aBuf, int aPos) {
		aBuf[aPos] = (byte) (aVal >> 8);
		aBuf[aPos + 1] = (byte) aVal;
		return aPos + 2;
	}

	public static int ToByteArray(int aVal, byte[] aBuf, int aPos) {
		for (int i = 3; i >= 0; i--) {
			aBuf[aPos + i] = (byte) aVal;
			aVal >>= 8;
		}
		return aPos + 4;
	}

	public static int ToByteArray(long aVal, byte[] aBuf, int aPos) {
		for (int i = 7; i >= 0; i--) {
			aBuf[aPos + i] = (byte) aVal;
			aVal >>= 8;
		}
		return aPos + 8;
	}

	public static int ToByteArray(byte[] aVal, byte[] aBuf, int aPos) {
		System.arraycopy(aVal, 0, aBuf, aPos, aVal.length);
		return aPos + aVal.length;
	}

	public static short ShortFromByteArray(byte[] aBuf, int aPos) {
		return (short) (((aBuf[aPos] & 0xff) << 8) | (aBuf[aPos + 1] & 0xff));
	}

	public static int IntFromByteArray(byte[] aBuf, int aPos) {
		int ret = 0;
		for (int i = 0; i < 4; i++) {
			ret = (ret << 8) | (aBuf[aPos + i] & 0xff);
		}
		return ret;
	}

	public static long LongFromByteArray(byte[] aBuf, int aPos) {
		long ret = 0;
		for (int i = 0; i < 8; i++) {
			ret = (ret << 8) | (aBuf[aPos + i] & 0xff);
		}
		return ret;
	}

	public static byte[] ByteArrayFromByteArray(byte[] aBuf, int aPos, int aLength) {
		byte[] ret = new byte[aLength];
		System.arraycopy(aBuf, aPos, ret, 0, aLength);
		return ret;
	}

	// ---- streams and strings

	/**
	 * Reads into aBuf from its start until aLength bytes or the end of the stream.
	 * @return the count read, 0 at the end of the stream
	 */
	public static int ReadE(InputStream aStm, int aLength, byte[] aBuf) throws Exception {
		int ret = 0;
		while (ret < aLength) {
			int r = aStm.read(aBuf, ret, aLength - ret);
			if (r < 0) {
				break;
			}
			ret += r;
		}
		return ret;
	}

	/**
	 * CRC32 of the UTF-8 bytes, e.g. "abc" gives 0x352441c2.
	 */
	public static int Crc32(String aStr) {
		CRC32 crc = new CRC32();
		if (aStr != null) {
			byte[] buf = aStr.getBytes(UTF8);
			crc.update(buf, 0, buf.length);
		}
		return (int) crc.getValue();
	}

	/**
	 * White space and line breaks in the text are skipped.
	 * @throws IllegalArgumentException on bad base64
	 */
	public static byte[] DecodeBase64(String aStr) {
		return Base64.decode(aStr, Base64.DEFAULT);
	}

	/**
	 * One line per exception of the cause chain. The messages of ZXMessageException and
	 * ZXCharsetException are for the user and are shown without the class name.
	 */
	public static String PrepareExceptionForMessage(Throwable aTh) {
		StringBuilder sb = new StringBuilder();
		Throwable th = aTh;
		for (int depth = 0; th != null && depth < 10; depth++) {
			if (depth != 0) {
				sb.append("\r\nCaused by: ");
			}
			String msg = th.getLocalizedMessage();
			Throwable cause = th.getCause();
			// A wrapper made from its cause repeats the cause's text.
			if (msg != null && cause != null && msg.equals(cause.toString())) {
				msg = null;
			}
			if (msg != null && (th instanceof ZXMessageException || th instanceof ZXCharsetException)) {
				sb.append(msg);
			} else {
				sb.append(th.getClass().getName());
				if (msg != null && msg.length() != 0) {
					sb.append(": ").append(msg);
				}
			}
			th = cause == th ? null : cause;
		}
		return sb.toString();
	}

	/**
	 * 1234567 gives "1 234 567".
	 */
	public static String NumToStringWithSpaces(int aNum) {
		String digits = Long.toString(Math.abs((long) aNum));
		StringBuilder sb = new StringBuilder(digits.length() + 5);
		if (aNum < 0) {
			sb.append('-');
		}
		int first = digits.length() % 3 == 0 ? 3 : digits.length() % 3;
		sb.append(digits, 0, first);
		for (int i = first; i < digits.length(); i += 3) {
			sb.append(' ').append(digits, i, i + 3);
		}
		return sb.toString();
	}

	/**
	 * Short date and time of the default locale; "" for a negative (unknown) time.
	 */
	public static String DateToString(long aTime) {
		if (aTime < 0) {
			return "";
		}
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(aTime));
	}

	/**
	 * Trims every line and drops the empty ones, so "\n a\r\n\r\n b \n" gives "a\nb".
	 */
	public static String RemoveMultiEOL(String aStr) {
		if (aStr == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(aStr.length());
		for (String line : aStr.split("\r\n|\r|\n")) {
			line = line.trim();
			if (line.length() != 0) {
				if (sb.length() != 0) {
					sb.append('\n');
				}
				sb.append(line);
			}
		}
		return sb.toString();
	}

	public static String RemoveEndingEOL(String aStr) {
		int end = aStr.length();
		while (end > 0 && (aStr.charAt(end - 1) == '\n' || aStr.charAt(end - 1) == '\r')) {
			end--;
		}
		return aStr.substring(0, end);
	}

	/**
	 * Case-insensitive, case-sensitive among equal names.
	 */
	private static final Comparator<String> NAMES_ORDER = new Comparator<String>() {
		@Override
		public int compare(String aA, String aB) {
			int ret = aA.compareToIgnoreCase(aB);
			return ret != 0 ? ret : aA.compareTo(aB);
		}
	};

	public static void Sort(String[] aStrs) {
		Arrays.sort(aStrs, NAMES_ORDER);
	}

	public static void Sort(ArrayList<String> aStrs) {
		Collections.sort(aStrs, NAMES_ORDER);
	}

	/**
	 * Same strings, each as many times, in any order.
	 */
	public static boolean EqualIgnoreOrder(ArrayList<String> aA, ArrayList<String> aB) {
		if (aA == aB) {
			return true;
		}
		if (aA == null || aB == null || aA.size() != aB.size()) {
			return false;
		}
		HashMap<String, Integer> counts = new HashMap<String, Integer>();
		for (String s : aA) {
			Integer c = counts.get(s);
			counts.put(s, c == null ? 1 : c + 1);
		}
		for (String s : aB) {
			Integer c = counts.get(s);
			if (c == null || c == 0) {
				return false;
			}
			counts.put(s, c - 1);
		}
		return true;
	}

	public static int Min(int aA, int aB) {
		return aA < aB ? aA : aB;
	}

	public static int Max(int aA, int aB) {
		return aA > aB ? aA : aB;
	}

	// ---- images

	/**
	 * With aKeepRatio the rect is fitted into aWidth x aHeight keeping its proportions, growing or
	 * shrinking; without it the result is aWidth x aHeight. The left-top corner stays.
	 */
	public static Rect ScaleRectE(Rect aRect, int aWidth, int aHeight, boolean aKeepRatio) throws Exception {
		ZXSize sz = _ScaledSizeE(aRect.width(), aRect.height(), aWidth, aHeight, aKeepRatio);
		return new Rect(aRect.left, aRect.top, aRect.left + sz.Width, aRect.top + sz.Height);
	}

	/**
	 * Sizes as in ScaleRectE. The result is always a new bitmap, so the caller may recycle aBmp.
	 */
	public static Bitmap ScaleBitmapE(Bitmap aBmp, int aWidth, int aHeight, boolean aKeepRatio) throws Exception {
		ZXSize sz = _ScaledSizeE(aBmp.getWidth(), aBmp.getHeight(), aWidth, aHeight, aKeepRatio);
		Bitmap ret = Bitmap.createScaledBitmap(aBmp, sz.Width, sz.Height, true);
		if (ret == aBmp) {
			ret = aBmp.copy(aBmp.getConfig() != null ? aBmp.getConfig() : Bitmap.Config.ARGB_8888, aBmp.isMutable());
		}
		if (ret == null) {
			throw new Exception("Can't scale the image to " + sz.Width + "x" + sz.Height);
		}
		return ret;
	}

	/**
	 * As ScaleBitmapE, but null for a null bitmap or on any error.
	 */
	public static Bitmap ScaleBitmap(Bitmap aBmp, int aWidth, int aHeight, boolean aKeepRatio) {
		if (aBmp == null) {
			return null;
		}
		try {
			return ScaleBitmapE(aBmp, aWidth, aHeight, aKeepRatio);
		} catch (Throwable e) {
			return null;
		}
	}

	private static ZXSize _ScaledSizeE(int aSrcWidth, int aSrcHeight, int aWidth, int aHeight, boolean aKeepRatio) throws Exception {
		if (aSrcWidth <= 0 || aSrcHeight <= 0 || aWidth <= 0 || aHeight <= 0) {
			throw new Exception("Can't scale " + aSrcWidth + "x" + aSrcHeight + " to " + aWidth + "x" + aHeight);
		}
		if (!aKeepRatio) {
			return new ZXSize(aWidth, aHeight);
		}
		// The side that limits the scale gets the full length, the other one is rounded.
		if ((long) aWidth * aSrcHeight <= (long) aHeight * aSrcWidth) {
			return new ZXSize(aWidth, _MulDiv(aSrcHeight, aWidth, aSrcWidth, aHeight));
		}
		return new ZXSize(_MulDiv(aSrcWidth, aHeight, aSrcHeight, aWidth), aHeight);
	}

	/**
	 * aA*aB/aC rounded, within 1..aMax.
	 */
	private static int _MulDiv(int aA, int aB, int aC, int aMax) {
		long r = ((long) aA * aB * 2 + aC) / (2L * aC);
		return (int) Math.max(1, Math.min(aMax, r));
	}

	/**
	 * Rotates clockwise by aDegrees into a new bitmap; aBmp is kept.
	 */
	public static Bitmap RotateImage(int aDegrees, Bitmap aBmp) {
		Matrix m = new Matrix();
		m.postRotate(aDegrees);
		return Bitmap.createBitmap(aBmp, 0, 0, aBmp.getWidth(), aBmp.getHeight(), m, true);
	}

	/**
	 * Decodes the file subsampled by a power of 2 while the width stays at least aMaxWidth; the
	 * caller scales the rest.
	 */
	public static Bitmap LoadImageE(String aFilename, int aMaxWidth) throws Exception {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		_DecodeFileE(aFilename, opt);
		if (opt.outWidth <= 0 || opt.outHeight <= 0) {
			throw new Exception(aFilename + ": not an image");
		}
		int sample = 1;
		while (aMaxWidth > 0 && opt.outWidth / (sample * 2) >= aMaxWidth) {
			sample *= 2;
		}
		opt = new BitmapFactory.Options();
		opt.inSampleSize = sample;
		Bitmap ret = _DecodeFileE(aFilename, opt);
		if (ret == null) {
			throw new Exception(aFilename + ": not an image");
		}
		return ret;
	}

	/**
	 * BitmapFactory.decodeFile, but a missing file throws.
	 */
	private static Bitmap _DecodeFileE(String aFilename, BitmapFactory.Options aOpt) throws Exception {
		InputStream stm = new BufferedInputStream(new FileInputStream(aFilename), 65536);
		try {
			return BitmapFactory.decodeStream(stm, null, aOpt);
		} finally {
			stm.close();
		}
	}

	/**
	 * The size of a library cover at the configured cover width.
	 */
	public static ZXSize LibraryCoverSize() {
		int w = ZXApp.Config().LibraryCoverWidth();
		return new ZXSize(w, (int) ((float) w * ZXConsts.LibraryCoverRatio));
	}

	// ---- keys and threads

	/**
	 * The key code; keys unknown to Android (KEYCODE_UNKNOWN) get 0x10000 + their scan code, so
	 * they can be bound too.
	 */
	public static int GetCode(KeyEvent aEvent) {
		int ret = aEvent.getKeyCode();
		if (ret == KeyEvent.KEYCODE_UNKNOWN && aEvent.getScanCode() > 0) {
			ret = 0x10000 + aEvent.getScanCode();
		}
		return ret;
	}

	public static boolean IsUIThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * Waits until aThread ends; does nothing for null or the current thread.
	 */
	public static void WaitThread(Thread aThread) {
		if (aThread == null || aThread == Thread.currentThread()) {
			return;
		}
		boolean interrupted = false;
		while (aThread.isAlive()) {
			try {
				aThread.join();
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Interrupts aThread without waiting for it: callers hold locks the thread may need to end.
	 */
	public static void StopThread(Thread aThread) {
		if (aThread != null) {
			aThread.interrupt();
		}
	}

	public static boolean IsThreadStopped(Thread aThread) {
		return aThread == null || !aThread.isAlive();
	}

	/**
	 * Sends a message with aWhat whose data holds aMsg under "Msg" and each pair under its Name.
	 */
	public static void SendMessageToHandler(Handler aHandler, byte aWhat, String aMsg, ZXHandlerPair... aPairs) {
		if (aHandler == null) {
			return;
		}
		Bundle data = new Bundle();
		data.putString("Msg", aMsg);
		if (aPairs != null) {
			for (ZXHandlerPair p : aPairs) {
				if (p.IsString) {
					data.putString(p.Name, p.Str);
				} else {
					data.putInt(p.Name, p.Num);
				}
			}
		}
		Message msg = aHandler.obtainMessage(aWhat);
		msg.setData(data);
		aHandler.sendMessage(msg);
	}
}
