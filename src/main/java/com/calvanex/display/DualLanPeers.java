/*
 * Keeps authenticated TCP lanes to two paired computers on the local IPv4 subnet, and advertises
 * this receiver over DNS-SD while either computer still lacks a path. accept filters incoming
 * sockets by subnet and by a pool of four worker permits. serve then verifies the pairing and
 * opens a Lane, and readLane loops on its frames with pings, deadlines and credential rechecks.
 * keepOriginal, checkOriginal and originalEnded let the caller run an already open socket under
 * the same timers and tracking. The shared sets are guarded by this object's monitor, and every
 * change to them posts reconcileAdvertisement to the main looper.
 */
package com.calvanex.display;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

final class DualLanPeers implements AutoCloseable {
    interface Greeting { JSONObject snapshot(); }
    interface Listener { void ready(Lane lane); void frame(Lane lane, byte[] frame); void disconnected(Lane lane); }
    /**
     * One connection to a host. Outgoing messages go through a WireSendPump whose writer calls
     * writeFocused, and a failure reported by the pump closes the lane.
     */
    static final class Lane implements AutoCloseable {
        final String hostId; private final Socket socket; private final String key; private volatile boolean ready, closed;
        private final Object writeLock; private final WireSendPump sendQueue;
        Lane(String id, Socket s, String k) { this(id, s, k, new Object()); }
        /**
         * Writes lock on the focus object, so a lane from keepOriginal can share a lock with other
         * writers on the same stream; the three-argument constructor gives each lane its own lock.
         */
        Lane(String id, Socket s, String k, Object focus) {
            writeLock = focus;
            hostId = id; socket = s; key = k;
            sendQueue = new WireSendPump(item -> writeFocused(item.bytes, () -> true), (pump, points, failure) -> close());
            sendQueue.reset(1, this);
        }
        boolean isReady() { return ready; }
        Socket socket() { return socket; }
        /**
         * Holds writeLock for the whole frame and skips the write once the lane is closed or when
         * current returns false.
         */
        void writeFocused(byte[] bytes, BooleanSupplier current) throws IOException {
            synchronized (writeLock) {
                if (!closed && current.getAsBoolean()) WireProtocol.writeFrame(socket.getOutputStream(), bytes);
            }
        }
        /**
         * A touch message with phase moved is tagged TOUCH_MOVED and anything else EDGE, and the
         * tag goes to the pump with the type and the UTF-8 JSON bytes.
         */
        void send(JSONObject message) {
            String type = message.optString("type");
            WireSendPump.Motion motion = "touch".equals(type) && "moved".equals(message.optString("phase"))
                ? WireSendPump.Motion.TOUCH_MOVED : WireSendPump.Motion.EDGE;
            sendQueue.enqueue(1, this, type, motion, message.toString().getBytes(StandardCharsets.UTF_8));
        }
        /**
         * A second call returns at once; once closed is set, later writeFocused calls skip their
         * write.
         */
        @Override public synchronized void close() {
            if (closed) return; closed = true;
            try { socket.close(); } catch (IOException ignored) {}
            sendQueue.close();
        }
    }
    private static final class Endpoint {
        final Inet4Address address; final int prefix;
        Endpoint(Inet4Address address, int prefix) { this.address = address; this.prefix = prefix; }
        boolean admits(InetAddress peer) {
            if (!(peer instanceof Inet4Address)) return false;
            int mine = 0, value = 0; byte[] a = address.getAddress(), b = peer.getAddress();
            for (int i = 0; i < 4; i++) mine = mine << 8 | a[i] & 255; for (byte x : b) value = value << 8 | x & 255;
            return (mine ^ value) >>> (32 - prefix) == 0;
        }
    }
    static final int PORT = 9000; private static final String TAG = "XHCowork";
    private final Context context; private final Greeting greeting; private final Listener listener; private final String firstHost, secondHost, receiverId; private final Endpoint endpoint;
    /**
     * workers caps concurrent serve threads at four; sockets lets close break every read;
     * connected holds hosts that have a lane, which blocks a second lane for a host and stops
     * advertising for it.
     */
    private final Semaphore workers = new Semaphore(4); private final Set<Socket> sockets = new HashSet<>(); private final Set<String> connected = new HashSet<>(); private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Advertisement state, changed only under this monitor: registration is the live NSD listener,
     * advertised is the host it names, registered turns true on confirmation, and withdrawing is
     * true while an unregister is pending.
     */
    private NsdManager.RegistrationListener registration; private String advertised; private boolean registered, withdrawing; private long originalPing, originalTrustCheck; private final Set<String> remoteCovered = new HashSet<>(); private volatile boolean closed;

