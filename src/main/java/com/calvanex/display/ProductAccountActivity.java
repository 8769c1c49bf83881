/*
 * Builds an account screen entirely in code: email sign-in by emailed code, a signed-in view with
 * Pro and relay service pages, a cloud device list, and account deletion. render() rebuilds the
 * whole view tree from fields such as identity, devices, service, showDeletion and busy. Every
 * server action goes through task(), which runs an Operation on ProductAccount.WORKER, re-reads
 * the identity, then on the UI thread applies the returned Runnable and renders again. The relay
 * page polls usage every five seconds while in the foreground, and drops results whose account
 * generation or user id no longer match. A one-second tick keeps the resend countdowns on the
 * send-code buttons current.
 */
package com.calvanex.display;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProductAccountActivity extends Activity {
	/**
	 * Read in signIn: when true, a successful sign-in returns RESULT_OK and finishes the activity
	 * instead of showing the signed-in view.
	 */
	static final String EXTRA_STARTUP_SIGN_IN = "startup-sign-in";
	private static final int BACKGROUND = 0xFF101827;
	private static final int SURFACE = 0xFF1B2638;
	private static final int ACCENT = 0xFF79B6FF;
	private static final int TEXT = 0xFFF5F8FC;
	private static final int MUTED = 0xFFB6C4D7;
	/**
	 * Delay before the next relay usage load; it is scheduled only when a load completes while the
	 * activity is in the foreground.
	 */
	private static final long RELAY_REFRESH_MS = 5_000L;

	/**
	 * Detail page to show; null means the main account view, and render() honours it only while
	 * identity is non-null.
	 */
	private enum Service { PRO, RELAY }

	/**
	 * Runs on the worker thread and returns a Runnable that task() runs on the UI thread, so
	 * results are written to activity fields only from the UI thread.
	 */
	private interface Operation { Runnable run() throws Exception; }

	private final WechatRelayRecharge recharge = new WechatRelayRecharge(this);
	private final Runnable refreshRelay = this::loadRelayUsage;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Reposts itself every second from onStart until onStop, so the "Ns" countdown on the send
	 * buttons drops by one each second without a re-render.
	 */
	private final Runnable tick = new Runnable() {
		@Override public void run() {
			updateSendButtons();
			handler.postDelayed(this, 1_000L);
		}
	};
	private ProductAccount api;
	private LinearLayout content;
	private ScrollView scroll;
	private Button sendCode;
	private Button sendDeletion;
	private TextView title;
	private TextView status;
	private EditText email;
	private EditText code;
	private EditText deletionCode;
	private JSONObject identity;
	private JSONArray devices;
	private long currentDevice;
	private Service service;
	private TextView relayUsage;
	private boolean foreground;
	private boolean relayLoading;
	private boolean relayHasResult;
	/**
	 * Account generation captured when the relay page was rendered; loads whose generation differs
	 * from it are shown as unavailable.
	 */
	private long relayGeneration;
	private AlertDialog relayQuotaDialog;
	/**
	 * True while a task runs; controls built during render() are disabled from it, and task()
	 * refuses to start another operation.
	 */
	private boolean busy;
	private boolean showDeletion;
	/**
	 * Wall-clock millis before which the login code cannot be resent; 0 means sending is allowed
	 * now.
	 */
	private long resendAt;
	private long deletionResendAt;
	private ProductAccount.Challenge challenge;
	/**
	 * Normalized address the current challenge was issued for; signIn rejects a code typed for any
	 * other address.
	 */
	private String challengeEmail;
	private ProductAccount.Challenge deletion;

	@Override public void onCreate(Bundle state) {
		super.onCreate(state);
		setTitle(t("账号", "Account"));
		api = ProductAccount.get(this);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(BACKGROUND);
		root.setFocusableInTouchMode(true);
		// On API 35 and later the root pads itself by the system bar, cutout and IME insets, and
		// returns the insets unconsumed.
		if (Build.VERSION.SDK_INT >= 35) {
			root.setOnApplyWindowInsetsListener((view, insets) -> {
				int mask = WindowInsets.Type.systemBars()
						| WindowInsets.Type.displayCutout()
						| WindowInsets.Type.ime();
				Insets spacing = insets.getInsets(mask);
				view.setPadding(
						spacing.left, spacing.top, spacing.right, spacing.bottom);
				return insets;
			});
		}
		getWindow().setStatusBarColor(BACKGROUND);
		getWindow().setNavigationBarColor(BACKGROUND);
		LinearLayout header = new LinearLayout(this);
		header.setGravity(Gravity.CENTER_VERTICAL);
		header.setPadding(dp(16), dp(4), dp(20), dp(4));
		Button back = button(header, "‹", this::onBackPressed);
		back.setContentDescription(t("返回", "Back"));
		back.setTextSize(29);
		back.setPadding(0, 0, 0, dp(3));
		back.setMinWidth(0);
		back.setMinimumWidth(0);
		back.setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(48)));
		title = heading("", 23);
		LinearLayout.LayoutParams titleLayout = new LinearLayout.LayoutParams(
				0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
		titleLayout.setMarginStart(dp(12));
		header.addView(title, titleLayout);
		root.addView(header);

		scroll = new ScrollView(this);
		scroll.setFillViewport(true);
		content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(dp(20), dp(10), dp(20), dp(28));
		scroll.addView(content);
		root.addView(scroll, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);

		// These four views are created once and re-attached on every render, so typed text and
		// status survive rebuilds; render() detaches them first because a view can have only one
		// parent.
		status = label("");
		status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		email = field(t("邮箱地址", "Email address"), InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		code = field(t("六位验证码", "Six-digit code"),
				InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		deletionCode = field(t("注销验证码", "Deletion code"),
				InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		// The first render shows the sign-in form because identity is still null; refresh() then
		// loads the identity through a task and renders again.
		render();
		refresh();
	}

	@Override protected void onStart() {
		super.onStart();
		handler.post(tick);
	}

	@Override protected void onStop() {
		handler.removeCallbacks(tick);
		super.onStop();
	}

	@Override protected void onResume() {
		super.onResume();
		foreground = true;
		// foreground is set first because loadRelayUsage returns early while it is false.
		loadRelayUsage();
		recharge.resume();
	}

	@Override protected void onPause() {
		foreground = false;
		recharge.pause();
		// Stops the relay polling chain and drops the quota dialog; onResume restarts loading if
		// the relay page is showing.
		handler.removeCallbacks(refreshRelay);
		if (relayQuotaDialog != null) relayQuotaDialog.dismiss();
		relayQuotaDialog = null;
		super.onPause();
	}

	/**
	 * Chosen on each call from the default locale: a language code of "zh" selects the Chinese
	 * text, anything else the English.
	 */
	String t(String chinese, String english) {
		return Locale.getDefault().getLanguage().equals("zh") ? chinese : english;
	}

	private int dp(int value) {
		// Converts dp to pixels with rounding; for example 16 dp at density 2.75 gives 44 px.
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	TextView label(String text) {
		TextView view = new TextView(this);
		view.setText(text);
		view.setTextColor(MUTED);
		view.setTextSize(14);
		view.setLineSpacing(dp(2), 1);
		view.setPadding(0, dp(4), 0, dp(4));
		return view;
	}

	EditText field(String hint, int type) {
		EditText view = new EditText(this);
		view.setHint(hint);
		view.setSingleLine();
		view.setInputType(type);
		// Turns off saving and restoring of the field's text across instance state.
		view.setSaveEnabled(false);
		view.setTextColor(TEXT);
		view.setHintTextColor(MUTED);
		view.setBackgroundTintList(ColorStateList.valueOf(ACCENT));
		view.setTextSize(16);
		view.setMinHeight(dp(52));
		return view;
	}

	Button button(LinearLayout parent, String text, Runnable action) {
		Button view = new Button(this);
		view.setText(text);
		view.setAllCaps(false);
		// The first matching state set wins, so disabled buttons get MUTED and every other state
		// gets ACCENT.
		view.setTextColor(new ColorStateList(new int[][] {
			new int[] { -android.R.attr.state_enabled }, new int[] {}
		}, new int[] { MUTED, ACCENT }));
		view.setTextSize(14);
		view.setMinHeight(dp(48));
		view.setMinimumHeight(dp(48));
		view.setBackground(new RippleDrawable(ColorStateList.valueOf(0x3379B6FF),
				shape(0xFF24354C, 10), null));
		// Enabled state is fixed when the button is built; it follows busy because task() renders
		// again both when busy becomes true and when it is cleared.
		view.setEnabled(!busy);
		view.setOnClickListener(ignored -> action.run());
		// In a vertical parent the button fills the width and gets an 8 dp top gap; in a
		// horizontal one it wraps its text with no margin.
		int orientation = parent.getOrientation();
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
				orientation == LinearLayout.VERTICAL
					? ViewGroup.LayoutParams.MATCH_PARENT
					: ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layout.topMargin = orientation == LinearLayout.VERTICAL ? dp(8) : 0;
		parent.addView(view, layout);
		return view;
	}

	private GradientDrawable shape(int color, int radius) {
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(color);
		shape.setCornerRadius(dp(radius));
		return shape;
	}

	TextView heading(String text, int size) {
		TextView view = label(text);
		view.setTextColor(TEXT);
		view.setTextSize(size);
		view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		if (Build.VERSION.SDK_INT >= 28) {
			view.setAccessibilityHeading(true);
		}
		return view;
	}

	private void section(String text) {
		TextView view = heading(text, 16);
		view.setPadding(0, dp(20), 0, dp(8));
		content.addView(view);
	}

	private LinearLayout panel() {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(dp(16), dp(14), dp(16), dp(16));
		layout.setBackground(shape(SURFACE, 14));
		content.addView(layout, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return layout;
	}

	private String serviceTitle(Service item) {
		return item == Service.PRO
				? t("Pro 订阅", "Pro Subscription")
				: t("中继流量充值", "Relay Data Top-up");
	}

	private void serviceRow(LinearLayout sectionPanel, Service item, String subtitle) {
		LinearLayout row = new LinearLayout(this);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(dp(4), dp(8), dp(4), dp(8));
		row.setMinimumHeight(dp(64));
		// A null content drawable with the rounded shape as mask limits the ripple to the rounded
		// bounds and keeps the row background clear.
		row.setBackground(new RippleDrawable(ColorStateList.valueOf(0x3379B6FF),
				null, shape(SURFACE, 10)));
		row.setContentDescription(serviceTitle(item));
		row.setFocusable(true);
		row.setOnClickListener(ignored -> {
			// Rows do nothing while signed out; render() also shows them only when identity is
			// set.
			if (identity == null) return;
			hideKeyboard();
			service = item;
			render();
			scroll.scrollTo(0, 0);
		});
		View icon = new View(this) {
			private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

			@Override protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);
				canvas.save();
				// Scales the canvas so the strokes below use a 24×24 grid; a 24 dp view at density
				// 3 is 72 px, giving a scale of 3.
				canvas.scale(getWidth() / 24f, getHeight() / 24f);
				paint.setColor(ACCENT);
				paint.setStrokeWidth(1.7f);
				paint.setStrokeCap(Paint.Cap.ROUND);
				paint.setStyle(Paint.Style.STROKE);
				if (item == Service.PRO) {
					canvas.drawRoundRect(2, 4, 15, 14, 2, 2, paint);
					canvas.drawLine(7, 17, 10, 17, paint);
					canvas.drawRoundRect(13, 10, 22, 20, 2, 2, paint);
				} else {
					canvas.drawLine(3, 8, 21, 8, paint);
					canvas.drawLine(17, 4, 21, 8, paint);
					canvas.drawLine(17, 12, 21, 8, paint);
					canvas.drawLine(21, 16, 3, 16, paint);
					canvas.drawLine(7, 12, 3, 16, paint);
					canvas.drawLine(7, 20, 3, 16, paint);
				}
				canvas.restore();
			}
		};
		LinearLayout.LayoutParams iconLayout = new LinearLayout.LayoutParams(
				dp(24), dp(24));
		iconLayout.setMarginEnd(dp(14));
		row.addView(icon, iconLayout);

		LinearLayout text = new LinearLayout(this);
		text.setOrientation(LinearLayout.VERTICAL);
		// The row's content description already names the service, so the nested title and
		// subtitle are hidden from accessibility.
		text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
		text.addView(heading(serviceTitle(item), 16));
		text.addView(label(subtitle));
		row.addView(text, new LinearLayout.LayoutParams(
				0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		TextView chevron = label("›");
		chevron.setTextSize(24);
		chevron.setImportantForAccessibility(
				View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		row.addView(chevron);
		sectionPanel.addView(row);
	}

	/**
	 * In a service page, Back returns to the main account view; only in the main view does it
	 * close the activity.
	 */
	@Override public void onBackPressed() {
		if (service == null) {
			super.onBackPressed();
			return;
		}
		service = null;
		render();
		scroll.scrollTo(0, 0);
	}

	private void renderService() {
		title.setText(serviceTitle(service));
		LinearLayout panel = panel();
		if (service == Service.RELAY) {
			panel.addView(label(t(
					"仅实际经过中继服务器转发的流量计入中继用量。P2P 直连"
							+ "和局域网连接不扣除中继流量。",
					"Only data forwarded through the relay counts toward relay usage. "
							+ "P2P and LAN connections use no relay allowance.")));
			relayUsage = label(t("正在查询余额与账单明细…",
					"Loading balance and billing history…"));
			relayHasResult = false;
			// The same generation and user id go to the recharge view, so both parts of the page
			// refer to one account.
			relayGeneration = api.accountGeneration();
			panel.addView(relayUsage);
			// identity is non-null here because render() calls renderService only when it is set.
			recharge.attach(panel, api, identity.optLong("id"), relayGeneration);
			loadRelayUsage();
			return;
		}
		panel.addView(heading(t("购买暂未开放",
				"Purchases are unavailable"), 18));
		panel.addView(label(t(
				"Pro 提供双机协同及会员工具，以账号实际权益为准。",
				"Pro includes dual-host collaboration and member tools "
						+ "according to your account entitlements.")));
		TextView entitlements = label(t("正在查询账号权益…",
				"Checking account entitlements…"));
		panel.addView(entitlements);
		// The entitlement load is tied to this user id, and its result is dropped if the signed-in
		// user changes.
		loadEntitlements(entitlements, identity.optLong("id"));
	}

	void loadRelayUsage() {
		// Removing the pending callback first keeps at most one polling chain; every early return
		// below leaves nothing scheduled.
		handler.removeCallbacks(refreshRelay);
		TextView view = relayUsage;
		if (!foreground || relayLoading || view == null
				|| identity == null) return;
		long expectedId = identity.optLong("id");
		long generation = relayGeneration;
		// If the account generation changed since the page was rendered, it shows unavailable and
		// stops polling.
		if (generation != api.accountGeneration()) {
			view.setText(t("暂无法查询余额及明细",
					"Balance and billing history are unavailable"));
			return;
		}
		// Blocks overlapping loads; it is cleared first thing on the UI thread whatever the
		// outcome.
		relayLoading = true;
		ProductAccount.WORKER.execute(() -> {
			String text = null;
			long balance = -1L;
			try {
				// Usage is fetched only if, on the worker, the generation still matches and the
				// identity still has the same positive id.
				JSONObject current = api.identity();
				if (generation == api.accountGeneration()
						&& expectedId > 0 && current != null
						&& current.optLong("id") == expectedId) {
					JSONObject usage = api.relayUsage();
					balance = RelayQuotaNotice.balance(usage);
					text = relayUsageText(usage);
				}
			} catch (Exception ignored) {}
			long observedBalance = balance;
			String usageText = text;
			runOnUiThread(() -> {
				relayLoading = false;
				if (isFinishing() || isDestroyed()
						|| relayUsage == null) return;
				if (relayGeneration != api.accountGeneration()) {
					relayUsage.setText(
							t("暂无法查询余额及明细",
									"Balance and billing history are unavailable"));
					return;
				}
				// If render() replaced the view since this load began, the result is dropped; the
				// repost below still matters, because the new page's own loadRelayUsage call
				// returned early while this load was in flight.
				if (foreground && relayUsage == view) {
					JSONObject signedIn = identity;
					if (signedIn != null
							&& generation == relayGeneration
							&& signedIn.optLong("id") == expectedId) {
						// The previous dialog is passed in and the returned one is kept; the last
						// argument is true for every language except Chinese.
						relayQuotaDialog = RelayQuotaNotice.observe(this, api, generation,
								expectedId, observedBalance,
								relayQuotaDialog,
								!Locale.getDefault().getLanguage().equals("zh"));
						// A failed poll after a successful one keeps the last good text; the
						// unavailable message appears only when nothing has loaded yet for this
						// page.
						if (usageText != null) {
							// Repeated polls with identical content leave the text untouched.
							if (!usageText.contentEquals(view.getText())) {
								view.setText(usageText);
							}
							relayHasResult = true;
						} else if (!relayHasResult) {
							view.setText(t("暂无法查询余额及明细",
									"Balance and billing history are unavailable"));
						}
					}
				}
				if (foreground) handler.postDelayed(refreshRelay,
						RELAY_REFRESH_MS);
			});
		});
	}

	private String relayUsageText(JSONObject usage) throws Exception {
		// balance_bytes, entries, and each entry's bytes and created_at are required; a missing
		// one throws, and the whole load counts as failed.
		long balance = usage.getLong("balance_bytes");
		boolean metering = usage.optBoolean("metering_available");
		StringBuilder text = new StringBuilder(t("余额 ", "Balance "))
				.append(formatBytes(balance));
		// The used line appears only when metering is flagged and used_bytes is present; a
		// negative value throws, which also fails the load.
		if (metering && !usage.isNull("used_bytes")) {
			long usedBytes = usage.getLong("used_bytes");
			if (usedBytes < 0) {
				throw new IllegalArgumentException("Negative relay usage");
			}
			text.append("\n").append(t("已用流量 ", "Data used "))
					.append(formatBytes(usedBytes));
			if (balance <= 0) {
				text.append("\n").append(t(
						"中继流量余额已用尽", "Relay data balance exhausted"));
			}
		} else {
			text.append("\n").append(t(
					"已用流量与实时计量尚未接入。",
					"Usage totals and live metering are not available yet."));
		}
		text.append("\n\n").append(t("账单明细",
				"Billing history"));
		JSONArray entries = usage.getJSONArray("entries");
		int shown = 0;
		for (int index = 0; index < entries.length(); index++) {
			JSONObject entry = entries.getJSONObject(index);
			long deltaBytes = entry.getLong("bytes");
			String type;
			String kind = entry.optString("kind");
			// Entries of unknown kinds are skipped and not counted; if every entry is unknown, the
			// list reads as having no billing entries.
			switch (kind) {
				case "admin_credit":
					type = t("管理员入账 ", "Admin credit ");
					break;
				case "wechat_pack_credit":
					type = t("微信充值 ", "WeChat top-up ");
					break;
				case "relay_debit":
					type = t("中继用量 ", "Relay usage ");
					break;
				default:
					continue;
			}
			shown++;
			// A plus sign is added only for positive amounts; negatives get their minus sign from
			// formatBytes, and zero has no sign.
			text.append("\n").append(type)
					.append(deltaBytes > 0 ? "+" : "")
					.append(formatBytes(deltaBytes)).append("  ")
					.append(entry.getString("created_at"));
		}
		if (shown == 0) {
			text.append("\n").append(t("暂无账单明细",
					"No billing entries yet"));
		}
		return text.toString();
	}

	private String formatBytes(long value) {
		// Math.abs(Long.MIN_VALUE) is still negative, so that value is clamped to Long.MAX_VALUE;
		// the magnitude is formatted, then the sign is prefixed, so -1500 becomes "-" plus the
		// formatted 1500.
		long magnitude = value == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(value);
		String formatted = Formatter.formatFileSize(this, magnitude);
		return value < 0 ? "-" + formatted : formatted;
	}

	private void loadEntitlements(TextView view, long expectedId) {
		ProductAccount.WORKER.execute(() -> {
			String message;
			try {
				JSONObject current = api.identity();
				if (expectedId > 0 && current != null
						&& current.optLong("id") == expectedId) {
					JSONObject entitlements = api.entitlements();
					// Only a JSON boolean true enables the exemption message; a missing key or the
					// string "true" does not.
					if (Boolean.TRUE.equals(entitlements.opt("subscription_exempt"))) {
						message = t(
								"Pro 订阅豁免已开启", "Pro subscription exemption is active");
					} else {
						long until = ProductAccount.dualCoworkUntilMillis(entitlements);
						// An end time that is not in the future is treated as having no
						// entitlement to show.
						if (until > System.currentTimeMillis()) {
							message = t("双机协同有效期至 ", "Dual-host collaboration through ")
									+ DateFormat.getDateInstance(DateFormat.MEDIUM)
											.format(new Date(until));
						} else {
							message = t("当前无可显示的订阅权益", "No subscription entitlements to show");
						}
					}
				} else {
					message = t("暂无法查询账号权益", "Account entitlements are unavailable");
				}
			} catch (Exception ignored) {
				message = t("暂无法查询账号权益", "Account entitlements are unavailable");
			}
			String result = message;
			runOnUiThread(() -> {
				// If render() removed this label, or a different user is now signed in, the result
				// is discarded.
				if (isFinishing() || isDestroyed() || !view.isAttachedToWindow()) return;
				if (identity != null && identity.optLong("id") == expectedId) view.setText(result);
			});
		});
	}

	private void render() {
		// Tears down the previous page first: it detaches recharge, cancels relay polling, and
		// clears relayUsage so that in-flight relay loads find a stale or null view.
		recharge.detach();
		handler.removeCallbacks(refreshRelay);
		relayUsage = null;
		for (View detached : new View[] { email, code, deletionCode, status }) {
			if (detached.getParent() instanceof ViewGroup) {
				((ViewGroup) detached.getParent()).removeView(detached);
			}
		}
		content.removeAllViews();
		sendCode = null;
		sendDeletion = null;
		// A service page is shown only while signed in; otherwise service is reset, so signing out
		// always lands on the main view.
		if (service != null && identity != null) {
			renderService();
			return;
		}
		service = null;
		title.setText(t("账号", "Account"));
		LinearLayout panel = panel();
		if (identity == null) {
			panel.addView(heading(
					t("邮箱登录", "Sign In with Email"), 18));
			panel.addView(label(t("登录后可管理云端设备。"
							+ "局域网连接免登录。",
					"Sign in to manage cloud devices. LAN connections work "
							+ "without sign-in.")));
			panel.addView(email);
			sendCode = button(panel, "", this::sendLoginCode);
			panel.addView(code);
			button(panel, t("登录 / 注册", "Sign In / Register"), this::signIn);
			button(panel, t("重新检查账号状态", "Reload Account State"), this::refresh);
		} else {
			panel.addView(heading(identity.optString("identifier"), 18));
		}
		// An empty status is hidden so it takes no space.
		status.setVisibility(status.length() == 0 ? View.GONE : View.VISIBLE);
		// While the deletion controls are open for a signed-in user, status moves below them
		// instead of the top panel.
		if (!showDeletion || identity == null) panel.addView(status);

		if (identity != null) {
			section(t("服务", "Services"));
			LinearLayout services = panel();
			serviceRow(services, Service.PRO,
					t("双机协同及会员工具",
							"Dual-host collaboration and member tools"));
			View divider = new View(this);
			divider.setBackgroundColor(0xFF324159);
			services.addView(divider, new LinearLayout.LayoutParams(
					-1, dp(1)));
			serviceRow(services, Service.RELAY,
					t("查看中继使用说明", "Learn how relay usage works"));

			section(t("云端设备", "Cloud Devices"));
			panel = panel();
			button(panel, t("刷新列表", "Refresh List"), this::refresh);
			if (devices != null) {
				// A current device id of 0 means this device is not registered, so the register
				// button is offered.
				if (currentDevice == 0) {
					button(panel, t("登记此设备", "Register This Device"), () -> task(() -> {
						api.registerDevice();
						return loadDevices();
					}));
				}
				if (devices.length() == 0) {
					panel.addView(label(t(
							"暂无云端设备登记。",
							"No cloud devices registered.")));
				}
				boolean first = true;
				for (int index = 0; index < devices.length(); index++) {
					JSONObject device = devices.optJSONObject(index);
					if (device == null) continue;
					long deviceId = device.optLong("id");
					// Devices without a positive id are skipped, and first stays unchanged, so no
					// separator appears before the first shown row.
					if (deviceId <= 0) continue;
					if (!first) {
						View separator = new View(this);
						separator.setBackgroundColor(0xFF324159);
						panel.addView(separator, new LinearLayout.LayoutParams(
								-1, dp(1)));
					}
					first = false;
					LinearLayout row = new LinearLayout(this);
					row.setGravity(Gravity.CENTER_VERTICAL);
					row.setMinimumHeight(dp(56));
					// A blank name is dropped; name " Tablet ", platform "android" and id 7 on
					// this device give "Tablet · android · #7 · This device".
					String text = (device.optString("name").trim().isEmpty() ? ""
							: device.optString("name").trim() + " · ")
							+ device.optString("platform") + " · #" + deviceId
							+ (currentDevice == deviceId ? t(" · 此设备", " · This device") : "");
					LinearLayout.LayoutParams textLayout = new LinearLayout.LayoutParams(
							0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
					textLayout.setMarginEnd(dp(8));
					row.addView(label(text), textLayout);
					ImageButton remove = new ImageButton(this);
					remove.setImageResource(R.drawable.ic_remove_device);
					remove.setPadding(dp(12), dp(12), dp(12), dp(12));
					remove.setBackground(new RippleDrawable(
							ColorStateList.valueOf(0x33FF949A), null,
							shape(SURFACE, 24)));
					remove.setContentDescription(t("移除 ", "Remove ") + text);
					remove.setEnabled(!busy);
					remove.setAlpha(busy ? 0.45f : 1f);
					remove.setOnClickListener(ignored -> confirmRemove(deviceId));
					row.addView(remove, new LinearLayout.LayoutParams(
							dp(48), dp(48)));
					panel.addView(row, new LinearLayout.LayoutParams(
							-1, ViewGroup.LayoutParams.WRAP_CONTENT));
				}
			}

			section(t("账号管理", "Account Management"));
			panel = panel();
			button(panel, t("退出登录", "Sign Out"), this::signOut);
			button(panel, t("注销账号…", "Delete Account…"), () -> {
				// Toggles the deletion controls; clearInputs also closes them after any sign-out.
				showDeletion = !showDeletion;
				render();
			});
			if (showDeletion) {
				panel.addView(label(t(
						"注销会永久删除账号及云端设备资料，需要邮箱的新验证码。",
						"Deletion permanently removes your account and cloud device "
								+ "data. A fresh email code is required.")));
				sendDeletion = button(panel, "", this::sendDeletionCode);
				panel.addView(deletionCode);
				button(panel, t("继续注销…", "Continue Deletion…"), this::confirmDelete);
				panel.addView(status);
			}
		}
		// Send buttons are created with empty text; this fills in the label or countdown at once
		// instead of waiting for the next tick.
		updateSendButtons();
	}

	private void updateSendButtons() {
		updateSendButton(sendCode, resendAt, t("获取验证码", "Send Code"));
		updateSendButton(sendDeletion, deletionResendAt,
				t("获取注销验证码", "Send Deletion Code"));
	}

	private void updateSendButton(Button button, long enabledAt,
			String defaultText) {
		if (button == null) return;
		// Rounds the remaining time up to whole seconds: 1500 ms left gives (1500 + 999) / 1000 =
		// 2, shown as "2s"; a past or zero deadline gives 0 and the default label.
		long seconds = Math.max(0L,
				(enabledAt - System.currentTimeMillis() + 999L) / 1000L);
		button.setText(seconds > 0 ? seconds + "s" : defaultText);
		button.setEnabled(!busy && seconds == 0);
	}

	/**
	 * The early render shows "Working…" and disables every control before the worker starts. The
	 * identity is re-read after success and after failure; if that re-read fails too, identity
	 * becomes null.
	 */
	private void task(Operation operation) {
		if (busy) return;
		hideKeyboard();
		busy = true;
		status.setText(t("正在处理…", "Working…"));
		render();
		ProductAccount.WORKER.execute(() -> {
			Runnable done;
			JSONObject refreshed = null;
			try {
				done = operation.run();
				refreshed = api.identity();
			} catch (Exception failure) {
				done = () -> status.setText(errorMessage(failure));
				try {
					refreshed = api.identity();
				} catch (ProductAccount.Failure ignored) {}
			}
			Runnable finish = done;
			JSONObject finalRefreshed = refreshed;
			runOnUiThread(() -> {
				if (isFinishing() || isDestroyed()) return;
				busy = false;
				// Status is cleared before finish runs, so a message set by finish is the one that
				// stays visible.
				status.setText("");
				// Going from signed in to signed out discards device data, challenges and typed
				// codes of the previous account.
				if (identity != null && finalRefreshed == null) {
					clearInputs();
				}
				// In this class identity is assigned only here, always from a fresh read on the
				// worker thread.
				identity = finalRefreshed;
				// busy is already false, so a finish Runnable may start another task, as signIn
				// does with refresh().
				finish.run();
				render();
			});
		});
	}

	void hideKeyboard() {
		// Uses the focused view's window token to hide the soft keyboard, then clears focus.
		if (getCurrentFocus() == null) return;
		InputMethodManager manager = (InputMethodManager)
				getSystemService(INPUT_METHOD_SERVICE);
		if (manager != null) {
			manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		getCurrentFocus().clearFocus();
	}

	private String errorMessage(Exception failure) {
		// Known Failure problems get specific messages; other exceptions and unlisted problems get
		// the generic one, which notes that LAN still works.
		if (failure instanceof ProductAccount.Failure) {
			switch (((ProductAccount.Failure) failure).problem) {
				case INVALID_EMAIL:
					return t("请输入有效邮箱地址。",
							"Enter a valid email address.");
				case INVALID_CODE:
					return t("验证码无效或已过期。",
							"The code is invalid or expired.");
				case RATE_LIMIT:
					return t("请求较频繁，请稍后再试。",
							"Too many requests. Try again later.");
				case SIGNED_OUT:
					return t("登录已失效，请重新登录。",
							"Your session expired. Sign in again.");
				case STORAGE:
					return t("无法访问本机账号凭据。",
							"Account credentials could not be accessed.");
				case NETWORK:
					return t("网络暂不可用，请稍后重试。",
							"The network is unavailable. Try again later.");
				case DEVICE_UNAVAILABLE:
					return t("原云端登记已失效，请再次登记此设备。",
							"The previous cloud registration expired. "
									+ "Register this device again.");
				default:
					break;
			}
		}
		return t("账号服务暂不可用，局域网连接仍可使用。",
				"Account service is unavailable. LAN connections remain available.");
	}

	private void sendLoginCode() {
		// Ignored during the cooldown, even though the button is also disabled then.
		if (System.currentTimeMillis() < resendAt) return;
		// The address is normalized the same way here and in signIn, so the later equality check
		// with challengeEmail compares like with like.
		String value = ProductAccount.email(email.getText().toString());
		task(() -> {
			ProductAccount.Challenge issued = api.requestCode(value);
			return () -> {
				challenge = issued;
				challengeEmail = value;
				code.setText("");
				// The 60-second cooldown starts only after a code was issued; a failed request
				// leaves resending open.
				resendAt = System.currentTimeMillis() + 60_000L;
				status.setText(t("验证码已发送，请查看收件箱和垃圾邮件。",
						"Code sent. Check your inbox and spam folder."));
			};
		});
	}

	private void signIn() {
		ProductAccount.Challenge issued = challenge;
		String address = ProductAccount.email(email.getText().toString());
		String typed = code.getText().toString();
		// The code is checked locally against the issued challenge and address before any network
		// call.
		if (issued == null || !address.equals(challengeEmail)
				|| !issued.accepts(typed)) {
			status.setVisibility(View.VISIBLE);
			status.setText(t("请为当前邮箱获取并输入六位验证码。",
					"Request and enter a six-digit code for this email."));
			return;
		}
		task(() -> {
			api.login(address, issued, typed);
			return () -> {
				// When started for startup sign-in, the activity returns RESULT_OK instead of
				// showing the account view.
				if (getIntent().getBooleanExtra(
						EXTRA_STARTUP_SIGN_IN, false)) {
					setResult(RESULT_OK);
					finish();
					return;
				}
				clearInputs();
				// Starts a follow-up task to load devices for the new session.
				refresh();
			};
		});
	}

	/**
	 * Runs on the worker: fetches the device list and this device's id, and defers both
	 * assignments to the returned Runnable on the UI thread.
	 */
	private Runnable loadDevices() throws Exception {
		JSONArray loaded = api.devices();
		long current = api.currentDeviceID();
		return () -> {
			devices = loaded;
			currentDevice = current;
		};
	}

	private void refresh() {
		task(() -> {
			// When signed out there is nothing to load, and the task only re-reads the identity.
			if (api.identity() == null) return () -> {};
			return loadDevices();
		});
	}

	private void confirmRemove(long id) {
		new AlertDialog.Builder(this)
				.setMessage(t(
						"移除此云端设备？", "Remove this cloud device?"))
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(t("移除", "Remove"), (ignored, which) -> task(() -> {
					// Revokes the device, then reloads the list so it reflects the removal.
					api.revokeDevice(id);
					return loadDevices();
				}))
				.show();
	}

	private void signOut() {
		task(() -> {
			// The result tells whether the server confirmed the sign-out; either way the re-read
			// identity decides what render() shows.
			boolean serverCleared = api.logout();
			return () -> {
				clearInputs();
				status.setText(serverCleared
						? t("已退出账号。", "Signed out.")
						: t("本机已退出，服务端会话退出尚未确认。",
						"Signed out on this device. Server sign-out could not be confirmed."));
			};
		});
	}

	private void sendDeletionCode() {
		if (System.currentTimeMillis() < deletionResendAt) return;
		task(() -> {
			// No address is needed here; the code is sent to the current account's email.
			ProductAccount.Challenge issued = api.requestDeletionCode();
			return () -> {
				deletion = issued;
				deletionCode.setText("");
				deletionResendAt = System.currentTimeMillis() + 60_000L;
				status.setText(t("注销验证码已发送到当前账号邮箱。",
						"A deletion code was sent to your account email."));
			};
		});
	}

	private void confirmDelete() {
		ProductAccount.Challenge issued = deletion;
		String typed = deletionCode.getText().toString();
		// Checked before the confirmation dialog so an empty or wrong code never reaches it.
		if (issued == null || !issued.accepts(typed)) {
			status.setVisibility(View.VISIBLE);
			status.setText(t("请先获取并输入六位注销验证码。",
					"Request and enter the six-digit deletion code."));
			return;
		}
		new AlertDialog.Builder(this)
				.setMessage(t(
						"永久注销账号及云端资料？",
						"Permanently delete this account and its cloud data?"))
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(t("注销账号", "Delete Account"), (ignored, which) -> task(() -> {
					// issued and typed were captured before the dialog opened, so edits made while
					// it is showing do not change what is sent.
					api.deleteAccount(issued, typed);
					return () -> {
						clearInputs();
						status.setText(t(
								"账号及云端资料已注销。",
								"Account and cloud data deleted."));
					};
				}))
				.show();
	}

	/**
	 * Resets per-account state; the email text and the login resend cooldown are kept.
	 */
	private void clearInputs() {
		devices = null;
		currentDevice = 0;
		challenge = null;
		deletion = null;
		challengeEmail = null;
		deletionResendAt = 0;
		showDeletion = false;
		code.setText("");
		deletionCode.setText("");
	}
}
