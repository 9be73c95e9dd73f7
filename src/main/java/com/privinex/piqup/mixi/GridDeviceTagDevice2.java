/*
 * Renders one item of an album-picker grid and reports taps on it to the host mixi_Device3
 * activity. The constructor inflates a layout of badge images, a name label, a count label and a
 * shadow, and reads two display preferences. setActivity, setData and setPosition fill the fields
 * that drawing and touch handling rely on. setActivity must come first, because setData posts its
 * view changes to the activity's handler. On touch release, a photo-target item switches its
 * badges to their on-state and asks the activity to delete, upload or select this album; if no
 * photos are checked, a toast is shown instead.
 */
package com.privinex.piqup.mixi;

import android.app.Activity;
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

/**
 * アルバム選択グリッドの1項目
 */
public class GridDeviceTagDevice2 extends GridButtonBase {

	/** カレントアクティビティ */
	public mixi_Device3 activity = null;
	/** インフレータ */
	private LayoutInflater inflater = null;

	/** デフォルトバッジ */
	public ImageView defalt = null;
	/** 秘密バッジ */
	public ImageView lock_album = null;
	/** 削除バッジ */
	public ImageView delete = null;
	/** 自動アップバッジ */
	public ImageView upload = null;
	/** 新規アルバムバッジ */
	public ImageView new_album = null;
	/** マイフェイバリットバッジ */
	public ImageView fav_album = null;
	/** アーカイブバッジ */
	public ImageView archive = null;

	/** 次へ矢印 */
	public ImageView next_arrow = null;

	/** 前へ矢印 */
	public ImageView prev_arrow = null;

	/**
	 * Cover container, made visible by setData for named albums but not for the special items such
	 * as delete, upload, new album, archive and the prev/next arrows.
	 */
	public RelativeLayout image_cover = null;

	public String path = null;
	public TextView album_name = null;
	public TextView cnt;
	private ImageView shadow;
	public String ID = null;
	
	private static final String FAV_JP = "お気に入り";
	private static final String FAV_EG = "Favorite";
	
	private static final String FAMILY_JP = "家族";
	private static final String FAMILY_EG = "Family";
	
	private static final String FOOD_JP = "食事";
	private static final String FOOD_EG = "Food";
	
	private static final String KIDS_JP = "子供";
	private static final String KIDS_EG = "Kids";
	
	/**
	 * Read once in initialize from the DISPLAY preferences; when it is false, albums with a
	 * non-empty secret show no badge and no text.
	 */
	private boolean secretDisplayFlg = false;//秘密フォルダ表示フラグ
	
	/**
	 * Set by setData and read by onTouchEvent, so a touch before setData would dereference null.
	 */
	private AlbumInfo info;
	/**
	 * Passed back unchanged to activity.setSelect when this item is tapped.
	 */
	private int position;

	public GridDeviceTagDevice2(Context context) {
		super(context);
		this.initialize(context);
	}

	public GridDeviceTagDevice2(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initialize(context);
	}

