/*
 * Reports relay use for billing. An instance exists only when the invitation's host and port equal
 * the metering endpoint. The first confirmRelay call fetches a grant from the account on
 * ProductAccount.WORKER. It then opens a TLS connection on its own daemon pool, sends one JSON
 * line with the room, the connection id and the grant, expects the exact reply "METERING\n", and
 * holds the connection until the server ends it. Each step rechecks current(), so a close, a
 * closed socket or a change in the account generation stops the work. close runs its body once,
 * closing the socket and untracking it from the account.
 */
package com.calvanex.display;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

final class RelayMetering implements AutoCloseable {
   private static final String HOST = "203.0.113.10";
   private static final int PORT = 9443;
   private static final byte[] ACCEPTED = "METERING\n".getBytes(StandardCharsets.UTF_8);
   private static final ExecutorService IO;
   final String connection;
   private final AtomicBoolean closed;
   private final AtomicBoolean started;
   private final Socket raw;
   private final String room;
   private final ProductAccount account;
   private final long generation;

   private RelayMetering(String room, ProductAccount account) {
      // A random 32-hex-character id per instance, sent with the grant request and in the billing
      // line.
      this.connection = UUID.randomUUID().toString().replace("-", "");
      this.closed = new AtomicBoolean();
      this.started = new AtomicBoolean();
      this.raw = new Socket();
      this.room = room;
      this.account = account;
      // Captured at creation; if the account's generation changes later, current() turns false and
      // metering stops.
      this.generation = account.accountGeneration();
   }

   static ProductAccount account(Context context, RelayInvitation invitation) {
      // The account is loaded only when metering applies; otherwise null, which create() turns
      // into no metering object.
      return enabled(invitation) ? ProductAccount.get(context) : null;
   }

   static RelayMetering create(RelayInvitation invitation, ProductAccount account) {
      return account != null && enabled(invitation) ? new RelayMetering(invitation.room(), account) : null;
   }

   private static boolean enabled(RelayInvitation invitation) {
      return port() == invitation.port && host().equals(invitation.host);
   }

   // A run may point metering elsewhere with -Ddisplay.relay.metering.host and .port.
   private static String host() {
      return System.getProperty("display.relay.metering.host", HOST);
   }

   private static int port() {
      return Integer.getInteger("display.relay.metering.port", PORT);
   }

   private boolean current() {
      return !this.closed.get() && !this.raw.isClosed() && this.generation == this.account.accountGeneration();
   }

   void confirmRelay() {
      if (this.current()) {
         // Ensures only the first confirmRelay starts the grant and connect sequence.
         if (this.started.compareAndSet(false, true)) {
            ProductAccount.WORKER.execute(() -> {
               if (this.current()) {
                  try {
                     String grant = this.account.relayMeteringGrant(this.room, this.connection);
                     if (this.current()) {
                        IO.execute(() -> {
                           this.associate(grant);
                        });
                     }
                  } catch (Exception e) {
                     // A failed grant request ends metering for this instance.
                     this.close();
                  }

               }
            });
         }
      }
   }

   private void associate(String grant) {
      try {
         // Registers raw with the account for this generation, and a false result stops here.
         // current() is checked on both sides so a close in between is noticed before connecting.
         if (this.current() && this.account.trackRelayMeteringSocket(this.generation, this.raw) && this.current()) {
            this.raw.connect(new InetSocketAddress(host(), port()), 5000);

            // Layered over raw with autoClose, so close() closing raw also ends blocking reads
            // here; HTTPS endpoint identification checks the certificate against the host.
            try (SSLSocket socket = (SSLSocket)((SSLSocketFactory)SSLSocketFactory.getDefault()).createSocket(this.raw, host(), port(), true)) {
               SSLParameters parameters = socket.getSSLParameters();
               parameters.setEndpointIdentificationAlgorithm("HTTPS");
               socket.setSSLParameters(parameters);
               socket.setSoTimeout(5000);
               socket.startHandshake();
               byte[] request = ((new JSONObject()).put("v", 1).put("role", "billing").put("room", this.room).put("billing_connection", this.connection).put("billing_grant", grant).toString() + "\n").getBytes(StandardCharsets.UTF_8);
               OutputStream output = socket.getOutputStream();
               // Last check before the grant goes on the wire.
               if (!this.current()) {
                  return;
               }

               output.write(request);
               output.flush();
               InputStream input = socket.getInputStream();

               // Compares the reply byte by byte; a mismatch or end of stream (-1) returns, and
               // the finally block then closes the socket.
               for(byte expected : ACCEPTED) {
                  if (input.read() != (expected & 255)) {
                     return;
                  }
               }

               // Keep the metering connection open until the server ends it.
               socket.setSoTimeout(0);
               input.read();
            }
         }
      } catch (Exception e) {
         // Any failure ends metering for this connection.
      } finally {
         // Runs on every path, whether the server ends the stream, a check fails or an exception
         // is thrown.
         this.close();
      }
   }

   @Override
   public void close() {
      if (this.closed.compareAndSet(false, true)) {
         try {
            this.raw.close();
         } catch (IOException e) {
         }

         // Untracking runs once, guarded by the compareAndSet above.
         this.account.untrackRelayMeteringSocket(this.raw);
      }
   }

   static {
      // Daemon threads, so a read blocked on an open metering connection does not keep the process
      // alive.
      IO = Executors.newCachedThreadPool((runnable) -> {
         Thread thread = new Thread(runnable, "relay-metering");
         thread.setDaemon(true);
         return thread;
      });
   }
}
