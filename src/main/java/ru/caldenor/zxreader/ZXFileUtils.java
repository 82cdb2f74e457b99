/*
 * Static file helpers for a reader app. They work on plain paths and on paths into ZIP archives,
 * where a "//" after the archive name marks the entry part, as AppendPath and FileSizeE show. When
 * java.io cannot create, write, delete or rename a file, most write helpers fall back to the
 * Storage Access Framework through DocFileE. DocFileE maps a path onto a mounted volume from
 * GetAllRootsE and walks a tree URI saved in shared preferences. Listing goes through _SubFiles,
 * which walks folders and reads archive entries through ZXZipUtils.
 */
package ru.caldenor.zxreader;

import CaldeNor.ZXReader.R;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.support.v4.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import ru.caldenor.zxreader.ZXCommon.ZXFileFormat;
import ru.caldenor.zxreader.ZXCommon.ZXMessageException;
import ru.caldenor.zxreader.ZXCommon.ZXZipUtils;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXZip.ZXZipEntry;

/**
 * Only static members, so the class is used without an instance.
 */
public abstract class ZXFileUtils {


	/**
	 * Calls the hidden getVolumeList API through reflection, so any missing method throws out of
	 * here. Only mounted volumes with a non-null path are kept, and each path is given a trailing
	 * slash so callers can match it with startsWith.
	 */
	static public List<ZXRootFolderData> GetAllRootsE() throws Exception {
		List<ZXRootFolderData> allPaths = new ArrayList<ZXRootFolderData>();

		StorageManager stm = (StorageManager) ZXApp.Context.getSystemService(Context.STORAGE_SERVICE);

		Class<?> storageVolumeClass = Class.forName("android.os.storage.StorageVolume");

		Method getVolumeList = stm.getClass().getMethod("getVolumeList");
		Method getPath = storageVolumeClass.getMethod("getPath");
		Method getState = storageVolumeClass.getMethod("getState");
		Method getDescr = storageVolumeClass.getMethod("getDescription", new Class[] { Class.forName("android.content.Context") });

		Object getVolumeResult = getVolumeList.invoke(stm);

		final int length = Array.getLength(getVolumeResult);

		for (int i = 0; i < length; i++) {
			final Object storageVolumeElem = Array.get(getVolumeResult, i);
			final String mountStatus = (String) getState.invoke(storageVolumeElem);

			if (mountStatus != null && mountStatus.equals(Environment.MEDIA_MOUNTED)) {

				String path = (String) getPath.invoke(storageVolumeElem);
				if (path != null) {

					String desc = (String) getDescr.invoke(storageVolumeElem, ZXApp.Context);

					ZXRootFolderData fd = new ZXRootFolderData();


					if(!path.endsWith("/")) path = path + "/";

					fd.Path = path;
					fd.Description = desc;

					allPaths.add(fd);

				}
			}
		}

		return allPaths;
	}


	static public boolean IsFileExists(String aFileName) {
		try {
			// A non-null answer means ZXZipUtils settled the path as an archive entry; null falls
			// through to a plain file check.
			Boolean b = ZXZipUtils.IsEntryExistE(aFileName);
			if(b != null) return b;

			File file = new File(aFileName);
			return file.exists();

		} catch(Exception e) {
			// Any failure, including a reflection or archive error, is reported as "does not
			// exist".
			return false;
		}

	}