	private void initialize(Context context) {
		super.setGravity(Gravity.CENTER_HORIZONTAL);
		super.setOrientation(LinearLayout.VERTICAL);
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The layout is inflated without a parent and only attached by addView at the end of
		// initialize, after every child lookup is done.
		RelativeLayout layout = (RelativeLayout) this.inflater.inflate(
				R.layout.image_grid_albumselect2, null);
		
		//選択時のバッジ
		defalt = (ImageView) layout.findViewById(R.id.defalt);
		
		image_cover = (RelativeLayout) layout.findViewById(R.id.image_cover);
		//選択時のバッジ
		defalt = (ImageView) layout.findViewById(R.id.defalt);
		//秘密
		lock_album = (ImageView) layout
				.findViewById(R.id.lock_album);
		//選択時写真削除
		delete = (ImageView) layout.findViewById(R.id.delete);
		//選択時写真自動アップ
		upload = (ImageView) layout.findViewById(R.id.print);
		//新規アルバム バッジ
		new_album = (ImageView) layout.findViewById(R.id.new_album);
		//マイフェイバリット バッジ
		fav_album = (ImageView) layout.findViewById(R.id.fav_album);
		//アーカイブ バッジ
		archive = (ImageView) layout.findViewById(R.id.archive);
		//フォトデータの切り替え(次)
		next_arrow = (ImageView) layout.findViewById(R.id.next_arrow);
		//フォトデータの切り替え(前)
		prev_arrow = (ImageView) layout.findViewById(R.id.prev_arrow);
		//アルバムのタイトル
		album_name = (TextView) layout.findViewById(R.id.album_name);

		shadow = (ImageView) layout.findViewById(R.id.shadow);
		//枚数
		cnt = (TextView)layout.findViewById(R.id.cnt);
		
		//秘密フォルダ表示フラグをセットする。
		SharedPreferences data = context.getSharedPreferences("DISPLAY",Activity.MODE_PRIVATE);//////////秘密フォルダの表示／非表示///////////
		// A missing key defaults to true, so secret albums are shown unless the user turned them
		// off.
		secretDisplayFlg = data.getBoolean("SECRETDISPLAY", true);
		
		//////////アルバムテキスト白／黒///////////
		SharedPreferences data2 = context.getSharedPreferences("DISPLAY",Activity.MODE_PRIVATE);
		// Defaults to false; only a stored true recolours the album name, otherwise the layout's
		// own text colour stays.
		boolean albumTextColorFlg = data2.getBoolean("ALBUMTEXTCOLOR", false);	
		if(albumTextColorFlg){
			int ColorInt = getResources().getColor(R.color.back);//色変換	
			album_name.setTextColor(ColorInt);
		}
		
		
		this.addView(layout);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// ACTION_DOWN does nothing special; all work happens on ACTION_UP, which then falls
		// through into default and reaches the final super call.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_UP:
			
		
				
				//前後アイコン、新規アルバムはバッジを表示しない
				if(info.album_id.equals("&&&PREV") || info.album_id.equals("&&&NEXT")){
					// Prev and next arrows get no badge and no call to the activity here; they go
					// straight to the base class handling.
					return super.onTouchEvent(event);
					
				}
				else if("&&&NEWALBUM".equals(info.album_id)){
					// Creating a new album needs no checked photos, so this branch runs before the
					// checkID test.
					activity.albumMake();//新規アルバム作成
					return super.onTouchEvent(event);
					
				}else{
					
				/** タッチ位置の保持 */
				activity.xPointTo = event.getX();
				// These are the touch coordinates inside this item view, stored on the activity
				// for its later use.
				activity.yPointTo = event.getY();
				
				//写真が1枚以上選択されていたらバッジを表示する。
				if (activity.checkID.size() > 0) {

					// Each branch swaps an off-state drawable for its on-state one. The order
					// matches setData, so a secret album whose badges were never shown, because
					// secretDisplayFlg is false, gets no change here either.
					if (info.album_id.equals("exclusion")) {
						//アーカイブ時表示ON
						defalt.setImageResource(R.drawable.album_archive_on);
						archive.setImageResource(R.drawable.archive_album_on);
					} else if (info.album_id.equals("&&&DELETE")) {
						//ゴミ箱押下時の変化
						delete.setImageResource(R.drawable.delete_album_on);

					} else if (info.album_id.equals("&&&PRINT")) {
						//自動アップロード押下時変化
						upload.setImageResource(R.drawable.upload_album_on);

					} else if (info.album_id.equals("&&&NEWALBUM")) {
						//新規アルバム表示ON
						defalt.setImageResource(R.drawable.default_album_on);
						new_album.setImageResource(R.drawable.make_album_on);
						
					} else if (info.album_id.equals("favorite_album")) {
						defalt.setImageResource(R.drawable.default_album_on);
						fav_album.setImageResource(R.drawable.kiniiri_album_on);

					} else if(info.secret == null || info.secret.length() == 0){
						//デフォルト
						defalt.setImageResource(R.drawable.default_album_on);

					}else if(secretDisplayFlg){
						//秘密
						defalt.setImageResource(R.drawable.default_album_on);
						lock_album.setImageResource(R.drawable.locked_on);
					}
				}else{
					//枚数非選択アラート
					Toast.makeText(activity, activity.getResources().getString(R.string.check_nophotos), Toast.LENGTH_SHORT).show();
					// With nothing checked, this break leaves the switch, so no delete, upload or
					// select call is made.
					break;
				}

			// クリックされたTouchEventのアルバム情報を伝達する。
			
			//写真削除
			if ("&&&DELETE".equals(info.album_id)) {
				// The dispatch below is reached only when at least one photo is checked; any other
				// album id, including favorite, family and exclusion, goes to setSelect.
				activity.deletePhoto();
			}
			//自動アップロード
			else if ("&&&PRINT".equals(info.album_id)) {
				activity.uploadPhoto();
			}
			//アルバム選択
			else {
				activity.setSelect(position, info, this);
			}

				}
		default:
			break;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * アルバム情報をセットする。
	 * 
	 * @param info
	 *            アルバム情報
	 * @throws NullPointerException
	 */
	public void setData(final AlbumInfo info) throws NullPointerException {
		// Album names of at least two characters that begin with "@@" are URL-decoded. Every "@@"
		// is removed, not just the leading one. For example "@@Tokyo%20Trip" becomes "Tokyo Trip",
		// and a "+" would also turn into a space.
		this.info = info;
		//@@付きのアルバム名をデコードする
		if(info.name.length()>1 && "@@".equals(info.name.substring(0, 2))){
			info.name = URLDecoder.decode(info.name.replace("@@", ""));
		}
		
		// バッジとテキストをセットする。
		((mixi_Device3)activity).handler.post(new Runnable() {
			@Override
			public void run() {
				// Runs later on the handler's thread. The branches are checked in the same order
				// as in onTouchEvent, and only the first match shows its badges.
				if(info.album_id.equals("&&&PREV")){
					//戻る
					prev_arrow.setVisibility(View.VISIBLE);
					
				}else if(info.album_id.equals("&&&NEXT")){
					//次へ
					next_arrow.setVisibility(View.VISIBLE);
					
				}else if (info.album_id.equals("exclusion")) {
					//アーカイブ
					defalt.setImageResource(R.drawable.album_archive);
					defalt.setVisibility(View.VISIBLE);
					archive.setVisibility(View.VISIBLE);
					
				} else if (info.album_id.equals("&&&DELETE")) {
					//ゴミ箱
					delete.setVisibility(View.VISIBLE);

				} else if (info.album_id.equals("&&&PRINT")) {
					//自動アップロード
					if(mixi_Statics.auReleaseFlg){
						// The au release hides the print badge; the others show it.
						upload.setVisibility(View.GONE);
					}else{
						// Only the visibility is chosen here; the on-state image is set on touch.
						upload.setVisibility(View.VISIBLE);
					}

				} else if (info.album_id.equals("&&&NEWALBUM")) {
					//新規アルバム
					defalt.setVisibility(View.VISIBLE);
					new_album.setVisibility(View.VISIBLE);
					

				} else if (info.album_id.equals("favorite_album")) {
					//マイフェイバリット
					defalt.setVisibility(View.VISIBLE);
					fav_album.setVisibility(View.VISIBLE);

				} else if(info.secret == null || info.secret.length() == 0){
					//デフォルト
					defalt.setVisibility(View.VISIBLE);

				}else if(secretDisplayFlg){
					//秘密
					defalt.setVisibility(View.VISIBLE);
					lock_album.setVisibility(View.VISIBLE);
					
				}

				//写真切り替えタグの場合テキストなし
				if (info.album_id.equals("&&&PREV") || info.album_id.equals("&&&NEXT")) {
					// Arrow items show only their arrow, with no name and no shadow.
					album_name.setVisibility(View.GONE);
					shadow.setVisibility(View.GONE);
	
				}else{
					//ゴミ箱、自動アップ、新規アルバムはテキストを変更しない
					if("&&&DELETE".equals(info.album_id) || "&&&PRINT".equals(info.album_id)
							|| "&&&NEWALBUM".equals(info.album_id)){
					//myFavorite
					}else if(info.album_id.equals("favorite_album")){
						// The favorite album shows its count, but its name label is hidden even
						// though its text is still set below.
						image_cover.setVisibility(View.VISIBLE);
						cnt.setText(info.mediaItemCount);//枚数
						album_name.setVisibility(View.GONE);

						// Built-in album names stored in either English or Japanese are replaced
						// by the localized string resource. A user-renamed album keeps its own
						// name, for example "Family" shows R.string.table_name_family, but
						// "Grandparents" shows as typed.
						if(("Favorite").equals(info.name) || ("お気に入り").equals(info.name)){
							album_name.setText(R.string.favorite_album2);
						}else{
							album_name.setText(info.name);
						}
					}else if(info.album_id.equals("album_family")){
						image_cover.setVisibility(View.VISIBLE);
						cnt.setVisibility(View.VISIBLE);
						cnt.setText(info.mediaItemCount);//枚数
						if(("Family").equals(info.name) || ("家族").equals(info.name)){
							album_name.setText(R.string.table_name_family);
						}else{
							album_name.setText(info.name);
						}
					}else if(info.album_id.equals("album_food")){
						image_cover.setVisibility(View.VISIBLE);
						cnt.setVisibility(View.VISIBLE);
						cnt.setText(info.mediaItemCount);//枚数
						if(("Food").equals(info.name) || ("食事").equals(info.name)){
							album_name.setText(R.string.table_name_food);
						}else{
							album_name.setText(info.name);
						}
					}else if(info.album_id.equals("album_kids")){
						image_cover.setVisibility(View.VISIBLE);
						cnt.setVisibility(View.VISIBLE);
						cnt.setText(info.mediaItemCount);//枚数
						if(("Kids").equals(info.name) || ("子供").equals(info.name)){
							album_name.setText(R.string.table_name_kids);
						}else{
							album_name.setText(info.name);
						}
					//除外フォルダはテキストを変更しない
					}else if(info.album_id.equals("exclusion")){
					//秘密フォルダ
					}else if(info.secret == null || info.secret.length() == 0){
						//秘密フォルダ以外
						image_cover.setVisibility(View.VISIBLE);
						// Ordinary albums, meaning those with a null or empty secret, show cover,
						// name and count.
						album_name.setText(info.name);
						cnt.setVisibility(View.VISIBLE);
						cnt.setText(info.mediaItemCount);
					}else if(secretDisplayFlg){
						//秘密フォルダ
						image_cover.setVisibility(View.VISIBLE);
						album_name.setText(info.name);
						// INVISIBLE hides the count of a secret album but keeps its space, so the
						// label layout matches other items.
						cnt.setVisibility(View.INVISIBLE);
						
					}
				}
			}
		});
	}

	/**
	 * アルバムタップ時のアクティビティを登録する。
	 * 
	 * @param activity
	 *            アルバムタップ時にコールするアクティビティ
	 * @throws NullPointerException
	 */ 
	public void setActivity(mixi_Device3 activity)
			throws NullPointerException {
		
		// Must be set before setData and before any touch, since both dereference activity without
		// a null check.
		this.activity = activity;
		
		//densityによってdrawableをリサイズする
		DisplayParam.reSizeDensity(activity, this.defalt, R.drawable.default_album);
		DisplayParam.reSizeDensity(activity, this.lock_album, R.drawable.locked);
		DisplayParam.reSizeDensity(activity, this.delete, R.drawable.delete_album);
		DisplayParam.reSizeDensity(activity, this.new_album, R.drawable.make_album);
		DisplayParam.reSizeDensity(activity, this.fav_album, R.drawable.kiniiri_album);
		DisplayParam.reSizeDensity(activity, this.archive, R.drawable.archive_album);
		DisplayParam.reSizeDensity(activity, this.upload, R.drawable.upload_album);
		
		
	}
	/**
	 * アルバムの位置を指定する。
	 * 
	 * @param position
	 *            アルバムの位置
	 * @throws NullPointerException
	 */
	public void setPosition(int position) throws NullPointerException {
		this.position = position;
	}
}
