package CaldeNor.ZXReader;

import CaldeNor.ZXReader.CommonClasses.ZXFileInfo;
import CaldeNor.ZXReader.CommonClasses.ZXFolderContent;
import CaldeNor.ZXReader.ZXCommon.ZXFileFormat;
import CaldeNor.ZXReader.ZXCommon.ZXMessageException;
import CaldeNor.ZXReader.ZXCommon.ZXZipData;
import CaldeNor.ZXReader.ZXCommon.ZXZipUtils;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXZip.ZXZipEntry;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class ZXFileUtils {

	
	/**
	 * Listener for GetUniqFilenameE method
	 */
	public interface ZXIGetUniqFilenameListener {
		
		/**
		 * Return true if existed element is applicable
		 */
		boolean IsExistingGoodE(String aFilename) throws Exception;
		
	}
	
	/**
	 * List names of files with given extension
	 */
	public static List<String> ListFiles(final String aDir,final String aExt, boolean aRecursive) {
	   	ArrayList<String> ret = new ArrayList<String>();
	   	File root = new File(aDir);
		// A missing root, or one that is not a folder, gives an empty list.
		if (root.exists() && root.isDirectory()) {
		   	final String ext = aExt.toLowerCase();
		   	final List<File> subDirs = new ArrayList<File>();
	    	FilenameFilter filter = new FilenameFilter() {
		    	File file;
		    	@Override
		        public boolean accept(File aParent, String aName) {
		    		// The filter records subfolders and rejects them, so only matching files go
		    		// into the result. Names from subfolders are returned without their folder
		    		// path.
		    		file = new File(aDir+"/"+aName);
		    		if (file.isDirectory() ) {
		    			subDirs.add(file);
		    			return false;
		    		}
		    		return aName.toLowerCase().endsWith(ext);
		        }
	    	};
	    	String[] nm = root.list(filter);
	    	ret.addAll(Arrays.asList(nm));
	    	if (aRecursive) {
	    	for (File dir : subDirs) {
	    		if (dir.canRead()) {
	    			ret.addAll(ListFiles(dir.getAbsolutePath(),aExt,aRecursive));
	    		}
	    	}}
		}
    	return ret;
	}
	
	/**
	 * Check existing file and file in zip 
	 * 
	 * @param aFileName filename or zipname//filename
	 * @return true if file exsits
	 */
	public static boolean IsFileExists (String aFileName) {
		boolean ret;
		try {
		    // A non-null result is the answer for a "zip//entry" name; null falls back to a plain
		    // filesystem check.
		    Boolean b = ZXZipUtils.IsEntryExistE(aFileName);
		    if (b != null) {
				ret = b;
				return ret;
			}
			File file = new File(aFileName);
			try {
				ret = file.exists();
			} catch (Exception e) {
				ret = false;
			}
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}

	/**
	 * Create file in output mode (with io reset)
	 * 
	 * @param aFileName absolute filename
	 * 
	 * @return RandomAccesFile object for writing or null 
	 */
	public static RandomAccessFile CreateFile  (String aFileName) {
		RandomAccessFile file = null;
	    try {
	    	file = CreateFileE(aFileName);
	    } catch (Exception e) {
	    }
	    return file;
	}
	
	/**
	 * Create file in output mode (with io reset)
	 */
	public static RandomAccessFile CreateFileE (String aFileName) throws Exception {
		// "rws" makes each write reach the device synchronously, content and metadata.
		// setLength(0) truncates an existing file so old bytes do not remain.
		RandomAccessFile ret = new RandomAccessFile(aFileName, "rws");
   	    ret.setLength(0);	
   	    return ret;
	}
	
	/**
	 * Open File in read or write mode
	 * 
	 * @param aFileName absolute filename
	 * @param aReadOnly ReadOnly mode flag
	 * @return opened file or null if it doesn't exist
	 * @throws Exception on any error
	 */
	public static RandomAccessFile OpenFileE 
			(String aFileName, boolean aReadOnly) throws Exception 
	{
		RandomAccessFile ret = null;
		if (IsFileExists(aFileName))
			ret = new RandomAccessFile(aFileName, aReadOnly ? "r" : "rws");
		return ret;
	}
	
	public static void CreateDirE (String aDirName) throws Exception {
		try {
			File file = new File(aDirName);
			if (!file.exists() && !file.mkdirs())
		    	throw new ZXMessageException(
		    			ZXApp.Strings().Get(R.string.cant_create)+" "+aDirName);
		} finally {
		}
	}
	

	
	public static boolean ClearDir (String aDirName,boolean aDeep) { 
		boolean ret;
		try {
			ClearDirE(aDirName, aDeep);
			ret = true;
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}

	public static void ClearDirE (String aDirName, boolean aDeep) 
			throws Exception 
	{ 
		ClearDirE(aDirName, aDeep,null);
	}
	
	public static void ClearDirE 
			(String aDirName, boolean aDeep, String[] aExcludedDirs) 
		throws Exception 
	{ 
		File dir = new File(aDirName);
		if (dir.exists()) {
			String[] children = dir.list();
			if (children != null) {
				for (String subFile : children) {
				    // Excluded names are compared exactly, and only against direct children of
				    // aDirName.
				    if (aExcludedDirs != null) {
						int i = 0;
						for ( ;i < aExcludedDirs.length; ++i) {
				    		if (aExcludedDirs[i].equals(subFile))
				    			break;
				    	}
						if (i < aExcludedDirs.length)
							continue;
					}
					File f = new File(dir,subFile);
				    // Without aDeep, subfolders are kept and only the files directly inside are
				    // removed.
				    if (!f.isDirectory() || aDeep)
		    			DelFileOrDirE(f);
				}
			}
	    }	
	}
	
	public static boolean IsFolderEmptyE(String aFolder) throws Exception {
		File file = new File(aFolder);
		String[] content = file.list();
		return content == null || content.length == 0;
	}	
	
	public static void DelFileOrDirE (String aFilename) throws Exception {
		File f = new File(aFilename);
		DelFileOrDirE(f);
	}
	
	public static void DelFileOrDirE (File aFile) throws Exception {
		if(aFile.exists()) {
         // Children are deleted before their folder, because delete fails on a non-empty folder.
         // The first failure throws and stops the walk.
         if(aFile.isDirectory()) {
            String files[] = aFile.list();
            if (files != null) {
               for(String fname:files) {
                  DelFileOrDirE(new File(aFile,fname));
               }
            }
          }
          if(!aFile.delete())
				throw new Exception(ZXApp.Strings().Get(R.string.cant_delete)
						+ " " + aFile.getName());
		}
	}
	
	/**
	 * Try renaming file on FileSystem, if can't,
	 * copy it, then reopen it.
	 * 
	 * @param aFile - file to rename
	 * @param aOldFilename - old file name
	 * @param aNewFilename - new file name
	 * 
	 * @return new opened file
	 */
	public static RandomAccessFile RenameE 
			( RandomAccessFile aFile
			, String aOldFilename
			, String aNewFilename)
		throws Exception
	{
		// aFile is closed first because it cannot stay open across the rename or copy. When the
		// copy fallback runs, the old file is not removed. The result is null if the new name does
		// not exist afterwards.
		if (aFile != null)
			aFile.close();
		File file = new File(aOldFilename);
		if (!file.renameTo(new File(aNewFilename))) {
			CopyE(aOldFilename,aNewFilename);
		}
		return OpenFileE(aNewFilename, false);
	}
	
	public static boolean Write 
		(final String aFilename, final String aStr) 
	{
		boolean ret;
	    try {
	    	WriteE(aFilename, aStr);
	    	ret = true;
	    } catch (Exception e) {
	    	ret = false;
	    }
	    return ret;
	}

	public static void WriteE
		(final String aFilename, final String aStr) throws Exception 
	{
		RandomAccessFile f = CreateFileE(aFilename);
	    try {
	    	f.writeUTF(aStr);
	    } finally {
	    	f.close();
	    }
	}
	
	public static String ReadE(final String aFilename) throws Exception {
		RandomAccessFile f = OpenFileE(aFilename, true);
	    String ret;
	    try {
	    	ret = f.readUTF();
	    } finally {
	    	f.close();
	    }
	    return ret;
	}
		
    /**
     * Get date last modification of file 
     */
	public static Date FileDateE(String aFileName) throws Exception {
		long lm;
		File file = new File(aFileName);
		if (!file.exists())
			throw new Exception(aFileName+" "+
					ZXApp.Strings().Get(R.string.not_exist));
		lm = file.lastModified();
		return new Date(lm);
	}

		
	/**
	 * Get file size, filename for zip entry
	 * can be include zipname
	 * 
	 * @param aFileName absolute path to filename
	 * @return on any error return -1 or file size
	 */
	public static int FileSize (String aFileName) {
		int ret = -1;
		try {
			ret = FileSizeE(aFileName);
		} catch (Exception e) {
		}
		return ret;
	}
	
	/**
	 * Get file size, filename for zip entry
	 * can be include zipname
	 * 
	 * @param aFileName absolute path to filename
	 */
	public static int FileSizeE (String aFileName) throws Exception {
		int ret;
		try {
			// "//" separates an archive path from an entry inside it.
			if (aFileName.indexOf("//") == -1) {
				File file = new File(aFileName);
				if (!file.exists())
					throw new Exception(aFileName+" "+
							ZXApp.Strings().Get(R.string.not_exist));
				ret = (int)file.length();
			} else {
				ret = ZXZipUtils.EntrySizeE(aFileName);
			}
		} finally {
		}
		return ret;
	}
	
	public static String ExtractArchivename (String aFilename) {
		String ret;
		// "/books/a.zip//x.fb2" gives "/books/a.zip"; a name without "//" is returned unchanged.
		int p = aFilename.indexOf("//");
		if (p == -1)
			ret = aFilename;
		else
			ret = aFilename.substring(0, p);
		return ret;
	}
	
	/**
	 * Get file extension (extension without
	 * leading dot)
	 */
	public static String FileExt (String aFilename) {
	    String ext8;
		int i = aFilename.lastIndexOf('.');
	    if (i == -1)
	    	ext8 = "";
	    else
	    	ext8 = aFilename.substring(i+1);
		return ext8;
	}
	
	/**
	 * Get path part from filename (with ending slash)
	 */
	public static String FilePath (String aFilename) {
		// The search starts before the last character, so a trailing slash is ignored: "/a/b/" and
		// "/a/b.txt" both give "/a/". A name without '/' gives "".
		int i = aFilename.lastIndexOf('/',aFilename.length()-2);
		return i==-1 ? "" : aFilename.substring(0,i+1); 
	}

	/**
	 * Get filename part (without extension) from filename
	 */
	public static String FileName (String aFilename) {
		int i;
		aFilename = FileNameExt(aFilename);
		// Only the last extension is cut: "/d/b.tar.gz" gives "b.tar".
		if ((i = aFilename.lastIndexOf('.')) != -1) 
			aFilename = aFilename.substring(0,i);
		return aFilename;
	}

	/**
	 * Get filename part (with extension) from filename
	 */
	public static String FileNameExt (String aFilename) {
		int i;
		if ((i = aFilename.lastIndexOf('/')) != -1) 
			aFilename = aFilename.substring(i+1);
		return aFilename;
	}
	
	/**
	 * Get list files from Folder
	 * 
	 * @param aFolder Folder name
	 * @return ArrayList of filenames (or empty)
	 */
	public static ArrayList<String> FilesE (String aFolder) 
	{
		return FilesE (aFolder, null);
	}
	
	public static ArrayList<String> FilesE (String aFolder, String[] aExts) {
		ArrayList<String> ret = new ArrayList<String>(350);
		_SubFiles(aFolder, ret, false, false,aExts);
		return ret;
	}
	
	/**
	 * Get list of book files from Folder,
	 * including subfolders and zip archives
	 * 
	 * @param aFolder Folder name
	 * @return ArrayList of filenames (or empty)
	 */
	public static ArrayList<String> AllBookFilesE (String aFolder) {
		ArrayList<String> ret = new ArrayList<String>(350);
		_SubFiles(aFolder, ret, true, true, ZXFileFormat.BookExts());
		return ret;
	}

	/**
	 * Get list of font files from folders
	 * @param aFolders
	 * @return ArrayList of filenames (or empty)
	 */
	public static ArrayList<String> AllTTFFilesE(String... aFolders) {
		ArrayList<String> ret = new ArrayList<String>(35);
		String[] filter;
		// Nook e-ink devices get only "ttf" fonts.
		if (ZXApp.System().IsEInkNookAny())
			filter = new String[] {"ttf"};
		else
			filter = new String[] {"ttf","otf"};
		for (String path : aFolders)
			_SubFiles(path, ret, false, false, filter);
		return ret;
	}
	
	/**
	 * Copy file
	 * 
	 * @param aOrig
	 * @param aDest
	 * @throws Exception
	 */
	public static void CopyE (String aOrig, String aDest) throws Exception{
		InputStream in = new FileInputStream(aOrig);
		StreamToFileE(in,aDest);
	}
	
	private static void _SubFiles (
			final String aDirectory
		  , final ArrayList<String> aFiles
	      , final boolean aDeep
	      , boolean aGoInZIP
	      , final String[] aExts
	)
	{
		int p = aDirectory.indexOf("//");
		String dirName;
		if (p == -1)
			dirName = aDirectory;
		else
			dirName = aDirectory.substring(0, p+1);	
		File dir = null;
		if (p == -1) {
			dir = new File(dirName);
			if (!dir.exists())
				return;
		}
		if (p == -1 && dir.isDirectory()) {
			File content[] = dir.listFiles(); 
			if (content != null && content.length != 0) {
				aFiles.ensureCapacity(aFiles.size() + content.length);
				for (File f : content) {
					if (f.isDirectory()) {
						if (aDeep)
							_SubFiles(
							   aDirectory+f.getName()+"/"
							 , aFiles
							 , aDeep
							 , aGoInZIP
							 , aExts);
					} else {
						String ext = FileExt(f.getName());
						// With aGoInZIP, the archive is recursed into as "name.zip/". File.exists
						// accepts that, but it is not a directory, so the recursive call takes the
						// archive branch. The zip itself is still added if "zip" is among aExts.
						if (aGoInZIP && ext.equalsIgnoreCase("zip")) {
							_SubFiles (aDirectory+f.getName()+"/"
									  , aFiles
									  , aDeep
									  , aGoInZIP
									  , aExts);
						}
						// A null or empty aExts accepts every extension.
						boolean good = (aExts == null || aExts.length == 0);
						if (!good)
							for (String s : aExts) {
								if (s.equalsIgnoreCase(ext)) {
									good = true;
									break;
								}
							}
						if (good)
							aFiles.add(aDirectory+f.getName());
					}
				}
			}
		} else {
			try {
				String inZip;
				if (p == -1)
					inZip = "";
				else
					inZip = aDirectory.substring(p+2);
				// dirName still ends in '/' here. For "/b/a.zip//sub/" it becomes "/b/a.zip" with
				// inZip "sub/". For a plain "/b/a.zip/" (reached from the zip recursion below) it
				// also becomes "/b/a.zip", with inZip "".
				dirName = dirName.substring(0,dirName.length()-1);
				ZXZipEntry[] entries = ZXZipUtils.DataE(dirName).Entries;
				for (ZXZipEntry ze : entries) {
					if (!ze.isDirectory()) {
						String entryName = ze.getName();
						if (entryName.startsWith(inZip)) {
							String ext = FileExt(entryName);
							// Zip files inside a zip are not listed or entered.
							if (!ext.equalsIgnoreCase("zip")) {
								boolean good = (aExts == null || aExts.length == 0);
								if (!good)
									for (String s : aExts) {
										if (s.equalsIgnoreCase(ext)) {
											good = true;
											break;
										}				
									}
								if (good)
									aFiles.add(dirName+"//"+ze.getName());
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * fix wrong `/sdcard` to `/mnt/sdcard`
	 * if need and possible
	 * 
	 * @param aFilename source path
	 * @return new path
	 * @throws Exception
	 */
	public static String NormalizePathE (String aFilename) throws Exception {
		// The prefix test ignores case, but the original spelling is kept: "/sdcard/x" becomes
		// "/mnt/sdcard/x" only when "/mnt/sdcard/" exists.
		return aFilename.toLowerCase().startsWith("/sdcard/") 
				&& IsFileExists("/mnt/sdcard/")
			? 	"/mnt"+aFilename 
			:	aFilename;
	}
	
	public static boolean IsFolderAccessible(String aDir) {
		boolean ret;
		try {
			File dir = new File(aDir);
			// A missing folder is created first, so this call can change the filesystem.
			ret =  (dir.exists() || dir.mkdirs()) 
				   && dir.canRead() && dir.canWrite();
		} catch (Throwable e) {
		    ret = false;
		}
		return ret;
	}
	
	public static String AppendPath (String aSrc, String aAppend) {
		// "/books/" plus "a.zip" gives "/books/a.zip//", so the result can be used as a path into
		// the archive.
		boolean isZip = aAppend.toLowerCase().endsWith(".zip");
		return aSrc+aAppend+(isZip ? "//" : "/");
	}
	
	public static String JoinPathParts(String[] aParts) {
		StringBuffer sb = new StringBuffer();
		sb.append('/');
		for (String part : aParts) {
			boolean isZip = part.toLowerCase().endsWith(".zip");
			// {"books","a.zip","sub"} gives "/books/a.zip//sub/".
			sb.append(part+(isZip ? "//" : "/"));
		}
		return sb.toString();
	}
	
	public static ArrayList<String> SplitPathParts(String aPath) {
		String[] parts = aPath.split("/");
		ArrayList<String> ret = new ArrayList<String>(Math.max(parts.length-1, 0));
		// Empty parts are dropped, so the "//" archive separator disappears: "/books/a.zip//sub/"
		// gives [books, a.zip, sub]. This undoes JoinPathParts.
		for (String part : parts)
			if (part.length() != 0)
				ret.add(part);
		return ret;
	}
	
	public static ZXFolderContent GetFolderContentE
			( final String aPath
		    , final String[] aExts
		    , final boolean aOnlyDirs
		    , boolean aSupportArchive
		    , ZXZipData aZipData 
		    )
		throws Exception 
	{
		final ZXFolderContent ret = new ZXFolderContent();
		ret.ZipDataIfExist = aZipData;
		String inArchive = null;
		int p = aPath.indexOf("//");
		if (p != -1) {
			String archiveName = aPath.substring(0, p);
			inArchive = aPath.substring(p+2).toLowerCase();
			if (!IsFileExists(archiveName)) {
				ret.NotExist = true;
				return ret;
			}
			if (ret.ZipDataIfExist == null)
				ret.ZipDataIfExist = ZXZipUtils.DataE(archiveName);
		} else
			ret.ZipDataIfExist = null;
		if (inArchive == null) {
			final File dir = new File(aPath);
			if (!dir.exists()) {
				ret.NotExist = true;
				return ret;
			}
			final String zipExt = aSupportArchive ? "zip" : "";
			// The filter always returns false, so listFiles yields nothing; it is called only so
			// accept can fill ret.Content as a side effect.
			dir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File aFile) {
					byte type = -1; // 0 - file, 1 - dir, -1 - exclude
					if (aFile.isDirectory()) 
						type = 1;
					else {
						String ext = FileExt(aFile.getName());
						// The length check matters when archives are off: zipExt is then "", and
						// without it every extensionless file would match and be listed as a
						// directory.
						if (ext.length() != 0 && 
							zipExt.equalsIgnoreCase(ext)) 
						{
							type = 1;
						} else if (!aOnlyDirs) {
							if (aExts == null || aExts.length == 0)
								type = 0;
							else {
								for (String allowExt : aExts) {
									if (allowExt.equalsIgnoreCase(ext)) {
										type = 0;
										break;
									}
								}
							}
						}
					}
					if (type != -1) {
						ZXFileInfo fi = new ZXFileInfo();
						fi.Name = aFile.getName();
						fi.Size = (int) aFile.length();
						fi.IsDir = type == 1;
						fi.Path = aPath;
						ret.Content.add(fi);					
					}
					return false;
				}
			});
		} else { // in archive
			// add only in path dir items  
			// and directory itemt in path dir items
			int inArchiveLength = inArchive.length();
			for (ZXZipEntry entry : ret.ZipDataIfExist.Entries) {
				byte type = -1; // 0 - file, 1 - dir, -1 - exclude 
				// continue if dir item themself
				String name = entry.getName();
				String nameLC = name.toLowerCase();
				// inArchive is lower-cased, so entries are matched case-insensitively; the length
				// test drops the entry for the folder itself.
				if (nameLC.length() != inArchiveLength 
						&& nameLC.startsWith(inArchive)) 
				{
					name = name.substring(inArchiveLength);
					// No '/' left means a direct file child; a single trailing '/' means a direct
					// subfolder. Deeper entries are skipped, so a subfolder shows only if the
					// archive holds an explicit entry for it.
					p = name.indexOf('/');
					if (p == -1) {
						if (!aOnlyDirs) {
							String ext = FileExt(name);
							if (!ext.equalsIgnoreCase("zip")) {
								if (aExts == null || aExts.length == 0) {
									type = 0;
								} else {
									for (String allowExt : aExts) {
										if (allowExt.equalsIgnoreCase(ext)) {
											type = 0;
											break;
										}
									}
								}
							}
						}
					} else if (p == name.length()-1) {
						name = name.substring(0 ,p);
						type = 1;
					} 
				}
				if (type != -1) {
					ZXFileInfo fi = new ZXFileInfo();
					fi.Name = name;
					fi.IsDir = type == 1;
					fi.Path = aPath;
					fi.Size = fi.IsDir ? -1 : (int)entry.getSize();
					ret.Content.add(fi);
				}
			}
		}
		// sort content
		Collections.sort(ret.Content, new Comparator<ZXFileInfo>() {
			@Override
			public int compare(ZXFileInfo fi1, ZXFileInfo fi2) {
				return (fi1.IsDir == fi2.IsDir) 
							? fi1.Name.compareToIgnoreCase(fi2.Name) 
							: ((fi1.IsDir && !fi2.IsDir) ? -1 : 1);  
			}
		});
		return ret;
	}
	
	/**
	 * Get data from File, write it to the OutputStream
	 * 
	 * @param aStream Destination Output Stream (not closed)
	 */
	public static void FileToStreamE 
			( String aFilename
			, OutputStream aStream ) throws Exception 
	{
		FileInputStream input = new FileInputStream(aFilename);
		try {
			StreamToStreamE(input, aStream);
		} finally {
			input.close();
		}
	}	

	/**
	 * Copy data from InputStream, write it to the OutputStream
	 * 
	 * @param aOut Destination Output Stream (not closed)
	 */
	public static void StreamToStreamE 
			( InputStream aIn
			, OutputStream aOut ) throws Exception 
	{
		int l;
		// Only the l bytes actually read are written, so a short read never copies stale buffer
		// data.
		byte[] b = new byte[10000];    
		while ((l = aIn.read(b)) != -1) {
			aOut.write(b,0,l);
		}
	}	
	
	/**
	 * Copy data from InputStream, write it to the file;
	 * on error the destination file is deleted
	 * 
	 * @param aInput Source Input Stream (closed)
	 * @param aDest Destination File name (get path from filename)
	 */
	public static void StreamToFileE (InputStream aInput, String aDest) throws Exception 
	{
		FileOutputStream out = null;
		try {
			try {
				// The parent folder is created first. The file is opened without append, so
				// existing content is replaced.
				String dest = FilePath(aDest);
				CreateDirE(dest);
				out  = new FileOutputStream (aDest, false); 
				StreamToStreamE(aInput, out);
			} catch (Exception e) {
				// A partly written destination is removed before the error is passed on. aInput is
				// closed on every path.
				try {
					DelFileOrDirE(aDest);
				} catch (Exception e2) {}
				throw e;
			}
		} finally {
			aInput.close();
			if (out != null)
				out.close();
		}
	}	
	
	/**
	 * Roll unique filename
	 * return aTemplateFilename if it unique, 
	 * new filename with numeric index in other case
	 * 
	 * @param aTemplateFilename
	 * @param aDestFolder
	 * 
	 * @return uniq filename
	 * @throws Exception
	 */
	public static String GetUniqFilenameE 
		(String aTemplateFilename, String aDestFolder)
		throws Exception 
	{
		return GetUniqFilenameE(aTemplateFilename,aDestFolder,null);
	}
	
	/**
	 * Roll unique filename
	 * return aTemplateFilename if it unique, 
	 * new filename with numeric index in other case
	 * <p>
	 * call aListener.IsExistingGoodE for each existed filenames,
	 * will stop unique names generation and return current filename
	 * if it return true in other case it will continue this roll
	 * until finding unique filename
	 * 
	 * @param aTemplateFilename filename without path
	 * @param aDestFolder destination folder
	 * @param aListener listener;
	 * 
	 * @return unique filename
	 * @throws Exception
	 */
	public static String GetUniqFilenameE 
		( String aTemplateFilename
		, String aDestFolder
		, ZXIGetUniqFilenameListener aListener)
		throws Exception 
	{
		String ret;
		File dir = new File(aDestFolder);
		if (dir.exists())
			ret = GetUniqFilenameE
				(
				  aTemplateFilename
				, Arrays.asList(dir.list())
				, aListener 
				);
		else
			ret = aTemplateFilename;
		return ret;
	}

	/**
	 * Roll unique filename
	 * return aTemplateFilename if it unique, 
	 * new filename with numeric index in other case
	 * 
	 * @param aTemplateFilename
	 * @param aExists
	 * 
	 * @return uniq filename
	 * @throws Exception
	 */
	public static String GetUniqFilenameE 
		( String aTemplateFilename
		, Collection<String> aExists ) throws Exception
	{
		return GetUniqFilenameE
				(aTemplateFilename,aExists,null);
	}
	
	
	/**
	 * Roll unique filename
	 * return aTemplateFilename if it unique, 
	 * new filename with numeric index in other case
	 * <p>
	 * call aListener.IsExistingGoodE for each existed filenames,
	 * will stop unique names generation and return current filename
	 * if it return true in other case it will continue this roll
	 * until finding unique filename
	 * 
	 * @param ATemplateFilename - filename without path
	 * @param AExists - list of exist files
	 * @param aListener - interface listener
	 *  
	 * @return unique filename
	 */
	public static String GetUniqFilenameE 
		( String ATemplateFilename
		, Collection<String> AExists
		, ZXIGetUniqFilenameListener aListener
   	    )
		throws Exception 
	{
		String ret;
		String onlyFilename = FileName(ATemplateFilename);
		String onlyExt = FileExt(ATemplateFilename);
		int num = 0;
		for (;;++num) {
			// num 0 tries the template itself; after that "book.fb2" becomes "book1.fb2",
			// "book2.fb2" and so on.
			String test = onlyFilename+(num==0 ? "" : num)
					+(FileNameExt(ATemplateFilename).indexOf('.') == -1 ? "" : ".")+onlyExt;  
			// Matching is exact and case-sensitive against the given collection, so it must hold
			// bare names like dir.list() returns.
			if (!AExists.contains(test)) {
				ret = test;
				break;
			} else if (aListener != null && aListener.IsExistingGoodE(test)) {
				ret = test;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Compare file body with stream body
	 * 
	 * @param aFirst - file name
	 * @param aSecond - other stream (closed)
	 * 
	 * @return true if bodies is equals
	 */
	public static boolean IsBodyEqualsE 
			(String aFirst, InputStream aSecond) throws Exception    
	{
		boolean ret;
		FileInputStream first = null;
		try {
			first = new FileInputStream(aFirst);
			ret = IsBodyEqualsE(first, aSecond); 
		} finally {
			// aSecond is closed even if opening aFirst fails.
			aSecond.close();
			if (first != null)
				first.close();
		}
		return ret;
	} 

	/**
	 * Compare two stream bodies byte by byte
	 * 
	 * @param aFirst - Input Stream 1
	 * @param aSecond - Input Stream 2
	 * @return true if bodies is equals
	 * @throws Exception
	 */ 
	private static boolean IsBodyEqualsE 
			(  InputStream aFirst, InputStream aSecond ) 
		throws Exception    
	{
		boolean ret = false;
		// Buffering keeps the single-byte reads below from each hitting the underlying stream.
		if (!(aFirst instanceof BufferedInputStream))
			aFirst = new BufferedInputStream ( aFirst );
		if (!(aSecond instanceof BufferedInputStream))
			aSecond = new BufferedInputStream(aSecond);
		int ch = aFirst.read();
		while (ch != -1)  {
			int ch2 = aSecond.read();
			if  (ch != ch2 )
				return false;
			ch = aFirst.read();
		}
		// The first stream has ended, so the bodies match only if the second ends too; a longer
		// second stream gives false. Two empty streams give true.
		int ch2 = aSecond.read();
		if ( ch2 == -1 ) 
			ret = true;
		return ret;
	}
	

	
}
