/*
 * Tracks the device's coarse location in the background and notifies the user about castles from
 * the country database that lie within 10 km. onStart registers a low-power listener that asks for
 * an update at most hourly. Each fix goes through a one-hour throttle and a 500 m movement check,
 * both kept in SharedPreferences so they survive restarts. Only then is the action broadcast and a
 * scan started on a new thread. Castles already notified are kept in a string of "[title]" entries
 * that is cleared once a year. onDestroy removes the listener and starts the service again.
 */
package com.lanvatia.services;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanvatia.DetailsActivity;
import com.lanvatia.R;
import com.lanvatia.utils.DataBaseHelper;
import com.lanvatia.utils.Utils;

public class LocationService extends Service {

    private static final String LAST_UPDATE_TIME = "lastUpdateTime";
    /**
     * Action of the single intent that is broadcast each time the device has moved far enough to
     * trigger a scan.
     */
    private static final String BROADCAST_ACTION = "Get Position";
    private static final String DUMMY = "DUMMY";
    /**
     * Holds the titles of castles already handled, each wrapped in brackets and concatenated, e.g.
     * "[A][B]".
     */
    private static final String FILTERED_CASTLES = "filteredCastles";
    /**
     * Despite the name, this is the start of the current one-year window: it is set at first
     * creation and reset whenever the filtered list is cleared.
     */
    private static final String FIRST_RUN = "firstRun";
    private static final String KEY_NOTIFICATION_APPEARS = "notification_appears";
    private Intent intent;
    /**
     * One hour in milliseconds (3,600,000). It is the minimum time passed to
     * requestLocationUpdates and also the listener's own throttle.
     */
    private static final int INTERVAL = 1000 * 60 * 60;
    /**
     * Suffix appended to the name column when reading castle titles. It defaults to "_" plus the
     * country from Utils.
     */
    private String prefix;

    private SharedPreferences prefs;
    private Context context;
    private DataBaseHelper myDbHelper;
    private SQLiteDatabase db;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * 365 days in milliseconds, 31,536,000,000. The leading 1000L forces long arithmetic, because
     * the same product in int would overflow.
     */
    private static final long YEAR = 1000L * 60 * 60 * 24 * 365;
    private LocationManager locationManager;
    private MyLocationListener listener;
    private Utils utils;

    /**
     * Starts a fresh plain thread for each call and returns it already running. No pool is used,
     * so every qualifying fix gets its own thread.
     */
    public static Thread performOnBackgroundThread(final Runnable runnable) {
        final Thread t = new Thread() {
            @Override
            public void run() {
                runnable.run();
            }
        };
        t.start();
        return t;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Built once and reused for every broadcast the listener sends.
        intent = new Intent(BROADCAST_ACTION);
        context = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Read only once per service instance, so a later change to the "prefix" preference takes
        // effect only when the service is recreated.
        prefix = prefs.getString("prefix", "_" + Utils.getCountry(this));
        utils = new Utils(context, prefix);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Sets the window start only when none is stored yet (0), so recreating the service does
        // not reset it.
        if (prefs.getLong(FIRST_RUN, 0) == 0)
            prefs.edit().putLong(FIRST_RUN, System.currentTimeMillis()).apply();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // A second start keeps the same listener, so its registration is replaced, not doubled.
        if (listener == null) listener = new MyLocationListener();
        // If either permission is missing, the method returns without registering the listener.
        // The service then keeps running but receives no fixes.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        final Criteria criteria = createCoarseCriteria();
        // Passing false lets getBestProvider choose among all providers, including disabled ones.
        String providerName = locationManager.getBestProvider(
                criteria, false);
        LocationProvider foundProvider = locationManager.getProvider(providerName);

        // A minimum distance of 0 means movement alone does not limit updates; only the one-hour
        // minimum time does.
        locationManager.requestLocationUpdates(foundProvider
                .getName(), INTERVAL, 0,
                listener);
        Log.d("[PROVIDER]", foundProvider.getName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (myDbHelper != null)
            myDbHelper.close();
        // Without the permissions, nothing is unregistered and the service is not restarted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            locationManager.removeUpdates(listener);
            // Starting itself again keeps tracking alive after destruction. If onStart never ran,
            // locationManager is null, the call throws, and the catch skips the restart.
            startService(new Intent(this, LocationService.class));
        } catch (Exception ignored) {
        }
    }

