package com.calvanex.display;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;

public class MainActivity extends Activity implements ReceiverServer.Listener {
    private boolean accountLabelsResumed;
    private AlertDialog coworkExitDialog;
    private boolean coworkJoining;
    private boolean foreground;
    private boolean menuOpen;
    private LinearLayout panelBody;
    private ReceiverServer receiver;
    private final Map<Button, BooleanSupplier> listWakeAvailability = new LinkedHashMap<>();
    private String menuPage = "home";
    private final LinkedHashMap<String, String> coworkLabels = new LinkedHashMap<>();
    private final Map<String, String> coworkRoutes = new LinkedHashMap<>();
    private String coworkActive = "";

    /**
     * Cowork counts as active from the start of joining until the label map is empty again, so
     * this lock covers both phases.
     */
    private boolean ordinaryHostActionsLocked() {
        return coworkJoining || !coworkLabels.isEmpty();
    }

    // Host list buttons are disabled and ignore clicks while cowork is joining or active.
    private Button hostListAction(LinearLayout row, String text, Runnable action) {
        // The lock is checked again at click time because cowork may start after the list was
        // built and the button was enabled.
        Button button = button(row, text, () -> {
            if (!ordinaryHostActionsLocked()) action.run();
        });
        button.setEnabled(!ordinaryHostActionsLocked());
        return button;
    }

    /**
     * An unknown host id returns false. A local host qualifies if it is live, pending or has a
     * remote id. A remote host qualifies only while remote use is allowed and it is authorized
     * with a stored credential.
     */
    private boolean eligibleHost(String hostId, boolean local) {
        if (local) {
            for (JSONObject host : receiver.localHosts()) {
                if (hostId.equals(host.optString("host"))) {
                    return host.optBoolean("live")
                            || host.optBoolean("pending")
                            || receiver.remoteIdForLocal(hostId) != null;
                }
            }
        } else if (receiver.remoteAllowed()) {
            for (RemoteHostStore.Host host : receiver.remoteHosts()) {
                if (hostId.equals(host.id)) return host.authorized && host.hasCredential;
            }
        }
        return false;
    }

    /**
     * Does nothing while a connection for this host is already busy. Only remote connects refresh
     * capabilities. Any failure ends in an error message rather than propagating.
     */
    private void connectComputer(String hostId, boolean local) {
        try {
            if (!connectionBusyFor(hostId)) {
                if (local) receiver.connectLocalHost(hostId);
                else receiver.connectHost(hostId);
                closeMenu();
                if (!local) updateCapabilities();
            }
        } catch (Exception error) {
            remoteError(local ? "请重新扫描电脑的配对二维码。" : "无法连接这台电脑，请重新配对后再试。");
        }
    }

    private void hostConnectButton(LinearLayout row, String hostId, boolean local,
                                   String name, boolean eligible) {
        // While cowork is locked, a click never connects directly. It routes through the exit
        // confirmation instead.
        button(row, "连接", () -> {
            if (!ordinaryHostActionsLocked()) {
                if (eligibleHost(hostId, local)) connectComputer(hostId, local);
                return;
            }
            // The button can only reach this point when an exit session exists, because of the
            // enabled rule below.
            confirmCoworkExit(hostId, local, name);
        }).setEnabled(eligible && !connectionBusyFor(hostId)
                && (!ordinaryHostActionsLocked()
                || receiver.coworkExitSession() != null));
    }

