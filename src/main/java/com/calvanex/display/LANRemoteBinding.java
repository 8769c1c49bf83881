/*
 * Computes HMAC-SHA256 values over length-prefixed byte fields, each method putting its own fixed
 * label first so an output made for one purpose never equals the input of another. fields writes
 * each part as a 4-byte big-endian length followed by its bytes: "ab" becomes 00 00 00 02 61 62.
 * Because of this prefix, moving bytes from one field to the next changes the MAC input. derive
 * keys its MAC with the shared secret and the two decoded nonces, while identity, request and
 * grant key theirs with the secret the caller supplies.
 */
package com.calvanex.display;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class LANRemoteBinding {
  static byte[] fields(byte[]... parts) throws Exception {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    // ByteBuffer defaults to big-endian, which fixes the prefix byte order; a null part throws.
    for (byte[] part : parts) { output.write(ByteBuffer.allocate(4).putInt(part.length).array()); output.write(part); }
    return output.toByteArray();
  }

  static byte[] utf(String value) { return value.getBytes(StandardCharsets.UTF_8); }

  static byte[] mac(byte[] key, byte[]... fields) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA256"); mac.init(new SecretKeySpec(key, "HmacSHA256"));
    return mac.doFinal(fields(fields));
  }

  static byte[] derive(byte[] shared, String host, String receiver, String hostNonce, String receiverNonce) throws Exception {
    return mac(shared, utf("ExampleVendor.LANRemote.bootstrap.v1"), utf(host), utf(receiver), LANPairing.bytes(hostNonce, 32), LANPairing.bytes(receiverNonce, 32));
  }

  static byte[] identity(byte[] secret, String host, byte[] publicKey, String name, String model) throws Exception {
    return mac(secret, utf("ExampleVendor.LANRemote.identity.v1"), utf(host), publicKey, utf(name), utf(model));
  }

  static byte[] request(byte[] secret, byte[] canonicalRequest) throws Exception {
    return mac(secret, utf("ExampleVendor.LANRemote.request.v1"), canonicalRequest);
  }

  static byte[] grant(byte[] secret, byte[] requestProof, byte[] routeKey, byte[] trustKey) throws Exception {
    return mac(secret, utf("ExampleVendor.LANRemote.grant.v1"), requestProof, routeKey, trustKey);
  }
}
