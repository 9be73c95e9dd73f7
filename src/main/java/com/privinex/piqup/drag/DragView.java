/*
 * Draws a bitmap partly transparent in its own window, placed so that the grabbed pixel stays
 * under the finger. The constructor fixes the bitmap and the grab point. show adds the window and
 * keeps its layout params; move updates those params, and remove takes the window away. Both move
 * and remove need show to have run first.
 */
package com.privinex.piqup.drag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * ドラッグ中に指についてくる半透明の画像。
 * 画面のウィンドウの上に小さなウィンドウとして重ねて表示する。
 */
public class DragView extends View {

	private Bitmap mBitmap;
	private Paint mPaint;
	/** つかんだ位置(画像内の座標) */
	private int mRegistrationX;
	private int mRegistrationY;

	private WindowManager.LayoutParams mLayoutParams;
	private WindowManager mWindowManager;

	/**
	 * @param bitmap ドラッグするViewの画像
	 * @param registrationX 画像内でつかんだ位置のX
	 * @param registrationY 画像内でつかんだ位置のY
	 */
	public DragView(Context context, Bitmap bitmap, int registrationX, int registrationY) {
		super(context);
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		mBitmap = bitmap;
		mRegistrationX = registrationX;
		mRegistrationY = registrationY;
		mPaint = new Paint();
		// An alpha of 180 out of 255 lets what lies beneath show through the drag image.
		mPaint.setAlpha(180);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Always sized to the bitmap, whatever the measure specs, so the window's WRAP_CONTENT
		// takes the bitmap's size.
		setMeasuredDimension(mBitmap.getWidth(), mBitmap.getHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(mBitmap, 0.0f, 0.0f, mPaint);
	}

	/**
	 * 表示する
	 * @param windowToken ドラッグ元のViewのウィンドウ
	 * @param touchX 指の位置(画面座標)
	 * @param touchY 指の位置(画面座標)
	 */
	public void show(IBinder windowToken, int touchX, int touchY) {
		// The window origin is the finger position minus the grab point; for example, a finger at
		// (300, 500) and a grab point of (40, 80) put the top-left at (260, 420). NOT_TOUCHABLE
		// lets touches pass to the window underneath, and NOT_FOCUSABLE leaves focus there.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				touchX - mRegistrationX, touchY - mRegistrationY,
				WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		// Top-left gravity makes x and y absolute offsets from the screen corner rather than
		// offsets from the centre.
		lp.gravity = Gravity.LEFT | Gravity.TOP;
		lp.token = windowToken;
		mLayoutParams = lp;
		mWindowManager.addView(this, lp);
	}

	/**
	 * 指の位置へ動かす(画面座標)
	 */
	public void move(int touchX, int touchY) {
		mLayoutParams.x = touchX - mRegistrationX;
		mLayoutParams.y = touchY - mRegistrationY;
		mWindowManager.updateViewLayout(this, mLayoutParams);
	}

	/**
	 * 消す
	 */
	public void remove() {
		mWindowManager.removeView(this);
	}
}
