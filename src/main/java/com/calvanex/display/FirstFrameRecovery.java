/*
 * Tracks one media session's first frame, and through poll tells the caller what to do next. A
 * session is live from begin until complete, cancel or a reconnect action, and calls with any
 * other token are ignored. Warm sessions must be acknowledged before the frame deadline can start,
 * while cold ones count as acknowledged at once.
 */
package com.calvanex.display;

/** Thread-safe recovery state for the first frame of a media session. */
public final class FirstFrameRecovery {
  public static final long POLL_MS = 700L;
  public static final long ACK_TIMEOUT_MS = 12_000L;
  public static final long FRAME_TIMEOUT_MS = 8_000L;
  private static final long REMOTE_STARTUP_FRAME_TIMEOUT_MS = 12_000L;
  private static final long SYNC_RENDER_GRACE_MS = 1_800L;
  public enum Action { NONE, RETRY_PING, REQUEST_KEYFRAME, RECONNECT_BARRIER, RECONNECT_FRAME }
  private long media, began, lastRetry, frameSince, renderGraceUntil;
  private boolean active, warm, acknowledged, surfaceReady, frameClock, coldRemote;

  public synchronized void begin(long media, boolean warmSession, long now, boolean surface, boolean remote) {
    coldRemote = remote && !warmSession;
    renderGraceUntil = 0;
    this.media = media;
    warm = warmSession;
    lastRetry = began = now;
    active = true;
    acknowledged = !warmSession;
    surfaceReady = surface;
    frameClock = !warmSession && surface;
    frameSince = now;
  }

  public synchronized void surface(long token, boolean ready, long now) {
    // Each real change in surface readiness restarts the frame deadline from now.
    if (!current(token) || surfaceReady == ready) return;
    surfaceReady = ready;
    frameClock = acknowledged && ready;
    frameSince = now;
  }

  /** Marks a warm session as acknowledged and starts the frame deadline if the surface is ready. */
  public synchronized void acknowledge(long token, long now) {
    if (!current(token) || !warm || acknowledged) return;
    acknowledged = true;
    frameClock = surfaceReady;
    frameSince = now;
    lastRetry = now;
  }

  /** Grants a one-time render grace to a cold remote once sync data arrives while the frame clock runs. */
  public synchronized void receivedSync(long token, long now) {
    if (current(token) && coldRemote && frameClock && renderGraceUntil == 0) renderGraceUntil = now + SYNC_RENDER_GRACE_MS;
  }

  public synchronized void complete(long token) { if (current(token)) active = false; }
  public synchronized void cancel() { active = false; }

  public synchronized Action poll(long token, long now) {
    if (!current(token)) return Action.NONE;
    if (!acknowledged && now - began >= ACK_TIMEOUT_MS) { active = false; return Action.RECONNECT_BARRIER; }
    long frameTimeout = coldRemote ? REMOTE_STARTUP_FRAME_TIMEOUT_MS : FRAME_TIMEOUT_MS;
    // Example for a cold remote whose clock started at 0: sync at 11,000 sets the grace end to
    // 12,800. A poll at 12,000 then waits, and one at 12,800 returns RECONNECT_FRAME.
    if (frameClock && now - frameSince >= frameTimeout && now >= renderGraceUntil) { active = false; return Action.RECONNECT_FRAME; }
    // Retries are paced to one per POLL_MS: an unacknowledged session pings, and an acknowledged
    // one with a surface asks for a keyframe.
    if (now - lastRetry < POLL_MS) return Action.NONE;
    if (!acknowledged) { lastRetry = now; return Action.RETRY_PING; }
    if (surfaceReady) { lastRetry = now; return Action.REQUEST_KEYFRAME; }
    return Action.NONE;
  }

  private boolean current(long token) { return active && media == token; }
}
