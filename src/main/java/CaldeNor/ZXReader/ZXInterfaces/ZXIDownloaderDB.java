/*
 * Storage contract for download tasks: each task is a ZXDownloaderTaskData record with an ID, and
 * state-changing calls such as DownloadingE, DownloadedE, FinishedE, PausedE and SetErrorE address
 * a task by that ID.
 */
package CaldeNor.ZXReader.ZXInterfaces;

import java.util.ArrayList;

public interface ZXIDownloaderDB {
    class ZXDownloaderTaskData {
        public int ID;
        public String URL, Dest, Name;
        public String Error;
        public byte State, Type;
        public boolean IsPaused;
        public int Length;
        public long Added;
    }

    /**
     * State codes held in ZXDownloaderTaskData.State; STATE_NONE is -1 and the others run from 0
     * to 3.
     */
    byte STATE_NONE = -1, STATE_ADDED = 0, STATE_DOWNLOADING = 1, STATE_DOWNLOADED = 2, STATE_FINISHED = 3;

    /**
     * TYPE_OPDS, 0, is the only type code declared for ZXDownloaderTaskData.Type.
     */
    byte TYPE_OPDS = 0;

    ArrayList<ZXDownloaderTaskData> GetTasksE(String[] aStates) throws Throwable;
    ArrayList<ZXDownloaderTaskData> TasksE() throws Throwable;
    ZXDownloaderTaskData TaskE(int aID) throws Throwable;
    ZXDownloaderTaskData GetNextE(ArrayList<String> aDownloadedFilenames) throws Throwable;
    void AddE(String aURL, String aDest, String aName, byte aType, boolean aPaused) throws Throwable;
    void DownloadedE(int aID, int aLength) throws Throwable;
    void DownloadingE(int aID, String aCacheFile, int aDownloadedLength) throws Throwable;
    void FinishedE(int aID) throws Throwable;
    void PausedE(int aID, boolean aPaused) throws Throwable;
    void DeleteE(int aID) throws Throwable;
    void Close();
    boolean IsExistE(String aURL) throws Throwable;
    void SetErrorE(int aID, String aError) throws Throwable;
}
