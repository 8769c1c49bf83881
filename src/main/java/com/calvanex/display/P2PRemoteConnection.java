/*
 * Builds an encrypted byte stream to a remote peer by racing a direct peer connection against a
 * relay media channel, coordinated over a separately keyed signaling relay channel. All protocol
 * state lives on one shared scheduler thread: public calls (connect, streams, close, setters) hand
 * work to it, and blocking callers wait on latches with 75-second limits. Control flows from
 * connect to start and begin, which open the media and signal channels. Signal frames then pass
 * through consume to handle, which swaps hello and helloAck capabilities, starts a direct peer or
 * multi-socket punch, and waits for the remote select; the ack's completion calls commit, which
 * fixes DIRECT or RELAY and releases the waiting caller. In relay mode with upgrade negotiated, an
 * upgrade session can later promote to a direct path using child connections from makeChild, and
 * fail or close funnel every teardown into closeOnOwner.
 */
package com.calvanex.display;

import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class P2PRemoteConnection implements RemoteTransport, P2PRelayUpgradeSession.Candidate {
  /**
   * Set by the thread factory so blocking entry points can refuse to run on the owner thread,
   * where waiting would deadlock because that thread is the one that must complete the wait.
   */
  private static volatile Thread ownerThread;
  /**
   * A single thread shared by every connection, including child connections. Channel, peer, punch
   * and timer callbacks are all given this executor, so the non-volatile fields below are kept
   * consistent by touching them only from this thread.
   */
  private static final ScheduledThreadPoolExecutor OWNER =
      new ScheduledThreadPoolExecutor(1, r -> {
        Thread thread = new Thread(r, "p2p-owner");
        thread.setDaemon(true);
        ownerThread = thread;
        return thread;
      });

  static {
    // Cancelled timers leave the queue at once rather than at their due time; closeOnOwner cancels
    // timers that can be up to 55 seconds out.
    OWNER.setRemoveOnCancelPolicy(true);
  }

  /**
   * Immutable settings; array arguments are cloned so later edits by the caller do not reach a
   * running connection. The default signaling port comes from a system property, falling back to
   * 9444.
   */
  static final class Config {
    final int signalingPort;
    final String[] servers;
    final String[] punchEndpoints;
    final boolean fixtureLoopback;
    final boolean fixtureForceRelay;
    Config() { this(Integer.getInteger("display.relay.signaling.port", 9444), null); }
    Config(int signalingPort, String[] servers) {
      this(signalingPort, servers, null, false, false);
    }
    Config(int signalingPort, String[] servers, String[] punchEndpoints,
           boolean fixtureLoopback, boolean fixtureForceRelay) {
      // Ports outside 1..65535 are rejected, so 0 or 70000 throw before anything is stored.
      if (signalingPort < 1 || signalingPort > 65535) throw new IllegalArgumentException();
      this.signalingPort = signalingPort;
      this.servers = servers == null ? null : servers.clone();
      this.punchEndpoints = punchEndpoints == null ? null : punchEndpoints.clone();
      this.fixtureLoopback = fixtureLoopback;
      this.fixtureForceRelay = fixtureForceRelay;
    }
  }

  /**
   * IDLE becomes NEGOTIATING in begin, NEGOTIATING becomes ACK on a valid select, NEGOTIATING or
   * ACK becomes DIRECT or RELAY in commit, RELAY becomes DIRECT on upgrade promotion, and
   * closeOnOwner moves any state to CLOSED.
   */
  private enum State { IDLE, NEGOTIATING, ACK, RELAY, DIRECT, CLOSED }

  private final RelayInvitation invitation;
  private final boolean directOnly;
  private final Config config;
  private final P2PByteInput input = new P2PByteInput();
  private final AtomicBoolean closeRequested = new AtomicBoolean();
  private final CountDownLatch readyLatch = new CountDownLatch(1);
  /**
   * Blocking writers still waiting for completion; fail and close complete them with the error so
   * they wake without waiting 75 seconds. A concurrent set because caller threads add and remove
   * while the owner iterates.
   */
  private final Set<Waiter> publicWrites = Collections.newSetFromMap(new ConcurrentHashMap<>());
  private final List<ScheduledFuture<?>> timers = new ArrayList<>();
  /**
   * Handed to the caller's publish hook during connect so outside code can cancel a pending
   * connect by closing it; both overrides just delegate to this connection.
   */
  private final Socket cancellation = new Socket() {
    @Override public void close() { P2PRemoteConnection.this.close(); }
    @Override public boolean isClosed() { return P2PRemoteConnection.this.isClosed(); }
  };
  /**
   * Written by fail or close and rethrown to connect callers and blocked writers.
   */
  private volatile IOException failure;
  private volatile InetAddress address;
  private volatile boolean ready;
  private volatile String route = "unselected";
  private volatile String description = "正在探测连接";
  private final ArrayDeque<String> diagnosticEvents = new ArrayDeque<>();
  private volatile String diagnosticSnapshot = "尚未开始P2P协商";

  /**
   * Every field from here down is read and written only on the owner thread.
   */
  private DiagnosticSink parentDiagnostic;
  private ProductAccount billingAccount;
  private long billingGeneration;
  private volatile RemoteTransport.PathListener pathListener;
  private State state = State.IDLE;
  private RelayInvitation signalInvitation;
  private P2PRelayChannel signal;
  private P2PRelayChannel media;
  private P2PDirectPeer peer;
  private P2PRelayUpgradeSession upgrade;
  private P2PRelayUpgradeSession.Events events;
  /**
   * Generation counter for timers: a timer captures the value when armed and acts only if it is
   * unchanged, so incrementing it logically cancels the pending legacy-relay timer.
   */
  private int deadline;
  private boolean localOpen;
  private boolean remoteOpen;
  private boolean signalReady;
  private boolean mediaReady;
  private boolean helloConfirmed;
  private boolean peerStats;
  private boolean peerGather;
  private boolean peerRegular;
  private boolean peerUpgrade;
  private boolean multiNegotiated;
  private boolean continuousNegotiated;
  private boolean alternateNegotiated;
  private boolean controlRelayNegotiated;
  private boolean upgradeNegotiated;
  private int sentStats;
  private int receivedStats;
  private boolean localGathered;
  private boolean remoteGathered;
  private boolean descriptionReady;
  private boolean released;
  private boolean unavailable;
  private boolean gated;
  private boolean relayReadySent;
  private P2PMultiSocketProbe punch;
  private String localNonce;
  private String childProfile;
  private String selectedPath;
  private String remoteNonce;
  private boolean allowed = true;
  /**
   * Holds the unparsed tail of the signaling stream between consume calls.
   */
  private byte[] signalingInput = new byte[0];
  /**
   * Bytes that arrive on the selected path after the ack but before commit, replayed by commit;
   * bounded by bufferEarly.
   */
  private final List<byte[]> early = new ArrayList<>();
  private int earlyBytes;
  /**
   * rtc messages that arrive before the multi-socket punch has produced a peer; capped at 64
   * messages and 65536 value bytes and replayed through handle once startPeer runs.
   */
  private final List<Map<String, String>> pendingPunchRTC = new ArrayList<>();
  private int pendingPunchBytes;
  private boolean retired;
  /**
   * Counts remote candidate messages; more than 64 fails the negotiation.
   */
  private int remoteCandidates;

  private P2PRemoteConnection(RelayInvitation invitation, boolean directOnly, Config config)
      throws IOException {
    // The key copy is zeroed in the finally even if derivation throws; this instance derives its
    // own invitation and destroys it in closeOnOwner.
    byte[] key = invitation.key();
    try {
      this.invitation = RelayInvitation.derived(invitation.host, invitation.port, key);
    } finally {
      NativeSodium.memzero(key);
    }
    this.directOnly = directOnly;
    this.config = config;
  }

  public String diagnostics() { return diagnosticSnapshot; }

  /**
   * Public entry using default settings and no billing account.
   */
  public static P2PRemoteConnection connect(RelayInvitation invitation,
      SecureRelayConnection.SocketPublished socketPublished) throws IOException {
    return connect(invitation, socketPublished, new Config(), null);
  }

  static P2PRemoteConnection connect(RelayInvitation invitation,
      SecureRelayConnection.SocketPublished socketPublished, Config config) throws IOException {
    return connect(invitation, socketPublished, config, null);
  }
  static P2PRemoteConnection connect(RelayInvitation invitation,
      SecureRelayConnection.SocketPublished socketPublished, ProductAccount billing) throws IOException {
    return connect(invitation, socketPublished, new Config(), billing);
  }

  /**
   * Blocks the caller until a path is committed or the attempt fails. Any failure closes the
   * connection before rethrowing, so no channel outlives a failed connect.
   */
  private static P2PRemoteConnection connect(RelayInvitation invitation,
      SecureRelayConnection.SocketPublished socketPublished, Config config, ProductAccount billing)
      throws IOException {
    // Awaiting readyLatch here would block the only thread that can count it down.
    if (Thread.currentThread() == ownerThread) throw new IOException("Blocking connect on protocol owner");
    if (Build.VERSION.SDK_INT < 24) {
      throw new IOException("Secure remote connection requires Android 7 or later");
    }
    P2PRemoteConnection connection = new P2PRemoteConnection(invitation, false, config);
    connection.billingAccount = billing;
    if (billing != null) connection.billingGeneration = billing.accountGeneration();
    try {
      // The hook may close the cancellation socket straight away, so the closed check follows
      // before any network work starts.
      if (socketPublished != null) socketPublished.accept(connection.cancellation);
      if (connection.isClosed()) throw new IOException("Attempt cancelled");
      connection.start();
      // readyLatch is counted down by commit and also by close and closeOnOwner, so after it opens
      // the ready flag tells success from failure.
      if (!connection.readyLatch.await(75, TimeUnit.SECONDS)) {
        throw new SocketTimeoutException("Encrypted connection timed out");
      }
      if (!connection.ready || connection.isClosed()) {
        throw connection.failure == null ? new IOException("Encrypted connection failed") : connection.failure;
      }
      return connection;
    } catch (InterruptedException exception) {
      Thread.currentThread().interrupt();
      connection.close();
      throw new InterruptedIOException();
    } catch (RuntimeException | IOException exception) {
      connection.close();
      if (exception instanceof IOException) throw (IOException) exception;
      throw new IOException("Connection failed", exception);
    }
  }

  /**
   * When set, received application bytes and readiness go to these events instead of the public
   * input stream.
   */
  @Override public void setEvents(P2PRelayUpgradeSession.Events events) { this.events = events; }

  /**
   * A repeated start is harmless because begin returns unless the state is still IDLE.
   */
  @Override public void start() { OWNER.execute(this::begin); }

  private void begin() {
    if (state != State.IDLE || closeRequested.get()) return;
    state = State.NEGOTIATING;
    // 32 random bytes in base64 identify this side; they appear as sender and are expected back as
    // receiver on every later message.
    localNonce = P2PProtocol.b64(NativeSodium.random(32));
    byte[] key = invitation.key();
    byte[] derived = null;
    try {
      // The signaling key is a keyed hash of the invitation key over a fixed label, so signaling
      // uses a different key and the signaling port while media keeps the original pair. Both key
      // buffers are zeroed in the finally.
      derived = NativeSodium.keyedHash(key, P2PProtocol.utf("OpenDisplay.P2P.Signaling.v1"));
      signalInvitation = RelayInvitation.derived(invitation.host, config.signalingPort, derived);
    } catch (Exception e) {
      fail(io(e));
      return;
    } finally {
      NativeSodium.memzero(key);
      NativeSodium.memzero(derived);
    }
    // Child connections are direct-only and open no relay media channel.
    if (!directOnly) {
      media = new P2PRelayChannel(OWNER, invitation, new P2PRelayChannel.Events() {
        // Records the relay address and tries to announce relay readiness. If signaling has not
        // yet authenticated, a 4-second timer falls back to a legacy relay; its token dies when
        // anything increments deadline. Example: deadline 3 gives token 4, signal ready raises
        // deadline to 5, and the timer does nothing.
        @Override public void ready() {
          if (state == State.CLOSED) return;
          mediaReady = true;
          address = media.address();
          diagnostic("media authenticated");
          announceRelayReadiness();
          if (state == State.NEGOTIATING && !signalReady) {
            int token = ++deadline;
            later(4000, () -> { if (deadline == token && state == State.NEGOTIATING && !signalReady) commitLegacyRelay(); });
          }
        }
        // Media data while signaling is still unauthenticated means a legacy peer, so relay is
        // committed first and the same bytes then take the RELAY branch. During an ACK for relay
        // they are held for commit; in other negotiation states they are fatal.
        @Override public void data(byte[] bytes) {
          if (state == State.NEGOTIATING && !signalReady) commitLegacyRelay();
          if (state == State.RELAY) { retireLosers(); deliver(bytes); }
          else if (state == State.ACK && "relay".equals(selectedPath)) bufferEarly(bytes);
          else if (active()) fail(new IOException("Unexpected media before selection"));
        }
        // After DIRECT the media channel is closed on purpose by retireLosers, so its close is not
        // an error there.
        @Override public void closed(IOException error) {
          if (state != State.DIRECT && state != State.CLOSED) fail(error);
        }
      }, RelayMetering.create(invitation, billingAccount));
    }
    signal = new P2PRelayChannel(OWNER, signalInvitation, new P2PRelayChannel.Events() {
      // Sends hello with capabilities and the local nonce and arms a 55-second limit for the whole
      // decision. Incrementing deadline voids the 4-second legacy fallback.
      @Override public void ready() {
        if (state != State.NEGOTIATING) return;
        signalReady = true;
        deadline++;
        if (address == null) address = signal.address();
        diagnostic("signaling authenticated");
        Map<String, String> fields = capabilities("hello");
        fields.put("nonce", localNonce);
        send(fields);
        later(55_000, () -> { if (active()) fail(new IOException("P2P decision timed out")); });
      }
      @Override public void data(byte[] bytes) { consume(bytes); }
      // In relay with an upgrade session, losing signaling only disables upgrade control. During
      // negotiation it is fatal once a hello has arrived or when direct-only; otherwise the peer
      // is treated as legacy and relay is committed if media is ready.
      @Override public void closed(IOException error) {
        if (state == State.RELAY && upgrade != null) {
          signalReady = false;
          upgrade.signalFailed();
          return;
        }
        if (!active()) return;
        if (directOnly || remoteNonce != null) fail(error);
        else {
          signalReady = false;
          deadline++;
          if (mediaReady) commitLegacyRelay();
        }
      }
    });
    if (media != null) media.start();
    signal.start();
  }

  /**
   * hello and helloAck carry the same flags; relay-related features are offered only by
   * connections that own a relay.
   */
  private Map<String, String> capabilities(String kind) {
    Map<String, String> fields = P2PProtocol.fields(
        "kind", kind, "probeStats", "1", "gatherGate", "1", "regularProbe", "1");
    fields.put("multiSocketProbeV1", "1");
    if (!directOnly) {
      fields.put("relayUpgrade", "1");
      fields.put("continuousProbe", "1");
      fields.put("alternateICEProfiles", "1");
      fields.put("upgradeControlRelay", "1");
    }
    return fields;
  }
  private boolean active() { return state == State.NEGOTIATING || state == State.ACK; }
  /**
   * Signaling stays open after a relay commit only when upgrade was negotiated, because upgrade
   * control messages travel over it.
   */
  private boolean acceptsSignal() {
    return active() || (state == State.RELAY && upgradeNegotiated);
  }

  private interface DiagnosticSink { void event(String message); }
  private void send(Map<String, String> fields) { send(fields, null); }
  /**
   * Wraps the fields in an envelope with version, role ipad, our nonce as sender, and the peer's
   * nonce as receiver once known. When sending is impossible the completion is told so
   * immediately.
   */
  private void send(Map<String, String> fields, P2PRelayUpgradeSession.Completion completion) {
    if (!acceptsSignal() || !signalReady || signal == null) {
      if (completion != null) completion.done(new IOException("Signal closed"));
      return;
    }
    Map<String, String> envelope = new LinkedHashMap<>(fields);
    envelope.put("v", "1");
    envelope.put("role", "ipad");
    envelope.put("sender", localNonce);
    if (remoteNonce != null) envelope.put("receiver", remoteNonce);
    try {
      // A send error in relay with an upgrade session only marks signaling down and tells the
      // session; any other send error fails the connection.
      signal.send(P2PProtocol.signalFrame(envelope), error -> {
        if (state == State.CLOSED) {
          if (completion != null) {
            completion.done(error == null ? new IOException("Connection closed") : error);
          }
          return;
        }
        if (error != null) {
          if (state == State.RELAY && upgrade != null) {
            signalReady = false;
            if (completion != null) completion.done(error);
            upgrade.signalFailed();
            return;
          }
          fail(error);
          if (completion != null) completion.done(error);
        } else if (completion != null) {
          completion.done(null);
        }
      });
    } catch (IOException error) {
      fail(error);
      if (completion != null) completion.done(error);
    }
  }

  /**
   * Reassembles frames of a 4-byte big-endian length and a body of 1..65536 bytes. The limit
   * 131080 equals two maximum frames with their prefixes. Example: 3 buffered bytes plus 10 new
   * give 13; a header of length 9 consumes all 13 and leaves nothing buffered.
   */
  private void consume(byte[] bytes) {
    if (!acceptsSignal()) return;
    try {
      // Written as a subtraction so the size check cannot overflow an int.
      if (bytes.length > 131_080 - signalingInput.length) {
        throw new IOException("Signal buffer full");
      }
      byte[] input = Arrays.copyOf(signalingInput, signalingInput.length + bytes.length);
      System.arraycopy(bytes, 0, input, signalingInput.length, bytes.length);
      int offset = 0;
      while (input.length - offset >= 4) {
        // Example: header bytes 00 00 01 00 give a body length of 256.
        int length = ((input[offset] & 255) << 24) | ((input[offset + 1] & 255) << 16)
            | ((input[offset + 2] & 255) << 8)
            | (input[offset + 3] & 255);
        if (length <= 0 || length > 65536) throw new IOException("Invalid signal frame");
        // An incomplete frame stops the loop; its bytes from offset are kept for the next call.
        if (input.length - offset < 4 + length) break;
        Map<String, String> signal = P2PProtocol.parseSignal(
            Arrays.copyOfRange(input, offset + 4, offset + 4 + length));
        offset += 4 + length;
        // The peer must speak version 1 in the mac role, the counterpart of the ipad role this
        // side sends.
        if (!"1".equals(signal.get("v")) || !"mac".equals(signal.get("role"))) {
          throw new IOException("Wrong signaling role");
        }
        handle(signal);
        // handle may have committed DIRECT without upgrade or failed, so any remaining bytes are
        // dropped rather than parsed.
        if (!acceptsSignal()) {
          signalingInput = new byte[0];
          return;
        }
      }
      signalingInput = Arrays.copyOfRange(input, offset, input.length);
    } catch (IOException | RuntimeException error) {
      fail(io(error));
    }
  }

  private void handle(Map<String, String> signal) throws IOException {
    String kind = signal.get("kind");
    if ("hello".equals(kind)) {
      // hello must be the first message and its sender must equal its nonce; the nonce goes
      // through P2PProtocol.nonce before being stored. A receiver, if present, must name our
      // nonce, which rejects a hello answering an earlier attempt.
      if (remoteNonce != null || !Objects.equals(signal.get("sender"), signal.get("nonce"))) throw new IOException("Repeated hello");
      P2PProtocol.nonce(signal.get("nonce"));
      if (signal.containsKey("receiver") && !localNonce.equals(signal.get("receiver"))) throw new IOException("Stale signaling receiver");
      remoteNonce = signal.get("nonce");
      peerStats = "1".equals(signal.get("probeStats"));
      peerGather = "1".equals(signal.get("gatherGate"));
      peerRegular = "1".equals(signal.get("regularProbe"));
      peerUpgrade = "1".equals(signal.get("relayUpgrade"));
      multiNegotiated = "1".equals(signal.get("multiSocketProbeV1"));
      continuousNegotiated = "1".equals(signal.get("continuousProbe"));
      alternateNegotiated = "1".equals(signal.get("alternateICEProfiles"));
      controlRelayNegotiated = "1".equals(signal.get("upgradeControlRelay"));
      send(capabilities("helloAck"));
      return;
    }
    // Every later message must come from the remembered peer nonce and name ours as receiver,
    // tying the transcript to this nonce pair.
    if (remoteNonce == null || !remoteNonce.equals(signal.get("sender"))
        || !localNonce.equals(signal.get("receiver"))) throw new IOException("Stale signaling transcript");
    if (kind != null && kind.startsWith("upgrade")) {
      if (state != State.RELAY || !upgradeNegotiated || upgrade == null) {
        throw new IOException("Unnegotiated upgrade");
      }
      upgrade.consumeControl(signal);
      return;
    }
    // Each peer flag is ANDed with what its hello claimed, so a feature needs both messages to
    // agree. Example: probeStats=1 in hello but missing in helloAck leaves peerStats false.
    // Alternate profiles also require continuous probing.
    if ("helloAck".equals(kind)) {
      if (helloConfirmed || peer != null) throw new IOException("Repeated acknowledgement");
      peerStats &= "1".equals(signal.get("probeStats"));
      peerGather &= "1".equals(signal.get("gatherGate"));
      peerRegular &= "1".equals(signal.get("regularProbe"));
      peerUpgrade &= "1".equals(signal.get("relayUpgrade"));
      gated = peerGather; upgradeNegotiated = !directOnly && peerUpgrade;
      multiNegotiated &= "1".equals(signal.get("multiSocketProbeV1"));
      continuousNegotiated &= "1".equals(signal.get("continuousProbe"));
      alternateNegotiated &= continuousNegotiated && "1".equals(signal.get("alternateICEProfiles"));
      controlRelayNegotiated &= "1".equals(signal.get("upgradeControlRelay"));
      helloConfirmed = true;
      diagnostic("fresh nonce confirmed");
      // A forced-relay setting declares direct unavailable so the peer can only select relay.
      if (config.fixtureForceRelay && !directOnly) {
        unavailable = true;
        send(P2PProtocol.fields("kind", "unavailable"));
        announceRelayReadiness();
        return;
      }
      // A child built with the multi-socket profile runs the punch first and starts its peer from
      // the socket it yields; this profile is only valid on a direct-only child that negotiated
      // it.
      if ("multiSocketIPv4".equals(childProfile)) {
        if (!directOnly || !multiNegotiated) {
          throw new IOException("Invalid multi socket negotiation");
        }
        startPunch();
      } else {
        startPeer();
      }
      announceRelayReadiness();
      return;
    }
    // Every message below requires a completed helloAck.
    if (!helloConfirmed) throw new IOException("Unconfirmed transcript");
    if (kind != null && kind.startsWith("punch")) {
      if (state != State.NEGOTIATING || !"multiSocketIPv4".equals(childProfile) || punch == null) {
        throw new IOException("Invalid punch phase");
      }
      // Envelope fields are removed so the punch sees only its own fields.
      Map<String, String> punchFields = new LinkedHashMap<>(signal);
      for (String field : new String[] {"v", "role", "sender", "receiver"}) punchFields.remove(field);
      punch.receive(punchFields);
      return;
    }
    switch (kind == null ? "" : kind) {
      case "rtc":
        if (state != State.NEGOTIATING) break;
        // Before the punch yields a peer, rtc messages are queued; exceeding 64 messages or 65536
        // bytes of values fails.
        if ("multiSocketIPv4".equals(childProfile) && peer == null) {
          int bytes = 0;
          for (String value : signal.values()) bytes += P2PProtocol.utf(value).length;
          if (punch == null || pendingPunchRTC.size() >= 64 || bytes > 65536 - pendingPunchBytes) {
            throw new IOException("Pending punch RTC full");
          }
          pendingPunchBytes += bytes;
          pendingPunchRTC.add(new LinkedHashMap<>(signal));
          break;
        }
        // Only messages carrying a candidate count toward the 64 limit.
        if (signal.containsKey("candidate") && ++remoteCandidates > 64) {
          throw new IOException("Too many peer candidates");
        }
        if (peer != null) peer.receive(signal);
        // A received sdp marks the remote description ready, one of the gather barrier's
        // conditions.
        if (signal.containsKey("sdp")) { descriptionReady = true; releaseGather(); }
        break;
      case "ready": remoteOpen = true; break;
      case "iceStats":
        // Only the first 16 reports are logged; malformed ones are ignored rather than fatal.
        if (receivedStats++ < 16) {
          Map<String, String> values = new LinkedHashMap<>(signal);
          for (String field : new String[] {"kind", "v", "role", "sender", "receiver"}) values.remove(field);
          Map<String, String> normalized = normalizeStats(values);
          if (normalized != null) diagnostic("remote iceStats " + summary(normalized));
        }
        break;
      case "gathered":
        // gathered without a negotiated gate is a protocol error; after release or unavailability
        // it is ignored.
        if (!gated) throw new IOException("Unnegotiated gather barrier");
        if (state != State.NEGOTIATING || released || unavailable) break;
        if (!remoteGathered) { remoteGathered = true; releaseGather(); }
        break;
      case "unavailable":
        // With a relay available the flag only rules out direct; a direct-only connection has
        // nothing else and fails.
        if (state == State.NEGOTIATING) {
          unavailable = true;
          if (directOnly) fail(new IOException("Direct probe unavailable"));
        }
        break;
      case "select":
        String path = signal.get("path");
        // The peer chooses the path, but p2p is accepted only once our direct channel is open and
        // relay only once media is authenticated. The state moves to ACK with a 5-second limit,
        // and commit runs when the ack write completes.
        if (state != State.NEGOTIATING || (!"relay".equals(path) && !"p2p".equals(path))
            || ("p2p".equals(path) && !localOpen) || ("relay".equals(path) && !mediaReady)) {
          throw new IOException("Invalid selected path");
        }
        selectedPath = path;
        state = State.ACK;
        later(5000, () -> { if (state == State.ACK) fail(new IOException("Path ACK timed out")); });
        send(P2PProtocol.fields("kind", "ack", "path", path), error -> {
          if (error == null && state == State.ACK) commit(path);
        });
        break;
      case "relayReady":
        // The peer's relayReady is answered with ours at most once, via announceRelayReadiness.
        if (directOnly || !continuousNegotiated || !upgradeNegotiated) {
          throw new IOException("Unnegotiated readiness");
        }
        announceRelayReadiness();
        break;
      default: throw new IOException("Unknown signaling message");
    }
  }

  private void startPeer() { startPeer(-1, null); }

  /**
   * Creates the direct peer at most once, optionally on a descriptor and candidate from the punch.
   * When the gather gate and regular probing are negotiated outside the multi-socket and
   * dual-stack profiles, a recent local port hint for this invitation is reused.
   */
  private void startPeer(int providedFD, String providedCandidate) {
    if (state != State.NEGOTIATING || peer != null || unavailable) return;
    boolean regularGate =
        gated && peerRegular
            && !"multiSocketIPv4".equals(childProfile)
            && !"standardDualStack".equals(childProfile);
    int preferredLocalPort = regularGate ? PortHints.take(invitation) : 0;
    // By default STUN is tried on port 3478 of the relay host plus one server from a system
    // property.
    String[] servers = config.servers == null
        ? new String[] { "stun:" + invitation.host + ":3478",
            "stun:" + System.getProperty("display.stun.server", "stun.cloudflare.com:3478") }
        : config.servers;
    try {
      peer = new P2PDirectPeer(OWNER, new P2PDirectPeer.Events() {
        // Peer negotiation messages travel as rtc signals.
        @Override public void signal(Map<String, String> fields) {
          if (state != State.NEGOTIATING || unavailable) return;
          Map<String, String> envelope = new LinkedHashMap<>(fields);
          envelope.put("kind", "rtc");
          send(envelope);
        }
        // With the gate, announces gathering, tries to release, and after 8 seconds without a
        // release marks direct unavailable.
        @Override public void gathered() {
          if (state != State.NEGOTIATING || localGathered) return;
          localGathered = true;
          if (gated) {
            send(P2PProtocol.fields("kind", "gathered"));
            releaseGather();
            later(8000, () -> {
              if (state == State.NEGOTIATING && !released) {
                released = true;
                unavailable = true;
                if (directOnly) {
                  fail(new IOException("Gather timed out"));
                } else {
                  send(P2PProtocol.fields("kind", "unavailable"));
                }
              }
            });
          }
        }
        // Our direct channel is open; ready lets the peer select p2p.
        @Override public void open() {
          if (state != State.NEGOTIATING) return;
          localOpen = true; send(P2PProtocol.fields("kind", "ready"));
        }
        @Override public void data(byte[] bytes) {
          if (state == State.DIRECT) { retireLosers(); deliver(bytes); }
          else if (state == State.ACK && "p2p".equals(selectedPath)) bufferEarly(bytes);
          else if (active()) fail(new IOException("Early direct application bytes"));
        }
        // Once relay is chosen or selected the peer's close is expected; during negotiation it
        // only rules out direct unless this connection is direct-only.
        @Override public void closed(IOException error) {
          if (state == State.RELAY || state == State.CLOSED)
            return;
          if (state == State.ACK && "relay".equals(selectedPath)) return;
          if (state == State.NEGOTIATING) {
            unavailable = true;
            if (directOnly) fail(error);
            else
              send(P2PProtocol.fields("kind", "unavailable"));
          } else fail(error);
        }
        // Sends at most 16 normalized reports, and only to a peer that advertised stats.
        @Override public void stats(Map<String, String> values) {
          if (!active() || !helloConfirmed || sentStats >= 16) return;
          values = normalizeStats(values);
          if (values == null) return;
          sentStats++;
          diagnostic("local iceStats " + summary(values));
          if (peerStats) {
            Map<String, String> envelope = new LinkedHashMap<>(values);
            envelope.put("kind", "iceStats");
            send(envelope);
          }
        }
        @Override public void diagnostic(String event) { P2PRemoteConnection.this.diagnostic(event); }
      }, servers, gated, regularGate, preferredLocalPort,
          providedFD);
      if (gated) diagnostic("gather gate negotiated");
      if (regularGate) diagnostic("regular NAT staged IPv4 enabled");
      peer.start();
      // The punch's authenticated candidate is fed as the first remote candidate on mid 0.
      if (providedCandidate != null) {
        peer.receive(P2PProtocol.fields("candidate", providedCandidate, "mid", "0"));
      }
      // Queued rtc messages are copied and the budget reset, then replayed through handle so
      // candidate limits still apply.
      List<Map<String, String>> saved = new ArrayList<>(pendingPunchRTC);
      pendingPunchRTC.clear();
      pendingPunchBytes = 0;
      for (Map<String, String> rtc : saved) handle(rtc);
      scheduleStats();
    } catch (IOException | LinkageError | RuntimeException error) {
      unavailable = true;
      if (directOnly) fail(new IOException("Native direct transport unavailable"));
      else send(P2PProtocol.fields("kind", "unavailable"));
    }
  }

  /**
   * Re-arms every 5 seconds during negotiation while fewer than 16 reports were sent.
   */
  private void scheduleStats() {
    later(5000, () -> {
      if (!active() || peer == null) return;
      peer.emitStats();
      if (sentStats < 16) scheduleStats();
    });
  }

  /**
   * The barrier opens once, only when local gathering, remote gathering and the remote description
   * are all in, and direct is still possible.
   */
  private void releaseGather() {
    if (state != State.NEGOTIATING || unavailable || !gated || !localGathered
        || !remoteGathered || !descriptionReady || released || peer == null) return;
    try {
      released = true; peer.release();
      diagnostic("gather gate released");
    } catch (IOException error) {
      unavailable = true;
      if (directOnly) fail(error);
      else send(P2PProtocol.fields("kind", "unavailable"));
    }
  }

  private static IOException io(Exception error) {
    return error instanceof IOException ? (IOException) error
        : new IOException("P2P protocol failed", error);
  }

  /**
   * Every stats report must contain all of these keys.
   */
  private static final Set<String> REQUIRED = new HashSet<>(Arrays.asList(
      "bindTxAttempt", "bindRxRequest", "bindTxResponse", "bindRxSuccess",
      "peerRxPreverify", "verifyFail", "unknownTransaction", "roleConflict",
      "prflxAdded", "serverSuccess", "sendFailure", "networkUnreachable", "overlap"));
  /**
   * The full set of keys a stats report may contain.
   */
  private static final Set<String> STATS = new HashSet<>(REQUIRED);
  static {
    STATS.addAll(Arrays.asList(
        "regularStageStarts", "regularHardDelays", "regularLowPhases",
        "regularLowAccepted", "regularUnsupported", "regularPoisoned",
        "directUdpRx", "directUdpRemoteSource", "directUdpUnmatchedSource",
        "directUdpServerSource", "directUdpStateIgnored", "directUdpStunRecognized",
        "directUdpStunParseFailed", "directUdpNonStun", "directUdpBindingRequest",
        "directUdpBindingSuccess", "directUdpBindingError", "elapsedMs",
        "publicV4CheckAttempt", "publicV4SocketAccepted", "publicV4SocketRejected",
        "mappingSamples", "mappingStable", "mappingVaries"));
  }

  /**
   * Returns null for a missing required key, an unknown key, or any value that is not 1 to 13
   * digits up to 10^12. Reparsing drops leading zeros and the TreeMap sorts keys. Example: 007
   * becomes 7, while 1000000000001 is rejected.
   */
  private static Map<String, String> normalizeStats(Map<String, String> stats) {
    if (!stats.keySet().containsAll(REQUIRED) || !STATS.containsAll(stats.keySet()))
      return null;
    Map<String, String> normalized = new TreeMap<>();
    for (Map.Entry<String, String> entry : stats.entrySet()) {
      if (!entry.getValue().matches("[0-9]{1,13}")) return null;
      try {
        long value = Long.parseLong(entry.getValue());
        if (value > 1_000_000_000_000L) return null;
        normalized.put(entry.getKey(), Long.toString(value));
      } catch (NumberFormatException error) { return null; }
    }
    return normalized;
  }

  /**
   * Joins entries as key=value separated by spaces, e.g. a=1 b=2.
   */
  private static String summary(Map<String, String> values) {
    StringBuilder builder = new StringBuilder();
    for (Map.Entry<String, String> entry : values.entrySet()) {
      builder.append(entry.getKey()).append('=').append(entry.getValue()).append(' ');
    }
    return builder.toString().trim();
  }

  /**
   * Fixes the path and releases the waiting connect. For relay, metering is confirmed, the direct
   * peer closed, and an upgrade session installed if negotiated. Early bytes are then replayed;
   * the loop stops if delivering one closed the connection.
   */
  private void commit(String path) {
    if (!active()) return;
    deadline++;
    state = "p2p".equals(path) ? State.DIRECT : State.RELAY;
    if (state == State.RELAY) {
      if (media != null) media.confirmMetering();
      if (peer != null) { peer.close(); peer = null; }
      if (upgradeNegotiated) installUpgrade();
    }
    // A direct path reports the peer's own route text.
    route = state == State.DIRECT && peer != null ? peer.route() : "relay";
    description = state == State.DIRECT ? "P2P直连 · 已加密"
        : "中继连接 · 已加密";
    notifyPath(); ready = true; readyLatch.countDown();
    if (events != null) events.ready();
    if (upgrade != null) upgrade.start();
    List<byte[]> saved = new ArrayList<>(early);
    early.clear();
    earlyBytes = 0;
    for (byte[] bytes : saved) {
      if (state != State.RELAY && state != State.DIRECT) return;
      retireLosers();
      deliver(bytes);
    }
  }

  /**
   * A peer whose signaling never authenticates, or ends before its hello, speaks no P2P protocol:
   * its authenticated media is the session, so the relay is committed at once, before any of its
   * bytes are delivered.
   */
  private void commitLegacyRelay() {
    if (!active() || !mediaReady || directOnly) return;
    diagnostic("legacy peer, relay committed");
    commit("relay");
  }

  /**
   * Wires the upgrade session to this connection: children come from makeChild, relay frames go
   * through media, control goes through sendUpgradeControl, and its sink delivers application
   * data. Promotion switches to DIRECT and stops relay metering.
   */
  private void installUpgrade() {
    upgrade = new P2PRelayUpgradeSession(OWNER, nonce -> makeChild(nonce, null),
        (frame, completion) -> {
          if (media == null) completion.done(new IOException("Relay closed"));
          else media.send(frame, completion);
        }, this::sendUpgradeControl, new P2PRelayUpgradeSession.Sink() {
          @Override public void data(byte[] bytes) { deliverApplication(bytes); }
          @Override public void fail(IOException error) { P2PRemoteConnection.this.fail(error); }
          @Override public void promoted(String path) {
            if (state != State.RELAY) return;
            state = State.DIRECT;
            if (media != null) media.stopMetering();
            route = path; description = "P2P直连 · 已加密"; notifyPath();
          }
          @Override public void confirmed() { retireLosers(); }
          @Override public void diagnostic(String event) { P2PRemoteConnection.this.diagnostic(event); }
        }, continuousNegotiated, alternateNegotiated, multiNegotiated, controlRelayNegotiated,
        this::receiveUpgradeControl, this::makeChild);
    // A disallow set before the session existed is applied now.
    if (!allowed) upgrade.setAllowed(false);
  }

  /**
   * The child key is a keyed hash of the parent key over a label, the remote nonce, the local
   * nonce and the 32-byte child nonce, so each child gets its own key bound to this session. The
   * child is direct-only and prefixes its diagnostics with child.
   */
  private P2PRelayUpgradeSession.Candidate makeChild(byte[] childNonce, String profile) throws IOException {
    if (state != State.RELAY || childNonce.length != 32) throw new IOException("Invalid child state");
    byte[] remote = P2PProtocol.nonce(remoteNonce), local = P2PProtocol.nonce(localNonce);
    byte[] parent = invitation.key(), derived = null;
    try {
      ByteArrayOutputStream material = new ByteArrayOutputStream();
      material.write(P2PProtocol.utf("OpenDisplay.P2P.RelayUpgrade.v1"));
      material.write(remote); material.write(local); material.write(childNonce);
      derived = NativeSodium.keyedHash(parent, material.toByteArray());
      RelayInvitation childInvitation = RelayInvitation.derived(invitation.host, invitation.port, derived);
      try {
        P2PRemoteConnection child = new P2PRemoteConnection(childInvitation, true, config);
        child.childProfile = profile;
        child.parentDiagnostic = message -> diagnostic("child " + message);
        // The child constructor has derived its own invitation, so this temporary one is
        // destroyed.
        return child;
      } finally { childInvitation.destroy(); }
    } finally {
      NativeSodium.memzero(parent); NativeSodium.memzero(derived); NativeSodium.memzero(local);
      NativeSodium.memzero(remote);
    }
  }

  /**
   * Sends relayReady at most once, only when every condition holds; media ready, helloAck and the
   * peer's relayReady all call it because they can arrive in any order.
   */
  private void announceRelayReadiness() {
    if (state != State.NEGOTIATING || !helloConfirmed || !mediaReady || directOnly
        || !continuousNegotiated || !upgradeNegotiated || relayReadySent) return;
    relayReadySent = true; send(P2PProtocol.fields("kind", "relayReady"));
  }

  /**
   * Derives a punch key and a 16-byte round value from the parent key and both nonces under
   * separate labels, then starts the probe. Each authenticated socket it reports starts the peer,
   * and its descriptor is closed in the finally whether or not startPeer used it.
   */
  private void startPunch() throws IOException {
    if (punch != null) throw new IOException("Repeated punch");
    byte[] parent = invitation.key();
    byte[] remote = P2PProtocol.nonce(remoteNonce), local = P2PProtocol.nonce(localNonce);
    byte[] nonceKey = null, round = null;
    try {
      ByteArrayOutputStream keyMaterial = new ByteArrayOutputStream();
      keyMaterial.write(P2PProtocol.utf("OpenDisplay.P2P.Punch.Key.v1"));
      keyMaterial.write(remote); keyMaterial.write(local);
      nonceKey = NativeSodium.keyedHash(parent, keyMaterial.toByteArray());
      ByteArrayOutputStream roundMaterial = new ByteArrayOutputStream();
      roundMaterial.write(P2PProtocol.utf("OpenDisplay.P2P.Punch.Round.v1"));
      roundMaterial.write(remote); roundMaterial.write(local);
      round = NativeSodium.keyedHash16(parent, roundMaterial.toByteArray());
      String[] servers = config.punchEndpoints == null
          ? new String[] { invitation.host + ":3478",
              System.getProperty("display.stun.server", "stun.cloudflare.com:3478") }
          : config.punchEndpoints;
      punch = new P2PMultiSocketProbe(OWNER, false, nonceKey, round, servers,
          config.fixtureLoopback, new P2PMultiSocketProbe.Events() {
            @Override public void signal(Map<String, String> fields) {
              if (state == State.NEGOTIATING && !unavailable) send(fields);
            }
            @Override public void socket(int descriptor, String candidate) {
              try {
                if (state != State.NEGOTIATING || unavailable) return;
                diagnostic("multi socket authenticated FD selected");
                startPeer(descriptor, candidate);
              } finally { P2PPunchSockets.closeFd(descriptor); }
            }
            @Override public void failed(IOException error) {
              if (state != State.CLOSED) fail(error);
            }
            @Override public void diagnostic(String event) {
              P2PRemoteConnection.this.diagnostic("multi socket " + event);
            }
          });
      punch.start();
    } catch (LinkageError | RuntimeException error) {
      throw new IOException("Native multi socket unavailable", error);
    } finally {
      NativeSodium.memzero(parent); NativeSodium.memzero(remote); NativeSodium.memzero(local);
      NativeSodium.memzero(nonceKey); NativeSodium.memzero(round);
    }
  }

  /**
   * Without a negotiated control relay, upgrade control goes over signaling. Otherwise the same
   * envelope is carried as a control record through the upgrade session.
   */
  private void sendUpgradeControl(Map<String, String> fields, P2PRelayUpgradeSession.Completion completion) {
    if (!controlRelayNegotiated) {
      send(fields, completion);
      return;
    }
    try {
      if (state != State.RELAY || upgrade == null) throw new IOException("Relay control unavailable");
      Map<String, String> envelope = new LinkedHashMap<>(fields);
      envelope.put("v", "1");
      envelope.put("role", "ipad");
      envelope.put("sender", localNonce);
      envelope.put("receiver", remoteNonce);
      byte[] frame = P2PProtocol.signalFrame(envelope);
      // The control record carries the frame body without its 4-byte length prefix.
      upgrade.sendControlRecord(Arrays.copyOfRange(frame, 4, frame.length), completion);
    } catch (IOException error) {
      completion.done(error);
      fail(error);
    }
  }

  /**
   * Applies the same envelope checks as signaling, allows only upgrade kinds, and then reuses
   * handle, which passes them to the upgrade session.
   */
  private void receiveUpgradeControl(byte[] body) throws IOException {
    if (!controlRelayNegotiated || state != State.RELAY || !helloConfirmed) {
      throw new IOException("Invalid relay control phase");
    }
    Map<String, String> signal = P2PProtocol.parseSignal(body);
    String kind = signal.get("kind");
    if (!"1".equals(signal.get("v")) || !"mac".equals(signal.get("role"))
        || !Objects.equals(signal.get("sender"), remoteNonce)
        || !Objects.equals(signal.get("receiver"), localNonce)
        || kind == null || !kind.startsWith("upgrade")) {
      throw new IOException("Invalid authenticated control");
    }
    handle(signal);
  }

  /**
   * Once the chosen path carries data, the channels that lost are closed: signaling always, and
   * media when direct. In relay with an upgrade session both are still needed, so nothing is
   * closed.
   */
  private void retireLosers() {
    if (retired || state == State.RELAY && upgrade != null) return;
    retired = true;
    if (state == State.DIRECT && media != null) { media.close(); media = null; }
    if (signal != null) { signal.close(); signal = null; }
  }

  private void deliver(byte[] bytes) {
    if (upgrade != null) upgrade.receiveRelay(bytes);
    else deliverApplication(bytes);
  }

  /**
   * Bytes go to events when set; otherwise a full input buffer fails the connection.
   */
  private void deliverApplication(byte[] bytes) {
    if (state == State.CLOSED || closeRequested.get()) return;
    if (events != null) events.data(bytes);
    else if (!input.append(bytes)) fail(new IOException("Application receive queue full"));
  }

  private void bufferEarly(byte[] bytes) {
    // Caps held early bytes at 1 MiB. Example: 1048000 held plus 1000 new fails.
    if (bytes.length > 1048576 - earlyBytes) fail(new IOException("Early stream full"));
    else { earlyBytes += bytes.length; early.add(bytes.clone()); }
  }

  @Override public void sendPlainData(byte[] payload,
      P2PRelayUpgradeSession.Completion completion) {
    // The payload is copied on the caller's thread so later edits cannot change queued data; the
    // path is chosen on the owner thread.
    byte[] copy = payload.clone();
    OWNER.execute(() -> {
      if (state == State.CLOSED || closeRequested.get()) {
        completion.done(new IOException("Connection closed"));
      } else if (upgrade != null && (state == State.RELAY || state == State.DIRECT)) {
        upgrade.sendApplication(copy, completion);
      } else if (state == State.DIRECT && peer != null) {
        peer.send(copy, completion::done);
      } else if (state == State.RELAY && media != null) {
        media.send(copy, completion);
      } else {
        completion.done(new IOException("Path not committed"));
      }
    });
  }

  /**
   * A completion for blocking writes; only the first done call records its error and opens the
   * latch, so a late completion cannot replace the error already seen.
   */
  private static final class Waiter implements P2PRelayUpgradeSession.Completion {
    volatile IOException error;
    final CountDownLatch done = new CountDownLatch(1);
    final AtomicBoolean finished = new AtomicBoolean();
    @Override public void done(IOException value) {
      if (finished.compareAndSet(false, true)) { error = value; done.countDown(); }
    }
  }

  private final InputStream publicInput = new InputStream() {
    // Reads block on the input buffer, which the owner thread fills, so reading on the owner is
    // refused.
    private void guardOwner() throws IOException {
      if (Thread.currentThread() == ownerThread) {
        throw new IOException("Blocking read on protocol owner");
      }
    }
    @Override public int read() throws IOException {
      guardOwner();
      return input.read();
    }

    @Override public int read(byte[] buffer, int offset, int length)
        throws IOException {
      guardOwner();
      return input.read(buffer, offset, length);
    }

    @Override public void close() { P2PRemoteConnection.this.close(); }
  };

  private final OutputStream output = new OutputStream() {
    @Override public void write(int value) throws IOException {
      write(new byte[] {(byte) value}, 0, 1);
    }

    // Writes run one at a time and each waits up to 75 seconds for its completion; a timeout or
    // interrupt closes the whole connection.
    @Override public void write(byte[] buffer, int offset, int length)
        throws IOException {
      if (Thread.currentThread() == ownerThread) {
        throw new IOException("Blocking write on protocol owner");
      }
      synchronized (this) {
        if (buffer == null) throw new NullPointerException();
        if (offset < 0 || length < 0 || offset > buffer.length - length) {
          throw new IndexOutOfBoundsException();
        }
        if (length == 0) return;
        if (length > 1_000_000) throw new IOException("Application write too large");
        if (isClosed()) {
          throw failure == null ? new IOException("Connection closed") : failure;
        }
        Waiter waiter = new Waiter();
        publicWrites.add(waiter);
        sendPlainData(Arrays.copyOfRange(buffer, offset, offset + length), waiter);
        try {
          if (!waiter.done.await(75, TimeUnit.SECONDS)) {
            close();
            throw new SocketTimeoutException("Remote write timed out");
          }
          if (waiter.error != null) throw waiter.error;
        } catch (InterruptedException exception) {
          Thread.currentThread().interrupt();
          close();
          throw new InterruptedIOException();
        } finally {
          publicWrites.remove(waiter);
        }
      }
    }
    @Override public void close() { P2PRemoteConnection.this.close(); }
  };

  /**
   * Records the error and wakes readers and waiting writers at once, then tears down; it is called
   * on the owner thread.
   */
  private void fail(IOException error) {
    diagnostic("transport failure phase=" + state);
    failure = error; closeRequested.set(true); input.end(error);
    for (Waiter waiter : publicWrites) waiter.done(error);
    closeOnOwner(error);
  }

  /**
   * Runs at most once, since it returns when CLOSED. The state is set before channels close so
   * their callbacks see CLOSED and do nothing. A direct path from the regular gate with a bound
   * port of 1024 or more is kept as a port hint for the next attempt.
   */
  private void closeOnOwner(IOException error) {
    if (state == State.CLOSED) return;
    int authenticatedPort = localBoundPort();
    if (state == State.DIRECT && gated && peerRegular && authenticatedPort >= 1024) {
      PortHints.store(invitation, authenticatedPort);
    }
    state = State.CLOSED; deadline++;
    for (ScheduledFuture<?> timer : timers) timer.cancel(false);
    timers.clear();
    if (punch != null) { punch.close(); punch = null; }
    pendingPunchRTC.clear(); pendingPunchBytes = 0;
    if (upgrade != null) { upgrade.stop(); upgrade = null; }
    if (media != null) { media.close(); media = null; }
    if (signal != null) { signal.close(); signal = null; }
    if (peer != null) { peer.close(); peer = null; }
    early.clear(); earlyBytes = 0; signalingInput = new byte[0];
    invitation.destroy(); if (signalInvitation != null) signalInvitation.destroy();
    readyLatch.countDown();
    if (events != null) events.closed(error == null ? new IOException("Connection closed") : error);
  }

  @Override public void close() {
    // Only the first call from any thread acts; waiters are woken immediately and teardown is
    // queued to the owner.
    if (!closeRequested.compareAndSet(false, true)) return;
    IOException error = new IOException("Connection closed");
    failure = error; input.end(error);
    for (Waiter waiter : publicWrites) waiter.done(error);
    readyLatch.countDown(); OWNER.execute(() -> closeOnOwner(error));
  }

  /**
   * True only while relay is the route and the billing account's generation still matches the one
   * captured at connect.
   */
  boolean hasMeteredRelay() {
    return billingAccount != null && billingGeneration == billingAccount.accountGeneration()
        && "relay".equals(route) && !isClosed();
  }

  void closeExhaustedRelay(ProductAccount account, long generation) {
    // Checked on the owner so the state and account are read consistently; any mismatch leaves the
    // connection open.
    OWNER.execute(() -> {
      if (state == State.RELAY && billingAccount == account
          && billingGeneration == generation
          && generation == account.accountGeneration()) close();
    });
  }

  @Override public boolean isClosed() { return closeRequested.get(); }
  @Override public String selectedRoute() { return route; }
  @Override public int localBoundPort() {
    // With an upgrade session the session's bound port is reported; without a peer it is 0.
    if (upgrade != null) return upgrade.reusableBoundPort();
    if (peer == null) return 0; return peer.localBoundPort();
  }
  @Override public String pathDescription() { return description; }
  @Override public void setPathListener(RemoteTransport.PathListener listener) {
    pathListener = listener;
    // Reports the current path once, unless the listener was replaced in the meantime.
    OWNER.execute(() -> { if (!isClosed() && listener == pathListener) notifyPath(); });
  }
  private void notifyPath() {
    RemoteTransport.PathListener listener = pathListener;
    if (listener != null) listener.changed(description);
    // The logged route is relay, a route starting with P2P, or unselected.
    String selected = route.equals("relay") || route.startsWith("P2P") ? route : "unselected";
    diagnostic("selected transport " + selected);
  }
  @Override public void setUpgradeAllowed(boolean value) {
    OWNER.execute(() -> {
      allowed = value;
      if (upgrade != null) upgrade.setAllowed(value);
    });
  }
  @Override public InputStream getInputStream() { return publicInput; }
  @Override public InetAddress getInetAddress() { return address; }
  @Override public void setSoTimeout(int timeout) throws SocketException {
    if (timeout < 0) throw new SocketException("Invalid timeout");
    input.timeout(timeout);
  }
  @Override public OutputStream getOutputStream() { return output; }

  /**
   * Finished timers are pruned before each new one; the action is skipped if the connection has
   * closed.
   */
  private void later(long delay, Runnable action) {
    for (Iterator<ScheduledFuture<?>> i = timers.iterator(); i.hasNext();) {
      if (i.next().isDone()) i.remove();
    }
    ScheduledFuture<?> timer = OWNER.schedule(() -> {
      if (state != State.CLOSED) action.run();
    }, delay, TimeUnit.MILLISECONDS);
    timers.add(timer);
  }

  /**
   * Events are cut to 512 characters and only the last 16 kept in the snapshot; they are also
   * logged and forwarded to a parent connection.
   */
  private void diagnostic(String event) {
    if (event.length() > 512) event = event.substring(0, 512);
    diagnosticEvents.addLast(event);
    while (diagnosticEvents.size() > 16) diagnosticEvents.removeFirst();
    StringBuilder snapshot = new StringBuilder("P2P协商：multi8=")
        .append(multiNegotiated)
        .append(", 连续探测=")
        .append(continuousNegotiated)
        .append("\n");
    for (String value : diagnosticEvents) snapshot.append(value).append('\n');
    diagnosticSnapshot = snapshot.toString().trim();
    Log.i("XHDisplay", "p2p " + event);
    if (parentDiagnostic != null) parentDiagnostic.event(event);
  }

  /**
   * Process-wide hints from host, port and room to a local port and its nanoTime. Entries live 120
   * seconds, are removed when taken, and at most 8 are kept, the oldest inserted evicted first.
   * Example: stored at t and taken at t plus 130 seconds returns 0.
   */
  private static final class PortHints {
    private static final long TTL_NANOS = 120_000_000_000L;
    private static final Map<String, long[]> values = new LinkedHashMap<>();
    private static String key(RelayInvitation invitation) {
      return invitation.host + ":" + invitation.port + ":" + invitation.room;
    }
    static synchronized int take(RelayInvitation invitation) {
      long[] value = values.remove(key(invitation));
      // Also rejects a stored time that lies in the future.
      return value != null
          && System.nanoTime() - value[1] >= 0
          && System.nanoTime() - value[1] < TTL_NANOS
          ? (int) value[0] : 0;
    }
    static synchronized void store(RelayInvitation invitation, int port) {
      long now = System.nanoTime();
      for (Iterator<Map.Entry<String, long[]>> i = values.entrySet().iterator(); i.hasNext();) {
        long observed = i.next().getValue()[1];
        if (now - observed >= TTL_NANOS || now < observed) i.remove();
      }
      values.put(key(invitation), new long[] {port, now});
      while (values.size() > 8) values.remove(values.keySet().iterator().next());
    }
  }
}
