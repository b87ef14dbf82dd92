/*
 * Connects the web layer to the WeChat Open SDK for app payments. capabilities reports whether the
 * WeChat package is installed. pay checks the order fields and hands a PayReq to the SDK. The
 * static method returned sends the payment outcome back to the web layer as a paymentReturn event.
 * load sets the static weak reference to this instance, and returned uses that reference to find
 * the plugin without holding one. pay resolves as soon as WeChat is launched; the payment result
 * arrives later through returned.
 */
package com.velmelix.tiantian_haoshi;

import android.content.pm.PackageManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;

@CapacitorPlugin(name = "WechatPay")
public class WechatPayPlugin extends Plugin {
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * Held weakly so the static field does not keep the plugin alive. returned drops the result if
     * load has not run or the instance has been collected.
     */
    private static WeakReference<WechatPayPlugin> active = new WeakReference<>(null);

    @Override
    public void load() {
        active = new WeakReference<>(this);
    }

    @PluginMethod
    public void capabilities(PluginCall call) {
        boolean installed;
        try {
            // Only NameNotFoundException counts as not installed.
            getContext().getPackageManager().getPackageInfo("com.tencent.mm", 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException error) {
            installed = false;
        }
        JSObject result = new JSObject();
        result.put("installed", installed);
        call.resolve(result);
    }

    @PluginMethod
    public void pay(PluginCall call) {
        // The order's appId must equal APP_ID, the id the SDK is registered under. A missing appId
        // gives null and is rejected as well.
        if (!APP_ID.equals(call.getString("appId"))) {
            call.reject("微信支付应用不匹配");
            return;
        }
        String[] keys = { "partnerId", "prepayId", "nonceStr", "timeStamp", "sign" };
        for (String key : keys) {
            String value = call.getString(key);
            // Each field must be present, non-empty and at most 1024 characters. The first key
            // that fails rejects the call, so the SDK never receives partial data.
            if (value == null || value.isEmpty() || value.length() > 1024) {
                call.reject("微信支付参数不完整");
                return;
            }
        }
        // packageValue must be exactly this fixed string. The request later sets the literal
        // directly instead of copying it from the call.
        if (!"Sign=WXPay".equals(call.getString("packageValue"))) {
            call.reject("微信支付参数无效");
            return;
        }
        // The SDK work runs on the UI thread, and the call stays pending until the lambda resolves
        // or rejects it.
        getActivity().runOnUiThread(() -> {
            IWXAPI api = WXAPIFactory.createWXAPI(getContext(), APP_ID, true);
            api.registerApp(APP_ID);
            if (!api.isWXAppInstalled()) {
                // Every exit from the lambda calls detach on the api created for this call before
                // settling the call.
                api.detach();
                call.reject("请先安装微信");
                return;
            }

            PayReq request = new PayReq();
            request.appId = APP_ID;
            request.partnerId = call.getString("partnerId");
            request.prepayId = call.getString("prepayId");
            request.packageValue = "Sign=WXPay";
            request.nonceStr = call.getString("nonceStr");
            request.timeStamp = call.getString("timeStamp");
            request.sign = call.getString("sign");
            // checkArgs validates the request locally before sendReq. Resolving here means only
            // that WeChat was launched, not that the payment succeeded.
            if (request.checkArgs() && api.sendReq(request)) {
                api.detach();
                JSObject result = new JSObject();
                result.put("launched", true);
                call.resolve(result);
                return;
            }
            api.detach();
            call.reject("微信未能打开，请稍后从订单继续支付");
        });
    }

    public static void returned(int code) {
        WechatPayPlugin plugin = active.get();
        if (plugin != null) {
            JSObject result = new JSObject();
            result.put("code", code);
            // The code is passed on unchanged. With the last argument set to true, Capacitor keeps
            // the event until a listener registers if none is listening yet.
            plugin.notifyListeners("paymentReturn", result, true);
        }
    }
}
