/*
 * Renders one cell of a photo album grid as a photo thumbnail, a date header or an empty spacer,
 * chosen in setData from whether the bound AlbumPhotoInfo has an ID or a date. The owning activity
 * must be attached with setActivity first, because click handling, background updates and image
 * loading all go through its handler, mode flags and selection methods. A click on a photo either
 * toggles its selection or opens it, and a click on a date header forwards the date. CheckList
 * restores selected and favorite state when a cell is rebound, and the runnable returned by
 * setImage() loads the thumbnail from one of several sources, posting its view changes through the
 * handler.
 */
package com.privinex.piqup.mixi;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privinex.piqup.DatabaseHelper;
import com.privinex.piqup.DisplayParam;
import com.privinex.piqup.GridButtonBase;
import com.privinex.piqup.R;
import com.privinex.piqup.Util;
import com.privinex.piqup.manager.MediaStoreManager;
import com.privinex.piqup.manager.ParamCacheManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Assigns the inherited onClickListener and onDoubleClickListener fields in initialize, so every
 * constructor path goes through it.
 */
public class GridAlbum2 extends GridButtonBase {

	public mixi_Album_Directory3 activity;
	private RelativeLayout bottom;
	private RelativeLayout grid_view;
	private RelativeLayout date_view;

	private ImageView image = null;
	private TextView date_month;
	private TextView date_day;
	private TextView date_week;

	/**
	 * Full-size background behind the content; its drawable is one of the four check_back
	 * resources, picked from favFlg and the selection state, or none for date and empty cells.
	 */
	private ImageView view;

	private LayoutInflater inflater;

	public ImageView lock = null;

	private boolean hasImage = false; private boolean favFlg = false;
	private boolean checkFlg = false;
	/**
	 * Bound item read by both listeners and by the loader, so setData must run before the cell is
	 * clicked or loaded.
	 */
	public AlbumPhotoInfo info = null; private long id = 0;
	/**
	 * CheckList sets this to false when the bound photo is already in the selection list, so the
	 * first click on a rebound cell removes it instead of adding it again.
	 */
	public boolean flg_set = true;
	public boolean flg_check = false;

	/**
	 * The four backgrounds cover the unselected and selected states, each with a plain and a
	 * favorite variant; every place that sets one picks the variant from favFlg.
	 */
	private int check_back_off = R.drawable.pic_bg;
	private int check_back_on = R.drawable.pic_bg_selected;
	private int check_back_off_fav = R.drawable.pic_bg_fav;
	private int check_back_on_fav = R.drawable.pic_bg_selected_fav;
	protected int checkIcon = R.drawable.select_icn;
	protected int favIcon_on = R.drawable.fav_on;
	protected int favIcon_off = R.drawable.fav_off;
	protected int date_bg = R.drawable.date;

	private ImageView date_back;

	private Context mCon;
	/**
	 * Shared between the loading runnable and the runnables it posts; those read the field when
	 * they run, so they show whatever bitmap it holds at that moment.
	 */
	public Bitmap setBitmap;

	private boolean lost_flg = false;

	 private Set<String> holidaySet;

	public GridAlbum2(Context context) {
		super(context);
		initialize(context);
	}

