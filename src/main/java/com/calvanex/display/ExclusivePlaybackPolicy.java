/*
 * Decides when to ask the peer to switch exclusive playback on or off and records what it reports.
 * Setters update flags under one monitor; the sender polls nextRequest and passes the reply to
 * ack.
 */
package com.calvanex.display;

public final class ExclusivePlaybackPolicy {
    private boolean connected, wanted, sentTrue, retryPending, explicitOff, supported, speakerReady, actual;
    private String message = "";

    public synchronized void bind(boolean preferred) {
        disconnect(); connected = true; wanted = preferred;
    }

    public synchronized void capability(boolean available) { supported = connected && available; }

    public synchronized void speaker(boolean available) { speakerReady = connected && available; }

    public synchronized void pause() { speakerReady = false; retryPending = false; }

    public synchronized void wanted(boolean enabled) { wanted = enabled; explicitOff = connected && !enabled; }

    public synchronized void disconnect() {
        retryPending = explicitOff = sentTrue = actual = speakerReady = supported = connected = false;
        message = "";
    }

    /**
     * Returns null for nothing to send. An explicit off is returned once as false; true is
     * returned once while supported, speaker-ready and wanted, and once more after each retry.
     */
    public synchronized Boolean nextRequest() {
        if (!connected) return null;
        if (explicitOff) { sentTrue = retryPending = explicitOff = false; return false; }
        if (!supported || !speakerReady || !wanted) return null;
        if (!sentTrue || retryPending) { sentTrue = true; retryPending = false; return true; }
        return null;
    }

    public synchronized void ack(boolean isActual, String status) {
        if (!connected) return;
        actual = isActual; message = status == null ? "" : status;
    }

    public synchronized void retry() {
        if (connected && supported && speakerReady && wanted) retryPending = true;
    }

    /**
     * True only when playback is neither wanted nor active, so a toggle turns it on from all-off
     * and off otherwise.
     */
    public synchronized boolean nextUserToggleTarget() { return !wanted && !actual; }
    public synchronized boolean wanted() { return wanted; }
    public synchronized boolean actual() { return actual; }
    public synchronized boolean available() { return connected && supported; }
    public synchronized String message() { return message; }
}
