/*
 * Sends text or files to other apps through the system share chooser. Text is sent at once. For
 * files, a background ZXAsyncTask extracts any requested zip entries into the temp directory and,
 * when needed, packs everything into one zip. It leaves that path in resFile, and the post-execute
 * step shares it as a file URI. Errors from either stage are shown through ZXDialogHelper.Message
 * rather than thrown.
 */
package CaldeNor.ZXReader.ZXShare;

import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXCommon.ZXAsyncTask.ZXAsyncTask;
import CaldeNor.ZXReader.ZXCommon.ZXMessageException;
import CaldeNor.ZXReader.ZXCommon.ZXZipData;
import CaldeNor.ZXReader.ZXCommon.ZXZipUtils;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXFileUtils;
import CaldeNor.ZXReader.ZXInterfaces.ZXIShare;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXZip.ZXZipEntry;
import CaldeNor.ZXReader.ZXZip.ZXZipOutputStream;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

public class ZXShare implements ZXIShare {

    @Override
    public void Share(String aText) {
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, aText);
            ZXApp.Context.startActivity(Intent.createChooser(sharingIntent, ZXApp.Strings().Get(R.string.share)));
        }
        catch (Throwable th) {
            ZXDialogHelper.Message(th);
        }
    }

    @Override
    public void Share(final Collection<String> aFilenames) {
        ZXAsyncTask task = new ZXAsyncTask(ZXApp.Strings().Get(R.string.processing)) {
            // Written by the background step and read by _OnPostExecute. If the background step
            // throws, it may stay null, but the error branch runs instead.
            String resFile = null;
            @Override
            protected void _DoInBackgroundE() throws Throwable {
                // An empty list is rejected. The exception reaches _OnPostExecute as aTh and is
                // shown to the user.
                if (aFilenames.size() == 0) throw new ZXMessageException("List is empty");
                String tempDir = ZXApp.Config().TempDir();
                ArrayList<String> resFiles = new ArrayList<String>();
                Hashtable<String, ZXZipData> zips = new Hashtable<String, ZXZipData>();
                for (String filename : aFilenames) {
                    // A name containing "//" means archive plus inner entry. For example,
                    // "/books/a.zip//ch1.txt" gives archive "/books/a.zip" and entry "ch1.txt",
                    // taken from p + 2.
                    int p = filename.indexOf("//");
                    if (p == -1) {resFiles.add(filename); continue;}
                    String zipName = filename.substring(0, p);
                    // Caches one ZXZipData per archive, so several entries from the same archive
                    // reuse it.
                    ZXZipData zData = zips.get(zipName);
                    if (zData == null) {
                        zData = ZXZipUtils.DataE(zipName);
                        zips.put(zipName, zData);
                    }

                    // When a single name is requested from a one-entry archive, the archive itself
                    // is shared without extraction.
                    if (zData.Entries.length == 1 && aFilenames.size() == 1) {resFiles.add(zipName); continue;}

                    InputStream stm = ZXZipUtils.OpenE(zData, filename.substring(p + 2));
                    // Extracts under a unique name, so an existing temp file is not overwritten.
                    // Paths are built by appending the name directly to tempDir.
                    String unzip = ZXFileUtils.GetUniqFilenameE(ZXFileUtils.FileNameExt(filename), tempDir);
                    ZXFileUtils.StreamToFileE(stm, tempDir + unzip);
                    resFiles.add(tempDir + unzip);
                }

                // A single ready .zip (suffix checked ignoring case) is shared as it is. Anything
                // else, including one plain file, is packed into share.zip.
                if (resFiles.size() == 1 && resFiles.get(0).toLowerCase().endsWith(".zip")) {
                    resFile = resFiles.get(0);
                }
                else {
                    resFile = tempDir + "share.zip";
                    ZXZipOutputStream stm = new ZXZipOutputStream(new File(resFile));
                    try {
                        for (String filename : resFiles) {
                            // Each zip entry is named by FileNameExt of its path.
                            stm.putNextEntry(new ZXZipEntry(ZXFileUtils.FileNameExt(filename)));
                            ZXFileUtils.FileToStreamE(filename, stm);
                            stm.closeEntry();
                        }
                    }
                    finally {
                        // Closing in finally releases the output file even if a copy fails
                        // partway.
                        stm.close();
                    }

                    // Deletes only paths under tempDir, which are the extracted copies. For
                    // example, with "/a.zip//x.txt" and "/c/d.pdf", only the extracted x.txt copy
                    // is removed.
                    for (String filename : resFiles) {
                        if (!filename.startsWith(tempDir)) continue;
                        ZXFileUtils.DelFileOrDirE(filename);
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
                    shareIntent.setType("*/*");
                    ZXApp.Context.startActivity(Intent.createChooser(shareIntent, ZXApp.Strings().Get(R.string.share)));
                }
            }
        };

        task.execute();
    }

}
