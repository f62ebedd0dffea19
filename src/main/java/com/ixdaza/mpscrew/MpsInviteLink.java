package com.ixdaza.mpscrew;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** Pure helper for building and parsing invitation links; no UI or storage side effects. */
public final class MpsInviteLink {
  private MpsInviteLink() {}

  /**
   * Validating first means an invalid pair never becomes a link. The code needs no encoding
   * because validate limits it to hex digits, while the email is UTF-8 encoded so characters like
   * '&' or '=' cannot split the fragment.
   */
  public static String create(String code, String email) throws Exception {
    validate(code, email);
    return "https://join.crewlink.example/join/#invite="
        + code + "&email=" + URLEncoder.encode(email, "UTF-8");
  }

  /** Accepts only the smallest bounded app/web invitation shapes, rejecting malformed links before parsing. */
  public static JSONObject parse(String link) throws Exception {
    // The 1600-character cap is checked before any URI parsing takes place.
    if (link == null || link.length() > 1600) throw new IllegalArgumentException("Invalid invitation link");
    URI uri = new URI(link);
    URI activeOrigin = new URI("https://join.crewlink.example");
    URI legacyOrigin = new URI("https://legacy-join.crewlink.example");
    boolean appLink = "mpscrew".equals(uri.getScheme()) && "join".equals(uri.getHost()) && (uri.getPath() == null || uri.getPath().isEmpty());
    boolean webLink = "https".equals(uri.getScheme())
        && (activeOrigin.getHost().equals(uri.getHost()) || legacyOrigin.getHost().equals(uri.getHost()))
        && ("/join/".equals(uri.getPath()) || "/join".equals(uri.getPath()));
    // User info, an explicit port and any query string are refused, and a fragment is required
    // because both values live only there.
    if (!(appLink || webLink)
        || uri.getUserInfo() != null || uri.getPort() != -1 || uri.getRawQuery() != null || uri.getRawFragment() == null) {
      throw new IllegalArgumentException("Invalid invitation link");
    }
    Map<String, String> values = new HashMap<>();
    // Each '&'-separated part must contain '='. Keys are decoded before they are compared, so an
    // encoded key still matches. An unknown or repeated key fails, and a missing key stays null
    // for validate to reject.
    for (String part : uri.getRawFragment().split("&")) {
      String[] pair = part.split("=", 2);
      if (pair.length != 2) throw new IllegalArgumentException("Invalid invitation link");
      String key = URLDecoder.decode(pair[0], "UTF-8");
      if ((!key.equals("invite") && !key.equals("email")) || values.containsKey(key)) {
        throw new IllegalArgumentException("Invalid invitation link");
      }
      values.put(key, URLDecoder.decode(pair[1], "UTF-8"));
    }
    String code = values.get("invite");
    String email = values.get("email");
    validate(code, email);
    return new JSONObject().put("inviteCode", code).put("email", email).put("fromInvite", true);
  }

  private static void validate(String code, String email) {
    if (code == null || !code.matches("[A-Fa-f0-9]{64}")
        || email == null || email.length() > 320 || !email.matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")) {
      throw new IllegalArgumentException("Invalid invitation link");
    }
  }
}
