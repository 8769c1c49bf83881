/*
 * Drives the account screen the way a user would, by typing into labelled fields, tapping labelled
 * controls and waiting for text, then checks the outcome both in ProductAccount and in the
 * server's accounts and orders maps. Each flow test begins with open() or signIn() from the
 * inherited AccountScreen. State the app cannot produce itself, such as an entitlement or a paid
 * order, is written straight into those maps while holding the server's lock. Sign-out and
 * deletion tests read accountGeneration() first and require it to grow.
 */
package com.calvanex.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.evranex.display.wxapi.WXPayEntryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J2-J6 and J28: the account screen against the account server stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AccountScreen {
    @Test
    public void j2SignInWithAnEmailCode() throws Exception {
        open();
        type("Email address", "not-an-address");
        tap("Send Code");
        until("Enter a valid email address.");
        type("Email address", EMAIL);
        tap("Send Code");
        until("Code sent.");
        String code = code("sign-in");
        // Adds one to the first digit modulo 10, so "482913" becomes "582913" and "9…" wraps to
        // "0…". The code then differs from the real one in exactly one place and must be refused.
        type("Six-digit code", (char) ('0' + (code.charAt(0) - '0' + 1) % 10) + code.substring(1));
        tap("Sign In / Register");
        until("The code is invalid or expired.");
        type("Six-digit code", code);
        tap("Sign In / Register");
        until("Cloud Devices");
        assertEquals(EMAIL, ProductAccount.get(activity).identity().getString("identifier"));
    }

    @Test
    public void j3RegisterAndRemoveDevices() throws Exception {
        signIn();
        tap("Register This Device");
        until("android · #");
        until(" · This device");
        // After registering, the register button must be gone from the view tree, not just hidden
        // behind other text.
        assertNull(find(activity.getWindow().getDecorView(), "Register This Device"));
        click(described("Remove "));
        confirm("Remove this cloud device?");
        until("No cloud devices registered.");
        until("Register This Device");
        // The removal must also reach the server's device array for this account, not only the
        // on-screen list.
        assertEquals(0, server.accounts.get(EMAIL).getJSONArray("devices").length());
    }

    @Test
    public void j4DeleteTheAccountThenSignOut() throws Exception {
        signIn();
        ProductAccount account = ProductAccount.get(activity);
        // Captured before deletion so the later comparison proves deletion bumped the generation.
        long generation = account.accountGeneration();
        tap("Delete Account…");
        tap("Send Deletion Code");
        until("A deletion code was sent to your account email.");
        type("Deletion code", code("deletion"));
        tap("Continue Deletion…");
        confirm("Permanently delete this account and its cloud data?");
        until("Account and cloud data deleted.");
        assertNull(account.identity());
        assertTrue(server.accounts.isEmpty());
        assertTrue(account.accountGeneration() > generation);

        // A new screen has no resend cooldown, so the address signs up afresh and signs out.
        signIn();
        generation = account.accountGeneration();
        tap("Sign Out");
        until("Signed out.");
        until("Sign In with Email");
        assertNull(account.identity());
        assertTrue(account.accountGeneration() > generation);
    }

    @Test
    public void j5ProPageShowsTheEntitlement() throws Exception {
        signIn();
        tap("Pro Subscription");
        until("Purchases are unavailable");
        until("No subscription entitlements to show");
        // Only a test grants an entitlement on the stand-in.
        synchronized (server) {
            // The long literal keeps the product exact: 86,400,000 × 30 = 2,592,000,000 ms, which
            // would overflow int.
            server.accounts.get(EMAIL).put("dual_cowork_until_ms", System.currentTimeMillis() + 86_400_000L * 30);
        }
        // Going back and reopening the page makes it load the entitlement again.
        activity.onBackPressed();
        tap("Pro Subscription");
        until("Dual-host collaboration through ");
    }

    @Test
    public void j6RelayDataAndWechatTopUp() throws Exception {
        signIn();
        tap("Relay Data Top-up");
        until("Balance 100 MB");
        until("Admin credit +100 MB");
        until("¥1/GB, minimum 10 GB.");
        tap("Pay with WeChat…");
        until("Install or update WeChat first.");
        // Without WeChat the payment attempt must create no order.
        assertTrue(server.orders.isEmpty());

        // An order made for this account stays unpaid on the stand-in and shows in the history.
        ProductAccount account = ProductAccount.get(activity);
        // The order is created directly through ProductAccount for 12 GB with a fixed request id,
        // bypassing the WeChat step the screen could not complete.
        String no = account.wechatRelayPayment(account.identity().getLong("id"), account.accountGeneration(),
            "POST", "app/orders", new JSONObject().put("request_id", "request-1").put("gigabytes", 12))
            .getString("order_no");
        tap("Refresh payment and orders");
        // At ¥1/GB, 12 GB shows as ¥12.00.
        until(no + "\n12 GB · ¥12.00 · Awaiting payment confirmation");
        // Only a test sets an order paid; then its refund can be requested.
        synchronized (server) { server.orders.get(no).put("status", "paid"); }
        tap("Refresh payment and orders");
        until("Paid and credited");
        tap("Request refund…");
        confirm("Refunds are reviewed manually.");
        until("Refund request submitted.");
        assertEquals("refund_requested", server.orders.get(no).getString("status"));
    }

    @Test
    public void j28WechatCallbackFinishes() {
        // An entry activity started with an empty intent finishes during setup.
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, new Intent()).setup().get().isFinishing());
    }

}
