/*
 * Drives LegalReaderActivity through Robolectric. Each test opens the reader with url and kind
 * extras, then finds views by walking the window's view tree and checking which texts are shown.
 * The tests call the WebView's clients directly to act out progress, visible content, load
 * failures, timeouts, link clicks and closing. For each case they check the resulting screen: the
 * loading text, the error screen with its hint and retry button, a new WebView after a retry, or a
 * finished activity.
 */
package com.velmelix.tiantian_haoshi;

import static com.velmelix.tiantian_haoshi.WebApp.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LegalReaderActivityTest {
  private static final String TERMS = "https://legal.example.com/app/terms.html";
  /**
   * Set by open, so find and shown always inspect the most recently opened reader.
   */
  private LegalReaderActivity reader;

  private LegalReaderActivity open(String url, String kind) {
    Intent intent = new Intent().putExtra("url", url).putExtra("kind", kind);
    // setup drives the activity through create, start and resume, so the first load has already
    // started when this returns.
    return reader = Robolectric.buildActivity(LegalReaderActivity.class, intent).setup().get();
  }

  @Test
  public void showsTheDocumentOnceItIsVisible() {
    open(TERMS.replace("terms", "privacy"), "privacy");
    WebView page = find(WebView.class).get(0);
    assertEquals(TERMS.replace("terms", "privacy"), shadowOf(page).getLastLoadedUrl());
    // The reader loads documents with JavaScript turned off.
    assertFalse(page.getSettings().getJavaScriptEnabled());
    Toolbar toolbar = find(Toolbar.class).get(0);
    assertEquals("隐私政策", toolbar.getTitle());
    assertNotNull(toolbar.getNavigationIcon());
    // The loading text stays until the page reports visible content.
    assertTrue(shown("正在加载协议…"));

    shadowOf(page).getWebChromeClient().onProgressChanged(page, 40);
    assertEquals(40, find(ProgressBar.class).get(0).getProgress());
    // The URL passed here is not the privacy URL that was loaded, yet the loading state still
    // ends, so this step does not compare URLs.
    shadowOf(page).getWebViewClient().onPageCommitVisible(page, TERMS);
    assertFalse(shown("正在加载协议…"));
    assertEquals(View.GONE, find(ProgressBar.class).get(0).getVisibility());
  }

  @Test
  public void failuresOfferARetryThatLoadsAgainInANewWebView() {
    // hints[i] is the text expected for failure case i: 0 a network error, 1 an HTTP 503, 2 an SSL
    // error, 3 a timeout.
    String[] hints = {"请检查网络连接后重试", "服务暂时不可用，请稍后重试", "安全连接失败，请稍后重试",
        "连接超时，请检查网络后重试"};
    for (int failure = 0; failure < hints.length; failure++) {
      open(TERMS, "terms");
      WebView page = find(WebView.class).get(0);
      WebViewClient client = shadowOf(page).getWebViewClient();
      // An error on a subresource, here an image that is not the main frame, leaves the page
      // loading.
      client.onReceivedError(page, request(TERMS + ".png", false), null);
      assertTrue(shown("正在加载协议…"));
      boolean[] cancelled = {false};
      switch (failure) {
        case 0: client.onReceivedError(page, request(TERMS, true), null); break;
        case 1: client.onReceivedHttpError(page, request(TERMS, true),
            new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null)); break;
        // The reader must cancel the SSL handler rather than proceed.
        case 2: client.onReceivedSslError(page, new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
          }, null);
          assertTrue(cancelled[0]);
          break;
        // Idling the main looper 12 seconds without any callback triggers the timeout case.
        default: shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
      }
      assertTrue(shown("协议暂时无法加载"));
      assertTrue(hints[failure], shown(hints[failure]));
      // A late onPageFinished from the failed load must not clear the error screen.
      client.onPageFinished(page, TERMS);
      assertTrue(shown("协议暂时无法加载"));

      Button retry = find(Button.class).get(0);
      assertEquals(View.VISIBLE, retry.getVisibility());
      // Retrying replaces the WebView, destroys the old one and loads the same URL again.
      retry.performClick();
      WebView again = find(WebView.class).get(0);
      assertNotSame(page, again);
      assertTrue(shadowOf(page).wasDestroyCalled());
      assertEquals(TERMS, shadowOf(again).getLastLoadedUrl());
      assertTrue(shown("正在加载协议…"));
      // Callbacks still arriving through the old view's client are ignored after the retry.
      client.onPageFinished(page, TERMS);
      assertTrue(shown("正在加载协议…"));
    }
  }

  @Test
  public void refreshLoadsAgainAndTheTimeoutOfTheOldLoadIsCancelled() {
    open(TERMS, "terms");
    WebView page = find(WebView.class).get(0);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    Toolbar toolbar = find(Toolbar.class).get(0);
    // The first menu item of the toolbar is the one that reloads.
    assertTrue(toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(0).getItemId(), 0));
    assertNotSame(page, find(WebView.class).get(0));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
    assertTrue(shown("正在加载协议…"));
  }

  @Test
  public void linksLoadTheSameDocumentOpenMailAndBlockTheRest() {
    open(TERMS, "terms");
    WebView page = find(WebView.class).get(0);
    WebViewClient client = shadowOf(page).getWebViewClient();
    // The same document with a fragment loads in place (false). Another host is blocked, and so is
    // a non-main-frame request even for the same document. None of these starts an activity.
    assertFalse(client.shouldOverrideUrlLoading(page, request(TERMS + "#section-2", true)));
    assertTrue(client.shouldOverrideUrlLoading(page, request("https://evil.example.com/", true)));
    assertTrue(client.shouldOverrideUrlLoading(page, request(TERMS, false)));
    assertNull(shadowOf(reader).getNextStartedActivity());

    // A mailto link is handled by starting ACTION_SENDTO with the address as data.
    assertTrue(client.shouldOverrideUrlLoading(page, request("mailto:legal@example.com", true)));
    Intent mail = shadowOf(reader).getNextStartedActivity();
    assertEquals(Intent.ACTION_SENDTO, mail.getAction());
    assertEquals("mailto:legal@example.com", mail.getDataString());

    // checkActivities(true) makes startActivity fail when nothing resolves, so the reader shows a
    // toast instead.
    shadowOf(reader.getApplication()).checkActivities(true);
    assertTrue(client.shouldOverrideUrlLoading(page, request("mailto:legal@example.com", true)));
    assertEquals("未找到邮件应用，可长按复制邮箱地址", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void backAndTheToolbarIconCloseItAndBadExtrasCloseItAtOnce() {
    open(TERMS, "terms").getOnBackPressedDispatcher().onBackPressed();
    assertTrue(reader.isFinishing());
    open(TERMS, "terms");
    ImageButton back = find(ImageButton.class).get(0);
    assertEquals("返回", back.getContentDescription());
    back.performClick();
    assertTrue(reader.isFinishing());
    // A kind that does not match the URL, or a plain-http URL, finishes the reader during
    // creation.
    assertTrue(open(TERMS, "privacy").isFinishing());
    assertTrue(open("http://legal.example.com/app/terms.html", "terms").isFinishing());
  }

  /**
   * Looks at the first TextView whose text matches exactly and returns whether it is shown. It
   * returns false when no view has that text.
   */
  private boolean shown(String text) {
    for (TextView view : find(TextView.class)) {
      if (text.equals(view.getText().toString())) {
        return view.isShown();
      }
    }
    return false;
  }

  /**
   * Collects depth-first from the decor view in child order, so get(0) is the first match in
   * layout order.
   */
  private <T extends View> List<T> find(Class<T> type) {
    List<T> found = new ArrayList<>();
    collect(reader.getWindow().getDecorView(), type, found);
    return found;
  }

  private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
    if (type.isInstance(view)) found.add(type.cast(view));
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collect(((ViewGroup) view).getChildAt(i), type, found);
      }
    }
  }
}
