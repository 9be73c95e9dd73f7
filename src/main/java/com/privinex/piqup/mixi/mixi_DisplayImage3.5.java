package com.privinex.piqup.mixi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.privinex.piqup.AdActivity;
import com.privinex.piqup.DatabaseHelper;
import com.privinex.piqup.HttpUtil;
import com.privinex.piqup.R;
import com.privinex.piqup.ToastMaster;
import com.privinex.piqup.Util;
import com.privinex.piqup.manager.ParamCacheManager;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class mixi_DisplayImage3 extends AdActivity implements View.OnTouchListener {
	private Activity me;
	private ViewPager gallery;
	private int photoSize;
	private int photoPosition;
	private int position;
	private GridDeviceTagDisplayImage2 deleteIcon;
	private GridDeviceTagDisplayImage2 currentView;
	public SelectedAlbumItem prev;
	private String password;
	private List < String > undoList;
	private String undoAlbumId;
	private boolean undoArchiveflg;
	private int SLIDEINTERVAL;
	private SharedPreferences sPre;
	private SharedPreferences.Editor editor;
	private boolean needClear;
	private RelativeLayout sort;
	private RelativeLayout slideshow_btn;
	private RelativeLayout next_btn;
	private RelativeLayout prev_btn;
	private RelativeLayout full_btn;
	private RelativeLayout mode_bg;
	private ImageView comment_btn;
	private ContentResolver cr;
	private ImageView photo_sort;
	private List<String> ID_list;
	private Map<String,String> flurryMap;
	private int interval;

	class SelectedAlbumItem {
		public int position;
		public AlbumInfo info;
		public SelectedAlbumItem(int position, AlbumInfo info) {
			this.position = position;
			this.info = info;
		}
	}

	private TextView check_count;

	private void back() {
		Intent intent = new Intent();
		// The activity is finished before the next one is started; the intent is still launched
		// afterwards, so the extras set below must be complete before startActivity at the end.
		this.finish();
		SharedPreferences sharedPre = getSharedPreferences(
				"DISPLAY", Context.MODE_PRIVATE);
		// The "DEVICE_REF_MODE" flag picks the screen to return to; when it was never written the
		// list view is the default.
		final boolean isDeviceList = sharedPre.getBoolean("DEVICE_REF_MODE", true);
		if (isDeviceList) {
			intent.setClass(me, mixi_Device3.class);
			// Grid and latest-list caches are dropped only when needClear is set, so the list
			// screen rebuilds from fresh data after changes made here.
			if (needClear) {
				ParamCacheManager.clearGridCache();
				ParamCacheManager.clearLatestList();
			}
		} else {
			intent.setClass(me, mixi_Device_Cal.class);
			Date date = null;
			if (ParamCacheManager.getGallerylist() != null) {
				// Finds the current photo's entry by path to open the calendar on its month; the
				// first entry whose date parses wins, and entries with unparsable dates are
				// skipped.
				for (AlbumPhotoInfo o : ParamCacheManager.getGallerylist()) {
					if (ID_list.get(photoPosition).equals(o.ID)) {
						SimpleDateFormat sdf = Util.getDbFormatter();
						try {
							date = sdf.parse(o.date);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						if (date != null){
							break;
						}
					}
				}
			}
			// With no match or no parsable date the calendar falls back to the current year and
			// month.
			Calendar cal = GregorianCalendar.getInstance();
			if ( date != null ){
				cal.setTime(date);
			}
			int currentYear = cal.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, so a photo dated in March passes 2.
			int currentMonth = cal.get(Calendar.MONTH);
			intent.putExtra("KEY_CURRENT_YEAR",  currentYear);
			intent.putExtra("KEY_CURRENT_MONTH", currentMonth);
		}
		startActivity(intent);
	}

	/**
	 * Copies the content at t_uri to a sibling file named s plus ".t" in 4096-byte chunks; any
	 * exception returns false, and the streams are closed only on the success path.
	 */
	public boolean cpTo_SD(String s, Uri t_uri) {
		final String cp_path = s + ".t";
		final File cp_file = new File(cp_path);
		try {
			final InputStream in = cr.openInputStream(t_uri);
			final OutputStream out = new FileOutputStream(cp_file);
			final byte[] buf = new byte[4096];
			for (;;) {
				final int r = in.read(buf);
				if (-1 == r) {
					break;
				}
				out.write(buf, 0, r);
			}
			in.close();
			out.close();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		final boolean ret = super.onCreateOptionsMenu(menu);
		// When there is no photo at the current index no items are added, so the menu keeps only
		// what the superclass supplied.
		if (this.ID_list == null || this.ID_list.size() <= this.position) {
			return ret;
		}
		final String fname = this.ID_list.get(this.position).toString();
		menu.add(1, 8, 1, R.string.info);
		menu.add(1, 9, 1, R.string.edit);
		// Rotate is offered on every device unless notDateAddedDevice is set, in which case only
		// files with EXIF data get it.
		if ( !mixi_Statics.notDateAddedDevice || (mixi_Statics.notDateAddedDevice && Util.hasExif(fname))){
			menu.add(1, 6, 1, R.string.rotate);
		}
		menu.add(1, 7, 1, getString(R.string.comment_edit));
		menu.add(1, 3, 1, getString(R.string.set_wallpaper));
		menu.add(1, 5, 1, getString(R.string.thum_remake_single));
		menu.add(1, 4, 1, R.string.change_date);
		menu.add(1, 1, 1,  getString(R.string.photo_slide_interval));
		menu.add(1, 2, 1,  getString(R.string.slideshow_interval));
		menu.add(1, 10, 1, R.string.slideshow_order);
		return ret;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// Items 1 to 4 are hidden when the list is empty; findItem assumes those items were added
		// by onCreateOptionsMenu.
		if (this.ID_list == null || this.ID_list.size() == 0) {
			menu.findItem(1).setVisible(false);
			menu.findItem(2).setVisible(false);
			menu.findItem(3).setVisible(false);
			menu.findItem(4).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(final MenuItem item) {
		this.getSharedPreferences("USRINFO", 0);
		int check;
		switch (item.getItemId()) {
		case 1:
			final AlertDialog.Builder dialog1 = new AlertDialog.Builder(
					this.me);
			dialog1.setTitle(R.string.photo_slide_interval);
			CharSequence[] resList1 = { getString(R.string.slideshow_slow),
					getString(R.string.slideshow_nomal),
					getString(R.string.slideshow_fast) };
			// Only 700, 500 and 400 ms map to a preselected choice; any other stored value shows
			// no selection (-1).
			if (SLIDEINTERVAL == 700) {
				check = 0;
			} else if (SLIDEINTERVAL == 500) {
				 check = 1;
			}  else if (SLIDEINTERVAL == 400) {
				check = 2;
			}
			else {
				check = -1;
			}

			dialog1.setSingleChoiceItems(resList1, check,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							switch (which) {
							case 0:
								SLIDEINTERVAL = 700;
								 break;
							case 1:
								 SLIDEINTERVAL = 500;
								 break;
							case 2:
								 SLIDEINTERVAL = 400;
								break;
							default:
								 break;
							}
							dialog.dismiss();
							// editor is the field assigned elsewhere; a choice here is written
							// under "SLIDEPHOTOINTERVAL" and persisted immediately with commit.
							editor.putInt("SLIDEPHOTOINTERVAL",
									SLIDEINTERVAL).commit();
						}
					});
			dialog1.create().show();
			break;
		case 2:

			// The slideshow interval lives in the "SLIDESHOW" preferences, defaulting to 2500 ms
			// (the "normal" choice, index 1).
			sPre = getSharedPreferences("SLIDESHOW", 0);
			editor = sPre.edit();
			interval = sPre.getInt("SLIDESHOWINTERVAL", 2500);
			if (interval == 5000) {
				 check = 0;
			} else if (interval == 2500) {
				 check = 1;
			} else if (interval == 1000) {
				 check = 2;
			} else {
				check = -1;
			}
			final AlertDialog.Builder dialog2 = new AlertDialog.Builder(
					this.me);
			dialog2.setTitle(R.string.slideshow_interval);
			CharSequence[] resList2 = { getString(R.string.slideshow_slow),
					getString(R.string.slideshow_nomal),
					getString(R.string.slideshow_fast) };

			dialog2.setSingleChoiceItems(resList2, check,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							switch (which) {
							case 0:
								 interval = 5000;
								 break;
							case 1:
								 interval = 2500;
								 break;
							case 2:
								 interval = 1000;
								 break;
							default:
								 break;
							}
							// The value is written even if which falls outside 0 to 2, in which
							// case the previous interval is stored again.
							editor.putInt("SLIDESHOWINTERVAL", interval)
							.commit();
							dialog.dismiss();
						}
					});
			dialog2.create().show();
			break;
		case 3:

			final AlertDialog.Builder alert = new AlertDialog.Builder(me);
			alert.setMessage(getString(R.string.set_wallpaper_alert));
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					final WallpaperManager myWallpaperManager = WallpaperManager
					.getInstance(getApplicationContext());
					try {
						// photoPosition is read when OK is pressed, not when the menu opened, so
						// the wallpaper is the photo shown at that moment.
						final String ID = ID_list.get(photoPosition);
						final Bitmap bmp = getRotateImage(ID);
						myWallpaperManager.setBitmap(bmp);
					} catch (IOException e) {
						e.printStackTrace();
					}
					// The finish toast is shown even when setBitmap threw an IOException.
					Toast.makeText(me, R.string.set_wallpaper_finish,Toast.LENGTH_SHORT).show();

				}
			});
			alert.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			alert.create().show();
			break;
		case 4:
			Util.getExtention(this.ID_list.get(this.photoPosition)).toLowerCase();
			// Removing the dialog first forces showDialog to rebuild it with the current photo
			// rather than reuse a cached instance.
			this.removeDialog(2);
			this.showDialog(2);


			break;
		case 5:
			// An index past the list end leaves the screen instead of reloading a missing entry.
			if (this.ID_list == null
					|| this.ID_list.size() <= this.photoPosition) {
				back();
				break;
			}
			DatabaseHelper.reloadImage(db, this.ID_list
					.get(this.photoPosition));
			break;
		case 6:
			if (this.ID_list == null
					|| this.ID_list.size() <= this.photoPosition) {
				back();
				break;
			}
			final String ID = this.ID_list.get(this.photoPosition);
			Util.updateRotate(db, cr, ID);
			// The latest list is cleared and rebuilt, and a new adapter is set, so the rotated
			// image replaces cached bitmaps; the pager is then returned to the same photo without
			// animation.
			ParamCacheManager.clearLatestList();
			ParamCacheManager.getLatestList();
			DatabaseHelper.reloadImage(db, ID);
			this.gallery.setAdapter(new GalleryAdapter(this.photoSize));
			this.gallery.setCurrentItem(this.photoPosition, false);
			break;

		case 7:
			this.showDialog(1);
			break;
		case 8:
			this.removeDialog(5);
			this.showDialog(5);
			break;
		case 9:

			final String ID2 = this.ID_list.get(this.photoPosition);
			final Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction("android.intent.action.SEND");
			final File file = new File(ID2);
			if (file.exists()) {
				intent.putExtra("android.intent.extra.STREAM", Uri.fromFile(file));
				// The share intent is only started when the file still exists on disk.
				this.startActivityForResult(intent, 6293);
			}
			break;
		case 10:
			sPre = getSharedPreferences("SLIDESHOW", 0);
			editor = sPre.edit();
			// SLIDESHOWORDER is used directly as the checked index, so stored values must be 0 or
			// 1; the default 1 selects the second option.
			final int slidesetting = sPre.getInt("SLIDESHOWORDER", 1);
			final AlertDialog.Builder slideOrderDialog = new AlertDialog.Builder(me);
			slideOrderDialog.setTitle(R.string.slideshow_order);
			CharSequence[] resList3 = {getString(R.string.slideshow_order1), getString(R.string.slideshow_order2)};
			slideOrderDialog.setSingleChoiceItems(resList3, slidesetting, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					editor.putInt("SLIDESHOWORDER", which).commit();
					dialog.dismiss();
				}
			});
			slideOrderDialog.create().show();
			break;
		default:
			break;

		}
		return super.onOptionsItemSelected(item);
	}

	public void albumMake() {
		this.finish();
		Intent intent = new Intent();
		intent.setClass(me, mixi_Album_new.class);
		intent.putExtra("SORTDISPLAY", true);
		// "SORT" is added only when at least one photo is checked.
		if ( mixi_Statics.checkID != null && mixi_Statics.checkID.size() > 0 ){
			intent.putExtra("SORT", true);
		}
		startActivity(intent);
	}

	public void deletePhoto() {
		final AlertDialog.Builder dialog = new AlertDialog.Builder(me);
		CharSequence[] dia = {
				getResources().getString(R.string.delete_archive),
				getResources().getString(R.string.delete_file),
				getResources().getString(R.string.back) };
		dialog.setItems(dia, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				final AlertDialog.Builder alert = new AlertDialog.Builder(me);
				switch (which) {
				case 0:
					dialog.dismiss();
					alert.setMessage(R.string.archive_sort_alert);
					alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Archiving is done as a move into the pseudo-album with id
							// "exclusion".
							prev = new SelectedAlbumItem(0, new AlbumInfo("exclusion", "", "", ""));
							goToDirectory();
						}
					});
					alert.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
							deleteIcon.delete.setImageResource(R.drawable.delete_album);
						}
					});
					alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface maindialog) {
							maindialog.dismiss();
							deleteIcon.delete.setImageResource(R.drawable.delete_album);
						}
					});
					alert.create().show();
					break;
				case 1:

					dialog.dismiss();
					// The confirmation text includes the count of checked photos, so checkID must
					// be non-null here.
					alert.setMessage(getString(R.string.delete_from_device2,
							mixi_Statics.checkID.size()));
					alert.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							final DeleteTask2 task = new DeleteTask2();
							task.execute(0);
						}
					});
					alert.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
							deleteIcon.delete.setImageResource(R.drawable.delete_album);
						}
					});
					alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface maindialog) {
							maindialog.dismiss();
							deleteIcon.delete.setImageResource(R.drawable.delete_album);
						}
					});
					alert.create().show();
					break;
				case 2:
					dialog.dismiss();
					deleteIcon.delete.setImageResource(R.drawable.delete_album);
					break;
				default:
					break;
				}

			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface maindialog) {
				maindialog.dismiss();
				deleteIcon.delete.setImageResource(R.drawable.delete_album);
			}
		});
		dialog.create().show();
	}

	public void setSelect(final int position, final AlbumInfo info,
			final GridDeviceTagDisplayImage2 view) {
		try {
			if ("exclusion".equals(info.album_id)) {
				AlertDialog.Builder alert = new AlertDialog.Builder(me);
				alert.setMessage(R.string.archive_sort_alert);
				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prev = new SelectedAlbumItem(position, info);
						if (prev != null && prev.info != null && view != null) {
							currentView = view;
							undoList = new ArrayList<String>();
							undoAlbumId = "";
							undoArchiveflg = false;
							// undoList is a reference to the shared checkID list, not a copy; the
							// ArrayList created just above is discarded.
							undoList = mixi_Statics.checkID;
							undoAlbumId = info.album_id;
							goToDirectory();
						} else {
							ToastMaster.makeText(me, me.getResources().getString(R.string.select_noalbum), Toast.LENGTH_SHORT).show();
						}
					}
				});
				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						view.archive.setImageResource(R.drawable.archive_album);
						view.defalt.setImageResource(R.drawable.album_archive);
					}
				});
				alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						view.archive.setImageResource(R.drawable.archive_album);
						view.defalt.setImageResource(R.drawable.album_archive);
					}
				});
				alert.create().show();
			} else {
				prev = new SelectedAlbumItem(position, info);
				if (prev != null && prev.info != null && view != null) {
					currentView = view;
					undoList = new ArrayList<String>();
					undoAlbumId = "";
					undoArchiveflg = false;
					undoList = mixi_Statics.checkID;
					undoAlbumId = info.album_id;
					if (prev.info.secret != null
							&& prev.info.secret.length() > 0) {
						// Moving more than 20 checked photos into a secret album is refused with a
						// toast; otherwise the album's secret is kept and the password dialog (id
						// 0) is shown.
						if (mixi_Statics.checkID.size() > 20) {
							Toast.makeText(me, R.string.sort_secret_alert, Toast.LENGTH_SHORT).show();
						} else {
							password = prev.info.secret;
							showDialog(0);
						}
					} else {
						goToDirectory();
					}
				} else {
					ToastMaster.makeText(me, me.getResources().getString(R.string.select_noalbum), Toast.LENGTH_SHORT).show();
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
			final InitialView task = new InitialView();
			task.execute(0);
			prev = new SelectedAlbumItem(position, info);
		}
	}

	private void goToDirectory() {
		//モードによってアルバムに移動する処理
		//Flurryにログを飛ばすだけの処理
		new Thread(new Runnable() {
			public void run() {
				FlurryAgent.logEvent("sort_num", flurryMap);
			}
		}).start();

		// The server log post is skipped for auReleaseFlg builds and when offline; it runs on its
		// own thread because it does network I/O.
		if( !mixi_Statics.auReleaseFlg){
			if (HttpUtil.isConnected(me)) {
				new Thread( new Runnable(){
					public void run() {
						logPost();
					}
				}).start();
			}
		}

		final String album_id = prev.info.album_id;
		// Albums without a secret use the plain album table task; any non-empty secret routes to
		// the secret table task.
		if (prev.info.secret == null || prev.info.secret.length() == 0) {
			final Device_To_AlbumTable task = new Device_To_AlbumTable(album_id);
			task.execute(0);
		} else {
			final Device_To_SecretTable task = new Device_To_SecretTable(album_id);
			task.execute(0);
		}
	}

	private void moveToSecretAlbum() {

		// Checked and loaded lists are replaced with new empty lists before leaving, so the next
		// screen starts with nothing selected.
		mixi_Statics.checkID = new ArrayList<String>();
		mixi_Statics.all_list = new ArrayList<>();
		check_count.setText("0");
		check_count.setVisibility(View.GONE);
		this.finish();
		Intent intent = new Intent();
		intent.setClass(me, mixi_Album_Directory3.class);
		intent.putExtra("set", false);
		intent.putExtra("tag", prev.info.name);
		intent.putExtra("album_id", prev.info.album_id);
		intent.putExtra("device", true);
		intent.putExtra("secret", password);
		startActivity(intent);
	}

	private void logPost(){
		if( mixi_Statics.auReleaseFlg){
			return;
		}

		SharedPreferences pref = getSharedPreferences("USRINFO", 0);
		String user_id_String = pref.getString("USRID", "");
		// No post is sent until a user id has been stored under "USRID".
		if ( user_id_String == null || user_id_String.length() <= 0 ){
			return;
		}

		HashMap<String,String> postMap = new HashMap<String,String>();
		postMap.put("user_id", user_id_String);
		postMap.put("device", getString(R.string.device));
		postMap.put("app_id", getString(R.string.app_id));

		HttpUtil util = new HttpUtil(me);
		util.doPost("/log/make-album-setting/", util.createParamater(postMap));
	}

	// Switches the screen into sorting mode: shows the mode bar and hides the navigation buttons
	private void seiriModeOn() {
		slideIn2(mode_bg, 400, 0);
		sort.setBackgroundColor(Color.WHITE);
		photo_sort.setImageResource(R.drawable.seiri_on);
		comment_btn.setVisibility(View.GONE);
		check_count.setVisibility(View.VISIBLE);
		slideOut(next_btn);
		slideOut(prev_btn);
		slideOut(slideshow_btn);
		slideOut(full_btn);
	}

}
