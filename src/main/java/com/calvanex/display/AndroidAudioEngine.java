/*
 * Plays remote PCM on a 24 kHz mono AudioTrack and captures 20 ms microphone frames, which are
 * encoded and handed to the listener. configure records the wanted state, advances an intent gate
 * and queues reconfigure on one control thread. That thread tears down the previous Session, takes
 * transient audio focus, sets communication mode and routing, then starts the speaker and
 * microphone worker threads. Each worker loops only while live holds for its Session, so a later
 * configure or close stops older threads without joining them. Worker failures return to the
 * control thread through failed or recoverSpeaker, and status text reaches the listener through
 * report.
 */
package com.calvanex.display;

import android.Manifest;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.SystemClock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public final class AndroidAudioEngine implements AutoCloseable {
    /**
     * Callbacks run on the control, speaker or microphone threads; any RuntimeException they throw
     * is swallowed.
     */
    public interface Listener {
        void microphone(long token, byte[] outerFrame);

        void state(long token, boolean speaker, boolean microphone, String status);
    }

    /**
     * Holds the resources of one configuration. The previous* and owns* fields record system audio
     * state so that stopSession restores only what this session changed.
     */
    private final class Session {
        final long token;
        final long revision;
        final LegacyAudioWire.Queue pcm = new LegacyAudioWire.Queue();
        final AudioManager.OnAudioFocusChangeListener focusListener;
        volatile boolean alive = true;
        volatile boolean focusAttempted;
        volatile AudioTrack track;
        AudioRecord record;
        AcousticEchoCanceler aec;
        NoiseSuppressor ns;
        int rate;
        int previousMode;
        boolean previousSpeaker;
        boolean ownsMode;
        boolean ownsSpeaker;
        AudioDeviceInfo previousDevice;
        AudioDeviceInfo ownedDevice;
        long recoveryWindow;
        int recoveries;

        Session(long token, long revision) {
            this.token = token;
            this.revision = revision;
            // The lambda captures this session, so a focus change is judged against the session
            // that requested focus, not against whichever session is current.
            this.focusListener = focusChange -> focusChanged(this, focusChange);
        }
    }

    private static final int TARGET_SAMPLE_RATE = 24_000;
    private static final int FALLBACK_SAMPLE_RATE = 48_000;
    /**
     * A write that makes no progress for 750 ms is treated as a dead track and triggers recovery.
     */
    private static final long STALL_FAILURE_NS = 750_000_000L;
    /**
     * After 80 ms of an empty queue while playing, the track is paused and flushed so playback
     * resumes only after a fresh prefill.
     */
    private static final long UNDERRUN_PAUSE_NS = 80_000_000L;
    /**
     * 60 ms of 16-bit mono at 24 kHz: 60 * 24 * 2 = 2880 bytes buffered before play starts.
     */
    private static final int LOW_LATENCY_PREFILL_BYTES = 60 * (TARGET_SAMPLE_RATE / 1000) * 2;

    private final AudioManager manager;
    private final Listener listener;
    private final Context applicationContext;
    /**
     * A single thread serialises reconfigure, recovery and teardown, so stopSession and
     * startSpeaker never run concurrently with each other.
     */
    private final ExecutorService control = Executors.newSingleThreadExecutor(runnable ->
        new Thread(runnable, "audio-control"));
    private final LegacyAudioWire.IntentGate gate = new LegacyAudioWire.IntentGate();
    private final AtomicLong receivedPCMBytes = new AtomicLong();
    private final AtomicLong playedPCMBytes = new AtomicLong();
    private final AtomicLong micPackets = new AtomicLong();
    private final AtomicLong droppedSpeakerPackets = new AtomicLong();
    private final AtomicLong speakerRecoveries = new AtomicLong();
    /**
     * Workers read this field on every loop through live, so replacing or clearing it stops the
     * old session's threads.
     */
    private volatile Session session;
    private volatile long token;
    private volatile boolean wantSpeaker;
    private volatile boolean wantMic;
    private volatile boolean speakerActive;
    private volatile boolean micActive;
    private volatile int volume = 100;
    private volatile int playbackGainDb = 6;
    private volatile double recentMicPeak;
    private volatile double recentIncomingRms;
    private volatile double recentIncomingPeak;
    private volatile int recentIncomingClippedSamples;
    private volatile String status = "音频已关闭";
    private volatile boolean closed;

    public AndroidAudioEngine(Context context, Listener listener) {
        this.applicationContext = context.getApplicationContext();
        manager = (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    public void configure(long token, boolean speaker, boolean microphone) {
        configureInternal(token, speaker, microphone, "音频已关闭");
    }

    /**
     * Runs under the engine lock. It marks the old session dead and clears its queue at once, so
     * its workers stop before the queued reconfigure runs. The revision is read after
     * gate.configure, so tasks queued by earlier calls fail the current check and do nothing.
     */
    private synchronized void configureInternal(
        long token,
        boolean speaker,
        boolean microphone,
        String terminalStatus
    ) {
        if (closed) {
            return;
        }
        this.token = token;
        gate.configure(token, speaker, microphone);
        wantSpeaker = speaker;
        wantMic = microphone;
        Session current = session;
        if (current != null) {
            current.alive = false;
            current.pcm.clear();
        }
        long revision = gate.revision();
        control.execute(() -> reconfigure(token, speaker, microphone, revision, terminalStatus));
    }

    /**
     * True only if no configure or close has happened since this task was queued.
     */
    private boolean current(long token, boolean speaker, boolean microphone, long revision) {
        return !closed && this.token == token
            && wantSpeaker == speaker && wantMic == microphone
            && gate.revision() == revision;
    }

    private void reconfigure(
        long token,
        boolean speaker,
        boolean microphone,
        long revision,
        String terminalStatus
    ) {
        // Teardown runs even for a stale task, so resources from an older session are released
        // before anything else.
        stopSession();
        if (!current(token, speaker, microphone, revision)) {
            return;
        }
        // With both directions off, only the terminal status is reported; no focus is requested.
        if (!speaker && !microphone) {
            report(token, terminalStatus);
            return;
        }

        Session created = new Session(token, revision);
        // The session is published before the focus request so that live(created) can succeed and
        // a focus callback can reach it.
        session = created;
        try {
            created.focusAttempted = true;
            // If focus is refused, the session is torn down and the refusal is reported only if
            // this request is still the latest.
            if (manager.requestAudioFocus(
                created.focusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            {
                stopSession();
                if (current(token, speaker, microphone, revision)) {
                    report(token, "音频焦点不可用，音频已暂停，请重新开启");
                }
                return;
            }
            // A focus loss or a newer configure during the request makes the session stale; it is
            // then released without any report.
            if (!live(created)) {
                stopSession();
                return;
            }
            if (!current(token, speaker, microphone, revision)) {
                stopSession();
                return;
            }

            // Communication mode and speaker routing are applied only when the microphone is
            // wanted. The previous mode is kept so stopSession can restore it.
            if (microphone) {
                created.previousMode = manager.getMode();
                if (created.previousMode != AudioManager.MODE_IN_COMMUNICATION) {
                    manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    created.ownsMode = true;
                }
                route(created);
            }
            if (speaker) {
                startSpeaker(created, microphone);
            }
            if (microphone) {
                startMicrophone(created);
            }
            // A configure that arrived during startup makes this false, and the freshly opened
            // devices are released again.
            if (current(token, speaker, microphone, revision)) {
                report(token, "音频已开启");
            } else {
                stopSession();
            }
        } catch (Exception ignored) {
            stopSession();
            if (current(token, speaker, microphone, revision)) {
                report(token, "音频设备不可用，请检查权限和设备占用");
            }
        }
    }

    /**
     * Negative focus changes are losses. The session is reconfigured to off with a focus-lost
     * status, which reaches the listener only if that token is still current. configureInternal
     * re-enters the lock this method already holds.
     */
    private synchronized void focusChanged(Session owner, int change) {
        if (change < 0 && owner.focusAttempted && live(owner)) {
            configureInternal(owner.token, false, false, "音频焦点已丢失，音频已暂停，请重新开启");
        }
    }

    /**
     * Leaves routing alone when any headset, Bluetooth, USB or hearing-aid output is present.
     * Otherwise it forces the built-in speaker: through the communication-device API on S and
     * later, or through speakerphone on earlier releases.
     */
    private void route(Session owner) {
        AudioDeviceInfo[] outputs = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        boolean externalRoute = false;
        for (AudioDeviceInfo output : outputs) {
            int type = output.getType();
            if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                || type == AudioDeviceInfo.TYPE_BLE_HEADSET
                || type == AudioDeviceInfo.TYPE_BLE_SPEAKER
                || type == AudioDeviceInfo.TYPE_BLE_BROADCAST
                || type == AudioDeviceInfo.TYPE_USB_HEADSET
                || type == AudioDeviceInfo.TYPE_USB_DEVICE
                || type == AudioDeviceInfo.TYPE_HEARING_AID) {
                externalRoute = true;
            }
        }
        if (externalRoute) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            for (AudioDeviceInfo device : manager.getAvailableCommunicationDevices()) {
                if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    // The previous device is saved before switching, and ownedDevice is set only
                    // if the switch succeeded, so stopSession restores only a switch it made.
                    owner.previousDevice = manager.getCommunicationDevice();
                    if (manager.setCommunicationDevice(device)) {
                        owner.ownedDevice = device;
                    }
                    break;
                }
            }
        } else {
            owner.previousSpeaker = manager.isSpeakerphoneOn();
            if (!owner.previousSpeaker) {
                manager.setSpeakerphoneOn(true);
                owner.ownsSpeaker = true;
            }
        }
    }

    /**
     * The buffer is at least 120 ms: 120 * 24 * 2 = 5760 bytes, or the platform minimum if that is
     * larger. With the microphone on, the track uses voice-communication usage and speech content,
     * which fits the communication mode set in reconfigure.
     */
    private void startSpeaker(Session owner, boolean voiceChatTuningActive) {
        int minimum = AudioTrack.getMinBufferSize(TARGET_SAMPLE_RATE,
            AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minimum <= 0) {
            throw new IllegalStateException("track");
        }
        int bufferBytes = Math.max(minimum, 120 * (TARGET_SAMPLE_RATE / 1000) * 2);
        owner.track = new AudioTrack.Builder()
            .setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(voiceChatTuningActive
                    ? AudioAttributes.USAGE_VOICE_COMMUNICATION
                    : AudioAttributes.USAGE_MEDIA)
                .setContentType(voiceChatTuningActive
                    ? AudioAttributes.CONTENT_TYPE_SPEECH
                    : AudioAttributes.CONTENT_TYPE_MUSIC)
                .build())
            .setAudioFormat(new AudioFormat.Builder()
                .setSampleRate(TARGET_SAMPLE_RATE)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build())
            .setBufferSizeInBytes(bufferBytes)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build();
        if (owner.track.getState() != AudioTrack.STATE_INITIALIZED) {
            throw new IllegalStateException("track");
        }
        owner.track.setVolume(volume / 100f);
        speakerActive = true;
        AudioTrack track = owner.track;
        // The thread loops until the session dies or the speaker is unwanted. It writes queued
        // chunks without blocking, starts the track once prefilled, and pauses it after a
        // sustained underrun.
        new Thread(() -> {
            int bufferedBytes = 0;
            boolean started = false;
            long emptySince = 0L;
            while (live(owner) && wantSpeaker) {
                try {
                    if (!started && bufferedBytes == 0) {
                        // Before the first write of each playback run, the thread waits on the
                        // session queue and then checks whether the session is still live.
                        owner.pcm.awaitPrefill();
                        if (!live(owner) || !wantSpeaker) {
                            break;
                        }
                    }
                    byte[] chunk = owner.pcm.poll();
                    if (chunk == null) {
                        // If the queue empties before the 2880-byte prefill is reached, the track
                        // starts anyway so that a short burst is still heard.
                        if (!started && bufferedBytes > 0) {
                            track.play();
                            started = true;
                            bufferedBytes = 0;
                        }
                        if (started) {
                            if (emptySince == 0L) {
                                emptySince = System.nanoTime();
                            }
                            // After a sustained underrun, stop and wait for a fresh prefill.
                            if (System.nanoTime() - emptySince >= UNDERRUN_PAUSE_NS) {
                                track.pause();
                                track.flush();
                                started = false;
                                bufferedBytes = 0;
                                emptySince = 0L;
                            }
                        }
                        continue;
                    }
                    // Any incoming data cancels the underrun timer.
                    emptySince = 0L;
                    // Apply the playback gain just before writing.
                    PlaybackGain.applyInPlace(chunk, playbackGainDb);
                    int offset = 0;
                    long progress = System.nanoTime();
                    // A return of 0 means the track buffer is full; the loop retries until the
                    // whole chunk is written or the session dies.
                    while (offset < chunk.length && live(owner)) {
                        int written = track.write(chunk, offset, chunk.length - offset,
                            AudioTrack.WRITE_NON_BLOCKING);
                        if (written < 0) {
                            throw new IllegalStateException("write");
                        }
                        if (written > 0) {
                            offset += written;
                            playedPCMBytes.addAndGet(written);
                            if (!started) {
                                bufferedBytes += written;
                            }
                            progress = System.nanoTime();
                        }
                        // Play starts once 2880 bytes are buffered, or earlier if the track is
                        // full. For example, five 960-byte chunks reach 4800 bytes, and play
                        // starts during the third chunk's write.
                        if (!started && (bufferedBytes >= LOW_LATENCY_PREFILL_BYTES || written == 0)) {
                            track.play();
                            started = true;
                            bufferedBytes = 0;
                        }
                        if (written == 0) {
                            // The stall timer restarts only when bytes are actually written, so
                            // 750 ms of repeated zero writes ends in recovery.
                            if (System.nanoTime() - progress >= STALL_FAILURE_NS) {
                                throw new IllegalStateException("AudioTrack write stalled");
                            }
                            // The track is full; back off briefly before retrying.
                            Thread.sleep(3);
                        }
                    }
                } catch (Exception ignored) {
                    // This thread exits; recovery, if allowed, starts a replacement thread on a
                    // new track.
                    recoverSpeaker(owner, track);
                    break;
                }
            }
        }, "audio-speaker").start();
    }

    /**
     * The restart is queued on the control thread and skipped if the session died or the track was
     * already replaced. Recoveries are counted per 30-second window, and a third failure within
     * one window stops the session. Failures at 0 s and 5 s each restart the track; a third at 10
     * s gives up; a failure at 31 s opens a new window.
     */
    private synchronized void recoverSpeaker(Session owner, AudioTrack failedTrack) {
        if (!live(owner)) {
            return;
        }
        control.execute(() -> {
            if (!live(owner) || !wantSpeaker || owner.track != failedTrack) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            if (now - owner.recoveryWindow >= 30_000) {
                owner.recoveryWindow = now;
                owner.recoveries = 0;
            }
            if (++owner.recoveries > 2) {
                stopSession();
                report(owner.token, "手机扬声器无法恢复，请点重试音频");
                return;
            }
            // The old track is released and queued PCM dropped, so the new track starts from an
            // empty prefill.
            releaseSpeaker(owner);
            owner.pcm.clear();
            try {
                // wantMic selects voice tuning again, as in the first startSpeaker call.
                startSpeaker(owner, wantMic);
                speakerRecoveries.incrementAndGet();
            } catch (Exception ignored) {
                stopSession();
                report(owner.token, "手机扬声器无法恢复，请点重试音频");
            }
        });
    }

    /**
     * Nulls the field first, so pending recovery tasks see a different track and return. Each
     * release step is guarded separately so one failure does not skip the rest.
     */
    private void releaseSpeaker(Session owner) {
        AudioTrack track = owner.track;
        owner.track = null;
        if (track != null) {
            try {
                track.pause();
            } catch (Exception ignored) {
            }
            try {
                track.flush();
            } catch (Exception ignored) {
            }
            try {
                track.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Tries 24 kHz first and falls back to 48 kHz. A null recorder, including when the microphone
     * permission is missing, becomes an exception that reconfigure reports.
     */
    private void startMicrophone(Session owner) {
        owner.rate = TARGET_SAMPLE_RATE;
        owner.record = createRecord(owner.rate);
        if (owner.record == null) {
            owner.rate = FALLBACK_SAMPLE_RATE;
            owner.record = createRecord(owner.rate);
        }
        if (owner.record == null) {
            throw new IllegalStateException("record");
        }
        int audioSession = owner.record.getAudioSessionId();
        try {
            // Echo cancellation and noise suppression are best effort; a failure here does not
            // stop capture.
            if (AcousticEchoCanceler.isAvailable()) {
                owner.aec = AcousticEchoCanceler.create(audioSession);
                if (owner.aec != null) {
                    owner.aec.setEnabled(true);
                }
            }
        } catch (Exception ignored) {
        }
        try {
            if (NoiseSuppressor.isAvailable()) {
                owner.ns = NoiseSuppressor.create(audioSession);
                if (owner.ns != null) {
                    owner.ns.setEnabled(true);
                }
            }
        } catch (Exception ignored) {
        }
        owner.record.startRecording();
        if (owner.record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            throw new IllegalStateException("record");
        }
        micActive = true;
        // One 20 ms mono 16-bit frame at the target rate.
        final int framePeriodBytes = TARGET_SAMPLE_RATE * 2 * 20 / 1000;
        new Thread(() -> {
            // At 48 kHz the read doubles to 1920 bytes so each packet still spans 20 ms before
            // downsampling.
            int packetBytes = owner.rate == TARGET_SAMPLE_RATE
                ? framePeriodBytes
                : framePeriodBytes * 2;
            byte[] buffer = new byte[packetBytes];
            while (live(owner) && wantMic) {
                try {
                    int filled = 0;
                    // Blocking reads fill one whole frame; a read of 0 is retried.
                    while (filled < buffer.length && live(owner) && wantMic) {
                        int read = owner.record.read(buffer, filled, buffer.length - filled,
                            AudioRecord.READ_BLOCKING);
                        if (read < 0) {
                            throw new IllegalStateException("read");
                        }
                        if (read == 0) {
                            continue;
                        }
                        filled += read;
                    }
                    // A partial frame means the session ended mid-read, so the thread exits
                    // without reporting failure.
                    if (filled < buffer.length) {
                        return;
                    }
                    byte[] pcm = owner.rate == TARGET_SAMPLE_RATE
                        ? buffer
                        : LegacyAudioWire.downsample48k(buffer);
                    int peak = 0;
                    for (int index = 0; index < pcm.length; index += 2) {
                        // Rebuilds little-endian signed 16-bit samples; the peak is normalised by
                        // 32768, so a full-scale sample gives about 1.0.
                        peak = Math.max(peak, Math.abs((short) ((pcm[index] & 0xff) | (pcm[index + 1] << 8))));
                    }
                    recentMicPeak = peak / 32768.0;
                    emitMicrophone(owner, LegacyAudioWire.encodeMicrophone(pcm));
                } catch (Exception ignored) {
                    failed(owner);
                    break;
                }
            }
        }, "audio-microphone").start();
    }

    /**
     * Checks liveness under the lock but calls the listener outside it, so a slow listener does
     * not hold up configure or offer.
     */
    private void emitMicrophone(Session owner, byte[] payload) {
        boolean deliver;
        synchronized (this) {
            deliver = live(owner) && wantMic;
        }
        if (deliver) {
            try {
                micPackets.incrementAndGet();
                listener.microphone(owner.token, payload);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * The buffer is at least 40 ms: rate / 25 * 2, which is 1920 bytes at 24 kHz. A recorder that
     * fails to initialise is released before null is returned.
     */
    private AudioRecord createRecord(int rate) {
        if (applicationContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            != android.content.pm.PackageManager.PERMISSION_GRANTED)
        {
            return null;
        }
        AudioRecord recorder = null;
        try {
            int minimum = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
            if (minimum <= 0) {
                return null;
            }
            recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, rate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(minimum, rate / 25 * 2));
            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                return recorder;
            }
        } catch (Exception ignored) {
        }
        if (recorder != null) {
            recorder.release();
        }
        return null;
    }

    /**
     * A session is live only while the engine is open, the session is still alive and current, the
     * token is unchanged and the gate still holds the session's token and revision.
     */
    private boolean live(Session owner) {
        return !closed && owner.alive && session == owner && token == owner.token
            && gate.matches(owner.token, owner.revision);
    }

    /**
     * The stop is queued on the control thread and checked again there, so a session replaced in
     * the meantime is not torn down or reported.
     */
    private synchronized void failed(Session owner) {
        if (!live(owner)) {
            return;
        }
        control.execute(() -> {
            if (!live(owner)) {
                return;
            }
            stopSession();
            report(owner.token, "音频设备已停止，请重新开启");
        });
    }

    /**
     * Drops packets for another token, packets that arrive while the speaker is off or no session
     * is live, and payloads that fail to decode. For each accepted chunk it updates level
     * statistics and queues the PCM for the speaker thread.
     */
    public synchronized void offer(long token, byte[] payload) {
        Session current = session;
        if (this.token != token || !wantSpeaker || current == null || !live(current)) {
            return;
        }
        byte[] pcm = LegacyAudioWire.decode(payload, 1);
        if (pcm != null) {
            receivedPCMBytes.addAndGet(pcm.length);
            int peak = 0;
            long energy = 0;
            int clipped = 0;
            for (int index = 0; index < pcm.length; index += 2) {
                short sample = (short)((pcm[index] & 0xff) | (pcm[index + 1] << 8));
                int absolute = Math.abs((int) sample);
                peak = Math.max(peak, absolute);
                energy += (long) sample * sample;
                if (absolute >= 32767) {
                    clipped++;
                }
            }
            int sampleCount = pcm.length / 2;
            // RMS is the square root of the mean squared sample, normalised by 32768; a chunk of
            // constant 16384 samples gives 0.5.
            recentIncomingRms = Math.sqrt((double) energy / sampleCount) / 32768.0;
            recentIncomingPeak = peak / 32768.0;
            recentIncomingClippedSamples = clipped;
            current.pcm.offer(pcm);
        }
    }

    /**
     * The normalised gain is applied to each chunk on the speaker thread just before it is
     * written.
     */
    public void setPlaybackGainDb(int gainDb) {
        playbackGainDb = PlaybackGain.normalizeDb(gainDb);
    }

    /**
     * Clamps to 0 to 100, so 150 becomes 100. The track volume changes on the control thread; a
     * track created later picks up the stored value in startSpeaker.
     */
    public synchronized void setVolumePercent(int value) {
        if (closed) {
            return;
        }
        volume = Math.max(0, Math.min(100, value));
        control.execute(() -> {
            Session current = session;
            if (current != null && current.track != null) {
                try {
                    current.track.setVolume(volume / 100f);
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Returns -1 when the count is unavailable: before Android N, with no track, or if the query
     * throws.
     */
    private int playbackUnderruns() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return -1;
        }
        Session current = session;
        if (current == null || current.track == null) {
            return -1;
        }
        try {
            return current.track.getUnderrunCount();
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    /**
     * The dropped count adds totals from sessions already torn down to the current queue's count.
     */
    public String diagnosticsString() {
        Session current = session;
        return "incomingRms=" + recentIncomingRms +
            ", incomingPeak=" + recentIncomingPeak +
            ", incomingClippedSamples=" + recentIncomingClippedSamples +
            ", trackUnderruns=" + playbackUnderruns() +
            ", playbackGainDb=" + playbackGainDb +
            ", receivedPCMBytes=" + receivedPCMBytes.get() +
            ", playedPCMBytes=" + playedPCMBytes.get() +
            ", micPackets=" + micPackets.get() +
            ", recentMicPeak=" + recentMicPeak +
            ", speaker=" + speakerActive +
            ", microphone=" + micActive +
            ", queuedBytes=" + (current == null ? 0 : current.pcm.bytes()) +
            ", droppedPackets=" + (droppedSpeakerPackets.get() +
                (current == null ? 0L : current.pcm.dropped())) +
            ", speakerRecoveries=" + speakerRecoveries.get() +
            ", " + status;
    }

    /**
     * Takes a snapshot of state under the lock and calls the listener outside it. The status
     * string is always stored, but it is published only if the token is still current and the
     * engine is open.
     */
    private void report(long token, String text) {
        boolean publish;
        boolean speaker;
        boolean microphone;
        synchronized (this) {
            status = text;
            publish = !closed && this.token == token;
            speaker = speakerActive;
            microphone = micActive;
        }
        if (publish) {
            try {
                listener.state(token, speaker, microphone, text);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Called only from tasks on the control thread. Restores the communication device only if it
     * is still the one this session set, then speakerphone and mode if this session changed them,
     * and abandons focus only if focus was requested.
     */
    private void stopSession() {
        Session owner = session;
        session = null;
        speakerActive = false;
        micActive = false;
        if (owner == null) {
            return;
        }
        owner.alive = false;
        droppedSpeakerPackets.addAndGet(owner.pcm.dropped());
        owner.pcm.clear();
        if (owner.record != null) {
            try {
                owner.record.stop();
            } catch (Exception ignored) {
            }
            try {
                owner.record.release();
            } catch (Exception ignored) {
            }
        }
        releaseSpeaker(owner);
        if (owner.aec != null) {
            try {
                owner.aec.release();
            } catch (Exception ignored) {
            }
        }
        if (owner.ns != null) {
            try {
                owner.ns.release();
            } catch (Exception ignored) {
            }
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && owner.ownedDevice != null) {
                AudioDeviceInfo current = manager.getCommunicationDevice();
                if (current != null && current.getId() == owner.ownedDevice.getId()) {
                    if (owner.previousDevice != null) {
                        manager.setCommunicationDevice(owner.previousDevice);
                    } else {
                        manager.clearCommunicationDevice();
                    }
                }
            }
            if (owner.ownsSpeaker && manager.isSpeakerphoneOn()) {
                manager.setSpeakerphoneOn(owner.previousSpeaker);
            }
            if (owner.ownsMode && manager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                manager.setMode(owner.previousMode);
            }
            if (owner.focusAttempted) {
                manager.abandonAudioFocus(owner.focusListener);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Repeated calls do nothing. Turning the gate off invalidates every live session at once.
     * shutdown still runs the queued stopSession, so devices and focus are released after close
     * returns.
     */
    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        gate.configure(token, false, false);
        wantMic = false;
        wantSpeaker = false;
        Session current = session;
        if (current != null) {
            current.alive = false;
            current.pcm.clear();
        }
        control.execute(this::stopSession);
        control.shutdown();
    }
}
