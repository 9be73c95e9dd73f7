/*
 * A grid cell that shows either one album or one action tile (prev/next arrows, new album, delete,
 * release, remove, print), picked by the album_id of the AlbumInfo passed to setData. setActivity
 * must come before setData and before any touch, because setData posts its view changes through
 * activity.handler and onTouchEvent calls back into the activity. setData decodes "@@"-prefixed
 * names, then on the handler shows the icons for the entry kind and fills in the cover, name and
 * count. On finger release, onTouchEvent switches the matching icons to their "on" drawables and
 * hands the action to the activity.
 */
package com.privinex.piqup.mixi;

import android.content.Context;
import android.content.SharedPreferences;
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

public class GridDeviceTagDisplayImageAlbum2 extends GridButtonBase {

	/**
	 * Null until setData runs; onTouchEvent reads info.album_id, so setData must precede any
	 * touch.
	 */
	private AlbumInfo info = null;
	/**
	 * Passed back to activity.setSelect so the activity knows which grid slot was chosen.
	 */
	private int position;
	public mixi_DisplayImageAlbum3 activity;
	private LayoutInflater inflater;
	/**
	 * Secret albums draw their icons, cover and name only while this is true; otherwise their cell
	 * stays blank and inert.
	 */
	private boolean secretDisplayFlg;
	public String path = null;
	public String ID = null;
	public RelativeLayout image_cover;
	public TextView album_name;
	public TextView cnt;
	private ImageView shadow;
	public ImageView new_album;
	public ImageView fav_album;
	
	public ImageView lock_album;
	public ImageView defalt;
	public ImageView archive;
	

	public ImageView remove;
	public ImageView delete;
	public ImageView kaijo;

	public ImageView prev_arrow;
	public ImageView next_arrow;

	/* アルバムの固定表示用文言 */
	private static final String FAV_EG = "Favorite";
	/**
	 * Default names of the fixed albums; a name equal to one of these is swapped for the localized
	 * string, while any other name counts as user-renamed and is shown unchanged.
	 */
	private static final String FAMILY_EG = "Family";
	private static final String KIDS_EG = "Kids";
	private static final String FOOD_EG = "Food";
	private static final String FAV_JP = "お気に入り";
	private static final String FAMILY_JP = "家族";
	private static final String KIDS_JP = "子供";
	private static final String FOOD_JP = "食事";
	
	public GridDeviceTagDisplayImageAlbum2(Context context) {
		super(context);
		initialize(context);
	}

