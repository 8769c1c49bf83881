/*
 * Stand-in for the computer program that this app is the display of: the program on the Mac or
 * Windows computer that shows a pairing QR code, connects to the phone's TCP 9000, proves the
 * pairing with the LAN handshake and then sends its screen as H.264 video and its state, answering
 * the phone's requests. Own code, written from the app's callers (LANPairing, UnifiedPairing,
 * SecureLoginPairing, LANPairingVerifier, WireProtocol, ReceiverServer and the README's section
 * "The computer side"); the screen is a moving test picture encoded with jcodec.
 *
 * Standalone: java computer.ComputerStandIn [host=127.0.0.1] [port=9000] [name=...] [os=macos|windows]
 * [relay=HOST:PORT:SIGNALINGPORT] (its relay, see RemoteSide) [grant=allow|wrong] [state=FILE] [code=FILE] [audio=on|nodriver|off|error|unsupported]; each setting may also be given as
 * the system property computer.<setting>.
 * [address=IP] puts it at its own private address (a network namespace's, see LanSide): it connects
 * from there, a Mac answers IP pairing on TCP 9001, and it sends its hostWake record and listens for
 * magic packets on UDP 9; [sleep=SECONDS] then makes it sleep that long into each session, until a
 * magic packet for its MAC wakes it; [exit=eof] ends it when its standard input ends (its parent
 * has gone).
 * [mouse=true|false] declares mouse input, [windows=true|false] window transfer, [modes=ignore] leaves
 * display-mode requests unanswered, and for os=windows [login=true|false] locks a
 * moment into each session, showing its login screen until a tap on the phone.
 * In-process: new ComputerStandIn(...).start(), then pairingCode(), qr(..)/qrLuminance(..),
 * lines()/awaitLine(..) and stop().
 */
