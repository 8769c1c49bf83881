/*
 * Accepts computer connections on the receiver port and runs each handshake on its own thread. A
 * handshake counts only while it carries the current intentToken and names the chosen host. Every
 * change of choice bumps that token, so handshakes, dials and redials still in flight from an
 * older choice are dropped when they next check it. A surviving connection becomes the one
 * Session: its reading thread sends each frame through frame() and control(). The single timer
 * thread runs tick() for heartbeat, first-frame recovery and background grace, and also schedules
 * relay redials. Remote computers are dialled through the relay and wrapped in a RemoteSocket, so
 * they use the same start, read and end path as LAN sockets. While a cowork pair runs, new sockets
 * go to DualLanPeers and sends follow focusPeerLocked().
 */
package com.calvanex.display;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.Surface;

import java.io.Closeable;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The process's connection hub, created once by SessionOwner. It listens on TCP 9000, lets only
 * the computer the user chose through the LAN handshake, and then carries one session at a time:
 * H.264 video into the decoder, audio both ways, input, cursor, display mode, windows, wake and the
 * cowork pair. Listener callbacks arrive on the main thread, except onCursor and onCursorImage,
 * which come from the reading thread. State is guarded by this object's monitor.
 */
public final class ReceiverServer {
    /**
     * onStatus, onConnected and most other callbacks are posted through the main handler.
     * onConnected(true) follows a successful start, and onConnected(false) follows end only for
     * the session that was current.
     */
    public interface Listener {
        void onStatus(String status);
        void onConnected(boolean connected);
        void onVideoSize(int width, int height);
        void onCapabilities(boolean input, boolean tools);
        void onDisplayState(String state, String display);
        void onKeyboardFocus(boolean focused);
        void onFirstFrame();
        void onSecureLoginImage(Bitmap image);
        void onAudioState(AudioSessionPolicy.State state, int volume);
        void onAudioError(String message);
        void onCursor(float x, float y, boolean visible, long sequence);
        void onCursorImage(Bitmap image, float width, float height, float anchorX, float anchorY);
        void onRemoteStateChanged();
        void onWindowAction(String message);
        void onWindowList(JSONObject list);
        void onRemotePairingPrompt(String code);
    }

    /**
     * state receives the focused host and a map from each member host to its route label, the
     * original session's host first. failed is called outside this object's monitor after the pair
     * has already been torn down.
     */
    public interface CoworkListener {
        void state(String active, Map<String, String> routes);
        void failed(String message);
    }

    // The session's control messages after the LAN handshake: one JSON object per frame, named by
    // its "type". Every message the phone builds or reads is in this class, and README.md ("The
    // computer side") lists each with its direction and fields. hostWake is HostWake's own format.
    // Both directions:
    static final String HELLO = "hello";
    /**
     * A ping carries the sender's clock in "t"; the phone's pong echoes it and adds "mt", the
     * phone's wall-clock milliseconds.
     */
    static final String PING = "ping";
    static final String PONG = "pong";
    static final String KEYBOARD_FOCUS = "keyboardFocus";
    /**
     * The phone asks with a direction, a token and a challenge; the computer answers with a listID
     * and items that windowList() filters.
     */
    static final String WINDOW_LIST = "windowList";
    // Phone to computer:
    static final String KEYFRAME = "keyframe";
    static final String PANEL = "panel";
    /**
     * A touch with phase "moved" is sent with the TOUCH_MOVED motion so the send pump can merge it
     * with queued moves.
     */
    static final String TOUCH = "touch";
    static final String SCROLL = "scroll";
    static final String POINTER = "pointer";
    static final String KEY = "key";
    static final String TEXT = "text";
    /**
     * Sent only while a session exists and the computer declared "tools" in its capabilities.
     */
    static final String MODE = "mode";
    static final String WINDOW_MOVE = "windowMove";
    static final String AUDIO = "audio";
    /**
     * Carries the "enabled" flag that ExclusivePlaybackPolicy.nextRequest yields in
     * applyAudioLocked.
     */
    static final String EXCLUSIVE = "exclusive";
    // Computer to phone:
    static final String CAPABILITIES = "capabilities";
    static final String DISPLAY_STATE = "displayState";
    static final String CURSOR = "cursor";
    static final String CURSOR_IMAGE = "cursorImage";
    static final String WINDOW_MOVED = "windowMoved";
    static final String AUDIO_ACK = "audioAck";
    static final String EXCLUSIVE_ACK = "exclusiveAck";
    /**
     * Accepted from any peer, focused or not, because control() handles it before the focus check.
     */
    static final String HOST_WAKE = "hostWake";
    static final String SECURE_LOGIN = "secureLogin";
    /**
     * Honoured only from the session a pending RemotePairingAttempt was sent on; see remoteGrant.
     */
    static final String REMOTE_PAIR_GRANT = "remotePairGrant";
    // Phone to computer, on the LAN: RemotePairingAttempt's request.
    static final String REMOTE_PAIR_REQUEST = "remotePairRequest";

    private static final String TAG = "XHDisplay";
    /**
     * The LAN route label used in statuses, in the cowork routes map and in the route and
     * diagnostics text.
     */
    private static final String ROUTE = "局域网";
    /**
     * tick sends a ping on its first run at least this long after the previous one, so the gap is
     * 3 s plus up to one tick period. Four such gaps fit into HEARTBEAT_TIMEOUT_MS.
     */
    private static final long PING_MS = 3_000;
    /**
     * A session that has read nothing for this long is ended; the computer answers every ping.
     */
    private static final long HEARTBEAT_TIMEOUT_MS = 12_000;

    private final Context context;
    private final Listener listener;
    /**
     * Posts every listener callback except onCursor and onCursorImage, and runs
     * reconcileAdvertisement.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SharedPreferences prefs;
    private final String receiverId;
    final LANHostStore lanHosts;
    private final RemoteHostStore remoteStore;
    private final VideoDecoder decoder;
    private final VideoPump video;
    private final AndroidAudioEngine engine;
    /**
     * These policy objects are read and changed only while this object's monitor is held, apart
     * from the exclusive getters near the audio section.
     */
    private final AudioSessionPolicy audio = new AudioSessionPolicy();
    private final ExclusivePlaybackPolicy exclusive = new ExclusivePlaybackPolicy();
    private final FirstFrameGate firstFrame = new FirstFrameGate();
    private final FirstFrameRecovery recovery = new FirstFrameRecovery();
    private final InitialHelloGate hello = new InitialHelloGate();
    private final BackgroundGrace grace = new BackgroundGrace();
    private final WindowTransferPolicy windows = new WindowTransferPolicy();
    private final WakeEntryState wakeEntry = new WakeEntryState();
    /**
     * One thread runs both tick and the delayed redial tasks, so they never run at the same time.
     */
    private final ScheduledExecutorService timer;
    /**
     * Caps concurrent LAN handshakes at four. admit closes a fifth connection straight away, and
     * serve releases the permit when its handshake, not the session, ends.
     */
    private final Semaphore handshakes = new Semaphore(4);
    /**
     * The host a handshake on this thread offered, so a failure is reported only for the chosen
     * computer and not for any other one trying to connect.
     */
    private final ThreadLocal<String> offeredHost = new ThreadLocal<>();

    /**
     * Published by acceptLoop only after a successful bind; isRunning reports it.
     */
    private ServerSocket server;
    /**
     * Volatile because the accept loop and the reading threads test it without taking the monitor.
     */
    private volatile boolean closed;
    // The LAN connection intent: the computer the user chose and the token its handshakes carry.
    private ConnectionIntent intent;
    private String intentHost;
    /**
     * Bumped on every change of choice and by clearIntentLocked. Each handshake, start, dial and
     * redial compares the value it captured against this one.
     */
    private long intentToken;
    /**
     * The single current session. start replaces it, and end clears it only when the ending
     * session is still this one.
     */
    private Session session;
    /**
     * epochs counts every media restart, and mediaEpoch is the current one. It goes to the video
     * pump and the first-frame policies, and inputSession reports it, so results and input from an
     * older epoch are dropped.
     */
    private long mediaEpoch, epochs;
    private boolean foreground, serviceUp, surfaceReady, secureLogin;
    // A remote pairing waiting for the computer's grant, and the LAN session it is bound to.
    private RemotePairingAttempt pairing;
    private Session pairingSession;
    /**
     * Text shown by remoteStatus, updated by the remote pairing steps and by end when the pairing
     * session closes.
     */
    private String remoteState = "尚未准备";
    /**
     * Zero means no background grace is running; pauseForBackground sets it and resumeForeground
     * and expireGraceLocked clear it.
     */
    private long graceGeneration;
    // What the computer declared in its capabilities.
    private boolean hostInput, hostTools, mouseInput;
    /**
     * Each query takes a new id. A keyboardFocus answer counts only while a query is pending and
     * its id equals the latest one.
     */
    private long keyboardQuery;
    private boolean keyboardPending;
    /**
     * Until setPanel runs, the hello reports a 1×1 panel at density 1.
     */
    private int panelWidth = 1, panelHeight = 1;
    private float panelDensity = 1;
    /**
     * The user's stored audio choices, loaded in the constructor and written back by
     * saveAudioLocked.
     */
    private boolean wantSpeaker, wantMicrophone, wantExclusive;
    private int volume, gainDb;
    /**
     * The generation and flags the engine was last configured with. applyAudioLocked calls
     * engine.configure only when one of them differs from what the policy now asks.
     */
    private long engineToken = Long.MIN_VALUE;
    private boolean engineSpeaker, engineMicrophone;
    /**
     * Written from the video pump's callback and read by connectionDiagnostics without the
     * monitor, hence volatile.
     */
    private volatile String videoMetrics = "";
    private String wakeStatus = "";
    /**
     * Each wake bumps this. A sender thread's result and its keep-going check hold only while it
     * still matches.
     */
    private long wakeAttempt;
    // The cowork pair: the original session plus the lanes DualLanPeers serves, and the focus.
    private DualLanPeers dual;
    private CoworkListener coworkListener;
    private Object coworkSession;
    private String focusHost;
    /**
     * Insertion order keeps reportCoworkLocked listing the lanes in the order they became ready.
     */
    private final Map<String, DualLanPeers.Lane> lanes = new LinkedHashMap<>();
    // The mDNS record that tells the chosen computer where to connect; main thread only.
    private Advertisement advertisement;
    /**
     * The host id currently registered over mDNS, or null; main thread only, like advertisement.
     */
    private String advertised;

