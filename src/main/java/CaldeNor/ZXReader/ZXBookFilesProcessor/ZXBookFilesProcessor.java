/*
 * Adds book files to the library database and keeps it in step with the monitored folders. Every
 * public entry point holds a single static lock that all instances share, so additions and syncs
 * run one at a time. The batch paths, MultiAddE and SyncE, open an error log under the config root
 * and pass it to _MultiAddInnerE. Inside one DB mass operation, that method skips files already
 * known, creates a cache folder for the next book ID, fast-parses each file and adds it, counting
 * the outcomes. FullSingleAddE fully parses one file and hands an open parser back, while
 * FastSingleAddE only adds one. Both single-file paths first pass zip paths through
 * _NormalizeZipE.
 */
package CaldeNor.ZXReader.ZXBookFilesProcessor;

import CaldeNor.ZXReader.ZXCommon.ZXAsyncTask.ZXCancelableAsyncTask;
import CaldeNor.ZXReader.ZXCommon.ZXFileFormat;
import CaldeNor.ZXReader.ZXCommon.ZXZipUtils;
import CaldeNor.ZXReader.ZXFileUtils;
import CaldeNor.ZXReader.ZXInterfaces.ZXIBookFileParser;
import CaldeNor.ZXReader.ZXInterfaces.ZXIBookFilesProcessor;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXReader2.ZXIBookReader;
import CaldeNor.ZXReader.ZXReader2.ZXILibraryDBProvider;
import CaldeNor.ZXReader.ZXUtils;

import android.content.pm.PackageInfo;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/** 
 * Adds book files to the library and keeps the library in sync with the monitored folders
 */
