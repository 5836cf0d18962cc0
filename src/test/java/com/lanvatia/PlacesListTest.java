/*
 * Opens the castle list in PlacesActivity and checks what each control does to the rows shown.
 * openList() grants location, defaults the language and waits for the adapter; rowViews() forces a
 * layout so every row exists as a child view, and rows() reduces them to titles. Tests change
 * state through clicks, prefs, the stub server's data tree, the network shadow or a deep link, and
 * read results back from rows, the action bar title, dialogs and prefs. The helpers are static and
 * package-visible, so other test classes in the package can use them.
 */
package com.lanvatia;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RatingBar;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvatia.dialogs.AdCastlesDialog;
import com.lanvatia.dialogs.DownloadProDialog;
import com.lanvatia.dialogs.FilterDialog;
import com.lanvatia.dialogs.SortingDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.JsonTree;

/** The castle list: what it shows and each control on it. */
public class PlacesListTest extends AppTestBase {
    /**
     * Hungarian titles as the list shows them; Solymári vár is absent from the default five and
     * appears once ruins are on.
     */
    static final String GODOLLO = "Gödöllői Királyi Kastély", BUDA = "Budai Vár", FOT = "Károlyi-kastély (Fót)",
            MARTON = "Brunszvik-kastély", VISEGRAD = "Visegrádi Fellegvár", SOLYMAR = "Solymári vár";

