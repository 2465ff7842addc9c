/*
 * Keeps the selection in three forms: values in the absoluteMin..absoluteMax range, fractions 0..1
 * in normalizedMin and normalizedMax, and x positions inside the padding and thumb radius. A press
 * picks the nearer thumb. trackTouch then moves that thumb under the gap and bound rules, snaps
 * both thumbs to whole values, redraws and rewrites txtToEdit. Up or cancel releases the thumb and
 * reports the values. setRangeValues has to run before the selected-value setters, because they
 * normalize against the current range.
 */
package com.jalvizo.trydate.RangeSeekBar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * A horizontal slider with a minimum and a maximum thumb over the range set by setRangeValues
 * (only the maximum thumb when singleThumb). While a thumb is dragged the selection is written
 * into txtToEdit ("min-max", or "value units" for a single thumb); the top value reads as
 * "(top-1)+" when withPlus is set or in range mode. On release rangeSeekListener.finishedEditing
 * gets the selection.
 */
public class RangeSeekBar<T extends Number> extends View {
    /**
     * May stay null. It is called only when a dragged thumb is released, never from the setters.
     */
    public RangeSeekListener rangeSeekListener;
    /**
     * Written only while a thumb is dragged, so the setters leave its text as it was.
     */
    public TextView txtToEdit;
    /** Smallest gap between the thumbs, as a fraction of the whole range. */
    public double minimumDiff;
    public String units = "";
    public boolean withPlus, singleThumb;

    public interface RangeSeekListener {
        void finishedEditing(double min, double max);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density, thumbRadius, lineHeight;
    private double absoluteMin, absoluteMax;
    /**
     * True for every Number type other than Double and Float. For example, an Integer range rounds
     * each value and prints it without decimals.
     */
    private boolean wholeNumbers = true;
    // Thumb positions as fractions 0..1 of the range.
    private double normalizedMin = 0d, normalizedMax = 1d;
    private int pressedThumb; // 0 none, 1 min, 2 max
    private int activeColor = 0xFF33B5E5;

    public RangeSeekBar(Context context) {
        super(context);
        // Sizes below are in density-independent units, so 12 becomes 36 px at density 3.
        density = getResources().getDisplayMetrics().density;
        thumbRadius = 12 * density;
        lineHeight = 3 * density;
    }

    public void setRangeValues(T minValue, T maxValue) {
        absoluteMin = minValue.doubleValue();
        absoluteMax = maxValue.doubleValue();
        // Only minValue's type is checked, so a Float max with an Integer min still rounds.
        wholeNumbers = !(minValue instanceof Double || minValue instanceof Float);
        invalidate();
    }

    public void setSelectedMinValue(T value) {
        // Clamped into 0..normalizedMax so the min thumb never passes the max one. With range
        // 18..60, a value of 30 gives (30-18)/42 ≈ 0.286.
        normalizedMin = Math.max(0d, Math.min(normalizedMax, toNormalized(value.doubleValue())));
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        // Clamped into normalizedMin..1, so this must follow setSelectedMinValue when the new max
        // is below the old min.
        normalizedMax = Math.min(1d, Math.max(normalizedMin, toNormalized(value.doubleValue())));
        invalidate();
    }

    public void setTextAboveThumbsColorResource(int resId) {
        activeColor = getResources().getColor(resId);
        invalidate();
    }

    private double toNormalized(double value) {
        // An empty range (min equal to max) maps every value to 0 instead of dividing by zero.
        return absoluteMax == absoluteMin ? 0d : (value - absoluteMin) / (absoluteMax - absoluteMin);
    }

    private double toValue(double normalized) {
        double value = absoluteMin + normalized * (absoluteMax - absoluteMin);
        // With range 18..60 and fraction 0.5, this gives 18 + 21 = 39.0, rounded to 39.
        return wholeNumbers ? Math.round(value) : value;
    }

    private float toScreenX(double normalized) {
        // The track runs from paddingLeft+radius to width-paddingRight-radius so the thumb circles
        // stay inside. For width 400, no padding and radius 36, fraction 0.5 gives 36 + 0.5*328 =
        // 200.
        return (float) (getPaddingLeft() + thumbRadius + normalized * (getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius));
    }

