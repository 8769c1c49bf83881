/*
 * Decides whether a LAN wake can be attempted right now, without sending anything. It requires an
 * eligible config, an active network that is Wi-Fi or Ethernet and neither VPN nor cellular, and a
 * local link address that HostWake.accepts for one of the first four targets. Any exception,
 * including a malformed targets array, yields false.
 */
package com.calvanex.display;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import org.json.JSONArray;
import org.json.JSONObject;

final class HostWakeAvailability {
    static boolean available(Context context, JSONObject config) {
        if (!HostWake.eligible(config)) return false;
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            android.net.Network network = connectivity == null ? null : connectivity.getActiveNetwork();
            if (network == null) return false;
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
            // Only a direct Wi-Fi or Ethernet link can reach the host's LAN.
            if (capabilities == null || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) return false;
            LinkProperties links = connectivity.getLinkProperties(network);
            if (links == null) return false;
            JSONArray targets = config.getJSONArray("targets");
            // Only the first four targets are checked, the same limit the sender uses.
            for (int index = 0; index < targets.length() && index < 4; index++) {
                JSONObject target = targets.getJSONObject(index);
                for (LinkAddress address : links.getLinkAddresses()) {
                    // Addresses that HostWake.ip cannot convert give null and are skipped.
                    Long local = HostWake.ip(address.getAddress().getHostAddress());
                    if (local != null && HostWake.accepts(local, address.getPrefixLength(), target)) {
                        // The active network is read again, so a network switch during the scan
                        // reports false rather than a stale match.
                        return network.equals(connectivity.getActiveNetwork());
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }
}
