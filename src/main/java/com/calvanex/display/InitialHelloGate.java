/*
 * Orders a hello before transport start: allowsKeyframe is false while sendHello runs, and true
 * from just before startTransport until reset.
 */
package com.calvanex.display;

final class InitialHelloGate {
    private boolean queued;

    synchronized void reset() {
        queued = false;
    }

    synchronized boolean allowsKeyframe() {
        return queued;
    }

    synchronized void helloThenStart(Runnable sendHello, Runnable startTransport) {
        queued = false;
        sendHello.run();
        queued = true;
        startTransport.run();
    }
}
