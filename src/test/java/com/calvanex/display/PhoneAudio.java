package com.calvanex.display;

import android.media.AudioRecord;
import android.media.AudioTrack;

import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's audio devices under Robolectric: its microphone hears a tone, delivered at the pace
 * a real one records (Robolectric's AudioRecord otherwise returns at once), and what the app gives
 * its speaker (AudioTrack) is summed up once a second: bytes, loudest sample and track volume.
 */
final class PhoneAudio {
    /** The microphone's tone: 300 Hz at 6000 of 32767. */
    static final int MICROPHONE_LEVEL = 6_000;
    private static final Map<AudioRecord, Tone> tones = new WeakHashMap<>();
    static volatile int speakerPeak;
    static volatile float speakerVolume = -1;
    private static long windowStart, windowBytes;
    private static int windowPeak;

    static void install() {
        synchronized (PhoneAudio.class) {
            windowBytes = 0;
            speakerPeak = windowPeak = 0;
            speakerVolume = -1;
        }
        ShadowAudioRecord.setSourceProvider(record -> {
            synchronized (tones) {
                return tones.computeIfAbsent(record, added -> new Tone(added.getSampleRate()));
            }
        });
        ShadowAudioTrack.addAudioDataListener(PhoneAudio::written);
    }

    private static synchronized void written(AudioTrack track, byte[] pcm, android.media.AudioFormat format) {
        int peak = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
        speakerVolume = ReflectionHelpers.getField(track, "mLeftVolume");
        speakerPeak = peak;
        long now = System.currentTimeMillis();
        if (windowBytes == 0) windowStart = now;
        windowBytes += pcm.length;
        windowPeak = Math.max(windowPeak, peak);
        if (now - windowStart < 1_000) return;
        System.out.println("[phone speaker] " + windowBytes + " bytes in " + (now - windowStart) + " ms, peak " + windowPeak
                + ", volume " + Math.round(speakerVolume * 100) + "%");
        windowBytes = 0;
        windowPeak = 0;
    }

    /** A microphone recording a tone: each read returns once its samples would have been heard. */
    private static final class Tone implements ShadowAudioRecord.AudioRecordSource {
        final int rate;
        final long started = System.nanoTime();
        long samples;

        Tone(int rate) {
            this.rate = rate;
        }

        @Override public synchronized int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            int count = size / 2;
            for (int i = 0; i < count; i++, samples++) {
                int value = (int) Math.round(MICROPHONE_LEVEL * Math.sin(2 * Math.PI * 300 * samples / rate));
                data[offset + 2 * i] = (byte) value;
                data[offset + 2 * i + 1] = (byte) (value >> 8);
            }
            long wait = started + samples * 1_000_000_000L / rate - System.nanoTime();
            try {
                if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            } catch (InterruptedException stopped) {
                Thread.currentThread().interrupt();
            }
            return count * 2;
        }
    }
}
