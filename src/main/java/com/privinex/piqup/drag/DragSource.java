package com.privinex.piqup.drag;

import android.view.View;

/**
 * Interface defining an object that can spawn drags.
 */
public interface DragSource {
	
   /**
     * This method is called to determine whether the DragSource allow drag action.
     * @return Whether the DragSource allow drag action.
     */
	public boolean allowDrag();
	
    /**
     * This method is called to set the DragController.
     * @param dragger
     */
    public void setDragController(DragController dragger);

    /**
     * <p>Drag 終了時の処理。<br/>
     * まずは、同じ画像上でドラック(spotview上でのドラック)したものを
     * どの画像にも重なることなく、同じ場所に戻す・・・っという処理を想定</p>
     */
    public void onDropCompleted (View target, boolean success);
}
