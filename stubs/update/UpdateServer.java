/*
 * Stand-in for the app's update server, which can't be had here: an HTTPS server on loopback
 * serving the release catalog that AndroidUpdateChecker fetches and validates, and the download
 * its release points to. It serves a newer build than the app's (mode "newer"), only the
 * installed build ("current"), or a catalog that is not JSON ("malformed"), or it drops each
 * request unanswered ("offline"). It answers after a delay, as a server over the internet does.
 */
package update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class UpdateServer implements AutoCloseable {
    static final String PATH = "/api/display/releases/";
    private static final byte[] PACKAGE = "stand-in release package".getBytes(StandardCharsets.UTF_8);
    private final HttpsServer server;
    private final long installedBuild;
    public volatile String mode = "newer";

    public UpdateServer(int port, long installedBuild) throws Exception {
        this.installedBuild = installedBuild;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls.StandInTls.context()));
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** The base the app's system properties display.update.catalog and display.update.download take. */
    public String base() {
        return "https://localhost:" + server.getAddress().getPort() + PATH;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        System.out.println("update: " + exchange.getRequestMethod() + " " + path + " (" + mode + ")");
        try {
            Thread.sleep(300);
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
        }
        if (mode.equals("offline")) {
            exchange.close();
            return;
        }
        byte[] body;
        if (path.equals(PATH + "catalog")) {
            body = catalog().getBytes(StandardCharsets.UTF_8);
        } else if (path.equals(PATH + "1/download")) {
            body = PACKAGE;
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String catalog() {
        if (mode.equals("malformed")) return "<html>not a catalog</html>";
        long build = mode.equals("newer") ? installedBuild + 1 : installedBuild;
        return "{\"assets\":[{\"os\":\"android\",\"arch\":\"universal\",\"build\":" + build
                + ",\"id\":1,\"version\":\"1.0." + build + "\",\"minOS\":\"5.0\",\"url\":\"" + base()
                + "1/download\",\"length\":" + PACKAGE.length + ",\"sha256\":\"" + sha256(PACKAGE) + "\"}]}";
    }

    private static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        UpdateServer server = new UpdateServer(args.length > 0 ? Integer.parseInt(args[0]) : 0, 101);
        if (args.length > 1) server.mode = args[1];
        System.out.println("update server at " + server.base());
    }
}
