/*
 * Sends every touch on the cell to a GestureDetector. A single tap reaches onClickListener only
 * after the detector rules out a double tap, and a double tap calls onDoubleClickListener instead.
 * Either listener may be null, in which case the tap is consumed silently.
 */
package com.privinex.piqup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * グリッドのセルの基底クラス。
 * シングルタップで onClickListener、ダブルタップで onDoubleClickListener を呼ぶ。
 * サブクラスは onTouchEvent の最後に super.onTouchEvent を呼ぶこと。
 */
public class GridButtonBase extends LinearLayout {

	/** シングルタップ時 */
	protected OnClickListener onClickListener = null;
	/** ダブルタップ時 */
	protected OnClickListener onDoubleClickListener = null;

	private GestureDetector gestureDetector;

	public GridButtonBase(Context context) {
		super(context);
		initGesture(context);
	}

	public GridButtonBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		initGesture(context);
	}

	private void initGesture(Context context) {
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down lets the detector go on to recognise taps and double
				// taps.
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (onClickListener != null) {
					onClickListener.onClick(GridButtonBase.this);
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (onDoubleClickListener != null) {
					onDoubleClickListener.onClick(GridButtonBase.this);
				}
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		// Always consumes the event, so this view receives the rest of each gesture and the parent
		// does not handle it.
		return true;
	}
}
