/*
 * Collects device and app details for the web layer in one call: OS release, manufacturer and
 * model, version name joined to version code, package name and the installing package's name. A
 * failure while reading the package info rejects the whole call, while a failure reading the
 * installer only leaves that field empty.
 */
package com.velmelix.tiantian_haoshi;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "UsageStats")
public class UsageStatsPlugin extends Plugin {
    @PluginMethod
    public void info(PluginCall call) {
        try {
            JSObject result = new JSObject();
            String packageName = getContext().getPackageName();
            PackageManager packageManager = getContext().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            // Starts as "" so an exception in the lookup below leaves an empty string, not null.
            // The lookup can also return null, which is turned into "" when the field is written.
            String installerPackageName = "";
            try {
                // getInstallSourceInfo is used from API 30, where getInstallerPackageName is
                // deprecated.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    installerPackageName = packageManager
                        .getInstallSourceInfo(packageName)
                        .getInstallingPackageName();
                } else {
                    installerPackageName = packageManager.getInstallerPackageName(packageName);
                }
            } catch (Exception ignored) {
            }

            result.put("os_type", "android");
            result.put("os_version", Build.VERSION.RELEASE);
            result.put("device_name", Build.MANUFACTURER + " " + Build.MODEL);
            result.put("device_model", Build.MODEL);
            // getLongVersionCode exists only from API 28; older versions read the int versionCode
            // field.
            long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? packageInfo.getLongVersionCode()
                : packageInfo.versionCode;
            // For example, version name "1.2.0" with version code 15 gives "1.2.0+15".
            result.put("app_version", packageInfo.versionName + "+" + versionCode);
            result.put("package_name", packageName);
            result.put("installer_package_name", installerPackageName != null ? installerPackageName : "");
            call.resolve(result);
        } catch (Exception error) {
            call.reject("无法读取应用运行信息");
        }
    }
}
