/*
 * Clears card views and card records left behind on a CardView. It first removes the views at the
 * stored like and dislike positions. It then removes the first sideCards keys of all_cardsK along
 * with their cardsInfo entries. Last, it asks TryDate to reset everything when actCall is
 * "resetAll".
 */
package com.jalvizo.trydate;

import android.util.Log;

class ClearCardsRunnable implements Runnable {
    final String actCall;
    final CardView cardView;
    final int sideCards;
    final TryDate.TrydateCallback outer;

    ClearCardsRunnable(TryDate.TrydateCallback outer, CardView cardView, int sideCards, String actCall) {
        this.outer = outer;
        this.cardView = cardView;
        this.sideCards = sideCards;
        this.actCall = actCall;
    }

    public void run() {
        // A value of -1 means no pending view. The position is set back to -1 even when removal
        // fails, so a later run cannot remove another view at a stale index.
        if (this.cardView.lastLikePos != -1) {
            try {
                this.cardView.removeViewsInLayout(this.cardView.lastLikePos, 1);
            } catch (Exception ex) {
                Log.e("error", "try (pos:" + this.cardView.lastLikePos + ")(1):" + ex);
            }
            this.cardView.lastLikePos = -1;
        }
        if (this.cardView.lastDislikePos != -1) {
            try {
                this.cardView.removeViewsInLayout(this.cardView.lastDislikePos, 1);
            } catch (Exception ex2) {
                Log.e("error", "try (pos:" + this.cardView.lastDislikePos + ")(2):" + ex2);
            }
            this.cardView.lastDislikePos = -1;
        }
        // removes the side cards from the last index down to the first
        int i = this.sideCards;
        // The post-decrement runs i from sideCards-1 down to 0. For example, sideCards 3 removes
        // indices 2, 1 and 0. Going downward keeps the lower indices valid after each removal, and
        // a sideCards of 0 skips the loop.
        while (i-- != 0) {
            try {
                try {
                    // This removal is caught on its own, so a failure in cardsInfo still lets the
                    // key be removed from all_cardsK.
                    this.cardView.cardsInfo.remove(this.outer.tryDate.all_cardsK.get(i));
                } catch (Exception e) {
                }
                this.outer.tryDate.all_cardsK.remove(i);
            } catch (Exception e) {
            }
        }
        // The reset runs after the clearing, so resetAll sees the emptied lists.
        if (this.actCall.equals("resetAll")) {
            this.outer.tryDate.resetAll(true, this.cardView);
        }
    }
}
