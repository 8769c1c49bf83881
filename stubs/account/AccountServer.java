/*
 * Stand-in for the product's account server, which can't be had here. A small HTTP server on
 * loopback answering the JSON calls of ProductAccount (and through it WechatRelayRecharge), with
 * accounts in memory. E-mail codes are printed to its output instead of mailed. A new account gets
 * the welcome 100 MB of relay data as an admin_credit entry (-Daccount.welcome.mb=N gives it N MB
 * instead, so a try soon reaches the low-balance warnings) and no Pro entitlement. The relay
 * stand-in reports the bytes it relays under a metering grant (acceptsGrant, debit): each metered
 * connection is one relay_debit entry, down to a balance of 0. WeChat top-up
 * orders are created and listed but stay unpaid: this is a billing service and it answers unpaid.
 *
 * Paths, relative to url() (the app's display.account.url), signed ones with "Authorization:
 * Bearer <token>"; errors answer {"error": "<problem>"}:
 *   POST auth/code {email} -> {challenge}             POST auth/login {email, challenge, code} -> {token, account}
 *   POST auth/logout                                  GET devices -> {devices}
 *   POST devices {name, platform} -> {id}             DELETE devices/<id>
 *   POST account/deletion-code -> {challenge}         POST account/delete {challenge, code}
 *   GET relay/usage                                   GET entitlements
 *   POST relay/metering-grant {room, billing_connection} -> {grant}
 *   GET relay/wechat/app/product                      POST relay/wechat/app/orders {request_id, gigabytes}
 *   GET relay/wechat/orders                           GET relay/wechat/orders/<no>
 *   POST relay/wechat/orders/<no>/refund-request
 * Run alone: java -cp <test classes>:<android-all jar, for org.json> account.AccountServer [port]
 */
