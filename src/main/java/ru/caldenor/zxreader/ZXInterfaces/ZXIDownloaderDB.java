/*
 * Storage contract for download tasks, each a ZXDownloaderTaskData holding ID, URL, destination,
 * name, error text, type, state, length, a long Added value and a pause flag; update methods move
 * a task through the state constants.
 */
package ru.caldenor.zxreader.ZXInterfaces;

import java.util.ArrayList;

public interface ZXIDownloaderDB
{
	/**
	 * States run 0 to 3 as added, downloading, downloaded, finished; STATE_NONE is -1.
	 */
	public static final byte STATE_ADDED = 0;
	public static final byte STATE_DOWNLOADING = 1;
	public static final byte STATE_DOWNLOADED = 2;
	public static final byte STATE_FINISHED = 3;
	public static final byte STATE_NONE = -1;
	
	/**
	 * The one type constant defined here.
	 */
	public static final byte TYPE_OPDS = 0;
	
	void Close();
	
	public static class ZXDownloaderTaskData
	{
		public int ID;
		public String URL;
		public String Dest;
		public String Name;
		public String Error;
		public byte Type;
		public byte State;
		public int Length;
		public long Added;
		public boolean IsPaused;
		
		public ZXDownloaderTaskData()
		{
		}
	}
	
	void DeleteE(int id) throws Throwable;
	/**
	 * Takes the states to match as a list of strings.
	 */
	ZXDownloaderTaskData GetNextE(ArrayList<String> statesWithoutType) throws Throwable;
	ZXDownloaderTaskData TaskE(int id) throws Throwable;
	void AddE(String aURL, String aDest, String aName, byte aType, boolean isPaused) throws Throwable;
	boolean IsExistE(String aURL) throws Throwable;
	ArrayList<ZXDownloaderTaskData> TasksE() throws Throwable;
	ArrayList<ZXDownloaderTaskData> GetTasksE(String[] aStates) throws Throwable;
	/**
	 * DownloadingE records a destination and length, DownloadedE only a length, and FinishedE only
	 * the ID.
	 */
	void DownloadingE(int id, String aDest, int aLength) throws Throwable;
	void DownloadedE(int id, int aLength) throws Throwable;
	void FinishedE(int id) throws Throwable;
	void SetErrorE(int id, String aError) throws Throwable;
	void PausedE(int id, boolean aPaused) throws Throwable;
}