	public GridDeviceTagDisplayImageAlbum2(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	/**
	 * Inflates the cell layout with no parent, keeps references to every overlay icon, then adds
	 * the layout as this view's only child.
	 */
	private void initialize(Context context) {
		setGravity(Gravity.CENTER_HORIZONTAL);
		setOrientation(LinearLayout.VERTICAL);
		// レイアウトインフレータを取得
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.image_grid_albumselect2,
				null);
		defalt = (ImageView) layout.findViewById(R.id.defalt);
		image_cover = (RelativeLayout)layout.findViewById(R.id.image_cover);
		defalt = (ImageView) layout.findViewById(R.id.defalt);
		
		lock_album = (ImageView) layout.findViewById(R.id.lock_album);
		delete = (ImageView) layout.findViewById(R.id.delete);
		remove = (ImageView) layout.findViewById(R.id.remove);
		new_album = (ImageView) layout.findViewById(R.id.new_album);
		fav_album = (ImageView) layout.findViewById(R.id.fav_album);
		
		archive = (ImageView) layout.findViewById(R.id.archive);
		next_arrow = (ImageView) layout.findViewById(R.id.next_arrow);
		prev_arrow = (ImageView) layout.findViewById(R.id.prev_arrow);
		album_name = (TextView)layout.findViewById(R.id.album_name);
		shadow = (ImageView)layout.findViewById(R.id.shadow);
		cnt = (TextView)layout.findViewById(R.id.cnt);
		kaijo = (ImageView) layout.findViewById(R.id.kaijo);

		// 濃い文字モードか読み込み
		SharedPreferences pref = context.getSharedPreferences("DISPLAY",
				Context.MODE_PRIVATE);
		// The "DISPLAY" preferences default to false, so album names keep the layout's color
		// unless ALBUMTEXTCOLOR has been set.
		boolean albumTextColorFlg = pref.getBoolean("ALBUMTEXTCOLOR", false);
		if (albumTextColorFlg){
			int color = getResources().getColor(R.color.back);
			album_name.setTextColor(color);
		}
		addView(layout);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {

		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;

		case MotionEvent.ACTION_UP: {
			// Prev/next tiles do nothing here on release; they fall through to the base class.
			if (!info.album_id.equals("&&&PREV") && !info.album_id.equals("&&&NEXT")) {
				// Making a new album is tested before the check list, so it works even when no
				// photo is checked.
				if ("&&&NEWALBUM".equals(info.album_id)) { // アルバム作成
					activity.albumMake();
				} else if (activity.check_list.size() > 0) {
					if (info.album_id.equals("exclusion")) {
						defalt.setImageResource(R.drawable.album_archive_on);
						archive.setImageResource(R.drawable.archive_album_on);
					} else if (info.album_id.equals("&&&DELETE")) {
						delete.setImageResource(R.drawable.delete_album_on);
					} else if (info.album_id.equals("&&&KAIJO")) { // 解除
						kaijo.setImageResource(R.drawable.kaijo_on);
					} else if (info.album_id.equals("&&&REMOVE")) { // 外す　ボタン
						remove.setImageResource(R.drawable.hazusu_btn_on);
					} else if (info.album_id.equals("&&&NEWALBUM")) { // 作成時
						defalt.setImageResource(R.drawable.default_album_on);
						new_album.setImageResource(R.drawable.make_album_on);
					} else if (info.album_id.equals("favorite_album")) { // お気に入り
						defalt.setImageResource(R.drawable.default_album_on);
						fav_album.setImageResource(R.drawable.kiniiri_album_on);
					} else if (info.secret != null && info.secret.length() != 0) { //シークレットアルバム
						if (secretDisplayFlg) { //シークレット表示時
							defalt.setImageResource(R.drawable.default_album_on);
							lock_album.setImageResource(R.drawable.locked_on);
						}
					} else {
						defalt.setImageResource(R.drawable.default_album_on);
					}

					// After the highlight, the action is dispatched. Delete goes to the secret
					// variant when the activity has a non-empty secret, release calls secretKaijo,
					// and any other tile selects itself through setSelect with its position.
					if ("&&&DELETE".equals(info.album_id)) { // 削除ボタン
						if (activity.secret != null
								&& activity.secret.length() != 0) { // シークレット画面時
							activity.deletePhotoSecret();
						} else {
							activity.deletePhoto();
						}
					} else if ("&&&KAIJO".equals(info.album_id)) { // 解除ボタン
						activity.secretKaijo();
					} else {
						activity.setSelect(position, info, this);
					}

				} else {
					Toast.makeText(activity,
							activity.getResources().getString(R.string.check_nophotos),
							Toast.LENGTH_SHORT).show();
				}
	            // Both branches end in the base class result, so the base class still handles its
	            // own release processing.
	            return super.onTouchEvent(e);
			}
		}
            break;

		case MotionEvent.ACTION_MOVE:
			break;
		}

        return super.onTouchEvent(e);
	}

