/*
 * Builds and checks HMAC-SHA256 proofs and JSON frames that a host and a receiver exchange to
 * agree on a LAN route. proof validates every input through LANPairing helpers and then MACs a
 * newline-joined string under a fixed label. frame wraps such a proof in a six-key JSON object.
 * verify checks a received frame field by field against the caller's expected values and a proof
 * the caller recomputed. Any malformed or mismatched input throws the exception returned by
 * LANPairing.failure().
 */
package com.calvanex.display;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

final class LANPreferenceWire {
  static String proof(byte[] key, String phase, String hostId, String receiverId, String hostNonce, String receiverNonce, String routeNonce, String sessionId) throws Exception {
    // The key must be exactly 32 bytes, and phase must be one of the three literal names; anything
    // else fails before any MAC work.
    if (key == null || key.length != 32 || (!"ready".equals(phase) && !"commit".equals(phase) && !"committed".equals(phase))) throw LANPairing.failure();
    LANPairing.uuid(hostId); LANPairing.uuid(receiverId);
    LANPairing.bytes(hostNonce, 32); LANPairing.bytes(receiverNonce, 32); LANPairing.bytes(routeNonce, 32);
    // sessionId may be empty but not null, and a non-empty value must come back unchanged from
    // LANPairing.uuid, so only that canonical form passes.
    if (sessionId == null || (!sessionId.isEmpty() && !LANPairing.uuid(sessionId).equals(sessionId))) throw LANPairing.failure();
    Mac mac = Mac.getInstance("HmacSHA256"); mac.init(new SecretKeySpec(key, "HmacSHA256"));
    return LANPairing.b64(mac.doFinal(("ExampleVendor.LANPreference.v1\n" + phase + '\n' + hostId + '\n' + receiverId + '\n' + hostNonce + '\n' + receiverNonce + '\n' + routeNonce + '\n' + sessionId).getBytes(StandardCharsets.UTF_8)));
  }

  static JSONObject frame(String type, String host, String receiver, String routeNonce, String proof) {
    try { return new JSONObject().put("type", type).put("v", 1).put("host", host).put("receiver", receiver).put("routeNonce", routeNonce).put("proof", proof); }
    catch (Exception error) { throw new IllegalArgumentException(error); }
  }

  static void verify(JSONObject message, String type, String host, String receiver, String routeNonce, String expectedProof) throws Exception {
    // Exactly six keys, the set frame writes, are allowed, so any extra key rejects the frame; "v"
    // must be an Integer 1, so a string "1" or a double 1.0 fails.
    if (message == null || message.length() != 6 || !(message.opt("v") instanceof Integer) || message.getInt("v") != 1 || !validType(type)) throw LANPairing.failure();
    LANPairing.uuid(host); LANPairing.uuid(receiver); LANPairing.bytes(routeNonce, 32);
    if (!type.equals(message.opt("type")) || !host.equals(message.opt("host")) || !receiver.equals(message.opt("receiver")) || !routeNonce.equals(message.opt("routeNonce"))) throw LANPairing.failure();
    // MessageDigest.isEqual compares the decoded proofs without stopping at the first differing
    // byte.
    if (!MessageDigest.isEqual(LANPairing.bytes(expectedProof, 32), LANPairing.bytes(message.opt("proof"), 32))) throw LANPairing.failure();
  }

  private static boolean validType(String type) {
    return "lanRouteAvailable".equals(type) || "lanRouteCommit".equals(type) || "lanRouteCommitted".equals(type);
  }
}
