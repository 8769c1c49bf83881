/*
 * macCompatible needs the flag and a version that is exactly the string "Mac". touchPhase maps the
 * four pointer types to touch phases and throws for anything else, including null.
 */
package com.calvanex.display;

/** Mac compatibility check and touch-phase mapping for the mouse mode. */
public final class MouseProtocol {
  public static boolean macCompatible(boolean available, Object version) {
    return available && version instanceof String && "Mac".equals(version);
  }

  public static String touchPhase(String type) {
    switch (type) {
      case "down": return "began";
      case "move": return "moved";
      case "up": return "ended";
      case "cancel": return "cancelled";
      default: throw new IllegalArgumentException("not a touch phase");
    }
  }
}
