/*
 * Shares either plain text through a chooser, or a set of files as one attachment. The file list
 * is processed in a background task. A name containing "//" points to an entry inside an archive,
 * which is either extracted to the temp directory or, when it is the only name and the archive has
 * a single entry, replaced by the archive itself. A single resulting .zip is sent as it is, and
 * anything else is packed into share.zip, after which the temporary extracted files are deleted.
 * The post-execute step then shows the error or starts a SEND chooser with the file's Uri.
 */
package ru.caldenor.zxreader.ZXShare;

import CaldeNor.ZXReader.R;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

import ru.caldenor.zxreader.ZXCommon.ZXAsyncTask.ZXAsyncTask;
import ru.caldenor.zxreader.ZXCommon.ZXMessageException;
import ru.caldenor.zxreader.ZXCommon.ZXZipData;
import ru.caldenor.zxreader.ZXCommon.ZXZipUtils;
import ru.caldenor.zxreader.ZXDialogsHelper.ZXDialogHelper;
import ru.caldenor.zxreader.ZXFileUtils;
import ru.caldenor.zxreader.ZXInterfaces.ZXIShare;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXZip.ZXZipEntry;
import ru.caldenor.zxreader.ZXZip.ZXZipOutputStream;

public class ZXShare implements ZXIShare
{
    @Override
    public void Share(String aText) {
        try {
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, aText);
            ZXApp.Context.startActivity(Intent.createChooser(sharingIntent, ZXApp.Strings().Get(R.string.share)));
        }
        catch (Throwable th) {
            // Any failure, including a missing handler activity, is shown as a message rather than
            // thrown.
            ZXDialogHelper.Message(th);
        }
    }

    @Override
    public void Share(final Collection<String> aFilenames) {
        ZXAsyncTask task = new ZXAsyncTask(ZXApp.Strings().Get(R.string.processing)) {
            // Set in the background step and read in _OnPostExecute, which runs only afterwards.
            String resFile = null;

            @Override
            protected void _DoInBackgroundE() throws Throwable {
                // An empty list ends up, via the thrown exception, as a message in _OnPostExecute.
                if (aFilenames.size() == 0) throw new ZXMessageException("List is empty");
                String tempDir = ZXApp.Config().TempDir();
                ArrayList<String> resFiles = new ArrayList<String>();
                Hashtable<String, ZXZipData> zips = new Hashtable<String, ZXZipData>();
                for (String filename: aFilenames) {
                    // For "/sd/a.zip//dir/b.txt", p is 9, so zipName is "/sd/a.zip" and the entry
                    // is "dir/b.txt".
                    int p = filename.indexOf("//");
                    if (p == -1) resFiles.add(filename);
                    else {
                        String zipName = filename.substring(0, p);
                        // Archive data is cached per archive path, so several entries from one
                        // archive read it only once.
                        ZXZipData zData = zips.get(zipName);
                        if (zData == null) {
                            zData = ZXZipUtils.DataE(zipName);
                            zips.put(zipName, zData);
                        }
                        // With one requested name and a single-entry archive, the archive itself
                        // is shared without extracting.
                        if (zData.Entries.length == 1 && aFilenames.size() == 1) {
                            resFiles.add(zipName);
                        }
                        else {
                            InputStream stm = ZXZipUtils.OpenE(zData, filename.substring(p+2));
                            // The extracted copy gets a name that is unique in the temp directory
                            // and based on the entry's file name.
                            String unzip = ZXFileUtils.GetUniqFilenameE(ZXFileUtils.FileNameExt(filename), tempDir);
                            ZXFileUtils.StreamToFileE(stm, tempDir + unzip);
                            resFiles.add(tempDir + unzip);
                        }
                    }
                }

                // The check ignores case, so a lone "A.ZIP" is also sent without repacking.
                if (resFiles.size() == 1 && resFiles.get(0).toLowerCase().endsWith(".zip")) {
                    resFile = resFiles.get(0);
                }
                else {
                    resFile = tempDir + "share.zip";
                    ZXZipOutputStream stm = new ZXZipOutputStream(new File(resFile));
                    try {
                        for (String filename: resFiles) {
                            // Each entry is named by the bare file name, so directory parts of the
                            // paths are dropped.
                            stm.putNextEntry(new ZXZipEntry(ZXFileUtils.FileNameExt(filename)) );
                            ZXFileUtils.FileToStreamE(filename, stm);
                            stm.closeEntry();
                        }
                    }
                    finally {
                        // Closed in finally so the output file is released even if copying fails.
                        stm.close();
                    }

                    for (String filename: resFiles) {
                        // Only files under tempDir, which means the extracted copies, are deleted,
                        // and the user's original files are left alone.
                        if (filename.startsWith(tempDir)) {
                            ZXFileUtils.DelFileOrDirE(filename);
                        }
                    }
                }
            }

            @Override
            protected void _OnPostExecute(Throwable aTh) {
                if (aTh != null) {
                    ZXDialogHelper.Message(aTh);
                }
                else {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(resFile)));
                    // The wildcard MIME type lets any app that accepts a file stream appear in the
                    // chooser.
                    shareIntent.setType("*/*");
                    ZXApp.Context.startActivity(Intent.createChooser(shareIntent, ZXApp.Strings().Get(R.string.share)));
                }
            }
        };
        task.execute();
    }
}
