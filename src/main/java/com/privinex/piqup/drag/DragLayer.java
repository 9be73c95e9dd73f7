/*
 * Root layout that sends every touch to the DragController once one is set, and tracks the start
 * and end of a drag through the DragListener callbacks. While a drag is active, it hit-tests the
 * ViewGroup given to setViewGroup against the raw screen point and passes the matching DropTarget
 * with each event. Outside a drag it passes null. The controller's return values decide whether
 * events are intercepted and consumed.
 */
package com.privinex.piqup.drag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * ドラッグ＆ドロップを受け持つ画面のルート。
 * ドラッグ中はタッチを横取りして DragController に渡し、setViewGroup で渡された
 * ViewGroup の中から指の下の DropTarget を探す。
 */
public class DragLayer extends FrameLayout implements DragController.DragListener {

	private DragController mDragController;
	/** DropTarget を子孫に持つViewGroup */
	private ViewGroup mViewGroup;
	private boolean mDragging = false;

	private final int[] mLocation = new int[2];

	public DragLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDragController(DragController controller) {
		mDragController = controller;
	}

	public void setViewGroup(ViewGroup viewGroup) {
		mViewGroup = viewGroup;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// With no controller set, the layer behaves like a plain FrameLayout.
		if (mDragController == null) {
			return super.onInterceptTouchEvent(ev);
		}
		return mDragController.onInterceptTouchEvent(ev, findDropTarget(ev));
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragController == null) {
			return super.onTouchEvent(ev);
		}
		return mDragController.onTouchEvent(ev, findDropTarget(ev));
	}

	public void onDragStart(DragSource source, Object info, int dragAction) {
		mDragging = true;
	}

	public void onDragEnd() {
		mDragging = false;
	}

	/**
	 * ドラッグ中のみ、指の下にあるドロップ先を返す
	 */
	private DropTarget findDropTarget(MotionEvent ev) {
		if (!mDragging || mViewGroup == null) {
			return null;
		}
		return findDropTarget(mViewGroup, (int) ev.getRawX(), (int) ev.getRawY());
	}

	private DropTarget findDropTarget(ViewGroup group, int screenX, int screenY) {
		// Children are scanned from last to first, so where siblings overlap, the one drawn on top
		// wins.
		for (int i = group.getChildCount() - 1; i >= 0; i--) {
			View child = group.getChildAt(i);
			if (child.getVisibility() != View.VISIBLE) {
				continue;
			}
			child.getLocationOnScreen(mLocation);
			// Bounds are half-open: a child at x 100 with width 50 covers screen x 100 to 149.
			if (screenX < mLocation[0] || screenY < mLocation[1]
					|| screenX >= mLocation[0] + child.getWidth()
					|| screenY >= mLocation[1] + child.getHeight()) {
				continue;
			}
			// A DropTarget that contains the point is returned at once, even if it is a ViewGroup
			// itself; other groups are searched recursively, and a miss inside one falls through
			// to earlier siblings.
			if (child instanceof DropTarget) {
				return (DropTarget) child;
			}
			if (child instanceof ViewGroup) {
				DropTarget target = findDropTarget((ViewGroup) child, screenX, screenY);
				if (target != null) {
					return target;
				}
			}
		}
		return null;
	}
}
