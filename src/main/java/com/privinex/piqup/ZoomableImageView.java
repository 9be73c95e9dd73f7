/*
 * An ImageView that shows one bitmap fit-centred to fill its parent. Just before its first draw,
 * it records the horizontal scale of that fit-centre matrix. The pager uses this recorded value as
 * the smallest zoom it lets the image settle at after a pinch.
 */
package com.privinex.piqup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.ViewTreeObserver;
import android.widget.Gallery;
import android.widget.ImageView;

public class ZoomableImageView extends ImageView{

	private float initialScale;

	public ZoomableImageView(Context context, Bitmap bitmap) {
		super(context);
		setImageBitmap(bitmap);
		setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
		setScaleType(ScaleType.FIT_CENTER);
		getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				float[] temp = new float[9];
				getImageMatrix().getValues(temp);
				initialScale = temp[Matrix.MSCALE_X];
				// Removing the listener makes the capture happen once. Returning false cancels
				// that first draw pass. Until then, initialScale is 0.
				getViewTreeObserver().removeOnPreDrawListener(this);
				return false;
			}
		});
		setAdjustViewBounds(true);
	}

	public float getInitialScale() {
		return initialScale;
	}
}
