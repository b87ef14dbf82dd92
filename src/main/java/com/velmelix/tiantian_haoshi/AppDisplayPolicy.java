/*
 * Three static helpers keep text at one size. wrap builds a whole Context from the pinned
 * configuration, configuration pins a single Configuration, and apply resets a WebView's zoom.
 */
package com.velmelix.tiantian_haoshi;

import android.content.Context;
import android.content.res.Configuration;
import android.webkit.WebView;

/**
 * The app's text keeps one size whatever the system font scale: native views get a configuration
 * with font scale 1, and web content a text zoom of 100%.
 */
final class AppDisplayPolicy {
  static Context wrap(Context base) {
    return base.createConfigurationContext(
      configuration(base.getResources().getConfiguration())
    );
  }

  static Configuration configuration(Configuration source) {
    // The copy keeps the caller's Configuration unchanged; only fontScale differs from the source.
    Configuration fixed = new Configuration(source);
    fixed.fontScale = 1f;
    return fixed;
  }

  /**
   * A null WebView is left alone, since a reader may apply the policy before its first load.
   */
  static void apply(WebView webView) {
    if (webView != null) webView.getSettings().setTextZoom(100);
  }
}
