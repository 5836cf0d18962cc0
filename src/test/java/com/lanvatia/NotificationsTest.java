/*
 * Drives the app's castle notifications under Robolectric. LocationService is reached through the
 * home screen, fed location fixes by hand and left to scan on its own threads. The push service is
 * fed RemoteMessage objects directly, and the configured promotion is timed on the main looper's
 * clock. Each test reads its results from the shadow NotificationManager, and opens() follows a
 * notification's content intent to the screen a tap would start.
 */
package com.lanvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.lanvatia.services.LanvaTiaFirebaseMessagingService;
import com.lanvatia.services.LocationService;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Castle notifications from LocationService, push messages and the configured promotion. */
public class NotificationsTest extends AppTestBase {
    /**
     * Runs before each test, so the names and texts asserted below are the Hungarian ones;
     * commit() writes at once, so the prefix is in place before any screen or service reads it.
     */
    @Before
    public void hungarian() {
        prefs().edit().putString("prefix", "_hu").commit();
    }

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf(manager());
    }

    /** The screen a tap on the notification opens. */
    private static Intent opens(int id) {
        // Reads the intent saved in the notification's PendingIntent; getNotification returns null
        // for an id with nothing posted, so this throws NullPointerException instead of returning
        // null.
        return shadowOf(notifications().getNotification(id).contentIntent).getSavedIntent();
    }

    private static StartActivity home() {
        // setup() runs create, start and resume, so each call is one new visit to the home screen.
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    private static void later(Duration duration) {
        // Moves the main looper's clock forward and runs what was posted for that span; work on
        // other threads is not advanced by it.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    // ---- LocationService: started by the home screen once location is granted

    private static LocationListener locationServiceFromHome() {
        // Castle notifications are switched on and both location permissions granted before the
        // home screen is built; the service it asks to start is then taken from the shadow
        // application.
        prefs().edit().putBoolean("castles_notifications", true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        home();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        // Robolectric records a started service without running it, so the service is built here
        // from the very intent the home screen sent; startCommand then gets it registered for
        // location updates.
        Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The first listener registered with the shadow LocationManager is the one the fixes below
        // are pushed into.
        return shadowOf(manager).getLocationUpdateListeners().get(0);
    }

    /** A fix an hour after the last check (the service checks at most once an hour, by the wall clock). */
    private static void fix(LocationListener listener, double lat, double lng) {
        // Backdates the last check by 61 minutes, one past the hour, so every fix is handled even
        // though the tests send them moments apart.
        prefs().edit().putLong("lastUpdateTime", System.currentTimeMillis() - Duration.ofMinutes(61).toMillis()).commit();
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        listener.onLocationChanged(location);
        idle();
    }

    /** The scans run on LocationService's own threads: waits until they have ended. */
    private static void scansEnded() {
        // Looks for live threads whose class name begins with LocationService$, that is, classes
        // nested in LocationService; only those are waited for, so a later assertion that nothing
        // was posted is not simply early.
        until(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().startsWith(LocationService.class.getName() + "$")));
    }

    @Test
    public void moveNearCastleNotifiesItAndOpensDetails() {
        LocationListener listener = locationServiceFromHome();
        // The first fix lies 0.23 degrees of latitude south of the second, about 0.23 × 111 km ≈
        // 25 km, and gives the service a point to move from.
        fix(listener, 47.10, 18.60);
        fix(listener, 47.33, 18.80); // 2 km from Martonvásár, 3rd row of info_data
        // The scan runs off the main thread, so the notification is waited for instead of being
        // read at once.
        until(() -> notifications().getNotification(0) != null);
        Intent details = opens(0);
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("martonvasar", details.getStringExtra("uid"));
        assertEquals("notifications", details.getStringExtra("from"));
        assertEquals("2 km-re: Brunszvik-kastély", shadowOf(notifications().getNotification(0)).getContentText().toString());
    }

    @Test
    public void smallMovesCountFromTheLastPointBeyond500m() {
        LocationListener listener = locationServiceFromHome();
        fix(listener, 47.3300, 18.80);
        // 0.0036 degrees of latitude is about 0.0036 × 111 km ≈ 400 m, under the 500 m step, so
        // nothing is posted.
        fix(listener, 47.3336, 18.80); // 400 m: nothing
        assertEquals(0, notifications().size());
        // 0.0072 degrees ≈ 800 m from the first point but only 400 m from the second; a
        // notification here shows the 400 m fix did not become the new starting point.
        fix(listener, 47.3372, 18.80); // 800 m from the first point
        until(() -> notifications().getNotification(0) != null);
        assertEquals("martonvasar", opens(0).getStringExtra("uid"));
    }

    @Test
    public void castleIsAnnouncedOnlyOnce() {
        LocationListener listener = locationServiceFromHome();
        fix(listener, 47.10, 18.60);
        fix(listener, 47.6170, 19.1890); // at Fót
        // Castle notifications share id 0, so the wait checks which castle it opens, not just that
        // one exists.
        until(() -> notifications().getNotification(0) != null && "fot".equals(opens(0).getStringExtra("uid")));
        // Between Fót and Gödöllő (6 km from each): only Gödöllő is new.
        fix(listener, 47.6065, 19.2720);
        until(() -> "godollo".equals(opens(0).getStringExtra("uid")));
        // After every scan thread has ended, id 0 still opens Gödöllő; a second Fót notification
        // would have replaced it.
        scansEnded();
        assertEquals("godollo", opens(0).getStringExtra("uid"));
    }

    @Test
    public void announcedCastlesStayAnnouncedForAYear() {
        LocationListener listener = locationServiceFromHome();
        // firstRun 20 days back and Brunszvik-kastély in filteredCastles mark Martonvásár as
        // announced within the year, so the fix 2 km from it posts nothing.
        prefs().edit().putLong("firstRun", System.currentTimeMillis() - Duration.ofDays(20).toMillis())
                .putString("filteredCastles", "[Brunszvik-kastély]").commit();
        fix(listener, 47.10, 18.60);
        fix(listener, 47.33, 18.80); // 2 km from Martonvásár
        scansEnded();
        assertEquals(0, notifications().size());
    }

    @Test
    public void aDatabaseThatCannotBeOpenedEndsTheScan() {
        LocationListener listener = locationServiceFromHome();
        // A folder where the database should be: it can be neither opened nor copied over.
        new File(RuntimeEnvironment.getApplication().getDatabasePath("hu_db"), "in_the_way").mkdirs();
        fix(listener, 47.10, 18.60);
        fix(listener, 47.33, 18.80);
        // With every scan ended, nothing has been posted.
        scansEnded();
        assertEquals(0, notifications().size());
    }

    @Test
    public void bootStartsLocationServiceAgain() {
        // The boot broadcast goes to the app's receivers; the service it starts is read after the
        // looper has run.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
    }

    // ---- the push service

    private static Notification push(String key, String... extras) {
        // Earlier notifications are cleared, so a null result means this message posted nothing.
        manager().cancelAll();
        Map<String, String> data = new HashMap<>();
        data.put("key", key);
        // extras are read as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < extras.length; i += 2) data.put(extras[i], extras[i + 1]);
        // A new service instance is built for each message.
        LanvaTiaFirebaseMessagingService service = Robolectric.buildService(LanvaTiaFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage("sender", data, "Title", "Body"));
        // Push notifications sit at id 1; the result is null when the message was dropped.
        return notifications().getNotification(1);
    }

    @Test
    public void pushKeysOpenTheirScreens() {
        prefs().edit().putBoolean("castles_notifications", true).commit();
        push("informal");
        assertEquals(PlacesActivity.class.getName(), opens(1).getComponent().getClassName());
        push("navigate_to_url", "url", "https://www.example.com/news");
        assertEquals(WebActivity.class.getName(), opens(1).getComponent().getClassName());
        assertEquals("https://www.example.com/news", opens(1).getStringExtra("url"));
        push("download_android_app", "app_id", "com.lanvatia.castles.pl");
        assertEquals(WebActivity.class.getName(), opens(1).getComponent().getClassName());
        // download_android_app turns app_id into a Play Store details URL, opened in WebActivity.
        assertEquals("https://play.google.com/store/apps/details?id=com.lanvatia.castles.pl", opens(1).getStringExtra("url"));
        push("new_castle", "uid", "visegrad");
        assertEquals(DetailsActivity.class.getName(), opens(1).getComponent().getClassName());
        assertEquals("visegrad", opens(1).getStringExtra("uid"));
        assertEquals("notifications", opens(1).getStringExtra("from"));
        // A key with no screen of its own falls back to the start screen.
        push("other");
        assertEquals(StartActivity.class.getName(), opens(1).getComponent().getClassName());
    }

    @Test
    public void pushDroppedWhileNotificationsOffOrWithoutText() {
        // Only the prefix has been stored so far, with castle notifications not switched on, and
        // the message is dropped.
        assertNull(push("informal"));
        prefs().edit().putBoolean("castles_notifications", true).commit();
        Map<String, String> data = new HashMap<>();
        data.put("key", "informal");
        Robolectric.buildService(LanvaTiaFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("sender", data, null, null));
        assertEquals(0, notifications().size());
    }

    // ---- the promotion configured in notifications/hu (id 1, no delay: 10 s)

    @Test
    public void promotionNotifiesOnceAfterItsDelay() {
        // The first visit stores the configured promotion's id under notification_id.
        home(); // loads the configuration
        assertEquals(1L, prefs().getLong("notification_id", 0));
        home();
        // Nine seconds after the second visit nothing is posted; one more second reaches the 10 s
        // delay and the notification appears at id 0.
        later(Duration.ofSeconds(9));
        assertNull(notifications().getNotification(0));
        later(Duration.ofSeconds(1));
        Intent web = opens(0);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.example.com/castles/summer-events", web.getStringExtra("url"));
        assertEquals("Nyári programok a várakban", shadowOf(notifications().getNotification(0)).getContentTitle());

        // After cancelling, another visit and a full minute bring nothing new: the promotion is
        // shown once.
        manager().cancelAll();
        home();
        later(Duration.ofMinutes(1));
        assertEquals(0, notifications().size());
    }
}
