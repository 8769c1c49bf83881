package com.calvanex.display;

/**
 * Playback gain in the steps the audio page offers: 0, 6 and 12 dB.
 */
final class PlaybackGain {
    private PlaybackGain() {
    }

    /**
     * Keeps a gain to 0..12 dB and to the nearest step of 6, so 3 gives 6, 9 gives 12 and 20
     * gives 12.
     */
    static int normalizeDb(int db) {
        int clamped = Math.max(0, Math.min(12, db));
        return (clamped + 3) / 6 * 6;
    }

    /**
     * Scales 16-bit little-endian mono PCM by 10^(db/20) in place; samples beyond the rails are
     * held at -32768 and 32767. Never throws: null, an odd last byte and 0 dB are left alone.
     */
    static void applyInPlace(byte[] pcm, int db) {
        if (pcm == null || db == 0) {
            return;
        }
        double factor = Math.pow(10.0, db / 20.0);
        for (int index = 0; index + 1 < pcm.length; index += 2) {
            short sample = (short) ((pcm[index] & 0xff) | (pcm[index + 1] << 8));
            long scaled = Math.round(sample * factor);
            int value = (int) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, scaled));
            pcm[index] = (byte) value;
            pcm[index + 1] = (byte) (value >> 8);
        }
    }
}
