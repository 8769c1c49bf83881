/*
 * Keeps up to eight paired remote hosts as a JSON array in app-private SharedPreferences. The
 * selected host id and an owner flag are stored beside them, and the flag gates enrolling, saving
 * credentials, granting authorization and selecting. The constructor reloads and re-validates
 * everything stored, and each mutating method edits the in-memory array before calling persist,
 * which commits synchronously. Pairing codes are encrypted with an AES-GCM key held in the Android
 * Keystore, using the room id as associated data, and credential decrypts them and checks them
 * again against the stored public key.
 */
package com.calvanex.display;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RemoteHostStore {
    private static final String ALIAS = "OpenDisplay.RemotePairing.AES.v1";
    private final SharedPreferences prefs;
    private JSONArray hosts;
    private String selected;
    /**
     * When false, enroll, saveCredential, select and granting authorization throw, and credential
     * returns null.
     */
    private boolean owner;

    public static final class Host {
        public final String id, name, os, publicKey;
        public final boolean authorized, hasCredential;
        public final long lastUsed;
        private Host(JSONObject value) throws Exception {
            id = value.getString("id"); name = value.getString("name");
            os = value.getString("os"); publicKey = value.getString("publicKey");
            authorized = value.getBoolean("authorized"); hasCredential = value.has("cipher");
            lastUsed = value.optLong("lastUsed", 0);
        }
    }

    /**
     * Throws on more than eight entries, an invalid or duplicate id, or an entry missing a field
     * that Host reads. A selected id with no matching entry is dropped in memory only, until the
     * next persist.
     */
    public RemoteHostStore(Context context) throws Exception {
        prefs = context.getApplicationContext().getSharedPreferences(
            "remote-hosts-v1", Context.MODE_PRIVATE);
        hosts = new JSONArray(prefs.getString("hosts", "[]"));
        selected = prefs.getString("selected", null);
        owner = prefs.getBoolean("owner", false);
        if (hosts.length() > 8) throw failure();
        HashSet<String> ids = new HashSet<>();
        for (int i = 0; i < hosts.length(); i++) {
            JSONObject value = hosts.getJSONObject(i);
            validate(value.getString("id"), value.getString("name"), value.getString("os"),
                value.getString("publicKey"), true);
            if (!ids.add(value.getString("id"))) throw failure();
            new Host(value);
        }
        if (selected != null && index(selected) < 0) selected = null;
    }

    private static Exception failure() {
        return new Exception("Remote credential storage unavailable or invalid");
    }

    private static void validate(String id, String name, String os, String publicKey)
            throws Exception { validate(id, name, os, publicKey, false); }

    // Stored entries saved from an invitation alone may carry the "unknown" OS.
    private static void validate(String id, String name, String os, String publicKey,
            boolean storedCompatibility) throws Exception {
        // The id must be 64 lowercase hex digits, and the name must be non-blank, at most 60 chars
        // and free of control characters. The os must be macos or windows, and the publicKey must
        // be canonical base64 of exactly 32 bytes.
        if (id == null || !id.matches("[0-9a-f]{64}") || name == null || name.trim().isEmpty()
                || name.length() > 60 || (!"macos".equals(os) && !"windows".equals(os)
                && !(storedCompatibility && "unknown".equals(os)))) throw failure();
        for (int i = 0; i < name.length(); i++)
            if (Character.isISOControl(name.charAt(i))) throw failure();
        RemotePairingAttempt.bytes(publicKey, 32);
    }

    private int index(String room) throws Exception {
        for (int i = 0; i < hosts.length(); i++)
            if (hosts.getJSONObject(i).getString("id").equals(room)) return i;
        return -1;
    }

    /**
     * commit writes synchronously and reports failure. On failure only the in-memory owner flag is
     * cleared, while hosts and selected keep their unsaved changes.
     */
    private void persist() throws Exception {
        SharedPreferences.Editor editor = prefs.edit().putString("hosts", hosts.toString())
            .putBoolean("owner", owner);
        if (selected == null) editor.remove("selected"); else editor.putString("selected", selected);
        if (!editor.commit()) { owner = false; throw failure(); }
    }

    public synchronized List<Host> list() throws Exception {
        List<Host> result = new ArrayList<>();
        for (int i = 0; i < hosts.length(); i++) result.add(new Host(hosts.getJSONObject(i)));
        return Collections.unmodifiableList(result);
    }

    public synchronized Host find(String room) throws Exception {
        int index = index(room);
        return index < 0 ? null : new Host(hosts.getJSONObject(index));
    }

    public synchronized Host enroll(String room, String name, String os, String publicKey,
            boolean consent) throws Exception {
        // Re-enrolling an existing id needs the same public key; its name and os are updated and
        // any stored iv and cipher are kept. A new entry starts with lastUsed 0 and needs one of
        // the eight slots to be free.
        if (!consent || !owner) throw failure();
        validate(room, name, os, publicKey);
        int index = index(room);
        JSONObject host;
        if (index >= 0) {
            host = hosts.getJSONObject(index);
            if (!publicKey.equals(host.getString("publicKey"))) throw failure();
        } else {
            if (hosts.length() >= 8) throw failure();
            host = new JSONObject().put("id", room).put("lastUsed", 0);
            hosts.put(host);
        }
        host.put("name", name.trim()).put("os", os).put("publicKey", publicKey)
            .put("authorized", true);
        persist();
        return new Host(host);
    }

    private SecretKey key() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Reuses the existing alias. A keystore entry that yields no key throws instead of being
        // replaced.
        if (keyStore.containsAlias(ALIAS)) {
            SecretKey key = (SecretKey) keyStore.getKey(ALIAS, null);
            if (key == null) throw failure(); return key;
        }
        // A missing key with stored ciphertexts means the credentials can no longer be decrypted.
        for (int i = 0; i < hosts.length(); i++) if (hosts.getJSONObject(i).has("cipher")) throw failure();
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // No IV is supplied and randomized encryption is required, so each encryption gets a fresh
        // IV from the keystore, which saveCredential stores beside the ciphertext.
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true).setKeySize(256).build());
        return generator.generateKey();
    }

    /**
     * Binding the room id as associated data makes a ciphertext copied into another room's entry
     * fail the GCM tag check on decrypt.
     */
    private static byte[] aad(String room) {
        return ("OpenDisplay.RemotePairing.v1\n" + room).getBytes(StandardCharsets.UTF_8);
    }

    public synchronized Host saveCredential(String encoded, String nameOrNull, boolean consent)
            throws Exception {
        if (!consent || !owner) throw failure();
        RelayInvitation invitation = RelayInvitation.parse(encoded); byte[] plain = null;
        try {
            // The public key is computed from the invitation's key, so a code for a known room
            // that carries a different key is refused.
            String publicKey = RemotePairingAttempt.b64(NativeSodium.publicKey(invitation.key));
            int index = index(invitation.room);
            JSONObject existing = index < 0 ? null : hosts.getJSONObject(index);
            if (existing != null && !publicKey.equals(existing.getString("publicKey"))) throw failure();
            if (existing == null && hosts.length() >= 8) throw failure();
            // The caller's name is used first, then the existing entry's name, then a fixed prefix
            // plus the next position. For example, with two hosts stored the new one gets suffix
            // 3.
            String name = nameOrNull == null ? existing == null ? "电脑" + (hosts.length() + 1)
                : existing.getString("name") : nameOrNull;
            String os = existing == null ? "unknown" : existing.getString("os");
            validate(invitation.room, name, os, publicKey, true);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key()); byte[] iv = cipher.getIV();
            // A 12-byte IV is required because credential decodes the stored iv with exactly that
            // length.
            if (iv == null || iv.length != 12) throw failure(); cipher.updateAAD(aad(invitation.room));
            plain = invitation.encodedCode().getBytes(StandardCharsets.UTF_8);
            byte[] encrypted = cipher.doFinal(plain);
            // Works on a copy, so a failure before the array is updated leaves the stored entry
            // untouched. The put below then replaces the entry in place or appends it.
            JSONObject value = existing == null ? new JSONObject() : new JSONObject(existing.toString());
            value.put("id", invitation.room).put("name", name.trim()).put("os", os)
                .put("publicKey", publicKey).put("authorized", true)
                .put("lastUsed", existing == null ? 0l : existing.optLong("lastUsed", 0))
                .put("iv", RemotePairingAttempt.b64(iv))
                .put("cipher", RemotePairingAttempt.b64(encrypted));
            if (index < 0) hosts.put(value); else hosts.put(index, value);
            persist(); return new Host(value);
        } finally { if (plain != null) Arrays.fill(plain, (byte) 0); Arrays.fill(invitation.key, (byte) 0); }
    }

    public synchronized String credential(String room) throws Exception {
        // Returns null rather than throwing when owner is off, the room is unknown, the host is
        // not authorized or it holds no credential.
        int index = index(room); if (!owner || index < 0) return null;
        JSONObject value = hosts.getJSONObject(index); if (!value.getBoolean("authorized") || !value.has("cipher")) return null;
        byte[] iv = RemotePairingAttempt.bytes(value.get("iv"), 12), cipher = RemotePairingAttempt.bytes(value.get("cipher"), -1), plain = null; RelayInvitation invite = null;
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // Uses the stored IV, a 128-bit tag and the same room AAD. A changed ciphertext, IV or
            // room makes doFinal throw.
            c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            c.updateAAD(aad(room)); plain = c.doFinal(cipher);
            // A fresh decoder reports malformed UTF-8 as an exception instead of substituting
            // characters.
            String code = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(plain)).toString();
            invite = RelayInvitation.parse(code);
            // The decrypted code must still name this room and derive the stored public key;
            // otherwise the call throws.
            if (!room.equals(invite.room) || !RemotePairingAttempt.b64(
                    NativeSodium.publicKey(invite.key)).equals(value.getString("publicKey"))) throw failure();
            return code;
        } finally { if (plain != null) Arrays.fill(plain, (byte) 0); if (invite != null) Arrays.fill(invite.key, (byte) 0); }
    }

    public synchronized void select(String room) throws Exception {
        Host host = find(room); if (!owner || host == null || !host.authorized) throw failure();
        selected = room; hosts.getJSONObject(index(room)).put("lastUsed", System.currentTimeMillis()); persist();
    }
    public synchronized String selectedId() { return selected; }
    /**
     * Unknown ids are ignored without persisting. Removing the selected host also clears the
     * selection.
     */
    public synchronized void forget(String room) throws Exception { int i = index(room); if (i >= 0) { hosts.remove(i); if (room.equals(selected)) selected = null; persist(); } }
    public synchronized void setAuthorized(String room, boolean value) throws Exception {
        // Revoking works without the owner flag, but granting needs it.
        int i = index(room); if (i < 0) throw failure(); if (value && !owner) throw failure();
        hosts.getJSONObject(i).put("authorized", value); persist();
    }

    public synchronized boolean ownerAllowed() {
        return owner;
    }

    public synchronized void setOwnerAllowed(boolean value) throws Exception {
        // If the commit fails, persist leaves owner false even when true was requested.
        owner = value; persist();
    }
}
