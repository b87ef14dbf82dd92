/*
 * Capacitor host activity that registers the app's native plugins and holds the system splash
 * screen until the web app has drawn content. The splash stays while waitingForWebFrame is true
 * and less than 5 seconds have passed since onCreate. It is released when a frame shows children
 * under #root, on a WebView error, when no bridge exists, or at the deadline. Configuration
 * changes and resume apply the display policy to the bridge WebView.
 */
package com.velmelix.tiantian_haoshi;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.WebView;

import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {
  private boolean waitingForWebFrame = true;
  private long splashDeadline;

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(AppDisplayPolicy.wrap(base));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // For example, onCreate at uptime 10000 ms sets a deadline of 15000, after which the keep
    // condition is false whatever the page state.
    splashDeadline = SystemClock.uptimeMillis() + 5_000L;
    SplashScreen.installSplashScreen(this).setKeepOnScreenCondition(
      () ->
        waitingForWebFrame &&
        SystemClock.uptimeMillis() < splashDeadline
    );
    // Plugins are registered before super.onCreate because BridgeActivity builds the bridge there.
    registerPlugin(UsageStatsPlugin.class);
    registerPlugin(AccountVaultPlugin.class);
    registerPlugin(BackupFilesPlugin.class);
    registerPlugin(ReminderSettingsPlugin.class);
    registerPlugin(AppChromePlugin.class);
    registerPlugin(LegalReaderPlugin.class);
    registerPlugin(AppUpdatesPlugin.class);
    registerPlugin(WechatPayPlugin.class);
    super.onCreate(savedInstanceState);
    if (getBridge() == null) {
      // 桥接不可用时立即释放启动画面。
      waitingForWebFrame = false;
      return;
    }
    AppDisplayPolicy.apply(getBridge().getWebView());
    getBridge().addWebViewListener(new WebViewListener() {
      @Override
      public void onPageLoaded(WebView webView) {
        AppDisplayPolicy.apply(webView);
        releaseAfterFirstFrame(webView);
      }

      @Override
      public void onReceivedError(WebView webView) {
        waitingForWebFrame = false;
      }
    });
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(AppDisplayPolicy.configuration(newConfig));
    if (getBridge() != null) AppDisplayPolicy.apply(getBridge().getWebView());
  }

  @Override
  public void onResume() {
    super.onResume();
    if (getBridge() != null) AppDisplayPolicy.apply(getBridge().getWebView());
  }

  private void releaseAfterFirstFrame(WebView webView) {
    // Stops polling once the splash is released, the activity is closing, or the deadline has
    // passed.
    if (!waitingForWebFrame || isFinishing() || isDestroyed()) return;
    if (SystemClock.uptimeMillis() >= splashDeadline) {
      waitingForWebFrame = false;
      return;
    }

    // The script yields the JSON text "true" only when #root exists and has at least one child; a
    // missing element gives undefined through optional chaining, which Boolean turns to false.
    webView.evaluateJavascript(
      "Boolean(document.getElementById('root')?.childElementCount)",
      result -> {
        if ("true".equals(result)) {
          // Waits until the DOM state at this point has been drawn before releasing the splash;
          // otherwise the check is retried every 50 ms until the deadline.
          webView.postVisualStateCallback(
            0L,
            new WebView.VisualStateCallback() {
              @Override
              public void onComplete(long frameId) {
                waitingForWebFrame = false;
                webView.invalidate();
              }
            }
          );
        } else {
          webView.postDelayed(
            () -> releaseAfterFirstFrame(webView),
            50L
          );
        }
      }
    );
  }
}
