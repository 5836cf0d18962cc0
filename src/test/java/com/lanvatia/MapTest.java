/*
 * Checks the castle map screen: one marker per castle, the map type toggle, the filter dialog, the
 * info window with its link to details, the one-time hint and an offline first start. openMap
 * stores the prefix, builds MapActivity and waits through getMapAsync until markers exist, keeping
 * the activity and map in fields that the helpers read. Marker titles carry fields separated by
 * semicolons, with the castle id at index 1 and the name at index 2. The filter dialog and offline
 * helpers are shared with PlacesListTest.
 */
package com.lanvatia;

import static com.lanvatia.PlacesListTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.lanvatia.dialogs.FilterDialog;

import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The castle map: markers, map type, filter, info window, hint. */
public class MapTest extends AppTestBase {
    /**
     * Set by openMap and replaced on each call, so after a second openMap the helpers read the new
     * screen.
     */
    private MapActivity map;
    private GoogleMap google;

    private void openMap(String prefix) {
        prefs().edit().putString("prefix", prefix).apply();
        map = Robolectric.buildActivity(MapActivity.class).setup().get();
        // The map arrives through a callback, so a one-slot array carries it out of the lambda,
        // and until waits until both the map and its markers exist.
        GoogleMap[] ready = new GoogleMap[1];
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.mapView)).getMapAsync(m -> ready[0] = m);
        until(() -> ready[0] != null && !ready[0].getMarkers().isEmpty());
        google = ready[0];
    }

    /** Castle ids on the markers; a cluster marker has no title and shows as "cluster". */
    private TreeSet<String> markerIds() {
        TreeSet<String> ids = new TreeSet<>();
        // A null title marks a cluster, and any other title is split on semicolons with the castle
        // id taken from index 1.
        for (Marker m : google.getMarkers()) ids.add(m.getTitle() == null ? "cluster" : m.getTitle().split(";")[1]);
        return ids;
    }

    private Marker marker(String id) {
        for (Marker m : google.getMarkers()) if (m.getTitle() != null && m.getTitle().split(";")[1].equals(id)) return m;
        throw new AssertionError("no marker " + id);
    }

    @Test
    public void oneMarkerACastleWithItsName() {
        openMap("_en");
        // Five markers with five distinct ids means no cluster marker is present at this zoom.
        assertEquals(5, google.getMarkers().size());
        assertEquals(new TreeSet<>(List.of("budavar", "fot", "godollo", "martonvasar", "visegrad")), markerIds());
        assertEquals("Buda Castle", marker("budavar").getTitle().split(";")[2]);
        assertEquals("5 castles found", map.getActionBar().getTitle());
    }

    @Test
    public void menuTogglesNormalAndHybrid() {
        openMap("_en");
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, google.getMapType());
        // Each press of the menu item switches between the normal and hybrid map types.
        shadowOf(map).clickMenuItem(R.id.action_change_map);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, google.getMapType());
        shadowOf(map).clickMenuItem(R.id.action_change_map);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, google.getMapType());
    }

    @Test
    public void filterReducesMarkers() {
        openMap("_en");
        shadowOf(map).clickMenuItem(R.id.action_filter);
        FilterDialog f = shown(FilterDialog.class);
        SeekBar bar = f.findViewById(R.id.distanceSeekBar);
        bar.setProgress(3); // 30 km: visegrad (33 km) goes
        // setProgress does not call onStopTrackingTouch, so the test calls it directly to apply
        // the new distance.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // The four-star choice is added to the 30 km limit, which leaves only budavar and godollo.
        f.findViewById(R.id.fourStarLayout).performClick();
        f.findViewById(R.id.btnApplyFilter).performClick();
        assertEquals(new TreeSet<>(List.of("budavar", "godollo")), markerIds());
        assertEquals("2 castles found", map.getActionBar().getTitle());
    }

    @Test
    public void infoWindowShowsRatingAndOpensDetails() {
        openMap("_hu");
        Marker buda = marker("budavar");
        buda.showInfoWindow();
        // The info window shows the Hungarian name, the 4.5 rating and the review count 2.
        // Clicking it starts details for budavar with from set to map.
        View window = buda.getInfoWindowView();
        assertEquals("Budai Vár", ((TextView) window.findViewById(R.id.title)).getText().toString());
        assertEquals(4.5f, ((RatingBar) window.findViewById(R.id.ratingBar)).getRating(), 0.01);
        assertEquals("2", ((TextView) window.findViewById(R.id.ratingCalc)).getText().toString());
        assertTrue(google.performInfoWindowClick(buda));
        Intent details = shadowOf(map).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("budavar", details.getStringExtra("uid"));
        assertEquals("map", details.getStringExtra("from"));
    }

    @Test
    public void hintShowsUntilClosed() {
        openMap("_en");
        View hint = map.findViewById(R.id.hintPopup);
        assertEquals(View.VISIBLE, hint.getVisibility());
        ((ViewGroup) hint).getChildAt(1).performClick();
        assertEquals(View.GONE, hint.getVisibility());
        assertFalse(prefs().getBoolean("hintPopup", true));
        openMap("_en");
        assertEquals(View.GONE, map.findViewById(R.id.hintPopup).getVisibility());
    }

    @Test
    public void offlineFirstStartShowsCastlesWithoutRatings() {
        // Offline with the French prefix, all five markers still appear, with the English name and
        // an empty rating.
        PlacesListTest.offline();
        openMap("_fr");
        assertEquals(5, google.getMarkers().size());
        Marker buda = marker("budavar");
        assertEquals("Buda Castle", buda.getTitle().split(";")[2]);
        buda.showInfoWindow();
        assertEquals(0f, ((RatingBar) buda.getInfoWindowView().findViewById(R.id.ratingBar)).getRating(), 0.01);
    }
}
