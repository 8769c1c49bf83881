/*
 * Sends wake packets to the configured targets over the active LAN and returns a user-facing
 * status message, or null when the attempt was cancelled or interrupted. After the config and
 * network checks, one UDP socket bound to the active network is handed to HostWakeSchedule. Each
 * round rebuilds the same-subnet check from fresh link properties and sends to the broadcast and
 * host addresses. Cancellation comes from the caller's supplier or from a change of active
 * network; it stops sending and suppresses the message.
 */
package com.calvanex.display;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class HostWakeSender {
    static String send(Context context, JSONObject config, BooleanSupplier current) {
        // Null means no message, so the caller shows nothing when the attempt is already
        // cancelled.
        if (!current.getAsBoolean()) return null;
        JSONObject parsed = HostWake.parse(config);
        if (!HostWake.eligible(parsed)) return "尚无可用的局域网唤醒配置，请先在电脑端开启并连接一次；正在继续等待电脑连接。";
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            android.net.Network network = connectivity == null ? null : connectivity.getActiveNetwork();
            NetworkCapabilities capabilities = network == null ? null : connectivity.getNetworkCapabilities(network);
            if (capabilities == null || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
                return "请连接电脑所在的 Wi-Fi/以太网后重试唤醒；正在继续等待电脑连接。";
            }
            android.net.Network lanNetwork = network;
            // Sending stops once the selection is dropped or the active network changes.
            BooleanSupplier currentLanSelection = () -> current.getAsBoolean()
                    && lanNetwork.equals(connectivity.getActiveNetwork());
            JSONArray targets = parsed.getJSONArray("targets");
            // A one-element array lets the round lambda advance a counter that is used only in the
            // log line.
            final int[] round = {0};
            int submitted;
            try (DatagramSocket socket = new DatagramSocket()) {
                // Binding routes packets through this network even if another network becomes the
                // default; the socket is closed after all rounds.
                network.bindSocket(socket);
                socket.setBroadcast(true);
                submitted = HostWakeSchedule.run(currentLanSelection, new HostWakeSchedule.Clock() {
                    @Override
                    public long now() {
                        return SystemClock.elapsedRealtime();
                    }

                    @Override
                    public void sleep(long milliseconds) throws InterruptedException {
                        Thread.sleep(milliseconds);
                    }
                }, () -> {
                    if (!currentLanSelection.getAsBoolean()) return 0;
                    // Link properties are read on every round, so an address change between rounds
                    // is picked up.
                    LinkProperties links = connectivity.getLinkProperties(lanNetwork);
                    if (links == null) return 0;
                    int sentInRound = 0;
                    // At most four targets, two destinations each and three repeats give up to 24
                    // packets per round, and 120 over the five scheduled rounds.
                    for (int index = 0; index < targets.length() && index < 4; index++) {
                        JSONObject target = targets.getJSONObject(index);
                        boolean sameSubnet = false;
                        for (LinkAddress address : links.getLinkAddresses()) {
                            Long local = HostWake.ip(address.getAddress().getHostAddress());
                            // The loop does not break; any one matching address marks the target
                            // as reachable.
                            if (local != null && HostWake.accepts(local, address.getPrefixLength(), target)) sameSubnet = true;
                        }
                        if (!sameSubnet) continue;
                        byte[] packet = HostWake.packet(target.getString("mac"));
                        for (String host : HostWakeSchedule.destinations(target.getString("broadcast"), target.getString("address"))) {
                            for (int repeat = 0; repeat < 3; repeat++) {
                                // Checked before every packet, so a network change stops a round
                                // midway and the partial count is kept.
                                if (!currentLanSelection.getAsBoolean()) return sentInRound;
                                try {
                                    // Every packet goes to port 9; a failed send is skipped
                                    // without being counted, so the remaining packets still go
                                    // out.
                                    socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(host), 9));
                                    sentInRound++;
                                } catch (IOException ignored) {
                                }
                            }
                        }
                    }
                    Log.i("XHDisplay", "LAN wake round=" + round[0]++ + " submittedPackets=" + sentInRound);
                    return sentInRound;
                });
            }
            if (submitted < 0) {
                Log.i("XHDisplay", "LAN wake cancelled: selection, lifecycle or network changed");
                return null;
            }
            Log.i("XHDisplay", "LAN wake completed submittedPackets=" + submitted + "; physical wake not yet confirmed");
            // Zero sent means no target matched the local subnets or every send failed.
            return submitted > 0
                    ? "已提交 " + submitted + " 个广播/单播兼容唤醒包，正在等待电脑响应（尚未确认唤醒）。"
                    : "当前网络与电脑不在同一局域网，或唤醒包未能发送；正在继续等待电脑连接。";
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored so the calling thread can still see it.
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception error) {
            return "局域网唤醒请求未能发送，正在继续等待电脑连接。";
        }
    }
}
