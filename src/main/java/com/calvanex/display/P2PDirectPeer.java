package com.calvanex.display;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class P2PDirectPeer implements AutoCloseable {
    interface Done { void done(IOException problem); }

    interface Events {
        void signal(Map<String, String> value);
        void diagnostic(String value);
        void data(byte[] value);
        void open();
        void closed(IOException cause);
        void stats(Map<String, String> value);
        void gathered();
    }

    private static final int SEND_LIMIT = 1024 * 1024;
    private static final int CHUNK = 16384;
    private static final int HIGH = 256 * 1024;
    private static final int SDP_LIMIT = 32768;

    private static final class Write {
        final Done done;
        byte[] bytes;
        int offset;
        Write(byte[] value, Done callback) { bytes = value; done = callback; }
    }

    private static final class Sample {
        String address;
        String mid;
        int port;
        long priority;
        Sample(String host, String id, int value, long score) {
            address = host;
            mid = id;
            port = value;
            priority = score;
        }
    }

    private static final class Expansion {
        int scheduled;
        boolean used;
        final List<Sample> samples = new ArrayList<>();

        List<Map<String, String>> observe(String candidate, String mid) {
            List<Map<String, String>> output = new ArrayList<>();
            if (used || samples.size() >= 4) return output;
            String[] fields = candidate.trim().split(" +");
            try {
                if (fields.length < 8 || !fields[0].startsWith("candidate:")
                        || !"1".equals(fields[1]) || !"udp".equalsIgnoreCase(fields[2])
                        || !"typ".equals(fields[6]) || !"srflx".equals(fields[7])) return output;
                int[] address = ipv4(fields[4]);
                if (address == null || !global(address)) return output;
                int port = Integer.parseInt(fields[5]);
                long priority = Long.parseLong(fields[3]);
                if (port < 1024 || port > 65535 || priority < 1 || priority > 4294967295L) return output;
                String host = address[0] + "." + address[1] + "." + address[2] + "." + address[3];
                for (Sample sample : samples) {
                    if (sample.address.equals(host) && sample.port == port) return output;
                }
                samples.add(new Sample(host, mid, port, priority));
                if (samples.size() < 2) return output;
                int low = port;
                int high = port;
                Set<Integer> known = new HashSet<>();
                for (Sample sample : samples) {
                    if (!sample.address.equals(host) || !sample.mid.equals(mid)) {
                        used = true;
                        return output;
                    }
                    low = Math.min(low, sample.port);
                    high = Math.max(high, sample.port);
                    known.add(sample.port);
                }
                if (high == low) return output;
                used = true;
                int span = high - low;
                if (span > 5) return output;
                List<Integer> ordered = new ArrayList<>();
                for (int value = low + 1; value < high; value++) ordered.add(value);
                int limit = Math.min(span + 5, 10);
                for (int delta = 1; delta <= limit; delta++) {
                    ordered.add(port + delta);
                    ordered.add(port - delta);
                }
                for (int value : ordered) {
                    if (output.size() + scheduled >= 20) return output;
                    if (value >= 1024 && value <= 65535 && known.add(value)) {
                        output.add(P2PProtocol.fields("candidate",
                                "candidate:xhpred" + (output.size() + 1) + " 1 UDP "
                                        + Math.min(priority, 1600000001L) + " " + host + " " + value
                                        + " typ srflx", "mid", mid));
                    }
                }
            } catch (NumberFormatException ignored) {
            }
            return output;
        }
    }

    private final ScheduledExecutorService owner;
    private final Events events;
    private final boolean gated;
    private final boolean regular;
    private final NativeDataChannel nativePeer;
    private final ArrayDeque<Write> output = new ArrayDeque<>();
    private final List<Map<String, String>> waiting = new ArrayList<>();
    private final Expansion expansion = new Expansion();
    private int queued;
    private boolean ended;
    private boolean opened;
    private boolean released;
    private boolean remoteDescription;
    private boolean localComplete;
    private boolean pumpScheduled;
    private int localCount;
    private int remoteCount;
    private int localPort;
    private boolean ambiguousPort;
    private String route = "P2P · DTLS";

    P2PDirectPeer(ScheduledExecutorService executor, Events callback, String[] servers,
                  boolean requireGated, boolean regularCandidates, int mtu, int inheritedSocket) {
        owner = executor;
        events = callback;
        gated = requireGated;
        regular = regularCandidates && requireGated;
        nativePeer = new NativeDataChannel(executor, new NativeDataChannel.Listener() {
            @Override public void onDescription(String sdp, String type) {
                if (ended) return;
                if (P2PProtocol.utf(sdp).length > SDP_LIMIT
                        || (gated && !candidateFree(sdp))) fail("Invalid local SDP");
                else callback.signal(P2PProtocol.fields("sdp", sdp, "type", type));
            }
            @Override public void onCandidate(String candidate, String mid) {
                if (ended || (inheritedSocket >= 0 && fixtureSuppressAdoptedCandidates)) return;
                if (++localCount > 64) fail("Too many candidates");
                else {
                    observePort(candidate);
                    callback.signal(P2PProtocol.fields("candidate", candidate, "mid", mid));
                }
            }
            @Override public void onGathered() {
                if (ended || localComplete) return;
                localComplete = true;
                callback.gathered();
            }
            @Override public void onOpen() {
                if (ended || opened) return;
                String[] pair = nativePeer.selectedCandidates();
                if (pair.length == 2) {
                    String local = P2PProtocol.candidateKind(pair[0]);
                    String remote = P2PProtocol.candidateKind(pair[1]);
                    if ("relay".equals(local) || "relay".equals(remote)) fail("Unexpected TURN path");
                    else route = "P2P · DTLS · " + local + "→" + remote;
                }
                if (ended) return;
                opened = true;
                callback.open();
                pump();
            }
            @Override public void onData(byte[] value) {
                if (!ended && opened) callback.data(value);
            }
            @Override public void onClosed(int code) {
                if (!ended) fail("Direct connection closed");
            }
            @Override public void onState(int description, int candidates, int gathering) {
            }
            @Override public void onStats(String value) {
                if (ended) return;
                Map<String, String> parsed = new LinkedHashMap<>();
                for (String item : value.split(" +")) {
                    int equal = item.indexOf('=');
                    if (equal > 0) parsed.put(item.substring(0, equal), item.substring(equal + 1));
                }
                callback.stats(parsed);
            }
        }, servers, regular, mtu, true, inheritedSocket);
    }

    P2PDirectPeer(ScheduledExecutorService executor, Events callback, String[] servers,
                  boolean requireGated, boolean regularCandidates, int mtu) {
        this(executor, callback, servers, requireGated, regularCandidates, mtu, -1);
    }

    void start() {
        if (!nativePeer.start(false)) fail("Direct peer unavailable");
    }

    void receive(Map<String, String> signal) throws IOException {
        if (ended) throw new IOException("Closed direct peer");
        String sdp = signal.get("sdp");
        String type = signal.get("type");
        String candidate = signal.get("candidate");
        String mid = signal.get("mid");
        if (sdp != null && type != null) {
            if (remoteDescription || !"offer".equals(type) || candidate != null
                    || sdp.indexOf('\u0000') >= 0 || P2PProtocol.utf(sdp).length > SDP_LIMIT
                    || !sdp.contains("a=fingerprint:sha-256 ") || (gated && !candidateFree(sdp))) {
                throw new IOException("Invalid paired SDP");
            }
            if (!nativePeer.setRemoteDescription(sdp, type)) throw new IOException("Rejected paired SDP");
            remoteDescription = true;
            if (!gated || released) flush();
            return;
        }
        if (candidate == null || mid == null || sdp != null || type != null) {
            throw new IOException("Invalid RTC signal");
        }
        if (P2PProtocol.utf(candidate).length > 2048
                || P2PProtocol.utf(mid).length > 128 || candidate.indexOf('\u0000') >= 0
                || mid.indexOf('\u0000') >= 0 || ++remoteCount > 64) {
            throw new IOException("Invalid paired candidate");
        }
        if (remoteDescription && (!gated || released)) add(signal);
        else waiting.add(new LinkedHashMap<>(signal));
    }

    void release() throws IOException {
        if (ended || !localComplete || !remoteDescription) {
            throw new IOException("Premature candidate release");
        }
        if (gated && !released) {
            released = true;
            flush();
        }
    }

    private void flush() throws IOException {
        List<Map<String, String>> candidates = new ArrayList<>(waiting);
        waiting.clear();
        for (Map<String, String> candidate : candidates) add(candidate);
    }

    private void add(Map<String, String> candidate) throws IOException {
        if (!nativePeer.addRemoteCandidate(candidate.get("candidate"), candidate.get("mid"))) {
            throw new IOException("Rejected candidate");
        }
        for (Map<String, String> predicted : regular
                ? expansion.observe(candidate.get("candidate"), candidate.get("mid"))
                : Collections.<Map<String, String>>emptyList()) {
            int delay = ++expansion.scheduled;
            owner.schedule(() -> {
                if (!ended && !opened) {
                    nativePeer.addRemoteCandidate(predicted.get("candidate"), predicted.get("mid"));
                }
            }, delay * 200L, TimeUnit.MILLISECONDS);
        }
    }

    private static boolean candidateFree(String sdp) {
        for (String raw : sdp.split("[\\r\\n]")) {
            String line = raw.trim();
            if (line.startsWith("a=candidate:") || line.startsWith("a=end-of-candidates")) return false;
        }
        return true;
    }

    int localBoundPort() { return regular && !ambiguousPort ? localPort : 0; }
    String route() { return route; }

    private void observePort(String candidate) {
        String[] fields = candidate.trim().split(" +");
        try {
            if (fields.length >= 8 && "UDP".equalsIgnoreCase(fields[2])
                    && "typ".equals(fields[6]) && "host".equals(fields[7])
                    && ipv4(fields[4]) != null) {
                int port = Integer.parseInt(fields[5]);
                if (port >= 1024 && port <= 65535) {
                    if (localPort != 0 && localPort != port) ambiguousPort = true;
                    else localPort = port;
                }
            }
        } catch (NumberFormatException ignored) {
        }
    }

    static boolean fixtureSuppressAdoptedCandidates;

    void send(byte[] value, Done done) {
        if (ended || !opened) {
            done.done(new IOException("Direct peer closed"));
            return;
        }
        if (value.length > SEND_LIMIT - queued) {
            done.done(new IOException("Direct queue full"));
            fail("Direct queue full");
            return;
        }
        if (value.length == 0) {
            done.done(null);
            return;
        }
        queued += value.length;
        output.addLast(new Write(value.clone(), done));
        pump();
    }

    private void pump() {
        if (ended || !opened) return;
        // Send at most 16 chunks per pass and stop while the native send buffer is at the high-water mark.
        int guard = 16;
        while (!output.isEmpty() && guard-- > 0) {
            int pending = nativePeer.bufferedAmount();
            if (pending < 0) {
                fail("Direct send failed");
                return;
            }
            if (pending >= HIGH) break;
            Write current = output.peekFirst();
            int length = Math.min(CHUNK, current.bytes.length - current.offset);
            if (!nativePeer.send(Arrays.copyOfRange(current.bytes, current.offset, current.offset + length))) {
                break;
            }
            current.offset += length;
            queued -= length;
            if (current.offset == current.bytes.length) {
                output.removeFirst();
                current.done.done(null);
                if (ended) return;
            }
        }
        if (!output.isEmpty() && !pumpScheduled) {
            pumpScheduled = true;
            owner.schedule(() -> {
                pumpScheduled = false;
                pump();
            }, 10, TimeUnit.MILLISECONDS);
        }
    }

    void emitStats() {
        if (!ended) nativePeer.emitStats();
    }

    private void fail(String diagnostic) {
        if (ended) return;
        close();
        events.closed(new IOException(diagnostic));
    }

    @Override public void close() {
        if (ended) return;
        ended = true;
        nativePeer.close();
        waiting.clear();
        while (!output.isEmpty()) {
            output.removeFirst().done.done(new IOException("Direct peer closed"));
        }
        queued = 0;
    }

    private static int[] ipv4(String address) {
        String[] parts = address.split("\\.", -1);
        if (parts.length != 4) return null;
        int[] value = new int[4];
        for (int index = 0; index < parts.length; index++) {
            try {
                if (!parts[index].matches("[0-9]{1,3}")) return null;
                value[index] = Integer.parseInt(parts[index]);
            } catch (NumberFormatException ignored) {
                return null;
            }
            if (value[index] > 255) return null;
        }
        return value;
    }

    private static boolean global(int[] octets) {
        return !(octets[0] == 0 || octets[0] == 10 || octets[0] == 127 || octets[0] >= 224
                || octets[0] == 100 && octets[1] >= 64 && octets[1] <= 127
                || octets[0] == 169 && octets[1] == 254
                || octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31
                || octets[0] == 192 && (octets[1] == 168
                || octets[1] == 0 && (octets[2] == 0 || octets[2] == 2) || octets[1] == 88 && octets[2] == 99)
                || octets[0] == 198 && (octets[1] == 18 || octets[1] == 19
                || octets[1] == 51 && octets[2] == 100) || octets[0] == 203 && octets[1] == 0 && octets[2] == 113);
    }
}
