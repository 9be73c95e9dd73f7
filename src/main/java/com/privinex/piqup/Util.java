/*
 * Static helpers for the photo app's storage layout and media handling. getExtRoot picks the data
 * root: the SD card named by the EXTERNAL_STORAGE2 environment variable when the move-flag file
 * exists there, otherwise primary external storage. The public path fields here and in Def are
 * built from that root when the class loads, and resetRootPaths rebuilds them, so folder creation
 * and later file work should come after the root is settled. The date helpers convert between
 * milliseconds and the "yyyyMMddHHmmss" database string. The date-change and rotation helpers
 * write the same new value to the file's Exif, the app database, filestore and MediaStore rows
 * matched by file path. The remaining helpers cover file copy and delete with progress, thumbnail
 * decoding, device queries and the inquiry mail text.
 */
package com.privinex.piqup;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import com.cf.util.android.MyLogger;
import com.privinex.piqup.common.FlurryWrapper;
import com.privinex.piqup.manager.ExtDatabaseUtils;
import com.privinex.piqup.manager.ParamCacheManager;
import com.privinex.piqup.mixi.AlbumPhotoInfo;
import com.privinex.piqup.mixi.mixi_Statics;
import com.privinex.piqup.task.AsyncTaskBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 共通処理(パス、日付、Exif、サムネイル、ストレージ、バックアップ、問い合わせメールなど)
 * 保存先のパスはすべて getExtRoot() の下。getExtRoot() は Context なしで使えるので、Def の static 初期化からも呼べる。
 */
public class Util {

	private static final String TAG = "Util";

	/** DBの日付形式 */
	private static final String DB_DATE_FORMAT = "yyyyMMddHHmmss";
	/** Exifの日付形式 */
	private static final String EXIF_DATE_FORMAT = "yyyy:MM:dd HH:mm:ss";
	/** アプリのフォルダ */
	private static final String PIQUP_ROOT = "/piqUp/";
	/** グリッドのアイコンの大きさ(画面幅640pxの時) */
	private static final int ICON_SIZE = 138;
	/** MediaStoreのサムネイルの短辺 */
	private static final int MINI_KIND_SIZE = 384;
	/**
	 * Side of the square micro thumbnail; getThumbnail decodes to at least this short side and
	 * then crops to exactly this square.
	 */
	private static final int MICRO_KIND_SIZE = 96;

	/** 日付の無い写真の日付(2000/01/01 00:00:00 = "20000101000000") */
	public static final long DATE_CANNOT_CALCULATE =
			new GregorianCalendar(Def.LOWER_LIMIT_YEAR, Calendar.JANUARY, 1).getTimeInMillis();

	/** ストレージの種類(本体/SDカード) */
	public static final Integer STORAGE_DEVICE = Integer.valueOf(1);
	/**
	 * Boxed Integers so that they can serve as keys of the map from getVolume; getInstallStorage
	 * returns their int values.
	 */
	public static final Integer STORAGE_SD = Integer.valueOf(2);

	/** シークレットのフォルダ */
	public static String SECRET_DIRECTORY = getExtRoot() + Def.PIQUP_DIR + ".secret/";
	/** シークレットのパスワードファイル */
	public static String SECRET_PASS_TXT = SECRET_DIRECTORY + Def.SECRET_PASS_TXT_FILENAME;

	/** デコピックの保存フォルダ(通常版/au版)。フォルダ名はソースに無いので仮の名前 */
	public static String DECOPIC_DIRECTORY = getExtRoot() + "/DecoPic/";
	public static String DECOPIC4AU_DIRECTORY = getExtRoot() + "/DecoPic_au/";

	/** DBの日付形式のフォーマッタ */
	public static SimpleDateFormat dbFormatter = new SimpleDateFormat(DB_DATE_FORMAT);

	/**
	 * Set by setDebugMode and passed to MyLogger.d in copyFile to decide whether the failure is
	 * logged.
	 */
	private static boolean debugMode = false;
	/**
	 * Last timestamp handed out by getThumfilePath; guarded by that method's class lock so names
	 * keep rising within one process.
	 */
	private static long lastThumTime = 0;

	// --------------------------------------------------
	// 文字列
	// --------------------------------------------------

	/**
	 * null でも空でもなければ true
	 */
	public static boolean checkStr(String str) {
		return str != null && str.length() > 0;
	}

	// --------------------------------------------------
	// ストレージ
	// --------------------------------------------------

