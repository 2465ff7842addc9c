/*
 * Holds the start and end thumbs in percent. It maps them to x across the width, leaving one thumb
 * width at each side, and informs every listener: onCreate for both thumbs in setMaxSpan,
 * onSeekStart on press, onSeek on each move, onSeekStop on release or cancel. updateProgress feeds
 * the playback line as time over max in percent. A press only picks a thumb; the thumb first moves
 * on the next MOVE event.
 */
package com.jalvizo.trydate.VideoTrimmer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.jalvizo.trydate.VideoTrimmer.interfaces.OnProgressVideoListener;
import com.jalvizo.trydate.VideoTrimmer.interfaces.OnRangeSeekBarListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The trimmer's timeline: thumb 0 marks the start and thumb 1 the end of the clip, both in percent
 * of the video. The thumbs are never further apart than the maximum span; dragging one past it
 * pulls the other along. A line shows the playback position.
 */
public class RangeSeekBarView extends View implements OnProgressVideoListener {
    /**
     * The thumbs always stay at least this many percent apart while dragged.
     */
    private static final float MIN_GAP = 1f;
    private final List<OnRangeSeekBarListener> listeners = new ArrayList<>();
    private final float[] thumbValues = {0f, 100f};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbWidth;
    /**
     * A progress below 0 hides the playback line.
     */
    private float maxSpan = 100f, progress = -1f;
    /**
     * -1 means no thumb is held, so MOVE events are ignored.
     */
    private int pressedThumb = -1;

    public RangeSeekBarView(Context context) {
        super(context);
        thumbWidth = 12 * getResources().getDisplayMetrics().density;
    }

    public void addOnRangeSeekBarListener(OnRangeSeekBarListener listener) {
        listeners.add(listener);
    }

    /** Sets the largest distance between the thumbs, in percent, and reports both thumbs. */
    public void setMaxSpan(float percent) {
        // Clamped into 1..100. Below MIN_GAP the drag rules could not hold both the gap and the
        // span.
        maxSpan = Math.max(MIN_GAP, Math.min(100f, percent));
        // Only the end thumb is pulled in. With start 20, end 100 and span 30, end becomes 50.
        thumbValues[1] = Math.min(thumbValues[1], thumbValues[0] + maxSpan);
        for (int i = 0; i < 2; i++) {
            // Every listener hears thumb 0 first, then thumb 1.
            for (OnRangeSeekBarListener l : listeners) l.onCreate(this, i, thumbValues[i]);
        }
        invalidate();
    }

    public float getThumbValue(int index) {
        return thumbValues[index];
    }

    @Override
    public void updateProgress(int time, int max, float scale) {
        // For example, time 15000 of max 60000 gives 25. A max of 0 or less hides the line.
        progress = max > 0 ? time * 100f / max : -1f;
        invalidate();
    }

    private float toX(float percent) {
        // The start thumb is drawn left of its x and the end thumb right of its x, so the selected
        // band sits between the thumbs.
        return thumbWidth + percent / 100f * (getWidth() - 2 * thumbWidth);
    }

    private float toPercent(float x) {
        float width = getWidth() - 2 * thumbWidth;
        return width <= 0 ? 0f : Math.max(0f, Math.min(100f, (x - thumbWidth) * 100f / width));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float startX = toX(thumbValues[0]), endX = toX(thumbValues[1]);
        int height = getHeight();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF444444);
        canvas.drawRect(thumbWidth, 0, getWidth() - thumbWidth, height, paint);
        paint.setColor(0xFF888888);
        canvas.drawRect(startX, 0, endX, height, paint);
        paint.setColor(0xFFFFFFFF);
        canvas.drawRect(startX - thumbWidth, 0, startX, height, paint);
        canvas.drawRect(endX, 0, endX + thumbWidth, height, paint);
        if (progress >= 0f) {
            paint.setColor(0xFFD66159);
            float x = toX(progress);
            canvas.drawRect(x - 1, 0, x + 1, height, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch equally near both thumbs takes the start thumb.
                pressedThumb = Math.abs(x - toX(thumbValues[0])) <= Math.abs(x - toX(thumbValues[1])) ? 0 : 1;
                for (OnRangeSeekBarListener l : listeners) l.onSeekStart(this, pressedThumb, thumbValues[pressedThumb]);
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb < 0) return true;
                float value = toPercent(x);
                if (pressedThumb == 0) {
                    // Keeps the start at 99 or below, so there is room for the 1-percent gap
                    // before 100.
                    thumbValues[0] = Math.min(value, 100f - MIN_GAP);
                    // The end follows within the span and keeps the gap. With end 90 and span 30,
                    // dragging the start to 10 pulls the end to max(11, min(90, 40)) = 40.
                    // Dragging the start to 99 pushes the end to 100.
                    thumbValues[1] = Math.max(thumbValues[0] + MIN_GAP, Math.min(thumbValues[1], thumbValues[0] + maxSpan));
                } else {
                    thumbValues[1] = Math.max(value, MIN_GAP);
                    // Mirror of the start rule. With start 10 and span 30, dragging the end to 80
                    // pulls the start to 50.
                    thumbValues[0] = Math.min(thumbValues[1] - MIN_GAP, Math.max(thumbValues[0], thumbValues[1] - maxSpan));
                }
                invalidate();
                // Only the dragged thumb is reported, even when the other one was moved too.
                for (OnRangeSeekBarListener l : listeners) l.onSeek(this, pressedThumb, thumbValues[pressedThumb]);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb >= 0) {
                    // Saved first because pressedThumb is cleared before the listeners run.
                    int index = pressedThumb;
                    pressedThumb = -1;
                    for (OnRangeSeekBarListener l : listeners) l.onSeekStop(this, index, thumbValues[index]);
                }
                return true;
            default:
                return true;
        }
    }
}
