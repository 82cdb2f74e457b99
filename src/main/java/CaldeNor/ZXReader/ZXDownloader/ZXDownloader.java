/*
 * Runs a queue of downloads kept in a database on a fixed array of worker threads, filling a free
 * slot whenever a task is added, started, stopped or deleted, when connectivity or the Wi-Fi-only
 * setting changes, and when a worker ends. Each worker opens an HTTP stream, takes the destination
 * file name from the server, resumes into a ".tmp" file by skipping bytes already written, renames
 * it when complete, and then hands type 0 files to the book processor. One fair ReentrantLock
 * guards the slot array, task data and file operations. Workers are cancelled through a flag they
 * check under that lock. Listener notifications reach the UI thread, throttled to one per second
 * when raised from workers.
 */
package CaldeNor.ZXReader.ZXDownloader;

import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXCommon.ZXInt;
import CaldeNor.ZXReader.ZXCommon.ZXLong;
import CaldeNor.ZXReader.ZXCommon.ZXMessageException;
import CaldeNor.ZXReader.ZXCommon.ZXString;
import CaldeNor.ZXReader.ZXFileUtils;
import CaldeNor.ZXReader.ZXInterfaces.ZXIConfigProvider;
import CaldeNor.ZXReader.ZXInterfaces.ZXIDownloader;
import CaldeNor.ZXReader.ZXInterfaces.ZXIDownloaderDB;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXToast;
import CaldeNor.ZXReader.ZXUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.locks.ReentrantLock;