	/**
	 * 保存先のルート(末尾の / なし)。SDカードへ移動済み(.rakuda あり)ならSDカード。
	 */
	public static String getExtRoot() {
		// Never returns null: isMovedToSD is true only when getSdRoot is non-null and the flag
		// file exists under it.
		if (isMovedToSD()) {
			return getSdRoot();
		}
		return Environment.getExternalStorageDirectory().getPath();
	}

	/**
	 * SDカードのルート。無ければ null
	 */
	private static String getSdRoot() {
		// The SD card location comes only from this environment variable; when it is unset or
		// empty, every SD-related helper treats the card as absent.
		String sd = System.getenv("EXTERNAL_STORAGE2");
		if (sd == null || sd.equals("")) {
			return null;
		}
		return sd;
	}

	/**
	 * getExtRoot() から作った static のパス(Def と Util)を作り直す。SDカードへ移動した時に呼ぶ
	 */
	public static void resetRootPaths() {
		// Reads the root again, so call this after the move-flag file has been created on the
		// card; otherwise the fields are rebuilt for the same root as before.
		String root = getExtRoot();
		SECRET_DIRECTORY = root + Def.PIQUP_DIR + ".secret/";
		SECRET_PASS_TXT = SECRET_DIRECTORY + Def.SECRET_PASS_TXT_FILENAME;
		DECOPIC_DIRECTORY = root + "/DecoPic/";
		DECOPIC4AU_DIRECTORY = root + "/DecoPic_au/";
		Def.copyPath_end = root + "/piqUp Camera/";
		Def.copyPath_jp = root + "/piqUpカメラ/";
		Def.NORMAL_DIRECTORY = root + Def.PIQUP_DIR + "normal/";
		Def.NORMAL_VIDEO_DIRECTORY = root + Def.PIQUP_DIR + "normal_video/";
		Def.TMP_DIRECTORY = root + Def.PIQUP_DIR + "tmp/";
		Def.SD_DB_PATH = root + "/piqUp/database/";
		Def.SD_DB_SECRET_MOV_PATH = root + Def.PIQUP_DIR + ".secret_mov/";
		Def.THUM_MOV_DIR_NAME = Def.SD_DB_SECRET_MOV_PATH + ".thummov/";
		Def.SECRET_VIDEO_SECRET_TXT = Def.SD_DB_SECRET_MOV_PATH + ".vgoma";
	}

	/**
	 * Move2SDDialog でSDカードへ移動済みか
	 */
	private static boolean isMovedToSD() {
		String sd = getSdRoot();
		// The flag file lives under the SD root's app folder, so deleting it switches getExtRoot
		// back to primary storage on the next call.
		return sd != null && new File(sd + PIQUP_ROOT + Def.MEMORY_STORAGE_MOVE_FLG_FILE).exists();
	}

	/**
	 * データの保存先(STORAGE_DEVICE / STORAGE_SD)
	 */
	public static int getInstallStorage() {
		if (isMovedToSD()) {
			return STORAGE_SD.intValue();
		}
		return STORAGE_DEVICE.intValue();
	}

	/**
	 * データが本体のストレージにあるか(SDカードへ移動できるか)
	 */
	public static boolean isInternalDir() {
		// True only when primary storage is built-in (not removable) and the data has not yet been
		// moved to the card.
		return !Environment.isExternalStorageRemovable() && !isMovedToSD();
	}

	/**
	 * アプリのデータが既にあるか
	 */
	public static boolean isInstalled() {
		return new File(getExtRoot() + PIQUP_ROOT).exists();
	}

	/**
	 * ストレージごとの空き容量[byte]
	 */
	public static Map<Integer, Long> getVolume() {
		Map<Integer, Long> volume = new HashMap<Integer, Long>();
		// The device entry is always present; the SD entry is added only when the card path exists
		// as a directory, so callers must check containsKey before get.
		volume.put(STORAGE_DEVICE, getFreeSpace(Environment.getExternalStorageDirectory().getPath()));
		String sd = getSdRoot();
		if (sd != null && new File(sd).isDirectory()) {
			volume.put(STORAGE_SD, getFreeSpace(sd));
		}
		return volume;
	}

	/**
	 * SDカードの空き容量[byte](SDカードが無ければ保存先の空き容量)
	 */
	public static long existFreeSpace() {
		String sd = getSdRoot();
		// Falls back to the data root when no card directory is found, so the result is always the
		// free space of some existing volume.
		return getFreeSpace(sd != null && new File(sd).isDirectory() ? sd : getExtRoot());
	}

