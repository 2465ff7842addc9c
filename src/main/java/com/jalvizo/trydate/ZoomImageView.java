/*
 * Draws through drawMatrix, which is baseMatrix followed by zoomMatrix. baseMatrix is refit
 * whenever the frame or drawable changes. zoomMatrix gathers pinch and double-tap scaling and
 * pans. Touches go to the ScaleGestureDetector first, and to the GestureDetector only while no
 * pinch is in progress. Every change ends in applyMatrix, which shifts zoomMatrix so the image
 * stays centred or covers the view, then sets the image matrix.
 */
package com.jalvizo.trydate;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * A full-screen page image that fits the view and can be zoomed with a pinch or a double tap and
 * panned while zoomed. A single tap is a click. ImageViewPager leaves the touches to it while it
 * is zoomed.
 */
public class ZoomImageView extends ImageView {
    /**
     * Both scales are relative to the fitted size, so 4 means four times the fitted image.
     */
    private static final float MAX_SCALE = 4f, DOUBLE_TAP_SCALE = 2.5f;
    // baseMatrix fits the image to the view; zoomMatrix is the user's zoom and pan on top of it.
    private final Matrix baseMatrix = new Matrix(), zoomMatrix = new Matrix(), drawMatrix = new Matrix();
    /**
     * A scratch array for reading matrix entries, reused on each call.
     */
    private final float[] values = new float[9];
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public ZoomImageView(Context context) {
        super(context);
        // MATRIX is needed for setImageMatrix to take effect.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down lets the detector see the rest of the gesture.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fires only after the double-tap timeout, so a double tap never also clicks.
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (isZoomed()) zoomOut();
                else zoomBy(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Unzoomed drags are left unconsumed and pan nothing.
                if (!isZoomed()) return false;
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }
        });
    }

    public void zoomOut() {
        zoomMatrix.reset();
        applyMatrix();
    }

    boolean isZoomed() {
        zoomMatrix.getValues(values);
        // The 1.01 margin absorbs float drift after zooming back to 1.
        return values[Matrix.MSCALE_X] > 1.01f;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Called by ImageView's constructor too, before the matrices exist.
        if (zoomMatrix != null) {
            zoomMatrix.reset();
            fitImage();
        }
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        fitImage();
        return changed;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Suppresses taps and pans while two fingers are scaling.
        if (!scaleDetector.isInProgress()) gestureDetector.onTouchEvent(event);
        // Always consumes the event, so the view keeps the whole gesture.
        return true;
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        zoomMatrix.getValues(values);
        float scale = values[Matrix.MSCALE_X];
        // With the current scale at 2 and a factor of 2.5, the result is min(4, 5) = 4, so
        // postScale applies 2. A double tap from 1 gives 2.5.
        float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        zoomMatrix.postScale(newScale / scale, newScale / scale, focusX, focusY);
        applyMatrix();
    }

    private void fitImage() {
        Drawable d = getDrawable();
        // Skipped before layout and for drawables with no intrinsic width.
        if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0) return;
        baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        applyMatrix();
    }

    // Keeps the zoomed image covering the view (or centred on an axis where it is smaller).
    private void applyMatrix() {
        Drawable d = getDrawable();
        if (d == null) return;
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        drawMatrix.mapRect(rect);
        float dx = fixOffset(rect.left, rect.right, getWidth());
        float dy = fixOffset(rect.top, rect.bottom, getHeight());
        // The correction also goes into zoomMatrix, so later gestures start from the corrected
        // position.
        zoomMatrix.postTranslate(dx, dy);
        drawMatrix.postTranslate(dx, dy);
        setImageMatrix(drawMatrix);
    }

    private static float fixOffset(float start, float end, int viewSize) {
        // Content narrower than the view is centred. A 300-wide image at start 0 in a 400 view
        // gets (400-300)/2 - 0 = 50.
        if (end - start <= viewSize) return (viewSize - (end - start)) / 2 - start;
        // A wider image with a gap on the left is pulled back: spanning 20..620 in a 400 view
        // gives -20.
        if (start > 0) return -start;
        // A gap on the right is closed: spanning -300..300 in a 400 view gives 100.
        if (end < viewSize) return viewSize - end;
        return 0;
    }
}
