/*
 * Gates both directions of LAN credential storage for the pairing verifier through the receiver
 * server, holding the server's monitor for each call so the checks and the store access happen as
 * one step. Storing and fetching both require LAN intent for this instance's token and host, and a
 * credential that passes the background check. A successful store also records the key's digest
 * into a caller-supplied array.
 */
package com.calvanex.display;

import org.json.JSONObject;

class LANCredentialStore implements LANPairingVerifier.Store {
   final ReceiverServer server;
   final long token;
   /**
    * Single-slot array shared with the creator; slot 0 receives the digest of the key from the
    * most recent successful authenticated call.
    */
   final String[] authenticatedDigest;

   @Override
   public void authenticated(JSONObject credential) throws Exception {
      synchronized(this.server) {
         this.server.requireLANIntent(this.token, credential.getString("host"));
         this.server.requireBackgroundCredential(credential);
         this.server.lanHosts.authenticated(credential);
         // Written only after every check above has passed; any throw leaves authenticatedDigest[0]
         // unchanged.
         this.authenticatedDigest[0] = ReceiverServer.credentialDigest(credential.getString("key"));
      }
   }

   @Override
   public JSONObject credential(String host, long now) throws Exception {
      synchronized(this.server) {
         this.server.requireLANIntent(this.token, host);
         JSONObject credential = this.server.lanHosts.credential(host, now);
         // Checked after the lookup, so a stored credential that fails the background check throws
         // instead of being returned.
         this.server.requireBackgroundCredential(credential);
         return credential;
      }
   }

   LANCredentialStore(ReceiverServer server, long token, String[] authenticatedDigest) {
      this.server = server;
      this.token = token;
      this.authenticatedDigest = authenticatedDigest;
   }
}
