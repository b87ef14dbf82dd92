/*
 * Test helper. launch and start bring up MainActivity after registering a system WebView package.
 * call posts a plugin message through the page's androidBridge interface and runs Capacitor's
 * plugin looper. answer then idles the main looper and parses the JSON inside the last script
 * evaluated in the WebView. rejection pulls the error message out of such an answer, and request
 * builds WebResourceRequests for driving WebViewClients.
 */
package com.velmelix.tiantian_haoshi;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as Android does and calls its plugins as the web app does, through the bridge. */
final class WebApp {
  /**
   * Static, so callback ids keep growing across calls and tests and no two messages share an id.
   */
  private static int callbacks;

  private WebApp() {}

  static MainActivity start() {
    return launch().get();
  }

  static ActivityController<MainActivity> launch() {
    // The device's system WebView, which Capacitor checks before it creates the bridge.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // setup runs the activity through create, start and resume.
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  /** Posts a plugin call to the bridge and returns the last answer that reached the page, if any. */
  static JSONObject call(MainActivity activity, String plugin, String method, String options)
      throws JSONException {
    WebView webView = activity.getBridge().getWebView();
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
        "{\"type\":\"message\",\"callbackId\":\"" + ++callbacks + "\",\"pluginId\":\"" + plugin
            + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    // Plugin methods run on the looper whose thread is named CapacitorPlugins, so idling it is
    // what runs the call.
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      if ("CapacitorPlugins".equals(looper.getThread().getName())) shadowOf(looper).idle();
    }
    return answer(activity);
  }

  static JSONObject answer(MainActivity activity) throws JSONException {
    // Idling the main looper lets the answer posted back to the WebView be evaluated first.
    shadowOf(Looper.getMainLooper()).idle();
    String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    // The text between the first '(' and the last ')' of the last evaluated script is parsed as
    // JSON. The result is null if nothing was evaluated, and it may be an earlier answer if this
    // call produced none.
    return script == null ? null : new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
  }

  static String rejection(JSONObject answer) throws JSONException {
    // The result is null for a successful answer, otherwise the error message.
    return answer.getBoolean("success") ? null : answer.getJSONObject("error").getString("message");
  }

  /** A request as the web engine hands it to a WebViewClient. */
  static WebResourceRequest request(String url, boolean mainFrame) {
    // Every request is a GET with a gesture, no headers and no redirect; only the URL and
    // main-frame flag vary.
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }
}
