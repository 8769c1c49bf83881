/*
 * Parses, validates and re-encodes relay invitation codes: "OD1." followed by unpadded URL-safe
 * Base64 of a flat JSON object with exactly v = 1, a host, a port and a standard-Base64 32-byte
 * key. Parsing is strict. Each Base64 layer is re-encoded and compared so only canonical text is
 * accepted, and the JSON goes through a private parser that allows only scalar members, rejects
 * duplicate names and rejects trailing text. The room name is the lowercase hex SHA-256 of the
 * key. The instance owns its key array: key() hands out copies, and destroy() zeroes the array in
 * place.
 */
package com.calvanex.display;

import android.util.Base64;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class RelayInvitation {
   public final String host;
   public final int port;
   /**
    * The 32-byte relay key. It is package-visible, so same-package code reads the live array
    * directly.
    */
   final byte[] key;
   /**
    * 64 lowercase hex characters derived from the key.
    */
   public final String room;

   private RelayInvitation(String host, int port, byte[] key) {
      this.host = host;
      this.port = port;
      this.key = key;
      // Computed in the constructor from this.key, so the key must be assigned before this line.
      this.room = this.room();
   }

   public byte[] key() {
      return this.key.clone();
   }

   static RelayInvitation derived(String host, int port, byte[] key) throws IOException {
      try {
         // Any failure, including validHost throwing on a null host, is reported as the same
         // IOException.
         if (port >= 1 && port <= 65535 && key != null && key.length == 32 && validHost(host)) {
            // Copied so the caller can wipe its own array without affecting this invitation.
            return new RelayInvitation(host, port, key.clone());
         } else {
            throw new IllegalArgumentException();
         }
      } catch (Exception e) {
         throw new IOException("Invalid derived invitation");
      }
   }

   public String room() {
      byte[] digest = NativeSodium.sha256(this.key);
      StringBuilder builder = new StringBuilder(64);

      for(byte b : digest) {
         // b & 255 turns the signed byte into 0..255, so the byte -1 prints as "ff" instead of a
         // sign-extended value.
         builder.append(String.format(Locale.ROOT, "%02x", b & 255));
      }

      return builder.toString();
   }

   public static RelayInvitation parse(String code) throws IllegalArgumentException {
      try {
         // The 2048-character cap applies to the whole code before any decoding.
         if (code == null || code.length() > 2048 || !code.startsWith("OD1.")) {
            throw new IllegalArgumentException();
         } else {
            String encoded = code.substring("OD1.".length());
            if (!encoded.isEmpty() && encoded.matches("[A-Za-z0-9_-]+")) {
               byte[] decoded = Base64.decode(encoded, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
               // The round-trip comparison rejects non-canonical encodings, for example a last
               // character whose unused low bits are set, which decodes to the same bytes.
               if (!Base64.encodeToString(decoded, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP).equals(encoded)) {
                  throw new IllegalArgumentException();
               } else {
                  // A decoder from newDecoder reports malformed UTF-8 by throwing, so invalid byte
                  // sequences become the generic rejection. The decoded JSON text is capped at
                  // 2048 characters.
                  JSONObject object = strictFlatObject(StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(decoded)).toString(), 2048);
                  // Exactly four members: a known name plus an extra one fails on the count.
                  if (object.length() == 4 && object.has("v") && object.has("host") && object.has("port") && object.has("key")) {
                     Object version = object.get("v");
                     Object portValue = object.get("port");
                     // The version and port must be Integer instances, as FlatParser returns for
                     // integers in int range; a quoted "1" or an out-of-range long is rejected.
                     if (version instanceof Integer && (Integer)version == 1 && portValue instanceof Integer) {
                        int port = (Integer)portValue;
                        if (port >= 1 && port <= 65535 && object.get("host") instanceof String && object.get("key") instanceof String) {
                           String host = object.getString("host");
                           String keyText = object.getString("key");
                           // 43 Base64 characters plus one '=' is the only standard length for 32
                           // bytes, since ceil(32 / 3) * 4 = 44.
                           if (validHost(host) && keyText.matches("[A-Za-z0-9+/]{43}=")) {
                              byte[] key = Base64.decode(keyText, Base64.NO_WRAP);
                              // A second round-trip check rejects non-canonical key text in the
                              // same way as the outer layer.
                              if (key.length == 32 && Base64.encodeToString(key, Base64.NO_WRAP).equals(keyText)) {
                                 return new RelayInvitation(host, port, key);
                              } else {
                                 throw new IllegalArgumentException();
                              }
                           } else {
                              throw new IllegalArgumentException();
                           }
                        } else {
                           throw new IllegalArgumentException();
                        }
                     } else {
                        throw new IllegalArgumentException();
                     }
                  } else {
                     throw new IllegalArgumentException();
                  }
               }
            } else {
               throw new IllegalArgumentException();
            }
         }
      } catch (Exception e) {
         // Every failure collapses into this single message, and the cause is not attached.
         throw new IllegalArgumentException("Invalid remote invitation");
      }
   }

   /**
    * Length is checked against maxLength before parsing, and the map keeps member order.
    */
   public static JSONObject strictFlatObject(String text, int maxLength) {
      return new JSONObject(new FlatParser(text, maxLength).parse());
   }

   private static boolean validHost(String host) throws Exception {
      if (!host.isEmpty() && host.length() <= 253) {
         // A colon marks an IPv6 literal. After the character whitelist, only text that
         // InetAddress turns into an Inet6Address passes, and a throw here becomes rejection in
         // both callers.
         if (host.indexOf(':') >= 0) {
            if (!host.matches("[0-9a-fA-F:.]+")) {
               return false;
            } else {
               return InetAddress.getByName(host) instanceof Inet6Address;
            }
         } else if (host.matches("[0-9.]+")) {
            String[] octets = host.split("\\.", -1);
            if (octets.length != 4) {
               return false;
            } else {
               for(String octet : octets) {
                  if (!octet.matches("0|[1-9][0-9]{0,2}") || Integer.parseInt(octet) > 255) {
                     return false;
                  }
               }

               return true;
            }
         } else {
            // Each dot-separated label must be 1 to 63 letters, digits or hyphens, without a
            // leading or trailing hyphen. Empty labels are kept by the -1 limit, so "a..b" and a
            // trailing dot fail.
            String[] labels = host.split("\\.", -1);

            for(String label : labels) {
               if (!label.matches("[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?")) {
                  return false;
               }
            }

            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Builds the same layered format that parse reads, with members v, host, port and key.
    */
   public String encodedCode() throws Exception {
      JSONObject object = new JSONObject();
      object.put("v", 1);
      object.put("host", this.host);
      object.put("port", this.port);
      object.put("key", Base64.encodeToString(this.key, Base64.NO_WRAP));
      return "OD1." + Base64.encodeToString(object.toString().getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
   }

   public void destroy() {
      // Zeroes the shared array in place: later key() and room() calls see zeros, but the room
      // field keeps the value computed at construction.
      NativeSodium.memzero(this.key);
   }

   @Override
   public String toString() {
      // The text carries neither the key nor the host, so logging an invitation reveals neither.
      return "RelayInvitation(redacted)";
   }

   /**
    * Single-pass parser over one JSON object whose values are strings, true, false, null or
    * integers; at is the cursor into text.
    */
   private static final class FlatParser {
      private final String text;
      private int at;

      FlatParser(String text, int maxLength) {
         if (text != null && maxLength >= 0 && text.length() <= maxLength) {
            this.text = text;
         } else {
            throw invalid();
         }
      }

      private static IllegalArgumentException invalid() {
         return new IllegalArgumentException("Invalid flat JSON object");
      }

      private void whitespace() {
         while(true) {
            if (this.at < this.text.length()) {
               char c = this.text.charAt(this.at);
               if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
                  ++this.at;
                  continue;
               }
            }

            return;
         }
      }

      /**
       * Skips whitespace, then consumes the expected character only if it is next; require turns a
       * miss into a throw.
       */
      private boolean take(char expected) {
         this.whitespace();
         if (this.at < this.text.length() && this.text.charAt(this.at) == expected) {
            ++this.at;
            return true;
         } else {
            return false;
         }
      }

      private void require(char expected) {
         if (!this.take(expected)) {
            throw invalid();
         }
      }

      Map<String, Object> parse() {
         Map<String, Object> map = new LinkedHashMap<>();
         this.require('{');
         // "{}" is accepted and yields an empty map.
         if (!this.take('}')) {
            while(true) {
               this.whitespace();
               // string() requires a quote immediately after the whitespace, so member names must
               // be quoted.
               String name = this.string();
               // Duplicate names are rejected outright instead of letting the last value win.
               if (map.containsKey(name)) {
                  throw invalid();
               }

               this.require(':');
               map.put(name, this.value());
               if (this.take('}')) {
                  break;
               }

               this.require(',');
            }
         }

         this.whitespace();
         // Any text left after the closing brace, such as "{}x", is rejected.
         if (this.at != this.text.length()) {
            throw invalid();
         } else {
            return map;
         }
      }

      private Object value() {
         this.whitespace();
         if (this.at < this.text.length()) {
            char first = this.text.charAt(this.at);
            if (first == '"') {
               return this.string();
            } else {
               String[] literals = new String[]{"true", "false", "null"};

               for(String literal : literals) {
                  // Literals match by prefix, so "truex" consumes "true" and then fails at the
                  // following take or require.
                  if (this.text.startsWith(literal, this.at)) {
                     this.at += literal.length();
                     return literal.equals("null") ? JSONObject.NULL : Boolean.valueOf(literal);
                  }
               }

               int start = this.at;
               // The number grammar is an optional minus, then either a single 0 or digits with a
               // nonzero lead, with no fraction or exponent. "01" fails because after the 0 the
               // next character is neither ',' nor '}'.
               if (first == '-') {
                  this.at = start + 1;
               }

               if (this.at >= this.text.length()) {
                  throw invalid();
               }

               char digit = this.text.charAt(this.at);
               if (digit == '0') {
                  ++this.at;
               } else {
                  // A lone "-", an opening '{' or '[', or any other non-digit lands here, so
                  // nested values are rejected.
                  if (digit < '1' || digit > '9') {
                     throw invalid();
                  }

                  while(true) {
                     ++this.at;
                     if (this.at >= this.text.length() || this.text.charAt(this.at) < '0' || this.text.charAt(this.at) > '9') {
                        break;
                     }
                  }
               }

               try {
                  // Values outside the long range, such as 20 digits, make parseLong throw and
                  // become invalid.
                  long number = Long.parseLong(this.text.substring(start, this.at));
                  // Numbers that fit an int are returned as Integer, others as Long.
                  if (number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE) {
                     return (int)number;
                  } else {
                     return number;
                  }
               } catch (NumberFormatException e) {
                  throw invalid();
               }
            }
         } else {
            throw invalid();
         }
      }

      private String string() {
         if (this.at < this.text.length() && this.text.charAt(this.at++) == '"') {
            StringBuilder builder = new StringBuilder();

            while(this.at < this.text.length()) {
               char c = this.text.charAt(this.at++);
               if (c == '"') {
                  return builder.toString();
               }

               // Raw control characters below space must be escaped inside strings.
               if (c < ' ') {
                  throw invalid();
               }

               if (c != '\\') {
                  builder.append(c);
                  continue;
               }

               if (this.at >= this.text.length()) {
                  throw invalid();
               }

               char escape = this.text.charAt(this.at++);
               // A quote, a slash or a backslash after the backslash stands for itself; the other
               // simple escapes are translated below and appended at the end of the loop.
               if (escape != '"' && escape != '/' && escape != '\\') {
                  if (escape != 'b') {
                     if (escape != 'f') {
                        if (escape != 'n') {
                           if (escape != 'r') {
                              if (escape != 't') {
                                 if (escape != 'u') {
                                    throw invalid();
                                 }

                                 int code = 0;

                                 for(int i = 0; i < 4; ++i) {
                                    if (this.at >= this.text.length()) {
                                       throw invalid();
                                    }

                                    int hex = this.text.charAt(this.at++);
                                    if (hex >= '0' && hex <= '9') {
                                       hex -= '0';
                                    } else if (hex >= 'a' && hex <= 'f') {
                                       // Subtracting 'a' - 10 maps 'a' to 10 and 'f' to 15.
                                       hex -= 'a' - 10;
                                    } else if (hex >= 'A' && hex <= 'F') {
                                       hex -= 'A' - 10;
                                    } else {
                                       hex = -1;
                                    }

                                    if (hex < 0) {
                                       throw invalid();
                                    }

                                    code = code << 4 | hex;
                                 }

                                 builder.append((char)code);
                                 continue;
                              }

                              escape = '\t';
                           } else {
                              escape = '\r';
                           }
                        } else {
                           escape = '\n';
                        }
                     } else {
                        escape = '\f';
                     }
                  } else {
                     escape = '\b';
                  }
               }

               builder.append(escape);
            }
         }

         // Reached when the string does not open with a quote, or when the text ends before a
         // closing quote.
         throw invalid();
      }
   }
}
