/*
 * Gives the web layer two calls about reminder delivery. status reports whether the system may
 * hold back background work or battery use and, on Android 8.0 and later, how the reminder
 * notification channel is set up. open launches a system settings screen chosen by a kind
 * argument. Both calls use the channel id from activeChannel, and status runs
 * ensureReminderChannel first so the channel it inspects exists. When open cannot start the screen
 * it wants, it falls back to the app details screen.
 */
package com.velmelix.tiantian_haoshi;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ReminderSettings")
public class ReminderSettingsPlugin extends Plugin {
    /**
     * The one place the channel id is defined, so creating, inspecting and deep-linking to the
     * channel all use the same id.
     */
    private String activeChannel() {
        return "calendar-reminders";
    }

    /**
     * Notification channels exist only from API 26, so older systems return at once. The cleanup
     * below runs on every call and comes before the existence check, so it still happens when the
     * current channel already exists.
     */
    private void ensureReminderChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = getContext().getSystemService(NotificationManager.class);
        if (manager == null) return;
        // Remove the legacy chime channel and its preference.
        manager.deleteNotificationChannel("calendar-reminders-chime-v1");
        getContext().getSharedPreferences("reminder_preferences", Context.MODE_PRIVATE)
            .edit()
            .remove("chime_enabled")
            .apply();
        // An app cannot change a channel's importance, sound or vibration once the channel exists,
        // so an existing channel is left as it is rather than rebuilt.
        if (manager.getNotificationChannel(activeChannel()) != null) return;
        NotificationChannel channel = new NotificationChannel(
            activeChannel(),
            "日历事项提醒",
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("日程、生日与纪念日到点提醒");
        channel.setSound(
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        );
        channel.enableVibration(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
    }

    @PluginMethod
    public void status(PluginCall call) {
        // Runs first so that on a fresh install the channel fields below are reported rather than
        // left out.
        ensureReminderChannel();
        ActivityManager activityManager =
            (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        PowerManager powerManager =
            (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        JSObject result = new JSObject();
        // isBackgroundRestricted exists only from API 28. The && chain short-circuits, so an older
        // version or a null service reports false without making the call.
        result.put("backgroundRestricted",
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            activityManager != null &&
            activityManager.isBackgroundRestricted());
        // True means the app is exempt from battery optimization; a null PowerManager reports
        // false.
        result.put("batteryOptimizationIgnored",
            powerManager != null &&
            powerManager.isIgnoringBatteryOptimizations(getContext().getPackageName()));
        result.put("manufacturer", Build.MANUFACTURER);
        result.put("channelId", activeChannel());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getContext().getSystemService(NotificationManager.class);
            NotificationChannel channel =
                manager == null ? null : manager.getNotificationChannel(activeChannel());
            // When the manager or the channel is null, the three channel keys are absent from the
            // result, so callers must treat them as optional.
            if (channel != null) {
                result.put("channelImportance", channel.getImportance());
                // Reports only whether a sound is set, not which sound.
                result.put("channelSound", channel.getSound() != null);
                result.put("channelVibration", channel.shouldVibrate());
            }
        }
        call.resolve(result);
    }

    @PluginMethod
    public void open(PluginCall call) {
        String packageName = getContext().getPackageName();
        // Falls back to "notifications" when kind is missing. For example, "alerts" on API 26 or
        // later gives destination "channel", while "alerts" below API 26 skips every branch and
        // ends in the final else, giving the app details screen and "app".
        String kind = call.getString("kind", "notifications");
        Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + packageName));
        Intent intent;
        String destination;

        if ("alerts".equals(kind) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            destination = "channel";
            intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                .putExtra(Settings.EXTRA_CHANNEL_ID, activeChannel());
        } else if ("notifications".equals(kind)) {
            destination = "notifications";
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
        } else if ("background".equals(kind)) {
            destination = "app";
            intent = fallback;
        } else {
            destination = "app";
            intent = fallback;
        }

        // startActivity throws a RuntimeException (such as ActivityNotFoundException) when no
        // activity handles the intent. The retry then opens the app details screen and reports
        // "app", and the call is rejected only if that also fails.
        try {
            getActivity().startActivity(intent);
        } catch (RuntimeException error) {
            try {
                destination = "app";
                getActivity().startActivity(fallback);
            } catch (RuntimeException ignored) {
                call.reject("无法打开系统设置，请在设置中找到天天好事后手动调整");
                return;
            }
        }
        // destination names the screen that actually opened, which after the fallback can differ
        // from the one kind asked for.
        JSObject result = new JSObject();
        result.put("destination", destination);
        call.resolve(result);
    }
}
