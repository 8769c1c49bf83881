package com.calvanex.display;

import org.json.JSONObject;

class ReceiverServer$4 implements LANPairingVerifier.Store {
   final ReceiverServer server;
   final long token;
   final String[] authenticatedKey;

   @Override
   public void authenticated(JSONObject credential) throws Exception {
      // Checks and the store update run under the server's monitor, so they happen as one step
      // against other code locked on the same server.
      synchronized(this.server) {
         this.server.requireLANIntent(this.token, credential.getString("host"));
         this.server.requireBackgroundCredential(credential);
         this.server.lanHosts.authenticated(credential);
         // Written only after every check above has passed; any throw leaves authenticatedKey[0]
         // unchanged.
         this.authenticatedKey[0] = ReceiverServer.credentialDigest(credential.getString("key"));
      }
   }

   @Override
   public JSONObject credential(String host, long id) throws Exception {
      synchronized(this.server) {
         // LAN intent is checked before the stored credential is even looked up.
         this.server.requireLANIntent(this.token, host);
         JSONObject credential = this.server.lanHosts.credential(host, id);
         this.server.requireBackgroundCredential(credential);
         return credential;
      }
   }

   ReceiverServer$4(ReceiverServer server, long token, String[] authenticatedKey) {
      this.server = server;
      this.token = token;
      this.authenticatedKey = authenticatedKey;
   }
}
