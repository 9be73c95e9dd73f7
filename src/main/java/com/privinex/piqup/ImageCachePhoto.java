/*
 * Static, process-wide caches for photo data keyed by URL, kept in several forms. User and near
 * images are decoded bitmaps held strongly, and the first write wins. Large images are held by
 * weak reference, thumbnails by soft reference. The byte caches keep encoded bytes read from
 * streams and decode them on every get. Full photos go through data2bmp, which downsamples toward
 * 1024x768, and byte thumbnails decode at ARGB_4444. Lclear and Thumbclear leave the user, near
 * and Bcache2 caches untouched.
 */
package com.privinex.piqup;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ImageCachePhoto {
	
	/**
	 * These are the target sizes for data2bmp. For landscape images the width is compared with
	 * BASE_WIDTH; for portrait or square images it is compared with BASE_HEIGHT.
	 */
	private static final int BASE_WIDTH = 1024;
	private static final int BASE_HEIGHT = 768;
	
	/**
	 * An entry only survives while something else holds the bitmap, so getLargeImage may return
	 * null even when hasLargeImage is true.
	 */
	private static HashMap<String, WeakReference<Bitmap>> Lcache = new HashMap<String, WeakReference<Bitmap>>();
	private static HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();
	private static LimitedLinkedHashMap<String, Bitmap> Ncache = new LimitedLinkedHashMap<String, Bitmap>(10);
	/**
	 * Stores encoded bytes, so each getByteImage2 call decodes a fresh Bitmap.
	 */
	private static LimitedLinkedHashMap<String, byte[]> Bcache2 = new LimitedLinkedHashMap<String, byte[]>(50);
	private static LimitedLinkedHashMap<String, Bitmap> Ucache = new LimitedLinkedHashMap<String, Bitmap>(10);
	private static Object objLock1 = new Object();
	private static Object objLock2 = new Object();
	private static HashMap<String, byte[]> Bcache = new HashMap<String, byte[]>();
	private static HashMap<String, byte[]> BTcache = new HashMap<String, byte[]>();
	
	
	public static Bitmap getUserImage(String urlString)
	{
		Bitmap bmp = null;
		if (Ucache.containsKey(urlString))
		{
			bmp = Ucache.get(urlString);
			if (bmp == null) 
				return null;
		}
		return bmp;
	}
	public static void setUserImage(String urlString, Bitmap bmp)
	{
		synchronized (objLock1)
		{
			if (!Ucache.containsKey(urlString))
				Ucache.put(urlString, bmp);
		}
	}
	public static boolean hasUserImage(String urlString)
	{
		return Ucache.containsKey(urlString);
	}
	
	public static Bitmap getByteImage2(String urlString)
	{
		return Bcache2.containsKey(urlString) ? data2bmp(Bcache2.get(urlString)) : null;
	}
	public static byte[] getByteData2(String urlString) {
		return Bcache2.containsKey(urlString) ? Bcache2.get(urlString) : null;		
	}
	public static void setByteImage2(String urlString, InputStream bmp)
	{
		// Keeps the first bytes stored for a URL. Unlike setByteImage, a repeat call does not read
		// the stream at all.
		if (!Bcache2.containsKey(urlString))
			try {
				// On IOException nothing is stored, so the URL stays absent and a later call can
				// retry.
				Bcache2.put(urlString, readBytes(bmp));
			} catch (IOException e) {
				e.printStackTrace();
			}
	}
	
	public static Bitmap getNearImage(String urlString)
	{
		Bitmap bmp = null;
		if (Ncache.containsKey(urlString))
		{
			bmp = Ncache.get(urlString);
			if (bmp == null) 
				return null;
		}
		return bmp;
	}
	public static void setNearImage(String urlString, Bitmap bmp)
	{
		synchronized (objLock2)
		{
			if (!Ncache.containsKey(urlString))
				Ncache.put(urlString, bmp);
		}
	}
	public static boolean hasNearImage(String urlString)
	{
		return Ncache.containsKey(urlString);
	}
	
	
	public static Bitmap getLargeImage(String urlString)
	{
		if (Lcache.containsKey(urlString))
		{
			WeakReference<Bitmap> weakRef = Lcache.get(urlString);
			if (weakRef != null)
				return	weakRef.get();
		}
		return null;
	}
	public static void setLargeImage(String urlString, Bitmap bmp)
	{
			Lcache.put(urlString, new WeakReference<Bitmap>(bmp));
	}
	public static boolean hasLargeImage(String urlString)
	{
		return Lcache.containsKey(urlString);
	}

	public static Bitmap getThumbImage(String urlString) 
	{
		Bitmap bmp = null;
		if (cache.containsKey(urlString)) {
			SoftReference<Bitmap> softRef = cache.get(urlString);
			if (softRef != null)
				bmp = softRef.get();
		}
		return bmp;
	}

	public static void setThumbImage(String urlString, Bitmap bmp) {
		cache.put(urlString, new SoftReference<Bitmap>(bmp));
	}

	public static boolean hasThumbImage(String urlString)
	{
		return cache.containsKey(urlString);
	}

	public static void saveCache(SQLiteDatabase dbWritable)
	{
	}

	public static void loadCache(SQLiteDatabase dbWritable)
	{
	}
	
	public static Bitmap getByteImage(String urlString)
	{
		return Bcache.containsKey(urlString) ? data2bmp(Bcache.get(urlString)) : null;
	}
	
public static byte[] getByteData(String urlString) {
		
		return Bcache.containsKey(urlString) ? Bcache.get(urlString) : null;		
	}

	public static void setByteImage(String urlString, InputStream bmp)
	{
		try {
				// Replaces any previous bytes for the URL on every call.
				Bcache.put(urlString, readBytes(bmp));
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	
	public static Bitmap getBThumbImage(String urlString)
	{
		Bitmap bmp = null;
		if (BTcache.containsKey(urlString))
		{	
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Four bits per channel uses half the memory of ARGB_8888, at the cost of colour
			// depth.
			opts.inPreferredConfig = Bitmap.Config.ARGB_4444;
			try{
				bmp = BitmapFactory.decodeByteArray(BTcache.get(urlString), 0, BTcache.get(urlString).length, opts);
			}catch(OutOfMemoryError e){
                // There is one retry after requesting garbage collection; a second
                // OutOfMemoryError propagates to the caller.
                System.gc();
                bmp = BitmapFactory.decodeByteArray(BTcache.get(urlString), 0, BTcache.get(urlString).length, opts);
			}
		}
		return bmp;
	}
	public static void setBThumbImage(String urlString, InputStream bmp)
	{
			try {
				BTcache.put(urlString, readBytes(bmp));
			} catch (IOException e) {
				e.printStackTrace();
			}		
	}
	public static boolean hasBThumbImage(String urlString)
	{
		return BTcache.containsKey(urlString);
	}

	
	public static Bitmap data2bmp(byte[] data)
	{
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true; //画像をメモリに読み込まずにサイズを取得 
        BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        int outHeight = opts.outHeight;   //画像の高さ 
        int outWidth = opts.outWidth;    //画像の幅
        int sampleSize = 1;
        int w;
        int h;
		// Landscape 3000x2000 gives w = 3000/1024+1 = 3 and h = 2000/768+1 = 3, so sampleSize is
		// 3. Portrait 1000x1500 swaps the bases: 1000/768+1 = 2 and 1500/1024+1 = 2. Because of
		// the +1, an image exactly 1024 wide already samples at 2, while 800x600 samples at 1.
		if (outWidth > outHeight) {
		  	w = opts.outWidth / BASE_WIDTH + 1; // 1024 is websize
			h = opts.outHeight / BASE_HEIGHT + 1; // 768 is websize
		}
		else {
		  	w = opts.outWidth / BASE_HEIGHT + 1; // 768 is websize
			h = opts.outHeight / BASE_WIDTH + 1; // 1024 is websize
		}
		// The larger ratio wins, so both sides shrink at least as far as the base size.
		sampleSize = Math.max(w, h);
		// A fresh Options object keeps inJustDecodeBounds from the first pass from carrying over
		// into the real decode.
		opts = new BitmapFactory.Options();
		opts.inPurgeable = true;
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		opts.inSampleSize = sampleSize; 
		
		Bitmap bmp;
		try{
			bmp = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		}catch(OutOfMemoryError e){
            System.gc();
            bmp = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		}
		return bmp;
	}
	
	
	/**
	 * Reads the stream to its end in 1024-byte chunks and holds everything in memory. It does not
	 * close the stream; that remains the caller's job.
	 */
	public static byte[] readBytes(InputStream inputStream) throws IOException {
	  // this dynamically extends to take the bytes you read
	  ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
	  // this is storage overwritten on each iteration with bytes
	  int bufferSize = 1024;
	  byte[] buffer = new byte[bufferSize];
	  // we need to know how may bytes were read to write them to the byteBuffer
	  int len = 0;
	  while ((len = inputStream.read(buffer)) != -1) {
	    byteBuffer.write(buffer, 0, len);
	  }
	  // and then we can return your byte array.
	  return byteBuffer.toByteArray();
	}
	
	/**
	 * Clears the weakly held large bitmaps and the full-photo bytes together.
	 */
	public static void Lclear() {
		Lcache.clear();
		Bcache.clear();
	}
	
	public static void Thumbclear() {
		cache.clear();
		BTcache.clear();
	}
}
