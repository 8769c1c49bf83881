/*
 * Checks the wake rules as static calls, with no computer involved. HostWake.ip parses dotted IPv4
 * text and returns null for anything that isn't private. parse turns a hostWake JSON record into a
 * config or null. eligible and accepts decide whether a record or a target may be used, and
 * HostWakeAvailability weighs that against the phone's current network. HostWakeSchedule.run sends
 * rounds against an injected clock and returns how many it sent. Records come fresh from record()
 * and change one field at a time through put, so each assertion isolates one rule.
 */
package com.calvanex.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.NetworkCapabilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules J12 rests on: only private IPv4 wake addresses, which records may be used, which
 * targets the phone's network holds, the rounds' schedule and when the wake offer shows.
 */
@RunWith(RobolectricTestRunner.class)
public class HostWakeRulesTest {
    /**
     * The MAC's first octet 02 has the group bit clear, so the target passes the MAC check and
     * only the two addresses are under test.
     */
    private static JSONObject target(String address, String broadcast) throws Exception {
        return new JSONObject().put("mac", "02:11:22:33:44:55").put("address", address).put("broadcast", broadcast);
    }

    private static JSONObject record() throws Exception {
        return new JSONObject().put("type", "hostWake").put("version", 1).put("hostId", "6f1c2a4e-8b0d-4f3e-9a7c-1d2e3f405162")
                .put("name", "办公Mac").put("os", "macos").put("mode", "network").put("enabled", true).put("reason", "ready")
                .put("targets", new JSONArray().put(target("10.77.9.2", "10.77.9.255")));
    }

    /**
     * Unboxes the result, so it is used only on addresses that ip accepts; a null result would
     * throw.
     */
    private static long ip(String address) { return HostWake.ip(address); }

    @Test public void wakeAddressesArePrivateIPv4Only() {
        for (String accepted : new String[] { "10.0.0.1", "172.16.0.1", "172.31.255.254", "192.168.1.10" }) {
            assertNotNull(accepted, HostWake.ip(accepted));
        }
        // These are refused: public and loopback addresses, the first address just outside
        // 172.16/12 and 192.168/16, an octet with a leading zero, three octets, and an octet over
        // 255.
        for (String refused : new String[] { "8.8.8.8", "127.0.0.1", "172.32.0.1", "192.169.0.1", "010.0.0.1", "10.0.0", "10.0.0.256" }) {
            assertNull(refused, HostWake.ip(refused));
        }
    }

    @Test public void onlyAnEnabledNetworkRecordWithTargetsIsEligible() throws Exception {
        assertTrue(HostWake.eligible(HostWake.parse(record())));
        assertFalse(HostWake.eligible(HostWake.parse(record().put("enabled", false))));
        assertFalse(HostWake.eligible(HostWake.parse(record().put("mode", "awake"))));
        assertFalse(HostWake.eligible(HostWake.parse(record().put("reason", "disabled"))));
        assertFalse(HostWake.eligible(HostWake.parse(record().put("targets", new JSONArray()))));
        // Records that do not parse: a group MAC, a public target, a nil host id.
        assertNull(HostWake.parse(record().put("targets", new JSONArray().put(target("10.77.9.2", "10.77.9.255").put("mac", "01:00:5e:00:00:01")))));
        assertNull(HostWake.parse(record().put("targets", new JSONArray().put(target("8.8.8.8", "8.8.8.255")))));
        assertNull(HostWake.parse(record().put("hostId", "00000000-0000-0000-0000-000000000000")));
    }

    @Test public void aTargetMustSitInsideTheLocalSubnetWithItsBroadcast() throws Exception {
        long local = ip("10.77.9.1");
        assertTrue(HostWake.accepts(local, 24, target("10.77.9.2", "10.77.9.255")));
        assertTrue(HostWake.accepts(local, 16, target("10.77.200.2", "10.77.255.255")));
        // The target sits in the /24, but it names the /16 broadcast.
        assertFalse(HostWake.accepts(local, 24, target("10.77.9.2", "10.77.255.255")));
        assertFalse(HostWake.accepts(local, 24, target("10.77.8.2", "10.77.8.255")));
        // The network address itself can't be a target, and the broadcast address can't be one
        // either, as the next line shows.
        assertFalse(HostWake.accepts(local, 24, target("10.77.9.0", "10.77.9.255")));
        assertFalse(HostWake.accepts(local, 24, target("10.77.9.255", "10.77.9.255")));
        assertFalse(HostWake.accepts(local, 31, target("10.77.9.0", "10.77.9.1")));
    }

    @Test public void wakeIsAvailableOnlyOnAWifiOrEthernetLanHoldingTheTarget() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        JSONObject config = HostWake.parse(record());
        // Robolectric's phone starts on its cellular network.
        assertFalse(HostWakeAvailability.available(context, config));
        // Moves the phone onto a network with that address and those transports.
        LanNamespace.phoneNetwork("10.77.9.1", NetworkCapabilities.TRANSPORT_WIFI);
        assertTrue(HostWakeAvailability.available(context, config));
        LanNamespace.phoneNetwork("10.77.9.1", NetworkCapabilities.TRANSPORT_ETHERNET);
        assertTrue(HostWakeAvailability.available(context, config));
        // A VPN alongside Wi-Fi is enough to refuse, even with the same address.
        LanNamespace.phoneNetwork("10.77.9.1", NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_VPN);
        assertFalse(HostWakeAvailability.available(context, config));
        LanNamespace.phoneNetwork("192.168.1.5", NetworkCapabilities.TRANSPORT_WIFI);
        assertFalse(HostWakeAvailability.available(context, config));
        LanNamespace.phoneNetwork("10.77.9.1", NetworkCapabilities.TRANSPORT_WIFI);
        // put changes config itself, so the record read here is the same config with enabled set
        // to false.
        assertFalse(HostWakeAvailability.available(context, config.put("enabled", false)));
    }

    /** A clock read that passes the next offset while the run checks cancellation sleeps no time. */
    @Test public void aLateClockReadStillSendsEveryRound() throws Exception {
        // After these four reads, every further call returns 20,000, well past the earlier reads.
        java.util.Iterator<Long> reads = java.util.List.of(0L, 0L, 999L, 1_001L).iterator();
        HostWakeSchedule.Clock clock = new HostWakeSchedule.Clock() {
            @Override public long now() { return reads.hasNext() ? reads.next() : 20_000L; }
            @Override public void sleep(long milliseconds) throws InterruptedException { Thread.sleep(milliseconds); }
        };
        // sleep really sleeps, so the run returns only after any waits it computes. Five is the
        // number of rounds counted as sent.
        assertEquals(5, HostWakeSchedule.run(() -> true, clock, () -> 1));
    }

    @Test public void aFinishedOrReportedAttemptNeedsNoAttention() {
        // Only the first two flags change across these three calls; the counts, the 8,000 and the
        // last false stay fixed.
        assertTrue(WakePresentationPolicy.needsAttention(true, false, 0, 0, 8_000, false));
        assertFalse(WakePresentationPolicy.needsAttention(false, false, 0, 0, 8_000, false));
        assertFalse(WakePresentationPolicy.needsAttention(true, true, 0, 0, 8_000, false));
    }
}
