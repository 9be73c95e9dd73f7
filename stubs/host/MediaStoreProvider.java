// Stand-in for the phone's media store (ContentProvider of authority "media": MediaStore.Images, MediaStore.Video
// and their thumbnails), serving the image and video files of a folder under Robolectric. The start command and
// the tests register it; the app never does.
package host;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

/**
 * Rows live in an in-memory SQLite database: tables images, video, image_thumbnails, video_thumbnails.
 * content://media/VOLUME/images/media[/ID], .../images/thumbnails[/ID], .../video/media[/ID], .../video/thumbnails[/ID]
 * map to them; selection, arguments and sort order go to SQLite as given. A delete removes rows only, never files.
 * Thumbnails (MediaStore.Images/Video.Thumbnails.getThumbnail, which ask openTypedAssetFile for a size) are JPEGs
 * scaled down from the file, written to the cache dir and listed in the thumbnail tables for queryMiniThumbnail.
 */
public class MediaStoreProvider extends ContentProvider {

	private static final int IMAGES = 1, IMAGES_ID = 2, IMAGE_THUMBS = 3, IMAGE_THUMBS_ID = 4;
	private static final int VIDEO = 5, VIDEO_ID = 6, VIDEO_THUMBS = 7, VIDEO_THUMBS_ID = 8;
	private static final String[] TABLES = { null, "images", "images", "image_thumbnails", "image_thumbnails",
			"video", "video", "video_thumbnails", "video_thumbnails" };
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// The * segment accepts any volume name, and every volume shares these same tables,
		// whereas Android's media store keeps the internal and external volumes in separate
		// databases.
		MATCHER.addURI("media", "*/images/media", IMAGES);
		MATCHER.addURI("media", "*/images/media/#", IMAGES_ID);
		MATCHER.addURI("media", "*/images/thumbnails", IMAGE_THUMBS);
		MATCHER.addURI("media", "*/images/thumbnails/#", IMAGE_THUMBS_ID);
		MATCHER.addURI("media", "*/video/media", VIDEO);
		MATCHER.addURI("media", "*/video/media/#", VIDEO_ID);
		MATCHER.addURI("media", "*/video/thumbnails", VIDEO_THUMBS);
		MATCHER.addURI("media", "*/video/thumbnails/#", VIDEO_THUMBS_ID);
	}

	private static final String FILE_COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "_data TEXT, _display_name TEXT, title TEXT, mime_type TEXT, _size INTEGER, date_added INTEGER, "
			+ "date_modified INTEGER, datetaken INTEGER, orientation INTEGER, bucket_id TEXT, bucket_display_name TEXT, "
			+ "width INTEGER, height INTEGER, description TEXT, latitude DOUBLE, longitude DOUBLE, "
			+ "isprivate INTEGER, mini_thumb_magic INTEGER";

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db();
		return true;
	}

	private synchronized SQLiteDatabase db() {
		if (db == null) {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE images (" + FILE_COLUMNS + ")");
			db.execSQL("CREATE TABLE video (" + FILE_COLUMNS + ", duration INTEGER, artist TEXT, album TEXT, "
					+ "resolution TEXT, tags TEXT, category TEXT, language TEXT, bookmark INTEGER)");
			db.execSQL("CREATE TABLE image_thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, "
					+ "image_id INTEGER, kind INTEGER, width INTEGER, height INTEGER)");
			db.execSQL("CREATE TABLE video_thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, "
					+ "video_id INTEGER, kind INTEGER, width INTEGER, height INTEGER)");
		}
		return db;
	}

	/**
	 * Brings the rows of one folder (not its subfolders) in line with its image and video files, as a media scan
	 * does: a row for each file not yet listed, and no row for a listed file of that folder that is gone.
	 * Returns the number of rows added.
	 */
	public int scan(File folder) {
		int added = 0;
		String dir = folder.getAbsolutePath();
		for (String table : new String[] { "images", "video" }) {
			Cursor c = db().query(table, new String[] { "_id", "_data" }, "bucket_id = ?",
					new String[] { bucketId(dir) }, null, null, null);
			while (c.moveToNext()) {
				if (!new File(c.getString(1)).exists()) {
					db().delete(table, "_id = ?", new String[] { c.getString(0) });
				}
			}
			c.close();
		}
		File[] files = folder.listFiles();
		if (files == null) {
			return 0;
		}
		Arrays.sort(files);
		for (File file : files) {
			String mime = mimeType(file.getName());
			if (!file.isFile() || mime == null) {
				continue;
			}
			String table = mime.startsWith("image/") ? "images" : "video";
			Cursor c = db().query(table, new String[] { "_id" }, "_data = ?",
					new String[] { file.getAbsolutePath() }, null, null, null);
			boolean listed = c.getCount() > 0;
			c.close();
			if (!listed) {
				db().insert(table, null, fileValues(file, mime));
				added++;
			}
		}
		return added;
	}

	/** The values a media scan reads from a file. */
	private static ContentValues fileValues(File file, String mime) {
		ContentValues values = new ContentValues();
		String name = file.getName();
		File folder = file.getAbsoluteFile().getParentFile();
		long modified = file.lastModified();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		// Here date_added is taken from the file's modification time; Android's media store sets
		// it to the time the row is added.
		values.put(MediaStore.MediaColumns.DATE_ADDED, modified / 1000);
		values.put(MediaStore.MediaColumns.DATE_MODIFIED, modified / 1000);
		values.put(MediaStore.Images.ImageColumns.BUCKET_ID, bucketId(folder.getAbsolutePath()));
		values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, folder.getName());
		long taken = modified;
		if (mime.startsWith("image/")) {
			int orientation = 0;
			try {
				ExifInterface exif = new ExifInterface(file.getAbsolutePath());
				String original = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
				if (original != null) {
					taken = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(original).getTime();
				}
				switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
				case ExifInterface.ORIENTATION_ROTATE_90: orientation = 90; break;
				case ExifInterface.ORIENTATION_ROTATE_180: orientation = 180; break;
				case ExifInterface.ORIENTATION_ROTATE_270: orientation = 270; break;
				}
			} catch (IOException e) {
			} catch (ParseException e) {
			}
			values.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation);
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
			if (bounds.outWidth > 0) {
				values.put(MediaStore.MediaColumns.WIDTH, bounds.outWidth);
				values.put(MediaStore.MediaColumns.HEIGHT, bounds.outHeight);
			}
		}
		values.put(MediaStore.MediaColumns.DATE_TAKEN, taken);
		return values;
	}

	private static String bucketId(String folderPath) {
		return String.valueOf(folderPath.toLowerCase(Locale.ROOT).hashCode());
	}

	private static String mimeType(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		if ("jpg".equals(ext) || "jpeg".equals(ext)) return "image/jpeg";
		if ("png".equals(ext) || "gif".equals(ext) || "bmp".equals(ext) || "webp".equals(ext)) return "image/" + ext;
		if ("mp4".equals(ext) || "m4v".equals(ext)) return "video/mp4";
		if ("3gp".equals(ext)) return "video/3gpp";
		if ("mov".equals(ext)) return "video/quicktime";
		if ("webm".equals(ext)) return "video/webm";
		return null;
	}

	private static int match(Uri uri) {
		int match = MATCHER.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return match;
	}

	/** The selection of a URI ending in an ID is "_id = ID" AND the given one. */
	private static String where(Uri uri, int match, String selection) {
		if (match % 2 == 1) {
			return selection;
		}
		return selection == null || selection.length() == 0 ? "_id = ?" : "_id = ? AND (" + selection + ")";
	}

	private static String[] whereArgs(Uri uri, int match, String[] selectionArgs) {
		if (match % 2 == 1) {
			return selectionArgs;
		}
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[n + 1];
		args[0] = String.valueOf(ContentUris.parseId(uri));
		if (n > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, n);
		}
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = match(uri);
		return db().query(TABLES[match], projection, where(uri, match, selection), whereArgs(uri, match, selectionArgs),
				null, null, sortOrder);
	}

	/** Fills in what the app leaves out from the file, as the media store does, and returns the new row's URI. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = match(uri);
		ContentValues row = new ContentValues(values);
		String path = row.getAsString(MediaStore.MediaColumns.DATA);
		if ((match == IMAGES || match == VIDEO) && path != null && new File(path).isFile()) {
			String mime = row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
			ContentValues scanned = fileValues(new File(path), mime != null ? mime : match == IMAGES ? "image/*" : "video/*");
			for (String key : scanned.keySet()) {
				if (!row.containsKey(key)) {
					row.put(key, scanned.getAsString(key));
				}
			}
		}
		long id = db().insert(TABLES[match], null, row);
		return id == -1 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = match(uri);
		return db().update(TABLES[match], values, where(uri, match, selection), whereArgs(uri, match, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = match(uri);
		// Only rows are removed; Android's media store also deletes the file behind each image or
		// video row it removes.
		return db().delete(TABLES[match], where(uri, match, selection), whereArgs(uri, match, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
		switch (match(uri)) {
		case IMAGES: return "vnd.android.cursor.dir/image";
		case IMAGES_ID: return "vnd.android.cursor.item/image";
		case VIDEO: return "vnd.android.cursor.dir/video";
		case VIDEO_ID: return "vnd.android.cursor.item/video";
		default: return null;
		}
	}

	/**
	 * ContentResolver.loadThumbnail (behind Images/Video.Thumbnails.getThumbnail) asks for a media row's thumbnail
	 * of size EXTRA_SIZE: 96x96 is MICRO_KIND, bigger ones MINI_KIND. The JPEG is made once a row and kind.
	 * A video gets a plain dark frame, since nothing here decodes video.
	 */
	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts, CancellationSignal signal)
			throws FileNotFoundException {
		int match = match(uri);
		Point size = opts == null ? null : (Point) opts.getParcelable(ContentResolver.EXTRA_SIZE);
		if ((match != IMAGES_ID && match != VIDEO_ID) || size == null) {
			throw new FileNotFoundException("No thumbnail for " + uri);
		}
		String id = String.valueOf(ContentUris.parseId(uri));
		String kind = String.valueOf(Math.max(size.x, size.y) <= 96
				? MediaStore.Images.Thumbnails.MICRO_KIND : MediaStore.Images.Thumbnails.MINI_KIND);
		String thumbTable = match == IMAGES_ID ? "image_thumbnails" : "video_thumbnails";
		String idColumn = match == IMAGES_ID ? "image_id" : "video_id";
		Cursor c = db().query(thumbTable, new String[] { "_data" }, idColumn + " = ? AND kind = ?",
				new String[] { id, kind }, null, null, null);
		File thumb = c.moveToFirst() ? new File(c.getString(0)) : null;
		c.close();
		if (thumb == null || !thumb.exists()) {
			c = db().query(TABLES[match], new String[] { "_data" }, "_id = ?", new String[] { id }, null, null, null);
			String path = c.moveToFirst() ? c.getString(0) : null;
			c.close();
			if (path == null || !new File(path).isFile()) {
				throw new FileNotFoundException("No file for " + uri);
			}
			Bitmap bitmap = match == IMAGES_ID ? scaledDown(path, size) : null;
			if (bitmap == null) {
				if (match == IMAGES_ID) {
					throw new FileNotFoundException("Cannot decode " + path);
				}
				// Android's media store builds a video thumbnail from a frame of the video; this
				// stub uses a dark gray bitmap of the requested size instead.
				bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
				bitmap.eraseColor(Color.DKGRAY);
			}
			File dir = new File(getContext().getCacheDir(), "media_thumbnails");
			dir.mkdirs();
			thumb = new File(dir, thumbTable + "_" + id + "_" + kind + ".jpg");
			try {
				FileOutputStream out = new FileOutputStream(thumb);
				try {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				} finally {
					out.close();
				}
			} catch (IOException e) {
				throw new FileNotFoundException(e.toString());
			}
			ContentValues values = new ContentValues();
			values.put("_data", thumb.getAbsolutePath());
			values.put(idColumn, id);
			values.put("kind", kind);
			values.put("width", bitmap.getWidth());
			values.put("height", bitmap.getHeight());
			db().delete(thumbTable, idColumn + " = ? AND kind = ?", new String[] { id, kind });
			db().insert(thumbTable, null, values);
		}
		return new AssetFileDescriptor(ParcelFileDescriptor.open(thumb, ParcelFileDescriptor.MODE_READ_ONLY),
				0, AssetFileDescriptor.UNKNOWN_LENGTH);
	}

	/** The image decoded with a power-of-two sample size and scaled to fit in size, keeping its aspect. */
	private static Bitmap scaledDown(String path, Point size) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		while (opts.outWidth / (sample * 2) >= size.x && opts.outHeight / (sample * 2) >= size.y) {
			sample *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		if (bitmap == null) {
			return null;
		}
		float scale = Math.min(1f, Math.min((float) size.x / bitmap.getWidth(), (float) size.y / bitmap.getHeight()));
		if (scale < 1f) {
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
					Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		}
		return bitmap;
	}
}
