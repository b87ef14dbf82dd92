/*
 * Calls each plugin through the real bridge with WebApp.call and reads the answer that would reach
 * the page. It checks the data each job returns and its rejection message on bad input or a
 * failing device. Every test starts a fresh MainActivity, so state from one test, such as
 * installed packages, channels or preferences, does not carry into the next.
 */
package com.velmelix.tiantian_haoshi;

import static com.velmelix.tiantian_haoshi.WebApp.call;
import static com.velmelix.tiantian_haoshi.WebApp.rejection;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginJobsTest {
  /**
   * A complete pay order that uses the plugin's own APP_ID. The bad orders below each change a
   * single field of it.
   */
  private static final String PAY =
      "{\"appId\":\"" + WechatPayPlugin.APP_ID + "\",\"partnerId\":\"1900000109\","
          + "\"prepayId\":\"wx201410272009395522657a690389285100\",\"nonceStr\":\"5K8264ILTKCH16CQ\","
          + "\"timeStamp\":\"1412000000\",\"sign\":\"C380BEC2BFD727A4B6845133519F3AD6\","
          + "\"packageValue\":\"Sign=WXPay\"}";
  private MainActivity app;

  @Before
  public void start() {
    app = WebApp.start();
  }

  @Test
  public void usageStatsInfoReportsTheAppAndRejectsWhenThePackageCannotBeRead() throws Exception {
    JSONObject info = call(app, "UsageStats", "info", "{}").getJSONObject("data");
    assertEquals("android", info.getString("os_type"));
    assertEquals("com.velmelix.tiantian_haoshi", info.getString("package_name"));
    // The version combines versionName and versionCode with a plus sign, as this test build
    // declares them.
    assertEquals("1.0.0+1", info.getString("app_version"));

    // Removing the app's own package makes package info unreadable, so info rejects.
    shadowOf(app.getPackageManager()).removePackage(app.getPackageName());
    assertEquals("无法读取应用运行信息", rejection(call(app, "UsageStats", "info", "{}")));
  }

  @Test
  public void reminderStatusCreatesTheChannelAndRemovesTheLegacyOne() throws Exception {
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    // A legacy channel and a legacy preference are set up here so the status call can be seen
    // removing both.
    manager.createNotificationChannel(new NotificationChannel(
        "calendar-reminders-chime-v1", "chime", NotificationManager.IMPORTANCE_HIGH));
    app.getSharedPreferences("reminder_preferences", Context.MODE_PRIVATE).edit()
        .putBoolean("chime_enabled", true).commit();

    JSONObject status = call(app, "ReminderSettings", "status", "{}").getJSONObject("data");
    // The status call created this channel with high importance, sound and vibration.
    NotificationChannel channel = manager.getNotificationChannel("calendar-reminders");
    assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    assertNotNull(channel.getSound());
    assertTrue(channel.shouldVibrate());
    assertEquals("calendar-reminders", status.getString("channelId"));
    assertEquals(NotificationManager.IMPORTANCE_HIGH, status.getInt("channelImportance"));
    assertTrue(status.getBoolean("channelSound") && status.getBoolean("channelVibration"));
    // Robolectric reports no background restriction by default.
    assertFalse(status.getBoolean("backgroundRestricted"));
    assertNull(manager.getNotificationChannel("calendar-reminders-chime-v1"));
    assertFalse(app.getSharedPreferences("reminder_preferences", Context.MODE_PRIVATE)
        .contains("chime_enabled"));
  }

  @Test
  public void reminderStatusLeavesAnExistingChannelAsTheUserSetIt() throws Exception {
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    // A channel the user already lowered stays LOW, while the legacy channel is still deleted.
    manager.createNotificationChannel(new NotificationChannel(
        "calendar-reminders", "日历事项提醒", NotificationManager.IMPORTANCE_LOW));
    manager.createNotificationChannel(new NotificationChannel(
        "calendar-reminders-chime-v1", "chime", NotificationManager.IMPORTANCE_HIGH));

    JSONObject status = call(app, "ReminderSettings", "status", "{}").getJSONObject("data");
    assertEquals(NotificationManager.IMPORTANCE_LOW, status.getInt("channelImportance"));
    assertNull(manager.getNotificationChannel("calendar-reminders-chime-v1"));
  }

  @Test
  public void reminderOpenStartsTheSettingsScreenOfItsKind() throws Exception {
    // The alerts kind opens the channel's own settings screen, naming the package and the channel
    // id.
    JSONObject opened = call(app, "ReminderSettings", "open", "{\"kind\":\"alerts\"}");
    assertEquals("channel", opened.getJSONObject("data").getString("destination"));
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, started.getAction());
    assertEquals(app.getPackageName(), started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    assertEquals("calendar-reminders", started.getStringExtra(Settings.EXTRA_CHANNEL_ID));

    // Each row holds options, the expected destination and the expected action. No kind opens the
    // app's notification settings, and background opens the app details screen.
    String[][] kinds = {{"{}", "notifications", Settings.ACTION_APP_NOTIFICATION_SETTINGS},
        {"{\"kind\":\"background\"}", "app", Settings.ACTION_APPLICATION_DETAILS_SETTINGS}};
    for (String[] kind : kinds) {
      opened = call(app, "ReminderSettings", "open", kind[0]);
      assertEquals(kind[1], opened.getJSONObject("data").getString("destination"));
      assertEquals(kind[2], shadowOf(app).getNextStartedActivity().getAction());
    }
  }

  @Test
  public void reminderOpenFallsBackToAppDetailsAndRejectsWhenNothingOpens() throws Exception {
    // With nothing resolvable, every settings intent fails and the call rejects.
    shadowOf(app.getApplication()).checkActivities(true);
    assertEquals("无法打开系统设置，请在设置中找到天天好事后手动调整",
        rejection(call(app, "ReminderSettings", "open", "{\"kind\":\"notifications\"}")));

    // Only the app details intent resolves here, so the alerts kind falls back to it and reports
    // destination app.
    Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + app.getPackageName()));
    ResolveInfo settings = new ResolveInfo();
    settings.activityInfo = new ActivityInfo();
    settings.activityInfo.packageName = "com.android.settings";
    settings.activityInfo.name = "InstalledAppDetails";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(details, settings);
    JSONObject opened = call(app, "ReminderSettings", "open", "{\"kind\":\"alerts\"}");
    assertEquals("app", opened.getJSONObject("data").getString("destination"));
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        shadowOf(app).getNextStartedActivity().getAction());
  }

  @Test
  public void legalReaderOpenStartsTheReaderAndRejectsABadUrl() throws Exception {
    String url = "https://legal.example.com/app/terms.html";
    // The reader is started with the url and kind passed straight through as extras.
    assertTrue(call(app, "LegalReader", "open",
        "{\"kind\":\"terms\",\"url\":\"" + url + "\"}").getBoolean("success"));
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(LegalReaderActivity.class.getName(), started.getComponent().getClassName());
    assertEquals(url, started.getStringExtra("url"));
    assertEquals("terms", started.getStringExtra("kind"));

    // A kind that does not match the URL is rejected before any activity starts.
    assertEquals("协议链接配置不正确", rejection(call(app, "LegalReader", "open",
        "{\"kind\":\"privacy\",\"url\":\"" + url + "\"}")));
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void wechatCapabilitiesTellWhetherWechatIsInstalled() throws Exception {
    // The installed flag follows whether the com.tencent.mm package is present.
    assertFalse(call(app, "WechatPay", "capabilities", "{}")
        .getJSONObject("data").getBoolean("installed"));
    PackageInfo wechat = new PackageInfo();
    wechat.packageName = "com.tencent.mm";
    shadowOf(app.getPackageManager()).installPackage(wechat);
    assertTrue(call(app, "WechatPay", "capabilities", "{}")
        .getJSONObject("data").getBoolean("installed"));
  }

  @Test
  public void wechatPayAsksForWechatWhereItIsAbsent() throws Exception {
    assertEquals("请先安装微信", rejection(call(app, "WechatPay", "pay", PAY)));
  }

  @Test
  public void wechatPayRejectsABadOrder() throws Exception {
    // WeChat is not installed in this test, yet the rejections are about the order. So the order
    // is checked before WeChat's presence. An empty sign counts as missing, 1025 characters in
    // nonceStr is too long, and a packageValue other than Sign=WXPay is invalid.
    assertEquals("微信支付应用不匹配",
        rejection(call(app, "WechatPay", "pay", PAY.replace(WechatPayPlugin.APP_ID, "wx0"))));
    JSONObject missing = new JSONObject(PAY);
    missing.remove("partnerId");
    assertEquals("微信支付参数不完整", rejection(call(app, "WechatPay", "pay", missing.toString())));
    JSONObject empty = new JSONObject(PAY).put("sign", "");
    assertEquals("微信支付参数不完整", rejection(call(app, "WechatPay", "pay", empty.toString())));
    JSONObject tooLong = new JSONObject(PAY).put("nonceStr", "n".repeat(1025));
    assertEquals("微信支付参数不完整", rejection(call(app, "WechatPay", "pay", tooLong.toString())));
    JSONObject packageValue = new JSONObject(PAY).put("packageValue", "prepay_id=1");
    assertEquals("微信支付参数无效", rejection(call(app, "WechatPay", "pay", packageValue.toString())));
  }
}
