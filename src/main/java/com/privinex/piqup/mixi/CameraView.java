/*
 * Camera screen that previews on a SurfaceView and saves each shot as a JPEG in a fixed folder. It
 * records each shot in MediaStore and, unless the device entry is selected, adds it to the chosen
 * album. The camera is opened in onResume and released in onPause. The preview starts once both
 * the camera and a valid surface exist, whichever comes second. A strip of cells lists the device
 * entry first, then the albums without a password, leaving out the two video tables; setSelect
 * swaps the images of the new and previous cells and updates the label.
 */
package com.privinex.piqup.mixi;

import android.content.ContentValues;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privinex.piqup.AdActivity;
import com.privinex.piqup.DBUtils;
import com.privinex.piqup.Def;
import com.privinex.piqup.R;
import com.privinex.piqup.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * カメラ画面
 *  撮った写真は piqUp Camera フォルダに保存し、選択中のアルバムにも登録する。
 *  アルバムは下の一覧(GridDeviceTagCamera)から選ぶ。端末(&&&DEVICE)を選ぶとフォルダに保存するだけ。
 *  起動時の tag / album_id があればそのアルバムを選択しておく。
 */
public class CameraView extends AdActivity implements SurfaceHolder.Callback {

	/** 端末(アルバムに登録しない)を表すID */
	private static final String DEVICE_ID = "&&&DEVICE";

	/** GridDeviceTagCamera が画面更新に使う */
	public Handler handler = new Handler();

	private Camera camera;
	private SurfaceHolder holder;
	/**
	 * Blocks a second takePicture until the callback for the first one has run.
	 */
	private boolean taking = false;

