/*
 * Runs one relay connection as an asynchronous byte channel whose Events callbacks run on the
 * caller's owner executor. start() opens a SecureRelayConnection on a shared daemon pool, then
 * reads on that same thread and forwards each chunk to Events.data. send() queues writes on a
 * private single-thread writer and reports each outcome through its Completion. Both directions
 * cap in-flight data at 1 MiB or 256 items. One ended flag, set by the first end(), cancels dial
 * attempts, closes the sockets and connection, fails unfinished writes and fires closed.
 */
package com.calvanex.display;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLSocket;

final class P2PRelayChannel implements AutoCloseable {
    interface Events {
        void ready();
        void data(byte[] data);
        void closed(IOException error);
    }

    /**
     * Cached threads suit this pool because each reader thread blocks for the whole life of its
     * connection.
     */
    private static final ExecutorService IO = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "p2p-relay-io");
        thread.setDaemon(true);
        return thread;
    });

    private final Executor owner;
    private final RelayInvitation invitation;
    private final Events events;
    private final RelayMetering metering;
    /**
     * A single thread keeps writes in submission order; shutdownNow in end() makes later
     * submissions throw RejectedExecutionException.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "p2p-relay-write");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicBoolean ended = new AtomicBoolean();
    /**
     * Bytes and items handed to owner but not yet consumed; the write pair counts items queued but
     * not yet finished, and each reservation is undone once.
     */
    private final AtomicInteger readBytes = new AtomicInteger();
    private final AtomicInteger readItems = new AtomicInteger();
    private final AtomicInteger writeBytes = new AtomicInteger();
    private final AtomicInteger writeItems = new AtomicInteger();
    /**
     * Writes not yet finished, kept so end() can fail them; Pending.finish removes entries.
     */
    private final Set<Pending> pending = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Sockets still dialing, kept so end() can close them while connect is in progress.
     */
    private final List<Socket> connecting = Collections.synchronizedList(new ArrayList<>());
    /**
     * Volatile because the reader thread sets it while send and address read it from other
     * threads.
     */
    private volatile SecureRelayConnection connection;

    P2PRelayChannel(Executor owner, RelayInvitation invitation, Events events) {
        this(owner, invitation, events, null);
    }

    P2PRelayChannel(
            Executor owner, RelayInvitation invitation,
            Events events, RelayMetering metering
    ) {
        this.owner = owner;
        this.invitation = invitation;
        this.events = events;
        this.metering = metering;
    }

    /**
     * Skipped after end(), so a closed channel is not confirmed.
     */
    void confirmMetering() {
        if (metering != null && !ended.get()) metering.confirmRelay();
    }

    void stopMetering() {
        if (metering != null) metering.close();
    }

    void start() {
        IO.execute(() -> {
            IOException failure;
            try {
                SecureRelayConnection opened = SecureRelayConnection.connect(
                        invitation,
                        socket -> {
                            if (ended.get()) {
                                socket.close();
                                throw new IOException("Attempt cancelled");
                            }
                            connecting.add(socket);
                            if (ended.get()) {
                                closeSocket(socket);
                                throw new IOException("Attempt cancelled");
                            }
                        },
                        metering == null ? null : metering.connection
                );
                connection = opened;
                connecting.clear();
                // Covers an end() that ran before connection was set, which therefore could not
                // close it.
                if (ended.get()) {
                    opened.close();
                    throw new IOException("Relay closed");
                }
                owner.execute(() -> {
                    if (!ended.get()) events.ready();
                });
                byte[] buffer = new byte[16 * 1024];
                InputStream input = opened.getInputStream();
                while (!ended.get()) {
                    int count = input.read(buffer);
                    if (count < 0) throw new EOFException("Relay closed");
                    if (count == 0) continue;
                    int queuedBytes = readBytes.addAndGet(count);
                    int queuedItems = readItems.incrementAndGet();
                    // The reservation comes before the check: with 1,040,000 bytes queued, a
                    // 16,384-byte read reaches 1,056,384, which exceeds 1,048,576. The reservation
                    // is then undone and the channel ends rather than buffering more.
                    if (queuedBytes > 1024 * 1024 || queuedItems > 256) {
                        readBytes.addAndGet(-count);
                        readItems.decrementAndGet();
                        throw new IOException("Relay receive queue full");
                    }
                    // The buffer is reused by the next read, so each callback gets its own copy.
                    byte[] copy = Arrays.copyOf(buffer, count);
                    owner.execute(() -> {
                        try {
                            if (!ended.get()) events.data(copy);
                        } finally {
                            readBytes.addAndGet(-copy.length);
                            readItems.decrementAndGet();
                        }
                    });
                }
                // Reached only after ended was set, so end() ignores this error because the first
                // caller already cleaned up.
                throw new IOException("Relay closed");
            } catch (IOException e) {
                failure = e;
            } catch (RuntimeException e) {
                failure = new IOException("Relay connection failed", e);
            } catch (Error e) {
                end(new IOException("Relay closed"));
                throw e;
            }
            end(failure);
        });
    }

    void send(byte[] data, P2PRelayUpgradeSession.Completion completion) {
        // These two cases complete at once on the caller's thread, not through owner.
        if (ended.get() || connection == null) {
            completion.done(new IOException("Relay closed"));
            return;
        }
        if (data.length == 0) {
            completion.done(null);
            return;
        }
        int queuedBytes = writeBytes.addAndGet(data.length);
        int queuedItems = writeItems.incrementAndGet();
        // Overflow is fatal: besides failing this write, it ends the channel, which fails every
        // pending write too.
        if (queuedBytes > 1024 * 1024 || queuedItems > 256) {
            writeBytes.addAndGet(-data.length);
            writeItems.decrementAndGet();
            completion.done(new IOException("Relay write queue full"));
            end(new IOException("Relay write queue full"));
            return;
        }
        Pending item = new Pending(data, completion);
        // Added before submission so end() can find it even if the writer never runs it.
        pending.add(item);
        try {
            writer.execute(() -> {
                IOException failure = null;
                try {
                    // A task still queued when end() ran checks the flag before touching the
                    // stream.
                    if (ended.get()) throw new IOException("Relay closed");
                    OutputStream output = connection.getOutputStream();
                    output.write(item.bytes);
                    output.flush();
                } catch (IOException e) {
                    failure = e;
                } catch (RuntimeException e) {
                    failure = new IOException("Relay send failed", e);
                }
                // finish takes effect only once, so whichever of this task or end() gets there
                // first reports the result.
                item.finish(failure);
                if (failure != null) end(failure);
            });
        } catch (RejectedExecutionException e) {
            item.finish(new IOException("Relay closed"));
        }
    }

    InetAddress address() {
        SecureRelayConnection active = connection;
        return active == null ? null : active.getInetAddress();
    }

    private static void closeSocket(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {}
    }

    private void end(IOException error) {
        // Only the first caller proceeds, so cleanup and closed run once whichever failure path
        // arrives first.
        if (!ended.compareAndSet(false, true)) return;
        stopMetering();
        List<Socket> underway;
        // Copying and clearing under the list's own lock keeps a concurrent add from slipping
        // between the two steps.
        synchronized (connecting) {
            underway = new ArrayList<>(connecting);
            connecting.clear();
        }
        for (Socket socket : underway) {
            if (!(socket instanceof SSLSocket)) closeSocket(socket);
        }
        // Closing an SSL socket may block, so do it off the calling thread.
        for (Socket socket : underway) {
            if (socket instanceof SSLSocket) IO.execute(() -> closeSocket(socket));
        }
        SecureRelayConnection active = connection;
        if (active != null) {
            try {
                active.close();
            } catch (IOException ignored) {}
        }
        // Interrupts a running write and drops queued tasks; the pending loop below fails the
        // dropped ones.
        writer.shutdownNow();
        // The set is copied because finish() removes items from it. It is read after the writer
        // stops, so a send that slips in now is either here or refused by the writer.
        for (Pending item : new ArrayList<>(pending)) item.finish(error);
        owner.execute(() -> events.closed(error));
    }

    @Override
    public void close() {
        end(new IOException("Relay closed"));
    }

    private final class Pending {
        final byte[] bytes;
        final P2PRelayUpgradeSession.Completion completion;
        final AtomicBoolean finished = new AtomicBoolean();

        Pending(byte[] data, P2PRelayUpgradeSession.Completion completion) {
            // Cloned so later changes to the caller's array cannot alter the bytes waiting to be
            // written.
            bytes = data.clone();
            this.completion = completion;
        }

        /**
         * Runs at most once per item, releasing its share of the write quota and posting the
         * result to owner.
         */
        void finish(IOException error) {
            if (!finished.compareAndSet(false, true)) return;
            pending.remove(this);
            writeBytes.addAndGet(-bytes.length);
            writeItems.decrementAndGet();
            owner.execute(() -> completion.done(error));
        }
    }
}