    private void confirmCoworkExit(String hostId, boolean local, String name) {
        // The dialog opens only on the visible hosts menu, outside joining, and never on top of an
        // exit dialog that is still showing.
        if (!foreground || !accountLabelsResumed) return;
        if (!menuOpen || !"hosts".equals(menuPage)
                || coworkJoining || (coworkExitDialog != null
                && coworkExitDialog.isShowing())) return;
        final Object session;
        final String linked;
        // Session and link are read together under the receiver lock. The confirm button then
        // compares against this snapshot. Rows that are themselves cowork members get no exit
        // dialog.
        synchronized (receiver) {
            session = receiver.coworkExitSession();
            linked = local ? receiver.linkedRemoteIdForLocal(hostId) : null;
            if (session == null || coworkIdForRow(hostId, linked) != null
                    || !eligibleHost(hostId, local)) return;
        }
        coworkExitDialog = showDialog("android.dialog.cowork-exit", new AlertDialog.Builder(this)
                .setTitle("结束双机协同？")
                .setMessage("确认后会断开当前协同的两台电脑，只连接「"
                        + name + "」。")
                .setNegativeButton("取消", null)
                .setPositiveButton("退出协同并连接", (dialog, which) -> {
                    // A stale dialog is ignored if it has been replaced by a newer one. The same
                    // visibility conditions are checked again, because they may have changed while
                    // the dialog was open.
                    if (dialog != coworkExitDialog || !foreground
                            || !accountLabelsResumed || !menuOpen
                            || !"hosts".equals(menuPage) || coworkJoining) return;
                    synchronized (receiver) {
                        String currentLinked = local
                                ? receiver.linkedRemoteIdForLocal(hostId) : null;
                        // Abort if the cowork session or the row's link changed since the dialog opened.
                        if (session != receiver.coworkExitSession()
                                || !Objects.equals(linked, currentLinked)
                                || coworkIdForRow(hostId, currentLinked) != null
                                || !eligibleHost(hostId, local)) return;
                        // Connecting runs inside the lock, so the checks above still hold when it
                        // starts.
                        connectComputer(hostId, local);
                        // The cowork UI is torn down only once the receiver has actually dropped
                        // the exit session.
                        if (receiver.coworkExitSession() == null) stopCoworkUI();
                    }
                }));
    }

    /**
     * Matching order is the row's own id first, then its linked remote id, then any cowork id
     * whose linked remote equals either one. Returns null when the row takes no part in cowork.
     */
    private String coworkIdForRow(String hostId, String linkedId) {
        if (coworkLabels.containsKey(hostId)) return hostId;
        if (coworkLabels.containsKey(linkedId)) return linkedId;
        for (String id : coworkLabels.keySet()) {
            String linked = receiver.linkedRemoteIdForLocal(id);
            if (id.equals(linkedId) || (linked != null
                    && (linked.equals(linkedId) || linked.equals(hostId)))) return id;
        }
        return null;
    }

    /**
     * A null id means the row is not in cowork. A member without a route is still connecting.
     * Otherwise the route is shown, for example "当前电脑 · <route>" for the active member.
     */
    private String coworkConnectionStatus(String hostId) {
        if (hostId == null) return "未加入协同";
        String route = coworkRoutes.get(hostId);
        if (route == null) return "正在持续连接";
        return (hostId.equals(coworkActive)
                ? "当前电脑" : "已连接")
                + " · " + route;
    }

