/*
 * On every measure pass it compares the height offered to it with the screen height less the
 * status bar. A shortfall of more than a quarter of the screen counts as the keyboard being shown.
 * The listener hears only changes, plus the first result after it is set.
 */
package com.privinex.piqup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * ソフトキーボードの表示・非表示を検知するレイアウト
 * (onMeasure で自分の高さと画面の表示領域を比べ、変わったときにリスナーへ通知する)
 */
public class DetectableSoftKeyLayout extends LinearLayout {

	public interface OnSoftKeyShownListener {
		public void onSoftKeyShown(boolean isShown);
	}

	private OnSoftKeyShownListener mListener;
	/**
	 * A Boolean, so that null means no state has been reported yet.
	 */
	private Boolean mShown;

	public DetectableSoftKeyLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(OnSoftKeyShownListener listener) {
		mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int viewHeight = MeasureSpec.getSize(heightMeasureSpec);
		// 画面の表示領域 (ステータスバーを除く)
		Rect rect = new Rect();
		View root = getRootView();
		root.getWindowVisibleDisplayFrame(rect);
		int screenHeight = getResources().getDisplayMetrics().heightPixels;
		if (getContext() instanceof Activity) {
			screenHeight = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getHeight();
		}
		// The top of the visible frame is used as the status bar height.
		int statusBarHeight = rect.top;
		// キーボードが出ているとき、レイアウトの高さは画面の高さより大きく縮む
		int diff = (screenHeight - statusBarHeight) - viewHeight;
		// Example: screen 1280, top 50, view height 700 gives a diff of 530, above 320, so the
		// keyboard is shown. A view height of 1180 gives 50, so it is hidden.
		boolean shown = diff > screenHeight / 4;
		if (mListener != null && (mShown == null || mShown.booleanValue() != shown)) {
			mShown = Boolean.valueOf(shown);
			mListener.onSoftKeyShown(shown);
		}
		// The layout is always measured normally, whether or not the listener was called.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