package account;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountServer {
    private static final long MB = 1_000_000L;
    private static final long GB = 1_000_000_000L;
    private static final long CODE_LIFETIME_MS = 10 * 60_000L;

    /** Accounts by e-mail: {id, identifier, devices[], entries[], subscription_exempt?, dual_cowork_until_ms?}. */
    public final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    /** Top-up orders by number, each with its owner id and request_id. */
    public final Map<String, JSONObject> orders = new LinkedHashMap<>();
    /** Relay metering grants: grant -> {owner, room, billing_connection}. */
    public final Map<String, JSONObject> grants = new HashMap<>();
    private final Map<String, JSONObject> challenges = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final byte[] signingKey = new byte[32];
    private final HttpServer server;
    private final PrintStream log;
    private long nextId = 1;

    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String error) {
            super(error);
            this.status = status;
        }
    }

    public AccountServer(int port, PrintStream log) throws IOException {
        this.log = log;
        random.nextBytes(signingKey);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        AccountServer server = new AccountServer(args.length > 0 ? Integer.parseInt(args[0]) : 0, System.out);
        System.out.println("account server at " + server.url());
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
            synchronized (this) {
                reply = answer(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring(1),
                    text.isEmpty() ? new JSONObject() : new JSONObject(text), token);
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            reply = error(refusal.getMessage());
        } catch (Exception malformed) {
            status = 400;
            reply = error("bad_request");
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }

    private static JSONObject error(String name) {
        try {
            return new JSONObject().put("error", name);
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private JSONObject answer(String route, JSONObject body, String token) throws Exception {
        if (route.equals("POST auth/code")) {
            String email = body.getString("email");
            if (!email.matches("[^@\\s]{1,64}@[^@\\s.]+(\\.[^@\\s.]+)+") || email.length() > 254)
                throw new Refusal(400, "invalid_email");
            return new JSONObject().put("challenge", issue(email, "sign-in"));
        }
        if (route.equals("POST auth/login")) {
            String email = body.getString("email");
            redeem(body, email, "sign-in");
            JSONObject account = accounts.get(email);
            if (account == null) {
                // The welcome: 100 MB of relay data, and no Pro entitlement.
                long bytes = Math.round(Double.parseDouble(System.getProperty("account.welcome.mb", "100")) * MB);
                JSONObject welcome = new JSONObject().put("kind", "admin_credit").put("bytes", bytes)
                    .put("created_at", now());
                account = new JSONObject().put("id", nextId++).put("identifier", email)
                    .put("devices", new JSONArray()).put("entries", new JSONArray().put(welcome));
                accounts.put(email, account);
            }
            String session = hex(32);
            sessions.put(session, email);
            return new JSONObject().put("token", session).put("account", new JSONObject()
                .put("id", account.getLong("id")).put("identifier", email));
        }
        JSONObject account = accounts.get(sessions.getOrDefault(token, ""));
        if (account == null) throw new Refusal(401, "signed_out");
        String email = account.getString("identifier");
        long owner = account.getLong("id");
        JSONArray devices = account.getJSONArray("devices");
        if (route.equals("POST auth/logout")) {
            sessions.remove(token);
            return new JSONObject();
        }
        if (route.equals("GET devices")) return new JSONObject().put("devices", devices);
        if (route.equals("POST devices")) {
            long id = nextId++;
            devices.put(new JSONObject().put("id", id).put("name", body.optString("name"))
                .put("platform", body.getString("platform")).put("status", "active"));
            return new JSONObject().put("id", id);
        }
        if (route.startsWith("DELETE devices/")) {
            long id = Long.parseLong(route.substring("DELETE devices/".length()));
            for (int i = 0; i < devices.length(); i++) {
                if (devices.getJSONObject(i).getLong("id") != id) continue;
                devices.remove(i);
                return new JSONObject();
            }
            throw new Refusal(404, "device_unavailable");
        }
        if (route.equals("POST account/deletion-code")) return new JSONObject().put("challenge", issue(email, "deletion"));
        if (route.equals("POST account/delete")) {
            redeem(body, email, "deletion");
            accounts.remove(email);
            sessions.values().removeIf(email::equals);
            orders.values().removeIf(order -> order.optLong("owner") == owner);
            return new JSONObject();
        }
        if (route.equals("GET relay/usage")) return usage(account);
        if (route.equals("GET entitlements")) {
            return new JSONObject().put("subscription_exempt", account.optBoolean("subscription_exempt"))
                .put("dual_cowork_until_ms", account.optLong("dual_cowork_until_ms"));
        }
        if (route.equals("POST relay/metering-grant")) {
            String grant = hex(32);
            grants.put(grant, new JSONObject().put("owner", owner).put("room", body.getString("room"))
                .put("billing_connection", body.getString("billing_connection")));
            return new JSONObject().put("grant", grant);
        }
        if (route.equals("GET relay/wechat/app/product")) {
            return new JSONObject().put("channel", "wechat").put("available", true).put("min_gb", 10)
                .put("unit_price_fen", 100);
        }
        if (route.equals("POST relay/wechat/app/orders")) return order(owner, body);
        if (route.equals("GET relay/wechat/orders")) {
            JSONArray list = new JSONArray();
            for (JSONObject order : orders.values()) if (order.getLong("owner") == owner) list.put(order);
            return new JSONObject().put("orders", list);
        }
        if (route.startsWith("GET relay/wechat/orders/")) return owned(owner, route.substring("GET relay/wechat/orders/".length()));
        if (route.startsWith("POST relay/wechat/orders/") && route.endsWith("/refund-request")) {
            JSONObject order = owned(owner, route.substring("POST relay/wechat/orders/".length(),
                route.length() - "/refund-request".length()));
            if (!"paid".equals(order.getString("status"))) throw new Refusal(409, "not_refundable");
            return order.put("status", "refund_requested");
        }
        throw new Refusal(404, "not_found");
    }

    /** Whether this server issued the grant for that relay room and billing connection. */
    public synchronized boolean acceptsGrant(String grant, String room, String connection) {
        JSONObject issued = grants.get(grant);
        return issued != null && issued.optString("room").equals(room)
            && issued.optString("billing_connection").equals(connection);
    }

    /**
     * Debits bytes relayed under a grant from its account's relay data, into the grant's own
     * relay_debit entry, never below a balance of 0.
     */
    public synchronized void debit(String grant, long bytes) {
        JSONObject issued = grants.get(grant);
        JSONObject account = null;
        for (JSONObject candidate : accounts.values()) {
            if (issued != null && candidate.optLong("id") == issued.optLong("owner")) account = candidate;
        }
        if (account == null) return;
        try {
            long balance = usage(account).getLong("balance_bytes");
            if (balance <= 0) return;
            JSONObject entry = issued.optJSONObject("debit");
            if (entry == null) {
                entry = new JSONObject().put("kind", "relay_debit").put("bytes", 0L).put("created_at", now());
                account.getJSONArray("entries").put(entry);
                issued.put("debit", entry);
            }
            entry.put("bytes", entry.getLong("bytes") - Math.min(bytes, balance));
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Prints the code where a real server would mail it, and returns the challenge id.
     */
    private String issue(String email, String purpose) throws Exception {
        String code = String.format("%06d", random.nextInt(1_000_000));
        String id = hex(16);
        challenges.put(id, new JSONObject().put("email", email).put("purpose", purpose).put("code", code)
            .put("expires", System.currentTimeMillis() + CODE_LIFETIME_MS));
        log.println("account server: " + purpose + " code for " + email + ": " + code);
        log.flush();
        return id;
    }

    /**
     * A challenge is used up by its right code; a wrong code leaves it for another try.
     */
    private void redeem(JSONObject body, String email, String purpose) throws Exception {
        JSONObject challenge = challenges.get(body.getString("challenge"));
        if (challenge == null || !challenge.getString("email").equals(email)
                || !challenge.getString("purpose").equals(purpose)
                || challenge.getLong("expires") < System.currentTimeMillis()
                || !challenge.getString("code").equals(body.getString("code")))
            throw new Refusal(400, "invalid_code");
        challenges.remove(body.getString("challenge"));
    }

    private static JSONObject usage(JSONObject account) throws Exception {
        JSONArray entries = account.getJSONArray("entries");
        long balance = 0, used = 0;
        JSONArray newest = new JSONArray();
        for (int i = entries.length() - 1; i >= 0; i--) {
            JSONObject entry = entries.getJSONObject(i);
            balance += entry.getLong("bytes");
            if ("relay_debit".equals(entry.getString("kind"))) used -= entry.getLong("bytes");
            newest.put(entry);
        }
        return new JSONObject().put("balance_bytes", Math.max(0, balance)).put("metering_available", true)
            .put("used_bytes", used).put("entries", newest);
    }

    /**
     * One order per request_id, so a retried request gets its first order back; each new order is
     * pending with WeChat pay parameters signed by this server's key.
     */
    private JSONObject order(long owner, JSONObject body) throws Exception {
        String request = body.getString("request_id");
        for (JSONObject order : orders.values())
            if (order.getLong("owner") == owner && order.getString("request_id").equals(request)) return order;
        long gigabytes = body.getLong("gigabytes");
        if (gigabytes < 10 || gigabytes > 21_474_836) throw new Refusal(400, "invalid_amount");
        String no = "WX" + System.currentTimeMillis() + nextId++;
        JSONObject pay = new JSONObject().put("appid", "wxstandin").put("partnerid", "1900000000")
            .put("prepayid", "prepay-" + no).put("package", "Sign=WXPay").put("noncestr", hex(16))
            .put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
        byte[] sign = mac.doFinal((pay.getString("prepayid") + "\n" + pay.getString("noncestr") + "\n"
            + pay.getString("timestamp")).getBytes(StandardCharsets.UTF_8));
        StringBuilder signature = new StringBuilder();
        for (byte b : sign) signature.append(String.format("%02X", b));
        JSONObject order = new JSONObject().put("order_no", no).put("owner", owner).put("request_id", request)
            .put("status", "pending").put("pack_bytes", gigabytes * GB).put("price_fen", gigabytes * 100)
            .put("created_at", now()).put("pay_params", pay.put("sign", signature.toString()));
        orders.put(no, order);
        return order;
    }

    private JSONObject owned(long owner, String no) throws Refusal {
        JSONObject order = orders.get(no);
        if (order == null || order.optLong("owner") != owner) throw new Refusal(404, "not_found");
        return order;
    }

    private String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder text = new StringBuilder();
        for (byte b : value) text.append(String.format("%02x", b));
        return text.toString();
    }

    private static String now() { return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(); }
}
