/*
 * Checks a URL string against a document kind and returns the normalized URI, and later tells
 * whether a navigation target is that same page. Both the plugin and the reader activity call
 * parse, and the two shown callers pass false for loopback HTTP.
 */
package com.velmelix.tiantian_haoshi;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Android 原生协议页只允许展示当前构建配置的协议文件。
 * 插件调用方不能把该页面扩展成任意 WebView 浏览器。
 */
final class LegalDocumentUrl {
  static URI parse(String value, String kind, boolean allowLoopbackHttp) {
    if (
      value == null ||
      value.length() > 2048 ||
      !("terms".equals(kind) || "privacy".equals(kind))
    ) {
      throw new IllegalArgumentException("Invalid document");
    }
    try {
      // Normalizing first means the suffix test below sees the path after "." and ".." segments
      // are resolved.
      URI uri = new URI(value).normalize();
      boolean https = "https".equalsIgnoreCase(uri.getScheme());
      boolean loopback =
        allowLoopbackHttp &&
        "http".equalsIgnoreCase(uri.getScheme()) &&
        "127.0.0.1".equals(uri.getHost());
      String path = uri.getPath();
      // For kind "privacy", an https URL with path "/legal/privacy.html" passes, while the same
      // URL with "?v=1", a "#top" fragment, user info or port 0 is rejected.
      if (
        (!https && !loopback) ||
        uri.getHost() == null ||
        uri.getRawUserInfo() != null ||
        uri.getRawQuery() != null ||
        uri.getRawFragment() != null ||
        uri.getPort() == 0 ||
        uri.getPort() > 65535 ||
        path == null ||
        !path.endsWith("/" + kind + ".html")
      ) {
        throw new IllegalArgumentException("Invalid document URL");
      }
      return uri;
    } catch (URISyntaxException error) {
      throw new IllegalArgumentException("Invalid document URL", error);
    }
  }

  static boolean sameDocument(URI expected, String actual) {
    try {
      URI target = new URI(actual);
      // Scheme and authority compare ignoring case, but the raw path must match exactly, so
      // "/Terms.html" does not match "/terms.html".
      return (
        expected.getScheme().equalsIgnoreCase(target.getScheme()) &&
        expected
          .getRawAuthority()
          .equalsIgnoreCase(target.getRawAuthority()) &&
        expected.getRawPath().equals(target.getRawPath()) &&
        target.getRawQuery() == null &&
        target.getRawUserInfo() == null
      );
    } catch (URISyntaxException error) {
      return false;
    } catch (NullPointerException error) {
      // A null actual string, or an expected URI with no authority, ends here as no match.
      return false;
    }
  }
}