	private static long getFreeSpace(String path) {
		StatFs st_fs = new StatFs(path);
		// Available bytes are the space usable by the app, not the raw free blocks; example: 2 GiB
		// available gives 2147483648.
		return st_fs.getAvailableBytes();
	}

	/**
	 * SDカードの状況(存在・空容量)をログに送る
	 */
	public static void checkSDStatus(FlurryWrapper fw) {
		Map<String, String> fmap = new HashMap<String, String>();
		fmap.put("state", Environment.getExternalStorageState());
		// Sent in whole megabytes, rounded down by integer division; example: 157286400 bytes
		// gives 150.
		fmap.put("remains", String.valueOf(existFreeSpace() / (1024 * 1024)));
		FlurryWrapper.putData("cflog_sd_status", fmap);
	}

	// --------------------------------------------------
	// フォルダ
	// --------------------------------------------------

	/**
	 * 必要なフォルダを作成する
	 */
	public static void createPiqupFolders() {
		// Uses the current static path fields, so after a move to the SD card resetRootPaths must
		// run first or the folders are created under the old root.
		createNormalDirectory();
		createSecretDirectory();
		createThumnailDirectory();
		createTmpDirectory();
	}

	public static void createNormalDirectory() {
		new File(Def.NORMAL_DIRECTORY).mkdirs();
	}

	/**
	 * シークレットのフォルダ(メディア探索から除外)
	 */
	public static void createSecretDirectory() {
		createNoMediaDirectory(SECRET_DIRECTORY);
	}

	/**
	 * サムネイルのフォルダ(メディア探索から除外)
	 */
	public static void createThumnailDirectory() {
		createNoMediaDirectory(getThumnailDirectory());
	}

	public static void createTmpDirectory() {
		new File(Def.TMP_DIRECTORY).mkdirs();
	}

