/*
 * Builds its only view in code, loads the url from the intent extra with Glide fit-centred, and
 * feeds every touch to a scale detector and a gesture detector. Both detectors change mMatrix, the
 * user's transform, and call apply, which combines it with the fitted matrix captured once, clamps
 * the picture to the view and installs the result. mScale tracks the total zoom so each pinch step
 * can be limited.
 */
package com.lannoren.appmakerstorenative.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Shows one picture full screen; pinch zooms it (1x to 5x), dragging moves it, a double tap
 * restores it.
 */
public class ZoomImageViewerActivity extends Activity {
    private static final String EXTRA_IMAGE_URL = "image_url";
    private static final float MAX_SCALE = 5f;

    private ImageView mImageView;
    // The fitted picture's matrix, and the zoom and move on top of it
    private final Matrix mBaseMatrix = new Matrix();
    private final Matrix mMatrix = new Matrix();
    private float mScale = 1f;

    /**
     * The url travels as the intent extra that onCreate reads.
     */
    public static void start(Activity activity, String imageUrl) {
        activity.startActivity(new Intent(activity, ZoomImageViewerActivity.class).putExtra(EXTRA_IMAGE_URL, imageUrl));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImageView = new ImageView(this);
        mImageView.setBackgroundColor(Color.BLACK);
        setContentView(mImageView);
        Glide.with(this).load(getIntent().getStringExtra(EXTRA_IMAGE_URL)).fitCenter().into(mImageView);

        ScaleGestureDetector scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps each step so mScale stays between 1 and MAX_SCALE: at mScale 4 a factor
                // of 1.5 is cut to 1.25, ending at 5; at mScale 1 a factor of 0.8 becomes 1.
                float factor = Math.max(1f / mScale, Math.min(detector.getScaleFactor(), MAX_SCALE / mScale));
                mScale *= factor;
                // Scaling about the pinch focus keeps the point under the fingers in place.
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                apply();
                return true;
            }
        });
        GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX and distanceY are the old position minus the new one, so they are
                // negated to move the picture with the finger.
                mMatrix.postTranslate(-distanceX, -distanceY);
                apply();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                mScale = 1f;
                // With the user matrix reset, only the fitted base matrix remains.
                mMatrix.reset();
                apply();
                return true;
            }
        });
        mImageView.setOnTouchListener((v, event) -> {
            scaleDetector.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);
            // Returning true consumes every event, so both detectors keep getting the whole
            // gesture.
            return true;
        });
    }

    // Keeps the picture centred while smaller than the screen and its edges on screen otherwise
    private void apply() {
        // Until Glide has set a drawable there are no bounds to measure, so nothing is applied.
        if (mImageView.getDrawable() == null) return;
        Matrix fit = new Matrix(mImageView.getImageMatrix());
        // The first call stores the matrix produced by the view's fit-centre scale type, then
        // switches to MATRIX so later matrices are drawn as set; after that mBaseMatrix stays
        // fixed.
        if (mImageView.getScaleType() != ImageView.ScaleType.MATRIX) {
            mBaseMatrix.set(fit);
            mImageView.setScaleType(ImageView.ScaleType.MATRIX);
        }
        Matrix result = new Matrix(mBaseMatrix);
        result.postConcat(mMatrix);
        RectF bounds = new RectF(0, 0, mImageView.getDrawable().getIntrinsicWidth(), mImageView.getDrawable().getIntrinsicHeight());
        result.mapRect(bounds);
        float dx = 0, dy = 0;
        // In a view 1000 wide, a picture 600 wide with left 50 gets dx (1000-600)/2-50 = 150 to
        // centre it; a picture 2000 wide with left 30 gets dx -30, so its left edge meets the
        // view's edge.
        if (bounds.width() <= mImageView.getWidth()) dx = (mImageView.getWidth() - bounds.width()) / 2 - bounds.left;
        else if (bounds.left > 0) dx = -bounds.left;
        else if (bounds.right < mImageView.getWidth()) dx = mImageView.getWidth() - bounds.right;
        if (bounds.height() <= mImageView.getHeight()) dy = (mImageView.getHeight() - bounds.height()) / 2 - bounds.top;
        else if (bounds.top > 0) dy = -bounds.top;
        else if (bounds.bottom < mImageView.getHeight()) dy = mImageView.getHeight() - bounds.bottom;
        // The correction also goes into mMatrix, so the next gesture starts from the clamped
        // position.
        mMatrix.postTranslate(dx, dy);
        result.postTranslate(dx, dy);
        mImageView.setImageMatrix(result);
    }
}
