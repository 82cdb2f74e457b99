/*
 * Queues file downloads kept in a ZXIDownloaderDB and runs them on a fixed array of worker slots.
 * The queue is refilled whenever a task is added, deleted, paused or resumed, finishes, or the
 * connection changes. One fair ReentrantLock guards the slot array, database calls and file steps;
 * workers hold it only around short steps and re-check their interrupted flag inside it. A worker
 * moves a task from state 0 (Dest is a folder) to 1 (data written to Dest plus ".tmp") to 2
 * (renamed to Dest), then processes it and marks it finished. Listeners are notified on the UI
 * thread through Handlers that workers post to, and Init must supply the database before calls
 * that use it.
 */
package ru.caldenor.zxreader.ZXDownloader;

import CaldeNor.ZXReader.R;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.locks.ReentrantLock;

import ru.caldenor.zxreader.ZXCommon.ZXInt;
import ru.caldenor.zxreader.ZXCommon.ZXLong;
import ru.caldenor.zxreader.ZXCommon.ZXMessageException;
import ru.caldenor.zxreader.ZXCommon.ZXString;
import ru.caldenor.zxreader.ZXFileUtils;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXInterfaces.ZXIDownloader;
import ru.caldenor.zxreader.ZXInterfaces.ZXIDownloaderDB;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXToast;
import ru.caldenor.zxreader.ZXUtils;

/**
 * Downloader and manager for downloader, sync with UI thread, UI thread can be locked
 * 
 * @see ru.caldenor.zxreader.ZXInterfaces.ZXIDownloader
 *
 */
public class ZXDownloader implements ZXIDownloader
{
	/**
	 * Number of download slots; with 1, at most one task downloads at a time, and every slot loop
	 * here walks exactly this many entries.
	 */
	private final static byte iMaxProcessors = 1;
	/**
	 * A null entry is a free slot that _StartDownloading fills with the next task from the
	 * database; entries are set and cleared under iLock.
	 */
	private ZXDownloaderThread[] iDownloaders = new ZXDownloaderThread[iMaxProcessors];
	private boolean iStopped;
	/**
	 * Time of the last notification posted from a worker thread, used to throttle those posts to
	 * about one per second.
	 */
	private long iLastTasksChanged = System.currentTimeMillis();
	private HashSet<ZXIDownloaderListener> iListeners = new HashSet<ZXIDownloaderListener>();
	
	/**
	 * Locked methods call other locked methods (DeleteE to _StopThread to _RemoveThread), which
	 * works because the lock is reentrant.
	 */
	private ReentrantLock iLock = new ReentrantLock(true);
	private ZXIDownloaderDB iDB;
	
	/**
	 * Passes null keys to ConfigChanged, so a connectivity change is handled as if every setting
	 * had changed.
	 */
	private BroadcastReceiver iConnectReceiver = new BroadcastReceiver() {
	    public void onReceive(Context aContext, Intent aIntent) {
	    	ConfigChanged(null);
	    }
	};

	/**
	 * Last error from starting the queue or from recording a task error; cleared when a start
	 * passes the connection check, read by Error().
	 */
	private Throwable iError;
	
