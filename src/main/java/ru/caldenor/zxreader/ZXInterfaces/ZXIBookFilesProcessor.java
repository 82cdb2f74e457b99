/*
 * Contract for adding book files one at a time or in batches and for syncing; batch add and sync
 * run under a cancelable async task and return counts of added, removed, existing or failed files
 * with an error list filename.
 */
package ru.caldenor.zxreader.ZXInterfaces;

import java.util.ArrayList;

import ru.caldenor.zxreader.ZXCommon.ZXAsyncTask.ZXCancelableAsyncTask;

public interface ZXIBookFilesProcessor
{
	/**
	 * Pairs a parser with an integer ID; ZXIAddBookView's listener receives it through
	 * BookActivated.
	 */
	public static class ZXFullSingleAddResult
	{
		public ZXIBookFileParser Parser;
		public int ID;
	}
	
	public static class ZXSyncResult
	{
		public int Removed;
		public int Added;
		public int NotAddedByError;
		public String ErrorListFilename;
	}
	
	public static class ZXMultiAddResult
	{
		public int Added;
		public int NotAddedByExisting;
		public int NotAddedByError;
		public String ErrorListFilename;
	}
	
	abstract void FastSingleAddE(String filename) throws Exception;
	abstract ZXFullSingleAddResult FullSingleAddE(String filename) throws Exception;
	abstract ZXSyncResult SyncE(ZXCancelableAsyncTask task) throws Exception;
	abstract ZXMultiAddResult MultiAddE(ArrayList<String> files, ZXCancelableAsyncTask task) throws Exception;
}
