/*
 * Adds book files to the library database and keeps it in step with monitored folders. Every
 * public entry point takes one static lock, so bulk adds, single adds and sync never run at the
 * same time. Bulk adds and sync share _MultiAddInnerE, which fast-parses each file, inserts it
 * inside a mass operation and appends failures to an error log. The single adds first resolve a
 * zip archive to an inner file through _NormalizeZipE. FullSingleAddE returns an open parser that
 * the caller then owns, while the other paths close their parsers themselves.
 */
package ru.caldenor.zxreader.ZXBookFilesProcessor;

import android.content.pm.PackageInfo;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import ru.caldenor.zxreader.ZXCommon.ZXAsyncTask.ZXCancelableAsyncTask;
import ru.caldenor.zxreader.ZXCommon.ZXFileFormat;
import ru.caldenor.zxreader.ZXCommon.ZXZipUtils;
import ru.caldenor.zxreader.ZXFileUtils;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookFileParser;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookFilesProcessor;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXReader2.ZXIBookReader;
import ru.caldenor.zxreader.ZXReader2.ZXILibraryDBProvider;
import ru.caldenor.zxreader.ZXUtils;

public class ZXBookFilesProcessor implements ZXIBookFilesProcessor {

    /**
     * Static, so one lock is shared by every instance of this class in the process.
     */
    private static ReentrantLock iLock = new ReentrantLock();

    @Override
    public ZXMultiAddResult MultiAddE(ArrayList<String> aFiles, ZXCancelableAsyncTask aParentTask) throws Exception {
        ZXMultiAddResult ret;
        OutputStream    errsFile = null;
        try {
            _Lock();

            String errsFilename = ZXApp.Config().RootDir() + "errorsAddingFiles.txt";

            // Creating the log and writing its header are best effort. If either fails the add
            // still runs, with no log when the stream could not be created, and ErrorListFilename
            // is set either way.
            try {
                errsFile = ZXFileUtils.CreateOutputStreamE(errsFilename);

                PackageInfo pkgInfo = ZXApp.Context.getPackageManager().getPackageInfo(ZXApp.Context.getApplicationInfo().packageName, 0);
                // The header line is versionName followed by versionCode in parentheses and a
                // CRLF, recording which build wrote the log.
                String version = pkgInfo.versionName + "(" + pkgInfo.versionCode + ")\r\n";


                errsFile.write(version.getBytes("UTF-8"));
            }
            catch (Exception e) {
            }

            // aByUser is true here, while the sync path passes false.
            ret = _MultiAddInnerE(aFiles, aParentTask, errsFile,true);
            ret.ErrorListFilename = errsFilename;
        }
        finally {
            _Unlock();
            // The log stream opened above is closed here; _MultiAddInnerE only writes to it.
            if (errsFile != null)
                errsFile.close();
        }
        return ret;
    }

