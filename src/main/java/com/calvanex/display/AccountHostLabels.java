/*
 * Derives a SHA-256 hex reference from a device UUID and checks whether a JSON list of host
 * records pairs exactly one active desktop host with that reference. registered calls reference,
 * and reads only the status, platform and host_ref fields of each record.
 */
package com.calvanex.display;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountHostLabels {
    /**
     * Accepts only a canonical 8-4-4-4-12 hex UUID, case-insensitively, and lowercases it before
     * hashing so case variants give the same reference. It returns 64 lowercase hex characters, or
     * an empty string for rejected input or any hashing error.
     */
    static String reference(String deviceId) {
        try {
            if ("00000000-0000-0000-0000-000000000000".equals(deviceId)
                || deviceId == null
                || !deviceId.matches("(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
                return "";
            }
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(("SampleVendor.AccountPairedHost.v1\n" + deviceId.toLowerCase(Locale.ROOT))
                    .getBytes(StandardCharsets.UTF_8));
            StringBuilder encoded = new StringBuilder();
            for (byte value : digest) {
                encoded.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return encoded.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    static boolean registered(JSONArray records, String deviceId) {
        String expected = reference(deviceId);
        if (expected.isEmpty() || records == null) {
            return false;
        }
        int matches = 0;
        for (int index = 0; index < records.length(); index++) {
            JSONObject record = records.optJSONObject(index);
            // A record with no status field counts as active; a platform other than macos or
            // windows never matches.
            if (record != null
                && (!record.has("status") || "active".equals(record.optString("status")))
                && ("macos".equals(record.optString("platform"))
                    || "windows".equals(record.optString("platform")))
                && expected.equals(record.optString("host_ref"))) {
                matches++;
            }
        }
        // Zero matches and duplicate matches both return false.
        return matches == 1;
    }
}
