/*
 * Shows one album cell on the album-select screen and turns a tap on it into an action on the
 * hosting activity. initialize inflates a shared layout, keeps references to its icons and reads
 * two display preferences. setActivity must run before setData and before any touch, since both go
 * through activity. setData stores the AlbumInfo and posts a runnable to activity.handler that
 * shows icons and labels according to album_id and secret. On release, onTouchEvent checks the
 * same album_id: it starts a new album, runs delete, upload or kaijo, or passes this cell and its
 * position to activity.setSelect.
 */
package com.privinex.piqup.mixi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privinex.piqup.DisplayParam;
import com.privinex.piqup.GridButtonBase;
import com.privinex.piqup.R;

import java.net.URLDecoder;

/**
 * アルバムセレクト画面のGridView用　カスタムView
 * 
 */
public class GridDeviceTagAlbum2 extends GridButtonBase {

	private LayoutInflater inflater;
	/**
	 * Set by setActivity; setData posts through its handler and onTouchEvent calls its methods and
	 * reads check_list and secret.
	 */
	public mixi_Album_Directory3 activity;
	public ImageView defalt, lock_album, delete, upload, remove, kaijo,
			new_album, fav_album, archive;
	public ImageView prev_arrow, next_arrow;
	public TextView album_name;
	private ImageView shadow;
	public TextView cnt;
	/**
	 * Index handed back unchanged to activity.setSelect so the activity knows which grid cell was
	 * tapped.
	 */
	private int position;
	public String path = null;
	public String ID = null;
	/**
	 * Set by setData; onTouchEvent reads album_id and secret from it, so setData must run before
	 * the cell gets touches.
	 */
	private AlbumInfo info;
	public RelativeLayout image_cover;
	/**
	 * Read once per instance, so a later preference change only affects cells built afterwards;
	 * when false, secret albums get no icon, label or highlight.
	 */
	private boolean secretDisplayFlg;
    /**
     * Built-in album names in Japanese and English; a stored name equal to either is replaced by a
     * localized string resource when shown.
     */
    private static final String FAV_JP = "お気に入り";
    private static final String FAMILY_JP = "家族";
    private static final String FOOD_JP = "食事";
    private static final String KIDS_JP = "子供";

    private static final String FAV_EG = "Favorite";
    private static final String FAMILY_EG = "Family";
    private static final String FOOD_EG = "Food";
    private static final String KIDS_EG = "Kids";

