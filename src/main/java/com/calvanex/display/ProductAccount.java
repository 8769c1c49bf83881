/*
 * The product account behind the account screen: e-mail code sign-in, cloud devices, relay data,
 * entitlements, the WeChat top-up calls and relay metering grants. Every call is JSON over HTTP(S)
 * to the account server, whose base URL is read from the system property display.account.url and
 * defaults to the product's own server. The session (token and account) and this device's
 * registration are kept in the app's private SharedPreferences. Each change of the signed-in
 * account moves accountGeneration on and closes the relay metering sockets tracked for the old one.
 */
package com.calvanex.display;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ProductAccount {
    private static final String SERVER = "https://www.display-vendor.example/api/display/account/";
    /**
     * One daemon thread for every account call; results go back to the UI thread by the callers.
     */
    static final Executor WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "product-account");
        thread.setDaemon(true);
        return thread;
    });
    private static ProductAccount instance;

    enum Problem { SIGNED_OUT, NETWORK, STORAGE, RATE_LIMIT, INVALID_EMAIL, INVALID_CODE, DEVICE_UNAVAILABLE,
        PAYMENT_CHANNEL_UNAVAILABLE }

    static final class Failure extends Exception {
        final Problem problem;

        Failure(Problem problem) {
            super(problem.name());
            this.problem = problem;
        }
    }

    /**
     * One e-mailed code as the server issued it; the code itself is checked by the server.
     */
    static final class Challenge {
        private final String id;

        private Challenge(String id) { this.id = id; }

        /**
         * The local check before any network call: exactly six digits.
         */
        boolean accepts(String code) { return code != null && code.matches("[0-9]{6}"); }
    }

    private final Context context;
    private final SharedPreferences prefs;
    private final AtomicLong generation = new AtomicLong();
    private final Set<Socket> metering = new HashSet<>();

    private ProductAccount(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("product-account-v1", Context.MODE_PRIVATE);
    }

    /**
     * One instance per application, which in a running app is one per process.
     */
    static synchronized ProductAccount get(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) instance = new ProductAccount(application);
        return instance;
    }

    /**
     * Trimmed and lower-cased, so " Me@Example.com" and "me@example.com" are one address.
     */
    static String email(String typed) { return typed.trim().toLowerCase(Locale.ROOT); }

    static long dualCoworkUntilMillis(JSONObject entitlements) {
        return entitlements.optLong("dual_cowork_until_ms");
    }

    long accountGeneration() { return generation.get(); }

    /**
     * The signed-in account {id, identifier} from local storage, or null when signed out.
     */
    JSONObject identity() throws Failure {
        JSONObject session = session();
        return session == null ? null : session.optJSONObject("account");
    }

    Challenge requestCode(String email) throws Exception {
        return new Challenge(call("POST", "auth/code", new JSONObject().put("email", email), null)
            .getString("challenge"));
    }

    void login(String email, Challenge challenge, String code) throws Exception {
        JSONObject reply = call("POST", "auth/login", new JSONObject().put("email", email)
            .put("challenge", challenge.id).put("code", code), null);
        replace(null, new JSONObject().put("token", reply.getString("token"))
            .put("account", reply.getJSONObject("account")));
    }

    /**
     * Always ends the local session; true only when the server confirmed the sign-out.
     */
    boolean logout() throws Failure {
        JSONObject session = session();
        boolean confirmed = false;
        try {
            call("POST", "auth/logout", new JSONObject(), session);
            confirmed = true;
        } catch (Exception unconfirmed) {}
        replace(session, null);
        return confirmed;
    }

    /**
     * A stored registration of this device that the list no longer holds is dropped, and the
     * caller is told to register again.
     */
    JSONArray devices() throws Exception {
        JSONObject session = signedIn();
        JSONArray rows = call("GET", "devices", null, session).getJSONArray("devices");
        String key = deviceKey(session);
        long current = prefs.getLong(key, 0);
        if (current == 0) return rows;
        for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).optLong("id") == current) return rows;
        prefs.edit().remove(key).apply();
        throw new Failure(Problem.DEVICE_UNAVAILABLE);
    }

    /**
     * This device's registration for the signed-in account; 0 when not registered.
     */
    long currentDeviceID() throws Exception {
        return prefs.getLong(deviceKey(signedIn()), 0);
    }

    void registerDevice() throws Exception {
        JSONObject session = signedIn();
        long id = call("POST", "devices", new JSONObject().put("name", Build.MODEL).put("platform", "android"),
            session).getLong("id");
        if (!prefs.edit().putLong(deviceKey(session), id).commit()) throw new Failure(Problem.STORAGE);
    }

    void revokeDevice(long id) throws Exception {
        JSONObject session = signedIn();
        call("DELETE", "devices/" + id, null, session);
        if (prefs.getLong(deviceKey(session), 0) == id) prefs.edit().remove(deviceKey(session)).apply();
    }

    Challenge requestDeletionCode() throws Exception {
        return new Challenge(call("POST", "account/deletion-code", new JSONObject(), signedIn())
            .getString("challenge"));
    }

    void deleteAccount(Challenge challenge, String code) throws Exception {
        JSONObject session = signedIn();
        call("POST", "account/delete", new JSONObject().put("challenge", challenge.id).put("code", code), session);
        prefs.edit().remove(deviceKey(session)).apply();
        replace(session, null);
    }

    JSONObject relayUsage() throws Exception { return call("GET", "relay/usage", null, signedIn()); }

    JSONObject entitlements() throws Exception { return call("GET", "entitlements", null, signedIn()); }

    long dualCoworkUntilMillis() throws Exception { return dualCoworkUntilMillis(entitlements()); }

    /**
     * Sent only while the account that opened the top-up (owner at generation) is still the
     * signed-in one, so a sign-out or account change never pays or queries for another account.
     */
    JSONObject wechatRelayPayment(long owner, long generation, String method, String path, JSONObject body)
            throws Exception {
        JSONObject session = signedIn();
        if (session.getJSONObject("account").optLong("id") != owner || generation != accountGeneration())
            throw new Failure(Problem.SIGNED_OUT);
        return call(method, "relay/wechat/" + path, body, session);
    }

    String relayMeteringGrant(String room, String connection) throws Exception {
        return call("POST", "relay/metering-grant", new JSONObject().put("room", room)
            .put("billing_connection", connection), signedIn()).getString("grant");
    }

    /**
     * False when the generation has moved on; a tracked socket is closed at the next account change.
     */
    boolean trackRelayMeteringSocket(long generation, Socket raw) {
        synchronized (metering) {
            if (generation != accountGeneration()) return false;
            return metering.add(raw);
        }
    }

    void untrackRelayMeteringSocket(Socket raw) {
        synchronized (metering) { metering.remove(raw); }
    }

    private JSONObject session() throws Failure {
        String stored = prefs.getString("session", null);
        if (stored == null) return null;
        try {
            return new JSONObject(stored);
        } catch (JSONException broken) {
            throw new Failure(Problem.STORAGE);
        }
    }

    private JSONObject signedIn() throws Failure {
        JSONObject session = session();
        if (session == null) throw new Failure(Problem.SIGNED_OUT);
        return session;
    }

    /**
     * The device registration belongs to the account, so it is kept across sign-outs by account id.
     */
    private static String deviceKey(JSONObject session) {
        return "device-" + session.optJSONObject("account").optLong("id");
    }

    /**
     * Swaps the stored session, unless expected is no longer the stored one (a later sign-in won),
     * then moves the generation on and closes the old account's metering sockets.
     */
    private synchronized void replace(JSONObject expected, JSONObject next) throws Failure {
        JSONObject stored = session();
        if (expected != null && (stored == null || !stored.optString("token").equals(expected.optString("token"))))
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (next == null) editor.remove("session");
        else editor.putString("session", next.toString());
        if (!editor.commit()) throw new Failure(Problem.STORAGE);
        synchronized (metering) {
            generation.incrementAndGet();
            for (Socket socket : metering) {
                try { socket.close(); } catch (IOException ignored) {}
            }
            metering.clear();
        }
    }

    /**
     * One request; session null sends it unsigned. Errors the server names ({"error":"invalid_code"}
     * and so on) become that Problem, and "signed_out" also ends the local session; an unreachable
     * server is NETWORK, and any other answer an IOException.
     */
    private JSONObject call(String method, String path, JSONObject body, JSONObject session) throws Exception {
        URL url = new URL(new URL(System.getProperty("display.account.url", SERVER)), path);
        int status;
        String text;
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (session != null) connection.setRequestProperty("Authorization", "Bearer " + session.getString("token"));
            try {
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                status = connection.getResponseCode();
                InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                if (input != null) {
                    try (InputStream stream = input) {
                        byte[] buffer = new byte[4096];
                        for (int count; (count = stream.read(buffer)) != -1; ) output.write(buffer, 0, count);
                    }
                }
                text = new String(output.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                connection.disconnect();
            }
        } catch (IOException unreachable) {
            throw new Failure(Problem.NETWORK);
        }
        JSONObject reply = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        if (status >= 200 && status < 300) return reply;
        for (Problem problem : Problem.values()) {
            if (!problem.name().equalsIgnoreCase(reply.optString("error"))) continue;
            if (problem == Problem.SIGNED_OUT && session != null) replace(session, null);
            throw new Failure(problem);
        }
        throw new IOException("Account server answered HTTP " + status);
    }
}
