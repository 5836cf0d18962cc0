/*
 * Shows one notification whose settings are stored in preferences. init asks Utils to refresh that
 * configuration, then start decides from the stored values whether to show it. The notification is
 * shown only when it is marked active and its notification_id is greater than the last id
 * recorded. Type "web" opens a stored URL; any other type opens a Play Store page, unless that app
 * is already installed. The notification is posted after a delay through a Handler, and the id is
 * recorded so it is not shown again.
 */
package com.lanvatia.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.lanvatia.R;
import com.lanvatia.WebActivity;
import com.lanvatia.utils.Utils;

public class NotificationService {


    private Context context;
    private SharedPreferences prefs;
    private String prefix;
    private Utils utils;

    public NotificationService(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The prefix chooses which localized title and content keys are read.
        prefix = prefs.getString("prefix", "_" + Utils.getCountry(context));
        utils = new Utils(context, prefix);
    }

    /**
     * Returns this so a caller can chain init().start().
     */
    public NotificationService init() {
        utils.updateNotificationConfig();
        return this;
    }

    public void start() {
        long oldId = prefs.getLong("notification_previous_id", 0L);
        long newId = prefs.getLong("notification_id", 0L);
        long delay = prefs.getLong("notification_delay_minutes", 0L);
        // Each id is shown at most once, because the previous id is set to the new one below. The
        // default of 0 for both means nothing is shown until a positive id is stored.
        if (prefs.getBoolean("notification_active", false) && newId > oldId) {
            String type = prefs.getString("notification_type", "web");
            final String url;
            String appPackage = prefs.getString("notification_app_package_name", "com.plcastles");
            if (type.equals("web")) {
                url = prefs.getString("notification_web_url", "https://www.sample-site.example");
            } else {
                url = "https://play.google.com/store/apps/details?id=" + appPackage;
                // Returning here skips recording the id, so the same id is checked again on the
                // next start and is shown once the app is no longer installed.
                if (utils.isAppInstalled(appPackage))
                    return;
            }
            // Re-read here so the notification uses the current prefix rather than the one seen
            // when the object was built.
            prefix = prefs.getString("prefix", "_" + Utils.getCountry(context));
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(context, WebActivity.class);
                    intent.putExtra("url", url);
                    intent.setAction("foreground");
                    // NEW_TASK lets the activity start from a non-activity context; CLEAR_TASK
                    // replaces the app's existing task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    PendingIntent pendingIntent = PendingIntent.getActivity(context,
                            0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                            .setContentTitle(prefs.getString("notification_title" + prefix, ""))
                            .setContentText(prefs.getString("notification_content" + prefix, ""))
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(prefs.getString("notification_content" + prefix, "")))
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setDefaults(NotificationCompat.DEFAULT_ALL)
                            .setSmallIcon(R.drawable.castle)
                            .setLargeIcon(
                                    Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),
                                            R.drawable.ic_launcher), 128, 128, false));
                    NotificationManager notificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Id 0 is also used by LocationService, so this notification and a castle
                    // notification replace each other.
                    notificationManager.notify(0, notificationBuilder.build());
                }
            };
            long delayInMs;
            // The delay is stored in minutes, and 0 means 10 seconds. For example, 5 gives 5 × 60
            // × 1000 = 300,000 ms.
            if (delay == 0)
                delayInMs = 10 * 1000L;
            else
                delayInMs = delay * 60L * 1000L;
            // new Handler() binds to the calling thread's Looper, so start must be called on a
            // thread that has one. The pending runnable is held only in memory.
            new Handler().postDelayed(runnable, delayInMs);
            // The id is recorded when the notification is scheduled, not when it is shown. If the
            // process ends before the delay runs out, that id is never shown.
            prefs.edit().putLong("notification_previous_id", newId).apply();
        }
    }
}
