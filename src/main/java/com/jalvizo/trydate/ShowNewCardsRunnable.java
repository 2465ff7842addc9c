package com.jalvizo.trydate;

class ShowNewCardsRunnable implements Runnable {
    final String newCardsStr;
    final TryDate.TrydateCallback outer;

    ShowNewCardsRunnable(TryDate.TrydateCallback outer, String newCardsStr) {
        this.outer = outer;
        this.newCardsStr = newCardsStr;
    }

    public void run() {
        // Hands the stored card string to showNewCards; its keys are added with it.
        this.outer.tryDate.showNewCards(this.newCardsStr, true);
    }
}
