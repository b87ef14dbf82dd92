/*
 * Follows a pay result from WeChat to the page. The page first subscribes to paymentReturn through
 * the bridge. A pay response is then built with the OpenSDK's own message channel and delivered to
 * WXPayEntryActivity, both when the activity is created and when it is reused with a new intent.
 * Each time, the code in the event reaching the page is checked.
 */
package com.velmelix.tiantian_haoshi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.velmelix.tiantian_haoshi.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WechatPayReturnTest {
  @Test
  public void payResultsReachThePageAsPaymentReturn() throws Exception {
    MainActivity app = WebApp.start();
    // Without this listener, the paymentReturn event would have no subscriber on the page.
    WebApp.call(app, "WechatPay", "addListener", "{\"eventName\":\"paymentReturn\"}");

    ActivityController<WXPayEntryActivity> entry = Robolectric
        .buildActivity(WXPayEntryActivity.class, payResult(app, BaseResp.ErrCode.ERR_OK)).setup();
    assertEquals(0, WebApp.answer(app).getJSONObject("data").getInt("code"));
    assertTrue(entry.get().isFinishing());

    // newIntent goes through onNewIntent, so the reused activity forwards the user-cancel code -2.
    entry.newIntent(payResult(app, BaseResp.ErrCode.ERR_USER_CANCEL));
    assertEquals(-2, WebApp.answer(app).getJSONObject("data").getInt("code"));
  }

  /** What WeChat sends back with a pay response, built by the OpenSDK's own message channel. */
  private static Intent payResult(MainActivity app, int code) {
    PayResp response = new PayResp();
    response.errCode = code;
    MMessageActV2.Args args = new MMessageActV2.Args();
    args.targetPkgName = app.getPackageName();
    args.targetClassName = WXPayEntryActivity.class.getName();
    args.content = "weixin://sendresp/?appid=" + WechatPayPlugin.APP_ID;
    args.bundle = new Bundle();
    response.toBundle(args.bundle);
    // The channel starts an activity with the response. The test takes that intent back from the
    // started activities and adds the token extra that the OpenSDK's intent handling reads.
    MMessageActV2.send(app, args);
    return shadowOf(app).getNextStartedActivity()
        .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
  }
}
