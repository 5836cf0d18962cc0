/*
 * Turns incoming Firebase push messages into tapped-to-open notifications, but only when the
 * user's castles_notifications preference is on. onMessageReceived reads the "key" entry of the
 * data payload and uses it to pick the target activity and its extras: a places list, a web page,
 * a Play Store page, a castle's details, or the start screen for any other key. It then passes the
 * message and the intent to buildNotification, which reads the title and body from the
 * notification payload and posts the notification.
 */
package com.lanvatia.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanvatia.DetailsActivity;
import com.lanvatia.PlacesActivity;
import com.lanvatia.R;
import com.lanvatia.StartActivity;
import com.lanvatia.WebActivity;

public class LanvaTiaFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Push messages are dropped unless Settings' castles_notifications switch is on (default off).
        if (prefs.getBoolean("castles_notifications", false)) {
            // A data-only message has no title or body to show, so it is dropped too.
            if (remoteMessage.getData().size() > 0 && remoteMessage.getNotification() != null) {
                // A message whose data has no "key" entry is dropped even when it has a title and
                // body. The default branch below only covers keys that are present but
                // unrecognised.
                if (remoteMessage.getData().get("key") != null) {
                    String key = remoteMessage.getData().get("key");
                    System.out.println("Firebase key: " + key);
                    // The null check above is required because a switch on a null String throws
                    // NullPointerException.
                    switch (key) {
                        case "informal": {
                            Intent intent = new Intent(this, PlacesActivity.class);
                            buildNotification(remoteMessage, intent);
                            break;
                        }
                        case "navigate_to_url": {
                            Intent intent = new Intent(this, WebActivity.class);
                            // If the data has no "url" entry, Map.get returns null and the extra
                            // is stored as null.
                            intent.putExtra("url", remoteMessage.getData().get("url"));
                            buildNotification(remoteMessage, intent);
                            break;
                        }
                        case "download_android_app": {
                            Intent intent = new Intent(this, WebActivity.class);
                            // The store link is built from the data's "app_id" entry; string
                            // concatenation turns a missing entry into the text "null".
                            String url = "https://play.google.com/store/apps/details?id=" + remoteMessage.getData().get("app_id");
                            intent.putExtra("url", url);
                            buildNotification(remoteMessage, intent);
                            break;
                        }
                        case "new_castle": {
                            Intent intent = new Intent(this, DetailsActivity.class);
                            intent.putExtra("uid", remoteMessage.getData().get("uid"));
                            // "from"="notifications" matches the extras LocationService sets on
                            // its castle notifications, so DetailsActivity receives the same pair
                            // from either source.
                            intent.putExtra("from", "notifications");
                            buildNotification(remoteMessage, intent);
                            break;
                        }
                        default: {
                            Intent intent = new Intent(this, StartActivity.class);
                            buildNotification(remoteMessage, intent);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Callers reach this only after checking that getNotification() is non-null, which the title
     * and body reads below rely on.
     */
    private void buildNotification(RemoteMessage remoteMessage, Intent intent) {
        intent.setAction("foreground");

        // NEW_TASK is needed to start an activity from a service context; CLEAR_TASK discards the
        // app's existing task so the target opens as a fresh root.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The request code is the current time truncated to int. Different codes keep each push's
        // PendingIntent separate, so FLAG_UPDATE_CURRENT cannot overwrite an earlier push's
        // extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(remoteMessage.getNotification().getTitle())
                .setContentText(remoteMessage.getNotification().getBody())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(remoteMessage.getNotification().getBody()))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setSmallIcon(R.drawable.castle)
                .setLargeIcon(
                        BitmapFactory.decodeResource(this.getResources(),
                                R.drawable.ic_launcher));

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 1 makes each new push replace the one already shown. It does not clash with
        // the id 0 used by LocationService and NotificationService.
        notificationManager.notify(1, notificationBuilder.build());
        Log.d("DEBUG", "From: " + remoteMessage.getFrom());
        Log.d("DEBUG", "Notification Message Body: " + remoteMessage.getNotification().getBody());
    }
}
