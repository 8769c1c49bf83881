/*
 * Wraps a native peer connection loaded from the "xhp2p" library and identified by the handle
 * value. Public calls check closed and forward to native functions with the handle. The event
 * methods hand each listener callback to the owner executor and drop tasks that run after close.
 * Incoming data is counted while waiting on the executor, so a backlog can end the channel. Close
 * frees the native peer once.
 */
package com.calvanex.display;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class NativeDataChannel implements AutoCloseable {
  static { System.loadLibrary("xhp2p"); }
  public interface Listener {
    void onDescription(String type, String sdp); void onCandidate(String mid, String candidate);
    void onState(int peer, int ice, int gathering); void onOpen(); void onData(byte[] bytes);
    void onClosed(int reason); void onStats(String json); void onGathered();
  }
  /**
   * Payloads are limited to 16 KiB; the backlog is limited to 1 MiB or 256 messages.
   */
  static final int MAX_PAYLOAD = 16 << 10, MAX_QUEUED_BYTES = 1 << 20, MAX_QUEUED_MESSAGES = 256;
  /**
   * This reason code is passed to onClosed when the data backlog overflows.
   */
  private static final int REASON_QUEUE = 4;

  private final Executor owner;
  private final Listener listener;
  /**
   * These count data handed to the executor whose task has not finished yet.
   */
  private final AtomicInteger queuedBytes = new AtomicInteger(), queuedMessages = new AtomicInteger();
  /**
   * terminalNotified keeps onClosed to at most one call.
   */
  private final AtomicBoolean closed = new AtomicBoolean(), terminalNotified = new AtomicBoolean();
  /**
   * The handle is volatile so the zero written by close is seen across threads.
   */
  private volatile long handle;
  /**
   * Written only inside tasks run by owner; -1 stands until the first report of each kind.
   */
  private int peerState = -1, iceState = -1, gatheringState = -1;

  public NativeDataChannel(Executor owner, Listener listener, String[] stunServers, boolean latency, int localPort) {
    this(owner, listener, stunServers, latency, localPort, false);
  }

  public NativeDataChannel(Executor owner, Listener listener, String[] stunServers, boolean latency, int localPort, boolean clientServer) {
    this(owner, listener, stunServers, latency, localPort, clientServer, -1);
  }

  /**
   * Allows up to four STUN servers and a local port of 0 or 1024 to 65535. tcpPort goes to native
   * without a check, and the shorter constructors pass -1.
   */
  public NativeDataChannel(Executor owner, Listener listener, String[] stunServers, boolean latency, int localPort, boolean clientServer, int tcpPort) {
    // Reject executors that run callbacks synchronously on the constructing thread.
    if (owner == null || listener == null || stunServers == null || stunServers.length > 4
        || localPort < 0 || localPort > 65_535 || (localPort > 0 && localPort < 1024))
      throw new IllegalArgumentException("invalid native configuration");
    AtomicBoolean completed = new AtomicBoolean();
    AtomicBoolean reentrant = new AtomicBoolean();
    Thread constructingThread = Thread.currentThread();
    // The probe is flagged only if execute runs it inline before completed is set, which is a
    // synchronous executor.
    owner.execute(() -> { if (Thread.currentThread() == constructingThread && !completed.get()) reentrant.set(true); });
    completed.set(true);
    if (reentrant.get()) throw new IllegalArgumentException("callback executor must be asynchronous");
    this.owner = owner; this.listener = listener;
    handle = nCreate(stunServers, latency, localPort, clientServer, tcpPort);
    // A zero handle is the native failure signal and also the value after close.
    if (handle == 0) throw new IllegalStateException("native peer creation failed");
  }

  /**
   * After close these calls return false without touching native code.
   */
  public boolean start(boolean offerer) { return !closed.get() && nStart(handle, offerer); }
  public boolean setRemoteDescription(String type, String sdp) { return !closed.get() && nDescription(handle, type, sdp); }
  public boolean addRemoteCandidate(String mid, String candidate) { return !closed.get() && nCandidate(handle, mid, candidate); }
  /**
   * Null, empty and over-16384-byte payloads are refused before any native call.
   */
  public boolean send(byte[] data) { return data != null && data.length > 0 && data.length <= MAX_PAYLOAD && !closed.get() && nSend(handle, data); }
  /**
   * -1 distinguishes a closed channel from an empty buffer.
   */
  public int bufferedAmount() { return closed.get() ? -1 : nBuffered(handle); }
  public String[] selectedCandidates() { return closed.get() ? new String[0] : nSelected(handle); }
  public void emitStats() {
    if (closed.get()) return;
    String payload = nStats(handle);
    if (payload != null && !payload.isEmpty()) eventStats(payload);
  }
  public int localBoundPort() { return closed.get() ? 0 : nPort(handle); }

  @Override public void close() {
    // compareAndSet lets only the first close free the native peer; the handle is zeroed before
    // nClose.
    if (closed.compareAndSet(false, true)) { long old = handle; handle = 0; nClose(old); }
  }

  /**
   * Tasks queued before close but run after it are dropped.
   */
  private void post(Runnable task) { owner.execute(() -> { if (!closed.get()) task.run(); }); }
  private void eventDescription(String type, String sdp) { post(() -> listener.onDescription(type, sdp)); }
  private void eventCandidate(String mid, String candidate) { post(() -> listener.onCandidate(mid, candidate)); }
  private void eventState(int kind, int value) {
    post(() -> {
      // Kind 1 is peer, 2 is ICE, any other kind is gathering; the listener always gets all three
      // latest values.
      if (kind == 1) peerState = value; else if (kind == 2) iceState = value;
      else gatheringState = value;
      listener.onState(peerState, iceState, gatheringState);
      // Gathering value 2 additionally triggers onGathered, after onState.
      if (kind == 3 && value == 2) listener.onGathered();
    });
  }
  private void eventOpen() { post(listener::onOpen); }
  private void eventData(byte[] bytes) {
    // The counts are reserved first and rolled back on overflow. With 256 messages already
    // pending, one more makes 257, so the data is dropped and the channel reports reason 4.
    int pendingBytes = queuedBytes.addAndGet(bytes.length), pendingMessages = queuedMessages.incrementAndGet();
    if (pendingBytes > MAX_QUEUED_BYTES || pendingMessages > MAX_QUEUED_MESSAGES) {
      queuedBytes.addAndGet(-bytes.length); queuedMessages.decrementAndGet(); eventClosed(REASON_QUEUE); return;
    }
    // owner.execute is used directly so the finally block releases the counts even when closed or
    // when onData throws.
    owner.execute(() -> { try { if (!closed.get()) listener.onData(bytes); } finally { queuedBytes.addAndGet(-bytes.length); queuedMessages.decrementAndGet(); } });
  }
  /**
   * Overflow and native closure both come through here, but the listener hears only the first.
   */
  private void eventClosed(int reason) { post(() -> { if (terminalNotified.compareAndSet(false, true)) listener.onClosed(reason); }); }
  private void eventStats(String json) { post(() -> listener.onStats(json)); }

  private native long nCreate(String[] stun, boolean latency, int port, boolean clientServer, int tcpPort);
  private native boolean nStart(long handle, boolean offerer); private native boolean nDescription(long handle, String type, String sdp);
  private native boolean nCandidate(long handle, String mid, String candidate); private native boolean nSend(long handle, byte[] data);
  private native int nBuffered(long handle); private native String[] nSelected(long handle); private native int nPort(long handle); private native String nStats(long handle); private native void nClose(long handle);
}
