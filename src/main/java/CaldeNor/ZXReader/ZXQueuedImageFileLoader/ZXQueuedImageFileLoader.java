/*
 * Loads image files into the app's image cache on a background thread and reports each finished
 * bitmap to its listener on the handler's thread. Add returns a cached bitmap at once; otherwise
 * it queues the request at the front of iItems and starts a worker if none is running. The worker
 * takes the newest request first, decodes and downscales it, caches it under the key from _Key,
 * records it in iLoadedItems and posts a message. The handler then matches the message by filename
 * and calls the listener. iLock guards both lists and iLoader; Stop nulls them, after which the
 * worker exits and the handler ignores messages.
 */
package CaldeNor.ZXReader.ZXQueuedImageFileLoader;

import CaldeNor.ZXReader.CommonClasses.ZXHandlerPair;
import CaldeNor.ZXReader.ZXCommon.ZXSize;
import CaldeNor.ZXReader.ZXInterfaces.ZXIQueuedImageFileLoader;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXUtils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

//------------------------------------------------------------------------------------------------
public class ZXQueuedImageFileLoader implements ZXIQueuedImageFileLoader
{
	//--------------------------------------------------------------------------------------------
	class ZXQILItemData
	{
		public String Filename;
		public ZXIQueuedImageLoaderListener Listener;
		public ZXSize MaxSize;
	}
	//--------------------------------------------------------------------------------------------
	private ReentrantLock iLock = new ReentrantLock();
	private Thread iLoader;
	/**
	 * Pending requests; index 0 is the most recent and is processed first.
	 */
	private ArrayList<ZXQILItemData> iItems = new ArrayList<ZXQILItemData>();
	/**
	 * Items the worker has loaded that the handler has not yet delivered.
	 */
	private ArrayList<ZXQILItemData> iLoadedItems = new ArrayList<ZXQILItemData>();
	/**
	 * Created without a Looper argument, so messages run on the thread that constructed this
	 * loader, which must have one.
	 */
	private Handler iHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			String filename = msg.getData().getString("Msg");
			ZXQILItemData item = null;
			
			_Lock();
			try
			{
				// Takes the first loaded item with that filename. After Stop the list is null and
				// the message is ignored.
				for (int i = 0; iLoadedItems != null && i < iLoadedItems.size(); i++)
				{
					ZXQILItemData t = iLoadedItems.get(i);
					if (t.Filename.equals(filename))
					{
						item = t;
						iLoadedItems.remove(i);
						break;
					}
				}
			}
			finally
			{
				_Unlock();
			}
			
