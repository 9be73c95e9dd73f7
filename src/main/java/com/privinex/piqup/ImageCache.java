/*
 * Process-wide static caches of bitmaps keyed by URL. Large images are held strongly in a
 * LimitedLinkedHashMap. Thumbnails are held through soft references that the garbage collector may
 * clear under memory pressure. Each kind has its own get, set, has and clear methods.
 */
package com.privinex.piqup;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ImageCache {
	private static LimitedLinkedHashMap<String, Bitmap> Lcache = new LimitedLinkedHashMap<String, Bitmap>(10);
	private static HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();
	private static HashMap<String, SoftReference<Bitmap>> Scache = new HashMap<String, SoftReference<Bitmap>>();
	private static Object objLock = new Object();

	public static Bitmap getLargeImage(String urlString)
	{
		Bitmap bmp = null;
		if (Lcache.containsKey(urlString))
		{
			bmp = Lcache.get(urlString);
			if (bmp != null) 
				return bmp;
		}
		return null;
	}
	public static void setLargeImage(String urlString, Bitmap bmp)
	{
		synchronized (objLock)
		{
			// First write wins: a bitmap already stored under the URL is kept, and the new one is
			// ignored.
			if (!Lcache.containsKey(urlString))
				Lcache.put(urlString, bmp);
		}
	}
	public static boolean hasLargeImage(String urlString)
	{
		return Lcache.containsKey(urlString);
	}

	public static Bitmap getThumbImage(String urlString) {
		synchronized (objLock)
		{
			Bitmap bmp = null;
			// hasThumbImage can be true while this returns null, because the soft reference may
			// already have been cleared.
			if (cache.containsKey(urlString)) {
				SoftReference<Bitmap> softRef = cache.get(urlString);
				bmp = softRef.get();
			}
			return bmp;
		}
	}

	public static void setThumbImage(String urlString, Bitmap bmp) {
		// Overwrites any earlier thumbnail for the URL.
		cache.put(urlString, new SoftReference<Bitmap>(bmp));
	}

	public static boolean hasThumbImage(String urlString)
	{
		return cache.containsKey(urlString);
	}

	public static void Lclear() {
		Lcache.clear();
	}

	public static void Thumbclear() {
		cache.clear();
	}

	public static void saveCache(SQLiteDatabase dbWritable)
	{
	}

	public static void loadCache(SQLiteDatabase dbWritable)
	{
	}
}