    private void buildHostList() {
        panelBody.addView(text("我的电脑", 16, -1116675));
        boolean coworkLocked = ordinaryHostActionsLocked();

        if (receiver.selectedHostId() != null) {
            LinearLayout primary = new LinearLayout(this);
            panelBody.addView(primary);
            hostListAction(primary, "断开连接", () -> {
                receiver.disconnectByUser();
                showPage("hosts");
            });
        }

        panelBody.addView(text(coworkLocked
                ? "协同进行中，请在切换电脑窗口操作。"
                : "扫码添加电脑，点击后自动选择连接方式。局域网免费；连续7天未使用需重新扫码。", 13, -5917239));

        List<RemoteHostStore.Host> publicHosts =
                receiver.remoteAllowed() ? receiver.remoteHosts() : Collections.emptyList();
        // Remote ids already shown through a LAN row. The public list below skips these so no
        // computer appears twice.
        Set<String> linkedRemote = new HashSet<>();
        // Local entries that link to the same remote id collapse into one row.
        LinkedHashMap<String, JSONObject> lanHosts = new LinkedHashMap<>();
        for (JSONObject item : receiver.localHosts()) {
            String local = item.optString("host");
            String remote = receiver.linkedRemoteIdForLocal(local);
            // The key is the remote id when one is linked, so LAN entries for the same computer
            // share a key. Unlinked entries stay separate.
            String key = remote == null ? "lan:" + local : "remote:" + remote;
            JSONObject old = lanHosts.get(key);
            if (old == null) {
                lanHosts.put(key, item);
                continue;
            }
            boolean newReady = item.optBoolean("live")
                    || item.optBoolean("pending");
            boolean oldReady = old.optBoolean("live")
                    || old.optBoolean("pending");
            // Replacing the value of an existing key keeps its original position in the
            // LinkedHashMap. Only the chosen entry changes, not the row order.
            if (ComputerListPolicy.prefer(
                    newReady, item.optLong("lastSuccessfulUse"),
                    local, oldReady,
                    old.optLong("lastSuccessfulUse"), old.optString("host"))) {
                lanHosts.put(key, item);
            }
        }
        int count = 0;
        for (JSONObject item : lanHosts.values()) {
            String host = item.optString("host");
            String remoteId = receiver.linkedRemoteIdForLocal(host);
            RemoteHostStore.Host credential = null;
            if (remoteId != null) {
                linkedRemote.add(remoteId);
                for (RemoteHostStore.Host remoteHost : publicHosts) {
                    if (remoteId.equals(remoteHost.id)) { credential = remoteHost; break; }
                }
            }
            String coworkRow = coworkIdForRow(host, remoteId);
            // During cowork, "selected" marks the active cowork member instead of the receiver's
            // own selection.
            boolean selected = coworkLocked
                    ? coworkRow != null && coworkRow.equals(coworkActive)
                    : receiver.isComputerSelected(host);
            String name = computerOS(credential == null
                    ? item.optString("os") : credential.os);
            boolean linked = receiver.remoteIdForLocal(host) != null;
            // A remote id alone makes the row connectable even when it is neither live nor
            // pending.
            boolean ready = item.optBoolean("live")
                    || item.optBoolean("pending") || linked;
            String detail = computerListLabel(item);
            String status = coworkLocked
                    ? coworkConnectionStatus(coworkRow)
                    : selected ? selectedComputerStatus()
                    : !ready ? "请重新扫码"
                    : linked ? "已完成跨网准备 · 点击连接"
                    : "仅局域网 · 点击连接";
            LinearLayout item2 = computerCard(detail, name, selected, status);
            // Pending entries get no account badge.
            if (!item.optBoolean("pending")) accountHostBadge(item2, host);
            // Cowork members show status only, with no buttons. They still count, so the
            // empty-list hint stays hidden.
            if (coworkLocked && coworkRow != null) { count++; continue; }

            LinearLayout primary = new LinearLayout(this);
            item2.addView(primary);
            hostConnectButton(primary, host, true, computerListLabel(item), ready);
            Button wake = hostListAction(primary, "兼容唤醒", () -> {
                try {
                    // Wake availability is checked again at click time. If it is gone, the waiting
                    // state is refreshed instead.
                    if (!receiver.canOfferWakeLocalHost(host)) { updateWaiting(); return; }
                    receiver.wakeLocalHost(host);
                    closeMenu();
                    Toast.makeText(this, "正在尝试局域网唤醒…", Toast.LENGTH_SHORT).show();
                } catch (Exception error) {
                    remoteError("请先在同一局域网连接一次这台电脑，保存有效唤醒配置。");
                }
            });
            // The supplier stored next to the button lets its enabled state be recomputed later
            // without rebuilding the list.
            setListWakeState(wake, !coworkLocked && receiver.canOfferWakeLocalHost(host));
            listWakeAvailability.put(wake, () ->
                    !ordinaryHostActionsLocked()
                            && receiver.canOfferWakeLocalHost(host));
            hostListAction(primary, "管理", () -> manageLocalHost(host, item.optString("name")));
            count++;
        }

        for (RemoteHostStore.Host host : publicHosts) {
            // Already listed through a linked LAN row.
            if (linkedRemote.contains(host.id)) continue;
            String coworkRow = coworkIdForRow(host.id, null);
            boolean selected = coworkLocked
                    ? coworkRow != null && coworkRow.equals(coworkActive)
                    : receiver.isComputerSelected(host.id);
            boolean ready = host.authorized && host.hasCredential;
            LinearLayout item = computerCard(host.name + " · "
                            + ComputerListPolicy.shortId(host.id),
                    computerOS(host.os), selected,
                    coworkLocked
                            ? coworkConnectionStatus(coworkRow)
                            : selected ? selectedComputerStatus()
                            : ready ? "已完成跨网准备 · 点击连接"
                            : "尚未完成跨网准备 · 请扫描电脑二维码");
            if (ready) accountHostBadge(item, host.id);
            if (coworkLocked && coworkRow != null) { count++; continue; }
            LinearLayout primary = new LinearLayout(this);
            item.addView(primary);
            hostConnectButton(primary, host.id, false,
                    host.name + " · " + ComputerListPolicy.shortId(host.id), ready);
            Button wake = hostListAction(primary, "兼容唤醒", () -> {
                try {
                    if (!receiver.canOfferWakeRemoteHost(host.id)) {
                        updateWaiting();
                        return;
                    }
                    receiver.wakeRemoteHost(host.id);
                    closeMenu();
                    Toast.makeText(this, "正在尝试局域网唤醒…", Toast.LENGTH_SHORT).show();
                } catch (Exception error) {
                    remoteError("请先在同一局域网连接一次这台电脑，保存有效唤醒配置。");
                }
            });
            setListWakeState(wake, !coworkLocked && receiver.canOfferWakeRemoteHost(host.id));
            listWakeAvailability.put(wake, () ->
                    !ordinaryHostActionsLocked()
                            && receiver.canOfferWakeRemoteHost(host.id));
            // The Wi-Fi/Ethernet hint appears only outside cowork and only when this remote host
            // cannot be woken.
            if (!coworkLocked && !receiver.canWakeRemoteHost(host.id)) {
                item.addView(text("局域网唤醒仅限电脑所在的 Wi-Fi/以太网，并需保存有效唤醒配置。", 12, -5917239));
            }
            hostListAction(primary, "管理", () -> manageHost(host));
            count++;
        }
        // Empty only when no LAN or public rows were shown, including cowork members.
        if (count == 0) {
            panelBody.addView(text("还没有配对电脑，请扫描自己电脑显示的配对二维码。", 14, -5917239));
        }

        LinearLayout pairing = new LinearLayout(this);
        panelBody.addView(pairing);
        Button more = hostListAction(pairing, "添加电脑", this::addComputer);
        more.getLayoutParams().height = dp(64);
        more.setPadding(dp(4), dp(4), dp(4), dp(4));
        pairing.setGravity(Gravity.CENTER_VERTICAL);
        if (receiver.remoteAllowed()) {
            Button advanced = hostListAction(pairing, "高级管理", this::advancedComputerManagement);
            advanced.getLayoutParams().height = dp(64);
            advanced.setPadding(dp(4), dp(4), dp(4), dp(4));
        }
    }
    /**
     * Only the exact lowercase codes are recognized. Anything else, including an empty string,
     * falls back to the generic label.
     */
    private String computerOS(String value) {
        if ("windows".equals(value)) return "Windows";
        if ("macos".equals(value)) return "Mac";
        return "电脑";
    }
    private LinearLayout computerCard(String name, String os, boolean selected, String status) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(8), dp(10), dp(8), dp(8));
        card.setBackground(background(608129901, 14));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height sized to content.
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
        layout.bottomMargin = dp(8);
        panelBody.addView(card, layout);
        TextView title = text(name + (selected ? " · 已选择" : ""), 15, -1116675);
        title.setMaxLines(2);
        card.addView(title);
        TextView description = text(os + " · " + status, 12, -5917239);
        description.setPadding(0, dp(4), 0, dp(6));
        card.addView(description);
        return card;
    }
    /**
     * Forgetting needs two confirmations. On success the hosts page is rebuilt so the removed row
     * disappears.
     */
    private void manageLocalHost(String host, String name) {
        showDialog("android.dialog.02", new AlertDialog.Builder(this)
            .setTitle(name).setMessage("配对已保存在这台手机。忘记后需要重新扫码添加。")
            .setNegativeButton("关闭", null)
            .setPositiveButton("忘记电脑", (dialog, which) -> showDialog("android.dialog.03", new AlertDialog.Builder(this)
                    .setTitle("忘记这台电脑？").setMessage("将删除这台手机保存的配对信息，之后需要重新配对。")
                    .setNegativeButton("取消", null).setPositiveButton("忘记", (d, w) -> {
                        try { receiver.forgetLocalHost(host); showPage("hosts"); }
                        catch (Exception error) { remoteError("未能删除配对信息。"); }
                    }))));
    }
    private void advancedComputerManagement() {
        String body = "配对维护：" + receiver.remoteStatus();
        showDialog("android.dialog.04", new AlertDialog.Builder(this).setTitle("高级管理").setMessage(body)
            .setNegativeButton("关闭", null)
            .setPositiveButton("重新准备配对", (dialog, which) -> {
                receiver.prepareRemoteCurrent();
                showPage("hosts");
            }));
    }
}
