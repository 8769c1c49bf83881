/*
 * Frames 16-bit little-endian PCM behind a 5-byte header of "LAV1" plus a direction byte, and
 * halves sample counts by averaging neighbours. Queue is a bounded FIFO between a producing thread
 * and a consuming thread, sharing its monitor for offer, poll and prefill waits. IntentGate lets a
 * caller keep a token and revision and later check that no reconfiguration happened since.
 */
package com.calvanex.display;

import java.util.ArrayDeque;
import java.util.Arrays;

public final class LegacyAudioWire {
  public static final int PCM_BYTES = 960;
  public static final int MAX_PCM_BYTES = 4096;
  public static final int RATE = 24_000;

  private LegacyAudioWire() {}

  public static byte[] decode(byte[] frame, int direction) {
    // A valid frame carries 2 to 4096 payload bytes in an even count, so the total length is 7 to
    // 4101. The direction is compared as an unsigned byte, and bad input returns null instead of
    // throwing.
    if (frame == null || frame.length <= 5 || frame.length > MAX_PCM_BYTES + 5 || (frame.length - 5 & 1) != 0
        || frame[0] != 'L' || frame[1] != 'A' || frame[2] != 'V' || frame[3] != '1'
        || (frame[4] & 0xff) != direction) return null;
    return Arrays.copyOfRange(frame, 5, frame.length);
  }

  public static byte[] encodeMicrophone(byte[] pcm) {
    if (pcm == null || pcm.length == 0 || pcm.length > MAX_PCM_BYTES || (pcm.length & 1) != 0)
      throw new IllegalArgumentException("Invalid PCM length");
    byte[] frame = new byte[pcm.length + 5];
    // Direction 2 marks microphone frames; decode(frame, 2) accepts exactly these.
    frame[0] = 'L'; frame[1] = 'A'; frame[2] = 'V'; frame[3] = '1'; frame[4] = 2;
    System.arraycopy(pcm, 0, frame, 5, pcm.length);
    return frame;
  }

  public static byte[] downsample48k(byte[] pcm) {
    if (pcm == null || pcm.length % 4 != 0) throw new IllegalArgumentException("Unaligned PCM");
    byte[] encoded = new byte[pcm.length / 2]; int output = 0;
    for (int offset = 0; offset < pcm.length; offset += 4, output += 2) {
      // Each pair of little-endian shorts is averaged with truncation toward zero, for example
      // (1000 + -3001) / 2 = -1000; the int sum cannot overflow, and the result always fits a
      // short.
      int sample = ((short) ((pcm[offset] & 0xff) | (pcm[offset + 1] << 8)) + (short) ((pcm[offset + 2] & 0xff) | (pcm[offset + 3] << 8))) / 2;
      encoded[output] = (byte) sample; encoded[output + 1] = (byte) (sample >> 8);
    }
    return encoded;
  }

  public static final class Queue {
    private final ArrayDeque<byte[]> packets = new ArrayDeque<>();
    private int bytes; private long dropped;

    public synchronized void offer(byte[] pcm) {
      if (pcm == null || pcm.length == 0 || pcm.length > MAX_PCM_BYTES || (pcm.length & 1) != 0) return;
      // The total is capped at 9600 bytes by dropping the oldest packets and counting each drop.
      // With 9600 bytes held and 960 arriving, exactly one 960-byte packet goes. Once the queue is
      // empty, the new packet is added regardless.
      while (bytes + pcm.length > PCM_BYTES * 10 && !packets.isEmpty()) { bytes -= packets.removeFirst().length; dropped++; }
      packets.addLast(pcm); bytes += pcm.length; notifyAll();
    }

    public synchronized byte[] poll() throws InterruptedException {
      // The method waits at most once, for about 25 ms, so it can still return null when nothing
      // has arrived.
      if (packets.isEmpty()) wait(25);
      byte[] value = packets.pollFirst(); if (value != null) bytes -= value.length; return value;
    }

    public synchronized void awaitPrefill() throws InterruptedException {
      // The wait lasts until 2880 bytes (three 960-byte packets) are buffered or 120 ms pass, and
      // it returns quietly on timeout.
      long deadline = System.nanoTime() + 120_000_000L;
      while (bytes < 3 * PCM_BYTES) {
        // Math.max keeps the argument at least 1, because wait(0) would block with no timeout.
        long remaining = deadline - System.nanoTime(); if (remaining <= 0) return; wait(Math.max(1, remaining / 1_000_000L));
      }
    }

    public synchronized void clear() { packets.clear(); bytes = 0; notifyAll(); }
    public synchronized int bytes() { return bytes; }
    public synchronized long dropped() { return dropped; }
  }

  public static final class IntentGate {
    private long token; private long revision; private boolean enabled;
    /**
     * Each call bumps revision, so a matches check holding an older revision fails even when the
     * token is the same.
     */
    public synchronized void configure(long token, boolean microphone, boolean playback) { this.token = token; enabled = microphone || playback; revision++; }
    public synchronized long revision() { return revision; }
    public synchronized boolean matches(long token, long revision) { return enabled && this.token == token && this.revision == revision; }
  }
}
