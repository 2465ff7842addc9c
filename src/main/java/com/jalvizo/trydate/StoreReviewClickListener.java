/*
 * Click handler for a popup. It sends the user to the store review through TryDate, then removes
 * the popup using the overlay, parent layout and popup view captured at construction.
 */
package com.jalvizo.trydate;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

class StoreReviewClickListener implements View.OnClickListener {
    final Context ctx;
    final LinearLayout overlay;
    final LinearLayout parentLay;
    final LinearLayout pop;
    final TryDate.TrydateCallback outer;

    StoreReviewClickListener(TryDate.TrydateCallback outer, Context context, LinearLayout overlay, LinearLayout parentLay, LinearLayout pop) {
        this.outer = outer;
        this.ctx = context;
        this.overlay = overlay;
        this.parentLay = parentLay;
        this.pop = pop;
    }

    public void onClick(View view) {
        // The store step comes first, and the popup is removed after it.
        this.outer.tryDate.takeToStoreReview(this.ctx);
        this.outer.tryDate.removeiPop(this.overlay, this.parentLay, this.pop);
    }
}