    /**
     * Loads the stored id and audio choices and builds the media chain around one Media listener.
     * The timer and the accept thread start last, once the fields they read are set.
     */
    ReceiverServer(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        prefs = this.context.getSharedPreferences("receiver-v1", Context.MODE_PRIVATE);
        // The receiver id is generated once and stored under "receiver", so it stays the same
        // across launches while these preferences last.
        String id = prefs.getString("receiver", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("receiver", id).apply();
        }
        receiverId = id;
        // A store that fails to open becomes null. hosts() then throws for every LAN operation,
        // and remoteAllowed returns false.
        lanHosts = open(() -> new LANHostStore(this.context));
        remoteStore = open(() -> new RemoteHostStore(this.context));
        wantSpeaker = prefs.getBoolean("speaker", false);
        wantMicrophone = prefs.getBoolean("microphone", false);
        wantExclusive = prefs.getBoolean("exclusive", false);
        volume = prefs.getInt("volume", 100);
        // A stored gain goes through PlaybackGain.normalizeDb, as setAudioGainDb does, before it
        // reaches the engine.
        gainDb = PlaybackGain.normalizeDb(prefs.getInt("gain", 6));
        // One Media instance is the listener for the decoder, the video pump and the audio engine.
        Media media = new Media();
        decoder = new VideoDecoder(media);
        video = new VideoPump(decoder, media);
        engine = new AndroidAudioEngine(this.context, media);
        engine.setVolumePercent(volume);
        engine.setPlaybackGainDb(gainDb);
        // The audio policy starts with the current microphone permission; refreshAudioPermission
        // updates it later.
        audio.permission(microphonePermission());
        timer = Executors.newSingleThreadScheduledExecutor(runnable -> daemon(runnable, "xh-receiver-timer"));
        // With a fixed delay, the next tick is timed from the end of the previous one, so a slow
        // tick postpones the following tick instead of piling runs up.
        timer.scheduleWithFixedDelay(this::tick, FirstFrameRecovery.POLL_MS, FirstFrameRecovery.POLL_MS,
                TimeUnit.MILLISECONDS);
        daemon(this::acceptLoop, "xh-receiver-accept").start();
    }

    private interface Opener<T> { T open() throws Exception; }

    /**
     * On any failure, logs it, posts a status asking to add the computer again, and returns null.
     */
    private <T> T open(Opener<T> opener) {
        try {
            return opener.open();
        } catch (Exception error) {
            Log.w(TAG, "Stored pairings unavailable", error);
            status("已保存的电脑配对无法读取，请重新扫码添加电脑");
            return null;
        }
    }

