/*
 * Checks MainActivity at the level of its Capacitor bridge. The checks cover: the expected plugins
 * are registered, the font scale is pinned to 1, the WebView's text zoom returns to 100 after a
 * resume, a configuration change or a page load, and the splash screen holds the first draw until
 * a load error or a five-second wait. pageLoaded acts out Capacitor's page-loaded callback by
 * calling the bridge's listeners, and splashKept reads whether the splash still blocks drawing.
 */
package com.velmelix.tiantian_haoshi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.Bridge;
import com.getcapacitor.WebViewListener;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsTheBridgeWithItsPluginsBehindTheSplash() {
    // The system scale is 1.3 before launch, yet the activity's own resources report 1.
    RuntimeEnvironment.setFontScale(1.3f);
    MainActivity app = WebApp.start();
    for (String name : new String[] {"UsageStats", "AccountVault", "BackupFiles", "ReminderSettings",
        "AppChrome", "LegalReader", "AppUpdates", "WechatPay"}) {
      assertNotNull(name, app.getBridge().getPlugin(name));
    }
    assertEquals(1f, app.getResources().getConfiguration().fontScale, 0f);
    assertTrue("splash kept", splashKept(app));
  }

  @Test
  public void textZoomIsResetOnResumeConfigurationChangeAndPageLoad() throws Exception {
    ActivityController<MainActivity> controller = WebApp.launch();
    WebView webView = controller.get().getBridge().getWebView();
    // Each block sets the zoom to 130 and then expects one trigger to bring it back to 100.
    webView.getSettings().setTextZoom(130);
    controller.pause().resume();
    assertEquals(100, webView.getSettings().getTextZoom());

    webView.getSettings().setTextZoom(130);
    Configuration larger = new Configuration(controller.get().getResources().getConfiguration());
    larger.fontScale = 1.5f;
    controller.configurationChange(larger);
    assertEquals(100, webView.getSettings().getTextZoom());

    webView.getSettings().setTextZoom(130);
    pageLoaded(controller.get());
    assertEquals(100, webView.getSettings().getTextZoom());
  }

  @Test
  public void splashGivesWayOnLoadErrorOrAfterFiveSeconds() throws Exception {
    MainActivity failed = WebApp.start();
    WebView webView = failed.getBridge().getWebView();
    // A main-frame load error releases the splash at once.
    shadowOf(webView).getWebViewClient().onReceivedError(webView,
        WebApp.request("https://localhost/", true), new WebResourceError() {
          @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
          @Override public CharSequence getDescription() { return "refused"; }
        });
    assertFalse(splashKept(failed));

    MainActivity slow = WebApp.start();
    pageLoaded(slow);
    // The page answers "false" to the script evaluated after load. With that answer, the splash is
    // still kept at 4 seconds and released once the total reaches 5.
    shadowOf(slow.getBridge().getWebView()).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    assertTrue(splashKept(slow));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertFalse(splashKept(slow));
  }

  /** What Capacitor's WebViewClient does once the page has loaded in full. */
  @SuppressWarnings("unchecked")
  private static void pageLoaded(MainActivity app) throws Exception {
    // getWebViewListeners is reached by reflection and opened with setAccessible so the test can
    // call each listener.
    Method listeners = Bridge.class.getDeclaredMethod("getWebViewListeners");
    listeners.setAccessible(true);
    for (WebViewListener listener : (List<WebViewListener>) listeners.invoke(app.getBridge())) {
      listener.onPageLoaded(app.getBridge().getWebView());
    }
  }

  /** The splash screen holds back the first draw for as long as it stays. */
  private static boolean splashKept(MainActivity app) {
    // dispatchOnPreDraw returns true when a listener cancels the draw, which is how the splash
    // holds it back.
    return app.findViewById(android.R.id.content).getViewTreeObserver().dispatchOnPreDraw();
  }
}