    /**
     * Rejects an empty id, an empty host or the same host twice, then fixes the local endpoint
     * once for the life of the instance.
     */
    DualLanPeers(Context context, String receiverId, String firstHost, String secondHost, Greeting greeting, Listener listener) throws IOException {
        this.context = context.getApplicationContext();
        if (receiverId.isEmpty() || firstHost.isEmpty() || secondHost.isEmpty() || firstHost.equals(secondHost)) throw new IOException("Two distinct paired computers are required");
        this.receiverId = receiverId;
        this.firstHost = firstHost; this.secondHost = secondHost; this.listener = listener; this.greeting = greeting;
        endpoint = endpoint();
    }

    /**
     * Adopts an open socket as a ready lane without running the verifier here, tracks it like a
     * served socket and restarts the timers that checkOriginal reads.
     */
    Lane keepOriginal(String host, Socket socket, String key, Object focus) {
        Lane lane = new Lane(host, socket, key, focus); lane.ready = true;
        synchronized (this) { sockets.add(socket); connected.add(host); } originalPing = originalTrustCheck = SystemClock.elapsedRealtime();
        advertise();
        return lane;
    }
    /**
     * For repeated calls on an adopted lane: every 20 s it compares the lane key with the host's
     * stored credential and throws the pairing failure on a mismatch, and every 3 s it queues a
     * ping.
     */
    void checkOriginal(Lane lane) throws Exception {
        long now = SystemClock.elapsedRealtime();
        if (now - originalTrustCheck >= 20_000) {
            if (!lane.key.equals(credential(lane.hostId, System.currentTimeMillis()).getString("key"))) throw LANPairing.failure();
            originalTrustCheck = now;
        }
        if (now - originalPing >= 3_000) { lane.send(json("type", "ping", "t", now)); originalPing = now; }
    }
    void originalEnded(Lane lane) { synchronized (this) { sockets.remove(lane.socket); connected.remove(lane.hostId); } advertise(); }
    String address() { return endpoint.address.getHostAddress(); }

    /**
     * Requires a non-VPN Wi-Fi or Ethernet network and returns the first site-local IPv4 link
     * address with a positive prefix. A public address throws inside the try and is swallowed, so
     * the loop moves on.
     */
    private Endpoint endpoint() throws IOException {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        Network network = manager.getActiveNetwork(); if (network == null) throw new IOException("No active LAN");
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        LinkProperties properties = manager.getLinkProperties(network);
        if (capabilities == null || properties == null || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) throw new IOException("Local Wi-Fi or Ethernet is required");
        for (LinkAddress link : properties.getLinkAddresses()) {
            if (!(link.getAddress() instanceof Inet4Address) || link.getPrefixLength() <= 0) continue;
            try {
                Inet4Address address = (Inet4Address) link.getAddress();
                if (!address.isSiteLocalAddress()) throw new IOException("Private address required");
                return new Endpoint(address, link.getPrefixLength());
            } catch (IOException ignored) {}
        }
        throw new IOException("No private IPv4");
    }

    private static void startWorker(String name, Runnable body) { Thread thread = new Thread(body, name); thread.setDaemon(true); thread.start(); }

    void accept(Socket socket) {
        // A refused socket is closed at once. A permit taken here is released only in serve's
        // finally block.
        synchronized (this) { if (closed || !endpoint.admits(socket.getInetAddress()) || !workers.tryAcquire()) { try { socket.close(); } catch (IOException ignored) {} return; } sockets.add(socket); }
        startWorker("xh-cowork-peer", () -> serve(socket));
    }
    private JSONObject credential(String host, long now) throws Exception {
        // Only the two paired hosts get a credential, and none after close, so the verifier cannot
        // accept any other host id.
        if (closed || (!host.equals(firstHost) && !host.equals(secondHost))) throw LANPairing.failure();
        return new LANHostStore(context).dualLanCredential(host, now);
    }

