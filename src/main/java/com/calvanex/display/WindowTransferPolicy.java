/*
 * Guards a two-step window transfer with a peer by tracking its reported capability and one-use
 * tokens. request() issues a list token, accept() admits the list only after that token was sent,
 * move() turns a still-fresh list into a move token, and result() consumes that token. Every
 * method is synchronized, so this state can be used from several threads. Any capability change,
 * or a new request, drops all outstanding tokens.
 */
package com.calvanex.display;

import java.util.UUID;

final class WindowTransferPolicy {
    private int version;
    private boolean allowed;
    private String challenge = "";
    private String pending = "";
    private String direction = "";
    private String list = "";
    private String move = "";
    private String sent = "";
    private long expires;

    static boolean uuid(String value) {
        try {
            // Only the canonical lowercase form round-trips, so uppercase or shortened UUID
            // strings are rejected.
            return UUID.fromString(value).toString().equals(value);
        } catch (Exception problem) {
            return false;
        }
    }

    static boolean item(String id, String title, String owner) {
        return uuid(id) && title.length() <= 60 && owner.length() <= 160;
    }

    synchronized void reset() { version = 0; allowed = false; challenge = ""; invalidate(); }

    /**
     * Zeroing expires makes expiredMove() true for any non-negative reference.
     */
    synchronized void invalidate() { pending = list = move = sent = ""; expires = 0; }

    synchronized void capability(int next, boolean supported, String nextChallenge) {
        // A changed version, support flag or challenge invalidates tokens issued under the old
        // capability.
        if (version != next || allowed != supported || !challenge.equals(nextChallenge)) invalidate();
        version = next;
        allowed = supported;
        challenge = nextChallenge;
    }

    synchronized boolean awaitingCapability() { return version == 0; }

    synchronized String challenge() { return challenge; }

    synchronized boolean current(String kind, String token, String currentChallenge) {
        // Any kind other than "list" is checked against the move token.
        return allowed && challenge.equals(currentChallenge)
                && token.equals(kind.equals("list") ? pending : move);
    }

    synchronized void sent(String token) { sent = token; }

    synchronized boolean expiredMove(long reference) { return reference >= expires; }

    synchronized void cancel(String kind) { if (kind.equals("list")) pending = ""; else move = ""; }

    synchronized String request(String requestedDirection) {
        // Clears earlier tokens first, so even a refused request leaves nothing outstanding.
        invalidate();
        if (version == 0) throw new IllegalStateException("尚未收到电脑的窗口能力，请稍后重试");
        if (version == 1) throw new IllegalStateException("电脑助手需要升级后才能选择窗口");
        if (!allowed) throw new IllegalStateException("电脑助手暂未提供窗口搬移");
        if (!requestedDirection.equals("in") && !requestedDirection.equals("out")) {
            throw new IllegalArgumentException();
        }
        direction = requestedDirection;
        pending = UUID.randomUUID().toString();
        return pending;
    }

    synchronized boolean accept(String token, String requestedDirection, String listId, long reference) {
        // The token must be both the one last sent and the one still pending, so a reply to an old
        // or unsent request is refused.
        if (!token.equals(sent) || !token.equals(pending) || pending.isEmpty()
                || !requestedDirection.equals(direction) || !uuid(listId)) {
            return false;
        }
        pending = "";
        list = listId;
        // The list stays usable for 30 seconds; with reference 1000, a move at 30999 passes and
        // one at 31000 fails.
        expires = reference + 30_000L;
        return true;
    }

    synchronized String move(String listId, String requestedDirection, String windowId, long reference) {
        if (!allowed || list.isEmpty() || !list.equals(listId) || !direction.equals(requestedDirection)
                || reference >= expires || !uuid(windowId)) {
            throw new IllegalStateException("窗口列表已失效，请重新获取");
        }
        // Clearing the list lets one accepted list serve only a single move.
        list = "";
        move = UUID.randomUUID().toString();
        return move;
    }

    synchronized boolean result(String token) {
        if (!token.equals(sent) || move.isEmpty() || !move.equals(token)) return false;
        // The move token is consumed so a repeated result is refused.
        move = "";
        return true;
    }
}
