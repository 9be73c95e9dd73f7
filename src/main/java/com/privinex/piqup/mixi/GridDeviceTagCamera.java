/*
 * Renders one album cell for the camera screen's album picker, using the same layout as the
 * album-select cell but only the default, favorite and device icons. setActivity must be called
 * first, since setData posts its view updates through activity.handler. setData fills the cell
 * and, inside the posted runnable, records the shown name in albumName. On release, onTouchEvent
 * highlights the icon and passes position, info, this view and albumName to activity.setSelect.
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

import com.privinex.piqup.DisplayParam;
import com.privinex.piqup.GridButtonBase;
import com.privinex.piqup.R;

import java.net.URLDecoder;

/**
 * アルバムセレクト画面のGridView用　カスタムView
 * 
 */
public class GridDeviceTagCamera extends GridButtonBase {

	private LayoutInflater inflater;
	public CameraView activity;
	public ImageView defalt, fav_album, camera_btn_device_off;
	public TextView album_name;
	public ImageView shadow;
	public TextView cnt;
	private int position;
	public String path = null;
	public String ID = null;
	private AlbumInfo info;
	public RelativeLayout image_cover;
    /**
     * Stays "" until setData's runnable runs and on the device cell; otherwise holds album_name's
     * final text, which may be a localized resource string rather than info.name.
     */
    private String albumName = "";

    private static final String FAV_JP = "お気に入り";
    private static final String FAMILY_JP = "家族";
    private static final String FOOD_JP = "食事";
    private static final String KIDS_JP = "子供";

    private static final String FAV_EG = "Favorite";
    private static final String FAMILY_EG = "Family";
    private static final String FOOD_EG = "Food";
    private static final String KIDS_EG = "Kids";

	public GridDeviceTagCamera(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public GridDeviceTagCamera(Context context) {
		super(context);
		initialize(context);
	}

	private void initialize(Context context) {

		this.setGravity(Gravity.CENTER_HORIZONTAL);

		this.setOrientation(LinearLayout.VERTICAL);

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		RelativeLayout view = (RelativeLayout) inflater.inflate(
				R.layout.image_grid_albumselect2, null);
		defalt = (ImageView) view.findViewById(R.id.defalt);
		camera_btn_device_off = (ImageView) view
				.findViewById(R.id.camera_device);
		image_cover = (RelativeLayout) view.findViewById(R.id.image_cover);

		defalt = (ImageView) view.findViewById(R.id.defalt);
		fav_album = (ImageView) view.findViewById(R.id.fav_album);
		album_name = (TextView) view.findViewById(R.id.album_name);
		shadow = (ImageView) view.findViewById(R.id.shadow);
		cnt = (TextView) view.findViewById(R.id.cnt);

		this.addView(view);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			// The device cell switches to its pressed button; favorite lights both icons;
			// everything else, secret albums included, lights the default icon.
			if (info.album_id.equals("&&&DEVICE")) {
				camera_btn_device_off
						.setImageResource(R.drawable.camera_btn_device_on);

			} else if (info.album_id.equals("favorite_album")) {
				defalt.setImageResource(R.drawable.default_album_on);
				fav_album.setImageResource(R.drawable.kiniiri_album_on);
			} else {
				defalt.setImageResource(R.drawable.default_album_on);
			}

			activity.setSelect(position, info, this, albumName);

			break;
		}
		return super.onTouchEvent(event);
	}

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

				// Albums with a non-empty secret match no branch here or below, so they get no
				// icon, cover or text.
				if (info.album_id.equals("&&&DEVICE")) {
					camera_btn_device_off.setVisibility(View.VISIBLE);
				} else if (info.album_id.equals("favorite_album")) {
					defalt.setVisibility(View.VISIBLE);
					fav_album.setVisibility(View.VISIBLE);
				} else if (info.secret == null || info.secret.length() == 0) {
					defalt.setVisibility(View.VISIBLE);
				}
				// The device cell hides its name and leaves albumName as "".
				if (info.album_id.equals("&&&DEVICE")) {
					album_name.setVisibility(View.GONE);
				} else {
					if (info.album_id.equals("favorite_album")) {
						image_cover.setVisibility(View.VISIBLE);
						cnt.setText(info.mediaItemCount);
						album_name.setVisibility(View.GONE);
						// Example: "Family" or "家族" in the family branch below shows the
						// table_name_family resource; that localized text is what albumName
						// receives.
						if (FAV_EG.equals(info.name)
								|| FAV_JP.equals(info.name)) {
							album_name.setText(R.string.favorite_album2);
						} else {
							album_name.setText(info.name);
						}
					} else if (info.album_id.equals("album_family")) {
	                                                            
						image_cover.setVisibility(View.VISIBLE);
						cnt.setVisibility(View.VISIBLE);
						cnt.setText(info.mediaItemCount);
						if (FAMILY_EG.equals(info.name)
								|| FAMILY_JP.equals(info.name)) {
							album_name.setText(R.string.table_name_family);
						} else {
							album_name.setText(info.name);
						}
					} else if (info.album_id.equals("album_food")) {
	                                                                
						image_cover.setVisibility(View.VISIBLE);
						cnt.setVisibility(View.VISIBLE);
						cnt.setText(info.mediaItemCount);
						if (FOOD_EG.equals(info.name)
								|| FOOD_JP.equals(info.name)) {
							album_name.setText(R.string.table_name_food);
						} else {
							album_name.setText(info.name);
						}
					} else if (info.album_id.equals("album_kids")) {
	                                                          
						image_cover.setVisibility(View.VISIBLE);
						cnt.setVisibility(View.VISIBLE);
						cnt.setText(info.mediaItemCount);
						if (KIDS_EG.equals(info.name)
								|| KIDS_JP.equals(info.name)) {
							album_name.setText(R.string.table_name_kids);
						} else {
							album_name.setText(info.name);
						}

					} else if (info.secret == null || info.secret.length() == 0) {
						image_cover.setVisibility(View.VISIBLE);
						album_name.setText(info.name);
						cnt.setVisibility(View.VISIBLE);
						cnt.setText(info.mediaItemCount);
					}
					// Read back after setText so albumName matches what the cell shows, including
					// text set from a string resource.
					albumName = album_name.getText().toString();
				}
			}
		});

	}

	/**
	 * Stores the activity and sizes the icons; the device icon is sized from its "on" drawable.
	 */
	public void setActivity(CameraView activity) throws NullPointerException {
		this.activity = activity;
		// DPIに合わせて画像をリサイズ
		DisplayParam.reSizeDensity(activity, defalt, R.drawable.default_album);
		DisplayParam.reSizeDensity(activity, fav_album,
				R.drawable.kiniiri_album);
		DisplayParam.reSizeDensity(activity, camera_btn_device_off,
				R.drawable.camera_btn_device_on);
	}

	/**
	 * Kept only to be passed back through setSelect when the cell is released.
	 */
	public void setPosition(int position) throws NullPointerException {
		this.position = position;
	}

}
