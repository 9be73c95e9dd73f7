/*
 * Base activity that prepares shared state before each screen's own setup. onCreate takes the
 * application's database, refreshes the static screen and font values, and only then calls the
 * customonCreate hook, so subclasses can rely on db and DisplayParam being ready there. onDestroy
 * runs customonDestroy before the framework teardown. cleanupView recursively drops drawables and
 * text from a view tree.
 */
package com.privinex.piqup;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.privinex.piqup.mixi.mixi_Statics;

/**
 * 各画面の基底Activity。
 * onCreate で共有DB・画面サイズ・文字サイズを設定してから customonCreate を呼び、
 * onDestroy で customonDestroy を呼ぶ。
 */
public abstract class AdActivity extends Activity {

	/** アプリ共有のDB */
	public SQLiteDatabase db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast in getPiqupApplication fails unless the application class is PiqupApplication.
		db = getPiqupApplication().getDB();

		// 画面サイズ、文字サイズ
		DisplayParam.setDisplayParam(this);
		mixi_Statics.setImageWidth(this);
		mixi_Statics.setFonts(this);

		customonCreate();
	}

	/**
	 * 画面の初期化(onCreate から呼ばれる)
	 */
	protected void customonCreate() {
	}

	@Override
	protected void onDestroy() {
		// The hook runs before super.onDestroy, so subclasses can still use their views and db
		// there.
		customonDestroy();
		super.onDestroy();
	}

	/**
	 * 画面の後始末(onDestroy から呼ばれる)
	 */
	public void customonDestroy() {
	}

	public PiqupApplication getPiqupApplication() {
		return (PiqupApplication) getApplication();
	}

	/**
	 * バックアップファイルがあるか
	 */
	public boolean hasBackup() {
		return !Util.findBackup().isEmpty();
	}

	/**
	 * Viewツリーをたどって画像・背景・文字を外す
	 */
	public void cleanupView(View view) {
		// Subclasses come before their parents here: ImageButton before ImageView, and Button
		// before TextView. Otherwise the more general branch would match first.
		if (view instanceof ImageButton) {
			ImageButton ib = (ImageButton) view;
			ib.setImageDrawable(null);
		}
		else if (view instanceof Button) {
			Button b = (Button) view;
			b.setBackgroundDrawable(null);
		}
		else if (view instanceof RelativeLayout) {
			RelativeLayout ReLay = (RelativeLayout) view;
			ReLay.setBackgroundDrawable(null);
		}
		else if (view instanceof LinearLayout) {
			LinearLayout LiLay = (LinearLayout) view;
			LiLay.setBackgroundDrawable(null);
		}
		else if (view instanceof ImageView) {
			ImageView iv = (ImageView) view;
			iv.setImageDrawable(null);
		}
		else if (view instanceof SeekBar) {
			SeekBar sb = (SeekBar) view;
			sb.setProgressDrawable(null);
			sb.setThumb(null);
		}
		else if (view instanceof TextView) {
			TextView tv = (TextView) view;
			tv.setText(null);
		}

		if (view != null) {
			// Every non-null view loses its background, whichever branch above matched.
			view.setBackgroundDrawable(null);
			if (view instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) view;
				int size = vg.getChildCount();
				// Recurses once per child, so the depth matches the depth of the view tree.
				for (int i = 0; i < size; i++) {
					cleanupView(vg.getChildAt(i));
				}
			}
		}
	}
}
