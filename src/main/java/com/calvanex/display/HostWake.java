/*
 * Validates, stores and merges a host's wake-on-LAN record and builds what is needed to send a
 * wake packet. parse checks a record's fields, MAC addresses and private IPv4 targets and returns
 * a copy; load wraps it in an envelope with a time and drops it after a 30-day lease; update
 * merges an incoming report into the stored envelope. eligible decides whether a stored record can
 * be used to wake, packet builds the magic packet, and accepts checks that a target lies in the
 * local subnet.
 */
package com.calvanex.display;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class HostWake {
    /**
     * 30 days in milliseconds: 2,592,000,000.
     */
    static final long LEASE = 30L * 24 * 60 * 60 * 1000;

    // Parses a dotted IPv4 address, accepting only 10/8, 172.16/12 and 192.168/16.
    static Long ip(String value) {
        // The -1 limit keeps empty trailing parts, so "10.0.0." fails; the pattern forbids signs
        // and leading zeros. The result is the packed unsigned value, kept only if its top 8, 12
        // or 16 bits match the private ranges, with 172.16/12 checked as the top 12 bits equal to
        // 172 << 4 | 1.
        try {
            String[] parts = value.split("\\.", -1);
            if (parts.length != 4) return null;
            long result = 0;
            for (String part : parts) {
                if (!part.matches("0|[1-9][0-9]{0,2}")) return null;
                int octet = Integer.parseInt(part);
                if (octet > 255) return null;
                result = (result << 8) | octet;
            }
            return result >>> 24 == 10 || result >>> 20 == ((172L << 4) | 1)
                    || result >>> 16 == ((192L << 8) | 168) ? result : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    // Builds a Wake-on-LAN magic packet for a non-zero unicast MAC address.
    static byte[] packet(String value) {
        // Six 0xFF bytes followed by the MAC repeated 16 times, 6 + 96 = 102 bytes.
        if (value == null || !value.matches("(?i)[0-9a-f]{2}(:[0-9a-f]{2}){5}")) {
            return null;
        }
        byte[] mac = new byte[6];
        byte[] packet = new byte[102];
        int accumulator = 0;
        String[] parts = value.split(":");
        for (int index = 0; index < 6; index++) {
            mac[index] = (byte) Integer.parseInt(parts[index], 16);
            accumulator |= mac[index];
        }
        // The OR of all octets is zero only for the all-zero address; the low bit of the first
        // octet marks multicast.
        if (accumulator == 0 || (mac[0] & 1) != 0) return null;
        Arrays.fill(packet, 0, 6, (byte) 0xFF);
        for (int index = 0; index < 16; index++) {
            System.arraycopy(mac, 0, packet, 6 + index * 6, 6);
        }
        return packet;
    }

    static JSONObject parse(JSONObject value) {
        try {
            // Caps the serialized record at 4,096 characters and requires type hostWake with the
            // Integer version 1.
            if (value.toString().length() > 4_096
                    || !"hostWake".equals(value.getString("type"))
                    || !(value.opt("version") instanceof Integer)
                    || value.getInt("version") != 1) return null;
            String host = value.getString("hostId");
            // The round trip through UUID rejects shortened forms such as 1-1-1-1-1, and the nil
            // UUID is refused.
            if (!UUID.fromString(host).toString().equalsIgnoreCase(host)
                    || host.equals("00000000-0000-0000-0000-000000000000")) return null;
            String name = value.getString("name");
            String reason = value.optString("reason", "");
            if (name.isEmpty() || name.length() > 80
                    || name.matches("(?s).*\\p{Cntrl}.*")
                    || reason.length() > 64 || reason.matches("(?s).*\\p{Cntrl}.*")
                    || !Arrays.asList("windows", "macos").contains(value.getString("os"))
                    || !Arrays.asList("network", "awake", "off", "unknown").contains(value.getString("mode"))
                    || !(value.get("enabled") instanceof Boolean)) return null;
            // Up to four targets, each needing a valid unicast MAC and private address and
            // broadcast; an empty list passes.
            JSONArray targets = value.getJSONArray("targets");
            if (targets.length() > 4) return null;
            for (int index = 0; index < targets.length(); index++) {
                JSONObject target = targets.getJSONObject(index);
                if (packet(target.getString("mac")) == null
                        || ip(target.getString("address")) == null
                        || ip(target.getString("broadcast")) == null) return null;
            }
            // A fresh copy, so callers can change the result without touching the input.
            return new JSONObject(value.toString());
        } catch (Exception ignored) {
            return null;
        }
    }

    static boolean eligible(JSONObject value) {
        // Usable only when enabled, in network mode, with a reason of none, ready, sleeping or
        // no-target, and at least one target.
        return value != null && value.optBoolean("enabled")
                && "network".equals(value.optString("mode"))
                && Arrays.asList("", "ready", "sleeping", "no-target")
                .contains(value.optString("reason", ""))
                && value.optJSONArray("targets") != null
                && value.optJSONArray("targets").length() > 0;
    }

    static JSONObject load(JSONObject envelope, long now) {
        if (envelope == null) return null;
        // A missing time reads as 0, making the age exceed the lease; a negative age, a time in
        // the future, is also rejected.
        long age = now - envelope.optLong("time");
        return age < 0 || age > LEASE ? null : parse(envelope.optJSONObject("record"));
    }

    // Keeps the previously known wake targets when the host reports sleeping without targets.
    static JSONObject update(JSONObject current, JSONObject incoming, long now)
            throws Exception {
        // An invalid incoming record leaves the stored envelope unchanged.
        JSONObject parsed = parse(incoming);
        if (parsed == null) return current;
        JSONObject existing = load(current, now);
        // Applies when a host that was wakeable reports itself sleeping or without targets, in
        // network or unknown mode, with an empty target list.
        if (existing != null && eligible(existing)
                && existing.optString("hostId").equalsIgnoreCase(
                parsed.optString("hostId"))
                && Arrays.asList("no-target", "sleeping")
                .contains(parsed.optString("reason", ""))
                && Arrays.asList("network", "unknown").contains(parsed.optString("mode"))
                && parsed.getJSONArray("targets").length() == 0) {
            // Restores the earlier targets and network mode but keeps the earlier time, so such a
            // report does not extend the lease.
            parsed.put("mode", "network").put("enabled", true)
                    .put("targets", existing.getJSONArray("targets"));
            return new JSONObject().put("time", current.getLong("time"))
                    .put("record", parsed);
        }
        // Otherwise the incoming record replaces the stored one, stamped with now.
        return new JSONObject().put("time", now).put("record", parsed);
    }

    static boolean sameKey(JSONObject left, JSONObject right) {
        return left != null && right != null
                && left.optString("key").equals(right.optString("key"));
    }

    static boolean accepts(long local, int prefix, JSONObject target) {
        // Prefixes 31 and 32 are rejected because they leave no host address distinct from the
        // network and broadcast addresses.
        if (prefix < 1 || prefix > 30) return false;
        Long address = ip(target.optString("address"));
        Long broadcast = ip(target.optString("broadcast"));
        long mask = (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
        long network = local & mask;
        long directed = network | (~mask & 0xFFFFFFFFL);
        return address != null && broadcast != null && (address & mask) == network
                && address != network && address != directed && broadcast == directed;
    }
}
