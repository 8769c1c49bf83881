/*
 * Tracks one wake attempt per generation: begin starts a new one and clears presented, displayed
 * marks it shown only if its generation still matches, and both queries ignore other generations.
 * All methods lock on the instance.
 */
package com.calvanex.display;

final class WakeEntryState {
  private long generation = Long.MIN_VALUE;
  private long startedAt;
  private boolean presented;

  synchronized void begin(long nextGeneration, long now) {
    generation = nextGeneration;
    startedAt = now;
    presented = false;
  }

  synchronized void displayed(long displayedGeneration) {
    if (generation == displayedGeneration) {
      presented = true;
    }
  }

  synchronized boolean hasPresented(long expectedGeneration) {
    return generation == expectedGeneration && presented;
  }

  synchronized boolean needsAttention(
      long expectedGeneration,
      long now,
      boolean hardwareForegrounded,
      boolean sourceKnownResuming) {
    // A stale generation never asks for attention, even when the hardware is foregrounded.
    if (generation != expectedGeneration) {
      return false;
    }
    if (hardwareForegrounded) {
      return true;
    }
    if (presented) {
      return sourceKnownResuming;
    }
    // Not yet presented: only flag once 30 seconds have passed since begin().
    return sourceKnownResuming && now >= startedAt && now - startedAt >= 30000L;
  }
}
