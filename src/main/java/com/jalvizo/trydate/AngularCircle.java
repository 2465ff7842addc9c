package com.jalvizo.trydate;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Sweeps a Circle's arc from the angle it has when the animation is made to newAngle, redrawing
 * the circle on every frame.
 */
public class AngularCircle extends Animation {
    private final Circle circle;
    private final float oldAngle, newAngle;

    public AngularCircle(Circle circle, int newAngle) {
        this.circle = circle;
        this.oldAngle = circle.angle;
        this.newAngle = newAngle;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        circle.angle = oldAngle + (newAngle - oldAngle) * interpolatedTime;
        circle.invalidate();
    }
}