    private double toNormalizedFromX(float x) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius;
        // Before layout the width is 0 or negative, and every touch then maps to 0.
        if (width <= 0) return 0d;
        return Math.max(0d, Math.min(1d, (x - getPaddingLeft() - thumbRadius) / width));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Falls back to 200 px when the parent sets no width.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? 200 : MeasureSpec.getSize(widthMeasureSpec);
        // Room for the thumb diameter plus 8 dp, capped by any EXACTLY or AT_MOST height from the
        // parent.
        int height = (int) (thumbRadius * 2 + 8 * density) + getPaddingTop() + getPaddingBottom();
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        // With one thumb, the active bar starts at the track's left end.
        float minX = singleThumb ? toScreenX(0d) : toScreenX(normalizedMin), maxX = toScreenX(normalizedMax);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFCCCCCC);
        canvas.drawRect(toScreenX(0d), centerY - lineHeight / 2, toScreenX(1d), centerY + lineHeight / 2, paint);
        paint.setColor(activeColor);
        canvas.drawRect(minX, centerY - lineHeight / 2, maxX, centerY + lineHeight / 2, paint);
        if (!singleThumb) drawThumb(canvas, minX, centerY, pressedThumb == 1);
        drawThumb(canvas, maxX, centerY, pressedThumb == 2);
    }

    private void drawThumb(Canvas canvas, float x, float y, boolean pressed) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(pressed ? activeColor : 0xFFFFFFFF);
        canvas.drawCircle(x, y, thumbRadius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(0xFF999999);
        canvas.drawCircle(x, y, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float minDist = Math.abs(x - toScreenX(normalizedMin)), maxDist = Math.abs(x - toScreenX(normalizedMax));
                // On a tie, such as overlapping thumbs, a touch right of the max thumb takes the
                // max thumb and any other takes the min thumb, so overlapped thumbs can be pulled
                // apart either way.
                if (singleThumb || maxDist < minDist || (maxDist == minDist && x > toScreenX(normalizedMax))) pressedThumb = 2;
                else pressedThumb = 1;
                // The list holding the slider must not take the drag.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                trackTouch(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != 0) trackTouch(x);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb != 0) {
                    // Only UP moves the thumb to the final x; CANCEL keeps the position from the
                    // last move.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) trackTouch(x);
                    pressedThumb = 0;
                    invalidate();
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                    // In single-thumb mode the reported min is always absoluteMin, whatever
                    // normalizedMin holds.
                    if (rangeSeekListener != null)
                        rangeSeekListener.finishedEditing(singleThumb ? absoluteMin : toValue(normalizedMin), toValue(normalizedMax));
                }
                return true;
            default:
                return true;
        }
    }

    private void trackTouch(float x) {
        double normalized = toNormalizedFromX(x);
        // minimumDiff is applied as a fraction. With minimumDiff 0.1 and normalizedMax 0.5, the
        // min thumb stops at 0.4.
        if (pressedThumb == 1) normalizedMin = Math.max(0d, Math.min(normalized, normalizedMax - minimumDiff));
        else if (singleThumb) normalizedMax = normalized;
        else normalizedMax = Math.min(1d, Math.max(normalized, normalizedMin + minimumDiff));
        // Snap to whole values so the thumb sits on the value the text shows.
        normalizedMin = toNormalized(toValue(normalizedMin));
        normalizedMax = toNormalized(toValue(normalizedMax));
        invalidate();
        if (txtToEdit != null) txtToEdit.setText(selectionText());
    }

    private String selectionText() {
        double max = toValue(normalizedMax);
        // At the top of the range the text shows one less plus "+". With range 18..60 and max at
        // 60, the result is "59+", so the text reads "18-59+" followed by units.
        String maxStr = (withPlus || !singleThumb) && max >= absoluteMax ? format(max - 1) + "+" : format(max);
        if (singleThumb) return maxStr + units;
        return format(toValue(normalizedMin)) + "-" + maxStr + units;
    }

    private String format(double value) {
        // Whole values are cast to long, which drops any fractional part instead of rounding it.
        return wholeNumbers ? String.valueOf((long) value) : String.valueOf(value);
    }
}
