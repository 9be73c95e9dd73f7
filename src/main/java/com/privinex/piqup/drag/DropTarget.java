package com.privinex.piqup.drag;

import android.graphics.Rect;

/**
 * Interface defining an object that can receive a drag.
 * x, y はターゲット内の座標、xOffset, yOffset はつかんだ位置のドラッグ画像内での座標。
 */
public interface DropTarget {

	/**
	 * Handle an object being dropped on the DropTarget
	 */
	void onDrop(DragSource source, int x, int y, int xOffset, int yOffset,
			DragView dragView, Object dragInfo);

	/**
	 * Enter, over and exit take the same arguments as onDrop, so a target sees the drag in the
	 * same coordinates it will be dropped at.
	 */
	void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset,
			DragView dragView, Object dragInfo);

	void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset,
			DragView dragView, Object dragInfo);

	void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset,
			DragView dragView, Object dragInfo);

	/**
	 * Check if a drop action can occur at, or near, the requested location.
	 * @return True if the drop will be accepted, false otherwise.
	 */
	boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset,
			DragView dragView, Object dragInfo);

	/**
	 * Estimate the surface area where this object would land if dropped at the
	 * given location.
	 * @return Estimated area that would be occupied if object was dropped at
	 *         the given location. Should return null if no estimate is found,
	 *         or if this target doesn't provide estimations.
	 */
	Rect estimateDropLocation(DragSource source, int x, int y, int xOffset, int yOffset,
			DragView dragView, Object dragInfo, Rect recycle);
}
