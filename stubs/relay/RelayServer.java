/*
 * Stand-in for the app's relay server, which can't be had here: TLS listeners on loopback (the
 * invitation's port and the signaling port, 9444 by default) that pair the two connections joining
 * the same room and forward their bytes both ways until either side ends. Each connection first
 * sends one join line, {"v":1,"room":<64 hex>,["billing_connection":<id>]} and "\n"
 * (SecureRelayConnection); everything after it is end-to-end encrypted and forwarded unread.
 * A third connection to a room replaces the one waiting there. close() ends every session.
 *
 * It is also the metering endpoint that RelayMetering reaches at the relay's own host and port:
 * a connection whose line is {"v":1,"role":"billing","room","billing_connection","billing_grant"}
 * is answered "METERING\n" when the account (setMetering; the account stand-in in the start)
 * accepts the grant, and from then on until that connection closes, every byte relayed between
 * the pair whose join named that billing_connection is debited from the grant's account.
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
    private static final Pattern CONNECTION = Pattern.compile("\"billing_connection\"\\s*:\\s*\"([0-9a-f]{32})\"");
    private static final Pattern GRANT = Pattern.compile("\"billing_grant\"\\s*:\\s*\"([0-9A-Za-z_-]{1,256})\"");

    /** The account side of metering: whether it issued a grant, and the debits. */
    public interface Metering {
        boolean accepts(String grant, String room, String connection);

        void debit(String grant, long bytes);
    }

    private volatile Metering metering;
    /** billing_connection of each joined socket whose join named one. */
    private final Map<Socket, String> billing = new ConcurrentHashMap<>();
    /** The grant of each billing_connection while its metering connection is open. */
    private final Map<String, String> metered = new ConcurrentHashMap<>();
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
            if (line.contains("\"role\":\"billing\"")) {
                meter(socket, line);
                return;
            }
            Matcher bill = CONNECTION.matcher(line);
            if (bill.find()) billing.put(socket, bill.group(1));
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
        String billed = billing.getOrDefault(socket, billing.get(partner));
        pipe(partner, socket, label, billed);
        pipe(socket, partner, label, billed);
    }

    public void setMetering(Metering account) {
        metering = account;
    }

    /** One metering connection: answered once the account accepts its grant, held until it closes. */
    private void meter(Socket socket, String line) {
        Metering account = metering;
        Matcher room = ROOM.matcher(line), connection = CONNECTION.matcher(line), grant = GRANT.matcher(line);
        if (account == null || !room.find() || !connection.find() || !grant.find()
                || !account.accepts(grant.group(1), room.group(1), connection.group(1))) {
            System.out.println("relay: metering refused");
            end(socket);
            return;
        }
        String id = connection.group(1);
        metered.put(id, grant.group(1));
        System.out.println("relay: metering " + id.substring(0, 8) + "… started");
        try {
            socket.setSoTimeout(0);
            socket.getOutputStream().write("METERING\n".getBytes(StandardCharsets.UTF_8));
            socket.getOutputStream().flush();
            while (socket.getInputStream().read() >= 0) {
                // The client holds the connection open while it is metered.
            }
        } catch (IOException ignored) {
        } finally {
            metered.remove(id);
            System.out.println("relay: metering " + id.substring(0, 8) + "… ended");
            end(socket);
        }
    }

    /** One join line of at most 1024 bytes, read byte by byte so nothing after it is consumed. */
    private static String line(InputStream input) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int value; (value = input.read()) != '\n'; line.write(value)) {
            if (value < 0 || line.size() >= 1024) throw new IOException("bad join line");
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private void pipe(Socket from, Socket to, String label, String billed) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[16 * 1024];
            try {
                InputStream input = from.getInputStream();
                OutputStream output = to.getOutputStream();
                for (int count; (count = input.read(buffer)) >= 0; ) {
                    output.write(buffer, 0, count);
                    output.flush();
                    String grant = billed == null ? null : metered.get(billed);
                    Metering account = metering;
                    if (grant != null && account != null) account.debit(grant, count);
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
        billing.remove(socket);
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
