package com.calvanex.display;

/**
 * An intent to connect to one computer, published in the cowork mDNS record beside connectV and
 * connectHost. Only the nonce is read; the last two arguments are passed as null.
 */
final class ConnectionIntent {
    final String nonce;

    ConnectionIntent(int version, String hostId, String clientId, String token) {
        // A fresh 32-byte nonce for every record.
        this.nonce = LANPairing.random();
    }
}
