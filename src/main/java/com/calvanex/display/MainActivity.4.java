package com.calvanex.display;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;
import org.json.JSONObject;

public class MainActivity extends Activity implements ReceiverServer.Listener {
    private static final long AUDIO_ERROR_MIN_INTERVAL_MS = 30_000;
    private static final long COWORK_WAIT_TIMEOUT_MS = 15_000;
    private static final long COWORK_REFRESH_CEILING_MS = 86_400_000L;
    private int coworkEntitlementRequest;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Re-applies the stored deadline. If time remains, setCoworkEntitlement re-posts this
     * runnable; otherwise it tears the cowork UI down.
     */
    private final Runnable coworkExpiry = () -> setCoworkEntitlement(this.coworkUntilMillis);
    private ReceiverServer receiver;
    private TouchPadView pad;
    private String coworkActive = "";
    private boolean coworkPicker;
    private boolean coworkJoining;
    private long coworkUntilMillis;
    private boolean foreground;
    private String lastAudioError = "";
    /**
     * Starting one millisecond beyond the 30 s window lets the first error show even when
     * elapsedRealtime() is still near zero: 0 - (-30001) = 30001 > 30000.
     */
    private long lastAudioErrorAt = -30001L;

    private final Button[] audioGainButtons = new Button[3];
    private Button audioExclusiveButton;
    private TextView audioGainLabel;
    private TextView audioExclusiveLabel;
    private TextView audioMicrophoneLabel;
    private View audioMicrophoneTile;
    private TextView audioSpeakerLabel;
    private View audioSpeakerTile;
    private TextView audioStatusLabel;
    private TextView audioVolumeLabel;
    private SeekBar audioVolumeSlider;
    private View floatingSwitch;
    private LinearLayout panelBody;
    private ScrollView menuScroll;
    private final Map<Button, BooleanSupplier> listWakeAvailability = new LinkedHashMap<>();