	/**
	 * Finds the first mounted root that prefixes aPath and opens the tree URI stored for it. It
	 * then calls findFile once for each path segment and returns null at the first segment that is
	 * missing. For example, root "/storage/ABCD-1234/" gives the key suffix "ABCD-1234/", and
	 * "/storage/ABCD-1234/Books/a.fb2" walks "Books" then "a.fb2". It returns null when no root
	 * matches.
	 */
	public static DocumentFile DocFileE(String aPath) throws Exception {

		DocumentFile file = null;

		List<ZXRootFolderData> allPaths = GetAllRootsE();

		for(ZXRootFolderData fd : allPaths) {

			if(!aPath.startsWith(fd.Path)) continue;

			// Drops the length of "/storage/" from the front to form the preference key suffix.
			String rootPath = fd.Path.substring(("/storage/").length());

			String strRootUri = ZXApp.Context.getSharedPreferences("ZXRSharedPrefs", 0).getString("PATH_URI_" + rootPath, "");
			Uri permissionUri = Uri.parse(strRootUri);

			file = DocumentFile.fromTreeUri(ZXApp.Context, permissionUri);

			if(aPath.equals(fd.Path)) {
				return file;

			}

			// String.split drops trailing empty strings, so a path ending in "/" still names the
			// folder itself.
			String[] subPaths = aPath.substring(fd.Path.length()).split("/");

			for (final String subPath : subPaths) {
				file = file.findFile(subPath);
				if(file == null) return null;
			}

			return file;

		}

		return null;
	}



	/**
	 * Returns null instead of throwing, so CreateOutputStreamE can use null as the signal to try
	 * DocumentFile.
	 */
	static private RandomAccessFile _CreateFile(String aFileName) {
		try {

			return _CreateFileE(aFileName);

		} catch (Exception e) {
			return null;

		}

	}


	static private RandomAccessFile _CreateFileE(String aFileName) throws Exception {

		// Mode "rws" creates the file when missing, and setLength(0) truncates an existing one.
		RandomAccessFile ret = new RandomAccessFile(aFileName, "rws");
		ret.setLength(0);
		return ret;

	}


	/**
	 * Swallows every error and returns null.
	 */
	static public OutputStream CreateOutputStream(String aFilename) {
		OutputStream stream = null;
		try {
			stream = CreateOutputStreamE(aFilename);
		} catch (Exception e) {}

		return stream;

	}


	/**
	 * Opens a truncating output stream in one of four ways. A new file is first probed with
	 * RandomAccessFile; if that fails, it is created through DocumentFile in its parent folder. An
	 * existing writable file is truncated and then reopened. An existing file that is not writable
	 * is opened through its DocumentFile URI.
	 */
	static public OutputStream CreateOutputStreamE(String aFilename) throws Exception {

		OutputStream stream;

		File file = new File(aFilename);

		if(!file.exists()) {

			RandomAccessFile rf = _CreateFile(aFilename);
			if(rf == null) {

				DocumentFile df = DocFileE(FilePath(aFilename));
				if(df == null) throw new ZXMessageException(ZXApp.Strings().Get(R.string.not_exist) + " " + FilePath(aFilename));
				// An empty MIME type is passed, and the name comes from the last path segment.
				df = df.createFile("", FileNameExt(aFilename));
				if(df == null) throw new ZXMessageException(ZXApp.Strings().Get(R.string.cant_create) + " " + aFilename);
				stream = ZXApp.Context.getContentResolver().openOutputStream(df.getUri());

			} else {
				// The probe handle is closed before a FileOutputStream is opened on the same path.
				rf.close();
				stream = new FileOutputStream(aFilename);

			}



		} else {

			if(file.canWrite()) {
				RandomAccessFile rf = new RandomAccessFile(aFilename, "rws");
				rf.setLength(0);
				rf.close();

				stream = new FileOutputStream(aFilename);

			} else {

				DocumentFile df = DocFileE(aFilename);
				stream = ZXApp.Context.getContentResolver().openOutputStream(df.getUri());

			}

		}

		return stream;
	}



	/**
	 * Writes the string as UTF-8 and closes the stream even if the write fails.
	 */
	static public void WriteE(String aFilename, String aStr) throws Exception {
		OutputStream f = CreateOutputStreamE(aFilename);
		try {
			f.write(aStr.getBytes("UTF-8"));
		} finally {
			f.close();
		}

	}


	/**
	 * Strips every trailing slash and then cuts off the head from FilePath, so "/a/b/" becomes
	 * "/a/b" and then "b".
	 */
	static public String PathTail(String aPath) {

		for(;aPath.endsWith("/");) aPath = aPath.substring(0, aPath.length() - 1);

		String head = ZXFileUtils.FilePath(aPath);
		return aPath.substring(head.length());

	}


