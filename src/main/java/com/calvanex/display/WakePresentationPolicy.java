/*
 * Flags an active, unreported wake after 8 seconds: since start when no heartbeat exists,
 * otherwise since the last heartbeat and only while the hardware is foregrounded.
 */
package com.calvanex.display;

final class WakePresentationPolicy {
  static boolean needsAttention(
      boolean active, boolean reported, long heartbeat, long started, long now, boolean hardwareForegrounded) {
    if (!active || reported) {
      return false;
    }
    if (heartbeat == 0) {
      return now >= started && now - started >= 8000;
    }
    return hardwareForegrounded && now >= heartbeat && now - heartbeat >= 8000;
  }
}