    private void updateAudioPage(AudioSessionPolicy.State state, int volumePercent) {
        if (audioSpeakerTile == null || audioMicrophoneTile == null) return;
        // A tile stays enabled while its output is wanted, so the user can still turn it off after
        // it becomes unavailable.
        boolean speakerEnabled = state.wantedSpeaker || (state.available && state.speakerSupported);
        boolean microphoneEnabled = state.wantedMicrophone
                || (state.available && state.microphoneSupported && state.microphoneReady);
        audioSpeakerTile.setEnabled(speakerEnabled);
        audioMicrophoneTile.setEnabled(microphoneEnabled);
        audioSpeakerTile.setAlpha(speakerEnabled ? 1f : .45f);
        audioMicrophoneTile.setAlpha(microphoneEnabled ? 1f : .45f);
        audioSpeakerTile.setBackground(background(state.wantedSpeaker ? 0xFF1675E8 : 0x243F536D, 16));
        audioMicrophoneTile.setBackground(background(state.wantedMicrophone ? 0xFF1675E8 : 0x243F536D, 16));
        String speakerStatus = state.speaker ? "\u2713 \u5df2\u5f00\u542f"
                : state.wantedSpeaker ? (state.paused ? "\u5df2\u6682\u505c" : "\u6b63\u5728\u5f00\u542f")
                : "\u70b9\u51fb\u5f00\u542f";
        audioSpeakerLabel.setText("\u624b\u673a\u5587\u53ed\n" + speakerStatus);
        String microphoneStatus;
        if (state.microphone) {
            microphoneStatus = "\u2713 \u5df2\u5f00\u542f";
        } else if (state.wantedMicrophone) {
            if (!state.permission) microphoneStatus = "\u9700\u8981\u6388\u6743";
            else if (!state.paused) microphoneStatus = "\u6b63\u5728\u5f00\u542f";
            else microphoneStatus = "\u5df2\u6682\u505c";
        } else {
            microphoneStatus = !state.microphoneReady && state.available
                    ? "\u7535\u8111\u9a71\u52a8\u5f85\u914d\u7f6e" : "\u70b9\u51fb\u5f00\u542f";
        }
        audioMicrophoneLabel.setText("\u624b\u673a\u9ea6\u514b\u98ce\n" + microphoneStatus);
        audioSpeakerTile.setContentDescription(audioSpeakerLabel.getText());
        audioMicrophoneTile.setContentDescription(audioMicrophoneLabel.getText());
        if (audioGainLabel != null) audioGainLabel.setText("\u97f3\u91cf\u589e\u5f3a");
        // Each gain level adds 6 dB
        for (int level = 0; level < audioGainButtons.length; level++) {
            Button button = audioGainButtons[level];
            if (button == null) continue;
            boolean selected = receiver.audioGainDb() == level * 6;
            String name = level == 0 ? "\u6b63\u5e38" : level == 1 ? "\u589e\u5f3a" : "\u5f3a\u589e\u5f3a";
            button.setText((selected ? "\u2713 " : "") + name);
            button.setSelected(selected);
            button.setContentDescription(name + (selected ? "\uff0c\u5df2\u9009\u62e9" : "\uff0c\u672a\u9009\u62e9"));
            button.setBackgroundTintList(ColorStateList.valueOf(selected ? 0xFF1675E8 : 0xFF30465E));
        }
        if (audioExclusiveButton != null) {
            // Exclusive mode can be toggled only when the receiver offers it and the speaker is
            // wanted or exclusive is already requested or active.
            boolean exclusiveEnabled = receiver.exclusiveAvailable()
                    && (state.wantedSpeaker || receiver.exclusiveWanted() || receiver.exclusiveActual());
            audioExclusiveButton.setEnabled(exclusiveEnabled);
            audioExclusiveButton.setAlpha(exclusiveEnabled ? 1f : .45f);
            audioExclusiveButton.setText("\u4ec5\u624b\u673a\u64ad\u653e\n"
                    + (receiver.exclusiveActual() ? "\u2713 \u7535\u8111\u5df2\u9759\u97f3"
                    : receiver.exclusiveWanted() ? "\u7b49\u5f85\u7535\u8111\u786e\u8ba4"
                    : "\u5f00\u542f\u540e\u7535\u8111\u9759\u97f3"));
            audioExclusiveLabel.setText(receiver.exclusiveActual()
                    ? "\u7535\u8111\u4fdd\u6301\u9759\u97f3\uff1b\u5207\u540e\u53f0\u3001\u65ad\u7ebf\u6216\u5173\u95ed\u624b\u673a\u5587\u53ed\u4e5f\u4e0d\u6062\u590d\u3002\u5173\u95ed\u201c\u4ec5\u624b\u673a\u64ad\u653e\u201d\u6216\u9000\u51fa\u7535\u8111\u52a9\u624b\u540e\u6062\u590d\u3002"
                    : receiver.exclusiveMessage().replace("iPad", "\u624b\u673a"));
        }
        audioStatusLabel.setText(!state.connected
                ? "\u8fde\u63a5\u7535\u8111\u540e\u53ef\u5f00\u542f\u58f0\u97f3\u548c\u9ea6\u514b\u98ce"
                : !state.available ? "\u6b63\u5728\u786e\u8ba4\u7535\u8111\u97f3\u9891\u80fd\u529b" : state.message);
        audioVolumeLabel.setText("\u64ad\u653e\u97f3\u91cf " + volumePercent + "%");
        if (audioVolumeSlider.getProgress() != volumePercent) audioVolumeSlider.setProgress(volumePercent);
    }

    @Override public void onAudioError(String message) {
        if (!foreground || message == null || message.isEmpty()) return;
        long now = SystemClock.elapsedRealtime();
        // Only the same message repeated within 30 s is suppressed. A different message shows at
        // once and restarts the window.
        if (message.equals(lastAudioError) && now - lastAudioErrorAt < AUDIO_ERROR_MIN_INTERVAL_MS) return;
        lastAudioError = message;
        lastAudioErrorAt = now;
        showDialog("android.dialog.01", new AlertDialog.Builder(this)
                .setTitle("\u97f3\u9891\u63d0\u793a")
                .setMessage(message)
                .setPositiveButton("\u77e5\u9053\u4e86", null));
    }

    private boolean connectionBusyFor(String hostId) {
        // A host can only be busy while the receiver is running or connected. The linked-remote
        // check covers a host reached through the selected local one.
        if (!receiver.isRunning() && !receiver.isConnected()) return false;
        String selected = receiver.selectedHostId();
        return receiver.isComputerSelected(hostId)
                || (selected != null && hostId.equals(receiver.linkedRemoteIdForLocal(selected)));
    }

    private JSONObject activeCoworkComputer(Collection<JSONObject> hosts) {
        String activeHost = receiver.activeCoworkHostId();
        // Returns null when no listed host matches the active id, including when that id is null.
        for (JSONObject host : hosts) if (host.optString("host").equals(activeHost)) return host;
        return null;
    }

