package com.calvanex.display;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One end-to-end encrypted byte stream through the relay named by an invitation. The relay pairs
 * the two connections that join the same room (hex SHA-256 of the invitation key) and forwards
 * their bytes; it never holds the key.
 *
 * Wire, after TLS to the invitation's host and port: a join line
 * {"v":1,"room":...,["billing_connection":...]} and "\n", then each side's 24-byte secretstream
 * header, then records of a 4-byte big-endian length and one NativeSodium.Stream ciphertext
 * (at most 65536 plaintext bytes). Each side's first record carries the other side's header, so a
 * peer without the key, a replayed session or a connection reflected back to itself is refused
 * before any application byte is accepted.
 */
public final class SecureRelayConnection implements AutoCloseable {
    public interface SocketPublished {
        void accept(Socket socket) throws IOException;
    }

    private static final int RECORD = 65536;

    private final Socket plain;
    private final SSLSocket socket;
    private final NativeSodium.Stream push;
    private final NativeSodium.Stream pull;
    private final DataInputStream records;
    private final OutputStream raw;

    private SecureRelayConnection(Socket plain, SSLSocket socket, NativeSodium.Stream push,
            NativeSodium.Stream pull) throws IOException {
        this.plain = plain;
        this.socket = socket;
        this.push = push;
        this.pull = pull;
        records = new DataInputStream(socket.getInputStream());
        raw = socket.getOutputStream();
    }

    /**
     * Returns only once the peer has proved the invitation key; every socket is published as soon
     * as it exists so that a cancel can close it during a blocking step.
     */
    public static SecureRelayConnection connect(RelayInvitation invitation, SocketPublished published,
            String billingConnection) throws IOException {
        Socket plain = new Socket();
        SSLSocket secure = null;
        NativeSodium.Stream push = null;
        NativeSodium.Stream pull = null;
        byte[] key = invitation.key();
        try {
            if (published != null) published.accept(plain);
            plain.connect(new InetSocketAddress(invitation.host, invitation.port), 10_000);
            secure = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(plain, invitation.host, invitation.port, true);
            if (published != null) published.accept(secure);
            SSLParameters parameters = secure.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            secure.setSSLParameters(parameters);
            secure.setSoTimeout(10_000);
            secure.startHandshake();
            // The peer may join the room much later; a cancel closes the published sockets.
            secure.setSoTimeout(0);
            JSONObject join = new JSONObject().put("v", 1).put("room", invitation.room);
            if (billingConnection != null) join.put("billing_connection", billingConnection);
            push = NativeSodium.push(key);
            byte[] own = push.header();
            OutputStream output = secure.getOutputStream();
            output.write((join.toString() + "\n").getBytes(StandardCharsets.UTF_8));
            output.write(own);
            output.flush();
            DataInputStream input = new DataInputStream(secure.getInputStream());
            byte[] peer = new byte[24];
            input.readFully(peer);
            // Our own header coming back means the relay reflected this connection.
            if (Arrays.equals(peer, own)) throw new IOException("Relay peer not authenticated");
            pull = NativeSodium.pull(key, peer);
            SecureRelayConnection connection = new SecureRelayConnection(plain, secure, push, pull);
            connection.writeRecord(peer, 0, peer.length);
            byte[] proof = connection.readRecord();
            if (proof == null || !MessageDigest.isEqual(proof, own)) {
                throw new IOException("Relay peer not authenticated");
            }
            return connection;
        } catch (IOException | RuntimeException | JSONException error) {
            if (push != null) push.close();
            if (pull != null) pull.close();
            try {
                plain.close();
                if (secure != null) secure.close();
            } catch (IOException ignored) {}
            if (error instanceof EOFException) throw new IOException("Relay closed", error);
            if (error instanceof IOException) throw (IOException) error;
            throw new IOException("Relay connection failed", error);
        } finally {
            NativeSodium.memzero(key);
        }
    }

    /**
     * Reads one record; null at a clean end of stream. A record that fails authentication ends
     * the stream with an IOException.
     */
    private byte[] readRecord() throws IOException {
        int length;
        try {
            length = records.readInt();
        } catch (EOFException end) {
            return null;
        }
        if (length < 17 || length > RECORD + 17) throw new IOException("Invalid relay record");
        byte[] cipher = new byte[length];
        records.readFully(cipher);
        try {
            return pull.decrypt(cipher);
        } catch (RuntimeException error) {
            throw new IOException("Relay record rejected", error);
        }
    }

    private void writeRecord(byte[] data, int offset, int length) throws IOException {
        byte[] cipher;
        try {
            cipher = push.encrypt(Arrays.copyOfRange(data, offset, offset + length));
        } catch (RuntimeException error) {
            throw new IOException("Relay closed", error);
        }
        raw.write(ByteBuffer.allocate(4 + cipher.length).putInt(cipher.length).put(cipher).array());
    }

    private final InputStream input = new InputStream() {
        private byte[] current = new byte[0];
        private int offset;

        @Override public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override public int read(byte[] buffer, int start, int count) throws IOException {
            if (start < 0 || count < 0 || start > buffer.length - count) throw new IndexOutOfBoundsException();
            if (count == 0) return 0;
            // Empty records carry nothing, so reading goes on to the next one.
            while (offset == current.length) {
                byte[] next = readRecord();
                if (next == null) return -1;
                current = next;
                offset = 0;
            }
            int copied = Math.min(count, current.length - offset);
            System.arraycopy(current, offset, buffer, start, copied);
            offset += copied;
            return copied;
        }

        @Override public void close() throws IOException { SecureRelayConnection.this.close(); }
    };

    private final OutputStream output = new OutputStream() {
        @Override public void write(int value) throws IOException {
            write(new byte[] {(byte) value}, 0, 1);
        }

        /** Splits a write into records of at most 65536 plaintext bytes. */
        @Override public synchronized void write(byte[] buffer, int start, int count) throws IOException {
            if (start < 0 || count < 0 || start > buffer.length - count) throw new IndexOutOfBoundsException();
            for (int done = 0; done < count; done += RECORD) {
                writeRecord(buffer, start + done, Math.min(RECORD, count - done));
            }
        }

        @Override public void flush() throws IOException { raw.flush(); }

        @Override public void close() throws IOException { SecureRelayConnection.this.close(); }
    };

    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    public InetAddress getInetAddress() {
        return socket.getInetAddress();
    }

    /**
     * Closes the plain socket under TLS first: that never blocks, while a TLS close alone may wait
     * behind a stalled write.
     */
    @Override
    public void close() throws IOException {
        try {
            plain.close();
            socket.close();
        } catch (IOException ignored) {
        } finally {
            push.close();
            pull.close();
        }
    }
}