    private void serve(Socket socket) {
        String host = null; Lane lane = null;
        try {
            // The one-element array carries the accepted key out of the anonymous Store.
            socket.setTcpNoDelay(true); final String[] credentialKey = new String[1];
            host = LANPairingVerifier.verify(socket, new LANPairingVerifier.Store() {
                @Override public JSONObject credential(String hostId, long now) throws Exception { return DualLanPeers.this.credential(hostId, now); }
                // Re-reads the stored credential and keeps the key only if it still matches, which
                // gives readLane's trust check its starting key.
                @Override public void authenticated(JSONObject accepted) throws Exception {
                    String id = accepted.getString("host"), key = accepted.getString("key");
                    if (!key.equals(credential(id, System.currentTimeMillis()).getString("key"))) throw LANPairing.failure();
                    credentialKey[0] = key;
                }
            }, receiverId);
            // A host already served by another lane keeps its connected entry.
            synchronized (this) { if (closed || !connected.add(host)) { host = null; return; } }
            // The greeting snapshot is queued before the lane is marked ready and before the
            // listener is told.
            lane = new Lane(host, socket, credentialKey[0]); lane.send(greeting.snapshot()); lane.ready = true; listener.ready(lane); advertise(); readLane(lane);
        } catch (Exception error) {
            // Errors are logged by class name only; a failure during verification leaves host null
            // and ends silently.
            if (host != null && !closed) Log.i(TAG, "lane ended: " + error.getClass().getSimpleName());
        } finally {
            // disconnected fires only for a lane that reached ready, pairing with the earlier
            // ready callback.
            if (lane != null) { lane.close(); if (lane.isReady()) listener.disconnected(lane); }
            try { socket.close(); } catch (IOException ignored) {}
            // host is null when the duplicate check refused this lane, so the other lane's
            // connected entry survives; the permit is released on every path.
            synchronized (this) { if (host != null) connected.remove(host); sockets.remove(socket); workers.release(); } advertise();
        }
    }

    /**
     * Each pass checks deadlines first: more than 12 s without a frame, or 9 s without becoming
     * ready, throws. A ping goes out every 3 s and the key is rechecked every 20 s. These checks
     * run only between reads, so their timing depends on how often readFrame returns.
     */
    private void readLane(Lane lane) throws Exception {
        long started = SystemClock.elapsedRealtime(); long last = started, ping = last, trust = last;
        while (!closed && !lane.closed) {
            long now = SystemClock.elapsedRealtime();
            if (now - last > 12_000 || (!lane.isReady() && now - started > 9_000)) throw new IOException("Cooperation heartbeat or capability deadline");
            if (now - ping >= 3_000) { lane.send(json("type", "ping", "t", now)); ping = now; }
            if (now - trust >= 20_000) {
                if (!lane.key.equals(credential(lane.hostId, System.currentTimeMillis()).getString("key"))) throw LANPairing.failure(); trust = now;
            }
            byte[] frame;
            // A read timeout just loops back to the deadline checks.
            try { frame = WireProtocol.readFrame(lane.socket.getInputStream()); } catch (SocketTimeoutException ignored) { continue; }
            last = SystemClock.elapsedRealtime();
            // Small control JSON is parsed so pings are answered here: ping t=5000 yields pong
            // t=5000 plus this device's wall clock as mt. Other control messages reach the
            // listener at any time, other frames only once the lane is ready.
            if (frame.length < 32_768 && WireProtocol.isControlJSON(frame)) {
                JSONObject message = new JSONObject(new String(frame, StandardCharsets.UTF_8));
                if ("ping".equals(message.optString("type"))) lane.send(json("type", "pong", "t", message.opt("t"), "mt", System.currentTimeMillis()));
                else listener.frame(lane, frame);
            } else if (lane.isReady()) listener.frame(lane, frame);
        }
    }
    /**
     * Takes alternating keys and values, so json("type", "ping", "t", 42) gives
     * {"type":"ping","t":42}. An odd count or a non-String key throws, and a JSONException becomes
     * IllegalArgumentException.
     */
    static JSONObject json(Object... values) { JSONObject object = new JSONObject(); try { for (int i = 0; i < values.length; i += 2) object.put((String) values[i], values[i + 1]); return object; } catch (JSONException error) { throw new IllegalArgumentException(error); } }

