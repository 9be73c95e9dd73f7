/*
 * Runs a drag from start to drop, using the raw screen coordinates that the hosting layer passes
 * in. startDrag draws the dragged view into a bitmap and shows it as a floating DragView. It uses
 * the last ACTION_DOWN position, recorded by onInterceptTouchEvent, to work out where the view was
 * grabbed. onTouchEvent moves that view and turns each change of target into exit, enter and over
 * calls, with coordinates converted into the target's own frame. On ACTION_UP, drop asks the
 * target to accept, reports the result to the source, ends the drag and then notifies the
 * ChangeListener; ACTION_CANCEL only ends the drag.
 */
package com.privinex.piqup.drag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

/**
 * ドラッグ＆ドロップの制御。
 * DragLayer から受け取ったタッチ(画面座標)で DragView を動かし、指の下の DropTarget に
 * enter/over/exit/drop を伝える。別のターゲットにドロップできたら ChangeListener に知らせる。
 */
public class DragController {

	/** 移動のドラッグ */
	public static final int DRAG_ACTION_MOVE = 0;

	/**
	 * ドラッグの開始・終了を受け取る
	 */
	public interface DragListener {
		void onDragStart(DragSource source, Object info, int dragAction);

		void onDragEnd();
	}

	/**
	 * ドラッグ元を別のターゲットにドロップしたことを受け取る
	 */
	public interface ChangeListener {
		void onChanged(DragSource source, DropTarget target);
	}

	private Context mContext;

	/**
	 * True from a successful startDrag until endDrag; both touch handlers return it, and that
	 * return decides whether the layer keeps the touch stream.
	 */
	private boolean mDragging;
	/** 最後に指が置かれた位置(画面座標) */
	private float mMotionDownX;
	private float mMotionDownY;
	/** DragView 内でつかんだ位置 */
	private int mTouchOffsetX;
	private int mTouchOffsetY;

	private DragSource mDragSource;
	private Object mDragInfo;
	private DragView mDragView;
	private DropTarget mLastDropTarget;

	private DragListener mListener;
	private ChangeListener mChangeListener;

	/**
	 * Scratch buffer shared by all methods: it first receives a view's screen location, then
	 * toTarget overwrites it with target-local coordinates, so each callback must read it right
	 * after the conversion.
	 */
	private final int[] mCoordinates = new int[2];

	public DragController(Context context) {
		mContext = context;
	}

	public void setDragListener(DragListener l) {
		mListener = l;
	}

	public void setChangeListener(ChangeListener l) {
		mChangeListener = l;
	}

