/*
 * Holds one static map from string keys to weakly held bitmaps, shared by the whole process;
 * clear() empties every entry at once.
 */
package com.privinex.piqup;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * アルバム画像のキャッシュ
 */
public class ImageCacheAlbum {
	private static HashMap<String, WeakReference<Bitmap>> cache = new HashMap<String, WeakReference<Bitmap>>();

	public static void clear() {
		cache.clear();
	}
}
