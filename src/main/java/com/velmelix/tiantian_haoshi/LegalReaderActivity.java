/*
 * Shows one validated legal page in a WebView with a toolbar, a thin progress bar and a status
 * panel that covers the page while it loads or after it fails. onCreate checks the intent extras
 * with LegalDocumentUrl.parse, builds the views in code and calls loadDocument. Each load,
 * including refresh and retry, replaces the whole WebView. The ready flag, the pending timeout and
 * the current reader are shared state that every callback checks, so events from a replaced
 * WebView or a finished activity change nothing. The page can navigate only to its own URL or to
 * mailto links.
 */
package com.velmelix.tiantian_haoshi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.net.URI;

public class LegalReaderActivity extends AppCompatActivity {
  private static final int PAPER = Color.rgb(250, 248, 243);
  private static final int INK = Color.rgb(48, 54, 47);
  private static final int BRAND = Color.rgb(166, 42, 38);
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Set once in onCreate from the intent; shouldOverrideUrlLoading compares every main-frame
   * navigation with it.
   */
  private URI document;
  private FrameLayout content;
  private WebView reader;
  private LinearLayout status;
  private ProgressBar progress;
  private ProgressBar spinner;
  private TextView statusTitle;
  private TextView statusHint;
  private Button retry;
  private Runnable timeout;
  /**
   * Becomes true when the page first shows or when fail runs, and back to false at the start of
   * each load; progress updates, showContent and the timeout do nothing while it is true.
   */
  private boolean ready;

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(AppDisplayPolicy.wrap(base));
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(AppDisplayPolicy.configuration(newConfig));
    AppDisplayPolicy.apply(reader);
  }

  @Override
  protected void onResume() {
    super.onResume();
    AppDisplayPolicy.apply(reader);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String kind = getIntent().getStringExtra("kind");
    // The extras are parsed again here, so an intent with a bad or missing url or kind closes the
    // activity before any view is built.
    try {
      document = LegalDocumentUrl.parse(
        getIntent().getStringExtra("url"),
        kind,
        false
      );
    } catch (IllegalArgumentException error) {
      finish();
      return;
    }
    String title = "privacy".equals(kind) ? "隐私政策" : "用户协议";

    LinearLayout screen = new LinearLayout(this);
    screen.setOrientation(LinearLayout.VERTICAL);
    screen.setBackgroundColor(PAPER);

    // The app draws behind the system bars, and the inset listener pads the root by the bar sizes
    // so the toolbar and page stay clear of them.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    ViewCompat.setOnApplyWindowInsetsListener(screen, (view, insets) -> {
      Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
      view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      return insets;
    });
    // Bar colors are set only on versions below Android 15.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      getWindow().setStatusBarColor(PAPER);
      getWindow().setNavigationBarColor(PAPER);
    }

    Toolbar toolbar = new Toolbar(this);
    toolbar.setTitle(title);
    toolbar.setTitleTextColor(INK);
    toolbar.setBackgroundColor(PAPER);
    toolbar.setNavigationIcon(R.drawable.ic_reader_back);
    toolbar.setNavigationContentDescription("返回");
    // The back arrow, like the back gesture handled below, closes the reader and does not step
    // back through WebView history.
    toolbar.setNavigationOnClickListener(view -> finish());
    MenuItem refresh = toolbar.getMenu().add("刷新");
    refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    refresh.setOnMenuItemClickListener(item -> {
      loadDocument();
      return true;
    });
    screen.addView(toolbar, new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      dp(56)
    ));

    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progress.setProgressTintList(ColorStateList.valueOf(BRAND));
    screen.addView(progress, new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      dp(2)
    ));

    content = new FrameLayout(this);
    // Height 0 with weight 1 gives the content area all the height left under the 56dp toolbar and
    // the 2dp progress bar.
    screen.addView(content, new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      0,
      1
    ));

    status = new LinearLayout(this);
    status.setOrientation(LinearLayout.VERTICAL);
    status.setGravity(Gravity.CENTER);
    status.setPadding(dp(28), dp(24), dp(28), dp(24));
    status.setBackgroundColor(PAPER);
    spinner = new ProgressBar(this);
    spinner.setIndeterminateTintList(ColorStateList.valueOf(BRAND));
    status.addView(spinner, new LinearLayout.LayoutParams(dp(32), dp(32)));
    statusTitle = text(18, INK);
    statusTitle.setTypeface(null, Typeface.BOLD);
    statusTitle.setPadding(0, dp(20), 0, dp(8));
    // A polite live region lets accessibility services announce the loading and error titles when
    // they change.
    statusTitle.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    status.addView(statusTitle);
    statusHint = text(14, Color.rgb(116, 121, 110));
    status.addView(statusHint);
    retry = new Button(this);
    retry.setText("重新加载");
    retry.setTextColor(Color.WHITE);
    retry.setAllCaps(false);
    GradientDrawable button = new GradientDrawable();
    button.setColor(BRAND);
    button.setCornerRadius(dp(10));
    retry.setBackground(button);
    LinearLayout.LayoutParams retryLayout = new LinearLayout.LayoutParams(
      dp(148),
      dp(46)
    );
    retryLayout.topMargin = dp(24);
    status.addView(retry, retryLayout);
    retry.setOnClickListener(view -> loadDocument());
    content.addView(status, new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT
    ));

    setContentView(screen);
    WindowCompat.getInsetsController(getWindow(), screen)
      .setAppearanceLightStatusBars(true);
    WindowCompat.getInsetsController(getWindow(), screen)
      .setAppearanceLightNavigationBars(true);
    ViewCompat.requestApplyInsets(screen);

    getOnBackPressedDispatcher().addCallback(
      this,
      new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
          finish();
        }
      }
    );
    loadDocument();
  }

  /**
   * Converts dp to pixels with rounding; at density 2.75, dp(56) gives 154 and dp(2) gives 5.5,
   * rounded to 6.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private TextView text(int size, int color) {
    TextView view = new TextView(this);
    view.setTextSize(size);
    view.setTextColor(color);
    view.setGravity(Gravity.CENTER);
    return view;
  }

  /**
   * Removing by the stored Runnable drops only the pending timeout of the latest load.
   */
  private void cancelTimeout() {
    if (timeout != null) handler.removeCallbacks(timeout);
    timeout = null;
  }

  /**
   * The old WebView is removed and destroyed before a new one is made, so at most one reader
   * exists and the old one's callbacks fail the current == reader checks.
   */
  private void loadDocument() {
    cancelTimeout();
    WebView previous = reader;
    if (previous != null) {
      content.removeView(previous);
      previous.stopLoading();
      previous.destroy();
    }
    ready = false;
    statusTitle.setText("正在加载协议…");
    statusHint.setText("");
    retry.setVisibility(View.GONE);
    spinner.setVisibility(View.VISIBLE);
    status.setVisibility(View.VISIBLE);
    progress.setProgress(0);
    progress.setVisibility(View.VISIBLE);

    WebView current = new WebView(this);
    reader = current;
    current.setBackgroundColor(PAPER);
    WebSettings settings = current.getSettings();
    // JavaScript, DOM storage, file and content access are off, mixed content is blocked, and no
    // cache is used, so each load and refresh goes to the network.
    settings.setJavaScriptEnabled(false);
    settings.setDomStorageEnabled(false);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    AppDisplayPolicy.apply(current);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      settings.setSafeBrowsingEnabled(true);
    }
    current.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        // The view == reader check keeps a replaced WebView from moving the bar.
        if (view == reader && !ready) progress.setProgress(newProgress);
      }
    });
    current.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(
        WebView view,
        WebResourceRequest request
      ) {
        String target = request.getUrl().toString();
        // Only main-frame loads of the validated page go ahead; a main-frame mailto link is handed
        // to an email app, and every other navigation is cancelled by returning true.
        if (
          request.isForMainFrame() &&
          LegalDocumentUrl.sameDocument(document, target)
        ) {
          return false;
        }
        if (
          request.isForMainFrame() &&
          "mailto".equals(request.getUrl().getScheme())
        ) {
          try {
            startActivity(new Intent(
              Intent.ACTION_SENDTO,
              Uri.parse(target)
            ));
          } catch (ActivityNotFoundException ignored) {
            Toast.makeText(
              LegalReaderActivity.this,
              "未找到邮件应用，可长按复制邮箱地址",
              Toast.LENGTH_SHORT
            ).show();
          }
        }
        return true;
      }

      @Override
      public void onPageCommitVisible(WebView view, String url) {
        showContent();
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        showContent();
      }

      // Runs on whichever of commit-visible or page-finished comes first; the ready check makes
      // the second call, or one after fail, do nothing, so an error panel stays visible.
      private void showContent() {
        if (!active() || ready) return;
        ready = true;
        cancelTimeout();
        status.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
      }

      @Override
      public void onReceivedError(
        WebView view,
        WebResourceRequest request,
        WebResourceError error
      ) {
        if (active() && request.isForMainFrame()) {
          fail("请检查网络连接后重试");
        }
      }

      @Override
      public void onReceivedHttpError(
        WebView view,
        WebResourceRequest request,
        WebResourceResponse response
      ) {
        if (active() && request.isForMainFrame()) {
          fail("服务暂时不可用，请稍后重试");
        }
      }

      @Override
      public void onReceivedSslError(
        WebView view,
        SslErrorHandler handler,
        SslError error
      ) {
        // cancel aborts the load instead of going ahead with a certificate that failed checks.
        // This handler parameter hides the activity's handler field inside this method.
        handler.cancel();
        if (active()) fail("安全连接失败，请稍后重试");
      }

      // Stale if a newer load has replaced this WebView, or if the activity is finishing or
      // destroyed.
      private boolean active() {
        return current == reader &&
          !isFinishing() &&
          !isDestroyed();
      }
    });
    // Index 0 puts the WebView beneath the status panel, which covers it until showContent hides
    // the panel.
    content.addView(current, 0, new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT
    ));

    // If neither showContent nor fail has run within 12 seconds, the timeout error shows; the
    // captured WebView is checked against reader so a stale runnable does nothing.
    timeout = () -> {
      if (current == reader && !ready) {
        fail("连接超时，请检查网络后重试");
      }
    };
    handler.postDelayed(timeout, 12000);
    current.loadUrl(document.toString());
  }

  /**
   * Setting ready here makes later progress, page-finished and timeout events for this load do
   * nothing; only retry or refresh starts a new load.
   */
  private void fail(String hint) {
    ready = true;
    cancelTimeout();
    progress.setVisibility(View.GONE);
    spinner.setVisibility(View.GONE);
    statusTitle.setText("协议暂时无法加载");
    statusHint.setText(hint);
    retry.setVisibility(View.VISIBLE);
    status.setVisibility(View.VISIBLE);
  }

  @Override
  protected void onDestroy() {
    cancelTimeout();
    WebView current = reader;
    if (current != null) {
      // reader is cleared first so that active() returns false for any late callback from the
      // WebView being destroyed.
      reader = null;
      content.removeView(current);
      current.stopLoading();
      current.destroy();
    }
    super.onDestroy();
  }
}