	public GridAlbum2(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	/**
	 * Writable database used only by saveThumnail to record generated thumbnails; it comes from
	 * setDB, which must be called before a thumbnail can be saved.
	 */
	private SQLiteDatabase dao = null;

	 /**
	  * Dates in this set, compared on their first eight characters, get the holiday text color;
	  * setData reads it for every date cell, so it must be set before such a cell is bound.
	  */
	 public void setHolidaySet(Set<String> holidaySet) {
			this.holidaySet = holidaySet;
		 }

	private void initialize(Context context) {
		mCon = context;
		setGravity(Gravity.CENTER_HORIZONTAL);
		setOrientation(LinearLayout.VERTICAL);

		// Frame holding the background and the content layout
		FrameLayout wrapper = new FrameLayout(context);
		wrapper.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		view = new ImageView(context);
		view.setBackgroundResource(check_back_off);
		FrameLayout.LayoutParams viewParam = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		viewParam.gravity = Gravity.CENTER;
		wrapper.addView(view, viewParam);

		// Content layout
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		bottom = (RelativeLayout) inflater.inflate(
				R.layout.image_grid_bottom2, null);

		grid_view = (RelativeLayout) bottom.findViewById(R.id.grid_view);

		image = (ImageView) bottom.findViewById(R.id.thumbnail);

		// Thumbnail size and margins scale with display density; at a scale of 1.5 the thumbnail
		// is 207 px square and the side margins are (int)(13.5 + 0.5) = 14 px, while the size
		// itself truncates without the half-pixel rounding.
		RelativeLayout.LayoutParams thum_params = new RelativeLayout.LayoutParams(
				(int) (138 * DisplayParam.scale),
				(int) (138 * DisplayParam.scale));
		thum_params.setMargins(
				(int) (9 * DisplayParam.scale + 0.5),
				(int) (8 * DisplayParam.scale + 0.5),
				(int) (9 * DisplayParam.scale + 0.5), 0);
		image.setLayoutParams(thum_params);
		image.setScaleType(ScaleType.CENTER_CROP);

		date_view = (RelativeLayout) bottom.findViewById(R.id.date_view);
		date_month = (TextView) bottom.findViewById(R.id.date_month);
		date_day = (TextView) bottom.findViewById(R.id.date_day);
		date_week = (TextView) bottom.findViewById(R.id.date_week);
		date_back = (ImageView) bottom.findViewById(R.id.date_bg);

		wrapper.addView(bottom);
		addView(wrapper);

		// Setup the onclick listener for the whole set
		onClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Photo cells have a non-empty ID; an empty ID marks a date header or spacer,
				// which reacts only in the date branch below.
				if (!info.ID.equals("")) {
					if (!mixi_Statics.getMode) {
						// With upload mode and photo mode both on, a photo click does nothing.
						if (!(activity.uploadMode && activity.photoMode)) {

							if (activity.seiriMode
									|| activity.uploadMode
									|| activity.table_id.equals("exclusion")) {

								// flg_set true means the next click selects this photo; it is
								// flipped after every selection click, so it must stay in step with
								// the activity's selection list.
								if (flg_set) {
									activity.addImageID(info, GridAlbum2.this);
									if (favFlg)
										view.setBackgroundResource(check_back_on_fav);
									else
										view.setBackgroundResource(check_back_on);

								} else {
									activity.delImageID(info, GridAlbum2.this);
									if (favFlg)
										view.setBackgroundResource(check_back_off_fav);
									else
										view.setBackgroundResource(check_back_off);
								}
								flg_set = !flg_set;
							}
							// イベント閲覧・画像閲覧
							else {
								activity.displayImage(info);
							}
						}
					} else {
						activity.displayImage(info);
					}
				} else {
					// A date header forwards its date only in the selection-related modes or when
					// secret is non-empty; in other states the click is ignored.
					if (info.date != null && info.date.length() > 0) {
						if (activity.seiriMode
								|| activity.uploadMode
								|| activity.secret.length() > 0
								|| activity.table_id.equals("exclusion"))
							activity.dateClick(info.date);
					}
				}
			}
		};

