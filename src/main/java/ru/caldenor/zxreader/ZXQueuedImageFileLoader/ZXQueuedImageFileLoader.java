/*
 * Loads image files in the background and hands each decoded bitmap to a listener, with an image
 * cache from ZXApp.Images() in front. Add returns a cached bitmap at once, or queues the request
 * and starts one worker thread if none is running. The worker takes requests from the front of
 * iItems, loads and scales them into the cache, adds them to iLoadedItems and posts a message to
 * iHandler. The handler matches the message to that item and calls its listener. iItems,
 * iLoadedItems and the iLoader check share iLock.
 */
package ru.caldenor.zxreader.ZXQueuedImageFileLoader;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import ru.caldenor.zxreader.CommonClasses.ZXHandlerPair;
import ru.caldenor.zxreader.ZXCommon.ZXSize;
import ru.caldenor.zxreader.ZXInterfaces.ZXIQueuedImageFileLoader;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXUtils;

public class ZXQueuedImageFileLoader implements ZXIQueuedImageFileLoader
{
	public ZXQueuedImageFileLoader()
	{
	}

	/**
	 * Остановить
	 */
	public void Stop()
	{
		// Clearing iLoadedItems here means messages already posted by the worker find no matching
		// item, so no listener is called after Stop.
		_Lock();
		try {
			ZXUtils.StopThread(iLoader);
			iLoader = null;
			iItems.clear();
			iLoadedItems.clear();
		} finally {
			_Unlock();
		}
	}

	/**
	 * Получить ключ
	 * @param aFilename Имя файла
	 * @param aMaxSize Максимальный размер
	 * @return Ключ
	 */
	private String _Key(String aFilename, ZXSize aMaxSize)
	{
		// The cache key joins the path and size, e.g. "/a.jpg" at 200x300 gives
		// "filesystem_/a.jpg_200x300"; with no size it is just "filesystem_/a.jpg".
		String ret = String.format("filesystem_%s", aFilename);
		if (aMaxSize != null) {
			ret = ret + "_" + aMaxSize.Width + "x" + aMaxSize.Height;
		}
		return ret;
	}

	/**
	 * Удалить загрузку из очереди
	 * @param aFilename Имя файла, который инициализировал загрузку
	 */
	public void Del(String aFilename)
	{
		_Lock();
		try {
			// Only the first pending match is removed; a request the worker has already taken is
			// still loaded and reported.
			for (int i = 0; i < iItems.size(); i++) {
				ZXQILItemData  item = iItems.get(i);
				if (item.Filename.equals(aFilename)) {
					iItems.remove(i);
					break;
				}
			}
		} finally {
			_Unlock();
		}
	}

	/**
	 * Добавить запрос на загрузку
	 * @param aFilename Путь к файлу
	 * @param aMaxSize Максимальный размер
	 * @param aListener Прослушиватель
	 * @return Загруженный файл, если он уже в кеше, иначе null - поставлен на загрузку
	 */
	public Bitmap Add(String aFilename, ZXSize aMaxSize, ZXIQueuedImageLoaderListener aListener)
	{
		Bitmap ret;
		String key = _Key(aFilename, aMaxSize);
		// On a cache hit the bitmap is returned directly and the listener is not called.
		ret = ZXApp.Images().GetE(key);
		if (ret == null) {
			ZXQILItemData item = new ZXQILItemData();
			item.Filename = aFilename;
			item.Listener = aListener;
			item.MaxSize = aMaxSize;
			boolean needStart;
			_Lock();
			try {
				// New requests go to the front, so the most recent request is loaded first.
				iItems.add(0, item);
				// This check runs under the same lock the worker holds when it clears iLoader on
				// an empty queue, so a queued item is never left without a worker.
				needStart = ZXUtils.IsThreadStopped(iLoader);
			} finally {
				_Unlock();
			}
			if (needStart) {
				iLoader = new Thread() {
					public void run()
					{
						try {
							while (!isInterrupted()) {
								ZXQILItemData  item = null;
								_Lock();
								try {
									if (iItems.size() > 0) {
										item = iItems.get(0);
										iItems.remove(0);
									} else if (iLoader == this) {
										iLoader = null;
									}
								} finally {
									_Unlock();
								}
								if (item == null) {
									break;
								}
								try {
									//Теперь загрузим файл
									String key = _Key(item.Filename, item.MaxSize);
									Bitmap bmp = ZXApp.Images().GetE(key);
									if (bmp == null) {
										bmp = ZXUtils.LoadImageE(item.Filename, item.MaxSize.Width);
										if (bmp != null) {
											// The loader is given only the width limit, so the
											// result is scaled down again when either side still
											// exceeds MaxSize.
											if ((bmp.getWidth() > item.MaxSize.Width) || (bmp.getHeight() > item.MaxSize.Height)) {
												Bitmap bmp1 = ZXUtils.ScaleBitmapE(bmp, item.MaxSize.Width, item.MaxSize.Height, true);
												bmp.recycle();
												bmp = bmp1;
											}
											ZXApp.Images().AddE(bmp, key);
										}
									}
									// After Stop interrupts the thread, a finished load is cached
									// but not reported.
									if (!isInterrupted()) {
										_Lock();
										try {
											// The item is recorded before the message is sent so
											// the handler can find it by filename.
											iLoadedItems.add(item);
										} finally {
											_Unlock();
										}
										ZXUtils.SendMessageToHandler(iHandler, (byte)0, item.Filename, new ZXHandlerPair("Key", key));
									}
								} catch (Throwable e) {
								}
							}
						} catch (Throwable e) {
						}
						return;
					}
				};
				iLoader.start();
				ret = null;
			}
		}
		return ret;
	}

	public void DelFromCache(String filename)
	{
		String key = _Key(filename, null);
		// The size-less key works as a prefix, removing every cached size of this file.
		ZXApp.Images().DelByPrefix(key);
	}

	/**
	 * Залочить список
	 */
	private void _Lock()
	{
		iLock.lock();
	}

	/**
	 * Разлочить список
	 */
	private void _Unlock()
	{
		if (iLock.isLocked()) {
			iLock.unlock();
		}
	}

	private ReentrantLock iLock = new ReentrantLock();
	private Thread iLoader;
	private ArrayList<ZXQILItemData> iItems = new ArrayList<ZXQILItemData>();
	private ArrayList<ZXQILItemData> iLoadedItems = new ArrayList<ZXQILItemData>();
	/**
	 * The handler takes the first loaded item whose filename matches the "Msg" entry and removes
	 * it from iLoadedItems. It then calls that item's listener.
	 */
	private Handler iHandler = new Handler() {
		public void handleMessage(Message aMsg)
		{
			ZXQueuedImageFileLoader.ZXQILItemData item = null;
			String filename = aMsg.getData().getString("Msg");
			_Lock();
			try {
				for (int i = 0; i < iLoadedItems.size(); i++) {
					ZXQILItemData t = iLoadedItems.get(i);
					if (t.Filename.equals(filename)) {
						item = t;
						iLoadedItems.remove(i);
						break;
					}
				}
			} finally {
				_Unlock();
			}
			if (item != null) {
				String key = aMsg.getData().getString("Key");
				Bitmap bmp = ZXApp.Images().GetE(key);
				// If the cache no longer holds the key, the listener is not called.
				if (bmp != null) {
					item.Listener.Loaded(item.Filename, bmp);
				}
			}
		}
	};

	class ZXQILItemData
	{
		public String Filename;
		public ZXIQueuedImageLoaderListener Listener;
		public ZXSize MaxSize;
	}
}
