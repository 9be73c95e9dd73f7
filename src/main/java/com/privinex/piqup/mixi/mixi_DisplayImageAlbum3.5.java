package com.privinex.piqup.mixi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;
import com.privinex.piqup.AdActivity;
import com.privinex.piqup.HttpUtil;
import com.privinex.piqup.R;
import com.privinex.piqup.ToastMaster;
import com.privinex.piqup.Util;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 写真を表示するクラス。
 * スライド機能。アルバムソート機能など
 * 
 *
 */
public class mixi_DisplayImageAlbum3 extends AdActivity implements View.OnTouchListener {

	/**アルバム内のすべてのデータ*/
	private	List<AlbumPhotoInfo> all_list = Collections.synchronizedList(new ArrayList<AlbumPhotoInfo>());
	/**チェックのはいったデータ (ソートしたときに使う)*/
	public List<AlbumPhotoInfo> check_list = Collections.synchronizedList(new ArrayList<AlbumPhotoInfo>());
	
	/**flurryのログ用パラメータ*/
	private Map<String, String> flurryMap = new HashMap<String, String>();
	/**アルバムの名前*/
	private String album_name;
	/**表示するアルバムid*/
	private String table_id;
	/**今表示している写真*/
	private int photoPosition;
	/**シークレットの時はseretがある*/
	public String secret = "";
	private int size;

	private ContentResolver cr;
	/**現在表示中の写真数*/
	private int photoSize;
	//全体設定用のデータ
	private SharedPreferences sPre;
	
	//両方のSharedPreferences
	private SharedPreferences.Editor editor;
	private int SLIDEINTERVAL = 500;
	
	/**削除ボタン*/
	private GridDeviceTagDisplayImageAlbum2 deleteIcon;
	/**開錠するボタン*/
	private GridDeviceTagDisplayImageAlbum2 kaijoIcon;
	
	/**gallery*/
	private ViewPager gallery;
	/**スライド間隔*/
	private int interval = 0;
	/**前回、選択していたデータ*/
	public SelectedAlbumItem prev = null;
	
	/**シークレットのパスワード*/
	private String password = "";
	private Activity me;
	
	private List<AlbumPhotoInfo> undoList = Collections.synchronizedList(new ArrayList<AlbumPhotoInfo>());
	private String undoAlbumId = ""; 
	private boolean undoArchiveflg = false;
	private GridDeviceTagDisplayImageAlbum2 currentView;
	private Bitmap setBitmap;
	
	
	
	
	class SelectedAlbumItem{
		
		public int position;
		public AlbumInfo info;
		
		public SelectedAlbumItem(int position , AlbumInfo info){
			this.position = position;
			this.info = info;
		}
	}
	
	
	