public class ZXDownloader implements ZXIDownloader
{
	/**
	 * Pool size: it sizes the slot array, the list of running URLs and every slot loop.
	 */
	private static final byte iMaxProcessors = 1;
	//
	private ZXIDownloaderDB iDB;
	/**
	 * A null slot is free; slots are filled only in _StartDownloading and cleared only in
	 * _RemoveThread.
	 */
	private ZXDownloaderThread[] iDownloaders = new ZXDownloaderThread[iMaxProcessors];
	/**
	 * Set by Stop and cleared by Start; while set, _StartDownloading returns without starting
	 * anything.
	 */
	private boolean iStopped;
	private long iLastTasksChanged = System.currentTimeMillis();
	/**
	 * Holds the last failure to start downloading, e.g. "No connection"; it is reset once the
	 * connection check passes.
	 */
	private Throwable iError;
	private HashSet<ZXIDownloaderListener> iListeners = new HashSet<ZXIDownloader.ZXIDownloaderListener>();
	/**
	 * Reentrancy matters: public methods hold the lock while calling _StartDownloading and
	 * _RemoveThread, which lock it again.
	 */
	private ReentrantLock iLock = new ReentrantLock(true);
	//
	private BroadcastReceiver iConnectReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context aContext, Intent aIntent)
		{
			// A null key list means "everything changed", so the connection and Wi-Fi-only rules
			// are re-evaluated.
			ConfigChanged(null);
		}
	};
	
	/**
	 * Handler() binds to the Looper of the constructing thread; workers post to these handlers so
	 * listener calls, restarts and toasts run on that thread.
	 */
	private Handler iTasksChangedHandler = new Handler() 
		{
			@Override
			public void handleMessage(Message msg) 
			{
				_TasksChanged();
			}
		};
	private Handler iStartDownloadingHandler = new Handler() 
		{
			@Override
			public void handleMessage(Message msg) 
			{
				_StartDownloading();
			}
		};
	private Handler iTaskFinishedHandler = new Handler() 
		{
			@Override
			public void handleMessage(Message aMsg) 
			{
				// The "Msg" value is the task name posted by _TasksFinishedThreaded.
				String msg = aMsg.getData().getString("Msg");
				if ( !ZXApp.System().IsEInk() )
					ZXToast.Message(ZXApp.Context, ZXApp.Strings().Get(R.string.download_finished) + "\r\n" + msg);
			}
		};
	
	public ZXDownloader()
	{
		// Registered for the object's lifetime and unregistered in Shutdown.
		ZXApp.AppCtx.registerReceiver(iConnectReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	@Override
	public void Init(ZXIDownloaderDB aDB)
	{
		iDB = aDB;
		// Init must run before any method that touches iDB.
		_StartDownloading();
	}

	private void _StartDownloading()
	{
		try
		{
			iLock.lock();
			//
			if ( iStopped )
				return;
			//
			if ( !_IsConnected() )
				throw new ZXMessageException("No connection");
			_SetError(null);
			for (int i = 0; i < iMaxProcessors; i++)
			{
				if ( iDownloaders[i] == null )
				{
					// The URLs of running workers are passed to the database so it does not hand
					// out a task that is already in progress.
					ArrayList<String> urlsProcessing = new ArrayList<String>(iMaxProcessors);
					for (ZXDownloaderThread thr : iDownloaders)
						if ( thr != null )
							urlsProcessing.add(thr.URL);
					//
					ZXIDownloaderDB.ZXDownloaderTaskData data = iDB.GetNextE(urlsProcessing);
					// No task left: the finally block still unlocks and notifies.
					if ( data == null )
						return;
					//
					ZXDownloaderThread thread = new ZXDownloaderThread(data);
					// A worker that ends at once blocks on the lock in its finally block until
					// this method releases it, so the slot is set before the worker looks for
					// itself.
					thread.start();
					iDownloaders[i] = thread;
				}
			}
		}
		catch (Throwable e) 
		{
			_SetError(e);
		}
		finally 
		{ 
			iLock.unlock();
			// Listeners are notified after the lock is released.
			_TasksChanged();
		}
	}

	private void _SetError(Throwable aError)
	{
		iError = aError;
		_TasksChanged();
	}
	
	private void _TasksChanged()
	{
		// From a worker thread, at most one notification per second is posted. With the last one
		// posted at 0 s, a change at 0.5 s is dropped, not deferred, and a change at 1.2 s is
		// posted.
		if (!ZXUtils.IsUIThread())
		{
			long curr = System.currentTimeMillis();
			if ((curr - iLastTasksChanged) > 1*1000)
			{
				ZXUtils.SendMessageToHandler(iTasksChangedHandler, (byte)0, "");
				iLastTasksChanged = curr;
			}
		}
		else
		{
			// On the UI thread, listeners are called directly and the set is iterated without the
			// lock.
			for (ZXIDownloaderListener l: iListeners)
				l.TasksChanged();
		}
	}
	
	private static boolean _IsConnected()
	{
		boolean ret = ZXApp.Network().IsConnected();
		// Example: connected over mobile data with Wi-Fi-only on gives false.
		if (ret && ZXApp.Config().DownloaderOnlyWIFI())
			ret = ZXApp.Network().IsWIFI();
		return ret;
	}
	
	@Override
	public ArrayList<ZXIDownloaderDB.ZXDownloaderTaskData> GetTasksE(String[] aURLs) throws Throwable
	{
		return iDB.GetTasksE(aURLs);
	}
	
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
	
	@Override
	public void ConfigChanged(ArrayList<Short> aKeys)
	{
		try
		{
			iLock.lock();
			//
			if ( (aKeys == null) || aKeys.contains(ZXIConfigProvider.ZXCfgKey.DownloaderOnlyWIFI) )
			{
				// If connected but not allowed, for example mobile data with Wi-Fi-only on,
				// workers stop and _StartDownloading then records "No connection". If there is no
				// network at all, workers only stop.
				if ( ZXApp.Network().IsConnected() )
				{
					if ( !_IsConnected() )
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
	
	@Override
	public void DeleteE(ZXIDownloaderDB.ZXDownloaderTaskData aData) throws Throwable
	{
		try
		{
			iLock.lock();
			//
			ZXIDownloaderDB.ZXDownloaderTaskData data = iDB.TaskE(aData.ID);
			int index = _FindThread(data.URL);
			// A running worker may still hold the file, so it is flagged to delete the file itself
			// on exit. Otherwise the file is deleted here after the database row is removed.
			if ( index != -1 )
				iDownloaders[index].DelFile();
			_StopThread(data.URL);
			iDB.DeleteE(aData.ID);
			if ( index == -1 )
				_DelFile(data);
		}
		finally 
		{ 
			// This runs in finally so the freed slot is refilled even if the delete throws.
			_StartDownloading();
			iLock.unlock(); 
		}
	}
	
	@Override
	public void StartE(ZXIDownloaderDB.ZXDownloaderTaskData aData) throws Throwable
	{
		try
		{
			iLock.lock();
			//
			iDB.PausedE(aData.ID, false);
			_StartDownloading();
		}
		finally 
		{ 
			iLock.unlock(); 
		}
	}
	
	@Override
	public void StopE(ZXIDownloaderDB.ZXDownloaderTaskData aData) throws Throwable
	{
		try
		{
			iLock.lock();
			//
			_StopThread(aData.URL);
			// The worker is stopped before the task is marked paused; then a free slot is
			// refilled.
			iDB.PausedE(aData.ID, true);
			_StartDownloading();
		}
		finally 
		{ 
			iLock.unlock(); 
		}
	}
	
	private void _StopThread(String aURL)
	{
		int index = _FindThread(aURL);
		if ( index != -1 )
			_RemoveThread(index);
	}
	
	/**
	 * URLs match case-insensitively; returns -1 when no worker has this URL.
	 */
	private int _FindThread(String aURL)
	{
		for (int i = 0; i < iMaxProcessors; i++)
			if ( (iDownloaders[i] != null) && iDownloaders[i].URL.equalsIgnoreCase(aURL) )
				return i;
		return -1;
	}
	
	@Override
	public void TogglePause()
	{
		try
		{
			iLock.lock();
			//
			if ( iStopped )
				Start();
			else
				Stop();
		}
		finally 
		{ 
			iLock.unlock(); 
		}
	}
	
	@Override
	public void Start()
	{
		try
		{
			iLock.lock();
			//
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
	
	@Override
	public void Shutdown()
	{
		Stop();
		ZXApp.AppCtx.unregisterReceiver(iConnectReceiver);
	}
	
	@Override
	public void Stop()
	{
		try
		{
			// A null lock is tolerated here only; every other method assumes the lock exists.
			if (iLock != null)
				iLock.lock();
			//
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
	
	@Override
	public boolean AddE(String aName, String aURL, String aDestFolder, byte aType) throws Throwable
	{
		try
		{
			iLock.lock();
			//
			if ( iDB.IsExistE(aURL) )
				return false;
			//
			iDB.AddE(aName, aURL, aDestFolder, aType, false);
			return true;
		}
		finally 
		{ 
			// _StartDownloading runs even when nothing was added or AddE threw.
			_StartDownloading();
			iLock.unlock(); 
		}
	}

	private void _StopThreads()
	{
		for (int i = 0; i < iMaxProcessors; i++)
			_RemoveThread(i);
	}
	
	/**
	 * The slot is cleared before the flag is set, so a new worker can take it at once. The old
	 * thread stops only at its next flag check.
	 */
	private void _RemoveThread(int aIndex)
	{
		try
		{
			iLock.lock();
			//
			ZXDownloaderThread thr = iDownloaders[aIndex];
			iDownloaders[aIndex] = null;
			if (thr != null)
				thr.Interrupt();
		}
		finally 
		{ 
			iLock.unlock(); 
		}
	}
	
	private static void _DelFile(ZXIDownloaderDB.ZXDownloaderTaskData aData)
	{
		// State 1 leaves a partial ".tmp" file and State 2 a complete file at Dest; other states
		// delete nothing. Failures are ignored.
		if (aData.State == 1)
			try
			{
				ZXFileUtils.DelFileOrDirE(_GetTempFilename(aData.Dest));
			}
			catch (Exception e) { }
		if (aData.State == 2)
			try
			{
				ZXFileUtils.DelFileOrDirE(aData.Dest);
			}
			catch (Exception e) { }
	}
	
	private static String _GetTempFilename(String dest)
	{
		// Example: "/books/a.fb2" becomes "/books/a.fb2.tmp".
		return dest + ".tmp";
	}
	
	private static String _ServerFileName(String aName)
	{
		String name = aName;
		// Keeps the text after the last '/' or '\\'. Example: "dir/sub\\book.fb2" gives
		// "book.fb2". A bare "." or ".." gives "", which _DownloadE rejects.
		int pos = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		if (pos != -1)
			name = name.substring(pos + 1);
		if (name.trim().equals(".") || name.trim().equals(".."))
			return "";
		return name;
	}
	
	private void _TasksFinishedThreaded(String aTask)
	{
		ZXUtils.SendMessageToHandler(iTaskFinishedHandler, (byte)0, aTask);
	}
	
	@Override
	public Throwable Error()
	{
		return iError;
	}
	
	@Override
	public Bitmap GetStateBitmap(String[] aURLs)
	{
		try
		{
			ArrayList<ZXIDownloaderDB.ZXDownloaderTaskData> datas = iDB.GetTasksE(aURLs);
			ZXIDownloaderDB.ZXDownloaderTaskData data_ = null;
			// Picks one task to represent the group. The first task is taken at the start; a task
			// without an error replaces one with an error; a State 3 task wins and ends the loop;
			// otherwise a non-paused task with an equal or lower State replaces the current one.
			// Example: State 2 then State 1 (not paused) selects the second task.
			for (ZXIDownloaderDB.ZXDownloaderTaskData data : datas)
			{
				if (data_ == null)
					data_ = data;
				else if (data.Error != null)
					; // just do nothing
				else if (data_.Error != null)
					data_ = data;
				else if (data.State == 3)
				{
					data_ = data;
					break;
				}
				else if (data_.State >= data.State && !data.IsPaused)
					data_ = data;
			}
			//
			if (data_ == null)
				return null;
			//
			return GetStateBitmap(data_);
		}
		catch (Throwable e) { }
		return null;
	}
	
	@Override
	public Bitmap GetStateBitmap(ZXIDownloaderDB.ZXDownloaderTaskData aData)
	{
		// Priority is error, then paused, then State; any other State keeps -1.
		short imgID = -1;
		if (aData.Error != null)
			imgID = 42;
		else if (aData.IsPaused)
			imgID = 43;
		else if (aData.State == 0)
			imgID = 44;
		else if ((aData.State == 1) || (aData.State == 2))
			imgID = 45;
		else if (aData.State == 3)
			imgID = 46;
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
		String filepath = aTaskData.Dest;
		// While a download is in State 1, its bytes are in the temp file.
		if (aTaskData.State == 1)
			filepath = _GetTempFilename(aTaskData.Dest);
		return ZXFileUtils.FileSizeE(filepath);
	}
	
	class ZXDownloaderThread extends Thread
	{
		public final String URL;
		private ZXIDownloaderDB.ZXDownloaderTaskData iData;
		/**
		 * Cooperative cancel flag set by Interrupt(), not Thread.interrupt(); most checks read it
		 * under the outer lock.
		 */
		private boolean iInterrupted = false;
		/**
		 * Set by DeleteE so the worker deletes the task's file only after it has stopped using it.
		 */
		private boolean iNeedDelFile;

		public ZXDownloaderThread(ZXIDownloaderDB.ZXDownloaderTaskData aData)
		{
			iData = aData;
			URL = aData.URL;
		}
		
		public void Interrupt()
		{
			iInterrupted = true;
		}
		
		public void DelFile()
		{
			iNeedDelFile = true;
		}
		
		@Override
		public void run()
		{
			//
			boolean isDownloading = false;
			try
			{
				// A download that completes sets State to 2, so processing follows in the same
				// run.
				if ( (iData.State == 0) || (iData.State == 1) )
				{
					isDownloading = true;
					_DownloadE();
					isDownloading = false;
				}
				//
				if ( iData.State == 2 )
					_ProcessE();
			}
			catch (InterruptedException e)
			{
				iInterrupted = true;
			}
			catch (Throwable e)
			{
				try
				{
					try
					{
						ZXDownloader.this.iLock.lock();
						//
						if (!iInterrupted)
						{
							// A failure while downloading after the connection dropped is not
							// stored as a task error.
							if ( isDownloading && !_IsConnected() )
							{
								// a lost connection is not an error of the task
							}
							else
								ZXDownloader.this.iDB.SetErrorE(iData.ID, ZXUtils.PrepareExceptionForMessage(e));
						}
					}
					finally { ZXDownloader.this.iLock.unlock(); }
				}
				catch (Throwable e1)
				{
					// If even recording the error fails, the failure becomes the downloader-wide
					// error.
					_SetError(e1);
				}
			}
			finally
			{
				try
				{
					ZXDownloader.this.iLock.lock();
					//
					if (!iInterrupted)
						for (int i = 0; i < iMaxProcessors; i++)
							if (iDownloaders[i] == this)
							{
								_RemoveThread(i);
								break;
							}
					if (iNeedDelFile)
						_DelFile(iData);
				}
				finally { ZXDownloader.this.iLock.unlock(); }
				//
				ZXUtils.SendMessageToHandler(iStartDownloadingHandler, (byte)0, "");
			}
		}

		private void _DownloadE() throws Throwable
		{
			InputStream connStm = null;
			RandomAccessFile raf = null;
			try
			{
				ZXString serverFilename = new ZXString();
				ZXLong serverLength = new ZXLong(-1);
				// The server file name and length come back through the holders; the length stays
				// -1 when unknown.
				connStm = ZXApp.Network().OpenHttpConnectionE(iData.URL, serverFilename, serverLength);
				if (iInterrupted)
					return;
				//
				String fileName = _ServerFileName(serverFilename.Val);
				if ( fileName.trim().length() == 0 )
					throw new Exception("filename is empty");
				// An unknown length (-1) is allowed; only an explicit 0 is rejected.
				if (serverLength.Val == 0)
					throw new Exception("file is empty");
				byte buff[] = new byte[10000];
				//
				String dirPath = iData.Dest;
				// In State 1, Dest is a full file path, so its folder is created; in State 0, Dest
				// is already the folder.
				if (iData.State == 1)
					dirPath = ZXFileUtils.FilePath(dirPath);
				try
				{
					iLock.lock();
					ZXFileUtils.CreateDirE(dirPath);
				}
				finally { iLock.unlock(); }
				//
				if ( !_RefreshStateE(fileName, serverLength.Val) )
					return;
				//
				if (iData.State != 1)
					return;
				//
				String tmpFilepath = _GetTempFilename(iData.Dest);
				ZXInt downloaded = new ZXInt(0);
				// downloaded receives the resume offset, which is the current size of the temp
				// file.
				raf = _CreateOrOpenFileE(tmpFilepath, serverLength.Val, downloaded); 
				if (raf == null)
					return;
				//
				if ( !_SkipDownloaded(raf, connStm, downloaded.Val) )
					return;
					
				if ( !_DownloadStreamE(raf, connStm, buff) )
					return;
				//
				raf = _FinishDownloadingE(raf, tmpFilepath);
			}
			finally
			{
				if (raf != null)
					raf.close();
				if (connStm != null)
					connStm.close();
			}
		}
		
		private boolean _RefreshStateE(String serverFilename, long serverLength) throws Throwable 
		{
			try
			{
				iLock.lock();
				if (iInterrupted)
					return false;
				//
				// filename changed?
				if (iData.State == 1) 
				{
					String destFilename = ZXFileUtils.FileNameExt(iData.Dest);
					// A different name or size makes the partial file stale. Example: Dest
					// "/b/x.fb2" and server name "y.fb2" drops the temp file and resets Dest to
					// its folder with State 0; the block below then builds Dest from that folder
					// plus "y.fb2".
					if ( (!destFilename.equalsIgnoreCase(serverFilename)) || (iData.Length != serverLength) ) 
					{
						try	
						{
							ZXFileUtils.DelFileOrDirE(_GetTempFilename(iData.Dest));
						}
						catch (Throwable e) { }
						//
						iData.Dest = ZXFileUtils.FilePath(iData.Dest);
						iData.State = 0;
					}
				}
				if (iInterrupted)
					return false;
				// no file name in the destination yet?
				if (iData.State == 0) 
				{
					iData.Dest = iData.Dest + serverFilename;
					iData.State = 1;
					iData.Length = (int)serverLength;
					iDB.DownloadingE(iData.ID, iData.Dest, iData.Length);
				}
				//
				int factFileLength = ZXFileUtils.FileSize(iData.Dest);
				// A file of exactly the server's size already at Dest counts as downloaded.
				if ( (factFileLength != -1) && (factFileLength == serverLength) ) 
				{
					iData.State = 2;
					iDB.DownloadedE(iData.ID, factFileLength);
				}
			}
			finally { iLock.unlock(); }
			//
			_TasksChanged();
			return true;
		}
		
		private RandomAccessFile _CreateOrOpenFileE(String dest, long serverLength, ZXInt aOutDownloaded) throws Exception
		{
			aOutDownloaded.Val = 0;
			//
			RandomAccessFile raf;
			try
			{
				iLock.lock();
				if (iInterrupted)
					return null;
				//
				raf = null;
				// An existing file is reopened only when resuming; otherwise a new one is created.
				if (iData.State == 1)
					try 
					{
						raf = ZXFileUtils.OpenFileE(dest, false);
					}
					catch (Throwable e) { }
				if (raf == null)
					raf = ZXFileUtils.CreateFileE(dest);
				//
				if (iInterrupted)
					return null;
				//
				aOutDownloaded.Val = (int)raf.length();
				// A partial file longer than the server length is recreated empty. Example: 5000
				// bytes on disk against a server length of 4000 restarts at offset 0.
				if ( (aOutDownloaded.Val > serverLength) && (serverLength != -1) ) 
				{
					raf.close();
					raf = ZXFileUtils.CreateFileE(dest);
					aOutDownloaded.Val = 0;
				}
			}
			finally { iLock.unlock(); }
			//
			return raf;
		}			
		
		private boolean _SkipDownloaded(RandomAccessFile aRAF, InputStream aConnStream, int aSkip) throws IOException 
		{
			int toSkip = aSkip;
			// skip() may return 0, so a single read() is used to make progress or to detect the
			// end of the stream.
			while (toSkip > 0) 
			{
				int skipped = (int)aConnStream.skip(toSkip); 
				if (skipped <= 0)
				{
					if (aConnStream.read() == -1)
						throw new IOException("unexpected end of stream");
					skipped = 1;
				}
				toSkip -= skipped;
				//
				if (iInterrupted)
					return false;
			}
			//
			toSkip = aSkip;
			// Advances the file pointer so new bytes are appended after the existing ones.
			while (toSkip > 0) 
			{
				try
				{
					iLock.lock();
					if (iInterrupted)
						return false;
					int skipped = aRAF.skipBytes(toSkip);
					toSkip -= skipped;
				}
				finally{ iLock.unlock(); }
			}
			return true;
		}
		
		private boolean _DownloadStreamE(RandomAccessFile aRAF, InputStream aConnStream, byte[] aBuff) throws Exception 
		{
			while (true) 
			{
				try
				{
					iLock.lock();
					if (iInterrupted)
						return false;
				}
				finally{ iLock.unlock(); }
				//
				int len = aConnStream.read(aBuff);
				//
				if (len == -1) 
					break;
				//
				try
				{
					iLock.lock();
					if (iInterrupted)
						return false;
					aRAF.write(aBuff, 0, len);
				}
				finally{ iLock.unlock(); }
				//
				_TasksChanged();
			}
			return true;
		}
		
		private RandomAccessFile _FinishDownloadingE(RandomAccessFile aRAF, String aTmpFilepath) throws Throwable
		{
			try
			{
				iLock.lock();
				if (iInterrupted)
					return aRAF;
				//
				int length = (int)aRAF.length();
				ZXFileUtils.RenameE(aRAF, aTmpFilepath, iData.Dest);
				aRAF = null;
				iData.State = 2;
				iDB.DownloadedE(iData.ID, length);
				_TasksChanged();
			}
			finally { iLock.unlock(); }
			return aRAF;
		}

		
		protected void _ProcessE() throws Throwable
		{
			// Only type 0 has a processing step; other types go straight to FinishedE.
			switch (iData.Type)
			{
				case 0:
					_ProcessOPDSE();
					break;
			}
			//
			try
			{
				iLock.lock();
				if (iInterrupted)
					return;
				iDB.FinishedE(iData.ID);
			}
			finally { iLock.unlock(); }
		}
		
		protected void _ProcessOPDSE() throws Exception
		{
			// The downloaded file is added to the book library first; only then is the finish
			// toast posted.
			ZXApp.BookFilesProcessor().FastSingleAddE(iData.Dest);
			_TasksFinishedThreaded(iData.Name);
		}
	}
}
