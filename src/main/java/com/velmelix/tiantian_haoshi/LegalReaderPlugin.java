/*
 * Capacitor plugin that lets the web app open a legal page in LegalReaderActivity. It checks the
 * url and kind with LegalDocumentUrl.parse before launching and rejects the call on a bad URL,
 * then starts the activity on the UI thread with the normalized URL.
 */
package com.velmelix.tiantian_haoshi;

import android.content.Intent;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "LegalReader")
public class LegalReaderPlugin extends Plugin {
  @PluginMethod
  public void open(PluginCall call) {
    final String kind = call.getString("kind");
    final String requestedUrl;
    try {
      requestedUrl = LegalDocumentUrl
        .parse(call.getString("url"), kind, false)
        .toString();
    } catch (IllegalArgumentException error) {
      call.reject("协议链接配置不正确");
      return;
    }
    getActivity().runOnUiThread(() -> {
      try {
        Intent intent = new Intent(getActivity(), LegalReaderActivity.class);
        intent.putExtra("url", requestedUrl);
        intent.putExtra("kind", kind);
        getActivity().startActivity(intent);
        // The call resolves once startActivity returns, before the page has loaded.
        call.resolve();
      } catch (RuntimeException error) {
        call.reject("暂时无法打开协议，请重试");
      }
    });
  }
}
