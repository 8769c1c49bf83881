/*
 * One-shot latch per generation: arm expects a value, accept returns true once for that value and
 * then closes, and cancel closes it.
 */
package com.calvanex.display;

public final class FirstFrameGate {
  private long generation = Long.MIN_VALUE;
  private boolean waiting;
  public synchronized void arm(long value) { generation = value; waiting = true; }
  public synchronized void cancel() { waiting = false; generation = Long.MIN_VALUE; }
  public synchronized boolean waiting(long value) { return waiting && generation == value; }
  public synchronized boolean accept(long value) {
    if (waiting && generation == value) { waiting = false; return true; }
    return false;
  }
}
