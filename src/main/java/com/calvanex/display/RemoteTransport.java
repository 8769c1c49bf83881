package com.calvanex.display;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * A remote session's byte stream with the socket subset its holder reads, writes and closes, plus
 * the description of the path it currently runs over (relay or direct).
 */
public interface RemoteTransport {
    interface PathListener {
        void changed(String description);
    }

    String pathDescription();

    void setPathListener(PathListener listener);

    void setUpgradeAllowed(boolean allowed);

    InputStream getInputStream();

    OutputStream getOutputStream();

    InetAddress getInetAddress();

    void setSoTimeout(int timeout) throws SocketException;

    boolean isClosed();

    void close();
}