	static public void DelFileOrDirE(String aFilename) throws Exception {
		File file = new File(aFilename);
		DelFileOrDirE(file);

	}


	/**
	 * Deletes children first, because a directory can only be removed once it is empty. A missing
	 * file returns quietly.
	 */
	static public void DelFileOrDirE(File aFile) throws Exception {

		if(!aFile.exists()) return;


		if(aFile.isDirectory()) {

			String[] children = aFile.list();
			if(children != null) {
				for (String subFile : children) {
					DelFileOrDirE(new File(aFile, subFile));

				}

			}

		}

		boolean result = aFile.delete();

		// If java.io cannot delete it, the DocumentFile route is tried.
		if(!result) result = DelDocumentFileE(aFile.getAbsolutePath());

		if(!result) throw new Exception(ZXApp.Strings().Get(R.string.cant_delete) + " " + aFile.getName());

	}


	static public boolean DelDocumentFileE(String aPath) throws Exception {

		DocumentFile df = DocFileE(aPath);
		// Reports success when no DocumentFile maps to the path.
		return df != null ? df.delete() : true;

	}


	/**
	 * Tries java.io first. The DocumentFile branch can only rename in place, which is why it
	 * rejects a new parent folder and passes only the last segment of the new name.
	 */
	static public void RenameE(String aOldFilename, String aNewFilename) throws Exception {

		File file = new File(aOldFilename);

		if (!file.exists()) throw new ZXMessageException("File not found: " + aOldFilename);

		if(file.canWrite()) {
			if (!file.renameTo(new File(aNewFilename))) {
				throw new ZXMessageException("Cant rename: " + aOldFilename + " to " + aNewFilename);

			}

		} else {

			String oldParent = FilePath(aOldFilename);
			String newParent = FilePath(aNewFilename);

			if(!oldParent.equals(newParent)) {
				throw new ZXMessageException("Rename to another parent: " + aOldFilename);

			}


			DocumentFile df = DocFileE(aOldFilename);
			if(df == null || !df.renameTo(PathTail(aNewFilename))) {
				throw new ZXMessageException("Cant rename: " + aOldFilename + " to " + aNewFilename);
			}

		}

	}




	/**
	 * Falls back to DocumentFile when mkdirs fails. That route creates only the last level, so the
	 * parent must already exist.
	 */
	static public void CreateDirE(String aDirName) throws Exception {

		File file = new File(aDirName);

		if(!file.exists()) {
			if(!file.mkdirs()) {


				String forCreate = PathTail(aDirName);
				String parent = FilePath(aDirName);

				DocumentFile df = ZXFileUtils.DocFileE(parent);
				if(df == null) throw new ZXMessageException(ZXApp.Strings().Get(R.string.not_exist) + " " + parent);
				DocumentFile newFolder = df.createDirectory(forCreate);
				if(newFolder == null) throw new ZXMessageException(ZXApp.Strings().Get(R.string.cant_create) + " " + aDirName);

			}


		}

	}




	/**
	 * Returns null when the path is missing; "r" opens read-only, "rws" opens with synchronous
	 * writes.
	 */
	public static RandomAccessFile OpenFileE(String aFileName, boolean aReadOnly) throws Exception {

		RandomAccessFile ret = null;

		if(IsFileExists(aFileName)) {

			ret = new RandomAccessFile(aFileName, aReadOnly ? "r" : "rws");
		}

		return ret;
	}



	/**
	 * Reads the whole file in one call into a buffer sized from length() as an int, then decodes
	 * it as UTF-8. It returns null when the file is missing.
	 */
	public static String ReadE(String aFilename) throws Exception {
		RandomAccessFile file = OpenFileE(aFilename, true);
		String s;
		if(file == null) s = null;
		else {
			byte[] buf = new byte[(int)file.length()];
			file.read(buf);
			file.close();
			s = new String(buf, "UTF-8");

		}

		return s;

	}



