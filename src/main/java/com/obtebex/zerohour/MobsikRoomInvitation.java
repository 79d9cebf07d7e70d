/*
 * Normalizes pasted text into "room:<16 hex digits>" or "entry:<ticket>", or returns "" when
 * nothing is recognized. Bare codes are tried first, with spaces and hyphens removed. Otherwise
 * the text is parsed as a URI and accepted either as an app deep link or as a room page link on
 * the fixed https host. In debug mode, a local http origin is also accepted for room page links.
 */
package com.obtebex.zerohour;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/** Recognizes a room invitation code or link */
final class MobsikRoomInvitation {

  static String parse(String input, boolean debug) {
    // Overlong input is rejected before any regex or URI parsing runs.
    if (input == null || input.length() > 2048) return "";
    String text = input.trim();
    String compact = text.replace(" ", "").replace("-", "");
    // "ab12 cd34-ef56 7890" compacts to 16 hex digits and yields "room:AB12CD34EF567890".
    if (compact.matches("(?i)[a-f0-9]{16}"))
      return "room:" + compact.toUpperCase(java.util.Locale.ROOT);
    // (?i) makes the whole pattern case-insensitive, so a lowercase ticket also passes and is
    // uppercased; the digits 0, 1, 8 and 9 never match.
    if (compact.matches("(?i)G[A-Z2-7]{12}"))
      return "entry:" + compact.toUpperCase(java.util.Locale.ROOT);
    try {
      URI uri = new URI(text);
      // Any user info or query string rejects the link outright, whatever its origin.
      if (uri.getUserInfo() != null || uri.getQuery() != null) return "";
      boolean deep = "generalsmobsik".equals(uri.getScheme()) && uri.getPort() == -1;
      // This fragment pattern is case-sensitive, and a matching ticket is returned unchanged
      // rather than uppercased.
      boolean ticket = deep && "enter".equals(uri.getHost()) && (uri.getPath() == null || uri.getPath().isEmpty())
          && (uri.getFragment() != null && uri.getFragment().matches("(?:[a-f0-9]{48}|G[A-Z2-7]{12})"));
      if (ticket) return "entry:" + uri.getFragment();
      if (deep && "room".equals(uri.getHost()) && uri.getFragment() == null
          && uri.getPath() != null && uri.getPath().matches("/[A-F0-9]{16}"))
        return "room:" + uri.getPath().substring(1);
      String path = uri.getPath();
      boolean pathValid = "/labs/generals/".equals(path)
          || "/en/games/generals-zero-hour/".equals(path)
          || "/games/generals-zero-hour/".equals(path);
      boolean https = "https".equals(uri.getScheme())
          && "multiplayer.apps.example".equals(uri.getHost())
          && (uri.getPort() == -1 || uri.getPort() == 443);
      boolean debugOrigin = debug && "http".equals(uri.getScheme())
          && "127.0.0.1".equals(uri.getHost()) && uri.getPort() == 21475;
      // A web link needs one of three exact paths, including the trailing slash, an accepted
      // origin and a fragment.
      if (!pathValid || !(https || debugOrigin) || uri.getFragment() == null) return "";
      // substring(5) drops "room="; any other fragment falls through to "".
      if (uri.getFragment().matches("room=[A-F0-9]{16}"))
        return "room:" + uri.getFragment().substring(5);
    } catch (URISyntaxException ignored) {}
    return "";
  }
}
