/*
 * Keeps the paired-host list as one JSON document, holding a "records" array, an optional
 * "pending" invitation and an optional "selected" host, encrypted with AES-GCM under an Android
 * Keystore key in private SharedPreferences. The constructor decrypts it once. Each mutating
 * method edits the in-memory doc and then calls save(), which re-encrypts and commits the whole
 * document. A scanned QR code fills "pending", credential() hands out copies, and authenticated()
 * or successful() promote the pending entry into records, while lastSuccessfulUse decides whether
 * a record is still usable. Public methods synchronize on the store, so doc is never edited
 * concurrently.
 */
package com.calvanex.display;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class LANHostStore implements LANPairingVerifier.Store {
    /**
     * Serves both as the Keystore alias and as GCM additional authenticated data, so stored
     * ciphertext decrypts only when the same label is supplied again.
     */
    private static final String ALIAS = "EvraNexSoft.LANPairing.AES.v1";
    private final SharedPreferences prefs;
    /**
     * In-memory plaintext of the whole store; find() returns live objects from it, so edits to a
     * found record change doc directly.
     */
    private JSONObject doc;
    /**
     * Cleared by save() on any failure; after that, save(), credential(), previewKey() and
     * dualLanCredential() throw, because doc may hold changes that never reached storage.
     */
    private boolean valid = true;

    LANHostStore(Context context) throws Exception {
        prefs = context.getSharedPreferences("lan-pairing-v1", Context.MODE_PRIVATE);
        String encrypted = prefs.getString("cipher", null);
        // No stored ciphertext means a first run, so the store starts empty and nothing is written
        // until the first save().
        if (encrypted == null) doc = new JSONObject().put("records", new JSONArray());
        else {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is stored separately under "iv" and decoded with an expected length of 12;
            // the tag length is 128 bits.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, LANPairing.bytes(
                prefs.getString("iv", null), 12)));
            cipher.updateAAD(ALIAS.getBytes(StandardCharsets.UTF_8));
            // doFinal checks the GCM tag, so altered ciphertext or IV fails here and construction
            // aborts rather than yielding a partial store.
            byte[] plain = cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
            // The plaintext byte array is wiped once parsed; the parsed content itself stays in
            // doc.
            try { doc = new JSONObject(new String(plain, StandardCharsets.UTF_8)); }
            finally { Arrays.fill(plain, (byte) 0); }
        }
        // Same 32-record limit that authenticated() and successful() enforce before appending.
        if (doc.getJSONArray("records").length() > 32) throw LANPairing.failure();
    }

    /**
     * Returns the existing Keystore key, or creates a 256-bit AES key limited to GCM without
     * padding, matching the cipher strings used by the constructor and save().
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded, with a null parameter, before it can be queried.
        store.load(null);
        if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
        // Stored ciphertext without its key cannot be recovered; refuse to silently replace it.
        if (prefs.contains("cipher")) throw LANPairing.failure();
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT |
            KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).setKeySize(256).build());
        return generator.generateKey();
    }

    /**
     * Encrypts the full doc on every call, so each save rewrites the whole store rather than a
     * single record.
     */
    private void save() throws Exception {
        if (!valid) throw LANPairing.failure();
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the provider generates one, which is read back with getIV() and
            // stored next to the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            cipher.updateAAD(ALIAS.getBytes(StandardCharsets.UTF_8));
            byte[] plain = doc.toString().getBytes(StandardCharsets.UTF_8);
            try {
                String encrypted = LANPairing.b64(cipher.doFinal(plain));
                // Both values go into one commit() so ciphertext and IV change together; a false
                // return counts as a failure.
                if (!prefs.edit().putString("cipher", encrypted).putString("iv", LANPairing.b64(cipher.getIV())).commit())
                    throw LANPairing.failure();
            } finally { Arrays.fill(plain, (byte) 0); }
        } catch (Exception cause) { valid = false; throw LANPairing.failure(); }
    }

    /**
     * Updates wake data only for the selected host when it already has a record; the credential()
     * call serves purely as a check and throws when the host's credential is unusable.
     */
    synchronized void acceptWake(String host, JSONObject descriptor) throws Exception {
        if (!host.equals(selected())) return;
        JSONObject record = find(host);
        if (record == null) return;
        credential(host, System.currentTimeMillis());
        JSONObject wake = HostWake.update(record.optJSONObject("wake"), descriptor,
            System.currentTimeMillis());
        // A null result from HostWake.update drops the stored wake entry.
        if (wake == null) record.remove("wake");
        else record.put("wake", wake);
        save();
    }

    synchronized JSONObject wake(String host) throws Exception {
        // credential() may return the pending invitation instead of the record, so sameKey decides
        // whether the two belong together before any wake data is returned.
        JSONObject credential = credential(host, System.currentTimeMillis());
        JSONObject record = find(host);
        if (!HostWake.sameKey(credential, record)) return null;
        return HostWake.load(record.optJSONObject("wake"), System.currentTimeMillis());
    }

    synchronized void bindRemote(String host, String identifier, String publicKey) throws Exception {
        // The identifier must be exactly 64 lowercase hex characters; the public key goes through
        // RemotePairingAttempt.bytes with length 32 for validation only, and its result is
        // discarded.
        if (identifier == null || !identifier.matches("[0-9a-f]{64}")) throw LANPairing.failure();
        RemotePairingAttempt.bytes(publicKey, 32);
        credential(host, System.currentTimeMillis());
        JSONObject record = find(host);
        // A pending invitation alone is not enough: binding requires a stored record.
        if (record == null) throw LANPairing.failure();
        record.put("remoteHostId", identifier).put("remotePublicKey", publicKey);
        save();
    }

    synchronized JSONObject remoteBinding(String host) throws Exception {
        JSONObject record = find(host);
        // Returns null unless both remote fields were stored together by bindRemote() or
        // preserveBinding().
        if (record == null || !record.has("remoteHostId") || !record.has("remotePublicKey")) return null;
        return new JSONObject().put("id", record.getString("remoteHostId"))
            .put("publicKey", record.getString("remotePublicKey"));
    }

    /**
     * Reverse lookup returning the first record whose stored remote id and public key both equal
     * the arguments; a null argument throws.
     */
    synchronized String localForRemote(String identifier, String publicKey) throws Exception {
        JSONArray records = doc.getJSONArray("records");
        for (int index = 0; index < records.length(); index++) {
            JSONObject record = records.getJSONObject(index);
            if (identifier.equals(record.optString("remoteHostId")) &&
                publicKey.equals(record.optString("remotePublicKey"))) {
                return record.getString("host");
            }
        }
        return null;
    }

    synchronized byte[] previewKey(String host) throws Exception {
        JSONObject record = find(host);
        JSONObject pending = doc.optJSONObject("pending");
        // && binds tighter than ||, so the pending clause reads as (pending exists and is for this
        // host); a host being re-paired is refused, as are non-Windows and non-live records.
        if (!valid || record == null || !"windows".equals(record.optString("os")) ||
            pending != null && host.equals(pending.optString("host")) ||
            !LANPairing.live(record.optLong("lastSuccessfulUse"), System.currentTimeMillis()))
            throw LANPairing.failure();
        return LANPairing.bytes(record.opt("key"), 32);
    }

    /**
     * Applies the same gates as previewKey() except the OS check, using the caller's clock, and
     * returns the record with its token blanked.
     */
    synchronized JSONObject dualLanCredential(String identifier, long now) throws Exception {
        JSONObject record = find(identifier);
        JSONObject pending = doc.optJSONObject("pending");
        if (!valid || record == null || pending != null && identifier.equals(pending.optString("host"))
            || !LANPairing.live(record.optLong("lastSuccessfulUse"), now)) throw LANPairing.failure();
        // Copying through toString() and re-parsing keeps callers from mutating doc.
        JSONObject copy = new JSONObject(record.toString());
        copy.put("token", "");
        return copy;
    }

    synchronized String selected() { return doc.optString("selected", null); }

    synchronized List<JSONObject> list() throws Exception {
        return LANHostListPolicy.rows(doc.getJSONArray("records"), doc.optJSONObject("pending"),
            System.currentTimeMillis());
    }

    /**
     * Linear search; getString throws if a stored record lacks "host".
     */
    private JSONObject find(String host) throws Exception {
        JSONArray records = doc.getJSONArray("records");
        for (int i = 0; i < records.length(); i++) if (host.equals(records.getJSONObject(i).getString("host")))
            return records.getJSONObject(i);
        return null;
    }
    /**
     * Parses the QR code into a new pending invitation, replacing any earlier one; a secure-login
     * offer is accepted only for a Windows host, and its host id and key are embedded as
     * "windowsLogin".
     */
    synchronized void scanUnified(String qrPayload, String secureLoginOffer) throws Exception {
        JSONObject pending = LANPairing.qr(qrPayload, System.currentTimeMillis());
        if (secureLoginOffer != null) {
            if (!"windows".equals(pending.optString("os"))) throw LANPairing.failure();
            try (SecureLoginPairing.Pairing login = SecureLoginPairing.parse(secureLoginOffer)) {
                byte[] key = login.key();
                // The raw key array is wiped once its Base64 form is in the JSON.
                try { pending.put("windowsLogin", new JSONObject().put("hostId", login.hostId)
                    .put("key", LANPairing.b64(key))); }
                finally { Arrays.fill(key, (byte) 0); }
            }
        }
        doc.put("pending", pending);
        save();
    }

    /**
     * Returns the secure-login key only when the caller's fingerprint matches the current
     * credential's key and the canonical login host equals the stored binding; returns null when
     * those match but no binding applies.
     */
    synchronized byte[] secureLoginKey(String identifier, String loginHostId, String expectedFingerprint)
        throws Exception {
        JSONObject record = credential(identifier, System.currentTimeMillis());
        // Fingerprint: SHA-256 over the UTF-8 bytes of the credential's "key" string, rendered as
        // 64 lowercase hex characters.
        byte[] actual = MessageDigest.getInstance("SHA-256").digest(
            record.getString("key").getBytes(StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder();
        // & 0xff stops negative bytes from sign-extending, so 0xff prints as "ff", and Locale.ROOT
        // keeps the digits ASCII.
        for (byte value : actual) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        // Objects.equals makes a null expected fingerprint fail instead of throwing a
        // NullPointerException.
        if (!Objects.equals(expectedFingerprint, builder.toString())) throw LANPairing.failure();
        JSONObject binding = record.optJSONObject("windowsLogin");
        if ("windows".equals(record.optString("os")) && binding != null &&
            SecureLoginPairing.canonicalHost(loginHostId).equals(binding.optString("hostId"))) {
            return LANPairing.bytes(binding.opt("key"), 32);
        }
        return null;
    }

    /**
     * Same as scanUnified() without a secure-login offer.
     */
    synchronized void scan(String payload) throws Exception {
        JSONObject pending = LANPairing.qr(payload, System.currentTimeMillis());
        doc.put("pending", pending); save();
    }

    synchronized void select(String host) throws Exception {
        if (!LANHostListPolicy.maySelect(doc.getJSONArray("records"), doc.optJSONObject("pending"), host))
            throw LANPairing.failure();
        doc.put("selected", host); save();
    }

    synchronized void forget(String host) throws Exception {
        JSONArray records = doc.getJSONArray("records");
        // Iterates backwards so that removing an entry does not shift an unvisited one into the
        // current index.
        for (int i = records.length() - 1; i >= 0; i--) if (host.equals(records.getJSONObject(i).getString("host")))
            records.remove(i);
        JSONObject pending = doc.optJSONObject("pending");
        if (pending != null && host.equals(pending.optString("host"))) doc.remove("pending");
        // Also clears any pending invitation and selection for the host, and saves even when
        // nothing matched.
        if (host.equals(selected())) doc.remove("selected");
        save();
    }

    /**
     * When a host is selected, only that host gets a credential. Pending invitations are returned
     * in full while unexpired. Records never used successfully keep their token until expiry.
     * Other records must pass LANPairing.live and come back with the token blanked.
     */
    @Override public synchronized JSONObject credential(String host, long now) throws Exception {
        if (!valid) throw LANPairing.failure();
        if (selected() != null && !host.equals(selected())) throw LANPairing.failure();
        JSONObject pending = doc.optJSONObject("pending");
        if (pending != null && host.equals(pending.optString("host"))) {
            if (!LANPairing.invitation(pending.getLong("expires"), now)) throw LANPairing.failure();
            return new JSONObject(pending.toString());
        }
        JSONObject record = find(host);
        if (record == null) throw LANPairing.failure();
        // A record never used successfully keeps its invitation token until it expires.
        if (record.optLong("lastSuccessfulUse") == 0L && record.has("token") &&
            LANPairing.invitation(record.optLong("expires"), now))
            return new JSONObject(record.toString());
        if (!LANPairing.live(record.optLong("lastSuccessfulUse"), now)) throw LANPairing.failure();
        JSONObject copy = new JSONObject(record.toString());
        copy.put("token", ""); return copy;
    }

    /**
     * Confirms the credential used in a handshake. A matching pending invitation becomes a record
     * with lastSuccessfulUse 0, so its token and expiry survive until successful() clears them.
     * Otherwise the stored record is only checked, and nothing is saved.
     */
    @Override public synchronized void authenticated(JSONObject credential) throws Exception {
        if (!credential.getString("host").equals(selected())) throw LANPairing.failure();
        JSONObject pending = doc.optJSONObject("pending");
        if (pending != null && pending.getString("host").equals(credential.getString("host"))) {
            if (!pending.getString("key").equals(credential.getString("key")) ||
                !pending.getString("token").equals(credential.getString("token")) ||
                !LANPairing.invitation(pending.getLong("expires"), System.currentTimeMillis()))
                throw LANPairing.failure();
            JSONArray records = doc.getJSONArray("records");
            JSONObject next = new JSONObject(pending.toString()).put("lastSuccessfulUse", 0);
            JSONObject existing = find(next.getString("host"));
            preserveBinding(existing, next);
            // An existing record for the same host is replaced in place; only a new host counts
            // against the 32-record limit.
            for (int i = 0; i < records.length(); i++) if (next.getString("host").equals(records.getJSONObject(i)
                .optString("host"))) { records.put(i, next); doc.remove("pending"); save(); return; }
            if (records.length() >= 32) throw LANPairing.failure();
            records.put(next); doc.remove("pending"); save(); return;
        }
        JSONObject record = find(credential.getString("host")); long now = System.currentTimeMillis();
        // Passes when the key matches and either the record is live, or it was never used and the
        // token matches within its invitation window.
        if (record == null || !record.getString("key").equals(credential.getString("key")) ||
            !LANPairing.live(record.optLong("lastSuccessfulUse"), now) && (record.optLong("lastSuccessfulUse") != 0 ||
            !record.optString("token").equals(credential.optString("token")) ||
            !LANPairing.invitation(record.optLong("expires"), now))) throw LANPairing.failure();
    }

    /**
     * Each carry-over is gated by ComputerListPolicy.mayPreserveBinding on the old and new host
     * and key; windowsLogin is copied only when the replacement has none, whereas wake and the
     * remote pair overwrite.
     */
    private static void preserveBinding(JSONObject existing, JSONObject replacement) throws Exception {
        if (existing != null && !replacement.has("windowsLogin") &&
            ComputerListPolicy.mayPreserveBinding(existing.optString("host"), existing.optString("key"),
                replacement.optString("host"), replacement.optString("key")) &&
            existing.has("windowsLogin")) {
            replacement.put("windowsLogin", existing.getJSONObject("windowsLogin"));
        }
        if (existing != null && ComputerListPolicy.mayPreserveBinding(
            existing.optString("host"), existing.optString("key"),
            replacement.optString("host"), replacement.optString("key")) &&
            existing.has("wake")) replacement.put("wake", existing.getJSONObject("wake"));
        if (existing != null && ComputerListPolicy.mayPreserveBinding(
            existing.optString("host"), existing.optString("key"),
            replacement.optString("host"), replacement.optString("key")) &&
            existing.has("remoteHostId") && existing.has("remotePublicKey")) {
            replacement.put("remoteHostId", existing.getString("remoteHostId"))
                .put("remotePublicKey", existing.getString("remotePublicKey"));
        }
    }

    /**
     * Records a successful connection. A pending invitation becomes a record with token and expiry
     * removed and lastSuccessfulUse set to now. For an existing record the first success clears
     * its invitation fields, and later ones refresh the timestamp.
     */
    synchronized void successful(String host) throws Exception {
        long now = System.currentTimeMillis(); JSONObject record = find(host);
        JSONObject pending = doc.optJSONObject("pending");
        if (pending != null && host.equals(pending.optString("host"))) {
            if (!LANPairing.invitation(pending.getLong("expires"), now)) throw LANPairing.failure();
            JSONObject accepted = new JSONObject(pending.toString());
            preserveBinding(record, accepted);
            accepted.remove("token"); accepted.remove("expires"); accepted.put("lastSuccessfulUse", now);
            JSONArray records = doc.getJSONArray("records");
            if (record == null) {
                if (records.length() >= 32) throw LANPairing.failure();
                records.put(accepted);
            } else for (int i = 0; i < records.length(); i++)
                if (host.equals(records.getJSONObject(i).optString("host"))) records.put(i, accepted);
            doc.remove("pending");
        } else {
            if (record == null) throw LANPairing.failure();
            long last = record.optLong("lastSuccessfulUse");
            if (!LANPairing.successfulAllowed(last, record.optLong("expires"), now))
                throw LANPairing.failure();
            if (last == 0L) {
                record.remove("token"); record.remove("expires"); record.put("lastSuccessfulUse", now);
            } else if (now - last >= 60000L) record.put("lastSuccessfulUse", now);
            else return;
        }
        save();
    }
}
