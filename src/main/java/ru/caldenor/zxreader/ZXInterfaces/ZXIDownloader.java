/*
 * Manages download tasks through a ZXIDownloaderDB given to Init: tasks are added by URL,
 * destination, name and type, listed in full or filtered by state, and started, stopped or deleted
 * one by one. Listeners added and removed here expose a TasksChanged callback, while Error and
 * IsStopped report overall status.
 */
package ru.caldenor.zxreader.ZXInterfaces;

import android.graphics.Bitmap;

import java.util.ArrayList;

public interface ZXIDownloader
{
	public interface ZXIDownloaderListener
	{
		void TasksChanged();
	}
	
	void Init(ZXIDownloaderDB aDB);
	void ConfigChanged(ArrayList<Short> aConfig);
	void AddListener(ZXIDownloaderListener aListener);
	void DelListener(ZXIDownloaderListener aListener);
	Throwable Error();
	boolean IsStopped();
	void Start();
	void Stop();
	void Shutdown();
	void TogglePause();
	boolean AddE(String aURL, String aDest, String aName, byte aType) throws Throwable;
	ArrayList<ZXIDownloaderDB.ZXDownloaderTaskData> TasksE() throws Throwable;
	/**
	 * States are passed as strings here, while ZXIDownloaderDB defines them as byte constants.
	 */
	ArrayList<ZXIDownloaderDB.ZXDownloaderTaskData> GetTasksE(String[] aStates) throws Throwable;
	Bitmap GetStateBitmap(ZXIDownloaderDB.ZXDownloaderTaskData aData);
	/**
	 * One overload takes a single task, the other a set of state strings.
	 */
	Bitmap GetStateBitmap(String[] aStates);
	void DeleteE(ZXIDownloaderDB.ZXDownloaderTaskData aData) throws Throwable;
	void StartE(ZXIDownloaderDB.ZXDownloaderTaskData aData) throws Throwable;
	void StopE(ZXIDownloaderDB.ZXDownloaderTaskData aData) throws Throwable;
	int DownloadedLengthE(ZXIDownloaderDB.ZXDownloaderTaskData aData) throws Exception;
}
