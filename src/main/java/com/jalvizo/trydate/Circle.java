/*
 * Draws only a stroked arc, no fill, starting at the top of a circle inset by the stroke
 * thickness. It sweeps the public angle in degrees; a new value shows only when the view redraws.
 */
package com.jalvizo.trydate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class Circle extends View {
    /**
     * Canvas angles start at 3 o'clock and run clockwise, so 270 is 12 o'clock.
     */
    private static final int START_ANGLE_POINT = 270;
    
    public float angle;
    private final Paint paint = new Paint();
    private final RectF rect;
    
    public Circle(Context context, int width, int strokeThickness, int color) {
        super(context);
        
        //Circle color
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeThickness);
        paint.setColor(color);
        
        // Inset on each side by the stroke thickness: width 100 with stroke 8 gives bounds from 8
        // to 92.
        rect = new RectF(strokeThickness, strokeThickness, width - strokeThickness, width - strokeThickness );
        
        //Initial Angle (optional, it can be zero)
        angle = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawArc(rect, START_ANGLE_POINT, angle, false, paint);
    }
}