package computer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public final class ComputerStandIn {
    /** A pairing code is valid for 5 minutes, the most the phone accepts. */
    static final long INVITE = 5 * 60 * 1_000L;
    static final int MAX_FRAME = 16 * 1024 * 1024;
    public static final int WIDTH = 320;
    public static final int HEIGHT = 240;
    /** About 10 frames per second. */
    static final long FRAME_MILLIS = 100;
    static final String DISPLAY = "测试画面 " + WIDTH + "×" + HEIGHT;
    /** A display-mode change takes its display driver this long. */
    static final long MODE_SWITCH_MILLIS = 1_000;
    /** A Windows computer with login=true locks this long into each session. */
    static final long LOCK_MILLIS = 3_000;
    /** Audio frames: "LAV1", direction (1 to the phone, 2 from it), 20 ms of 16-bit LE mono 24 kHz PCM. */
    static final int AUDIO_RATE = 24_000;
    static final int AUDIO_BYTES = 960;
    /** The speaker's test tone: 440 Hz at a quarter of full scale, so 12 dB of gain still fits. */
    static final double TONE_HZ = 440;
    static final int TONE_LEVEL = 8_000;

    public final String phoneHost;
    public final int port;
    public final String name;
    public final String os;
    private final Path stateFile;
    private final Path codeFile;
    private final List<String> lines = new ArrayList<>();
    private volatile PrintStream echo = System.out;
    private volatile boolean running;
    /**
     * What this computer's audio offers: on (speaker, microphone with its driver set up, phone-only
     * playback), nodriver (the microphone driver not set up), off (no audio), or error / unsupported
     * (offers audio but answers each request with that status and a message).
     */
    public volatile String audio = System.getProperty("computer.audio", "on");
    /** Its own private LAN address, or null on loopback (no IP pairing, no wake). */
    public volatile String address = System.getProperty("computer.address");
    public volatile long sleepSeconds = Long.getLong("computer.sleep", 0);
    /** Declares mouse input for the phone's mouse mode (mouseVersion "Mac") and sends its cursor. */
    public volatile boolean mouse = Boolean.parseBoolean(System.getProperty("computer.mouse", "true"));
    /** Offers window transfer: lists its windows and moves one to or from the phone. */
    public volatile boolean windows = Boolean.parseBoolean(System.getProperty("computer.windows", "true"));
    /** Answers a display-mode request (transitioning, then the new mode); false leaves it unanswered. */
    public volatile boolean answerModes = !"ignore".equals(System.getProperty("computer.modes"));
    /** A Windows computer locks a moment into each session; a tap on its login screen signs in. */
    public volatile boolean login = Boolean.parseBoolean(System.getProperty("computer.login", "true"));
    private final Desktop desktop = new Desktop();
    private volatile boolean asleep;
    private String signKey;
    private LanSide lan;
    private volatile Socket socket;
    private Thread worker;
    private String hostId;
    private String token;
    private String key;
    private String loginHost;
    private String loginKey;
    private String relayKey;
    /** Its side of remote sessions through the relay, once relay(..) names one. */
    private final RemoteSide remote = new RemoteSide(this);
    /** The LAN handshake's context, to which a remote pairing request must be bound. */
    private volatile byte[] lanContext;
    /** How it answers a remote pairing request: allow, or wrong (a grant the phone must refuse). */
    public volatile String grant = System.getProperty("computer.grant", "allow");
    private String code;
    private long codeExpires;

    public ComputerStandIn(String phoneHost, int port, String name, String os, Path stateFile, Path codeFile) {
        if (!os.equals("macos") && !os.equals("windows")) throw new IllegalArgumentException("os is macos or windows");
        this.phoneHost = phoneHost;
        this.port = port;
        this.name = name;
        this.os = os;
        this.stateFile = stateFile;
        this.codeFile = codeFile;
    }

    /** Settings from the system properties computer.host, .port, .name, .os, .state and .code. */
    public static ComputerStandIn fromProperties() {
        String state = System.getProperty("computer.state"), code = System.getProperty("computer.code");
        return new ComputerStandIn(System.getProperty("computer.host", "127.0.0.1"),
            Integer.parseInt(System.getProperty("computer.port", "9000")),
            System.getProperty("computer.name", "测试电脑"), System.getProperty("computer.os", "macos"),
            state == null ? null : Paths.get(state), code == null ? null : Paths.get(code));
    }

    public static void main(String[] args) throws Exception {
        for (String arg : args) {
            int split = arg.indexOf('=');
            if (split < 1) throw new IllegalArgumentException("settings are name=value: " + arg);
            System.setProperty("computer." + arg.substring(0, split), arg.substring(split + 1));
        }
        ComputerStandIn computer = fromProperties();
        String[] relay = System.getProperty("computer.relay", "").split(":");
        if (relay.length == 3) computer.relay(relay[0], Integer.parseInt(relay[1]), Integer.parseInt(relay[2]));
        Runtime.getRuntime().addShutdownHook(new Thread(computer::stop));
        if ("eof".equals(System.getProperty("computer.exit"))) {
            Thread watch = new Thread(() -> {
                try {
                    while (System.in.read() >= 0) { }
                } catch (IOException ignored) {
                    // Ends as at the end of input.
                }
                System.exit(0);
            }, "computer-stdin");
            watch.setDaemon(true);
            watch.start();
        }
        computer.start();
        computer.worker.join();
    }

    /** Loads or makes the host identity, prints the pairing code and starts connecting. */
    public synchronized void start() throws IOException {
        if (running) return;
        if (hostId == null) loadState();
        running = true;
        print("computer " + name + " (" + os + ") host " + hostId + ", connecting to " + phoneHost + ":" + port);
        pairingCode();
        remote.start();
        if (address != null && lan == null) {
            lan = new LanSide(this, address, Base64.getDecoder().decode(signKey));
            lan.start(os.equals("macos"));
        }
        worker = new Thread(this::connectLoop, "computer-stand-in");
        worker.setDaemon(true);
        worker.start();
    }

    public void stop() {
        Thread thread;
        synchronized (this) {
            if (!running) return;
            running = false;
            thread = worker;
        }
        closeQuietly(socket);
        remote.stop();
        thread.interrupt();
        try {
            thread.join(5_000);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
        print("stopped");
    }

    /** A magic packet for its MAC arrived (LanSide): asleep, it wakes and connects again. */
    void wake() {
        if (!asleep) return;
        asleep = false;
        print("woken: connecting again");
    }

    /** Where printed lines also go; null prints nowhere but lines(). */
    public void echo(PrintStream out) {
        echo = out;
    }

    /**
     * The relay it meets phones through (host, the invitation's port, the signaling port); set
     * before start(). It then shows its relay invitation and waits there for a phone.
     */
    public void relay(String host, int port, int signalingPort) {
        remote.relay(host, port, signalingPort);
    }

    /** Its relay invitation (OD1), which a phone scans to connect from anywhere. */
    public String remoteCode() throws IOException {
        return remote.code();
    }

    synchronized byte[] relayKey() throws IOException {
        if (hostId == null) loadState();
        return Base64.getDecoder().decode(relayKey);
    }

    boolean running() {
        return running;
    }

    /** Runs a session on a connection whose handshake is done (RemoteSide: the relay's). */
    void serve(Socket connection, String receiver) throws Exception {
        new Session(connection, receiver).run();
    }

    public synchronized String hostId() throws IOException {
        if (hostId == null) loadState();
        return hostId;
    }

    /** The current pairing code, made afresh (printed, written to the code file) near its expiry. */
    public synchronized String pairingCode() throws IOException {
        long now = System.currentTimeMillis();
        if (code == null || codeExpires - now < 60_000) {
            codeExpires = now + INVITE;
            code = pairingCode(codeExpires);
            print("pairing code " + code);
            if (codeFile != null) Files.writeString(codeFile, code);
        }
        return code;
    }

    /**
     * A pairing code with the given expiry: XHLAN1 for a Mac; for Windows an XHPAIR1 that carries
     * the XHLAN1 code and the secure-login code SL1.
     */
    public synchronized String pairingCode(long expires) throws IOException {
        if (hostId == null) loadState();
        String lan = "XHLAN1." + base64url(Json.write(Json.of("v", 1, "host", hostId, "token", token, "key", key,
            "name", name, "os", os, "expires", expires)));
        if (!os.equals("windows")) return lan;
        return "XHPAIR1." + base64url(Json.write(Json.of("v", 1, "lan", lan,
            "secureLogin", "SL1." + loginHost + "." + loginKey)));
    }

    /** The pairing code as a QR code of at least size x size modules' pixels. */
    public BitMatrix qr(int size) throws IOException, WriterException {
        return new QRCodeWriter().encode(pairingCode(), BarcodeFormat.QR_CODE, size, size,
            Map.of(EncodeHintType.MARGIN, 4));
    }

    /**
     * The QR code as a width x height grayscale image (one byte a pixel, rows top-down, 0 black,
     * 255 white), centred on white: the luminance plane of a camera frame that shows it.
     */
    public byte[] qrLuminance(int width, int height) throws IOException, WriterException {
        BitMatrix matrix = qr(Math.min(width, height));
        byte[] image = new byte[width * height];
        java.util.Arrays.fill(image, (byte) 255);
        int left = (width - matrix.getWidth()) / 2, top = (height - matrix.getHeight()) / 2;
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                int px = left + x, py = top + y;
                if (matrix.get(x, y) && px >= 0 && py >= 0 && px < width && py < height) image[py * width + px] = 0;
            }
        }
        return image;
    }

    /** Every line printed so far. */
    public List<String> lines() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    /** Waits up to timeoutMillis for a printed line containing text; returns it, or null. */
    public String awaitLine(String text, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (lines) {
            for (int seen = 0; ; ) {
                for (; seen < lines.size(); seen++) if (lines.get(seen).contains(text)) return lines.get(seen);
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                lines.wait(left);
            }
        }
    }

    void print(String line) {
        synchronized (lines) {
            lines.add(line);
            lines.notifyAll();
        }
        PrintStream out = echo;
        if (out != null) out.println("[computer] " + line);
    }

    private void loadState() throws IOException {
        Properties state = new Properties();
        if (stateFile != null && Files.exists(stateFile)) {
            try (Reader reader = Files.newBufferedReader(stateFile)) {
                state.load(reader);
            }
        }
        // A restart keeps its identity, so the phone's recorded credential still fits.
        hostId = state.getProperty("host", UUID.randomUUID().toString());
        token = state.getProperty("token", UUID.randomUUID().toString());
        key = state.getProperty("key", Base64.getEncoder().encodeToString(random(32)));
        loginHost = state.getProperty("loginHost", UUID.randomUUID().toString());
        loginKey = state.getProperty("loginKey", Base64.getUrlEncoder().withoutPadding().encodeToString(random(32)));
        relayKey = state.getProperty("relayKey", Base64.getEncoder().encodeToString(random(32)));
        signKey = state.getProperty("signKey", Base64.getEncoder().encodeToString(random(32)));
        if (stateFile == null) return;
        state.setProperty("host", hostId);
        state.setProperty("token", token);
        state.setProperty("key", key);
        state.setProperty("loginHost", loginHost);
        state.setProperty("loginKey", loginKey);
        state.setProperty("relayKey", relayKey);
        state.setProperty("signKey", signKey);
        try (Writer writer = Files.newBufferedWriter(stateFile)) {
            state.store(writer, "computer stand-in: host id, pairing token and key");
        }
    }

    private void connectLoop() {
        String last = null;
        while (running) {
            // Asleep, it stays away until a magic packet wakes it.
            while (asleep && running) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException error) {
                    if (!running) return;
                }
            }
            try (Socket connection = new Socket()) {
                socket = connection;
                if (address != null) connection.bind(new InetSocketAddress(address, 0));
                connection.connect(new InetSocketAddress(phoneHost, port), 1_000);
                connection.setTcpNoDelay(true);
                String receiver = handshake(connection);
                last = null;
                new Session(connection, receiver).run();
            } catch (Exception error) {
                // The phone closes tries for a host the user has not picked; say so once, not every
                // second.
                String why = error.getClass().getSimpleName() + ": " + error.getMessage();
                if (running && !why.equals(last)) print("not connected: " + why);
                last = why;
            }
            try {
                Thread.sleep(1_000);
                pairingCode();
            } catch (InterruptedException | IOException error) {
                if (!running) return;
            }
        }
    }

    /**
     * The LAN handshake from the computer's side: offer, check the phone's proof (with the pairing
     * token on first use, with "" later), answer with the computer's proof. Returns the phone's
     * receiver id.
     */
    private String handshake(Socket connection) throws Exception {
        connection.setSoTimeout(10_000);
        InputStream in = connection.getInputStream();
        OutputStream out = connection.getOutputStream();
        String nonce = Base64.getEncoder().encodeToString(random(32));
        send(out, Json.of("type", "lanAuthOffer", "v", 1, "host", hostId, "nonce", nonce));
        String text = new String(readFrame(in), StandardCharsets.UTF_8);
        print("recv " + text);
        Map<String, Object> proof = Json.object(text);
        Object receiver = proof.get("receiver"), clientNonce = proof.get("clientNonce"), used = proof.get("token");
        boolean valid = "lanAuthProof".equals(proof.get("type")) && Long.valueOf(1).equals(proof.get("v"))
            && hostId.equals(proof.get("host")) && nonce.equals(proof.get("nonce")) && receiver instanceof String
            && clientNonce instanceof String && ("".equals(used) || token.equals(used))
            && proof.get("proof") instanceof String && MessageDigest.isEqual(decode((String) proof.get("proof")),
            hmac("receiver", (String) receiver, nonce, (String) clientNonce, (String) used));
        if (!valid) throw new IOException("refused lanAuthProof: wrong proof, token or fields");
        send(out, Json.of("type", "lanAuthOK", "v", 1, "host", hostId, "receiver", receiver, "nonce", nonce,
            "clientNonce", clientNonce, "token", used, "proof", Base64.getEncoder().encodeToString(
            hmac("host", (String) receiver, nonce, (String) clientNonce, (String) used))));
        print("authenticated receiver " + receiver + ("".equals(used) ? " with the recorded credential" : " with the pairing token"));
        lanContext = RemoteSide.lanContext(Base64.getDecoder().decode(key), hostId, (String) receiver, nonce, (String) clientNonce);
        remote.proveHost(in, out, (String) receiver);
        return (String) receiver;
    }

    private byte[] hmac(String direction, String receiver, String nonce, String clientNonce, String usedToken)
        throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(Base64.getDecoder().decode(key), "HmacSHA256"));
        return mac.doFinal(("SampleVendor.LANPairing.v1\n" + direction + '\n' + hostId + '\n' + receiver + '\n' +
            nonce + '\n' + clientNonce + '\n' + usedToken).getBytes(StandardCharsets.UTF_8));
    }

    private interface Step {
        void run() throws IOException;
    }

    /** One authenticated connection: reads and answers the phone, streams the test picture. */
    private final class Session {
        final Socket connection;
        final String receiver;
        final OutputStream out;
        final TestPictureEncoder video = new TestPictureEncoder(WIDTH, HEIGHT);
        final AtomicBoolean keyframe = new AtomicBoolean(true);
        volatile boolean live = true;
        volatile boolean streaming;
        volatile String mode = "extend";
        final String challenge = UUID.randomUUID().toString();
        double cursorX = 0.5, cursorY = 0.5;
        long cursorSeq;
        boolean cursorImageSent;
        volatile boolean loginScreen;

        Session(Socket connection, String receiver) throws IOException {
            this.connection = connection;
            this.receiver = receiver;
            out = connection.getOutputStream();
        }

        void run() throws Exception {
            Thread sender = new Thread(this::stream, "computer-video");
            sender.setDaemon(true);
            try {
                // The phone pings every 3 s, so a longer silence means it is gone.
                connection.setSoTimeout(15_000);
                InputStream in = connection.getInputStream();
                while (running) {
                    byte[] frame = readFrame(in);
                    if (frame[0] == '{') {
                        String text = new String(frame, StandardCharsets.UTF_8);
                        print("recv " + text);
                        answer(Json.object(text));
                        // The screen goes out once the phone has said hello.
                        if (streaming && sender.getState() == Thread.State.NEW) sender.start();
                    } else if (frame.length > 5 && frame[0] == 'L' && frame[1] == 'A' && frame[2] == 'V' && frame[3] == '1'
                        && frame[4] == 2) {
                        microphone(frame);
                    } else {
                        print("recv binary " + frame.length + " " + hex(frame, 8));
                    }
                }
            } catch (IOException error) {
                if (running) print("disconnected: " + error.getMessage());
            } finally {
                live = false;
                sender.interrupt();
                speaker(false);
            }
        }

        /** The messages and fields of README.md, "The computer side". */
        void answer(Map<String, Object> message) throws IOException {
            Object type = message.get("type");
            if ("ping".equals(type)) {
                send(out, Json.of("type", "pong", "t", message.get("t"), "mt", System.currentTimeMillis()));
            } else if ("hello".equals(type)) {
                // Each phone hello starts a new video session: answer with our hello, what this
                // computer offers and its display state, and start it at a keyframe.
                Map<String, Object> hello = Json.of("type", "hello", "v", 1, "host", hostId, "name", name, "os", os,
                    "width", WIDTH, "height", HEIGHT);
                // On the LAN it names its remote identity, for remote pairing.
                if (!"relay".equals(receiver)) hello.putAll(remote.identity());
                tell(hello);
                boolean sound = !audio.equals("off");
                tell(Json.of("type", "capabilities", "input", true, "tools", true, "mouse", mouse, "mouseVersion", "Mac", "audio", sound,
                    "speaker", sound, "microphone", sound, "microphoneReady", sound && !audio.equals("nodriver"),
                    "exclusive", sound, "windowVersion", 2, "windowSupported", windows, "windowChallenge", challenge));
                tell(Json.of("type", "displayState", "state", mode, "display", DISPLAY));
                cursorImageSent = false;
                if (mouse) cursor(true);
                loginScreen = false;
                if (login && os.equals("windows")) {
                    // It locks a moment into the session, as with Win+L: the login screen is not
                    // captured as video but sent sealed for the phone's secure-login screen.
                    later(LOCK_MILLIS, () -> {
                        loginScreen = true;
                        tell(Json.of("type", "secureLogin", "hostId", loginHost, "image", Desktop.seal(
                            Base64.getUrlDecoder().decode(loginKey), loginHost, Desktop.loginScreenPng(WIDTH, HEIGHT))));
                    });
                }
                if (lan != null) tell(lan.hostWake(hostId, name, os));
                keyframe.set(true);
                streaming = true;
            } else if ("remotePairRequest".equals(type) && !"relay".equals(receiver)) {
                remote.pair(message, receiver, lanContext, grant, this::tell);
            } else if ("keyframe".equals(type)) {
                keyframe.set(true);
            } else if ("mode".equals(type) && ("mirror".equals(message.get("mode")) || "extend".equals(message.get("mode")))) {
                if (!answerModes) {
                    print("mode request left unanswered");
                    return;
                }
                // Its display driver takes a moment: transitioning first, the new mode after it.
                String next = (String) message.get("mode");
                tell(Json.of("type", "displayState", "state", "transitioning", "display", DISPLAY));
                later(MODE_SWITCH_MILLIS, () -> {
                    mode = next;
                    tell(Json.of("type", "displayState", "state", mode, "display", DISPLAY));
                });
            } else if ("pointer".equals(type) && mouse) {
                // The phone's mouse moves this computer's cursor; its image goes with the first move,
                // as the cursor comes onto the phone's screen.
                if (!cursorImageSent) {
                    tell(Json.of("type", "cursorImage", "png", Desktop.cursorPng(), "nw", (double) Desktop.CURSOR_WIDTH / WIDTH,
                        "nh", (double) Desktop.CURSOR_HEIGHT / HEIGHT, "ax", 0.0, "ay", 0.0));
                    cursorImageSent = true;
                }
                cursorX = ((Number) message.get("x")).doubleValue();
                cursorY = ((Number) message.get("y")).doubleValue();
                cursor(true);
            } else if (("text".equals(type) || "key".equals(type)) && mouse) {
                // Typing hides the cursor until the mouse moves again.
                cursor(false);
            } else if ("touch".equals(type) && loginScreen && "ended".equals(message.get("phase"))) {
                // A tap on the login screen signs in, and the screen's picture comes back.
                loginScreen = false;
                tell(Json.of("type", "secureLogin", "hostId", loginHost, "image", ""));
            } else if ("windowList".equals(type) || "windowMove".equals(type)) {
                windows(message);
            } else if ("audio".equals(type)) {
                boolean speaker = Boolean.TRUE.equals(message.get("speaker"));
                boolean microphone = Boolean.TRUE.equals(message.get("microphone"));
                String refused = audio;
                // Turning everything off always succeeds; what is asked for is refused in these modes.
                if ((speaker || microphone) && (refused.equals("error") || refused.equals("unsupported"))) {
                    tell(Json.of("type", "audioAck", "speaker", false, "microphone", false, "status", refused,
                        "message", refused.equals("error") ? "电脑音频设备出错（测试电脑）" : "电脑不支持手机音频（测试电脑）"));
                    speaker(false);
                    return;
                }
                if (!microphone) microphoneCount(true);
                tell(Json.of("type", "audioAck", "speaker", speaker, "microphone", microphone, "status", "ok",
                    "message", ""));
                speaker(speaker);
            } else if ("exclusive".equals(type)) {
                boolean muted = Boolean.TRUE.equals(message.get("enabled")) && !audio.equals("off");
                tell(Json.of("type", "exclusiveAck", "actual", muted,
                    "message", muted ? "电脑已静音，声音只在手机播放" : "电脑已恢复本机播放"));
            }
        }

        Thread speakerThread;
        int microphoneFrames;
        long microphoneSamples;
        int microphonePeak;
        long microphoneSince;

        /** Starts or stops the test tone to the phone's speaker, one 20 ms frame every 20 ms. */
        synchronized void speaker(boolean on) {
            if (on == (speakerThread != null)) return;
            if (!on) {
                speakerThread.interrupt();
                speakerThread = null;
                print("speaker tone stopped");
                return;
            }
            speakerThread = new Thread(this::tone, "computer-speaker");
            speakerThread.setDaemon(true);
            speakerThread.start();
            print("speaker tone " + (int) TONE_HZ + " Hz started");
        }

        void tone() {
            long started = System.nanoTime();
            try {
                for (long frame = 0; live && running; frame++) {
                    byte[] payload = new byte[5 + AUDIO_BYTES];
                    payload[0] = 'L'; payload[1] = 'A'; payload[2] = 'V'; payload[3] = '1'; payload[4] = 1;
                    for (int i = 0; i < AUDIO_BYTES / 2; i++) {
                        long sample = frame * (AUDIO_BYTES / 2) + i;
                        int value = (int) Math.round(TONE_LEVEL * Math.sin(2 * Math.PI * TONE_HZ * sample / AUDIO_RATE));
                        payload[5 + 2 * i] = (byte) value;
                        payload[6 + 2 * i] = (byte) (value >> 8);
                    }
                    send(out, payload);
                    // Keeps to real time: frame n goes out n x 20 ms after the start.
                    long due = started + (frame + 1) * 20_000_000L;
                    long wait = due - System.nanoTime();
                    if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                }
            } catch (InterruptedException | IOException error) {
                // Stopped, or the session ended.
            }
        }

        /** Counts the phone's microphone frames and prints the count once a second. */
        synchronized void microphone(byte[] frame) {
            if (microphoneFrames == 0) microphoneSince = System.currentTimeMillis();
            microphoneFrames++;
            microphoneSamples += (frame.length - 5) / 2;
            for (int i = 5; i + 1 < frame.length; i += 2) {
                microphonePeak = Math.max(microphonePeak, Math.abs((short) ((frame[i] & 0xff) | (frame[i + 1] << 8))));
            }
            microphoneCount(false);
        }

        synchronized void microphoneCount(boolean last) {
            if (microphoneFrames == 0 || !last && System.currentTimeMillis() - microphoneSince < 1_000) return;
            print("microphone " + microphoneFrames + " frames (" + microphoneSamples * 1000 / AUDIO_RATE
                + " ms), peak " + microphonePeak);
            microphoneFrames = 0;
            microphoneSamples = 0;
            microphonePeak = 0;
        }

        /** Lists its windows under the request's token, or moves one; only under the session's challenge. */
        void windows(Map<String, Object> message) throws IOException {
            Object direction = message.get("direction");
            if (!windows || !challenge.equals(message.get("challenge")) || !"in".equals(direction) && !"out".equals(direction)) {
                print("refused " + message.get("type") + ": no window transfer, or a wrong challenge or direction");
                return;
            }
            if ("windowList".equals(message.get("type"))) {
                Map<String, Object> answer = Json.of("type", "windowList", "token", message.get("token"));
                answer.putAll(desktop.list((String) direction));
                tell(answer);
            } else {
                tell(Json.of("type", "windowMoved", "token", message.get("token"),
                    "message", desktop.move(message.get("listID"), direction, message.get("windowID"))));
            }
        }

        void cursor(boolean visible) throws IOException {
            tell(Json.of("type", "cursor", "x", cursorX, "y", cursorY, "visible", visible, "seq", cursorSeq++));
        }

        /** Runs a step after the given delay, unless the session has ended by then. */
        void later(long millis, Step step) {
            Thread thread = new Thread(() -> {
                try {
                    Thread.sleep(millis);
                    if (live) step.run();
                } catch (InterruptedException | IOException error) {
                    // The session has ended.
                }
            }, "computer-later");
            thread.setDaemon(true);
            thread.start();
        }

        void tell(Map<String, Object> message) throws IOException {
            String text = Json.write(message);
            send(out, text.getBytes(StandardCharsets.UTF_8));
            // Images print shortened.
            print("send " + (text.length() > 400 ? text.substring(0, 400) + "… (" + text.length() + " characters)" : text));
        }

        void stream() {
            long began = System.currentTimeMillis();
            try {
                while (live && running) {
                    long started = System.currentTimeMillis();
                    if (lan != null && sleepSeconds > 0 && started - began >= sleepSeconds * 1_000) {
                        asleep = true;
                        print("asleep: disconnected until a magic packet for " + lan.mac + " arrives on UDP 9");
                        closeQuietly(connection);
                        return;
                    }
                    boolean sync = keyframe.getAndSet(false);
                    byte[] unit = video.next(sync);
                    send(out, unit);
                    if (sync) print("sent keyframe " + unit.length + " bytes");
                    Thread.sleep(Math.max(1, FRAME_MILLIS - (System.currentTimeMillis() - started)));
                }
            } catch (InterruptedException | IOException error) {
                // The session ends in run(); a failed write closes the socket for the reader.
                closeQuietly(connection);
            }
        }
    }

    private static void send(OutputStream out, Map<String, Object> message) throws IOException {
        send(out, Json.write(message).getBytes(StandardCharsets.UTF_8));
    }

    /** One frame: a 4-byte big-endian length, then the payload; writers take turns. */
    private static void send(OutputStream out, byte[] payload) throws IOException {
        byte[] frame = new byte[4 + payload.length];
        frame[0] = (byte) (payload.length >>> 24);
        frame[1] = (byte) (payload.length >>> 16);
        frame[2] = (byte) (payload.length >>> 8);
        frame[3] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        synchronized (out) {
            out.write(frame);
            out.flush();
        }
    }

    static byte[] readFrame(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        int length = data.readInt();
        if (length < 1 || length > MAX_FRAME) throw new IOException("bad frame length " + length);
        byte[] payload = new byte[length];
        data.readFully(payload);
        return payload;
    }

    static String hex(byte[] bytes, int count) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < Math.min(count, bytes.length); i++) out.append(String.format("%02x", bytes[i] & 0xff));
        return out.toString();
    }

    private static String base64url(String json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] decode(String value) {
        try {
            return Base64.getDecoder().decode(value);
        } catch (IllegalArgumentException error) {
            return new byte[0];
        }
    }

    private static byte[] random(int length) {
        byte[] value = new byte[length];
        new SecureRandom().nextBytes(value);
        return value;
    }

    private static void closeQuietly(Socket connection) {
        try {
            if (connection != null) connection.close();
        } catch (IOException ignored) {
            // Closing is best effort.
        }
    }
}
