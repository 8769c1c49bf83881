/*
 * Drives three audio policy objects directly, without the app or a computer. AudioSessionPolicy is
 * bound and then fed steps, and nextRequest shows what the phone would ask for after each step: a
 * speaker and microphone pair, or null when nothing is asked. ExclusivePlaybackPolicy answers
 * nextRequest with Boolean.TRUE, Boolean.FALSE or null in the same way. MicrophoneConsent is
 * checked on its own, with begin opening a consent for a host and a connection object and complete
 * telling whether a grant counts.
 */
package com.calvanex.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J19's rules: what the phone asks the computer for when the microphone permission is refused,
 * after an error status, and for phone-only playback as the computer acknowledges it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPolicyRulesTest {
    /**
     * Calls bind, ready and offer in that order so that nextRequest has something to hand out. The
     * offer passes true for all four flags and the last bind argument is fixed at true, so each
     * test varies only the speaker, microphone and permission given to bind.
     */
    private static AudioSessionPolicy negotiated(boolean speaker, boolean microphone, boolean permission) {
        AudioSessionPolicy policy = new AudioSessionPolicy();
        policy.bind("host", speaker, microphone, permission, true);
        policy.ready();
        policy.offer(true, true, true, true);
        return policy;
    }

    @Test public void refusedPermissionKeepsTheMicrophoneOffAndAGrantOnlyCountsForItsConnection() {
        AudioSessionPolicy policy = negotiated(true, true, false);
        AudioSessionPolicy.Request request = policy.nextRequest();
        assertTrue(request.speaker);
        assertFalse(request.microphone);
        // While the permission is refused, the microphone can't be requested. Only
        // permission(true) lets the next request carry it.
        assertFalse(policy.requestMicrophone());
        policy.permission(true);
        assertTrue(policy.nextRequest().microphone);

        MicrophoneConsent consent = new MicrophoneConsent();
        Object connection = new Object();
        consent.begin("host", connection);
        // A fresh Object stands for another connection to the same host, and complete turns the
        // grant down for it.
        assertFalse("a new connection meanwhile", consent.complete("host", new Object(), true, true));
        consent.begin("host", connection);
        assertFalse("refused", consent.complete("host", connection, false, true));
        // After a refused answer on that connection, a later true answer on it is still turned
        // down.
        assertFalse("already completed", consent.complete("host", connection, true, true));
    }

    @Test public void errorStatusTurnsAudioOffUntilRetry() {
        AudioSessionPolicy policy = negotiated(true, false, true);
        assertTrue(policy.nextRequest().speaker);
        // An error status turns both speaker and microphone off in the next request and keeps its
        // text as the state's message.
        policy.acknowledgement(false, false, "error", "电脑音频驱动异常");
        AudioSessionPolicy.Request off = policy.nextRequest();
        assertFalse(off.speaker || off.microphone);
        // A plain acknowledgement of that does not lift the block, nor does a repeated offer.
        policy.acknowledgement(false, false, "ok", "");
        policy.offer(true, true, true, true);
        assertNull(policy.nextRequest());
        assertTrue(policy.state().paused);
        assertEquals("电脑音频驱动异常", policy.state().message);
        // retry is what lifts the block, and the speaker is asked for again. engineSpeaker turns
        // true only once an acknowledgement reports the speaker on.
        policy.retry();
        assertTrue(policy.nextRequest().speaker);
        policy.acknowledgement(true, false, "ok", "");
        assertTrue(policy.engineSpeaker());
    }

    @Test public void phoneOnlyPlaybackIsAskedOnceTheSpeakerPlaysAndFollowsTheAcknowledgement() {
        ExclusivePlaybackPolicy exclusive = new ExclusivePlaybackPolicy();
        exclusive.bind(false);
        exclusive.capability(true);
        exclusive.wanted(exclusive.nextUserToggleTarget());
        // The wanted target is held back until speaker(true) reports that the speaker plays.
        assertNull("not before the speaker plays", exclusive.nextRequest());
        exclusive.speaker(true);
        assertEquals(Boolean.TRUE, exclusive.nextRequest());
        assertNull("asked once", exclusive.nextRequest());
        // A refused acknowledgement leaves actual false and keeps the message; nothing is asked
        // again until retry.
        exclusive.ack(false, "电脑无法静音");
        assertFalse(exclusive.actual());
        assertEquals("电脑无法静音", exclusive.message());
        exclusive.retry();
        assertEquals(Boolean.TRUE, exclusive.nextRequest());
        exclusive.ack(true, "");
        assertTrue(exclusive.actual());
        // Turning it off is asked even while the speaker pauses.
        exclusive.pause();
        exclusive.wanted(exclusive.nextUserToggleTarget());
        assertEquals(Boolean.FALSE, exclusive.nextRequest());
        exclusive.ack(false, "电脑已恢复本机播放");
        assertFalse(exclusive.actual());
    }
}
