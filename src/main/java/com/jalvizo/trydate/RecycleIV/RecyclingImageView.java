package com.jalvizo.trydate.RecycleIV;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The ImageView the app's layouts and code use for every picture (cards, chat bubbles, icons).
 * Its bitmaps come from the Universal Image Loader memory cache and are shared between views, and
 * pager pages and list cells are re-attached without being bound again, so the view keeps its
 * drawable on detach and never recycles a bitmap itself.
 */
public class RecyclingImageView extends ImageView {

    public RecyclingImageView(Context context) {
        super(context);
    }

    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
