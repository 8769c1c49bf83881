/*
 * Holds one pending microphone request as a host and a connection. complete accepts only when
 * active, permitted, the host is equal and the connection is the same object, and it clears the
 * pending request whether or not it accepts.
 */
package com.calvanex.display;

final class MicrophoneConsent {
  private String host; private Object connection;

  void begin(String host, Object connection) { this.host = host; this.connection = connection; }
  void cancel() { host = null; connection = null; }

  boolean complete(String acceptedHost, Object acceptedConnection, boolean permission, boolean active) {
    boolean accepted = active && permission && host != null && host.equals(acceptedHost)
        && connection != null && connection == acceptedConnection;
    cancel();
    return accepted;
  }
}