	/// ctor
	public ZXDownloader()
	{
		// Unregistered in Shutdown.
		ZXApp.AppCtx.registerReceiver(iConnectReceiver, 
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	/** 
	 * Initiate downloader with database, start interrupted downloads, thread safe
	 * @param aDB - database for downloads
	 * */
	public void Init(ZXIDownloaderDB aDB)
	{
		iDB = aDB;
		// Tasks already stored in the database are picked up here, so interrupted downloads
		// resume.
		_StartDownloading();
	}
//
// ZXIDownloader implementation
//
	
	/** Run downloading if not stopped and have connection */
	@SuppressWarnings("deprecation")
	private void _StartDownloading()
	{
		try
		{
			iLock.lock();
			// A stopped downloader starts nothing, but finally still unlocks and notifies.
			if (iStopped)
				return;

			// Caught below and stored as iError, so callers see the missing connection through
			// Error() rather than as an exception.
			if (!_IsConnected())
				throw new ZXMessageException("No connection");
			_SetError(null);
			for (int i = 0; i < iMaxProcessors; i++)
			{
				if (iDownloaders[i] == null)
				{
					// URLs already being downloaded are passed to GetNextE so it returns a
					// different task; with slot 0 busy on URL A, filling slot 1 would pass [A].
					ArrayList<String> urlsProcessing = new ArrayList<String>(iMaxProcessors);
					for (ZXDownloaderThread thr: iDownloaders)
					{
						if (thr != null)
							urlsProcessing.add(thr.URL);
					}
					ZXIDownloaderDB.ZXDownloaderTaskData data = iDB.GetNextE(urlsProcessing);
					// No queued task left: the remaining slots stay empty.
					if (data == null)
						return;
					ZXDownloaderThread thread = new ZXDownloaderThread(data);
					thread.start();
					iDownloaders[i] = thread;
				}
			}
		}
		catch (Throwable th)
		{
			_SetError(th);
		}
		finally
		{
			iLock.unlock();
			// Listeners are notified after unlocking, so they run without the lock held.
			_TasksChanged();
		}
	}

	private void _SetError(Throwable th) 
	{
		iError = th;
		_TasksChanged();
	}

	/** Notify listeners in UI thread, from other threads not more often than once a second */
	private void _TasksChanged()
	{
		// Off the UI thread the call is posted to iTasksChangedHandler, which calls back here on
		// the UI thread; a post within 1000 ms of the last is dropped, so calls at 0, 800 and 1500
		// ms post only at 0 and 1500.
		if (!ZXUtils.IsUIThread())
		{
			long curr = System.currentTimeMillis();
			if (curr - iLastTasksChanged > 1000)
			{
				ZXUtils.SendMessageToHandler(iTasksChangedHandler, (byte)0, "");
				iLastTasksChanged = curr;
			}
		}
		else
		{
			for (ZXIDownloaderListener l: iListeners)
				l.TasksChanged();
		}		
	}
	
	private static boolean _IsConnected()
	{
		// Any network counts, unless the config limits downloads to WIFI, in which case WIFI must
		// be active.
		boolean ret = ZXApp.Network().IsConnected();
		if (ret && ZXApp.Config().DownloaderOnlyWIFI())
			ret = ZXApp.Network().IsWIFI();
		return ret;
	}
	
	@Override
	public ArrayList<ZXIDownloaderDB.ZXDownloaderTaskData> GetTasksE(String[] aURLs) throws Throwable 
	{
		return iDB.GetTasksE(aURLs);
	}
	
	/** Add listener to changes */
	@Override
	public void AddListener(ZXIDownloaderListener aListener) 
	{
		try
		{
			iLock.lock();
			iListeners.add(aListener);
		}
		finally
		{
			iLock.unlock();
		}
	}

	/** Remove listener from changes */
	@Override
	public void DelListener(ZXIDownloaderListener aListener) 
	{
		try
		{
			iLock.lock();
			iListeners.remove(aListener);
		}
		finally
		{
			iLock.unlock();
		}
	}

	/** Will start downloading if connected or will stop downloading if disconnected */
	@SuppressWarnings("deprecation")
	@Override
	public void ConfigChanged(ArrayList<Short> aKeys) 
	{
		try
		{
			iLock.lock();
			// Null keys or a change of the WIFI-only setting trigger the check; other settings are
			// ignored.
			if (aKeys == null || aKeys.contains(ZXIConfigProvider.ZXCfgKey.DownloaderOnlyWIFI))
			{
				// Threads stop when the WIFI-only rule fails too, and _StartDownloading then
				// reports the missing connection.
				if (ZXApp.Network().IsConnected())
				{
					if (!_IsConnected())
						_StopThreads();
					_StartDownloading();
				}
				else
					_StopThreads();
			}
		}
		finally
		{
			iLock.unlock();
		}
	}
	
	/** Delete file and task from downloads queue, will stop downloading if thread is exists */
	@Override
	public void DeleteE(ZXIDownloaderDB.ZXDownloaderTaskData aData) throws Throwable 
	{
		try
		{
			iLock.lock();
			// The task is reloaded so its URL and State are current rather than the caller's copy.
			ZXIDownloaderDB.ZXDownloaderTaskData data = iDB.TaskE(aData.ID);
			int index = _FindThread(data.URL);
			if (index != -1)
			{
				// A running worker deletes its own file once it stops (see the end of run);
				// otherwise the file is deleted below from the stored state.
				iDownloaders[index].DelFile();
			}
			_StopThread(data.URL);
			iDB.DeleteE(aData.ID);
			if (index == -1)
				_DelFile(data);
		}
		finally
		{
			// The freed slot is refilled with the next queued task while the lock is still held.
			_StartDownloading();
			iLock.unlock();
		}
	}

	/** Start download if stopped */
	@SuppressWarnings("deprecation")
	@Override
	public void StartE(ZXIDownloaderDB.ZXDownloaderTaskData aData) throws Throwable 
	{
		try
		{
			iLock.lock();
			// Clearing the paused flag lets GetNextE return the task; it starts only when a slot
			// is free.
			iDB.PausedE(aData.ID, false);
			_StartDownloading();
		}
		finally
		{
			iLock.unlock();
		}
	}
	
	/** Stop download, if any thread for task running will be interrupted */
	@Override
	public void StopE(ZXIDownloaderDB.ZXDownloaderTaskData aData) throws Throwable 
	{
		try
		{
			iLock.lock();
			// The worker is interrupted before the task is marked paused, and _StartDownloading
			// then fills the freed slot with another task.
			_StopThread(aData.URL);
			iDB.PausedE(aData.ID, true);
			_StartDownloading();
		}
		finally
		{
			iLock.unlock();
		}
	}
	
	/** Stop downloader for any task with this url */
	private void _StopThread(String aURL) 
	{
		int index = _FindThread(aURL);
		if (index != -1)
			_RemoveThread(index);
	}
	/** Find downloader for url, 
	 * 
	 * @param aURL
	 * @return - index if found, else -1*/
	private int _FindThread(String aURL) 
	{
		for (int i = 0; i < iMaxProcessors; i++)
		{
			if (iDownloaders[i] != null && iDownloaders[i].URL.equalsIgnoreCase(aURL))
				return i;
		}
		return -1;
	}
	/** Start/Stop downloading */
	@Override
	public void TogglePause() 
	{
		try
		{
			iLock.lock();
			if (iStopped)
				Start();
			else
				Stop();
		}
		finally
		{
			iLock.unlock();
		}
	}
	/** Start downloading, if not stopped running automatically */
	@SuppressWarnings("deprecation")
	@Override
	public void Start() 
	{
		try
		{
			iLock.lock();
			iStopped = false;
			_StartDownloading();
		}
		finally
		{
			iLock.unlock();
		}
	}

	@Override
	public boolean IsStopped() 
	{
		return iStopped;
	}
	
	/** Stop downloading on shutdown */
	@Override
	public void Shutdown()
	{
		// Stop sets iStopped, so a connectivity broadcast arriving before the receiver is removed
		// cannot restart downloads.
		Stop();
		ZXApp.AppCtx.unregisterReceiver(iConnectReceiver);
	}
	
	/** Stop downloading and interrupt all downloader threads */
	@Override
	public void Stop()
	{
		try
		{
			if (iLock != null)
				iLock.lock();
			iStopped = true;
			_StopThreads();
		}
		finally
		{
			if (iLock != null)
				iLock.unlock();
			
			_TasksChanged();
		}
	}

	/** Add item to downloader if it doesn't exist yet and start downloading */
	@SuppressWarnings("deprecation")
	@Override
	public boolean AddE(String aName, String aURL, String aDestFolder, byte aType) throws Throwable 
	{
		try
		{
			iLock.lock();
			// A URL already in the database returns false; new tasks are added unpaused, and
			// finally starts downloading in either case.
			if (iDB.IsExistE(aURL))
				return false;
			iDB.AddE(aName, aURL, aDestFolder, aType, false);
			return true;
		}
		finally
		{
			_StartDownloading();
			iLock.unlock();
		}
	}
	/** Stop and remove all downloader threads
	 * @see #_RemoveThread
	 * */
	private void _StopThreads() 
	{
		for (int i = 0; i < iMaxProcessors; i++)
		{
			_RemoveThread(i);
		}
	}
	/** Stop and remove downloader thread 
	 * @see #_StopThreads
	 * @param aIndex - thread index 
	 */
	private void _RemoveThread(int aIndex)
	{
		try
		{
			iLock.lock();
			ZXDownloaderThread thr = iDownloaders[aIndex];
			// The slot is cleared before the flag is set, so it can be reused while the old worker
			// runs on until its next check.
			iDownloaders[aIndex] = null;
			if (thr != null)
				thr.Interrupt();
		}
		finally
		{
			iLock.unlock();
		}
	}

	/** Delete file or temporary file for task, not throwing exceptions */
	private static void _DelFile(ZXIDownloaderDB.ZXDownloaderTaskData aData)
	{
		// In state 1 the data lives in the ".tmp" file, in state 2 in Dest itself; state 0 has no
		// file. Deletion errors are ignored.
		if (aData.State == 1)
		{
			try {
				ZXFileUtils.DelFileOrDirE(_GetTempFilename(aData.Dest));
			} catch (Exception e) {
			}	
		}
		if (aData.State == 2)
		{
			try {
				ZXFileUtils.DelFileOrDirE(aData.Dest);
			} catch (Exception e) {
			}
		}
	}
	
	/** Get temporary filename for filename
	 * 
	 * @param dest - filename
	 * @return temporary filename
	 */
	private static String _GetTempFilename(String dest) 
	{
		// "/books/a.zip" becomes "/books/a.zip.tmp".
		return dest + ".tmp";
	}

	/** Notify about finished task from downloader thread */
	private void _TasksFinishedThreaded(String aTask)
	{
		// Called on a worker thread; iTaskFinishedHandler reads the text from the message data on
		// its own thread.
		ZXUtils.SendMessageToHandler(iTaskFinishedHandler, 
				(byte)0, aTask);
	}
	
	@Override
	public Throwable Error() 
	{
		return iError;
	}
	
	/** Get bitmap for url from database(image for nearest state) */
	@SuppressWarnings("deprecation")
	@Override
	public Bitmap GetStateBitmap(String[] urls)
	{
		try
		{
			// The first task is taken as is; later ones replace it if it has an error and they
			// don't, if they are in state 3 (which ends the search), or if they are unpaused and
			// not above its state. States [2, 1] end with the state-1 task, [1, 2] keep the
			// state-1 task.
			ArrayList<ZXIDownloaderDB.ZXDownloaderTaskData> tasks = iDB.GetTasksE(urls);
			ZXIDownloaderDB.ZXDownloaderTaskData task = null;
			for (ZXIDownloaderDB.ZXDownloaderTaskData t : tasks) 
			{
				if (task == null)
				{
					task = t;
					continue;
				}
				if (t.Error != null)
					continue;
				if (task.Error != null)
				{
					task = t;
					continue;
				}
				if (t.State == 3)
				{
					task = t;
					break;
				}
				if (task.State < t.State || t.IsPaused)
					continue;
				task = t;
			}
			if (task == null)
				return null;
			return GetStateBitmap(task);
		}
		catch (Throwable e)
		{
			// Any failure, including a database error, gives no bitmap.
			return null;
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public Bitmap GetStateBitmap(ZXIDownloaderDB.ZXDownloaderTaskData aData)
	{
		// An error outranks paused, which outranks the state; states outside 0 to 3 keep -1.
		short imgID = -1;
		if (aData.Error != null)
			imgID = 42;
		else if (aData.IsPaused)
			imgID = 43;
		else switch (aData.State) 
		{
		case 0:
			imgID = 44;
			break;
		case 1:
		case 2:
			imgID = 45; 
			break;
		case 3:
			imgID = 46;
			break;
		}
		Bitmap bmpState = ZXApp.Images().Get(imgID, (byte)2);
		return bmpState;
	}

	@Override
	public ArrayList<ZXIDownloaderDB.ZXDownloaderTaskData> TasksE() throws Throwable 
	{
		return iDB.TasksE();
	}
	
	@Override
	public int DownloadedLengthE(ZXIDownloaderDB.ZXDownloaderTaskData aTaskData) throws Exception 
	{
		// In state 1 the size comes from the temp file; otherwise from Dest, which in state 0 is
		// still a folder.
		return ZXFileUtils.FileSizeE(aTaskData.State == 1 ? 
				_GetTempFilename(aTaskData.Dest) : aTaskData.Dest);
	}
//
// Downloader thread
//
	/** Downloader thread for a single task */
	class ZXDownloaderThread extends Thread
	{
		/**
		 * Fixed at creation; matched case-insensitively by _FindThread and passed to GetNextE as
		 * an exclusion.
		 */
		public final String URL;
		/**
		 * Set by Interrupt under iLock and read under it before each step, so the worker stops by
		 * itself without Thread.interrupt.
		 */
		private boolean iInterrupted = false;
		private boolean iNeedDelFile;
		private ZXIDownloaderDB.ZXDownloaderTaskData iData;

		/** ctor */
		public ZXDownloaderThread(ZXIDownloaderDB.ZXDownloaderTaskData aData)
		{
			iData = aData;
			URL = aData.URL;
		}
	
		/** Interrupt downloader */
		public void Interrupt()
		{
			iInterrupted = true;
		}

		public void DelFile() {
			iNeedDelFile = true;
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public void run()
		{
			try
			{
				boolean isDownloading = false;
				try
				{				
					// A download may leave the task in state 2, so the same run goes on to process
					// it.
					if (iData.State == 0 || 
							iData.State == 1)
					{
						// If _DownloadE throws, isDownloading stays true and the error is recorded
						// only while still connected, so a dropped connection leaves the task
						// error-free for a later retry.
						isDownloading = true;
						_DownloadE();
						isDownloading = false;
					}
					if (iData.State == 2)
					{
						_ProcessE();
					}
				}
				catch (InterruptedException e) 
				{
					// Handled like Interrupt: no error is recorded and the slot is not cleared
					// here.
					iInterrupted = true;
				}
				catch (Throwable th)
				{
					try
					{
						try
						{
							iLock.lock();
							if (!iInterrupted && 
									(!isDownloading || _IsConnected()))
							{
								iDB.SetErrorE(iData.ID, 
										ZXUtils.PrepareExceptionForMessage(th));
							}
						}
						finally
						{
							iLock.unlock();
						}
					}
					catch (Throwable th1)
					{
						// If recording the task error fails, that failure becomes the
						// downloader-wide error.
						_SetError(th1);
					}
				}
			} 
			finally 
			{
				try
				{
					iLock.lock();
					// An interrupted worker's slot was already cleared and may hold a new thread,
					// so only a worker that ended by itself frees its slot, found by identity.
					if (!iInterrupted)
					{
						for (int i = 0; i < iMaxProcessors; i++)
						{
							if (iDownloaders[i] == this)
							{
								_RemoveThread(i);
								break;
							}
						}
					}
					// Deletion requested by DeleteE happens once the work has ended and the output
					// stream is closed.
					if (iNeedDelFile)
						_DelFile(iData);
				}
				finally
				{
					iLock.unlock();	
				}
				// The next task is started through a Handler post rather than from this worker
				// thread.
				ZXUtils.SendMessageToHandler(iStartDownloadingHandler, 
						(byte)0, "");
			}
		}
		
		private void _DownloadE() throws Throwable 
		{
			InputStream stm = null;
			OutputStream file = null;
			try
			{
				ZXString serverFilename = new ZXString();
				ZXLong serverLength = new ZXLong(-1L);
				// The call fills in the server's file name and length; a length of -1 means
				// unknown.
				stm = ZXApp.Network().OpenHttpConnectionE(iData.URL, serverFilename, serverLength);
				if (iInterrupted)
					return; 
				String serverName = _ServerFileName(serverFilename.Val);
				if (serverName.trim().length() == 0)
					throw new Exception("filename is empty");
				// Only a reported length of exactly 0 fails; an unknown length of -1 proceeds.
				if (serverLength.Val == 0)
					throw new Exception("file is empty");
				byte[] buf8 = new byte[10000];
				String path = iData.Dest;
				// In state 1 Dest already names the file, so its folder is used; in state 0 Dest
				// is the folder.
				if (iData.State == 1)
					path = ZXFileUtils.FilePath(path);
				try
				{
					iLock.lock();
					ZXFileUtils.CreateDirE(path);
				}
				finally
				{
					iLock.unlock();
				}
				// _RefreshStateE returns false when interrupted, and it can move the task to state
				// 2 when Dest already has the server's length, which skips the download.
				if (_RefreshStateE(serverName, serverLength.Val))
					if (iData.State == 1)
					{
						String tmpFilename = _GetTempFilename(iData.Dest);
						ZXInt downloaded = new ZXInt(0);
						file = _CreateOrOpenFileE(tmpFilename, serverLength.Val,downloaded);
						if (file != null)
						{
							if (_DownloadStreamE(file, stm, buf8))
							{
								file = _FinishDownloadingE(file, tmpFilename);
							}
						}
					}
			}
			finally
			{
				// _FinishDownloadingE returns null once it has closed the stream; if interrupted
				// it returns the open stream, which is closed here.
				if (file != null)
					file.close();
				if (stm != null)
					stm.close();
			}
			
		}

		/** Get the last path component of a filename reported by the server */
		private String _ServerFileName(String aName)
		{
			// "dir/sub\\book.zip" gives "book.zip"; with no separator lastIndexOf gives -1, so the
			// whole name is kept.
			String name = aName.substring(Math.max(aName.lastIndexOf('/'), aName.lastIndexOf('\\')) + 1);
			// "." and ".." become empty, which _DownloadE rejects.
			if (name.trim().equals(".") || name.trim().equals(".."))
				return "";
			return name;
		}

		private boolean _RefreshStateE(String serverFilename, long serverLength) throws Throwable 
		{
			try
			{
				iLock.lock();
				if (iInterrupted)
					return false;
				// A resumed task whose stored file name or length differs from the server's starts
				// over: temp file deleted, Dest cut back to its folder, state 0.
				if (iData.State == 1)
				{
					String destFilename = ZXFileUtils.FileNameExt(iData.Dest);
					if (!destFilename.equalsIgnoreCase(serverFilename) ||
						iData.Length != serverLength)
					{
						try
						{
							ZXFileUtils.DelFileOrDirE(_GetTempFilename(iData.Dest));
						} 
						catch (Throwable e)
						{
						}
						iData.Dest = ZXFileUtils.FilePath(iData.Dest);
						iData.State = 0;
					}
				}
				if (iInterrupted)
					return false;
				if (iData.State == 0)
				{
					// The server name is appended to Dest as is, with no separator added.
					iData.Dest += serverFilename;
					iData.State = 1;
					// Narrowed to int; an unknown length stays -1.
					iData.Length = (int) serverLength;
					iDB.DownloadingE(iData.ID, iData.Dest, iData.Length);
				}
				// FileSize gives -1 for a missing file; a Dest whose size already matches the
				// server length counts as downloaded.
				int factFileLength = ZXFileUtils.FileSize(iData.Dest);
				if (factFileLength != -1 && factFileLength == serverLength)
				{
	    			iData.State = 2;
					iDB.DownloadedE(iData.ID, factFileLength);
				}
			}
			finally
			{
				iLock.unlock();
			}
			// Listeners are notified after the lock is released.
			_TasksChanged();
			return true;
		}
		
		private OutputStream _CreateOrOpenFileE(String filename, long expectedLength, ZXInt aOutDownloaded)
				throws Exception {
			OutputStream file = null;
			aOutDownloaded.Val = 0;
			try
			{
				iLock.lock();
				if (iInterrupted)
					return file;
	    		if (file == null)
	    			file = ZXFileUtils.CreateOutputStreamE(filename);
				if (iInterrupted)
					return null;
    			// The stream comes from CreateOutputStreamE and the downloaded count stays 0, so
    			// the download is written from the start of the stream.
    			aOutDownloaded.Val = 0;
				if (aOutDownloaded.Val > expectedLength &&
					expectedLength != -1)
				{
	    			file = ZXFileUtils.CreateOutputStreamE(filename);
	    			aOutDownloaded.Val = 0;
				}
				
			}
			finally
			{
				iLock.unlock();
			}
			return file;
		}

		private boolean _DownloadStreamE(OutputStream aoutput, InputStream astm, byte[] aBuf8) throws Exception
		{
			while(true)
			{
				try
				{
					iLock.lock();
					if (iInterrupted)
					{
						return false;
					}
				}
				finally
				{
					iLock.unlock();
				}
				// The read runs without the lock, so Interrupt can proceed while it blocks; the
				// flag is checked again before writing.
				int len = astm.read(aBuf8);
				if (len == -1)
				{
					return true;
				}
				try
				{
					iLock.lock();
					if (iInterrupted)
					{
						return false;
					}
					aoutput.write(aBuf8, 0, len);
				}
				finally
				{
					iLock.unlock();
				}
				// Throttled off the UI thread, so chunks of up to 10000 bytes do not each post a
				// notification.
				_TasksChanged();
			}
		}
		
		private OutputStream _FinishDownloadingE(OutputStream file, String filename) throws Throwable
		{
			try
			{
				iLock.lock();
				// When interrupted, the stream is returned open and the temp file is kept.
				if (iInterrupted)
					return file;
				file.close();
				file = null;
				// The temp file's size is recorded as the task length before the rename.
				int length = ZXFileUtils.FileSizeE(filename); 
				ZXFileUtils.RenameE(filename, iData.Dest);
				iData.State = 2;
				iDB.DownloadedE(iData.ID, length);
				_TasksChanged();
			}
			finally
			{
				iLock.unlock();
			} 
			return file;
		}
		
		protected void _ProcessE() throws Throwable
		{
			// Only type 0 has a processing step; other types go straight to finished.
			switch (iData.Type) {
			case 0:
				_ProcessOPDSE();
				break;
			}
			try
			{
				iLock.lock();
				if (!iInterrupted)
					iDB.FinishedE(iData.ID);
			}
			finally
			{
				iLock.unlock();
			}
		}
		
		protected void _ProcessOPDSE() throws Exception
		{
			// The downloaded file is handed to the book files processor, and then the finished
			// toast is requested.
			ZXApp.BookFilesProcessor().FastSingleAddE(iData.Dest);
			_TasksFinishedThreaded(iData.Name);
		}
		
	}

//
// Handlers
//

	private Handler iTasksChangedHandler = new Handler()
	{
		@Override
		public void handleMessage(Message aMsg) 
		{
			// Runs on the UI thread, so this call notifies listeners directly.
			_TasksChanged();
		}
	};

	private Handler iStartDownloadingHandler = new Handler()
	{
		@Override
		public void handleMessage(Message aMsg) 
		{
			// Receives the posts made by workers as they end, refilling free slots.
			_StartDownloading();
		}		
	};
	
	private Handler iTaskFinishedHandler = new Handler()
	{
		@Override
		public void handleMessage(Message aMsg) 
		{
			String msg = aMsg.getData().getString("Msg"); 
			// Devices reported as E-Ink show no toast.
			if (!ZXApp.System().IsEInk())
				ZXToast.Message(ZXApp.Context, ZXApp.Strings().Get(R.string.download_finished) + "\r\n" + msg);
		}		
	};
}
