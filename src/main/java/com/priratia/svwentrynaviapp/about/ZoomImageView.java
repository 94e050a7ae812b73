/*
 * Shows an image through its own Matrix and turns touches into zoom and tap gestures. Every touch
 * goes to both the scale detector and the tap detector. onTouchEvent always returns true, so the
 * view keeps the whole gesture. The scale field mirrors the total factor built into zoomMatrix, so
 * the two must always change together.
 */
package com.priratia.svwentrynaviapp.about;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可双指缩放的图片。A pinch scales the picture around the zoom centre (1x to 4x); a single tap
 * reports onZoomClick. Setting a new centre also resets the scale.
 */
public class ZoomImageView extends ImageView {
    private static final float MAX_SCALE = 4f;

    private Matrix zoomMatrix = new Matrix();
    private float scale = 1f;
    private int centerX;
    private int centerY;
    private ZoomClickListener clickListener;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector tapDetector;

    public interface ZoomClickListener {
        void onZoomClick();
    }

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The pinch factor is applied to the current total and clamped into 1..4; e.g. at
                // 3x a factor of 1.5 gives 4.5, which is clamped to 4.
                float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                // Only the ratio of new to old scale is added to the matrix, so the matrix total
                // stays equal to scale; at 3x clamped to 4 it posts 4/3 about the zoom centre.
                zoomMatrix.postScale(newScale / scale, newScale / scale, centerX, centerY);
                scale = newScale;
                setImageMatrix(zoomMatrix);
                return true;
            }
        });
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (clickListener != null) {
                    clickListener.onZoomClick();
                }
                return true;
            }
        });
    }

    public void setZoomCenter(int x, int y) {
        centerX = x;
        centerY = y;
        // Scale and matrix are reset together, so later pinches start again from 1x about the new
        // centre.
        scale = 1f;
        zoomMatrix.reset();
        setImageMatrix(zoomMatrix);
    }

    public void setClickListener(ZoomClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        tapDetector.onTouchEvent(event);
        return true;
    }
}