    private boolean mayOpenCoworkPicker() {
        return coworkUntilMillis > System.currentTimeMillis() && receiver.canUseCowork();
    }

    private void updateCoworkButton() {
        if (floatingSwitch == null) return;
        // The floating switch is hidden while the menu is open, even if cowork is allowed.
        boolean show = !menuOpen && mayOpenCoworkPicker();
        floatingSwitch.setVisibility(show ? View.VISIBLE : View.GONE);
        layoutTools();
    }

    private void setCoworkEntitlement(long untilMillis) {
        coworkUntilMillis = untilMillis;
        uiHandler.removeCallbacks(coworkExpiry);
        long wait = untilMillis - System.currentTimeMillis();
        // A single post waits at most one day. For a deadline three days away, the runnable fires
        // after 24 h, recomputes the remaining wait and posts again.
        if (wait > 0) uiHandler.postDelayed(coworkExpiry, Math.min(wait, COWORK_REFRESH_CEILING_MS));
        updateCoworkButton();
        // A deadline already in the past ends any running pair and closes the host and cowork
        // pages if they were opened as the cowork picker.
        if (wait <= 0 && !coworkLabels.isEmpty()) stopCoworkUI();
        if (wait <= 0 && coworkPicker && menuOpen
                && ("hosts".equals(menuPage) || "cowork".equals(menuPage))) closeMenu();
    }

