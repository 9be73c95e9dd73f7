/*
 * Live wallpaper that shows the photos of the album whose id is stored in preferences, one every
 * INTERVAL (10 seconds) while the wallpaper is visible. Each frame rereads the preference and the
 * album's file list, so a new album choice or a changed album takes effect on the next frame. A
 * per-engine index walks the list and wraps to 0. drawNext is posted on the handler, and
 * visibility, surface and destroy callbacks remove it.
 */
package com.privinex.piqup.service;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.privinex.piqup.DatabaseHelper;
import com.privinex.piqup.PiqupApplication;
import com.privinex.piqup.Util;

import java.util.List;

/**
 * アルバムの写真を順に表示するライブ壁紙
 *  表示するアルバムはアルバム設定画面(mixi_Album_setting)が SHARED_PREFS_NAME の SP_KEY_ALBUM_ID に保存する。
 */
public class AlbumWallpaperService extends WallpaperService {

	public static final String SHARED_PREFS_NAME = "album_wallpaper";
	public static final String SP_KEY_ALBUM_ID = "album_id";
	/** ライブ壁紙の選択画面を開くときのリクエストコード */
	public static final int REQUEST_GET_FROM_LIBRARY = 1;

	/** 写真を切り替える間隔(ミリ秒) */
	private static final long INTERVAL = 10000L;

	@Override
	public Engine onCreateEngine() {
		return new AlbumEngine();
	}

	/**
	 * アルバムの写真を INTERVAL ごとに1枚ずつ描く
	 */
	class AlbumEngine extends Engine {

		/**
		 * Handler() binds to the looper of the thread that creates the engine, and drawNext runs
		 * on that thread.
		 */
		private final Handler handler = new Handler();
		private final Runnable drawNext = new Runnable() {
			public void run() {
				drawFrame();
			}
		};
		/**
		 * visible decides whether drawFrame schedules the next frame.
		 */
		private boolean visible = false;
		/** 次に描く写真の番号 */
		private int index = 0;

		@Override
		public void onVisibilityChanged(boolean visible) {
			this.visible = visible;
			// Drawing at once on becoming visible is safe because drawFrame first removes any
			// pending drawNext.
			if (visible) {
				drawFrame();
			} else {
				handler.removeCallbacks(drawNext);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			drawFrame();
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Clearing visible stops a drawFrame already queued from rescheduling onto a destroyed
			// surface.
			visible = false;
			handler.removeCallbacks(drawNext);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			handler.removeCallbacks(drawNext);
		}

		/**
		 * 選ばれているアルバムの次の写真(なければ黒)を描き、次の描画を予約する
		 */
		void drawFrame() {
			// Removing the callback first leaves at most one pending drawNext, so an
			// onSurfaceChanged while visible does not start a second 10-second chain.
			handler.removeCallbacks(drawNext);
			String path = nextPhoto();
			SurfaceHolder holder = getSurfaceHolder();
			Canvas canvas = null;
			try {
				// lockCanvas can return null; the frame is then skipped, but index has already
				// advanced and the next draw is still scheduled.
				canvas = holder.lockCanvas();
				if (canvas != null) {
					canvas.drawColor(Color.BLACK);
					if (path != null) {
						drawPhoto(canvas, path);
					}
				}
			} finally {
				if (canvas != null) {
					holder.unlockCanvasAndPost(canvas);
				}
			}
			if (visible) {
				handler.postDelayed(drawNext, INTERVAL);
			}
		}

		/**
		 * 選ばれているアルバムの次の写真のパス(アルバムが空または未選択なら null)
		 */
		String nextPhoto() {
			SharedPreferences pref = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
			String album_id = pref.getString(SP_KEY_ALBUM_ID, "");
			if (!Util.checkStr(album_id)) {
				return null;
			}
			List<String> files;
			try {
				// Any database error is treated as no photo, so the frame is plain black.
				files = DatabaseHelper.getFilesFromAlbum(((PiqupApplication) getApplication()).getDB(), album_id);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			if (files == null || files.size() == 0) {
				return null;
			}
			// The index wraps when it reaches the end or the list has shrunk; with two photos it
			// goes 0, 1, then back to 0, alternating.
			if (index >= files.size()) {
				index = 0;
			}
			return files.get(index++);
		}

		/**
		 * 写真を画面に収まるように中央に描く
		 */
		private void drawPhoto(Canvas canvas, String path) {
			int width = canvas.getWidth();
			int height = canvas.getHeight();
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			// With inJustDecodeBounds only the size is read; an unreadable file has no size and
			// the frame stays black.
			if (opts.outWidth <= 0 || opts.outHeight <= 0) {
				return;
			}
			int sample = 1;
			// Sampling doubles while both halved sides stay at least the canvas size; for example,
			// 4000x3000 on 360x640 stops at 4, because 4000/8 is 500 and 3000/8 is 375, which is
			// under 640.
			while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) {
				sample *= 2;
			}
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = sample;
			Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
			if (bitmap == null) {
				return;
			}
			int degree = Util.getDegree(path);
			// A 90° or 270° rotation swaps the sides used for fitting; for example, 1000x750
			// unrotated on 360x640 gives scale min(0.36, 0.853) = 0.36, which draws 360x270
			// centred.
			boolean turned = degree % 180 != 0;
			float bw = turned ? bitmap.getHeight() : bitmap.getWidth();
			float bh = turned ? bitmap.getWidth() : bitmap.getHeight();
			float scale = Math.min(width / bw, height / bh);
			Matrix matrix = new Matrix();
			// The matrix steps are ordered so the bitmap is centred on the origin, rotated about
			// its centre, scaled, and then moved to the screen centre.
			matrix.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
			matrix.postRotate(degree);
			matrix.postScale(scale, scale);
			matrix.postTranslate(width / 2f, height / 2f);
			canvas.drawBitmap(bitmap, matrix, null);
			// Recycling matters because every frame decodes a fresh bitmap.
			bitmap.recycle();
		}
	}
}
