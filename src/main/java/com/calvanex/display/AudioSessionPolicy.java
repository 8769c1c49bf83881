/*
 * Turns connection events, user choices, permission and foreground changes into speaker and
 * microphone requests, and into whether the engine may run. Each event method updates private
 * flags, and most of them call invalidate(), which raises generation and clears the actual speaker
 * and microphone flags. nextRequest() turns the current flags into a command for the computer,
 * acknowledgement() records its reply, and nativeState() and failure() record what the local
 * engine reports. Reports from the engine carry a generation, and any report older than the
 * current generation is ignored. State gives a read-only snapshot of all of this.
 */
package com.calvanex.display;

/** Converts native callbacks, user choices and foreground state into audio commands. */
final class AudioSessionPolicy {

    static final class Request {
        final boolean speaker;
        final boolean microphone;

        Request(boolean speaker, boolean microphone) {
            this.speaker = speaker;
            this.microphone = microphone;
        }
    }

    /**
     * Copies the policy's fields at the time it is built; later changes to the policy do not
     * affect it.
     */
    static final class State {
        final String host;
        final String message;
        final boolean connected;
        final boolean available;
        final boolean speakerSupported;
        final boolean microphoneSupported;
        final boolean microphoneReady;
        final boolean permission;
        final boolean wantedSpeaker;
        final boolean wantedMicrophone;
        final boolean speaker;
        final boolean microphone;
        final boolean paused;
        final long generation;

        State(AudioSessionPolicy policy) {
            host = policy.host;
            message = policy.message;
            connected = policy.connected;
            // Audio counts as available only when the computer offered it, the activity is in the
            // foreground and ready() has been called.
            available = policy.negotiated && policy.foreground && policy.ready;
            speakerSupported = policy.speakerSupported;
            microphoneSupported = policy.microphoneSupported;
            microphoneReady = policy.microphoneReady;
            permission = policy.permission;
            wantedSpeaker = policy.wantedSpeaker;
            wantedMicrophone = policy.wantedMicrophone;
            speaker = policy.actualSpeaker;
            microphone = policy.actualMicrophone;
            paused = policy.blocked;
            generation = policy.generation;
        }
    }

    private String host;
    /**
     * Incremented by every invalidate(); engine work tagged with an older value is ignored by
     * nativeState(), failure() and maySendMicrophone().
     */
    private long generation;
    private boolean connected;
    private boolean foreground;
    private boolean ready;
    private boolean negotiated;
    private boolean speakerSupported;
    private boolean microphoneSupported;
    private boolean microphoneReady;
    private boolean permission;
    private boolean wantedSpeaker;
    private boolean wantedMicrophone;
    /**
     * The computer's last confirmation for each direction; the engine may run a direction only
     * after it is confirmed.
     */
    private boolean ackSpeaker;
    private boolean ackMicrophone;
    /**
     * What the native engine reports as actually running, limited to what the engine flags
     * currently allow.
     */
    private boolean actualSpeaker;
    private boolean actualMicrophone;
    /**
     * Set by an error or "unsupported" reply or by a failure; it stops all requests until wanted()
     * or retry() clears it.
     */
    private boolean blocked;
    /**
     * Together with the requested flags, lets nextRequest() skip sending a command that matches
     * the last one sent.
     */
    private boolean requestSent;
    private boolean requestedSpeaker;
    private boolean requestedMicrophone;
    private String message = "连接电脑后可开启声音和麦克风";

    long generation() {
        return generation;
    }

    String host() {
        return host;
    }

    State state() {
        return new State(this);
    }

    private void invalidate() {
        generation++;
        actualSpeaker = false;
        actualMicrophone = false;
    }

    /**
     * Resets all negotiation for a new host; requests stay off until offer() and ready() arrive.
     */
    void bind(String newHost,
              boolean speaker,
              boolean microphone,
              boolean microphonePermission,
              boolean activityForeground) {
        invalidate();
        host = newHost;
        connected = true;
        foreground = activityForeground;
        ready = false;
        negotiated = false;
        speakerSupported = false;
        microphoneSupported = false;
        microphoneReady = false;
        ackSpeaker = false;
        ackMicrophone = false;
        requestSent = false;
        requestedSpeaker = false;
        requestedMicrophone = false;
        wantedSpeaker = speaker;
        wantedMicrophone = microphone;
        permission = microphonePermission;
        blocked = false;
        message = "正在确认电脑音频能力";
    }

    void disconnect() {
        invalidate();
        connected = false;
        ready = false;
        negotiated = false;
        ackSpeaker = false;
        ackMicrophone = false;
        host = null;
        message = "等待重新连接电脑";
    }

    /**
     * Clears ready, so after foreground() requests wait for a new ready() call.
     */
    void pause() {
        invalidate();
        foreground = false;
        ready = false;
        ackSpeaker = false;
        ackMicrophone = false;
        message = "已暂停音频，回到前台后恢复设置";
    }

