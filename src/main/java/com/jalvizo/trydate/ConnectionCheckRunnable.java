package com.jalvizo.trydate;

class ConnectionCheckRunnable implements Runnable {
    final TryDate$38 outer;

    ConnectionCheckRunnable(TryDate$38 outer) {
        this.outer = outer;
    }

    public void run() {
        // Only triggers the check; any result of isConnected is ignored here.
        this.outer.tryDate.isConnected();
    }
}
