/*
 * Rebuilds the gallery in the background while a horizontal progress dialog that cannot be
 * cancelled is shown. In the background it removes album records for missing files, clears caches,
 * builds a new list through ImageListManager, copies the cached gallery list into the parent
 * activity, regenerates thumbnails and rewrites album file paths. The dialog is dismissed when the
 * work ends. The parent's db, gallerylist and thumList are shared state that this task reads and
 * replaces.
 */
package com.privinex.piqup.task;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.util.Pair;
import android.view.WindowManager;

import com.privinex.piqup.DatabaseHelper;
import com.privinex.piqup.GalleryBaseAvtivity;
import com.privinex.piqup.Prefs;
import com.privinex.piqup.Util;
import com.privinex.piqup.common.FlurryWrapper;
import com.privinex.piqup.manager.ExtDatabaseUtils;
import com.privinex.piqup.manager.ImageListManager;
import com.privinex.piqup.manager.ParamCacheManager;
import com.privinex.piqup.mixi.AlbumPhotoInfo;
import com.privinex.piqup.mixi.mixi_Statics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class MakeListTask extends AsyncTaskBase
{

	/**
	 * Activity whose database, content resolver, gallery list and thumbnail map the task uses and
	 * overwrites.
	 */
	protected GalleryBaseAvtivity parent;
	static final int SUCCESS = 0;
	static final int NOTFOUND = 1;
	static final int CANCELED = 2;
	/**
	 * Type 3 skips pruning, cache clearing and list building, and type 5 skips thumbnail
	 * regeneration.
	 */
	protected int startingType = 0;
	/**
	 * Shared by directory deletion and thumbnail creation, and reset to zero between the two.
	 */
	private int progress_pos = 0;

	public MakeListTask(GalleryBaseAvtivity act, int type)
	{
		parent = act;
		startingType = type;
	}

	@Override
	protected void onPreExecute()
	{
		// Pull-down stays disabled; nothing in this task turns it back on.
		Prefs.setCanPulldown(false);
		progress = new ProgressDialog(parent);
		if (!ExtDatabaseUtils.isInitialized())
		{
			progress.setTitle("Initializing...");
		} else
		{
			progress.setTitle("Loading...");
		}
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setCancelable(false);
		progress.setMax(100);
		progress.setProgress(0);
		// With FLAG_DIM_BEHIND as the mask and 0 as the value, the dim flag is cleared, so the
		// screen behind the dialog is not darkened.
		progress.getWindow().setFlags(0,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		progress.show();
	}

	@Override
	@SuppressWarnings("deprecation")
	protected synchronized Integer doInBackground(Integer... params)
	{

		try
		{
			ImageListManager imageListManager = new ImageListManager(parent
					.getContentResolver(), parent.db, this);

			if (startingType != 3)
			{
				//存在しないファイルのレコードを削除
				DatabaseHelper.delete_from_albumtable_not_exsist_file(parent.db, parent.getContentResolver());

				//古いキャッシュを消す
				ParamCacheManager.clearLatestList();
				ParamCacheManager.clearGridCache();

				imageListManager.makeNewList(startingType);
			}

			// Read after makeNewList so the activity gets the freshly built list; with type 3 the
			// existing cached list is used as it is.
			parent.gallerylist = ParamCacheManager.getGallerylist();

			//サムネイルを作成
			if (!(startingType == 5))
			{
				createInitialThumbnail(parent.gallerylist.size());
			}

			//アルバム内のファイルパスの差し替え
			List<String> tableList = DatabaseHelper.select_from_albumtable(parent.db);
			for (String table : tableList)
			{
				List<String> files = DatabaseHelper.getFilesFromAlbum(parent.db, table);
				for (String file : files)
				{
					// For example, "/storage/emulated/0/DCIM/a.jpg" becomes
					// "/storage/emulated/legacy/DCIM/a.jpg" in that album's records.
					if (Util.isOverJellyBean()
							&& file.startsWith("/storage/emulated/0"))
					{
						String dstfile = file.replace("/storage/emulated/0", "/storage/emulated/legacy");

						DatabaseHelper.updateAlbumID(parent.db,
								parent.getContentResolver(), table, file, dstfile);
					}

					//シンボリックリンクを使用しているファイルの場合
					Pair<String, String> symbols = imageListManager.getSymbolicLinks(file);
					// Keyed on the original path; the pair's first part is replaced by its second.
					if (symbols != null)
					{
						String dstfile = file.replace(symbols.first, symbols.second);

						DatabaseHelper.updateAlbumID(parent.db,
								parent.getContentResolver(), table, file, dstfile);
					}

				}
			}

		} catch (NullPointerException e)
		{
			e.printStackTrace();
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		// Every exception is caught and logged, so the result is SUCCESS in every case.
		return SUCCESS;
	}

	@Override
	protected void onPostExecute(Integer result)
	{

		try
		{
			progress.dismiss();
		} catch (NullPointerException e)
		{
			e.printStackTrace();
		}
	}

	protected boolean makeThumbanil(AlbumPhotoInfo targetPic) throws Exception
	{
		return makeThumbanil(targetPic.ID);
	}

	/**
	 * Proceeds only when the ID is absent from thumList or is mapped to "". An ID mapped to
	 * "/t.jpg" or to null returns false, and all other outcomes return true.
	 */
	protected boolean makeThumbanil(String ID) throws Exception
	{
		try
		{
			String thumfilepath = null;
			//空文字で登録されているもの以外は作成しない
			if (parent.thumList.containsKey(ID)
					&& (((thumfilepath = parent.thumList.get(ID)) == null) || !thumfilepath.equals("")))
			{
				return false;
			}

			long dtOrigianal = ParamCacheManager.getOrientation(parent.db, ID);

			// When getIcon returns null, nothing is written or registered.
			Bitmap srcBmp = Util.getIcon(ID, (int) dtOrigianal);
			if (null != srcBmp)
			{
				thumfilepath = Util.getThumfilePath();
				FileOutputStream thumbFileOutputStream = new FileOutputStream(
						thumfilepath);
				// Written as JPEG at quality 80, and the stream is closed before the database
				// insert.
				srcBmp.compress(Bitmap.CompressFormat.JPEG, 80, thumbFileOutputStream);
				thumbFileOutputStream.flush();
				thumbFileOutputStream.close();

				//サムネイルの登録
				byte[] dispExifInfo = new byte[1];
				dispExifInfo[0] = 0x20;
				DatabaseHelper.insertThumbs(parent.db, ID, thumfilepath,
						dispExifInfo, 1);
				// Updating the map makes later calls for this ID skip.
				parent.thumList.put(ID, thumfilepath);
			}
		} catch (Exception e)
		{
			// On failure, the event is logged with a newly obtained thumbnail path.
			String patimg = Util.getThumfilePath();
			FlurryWrapper.start(parent);
			FlurryWrapper.putOneData("cflog_gallery_thumbnail_err", "thumbnailPath", patimg);
			FlurryWrapper.close(parent);

			e.printStackTrace();
		}
		return true;
	}

	//サムネイルを作り直す
	public void createInitialThumbnail(int thumbnail_max_number)
	{
		try
		{
			//既存のサムネイルを全て削除
			File thumnailDir = new File(Util.getExtRoot() + "/piqUp/images/.thum/");
			// deleteDir advances the progress count once for every deleted entry, nested ones
			// included.
			if (thumnailDir.listFiles() != null && thumnailDir.listFiles().length > 0)
			{
				progress.setMax(thumnailDir.listFiles().length);

				if (thumnailDir.exists())
				{
					deleteDir(thumnailDir);
				}
			}

			//サムネイル作成のカウント数
			progress_pos = 0;

			//ディレクトリがなければ作成
			File thum_exists = new File(Util.getExtRoot() + "/piqUp/images/.thum/");
			boolean dir_exists = thum_exists.exists();

			if (!dir_exists)
			{
				File dir = new File(Util.getExtRoot() + "/piqUp/images/.thum/");
				dir.mkdirs();
			}

			//メディアスキャンの対象外にする
			File file = new File(Util.getExtRoot() + "/piqUp/images/.thum/" + ".nomedia");
			if (!file.exists())
			{

				try
				{
					file.createNewFile();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}

			int listSize = parent.gallerylist.size();

			mixi_Statics.orientList = null;

			progress.setMax(thumbnail_max_number);

			// Bounded by listSize. The break is checked after each thumbnail, so a max of 2
			// processes indices 0 to 3.
			for (int i = 0; i < listSize; ++i)
			{
				AlbumPhotoInfo targetPic = parent.gallerylist.get(i);
				makeThumbanil(targetPic);

				progress_pos++;
				this.publishProgressEx(progress_pos);

				//上限を超えたら終了
				if (i > thumbnail_max_number)
				{
					break;
				}
			}
		} catch (OutOfMemoryError ex)
		{
			ex.printStackTrace();
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		// Runs even after an error, so the thumbnail map is always reloaded from the database, and
		// mixi_Statics and the parent end up sharing the same map.
		ParamCacheManager.clearThumbListCache();
		mixi_Statics.thumList = ParamCacheManager.getThumbListCache(parent.db);
		parent.thumList = mixi_Statics.thumList;
	}

	/**
	 * Depth-first: children are deleted first so each directory is empty when its own delete runs.
	 */
	private void deleteDir(File target)
	{
		if (target.isDirectory())
		{
			for (File filetmp : target.listFiles())
			{
				deleteDir(filetmp);
			}
		}

		target.delete();

		progress_pos++;
		this.publishProgressEx(progress_pos);
	}
}
