/*
 * Stand-in for com.github.chrisbanes.photoview.PhotoView (library PhotoView 2.3.0, served only by
 * JitPack). An image view that zooms: a double tap toggles between 1x and 2.5x around the tapped
 * point, a pinch scales between 1x and 4x, and a drag moves the zoomed image. It zooms the view
 * itself rather than the image matrix.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {

    /**
     * Here a double tap toggles between 1x and 2.5x, and a pinch stops at 4x. The library defaults
     * to 1x, 1.75x and 3x, and its double tap cycles through all three.
     */
    private static final float MIN_SCALE = 1f;
    private static final float MID_SCALE = 2.5f;
    private static final float MAX_SCALE = 4f;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(getScaleX() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                zoomTo(getScaleX() > MIN_SCALE ? MIN_SCALE : MID_SCALE, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (getScaleX() > MIN_SCALE) {
                    float maxX = getWidth() * (getScaleX() - 1) / 2;
                    float maxY = getHeight() * (getScaleY() - 1) / 2;
                    setTranslationX(clamp(getTranslationX() - dx, -maxX, maxX));
                    setTranslationY(clamp(getTranslationY() - dy, -maxY, maxY));
                }
                return true;
            }
        });
    }

    private void zoomTo(float scale, float focusX, float focusY) {
        scale = clamp(scale, MIN_SCALE, MAX_SCALE);
        if (getScaleX() == MIN_SCALE) {
            // Unzoomed, the gesture points are the view's own points: zoom around them.
            setPivotX(focusX);
            setPivotY(focusY);
        }
        setScaleX(scale);
        setScaleY(scale);
        if (scale == MIN_SCALE) {
            setTranslationX(0);
            setTranslationY(0);
        }
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detectors read the points as shown on screen, not in the zoomed view's own space.
        MotionEvent shown = MotionEvent.obtain(event);
        shown.transform(getMatrix());
        scaleDetector.onTouchEvent(shown);
        gestureDetector.onTouchEvent(shown);
        shown.recycle();
        // Always consumes the touch, whereas the library can hand a drag at the image's edge to a
        // scrolling parent.
        return true;
    }
}
