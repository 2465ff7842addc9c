/*
 * Lets the user pick a rectangle of a bitmap shown in an ImageView. The frame, cropRect, is kept
 * in view coordinates. onDraw or onTouchEvent creates it to cover the whole drawn image, and it is
 * cleared whenever the drawable or the view size changes. imageBounds gives drawing, touch
 * clamping and cropping the same on-screen image rectangle. getCroppedImage maps the frame back to
 * bitmap pixels through the inverted image matrix.
 */
package com.jalvizo.trydate.Other;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows a bitmap with a crop frame over it. Dragging inside the frame moves it, dragging near an
 * edge or corner resizes it; the frame always stays on the image. getCroppedImage cuts the framed
 * part out of the bitmap.
 */
public class CropImageView extends ImageView {
    /**
     * dimPaint is semi-transparent black laid over the image outside the frame; framePaint strokes
     * the frame outline.
     */
    private final Paint dimPaint = new Paint(), framePaint = new Paint();
    /**
     * Both are in pixels, set from density-independent sizes in the constructor.
     */
    private final float handleSize, minSize;
    /**
     * Null when the drawable is not a BitmapDrawable; rotateImage then does nothing and
     * getCroppedImage returns null.
     */
    private Bitmap bitmap;
    private RectF cropRect;
    /**
     * Which edges the current drag resizes, chosen on ACTION_DOWN; all false means the drag moves
     * the whole frame.
     */
    private boolean moveLeft, moveTop, moveRight, moveBottom;
    /**
     * Last touch point, so each ACTION_MOVE applies only the change since the previous event.
     */
    private float lastX, lastY;