public class ZXBookFilesProcessor implements ZXIBookFilesProcessor
{
	/**
	 * Overwrites errorsAddingFiles.txt under RootDir and starts it with the app's
	 * versionName(versionCode). If the file cannot be opened, failures are still counted but no
	 * text is kept. ErrorListFilename is set either way, and the file is closed after unlocking.
	 */
	public ZXIBookFilesProcessor.ZXMultiAddResult MultiAddE(ArrayList<String> aFiles, ZXCancelableAsyncTask aParentTask) throws Exception 
	{
		ZXMultiAddResult ret = null;
		OutputStream errsFile = null;
		try
		{
			_Lock();
			//
			String filename = ZXApp.Config().RootDir() + "errorsAddingFiles.txt";
			try
				{errsFile = new FileOutputStream(filename);}
			catch(Exception e) {}
			//
			if (errsFile != null)
			{
				try
				{
					PackageInfo pinfo = ZXApp.Context.getPackageManager().getPackageInfo(ZXApp.Context.getApplicationInfo().packageName, 0);
					String verStr = pinfo.versionName + "(" + ZXApp.Context.getPackageManager().getPackageInfo(ZXApp.Context.getApplicationInfo().packageName, 0).versionCode + ")" + "\r\n";
					errsFile.write(verStr.getBytes("UTF-8"));
				}
				catch(Exception e) {}
			}
			//
			ret = _MultiAddInnerE(aFiles, aParentTask, errsFile, true);
			ret.ErrorListFilename = filename;
		}
		finally
		{
			_Unlock();
			if (errsFile != null)
				errsFile.close();
		}
		//
		return ret;
	}
	/** Adds the given files to the library; failures are written to the given errors stream, if any */
	private ZXIBookFilesProcessor.ZXMultiAddResult _MultiAddInnerE(ArrayList<String> aFiles, ZXCancelableAsyncTask aParentTask, OutputStream aErrsFile, boolean aByUser) throws Exception
	{
		ZXMultiAddResult ret = new ZXMultiAddResult();
		int cnt = aFiles.size();
		// Error text is buffered and written whenever it reaches 2000 characters before the next
		// file, then once more in finally. Write failures are ignored.
		StringBuffer errErr = null;
		OutputStream errsFileErr = null;
		if (aErrsFile != null)
			{errsFileErr = aErrsFile; errErr = new StringBuffer();}
		//
		ZXILibraryDBProvider db = ZXApp.LibraryDB();
		db.BeginMassOperationE();
		try
		{
			// Interruption is checked before each file, so a cancelled task returns partial
			// counts, and the finally still ends the mass operation.
			for(int i=0; i<cnt && !aParentTask.IsInterrupted(); ++i)
			{
				// Example: if the buffer holds 2100 characters after file 7 fails, it is written
				// and cleared before file 8 is processed.
				if (errErr != null && errErr.length() >= 2000)
				{
					try
						{errsFileErr.write(errErr.toString().getBytes("UTF-8")); errErr.setLength(0);}
					catch(Exception e) {}
				}
				//
				String fn = aFiles.get(i);
				String shortFN = ZXFileUtils.FileName(fn);
				// Truncated only for the progress text; for the third of ten files this reads
				// "Processing: 3 / 10" followed by the name on a new line.
				if (shortFN.length() > 150)
					{shortFN = shortFN.substring(0, 150);}
				aParentTask.PublishProgress(String.format("Processing: %d / %d\r\n%s", i+1, cnt, shortFN));
				//
				try
				{
					//Maybe it's already exists in the DB?
					if (db.GetIDE(fn) != -1)
						{++ret.NotAddedByExisting; continue;}
					//Parse book
					String cache;
					ZXIBookFileParser parser = ZXApp.CreateBookFileParserE(ZXFileFormat.GetType(ZXFileUtils.FileExt(fn)));
					try
					{
						ZXIBookFileParser.ZXBookMetaData metadata = null;
						// The cache folder is created for the ID the DB will assign next, before
						// parsing, so the parser can write into it. The parser is closed in
						// finally even when parsing or adding fails.
						cache = ZXApp.BooksCache().CreateE(db.NextAddingBookID());
						metadata = parser.FastParseE(fn, cache);
						//Add record to book's data table
						db.AddBookE(metadata, aByUser);
					}
					finally
					{
						parser.Close();
					}
					//
					++ret.Added;
				}
				catch(Throwable e)
				{
					// Catching Throwable means errors as well as exceptions on one file only raise
					// NotAddedByError, and the loop moves on to the next file.
					if (errErr != null)
					{
						errErr.append(fn); errErr.append(" >>>"); errErr.append("\r\n");
						errErr.append(ZXUtils.PrepareExceptionForMessage(e)); errErr.append("\r\n");
						errErr.append("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~"); errErr.append("\r\n");
					}
					++ret.NotAddedByError;
					continue;
				}
			}
		}
		finally
		{
			db.EndMassOperationE();
			if (errErr != null && errErr.length() != 0)
				try {errsFileErr.write(errErr.toString().getBytes("UTF-8")); errErr.setLength(0);} catch(Exception e) {}
		}
		//
		return ret;
	}
	//
	public ZXIBookFilesProcessor.ZXFullSingleAddResult FullSingleAddE(String aFile) throws Exception
	{
		ZXIBookFileParser parser = null;
		// Ownership of the parser: once it is stored in ret.Parser, parser is nulled and
		// closeParser cleared, so finally leaves it open for the caller.
		boolean closeParser = true;
		try
		{
			_Lock();
			aFile = _NormalizeZipE(aFile);
			//Parse book
			ZXFullSingleAddResult ret = new ZXFullSingleAddResult();
			//
			int readingID = -1;
			ZXIBookReader reader = ZXApp.Reader();
			if (reader != null)
				readingID = reader.IDBook();
			//
			ZXILibraryDBProvider db = ZXApp.LibraryDB();
			ret.ID = db.GetIDE(aFile);
			// Parses unless the file is the one the reader has open. Example: ID 5 while reading
			// book 5 reuses reader.Parser(). ID 5 while reading book 7 reparses into the existing
			// cache. ID -1 creates a new cache. With no reader, readingID stays -1, so the else
			// branch needs a non-null reader.
			if (ret.ID == -1 || ret.ID != readingID)
			{
				boolean isParseMeta = true, isParseCover = true;
				String cache;
				if (ret.ID == -1)
					cache = ZXApp.BooksCache().CreateE(db.NextAddingBookID());
				else
					cache = ZXApp.BooksCache().GetE(ret.ID);
				//
				if (ret.ID != -1)
				{
					// For a known book, metadata is not reparsed, and the cover is parsed only
					// when the DB has none; CoverE then stores it.
					if (db.IsCoverExists(ret.ID))
						isParseCover = false; 
					else
						isParseCover = true;
					//
					isParseMeta = false;
				}
				//
				parser = ZXApp.CreateBookFileParserE(ZXFileFormat.GetType(ZXFileUtils.FileExt(aFile)));
				ZXIBookFileParser.ZXBookMetaData metadata = null;
				metadata = parser.FullParseE(aFile, cache, "", isParseMeta, isParseCover);
				//
				if (ret.ID == -1)
				{
					// A new book is added in its own mass operation, and AddBookE's return value
					// becomes the returned ID.
					db.BeginMassOperationE();
					try
						{ret.ID = db.AddBookE(metadata, true);}
					finally 
						{db.EndMassOperationE();}
				}
				else if (isParseCover)
					db.CoverE(ret.ID, metadata);
				//
				ret.Parser = parser;
				parser = null;
				closeParser = false;
			}
			else
				ret.Parser = reader.Parser();
			//
			return ret;
		}
		finally
		{
			_Unlock();
			if (closeParser && parser != null)
				parser.Close();
		}
	}
	//
	public void FastSingleAddE(String aFile) throws Exception
	{
		try
		{
			_Lock();
			ZXILibraryDBProvider db = ZXApp.LibraryDB();
			aFile = _NormalizeZipE(aFile);
			db.BeginMassOperationE();
			try
			{
				String shortFN = ZXFileUtils.FileName(aFile);
				if (shortFN.length() > 150)
					{shortFN = shortFN.substring(0, 150);}
				//Maybe it's already exists in the DB?
				if (db.GetIDE(aFile) != -1)
					return;
				//Parse book
				ZXIBookFileParser parser = ZXApp.CreateBookFileParserE(ZXFileFormat.GetType(ZXFileUtils.FileExt(aFile)));
				try
				{
					String cache = ZXApp.BooksCache().CreateE(db.NextAddingBookID());
					ZXIBookFileParser.ZXBookMetaData metadata = parser.FastParseE(aFile, cache);
					db.AddBookE(metadata, true);
				}
				finally
				{
					parser.Close();
				}
			}
			finally
				{db.EndMassOperationE();}
		}
		finally
			{_Unlock();}
	}
	private String _NormalizeZipE(String aFile) throws Exception
	{
		String ret;
		// The comparison ignores case, so "Book.ZIP" is also replaced by the path GetMaxFileE
		// returns; other paths pass through unchanged.
		if (ZXFileUtils.FileExt(aFile).equalsIgnoreCase("zip"))
			ret = ZXZipUtils.GetMaxFileE(aFile);
		else
			ret = aFile;
		return ret;
	}
	//
	public ZXIBookFilesProcessor.ZXSyncResult SyncE(ZXCancelableAsyncTask aParentTask) throws Exception
	{
		OutputStream errsFile = null;
		//
		ZXSyncResult ret = new ZXSyncResult();
		// Set before locking, so the name is returned even if the file cannot be opened.
		ret.ErrorListFilename = ZXApp.Config().RootDir() + "errorsUpdatingFiles.txt";
		try
		{
			_Lock();
			try {errsFile = new FileOutputStream(ret.ErrorListFilename);} catch(Exception e) {}
			//STEP 1 -- Remove from Library books that has no longer source files on device
			ZXILibraryDBProvider db = ZXApp.LibraryDB();
			ArrayList<Integer> woSrc = db.BooksWithAbsentSourceE();
			int cnt = woSrc.size();
			if (cnt > 0)
			{
				db.BeginMassOperationE();
				try
				{
					// Failed deletions are ignored and not counted in Removed.
					for(int i=0; i<cnt && !aParentTask.IsInterrupted(); ++i)
					{
						// Commits every 50 deletions: with 120 books, the mass operation is
						// restarted at i=50 and i=100, giving batches of 50, 50 and 20.
						if (i!=0 && i % 50 == 0)
							{db.EndMassOperationE(); db.BeginMassOperationE();}
						try
							{db.DelBookE(woSrc.get(i).intValue(), false, false); ++ret.Removed;}
						catch(Exception e) {}
					}
				}
				finally
					{db.EndMassOperationE();}
			}
			//STEP 2 -- Ensure that all books in the monitor folders are in the DB
			for(String fldr : ZXApp.Config().BooksMonitorFolders())
			{
				// Interruption between folders returns the partial result; finally still unlocks
				// and closes the error file.
				if (aParentTask.IsInterrupted())
					return ret;
				ArrayList<String> files = ZXFileUtils.AllBookFilesE(fldr);
				// All folders share one error stream, so the log accumulates across folders. Only
				// Added and NotAddedByError are summed into the sync result.
				ZXMultiAddResult r = _MultiAddInnerE(files, aParentTask, errsFile, false);
				ret.Added += r.Added;
				ret.NotAddedByError += r.NotAddedByError;
			}
			//
			return ret;
		}	
		finally
		{
			_Unlock();
			if (errsFile != null)
				errsFile.close();
		}
	}
	//
	private void _Lock()
	{
		iLock.lock();
	}
	private void _Unlock()
	{
		if (iLock.isLocked())
			iLock.unlock();
	}
	/**
	 * Static, so one lock serialises these operations across all ZXBookFilesProcessor instances.
	 */
	private static ReentrantLock iLock = new ReentrantLock();
}