    /**
     * Asks only for coarse accuracy and low power, allows a provider that may cost money, and
     * requires no altitude, bearing or speed.
     */
    private Criteria createCoarseCriteria() {

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setSpeedRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        return criteria;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only ever started, never bound.
        return null;
    }

    public class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location loc) {
            Log.i("**********", "Location changed");
            // After more than a year since the window start, the notified list is emptied so
            // castles can be reported again, and a new window begins.
            if (System.currentTimeMillis() - prefs.getLong(FIRST_RUN, 0) > YEAR) {
                prefs.edit().putString(FILTERED_CASTLES, "").apply();
                prefs.edit().putLong(FIRST_RUN, System.currentTimeMillis()).apply();
            }
            // Throttles to one pass per hour even if the provider delivers fixes more often.
            // Storing the time in preferences makes the throttle survive restarts.
            final long timeOfLastCheck = prefs.getLong(LAST_UPDATE_TIME, 0);
            final long nowTime = System.currentTimeMillis();
            if (nowTime - timeOfLastCheck >= INTERVAL) {
                // The time is stored before the distance check, so a fix that moved less than 500
                // m still uses up the hour.
                prefs.edit().putLong(LAST_UPDATE_TIME, nowTime).apply();
                double lat = Double.parseDouble(prefs.getString("previousLocationLat", "0.0"));
                double lng = Double.parseDouble(prefs.getString("previousLocationLon", "0.0"));
                Location previousLocation;
                // A stored value of 0 in either coordinate counts as "no reference yet", since the
                // default "0.0" parses to 0.
                if (lat != 0 && lng != 0) {
                    previousLocation = new Location(DUMMY);
                    previousLocation.setLatitude(lat);
                    previousLocation.setLongitude(lng);
                } else {
                    // On the first fix the current position becomes the reference, so the distance
                    // is 0 and the method returns. The first scan happens only after moving more
                    // than 500 m.
                    previousLocation = new Location(DUMMY);
                    previousLocation.setLatitude(loc.getLatitude());
                    previousLocation.setLongitude(loc.getLongitude());
                    prefs.edit().putString("previousLocationLat", String.valueOf(loc.getLatitude())).apply();
                    prefs.edit().putString("previousLocationLon", String.valueOf(loc.getLongitude())).apply();
                }
                double distance = previousLocation.distanceTo(loc);
                // Example: with a reference 800 m away, the reference moves to this fix and a scan
                // runs. With one 300 m away, the old reference stays, so small moves can add up
                // over later hours.
                if (distance > 500) {
                    prefs.edit().putString("previousLocationLat", String.valueOf(loc.getLatitude())).apply();
                    prefs.edit().putString("previousLocationLon", String.valueOf(loc.getLongitude())).apply();
                }
                if (distance <= 500)
                    return;
                sendBroadcast(intent);

                performOnBackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The database file is named after the country, e.g. country + "_db".
                            // The previous scan's helper is closed before it is replaced.
                            if (myDbHelper != null) myDbHelper.close();
                            myDbHelper = new DataBaseHelper(LocationService.this, utils.getCountry() + "_db");
                            // If copyAndOpenDatabase returns false five times in a row, the loop
                            // ends with no scan and no notification.
                            int attempts = 0;
                            // Up to five attempts to copy and open the database; the castles
                            // are scanned once, as soon as it opens.
                            while (attempts < 5) {
                                if (myDbHelper.copyAndOpenDatabase(myDbHelper)) {
                                    db = myDbHelper.getReadableDatabase();
                                    // Reads every column of every row in info_data, with no filter
                                    // and no ordering.
                                    Cursor locationsCursor = db.query("info_data", new String[]{"*"}, null, null, null,
                                            null, null);
                                    locationsCursor.moveToFirst();
                                    while (!locationsCursor.isAfterLast()) {
                                        // The coordinates text is split on a comma into latitude
                                        // then longitude, e.g. "50.1,19.9" gives 50.1 and 19.9.
                                        String coordinates = locationsCursor.getString(locationsCursor.getColumnIndex("coordinates"));
                                        // The "image" column serves as the castle's uid and is
                                        // passed to DetailsActivity under that name.
                                        String uid = locationsCursor.getString(locationsCursor.getColumnIndex("image"));
                                        // Semicolons in the localized name are replaced with
                                        // commas.
                                        String title = locationsCursor.getString(locationsCursor.getColumnIndex("name" + prefix)).replace(";", ",");
                                        LatLng latLng = new LatLng(Double.parseDouble(coordinates.split(",")[0]), Double.parseDouble(coordinates.split(",")[1]));
                                        Location castleLocation = new Location("CASTLE_LOCATION");
                                        castleLocation.setLatitude(latLng.latitude);
                                        castleLocation.setLongitude(latLng.longitude);
                                        // Measure distance in meters between two points
                                        float dist = loc.distanceTo(castleLocation);

                                        // Re-read for each row because an earlier row in the same
                                        // scan may have saved an addition.
                                        String filteredCastles = prefs.getString(FILTERED_CASTLES, "");
                                        // 10 * 1000 is 10 km in metres. The brackets make the
                                        // match apply to whole titles, so "[AB]" does not count as
                                        // containing "[A]".
                                        if (dist <= 10 * 1000 && !filteredCastles.contains(String.format("[%s]", title))) {
                                            // The addition is saved only when notifications are
                                            // on. When they are off, the same castle passes this
                                            // check and is logged again on every scan.
                                            filteredCastles += String.format("[%s]", title);
                                            // Rounds to whole kilometres: 2,600 m gives 3, and
                                            // anything below 500 m gives 0.
                                            int distanceKm = Math.round(dist / 1000);
                                            if (prefs.getBoolean("castles_notifications", false)) {
                                                prefs.edit().putString(FILTERED_CASTLES, filteredCastles).apply();
                                                Intent notificationIntent = new Intent(LocationService.this, DetailsActivity.class);
                                                notificationIntent.putExtra("uid", uid);
                                                notificationIntent.putExtra("from", "notifications");
                                                notificationIntent.setAction("foreground");

                                                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                // The localized template's "{s}" markers become "%s"
                                                // and are filled in order with the kilometre count
                                                // and then the title.
                                                String content = String.format(utils.getLocalizedString("notif_msg").replace("{s}", "%s"), distanceKm, title);
                                                // Request code 0 with FLAG_UPDATE_CURRENT means all
                                                // castle notifications share one PendingIntent, and
                                                // the newest uid replaces earlier extras.
                                                PendingIntent pendingNotificationIntent = PendingIntent.getActivity(LocationService.this,
                                                        0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                                NotificationCompat.Builder mBuilder =
                                                        new NotificationCompat.Builder(LocationService.this)
                                                                .setContentTitle(getString(getResources().getIdentifier("app_name", "string", getPackageName())))
                                                                .setContentText(content)
                                                                .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                                                                .setContentIntent(pendingNotificationIntent)
                                                                .setAutoCancel(true)
                                                                .setSmallIcon(R.drawable.castle)
                                                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                                                .setDefaults(NotificationCompat.DEFAULT_ALL)
                                                                .setLargeIcon(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),
                                                                                R.drawable.ic_launcher),
                                                                        128, 128, false));
                                                NotificationManager mNotificationManager =
                                                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                                // Id 0 makes each castle notification replace the
                                                // previous one, so after a scan that finds several
                                                // castles only the last one stays visible.
                                                // NotificationService also posts with id 0.
                                                mNotificationManager.notify(0, mBuilder.build());
                                            }
                                            Bundle bundle = new Bundle();
                                            bundle.putString("title", title);
                                            bundle.putString("coordinates", coordinates);
                                            bundle.putString("from", "notifications");
                                            // The analytics event is logged for each newly found
                                            // nearby castle, whether or not the notification was
                                            // shown.
                                            utils.logFirebaseEvent(KEY_NOTIFICATION_APPEARS, bundle);
                                        }
                                        locationsCursor.moveToNext();
                                    }
                                    locationsCursor.close();
                                    // A successful open scans the table once and leaves the retry
                                    // loop.
                                    break;
                                }
                                attempts++;
                            }
                        } catch (Exception exception) {
                            // Any failure in the copy, the query or the row parsing ends the whole
                            // scan; the rest of the rows are not read.
                            Log.e("FATAL", exception.getMessage());
                        }
                    }
                });

            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }
}
