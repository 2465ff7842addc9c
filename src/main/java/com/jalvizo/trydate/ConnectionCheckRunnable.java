/*
 * Runnable that asks the TryDate held by the callback to run its connection check.
 */
package com.jalvizo.trydate;

class ConnectionCheckRunnable implements Runnable {
    final TryDate.TrydateCallback outer;

    ConnectionCheckRunnable(TryDate.TrydateCallback outer) {
        this.outer = outer;
    }

    public void run() {
        this.outer.tryDate.isConnected();
    }
}
