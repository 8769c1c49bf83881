/*
 * Moves an application byte stream from a relay connection to a direct candidate transport, using
 * fence markers on both paths to mark where one transport's data ends. Control messages passed to
 * consumeControl drive a per-attempt phase machine: upgradeStart creates and starts a Candidate,
 * and its ready event sends upgradeReady. upgradePrepare sends a relay FENCE and freezes writes,
 * the two fences lead to upgradeDrained, and upgradeCommit plus a delivered ack promotes the
 * candidate. Writes from sendApplication go to the relay, a frozen queue or the promoted
 * candidate, while receiveRelay and receiveDirect parse inbound records into the Sink. Timers on
 * the owner executor and Candidate events are tied to the attempt id and a revision counter, so
 * anything that outlives its attempt does nothing. Aborts keep the relay, while errors after
 * commit or protocol violations stop the session and report through Sink.fail.
 */
package com.calvanex.display;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class P2PRelayUpgradeSession {
    /**
     * Direct transport under trial; begin sets its events before calling start, and once promoted
     * it carries framed records through sendPlainData.
     */
    interface Candidate {
        void setEvents(Events events);
        void start();
        String selectedRoute();
        void sendPlainData(byte[] data, Completion completion);
        boolean isClosed();
        int localBoundPort();
        void close();
    }
    interface Events {
        void ready();
        void data(byte[] data);
        void closed(IOException error);
    }
    /**
     * create receives a copy of the 32-byte attempt id; the profiled variant is used only in
     * alternate mode and also gets the profile accepted for the round.
     */
    interface CandidateFactory { Candidate create(byte[] attempt) throws Exception; }
    interface ControlReceiver { void receive(byte[] payload) throws IOException; }
    interface ProfiledCandidateFactory {
        Candidate create(byte[] attempt, String profile) throws Exception;
    }
    interface Sender { void send(byte[] frame, Completion completion); }
    interface Control { void send(Map<String, String> message, Completion completion); }
    interface Completion { void done(IOException error); }
    /**
     * promoted may stop the session, so promote rechecks the phase after calling it.
     */
    interface Sink {
        void data(byte[] data);
        void promoted(String route);
        void confirmed();
        void fail(IOException error);
        void diagnostic(String text);
    }
    /**
     * PROBING starts at upgradeStart, FENCING at upgradePrepare, COMMIT_SENT at upgradeCommit, and
     * PROMOTED once the ack is delivered; STOPPED is terminal and both it and PROMOTED ignore
     * further control messages.
     */
    private enum Phase { IDLE, PROBING, FENCING, COMMIT_SENT, PROMOTED, STOPPED }
    /**
     * cost is what the write charges against budget; it is released when the last frame completes
     * or when the queued write is dropped.
     */
    private static final class Write {
        final byte[] bytes; final int cost; final Completion done;
        Write(byte[] bytes, int cost, Completion done) { this.bytes = bytes; this.cost = cost; this.done = done; }
    }

    private final ScheduledExecutorService owner;
    private final CandidateFactory factory;
    private final Sender relay;
    private final Control control;
    private final Sink sink;
    private Phase phase = Phase.IDLE;
    private Candidate child;
    /**
     * allowed and peerAllowed both gate starting and continuing an attempt; signalAvailable turns
     * false after a control send fails and then silences send().
     */
    private boolean allowed = true, peerAllowed = true, signalAvailable = true;
    private boolean continuous, alternate, multi, controlViaRelay;
    private byte[] attempt;
    /**
     * revision is bumped by begin, abort, signalFailed and stop, so timers and candidate events
     * captured earlier stop matching; lastRound holds the highest accepted round, compared
     * unsigned.
     */
    private long revision, lastRound;
    /**
     * attempts is capped at 2 and limits non-continuous sessions; controlCount counts control
     * messages since window began.
     */
    private int attempts, controlCount;
    private long window = System.nanoTime();
    private String selectedProfile;
    /**
     * Holds the 4 most recent dead attempt ids, whose later messages and relay markers are
     * ignored; the oldest is dropped first.
     */
    private final List<byte[]> retired = new ArrayList<>();
    /**
     * frozen makes sendApplication queue writes instead of sending them.
     */
    private boolean localReady, localFenceSent, peerFenceSeen, localDrained, frozen, abortRequested;
    private boolean directConfirmed;
    /**
     * Direct bytes that arrive between commit and promotion; promote replays them in order, and
     * earlySize is their total length.
     */
    private final List<byte[]> early = new ArrayList<>();
    private final List<Write> writes = new ArrayList<>();
    /**
     * budget is the summed cost of queued and in-flight writes; pendingControl is the byte count
     * of control frames still in flight on the relay.
     */
    private int budget, pendingControl, earlySize;
    /**
     * Each transport's byte stream is parsed on its own, and begin replaces the direct parser for
     * every attempt.
     */
    private RelayUpgradeWire.Parser relayParser = new RelayUpgradeWire.Parser();
    private RelayUpgradeWire.Parser directParser = new RelayUpgradeWire.Parser();
    /**
     * The same send and receive sequence objects number the records on both transports.
     */
    private final RelayUpgradeWire.SendSequence sent = new RelayUpgradeWire.SendSequence();
    private final RelayUpgradeWire.ReceiveSequence received = new RelayUpgradeWire.ReceiveSequence();
    private ControlReceiver controlReceiver;
    private ProfiledCandidateFactory profiledFactory;

    P2PRelayUpgradeSession(ScheduledExecutorService owner, CandidateFactory factory,
                           Sender relay, Control control, Sink sink) {
        this.owner = owner; this.factory = factory; this.relay = relay; this.control = control; this.sink = sink;
    }

    P2PRelayUpgradeSession(ScheduledExecutorService owner, CandidateFactory factory,
                           Sender relay, Control control, Sink sink, boolean continuous,
                           boolean alternate, boolean multi, boolean controlViaRelay,
                           ControlReceiver controlReceiver, ProfiledCandidateFactory profiledFactory) {
        this(owner, factory, relay, control, sink);
        // alternate takes effect only with continuous, and multi only with alternate; for example,
        // multi=true with continuous=false leaves all three off.
        this.continuous = continuous; this.alternate = alternate && continuous;
        this.multi = multi && alternate && continuous; this.controlViaRelay = controlViaRelay;
        this.controlReceiver = controlReceiver; this.profiledFactory = profiledFactory;
    }

    // Picks a transport profile from the unsigned round value reduced modulo 2 (or 3 when multi).
    static String profile(long round, boolean multi) {
        // Horner's rule runs from the top bit and keeps value below the modulus, so negative
        // rounds act as unsigned: round -1 (2^64-1) is 0 modulo 3 and gives standardDualStack, and
        // round 5 is 2 modulo 3 and gives regularIPv4.
        int value = 0; int modulus = multi ? 3 : 2;
        for (int bit = 63; bit >= 0; bit--) {
            int next = (int) ((round >>> bit) & 1L);
            value = (value * 2 + next) % modulus;
        }
        return multi ? value == 1 ? "multiSocketIPv4" : value == 2 ? "regularIPv4" : "standardDualStack"
                : value == 1 ? "regularIPv4" : "standardDualStack";
    }

    private static IOException closed() { return new IOException("Upgrade transport closed"); }
    private static IOException invalid() { return RelayUpgradeWire.invalid(); }
    /**
     * A null on either side never matches, so while no attempt is current, no id matches it.
     */
    private static boolean eq(byte[] a, byte[] b) { return a != null && b != null && Arrays.equals(a, b); }
    private boolean retired(byte[] id) {
        for (byte[] old : retired) if (eq(old, id)) return true;
        return false;
    }
    private void remember(byte[] id) {
        // A copy is stored, so later changes to the caller's array can't alter lookups.
        if (!retired(id)) { retired.add(id.clone()); if (retired.size() > 4) retired.remove(0); }
    }
    private static long round(String value) throws IOException {
        // Accepts 1 to 20 decimal digits with no leading zero, so zero is rejected; values up to
        // 2^64-1 pass and come back in unsigned form, so 18446744073709551615 becomes -1L.
        if (value == null || !value.matches("[1-9][0-9]{0,19}")) throw invalid();
        java.math.BigInteger parsed = new java.math.BigInteger(value);
        if (parsed.bitLength() > 64) throw invalid();
        return parsed.longValue();
    }
    private Map<String, String> message(String kind, byte[] id) {
        Map<String, String> value = new HashMap<>(); value.put("kind", kind);
        value.put("attempt", P2PProtocol.b64(id)); return value;
    }
    private void send(Map<String, String> value) {
        // A failed send switches signaling off through signalFailed.
        if (!signalAvailable || phase == Phase.STOPPED || phase == Phase.PROMOTED) return;
        control.send(value, error -> { if (error != null) signalFailed(); });
    }
    private void fail(IOException error) {
        // stop sets STOPPED first, so sink.fail is reported at most once even if fail is
        // reentered.
        if (phase != Phase.STOPPED) { stop(); sink.fail(error); }
    }

    /**
     * Announces the local setting; send drops it if signaling has already failed.
     */
    void start() {
        Map<String, String> value = new HashMap<>(); value.put("kind","upgradeAvailability");
        value.put("enabled", allowed ? "1" : "0"); send(value);
    }
    void setAllowed(boolean value) {
        // Ignored after commit, since the attempt can no longer be withdrawn, and when the value
        // is unchanged; disabling also requests an abort of any running attempt.
        if (phase == Phase.STOPPED || phase == Phase.PROMOTED || allowed == value ||
                phase == Phase.COMMIT_SENT) return;
        allowed = value; Map<String, String> message = new HashMap<>();
        message.put("kind","upgradeAvailability"); message.put("enabled", value ? "1" : "0");
        send(message); if (!value) requestAbort();
    }

    private void later(long seconds, byte[] id, long current, Runnable action) {
        owner.schedule(() -> {
            // Scheduled tasks are never cancelled; they run the action only if the same attempt
            // and revision are still current, so an abort's revision bump silences them.
            if (revision == current && eq(attempt, id) && phase != Phase.STOPPED) action.run();
        }, seconds, TimeUnit.SECONDS);
    }

    private void begin(byte[] id) {
        // Resets the per-attempt flags and the direct parser; attempts stops at 2 so continuous
        // sessions can't overflow it.
        attempts = Math.min(attempts + 1, 2); revision++; attempt = id.clone();
        phase = Phase.PROBING; localReady = false; localFenceSent = false;
        peerFenceSeen = false; localDrained = false; abortRequested = false;
        directConfirmed = false;
        early.clear(); earlySize = 0; directParser = new RelayUpgradeWire.Parser();
        sink.diagnostic("upgrade probe started");
        // A factory or start failure withdraws the attempt through requestAbort.
        try {
            Candidate created = alternate && profiledFactory != null
                    ? profiledFactory.create(id.clone(), selectedProfile) : factory.create(id.clone());
            child = created; long current = revision;
            created.setEvents(new Events() {
                // Events from a replaced or stale candidate are ignored by comparing the captured
                // candidate, revision and id.
                private boolean current() {
                    return child == created && revision == current && eq(attempt, id)
                            && phase != Phase.STOPPED;
                }
                @Override public void ready() {
                    if (!current() || phase != Phase.PROBING) return;
                    String route = created.selectedRoute();
                    // A null, relay or unselected route means no direct path was found, so the
                    // attempt is withdrawn.
                    if (!allowed || !peerAllowed || created.isClosed() || route == null ||
                            route.equals("relay") || route.equals("unselected")) { requestAbort(); return; }
                    localReady = true; sink.diagnostic("upgrade probe ready");
                    send(message("upgradeReady", id));
                }
                @Override public void data(byte[] value) {
                    // Direct data before commit aborts the attempt; between commit and promotion
                    // it is buffered, and after promotion it is parsed.
                    if (!current()) return;
                    if (phase == Phase.PROMOTED) receiveDirect(value);
                    else if (phase == Phase.COMMIT_SENT) {
                        // Written as a subtraction so the total can't overflow; with 1048000 bytes
                        // buffered, a 600-byte chunk exceeds the remaining 576 and fails the
                        // session.
                        if (value.length > 1048576 - earlySize) {
                            fail(invalid()); return;
                        }
                        earlySize += value.length; early.add(value.clone());
                    } else requestAbort();
                }
                @Override public void closed(IOException error) {
                    if (!current()) return;
                    // After commit the relay can't be resumed, so a closed candidate fails the
                    // whole session.
                    if (phase == Phase.PROMOTED || phase == Phase.COMMIT_SENT)
                        fail(error != null ? error : P2PRelayUpgradeSession.closed());
                    else requestAbort();
                }
            });
            // Sets a 50-second limit for this attempt to reach promotion.
            created.start(); later(50, id, current, () -> {
                if (phase != Phase.PROMOTED) requestAbort();
            });
        } catch (Exception error) { requestAbort(); }
    }

    void consumeControl(Map<String, String> message) throws IOException {
        if (phase == Phase.STOPPED || phase == Phase.PROMOTED) return;
        long now = System.nanoTime();
        // Fixed window: the count resets only once 60 seconds have passed since the window began,
        // so the 129th message in a window throws.
        if (now - window >= TimeUnit.SECONDS.toNanos(60)) { window = now; controlCount = 0; }
        if (++controlCount > 128) throw invalid();
        String kind = message.get("kind"); if (kind == null) throw invalid();
        if ("upgradeAvailability".equals(kind)) {
            String value = message.get("enabled");
            if (!"0".equals(value) && !"1".equals(value)) throw invalid();
            // Availability messages carry no attempt id; the peer disabling upgrades aborts any
            // attempt.
            peerAllowed = "1".equals(value); if (!peerAllowed) requestAbort(); return;
        }
        byte[] id; try { id = P2PProtocol.fromB64(message.get("attempt")); }
        catch (Exception error) { throw invalid(); }
        // Messages for retired ids are dropped silently, so late traffic from an aborted attempt
        // doesn't fail the session.
        if (id == null || id.length != 32) throw invalid(); if (retired(id)) return;
        if ("upgradeStart".equals(kind)) {
            // Alternate mode ignores a start while an attempt runs instead of rejecting it.
            if (alternate && phase != Phase.IDLE) return;
            if (continuous) try {
                long incoming = round(message.get("round"));
                // Rounds must strictly increase in unsigned order, and in alternate mode the
                // peer's profile must equal profile(round, multi); round 4 without multi must name
                // standardDualStack.
                if (Long.compareUnsigned(incoming, lastRound) <= 0 ||
                        alternate && !profile(incoming, multi).equals(message.get("profile")))
                    throw invalid();
                // lastRound advances even if the start is rejected below, so that round can't be
                // reused.
                lastRound = incoming; selectedProfile = alternate ? message.get("profile") : null;
                sink.diagnostic("upgrade round accepted" +
                        (selectedProfile == null ? "" : "; profile " + selectedProfile));
            } catch (IOException error) {
                sink.diagnostic("upgrade round or profile rejected"); remember(id);
                send(message("upgradeAbortRequest", id)); return;
            }
            // Non-continuous sessions allow two attempts in total.
            if (phase != Phase.IDLE || !continuous && attempts >= 2) throw invalid();
            if (allowed && peerAllowed) begin(id); else { remember(id);
                send(message("upgradeAbortRequest", id)); } return;
        }
        // Every remaining kind must name the current attempt.
        if (!eq(attempt, id)) throw invalid();
        switch (kind) {
            // upgradeReady only checks the phase; fencing waits for upgradePrepare.
            case "upgradeReady": if (phase != Phase.PROBING) throw invalid(); break;
            case "upgradePrepare":
                if (phase == Phase.PROBING && localReady && allowed && peerAllowed) startFence(id);
                else requestAbort(); break;
            case "upgradeCommit":
                // Commit is accepted only after both relay fences were exchanged and
                // upgradeDrained was sent.
                if (phase != Phase.FENCING || !localDrained || child == null) throw invalid();
                if (!allowed || !peerAllowed) { fail(closed()); return; }
                phase = Phase.COMMIT_SENT;
                // Calls control directly rather than send, so the ack goes out regardless of
                // signalAvailable; promotion happens only once the ack is delivered while this
                // attempt still waits, and a failed ack fails the session.
                control.send(message("upgradeCommitAck", id), error -> {
                    if (!eq(attempt, id) || phase != Phase.COMMIT_SENT) return;
                    if (error != null) fail(error); else promote(id);
                }); return;
            case "upgradeAbort":
                // Once this side is committing, an abort is a protocol error.
                if (phase == Phase.COMMIT_SENT) throw invalid();
                abort(id); return;
            default: throw invalid();
        }
    }

    private void startFence(byte[] id) {
        if (phase != Phase.PROBING || !eq(attempt, id)) return;
        // From here, new application writes are held until abort or promotion releases them.
        phase = Phase.FENCING; frozen = true; sink.diagnostic("upgrade relay fence started");
        try {
            // The relay FENCE marker goes out after any earlier relay DATA; drained is checked
            // once it is sent.
            relay.send(sent.marker(RelayUpgradeWire.FENCE, id), error -> {
                if (!eq(attempt, id) || phase != Phase.FENCING) return;
                if (error != null) fail(error); else { localFenceSent = true; drained(id); }
            });
        } catch (IOException error) { fail(error); return; }
        // Fencing gets five seconds: if it is still fencing the attempt is withdrawn, and after
        // commit the session fails.
        later(5, id, revision, () -> {
            if (phase == Phase.COMMIT_SENT) fail(closed());
            else if (phase == Phase.FENCING) requestAbort();
        });
    }
    private void drained(byte[] id) {
        // Needs the local fence delivered and the peer's fence seen, in either order, and runs
        // only once.
        if (phase != Phase.FENCING || !localFenceSent || !peerFenceSeen || localDrained) return;
        localDrained = true; sink.diagnostic("upgrade relay drained"); send(message("upgradeDrained", id));
    }
    private void requestAbort() {
        if (attempt == null || phase == Phase.STOPPED || phase == Phase.PROMOTED) return;
        // After commit no abort is possible, so the session fails instead.
        if (phase == Phase.COMMIT_SENT) { fail(closed()); return; }
        // Only one abort request is sent per attempt; if the peer doesn't answer with upgradeAbort
        // or RESUME within five seconds, the session fails.
        if (abortRequested) return; abortRequested = true; byte[] id = attempt;
        send(message("upgradeAbortRequest", id));
        later(5, id, revision, () -> { if (phase != Phase.PROMOTED) fail(closed()); });
    }
    private void abort(byte[] id) {
        // An id other than the current attempt is a protocol error, but with no attempt any id is
        // accepted and retired.
        if (phase == Phase.COMMIT_SENT || phase == Phase.PROMOTED || phase == Phase.STOPPED ||
                attempt != null && !eq(attempt, id)) { fail(invalid()); return; }
        remember(id); revision++; Candidate old = child; child = null; attempt = null;
        // child is cleared before close, so the old candidate's closed event fails its current()
        // check.
        phase = Phase.IDLE; if (old != null) old.close(); early.clear(); earlySize = 0;
        localFenceSent = false; peerFenceSeen = false; localDrained = false; frozen = false;
        // Writes queued during fencing go out on the relay, since the phase is IDLE again.
        sink.diagnostic("upgrade probe aborted; relay retained"); flush();
    }
    void signalFailed() {
        // Ignored when control rides the relay.
        if (controlViaRelay || phase == Phase.STOPPED || phase == Phase.PROMOTED) return;
        signalAvailable = false;
        // Once either fence is under way the relay stream can't be resumed, so the session fails;
        // otherwise the attempt is dropped and the relay kept.
        if (phase == Phase.FENCING || phase == Phase.COMMIT_SENT || peerFenceSeen) {
            fail(closed()); return;
        }
        Candidate old = child; child = null; if (attempt != null) remember(attempt);
        attempt = null; revision++; phase = Phase.IDLE; if (old != null) old.close();
        sink.diagnostic("upgrade signal unavailable; relay retained");
    }

    void receiveRelay(byte[] data) {
        if (phase == Phase.STOPPED) return;
        // Any parse, sequence or handler error fails the session.
        try {
            for (RelayUpgradeWire.Record value : relayParser.append(data)) {
                // Rechecked per record, because a sink callback or failure may stop the session
                // mid-batch.
                if (phase == Phase.STOPPED) return; received.accept(value);
                if (value.kind == RelayUpgradeWire.DATA) {
                    // The peer's fence ends its relay DATA for good.
                    if (peerFenceSeen || phase == Phase.PROMOTED) throw invalid();
                    sink.data(value.payload);
                } else if (value.kind == RelayUpgradeWire.FENCE) {
                    // A fence may arrive while still PROBING, before this side has fenced; fences
                    // for retired attempts are skipped.
                    if (retired(value.payload)) continue;
                    if (!eq(attempt, value.payload) || peerFenceSeen || phase != Phase.PROBING &&
                            phase != Phase.FENCING) throw invalid();
                    peerFenceSeen = true; drained(value.payload);
                } else if (value.kind == RelayUpgradeWire.RESUME) {
                    if (phase == Phase.COMMIT_SENT || phase == Phase.PROMOTED) throw invalid();
                    if (retired(value.payload)) continue;
                    // A RESUME with no current attempt is only remembered, so a later start for
                    // that id is ignored.
                    if (attempt == null) { remember(value.payload); continue; }
                    if (!eq(attempt, value.payload)) throw invalid();
                    abort(value.payload);
                } else if (value.kind == RelayUpgradeWire.CONTROL) {
                    // Relay CONTROL records are valid only in relay-control mode and before
                    // promotion.
                    if (!controlViaRelay || phase == Phase.PROMOTED || controlReceiver == null) {
                        throw invalid();
                    }
                    controlReceiver.receive(value.payload);
                } else throw invalid();
            }
        } catch (IOException error) { fail(error); }
    }
    private void promote(byte[] id) {
        if (phase != Phase.COMMIT_SENT || !eq(attempt, id) || child == null) {
            fail(closed()); return;
        }
        // Writes stay frozen until the direct FENCE marker is handed to the candidate, so it
        // precedes any flushed data.
        phase = Phase.PROMOTED; frozen = true; sink.diagnostic("upgrade direct promoted");
        // The sink may stop the session here, so the phase is rechecked after each outside call.
        sink.promoted(child.selectedRoute()); if (phase != Phase.PROMOTED) return;
        try { child.sendPlainData(sent.marker(RelayUpgradeWire.FENCE, id),
                error -> { if (error != null) fail(error); }); }
        catch (IOException error) { fail(error); return; }
        // Queued writes now go direct, because sendNow picks the candidate while PROMOTED.
        if (phase != Phase.PROMOTED) return; frozen = false; flush();
        // Copying first protects the replay loop from stop clearing early on a failure.
        List<byte[]> values = new ArrayList<>(early); early.clear(); earlySize = 0;
        for (byte[] value : values) {
            if (phase != Phase.PROMOTED) return; receiveDirect(value);
        }
        // The peer must confirm the direct path with its FENCE within five seconds.
        later(5, id, revision, () -> {
            if (phase == Phase.PROMOTED && !directConfirmed) fail(closed());
        });
    }
    private void receiveDirect(byte[] data) {
        if (phase != Phase.PROMOTED) return;
        try {
            for (RelayUpgradeWire.Record value : directParser.append(data)) {
                if (phase != Phase.PROMOTED) return;
                received.accept(value);
                if (value.kind == RelayUpgradeWire.FENCE) {
                    // The first direct record must be the peer's FENCE for this attempt; DATA
                    // before it, or a second FENCE, is invalid.
                    if (directConfirmed || !eq(value.payload, attempt)) throw invalid();
                    directConfirmed = true;
                    sink.diagnostic("upgrade direct confirmed");
                    sink.confirmed();
                } else if (value.kind == RelayUpgradeWire.DATA) {
                    if (!directConfirmed) throw invalid(); sink.data(value.payload);
                } else throw invalid();
            }
        } catch (IOException error) { fail(error); }
    }

    void sendApplication(byte[] data, Completion completion) {
        if (phase == Phase.STOPPED) { completion.done(closed()); return; }
        // Empty writes complete at once with no error and send nothing.
        if (data.length == 0) { completion.done(null); return; }
        if (data.length > 1000000) {
            completion.done(invalid()); fail(invalid()); return;
        }
        // Each 16384-byte frame carries 17 bytes of record overhead.
        int frames = (data.length + RelayUpgradeWire.MAX_PAYLOAD - 1) /
                RelayUpgradeWire.MAX_PAYLOAD, cost = data.length + frames * RelayUpgradeWire.HEADER;
        // Caps the total cost of unfinished writes at 1000000; a write of 2*MAX_PAYLOAD+1 bytes
        // makes 3 frames and costs its length plus 3*HEADER.
        if (cost > 1000000 - budget) {
            completion.done(invalid()); fail(invalid()); return;
        }
        // The data is copied so the caller may reuse its array.
        budget += cost; Write write = new Write(data.clone(), cost, completion);
        if (frozen) writes.add(write); else sendNow(write);
    }
    private void sendNow(Write write) {
        // A write released after stop completes with closed and returns its cost to budget.
        if (phase == Phase.STOPPED) { budget -= write.cost; write.done.done(closed()); return; }
        try {
            List<byte[]> frames = new ArrayList<>();
            // All frames are built before any is sent, so a framing error sends nothing of this
            // write.
            for (int offset = 0; offset < write.bytes.length;
                 offset += RelayUpgradeWire.MAX_PAYLOAD)
                frames.add(sent.data(Arrays.copyOfRange(write.bytes, offset,
                        Math.min(write.bytes.length, offset + RelayUpgradeWire.MAX_PAYLOAD))));
            // Single-element arrays let the lambdas count down, so the caller's completion fires
            // once, after the last frame, with the first error.
            final int[] remaining = {frames.size()};
            final IOException[] first = {null};
            // The path is chosen once, so every frame of a write takes the same transport.
            final boolean direct = phase == Phase.PROMOTED;
            for (byte[] frame : frames) {
                Completion done = error -> {
                    if (error != null && first[0] == null) first[0] = error;
                    if (--remaining[0] != 0) return;
                    budget -= write.cost; write.done.done(first[0]);
                    if (first[0] != null) fail(first[0]);
                };
                // If an earlier frame's completion stopped the session, the remaining frames
                // complete as closed without being sent.
                if (phase == Phase.STOPPED) { done.done(closed()); continue; }
                if (direct && child != null) child.sendPlainData(frame, done);
                else relay.send(frame, done);
            }
        } catch (IOException error) {
            budget -= write.cost; write.done.done(error); fail(error);
        }
    }
    private void flush() {
        // Copied and cleared first because sendNow can fail and call stop, which also drains
        // writes.
        List<Write> values = new ArrayList<>(writes); writes.clear();
        for (Write value : values) sendNow(value);
    }

    void stop() {
        // Bumping revision turns pending timers and candidate events into no-ops.
        if (phase == Phase.STOPPED) return; phase = Phase.STOPPED; revision++;
        Candidate old = child; child = null; if (old != null) old.close();
        List<Write> values = new ArrayList<>(writes); writes.clear();
        // Queued writes fail with closed; writes already in flight finish through their own
        // completions.
        for (Write value : values) { budget -= value.cost; value.done.done(closed()); }
        early.clear(); earlySize = 0;
    }
    void sendControlRecord(byte[] payload, Completion completion) {
        // A record needs relay-control mode, a 1 to 4096 byte payload and room under the
        // 32768-byte in-flight cap; any other call fails both the call and the session.
        if (!controlViaRelay || phase == Phase.STOPPED || phase == Phase.PROMOTED ||
                payload.length < 1 || payload.length > 4096 ||
                payload.length + RelayUpgradeWire.HEADER > 32768 - pendingControl) {
            completion.done(invalid()); fail(invalid()); return;
        }
        try {
            byte[] frame = sent.control(payload); pendingControl += frame.length;
            relay.send(frame, error -> {
                // The in-flight count is released before the caller is told.
                pendingControl -= frame.length; completion.done(error);
                if (error != null) fail(error);
            });
        } catch (IOException error) { completion.done(error); fail(error); }
    }
    /**
     * Returns 0 when there is no candidate.
     */
    int reusableBoundPort() { Candidate value = child; return value == null ? 0 : value.localBoundPort(); }
}
