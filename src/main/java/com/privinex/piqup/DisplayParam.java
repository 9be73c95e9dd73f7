/*
 * Holds screen-derived sizes in static fields that setDisplayParam overwrites, so they reflect the
 * most recent call and keep their defaults before any call. The resize helpers read a drawable's
 * raw pixel size without decoding the image. They multiply it by scale and write the result into
 * the view's layout width, height or both.
 */
package com.privinex.piqup;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

/**
 * 画面サイズに合わせた表示サイズの計算。
 * 画像素材は横幅640pxの画面に合わせて作られているので、素材のピクセル数に scale(画面幅/640)を掛けて表示する。
 * AdActivity.onCreate で setDisplayParam を呼んで値を設定する。
 */
public class DisplayParam {

	/** 素材の基準となる画面幅(4列のグリッドで 1セル160px) */
	private static final float BASE_WIDTH = 640f;
	/** グリッドの列数 */
	private static final int GRID_COLUMNS = 4;

	/** 画面の倍率(画面幅/640) */
	public static float scale = 1.0f;
	/** 画面密度 */
	public static float scaleDensity = 1.0f;
	/** 画面の情報 */
	public static DisplayMetrics metrics = null;
	/** 画面の幅と高さ[px] */
	public static int Width = 0;
	public static int Height = 0;
	/** グリッドのセルの幅と高さ[px] */
	public static int imageWidth = 0;
	public static int thumbnailHeight = 0;

	/**
	 * 画面の情報から各値を設定する
	 */
	public static void setDisplayParam(Context context) {
		metrics = context.getResources().getDisplayMetrics();
		Width = metrics.widthPixels;
		Height = metrics.heightPixels;
		// Example: a screen 1080 px wide gives scale 1080/640 = 1.6875 and imageWidth 1080/4 =
		// 270.
		scale = Width / BASE_WIDTH;
		scaleDensity = metrics.density;
		// Integer division drops the remainder, so the four cells can total a few pixels less than
		// Width.
		imageWidth = Width / GRID_COLUMNS;
		// Cells are square, so thumbnails are as tall as a cell is wide.
		thumbnailHeight = imageWidth;
	}

	/**
	 * Viewの幅と高さを画像素材の大きさに合わせる
	 */
	public static void reSizeDensity(Context context, View view, int resId) {
		BitmapFactory.Options opts = getSize(context, resId);
		ViewGroup.LayoutParams params = view.getLayoutParams();
		// A view that has no layout params yet is left unchanged.
		if (params == null) return;
		// Example: a 100 px asset at scale 1.6875 becomes 168 px, because the cast truncates
		// 168.75.
		params.width = (int) (opts.outWidth * scale);
		params.height = (int) (opts.outHeight * scale);
		view.setLayoutParams(params);
	}

	/**
	 * Viewの高さを画像素材の高さに合わせる
	 */
	public static void reSizeHeight(Context context, View view, int resId) {
		BitmapFactory.Options opts = getSize(context, resId);
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) return;
		params.height = (int) (opts.outHeight * scale);
		view.setLayoutParams(params);
	}

	/**
	 * Viewの幅を画像素材の幅に合わせる
	 */
	public static void reSizeWidth(Context context, View view, int resId) {
		BitmapFactory.Options opts = getSize(context, resId);
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) return;
		params.width = (int) (opts.outWidth * scale);
		view.setLayoutParams(params);
	}

	/**
	 * 画像素材のピクセル数(密度による拡大縮小なし)を読む
	 */
	private static BitmapFactory.Options getSize(Context context, int resId) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Only outWidth and outHeight are filled; no bitmap is allocated.
		opts.inJustDecodeBounds = true;
		// Turning off density scaling gives the file's own pixel size, which is what scale is
		// based on.
		opts.inScaled = false;
		BitmapFactory.decodeResource(context.getResources(), resId, opts);
		return opts;
	}
}
