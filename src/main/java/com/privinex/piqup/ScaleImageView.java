package com.privinex.piqup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * An ImageView that handles its own touches: one finger drags the image and two fingers pinch-zoom
 * it through the image matrix. Each move rebuilds the matrix from a snapshot taken at gesture
 * start, so offsets do not pile up. Zoom is clamped so the matrix x-scale stays between 0.3 and
 * 5.0. When a pinch enlarges the image beyond the window width set by setWindowSize, the view's
 * layout size grows to fit. setBitmap records the bitmap size used for that growth.
 */
public class ScaleImageView extends ImageView implements View.OnTouchListener {
    private Matrix matrix;
    /**
     * Scratch buffer that filter fills with the nine matrix entries.
     */
    private float[] values = new float[9];
    /**
     * Snapshot of matrix taken at finger-down or zoom start; every move starts again from it.
     */
    private Matrix moveMatrix = new Matrix();
    private PointF point;
    private PointF middle;
    private int mode;
	private float initLength;
	private Bitmap setBitmap;
	private FrameLayout.LayoutParams param;
	private float mWidth = 0;
	private float mHeight = 0;
	private int imageWidth = 0;
	private int imageHeight = 0;
 
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private static final float MAX_SCALE = 5.0f;
    private static final float MIN_SCALE = 0.3f;
    /**
     * Minimum distance between the two fingers before zooming starts or continues.
     */
    private static final float MIN_LENGTH = 30f;
    
    public ScaleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        matrix = new Matrix();
        point = new PointF();
        middle = new PointF();
        mode = NONE;
        initLength = 1.0f;
        mWidth = 0;
    	mHeight = 0;
    	imageWidth = 0;
    	imageHeight = 0;
        matrix = new Matrix();
        matrix.setScale(1.0f,1.0f);
        setOnTouchListener(this);
    }
    public ScaleImageView(Context context) {
        this(context, null, 0);
        matrix = new Matrix();
        matrix.setScale(1.0f,1.0f);
        setOnTouchListener(this);
    }
    public ScaleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        matrix = new Matrix();
        matrix.setScale(1.0f,1.0f);
        setOnTouchListener(this);
    }
    
    public void setWindowSize(float width, float height) {
    	mWidth  = width;
    	mHeight = height;
    }
    
    /**
     * For example, with mWidth 720 and num 360 the image scales by 2 around middle, which is (0,0)
     * until a pinch has set it; setWindowSize must come first or the scale is 0.
     */
    public void setScale(int num) {
    	float scale = mWidth / (float)num;
    	matrix.postScale(scale, scale, middle.x, middle.y);
    	setImageMatrix(matrix);
    }
    
    public void setBitmap(Bitmap set) {
    	setBitmap = set;
    	setImageBitmap(setBitmap);

		// Requires a non-null bitmap; the stored size drives layout growth while zooming.
		imageWidth  = setBitmap.getWidth();
		imageHeight = setBitmap.getHeight();

    }
    
    public boolean onTouch(View view, MotionEvent event) {
        ImageView view2 = (ImageView) view;
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // One finger starts a drag: remember the touch point and snapshot the current matrix.
            mode = DRAG;
            point.set(event.getX(), event.getY());
            moveMatrix.set(matrix);
            break;
        // Action 262 and ACTION_UP both end the gesture, so further moves do nothing.
        case 262:
        case MotionEvent.ACTION_UP:
            mode = NONE;
            break;
        // Action 261 switches to ZOOM only when the fingers are more than 30 apart; otherwise the
        // mode stays as it was.
        case 261:
            initLength = getLength(event);
            if (initLength > MIN_LENGTH) {
                moveMatrix.set(matrix);
                mode = ZOOM;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            switch (mode) {
            case DRAG:
                // The translation is the total offset from the down point, applied to the
                // snapshot.
                matrix.set(moveMatrix);
                matrix.postTranslate(event.getX() - point.x, event.getY() - point.y);
                view2.setImageMatrix(matrix);
                break;

            case ZOOM:
                if (mode == ZOOM) {
                    float currentLength = getLength(event);
                    middle = getMiddle(event, middle);
                    if (currentLength > MIN_LENGTH) {
                    	matrix.set(moveMatrix);
                        // For example, fingers 100 apart at start and 150 now give 1.5, which
                        // filter then clamps.
                        float scale = filter(matrix, currentLength / initLength);
                        matrix.postScale(scale, scale, middle.x, middle.y);
                        view2.setImageMatrix(matrix);
                        // With imageWidth 400, scale 2 and mWidth 720, the scaled width 800
                        // exceeds 720, so the layout becomes 800 by imageHeight times 2.
                        if(scale>1.0) {

                        	if(imageWidth  * scale > mWidth) {
                        		param = (FrameLayout.LayoutParams)view2.getLayoutParams();
                        		param.width  = (int)(imageWidth  * scale);
                        		param.height = (int)(imageHeight * scale);
                        		setLayoutParams(param);
                        	}
                        }
                    }
                }
                break;
            }
            break;
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }
    
    /**
     * With a current x-scale of 4 and a request of 1.5, the result would be 6, which is above 5,
     * so it returns 1.25 and the total scale lands on exactly 5.0.
     */
    private float filter(Matrix matrix, float scale) {
        float beScale = 0;
        matrix.getValues(values);
        float nextScale = values[Matrix.MSCALE_X] * scale;
        if (nextScale > MAX_SCALE) {
            beScale = MAX_SCALE / values[Matrix.MSCALE_X];
        } else if (nextScale < MIN_SCALE) {
            beScale = MIN_SCALE / values[Matrix.MSCALE_X];
        } else {
            beScale = scale;
        }
        return beScale;
    }
    
    /**
     * Euclidean distance between pointers 0 and 1; it needs at least two pointers in the event.
     */
    private float getLength(MotionEvent event) {
        float x = event.getX(1) - event.getX(0);
        float y = event.getY(1) - event.getY(0);
        float length = FloatMath.sqrt(x * x + y * y);
        return length;
    }
    
    /**
     * Writes the midpoint into the given PointF and returns it, so no new object is made per move.
     */
    private PointF getMiddle(MotionEvent event, PointF point) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
        return point;
    }
}
