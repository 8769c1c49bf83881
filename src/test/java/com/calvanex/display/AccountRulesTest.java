/*
 * Robolectric tests that drive the account screen and ProductAccount through the helpers inherited
 * from AccountScreen, against an AccountServer started fresh before each test. Each test types
 * into fields found by hint, taps views found by their text and waits for messages. It then checks
 * the server's printed log, its account map or ProductAccount's own state. Together they cover the
 * Send Code cooldown, the code format and its tie to one address, the top-up amount bounds, the
 * payment channel states, a device registration removed on the server, and sign-out when the
 * server ends the session.
 */
package com.calvanex.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.net.Socket;
import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules J2-J6 rest on: code cooldown, Challenge, top-up amount limits, WechatPaymentChannel, account changes. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest extends AccountScreen {
    @Test
    public void codeCooldownStartsOnlyOnceACodeWasIssued() throws Exception {
        open();
        type("Email address", "nobody");
        tap("Send Code");
        // An invalid address is refused before any request is sent, so the button must stay
        // enabled; the cooldown may only start after a code was actually sent.
        until("Enter a valid email address.");
        assertTrue(until("Send Code").isEnabled());
        type("Email address", EMAIL);
        tap("Send Code");
        until("Code sent.");
        Button send = null;
        // During the cooldown the button's label is a seconds countdown; matching both 60s and 59s
        // allows for one tick passing before the scan.
        for (View view : shown(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (view instanceof Button && ((Button) view).getText().toString().matches("(60|59)s")) send = (Button) view;
        }
        assertFalse(send.isEnabled());
        // The click itself is refused during the cooldown, not only the disabled button.
        click(send);
        settle();
        // Splitting the log on the phrase gives one more piece than there are occurrences, so
        // minus one counts the codes the server printed; for example "x sign-in code for y" splits
        // into 2 pieces, which counts 1, so the refused click sent no second request.
        assertEquals(1, printed.toString("UTF-8").split("sign-in code for").length - 1);
    }

    @Test
    public void challengeTakesSixDigitsForItsOwnAddressOnly() throws Exception {
        ProductAccount.Challenge challenge = ProductAccount.get(RuntimeEnvironment.getApplication())
            .requestCode(EMAIL);
        // A leading zero is accepted, so the code is checked as six characters rather than as a
        // number.
        assertTrue(challenge.accepts("012345"));
        // Refused: empty, five digits, seven digits, a letter inside, a leading space and
        // full-width digits, so only exactly six ASCII digits pass.
        for (String code : new String[] { "", "12345", "1234567", "12a456", " 123456", "１２３４５６" }) {
            assertFalse(code, challenge.accepts(code));
        }
        assertEquals(EMAIL, ProductAccount.email("  Me@Example.COM "));

        // A code requested for one address is refused locally once the address changed.
        open();
        type("Email address", EMAIL);
        tap("Send Code");
        until("Code sent.");
        // The code the server printed for EMAIL, typed before the address is changed.
        type("Six-digit code", code("sign-in"));
        type("Email address", "other@example.com");
        tap("Sign In / Register");
        until("Request and enter a six-digit code for this email.");
        // An empty account map shows that no sign-in reached the server.
        assertTrue(server.accounts.isEmpty());
    }

    @Test
    public void topUpAmountOutsideItsLimitsIsRefused() throws Exception {
        signIn();
        tap("Relay Data Top-up");
        // Waiting for the price line makes sure the top-up screen is showing before its field is
        // looked up.
        until("¥1/GB, minimum 10 GB.");
        EditText amount = field("Data to buy (GB)");
        // Refused inputs: empty, 9 (below the 10 GB minimum), 21474837 (one above the largest
        // amount accepted below) and "1 0" with a space inside.
        for (String typed : new String[] { "", "9", "21474837", "1 0" }) {
            amount.setText(typed);
            // Clearing the error first means a message left over from the previous try cannot make
            // the assertion pass.
            amount.setError(null);
            tap("Pay with WeChat…");
            // The typed value is the assertion message, so a failure names the input that slipped
            // through.
            assertEquals(typed, "Enter a whole number of at least 10 GB", String.valueOf(amount.getError()));
        }
        amount.setText("21474836");
        amount.setError(null);
        tap("Pay with WeChat…");
        assertNull(amount.getError());
        // With no error the flow goes on to the WeChat step, which in this test environment
        // reports WeChat missing.
        until("Install or update WeChat first.");
    }

    @Test
    public void paymentChannelIsReadyOnlyForAnOpenWechatProduct() {
        // These cases show READY needs the open flag, a channel of "wechat" or empty, a first
        // number of at least 10 (9 gives CLOSED) and a second of at least 100 (99 gives CLOSED);
        // "none" gives NONE and another name such as "alipay" gives CLOSED.
        assertEquals(WechatPaymentChannel.READY, WechatPaymentChannel.fromProduct("wechat", true, 10, 100));
        // The upper value 21,474,836 is the same largest amount the top-up screen accepts.
        assertEquals(WechatPaymentChannel.READY, WechatPaymentChannel.fromProduct("", true, 21_474_836, 100));
        assertEquals(WechatPaymentChannel.NONE, WechatPaymentChannel.fromProduct("none", true, 10, 100));
        assertEquals(WechatPaymentChannel.CLOSED, WechatPaymentChannel.fromProduct("wechat", false, 10, 100));
        assertEquals(WechatPaymentChannel.CLOSED, WechatPaymentChannel.fromProduct("wechat", true, 9, 100));
        assertEquals(WechatPaymentChannel.CLOSED, WechatPaymentChannel.fromProduct("wechat", true, 10, 99));
        assertEquals(WechatPaymentChannel.CLOSED, WechatPaymentChannel.fromProduct("alipay", true, 10, 100));
        // NONE outlasts refreshes and network errors; the others fall back to checking or closed.
        assertEquals(WechatPaymentChannel.NONE, WechatPaymentChannel.NONE.whileRefreshing().afterNetworkError());
        // A refresh turns READY into CHECKING, and a network error turns it into CLOSED.
        assertEquals(WechatPaymentChannel.CHECKING, WechatPaymentChannel.READY.whileRefreshing());
        assertEquals(WechatPaymentChannel.CLOSED, WechatPaymentChannel.READY.afterNetworkError());
    }

    @Test
    public void aRegistrationRemovedElsewhereAsksToRegisterAgain() throws Exception {
        signIn();
        tap("Register This Device");
        until(" · This device");
        // Holding the server's lock while emptying the account's device list keeps the edit from
        // racing the server's request handling.
        synchronized (server) { server.accounts.get(EMAIL).put("devices", new JSONArray()); }
        tap("Refresh List");
        // The first refresh finds this device gone and reports the expiry; the second shows the
        // plain Register button again.
        until("The previous cloud registration expired. Register this device again.");
        tap("Refresh List");
        until("Register This Device");
        // A current device ID of 0 means no registration is kept locally any more.
        assertEquals(0, ProductAccount.get(activity).currentDeviceID());
    }

    @Test
    public void anAccountChangeEndsTheOldAccountsWork() throws Exception {
        signIn();
        ProductAccount account = ProductAccount.get(activity);
        long owner = account.identity().getLong("id");
        // The generation ties work to this sign-in; once the account signs out it no longer
        // matches.
        long generation = account.accountGeneration();
        Socket metering = new Socket();
        // A socket can only be tracked while its generation is the current one.
        assertTrue(account.trackRelayMeteringSocket(generation, metering));
        // The server ending the session signs this device out too.
        synchronized (server) { server.accounts.clear(); }
        try {
            // The next call that reaches the server finds the session gone and fails with
            // SIGNED_OUT.
            account.relayUsage();
            fail();
        } catch (ProductAccount.Failure expected) {
            assertEquals(ProductAccount.Problem.SIGNED_OUT, expected.problem);
        }
        assertNull(account.identity());
        // Signing out closed the socket that was tracked under the old generation.
        assertTrue(metering.isClosed());
        // The old generation is now refused for new sockets.
        assertFalse(account.trackRelayMeteringSocket(generation, new Socket()));
        try {
            // A payment request carrying the old owner and generation is refused the same way.
            account.wechatRelayPayment(owner, generation, "GET", "orders", null);
            fail();
        } catch (ProductAccount.Failure expected) {
            assertEquals(ProductAccount.Problem.SIGNED_OUT, expected.problem);
        }
    }
}
