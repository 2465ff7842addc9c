/*
 * Clips the image view's drawing to a rectangle with rounded corners over its full bounds, then
 * lets the parent class draw inside that clip. radius is used for both corner radii; at 0 the clip
 * is a plain rectangle.
 */
package com.jalvizo.trydate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.jalvizo.trydate.RecycleIV.RecyclingImageView;

public class RoundedImg extends RecyclingImageView {
	float radius;
	public RoundedImg(Context context, AttributeSet attrs) {
        super(context, attrs);
	}
    public RoundedImg (Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        getResources().getDisplayMetrics();
        Path clipPath = new Path();
        RectF rect = new RectF(0, 0, getWidth(), getHeight());
        clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
}