    /**
     * Returns the thread unstarted, so each caller must start it. Daemon threads do not keep the
     * process alive.
     */
    private static Thread daemon(Runnable body, String name) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        return thread;
    }

    private static void closeQuietly(Closeable value) {
        // A null value is skipped, and an IOException from close is dropped.
        try { if (value != null) value.close(); } catch (IOException ignored) {}
    }

    private void post(Runnable callback) { main.post(callback); }

    private void status(String text) { post(() -> listener.onStatus(text)); }

    /**
     * Turns a store that failed to open into the same generic pairing failure that other refusals
     * raise.
     */
    private LANHostStore hosts() throws Exception {
        if (lanHosts == null) throw LANPairing.failure();
        return lanHosts;
    }

    private boolean microphonePermission() {
        return context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    // ---- The TCP 9000 listener and the LAN handshake ----

    private void acceptLoop() {
        // On a bind failure, waits 3 s and tries again; an interrupt during the wait ends the
        // thread. Each bound listener is published under the monitor, accepted from until accept
        // throws, then closed and unpublished.
        while (!closed) {
            ServerSocket listening = null;
            try {
                listening = new ServerSocket();
                // Set before bind so that rebinding the port after an earlier listener closed is
                // not blocked by its lingering connections.
                listening.setReuseAddress(true);
                listening.bind(new InetSocketAddress(port()));
            } catch (IOException error) {
                closeQuietly(listening);
                status("接收服务启动失败：TCP 9000 暂不可用，正在重试");
                try { Thread.sleep(3_000); } catch (InterruptedException stop) { return; }
                continue;
            }
            synchronized (this) {
                // close() may have run during the bind, so the new socket is closed here instead
                // of published.
                if (closed) { closeQuietly(listening); return; }
                server = listening;
            }
            status(waitingStatus());
            try {
                while (!closed) admit(listening.accept());
            } catch (IOException error) {
                // When close() shuts the listener, accept throws; that case is expected and not
                // logged.
                if (!closed) Log.w(TAG, "Receiver listener ended", error);
            } finally {
                closeQuietly(listening);
                // Unpublished only if it is still the published socket; close() may already have
                // set server to null.
                synchronized (this) { if (server == listening) server = null; }
            }
        }
    }

    /**
     * TCP 9000; a run may move it with -Ddisplay.receiver.port, so parallel test runs on one machine
     * keep apart.
     */
    static int port() { return Integer.getInteger("display.receiver.port", DualLanPeers.PORT); }

    /**
     * Runs on the accept thread and hands each handshake to its own thread, so one slow computer
     * can't hold up the next accept.
     */
    private void admit(Socket socket) {
        DualLanPeers pair;
        synchronized (this) { pair = dual; }
        // While a cowork pair runs, DualLanPeers serves every new computer connection.
        if (pair != null) { pair.accept(socket); return; }
        // tryAcquire does not wait; a connection beyond the four running handshakes is closed
        // without reply.
        if (!handshakes.tryAcquire()) { closeQuietly(socket); return; }
        daemon(() -> serve(socket), "xh-receiver-peer").start();
    }

    /**
     * The token is captured before the handshake, so a choice made during it makes
     * requireLANIntent or start refuse the connection. digest is an out-parameter that
     * LANCredentialStore fills with the credential's fingerprint.
     */
    private void serve(Socket socket) {
        long token;
        synchronized (this) { token = intentToken; }
        String[] digest = new String[1];
        String host;
        // The context for a later LAN-bound remote pairing; the session wipes it when it ends.
        byte[] context = null;
        try {
            socket.setTcpNoDelay(true);
            // The context is taken before try-with-resources closes the verified result. From here
            // this method owns it and zero-fills it on every path that does not hand it to a
            // session.
            try (LANPairingVerifier.Verified verified = LANPairingVerifier.authenticate(socket,
                    new LANCredentialStore(this, token, digest), receiverId, null)) {
                host = verified.host;
                context = verified.takeContext();
            }
            // Runs after the pairing handshake on the same socket; a throw here fails the
            // connection like a failed handshake.
            verifyRemoteHost(socket, host);
        } catch (Exception error) {
            if (context != null) Arrays.fill(context, (byte) 0);
            closeQuietly(socket);
            // offeredHost is null when the handshake failed before requireLANIntent ran. The
            // status is shown only when the failing offer came from the chosen computer and no
            // session is up, so a refused stranger leaves the screen alone.
            String offered = offeredHost.get();
            synchronized (this) {
                if (offered != null && offered.equals(intentHost) && session == null) {
                    status("连接失败：" + LANPairing.failure().getMessage());
                }
            }
            return;
        } finally {
            // Runs before start, so the handshake permit and the thread-local are released before
            // the session starts reading.
            offeredHost.remove();
            handshakes.release();
        }
        // start returns null when the intent changed or the store refused the credential after the
        // handshake passed.
        Session started = start(socket, host, digest[0], token);
        if (started == null) {
            if (context != null) Arrays.fill(context, (byte) 0);
            closeQuietly(socket);
        } else {
            // Assigned under the monitor because end and prepareRemoteCurrent read and wipe it
            // under the monitor.
            synchronized (this) { started.context = context; }
            // This handshake thread becomes the session's reading thread until the session ends.
            read(started);
        }
    }

    /**
     * A computer paired for remote use proves on the LAN too that it holds the key its remote
     * pairing pinned (LANHostVerifier), before its session starts.
     */
    private void verifyRemoteHost(Socket socket, String host) throws Exception {
        // No stored binding means the computer was never paired for remote use, and no extra proof
        // is asked for.
        JSONObject binding = hosts().remoteBinding(host);
        // The remote row is null when the remote store failed to open or no longer holds that id;
        // the check is then skipped.
        RemoteHostStore.Host remote = binding == null || remoteStore == null ? null : remoteStore.find(binding.getString("id"));
        if (remote != null) LANHostVerifier.verify(socket, remote, remoteStore.credential(remote.id));
    }

    /**
     * Rejects a handshake unless its token is still the current intent and the offering computer
     * is the one the user chose. Called under this monitor by the credential store.
     */
    void requireLANIntent(long token, String host) throws Exception {
        // Set before the check, so that when this throws, serve can tell whether the refused offer
        // came from the chosen computer.
        offeredHost.set(host);
        // A token from an earlier intent, a cleared intent or another host all get the same
        // generic failure.
        if (closed || intent == null || token != intentToken || !host.equals(intentHost)) throw LANPairing.failure();
    }

    /**
     * A computer is trusted for the first time only while the app is in front ("首次添加时…保持本应用
     * 在前台"); in the background only a credential already used successfully, with its token
     * blanked, is accepted.
     */
    void requireBackgroundCredential(JSONObject credential) throws Exception {
        // optString yields an empty string for a missing token, so such a credential counts as
        // already used.
        if (!foreground && !credential.optString("token").isEmpty()) throw LANPairing.failure();
    }

    /**
     * SHA-256 of the credential's key as 64 lowercase hex characters, the fingerprint
     * LANHostStore.secureLoginKey compares.
     */
    static String credentialDigest(String key) throws Exception {
        // Each of the 32 digest bytes becomes two hex digits. Masking with 0xff makes a byte of -1
        // format as "ff" rather than a sign-extended value.
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return hex.toString();
    }

    // ---- One session ----

    private final class Session {
        final Socket socket;
        final String host, name, digest, key;
        final Object writeLock = new Object();
        final WireSendPump pump;
        final long startedAt = SystemClock.elapsedRealtime();
        /**
         * Written by the reading thread for every frame and read by tick and wakeNeedsAttention,
         * hence volatile.
         */
        volatile long lastFrameAt = startedAt;
        volatile boolean closed;
        /**
         * Touched only by tick under the monitor.
         */
        long lastPingAt = startedAt;
        /**
         * Set by the computer's first hello; acknowledged() records pairing use and shows the
         * status only on that first one.
         */
        boolean acknowledged;
        // On the LAN: the handshake's context for remote pairing, and the remote identity the
        // computer's hello names (its relay room and public key).
        byte[] context;
        /**
         * Filled by remoteIdentity from a LAN hello, and required by prepareRemoteCurrent.
         */
        String remoteId, remoteKey;
        // Closed by the account's quota: not dialled again.
        boolean exhausted;
        // Set while this session is the original member of a cowork pair.
        DualLanPeers.Lane lane;
        // The relay or direct path of a remote computer's session; null on the LAN.
        final P2PRemoteConnection remote;

        Session(Socket socket, String host, String name, String digest, String key) {
            this.socket = socket;
            // A RemoteSocket exposes its P2PRemoteConnection, which marks the session as remote; a
            // plain LAN socket leaves this null.
            remote = socket instanceof RemoteSocket ? ((RemoteSocket) socket).connection : null;
            this.host = host;
            this.name = name;
            this.digest = digest;
            this.key = key;
            // Frames go out one at a time under the write lock, which a cowork lane on the same
            // socket shares.
            pump = new WireSendPump(item -> {
                synchronized (writeLock) { WireProtocol.writeFrame(socket.getOutputStream(), item.bytes); }
            }, (epoch, peer, error) -> end(this, "连接结束：发送到电脑失败，正在等待电脑重新连接"));
            // The pump is reset to epoch 1 with this session as its peer, the same pair that send
            // and enqueueMedia pass.
            pump.reset(1, this);
        }

        /**
         * Returns the pump's enqueue result; requestWindowList and moveWindow turn false into an
         * error for the user.
         */
        boolean send(JSONObject message) {
            String type = message.optString("type");
            // Moves merge in the queue: touch moves, and pointer moves as the legacy kind.
            WireSendPump.Motion motion = !"moved".equals(message.optString("phase")) ? WireSendPump.Motion.EDGE
                    : TOUCH.equals(type) ? WireSendPump.Motion.TOUCH_MOVED : WireSendPump.Motion.LEGACY_POINTER_MOVE;
            return pump.enqueue(1, this, type, motion, message.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Under the monitor, re-checks closed, the token and the chosen host, since either may have
     * changed during the handshake or the dial. It then swaps in the new session, resets
     * per-computer state and starts a new media epoch. The listener is told outside the monitor.
     */
    private Session start(Socket socket, String host, String digest, long token) {
        Session started;
        synchronized (this) {
            if (closed || token != intentToken || !chosenLocked(host)) return null;
            String key;
            try {
                // A remote session has no LAN credential key. A LAN key is read from the store
                // with the current time, and any store failure refuses the session.
                key = socket instanceof RemoteSocket ? null
                        : hosts().credential(host, System.currentTimeMillis()).getString("key");
            } catch (Exception error) {
                return null;
            }
            // A computer that connects again replaces its earlier session.
            if (session != null) end(session, null);
            started = new Session(socket, host, hostName(host), digest, key);
            session = started;
            // Capabilities from an earlier computer no longer hold; they come back with the new
            // computer's capabilities message.
            hostInput = hostTools = mouseInput = secureLogin = keyboardPending = false;
            audio.bind(host, wantSpeaker, wantMicrophone, microphonePermission(), foreground);
            exclusive.bind(wantExclusive);
            restartMediaLocked(true);
            applyAudioLocked();
            // With a session present, reconcileAdvertisement withdraws the mDNS record.
            advertise();
        }
        post(() -> listener.onConnected(true));
        status("已连接「" + started.name + "」 · " + route(started) + "，正在准备画面");
        return started;
    }

    /**
     * A new media epoch for the focused computer: our hello goes out first, then the video session
     * starts and asks for a keyframe. The computer answers each hello with its own hello,
     * capabilities and display state.
     */
    private void restartMediaLocked(boolean warm) {
        // Worked example: with epochs at 3, both become 4, and video, first-frame and recovery
        // state from epoch 3 is ignored from then on.
        long epoch = mediaEpoch = ++epochs;
        long now = SystemClock.elapsedRealtime();
        windows.reset();
        firstFrame.arm(epoch);
        recovery.begin(epoch, warm, now, surfaceReady, false);
        // send goes to the focused peer, so after a cowork refocus the hello reaches the newly
        // focused lane's computer.
        hello.helloThenStart(() -> send(helloMessage()), () -> video.startSession(epoch));
    }

    /**
     * Synchronized because DualLanPeers also calls it as a supplier, and each lane's hello then
     * carries the current panel size.
     */
    synchronized JSONObject helloMessage() {
        return DualLanPeers.json("type", HELLO, "v", 1, "receiver", receiverId, "name", "Android " + Build.MODEL,
                "width", panelWidth, "height", panelHeight, "density", (double) panelDensity);
    }

    /**
     * Loops until end marks the session closed. A read timeout only loops again, because tick
     * decides from lastFrameAt when silence ends the session. A framing error supplies its own
     * reason, and every exit runs end.
     */
    private void read(Session s) {
        String reason = "连接结束：电脑已断开，正在等待电脑重新连接";
        try {
            while (!s.closed) {
                byte[] frame;
                try {
                    frame = WireProtocol.readFrame(s.socket.getInputStream());
                } catch (SocketTimeoutException idle) {
                    continue;
                }
                s.lastFrameAt = SystemClock.elapsedRealtime();
                DualLanPeers pair;
                DualLanPeers.Lane lane;
                synchronized (this) { pair = dual; lane = s.lane; }
                // In a cowork pair the original lane's key is checked against storage every 20 s.
                if (pair != null && lane != null) pair.checkOriginal(lane);
                frame(s, frame);
            }
        } catch (WireProtocol.FrameReadException error) {
            reason = "连接结束：" + error.getMessage();
        } catch (Exception error) {
            // An exception after end already closed the socket is expected and not logged.
            if (!s.closed) Log.i(TAG, "Session ended: " + error);
        } finally {
            end(s, reason);
        }
    }

    /**
     * Idempotent: s.closed is tested and set under the monitor, so a second call from another
     * thread returns at once. Only a session that is still current tears down media, audio, cowork
     * and the advertisement. Any ended session closes its pump and socket and wipes its pairing
     * context.
     */
    private void end(Session s, String reason) {
        CoworkListener cowork = null;
        boolean current;
        synchronized (this) {
            if (s.closed) return;
            s.closed = true;
            current = session == s;
            if (current) {
                session = null;
                if (dual != null) {
                    // Captured before stopCoworkLocked clears it, so the pair's listener can be
                    // told after the monitor is released.
                    cowork = coworkListener;
                    stopCoworkLocked();
                }
                video.stopSession();
                recovery.cancel();
                firstFrame.cancel();
                hello.reset();
                windows.reset();
                audio.disconnect();
                exclusive.disconnect();
                hostInput = hostTools = mouseInput = secureLogin = keyboardPending = false;
                // Runs after audio.disconnect, so the engine is reconfigured to the disconnected
                // state.
                applyAudioLocked();
                advertise();
            }
        }
        // Closing the pump and the socket unblocks the reading thread, whose own end call then
        // returns early.
        s.pump.close();
        closeQuietly(s.socket);
        synchronized (this) {
            if (s.context != null) Arrays.fill(s.context, (byte) 0);
            if (pairingSession == s) {
                closePairingLocked();
                remoteState = "准备已中断，请在电脑旁连接后重新准备";
                post(listener::onRemoteStateChanged);
            }
        }
        // A replaced or already non-current session ends quietly here: no redial and no UI change.
        if (!current) return;
        if (s.remote != null) {
            long token;
            synchronized (this) {
                token = intentToken;
                // A relay closed for an exhausted balance is not dialled again.
                if (s.exhausted && chosenLocked(s.host)) clearIntentLocked();
            }
            // redial re-checks under the monitor that the token and choice still hold, so a user
            // disconnect or a cleared intent stops it.
            redial(s.host, token);
        }
        post(() -> listener.onConnected(false));
        // An exhausted relay overrides any reason given, including a null one.
        if (s.exhausted) reason = "连接结束：中继流量余额已用尽，补充流量后可再次连接";
        if (reason != null) status(reason);
        if (cowork != null) cowork.failed("双机协同已结束：当前电脑的连接已断开");
        ConnectionForegroundService.stop(context);
    }

    /**
     * Every 700 ms: heartbeat, first-frame supervision and the background grace.
     */
    private void tick() {
        try {
            long now = SystemClock.elapsedRealtime();
            Session s;
            FirstFrameRecovery.Action action = FirstFrameRecovery.Action.NONE;
            boolean silent;
            synchronized (this) {
                expireGraceLocked(now);
                s = session;
                if (s == null) return;
                // Worked example: last frame at 10 000 ms and now 22 001 ms gives 12 001 ms of
                // silence, which ends the session; exactly 12 000 ms does not.
                silent = now - s.lastFrameAt > HEARTBEAT_TIMEOUT_MS;
                if (!silent) {
                    // DualLanPeers pings the original lane itself while a pair runs.
                    if (s.lane == null && now - s.lastPingAt >= PING_MS) {
                        s.lastPingAt = now;
                        s.send(DualLanPeers.json("type", PING, "t", now));
                    }
                    action = recovery.poll(mediaEpoch, now);
                    // A recovery ping goes through the focus-aware send, unlike the heartbeat
                    // ping, which always goes to the session.
                    if (action == FirstFrameRecovery.Action.RETRY_PING) send(DualLanPeers.json("type", PING, "t", now));
                    if (action == FirstFrameRecovery.Action.REQUEST_KEYFRAME && hello.allowsKeyframe()) {
                        send(DualLanPeers.json("type", KEYFRAME));
                    }
                }
            }
            // Only one ending is chosen per tick, and heartbeat silence takes precedence over
            // recovery.
            if (silent) end(s, "连接结束：电脑心跳超时，正在等待电脑重新连接");
            else if (action == FirstFrameRecovery.Action.RECONNECT_BARRIER) {
                end(s, "连接结束：电脑未确认连接，正在等待电脑重新连接");
            } else if (action == FirstFrameRecovery.Action.RECONNECT_FRAME) {
                end(s, "连接结束：电脑画面未能显示，正在等待电脑重新连接");
            }
        } catch (RuntimeException error) {
            Log.w(TAG, "Receiver tick failed", error);
        }
    }

    // ---- Frames from the computer ----

    private void frame(Object peer, byte[] frame) {
        boolean focused;
        long epoch;
        synchronized (this) {
            focused = peer == focusPeerLocked();
            epoch = mediaEpoch;
        }
        if (WireProtocol.isControlJSON(frame)) {
            JSONObject message;
            try {
                message = new JSONObject(new String(frame, StandardCharsets.UTF_8));
            } catch (Exception malformed) {
                // A frame marked as control that does not parse as JSON is dropped without ending
                // the session.
                return;
            }
            control(peer, focused, message);
        } else if (!focused) {
            return;
        } else if (frame.length > 4 && frame[0] == 'L' && frame[1] == 'A' && frame[2] == 'V' && frame[3] == '1') {
            long token;
            synchronized (this) {
                if (!audio.acceptsSpeaker()) return;
                token = audio.generation();
            }
            // Tagged with the audio generation read under the monitor, so the engine can drop
            // frames meant for an earlier configuration.
            engine.offer(token, frame);
        } else {
            // Everything else is one H.264 Annex B access unit.
            video.offer(frame, epoch);
        }
    }

    /**
     * Answers pings and accepts wake configuration from any peer, then ignores everything else
     * unless the peer has the focus. Cursor messages call the listener directly on this reading
     * thread; the others post to the main thread or update state under the monitor.
     */
    private void control(Object peer, boolean focused, JSONObject message) {
        String type = message.optString("type");
        // Only a Session is answered here; a lane's ping falls through to the focus check and to
        // the switch, which has no case for it.
        if (PING.equals(type) && peer instanceof Session) {
            ((Session) peer).send(DualLanPeers.json("type", PONG, "t", message.opt("t"), "mt", System.currentTimeMillis()));
            return;
        }
        String host = peer instanceof Session ? ((Session) peer).host : ((DualLanPeers.Lane) peer).hostId;
        if (HOST_WAKE.equals(type)) {
            // Wake configuration is stored per host; a store failure or a refused message is
            // dropped.
            try { hosts().acceptWake(host, message); } catch (Exception ignored) {}
            return;
        }
        if (!focused) return;
        switch (type) {
            case HELLO:
                // Lanes carry no LAN pairing context, so only the original session records a
                // remote identity.
                if (peer instanceof Session) remoteIdentity((Session) peer, message);
                acknowledged(peer, host);
                break;
            case CAPABILITIES: capabilities(message); break;
            case DISPLAY_STATE: {
                String state = message.optString("state"), display = message.optString("display");
                post(() -> listener.onDisplayState(state, display));
                break;
            }
            case CURSOR:
                // Missing coordinates become NaN through optDouble, and a missing "seq" becomes
                // -1.
                listener.onCursor((float) message.optDouble("x"), (float) message.optDouble("y"),
                        message.optBoolean("visible"), message.optLong("seq", -1));
                break;
            case CURSOR_IMAGE: {
                float nw = (float) message.optDouble("nw"), nh = (float) message.optDouble("nh");
                float ax = (float) message.optDouble("ax"), ay = (float) message.optDouble("ay");
                // A null image means decoding failed, and the cursor image stays as it was.
                Bitmap image = CursorOverlayView.decodeImage(message.optString("png", null), nw, nh, ax, ay);
                if (image != null) listener.onCursorImage(image, nw, nh, ax, ay);
                break;
            }
            case KEYBOARD_FOCUS: {
                boolean focusedField = message.optBoolean("focused");
                synchronized (this) {
                    // A stale or unrequested answer is dropped: with query 5 pending, an answer
                    // carrying id 4 returns here.
                    if (!keyboardPending || message.optLong("id") != keyboardQuery) return;
                    keyboardPending = false;
                }
                post(() -> listener.onKeyboardFocus(focusedField));
                break;
            }
            case WINDOW_LIST: windowList(message); break;
            case WINDOW_MOVED:
                // Only a result whose token the window policy recognises is shown.
                if (windows.result(message.optString("token"))) {
                    String text = message.optString("message", "窗口已移动");
                    post(() -> listener.onWindowAction(text));
                }
                break;
            case AUDIO_ACK: {
                String status = message.optString("status"), result = message.optString("message");
                synchronized (this) {
                    audio.acknowledgement(message.optBoolean("speaker"), message.optBoolean("microphone"), status, result);
                    applyAudioLocked();
                }
                // Other statuses update the policy and are not reported to the user as errors.
                if ("error".equals(status) || "unsupported".equals(status)) {
                    post(() -> listener.onAudioError(result.isEmpty() ? "电脑端音频暂不可用" : result));
                }
                break;
            }
            case EXCLUSIVE_ACK:
                synchronized (this) {
                    exclusive.ack(message.optBoolean("actual"), message.optString("message"));
                    applyAudioLocked();
                }
                break;
            case SECURE_LOGIN: secureLogin(peer, message); break;
            case REMOTE_PAIR_GRANT: remoteGrant(peer, message); break;
            default: break;
        }
    }

    /**
     * The computer's hello acknowledges the session: audio may start, and the pairing counts as
     * used, which clears the invitation token for later connections.
     */
    private void acknowledged(Object peer, String host) {
        String name, route = ROUTE;
        boolean first = true;
        synchronized (this) {
            if (peer instanceof Session) route = route((Session) peer);
            // Tells recovery that the computer answered for the current epoch.
            recovery.acknowledge(mediaEpoch, SystemClock.elapsedRealtime());
            if (peer instanceof Session) {
                first = !((Session) peer).acknowledged;
                ((Session) peer).acknowledged = true;
            }
            audio.ready();
            applyAudioLocked();
            name = hostName(host);
        }
        if (!first) return;
        // Recorded outside the monitor; a store failure is only logged.
        try { hosts().successful(host); } catch (Exception error) { Log.w(TAG, "Pairing use not recorded", error); }
        status("已连接「" + name + "」 · " + route);
    }

    /**
     * Every missing field reads as false, or 0 for windowVersion, so an older computer offers
     * nothing it did not declare.
     */
    private void capabilities(JSONObject message) {
        boolean input = message.optBoolean("input"), tools = message.optBoolean("tools");
        synchronized (this) {
            hostInput = input;
            hostTools = tools;
            // Mouse input is enabled only when MouseProtocol.macCompatible accepts the declared
            // flag and version.
            mouseInput = MouseProtocol.macCompatible(message.optBoolean("mouse"), message.opt("mouseVersion"));
            audio.offer(message.optBoolean("audio"), message.optBoolean("speaker"),
                    message.optBoolean("microphone"), message.optBoolean("microphoneReady"));
            exclusive.capability(message.optBoolean("exclusive"));
            windows.capability(message.optInt("windowVersion"), message.optBoolean("windowSupported"),
                    message.optString("windowChallenge"));
            applyAudioLocked();
        }
        // Posted after the monitor is released, with the values read from this message.
        post(() -> listener.onCapabilities(input, tools));
    }

    /**
     * A list is shown only when the window policy accepts its token, direction and id. Each item
     * is rebuilt from its id, title and app alone, and items the policy rejects are skipped, so
     * other fields never reach the UI.
     */
    private void windowList(JSONObject message) {
        String list = message.optString("listID"), direction = message.optString("direction");
        if (!windows.accept(message.optString("token"), direction, list, SystemClock.elapsedRealtime())) return;
        JSONArray items = new JSONArray();
        JSONArray offered = message.optJSONArray("items");
        // A missing "items" array yields an empty list rather than an error.
        for (int i = 0; offered != null && i < offered.length(); i++) {
            JSONObject item = offered.optJSONObject(i);
            if (item == null || !WindowTransferPolicy.item(item.optString("id"), item.optString("title"),
                    item.optString("app"))) continue;
            items.put(DualLanPeers.json("id", item.optString("id"), "title", item.optString("title"),
                    "app", item.optString("app")));
        }
        JSONObject result = DualLanPeers.json("listID", list, "direction", direction, "items", items);
        post(() -> listener.onWindowList(result));
    }

    /**
     * The Windows login screen arrives sealed with the secure-login key from the XHPAIR1 code:
     * base64 of a 12-byte IV and AES-256-GCM ciphertext, the login host id as additional data. The
     * key is released only while the session's credential is still the stored one. An empty image
     * ends the login screen.
     */
    private void secureLogin(Object peer, JSONObject message) {
        String image = message.optString("image");
        Bitmap bitmap = null;
        if (!image.isEmpty()) {
            if (!(peer instanceof Session)) return;
            Session s = (Session) peer;
            byte[] key = null;
            try {
                String loginHost = SecureLoginPairing.canonicalHost(message.optString("hostId"));
                key = hosts().secureLoginKey(s.host, loginHost, s.digest);
                if (key == null) return;
                byte[] sealed = Base64.decode(image, Base64.NO_WRAP);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // GCMParameterSpec takes the first 12 bytes as the IV with a 128-bit tag, so a
                // buffer is 12 + n + 16 bytes for an n-byte image.
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, sealed, 0, 12));
                cipher.updateAAD(loginHost.getBytes(StandardCharsets.UTF_8));
                // doFinal checks the tag over the ciphertext and the login host; a mismatch or a
                // buffer too short to hold an IV throws and the image is dropped.
                byte[] plain = cipher.doFinal(sealed, 12, sealed.length - 12);
                bitmap = BitmapFactory.decodeByteArray(plain, 0, plain.length);
            } catch (Exception refused) {
                return;
            } finally {
                // The released key is zero-filled on every path once it has been obtained.
                if (key != null) Arrays.fill(key, (byte) 0);
            }
            // Bytes that BitmapFactory can't decode are dropped, and the previous login state
            // stays.
            if (bitmap == null) return;
        }
        Bitmap shown = bitmap;
        // True while a login image is shown; an empty image clears it.
        synchronized (this) { secureLogin = shown != null; }
        post(() -> listener.onSecureLoginImage(shown));
    }

    /**
     * Listeners for the decoder, the video pump and the audio engine.
     */
    private final class Media implements VideoDecoder.Listener, VideoPump.Listener, AndroidAudioEngine.Listener {
        @Override public void size(int width, int height) { post(() -> listener.onVideoSize(width, height)); }

        @Override public void displayed(long generation) {
            // Runs on the main looper while the decoder holds its lock, so the first frame is
            // handled after it returns. The pump's generation is the media epoch.
            if (generation != decoder.generation()) return;
            long epoch = video.processingGeneration();
            main.post(() -> firstFrameShown(epoch));
        }

        /**
         * Asks for a keyframe only for the current epoch, with a session up and the hello gate
         * open; older generations are ignored.
         */
        @Override public void onSyncNeeded(long generation) {
            synchronized (ReceiverServer.this) {
                if (generation == mediaEpoch && session != null && hello.allowsKeyframe()) {
                    send(DualLanPeers.json("type", KEYFRAME));
                }
            }
        }

        @Override public void onFailure(long generation, String reason) { Log.i(TAG, "Video " + reason); }

        /**
         * Keeps only the latest metrics text, which connectionDiagnostics includes.
         */
        @Override public void onMetrics(long generation, String metrics) { videoMetrics = metrics; }

        /**
         * Microphone audio goes only to a focused Session, never to a cowork lane, and only while
         * the policy accepts this token. It is queued outside the monitor.
         */
        @Override public void microphone(long token, byte[] frame) {
            Session s;
            synchronized (ReceiverServer.this) {
                if (!audio.maySendMicrophone(token) || !(focusPeerLocked() instanceof Session)) return;
                s = (Session) focusPeerLocked();
            }
            s.pump.enqueueMedia(1, s, "microphone", frame);
        }

        /**
         * Reports an error only when the engine had been asked for speaker or microphone under
         * this token and both came back off. Worked example: asked for the speaker, reported off
         * and off, gives the engine status as the error.
         */
        @Override public void state(long token, boolean speaker, boolean microphone, String status) {
            String error = null;
            synchronized (ReceiverServer.this) {
                boolean asked = token == engineToken && (engineSpeaker || engineMicrophone);
                audio.nativeState(token, speaker, microphone, status);
                if (asked && !speaker && !microphone) error = status;
                applyAudioLocked();
            }
            String message = error;
            if (message != null) post(() -> listener.onAudioError(message));
        }
    }

    /**
     * The gate accepts each armed epoch once, so a late or repeated display callback for an old
     * epoch is ignored. Recovery and the wake entry state are told before the listener.
     */
    private void firstFrameShown(long epoch) {
        synchronized (this) {
            if (!firstFrame.accept(epoch)) return;
            recovery.complete(epoch);
            wakeEntry.displayed(intentToken);
        }
        listener.onFirstFrame();
    }

    // ---- Sending ----

    private Object focusPeerLocked() {
        Session s = session;
        if (dual != null && focusHost != null && (s == null || !focusHost.equals(s.host))) return lanes.get(focusHost);
        return s;
    }

    /**
     * Synchronized so the focus and the peer it picks can't change while the message is queued.
     */
    private synchronized boolean send(JSONObject message) {
        Object peer = focusPeerLocked();
        if (peer instanceof Session) return ((Session) peer).send(message);
        // A lane's send reports no result, so it counts as sent.
        if (peer instanceof DualLanPeers.Lane) { ((DualLanPeers.Lane) peer).send(message); return true; }
        return false;
    }

    /**
     * Input reaches the computer only after it granted input in its capabilities. A value JSON
     * can't hold, such as NaN, drops the event.
     */
    private synchronized boolean input(Object... fields) {
        if (!hostInput) return false;
        try {
            return send(DualLanPeers.json(fields));
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    void touch(String phase, float x, float y) { input("type", TOUCH, "phase", phase, "x", x, "y", y); }

    void scroll(float x, float y, float dx, float dy) { input("type", SCROLL, "x", x, "y", y, "dx", dx, "dy", dy); }

    /**
     * A "scroll" action becomes a scroll message; any other action is mapped to a touch phase by
     * MouseProtocol.
     */
    void pointer(String action, float x, float y, float dx, float dy) {
        if ("scroll".equals(action)) scroll(x, y, dx, dy);
        else input("type", POINTER, "phase", MouseProtocol.touchPhase(action), "x", x, "y", y);
    }

    /**
     * Returns 0 without a session, otherwise the media epoch. Callers capture it and pass it back,
     * so a reconnect or refocus in between (epoch 4 becoming 5, say) drops the late key or text.
     */
    synchronized long inputSession() { return session == null ? 0 : mediaEpoch; }

    synchronized void keyForSession(String key, long inputSession) {
        if (inputSession != 0 && inputSession == inputSession()) input("type", KEY, "key", key);
    }

    /**
     * Refuses null, empty and overlong text (more than 4096 chars) as well as a stale input
     * session; returns whether the message was queued.
     */
    synchronized boolean textForSession(String text, long inputSession, boolean enter) {
        if (inputSession == 0 || inputSession != inputSession() || text == null || text.isEmpty()
                || text.length() > 4096) return false;
        return input("type", TEXT, "text", text, "enter", enter);
    }

    /**
     * Marks a query as pending, so only the answer carrying this new id is accepted.
     */
    synchronized void queryKeyboardFocus() {
        if (session == null) return;
        keyboardPending = true;
        send(DualLanPeers.json("type", KEYBOARD_FOCUS, "action", "query", "id", ++keyboardQuery));
    }

    /**
     * The cancel carries the id of the query it ends.
     */
    synchronized void cancelKeyboardFocus() {
        if (!keyboardPending) return;
        keyboardPending = false;
        send(DualLanPeers.json("type", KEYBOARD_FOCUS, "action", "cancel", "id", keyboardQuery));
    }

    /**
     * Mode changes need both a session and the tools capability.
     */
    synchronized void requestMode(String mode) {
        if (session != null && hostTools) send(DualLanPeers.json("type", MODE, "mode", mode));
    }

    synchronized void requestKeyframe() {
        if (session != null && hello.allowsKeyframe()) send(DualLanPeers.json("type", KEYFRAME));
    }

    /**
     * The size is stored even without a session, so the next hello carries it.
     */
    void setPanel(int width, int height, float density) {
        synchronized (this) {
            panelWidth = width;
            panelHeight = height;
            panelDensity = density;
            if (session == null) return;
            send(DualLanPeers.json("type", PANEL, "width", width, "height", height, "density", (double) density));
        }
    }

    /**
     * Throws IllegalStateException with a message for the user. The token is marked sent only
     * after the request was queued.
     */
    synchronized void requestWindowList(String direction) {
        if (session == null) throw new IllegalStateException("请先连接电脑");
        String token = windows.request(direction);
        if (!send(DualLanPeers.json("type", WINDOW_LIST, "direction", direction, "token", token,
                "challenge", windows.challenge()))) throw new IllegalStateException("电脑连接已断开，请重新连接");
        windows.sent(token);
    }

    /**
     * Same sequence as requestWindowList: the policy issues a token for this move, and the token
     * is marked sent only once queued.
     */
    synchronized void moveWindow(String listId, String direction, String windowId) {
        if (session == null) throw new IllegalStateException("请先连接电脑");
        String token = windows.move(listId, direction, windowId, SystemClock.elapsedRealtime());
        if (!send(DualLanPeers.json("type", WINDOW_MOVE, "listID", listId, "direction", direction, "windowID", windowId,
                "token", token, "challenge", windows.challenge()))) throw new IllegalStateException("电脑连接已断开，请重新连接");
        windows.sent(token);
    }

    // ---- Output surface and the app's foreground ----

    void setOutputSurface(Surface surface) {
        decoder.setSurface(surface);
        synchronized (this) {
            boolean ready = surface != null;
            if (ready == surfaceReady) return;
            surfaceReady = ready;
            if (session == null) return;
            long now = SystemClock.elapsedRealtime();
            if (ready) {
                // A surface that comes back gets its own first frame, under the same supervision.
                firstFrame.arm(mediaEpoch);
                // Warm exactly while the computer has not yet acknowledged the session.
                recovery.begin(mediaEpoch, !session.acknowledged, now, true, false);
            } else {
                // Tells recovery the surface is gone, so it does not count a frame that could not
                // be shown.
                recovery.surface(mediaEpoch, false, now);
            }
        }
    }

    /**
     * Starts the background grace; graceGeneration stays non-zero until resumeForeground or
     * expiry.
     */
    synchronized void pauseForBackground() {
        foreground = false;
        audio.pause();
        exclusive.pause();
        graceGeneration = grace.pause(SystemClock.elapsedRealtime());
        applyAudioLocked();
    }

    synchronized void resumeForeground() {
        // owned only logs here that the session survived the grace.
        boolean owned = grace.resume(SystemClock.elapsedRealtime(), true, session != null);
        graceGeneration = 0;
        foreground = true;
        audio.foreground();
        // Audio can start again at once if the computer already acknowledged the session.
        if (session != null && session.acknowledged) audio.ready();
        applyAudioLocked();
        if (owned) Log.i(TAG, "Session resumed within the background grace");
    }

    /**
     * Leaving the app for longer than the grace ends the connection and the choice of computer,
     * unless the connection notification keeps it ("如需长时间后台连接…允许副屏通知").
     */
    private void expireGraceLocked(long now) {
        if (graceGeneration == 0 || serviceUp || !grace.expired(graceGeneration, now)) return;
        graceGeneration = 0;
        grace.cancel();
        stopCoworkLocked();
        clearIntentLocked();
        if (session != null) end(session, "连接结束：已在后台超过 60 秒");
    }

    synchronized void backgroundServiceAvailable() { serviceUp = true; }

    /**
     * Re-checks at once, so a grace that ran out while the service held the connection ends it
     * now.
     */
    synchronized void backgroundServiceUnavailable() {
        serviceUp = false;
        expireGraceLocked(SystemClock.elapsedRealtime());
    }

    synchronized boolean canStartConnectionNotification() { return session != null; }

    /**
     * Reads the name and route under the monitor and starts the service outside it.
     */
    void startConnectionNotification() {
        String name, route;
        synchronized (this) {
            if (session == null) return;
            name = session.name;
            route = route(session);
        }
        ConnectionForegroundService.start(context, "已连接「" + name + "」 · " + route);
    }

    // ---- Computers: list, choose, pair, forget ----

    private void clearIntentLocked() {
        intent = null;
        intentHost = null;
        intentToken++;
        advertise();
    }

    synchronized boolean isRunning() { return server != null && !closed; }

    synchronized boolean isConnected() { return session != null; }

    synchronized String selectedHostId() { return intentHost; }

    /**
     * Worked example: with LAN host L chosen and linked to remote R, both "L" and "R" count as
     * selected.
     */
    synchronized boolean isComputerSelected(String id) {
        return id != null && intentHost != null && (id.equals(intentHost) || id.equals(linkedRemoteIdForLocal(intentHost)));
    }

    String lanPairingReceiver() { return receiverId; }

    /**
     * A missing or failing store yields an empty list.
     */
    List<JSONObject> localHosts() {
        try {
            return hosts().list();
        } catch (Exception error) {
            return Collections.emptyList();
        }
    }

    /**
     * Looks in the LAN list first, then the remote list, and falls back to a generic label.
     */
    private String hostName(String host) {
        for (JSONObject row : localHosts()) if (host.equals(row.optString("host"))) return row.optString("name");
        for (RemoteHostStore.Host row : remoteHosts()) if (host.equals(row.id)) return row.name;
        return "电脑";
    }

    private String waitingStatus() {
        String host = selectedHostId();
        return host == null ? "准备接收 · 在电脑列表选择电脑后，等待它连接本机 TCP 9000"
                : "正在等待「" + hostName(host) + "」连接本机 · TCP 9000";
    }

    /**
     * Chooses a paired computer: its handshakes are let in from now on, any other computer's
     * session and a cowork pair end, and an mDNS record asks it to connect.
     */
    void connectLocalHost(String host) throws Exception {
        synchronized (this) {
            // Throws before anything changes when the store is unavailable or refuses the host.
            hosts().select(host);
            stopCoworkLocked();
            if (session != null && !host.equals(session.host)) end(session, null);
            if (!host.equals(intentHost)) {
                intentHost = host;
                intent = new ConnectionIntent(1, host, null, null);
                intentToken++;
                wakeEntry.begin(intentToken, SystemClock.elapsedRealtime());
                advertise();
            }
            if (session != null) return;
            // Away from its LAN, a computer prepared for remote use is reached through the relay.
            String remote = remoteIdForLocal(host);
            // The redial check accepts the remote id because chosenLocked matches the id linked to
            // the chosen LAN host.
            if (remote != null) redial(remote, intentToken);
        }
        status(waitingStatus());
    }

    /**
     * The chosen computer: by its own id, or a LAN computer by the remote id its pairing is linked
     * to, so that the choice is served on the LAN or through the relay, whichever comes first.
     */
    private boolean chosenLocked(String host) {
        // With no computer chosen, intentHost and the linked id are both null, so no host matches.
        return host.equals(intentHost) || host.equals(linkedRemoteIdForLocal(intentHost));
    }

    /**
     * Ends the pair and the choice before the session, so end neither redials nor reports cowork.
     */
    void disconnectByUser() {
        Session s;
        synchronized (this) {
            stopCoworkLocked();
            clearIntentLocked();
            s = session;
        }
        if (s != null) end(s, "已断开连接");
        else status(waitingStatus());
        ConnectionForegroundService.stop(context);
    }

    /**
     * Removes the pairing and its IP pin, then also disconnects if this was the chosen computer.
     */
    void forgetLocalHost(String host) throws Exception {
        hosts().forget(host);
        LANIPPairing.forgetPin(context.getSharedPreferences("lan-ip-host-pins", Context.MODE_PRIVATE), host);
        boolean chosen;
        synchronized (this) { chosen = host.equals(intentHost); }
        if (chosen) disconnectByUser();
    }

    void importLocalPairing(String code) throws Exception { hosts().scan(code); }

    void importUnifiedPairing(UnifiedPairing pairing) throws Exception {
        hosts().scanUnified(pairing.lan, pairing.secureLoginCode);
    }

    /**
     * Lists only IPv4 site-local addresses (10/8, 172.16/12, 192.168/16) on interfaces that are up
     * and not loopback. A failure keeps what was found so far.
     */
    String addresses() {
        List<String> found = new ArrayList<>();
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!network.isUp() || network.isLoopback()) continue;
                for (InetAddress address : Collections.list(network.getInetAddresses())) {
                    if (address instanceof Inet4Address && address.isSiteLocalAddress()) found.add(address.getHostAddress());
                }
            }
        } catch (Exception ignored) {
        }
        return found.isEmpty() ? "未检测到局域网地址" : String.join(" / ", found);
    }

    synchronized boolean hasMouseInput() { return mouseInput; }

    synchronized boolean isSecureLogin() { return secureLogin; }

    /**
     * A remote session shows its path description; a LAN session shows whether a cowork pair is
     * running.
     */
    synchronized String connectionRouteLabel() {
        if (session == null) return "未连接";
        if (session.remote != null) return session.remote.pathDescription();
        return dual != null ? "双机协同 · " + ROUTE + "直连" : ROUTE + "直连";
    }

    /**
     * The pump metrics are read outside the monitor from the session captured under it.
     */
    String connectionDiagnostics() {
        Session s;
        synchronized (this) { s = session; }
        if (s == null) return "未连接";
        WireSendPump.Metrics sent = s.pump.metrics();
        String channel = s.remote == null ? ROUTE + " TCP " + DualLanPeers.PORT
                : s.remote.pathDescription() + " 路由=" + s.remote.selectedRoute() + "\n" + s.remote.diagnostics() + "\n";
        return "通道=" + channel + " 电脑=" + ComputerListPolicy.shortId(s.host)
                + " " + videoMetrics + " 发送队列=" + sent.depth + " 已发送=" + sent.written
                + " 合并=" + sent.coalesced + " 最大排队ms=" + sent.maxQueueDelayMs
                + " 丢弃音频=" + sent.mediaDropped + " 失败=" + sent.failures;
    }

    // ---- Remote computers. The list and the stored pairings come from RemoteHostStore; the
    // connection runs through P2PRemoteConnection (relay, or the direct path when it can be had),
    // metered for the account when the relay is the product's (RelayMetering). ----

    /**
     * Use from anywhere comes with the product account ("出门在外…注册即送 100 MB 跨网副屏流量"):
     * the remote store's owner access follows whether an account is signed in on this phone.
     */
    boolean remoteAllowed() {
        if (remoteStore == null) return false;
        boolean signedIn;
        try {
            signedIn = ProductAccount.get(context).identity() != null;
        } catch (ProductAccount.Failure error) {
            signedIn = false;
        }
        try {
            if (signedIn != remoteStore.ownerAllowed()) remoteStore.setOwnerAllowed(signedIn);
        } catch (Exception error) {
            return false;
        }
        return remoteStore.ownerAllowed();
    }

    /**
     * Empty when remote use is not allowed or the store fails.
     */
    List<RemoteHostStore.Host> remoteHosts() {
        try {
            return remoteAllowed() ? remoteStore.list() : Collections.emptyList();
        } catch (Exception error) {
            return Collections.emptyList();
        }
    }

    /**
     * Returns the remote id a LAN host is bound to, or null for a null host, no binding or any
     * store error.
     */
    String linkedRemoteIdForLocal(String local) {
        try {
            JSONObject binding = local == null ? null : hosts().remoteBinding(local);
            return binding == null ? null : binding.getString("id");
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * A linked remote id counts only while its stored remote credential is usable.
     */
    String remoteIdForLocal(String local) {
        // Worked example: L linked to R, but R unauthorized or without a credential, gives null,
        // so connectLocalHost waits only on the LAN.
        String remote = linkedRemoteIdForLocal(local);
        for (RemoteHostStore.Host host : remoteHosts()) {
            if (host.id.equals(remote) && host.authorized && host.hasCredential) return remote;
        }
        return null;
    }

    void importPairing(String code) throws Exception {
        if (remoteStore == null) throw LANPairing.failure();
        // Stores the scanned invitation code for its remote computer, then notifies the UI.
        remoteStore.saveCredential(code, null, true);
        post(listener::onRemoteStateChanged);
    }

    void forgetHost(String remoteId) throws Exception {
        if (remoteStore == null) throw LANPairing.failure();
        remoteStore.forget(remoteId);
        post(listener::onRemoteStateChanged);
    }

    /**
     * Chooses a remote computer and connects to it through the relay its stored invitation names;
     * once the encrypted path is up the session runs as on the LAN. No LAN computer is let in
     * meanwhile, and choosing another computer discards the attempt when it completes.
     */
    void connectHost(String remoteId) throws Exception {
        if (remoteStore == null) throw LANPairing.failure();
        String code = remoteStore.credential(remoteId);
        if (code == null) throw LANPairing.failure();
        RelayInvitation.parse(code).destroy();
        remoteStore.select(remoteId);
        long token;
        synchronized (this) {
            stopCoworkLocked();
            if (session != null && !remoteId.equals(session.host)) end(session, null);
            if (session != null && remoteId.equals(intentHost)) return;
            clearIntentLocked();
            intentHost = remoteId;
            token = intentToken;
        }
        status("正在通过中继连接「" + hostName(remoteId) + "」…");
        // The first attempt starts at once; only later attempts wait for redial.
        dial(remoteId, token);
    }

    /**
     * One attempt through the relay. The phone can't wait for a remote computer to come to it, so
     * while that computer stays chosen a failed attempt or an ended session dials again in 3 s.
     */
    private void dial(String remoteId, long token) {
        daemon(() -> {
            P2PRemoteConnection connection;
            RelayInvitation invitation = null;
            try {
                String code = remoteStore.credential(remoteId);
                if (code == null) throw new IOException("Remote credential gone");
                invitation = RelayInvitation.parse(code);
                connection = P2PRemoteConnection.connect(invitation, null, RelayMetering.account(context, invitation));
            } catch (Exception error) {
                synchronized (this) { if (token != intentToken) return; }
                Log.i(TAG, "Remote connect failed: " + error);
                status("连接失败：无法通过中继连接「" + hostName(remoteId) + "」");
                // Without a usable stored invitation there is nothing to dial again.
                if (invitation != null) redial(remoteId, token);
                return;
            } finally {
                if (invitation != null) invitation.destroy();
            }
            // From here the remote path uses the same start, read and end as a LAN socket; the
            // digest is null because no LAN handshake took place.
            Socket socket = new RemoteSocket(connection);
            Session started = start(socket, remoteId, null, token);
            if (started == null) closeQuietly(socket);
            else read(started);
        }, "xh-remote-connect").start();
    }

    /**
     * Checks under the monitor now, then again after 3 s that nothing changed the token and no
     * session started meanwhile.
     */
    private synchronized void redial(String remoteId, long token) {
        if (closed || token != intentToken || !chosenLocked(remoteId)) return;
        timer.schedule(() -> {
            synchronized (this) { if (closed || token != intentToken || session != null) return; }
            dial(remoteId, token);
        }, 3, TimeUnit.SECONDS);
    }

    private static String route(Session s) { return s.remote == null ? ROUTE : s.remote.pathDescription(); }

    /**
     * A remote session seen through the Socket members a session uses.
     */
    private static final class RemoteSocket extends Socket {
        final P2PRemoteConnection connection;

        RemoteSocket(P2PRemoteConnection connection) { this.connection = connection; }

        @Override public java.io.InputStream getInputStream() { return connection.getInputStream(); }
        @Override public java.io.OutputStream getOutputStream() { return connection.getOutputStream(); }
        @Override public InetAddress getInetAddress() { return connection.getInetAddress(); }
        @Override public void setSoTimeout(int timeout) throws java.net.SocketException { connection.setSoTimeout(timeout); }
        @Override public boolean isClosed() { return connection.isClosed(); }
        @Override public void close() { connection.close(); }
    }

    synchronized boolean hasMeteredRelay() { return session != null && session.remote != null && session.remote.hasMeteredRelay(); }

    /**
     * Only a metered relay marks the session exhausted; end then clears the choice and shows the
     * balance message.
     */
    synchronized void closeExhaustedRelay(ProductAccount product, long generation) {
        if (session == null || session.remote == null) return;
        if (session.remote.hasMeteredRelay()) session.exhausted = true;
        session.remote.closeExhaustedRelay(product, generation);
    }

    // ---- Remote pairing, prepared beside the computer over its LAN session ----

    synchronized String remoteStatus() { return remoteState; }

    synchronized boolean pairingPending() { return pairing != null; }

    /**
     * The computer's hello names its remote identity; kept only while well formed.
     */
    private synchronized void remoteIdentity(Session s, JSONObject hello) {
        String id = hello.optString("remoteHostId"), key = hello.optString("remotePublicKey");
        try {
            RemotePairingAttempt.bytes(key, 32);
            if (s.remote != null || !id.matches("[0-9a-f]{64}")) return;
        } catch (Exception malformed) {
            return;
        }
        s.remoteId = id;
        s.remoteKey = key;
    }

    /**
     * Asks the LAN-connected computer for its relay invitation: a RemotePairingAttempt for the
     * remote identity its hello named, bound to this LAN session, with a prior proof when a stored
     * invitation for it exists. The security code shows on the phone and on the computer.
     */
    void prepareRemoteCurrent() {
        String code = null;
        synchronized (this) {
            closePairingLocked();
            Session s = session;
            if (!remoteAllowed()) {
                remoteState = "请先登录账号";
            } else if (s == null || s.context == null || s.remoteId == null) {
                remoteState = "请先在局域网连接支持跨网的电脑，再准备配对";
            } else {
                RemotePairingAttempt attempt = null;
                try {
                    attempt = new RemotePairingAttempt(s.remoteId, RemotePairingAttempt.bytes(s.remoteKey, 32));
                    attempt.bindLAN(s.context);
                    String stored = remoteStore.credential(s.remoteId);
                    if (stored != null) {
                        RelayInvitation existing = RelayInvitation.parse(stored);
                        try { attempt.authenticate(existing); } finally { existing.destroy(); }
                    }
                    // A request that can't be queued fails the attempt like any other error and
                    // closes it.
                    if (!s.send(attempt.request())) throw LANPairing.failure();
                    pairing = attempt;
                    pairingSession = s;
                    remoteState = "等待在电脑上核对安全码";
                    code = attempt.sas();
                } catch (Exception | LinkageError error) {
                    if (attempt != null) attempt.close();
                    Log.w(TAG, "Remote pairing not started", error);
                    remoteState = "配对准备失败，请重试";
                }
            }
        }
        post(listener::onRemoteStateChanged);
        String prompt = code;
        if (prompt != null) post(() -> listener.onRemotePairingPrompt(prompt));
    }

    /**
     * The computer's grant: checked and opened by the attempt, then the remote computer is stored
     * with its invitation and bound to the LAN computer. A refused grant ends the attempt.
     */
    private void remoteGrant(Object peer, JSONObject grant) {
        RemotePairingAttempt attempt;
        Session s;
        synchronized (this) {
            if (pairing == null || pairingSession != peer) return;
            attempt = pairing;
            s = pairingSession;
            pairing = null;
            pairingSession = null;
        }
        boolean paired = false;
        try (RemotePairingAttempt done = attempt) {
            RelayInvitation invitation = done.open(grant);
            try {
                String os = "";
                // Uses the os of the LAN row for this host, or "" when none matches.
                for (JSONObject row : localHosts()) if (s.host.equals(row.optString("host"))) os = row.optString("os");
                remoteStore.enroll(invitation.room, s.name, os, s.remoteKey, true);
                remoteStore.saveCredential(invitation.encodedCode(), null, true);
                hosts().bindRemote(s.host, invitation.room, s.remoteKey);
                paired = true;
            } finally {
                invitation.destroy();
            }
        } catch (Exception | LinkageError refused) {
            Log.w(TAG, "Remote pairing grant refused", refused);
        }
        synchronized (this) { remoteState = paired ? "已完成跨网准备" : "电脑的授权未通过验证，请重新准备"; }
        post(listener::onRemoteStateChanged);
        if (!paired) status("跨网准备失败：电脑的授权未通过验证，请重新准备配对");
    }

    private void closePairingLocked() {
        if (pairing != null) pairing.close();
        pairing = null;
        pairingSession = null;
    }

    // ---- Audio ----

    /**
     * Sends what the policies ask for, moves the engine to the policy's generation and flags, and
     * shows the state.
     */
    private void applyAudioLocked() {
        AudioSessionPolicy.Request request = audio.nextRequest();
        if (request != null) {
            send(DualLanPeers.json("type", AUDIO, "speaker", request.speaker, "microphone", request.microphone));
        }
        boolean speaker = audio.engineSpeaker(), microphone = audio.engineMicrophone();
        if (audio.generation() != engineToken || speaker != engineSpeaker || microphone != engineMicrophone) {
            engineToken = audio.generation();
            engineSpeaker = speaker;
            engineMicrophone = microphone;
            engine.configure(engineToken, speaker, microphone);
        }
        // Exclusive playback follows whether the speaker is currently accepted.
        exclusive.speaker(audio.acceptsSpeaker());
        Boolean only = exclusive.nextRequest();
        if (only != null) send(DualLanPeers.json("type", EXCLUSIVE, "enabled", only));
        AudioSessionPolicy.State state = audio.state();
        int percent = volume;
        // The volume is captured under the monitor for the posted callback.
        post(() -> listener.onAudioState(state, percent));
    }

    private void saveAudioLocked() {
        prefs.edit().putBoolean("speaker", wantSpeaker).putBoolean("microphone", wantMicrophone)
                .putBoolean("exclusive", wantExclusive).putInt("volume", volume).putInt("gain", gainDb).apply();
    }

    synchronized AudioSessionPolicy.State audioState() { return audio.state(); }

    synchronized int audioVolume() { return volume; }

    /**
     * Clamped to 0..100: 150 becomes 100 and -5 becomes 0; the value is saved and handed straight
     * to the engine.
     */
    synchronized void setAudioVolume(int percent) {
        volume = Math.max(0, Math.min(100, percent));
        saveAudioLocked();
        engine.setVolumePercent(volume);
    }

    synchronized int audioGainDb() { return gainDb; }

    /**
     * Normalized before it is saved and applied, the same path the constructor uses.
     */
    synchronized void setAudioGainDb(int db) {
        gainDb = PlaybackGain.normalizeDb(db);
        saveAudioLocked();
        engine.setPlaybackGainDb(gainDb);
        applyAudioLocked();
    }

    /**
     * Saves the choice and hands it to the policy; applyAudioLocked then sends any request and
     * reconfigures the engine.
     */
    synchronized void setAudioEnabled(boolean speaker, boolean microphone) {
        wantSpeaker = speaker;
        wantMicrophone = microphone;
        saveAudioLocked();
        audio.wanted(speaker, microphone);
        applyAudioLocked();
    }

    /**
     * Keeps the current microphone choice; setMicrophoneEnabled likewise keeps the speaker.
     */
    synchronized void setSpeakerEnabled(boolean enabled) { setAudioEnabled(enabled, wantMicrophone); }

    synchronized void setMicrophoneEnabled(boolean enabled) { setAudioEnabled(wantSpeaker, enabled); }

    synchronized void retryAudio() {
        audio.retry();
        exclusive.retry();
        applyAudioLocked();
    }

    synchronized void refreshAudioPermission() {
        audio.permission(microphonePermission());
        applyAudioLocked();
    }

    synchronized String audioHost() { return audio.host(); }

    /**
     * The current session object or null, usable only as an identity to compare against.
     */
    synchronized Object audioConsentConnection() { return session; }

    String audioDiagnostics() { return engine.diagnosticsString(); }

    boolean exclusiveAvailable() { return exclusive.available(); }

    boolean exclusiveWanted() { return exclusive.wanted(); }

    boolean exclusiveActual() { return exclusive.actual(); }

    String exclusiveMessage() { return exclusive.message(); }

    /**
     * The policy picks the next target; the stored choice follows what the policy then reports as
     * wanted.
     */
    synchronized void toggleExclusivePlayback() {
        exclusive.wanted(exclusive.nextUserToggleTarget());
        wantExclusive = exclusive.wanted();
        saveAudioLocked();
        applyAudioLocked();
    }

    // ---- Wake-on-LAN ----

    private boolean wakeAvailable(String host) {
        try {
            return host != null && HostWakeAvailability.available(context, hosts().wake(host));
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Offered once the chosen computer stays away: 30 s after choosing it, at once after it was seen
     * and went, or 8 s after its last heartbeat.
     */
    synchronized boolean wakeNeedsAttention(long now) {
        if (intentHost == null || closed) return false;
        Session s = session;
        return (s == null || WakePresentationPolicy.needsAttention(true, false, s.lastFrameAt, s.startedAt, now, foreground))
                && wakeEntry.needsAttention(intentToken, now, false, true);
    }

    synchronized boolean wakeHasRecoveryEvidence() { return wakeEntry.hasPresented(intentToken); }

    synchronized String wakeStatus() { return wakeStatus; }

    String wakeDiagnostics() {
        String host = selectedHostId();
        if (host == null) return "未选择电脑";
        String status = wakeStatus();
        return (wakeAvailable(host) ? "唤醒配置可用" : "无可用唤醒配置或不在电脑所在局域网")
                + (status.isEmpty() ? "" : " · " + status);
    }

    boolean canWakeSelectedHost() { return wakeAvailable(selectedHostId()); }

    void wakeSelectedHost() throws Exception {
        String host = selectedHostId();
        if (host == null) throw LANPairing.failure();
        wake(host);
    }

    boolean canOfferWakeLocalHost(String host) { return wakeAvailable(host); }

    /**
     * Waking a computer also chooses it, so it is let in when it connects.
     */
    void wakeLocalHost(String host) throws Exception {
        connectLocalHost(host);
        wake(host);
    }

    /**
     * Finds the remote row by id and asks the LAN store for the host bound to its public key; null
     * on no match or any failure.
     */
    private String localTwin(String remoteId) {
        try {
            for (RemoteHostStore.Host host : remoteHosts()) {
                if (host.id.equals(remoteId)) return hosts().localForRemote(remoteId, host.publicKey);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    boolean canOfferWakeRemoteHost(String remoteId) { return wakeAvailable(localTwin(remoteId)); }

    boolean canWakeRemoteHost(String remoteId) { return wakeAvailable(localTwin(remoteId)); }

    void wakeRemoteHost(String remoteId) throws Exception {
        String local = localTwin(remoteId);
        if (local == null) throw LANPairing.failure();
        wakeLocalHost(local);
    }

    /**
     * Throws when no wake config is stored. Each call takes a new attempt number, and the sender's
     * keep-going check stops it once a newer attempt, another choice or a session arrives.
     */
    private void wake(String host) throws Exception {
        JSONObject config = hosts().wake(host);
        if (config == null) throw LANPairing.failure();
        long attempt;
        synchronized (this) {
            attempt = ++wakeAttempt;
            wakeStatus = "正在发送局域网唤醒包…";
        }
        // Sending runs its rounds for about 10 s and stops once the computer connects.
        daemon(() -> {
            String result = HostWakeSender.send(context, config, () -> wakeCurrent(attempt, host));
            // A result is shown only if no newer wake attempt started meanwhile.
            synchronized (this) { if (result != null && attempt == wakeAttempt) wakeStatus = result; }
        }, "xh-host-wake").start();
    }

    private synchronized boolean wakeCurrent(long attempt, String host) {
        return !closed && attempt == wakeAttempt && host.equals(intentHost) && session == null;
    }

    // ---- Cowork: two computers at once ----

    synchronized boolean canUseCowork() {
        if (dual != null) return true;
        if (session == null) return false;
        for (JSONObject host : coworkHosts()) if (!session.host.equals(host.optString("host"))) return true;
        return false;
    }

    /**
     * Paired computers that may join, the connected one included.
     */
    synchronized List<JSONObject> coworkHosts() {
        List<JSONObject> hosts = new ArrayList<>();
        String active = activeCoworkHostId();
        for (JSONObject row : localHosts()) {
            if (row.optBoolean("live") || row.optString("host").equals(active)) hosts.add(row);
        }
        return hosts;
    }

    synchronized String activeCoworkHostId() {
        if (dual != null) return focusHost;
        return session == null ? null : session.host;
    }

    /**
     * A fresh Object per pair, null with no pair, so callers can tell one pair from the next.
     */
    synchronized Object coworkExitSession() { return coworkSession; }

    /**
     * Any earlier pair is stopped first. The pair is built only for the connected computer and
     * only if DualLanPeers can open its LAN endpoint. A failure is reported outside the monitor.
     */
    void startCowork(String activeId, String joinId, CoworkListener cowork) {
        String failure = null;
        synchronized (this) {
            stopCoworkLocked();
            Session s = session;
            if (s == null || !s.host.equals(activeId)) {
                failure = "当前电脑未连接，无法开始双机协同";
            } else {
                CoworkEvents events = new CoworkEvents();
                try {
                    events.pair = new DualLanPeers(context, receiverId, activeId, joinId, this::helloMessage, events);
                } catch (IOException error) {
                    failure = "双机协同需要手机连接 Wi-Fi 或以太网局域网";
                }
                if (failure == null) {
                    dual = events.pair;
                    coworkListener = cowork;
                    coworkSession = new Object();
                    focusHost = activeId;
                    // The original session keeps its socket, key and write lock under the pair,
                    // which then pings that lane itself.
                    s.lane = dual.keepOriginal(activeId, s.socket, s.key, s.writeLock);
                    advertise();
                    reportCoworkLocked();
                }
            }
        }
        if (failure != null) cowork.failed(failure);
    }

    /**
     * Only the original computer or a lane that is already ready can take the focus.
     */
    synchronized void switchCowork(String hostId) {
        if (dual == null || hostId.equals(focusHost)) return;
        boolean original = session != null && hostId.equals(session.host);
        if (!original && !lanes.containsKey(hostId)) return;
        focusHost = hostId;
        refocusLocked();
        reportCoworkLocked();
    }

    synchronized void stopCowork() { stopCoworkLocked(); }

    /**
     * Ends the pair and keeps the original computer's session, which takes the focus back.
     */
    private void stopCoworkLocked() {
        DualLanPeers pair = dual;
        if (pair == null) return;
        boolean refocus = session != null && !session.host.equals(focusHost);
        dual = null;
        coworkListener = null;
        coworkSession = null;
        focusHost = null;
        lanes.clear();
        if (session != null && session.lane != null) {
            pair.originalEnded(session.lane);
            session.lane = null;
        }
        pair.close();
        if (refocus) refocusLocked();
        advertise();
    }

    /**
     * The focused computer gets the screen, input and audio: a new media epoch and hello, and the
     * audio policies bound to it.
     */
    private void refocusLocked() {
        hostInput = hostTools = mouseInput = secureLogin = keyboardPending = false;
        audio.bind(activeCoworkHostId(), wantSpeaker, wantMicrophone, microphonePermission(), foreground);
        exclusive.bind(wantExclusive);
        restartMediaLocked(false);
        applyAudioLocked();
        post(() -> listener.onCapabilities(false, false));
    }

    /**
     * The connected session's host comes first, then each ready lane.
     */
    private void reportCoworkLocked() {
        CoworkListener cowork = coworkListener;
        if (cowork == null) return;
        Map<String, String> routes = new LinkedHashMap<>();
        if (session != null) routes.put(session.host, ROUTE);
        for (String host : lanes.keySet()) routes.put(host, ROUTE);
        cowork.state(focusHost, routes);
    }

    /**
     * pair is set right after the DualLanPeers is built. Every event is ignored unless that pair
     * is still the running one.
     */
    private final class CoworkEvents implements DualLanPeers.Listener {
        DualLanPeers pair;
        boolean joined;

        @Override public void ready(DualLanPeers.Lane lane) {
            synchronized (ReceiverServer.this) {
                if (dual != pair) { lane.close(); return; }
                lanes.put(lane.hostId, lane);
                // The joining computer takes the screen when its lane is first ready (the phone
                // waits for its picture); later the focus changes only by a switch.
                if (!joined) {
                    joined = true;
                    focusHost = lane.hostId;
                    refocusLocked();
                }
                reportCoworkLocked();
            }
        }

        /**
         * Frames from a lane take the same path as session frames, with the lane as the peer.
         */
        @Override public void frame(DualLanPeers.Lane lane, byte[] frame) { ReceiverServer.this.frame(lane, frame); }

        /**
         * A stale lane is ignored. If the focused lane leaves, the focus returns to the original
         * session.
         */
        @Override public void disconnected(DualLanPeers.Lane lane) {
            synchronized (ReceiverServer.this) {
                if (dual != pair || lanes.get(lane.hostId) != lane) return;
                lanes.remove(lane.hostId);
                if (lane.hostId.equals(focusHost) && session != null) {
                    focusHost = session.host;
                    refocusLocked();
                }
                reportCoworkLocked();
            }
        }
    }

    // ---- mDNS: tells the chosen computer where to connect (the cowork pattern of DualLanPeers) ----

    private void advertise() { post(this::reconcileAdvertisement); }

    /**
     * A record is wanted only while not closed, no pair runs and no session is up. An unchanged
     * target returns early. Otherwise the old record is unregistered before the new one is
     * registered.
     */
    private void reconcileAdvertisement() {
        String desired, nonce;
        synchronized (this) {
            desired = closed || dual != null || session != null ? null : intentHost;
            nonce = intent == null ? "" : intent.nonce;
        }
        if (Objects.equals(desired, advertised)) return;
        NsdManager manager = context.getSystemService(NsdManager.class);
        if (manager == null) return;
        if (advertisement != null) {
            try { manager.unregisterService(advertisement); } catch (RuntimeException ignored) {}
            advertisement = null;
        }
        advertised = desired;
        if (desired == null) return;
        NsdServiceInfo details = new NsdServiceInfo();
        details.setServiceName("Android " + Build.MODEL);
        details.setServiceType("_opensidecar._tcp.");
        details.setPort(port());
        details.setAttribute("connectV", "1");
        details.setAttribute("connectHost", desired);
        details.setAttribute("connectNonce", nonce);
        details.setAttribute("id", receiverId);
        // A fresh UUID on every registration, so each new record differs from the last.
        details.setAttribute("ready", UUID.randomUUID().toString());
        details.setAttribute("device", "Android");
        details.setAttribute("name", "Android " + Build.MODEL);
        advertisement = new Advertisement();
        try {
            manager.registerService(details, NsdManager.PROTOCOL_DNS_SD, advertisement);
        } catch (RuntimeException error) {
            // A registration that throws resets both fields, so the next reconcile tries again. A
            // failure reported later through the listener is only logged.
            advertisement = null;
            advertised = null;
        }
    }

    private static final class Advertisement implements NsdManager.RegistrationListener {
        @Override public void onServiceRegistered(NsdServiceInfo info) { Log.i(TAG, "Advertised " + info.getServiceName()); }
        @Override public void onRegistrationFailed(NsdServiceInfo info, int code) { Log.w(TAG, "mDNS registration failed " + code); }
        @Override public void onServiceUnregistered(NsdServiceInfo info) {}
        @Override public void onUnregistrationFailed(NsdServiceInfo info, int code) {}
    }

    // ---- Teardown ----

    void close() {
        Session s;
        ServerSocket listening;
        synchronized (this) {
            if (closed) return;
            closed = true;
            stopCoworkLocked();
            clearIntentLocked();
            s = session;
            listening = server;
            server = null;
        }
        if (s != null) end(s, null);
        closeQuietly(listening);
        timer.shutdownNow();
        video.close();
        engine.close();
        ConnectionForegroundService.stop(context);
    }
}
