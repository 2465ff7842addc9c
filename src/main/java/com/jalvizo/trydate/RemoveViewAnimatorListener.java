/*
 * Animation listener that removes the given view from the linearLay layout of TryDate's current
 * view once the animation ends. Any failure during removal is ignored.
 */
package com.jalvizo.trydate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.LinearLayout;

class RemoveViewAnimatorListener extends AnimatorListenerAdapter {
    final View iLay;
    final TryDate.TrydateCallback outer;

    RemoveViewAnimatorListener(TryDate.TrydateCallback outer, View view) {
        this.outer = outer;
        this.iLay = view;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        super.onAnimationEnd(animator);
        try {
            ((LinearLayout) this.outer.tryDate.getView().findViewById(R.id.linearLay)).removeView(this.iLay);
        } catch (Exception e) {
        }
    }
}