			if (item != null)
			{
				String key = msg.getData().getString("Key");
				// The bitmap is read back from the cache by key rather than carried in the
				// message, so it is delivered only if it is still cached.
				Bitmap bmp = ZXApp.Images().GetE(key);
				if (bmp != null)
				{
					item.Listener.Loaded(item.Filename, bmp);
				}
			}
			
		}
	};
	
	//--------------------------------------------------------------------------------------------
	@Override
	public void Stop()
	{
		_Lock();
		try
		{
			// With the lists nulled, a running worker fails at its next queue access and exits,
			// and the handler drops pending messages.
			ZXUtils.StopThread(iLoader);
			iLoader = null;
			
			iItems = null;
			iLoadedItems = null;
		}
		finally
		{
			_Unlock();
		}
	}
	
	//----------------------------------------------------------------------------------------------
	private String _Key(String aFilename, ZXSize aMaxSize)
	{
		// The key is "filesystem_" plus the filename, with "_WxH" appended when a size is given;
		// photo.jpg at 200x150 gives filesystem_photo.jpg_200x150.
		String str = String.format("filesystem_%s", aFilename);
		if (aMaxSize != null)
			str += "_" + aMaxSize.Width + "x" + aMaxSize.Height;
		return str;
	}
	
	//----------------------------------------------------------------------------------------------
	@Override
	public void Del(String aFilename)
	{
		_Lock();
		try
		{
			// Removes only the first still-queued request for the file. A request the worker has
			// already taken is still loaded and reported.
			for (int i = 0; i < iItems.size(); i++)
			{
				ZXQILItemData item = iItems.get(i);
				if (item.Filename.equals(aFilename))
				{
					iItems.remove(i);
					break;
				}
			}
		}
		finally
		{
			_Unlock();
		}
	}
	
	//----------------------------------------------------------------------------------------------
	@Override
	public Bitmap Add(String aFilename, final ZXSize aMaxSize, ZXIQueuedImageLoaderListener aListener)
	{
		Bitmap bmp = ZXApp.Images().GetE(_Key(aFilename, aMaxSize));
		if (bmp != null)
			return bmp;
		
		final ZXQILItemData item = new ZXQILItemData();
		item.Filename = aFilename;
		item.Listener = aListener;
		item.MaxSize = aMaxSize;
		
		boolean isStopped;
		_Lock();
		try
		{
			// Inserted at the front so the latest request loads first. The thread check runs under
			// the same lock the worker holds when it clears iLoader on an empty queue.
			iItems.add(0, item);
			isStopped = ZXUtils.IsThreadStopped(iLoader);
		}
		finally
		{
			_Unlock();
		}
		
		if (isStopped)
		{
			iLoader = new Thread()
			{
				@Override
				public void run()
				{
					while (true)
					{
						if (isInterrupted())
							return;
						
						// Get an item to process; stop the thread if the queue is gone
						final ZXQILItemData item;
						try
						{
							_Lock();
							try
							{
								// iLoader is cleared only if it still refers to this thread, so
								// Add then sees the worker as stopped and starts a new one.
								item = iItems.size() > 0 ? iItems.get(0) : null;
								if (item != null)
									iItems.remove(0);
								else if (iLoader == this)
									iLoader = null;
							}
							finally
							{
								_Unlock();
							}
						}
						catch (Throwable err)
						{
							return;
						}
						if (item == null)
							return;
						
						String key = _Key(item.Filename, item.MaxSize);
						
						try
						{
							Bitmap bmp = ZXApp.Images().GetE(key);
							if (bmp == null)
							{
								// The image is decoded with the maximum width passed in, then
								// downscaled if either side still exceeds the limit; the unscaled
								// bitmap is recycled.
								bmp = ZXUtils.LoadImageE(item.Filename, item.MaxSize.Width);
								if (bmp != null)
								{
									if (bmp.getWidth() > item.MaxSize.Width || bmp.getHeight() > item.MaxSize.Height)
									{
										Bitmap b = ZXUtils.ScaleBitmapE(bmp, item.MaxSize.Width, item.MaxSize.Height, true);
										bmp.recycle();
										bmp = b;
									}
									ZXApp.Images().AddE(bmp, key);
								}
							}
							
							// An interrupted worker exits without recording or reporting the item.
							if (isInterrupted())
								return;
							
							_Lock();
							try
							{
								iLoadedItems.add(item);
							}
							finally
							{
								_Unlock();
							}
							
							// The handler expects the filename and the cache key. Any error while
							// loading is swallowed and the loop moves on to the next request.
							ZXUtils.SendMessageToHandler(iHandler, (byte)0, item.Filename, new ZXHandlerPair("Key", key));
						}
						catch (Throwable err)
						{
						}
					}
				}
			};
			
			iLoader.start();
		}
		
		return null;
	}
	
	//----------------------------------------------------------------------------------------------
	@Override
	public void DelFromCache(String filename)
	{
		// A key built without a size serves as a prefix, removing the file's cached entries at
		// every size.
		ZXApp.Images().DelByPrefix(_Key(filename, null));
	}
	
	//----------------------------------------------------------------------------------------------
	private void _Lock() { iLock.lock(); }
	private void _Unlock() { if (iLock.isLocked()) iLock.unlock(); }

}
//------------------------------------------------------------------------------------------------
