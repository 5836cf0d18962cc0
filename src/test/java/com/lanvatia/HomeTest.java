/*
 * Covers the language pick, the home screen, its buttons and location permission, the country
 * tiles, the web screen and the About screen. Each test builds the screen it needs with
 * Robolectric and checks the intents, services and texts that come out of it. next both asserts
 * the class of the screen that was started and builds it, so chains such as launcher, language
 * list and home follow the app's own order. home stores the Hungarian prefix with commit before
 * building StartActivity, so the activity sees it when it is created.
 */
package com.lanvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvatia.entities.LanguageItem;
import com.lanvatia.services.LocationService;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The language pick, the home screen and its buttons, the web screen and About. */
public class HomeTest extends AppTestBase {
    /**
     * commit writes the preference synchronously, so the prefix is in place before StartActivity
     * is created.
     */
    private static StartActivity home() {
        prefs().edit().putString("prefix", "_hu").commit();
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    @Test
    public void languagePickStoresPrefixAndOpensHome() {
        MainActivity main = next(Robolectric.buildActivity(CountriesActivity.class).setup().get(), MainActivity.class);
        ListView list = main.findViewById(R.id.languagesList);
        // The English entry is found by its prefix rather than by a fixed position in the list.
        int english = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("_en".equals(((LanguageItem) list.getAdapter().getItem(i)).getPrefix())) english = i;
        }
        // Picking English stores _en and opens StartActivity, whose list button then shows English
        // text.
        list.performItemClick(null, english, english);
        assertEquals("_en", prefs().getString("prefix", ""));
        StartActivity start = next(main, StartActivity.class);
        assertEquals("Castles list", ((TextView) start.findViewById(R.id.btnList)).getText().toString());
    }

    @Test
    public void storedPrefixOpensHomeAtOnce() {
        // With a prefix already stored, MainActivity moves straight on to StartActivity, here with
        // Hungarian labels.
        prefs().edit().putString("prefix", "_hu").commit();
        MainActivity main = next(Robolectric.buildActivity(CountriesActivity.class).setup().get(), MainActivity.class);
        StartActivity start = next(main, StartActivity.class);
        assertEquals("Kastélyok listája", ((TextView) start.findViewById(R.id.btnList)).getText().toString());
    }

    @Test
    public void homeButtonsOpenTheirScreens() {
        StartActivity start = home();
        // Each click is followed by next, which takes that click's intent off the queue, so each
        // check sees only the screen its own button started.
        start.findViewById(R.id.btnList).performClick();
        next(start, PlacesActivity.class);
        start.findViewById(R.id.btnMap).performClick();
        next(start, MapActivity.class);
        start.findViewById(R.id.btnSettings).performClick();
        next(start, SettingsActivity.class);
        start.findViewById(R.id.btnAbout).performClick();
        next(start, AboutActivity.class);
    }

    @Test
    public void homeAsksForLocationThenStartsLocationService() {
        StartActivity start = home();
        // No service starts before the permission is granted.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        String[] asked = shadowOf(start).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // The grant is recorded and the result is then delivered by calling the callback with the
        // last request code; only after this is LocationService started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        start.onRequestPermissionsResult(shadowOf(start).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(LocationService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void countryTileOpensItsStorePage() {
        StartActivity start = home();
        GridView grid = start.findViewById(R.id.countriesGrid);
        // The first tile's view is built outside the grid and clicked, and it must open the store
        // page for its app.
        grid.getAdapter().getView(0, null, grid).performClick();
        Intent store = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.lanvatia.castles.pl", store.getDataString());
    }

    @Test
    public void webScreenLoadsItsUrl() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("url", "https://www.example.com/page");
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals("https://www.example.com/page", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void aboutOpensEmailAndFacebook() {
        prefs().edit().putString("prefix", "_hu").commit();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version label is checked, and the email button then wraps a mailto SENDTO intent in
        // a chooser whose subject ends with the version followed by the prefix.
        assertEquals("v 4.0.2", ((TextView) about.findViewById(R.id.textViewVersion)).getText().toString());
        about.findViewById(R.id.emailButton).performClick();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("v 4.0.2_hu"));
        about.findViewById(R.id.fbButton).performClick();
        Intent fb = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, fb.getAction());
        assertEquals(Uri.parse("https://www.facebook.com/examplepage/"), fb.getData());
    }
}