	/*オプション設定*/
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int checkedItem = -1;
		switch(item.getItemId()){
		//スライドショー設定1
		case 1:
			AlertDialog.Builder dialog1 = new AlertDialog.Builder(me);
			dialog1.setTitle(R.string.photo_slide_interval);
			CharSequence resList1[] ={getString(R.string.slideshow_slow),getString(R.string.slideshow_nomal),getString(R.string.slideshow_fast)};
			// The three slide speeds map to indices 0..2 as 700, 500, 400; any other stored value
			// leaves checkedItem at -1, so the dialog opens with nothing selected.
			if(SLIDEINTERVAL==700){
				checkedItem = 0;
			}else if(SLIDEINTERVAL==500){
				checkedItem = 1;
			}else if(SLIDEINTERVAL==400){
				checkedItem = 2;
			}
			dialog1.setSingleChoiceItems(resList1, checkedItem, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which){
					case 0:
						SLIDEINTERVAL = 700;
						break;
					case 1:
						SLIDEINTERVAL = 500;
						break;
					case 2:
						SLIDEINTERVAL = 400;
						break;
					}
					// The chosen speed is written at once with commit(), so it survives even if
					// the activity is finished before the next save.
					editor.putInt("SLIDEPHOTOINTERVAL", SLIDEINTERVAL).commit();
					dialog.dismiss();
				}
			});
			dialog1.create().show();
			break;
		
		case 2:
			// Reads the stored slideshow interval, defaulting to 2500 when none has been saved
			// yet; only 5000, 2500 and 1000 select a radio item.
			interval = sPre.getInt("SLIDESHOWINTERVAL", 2500);
			
			if(interval==5000){
				checkedItem = 0;
			}else if(interval==2500){
				checkedItem = 1;
			}else if(interval==1000){
				checkedItem = 2;
			}
			AlertDialog.Builder dialog2 = new AlertDialog.Builder(me);
			dialog2.setTitle(R.string.slideshow_interval);
			CharSequence resList2[] ={getString(R.string.slideshow_slow),getString(R.string.slideshow_nomal),getString(R.string.slideshow_fast)};
			dialog2.setSingleChoiceItems(resList2, checkedItem, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which){
					case 0:
						interval = 5000;
						break;
					case 1:
						interval = 2500;
						break;
					case 2:
						interval = 1000;
						break;
					}
					// editor must already exist here; it is only assigned in this file by the
					// slideshow-order case, so this write depends on it being set up elsewhere
					// first.
					editor.putInt("SLIDESHOWINTERVAL", interval).commit();
					dialog.dismiss();
				}
			});
			dialog2.create().show();
			break;
		//ローテーション
		case 6:
			// photoPosition must be a valid index into all_list; an out-of-range position throws
			// before the rotation is stored.
			AlbumPhotoInfo photodata = all_list.get(photoPosition);
			Util.updateRotate(db, cr,photodata.ID);
			// The adapter is replaced rather than refreshed so every page is rebuilt with the new
			// rotation, then the pager is moved back to the same photo without animation.
			gallery.setAdapter(new GalleryAdapter(photoSize));
			gallery.setCurrentItem(photoPosition , false);
			break;
		//編集
		case 7:
			Util.getExtention(all_list.get(photoPosition).ID).toLowerCase();
			removeDialog(2);
			showDialog(2);
			break;
		case 8:
			removeDialog(6);
			showDialog(6);
			break;
		case 3:
			AlertDialog.Builder dialog3 = new AlertDialog.Builder(me);
			dialog3.setMessage(R.string.album_cover_set_alert);
			dialog3.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface paramDialogInterface, int paramInt) {
					AlbumPhotoInfo info = all_list.get(photoPosition);
					String filePath = info.ID;
					
					// The cover path is stored in a preferences file named after the album id, so
					// each album keeps its own COVER_PATH entry.
					SharedPreferences pref = getSharedPreferences(table_id, MODE_PRIVATE);
					pref.edit().putString("COVER_PATH", filePath).commit();
					Toast.makeText(me, R.string.album_cover_set_result, Toast.LENGTH_SHORT).show();
				}
			});
			dialog3.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface paramDialogInterface, int paramInt) {
					paramDialogInterface.dismiss();
				}
			});
			dialog3.create().show();
			break;
		case 4:
			AlertDialog.Builder alert = new AlertDialog.Builder(me);
			alert.setMessage(getString(R.string.set_wallpaper_alert));
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					WallpaperManager myWallpaperManager = WallpaperManager.getInstance(getApplicationContext());
					try {
						AlbumPhotoInfo info = all_list.get(photoPosition);
						String filePath = info.ID;
						// The wallpaper uses the rotated image; a null bitmap is silently skipped,
						// yet the finish toast below is still shown.
						Bitmap bmp = getRotateImage(info);
						if(bmp != null){
							myWallpaperManager.setBitmap(bmp);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					Toast.makeText(me, R.string.set_wallpaper_finish, Toast.LENGTH_SHORT).show();
				}
			});
			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alert.create().show();
			break;
		case 5:
			showDialog(1);
			break;
		case 9:
			AlbumPhotoInfo info = all_list.get(photoPosition);
			String ID2 = info.ID;
			Intent photoIntent = new Intent();
			photoIntent.setType("image/*");
			photoIntent.setAction(Intent.ACTION_SEND);
			File file = new File(ID2);
			// Sharing only starts when the file still exists on disk; otherwise the menu item does
			// nothing.
			if (file.exists()) {
				photoIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				startActivityForResult(photoIntent, 6293);
			}
			break;
		case 10:
			// Re-binds sPre and editor to the SLIDESHOW preferences file, so later reads and
			// writes through these fields go to that file.
			sPre = getSharedPreferences("SLIDESHOW", MODE_PRIVATE);
			editor = sPre.edit();
			// Order defaults to index 1 when unset; the stored value is the dialog index itself (0
			// or 1).
			checkedItem = sPre.getInt("SLIDESHOWORDER", 1);
			AlertDialog.Builder slideOrderDialog = new AlertDialog.Builder(me);
			slideOrderDialog.setTitle(R.string.slideshow_order);
			CharSequence rostringList[] = { getString(R.string.slideshow_order1), getString(R.string.slideshow_order2) };
			slideOrderDialog.setSingleChoiceItems(rostringList, checkedItem,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					editor.putInt("SLIDESHOWORDER", which).commit();
					dialog.dismiss();
				}
			});
			slideOrderDialog.create().show();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**アルバム作成、ソートに渡しデータをまとめる*/
	public void albumMake(){
		// The checked ids are handed over through a static list, which is replaced each call so
		// stale selections from a previous sort are dropped.
		mixi_Statics.checkID = new ArrayList<String>();
		for (AlbumPhotoInfo data : check_list) {
			mixi_Statics.checkID.add(data.ID);
		}
		
		// finish() is called before the intent is built; the activity still starts the next screen
		// because finish only takes effect after this method returns.
		finish();
		Intent intent = new Intent();
		intent.setClass(me, mixi_Album_new.class);
		intent.putExtra("SORTDISPLAY", true);
		// SORT is only added when at least one photo was checked; SORTDISPLAY is always sent.
		if(mixi_Statics.checkID.size()>0){
			intent.putExtra("SORT", true);
		}
		intent.putExtra("album_id", table_id);
		intent.putExtra("tag", album_name);
		intent.putExtra("secret", secret);
		startActivity(intent);
	}
	
	
	
	
	
	/**アルバムから写真をきりはなす*/
	public void deletePhoto(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(me);
		CharSequence[] deleteMode = {getResources().getString(R.string.delete_from_album),getResources().getString(R.string.delete_archive),getResources().getString(R.string.delete_file),getResources().getString(R.string.back)};
		// Item order matters: which 0 removes from the album, 1 moves to the archive, 2 deletes
		// the files, 3 is back.
		dialog.setItems(deleteMode,new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog , int which){
				AlertDialog.Builder alert = new AlertDialog.Builder(me);
				switch(which){
				
				//アルバムから削除
				case 0:
					dialog.dismiss();
					alert.setMessage(getString(R.string.remove_alert));
					alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							RemoveTask task = new RemoveTask();
							task.execute(0);
						}
					});
					alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Every cancel path restores the delete icon image so the button does
							// not stay in its pressed state.
							deleteIcon.delete.setImageResource(R.drawable.delete_album);
						}
					});
					alert.setOnCancelListener(new DialogInterface.OnCancelListener(){
						public void onCancel(DialogInterface dialog){
							dialog.dismiss();
							deleteIcon.delete.setImageResource(R.drawable.delete_album);
						}
					});
					alert.create().show();
					break;
					//アーカイブアルバムへ移動(exclusionに)
				case 1:
					dialog.dismiss();
					alert.setMessage(R.string.archive_sort_alert);
					alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Archiving goes through goToDirectory with a fixed "exclusion" album
							// target at position 0.
							prev = new SelectedAlbumItem(0, new AlbumInfo("exclusion", "", "", ""));
							goToDirectory();
						}
					});
					alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							deleteIcon.delete.setImageResource(R.drawable.delete_album);
						}
					});
					alert.setOnCancelListener(new DialogInterface.OnCancelListener(){
						public void onCancel(DialogInterface dialog){
							dialog.dismiss();
							deleteIcon.delete.setImageResource(R.drawable.delete_album);
						}
					});
					alert.create().show();
					break;
				case 2:
					alert.setMessage(getString(R.string.delete_from_device2 , mixi_DisplayImageAlbum3.this.check_list.size()));
					alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Deleting from the device takes the secret path whenever secret is
							// non-empty; null and empty both count as non-secret.
							if(!(secret==null || secret.length()==0)){
								DeleteSecretTask2 task2 = new DeleteSecretTask2(); 
								task2.execute(0);
							}else{
								DeleteTask2 task1 = new DeleteTask2();
								task1.execute(0);
							}
						}
					});
					alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							deleteIcon.delete.setImageResource(R.drawable.delete_album);
						}
					});
					alert.setOnCancelListener(new DialogInterface.OnCancelListener(){
						public void onCancel(DialogInterface dialog){
							dialog.dismiss();
							deleteIcon.delete.setImageResource(R.drawable.delete_album);
						}
					});
					alert.create().show();
					break;
				case 3:
					dialog.dismiss();
					deleteIcon.delete.setImageResource(R.drawable.delete_album);
					break;
				}
			}
		});
		
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog){
				dialog.dismiss();
				deleteIcon.delete.setImageResource(R.drawable.delete_album);
			}
		});
		dialog.create().show();
	}
	
	/**シークレットが長押し削除するときの処理*/
	public void deletePhotoSecret(){
		AlertDialog.Builder alert = new AlertDialog.Builder(me);
		alert.setMessage(getString(R.string.delete_from_device2 , check_list.size()));
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				DeleteSecretTask2 task2 = new DeleteSecretTask2(); 
				task2.execute(0);
			}
		});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				deleteIcon.delete.setImageResource(R.drawable.delete_album);
			}
		});
		alert.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog){
				dialog.dismiss();
				deleteIcon.delete.setImageResource(R.drawable.delete_album);
			}
		});
		alert.create().show();
	}
	
	/**シークレット　解除ボタンが押されたときの処理*/
	public void secretKaijo(){
		// Release from secret is allowed for 1 to 20 checked photos; more than 20 and zero each
		// get their own toast.
		if(check_list.size()>0 && check_list.size()<=20){
			AlertDialog.Builder alert = new AlertDialog.Builder(me);
			alert.setMessage(R.string.secret_galley_back_msg);
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					SecretTable_To_Device task = new SecretTable_To_Device();
					task.execute(0);
				}
			});
			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					kaijoIcon.kaijo.setImageResource(R.drawable.kaijo);
				}
			});
			alert.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialog){
					dialog.dismiss();
					kaijoIcon.kaijo.setImageResource(R.drawable.kaijo);
				}
			});
			alert.create().show();
		}else if(check_list.size()>20){
			ToastMaster.makeText(me, me.getResources().getString(R.string.sort_secret_alert2), Toast.LENGTH_SHORT).show();
		}else{
			ToastMaster.makeText(me, me.getResources().getString(R.string.release_nophotos), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**アルバムにして表示*/
	public void setSelect(final int position,final AlbumInfo info , final GridDeviceTagDisplayImageAlbum2 view){
		try {
		// Moving to the "exclusion" album asks for confirmation first; other albums proceed at
		// once.
		if("exclusion".equals(info.album_id)){
			AlertDialog.Builder alert = new AlertDialog.Builder(me);
			alert.setMessage(R.string.archive_sort_alert);
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					prev = new SelectedAlbumItem(position,info);
					
					if (prev != null && prev.info != null && view!=null) {
						currentView = view;
						undoList = Collections.synchronizedList(new ArrayList<AlbumPhotoInfo>());
						undoAlbumId = "";
						undoArchiveflg = false;
						
						// undoList shares the same list object as check_list rather than a copy,
						// so later changes to check_list show up in it too; the fresh list created
						// above is discarded.
						undoList = check_list;
						undoAlbumId = info.album_id;

						goToDirectory();
					}else {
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
			alert.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialog){
					dialog.dismiss();
					view.archive.setImageResource(R.drawable.archive_album);
					view.defalt.setImageResource(R.drawable.album_archive);
				}
			});
			alert.create().show();
		}else{
			prev = new SelectedAlbumItem(position,info);
			
			if (prev != null && prev.info != null && view!=null) {
				currentView = view;
				undoList = Collections.synchronizedList(new ArrayList<AlbumPhotoInfo>());
				undoAlbumId = "";
				undoArchiveflg = false;
				
				undoList = check_list;
				undoAlbumId = info.album_id;
				
				// A secret album needs its password dialog first and accepts at most 20 photos per
				// move; plain albums move directly.
				if(prev.info.secret!=null && prev.info.secret.length()>0){
					if(check_list.size()>20){
						Toast.makeText(me, R.string.sort_secret_alert, Toast.LENGTH_SHORT).show();
					}else{
						password = prev.info.secret;
						showDialog(0);
					}
				}else{
					goToDirectory();
				}
			}else {
				ToastMaster.makeText(me, me.getResources().getString(R.string.select_noalbum), Toast.LENGTH_SHORT).show();
			}
		}
		}catch(NullPointerException e){
			e.printStackTrace();
			InitialView task = new InitialView();
			task.execute(0);
			prev = new SelectedAlbumItem(position,info);
		}
	}


	
	private void goToDirectory(){
		
		//flurryのデータ
		new Thread(new Runnable(){
			@Override
			public void run() {
				FlurryAgent.logEvent("sort_num", flurryMap);
			}
		}).start();
		
		if(HttpUtil.isConnected(me)){
			new Thread(new Runnable(){
				@Override
				public void run() {
					logPost();
				}
			}).start();
		}
		
		// prev must be set before calling; a null prev or prev.info throws here.
		String album_id = prev.info.album_id;
		if(prev.info.secret!=null && prev.info.secret.length()!=0){
			//シークレットの時
			Device_To_SecretTable task = new Device_To_SecretTable(album_id);
			task.execute(0);
		}else{
			// The "&&&PRINT" target is skipped, so choosing it starts no move task.
			if(!album_id.equals("&&&PRINT")){
				Device_To_AlbumTable2 task = new Device_To_AlbumTable2(album_id);
				task.execute(0);
			}
		}
	}
}