	/**
	 * Wraps ClearDirE and turns any exception into false.
	 */
	static public boolean ClearDir(String aDirName, boolean aDeep) {
		try {
			ClearDirE(aDirName, aDeep);
			return true;

		} catch(Exception e) {
			return false;
		}

	}



	static public void ClearDirE(String aDirName, boolean aDeep) throws Exception {
		ClearDirE(aDirName, aDeep, null);
	}


	/**
	 * Removes the children of a folder but never the folder itself. Names in aKeepChildren are
	 * skipped when they match exactly. Files are always deleted, while subfolders are deleted
	 * whole, contents included, only when aDeep is true.
	 */
	static public void ClearDirE(String aDirName, boolean aDeep, String[] aKeepChildren) throws Exception {

		File dir = new File(aDirName);

		if(dir.exists()) {

			String[] children = dir.list();
			if(children != null) {
				for (String subFile : children) {



					if(aKeepChildren != null) {
						int i;
						for(i = 0; i < aKeepChildren.length; i++) {
							if(aKeepChildren[i].equals(subFile)) {
								break;
							}
						}

						// If the inner loop stopped early, a keep-name matched and this child is
						// skipped.
						if(i < aKeepChildren.length) {
							continue;
						}
					}



					File f = new File(dir, subFile);

					//если папка, то чистим её, если aDeep
					if((f.isDirectory() && aDeep) || !f.isDirectory()) {
						DelFileOrDirE(f);
					}

				}

			}

		}

	}



	/**
	 * Builds a java.sql.Date from the last-modified time in milliseconds, and throws if the file
	 * is missing.
	 */
	public static Date FileDateE(String aFileName) throws Exception {
		File file = new File(aFileName);
		if(!file.exists()) throw new Exception(aFileName + " " + ZXApp.Strings().Get(R.string.not_exist));
		long lm = file.lastModified();
		return new Date(lm);

	}


	//размер файла в байтах
	static public int FileSize(String aFileName) {
		// Returns -1 on any failure.
		try {
			return FileSizeE(aFileName);

		} catch(Exception e) {
			return -1;
		}

	}


	//размер файла в байтах
	static public int FileSizeE(String aFileName) throws Exception {
		// A path containing "//" is sized as an archive entry. Plain file lengths are cast to int.
		int ret;

		if(aFileName.indexOf("//") == -1) {
			File file = new File(aFileName);

			if(!file.exists()) throw new Exception(aFileName + " " + ZXApp.Strings().Get(R.string.not_exist));

			ret = (int)file.length();

		} else {
			ret = ZXZipUtils.EntrySizeE(aFileName);
		}

		return ret;

	}



	/**
	 * Takes the text after the last dot anywhere in the string, so "book.fb2.zip" gives "zip" and
	 * a name with no dot gives "".
	 */
	public static String FileExt(String aFilename) {
		int i = aFilename.lastIndexOf('.');

		return i == -1 ? "" : aFilename.substring(i + 1);

	}



	public static String FilePath(String aFilename) {

		// The search starts one before the end, so a trailing slash is skipped: "/a/b/c.txt" gives
		// "/a/b/" and "/a/b/" gives "/a/".
		int i = aFilename.lastIndexOf('/', aFilename.length() - 2);

		return i == -1 ? "" : aFilename.substring(0, i + 1);

	}





	/**
	 * "dir/book.fb2.zip" becomes "book.fb2.zip" and then "book.fb2".
	 */
	public static String FileName(String aFilename) {
		aFilename = FileNameExt(aFilename);

		int i = aFilename.lastIndexOf('.');
		if(i != -1) aFilename = aFilename.substring(0, i);

		return aFilename;

	}



	public static String FileNameExt(String aFilename) {
		int i = aFilename.lastIndexOf('/');
		if(i != -1) aFilename = aFilename.substring(i + 1);

		return aFilename;

	}



	/**
	 * StreamToFileE closes the input stream, so no close is needed here.
	 */
	static public void CopyE(String aOrig, String aDest) throws Exception {
		FileInputStream in = new FileInputStream(aOrig);
		StreamToFileE(in, aDest);

	}


