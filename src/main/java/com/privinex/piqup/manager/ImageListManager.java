/*
 * Builds and refreshes an image index kept in an external database by merging the platform
 * MediaStore with native filesystem scans. makeNewList drives the work: it gathers and normalises
 * image directories, imports MediaStore entries into the EXIF history table, and closes the
 * database before the native getStorageFiles scans changed directories. It then rebuilds history
 * for outdated files and records directory timestamps. Dates come from setExifDateCore, which
 * falls back from EXIF to the file name, MediaStore, the file time and finally the clock. Progress
 * goes to a task that all instances share through a static field.
 */
package com.privinex.piqup.manager;

import android.content.ContentResolver;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Pair;

import com.privinex.piqup.DatabaseHelper;
import com.privinex.piqup.Def;
import com.privinex.piqup.Util;
import com.privinex.piqup.common.FlurryWrapper;
import com.privinex.piqup.manager.MediaStoreManager.MediaStoreImageData;
import com.privinex.piqup.mixi.AlbumPhotoInfo;
import com.privinex.piqup.task.AsyncTaskBase;

import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageListManager {
	private ContentResolver cr;
	private SQLiteDatabase device_db;
	/**
	 * Only stored and returned through getErrorPoint and setErrorPoint.
	 */
	private int error_point = 0;
	/**
	 * Static, so every instance reports to the task set by the latest constructor call; null turns
	 * progress reporting off.
	 */
	private static AsyncTaskBase pTask;
	/**
	 * On an incremental run with the cache init flag false, any modified directory holding more
	 * files than this forces a full scan.
	 */
	private static int SCAN_INSERT_ALL_LIMIT_CNT = 1000;

	public ImageListManager(ContentResolver cr, SQLiteDatabase device_db,
			AsyncTaskBase pTask) {

		this.device_db = device_db;
		this.cr = cr;
		this.pTask = pTask;
	}

	public ImageListManager(ContentResolver cr, SQLiteDatabase device_db) {
		this.device_db = device_db;
		this.cr = cr;
		this.pTask = null;
	}

	/**
	 * Walks the MediaStore image list, stopping after num entries, and checks each distinct path
	 * against the EXIF history. Images with status 3 are refreshed and added to the returned list;
	 * status 1 is only refreshed; other statuses are skipped. Example: num 200 handles the first
	 * 200 entries, and the 201st still advances progress before the loop breaks. An exception is
	 * printed, and the paths gathered so far are returned.
	 */
	public ArrayList<String> setMediaStore2ExifHistory(int num) {
		ArrayList<String> update_list = new ArrayList<String>();
		List<String> checked_list = new ArrayList<String>();
		int status;
		int progress_pos = 0;
		long commit_cnt = 0;
		try {
			List<MediaStoreImageData> dataList = MediaStoreManager.getInstance(
					cr).getImageDataList();

			if (dataList.size() > 0) {
				if (pTask != null && pTask.progress != null) {
					// Both MAX_VALUE and 0 size the bar to the whole list, but with 0 the loop
					// breaks on the first entry because 0 < 1.
					if (Integer.MAX_VALUE == num || 0 == num) {
						pTask.progress.setMax(dataList.size());
					} else {
						pTask.progress.setMax(num);
					}
					pTask.progress.setProgress(0);
				}
				ExtDatabaseUtils.start();
				for (MediaStoreImageData imageData : dataList) {
					// Splits the import into transactions of 300 distinct paths; since commit_cnt
					// starts at 0, one commit also runs before the first entry.
					if (commit_cnt % 300 == 0) {
						ExtDatabaseUtils.commit();
						ExtDatabaseUtils.end();
						ExtDatabaseUtils.start();
					}
					progress_pos++;
					if (pTask != null) {
						pTask.publishProgressEx(progress_pos);
					}
					if (num < progress_pos) {
						break;
					}
					// Deduplicates on the exact path string, with a linear search of checked_list.
					if (!checked_list.contains(imageData.DATA)) {
						checked_list.add(imageData.DATA);
						status = ExtDatabaseUtils.isExistExifHistory(
								imageData.DATA, imageData.DATETIME,
								imageData.SIZE, imageData.ORIENTATION);
						if (Util.isImageFile(imageData.DATA)) {
							if (status == 3) {
								update_list.add(imageData.DATA);
								setExifDate(imageData.DATA);
							} else if (status == 1) {
								setExifDate(imageData.DATA);
							}
						}
						commit_cnt++;
					}
				}
				ExtDatabaseUtils.commit();
				ExtDatabaseUtils.end();
				return update_list;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return update_list;

	}

	/**
	 * Adds to the tmp table each MediaStore path for which isExistTmp returns 1, stopping after
	 * num entries, all in one transaction. Returns the added paths. Nothing here catches
	 * exceptions, so a failure propagates before commit and end are reached.
	 */
	public ArrayList<String> setTmpFromMediaStore(int num) {
		ArrayList<String> update_list = new ArrayList<String>();
		ArrayList<String> update_UPPER = new ArrayList<String>();
		int progress_pos;
		progress_pos = 0;
		List<MediaStoreImageData> dataList = MediaStoreManager.getInstance(cr)
				.getImageDataList();
		if (dataList.size() > 0) {
			if (pTask != null && pTask.progress != null) {
				if (Integer.MAX_VALUE == num || 0 == num) {
					pTask.progress.setMax(dataList.size());
				} else {
					pTask.progress.setMax(num);
				}
				pTask.progress.setProgress(0);
			}
			ExtDatabaseUtils.start();
			for (MediaStoreImageData imageData : dataList) {
				progress_pos++;
				if (pTask != null) {
					pTask.publishProgressEx(progress_pos);
				}
				if (num < progress_pos) {
					break;
				}
				if (ExtDatabaseUtils.isExistTmp(imageData.DATA) == 1) {
					// Deduplicates case-insensitively, so of "/a/B.jpg" and "/A/b.JPG" only the
					// first is inserted.
					if (!update_UPPER.contains(imageData.DATA.toUpperCase())) {
						ExtDatabaseUtils.setTmp(imageData.DATA);
						update_list.add(imageData.DATA);
						update_UPPER.add(imageData.DATA.toUpperCase());
					}
				}
			}
			ExtDatabaseUtils.commit();
			ExtDatabaseUtils.end();
		}

		return update_list;

	}

	/**
	 * Grows a prefix from the folder names Util.getFolderName gives for levels 1 to 3, skipping
	 * empty names. The native isSimbolicLink is asked about each prefix, and the first pair of
	 * prefix and non-empty result is returned; null means no level resolved.
	 */
	public Pair<String, String> getSymbolicLinks(String path) {
		String fpath = "";
		Pair<String, String> symbols;

		for (int i = 1; i <= 3; i++) {
			String folder = Util.getFolderName(path, i);
			if (Util.checkStr(folder)) {
				fpath += "/" + folder;
				String hardPath = isSimbolicLink(fpath);
				if (Util.checkStr(hardPath)) {
					symbols = new Pair<String, String>(fpath, hardPath);
					return symbols;
				}
			}
		}
		return null;
	}

	private List<String> getSearchDirs() {
		return ExtDatabaseUtils.getManagedDirs();
	}

	/**
	 * Collects the checkExifHistory results of each argument that is an existing directory; a null
	 * or empty array gives an empty list.
	 */
	private ArrayList<String> getUpdatedFiles(String[] dirs) {
		ArrayList<String> data = new ArrayList<String>();
		if (dirs != null && dirs.length > 0) {

			for (String dirname : dirs) {
				File dir = new File(dirname);
				if (dir != null && dir.isDirectory()) {
					ArrayList<String> data2 = ExtDatabaseUtils
							.checkExifHistory(dir);
					if (data2 != null && data2.size() > 0) {
						data.addAll(data2);
					}
				}
			}
		}
		return data;
	}

	private boolean isUpdatedDir(File dir) {
		return ExtDatabaseUtils
				.isDirUpdate(dir.getPath(), dir.lastModified());
	}

	/**
	 * Refreshes the file's history entry first, then parses its stored date string as a long; this
	 * returns 0 when there is no entry or the date is empty.
	 */
	public long getDataLong(String fname) {
		long datetime = 0;
		AlbumPhotoInfo album;

		setExifDateCore(fname);
		album = ExtDatabaseUtils.getExifHistory(fname);
		if (album != null && album.date != null && !album.date.equals("")) {
			datetime = Long.parseLong(album.date);
		}
		return datetime;
	}

	/**
	 * Only image files get a history entry; any other path is removed from the latest-data cache
	 * and reported as 1. An exception is printed and also leaves the status at 1.
	 */
	public int setExifDate(String fname) {

		int status = 1;
		try {
			if (Util.isImageFile(fname)) {
				status = setExifDateCore(fname);
			} else {
				ParamCacheManager.removeLatestData(new String[] { fname },
						device_db);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}

	/**
	 * Picks the first valid date in this order: EXIF, file name, MediaStore, file modification
	 * time, current time. It stores that date with the MediaStore DATETIME and SIZE and returns
	 * the status from setExifHistory. Orientation comes from EXIF or MediaStore and is 0 for the
	 * last two sources.
	 */
	private int setExifDateCore(String fname) {
		long datetime = 0;
		int orientation = 0;
		Pair<Long, Integer> data = Util.getExifInfo(fname);
		// A zero or invalid EXIF date leaves datetime at 0, which sends the code into the
		// fallbacks below.
		if ((data.first != 0) && Util.isValidDate(data.first)) {
			datetime = data.first;
			orientation = data.second;
		}
		MediaStoreImageData mediaStoreImageData = MediaStoreManager
				.getInstance(cr).getImageData(fname);
		if (!Util.isValidDate(datetime)) {
			File file = new File(fname);
			String caption = file.getName();

			if (caption != null) {
				SimpleDateFormat captionFormatter = new SimpleDateFormat(
						"yyyyMMdd'_'HHmmss");
				Date captionDate = captionFormatter.parse(caption,
						new ParsePosition(4)); // %y%m%d_%H%M%S.jpg
				if (captionDate != null) {
					Calendar calendar = GregorianCalendar.getInstance();
					calendar.setTime(captionDate);
					int year = calendar.get(Calendar.YEAR);
					// Rejects names that parse to a year Util.isValidDateYear does not accept.
					if (Util.isValidDateYear(year)) {
						datetime = captionDate.getTime();
					} else {
						datetime = 0;
					}
				} else {
					datetime = 0;
				}
			} else {
				datetime = 0;
			}

			if (!Util.isValidDate(datetime)) {
				datetime = mediaStoreImageData.DATETIME;
				orientation = mediaStoreImageData.ORIENTATION;
			}

			if (!Util.isValidDate(datetime)) {
				orientation = 0;
				datetime = file.lastModified();
				if (!Util.isValidDate(datetime)) {
					// Stamps the current time onto the file as well, so its modification time is
					// valid on the next lookup.
					datetime = System.currentTimeMillis();
					file.setLastModified(datetime);
				}
			}
		}
		return ExtDatabaseUtils.setExifHistory(fname,
				mediaStoreImageData.DATETIME, mediaStoreImageData.SIZE,
				Util.time2dt(datetime), orientation, device_db);
	}

	/**
	 * For each file, deletes its thumbnail rows and rebuilds its history entry; the bar is sized
	 * to the list and advances once per file.
	 */
	public void createNewExifs(ArrayList<String> files) {
		int cnt = 0;
		if (files != null && files.size() > 0) {
			if (pTask != null && pTask.progress != null) {
				pTask.progress.setMax(files.size());
			}
			for (String f : files) {
				DatabaseHelper.deleteThumbs(device_db, f);
				setExifDate(f);
				cnt++;
				if (pTask != null && pTask.progress != null) {
					pTask.progress.setProgress(cnt);
				}
			}
		}
	}

	/**
	 * Keeps only existing directories for which isDirUpdate reports a change against their current
	 * lastModified; null or empty input gives an empty array.
	 */
	public String[] getModifiedDirs(List<String> dirs) {
		ArrayList<String> alterDirs = new ArrayList<String>();
		if (dirs != null && dirs.size() != 0) {
			for (String dirname : dirs) {
				File dir = new File(dirname);
				if (dir != null && dir.isDirectory() && isUpdatedDir(dir)) {
					alterDirs.add(dirname);
				}
			}
		}
		return alterDirs.toArray(new String[0]);
	}

	/**
	 * Records each directory's lastModified with a trailing "/" added to the path; dirs must not
	 * be null.
	 */
	public void updateDirTimestamp(List<String> dirs) {
		for (String dirname : dirs) {
			File dir = new File(dirname);
			ExtDatabaseUtils.updateDirTime(dir.getPath() + "/",
					dir.lastModified());
		}
	}

	public int getErrorPoint() {
		return error_point;
	}

	public void setErrorPoint(int e) {
		error_point = e;
	}

	/**
	 * Rebuilds or updates the index for the given starting type and returns the paths that the
	 * capped MediaStore imports reported as changed. It returns null when neither capped import
	 * ran.
	 */
	public ArrayList<String> makeNewList(int startingType) {
		ArrayList<String> updated_list = null;
		String[] mod_dirs = null;
		List<String> imgdirs;
		ArrayList<String> imgdirs_UPPER = new ArrayList<String>();
		ArrayList<String> no_stored_files;
		String dir;
		int insall_flg = 0;

		Map<String, String> fmap;

		String deviceName = Util.getDeviceTypeName();
		try {

			// 初回に必要なファイル/データベースの作成

			if (!new File(Def.SD_DB_PATH).exists()) {
				new File(Def.SD_DB_PATH).mkdirs();
			}

			// Clears the cached directory list so that the following read returns a fresh list.
			ParamCacheManager.clearImageDirectories();

			imgdirs = ParamCacheManager.getImageDirectories();

			// imgdirsエントリの大文字小文字の微妙な違いで起こる重複排除
			imgdirs_UPPER = new ArrayList<String>();
			ExtDatabaseUtils.open();
			// Full rebuild when the database is uninitialised or the type is 2, 5 or 6: the
			// history is recreated (argument false only for type 6) and all of MediaStore is
			// imported. Otherwise only the first 200 entries are checked, unless the type is 7.
			if (ExtDatabaseUtils.isInitialized() == false
					|| startingType == 2
					|| startingType == 5
					|| startingType == 6) {
				if (startingType == 6) {
					ExtDatabaseUtils.createExifHistory(false);
				} else {
					ExtDatabaseUtils.createExifHistory(true);
				}
				setMediaStore2ExifHistory(Integer.MAX_VALUE);
			} else {
				if (startingType != 7) {
					updated_list = setMediaStore2ExifHistory(200);
				}
			}
			ExtDatabaseUtils.start();

			// Drops directories that differ only in case, keeping the first spelling seen.
			if (imgdirs != null && imgdirs.size() > 0) {
				ArrayList<String> tmp_dirs = new ArrayList<String>();
				for (String d : imgdirs) {
					if (!imgdirs_UPPER.contains(d.toUpperCase())) {
						imgdirs_UPPER.add(d.toUpperCase());
						tmp_dirs.add(d);
					}
				}
				imgdirs = tmp_dirs;

			}

			if (ExtDatabaseUtils.isInitialized() == false
					|| startingType == 2
					|| startingType == 1
					|| startingType == 6
					|| startingType == 5
					|| imgdirs.size() == 0
					|| ParamCacheManager.getInitFlg() == false) {
				// まず、ファイルストアにあるへのディレクトリをすべて取得
				ArrayList<String> media_dirs = ExtDatabaseUtils
						.getFileStoreDirs();
				for (String mdir : media_dirs) {
					if (mdir != null
							&& !mdir.equals("")
							&& !imgdirs_UPPER.contains(mdir.toUpperCase())) {

						imgdirs.add(mdir);
						imgdirs_UPPER.add(mdir.toUpperCase());
					}
				}

				// ExternalPublicDir(DCIM、Downloadなど)のファイルから新たに設定されている
				// ディレクトリを取得

				if (ExtDatabaseUtils.isInitialized() == false
						|| startingType == 2
						|| startingType == 1
						|| startingType == 6
						|| startingType == 5
						|| imgdirs.size() == 0) {

					// The native call returns comma-separated directories; "a,b" becomes "a/" and
					// "b/", and empty items are skipped.
					String[] tmp_dirs = getStorageDiffDir("/mnt/sdcard").split(
							",");
					for (String d : tmp_dirs) {
						if (d != null && !d.equals("")) {
							dir = d + "/";
							if (!imgdirs_UPPER.contains(dir.toUpperCase())) {
								imgdirs.add(dir);
								imgdirs_UPPER.add(dir.toUpperCase());
							}
						}
					}
				}
			}

			// Removes the secret directory, the app's thumbnail directory, and any directory whose
			// last name starts with "."; File.getName drops the trailing slash, so "/x/.cache/"
			// gives ".cache".
			if (imgdirs != null && imgdirs.size() > 0) {
				ArrayList<String> tmp_dirs = new ArrayList<String>();
				for (String d : imgdirs) {
					if (!d.equals(Util.SECRET_DIRECTORY)
							&& !d.equals(Util.getExtRoot()
									+ "/piqUp/images/.thum/")) {
						File _dir = new File(d);
						if (_dir.getName().startsWith(".") == false) {
							tmp_dirs.add(d);
						}
					}
				}
				// set Array
				imgdirs = tmp_dirs;
			}
			// When external storage is not mounted at /mnt/sdcard, that prefix is rewritten to the
			// real root. On newer releases symbolic links are resolved and emulated/0 paths become
			// emulated/legacy; on older ones exact duplicates are dropped.
			if (!"/mnt/sdcard/".equals(Environment
					.getExternalStorageDirectory().getPath()
					+ "/")) {
				if (imgdirs != null && imgdirs.size() > 0) {
					ArrayList<String> tmp_dirs = new ArrayList<String>();
					ArrayList<String> tmp_dirs_UPPER = new ArrayList<String>();
					for (String d : imgdirs) {
						d = d.replace("/mnt/sdcard/",
								Environment.getExternalStorageDirectory()
										.getPath() + "/");
						if (Util.isOverJellyBean()) {
							Pair<String, String> symbols = getSymbolicLinks(d);
							if (symbols == null) {
								if (!tmp_dirs_UPPER.contains(d.toUpperCase())) {
									if (d.startsWith("/storage/emulated/0")) {
										d = d.replace("/storage/emulated/0",
												"/storage/emulated/legacy");
									}
									tmp_dirs.add(d);
									tmp_dirs_UPPER.add(d.toUpperCase());
								}
							} else if (Util.checkStr(symbols.second)) {
								if (!tmp_dirs_UPPER
										.contains(symbols.second)) {
									tmp_dirs.add(symbols.second);
									tmp_dirs_UPPER.add(d.toUpperCase());
								}

							}
						} else {
							if (!tmp_dirs.contains(d)) {
								tmp_dirs.add(d);
							}
						}
					}
					imgdirs = tmp_dirs;
				}
			}

			if (imgdirs != null && imgdirs.size() > 0) {
				ArrayList<String> tmp_dirs = new ArrayList<String>();
				for (String d : imgdirs) {
					// Excludes one fixed application data directory and everything under it.
					if (d.startsWith("/mnt/sdcard/data/jp.co.yahoo.android.ybox/") == false) {
						tmp_dirs.add(d);
					}
				}
				imgdirs = tmp_dirs;
			}

			// Full scan: every directory goes to the native scanner and db_init becomes 1. On an
			// incremental run only directories changed since the stored timestamps are scanned,
			// and the timestamps are refreshed afterwards.
			if (ExtDatabaseUtils.isInitialized() == false
					|| startingType == 2
					|| startingType == 1
					|| startingType == 6
					|| startingType == 5
					|| imgdirs.size() == 0) {
				mod_dirs = imgdirs.toArray(new String[0]);
				// reCreate状態か、DBExifHistoryが初期化されている状態か
				updateDirTimestamp(imgdirs);
				insall_flg = 1;
			} else {
				if (startingType != 5) {
					mod_dirs = getModifiedDirs(imgdirs);
					updateDirTimestamp(imgdirs);
				}

			}
			// Example: with the init flag false, a modified directory of 1500 files exceeds the
			// 1000 limit and switches to scanning all directories in full.
			if (ParamCacheManager.getInitFlg() == false && insall_flg == 0) {
				for (String dir_data : mod_dirs) {
					int _cnt = ExtDatabaseUtils.getDirFileCount(dir_data);
					if (_cnt > SCAN_INSERT_ALL_LIMIT_CNT) {
						insall_flg = 1;
						mod_dirs = imgdirs.toArray(new String[0]);
						break;
					}
				}

			}
			ParamCacheManager.setImageDirectories(imgdirs);
			// Commits and closes the Java-side connection before the native scanner works on the
			// same database file; adjustment adds a 250 ms pause between these phases.
			ExtDatabaseUtils.commit();
			ExtDatabaseUtils.end();
			adjustment();
			ExtDatabaseUtils.close();
			/*
			 * Set Progress
			 */
			if (pTask != null && pTask.progress != null) {
				pTask.progress.setMax(100);
				pTask.progress.setProgress(10);
			}
			if (pTask != null && pTask.progress != null) {
				pTask.progress.setProgress(30);
			}

			getStorageFiles(Def.SD_DB_PATH + "piqup_ext.db", mod_dirs,
					insall_flg);
			if (pTask != null && pTask.progress != null) {
				pTask.progress.setProgress(40);
			}
			adjustment();
			ExtDatabaseUtils.start();
			if (pTask != null && pTask.progress != null) {
				pTask.progress.setProgress(50);
			}
			// An empty tmp table is filled from all of MediaStore, flagged as MediaStore-based,
			// and reported to analytics with the gallery size and device name. Otherwise, when
			// that flag is already set, the first 200 entries are re-checked and their result
			// replaces updated_list.
			if (ExtDatabaseUtils.getTmpCount() == 0) {
				setTmpFromMediaStore(Integer.MAX_VALUE);
				ParamCacheManager.setMediaStore4FlieList(true);
				fmap = new HashMap<String, String>();
				fmap.put("route", "100");
				fmap = FlurryWrapper.setImgCount(ParamCacheManager
						.getGallerylist().size(), fmap);
				fmap.put("DeviceName", deviceName);
				FlurryWrapper.putData("error_trace_using_mediastore", fmap);
			} else {
				if (ParamCacheManager.isMediaStore4FileList()) {
					updated_list = setTmpFromMediaStore(200);
				}
			}

			// Files in the scanned directories whose history is out of date get new thumbnails and
			// history, and the directory times are then stored.
			no_stored_files = getUpdatedFiles(mod_dirs);

			if (pTask != null && pTask.progress != null) {
				pTask.progress.setMax(100);
				pTask.progress.setProgress(100);
			}
			createNewExifs(no_stored_files);
			updDirTimeStamp(mod_dirs);
			ExtDatabaseUtils.commit();
			if (pTask != null && pTask.progress != null) {
				pTask.progress.setProgress(100);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Ends the transaction even if a step above threw, so the cache work below still runs.
			ExtDatabaseUtils.end();
		}
		adjustment();
		ParamCacheManager.clearLatestList();
		ParamCacheManager.clearGridCache();

		// For the latest list, each file ending in gif, GIF, png or PNG is inserted into the
		// decomail table with its history date; mixed case such as "Png" does not match.
		if (ParamCacheManager.getLatestList() != null
				&& ParamCacheManager.getLatestList().size() > 0) {
			if (pTask != null && pTask.progress != null) {
				pTask.progress.setMax(ParamCacheManager.getLatestList().size());
			}
			String ext = "";
			int point = 0;
			int cnt = 0;
			AlbumPhotoInfo album;
			List<AlbumPhotoInfo> albums = ParamCacheManager.getLatestList();
			for (AlbumPhotoInfo data : albums) {
				point = data.ID.lastIndexOf(".");
				if (point != -1) {
					ext = data.ID.substring(point + 1);
					if (ext.equals("gif") || ext.equals("GIF")
							|| ext.equals("png") || ext.equals("PNG")) {
						album = ExtDatabaseUtils.getExifHistory(data.ID);
						DatabaseHelper.insertDecomail(device_db, album.ID,
								Long.parseLong(album.date));
					}
				}

				cnt++;
				if (pTask != null && pTask.progress != null) {
					pTask.progress.setProgress(cnt);
				}
			}
		}
		return (updated_list);
	}

	public static void updDirTimeStamp(String[] dirs) {
		File _dir;
		for (String d : dirs) {
			_dir = new File(d);
			if (_dir.isDirectory() && _dir.exists()) {
				ExtDatabaseUtils.updDir(d, _dir.lastModified());
			}
		}
	}

	public static List<AlbumPhotoInfo> getLatestList() {

		return (ExtDatabaseUtils.getLatestList());

	}

	public static boolean isFileEmpty() {
		return ((ExtDatabaseUtils.getTemCount() > 0) ? true : false);
	}

	public static boolean isSDDBExist() {
		return ((ExtDatabaseUtils.isDBExist()) ? true : false);
	}

	/**
	 * Pauses for 250 ms between database phases; an interruption is printed and ignored.
	 */
	private void adjustment() {
		try {
			Thread.sleep(250);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the native file size, or only its last three decimal digits when it is above 999:
	 * 12345 gives 345 and 1007 gives 7.
	 */
	public int getUnder3Size(String path) {
		int size = getFileSize(path);
		String _size = "";
		if (size > 999) {
			_size = String.valueOf(size);
			size = Integer.valueOf(_size.substring(_size.length() - 3,
					_size.length()));
		}
		return size;
	}

	static {
		// Loaded once, in this order, when the class initialises; the native methods below need
		// these libraries, and a missing one throws UnsatisfiedLinkError.
		System.loadLibrary("sqlite");
		System.loadLibrary("exif2");
		System.loadLibrary("piqup");
	}

	/**
	 * Scans the given directories into the database file at dbPath; db_init carries insall_flg, 1
	 * for a full scan and 0 otherwise.
	 */
	public native String getStorageFiles(String dbPath, String[] searchDirs,
			int db_init);

	public native String isSimbolicLink(String filepath);

	public native String getStorageDiffDir(String filepath);

	public native int getFileSize(String fname);

	public native int getExifDateTime(String fname, Object[] value);
}
