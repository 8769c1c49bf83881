/*
 * Exposes native socket calls from the xhp2p library, loaded when the class initializes; every
 * call except closeFd takes a handle from create.
 */
package com.calvanex.display;

final class P2PPunchSockets {
    static {
        System.loadLibrary("xhp2p");
    }

    private P2PPunchSockets() {}

    static native long create(int mode);

    static native void destroy(long handle);

    static native int take(long handle, int onlyPort);

    static native void closeFd(int fd);

    static native byte[] receive(long handle, int socketFd);

    static native boolean send(
            long handle, int socketFd, String host, int port, byte[] payload
    );
}