		onDoubleClickListener = new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (!info.ID.equals("")) {
					// lost_flg switches a double click from opening the photo to asking the
					// activity to confirm deleting it.
					if (lost_flg)
						activity.deleteconfirm(info);
					else
						activity.displayImage(info);
				}
			}
		};

	}

	/**
	 * Returns the loader without running it, so the caller decides where it runs; the runnable
	 * decodes where it is run and posts its view updates to the activity's handler.
	 */
	public Runnable setImage() {
		return getDeviceImage;
	}

	/**
	 * Takes an already decoded bitmap and posts its display, setting hasImage only once the post
	 * runs; does nothing if the thumbnail view was not found.
	 */
	public void setImage(Bitmap bitmap) {
		if (this.image == null)
			return;
		this.setBitmap = bitmap;
		this.activity.handler.post(new Runnable() {
			public void run() {
				image.setImageBitmap(setBitmap);
				hasImage = true;
			}
		});
	}

	/**
	 * 画像を削除してメモリを解放します
	 */
	public void delImage() {
		if (this.image == null)
			return;
		// Clearing the drawable and then the field leaves this cell holding no reference to the
		// bitmap.
		this.image.setImageDrawable(null);
		if (this.setBitmap != null)	this.setBitmap = null;
	}

	/**
	 * Binds the cell and picks its layout: a non-empty ID shows the thumbnail area with the
	 * unselected background, an empty ID with a date shows the date header, and anything else
	 * hides both areas and the background. The thumbnail itself is loaded separately.
	 */
	public void setData(AlbumPhotoInfo info) {
		this.info = info;
		if (!TextUtils.isEmpty(info.ID)) {
			grid_view.setVisibility(View.VISIBLE);
			date_view.setVisibility(View.GONE);
			view.setBackgroundResource(check_back_off);
			image.setScaleType(ScaleType.CENTER_CROP);
		} else {
			if (info.date != null && info.date.length() > 0) {
				  DisplayParam.reSizeDensity(activity, date_back, R.drawable.date);
				// 日付選択用
				grid_view.setVisibility(View.GONE);
				date_view.setVisibility(View.VISIBLE);
				view.setBackgroundDrawable(null);

				// A date whose length is not exactly 14 is replaced by Util.DATE_CANNOT_CALCULATE
				// formatted with the database formatter, so the fixed positions below read a
				// string in that format: characters 0–3 are the year, 4–5 the month and 6–7 the
				// day.
				if (info.date.length() != 14) {
					SimpleDateFormat formatter = Util.getDbFormatter();
					info.date = formatter.format(new Date(Util.DATE_CANNOT_CALCULATE));
				}
				String d = info.date;
				String StrMonth = d.substring(4, 6);
				String StrDay = d.substring(6, 8);

				date_day.setText(StrDay);
				if ("01".equals(StrMonth))
					date_month.setText(R.string.Jan_txt);
				else if ("02".equals(StrMonth))
					date_month.setText(R.string.Feb_txt);
				else if ("03".equals(StrMonth))
					date_month.setText(R.string.Mar_txt);
				else if ("04".equals(StrMonth))
					date_month.setText(R.string.Apr_txt);
				else if ("05".equals(StrMonth))
					date_month.setText(R.string.May_txt);
				else if ("06".equals(StrMonth))
					date_month.setText(R.string.Jun_txt);
				else if ("07".equals(StrMonth))
					date_month.setText(R.string.Jul_txt);
				else if ("08".equals(StrMonth))
					date_month.setText(R.string.Aug_txt);
				else if ("09".equals(StrMonth))
					date_month.setText(R.string.Sep_txt);
				else if ("10".equals(StrMonth))
					date_month.setText(R.string.Oct_txt);
				else if ("11".equals(StrMonth))
					date_month.setText(R.string.Nov_txt);
				else if ("12".equals(StrMonth))
					date_month.setText(R.string.Dec_txt);

				String ret = "";
				int y = Integer.parseInt(d.substring(0, 4));
				int M = Integer.parseInt(d.substring(4, 6));
				int dd = Integer.parseInt(d.substring(6, 8));
				// GregorianCalendar months start at zero, hence M - 1; DAY_OF_WEEK then yields 1
				// for Sunday through 7 for Saturday, which the switch maps to a weekday label.
				Calendar cal = new GregorianCalendar(y, M - 1, dd);
				// The weekday color is set first and then overridden for Sunday, Saturday and any
				// date found in holidaySet.
				date_month.setTextColor(getResources().getColor(R.color.weekday));
				date_day.setTextColor(getResources().getColor(R.color.weekday));
				switch (cal.get(Calendar.DAY_OF_WEEK)) {
				case 1:
					ret = activity.getString(R.string.Sunday);
					date_month.setTextColor(getResources().getColor(R.color.horiday));
					date_day.setTextColor(getResources().getColor(R.color.horiday));
					break;
				case 2:
					ret = activity.getString(R.string.monday);
					break;
				case 3:
					ret = activity.getString(R.string.tuesday);
					break;
				case 4:
					ret = activity.getString(R.string.wednesday);
					break;
				case 5:
					ret = activity.getString(R.string.thursday);
					break;
				case 6:
					ret = activity.getString(R.string.friday);
					break;
				case 7:
					ret = activity.getString(R.string.saturday);
					date_month.setTextColor(getResources().getColor(R.color.horiday));
					date_day.setTextColor(getResources().getColor(R.color.horiday));
					break;
				}
				 if(holidaySet.contains(info.date.substring(0, 8))){
					 date_month.setTextColor(getResources().getColor(R.color.horiday));
						date_day.setTextColor(getResources().getColor(R.color.horiday));
				 }
				 date_week.setText(ret);
			} else {
				grid_view.setVisibility(View.GONE);
				date_view.setVisibility(View.GONE);
				view.setBackgroundDrawable(null);
			}
		}

	}

	// mixi用
	public void setMymixi(String owner_id) {
	}

	public void setActivity(mixi_Album_Directory3 activity) {
		this.activity = activity;
	}

	/**
	 * リスト内のアルバムのお気に入り・選択の有無を確認します
	 * @param checkID
	 */
	public void CheckList(List<AlbumPhotoInfo> checkID) {
		// Recomputes favFlg by matching the bound ID against the static favorites list; a null ID
		// on either side never matches.
		favFlg = false;
		if (mixi_Statics.getFavlist() != null
				&& mixi_Statics.getFavlist().size() > 0) {

			List<AlbumPhotoInfo> list = mixi_Statics.getFavlist();
			if (list != null) {
				for (int j = 0; j < list.size(); j++) {
					AlbumPhotoInfo check = list.get(j);
					if (check.ID != null && info.ID != null) {
						if (check.ID.equals(info.ID)) {
							favFlg = true;
							break;
						}
					}
				}
			}
		}

		// 選択アルバムだったらチェック・お気に入り画像だった場合はお気に入りの背景にする。
		checkFlg = false;
		// The same ID match against checkID decides selection; an empty list leaves the cell
		// unselected.
		for (int j = 0; j < checkID.size();j++) {
			AlbumPhotoInfo check = checkID.get(j);
			if (check.ID == null || info.ID == null)
				continue;
			if (check.ID.equals(info.ID)) {
				checkFlg = true;
				break;
			}
		}

		// A selected cell gets flg_set false and joins activity.gridList, and an unselected one is
		// removed from it; these change at once, while the background change waits for the
		// handler.
		if (checkFlg) {
			flg_set = false;
			activity.handler.post(new Runnable() {
				@Override
				public void run() {
					if (favFlg)
						view.setBackgroundResource(check_back_on_fav);
					else
						view.setBackgroundResource(check_back_on);
				}
			});
			activity.gridList.add(this);
		} else {
			activity.handler.post(new Runnable() {
				@Override
				public void run() {
					if (favFlg)
						view.setBackgroundResource(check_back_off_fav);
					else
						view.setBackgroundResource(check_back_off);
				}
			});
			activity.gridList.remove(this);
		}
	}

	public boolean HasImage() {
		return hasImage;
	}

	/**
	 * 画像読み取り処理
	 */
	private Runnable getDeviceImage = new Runnable() {
		@Override
		public void run() {
			// Picks the thumbnail source from activity.table_id and the ID: the two video tables
			// first, then numeric media store IDs, then cached or generated thumbnails for any
			// other ID.
			try {
				// Video IDs are keys resolved to a media store row through MediaStoreManager; if
				// that lookup or parsing its _ID fails, the loader returns and the cell keeps its
				// current image.
				if ("video_album_table".equals(activity.table_id)) {
					long id = 0;
					try {
					 	String mediaStoreKey = info.ID;
					 	MediaStoreManager manager = MediaStoreManager.getInstance(activity.cr);
						MediaStoreManager.MediaStoreVideoData data = manager.getVideoData(mediaStoreKey);
						id = Long.parseLong(data._ID);
					} catch(Exception e) {
						e.printStackTrace();
						return;
					}
					setBitmap = MediaStore.Video.Thumbnails.getThumbnail(activity.cr, id,
							MediaStore.Video.Thumbnails.MICRO_KIND, null);
					// The decoded thumbnail is shown only when Util.canPlay accepts the ID's
					// extension; otherwise, or when no thumbnail exists, the movie placeholder is
					// shown.
					if (setBitmap != null
							&& Util.canPlay(Util.getExtention(info.ID)))
						activity.handler.post(new Runnable() {
							@Override
							public void run() {
								image.setImageBitmap(setBitmap);
								hasImage = true;
							}
						});
					else activity.handler.post(new Runnable() {
							@Override
							public void run() {
								image.setImageResource(R.drawable.movie);
								hasImage = true;
							}
						});
				}
				else if("video_secret_album_table".equals(activity.table_id)) {
					// These videos take their thumbnail from the file at thumbnailUrl instead of
					// the media store, with the same playable check as above.
					setBitmap = BitmapFactory.decodeFile(info.thumbnailUrl);
					if (setBitmap != null
							&& Util.canPlay(Util.getExtention(info.ID)))
						activity.handler.post(new Runnable() {
							@Override
							public void run() {
								image.setImageBitmap(setBitmap);
								hasImage = true;
							}
						});
					else activity.handler.post(new Runnable() {
							@Override
							public void run() {
								image.setImageResource(R.drawable.movie);
								hasImage = true;
							}
						});
				}
				else // 通常アルバムの場合
				if (StringUtils.isNumeric(info.ID)) {
					long id = Long.parseLong(info.ID);
					setBitmap = MediaStore.Images.Thumbnails.getThumbnail(activity.cr, id,
							MediaStore.Images.Thumbnails.MICRO_KIND, null);
					activity.handler.post(new Runnable() {
						@Override
						public void run() {
							image.setImageBitmap(setBitmap);
							hasImage = true;
						}
					});
				} else {
					// 上記以外のアルバムの場合 サムネイルの存在を確認（mixi）
					String thumb_path = null;
					try {
						// Other IDs are looked up in activity.thumList, which maps an ID to a
						// saved thumbnail file; lookup and decode failures are swallowed so the
						// code falls through to generating one.
						thumb_path = (String) activity.thumList.get(info.ID);
						if (thumb_path != null && thumb_path.length() > 0) {
							setBitmap = BitmapFactory.decodeFile(thumb_path);
						}
					} catch (Exception e) {
					}
					// サムネイルがある場合はそのまま表示
					if (setBitmap != null) {
						activity.handler.post(new Runnable() {
							@Override
							public void run() {
								image.setImageBitmap(setBitmap);
							}
						});
					} else {

						// サムネイルがない場合　→　撮影画像の場合画像を取得してサムネイルを保存した後に表示
						try {
							// 取得
							if (setBitmap == null)
								setBitmap = Util
										.getIcon(
												info.ID, (int)ParamCacheManager.getOrientation(activity.db, info.ID));

							// 表示
							if (setBitmap != null) {
								activity.handler.post(new Runnable() {
									@Override
									public void run() {
										image.setImageBitmap(setBitmap);
									}
								});

								// 保存
								saveThumnail(GridAlbum2.this.info.ID,
										setBitmap);

							} else {
								activity.handler.post(new Runnable() {
									@Override
									public void run() {
										image.setImageResource(R.drawable.broken);
									}
								});
							}
						} catch (OutOfMemoryError o) {
							o.printStackTrace();
							// After running out of memory the loader retries with an RGB_565
							// decode of the ID as a file path and scales it to 96 px wide; for a
							// 480 px wide image the factor is 0.2 and the height shrinks by the
							// same factor. If the decode returns null, getWidth throws, the
							// exception is swallowed and nothing is shown.
							System.gc();
							try {
								BitmapFactory.Options opt = new BitmapFactory.Options();
								opt.inPreferredConfig = Bitmap.Config.RGB_565;
								setBitmap = BitmapFactory.decodeFile(info.ID,
										opt);
								// 幅96にリサイズ
								Matrix matrix = new Matrix();
								float scale = 96.0F / setBitmap.getWidth();
								matrix.postScale(scale, scale);
								setBitmap = Bitmap.createBitmap(setBitmap, 0, 0,
										setBitmap.getWidth(),
										setBitmap.getHeight(), matrix, true);

							} catch (Exception e) {
							} catch (OutOfMemoryError e1) {
							}

							// 表示
							if (setBitmap != null) {
								activity.handler.post(new Runnable() {
									@Override
									public void run() {
										image.setImageBitmap(setBitmap);
									}
								});

								// 保存
								saveThumnail(GridAlbum2.this.info.ID,
										setBitmap);

							}
						}
					}
					// In this branch hasImage is set directly where the loader runs, not in a
					// posted runnable as in the others, and stays false when no thumbnail was
					// found.
					if (setBitmap != null)
						hasImage = true;
				}
			} catch (OutOfMemoryError oe) {
				oe.printStackTrace();
			} catch (Exception e) {

				activity.handler.post(new Runnable() {
					@Override
					public void run() {
						image.setImageBitmap(null);
					}
				});
			}
		}

	};

	public void setDB(SQLiteDatabase write) {
		dao = write;
	}

	/**
	 * Restores the unselected background, keeping the favorite variant, without touching flg_set
	 * or the activity's lists.
	 */
	public void checkOff() {
		activity.handler.post(new Runnable() {
			@Override
			public void run() {
				if (favFlg)
					view.setBackgroundResource(check_back_off_fav);
				else
					view.setBackgroundResource(check_back_off);
			}
		});
	}

	/**
	 * Creates the thumbnail directory on external storage with a .nomedia file so the media
	 * scanner skips it, then writes the bitmap as JPEG at quality 80 to the path from
	 * Util.getThumfilePath. The path is recorded in the database through dao and in
	 * activity.thumList under callPath, which the loader's cache lookup reads. A failure while
	 * writing propagates to the loader, whose outer catch clears the image.
	 */
	private void saveThumnail(String callPath, Bitmap setBitmap)
			throws Exception {
		// サムネイル作成
		// 自分自身にサムネイルを保存
		if (!(new File(Util.getExtRoot() + "/piqUp/images/.thum/"))
				.exists())
			(new File(Util.getExtRoot() + "/piqUp/images/.thum/"))
					.mkdirs();


		File nomedia = new File(Util.getExtRoot()
				+ "/piqUp/images/.thum" + File.separator + ".nomedia");
		if (!nomedia.exists()) {
			try {
				nomedia.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		String path = Util.getThumfilePath();
		OutputStream fOut = null;
		File file = new File(path);
		fOut = new FileOutputStream(file);
		setBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
		fOut.flush();
		fOut.close();
		byte[] temp = new byte[1];
		temp[0] = 32;

		DatabaseHelper.insertThumbs(dao, callPath,path, temp, 1);
		activity.thumList.put(callPath, path);
	}

}