	public GridDeviceTagAlbum2(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public GridDeviceTagAlbum2(Context context) {
		super(context);
		initialize(context);
	}

	private void initialize(Context context) {

		this.setGravity(Gravity.CENTER_HORIZONTAL);

		this.setOrientation(LinearLayout.VERTICAL);

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated without a parent and then attached with addView at the end of this method;
		// every icon starts at its layout default visibility until setData reveals it.
		RelativeLayout view = (RelativeLayout) inflater.inflate(
				R.layout.image_grid_albumselect2, null);
		defalt = (ImageView) view.findViewById(R.id.defalt);
		image_cover = (RelativeLayout) view.findViewById(R.id.image_cover);

		defalt = (ImageView) view.findViewById(R.id.defalt);
		lock_album = (ImageView) view.findViewById(R.id.lock_album);
		delete = (ImageView) view.findViewById(R.id.delete);
		upload = (ImageView) view.findViewById(R.id.print);
		remove = (ImageView) view.findViewById(R.id.remove);
		new_album = (ImageView) view.findViewById(R.id.new_album);
		fav_album = (ImageView) view.findViewById(R.id.fav_album);
		archive = (ImageView) view.findViewById(R.id.archive);
		next_arrow = (ImageView) view.findViewById(R.id.next_arrow);
		prev_arrow = (ImageView) view.findViewById(R.id.prev_arrow);
		album_name = (TextView) view.findViewById(R.id.album_name);
		shadow = (ImageView) view.findViewById(R.id.shadow);
		cnt = (TextView) view.findViewById(R.id.cnt);
		kaijo = (ImageView) view.findViewById(R.id.kaijo);
		
		// ▼▼▼シークレットアルバム表示設定
		secretDisplayFlg = context.getSharedPreferences("DISPLAY",
				Context.MODE_PRIVATE).getBoolean("SECRETDISPLAY", true);
		// ▲▲▲シークレットアルバム表示設定
		
	    // ▼▼▼アルバム名色設定
	    boolean albumTextColorFlg = context.getSharedPreferences("DISPLAY",
	      Context.MODE_PRIVATE).getBoolean("ALBUMTEXTCOLOR", false);
	    // Defaults to false, so the name keeps the layout's color unless the preference is turned
	    // on.
	    if(albumTextColorFlg){
	      int color = getResources().getColor(R.color.back);
	      album_name.setTextColor(color);
	    }
	    // ▲▲▲アルバム名色設定

		this.addView(view);
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_UP:
			// Paging arrow cells do nothing on release in this view.
			if (info.album_id.equals("&&&PREV")
					|| info.album_id.equals("&&&NEXT")) {
				break;
			}
			// **************************************************************************
			// 新しくアルバムを作る場合の処理
			// **************************************************************************
			if ("&&&NEWALBUM".equals(info.album_id)) {
				// Checked before check_list, so a new album can be made with no photos selected.
				activity.albumMake();
				break;
			} 

			// **************************************************************************
			// アルバム内の写真が選択されている場合
			// **************************************************************************
			if (activity.check_list.size() > 0) {
				if (info.album_id.equals("exclusion")) {
					defalt.setImageResource(R.drawable.album_archive_on);
					archive.setImageResource(R.drawable.archive_album_on);
				} else if (info.album_id.equals("&&&DELETE")) {
					delete.setImageResource(R.drawable.delete_album_on);
				} else if (info.album_id.equals("&&&PRINT")) {
					upload.setImageResource(R.drawable.upload_album_on);
				} else if (info.album_id.equals("&&&KAIJO")) {
					kaijo.setImageResource(R.drawable.kaijo_on);				
				}else if (info.album_id.equals("&&&REMOVE")) {
					remove.setImageResource(R.drawable.hazusu_btn_on);
				} else if ("&&&NEWALBUM".equals(info.album_id)) {
					defalt.setImageResource(R.drawable.default_album_on);
					new_album.setImageResource(R.drawable.make_album_on);
				} else if (info.album_id.equals("favorite_album")) {
					defalt.setImageResource(R.drawable.default_album_on);
					fav_album.setImageResource(R.drawable.kiniiri_album_on);
				} else if (info.secret == null || info.secret.length() == 0) {
					defalt.setImageResource(R.drawable.default_album_on);
				} else if (info.secret != null && info.secret.length() != 0) {
					if (secretDisplayFlg) {
						defalt.setImageResource(R.drawable.default_album_on);
						lock_album.setImageResource(R.drawable.locked_on);
					}
				}
				if ("&&&DELETE".equals(info.album_id)) {
					// 表示中のアルバムがシークレットアルバムかどうか
					boolean secret = activity.secret != null
							&& activity.secret.length() != 0;
					if (!secret) {
						activity.deletePhoto();
					} else {
						activity.deletePhotoSecret();
					}
					// Delete, print and kaijo return here so they never reach setSelect.
					return super.onTouchEvent(event);
				}
				if ("&&&PRINT".equals(info.album_id)) {
					activity.uploadPhoto();
					return super.onTouchEvent(event);
				}

				if ("&&&KAIJO".equals(info.album_id)) {
					activity.secretKaijo();
					return super.onTouchEvent(event);
				}				

				// Remove, archive, favorite and regular albums land here with this view, so the
				// activity can act on this cell.
				activity.setSelect(position, info, this);

			// **************************************************************************
			// アルバム内の写真が未選択の場合
			// **************************************************************************
			} else {
				Toast.makeText(
						activity,
						activity.getResources().getString(
								R.string.check_nophotos), Toast.LENGTH_SHORT)
						.show();
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Decodes the name first, then defers all view changes to activity.handler, so they apply when
	 * that handler runs, not during this call.
	 */
	public void setData(AlbumInfo info) throws NullPointerException {

		this.info = info;

		// "@@"が含まれていたらデコードする。
		if (info.name.length() > 1) {
			if ("@@".equals(info.name.substring(0, 2))) {
				info.name = URLDecoder.decode(info.name.replace("@@", ""));
			}
		}
		activity.handler.post(new Runnable() {

			public void run() {
		        
				// The first chain picks which icon to show; the second below picks the name, count
				// and cover.
				if (info.album_id.equals("&&&PREV")) {
					prev_arrow.setVisibility(View.VISIBLE);
				} else if (info.album_id.equals("&&&NEXT")) {
					next_arrow.setVisibility(View.VISIBLE);
				} else if (info.album_id.equals("exclusion")) {
					defalt.setImageResource(R.drawable.album_archive);
					defalt.setVisibility(View.VISIBLE);					
					archive.setVisibility(View.VISIBLE);
				} else if (info.album_id.equals("&&&DELETE")) {
					delete.setVisibility(View.VISIBLE);
				} else if (info.album_id.equals("&&&PRINT")) {
					// When auReleaseFlg is set the upload cell stays hidden.
					if (mixi_Statics.auReleaseFlg) {
						upload.setVisibility(View.GONE);
					} else {
						upload.setVisibility(View.VISIBLE);
					}
				} else if (info.album_id.equals("&&&KAIJO")) {
					kaijo.setVisibility(View.VISIBLE);					
				}else if (info.album_id.equals("&&&REMOVE")) {
					remove.setVisibility(View.VISIBLE);
				} else if (info.album_id.equals("&&&NEWALBUM")) {
					defalt.setVisibility(View.VISIBLE);
					new_album.setVisibility(View.VISIBLE);
				} else if (info.album_id.equals("favorite_album")) {
					defalt.setVisibility(View.VISIBLE);
					fav_album.setVisibility(View.VISIBLE);
				} else if (info.secret == null || info.secret.length() == 0) {
					defalt.setVisibility(View.VISIBLE);					
				} else if (info.secret != null && info.secret.length() != 0) {
					if (secretDisplayFlg) {
						defalt.setVisibility(View.VISIBLE);
						lock_album.setVisibility(View.VISIBLE);
					}
				}
				// Arrow cells drop the name and shadow; action cells keep the layout's name state
				// and get no count or cover.
				if (info.album_id.equals("&&&PREV")
						|| info.album_id.equals("&&&NEXT")) {
					album_name.setVisibility(View.GONE);
					shadow.setVisibility(View.GONE);
				} else if ("&&&DELETE".equals(info.album_id)
						|| "&&&PRINT".equals(info.album_id) 
						|| "&&&KAIJO".equals(info.album_id)
						|| "&&&REMOVE".equals(info.album_id)
						|| "&&&NEWALBUM".equals(info.album_id)) {
					
				} else {
				if (info.album_id.equals("favorite_album")) {
					image_cover.setVisibility(View.VISIBLE);
					cnt.setText(info.mediaItemCount);	
					album_name.setVisibility(View.GONE);
					// Example: a stored name of "Favorite" or "お気に入り" shows the favorite_album2
					// resource in the device language; any other name is shown as stored.
					if (FAV_EG.equals(info.name) || FAV_JP.equals(info.name)){
						album_name.setText(R.string.favorite_album2);
					}else{
						album_name.setText(info.name);
					}  
				} else if (info.album_id.equals("album_family")) {
					                                 
					image_cover.setVisibility(View.VISIBLE);
					cnt.setVisibility(View.VISIBLE);
					cnt.setText(info.mediaItemCount);	
					if (FAMILY_EG.equals(info.name) || FAMILY_JP.equals(info.name)){
						album_name.setText(R.string.table_name_family);
					}else{
						album_name.setText(info.name);
					}  
				} else if (info.album_id.equals("album_food")) {
					   
					image_cover.setVisibility(View.VISIBLE);
					cnt.setVisibility(View.VISIBLE);
					cnt.setText(info.mediaItemCount);		
					if (FOOD_EG.equals(info.name) || FOOD_JP.equals(info.name)){
						album_name.setText(R.string.table_name_food);
					}else{
						album_name.setText(info.name);
					}  
				} else if (info.album_id.equals("album_kids")) {
					image_cover.setVisibility(View.VISIBLE);
					cnt.setVisibility(View.VISIBLE);
					cnt.setText(info.mediaItemCount);		
					if (KIDS_EG.equals(info.name) || KIDS_JP.equals(info.name)){
						album_name.setText(R.string.table_name_kids);
					}else{
						album_name.setText(info.name);
					}  
				} else if (info.album_id.equals("exclusion")) {
					
				} else if (info.secret == null || info.secret.length() == 0) {
					image_cover.setVisibility(View.VISIBLE);				
					album_name.setText(info.name);
					cnt.setVisibility(View.VISIBLE);
					cnt.setText(info.mediaItemCount);
				} else if (info.secret != null && info.secret.length() != 0) {
					if (secretDisplayFlg) {
						image_cover.setVisibility(View.VISIBLE);						
						album_name.setText(info.name);
						cnt.setVisibility(View.INVISIBLE);
					}
				}				
				}
			}
		});

	}

	/**
	 * Call before setData and before the cell can be touched, since both use the stored activity.
	 */
	public void setActivity(mixi_Album_Directory3 activity) {
		this.activity = activity;
		// DPIに合わせて画像をリサイズ
		DisplayParam.reSizeDensity(activity, defalt, R.drawable.default_album);
		DisplayParam.reSizeDensity(activity, lock_album, R.drawable.locked);
		DisplayParam.reSizeDensity(activity, delete, R.drawable.delete_album);
		DisplayParam.reSizeDensity(activity, upload, R.drawable.upload_album);
		DisplayParam.reSizeDensity(activity, kaijo, R.drawable.kaijo);		
		DisplayParam.reSizeDensity(activity, remove, R.drawable.hazusu_btn);
		DisplayParam.reSizeDensity(activity, new_album, R.drawable.make_album);
		DisplayParam.reSizeDensity(activity, fav_album,
				R.drawable.kiniiri_album);
		DisplayParam.reSizeDensity(activity, archive, R.drawable.archive_album);
	}

	/**
	 * Stored only to be passed back through setSelect on release.
	 */
	public void setPosition(int position) {
		this.position = position;
	}

}
