/*
 * Loads bitmaps into ImageViews through a memory cache and a fixed-size thread pool. Cache hits
 * and empty paths are set at once on the calling thread. Misses are decoded or downloaded on a
 * worker, cached, and posted back to the main thread. The view's tag holds the latest path
 * requested, so a slow result cannot replace a newer one. A single instance is created lazily and
 * keeps the settings of the first call.
 */
package com.elnezo.account.floating.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 图片加载：后台线程按队列方式（先进先出或后进先出）加载，内存缓存，主线程设置到控件上
 */
public class ImageLoader {

	public enum Type {
		FIFO, LIFO
	}

	private static ImageLoader mInstance;

	private LruCache<String, Bitmap> mLruCache;
	private ThreadPoolExecutor mThreadPool;
	private Handler mUIHandler = new Handler(Looper.getMainLooper());

	private ImageLoader(int threadCount, final Type type) {
		// The cache budget is one eighth of the heap limit in bytes, so a 256 MB limit gives 32
		// MB, measured with sizeOf below.
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		mLruCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Counts the pixel bytes: a 100x100 ARGB_8888 bitmap has 400 bytes per row and
				// counts 40000.
				return value.getRowBytes() * value.getHeight();
			}
		};
		BlockingQueue<Runnable> queue = new LinkedBlockingDeque<Runnable>() {
			@Override
			public boolean offer(Runnable runnable) {
				// The executor queues extra tasks through offer, so in LIFO mode a new task goes
				// to the front and the most recent request loads first.
				return type == Type.LIFO ? offerFirst(runnable) : offerLast(runnable);
			}
		};
		mThreadPool = new ThreadPoolExecutor(threadCount, threadCount, 0L, TimeUnit.MILLISECONDS, queue);
	}

	/**
	 * threadCount and type take effect only on the first call; later calls return the existing
	 * loader unchanged.
	 */
	public static ImageLoader getInstance(int threadCount, Type type, Context context) {
		if (mInstance == null) {
			synchronized (ImageLoader.class) {
				if (mInstance == null) {
					mInstance = new ImageLoader(threadCount, type);
				}
			}
		}
		return mInstance;
	}

	/**
	 * 加载图片，isFromNet为true时path为网络地址，否则为本地文件；没有图片时显示defaultBitmap
	 */
	public void loadImage(final String path, final ImageView imageView, final boolean isFromNet, final Bitmap defaultBitmap) {
		// The tag is set before any early return, so a worker result still pending for an older
		// path is dropped when its posted check compares against this newer tag.
		imageView.setTag(path);
		Bitmap cached = TextUtils.isEmpty(path) ? null : mLruCache.get(path);
		if (cached != null || TextUtils.isEmpty(path)) {
			imageView.setImageBitmap(cached != null ? cached : defaultBitmap);
			return;
		}
		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = isFromNet ? DownloadImgUtils.downloadImgByUrl(path, imageView) : BitmapFactory.decodeFile(path);
				if (bitmap != null) {
					// Failed loads are not cached, so the next request for the same path tries
					// again.
					mLruCache.put(path, bitmap);
				}
				mUIHandler.post(new Runnable() {
					@Override
					public void run() {
						// Skips the update when the view has since been given another path.
						if (path.equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap != null ? bitmap : defaultBitmap);
						}
					}
				});
			}
		});
	}
}