	static public void FileToStreamE(String aFilename, OutputStream aStream) throws Exception {
		FileInputStream input = new FileInputStream(aFilename);
		try {
			StreamToStreamE(input, aStream);
		} finally {
			input.close();
		}

	}



	/**
	 * Creates the parent folder, then copies. On failure it deletes the partial destination and
	 * rethrows. It always closes aInput, so the caller hands over ownership of it.
	 */
	static public void StreamToFileE(InputStream aInput, String aDest) throws Exception {

		OutputStream out = null;
		try {
			String folder = FilePath(aDest);
			CreateDirE(folder);

			out = CreateOutputStreamE(aDest);
			StreamToStreamE(aInput, out);

		} catch(Exception ex) {

			try {
				DelFileOrDirE(aDest);
			} catch(Exception ignore) {}

			throw ex;

		} finally {
			aInput.close();
			if(out != null) out.close();
		}

	}



	/**
	 * Copies in 10000-byte chunks until end of stream and closes neither stream.
	 */
	static public void StreamToStreamE(InputStream aIn, OutputStream aOut) throws Exception {
		byte[] buf = new byte[10000];
		for(;;) {
			int l = aIn.read(buf);
			if(l == -1) break;
			aOut.write(buf, 0, l);
		}

	}




	/**
	 * Always closes aSecond, even when opening aFirst throws.
	 */
	static public boolean IsBodyEqualsE(String aFirst, InputStream aSecond) throws Exception {
		InputStream first = null;
		try {
			first = new FileInputStream(aFirst);

			return IsBodyEqualsE(first, aSecond);

		} finally {
			aSecond.close();

			if(first != null) first.close();
		}
	}



	/**
	 * Compares byte by byte through buffered wrappers. A mismatch returns false, and so does a
	 * second stream that ends early, since -1 never equals a real byte. After the first stream
	 * ends, the second must also be at its end.
	 */
	private static boolean IsBodyEqualsE(java.io.InputStream input1, java.io.InputStream input2) throws Exception {

		boolean same = false;

		if(!( input1 instanceof BufferedInputStream)) input1 = new BufferedInputStream(input1);
		if(!( input2 instanceof BufferedInputStream)) input2 = new BufferedInputStream(input2);

		for(int ch = input1.read(); ch != -1; ch = input1.read()) {

			int ch2 = input2.read();
			if (ch != ch2) return same;
		}

		int ch2 = input2.read();
		if(ch2 == -1) same = true;

		return same;
	}




	/**
	 * Tries the bare name, then the name with 1, 2 and so on before the extension. For example,
	 * "a.txt" with existing names "a.txt" and "a1.txt" gives "a2.txt". The listener may accept a
	 * taken name as the result. Any folder part of the template is dropped.
	 */
	static public String GetUniqFilenameE(String aTemplateFilename, Collection<String> aExists, ZXIGetUniqFilenameListener aListener) throws Exception {
		String onlyFilename;
		String onlyExt;
		String test;
		String resultFilename;
		int num = 0;

		onlyFilename = ZXFileUtils.FileName(aTemplateFilename);
		onlyExt = ZXFileUtils.FileExt(aTemplateFilename);
		// A template without an extension gets none.
		String dotExt = FileNameExt(aTemplateFilename).indexOf('.') == -1 ? "" : "." + onlyExt;

		for(;;) {

			test = onlyFilename + (num == 0 ? "" : num) + dotExt;
			if(!aExists.contains(test)) {
				resultFilename = test;
				break;
			}

			if(aListener != null) {

				if(aListener.IsExistingGoodE(test)) {
					resultFilename = test;
					break;
				}
			}

			num++;
		}

		return resultFilename;

	}





	static public String GetUniqFilenameE(String aTemplateFilename, String aDestFolder) throws Exception {
		return GetUniqFilenameE(aTemplateFilename, aDestFolder, null);

	}