	/** 撮った写真を登録するアルバム */
	private AlbumInfo selectedAlbum;
	private GridDeviceTagCamera selectedCell;
	private TextView selected_album;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);

		SurfaceView surface_view = (SurfaceView) findViewById(R.id.surface_view);
		holder = surface_view.getHolder();
		holder.addCallback(this);

		selected_album = (TextView) findViewById(R.id.selected_album);

		findViewById(R.id.btnShutter).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) { takePicture(); }
		});
		findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) { back(); }
		});

		// 選べるアルバム：端末 + パスワードのないアルバム(動画アルバムを除く)
		List<AlbumInfo> albums = new ArrayList<AlbumInfo>();
		// The device entry is always position 0, with an empty name, secret and cloud value.
		albums.add(new AlbumInfo(DEVICE_ID, "", "", ""));
		for (AlbumInfo info : mixi_Album.getAlbumInfoList(this, db)) {
			// A null or empty secret counts as no password.
			if ((info.secret == null || info.secret.length() == 0)
					&& !"video_album_table".equals(info.album_id)
					&& !"video_secret_album_table".equals(info.album_id)) {
				albums.add(info);
			}
		}

		String album_id = getIntent().getStringExtra("album_id");
		String tag = getIntent().getStringExtra("tag");
		LinearLayout scroll_layout = (LinearLayout) findViewById(R.id.scroll_layout);
		for (int i = 0; i < albums.size(); i++) {
			AlbumInfo info = albums.get(i);
			GridDeviceTagCamera cell = new GridDeviceTagCamera(this);
			cell.setActivity(this);
			cell.setPosition(i);
			cell.setData(info);
			scroll_layout.addView(cell);
			// Cell 0 is selected first as the default and then replaced by any cell whose id
			// matches the album_id extra; the tag extra is used as the label only for that
			// matching album.
			if (i == 0 || info.album_id.equals(album_id)) {
				setSelect(i, info, cell, info.album_id.equals(album_id) && tag != null ? tag : "");
			}
		}
	}

	/**
	 * 撮った写真を登録するアルバムを選ぶ
	 * @param albumName 表示名(空なら album.name)
	 */
	public void setSelect(int position, AlbumInfo album, GridDeviceTagCamera cell, String albumName) {
		// 前に選んでいたセルの画像を戻す
		if (selectedCell != null && selectedCell != cell) {
			// The previous cell's image is picked from the previous album's id, so selectedAlbum
			// and selectedCell must be set together, as they are at the end of this method.
			if (DEVICE_ID.equals(selectedAlbum.album_id)) {
				selectedCell.camera_btn_device_off.setImageResource(R.drawable.camera_btn_device_off);
			} else if ("favorite_album".equals(selectedAlbum.album_id)) {
				selectedCell.defalt.setImageResource(R.drawable.default_album);
				selectedCell.fav_album.setImageResource(R.drawable.kiniiri_album);
			} else {
				selectedCell.defalt.setImageResource(R.drawable.default_album);
			}
		}
		// 選んだセルは選択中の画像に(タッチ時はセル自身も同じ画像にする)
		if (DEVICE_ID.equals(album.album_id)) {
			cell.camera_btn_device_off.setImageResource(R.drawable.camera_btn_device_on);
		} else if ("favorite_album".equals(album.album_id)) {
			cell.defalt.setImageResource(R.drawable.default_album_on);
			cell.fav_album.setImageResource(R.drawable.kiniiri_album_on);
		} else {
			cell.defalt.setImageResource(R.drawable.default_album_on);
		}
		selectedAlbum = album;
		selectedCell = cell;
		if (DEVICE_ID.equals(album.album_id)) {
			selected_album.setText(R.string.device_album);
		} else {
			// albumName is shown when Util.checkStr accepts it; otherwise the album's own name is
			// shown.
			selected_album.setText(Util.checkStr(albumName) ? albumName : album.name);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Camera.open() may throw when the camera is busy, or return null when the device has
			// no back camera; both cases show the error toast and leave the preview off.
			camera = Camera.open();
		} catch (RuntimeException e) {
			camera = null;
		}
		if (camera == null) {
			Toast.makeText(this, R.string.camera_error, Toast.LENGTH_SHORT).show();
			return;
		}
		// If the surface already existed before the camera was reopened, surfaceCreated found no
		// camera, so the preview is started here instead.
		if (holder.getSurface() != null && holder.getSurface().isValid()) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// Nulling the field after release makes startPreview and takePicture do nothing until
			// onResume opens the camera again.
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		startPreview();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the preview stops here; the camera stays open until onPause.
		if (camera != null) {
			camera.stopPreview();
		}
	}

	private void startPreview() {
		if (camera == null) {
			return;
		}
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 撮影する(保存は onPictureTaken)
	 */
	public void takePicture() {
		if (camera == null || taking) {
			return;
		}
		taking = true;
		try {
			// Only the JPEG callback is supplied; the shutter and raw callbacks are null.
			camera.takePicture(null, null, new Camera.PictureCallback() {
				public void onPictureTaken(byte[] data, Camera cam) {
					taking = false;
					savePicture(data);
					// The preview stops once a picture is taken, so it is restarted after saving.
					startPreview();
				}
			});
		} catch (RuntimeException e) {
			// Resetting the flag lets the shutter work again after a failed capture.
			taking = false;
			Toast.makeText(this, R.string.camera_failer_take_picture, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * JPEGを piqUp Camera フォルダに保存し、メディアと選択中のアルバムに登録する
	 * @return 保存したファイルのパス(失敗時は null)
	 */
	private String savePicture(byte[] data) {
		if (data == null || data.length == 0) {
			Toast.makeText(this, R.string.camera_failer_take_picture, Toast.LENGTH_SHORT).show();
			return null;
		}
		long now = System.currentTimeMillis();
		File dir = new File(Def.copyPath_end);
		// If the folder cannot be created, opening the output stream fails and the failure toast
		// is shown.
		dir.mkdirs();
		// Names come from the capture time, to the second; shots taken within the same second
		// become X.jpg, then X_1.jpg, X_2.jpg and so on.
		String name = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(now));
		File file = new File(dir, name + ".jpg");
		for (int i = 1; file.exists(); i++) {
			file = new File(dir, name + "_" + i + ".jpg");
		}
		String path = file.getPath();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.camera_failer_take_picture, Toast.LENGTH_SHORT).show();
			return null;
		} finally {
			try {
				// Errors while closing are ignored once the data has been written.
				if (out != null) out.close();
			} catch (Exception e) {
			}
		}

		// If the MediaStore insert fails, the error is only logged; the file stays saved and is
		// still added to the album.
		try {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.TITLE, file.getName());
			values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
			values.put(MediaStore.Images.Media.DATE_TAKEN, now);
			// DATE_TAKEN is in milliseconds, while DATE_ADDED and DATE_MODIFIED are in seconds,
			// hence the division by 1000.
			values.put(MediaStore.Images.Media.DATE_ADDED, now / 1000);
			values.put(MediaStore.Images.Media.DATE_MODIFIED, now / 1000);
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			values.put(MediaStore.Images.Media.DATA, path);
			getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} catch (Throwable t) {
			t.printStackTrace();
		}

		// Only a real album receives the path; the device entry keeps just the saved file.
		if (selectedAlbum != null && !DEVICE_ID.equals(selectedAlbum.album_id)) {
			new DBUtils(db).addFiles(selectedAlbum.album_id, path);
		}
		return path;
	}

	/**
	 * 呼び出し元の画面へ戻る(カレンダーから来た場合はカレンダー、アルバム一覧から来た場合はアルバム一覧)
	 */
	public void back() {
		// finish() does not end this method, so the screen to return to is still started below
		// from the same intent.
		finish();
		Intent intent = getIntent();
		Intent _intent = null;
		// KEY_CURRENT_YEAR marks a launch from a calendar. An album_id that Util.checkStr accepts
		// leads to the album calendar, anything else to the device calendar, and all extras are
		// copied across.
		if (intent.hasExtra("KEY_CURRENT_YEAR")) {
			if (Util.checkStr(intent.getStringExtra("album_id"))) {
				_intent = new Intent(this, mixi_Album_Cal.class);
			} else {
				_intent = new Intent(this, mixi_Device_Cal.class);
			}
			_intent.putExtras(intent);
		} else if (intent.hasExtra("album_id")) {
			_intent = new Intent(this, mixi_Album.class);
		}
		if (_intent != null) {
			startActivity(_intent);
		}
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		// A Back key press goes through back(), and returning true stops the default handling of
		// that press.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