    void coverRemote(String host, boolean covered) { synchronized (this) { if (covered) remoteCovered.add(host); else remoteCovered.remove(host); } advertise(); }
    /**
     * Advertising is needed only for a 36-character host id that has no lane here and is not
     * covered remotely.
     */
    private boolean needsLocalDiscovery(String host) { return host.length() == 36 && !connected.contains(host) && !remoteCovered.contains(host); }
    private void advertise() { main.post(this::reconcileAdvertisement); }
    /**
     * The desired host is the first host needing discovery, else the second, else none once
     * closed. Switching hosts takes two passes: unregister, then a repost from clearAdvertisement
     * registers the new host. Nothing is withdrawn while the registration is unconfirmed or an
     * unregister is pending, and the callbacks repost once that settles.
     */
    private synchronized void reconcileAdvertisement() {
        NsdManager manager = context.getSystemService(NsdManager.class); if (manager == null) return;
        String desired = closed ? null : needsLocalDiscovery(firstHost) ? firstHost : needsLocalDiscovery(secondHost) ? secondHost : null;
        if (Objects.equals(desired, advertised)) return;
        if (registration != null) {
            if (!registered || withdrawing) return; withdrawing = true;
            // If NSD does not know the listener, the state is cleared directly and a retry follows
            // after 300 ms.
            try { manager.unregisterService(registration); } catch (IllegalArgumentException ignored) { clearAdvertisement(registration, 300); }
            return;
        }
        if (desired == null) return;
        NsdServiceInfo details = new NsdServiceInfo(); details.setServiceName("Android " + Build.MODEL + " Cowork"); details.setServiceType("_opensidecar._tcp."); details.setPort(ReceiverServer.port());
        details.setAttribute("connectV", "1"); details.setAttribute("connectHost", desired);
        // Each registration carries a nonce from a ConnectionIntent for the advertised host and a
        // fresh random ready value.
        details.setAttribute("connectNonce", new ConnectionIntent(1, desired, null, null).nonce);
        details.setAttribute("id", receiverId); details.setAttribute("ready", UUID.randomUUID().toString());
        details.setAttribute("device", "Android"); details.setAttribute("name", "Android " + Build.MODEL);
        advertised = desired;
        // Each callback acts only while its listener is still the current registration, so late
        // callbacks from a replaced one change nothing. Failures retry after one second.
        NsdManager.RegistrationListener current = new NsdManager.RegistrationListener() {
            @Override public void onServiceRegistered(NsdServiceInfo info) { synchronized (DualLanPeers.this) { if (registration != this) return; registered = true; } advertise(); }
            @Override public void onRegistrationFailed(NsdServiceInfo info, int code) { clearAdvertisement(this, 1_000); }
            @Override public void onServiceUnregistered(NsdServiceInfo info) { clearAdvertisement(this, 0); }
            @Override public void onUnregistrationFailed(NsdServiceInfo info, int code) { synchronized (DualLanPeers.this) { if (registration != this) return; withdrawing = false; if (closed) return; } main.postDelayed(DualLanPeers.this::reconcileAdvertisement, 1_000); }
        };
        registration = current;
        // A synchronous throw is handled like a reported failure: clear, then retry after a
        // second.
        try { manager.registerService(details, NsdManager.PROTOCOL_DNS_SD, current); } catch (RuntimeException error) { clearAdvertisement(current, 1_000); }
    }
    /**
     * Clears state only for the current listener, then reconciles again after delay milliseconds
     * unless closed.
     */
    private synchronized void clearAdvertisement(NsdManager.RegistrationListener current, long delay) {
        if (registration != current) return; registration = null; advertised = null; withdrawing = false; registered = false;
        if (!closed) main.postDelayed(this::reconcileAdvertisement, delay);
    }
    /**
     * The posted reconcile sees closed and withdraws the service; closing each tracked socket
     * makes blocked reads fail, so serve threads run their cleanup.
     */
    @Override public synchronized void close() { if (closed) return; closed = true; advertise(); for (Socket socket : sockets) try { socket.close(); } catch (IOException ignored) {} }
}