	private static void createNoMediaDirectory(String path) {
		File dir = new File(path);
		// mkdirs failures are not checked; if the folder cannot be made, createNewFile below
		// throws and the exception is only printed.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The marker file's name comes from Def.NO_MEDIA_FILE; an existing marker is left
		// untouched, so repeated calls are harmless.
		File file = new File(dir, Def.NO_MEDIA_FILE);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static String getThumnailDirectory() {
		return getExtRoot() + Def.THUM_DIR_NAME;
	}

	/**
	 * tempフォルダのファイルとMediaStoreの行を削除する
	 */
	public static void deleteTmpFile(ContentResolver cr) {
		// listFiles returns null when the temp folder is missing or unreadable, in which case
		// nothing is deleted.
		File[] files = new File(Def.TMP_DIRECTORY).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isFile()) {
				// The MediaStore row is removed by exact file-path match before the file itself,
				// and subfolders are skipped entirely.
				cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						MediaStore.Images.Media.DATA + " = ?", new String[] { file.getPath() });
				file.delete();
			}
		}
	}

	/**
	 * バックアップのフォルダ(末尾は /)
	 */
	public static String getBackupDirectory() {
		return getExtRoot() + PIQUP_ROOT + "backup/";
	}

	/**
	 * バックアップファイル(.bak)の一覧
	 */
	public static List<File> getBackupFiles() {
		List<File> fileList = new ArrayList<File>();
		File[] files = new File(getBackupDirectory()).listFiles();
		if (files != null) {
			for (File file : files) {
				// The extension is lowercased, so "x.BAK" matches too; hidden files are excluded
				// and a missing folder yields an empty list.
				if (file.isFile() && !file.isHidden()
						&& "bak".equals(getExtention(file.getName()).toLowerCase())) {
					fileList.add(file);
				}
			}
		}
		return fileList;
	}

	/**
	 * 復元に使うバックアップファイルの一覧
	 */
	public static List<File> findBackup() {
		return getBackupFiles();
	}

	// --------------------------------------------------
	// ファイル
	// --------------------------------------------------

	/**
	 * ファイルをコピーする。task があれば進捗(%)を通知する。
	 */
	public static boolean copyFile(String src, String dst, AsyncTaskBase task) {
		File srcFile = new File(src);
		// Total size drives the percentage; a zero-length source still copies but never reports
		// progress because of the total > 0 check.
		long total = srcFile.length();
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(srcFile);
			out = new FileOutputStream(dst);
			byte[] buf = new byte[8192];
			long done = 0;
			// Starts at -1 so that the first chunk always publishes; afterwards progress is sent
			// only when the integer percentage changes. Example: a 20000-byte file reports 40, 81,
			// then 100.
			int percent = -1;
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
				done += len;
				if (task != null && total > 0 && (int) (done * 100 / total) != percent) {
					percent = (int) (done * 100 / total);
					task.publishProgressEx(percent);
				}
			}
			out.flush();
			out.close();
			// Nulling the stream after an explicit close keeps the finally block from closing it a
			// second time.
			out = null;
			// Copies the source's modification time onto the copy, so date sorting by file time is
			// unchanged.
			new File(dst).setLastModified(srcFile.lastModified());
			return true;
		} catch (IOException e) {
			MyLogger.d(TAG, debugMode, "copyFile %s -> %s : %s", src, dst, e.toString());
			return false;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * フォルダをコピーする。names があればコピーしたファイル(コピー元)のパスを追加し、bar を1ファイルごとに進める。
	 */
	public static boolean copyDir(File src, File dst, List<String> names, ProgressBar bar) {
		// A directory is recreated at the destination and its children copied recursively; an
		// empty directory still yields an empty copy and true.
		if (src.isDirectory()) {
			dst.mkdirs();
			File[] files = src.listFiles();
			if (files != null) {
				for (File file : files) {
					// The first failed child stops the whole copy and returns false; files already
					// copied stay in place.
					if (!copyDir(file, new File(dst, file.getName()), names, bar)) {
						return false;
					}
				}
			}
			return true;
		}
		// Only files reach here: on success their source path is appended to names and the bar
		// advances by one, so its max should be the file count from getFileTotalNum.
		boolean ret = copyFile(src.getPath(), dst.getPath(), null);
		if (ret) {
			if (names != null) {
				names.add(src.getPath());
			}
			if (bar != null) {
				bar.incrementProgressBy(1);
			}
		}
		return ret;
	}

	/**
	 * フォルダを中身ごと削除する。bar があれば進捗(%)を表示する。
	 */
	public static boolean deleteDir(File dir, ProgressBar bar) {
		// Single-element array used as a counter that all recursive calls share, since a plain int
		// argument would be copied per call.
		int[] count = { 0 };
		return deleteTree(dir, bar, getFileTotalNum(dir), count);
	}

	private static boolean deleteTree(File file, ProgressBar bar, int total, int[] count) {
		boolean ret = true;
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File child : files) {
					// Uses &= so a failed child does not stop deletion of its siblings; the
					// failure is still reported at the end.
					ret &= deleteTree(child, bar, total, count);
				}
			}
			// delete is evaluated before ret, so removal of the folder is attempted even after a
			// child failed; it then fails on its own if the folder is not empty.
			return file.delete() && ret;
		}
		ret = file.delete();
		// Counted whether or not the delete succeeded, so the bar still reaches 100 when some
		// files remain.
		count[0]++;
		if (bar != null && total > 0) {
			// Percentage of the total counted before deletion began; example: 3 of 4 files gives
			// 75.
			bar.setProgress(count[0] * 100 / total);
		}
		return ret;
	}

	/**
	 * フォルダの下のファイル数
	 */
	public static int getFileTotalNum(File dir) {
		// Directories count as zero and only files count; a path that does not exist yields 0
		// because listFiles returns null.
		if (dir.isFile()) {
			return 1;
		}
		int num = 0;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				num += getFileTotalNum(file);
			}
		}
		return num;
	}

	/**
	 * 拡張子(. なし)。無ければ ""
	 */
	public static String getExtention(String path) {
		// Works on the last path element, so dots in folder names are ignored; example: "a.b/c"
		// gives "" and "x/photo.JPG" gives "JPG" with its case kept.
		String name = getFileName(path);
		int pos = name.lastIndexOf(".");
		if (pos < 0) {
			return "";
		}
		return name.substring(pos + 1);
	}

	/**
	 * ファイル名(パスの最後)
	 */
	public static String getFileName(String path) {
		// Without a slash, lastIndexOf returns -1 and the whole string is returned.
		return path.substring(path.lastIndexOf("/") + 1);
	}

	/**
	 * ファイルのあるフォルダ(末尾の / なし)
	 */
	public static String getPath(String file) {
		String parent = new File(file).getParent();
		// A bare name without a folder has no parent, so "" is returned in that case.
		return parent == null ? "" : parent;
	}

	/**
	 * パスの i 番目のフォルダ名(/a/b/c なら 1 は a)。無ければ ""
	 */
	public static String getFolderName(String path, int i) {
		// A leading slash makes element 0 empty, which is why indexes start at 1; split also drops
		// trailing empty strings, so "/a/b/" has only indexes 1 and 2.
		String[] folders = path.split("/");
		if (i < 1 || i >= folders.length) {
			return "";
		}
		return folders[i];
	}

	/**
	 * ファイル名を (名前, ".拡張子") に分ける
	 */
	public static Pair<String, String> devideFileName(String fileName) {
		// The last dot decides the split; example: "img.tar.gz" gives ("img.tar", ".gz") and
		// ".nomedia" gives ("", ".nomedia").
		int pos = fileName.lastIndexOf(".");
		if (pos < 0) {
			return new Pair<String, String>(fileName, "");
		}
		return new Pair<String, String>(fileName.substring(0, pos), fileName.substring(pos));
	}

	/**
	 * 再生できる動画の拡張子か
	 */
	public static boolean canPlay(String ext) {
		// Case-insensitive; the extension is passed without its dot.
		String lower = ext.toLowerCase();
		return "3gp".equals(lower) || "mp4".equals(lower) || "m4v".equals(lower)
				|| "webm".equals(lower) || "mkv".equals(lower);
	}

	/**
	 * 拡張子からMIMEタイプ
	 */
	public static String getImageMime(String ext) {
		String lower = ext.toLowerCase();
		if ("jpg".equals(lower) || "jpeg".equals(lower)) {
			return "image/jpeg";
		}
		// Any other extension is lowercased and used as the subtype; example: "PNG" gives
		// "image/png".
		return "image/" + lower;
	}

	public static boolean isJpeg(String path) {
		String ext = getExtention(path).toLowerCase();
		return "jpg".equals(ext) || "jpeg".equals(ext);
	}

	/**
	 * 画像ファイルか(Def.imageType の拡張子)
	 */
	public static boolean isImageFile(String path) {
		// The extension is not lowercased here, so matching depends on the case of the entries in
		// Def.imageType.
		return Def.imageType.contains(getExtention(path));
	}

	/**
	 * Android 4.2 以降のマルチユーザーのパス(/storage/emulated/0)を /storage/emulated/legacy に置き換える
	 */
	public static String updatePath4_2(String path) {
		if (isOverJellyBean() && path.startsWith("/storage/emulated/0")) {
			// replaceFirst takes a regular expression, but this pattern contains no special
			// characters, and the startsWith check limits the change to the prefix.
			return path.replaceFirst("/storage/emulated/0", "/storage/emulated/legacy");
		}
		return path;
	}

	public static boolean isOverJellyBean() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	/**
	 * MediaStore の DATE_ADDED を更新しない端末か。端末の一覧はソースに無いので常に false
	 */
	public static boolean isNotUpdateDevice() {
		return false;
	}

	// --------------------------------------------------
	// 日付
	// --------------------------------------------------

	/**
	 * "yyyyMMddHHmmss" のフォーマッタ(呼ぶたびに新しく作る)
	 */
	public static SimpleDateFormat getDbFormatter() {
		// A fresh instance per call, because SimpleDateFormat keeps internal state and is not
		// thread-safe, unlike the shared static dbFormatter.
		return new SimpleDateFormat(DB_DATE_FORMAT);
	}

	/**
	 * ミリ秒 → "yyyyMMddHHmmss"
	 */
	public static String time2dt(long time) {
		return getDbFormatter().format(new Date(time));
	}

	/**
	 * "yyyyMMddHHmmss" → ミリ秒。読めなければ 0
	 */
	public static long dt2time(String dt) {
		// The ParsePosition overload returns null instead of throwing, which is how unreadable
		// strings become 0.
		Date date = getDbFormatter().parse(dt, new ParsePosition(0));
		return date == null ? 0 : date.getTime();
	}

	/**
	 * 扱える日付か(Def.LOWER_LIMIT_YEAR_LONG 〜 Def.UPPER_LIMIT_YEAR_LONG と今の遅い方)
	 */
	public static boolean isValidDate(long time) {
		// The upper bound is the later of the configured limit and now, so a photo taken today is
		// accepted even after that limit has passed.
		return Def.LOWER_LIMIT_YEAR_LONG <= time && time <= Math.max(Def.UPPER_LIMIT_YEAR_LONG, System.currentTimeMillis());
	}

	/**
	 * 扱える年か(Def.LOWER_LIMIT_YEAR 〜 Def.UPPER_LIMIT_YEAR と今年の遅い方)
	 */
	public static boolean isValidDateYear(int year) {
		return Def.LOWER_LIMIT_YEAR <= year && year <= Math.max(Def.UPPER_LIMIT_YEAR, Calendar.getInstance().get(Calendar.YEAR));
	}

	/**
	 * 写真の日付を変更する(Exif、ファイルの更新日時、アルバム、filestore、MediaStore)。
	 * 月は0から。成功したら写真のID、扱えない日付なら "" を返す。
	 */
	public static String updateDateTime(SQLiteDatabase db, ContentResolver cr, AlbumPhotoInfo info,
			int year, int month, int day, int hour, int minute, int second) {
		// clear() resets every field, including milliseconds, so the result depends only on the
		// given values; month is 0-based, so (2012, 2, 5, ...) means March 5.
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month, day, hour, minute, second);
		long time = calendar.getTimeInMillis();
		// Validation comes first, so an out-of-range date leaves the file, Exif and every store
		// unchanged.
		if (!isValidDate(time)) {
			return "";
		}
		String id = info.ID;
		String newDate = time2dt(time);

		// Only JPEG files get Exif written; an Exif write failure is printed and the remaining
		// updates still run.
		if (isJpeg(id)) {
			try {
				ExifInterface exif = new ExifInterface(id);
				String exifDate = new SimpleDateFormat(EXIF_DATE_FORMAT).format(new Date(time));
				exif.setAttribute(ExifInterface.TAG_DATETIME, exifDate);
				exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, exifDate);
				exif.saveAttributes();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Keeps the file's modification time equal to the new taken date.
		new File(id).setLastModified(time);

		// info.date still holds the previous value here, because it is overwritten only at the end
		// of this method.
		DatabaseHelper.updateDate(db, id, info.date, newDate);
		ExtDatabaseUtils.updateFileStoreDate(id, time, newDate);

		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATE_TAKEN, time);
		cr.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values,
				MediaStore.Images.Media.DATA + " = ?", new String[] { id });

		// The caller's object is updated last, so on return it matches the value just written to
		// the stores.
		info.date = newDate;
		return id;
	}

	// --------------------------------------------------
	// Exif・回転
	// --------------------------------------------------

	/**
	 * Exif情報があるか
	 */
	public static boolean hasExif(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			// 向きが無い時、ExifInterface は ORIENTATION_UNDEFINED(0) を返す
			return exif.getAttribute(ExifInterface.TAG_DATETIME) != null
					|| exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
							ExifInterface.ORIENTATION_UNDEFINED) != ExifInterface.ORIENTATION_UNDEFINED;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Exifの回転角度(0/90/180/270)
	 */
	public static int getDegree(String path) {
		try {
			return orientation2degree(new ExifInterface(path));
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * (Exifの撮影日時[ms]、回転角度)。日時が無ければ 0
	 */
	public static Pair<Long, Integer> getExifInfo(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			long date = getExifDate(exif);
			// The Long.MIN_VALUE "no date" marker from getExifDate is mapped to 0 here.
			return new Pair<Long, Integer>(date == Long.MIN_VALUE ? 0L : date, orientation2degree(exif));
		} catch (IOException e) {
			return new Pair<Long, Integer>(0L, 0);
		}
	}

	/**
	 * Exifの撮影日時[ms]。無ければ Long.MIN_VALUE
	 */
	public static long getExifDate(String path) {
		try {
			return getExifDate(new ExifInterface(path));
		} catch (IOException e) {
			return Long.MIN_VALUE;
		}
	}

	private static long getExifDate(ExifInterface exif) {
		// The original capture time is preferred; the general date tag is used only when it is
		// absent.
		String exifDate = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
		if (exifDate == null) {
			exifDate = exif.getAttribute(ExifInterface.TAG_DATETIME);
		}
		if (exifDate == null) {
			return Long.MIN_VALUE;
		}
		SimpleDateFormat formatter = new SimpleDateFormat(EXIF_DATE_FORMAT);
		// Strict parsing rejects impossible fields such as month 13 instead of rolling them over,
		// so such a string yields Long.MIN_VALUE.
		formatter.setLenient(false);
		Date date = formatter.parse(exifDate, new ParsePosition(0));
		return date == null ? Long.MIN_VALUE : date.getTime();
	}

	private static int orientation2degree(ExifInterface exif) {
		// A missing tag defaults to normal, so it gives 0; mirrored and transposed orientations
		// also fall through to 0.
		switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			return 90;
		case ExifInterface.ORIENTATION_ROTATE_180:
			return 180;
		case ExifInterface.ORIENTATION_ROTATE_270:
			return 270;
		default:
			return 0;
		}
	}

	private static int degree2orientation(int degree) {
		switch (degree) {
		case 90:
			return ExifInterface.ORIENTATION_ROTATE_90;
		case 180:
			return ExifInterface.ORIENTATION_ROTATE_180;
		case 270:
			return ExifInterface.ORIENTATION_ROTATE_270;
		// Any angle other than 90, 180 or 270, including 0, is written as normal orientation.
		default:
			return ExifInterface.ORIENTATION_NORMAL;
		}
	}

	/**
	 * 写真を右に90度回転する(DB、filestore、MediaStore、JPEGならExif)
	 */
	public static void updateRotate(SQLiteDatabase db, ContentResolver cr, String id) {
		// Adds a quarter turn and wraps; example: 270 becomes 0 and 90 becomes 180.
		int degree = (int) ((DatabaseHelper.getOrientation(db, id) + 90) % 360);

		// The same angle goes to the app database, filestore, the MediaStore row and, for JPEGs,
		// the Exif orientation, in that order.
		DatabaseHelper.setOrientation(db, id, degree);
		ExtDatabaseUtils.updateOrientation(id, degree);

		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.ORIENTATION, degree);
		cr.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values,
				MediaStore.Images.Media.DATA + " = ?", new String[] { id });

		if (isJpeg(id)) {
			try {
				ExifInterface exif = new ExifInterface(id);
				exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(degree2orientation(degree)));
				exif.saveAttributes();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// --------------------------------------------------
	// サムネイル
	// --------------------------------------------------

	/**
	 * ファイルのサムネイル。kind は MediaStore の MINI_KIND(1) / MICRO_KIND(3)。読めなければ null
	 */
	public static Bitmap getThumbnail(String path, int kind) {
		// Any kind other than MICRO_KIND takes the mini path below.
		if (kind == MediaStore.Images.Thumbnails.MICRO_KIND) {
			Bitmap bitmap = decodeFile(path, MICRO_KIND_SIZE);
			if (bitmap == null) {
				return null;
			}
			// Crops the center to a square; the recycle option frees the decoded bitmap when a new
			// one is made.
			return ThumbnailUtils.extractThumbnail(bitmap, MICRO_KIND_SIZE, MICRO_KIND_SIZE,
					ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		}
		// Mini thumbnails keep the aspect ratio; only the short side is bounded, at no less than
		// MINI_KIND_SIZE unless the image is smaller.
		return decodeFile(path, MINI_KIND_SIZE);
	}

	/**
	 * グリッド用の正方形のアイコン(degrees 回転)。読めなければ null
	 */
	public static Bitmap getIcon(String path, int degrees) {
		// Scales the icon size for the screen density; example: with scale 1.5 the size is 207
		// pixels.
		int size = (int) (ICON_SIZE * DisplayParam.scale);
		Bitmap bitmap = decodeFile(path, size);
		if (bitmap == null) {
			return null;
		}
		// Multiples of 360 skip rotation; a negative value such as -90 leaves a nonzero remainder
		// and still rotates.
		if (degrees % 360 != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(degrees);
			Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			// createBitmap can return the same object when nothing changes, so the input is
			// recycled only when a new bitmap was made.
			if (rotated != bitmap) {
				bitmap.recycle();
			}
			bitmap = rotated;
		}
		return ThumbnailUtils.extractThumbnail(bitmap, size, size, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	/**
	 * 短辺が minSide 以上のまま、できるだけ縮小して読む
	 */
	private static Bitmap decodeFile(String path, int minSide) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// First pass reads only the dimensions; a file that cannot be decoded leaves them at zero
		// or below and yields null.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int shortSide = Math.min(opts.outWidth, opts.outHeight);
		int sampleSize = 1;
		// Doubles the sample size while the short side would stay at least minSide; example:
		// 3000x4000 with minSide 384 stops at 4, since 3000/8 = 375 is too small, decoding about
		// 750x1000.
		while (minSide > 0 && shortSide / (sampleSize * 2) >= minSide) {
			sampleSize *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * サムネイルを書き込む新しいファイルのパス(.thum フォルダ)
	 */
	public static synchronized String getThumfilePath() {
		createThumnailDirectory();
		long time = System.currentTimeMillis();
		// Forces the timestamp above the last one handed out, so two calls in the same millisecond
		// get different names.
		if (time <= lastThumTime) {
			time = lastThumTime + 1;
		}
		String path = getThumnailDirectory() + time + ".jpg";
		// Skips names already on disk, for example files left from an earlier run, by counting
		// upward one millisecond at a time.
		while (new File(path).exists()) {
			time++;
			path = getThumnailDirectory() + time + ".jpg";
		}
		lastThumTime = time;
		return path;
	}

	// --------------------------------------------------
	// 端末
	// --------------------------------------------------

	/**
	 * サービスが動いているか
	 */
	public static boolean isServiceRunning(Context context, String className) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE puts no limit on how many running services are listed.
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo info : services) {
			// Compares the fully qualified class name, so the caller must pass the
			// package-qualified name.
			if (className.equals(info.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	public static PowerManager.WakeLock getWakeLock(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// Returned without being acquired; the caller must acquire and release it. The tag is the
		// caller's class name.
		return pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, context.getClass().getName());
	}

	/**
	 * ソフトキーボードを閉じる
	 */
	public static void closeKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * 端末の機種名
	 */
	public static String getDeviceTypeName() {
		return Build.MODEL;
	}

	/**
	 * デバッグ用のフラグを設定する
	 */
	public static void setDebugMode(Context context) {
		// Read by copyFile's failure logging.
		debugMode = mixi_Statics.isDebuggable(context);
	}

	/**
	 * au版のトラッキング。au版のトラッキングSDKはソースに無いので何もしない
	 */
	public static boolean isTrack(Context context, String scheme) {
		return false;
	}

	// --------------------------------------------------
	// 問い合わせメール
	// --------------------------------------------------

	/**
	 * 問い合わせ先のアドレス。ソースに無いので空
	 */
	public static String getMailAddress() {
		return "";
	}

	/**
	 * 問い合わせメールの本文(端末情報、問い合わせ番号、エラーコード)
	 */
	public static String createInquiryBody(Context context, String number, String code) {
		String version = "";
		try {
			// If the lookup fails, the version is left as "" and the mail is still built.
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// ギャラリー枚数
		int gallerysize = -1;
		// -1 marks a list that is not loaded, which sets it apart from an empty gallery (0).
		if (ParamCacheManager.getGallerylist() != null)
			gallerysize = ParamCacheManager.getGallerylist().size();

		// ボリューム容量[MB]
		long volume_main = 0;
		long volume_device = 0;
		long volume_sd = 0;
		int storage_type = getInstallStorage();
		Map<Integer, Long> remain = getVolume();
		// The storage that holds the data is reported as ST, alongside the device and SD figures;
		// any volume that is absent stays 0.
		if (remain.containsKey(storage_type)) {
			// Bytes to whole megabytes, rounded down by integer division.
			volume_main = remain.get(storage_type) / (1024 * 1024);
		}
		if (remain.containsKey(STORAGE_DEVICE)) {
			volume_device = remain.get(STORAGE_DEVICE) / (1024 * 1024);
		}
		if (remain.containsKey(STORAGE_SD)) {
			volume_sd = remain.get(STORAGE_SD) / (1024 * 1024);
		}

		SharedPreferences usrPre = context.getSharedPreferences("USRINFO", Context.MODE_PRIVATE);
		String usrId = usrPre.getString("USRID", "");

		Calendar now = Calendar.getInstance();
		// Calendar months are 0-based, so 1 is added for display.
		int m = now.get(Calendar.MONTH) + 1;
		int d = now.get(Calendar.DAY_OF_MONTH);
		int h = now.get(Calendar.HOUR_OF_DAY);
		int M = now.get(Calendar.MINUTE);

		return context.getString(R.string.mail_message) +
				"ver." + version + code + "\n" +
				"device:" + Build.DEVICE + "\n" +
				"name:" + getDeviceTypeName() + "\n" +
				"No:" + number + "\n" +
				"OS:" + Build.VERSION.SDK_INT + "\n" +
				"U:" + usrId + "\n" +
				"GL:" + gallerysize + "\n" +
				"ST:" + volume_main + "\n" +
				"STD:" + volume_device + "\n" +
				"STS:" + volume_sd + "\n" +
				"date:" + m + context.getString(R.string.month) + d + context.getString(R.string.day)
				+ h + context.getString(R.string.hour) + M + context.getString(R.string.minute) + "\n";
	}
}