	/**
	 * If the folder is missing, the template is returned unchanged, folder part included.
	 */
	static public String GetUniqFilenameE(String aTemplateFilename, String aDestFolder, ZXIGetUniqFilenameListener aListener) throws Exception {
		File dir = new File(aDestFolder);
		return dir.exists() ? GetUniqFilenameE(aTemplateFilename, Arrays.asList(dir.list()), aListener) : aTemplateFilename;

	}



	static public String GetUniqFilenameE(String aTemplateFilename, Collection<String> aExists) throws Exception {
		return GetUniqFilenameE(aTemplateFilename, aExists, null);

	}



	/**
	 * Empty segments from leading, doubled or trailing slashes are dropped, so "/a//b/" gives [a,
	 * b].
	 */
	static public ArrayList<String> SplitPathParts(String aPath) {


		String[] parts = aPath.split("/");

		ArrayList<String> ret = new ArrayList<String>(Math.max(parts.length - 1, 0));
		for(String part : parts) {
			if(part.length() == 0) continue;

			ret.add(part);

		}

		return ret;

	}






	public static String NormalizePathE(String aFilename) throws Exception {

		// The prefix check ignores case. "/mnt" is added only when "/mnt/sdcard/" exists.
		if(aFilename.toLowerCase().startsWith("/sdcard/")) {
			if(IsFileExists("/mnt/sdcard/")) {
				aFilename = "/mnt" + aFilename;
			}

		}

		return aFilename;
	}




	/**
	 * A missing folder is created and counts as accessible. Otherwise java.io rights are checked
	 * first and then DocumentFile rights; any Throwable gives false.
	 */
	static public boolean IsFolderAccessible(String aDir) {

		try {


			File file = new File(aDir);

			if(!file.exists()) {
				CreateDirE(aDir);
				return true;

			}

			if(file.canRead() && file.canWrite()) return true;


			DocumentFile df = DocFileE(aDir);

			return df != null && df.canRead() && df.canWrite();

		} catch(Throwable ex) {
			return false;
		}


	}



	/**
	 * aSrc must already end with "/". "/books/" plus "x.zip" gives "/books/x.zip//", ready for
	 * entry names.
	 */
	public static String AppendPath(String aSrc, String aAppend) {
		boolean isZip;
		isZip = aAppend.toLowerCase().endsWith(".zip");

		return aSrc + aAppend + (isZip ? "//" : "/");

	}



	/**
	 * ["books", "x.zip"] gives "/books/x.zip//".
	 */
	public static String JoinPathParts(String[] aParts) {
		StringBuffer sb = new StringBuffer();
		sb.append('/');

		for(String part : aParts) {
			boolean isZip;
			isZip = part.toLowerCase().endsWith(".zip");

			sb.append(part + (isZip ? "//" : "/"));

		}

		return sb.toString();

	}




	/**
	 * Searches every subfolder and inside archives, keeping only book extensions.
	 */
	static public ArrayList<String> AllBookFilesE(String aFolder) throws Exception {
		ArrayList<String> ret;

		ret = new ArrayList<String>(350);
		_SubFiles(aFolder, ret, true, true, ZXFileFormat.BookExts());

		return ret;

	}



	static public ArrayList<String> AllTTFFilesE(String ... aFolders) throws Exception {
		ArrayList<String> ret;

		ret = new ArrayList<String>(35);

		String[] filter;
		// On this device family only "ttf" is listed; otherwise "otf" is accepted too. Folders are
		// listed one level deep without opening archives.
		if(ZXApp.System().IsEInkNookAny()) {
			filter = new String[] { "ttf" };

		} else {
			filter = new String[] { "ttf", "otf" };

		}

		for(String path : aFolders){
			_SubFiles(path, ret, false, false, filter);

		}

		return ret;

	}