	public void setData(AlbumInfo info) throws NullPointerException {
		this.info = info;

		// The length check guards substring(0, 2) on one-character names. replace strips every
		// "@@", not only the prefix, before URL-decoding; "@@My%20Trip" becomes "My Trip". The
		// decoded name is written back into the shared AlbumInfo.
		if (info.name.length()>1 && "@@".equals(info.name.substring(0, 2))){ //「@@」付きの名称はデコードする
			info.name = URLDecoder.decode(info.name.replace("@@", ""));
		}
		
		// Changes to the views are queued on the activity's handler instead of being made directly
		// in this call; the runnable reads the info passed to this call.
		activity.handler.post(new Runnable() {
				
			public void run() {
				// First chain: choose which overlay icons to make visible for this entry kind.
				if (info.album_id.equals("&&&PREV")) {
					prev_arrow.setVisibility(View.VISIBLE);
				} else if (info.album_id.equals("&&&NEXT")) {
					next_arrow.setVisibility(View.VISIBLE);
				} else if (info.album_id.equals("exclusion")) { // 除外アルバム
					defalt.setImageResource(R.drawable.album_archive);
					defalt.setVisibility(View.VISIBLE);
					archive.setVisibility(View.VISIBLE);
				} else if (info.album_id.equals("&&&DELETE")) { // 削除
					delete.setVisibility(View.VISIBLE);
				} else if (info.album_id.equals("&&&PRINT")) { // プリント
					// Print has no field, so its view is looked up by id each time.
					findViewById(R.id.print).setVisibility(View.VISIBLE);
				} else if (info.album_id.equals("&&&KAIJO")) { // 解除
					kaijo.setVisibility(View.VISIBLE);
				} else if (info.album_id.equals("&&&REMOVE")) { // 外す　ボタン
					remove.setVisibility(View.VISIBLE);
				} else if (info.album_id.equals("&&&NEWALBUM")) { // 作成
					defalt.setVisibility(View.VISIBLE);
					new_album.setVisibility(View.VISIBLE);
				} else if (info.album_id.equals("favorite_album")) { // 固定アルバム
					defalt.setVisibility(View.VISIBLE);
					fav_album.setVisibility(View.VISIBLE);
				} else if (info.secret != null && info.secret.length() != 0) { //シークレットアルバム
					if (secretDisplayFlg) { //シークレット表示時
						defalt.setVisibility(View.VISIBLE);
						lock_album.setVisibility(View.VISIBLE);
					}
				} else {
					defalt.setVisibility(View.VISIBLE);
				}
				
				// Second chain: name, cover and count. Arrow tiles hide the name and shadow.
				if (info.album_id.equals("&&&PREV") || info.album_id.equals("&&&NEXT")) {
					album_name.setVisibility(View.GONE);
					shadow.setVisibility(View.GONE);
				} else 	if ("&&&DELETE".equals(info.album_id) || "&&&KAIJO".equals(info.album_id) || "&&&REMOVE".equals(info.album_id) 
						|| "&&&NEWALBUM".equals(info.album_id) || "&&&PRINT".equals(info.album_id)) {
				} else 	if (info.album_id.equals("favorite_album")){ //固定アルバム
					image_cover.setVisibility(View.VISIBLE);
					cnt.setText(info.mediaItemCount);
					album_name.setVisibility(View.GONE); //アルバム名のTextViewは表示しない
					if (FAV_EG.equals(info.name) || FAV_JP.equals(info.name)) {
						album_name.setText(R.string.favorite_album2); //言語ごとの文言を表示
					}
					else {
						album_name.setText(info.name); //変更された名称を表示
					}
				}
				else if (info.album_id.equals("album_family")){ //固定アルバム
					image_cover.setVisibility(View.VISIBLE);
					cnt.setVisibility(View.VISIBLE);
					cnt.setText(info.mediaItemCount);
					// For example, a name of "家族" or "Family" shows R.string.table_name_family,
					// while "Grandparents" is shown as stored.
					if (FAMILY_EG.equals(info.name) || FAMILY_JP.equals(info.name)) {
						album_name.setText(R.string.table_name_family); //言語ごとの文言を表示
					}
					else {
						album_name.setText(info.name); //変更された名称を表示
					}
				}
				else if (info.album_id.equals("album_food")){ //固定アルバム
					image_cover.setVisibility(View.VISIBLE);
					cnt.setVisibility(View.VISIBLE);
					cnt.setText(info.mediaItemCount);
					if (FOOD_EG.equals(info.name) || FOOD_JP.equals(info.name)) {
						album_name.setText(R.string.table_name_food); //言語ごとの文言を表示
					}
					else {
						album_name.setText(info.name); //変更された名称を表示
					}
				}
				else if (info.album_id.equals("album_kids")){ //固定アルバム
					image_cover.setVisibility(View.VISIBLE);
					cnt.setVisibility(View.VISIBLE);
					cnt.setText(info.mediaItemCount);
					if (KIDS_EG.equals(info.name) || KIDS_JP.equals(info.name)) {
						album_name.setText(R.string.table_name_kids); //言語ごとの文言を表示
					}
					else {
						album_name.setText(info.name); //変更された名称を表示
					}
				}
				else if (info.album_id.equals("exclusion")) {
				} else if (info.secret == null || info.secret.length() == 0) {
					image_cover.setVisibility(View.VISIBLE);
					album_name.setText(info.name);
					cnt.setVisibility(View.VISIBLE);
					cnt.setText(info.mediaItemCount);
				} else { //シークレットアルバム
					if (secretDisplayFlg) { //シークレット表示している時
						image_cover.setVisibility(View.VISIBLE);
						album_name.setText(info.name);
						// Secret albums hide the count with INVISIBLE, so the view still takes its
						// space in the layout.
						cnt.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
	}

	/**
	 * Scales each overlay icon with DisplayParam.reSizeDensity against its base drawable. It
	 * relies on the views found in initialize, which both constructors run first.
	 */
	public void setActivity(mixi_DisplayImageAlbum3 activity) throws NullPointerException {
		this.activity = activity;
		
		// リサイズ
		DisplayParam.reSizeDensity(activity, defalt, R.drawable.default_album);
		DisplayParam.reSizeDensity(activity, lock_album, R.drawable.locked);
		DisplayParam.reSizeDensity(activity, delete, R.drawable.delete_album);
		DisplayParam.reSizeDensity(activity, kaijo, R.drawable.kaijo);
		DisplayParam.reSizeDensity(activity, remove, R.drawable.hazusu_btn);
		DisplayParam.reSizeDensity(activity, new_album, R.drawable.make_album);
		DisplayParam.reSizeDensity(activity, fav_album, R.drawable.kiniiri_album);
		DisplayParam.reSizeDensity(activity, archive, R.drawable.archive_album);
		DisplayParam.reSizeDensity(activity, findViewById(R.id.print), R.drawable.upload_album);
	}

	public void setPosition(int position) throws NullPointerException {
		this.position = position;
	}
	
}