    /** The list in Hungarian, with the location allowed but not yet known (the default location then). */
    static PlacesActivity openList(Intent intent) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Hungarian is the default only for an intent without data and only when no prefix is
        // stored, so a deep link or a prefix the test set keeps its language; apply() updates the
        // in-memory prefs at once.
        if (intent.getData() == null && !prefs().contains("prefix")) prefs().edit().putString("prefix", "_hu").apply();
        PlacesActivity a = Robolectric.buildActivity(PlacesActivity.class, intent).setup().get();
        RecyclerView list = a.findViewById(R.id.list);
        // Rows cannot be read before the adapter is set, so the helper waits for it.
        until(() -> list.getAdapter() != null);
        return a;
    }

    static PlacesActivity openList() {
        return openList(new Intent(RuntimeEnvironment.getApplication(), PlacesActivity.class));
    }

    /** The rows as laid out, in order. */
    static List<View> rowViews(Activity a) {
        RecyclerView list = a.findViewById(R.id.list);
        // Pending main-thread work runs first, so a filter, search or sort just applied shows in
        // the rows.
        idle();
        // Without a window the RecyclerView is never measured; an exact 1080 × 20000 px pass gives
        // room for every row these tests show, so the children are the full list in display order.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    static List<String> rows(Activity a) {
        List<String> names = new ArrayList<>();
        for (View row : rowViews(a)) names.add(text(row, R.id.title));
        return names;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    static <T extends Dialog> T shown(Class<T> type) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails, naming the type wanted and the dialog found, when the latest dialog is of another
        // type, not showing, or null, since isInstance is false for null.
        assertTrue(type.getSimpleName() + " expected, got " + d, type.isInstance(d) && d.isShowing());
        return (T) d;
    }

    static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a disconnected Wi-Fi network as the active one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    static View filterButton(Activity a, int index) {
        // Buttons are taken by position in filtersLayout: the tests use index 0 for the
        // FilterDialog and index 1 for the SortingDialog.
        return ((ViewGroup) a.findViewById(R.id.filtersLayout)).getChildAt(index);
    }

    @Test
    public void listShowsCastlesPremiumFirstThenByDistanceWithRatings() {
        PlacesActivity a = openList();
        List<View> rows = rowViews(a);
        // Gödöllő, the one row with the premium icon, leads at 26 km; the rest follow by distance,
        // 0, 17, 28 and 33 km.
        assertEquals(asList(GODOLLO, BUDA, FOT, MARTON, VISEGRAD), rows(a));
        assertEquals("5 vár található", a.getActionBar().getTitle());
        String[] dist = {"26 km", "0 km", "17 km", "28 km", "33 km"};
        // Fót and Brunszvik have no ratings and show 0 stars with a count of 0.
        float[] stars = {5f, 4.5f, 0f, 0f, 4f};
        String[] counts = {"1", "2", "0", "0", "1"};
        for (int i = 0; i < 5; i++) {
            View row = rows.get(i);
            assertEquals(dist[i], text(row, R.id.dist));
            assertEquals(stars[i], ((RatingBar) row.findViewById(R.id.ratingBar)).getRating(), 0.01);
            assertEquals(counts[i], text(row, R.id.ratingCalc));
            assertEquals(i == 0, row.findViewById(R.id.iconPremium).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void searchMatchesNameOrId() {
        PlacesActivity a = openList();
        SearchView search = (SearchView) shadowOf(a).getOptionsMenu().findItem(R.id.searchView).getActionView();
        // Of the five names, only Budai Vár and Visegrádi Fellegvár contain "vár".
        search.setQuery("vár", false);
        assertEquals(asList(BUDA, VISEGRAD), rows(a));
        // Upper-case letters still match the lower-case id visegrad.
        search.setQuery("VISEGRAD", false); // the id; the name has "á"
        assertEquals(asList(VISEGRAD), rows(a));
        search.setQuery("", false);
        assertEquals(5, rows(a).size());
    }

    @Test
    public void filterByDistanceAndStars() {
        PlacesActivity a = openList();
        filterButton(a, 0).performClick();
        FilterDialog f = shown(FilterDialog.class);
        SeekBar bar = f.findViewById(R.id.distanceSeekBar);
        // setProgress does not fire onStopTrackingTouch, so the callback is called by hand to
        // update the label; progress 3 reads as 0 - 30 km.
        bar.setProgress(3);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals("0 - 30 km", ((TextView) f.findViewById(R.id.distanceIndicatorLabel)).getText().toString());
        f.findViewById(R.id.fourStarLayout).performClick();
        f.findViewById(R.id.btnApplyFilter).performClick();
        assertFalse(f.isShowing());
        // Gödöllő (26 km, 5 stars) and Buda (0 km, 4.5 stars) pass both limits; Fót and Brunszvik
        // have 0 stars, and Visegrád has 4 stars but lies 33 km away, past 30.
        assertEquals(asList(GODOLLO, BUDA), rows(a));
        assertEquals(30, prefs().getInt("filter_distance", 0));
        assertEquals(4, prefs().getInt("filter_rating", 0));
    }

    @Test
    public void ruinsBoxOffersProToFreeUsersAndShowsRuinsOnceOn() {
        PlacesActivity a = openList();
        filterButton(a, 0).performClick();
        CheckBox ruins = shown(FilterDialog.class).findViewById(R.id.showCastlesRuins);
        assertEquals(View.VISIBLE, ruins.getVisibility());
        // For a user without premium the box brings the pro offer and stores nothing.
        ruins.performClick();
        shown(DownloadProDialog.class);
        assertFalse(prefs().contains("show_all_ruins"));

        // Setting premium in prefs is enough for the next dialog to let the box work.
        prefs().edit().putBoolean("premium", true).apply();
        filterButton(a, 0).performClick();
        FilterDialog f = shown(FilterDialog.class);
        f.findViewById(R.id.showCastlesRuins).performClick();
        assertTrue(prefs().getBoolean("show_all_ruins", false));
        f.findViewById(R.id.btnApplyFilter).performClick();
        // Solymári vár joins between Buda and Fót in the distance order, behind the premium
        // Gödöllő.
        assertEquals(asList(GODOLLO, BUDA, SOLYMAR, FOT, MARTON, VISEGRAD), rows(a));
    }

    @Test
    public void sortingDialogOffersThreeOrders() {
        PlacesActivity a = openList();
        int[] buttons = {R.id.sortByRatingDesc, R.id.sortByRatingAsc, R.id.sortByDistance};
        // Orders for rating high to low, rating low to high, and distance; Gödöllő stays first in
        // each, and the two unrated castles keep Brunszvik before Fót in both rating orders.
        List<List<String>> orders = asList(asList(GODOLLO, BUDA, VISEGRAD, MARTON, FOT),
                asList(GODOLLO, MARTON, FOT, VISEGRAD, BUDA), asList(GODOLLO, BUDA, FOT, MARTON, VISEGRAD));
        for (int i = 0; i < 3; i++) {
            filterButton(a, 1).performClick();
            SortingDialog s = shown(SortingDialog.class);
            s.findViewById(buttons[i]).performClick();
            assertFalse(s.isShowing());
            assertEquals(orders.get(i), rows(a));
        }
        // Distance, chosen last, is what stays stored, as sort 0.
        assertEquals(0, prefs().getInt("filter_sort", -1));
    }

    @Test
    public void switchTogglesGridAndList() {
        PlacesActivity a = openList();
        RecyclerView list = a.findViewById(R.id.list);
        a.findViewById(R.id.switchView).performClick();
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        // Grid cells have no description view; list rows do.
        assertNull(rowViews(a).get(0).findViewById(R.id.descr));
        assertEquals(5, rows(a).size());
        a.findViewById(R.id.switchView).performClick();
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
        assertTrue(rowViews(a).get(0).findViewById(R.id.descr) != null);
    }

    @Test
    public void heartMarksFavouriteAndMyItemsShowsOnlyThem() {
        PlacesActivity a = openList();
        View heart = rowViews(a).get(2).findViewById(R.id.btnAddToFavourite);
        heart.performClick();
        heart.performClick(); // again before the list is laid out anew: ignored
        // A single entry is stored, for Fót, the third row.
        assertEquals("[fot]", prefs().getString("viewed", ""));
        // A new list reads the stored favourite; its my-items button narrows the rows to it, and a
        // second click restores all five.
        PlacesActivity again = openList();
        View myItems = again.findViewById(R.id.showMyItems);
        assertTrue(myItems.isClickable());
        myItems.performClick();
        assertEquals(asList(FOT), rows(again));
        myItems.performClick();
        assertEquals(5, rows(again).size());
    }

    @Test
    public void rowOpensDetails() {
        PlacesActivity a = openList();
        // Row 1 is Buda; position carries its index and from names the list as the opener.
        rowViews(a).get(1).performClick();
        Intent details = shadowOf(a).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("budavar", details.getStringExtra("uid"));
        assertTrue(details.getStringExtra("title").contains(BUDA));
        assertEquals("list", details.getStringExtra("from"));
        assertEquals(1, details.getIntExtra("position", -1));
    }

    @Test
    public void promotionAppearsTwoSecondsIntoALaterVisitOnly() {
        openList();
        // First visit: view_start_page counts it as 1 and no promotion appears within 3 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(ShadowDialog.getLatestDialog() instanceof AdCastlesDialog);
        assertEquals(1, prefs().getInt("view_start_page", 0));

        openList();
        // Second visit: no dialog at 1.9 s, the AdCastlesDialog by 2.1 s; it is dismissed, so a
        // dialog showing at the third check could only be a new one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(ShadowDialog.getLatestDialog() instanceof AdCastlesDialog);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        shown(AdCastlesDialog.class).dismiss();

        openList(); // at most once a day
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void premiumCastlesComeFromTheServerAndLeadByDistance() {
        // Marks Fót premium in the stub server's data tree before the list loads.
        JsonTree.put("premium-castles/hu/fot", true);
        PlacesActivity a = openList();
        // Both premium castles lead, ordered between themselves by distance, Fót at 17 km before
        // Gödöllő at 26 km; the rest follow as before.
        assertEquals(asList(FOT, GODOLLO, BUDA, MARTON, VISEGRAD), rows(a));
        assertEquals(View.VISIBLE, rowViews(a).get(0).findViewById(R.id.iconPremium).getVisibility());
    }

    @Test
    public void offlineFirstStartListsByDistanceWithoutRatingsOrStarFilter() {
        // A 4-star filter is stored, yet offline all five rows show, so the star filter is set
        // aside.
        prefs().edit().putInt("filter_rating", 4).apply();
        offline();
        PlacesActivity a = openList();
        // Without ratings the order is pure distance, 0, 17, 26, 28, 33 km, and Gödöllő loses its
        // lead.
        assertEquals(asList(BUDA, FOT, GODOLLO, MARTON, VISEGRAD), rows(a));
        assertEquals(0f, ((RatingBar) rowViews(a).get(0).findViewById(R.id.ratingBar)).getRating(), 0.01);
    }

    @Test
    public void linkOpensTheListInItsLanguage() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("lanvatia://castles?lang=en&country=hu"));
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(PlacesActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
        link.setClass(RuntimeEnvironment.getApplication(), PlacesActivity.class);
        // The intent carries data, so openList leaves the prefix alone; lang=en becomes _en and
        // country=hu is stored.
        PlacesActivity a = openList(link);
        assertEquals(asList("Royal Palace of Gödöllő", "Buda Castle", "Károlyi Castle, Fót", "Brunszvik Castle",
                "Visegrád Citadel"), rows(a));
        assertEquals("5 castles found", a.getActionBar().getTitle());
        assertEquals("_en", prefs().getString("prefix", ""));
        assertEquals("hu", prefs().getString("country", ""));
    }

    @Test
    public void languageWithoutColumnShowsEnglishNames() {
        prefs().edit().putString("prefix", "_fr").apply();
        // With _fr stored, row 1 shows Buda's English name.
        assertEquals("Buda Castle", rows(openList()).get(1));
    }

    @Test
    public void hintShowsUntilClosed() {
        PlacesActivity a = openList();
        View hint = a.findViewById(R.id.hintPopup);
        assertEquals(View.VISIBLE, hint.getVisibility());
        ((ViewGroup) hint).getChildAt(1).performClick();
        assertEquals(View.GONE, hint.getVisibility());
        assertFalse(prefs().getBoolean("hintPopup", true));
        assertEquals(View.GONE, openList().findViewById(R.id.hintPopup).getVisibility());
    }
}
