/*
 * A ScrollView that clips what it draws to a rounded rectangle, inset by padding, that follows the
 * visible area as the content scrolls. setVals sets the inset and corner radius. The path is
 * rebuilt on a size change and whenever the clip's top edge moves, so scrolling alone triggers
 * rebuilds. Setting holdY to anything but -1 pins the scroll: every scroll change is undone by
 * jumping back to that y.
 */
package com.jalvizo.trydate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class RoundedScrollVIew extends ScrollView {
	int radius;
    Path clipPath=new Path();
    Rect rect=new Rect(); int prevTop=0;
	int padding=0;
    public int holdY=-1;

    public RoundedScrollVIew(Context context) {
        super(context);
        // ScrollView skips onDraw by default as a ViewGroup; without this call the clip in onDraw
        // would never be applied.
        setWillNotDraw(false);
    }

    public RoundedScrollVIew(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public RoundedScrollVIew(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    /**
     * The path is not rebuilt here, so new values only show after the next size change or change
     * in scroll position.
     */
    public void setVals(int padd, int rad) { padding=padd; radius=rad; }

    void setRoundPath(int top, int right, int bottom) {
        clipPath.reset();
        // The rectangle is in content coordinates; top is the scroll offset, so the rounded
        // corners stay at the visible edges rather than the content's ends.
        clipPath.addRoundRect(new RectF(padding, top+padding, right-padding, bottom-padding),
                radius, radius, Path.Direction.CW);
        clipPath.close();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The path is now at top 0, so a view still scrolled down has it rebuilt at its next draw.
        prevTop=0;
        setRoundPath(0, w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // While scrolled, the clip bounds are in scrolled coordinates, so rect.top equals the
        // current scroll y.
        canvas.getClipBounds(rect);
        if (rect.top!=prevTop) { //only update clipPath when changed - performance improvement
            prevTop=rect.top;
            setRoundPath(prevTop, rect.right, rect.bottom);
        }

        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (holdY!=-1) scrollTo(0,holdY);
        super.onScrollChanged(l, t, oldl, oldt);
    }
}
