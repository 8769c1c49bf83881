/*
 * Runs the in-app WeChat top-up panel: it builds the controls, reads the product offer and the
 * user's orders, creates an order, hands its pay parameters to the WeChat SDK and polls until the
 * order settles. All network calls go through work(), which runs one request at a time on
 * ProductAccount.WORKER and applies the result on the main thread only if the same screen,
 * foreground session and account generation are still current. The pending order for each owner is
 * kept in SharedPreferences, so a payment interrupted by leaving the app or by a crash can be
 * continued or refreshed. attach() must run before resume(), pause() or detach() take effect,
 * because active() needs offer to be set.
 */
package com.calvanex.display;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class WechatRelayRecharge {
    private static final long BYTES_PER_GB = 1_000_000_000L;
    private interface Checkout {
        JSONObject call(String method, String path, JSONObject body) throws Exception;
    }

    private interface Request {
        Runnable run(Checkout checkout) throws Exception;
    }

    private final ProductAccountActivity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Single Runnable instance so handler.removeCallbacks can cancel the scheduled refresh.
     */
    private final Runnable poll = this::refresh;
    /**
     * Starts as CHECKING so the WeChat controls stay disabled until the first product lookup sets
     * the channel.
     */
    private WechatPaymentChannel channel = WechatPaymentChannel.CHECKING;
    private boolean resumed, busy;
    /**
     * minimum and unitFen come from the last product response; screen counts detaches and
     * foregroundEpoch counts pauses, and work() compares both to drop stale results.
     */
    private int minimum, unitFen, screen, foregroundEpoch;
    private SharedPreferences pendingOrders;
    private AlertDialog confirmation;
    private long owner, generation;
    private ProductAccount account;
    private TextView title, offer, status, historyTitle;
    private EditText amount;
    private Button pay;
    private LinearLayout history;

    WechatRelayRecharge(ProductAccountActivity activity) { this.activity = activity; }

    void attach(LinearLayout root, ProductAccount account, long owner, long generation) {
        this.account = account;
        this.owner = owner;
        this.generation = generation;
        // Pending request, amount and order number are stored per owner under key(), so different
        // accounts sharing this file do not overwrite each other.
        pendingOrders = activity.getSharedPreferences("wechat-relay-checkout", Context.MODE_PRIVATE);
        root.addView(title = activity.heading(activity.t("微信充值", "WeChat Pay"), 18));
        offer = activity.label(activity.t("正在查询充值状态…", "Checking availability…"));
        root.addView(offer);
        amount = activity.field(activity.t("充值流量（GB）", "Data to buy (GB)"), InputType.TYPE_CLASS_NUMBER);
        // Eight digits matches the pattern that confirm() accepts.
        amount.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
        root.addView(amount);
        pay = activity.button(root, activity.t("微信支付…", "Pay with WeChat…"), this::confirm);
        status = activity.label("");
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(status);
        activity.button(root, activity.t("刷新付款结果与订单", "Refresh payment and orders"), this::refresh);
        historyTitle = activity.heading(activity.t("充值订单", "Top-up orders"), 16);
        historyTitle.setVisibility(android.view.View.GONE);
        root.addView(historyTitle);
        history = new LinearLayout(activity);
        history.setOrientation(LinearLayout.VERTICAL);
        root.addView(history);
        TextView attribution = activity.label("");
        attribution.setTextSize(12);
        attribution.setLinkTextColor(0xff79b6ff);
        String label = activity.t("IP 归属数据由 DB-IP 提供", "IP location data by DB-IP");
        SpannableString credit = new SpannableString(label);
        credit.setSpan(new URLSpan("https://db-ip.com/"), 0, credit.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        attribution.setText(credit);
        attribution.setMovementMethod(LinkMovementMethod.getInstance());
        root.addView(attribution);
        updateControls();
        // The first refresh loads the offer, any pending order and the history; until it returns
        // the controls show the checking state.
        refresh();
    }

    void resume() {
        resumed = true;
        channel = channel.whileRefreshing();
        // offer is null before attach() and after detach(), and updateControls would dereference
        // the views.
        if (offer != null) updateControls();
        refresh();
    }

    void pause() {
        resumed = false;
        // Any work started before this pause sees a different epoch on completion and refreshes
        // instead of applying its result.
        foregroundEpoch++;
        closeConfirmation();
        handler.removeCallbacks(poll);
    }

    void detach() {
        closeConfirmation();
        handler.removeCallbacks(poll);
        // Bumping screen makes work() discard results that land after detach, and clearing offer
        // makes active() false so no new work starts.
        screen++;
        busy = false;
        channel = WechatPaymentChannel.CHECKING;
        status = null;
        offer = null;
    }

    /**
     * The generation check stops requests and results from an account session that has since
     * changed.
     */
    private boolean active() { return resumed && offer != null && !activity.isFinishing() && !activity.isDestroyed() && generation == account.accountGeneration(); }

    private void updateControls() {
        boolean visible = channel.showsWechat();
        int visibility = visible ? View.VISIBLE : View.GONE;
        title.setVisibility(visibility);
        amount.setVisibility(visibility);
        pay.setVisibility(visibility);
        // Once a request id is saved the amount is locked to the stored gigabytes, so a retry
        // cannot change the size of the same order.
        amount.setEnabled(channel.canPay() && !busy && requestId().isEmpty());
        pay.setEnabled(channel.canPay() && !busy);
        switch (channel) {
            case READY ->
                    offer.setText(activity.t("¥1/GB，" + minimum + " GB 起售。1 GB = 10 亿字节。", "¥1/GB, minimum " + minimum + " GB. 1 GB = 1 billion bytes."));
            case NONE -> offer.setText(activity.t("无支付通道", "No payment channel"));
            case CLOSED -> offer.setText(activity.t("微信支付暂未开放", "WeChat Pay is unavailable"));
            default -> offer.setText(activity.t("正在查询充值状态…", "Checking availability…"));
        }
        pay.setText(requestId().isEmpty() ? activity.t("微信支付…", "Pay with WeChat…")
                : activity.t("继续微信付款…", "Continue to WeChat…"));
    }

    /**
     * For example owner 42 gives "42:request", "42:gb" and "42:order".
     */
    private String key(String field) { return owner + ":" + field; }
    private String requestId() { return pendingOrders.getString(key("request"), ""); }
    private int requestedGb() { return pendingOrders.getInt(key("gb"), 0); }
    private String orderNo() { return pendingOrders.getString(key("order"), ""); }

    private void clearOrder() { pendingOrders.edit().remove(key("request")).remove(key("gb")).remove(key("order")).apply(); }

    private void closeConfirmation() {
        if (confirmation != null) confirmation.dismiss();
        confirmation = null;
    }

    private static String orderPath(String orderNo) {
        // Rejects anything outside letters, digits, underscore and hyphen, so a server value
        // cannot add path segments to the request URL.
        if (!orderNo.matches("[A-Za-z0-9_-]{1,64}")) throw new IllegalArgumentException("Invalid order number");
        return "orders/" + orderNo;
    }

    private void work(Request request) {
        if (!active() || busy) return;
        // The screen, epoch, account, owner and generation are copied now so the worker calls and
        // the later staleness checks use the values from when the request began.
        int run = screen;
        int foreground = foregroundEpoch;
        ProductAccount session = account;
        long owner = this.owner;
        long generation = this.generation;
        Checkout checkout = (method, path, body) -> session.wechatRelayPayment(owner, generation, method, path, body);
        busy = true;
        // A scheduled poll is cancelled while this request runs; the completion reschedules it if
        // an order is still pending.
        handler.removeCallbacks(poll);
        updateControls();
        ProductAccount.WORKER.execute(() -> {
            Runnable finish;
            try {
                finish = request.run(checkout);
            } catch (Exception e) {
                // An unavailable payment channel switches the panel to NONE and refreshes, so the
                // WeChat controls hide; any other failure leaves the pending order stored for a
                // retry.
                finish = e instanceof ProductAccount.Failure f && f.problem == ProductAccount.Problem.PAYMENT_CHANNEL_UNAVAILABLE
                        ? () -> {
                    channel = WechatPaymentChannel.NONE;
                    closeConfirmation();
                    status.setText("");
                    // Posted so the refresh runs after this completion has updated the controls
                    // and scheduled the poll; its own work() call then cancels that poll.
                    handler.post(this::refresh);
                }
                        : () -> status.setText(activity.t("未能取得结果。请刷新订单或重试原订单。",
                        "Could not confirm the result. Refresh orders or retry the same order."));
            }
            Runnable complete = finish;
            handler.post(() -> {
                // After a detach the result is dropped and busy is left alone, because detach
                // already cleared it.
                if (run != screen) return;
                busy = false;
                if (!active()) return;
                // Paused and resumed while the request ran: the result may be out of date, so it
                // is fetched again instead of applied.
                if (foreground != foregroundEpoch) {
                    refresh();
                    return;
                }
                complete.run();
                updateControls();
                // Poll every fifteen seconds for as long as an order number is stored.
                if (!orderNo().isEmpty()) handler.postDelayed(poll, 15_000);
            });
        });
    }

    private void refresh() {
        if (!active() || busy) return;
        String pending = orderNo();
        // Each lookup swallows its own failure and returns null, so one failed endpoint does not
        // stop the others from being shown.
        work(checkout -> {
            JSONObject product = lookup(checkout, "app/product");
            JSONObject current = pending.isEmpty() ? null : lookup(checkout, orderPath(pending));
            JSONObject orders = lookup(checkout, "orders");
            return () -> {
                // With no product response the channel comes from afterNetworkError, and minimum
                // and unitFen keep their previous values.
                if (product == null) channel = channel.afterNetworkError();
                else {
                    minimum = product.optInt("min_gb");
                    unitFen = product.optInt("unit_price_fen");
                    channel = WechatPaymentChannel.fromProduct(product.optString("channel"),
                            product.optBoolean("available"), minimum, unitFen);
                }
                if (!channel.showsWechat()) closeConfirmation();
                // A saved request restores its gigabytes into the field; otherwise an empty field
                // is prefilled with the minimum when paying is possible.
                if (!requestId().isEmpty()) amount.setText(String.valueOf(requestedGb()));
                else if (amount.getText().length() == 0 && channel.canPay()) amount.setText(String.valueOf(minimum));
                if (current != null) displayPayment(current);
                if (orders != null && orders.optJSONArray("orders") != null) displayHistory(orders.optJSONArray("orders"));
            };
        });
    }

    private JSONObject lookup(Checkout checkout, String path) {
        try {
            return checkout.call("GET", path, null);
        } catch (Exception unavailable) {
            return null;
        }
    }

    private static String total(long fen) {
        // Formats fen as yuan, for example 1234 fen gives "¥12.34".
        return String.format(Locale.ROOT, "¥%d.%02d", fen / 100L, fen % 100L);    }

    private void confirm() {
        if (!active() || !channel.canPay() || busy || confirmation != null) return;
        int gb;
        try {
            String digits = amount.getText().toString().trim();
            if (!digits.matches("[0-9]{1,8}")) throw new NumberFormatException();
            // With a saved request the stored gigabytes are used and the typed digits are only
            // checked for format.
            gb = requestId().isEmpty() ? Integer.parseInt(digits) : requestedGb();
            if (gb < minimum || gb > 21_474_836) throw new NumberFormatException();
        } catch (NumberFormatException invalid) {
            amount.setError(activity.t("请输入至少 " + minimum + " GB 的整数",
                    "Enter a whole number of at least " + minimum + " GB"));
            return;
        }
        // A short-lived SDK instance with no app id is used only to test for WeChat and is
        // detached at once.
        IWXAPI checker = WXAPIFactory.createWXAPI(activity, null, true);
        boolean installed = checker.isWXAppInstalled();
        checker.detach();
        if (!installed) {
            status.setText(activity.t("请先安装或更新微信。", "Install or update WeChat first."));
            return;
        }
        activity.hideKeyboard();
        // Copied into an effectively final local for the dialog callback.
        int payable = gb;
        confirmation = new AlertDialog.Builder(activity)
                .setTitle(activity.t("确认微信充值", "Confirm WeChat top-up"))
                .setMessage(gb + " GB · " + total((long) gb * unitFen))
                .setNegativeButton(activity.t("取消", "Cancel"), null)
                .setPositiveButton(activity.t("打开微信", "Open WeChat"), (dialog, button) -> createOrder(payable))
                .show();
        // Clearing the field on dismiss lets the next confirm() or confirmRefund() open a dialog.
        confirmation.setOnDismissListener(dialog -> confirmation = null);
    }

    private void createOrder(int gb) {
        if (!active() || busy || !channel.canPay()) return;
        if (requestId().isEmpty()) {
            // commit() writes the request id synchronously before the network call, so the same
            // request_id is sent on every retry until clearOrder() removes it.
            boolean saved = pendingOrders.edit().putString(key("request"), UUID.randomUUID().toString())
                    .putInt(key("gb"), gb)
                    .commit();
            if (!saved) {
                status.setText(activity.t("无法保存订单，请稍后重试。", "Could not save the order. Try again later."));
                return;
            }
        }
        String requestId = requestId();
        work(checkout -> {
            JSONObject created = checkout.call("POST", "app/orders",
                    new JSONObject().put("request_id", requestId).put("gigabytes", gb));
            return () -> {
                String no = created.optString("order_no");
                // The reply must echo the ordered size and price, for example 5 GB at 100 fen per
                // GB needs pack_bytes 5000000000 and price_fen 500; otherwise no order number is
                // stored and WeChat is not opened.
                if (!no.matches("[A-Za-z0-9_-]{1,64}") || created.optLong("pack_bytes") != gb * BYTES_PER_GB
                        || created.optLong("price_fen") != (long) gb * unitFen) {
                    status.setText(activity.t("订单信息有误，请刷新订单。", "Order details could not be verified. Refresh orders."));
                    return;
                }
                // Stored before WeChat opens so a later refresh or poll can look this order up.
                pendingOrders.edit().putString(key("order"), no).apply();
                displayPayment(created);
                if ("pending".equals(created.optString("status"))) {
                    JSONObject params = created.optJSONObject("pay_params");
                    if (params == null || !openWechat(params)) status.setText(activity.t(
                            "微信暂时无法打开。可继续支付此订单，或刷新付款结果。",
                            "Could not open WeChat. Continue this order or refresh payment status."));
                }
            };
        });
    }

    private boolean openWechat(JSONObject params) {
        PayReq request = new PayReq();
        request.appId = params.optString("appid");
        request.partnerId = params.optString("partnerid");
        request.prepayId = params.optString("prepayid");
        request.packageValue = params.optString("package");
        request.nonceStr = params.optString("noncestr");
        request.timeStamp = params.optString("timestamp");
        request.sign = params.optString("sign");
        // Only the app-payment package value is accepted, and checkArgs must pass before any SDK
        // registration.
        if (!"Sign=WXPay".equals(request.packageValue) || !request.checkArgs()) return false;
        IWXAPI api = WXAPIFactory.createWXAPI(activity, request.appId, true);
        try {
            // Short-circuits, so registration and the pay request only happen when WeChat is
            // installed; a runtime exception from the SDK counts as failure.
            return api.isWXAppInstalled() && api.registerApp(request.appId) && api.sendReq(request);
        } catch (RuntimeException denied) {
            return false;
        } finally {
            // The SDK instance is detached whether or not the request was sent.
            api.detach();
        }
    }

    private void displayPayment(JSONObject order) {
        String state = order.optString("status");
        String label = statusLabel(state);
        status.setText(order.optString("order_no") + " · " + (label.isEmpty()
                ? activity.t("状态待确认", "Status unconfirmed") : label));
        // Only a known final status clears the stored order; pending or an unrecognised status
        // keeps it so polling continues.
        if (!"pending".equals(state) && !label.isEmpty()) {
            clearOrder();
            // Paid and refund-requested orders change the data balance, so the relay usage is
            // reloaded.
            if ("paid".equals(state) || "refund_requested".equals(state)) activity.loadRelayUsage();
        }
    }

    private String statusLabel(String state) {
        return switch (state) {
            case "paid" -> activity.t("已付款，流量已到账", "Paid and credited");
            case "pending" -> activity.t("等待付款确认", "Awaiting payment confirmation");
            case "expired" -> activity.t("订单已过期", "Expired");
            case "closed" -> activity.t("订单已关闭", "Closed");
            case "refund_requested" -> activity.t("退款待审核", "Refund awaiting review");
            case "refunded" -> activity.t("已退款", "Refunded");
            default -> "";
        };
    }

    private void displayHistory(JSONArray orders) {
        history.removeAllViews();
        // The heading hides when the server returns an empty list.
        historyTitle.setVisibility(orders.length() == 0 ? View.GONE : View.VISIBLE);
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.optJSONObject(i);
            // Entries that are not objects are skipped rather than ending the loop.
            if (order == null) continue;
            String state = order.optString("status"), no = order.optString("order_no");
            String label = statusLabel(state);
            history.addView(activity.label(no + "\n" + formatBytes(order.optLong("pack_bytes")) + " · "
                    + total(order.optLong("price_fen")) + " · " + (label.isEmpty()
                    ? activity.t("状态待确认", "Status unconfirmed") : label)));
            if ("paid".equals(state)) {
                // A refund can only be requested for an order whose status is paid.
                activity.button(history, activity.t("申请退款…", "Request refund…"),
                        () -> confirmRefund(no));
            }
        }
    }

    private String formatBytes(long amountBytes) {
        // Uses the largest whole unit, for example 2500000000 bytes is not a whole GB but is a
        // whole MB, so it shows "2500 MB".
        if (amountBytes % BYTES_PER_GB == 0) return (amountBytes / BYTES_PER_GB) + " GB";
        if (amountBytes % 1_000_000L == 0) return (amountBytes / 1_000_000L) + " MB";
        return amountBytes + " B";
    }

    private void confirmRefund(String no) {
        if (!active() || busy || confirmation != null) return;
        confirmation = new AlertDialog.Builder(activity)
                .setTitle(activity.t("申请退款", "Request refund"))
                .setMessage(activity.t(
                        "提交后由人工审核。确认退款后，仅回收该订单的剩余流量。",
                        "Refunds are reviewed manually. Only the unused data from this order is withdrawn after approval."))
                .setNegativeButton(activity.t("取消", "Cancel"), null)
                .setPositiveButton(activity.t("提交申请", "Submit request"), (dialog, button) -> work(checkout -> {
                    checkout.call("POST", orderPath(no) + "/refund-request", new JSONObject());
                    return () -> {
                        status.setText(activity.t("退款申请已提交。", "Refund request submitted."));
                        // Posted after the completion so the list is reloaded and the refunded
                        // order shows its new status.
                        handler.post(this::refresh);
                    };
                }))
                .show();
        confirmation.setOnDismissListener(dialog -> confirmation = null);
    }

}
