/*
 * Download manager contract: tasks are added by URL, destination and name, listed whole or
 * filtered by state strings, and started, stopped or deleted one at a time, while Start, Stop,
 * TogglePause and Shutdown act on the manager as a whole. Init hands it a ZXIDownloaderDB, the
 * task records it returns are that interface's ZXDownloaderTaskData, and listeners hear
 * TasksChanged.
 */
package CaldeNor.ZXReader.ZXInterfaces;

import android.graphics.Bitmap;

import java.util.ArrayList;

public interface ZXIDownloader {
    interface ZXIDownloaderListener {
        void TasksChanged();
    }

    boolean AddE(String aURL, String aDest, String aName, byte aSertReload) throws Throwable;
    ArrayList<ZXIDownloaderDB.ZXDownloaderTaskData> TasksE() throws Throwable;
    ArrayList<ZXIDownloaderDB.ZXDownloaderTaskData> GetTasksE(String[] aStates) throws Throwable;
    Bitmap GetStateBitmap(ZXIDownloaderDB.ZXDownloaderTaskData aItem);
    Bitmap GetStateBitmap(String[] aState);
    void DeleteE(ZXIDownloaderDB.ZXDownloaderTaskData aItem) throws Throwable;
    void StartE(ZXIDownloaderDB.ZXDownloaderTaskData aItem) throws Throwable;
    void StopE(ZXIDownloaderDB.ZXDownloaderTaskData aItem) throws Throwable;

    void Start();
    void Stop();
    void Shutdown();
    boolean IsStopped();
    void TogglePause();
    Throwable Error();

    void Init(ZXIDownloaderDB aDB);

    void AddListener(ZXIDownloaderListener aListener);
    void DelListener(ZXIDownloaderListener aListener);

    void ConfigChanged(ArrayList<Short> aChanges);

    int DownloadedLengthE(ZXIDownloaderDB.ZXDownloaderTaskData aItem) throws Exception;
}