    /**
     * Fast-adds each listed file inside one mass operation and counts each outcome as Added,
     * NotAddedByExisting or NotAddedByError. Errors are buffered only when errorsFile is non-null,
     * and the caller keeps ownership of that stream. The loop stops early once aParentTask reports
     * interruption, and the files after that point are not counted.
     */
    private ZXMultiAddResult _MultiAddInnerE(ArrayList<String> aFiles, ZXCancelableAsyncTask aParentTask, OutputStream errorsFile, boolean aByUser) throws Exception {
        ZXMultiAddResult ret = new ZXMultiAddResult();
        int total = aFiles.size();
        StringBuffer bufNotAdded = null;
        OutputStream streamNotAdded = null;

        if (errorsFile != null) {
            streamNotAdded = errorsFile;
            bufNotAdded = new StringBuffer();
        }

        ZXILibraryDBProvider db = ZXApp.LibraryDB();
        // Paired with EndMassOperationE in the finally block, so the batch is ended even if the
        // loop throws.
        db.BeginMassOperationE();

        try {
            for (int i=0; i<total && !aParentTask.IsInterrupted(); ++i) {
                // Flushes the error buffer once it holds 2000 chars or more, before the next file,
                // so memory stays bounded. A failed write keeps the text for the final flush.
                if (bufNotAdded != null && bufNotAdded.length() >= 2000) {
                    try {
                        streamNotAdded.write(bufNotAdded.toString().getBytes("UTF-8"));
                        bufNotAdded.setLength(0);
                    }
                    catch (Exception e) {
                    }
                }

                String fullFilename = aFiles.get(i);
                String filename = ZXFileUtils.FileName(fullFilename);
                // Only the displayed name is cut to 150 chars; fullFilename is still used for the
                // lookup and for parsing.
                if (filename.length() > 150)
                    filename = filename.substring(0, 150);

                // For the third of ten files this publishes "Processing: 3 / 10" with the name on
                // a second line.
                aParentTask.PublishProgress(String.format("Processing: %d / %d\r\n%s", (i + 1), total, filename));

                try {
                    // -1 means the path is not yet in the database; any other ID counts the file
                    // as already present and skips parsing.
                    if (db.GetIDE(fullFilename) != -1) {
                        ret.NotAddedByExisting++;
                        continue;
                    }

                    ZXIBookFileParser parser = ZXApp.CreateBookFileParserE(ZXFileFormat.GetType(ZXFileUtils.FileExt(fullFilename)));

                    try {
                        // NextAddingBookID is asked before AddBookE, so the cache folder is
                        // created for the ID the new book is expected to get.
                        ZXIBookFileParser.ZXBookMetaData data = parser.FastParseE(fullFilename, ZXApp.BooksCache().CreateE(db.NextAddingBookID()));
                        db.AddBookE(data, aByUser);
                    }
                    finally {
                        // The parser is closed whether parsing or insertion fails.
                        parser.Close();
                    }

                    ret.Added++;
                }
                catch (Throwable th) {
                    if (bufNotAdded != null) {
                        bufNotAdded.append(fullFilename);
                        bufNotAdded.append(" >>>\r\n");
                        bufNotAdded.append(ZXUtils.PrepareExceptionForMessage(th));
                        bufNotAdded.append("\r\n~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~\r\n");
                    }

                    ret.NotAddedByError++;
                }

            }//for
        }
        finally {
            // Any remaining buffered errors are written after the mass operation ends, whether or
            // not the loop finished.
            db.EndMassOperationE();
            if (bufNotAdded != null && bufNotAdded.length() != 0) {
                try {
                    streamNotAdded.write(bufNotAdded.toString().getBytes("UTF-8"));
                    bufNotAdded.setLength(0);
                }
                catch (Exception e) {
                }
            }
        }

        return ret;
    }

    @Override
    public ZXFullSingleAddResult FullSingleAddE(String aFile) throws Exception {
        ZXFullSingleAddResult ret;
        ZXIBookFileParser parser = null;

        try {
            _Lock();

            aFile = _NormalizeZipE(aFile);
            int readingID = -1;
            ZXIBookReader  reader = ZXApp.Reader();
            if (reader != null)
                readingID = reader.IDBook();

            ret = new ZXFullSingleAddResult();

            ZXILibraryDBProvider db = ZXApp.LibraryDB();
            ret.ID = db.GetIDE(aFile);

            // The ret.ID != -1 check stops a false match when no book is open and readingID is
            // also -1.
            if (ret.ID != -1 && ret.ID == readingID) {
                ret.Parser = reader.Parser();
            }
            else {
                boolean needCover = true;
                boolean needMeta = true;

                String cache;

                if (ret.ID == -1) {
                    cache = ZXApp.BooksCache().CreateE(db.NextAddingBookID());
                }
                else {
                    cache = ZXApp.BooksCache().GetE(ret.ID);
                }

                // Metadata for a known book is already stored, so only a missing cover is
                // requested.
                if (ret.ID != -1) {
                    if (!db.IsCoverExists(ret.ID)) {
                        needCover = true;
                    }
                    else {
                        needCover = false;
                    }

                    needMeta = false;
                }

                parser = ZXApp.CreateBookFileParserE(ZXFileFormat.GetType(ZXFileUtils.FileExt(aFile)));
                ZXIBookFileParser.ZXBookMetaData data = parser.FullParseE(aFile, cache, "", needMeta, needCover);

                if (ret.ID == -1) {
                    // The single insert gets its own mass operation, as in the bulk paths.
                    db.BeginMassOperationE();
                    try {
                        ret.ID = db.AddBookE(data, true);
                    }
                    finally {
                        db.EndMassOperationE();
                    }
                }
                else {
                    if (needCover)
                        db.CoverE(ret.ID, data);
                }

                ret.Parser = parser;
                // Nulling the local keeps the finally block from closing the parser handed to the
                // caller; if an exception occurs earlier, the parser is still closed.
                parser = null;//for don't closing
            }
        }
        finally {
            _Unlock();
            if (parser != null)
                parser.Close();
        }

        return ret;
    }

