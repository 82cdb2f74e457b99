/*
 * Declares how book files enter the library: one filename at a time (full or fast), a list of
 * filenames, or a whole sync pass. The bulk calls take a cancelable async task and return the
 * counters and error-list filename held in the small result classes below.
 */
package CaldeNor.ZXReader.ZXInterfaces;

import CaldeNor.ZXReader.ZXCommon.ZXAsyncTask.ZXCancelableAsyncTask;

import java.util.ArrayList;

public interface ZXIBookFilesProcessor {
    class ZXFullSingleAddResult {
        public int ID;
        public ZXIBookFileParser Parser;
    }

    class ZXSyncResult {
        public int Added, Removed, NotAddedByError;
        public String ErrorListFilename;
    }

    class ZXMultiAddResult {
        public int Added, NotAddedByError, NotAddedByExisting;
        public String ErrorListFilename;
    }

    ZXSyncResult SyncE(ZXCancelableAsyncTask aCancelableAsyncTask) throws Exception;
    ZXMultiAddResult MultiAddE(ArrayList<String> aFilenames, ZXCancelableAsyncTask aCancelableAsyncTask) throws Exception;

    ZXFullSingleAddResult FullSingleAddE(String aFilename) throws Exception;
    void FastSingleAddE(String aFilename) throws Exception;
}
