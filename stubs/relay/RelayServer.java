/*
 * Stand-in for the app's relay server, which can't be had here: TLS listeners on loopback (the
 * invitation's port and the signaling port, 9444 by default) that pair the two connections joining
 * the same room and forward their bytes both ways until either side ends. Each connection first
 * sends one join line, {"v":1,"room":<64 hex>,["billing_connection":<id>]} and "\n"
 * (SecureRelayConnection); everything after it is end-to-end encrypted and forwarded unread.
 * A third connection to a room replaces the one waiting there. close() ends every session.
 */
package relay;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RelayServer implements AutoCloseable {
    private static final Pattern ROOM = Pattern.compile("\"room\"\\s*:\\s*\"([0-9a-f]{64})\"");
    private final ServerSocket media;
    private final ServerSocket signaling;
    private final Map<String, Socket> waiting = new HashMap<>();
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    public RelayServer(int port, int signalingPort) throws Exception {
        media = listen(port);
        signaling = listen(signalingPort);
        System.out.println("relay at localhost:" + port() + ", signaling " + signalingPort());
    }

    public int port() {
        return media.getLocalPort();
    }

    public int signalingPort() {
        return signaling.getLocalPort();
    }

    private ServerSocket listen(int port) throws Exception {
        ServerSocket server = tls.StandInTls.context().getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!closed) {
                try {
                    Socket socket = server.accept();
                    open.add(socket);
                    Thread join = new Thread(() -> join(socket, server.getLocalPort()), "relay-join");
                    join.setDaemon(true);
                    join.start();
                } catch (IOException error) {
                    if (!closed) System.out.println("relay: accept failed: " + error.getMessage());
                }
            }
        }, "relay-accept");
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    private void join(Socket socket, int port) {
        Socket partner;
        String room;
        try {
            socket.setSoTimeout(30_000);
            String line = line(socket.getInputStream());
            Matcher matcher = ROOM.matcher(line);
            if (!line.startsWith("{") || !line.contains("\"v\":1") || !matcher.find()) throw new IOException("bad join");
            socket.setSoTimeout(0);
            // The room names the port too: the media and signaling listeners pair apart.
            room = port + "/" + matcher.group(1);
            synchronized (waiting) {
                partner = waiting.remove(room);
                if (partner == null || partner.isClosed()) {
                    if (partner != null) end(partner);
                    waiting.put(room, socket);
                    partner = null;
                }
            }
        } catch (IOException error) {
            System.out.println("relay: join refused: " + error.getMessage());
            end(socket);
            return;
        }
        String label = "port " + port + " room " + room.substring(room.indexOf('/') + 1, room.indexOf('/') + 9) + "…";
        if (partner == null) {
            System.out.println("relay: " + label + " waiting");
            return;
        }
        System.out.println("relay: " + label + " paired");
        pipe(partner, socket, label);
        pipe(socket, partner, label);
    }

    /** One join line of at most 1024 bytes, read byte by byte so nothing after it is consumed. */
    private static String line(InputStream input) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int value; (value = input.read()) != '\n'; line.write(value)) {
            if (value < 0 || line.size() >= 1024) throw new IOException("bad join line");
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private void pipe(Socket from, Socket to, String label) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[16 * 1024];
            try {
                InputStream input = from.getInputStream();
                OutputStream output = to.getOutputStream();
                for (int count; (count = input.read(buffer)) >= 0; ) {
                    output.write(buffer, 0, count);
                    output.flush();
                }
            } catch (IOException ignored) {
            } finally {
                if (!to.isClosed()) System.out.println("relay: " + label + " ended");
                end(from);
                end(to);
            }
        }, "relay-pipe");
        thread.setDaemon(true);
        thread.start();
    }

    private void end(Socket socket) {
        open.remove(socket);
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void close() {
        closed = true;
        try {
            media.close();
            signaling.close();
        } catch (IOException ignored) {
        }
        for (Socket socket : open) end(socket);
        System.out.println("relay: stopped");
    }

    /** Args: [port] [signaling port]; 0 picks a free port. */
    public static void main(String[] args) throws Exception {
        new RelayServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? Integer.parseInt(args[1]) : 9444);
        Thread.currentThread().join();
    }
}