    @Override
    public void FastSingleAddE(String aFile) throws Exception {
        try {
            _Lock();

            ZXILibraryDBProvider db = ZXApp.LibraryDB();

            aFile = _NormalizeZipE(aFile);

            db.BeginMassOperationE();
            try {
                String filename = ZXFileUtils.FileName(aFile);
                if (filename.length() > 150)
                    filename = filename.substring(0, 150);


                // Returning here still runs both finally blocks, so the mass operation ends and
                // the lock is released.
                if (db.GetIDE(aFile) != -1)
                    return;

                ZXIBookFileParser parser = ZXApp.CreateBookFileParserE(ZXFileFormat.GetType(ZXFileUtils.FileExt(aFile)));

                try {
                    ZXIBookFileParser.ZXBookMetaData data = parser.FastParseE(aFile, ZXApp.BooksCache().CreateE(db.NextAddingBookID()));
                    db.AddBookE(data, true);
                }
                finally {
                    parser.Close();
                }
            }
            finally {
                db.EndMassOperationE();
            }
        }
        finally {
            _Unlock();
        }
    }

    /**
     * A .zip path, matched case-insensitively, is replaced by the path that ZXZipUtils.GetMaxFileE
     * returns for the archive. Any other path passes through unchanged.
     */
    private String _NormalizeZipE(String aFile) throws Exception {
        String ret;
        if (ZXFileUtils.FileExt(aFile).equalsIgnoreCase("zip"))
            ret = ZXZipUtils.GetMaxFileE(aFile);
        else
            ret = aFile;

        return ret;
    }

    @Override
    public ZXSyncResult SyncE(ZXCancelableAsyncTask aParentTask) throws Exception {
        ZXSyncResult res = new ZXSyncResult();
        OutputStream errorsFile = null;

        res.ErrorListFilename = ZXApp.Config().RootDir() + "errorsUpdatingFiles.txt";

        try {
            _Lock();

            try {
                errorsFile = ZXFileUtils.CreateOutputStreamE(res.ErrorListFilename);
            }
            catch (Exception e) {
            }

            //at first removing books in db which files were removed
            ZXILibraryDBProvider db = ZXApp.LibraryDB();

            ArrayList<Integer> woSrc = db.BooksWithAbsentSourceE();
            int cnt = woSrc.size();
            if (cnt>0) {
                db.BeginMassOperationE();
                try {
                    for (int i=0; i<cnt && !aParentTask.IsInterrupted(); ++i) {
                        // Commits every 50 deletions and starts a new batch. At i = 50 the first
                        // 50 are ended, at i = 100 the next 50, and the finally block ends the
                        // rest.
                        if (i != 0 && i % 50 == 0) {//do not allow grows transactions list too much
                            db.EndMassOperationE();
                            db.BeginMassOperationE();
                        }

                        try {
                            db.DelBookE(woSrc.get(i), false, false);
                            res.Removed++;
                        }
                        catch (Exception e) {
                        }
                    }//for
                }
                finally {
                    db.EndMassOperationE();
                }
            }//if


            //adding books from folders to db
            for (String folder: ZXApp.Config().BooksMonitorFolders()) {
                if (aParentTask.IsInterrupted())
                    break;

                ArrayList<String> files = ZXFileUtils.AllBookFilesE(folder);
                // Passes false for aByUser. Only Added and NotAddedByError are carried into the
                // sync result.
                ZXMultiAddResult multiRes = _MultiAddInnerE(files, aParentTask, errorsFile, false);

                res.Added += multiRes.Added;
                res.NotAddedByError += multiRes.NotAddedByError;
            }


        } finally {
            _Unlock();
            if (errorsFile != null)
                errorsFile.close();
        }

        return res;
    }

    private void _Lock() {
        iLock.lock();
    }

    private void _Unlock() {
        // Unlock is skipped when no thread holds the lock.
        if (iLock.isLocked())
            iLock.unlock();
    }
}
