package com.calvanex.display;

/**
 * Static decision helpers for choosing, binding and labelling computers.
 */
final class ComputerListPolicy {

    /** Prefer the newest authenticated host; break exact ties deterministically. */
    static boolean prefer(
            boolean firstAuthenticated, long firstUpdated, String firstId,
            boolean secondAuthenticated, long secondUpdated, String secondId) {
        if (firstAuthenticated != secondAuthenticated) return firstAuthenticated;
        if (firstUpdated != secondUpdated) return firstUpdated > secondUpdated;
        // When authentication and timestamp both tie, the lower id in String.compareTo order wins.
        // Identical ids return false.
        return firstId.compareTo(secondId) < 0;
    }

    /** True only when both authenticated values are non-empty and match the legacy ones. */
    static boolean mayPreserveBinding(
            String authenticatedDeviceId, String authenticatedTransportKey,
            String legacyDeviceId, String legacyTransportKey) {
        return !authenticatedDeviceId.isEmpty()
                && !authenticatedTransportKey.isEmpty()
                && authenticatedDeviceId.equals(legacyDeviceId)
                && authenticatedTransportKey.equals(legacyTransportKey);
    }

    /** First eight characters of the id with dashes removed. */
    static String shortId(String deviceId) {
        String normalized = deviceId.replace("-", "");
        // Shorter ids are kept whole, for example "ab-cd" gives "abcd".
        return normalized.substring(0, Math.min(8, normalized.length()));
    }
}