	/**
	 * aDirectory must end with "/". Real folders are listed with listFiles, and anything else is
	 * read as an archive. A ZIP found during the walk is revisited as "/books/x.zip/". That path
	 * has no "//" and is not a directory, so it reaches the archive branch, where the slash is
	 * dropped and entries come back as "/books/x.zip//entry".
	 */
	private static void _SubFiles(String aDirectory, ArrayList<String> aFiles, boolean aDeep, boolean aGoInZIP, String[] aExts) throws Exception {

		int p = aDirectory.indexOf("//");
		String dirName;

		if(p == -1) {
			dirName = aDirectory;

		} else {
			// Keeps the text up to and including the first slash of "//", so the archive path ends
			// with a single slash.
			dirName = aDirectory.substring(0, p + 1);

		}

		File dir = null;

		if(p == -1) {
			dir = new File(dirName);
			if (!dir.exists()) return;

		}

		//если наткнулись на zip-файл и нужно лезть, то влезаем и всё!
		//учитываем aDeep и aExts

		if(p == -1 && dir.isDirectory()) {
			File[] content = dir.listFiles();
			if(content != null && content.length != 0) {
				// Reserves room for every child in advance, since most may be added.
				aFiles.ensureCapacity(aFiles.size() + content.length);

				for(final File f : content) {

					if(f.isDirectory()) {
						if(aDeep) {
							_SubFiles(aDirectory + f.getName() + "/", aFiles, aDeep, aGoInZIP, aExts);
						}


					} else {
						final String ext = FileExt(f.getName());


						// A ZIP file is walked into and may still be added itself if its extension
						// passes the filter.
						if (aGoInZIP && ext.equalsIgnoreCase("zip")) {
							_SubFiles(aDirectory + f.getName() + "/", aFiles, aDeep, aGoInZIP, aExts);
						}

						//считаем, что если фильтр пуст, то пропускаем всё!!!!!!!!!!!
						boolean good = aExts == null || aExts.length == 0;
						if (!good) {
							for (String extFilter : aExts) {
								if (extFilter.equalsIgnoreCase(ext)) {
									good = true;
									break;
								}
							}
						}

						if(good) aFiles.add(aDirectory + f.getName());

					}
				}

			}

		} else {

			try {

				String inZip;
				if(p == -1) {
					inZip = "";

				} else {
					//первые два слэша для ZipUtils
					inZip = aDirectory.substring(p + 2);
				}

				//последний слэш убираем
				dirName = dirName.substring(0, dirName.length() - 1);

				// Only entries under the inZip prefix are kept. Nested archives and directory
				// entries are skipped, and a read failure is printed and swallowed, so the archive
				// adds nothing.
				ZXZipEntry[] entries = ZXZipUtils.DataE(dirName).Entries;
				//TODO когда будут подпапки...

				for(ZXZipEntry ze : entries) {

					if(ze.isDirectory()) {
						continue;
					}

					final String entryName = ze.getName();

					if (!entryName.startsWith(inZip)) {
						continue;
					}


					final String ext = FileExt(entryName);

					if (ext.equalsIgnoreCase("zip")) {
						continue;
					}

					//считаем, что если фильтр пуст, то пропускаем всё!!!!!!!!!!!
					boolean good = aExts == null || aExts.length == 0;
					if (!good) {
						for (String extFilter : aExts) {
							if (extFilter.equalsIgnoreCase(ext)) {
								good = true;
								break;
							}
						}
					}

					if(good) aFiles.add(dirName + "//" + ze.getName());

				}

			} catch(Exception ex) {
				ex.printStackTrace();
			}

		}
	}




	static public ArrayList<String> FilesE(String aFolder) throws Exception {
		return FilesE(aFolder, null);

	}



	/**
	 * Lists one level only, without opening archives; a null or empty aExts keeps every file.
	 */
	static public ArrayList<String> FilesE(String aFolder, String[] aExts) throws Exception {

		ArrayList<String> ret = new ArrayList<String>(350);
		_SubFiles(aFolder, ret, false, false, aExts);
		return ret;

	}






	/**
	 * Lets GetUniqFilenameE accept a name that is already taken: returning true ends the search
	 * with that name.
	 */
	public interface ZXIGetUniqFilenameListener {
		boolean IsExistingGoodE(String aName) throws Exception;

	}



}
