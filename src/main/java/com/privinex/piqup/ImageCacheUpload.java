/*
 * Static per-URL store for images being uploaded and their metadata. It holds a weakly referenced
 * bitmap plus separate title, date and rotation-angle maps, all keyed by the same string and
 * emptied together by clear.
 */
package com.privinex.piqup;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ImageCacheUpload {
	/**
	 * The bitmap is dropped once nothing else holds it, so getImage can return null after hasmage
	 * has returned true.
	 */
	private static HashMap<String, WeakReference<Bitmap>> cache = new HashMap<String, WeakReference<Bitmap>>();
	private static HashMap<String, String> st_cache = new HashMap<String, String>();
	private static HashMap<String, String> dat_cache = new HashMap<String, String>();
	private static HashMap<String, Float> rot_cache = new HashMap<String, Float>();
	
	public static Bitmap getImage(String urlString) 
	{
		if (cache.containsKey(urlString)) {
			WeakReference<Bitmap> weakRef = cache.get(urlString);
			if (weakRef != null) {
				return weakRef.get();
			}
		}
		return null;
	}

	public static void setImage(String urlString, Bitmap bmp) {
		cache.put(urlString, new WeakReference<Bitmap>(bmp));
	}

	public static boolean hasmage(String urlString)
	{
		return cache.containsKey(urlString);
	}
	
	public static void setTitle(String urlString, String title)
	{
		st_cache.put(urlString, title);
	}
	public static String getTitle(String urlString)
	{
		// Title and date lookups return null for unknown URLs.
		return st_cache.containsKey(urlString) ? st_cache.get(urlString) : null;
	}
	public static void setDate(String urlString, String date)
	{
		dat_cache.put(urlString, date);
	}
	public static String getDate(String urlString)
	{
		return dat_cache.containsKey(urlString) ? dat_cache.get(urlString) : null;
	}
	public static void setAngle(String urlString, float angle)
	{
		rot_cache.put(urlString, angle);
	}
	public static float getAngle(String urlString)
	{
		// A URL with no stored angle reads as 0, which is indistinguishable from an explicit zero.
		return rot_cache.containsKey(urlString) ? rot_cache.get(urlString) : 0;
	}

	public static void clear() {
		cache.clear();
		st_cache.clear();
		dat_cache.clear();
		rot_cache.clear();
	}
}