    void foreground() {
        foreground = true;
        message = "正在重新确认电脑音频能力";
    }

    void ready() {
        ready = true;
    }

    void offer(boolean audio, boolean speaker, boolean microphone, boolean offeredMicrophoneReady) {
        // Invalidates only when audio that was negotiated is withdrawn.
        if (!audio && negotiated) invalidate();
        negotiated = audio;
        speakerSupported = audio && speaker;
        microphoneSupported = audio && microphone;
        microphoneReady = audio && offeredMicrophoneReady;
        if (!audio) {
            ackSpeaker = false;
            ackMicrophone = false;
            message = "电脑端未提供音频，请更新电脑助手";
        } else if (!wantedSpeaker && !wantedMicrophone) {
            message = "声音与麦克风均已关闭";
        }
    }

    void permission(boolean authorized) {
        if (permission == authorized) return;
        invalidate();
        permission = authorized;
        if (!authorized) message = "未获得手机麦克风权限";
    }

    void wanted(boolean speaker, boolean microphone) {
        // An unchanged choice still invalidates while blocked, so choosing again works like a
        // retry.
        if (wantedSpeaker != speaker || wantedMicrophone != microphone || blocked) {
            invalidate();
        }
        wantedSpeaker = speaker;
        wantedMicrophone = microphone;
        blocked = false;
        message = "正在应用音频设置";
    }

    void engineTransition() {
        invalidate();
    }

    void retry() {
        invalidate();
        blocked = false;
        ackSpeaker = false;
        ackMicrophone = false;
        requestSent = false;
        message = "正在重新开启音频";
    }

    private boolean mayRequest() {
        return connected && foreground && ready && negotiated && !blocked;
    }

    boolean requestSpeaker() {
        return mayRequest() && wantedSpeaker && speakerSupported;
    }

    boolean requestMicrophone() {
        return mayRequest() && wantedMicrophone && microphoneSupported
                && microphoneReady && permission;
    }

    Request nextRequest() {
        boolean speaker = requestSpeaker();
        boolean microphone = requestMicrophone();
        // Returns null before anything was sent while nothing is negotiated or wanted, and
        // whenever the result matches the last command sent. After offer(true, …) with nothing
        // wanted, it still sends (false, false) once.
        if ((!requestSent && !negotiated && !speaker && !microphone)
                || (requestSent && speaker == requestedSpeaker
                && microphone == requestedMicrophone)) return null;
        requestSent = true;
        requestedSpeaker = speaker;
        requestedMicrophone = microphone;
        return new Request(speaker, microphone);
    }

    void acknowledgement(boolean speaker, boolean microphone, String status, String result) {
        // Replies that arrive while disconnected, in the background or without negotiated audio
        // are ignored.
        if (!connected || !foreground || !negotiated) return;
        // While blocked, only another error or unsupported reply is recorded.
        if (blocked && !"error".equals(status) && !"unsupported".equals(status)) return;
        ackSpeaker = speaker;
        ackMicrophone = microphone;
        if ("error".equals(status) || "unsupported".equals(status)) {
            invalidate();
            blocked = true;
            ackSpeaker = false;
            ackMicrophone = false;
        }
        // An empty or null result is replaced by a default message chosen from the acknowledged
        // flags.
        message = result == null || result.isEmpty()
                ? (speaker || microphone ? "音频已启用" : "声音与麦克风均已关闭")
                : result;
    }

    boolean engineSpeaker() {
        return requestSpeaker() && ackSpeaker;
    }

    boolean engineMicrophone() {
        return requestMicrophone() && ackMicrophone;
    }

    /**
     * Requires a matching generation plus every condition of engineMicrophone() and a running
     * microphone from nativeState().
     */
    boolean maySendMicrophone(long sourceGeneration) {
        return sourceGeneration == generation
                && engineMicrophone() && actualMicrophone;
    }

    boolean acceptsSpeaker() {
        return engineSpeaker() && actualSpeaker;
    }

    void nativeState(long sourceGeneration, boolean speaker, boolean microphone, String result) {
        if (sourceGeneration != generation) return;
        // The engine's report is combined with the current rules, so a running direction that is
        // no longer allowed counts as off.
        actualSpeaker = speaker && engineSpeaker();
        actualMicrophone = microphone && engineMicrophone();
        if (!blocked && result != null && !result.isEmpty()) message = result;
    }

    /**
     * A failure from an older generation is ignored; a current one blocks requests until wanted()
     * or retry() is called.
     */
    void failure(long failedGeneration, String result) {
        if (failedGeneration != generation) return;
        invalidate();
        blocked = true;
        ackSpeaker = false;
        ackMicrophone = false;
        message = result;
    }
}
