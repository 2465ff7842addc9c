/*
 * Runnable that asks TryDate to request new cards, passing the root view TryDate holds at the time
 * the runnable runs.
 */
package com.jalvizo.trydate;

class RequestNewCardsRunnable implements Runnable {
    final TryDate.TrydateCallback outer;

    RequestNewCardsRunnable(TryDate.TrydateCallback outer) {
        this.outer = outer;
    }

    public void run() {
        this.outer.tryDate.requestNewCards(this.outer.tryDate.getView());
    }
}
