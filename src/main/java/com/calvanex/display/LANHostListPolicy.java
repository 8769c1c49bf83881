/*
 * Builds the LAN host list shown for selection and decides whether a host may be chosen. The last
 * selected host leads the list and always has the pending-offer state allowed. Other trusted hosts
 * follow, skipping any duplicate of it. Each row's live and pending flags come from LANPairing,
 * and together they pick a status label.
 */
package com.calvanex.display;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class LANHostListPolicy {
    static boolean maySelect(JSONArray trustedHosts, JSONObject lastSelected, String host) throws Exception {
        if (lastSelected != null && host.equals(lastSelected.optString("host"))) return true;
        for (int index = 0; index < trustedHosts.length(); index++) {
            if (host.equals(trustedHosts.getJSONObject(index).optString("host"))) return true;
        }
        return false;
    }

    static List<JSONObject> rows(JSONArray trustedHosts, JSONObject lastSelected, long nowMilliseconds) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        if (lastSelected != null) rows.add(row(lastSelected, true, nowMilliseconds));
        for (int index = 0; index < trustedHosts.length(); index++) {
            JSONObject host = trustedHosts.getJSONObject(index);
            if (lastSelected == null || !host.getString("host").equals(lastSelected.optString("host"))) {
                // A host counts as an unconfirmed offer when it has a token but no recorded
                // successful use; optLong gives 0 when the field is missing.
                boolean unconfirmedOffer = host.optLong("lastSuccessfulUse") == 0L && host.has("token");
                rows.add(row(host, unconfirmedOffer, nowMilliseconds));
            }
        }
        return rows;
    }

    private static JSONObject row(JSONObject host, boolean allowPendingOffer, long nowMilliseconds) throws Exception {
        boolean configured = LANPairing.live(host.optLong("lastSuccessfulUse"), nowMilliseconds);
        boolean invitation = allowPendingOffer && LANPairing.invitation(host.optLong("expires"), nowMilliseconds);
        // Pending outranks paired in the status label, and a row that is neither asks for a
        // rescan; a missing host, name or os throws.
        return new JSONObject()
                .put("host", host.getString("host"))
                .put("lastSuccessfulUse", host.optLong("lastSuccessfulUse"))
                .put("name", host.getString("name"))
                .put("os", host.getString("os"))
                .put("live", configured)
                .put("pending", invitation)
                .put("status", invitation ? "已扫码 · 等待局域网连接" : configured ? "已配对" : "需要重新扫码");
    }
}
