/*
 * Each incoming intent goes through the OpenSDK handler, then the activity finishes. This happens
 * both when the activity is first created and when a running one is reused through onNewIntent, so
 * every pay result gets the same short handling.
 */
package com.velmelix.tiantian_haoshi.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.velmelix.tiantian_haoshi.WechatPayPlugin;

/**
 * WeChat hands the pay result back to this activity, which the OpenSDK finds by its name. The
 * result goes on to WechatPayPlugin as the paymentReturn event and the activity closes.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The api must exist before handle runs, because handle passes the intent to it.
        api = WXAPIFactory.createWXAPI(this, WechatPayPlugin.APP_ID);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the one that first
        // created the activity.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        api.handleIntent(intent, this);
        // finish runs after every intent, whether or not the SDK recognised it.
        finish();
    }

    /**
     * Requests from WeChat are ignored; only responses matter here.
     */
    @Override
    public void onReq(BaseReq request) {
    }

    @Override
    public void onResp(BaseResp response) {
        // Responses of any other type are dropped. A pay response's errCode is forwarded
        // unchanged, for example 0 for success and -2 for a user cancel, as WechatPayReturnTest
        // checks.
        if (response.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            WechatPayPlugin.returned(response.errCode);
        }
    }
}