    public CropImageView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        // On a density of 2, the grab band around an edge is 48 px and the smallest frame side is
        // 96 px.
        handleSize = 24 * density;
        minSize = 48 * density;
        dimPaint.setColor(0x99000000);
        framePaint.setColor(0xFFFFFFFF);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * density);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        // Dropping the frame makes the next draw or touch rebuild it around the new image.
        cropRect = null;
    }

    public void rotateImage(int degrees) {
        if (bitmap == null) return;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // createBitmap with a rotation matrix sizes the result to the turned image, so 90 degrees
        // makes a 400x300 bitmap 300x400; the last argument asks for filtered sampling.
        setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }

    /**
     * The framed part of the bitmap at the bitmap's resolution, or at the frame's size on screen
     * when fullResolution is false. Null when there is no bitmap or nothing is framed.
     */
    public Bitmap getCroppedImage(boolean fullResolution) {
        RectF imageRect = imageBounds();
        if (bitmap == null || imageRect == null) return null;
        // With no frame yet, the whole drawn image is taken.
        RectF frame = new RectF(cropRect != null ? cropRect : imageRect);
        // The image matrix works inside the content box, while the frame includes padding, so
        // padding is removed before the inverted mapping.
        frame.offset(-getPaddingLeft(), -getPaddingTop());
        Matrix toBitmap = new Matrix();
        getImageMatrix().invert(toBitmap);
        RectF inBitmap = new RectF(frame);
        toBitmap.mapRect(inBitmap);
        // Rounded bitmap edges are clamped to the bitmap. Example: a 1000x800 bitmap drawn at half
        // scale with the frame at (100,100)-(300,200) maps to (200,200)-(600,400), a 400x200 crop.
        int left = Math.max(0, Math.round(inBitmap.left)), top = Math.max(0, Math.round(inBitmap.top));
        int width = Math.min(bitmap.getWidth(), Math.round(inBitmap.right)) - left;
        int height = Math.min(bitmap.getHeight(), Math.round(inBitmap.bottom)) - top;
        if (width <= 0 || height <= 0) return null;
        Bitmap cropped = Bitmap.createBitmap(bitmap, left, top, width, height);
        // In the same example the screen-sized result is scaled to 200x100. A frame under one
        // pixel returns the full-resolution crop instead of scaling to a zero size.
        if (fullResolution || frame.width() < 1 || frame.height() < 1) return cropped;
        return Bitmap.createScaledBitmap(cropped, Math.round(frame.width()), Math.round(frame.height()), true);
    }

    // Where the image is drawn, in view coordinates; null before layout or without an image.
    private RectF imageBounds() {
        Drawable d = getDrawable();
        // A zero width means the view has not been laid out yet.
        if (d == null || getWidth() == 0) return null;
        // For a BitmapDrawable the intrinsic size is the bitmap's size. Mapping it through the
        // image matrix gives its scaled and placed rectangle inside the padding.
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        getImageMatrix().mapRect(rect);
        rect.offset(getPaddingLeft(), getPaddingTop());
        return rect;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Old view coordinates no longer match where the image is drawn, so the frame starts again
        // around the whole image.
        cropRect = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF image = imageBounds();
        if (image == null) return;
        if (cropRect == null) cropRect = new RectF(image);
        // Four bands dim the image outside the frame. Full-width strips go above and below it, and
        // the side strips span only the frame's height, so no area is dimmed twice.
        canvas.drawRect(image.left, image.top, image.right, cropRect.top, dimPaint);
        canvas.drawRect(image.left, cropRect.bottom, image.right, image.bottom, dimPaint);
        canvas.drawRect(image.left, cropRect.top, cropRect.left, cropRect.bottom, dimPaint);
        canvas.drawRect(cropRect.right, cropRect.top, image.right, cropRect.bottom, dimPaint);
        canvas.drawRect(cropRect, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        RectF image = imageBounds();
        if (image == null) return false;
        if (cropRect == null) cropRect = new RectF(image);
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Left beats right and top beats bottom: in a frame narrower than two handle
                // sizes, a touch near both edges resizes the left one. A touch near a corner sets
                // one horizontal and one vertical flag.
                moveLeft = Math.abs(x - cropRect.left) < handleSize;
                moveRight = !moveLeft && Math.abs(x - cropRect.right) < handleSize;
                moveTop = Math.abs(y - cropRect.top) < handleSize;
                moveBottom = !moveTop && Math.abs(y - cropRect.bottom) < handleSize;
                // Returning false for a touch away from the frame leaves the gesture to other
                // views, and this view gets no further events for it.
                if (!moveLeft && !moveRight && !moveTop && !moveBottom && !cropRect.contains(x, y)) return false;
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = x - lastX, dy = y - lastY;
                lastX = x;
                lastY = y;
                if (!moveLeft && !moveRight && !moveTop && !moveBottom) {
                    // Moving the whole frame, kept on the image.
                    dx = Math.max(image.left - cropRect.left, Math.min(image.right - cropRect.right, dx));
                    dy = Math.max(image.top - cropRect.top, Math.min(image.bottom - cropRect.bottom, dy));
                    // The clamps allow only the room left on each side: a frame 10 px from the
                    // image's left edge dragged by dx -30 moves just -10.
                    cropRect.offset(dx, dy);
                } else {
                    // The minimum shrinks to the image's smaller side, so a 96 px minimum on an
                    // image drawn 80 px tall becomes 80 and the frame can still fit.
                    float min = Math.min(minSize, Math.min(image.width(), image.height()));
                    // Each moving edge stays inside the image and at least min away from the
                    // opposite edge.
                    if (moveLeft) cropRect.left = Math.max(image.left, Math.min(cropRect.right - min, cropRect.left + dx));
                    if (moveRight) cropRect.right = Math.min(image.right, Math.max(cropRect.left + min, cropRect.right + dx));
                    if (moveTop) cropRect.top = Math.max(image.top, Math.min(cropRect.bottom - min, cropRect.top + dy));
                    if (moveBottom) cropRect.bottom = Math.min(image.bottom, Math.max(cropRect.top + min, cropRect.bottom + dy));
                }
                invalidate();
                return true;
            default:
                // Up and cancel events are consumed without change; the flags stay until the next
                // ACTION_DOWN sets them again.
                return true;
        }
    }
}