    private void checkCoworkEntitlement(LongConsumer onDone) {
        // Each request takes a new generation number. A result is delivered only if no later
        // request, and no increment from expireCoworkWait, has happened since, and the activity is
        // in the foreground.
        int generation = ++coworkEntitlementRequest;
        ProductAccount.WORKER.execute(() -> {
            final long untilMillis;
            try {
                untilMillis = ProductAccount.get(this).dualCoworkUntilMillis();
            } catch (ProductAccount.Failure e) {
                // Signing out becomes 0, a deadline already past, so the entitlement is cleared.
                // Any other failure becomes -1, meaning unknown, which callers treat differently.
                long signedOut = e.problem == ProductAccount.Problem.SIGNED_OUT ? 0 : -1;
                runOnUiThread(() -> {
                    if (generation == coworkEntitlementRequest && foreground) onDone.accept(signedOut);
                });
                return;
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (generation == coworkEntitlementRequest && foreground) onDone.accept(-1);
                });
                return;
            }
            runOnUiThread(() -> {
                if (generation == coworkEntitlementRequest && foreground) onDone.accept(untilMillis);
            });
        });
    }

    private void refreshCoworkEntitlement() {
        checkCoworkEntitlement(until -> {
            // A value of -1 (unknown) is ignored, so a transient failure keeps the previous
            // deadline.
            if (until >= 0) setCoworkEntitlement(until);
        });
    }

    private String coworkWaitingFor;
    private boolean menuOpen;
    private String menuPage = "home";
    private final Runnable coworkWaitTimeout = this::expireCoworkWait;
    private final LinkedHashMap<String, String> coworkLabels = new LinkedHashMap<>();
    private final Set<String> coworkReady = new HashSet<>();
    private final Map<String, String> coworkRoutes = new LinkedHashMap<>();

    private void showCoworkWait(String hostId) {
        // Pending preview, touch and keyboard focus are cancelled before the waiting indicator
        // shows.
        cancelPreview();
        pad.cancel();
        receiver.cancelKeyboardFocus();
        coworkWaitingFor = hostId;
        uiHandler.removeCallbacks(coworkWaitTimeout);
        // Any earlier timeout is removed first, so only the latest wait can expire.
        uiHandler.postDelayed(coworkWaitTimeout, COWORK_WAIT_TIMEOUT_MS);
        updateWaiting();
        Log.i("XHCowork", "waiting-logo=shown");
    }

    private void clearCoworkWait() {
        if (coworkWaitingFor == null) return;
        coworkWaitingFor = null;
        uiHandler.removeCallbacks(coworkWaitTimeout);
        updateWaiting();
    }

    private void expireCoworkWait() {
        // The wait for the host that is already active never times out.
        if (coworkWaitingFor == null || coworkWaitingFor.equals(coworkActive)) return;
        if (coworkJoining) {
            coworkJoining = false;
            // Bumping the generation discards the entitlement check still in flight for this join.
            coworkEntitlementRequest++;
        }
        clearCoworkWait();
        Toast.makeText(this, coworkLabels.isEmpty() ? "\u8fd9\u6b21\u672a\u80fd\u52a0\u5165\u534f\u540c\uff0c\u8bf7\u91cd\u8bd5"
                        : "\u53ef\u7ee7\u7eed\u4f7f\u7528\u5f53\u524d\u7535\u8111\uff0c\u5728\u5207\u6362\u7a97\u53e3\u67e5\u770b\u53e6\u4e00\u53f0\u7684\u8fde\u63a5\u8fdb\u5ea6",
                Toast.LENGTH_SHORT).show();
    }

    private void joinCoworkComputer(String hostId) {
        // The guard blocks a second join while one check is pending. It also blocks joins when the
        // picker is not open or cowork is not allowed.
        if (coworkJoining || !coworkPicker || !mayOpenCoworkPicker()) return;
        coworkJoining = true;
        showCoworkWait(hostId);
        closeMenu();
        checkCoworkEntitlement(until -> {
            coworkJoining = false;
            // The result is dropped if the wait timed out or now targets another host.
            // coworkJoining is reset first either way.
            if (!hostId.equals(coworkWaitingFor)) return;
            if (until < 0) {
                clearCoworkWait();
                Toast.makeText(this, "\u6682\u65f6\u65e0\u6cd5\u786e\u8ba4\u534f\u540c\u6743\u76ca\uff0c\u8bf7\u91cd\u8bd5", Toast.LENGTH_SHORT).show();
            } else {
                setCoworkEntitlement(until);
                if (!mayOpenCoworkPicker()) {
                    clearCoworkWait();
                    Toast.makeText(this, "\u9700\u8981\u6709\u6548\u7684\u53cc\u673a\u534f\u540c\u8ba2\u9605\u548c\u5df2\u8fde\u63a5\u7684\u7535\u8111",
                            Toast.LENGTH_SHORT).show();
                } else {
                    openCoworkComputer(hostId);
                }
            }
        });
    }

    private void openCoworkComputer(String hostId) {
        List<JSONObject> hosts = receiver.coworkHosts();
        JSONObject a = activeCoworkComputer(hosts);
        // A pair needs an active computer and a target different from it. Otherwise the wait is
        // cleared without starting anything.
        if (a == null || hostId.equals(receiver.activeCoworkHostId())) {
            clearCoworkWait();
            return;
        }
        for (JSONObject b : hosts) {
            if (!hostId.equals(b.optString("host"))) continue;
            String aid = a.optString("host");
            // Labels hold only this pair, active first, so the chooser lists the pair in that
            // order.
            coworkLabels.clear();
            List<JSONObject> pairHosts = Arrays.asList(a, b);
            coworkLabels.put(aid, coworkLabel(a, pairHosts));
            coworkLabels.put(hostId, coworkLabel(b, pairHosts));
            coworkActive = aid;
            coworkReady.clear();
            coworkRoutes.clear();
            receiver.startCowork(aid, hostId, new ReceiverServer.CoworkListener() {
                @Override public void state(String active, java.util.Map<String, String> routes) {
                    runOnUiThread(() -> {
                        // If the awaited host had been ready and has now dropped out of the
                        // routes, the wait ends.
                        if (coworkWaitingFor != null && coworkReady.contains(coworkWaitingFor)
                                && !routes.containsKey(coworkWaitingFor)) clearCoworkWait();
                        coworkActive = active;
                        coworkReady.clear();
                        coworkReady.addAll(routes.keySet());
                        coworkRoutes.clear();
                        coworkRoutes.putAll(routes);
                        updateCoworkButton();
                        if (menuOpen && "cowork".equals(menuPage)) openCoworkChooser();
                        else if (menuOpen && "hosts".equals(menuPage)) {
                            // The host list is rebuilt from scratch. The scroll position is
                            // restored in a post so it applies after the new rows are laid out.
                            int menuScrollY = menuScroll.getScrollY();
                            listWakeAvailability.clear();
                            panelBody.removeAllViews();
                            buildHostList();
                            menuScroll.post(() -> menuScroll.scrollTo(0, menuScrollY));
                        }
                    });
                }

                @Override public void failed(String message) {
                    runOnUiThread(() -> {
                        stopCoworkUI();
                        Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                    });
                }
            });
            return;
        }
        clearCoworkWait();
    }

    private static String computerListLabel(JSONObject host) {
        return host.optString("name") + " \u00b7 "
                + ComputerListPolicy.shortId(host.optString("host"));
    }

    /**
     * The short id is appended only when another candidate shares this name with a different id.
     * Otherwise the plain name is used.
     */
    private static String coworkLabel(JSONObject host, List<JSONObject> candidates) {
        String name = host.optString("name");
        String id = host.optString("host");
        for (JSONObject candidate : candidates) {
            if (!id.equals(candidate.optString("host"))
                    && name.equals(candidate.optString("name"))) return computerListLabel(host);
        }
        return name;
    }

    private void stopCoworkUI() {
        clearCoworkWait();
        receiver.stopCowork();
        coworkLabels.clear();
        coworkReady.clear();
        coworkRoutes.clear();
        coworkActive = "";
        updateCoworkButton();
    }

    private void coworkRow(String title, String subtitle, boolean clickable, Runnable action) {
        SpannableString display = new SpannableString(title + "\n" + subtitle);
        // Subtitle spans start after the title and the joining newline.
        int subtitleStart = title.length() + 1;
        display.setSpan(new RelativeSizeSpan(0.82f), subtitleStart, display.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        display.setSpan(new ForegroundColorSpan(0xFFA5B5C9), subtitleStart, display.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView row = text("", 16, 0xFFEEF5FD);
        row.setText(display);
        row.setPadding(dp(16), dp(13), dp(16), dp(13));
        row.setMinHeight(dp(64));
        // Styling compares the subtitle text, so these literals must match those passed by
        // callers, as in buildCoworkChooser.
        row.setBackground(background(subtitle.startsWith("\u5f53\u524d\u7535\u8111") ? 0xFF284963 : 0xFF253B51, 12));
        row.setAlpha(subtitle.equals("\u6b63\u5728\u6301\u7eed\u8fde\u63a5") ? .65f : 1f);
        row.setContentDescription(title + "\uff0c" + subtitle);
        if (clickable) row.setOnClickListener(v -> action.run());
        // Rows that can't be clicked are also disabled and unfocusable, so accessibility services
        // skip them as actions.
        row.setEnabled(clickable);
        row.setFocusable(clickable);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, dp(6), 0, dp(6));
        panelBody.addView(row, params);
    }

    private void openCoworkChooser() {
        if (mayOpenCoworkPicker()) showPage("cowork");
    }

    private void buildCoworkChooser() {
        // When a pair exists, the chooser lists its two computers plus an end row. Otherwise it
        // lists the active computer and the ones that can join.
        if (!coworkLabels.isEmpty()) {
            for (Map.Entry<String, String> entry : coworkLabels.entrySet()) {
                String hostId = entry.getKey();
                boolean active = hostId.equals(coworkActive);
                boolean connected = coworkReady.contains(hostId);
                // A switch is offered only to a pair member that is connected and not already
                // active.
                coworkRow(entry.getValue(), coworkConnectionStatus(hostId), !active && connected, () -> {
                    showCoworkWait(hostId);
                    closeMenu();
                    receiver.switchCowork(hostId);
                });
            }
            coworkRow("\u7ed3\u675f\u53cc\u673a\u534f\u540c", "\u8fd4\u56de\u5355\u673a\u8fde\u63a5", true, () -> {
                stopCoworkUI();
                showPage("hosts");
            });
            resetHide();
            return;
        }
        List<JSONObject> hosts = receiver.coworkHosts();
        JSONObject active = activeCoworkComputer(hosts);
        if (active != null) coworkRow(coworkLabel(active, hosts), "\u5f53\u524d\u7535\u8111", false, () -> {});
        boolean added = false;
        for (JSONObject host : hosts) {
            String hostId = host.optString("host");
            // The active computer is shown once as a non-clickable row above, so it is skipped
            // here.
            if (hostId.equals(receiver.activeCoworkHostId())) continue;
            added = true;
            coworkRow(coworkLabel(host, hosts), "\u52a0\u5165\u534f\u540c", true, () -> joinCoworkComputer(hostId));
        }
        if (!added) panelBody.addView(text("\u6682\u65e0\u5176\u4ed6\u53ef\u52a0\u5165\u7684\u5df2\u914d\u5bf9\u7535\u8111", 14, 0xFFA5B5C9));
        resetHide();
    }
}
