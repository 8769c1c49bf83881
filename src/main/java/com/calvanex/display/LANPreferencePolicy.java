/*
 * Remembers one recent route preference, tied to an owner object, a generation and the host, room
 * and signing key it was granted for, and honours it for 15 seconds from commit. commit always
 * clears first, so a call with any null argument just revokes the stored preference.
 */
package com.calvanex.display;

final class LANPreferencePolicy {
    static final long TTL = 15_000;
    private Object owner;
    private long epoch;
    private String host;
    private String room;
    private String publicKey;
    private String nonce;
    private long issued;

    synchronized void commit(Object value, long generation, String authenticatedHost,
                              String receiverRoom, String signingKey, String authenticatedNonce, long now) {
        clear();
        if (value == null || authenticatedHost == null || receiverRoom == null ||
            signingKey == null || authenticatedNonce == null) return;
        owner = value;
        epoch = generation;
        host = authenticatedHost;
        room = receiverRoom;
        publicKey = signingKey;
        nonce = authenticatedNonce;
        issued = now;
    }

    /**
     * True while the generation matches and less than 15 s have passed; a clock that moves back
     * before issued ends it.
     */
    synchronized boolean active(long generation, long now) {
        return owner != null && epoch == generation && now >= issued && now - issued >= 0L && now - issued < TTL;
    }

    synchronized boolean permits(Object value, long generation, String authenticatedHost,
                                  String receiverRoom, String signingKey, long now) {
        // A null value matches any owner; host, room and key must match exactly.
        return active(generation, now) && (value == null || value == owner) && host.equals(authenticatedHost) &&
            room.equals(receiverRoom) && publicKey.equals(signingKey);
    }

    synchronized void clear() {
        owner = null;
        epoch = 0;
        host = room = publicKey = nonce = null;
        issued = 0;
    }
}