	/**
	 * ドラッグを始める(長押しから呼ばれる)
	 * @param v ドラッグするView。この画像が指についてくる
	 * @param source ドラッグ元
	 * @param dragInfo ドロップ先に渡すデータ
	 * @param dragAction DRAG_ACTION_MOVE
	 */
	public void startDrag(View v, DragSource source, Object dragInfo, int dragAction) {
		// Returns with mDragging still false when the source refuses or the view has no size yet,
		// because createBitmap rejects a zero width or height.
		if (!source.allowDrag() || v.getWidth() <= 0 || v.getHeight() <= 0) {
			return;
		}

		// Viewの見た目を画像にする
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));

		// The grab offset is the finger position minus the view's top-left corner on screen. For
		// example, a finger at (300, 500) over a view at (260, 420) gives (40, 80), which keeps
		// the same pixel of the image under the finger.
		v.getLocationOnScreen(mCoordinates);
		mTouchOffsetX = (int) mMotionDownX - mCoordinates[0];
		mTouchOffsetY = (int) mMotionDownY - mCoordinates[1];

		mDragging = true;
		mDragSource = source;
		mDragInfo = dragInfo;
		// With no previous target, the first move over any target sends onDragEnter.
		mLastDropTarget = null;

		if (mListener != null) {
			mListener.onDragStart(source, dragInfo, dragAction);
		}

		mDragView = new DragView(mContext, b, mTouchOffsetX, mTouchOffsetY);
		// The image first appears at the down position and follows the finger from the first move
		// event.
		mDragView.show(v.getWindowToken(), (int) mMotionDownX, (int) mMotionDownY);
	}

	/**
	 * DragLayer.onInterceptTouchEvent から呼ばれる。ドラッグ中はタッチを横取りする
	 * @param target 指の下のドロップ先(無ければnull)
	 */
	public boolean onInterceptTouchEvent(MotionEvent ev, DropTarget target) {
		// Every gesture passes through here first; only ACTION_DOWN records the position that a
		// later startDrag needs for its grab offset.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mMotionDownX = ev.getRawX();
			mMotionDownY = ev.getRawY();
			mLastDropTarget = null;
			break;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				drop((int) ev.getRawX(), (int) ev.getRawY(), target);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			endDrag();
			break;
		}
		// Once a drag is running, returning true takes the remaining events away from the children
		// and sends them to onTouchEvent.
		return mDragging;
	}

	/**
	 * DragLayer.onTouchEvent から呼ばれる
	 * @param target 指の下のドロップ先(無ければnull)
	 */
	public boolean onTouchEvent(MotionEvent ev, DropTarget target) {
		if (!mDragging) {
			return false;
		}

		int screenX = (int) ev.getRawX();
		int screenY = (int) ev.getRawY();

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mMotionDownX = screenX;
			mMotionDownY = screenY;
			break;
		case MotionEvent.ACTION_MOVE:
			mDragView.move(screenX, screenY);
			// When the finger leaves a target, that target gets onDragExit, measured against its
			// own position, before any new target is entered.
			if (target != mLastDropTarget && mLastDropTarget != null) {
				toTarget(mLastDropTarget, screenX, screenY);
				mLastDropTarget.onDragExit(mDragSource, mCoordinates[0], mCoordinates[1],
						mTouchOffsetX, mTouchOffsetY, mDragView, mDragInfo);
			}
			if (target != null) {
				toTarget(target, screenX, screenY);
				// Enter fires only on the first move over a target; over fires on every move,
				// including that first one.
				if (target != mLastDropTarget) {
					target.onDragEnter(mDragSource, mCoordinates[0], mCoordinates[1],
							mTouchOffsetX, mTouchOffsetY, mDragView, mDragInfo);
				}
				target.onDragOver(mDragSource, mCoordinates[0], mCoordinates[1],
						mTouchOffsetX, mTouchOffsetY, mDragView, mDragInfo);
			}
			// Stored even when null, so moving back onto the same target later raises enter again.
			mLastDropTarget = target;
			break;
		case MotionEvent.ACTION_UP:
			drop(screenX, screenY, target);
			break;
		case MotionEvent.ACTION_CANCEL:
			endDrag();
			break;
		}
		return true;
	}

	/**
	 * 指を離した位置のターゲットへドロップして、ドラッグを終える
	 */
	private void drop(int screenX, int screenY, DropTarget target) {
		// The source is kept in a local because endDrag clears mDragSource before the
		// ChangeListener call below.
		DragSource source = mDragSource;
		boolean dropped = false;

		// A drop on the source itself or on empty space skips acceptance and counts as not
		// dropped.
		if (target != null && target != source) {
			toTarget(target, screenX, screenY);
			target.onDragExit(source, mCoordinates[0], mCoordinates[1],
					mTouchOffsetX, mTouchOffsetY, mDragView, mDragInfo);
			if (target.acceptDrop(source, mCoordinates[0], mCoordinates[1],
					mTouchOffsetX, mTouchOffsetY, mDragView, mDragInfo)) {
				target.onDrop(source, mCoordinates[0], mCoordinates[1],
						mTouchOffsetX, mTouchOffsetY, mDragView, mDragInfo);
				dropped = true;
			}
		}
		// The source hears the outcome before the drag state is cleared; it receives the target
		// cast to View only on success, so every DropTarget must be a View, as toTarget also
		// requires.
		source.onDropCompleted(dropped ? (View) target : null, dropped);

		endDrag();

		if (dropped && mChangeListener != null) {
			mChangeListener.onChanged(source, target);
		}
	}

	/**
	 * Tears down the view and notifies the listener only while a drag is active, but always clears
	 * the source, the data and the last target.
	 */
	private void endDrag() {
		if (mDragging) {
			mDragging = false;
			if (mDragView != null) {
				mDragView.remove();
				mDragView = null;
			}
			if (mListener != null) {
				mListener.onDragEnd();
			}
		}
		mDragSource = null;
		mDragInfo = null;
		mLastDropTarget = null;
	}

	/**
	 * 画面座標をターゲット内の座標にして mCoordinates に入れる
	 */
	private void toTarget(DropTarget target, int screenX, int screenY) {
		((View) target).getLocationOnScreen(mCoordinates);
		// For example, a target at screen (100, 200) and a finger at (150, 260) give local
		// coordinates (50, 60).
		mCoordinates[0] = screenX - mCoordinates[0];
		mCoordinates[1] = screenY - mCoordinates[1];
	}
}
