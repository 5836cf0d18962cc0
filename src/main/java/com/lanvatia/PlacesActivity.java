/*
 * Lists the current country's castles from a bundled SQLite database, filtered and ordered by
 * stored preferences. onCreate starts AsyncMaps, which on a worker thread reads the database,
 * measures each castle's distance from the device and fetches premium ids. Its onPostExecute then
 * merges Firebase ratings, or skips them offline, fills castleItems and premiumCastleItems, and
 * calls placeItemsIntoList. placeItemsIntoList rebuilds what is shown; search typing and the
 * grid/list and my-items toggles all re-run it. Adding a castle needs a network and a login,
 * handled through LoginDialog, FacebookLoginCallback and onActivityResult.
 */
package com.lanvatia;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.ArrayMap;
import android.util.ArraySet;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SearchEvent;
import com.crashlytics.android.core.CrashlyticsCore;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.lanvatia.adapters.GridSpacingItemDecoration;
import com.lanvatia.adapters.RecyclerViewAdapter;
import com.lanvatia.dialogs.AddNewCastleDialog;
import com.lanvatia.dialogs.FilterDialog;
import com.lanvatia.dialogs.LoginDialog;
import com.lanvatia.dialogs.SortingDialog;
import com.lanvatia.entities.CastleItem;
import com.lanvatia.services.GPSTracker;
import com.lanvatia.utils.AuthUtils;
import com.lanvatia.utils.DataBaseHelper;
import com.lanvatia.utils.LocalStorage;
import com.lanvatia.utils.PremiumCastles;
import com.lanvatia.utils.Utils;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;

/**
 * castleItems and premiumCastleItems hold the full lists built once per load. filteredList and
 * filteredListPremium are rebuilt on every placeItemsIntoList call, and filteredList is what both
 * the adapter and onItemClick index.
 */
@SuppressLint("NewApi")
public class PlacesActivity extends Activity implements RecyclerViewAdapter.ItemClickListener, GoogleApiClient.OnConnectionFailedListener {
    private final static String CLICK_OPEN_ADD_CASTLE_DIALOG = "click_open_add_castle_dialog";
    private final static String KEY_CHOOSE_LIST = "choose_list";

    /**
     * Fallback for the filter_sort preference; it stays 0 unless onCreate finds no stored
     * filter_sort.
     */
    private int defaultSort = 0;
    /**
     * Tallied on the worker thread during the load and handed to FilterDialog.
     */
    private int ruinsCount = 0;

    private List<CastleItem> castleItems;
    private List<CastleItem> premiumCastleItems;
    private List<CastleItem> filteredList;
    private List<CastleItem> filteredListPremium;
    /**
     * Raw items read from the database, each distance in metres as text; written on the worker
     * thread and read in onPostExecute.
     */
    private ArrayList<CastleItem> loadedItems;

    private GPSTracker gpsTracker;
    private SharedPreferences prefs;
    private SQLiteDatabase db;
    private DataBaseHelper myDbHelper;
    /**
     * Kept in a field so FacebookLoginCallback and onActivityResult can dismiss it after a
     * successful sign-in.
     */
    LoginDialog dialog;
    private CallbackManager mCallbackManager;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Request code under which onActivityResult treats a result as a Google sign-in.
     */
    private static final int RC_SIGN_IN = 9001;
    private RecyclerView gridView;
    private LinearLayout filtersLayout;
    private Button btnAddCastle;
    /**
     * Ids of viewed castles, each wrapped as [id] inside one string; placeItemsIntoList matches
     * against that bracketed form.
     */
    private String viewedCastles;

    private LocalStorage localStorage;

    /**
     * Stays null when GPSTracker cannot give a location, which makes every distance -1.
     */
    private LatLng myCoord = null;
    private Handler mHandler = new Handler();
    /**
     * Language suffix beginning with '_', used to pick localized columns and passed to Utils.
     */
    private String prefix;
    /**
     * Package-private, like dialog and mAuthUtils, so FacebookLoginCallback can reach it.
     */
    Utils utils;
    AuthUtils mAuthUtils;
    /**
     * 1 shows only viewed castles, 2 shows all; recomputed from LocalStorage on every rebuild.
     */
    private int showMode = 2;
    /**
     * Last sort passed to placeItemsIntoList, reused by showMyItems so toggling keeps the current
     * order.
     */
    private int sortType;
    private int position = 0;

    /**
     * Ensures the spacing decoration is added once: RecyclerView stacks decorations, so adding one
     * on every rebuild would widen the gaps each time.
     */
    private boolean flagDecoration = false;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crashlytics is started first, with its core explicitly enabled.
        Fabric.with(this, new Crashlytics.Builder().core(new CrashlyticsCore.Builder().disabled(false).build()).build());
        System.gc();
        // If inflating the layout fails, even with OutOfMemoryError, the activity backs out to
        // StartActivity instead of crashing.
        try {
            setContentView(R.layout.activity_places);
        } catch (Exception | OutOfMemoryError e) {
            Log.e("FATAL", e.getMessage());
            onBackPressed();
        }
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The hint stays visible until closeHintPopup stores hintPopup=false.
        if (prefs.getBoolean("hintPopup", true)) findViewById(R.id.hintPopup).setVisibility(View.VISIBLE);
        Uri data = getIntent().getData();
        // A deep link's lang and country query parameters override and persist both values; for
        // example ?lang=de&country=at stores prefix "_de". Without a link, the stored prefix is
        // used, falling back to '_' plus the device country.
        if (data != null) {
            String lang = data.getQueryParameter("lang");
            String country = data.getQueryParameter("country");
            prefix = "_" + lang;
            prefs.edit().putString("country", country).apply();
            prefs.edit().putString("prefix", prefix).apply();
        } else {
            prefix = prefs.getString("prefix", "_" + Utils.getCountry(this));
        }
        viewedCastles = prefs.getString("viewed", "");
        localStorage = new LocalStorage();
        utils = new Utils(this, prefix);
        utils.logFirebaseEvent(KEY_CHOOSE_LIST, null);
        // Scroll position to restore, taken from the intent and applied after the list is first
        // built.
        position = getIntent().getIntExtra("position", 0);
        mCallbackManager = CallbackManager.Factory.create();
        mAuthUtils = new AuthUtils(this, utils, mAuth);
        btnAddCastle = findViewById(R.id.btnAddCastle);
        gridView = findViewById(R.id.list);
        filtersLayout = findViewById(R.id.filtersLayout);

        // filter_sort is seeded only once: 1 (highest usersLiked×rating first) when Utils reports
        // all countries, otherwise 0 (nearest first).
        if (prefs.getInt("filter_sort", -1) == -1) {
            defaultSort = utils.isAllCountries() ? 1 : 0;
            prefs.edit().putInt("filter_sort", defaultSort).apply();
        }
        // Facebook CallbackManager callback
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookLoginCallback(this));
        // Load items
        new AsyncMaps().execute("");
        // Google
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .requestProfile()
                .build();
        // The Google client is only built here; it is handed to LoginDialog when the user must
        // sign in before adding a castle.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        // Promotion popup: considered only when Utils reports the all-countries app is not
        // installed, from the second visit on, and at most once per 24 hours (86,400,000 ms) per
        // country.
        if (!utils.isInstalledAppAllCountries()) {
            int countToViewNotification = prefs.getInt("view_start_page", 0);
            // The counter is read before the increment below, so the first visit (count 0) never
            // shows the popup.
            if (countToViewNotification > 0) {
                long timestamp = prefs.getLong("download_castles_apps_timestamp" + utils.getCountry(), 0);
                long currentTimestamp = System.currentTimeMillis();
                if (currentTimestamp - timestamp > 24 * 60 * 60 * 1000) {
                    // The popup waits 2 s and is skipped if the activity is finishing by then. The
                    // timestamp is written only when it is actually shown, so a skipped popup is
                    // tried again on a later visit.
                    mHandler.postDelayed(() -> {
                        try {
                            if (!isFinishing()) {
                                prefs.edit().putLong("download_castles_apps_timestamp" + utils.getCountry(), System.currentTimeMillis()).apply();
                                utils.showWocPopup(this, 1);
                            }
                        } catch (Exception e) {
                            Log.e("WARNING", e.getLocalizedMessage());
                        }
                    }, 2000L);
                }
            }
            // The visit counter grows on every onCreate here, whether or not the popup was
            // scheduled.
            prefs.edit().putInt("view_start_page", ++countToViewNotification).apply();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up returns to StartActivity; FLAG_ACTIVITY_CLEAR_TOP closes any activities above it if
        // it is already in the task.
        if (id == android.R.id.home) {
            Intent intent = new Intent(this, StartActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);

        final MenuItem item = menu.findItem(R.id.searchView);
        final SearchView searchView = (SearchView) item.getActionView();

        // Without an action view the method returns false, which tells Android not to show the
        // menu.
        if (searchView != null) {
            // The platform's internal search widget views are looked up by resource name so their
            // icon and text colours can be restyled.
            int searchImgId = searchView.getContext().getResources().getIdentifier("android:id/search_button", null, null);
            ImageView searchImage = searchView.findViewById(searchImgId);
            searchImage.setImageResource(R.drawable.ic_search);

            int searchTextId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
            TextView searchText = searchView.findViewById(searchTextId);
            searchText.setTextColor(Color.BLACK);
            searchText.setHintTextColor(Color.LTGRAY);

            // Fix Android N Search
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                // On Android N and above, the close button is re-enabled and tinted black
                // explicitly.
                int closeBtnId = searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
                ImageView closeImage = searchView.findViewById(closeBtnId);
                closeImage.setEnabled(true);
                closeImage.setColorFilter(getResources().getColor(R.color.black));
            }

            // Start filter
            searchView.setQueryHint(utils.getLocalizedString("search"));
            // Integer.MAX_VALUE lets the expanded SearchView take the full toolbar width.
            searchView.setMaxWidth(Integer.MAX_VALUE);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String query) {
                    // filter your list from your input

                    placeItemsIntoList(query, prefs.getInt("filter_sort", defaultSort));
                    // Every keystroke rebuilds the list with the current query and stored sort.
                    // Only queries of three or more characters are sent to Answers, and never in
                    // debug mode.
                    if (query.length() >= 3 && !utils.isDebugMode()) {
                        Answers.getInstance().logSearch(new SearchEvent()
                                .putQuery(query));
                    }
                    // Returning false leaves the SearchView's default handling in place.
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }
            });
            return super.onCreateOptionsMenu(menu);
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // super finishes this activity and StartActivity is then started explicitly, so every path
        // that calls this, including the failure paths, lands there.
        super.onBackPressed();
        Intent back = new Intent(this, StartActivity.class);
        startActivity(back);
    }

    /**
     * Bound from the layout; persisting hintPopup=false keeps onCreate from showing the hint
     * again.
     */
    public void closeHintPopup(View v) {
        findViewById(R.id.hintPopup).setVisibility(View.GONE);
        prefs.edit().putBoolean("hintPopup", false).apply();
    }

    /**
     * Rebuilds the displayed list: filters by view mode, query and preference filters, sorts the
     * normal and premium lists the same way, puts premium first and installs a fresh adapter. The
     * work is posted to the UI thread, so callbacks may call it. sort 2 orders by ascending
     * usersLiked×rating, 1 by descending, any other value by ascending distance.
     */
    public void placeItemsIntoList(final String queryString, final int sort) {
        sortType = sort;
        runOnUiThread(() -> {
            // Re-read from preferences on every rebuild, so ids stored since the last call are
            // picked up.
            viewedCastles = prefs.getString("viewed", "");
            // Activate or not the showMe button
            if (viewedCastles.trim().isEmpty()) {
                // With no viewed castles, the my-items button is dimmed and made unclickable.
                findViewById(R.id.showMyItems).setClickable(false);
                findViewById(R.id.showMyItems).setAlpha(0.5f);
            }
            // Set checked
            if (LocalStorage.isShowMyItems()) {
                showMode = 1;
                findViewById(R.id.showMyItems).setBackgroundResource(R.drawable.ic_like_pink);
            } else { // Unchecked, all items should be displayed
                showMode = 2;
                findViewById(R.id.showMyItems).setBackgroundResource(R.drawable.ic_like);
            }

            // Fresh lists on each call; the add helpers append to these fields, so they must exist
            // before the loops.
            filteredList = new ArrayList<>();
            filteredListPremium = new ArrayList<>();

            // castleItems is null until AsyncMaps finishes, for example if a search runs before
            // the load completes; the activity then backs out, and the steps below run on the
            // empty lists.
            if (castleItems == null) onBackPressed();
            else {
                for (CastleItem item : castleItems) {
                    switch (showMode) {
                        case 1:
                            // Matching on "[id]" instead of the bare id keeps one id from matching
                            // inside a longer one; [12] does not match [123].
                            if (viewedCastles.contains("[" + item.getUniqueId() + "]")) {
                                addFilteredItemsToTheList(queryString, item);
                            }
                            break;
                        case 2:
                            // In case show all items
                            addFilteredItemsToTheList(queryString, item);
                            break;
                    }
                }
                // premiumCastleItems is set together with castleItems in onPostExecute, so it is
                // non-null whenever this loop runs.
                for (CastleItem item : premiumCastleItems) {
                    switch (showMode) {
                        case 1:
                            if (viewedCastles.contains("[" + item.getUniqueId() + "]")) {
                                addFilteredItemsToThePremiumList(queryString, item);
                            }
                            break;
                        case 2:
                            // In case show all items
                            addFilteredItemsToThePremiumList(queryString, item);
                            break;
                    }
                }
            }

            // Sort
            if (sort == 2) {
                // Ascending by usersLiked × rating, with ties broken by case-insensitive name; for
                // example 4 × 3.0 = 12 sorts before 2 × 7.0 = 14.
                Collections.sort(filteredList, (lhs, rhs) -> {
                    // Define rating
                    if (lhs.getUsersLiked() * lhs.getRating() == rhs.getUsersLiked() * rhs.getRating()) {
                        return lhs.getName().compareToIgnoreCase(rhs.getName());
                    }
                    return (lhs.getUsersLiked() * lhs.getRating() < rhs.getUsersLiked() * rhs.getRating()) ? -1 : 1;
                });
                Collections.sort(filteredListPremium, (lhs, rhs) -> {
                    // Define rating
                    if (lhs.getUsersLiked() * lhs.getRating() == rhs.getUsersLiked() * rhs.getRating()) {
                        return lhs.getName().compareToIgnoreCase(rhs.getName());
                    }
                    return (lhs.getUsersLiked() * lhs.getRating() < rhs.getUsersLiked() * rhs.getRating()) ? -1 : 1;
                });
            } else if (sort == 1) {
                // Same key with the comparison flipped, so the higher product comes first; ties
                // still go by name ascending.
                Collections.sort(filteredList, (lhs, rhs) -> {
                    // Define rating
                    if (lhs.getUsersLiked() * lhs.getRating() == rhs.getUsersLiked() * rhs.getRating()) {
                        return lhs.getName().compareToIgnoreCase(rhs.getName());
                    }
                    return (rhs.getUsersLiked() * rhs.getRating() < lhs.getUsersLiked() * lhs.getRating()) ? -1 : 1;
                });
                Collections.sort(filteredListPremium, (lhs, rhs) -> {
                    // Define rating
                    if (lhs.getUsersLiked() * lhs.getRating() == rhs.getUsersLiked() * rhs.getRating()) {
                        return lhs.getName().compareToIgnoreCase(rhs.getName());
                    }
                    return (rhs.getUsersLiked() * rhs.getRating() < lhs.getUsersLiked() * lhs.getRating()) ? -1 : 1;
                });
            } else {
                // Ascending by the whole kilometres before the space in strings like "12 km";
                // equal distances fall back to name order.
                Collections.sort(filteredList, (lhs, rhs) -> {
                    // Compare distances
                    if (Objects.equals(Integer.valueOf(lhs.getDistance().split(" ")[0]), Integer.valueOf(rhs.getDistance().split(" ")[0]))) {
                        return lhs.getName().compareToIgnoreCase(rhs.getName());
                    }
                    return Integer.valueOf(lhs.getDistance().split(" ")[0]) < Integer.valueOf(rhs.getDistance().split(" ")[0]) ? -1 : 1;
                });
                Collections.sort(filteredListPremium, (lhs, rhs) -> {
                    // Compare distances
                    if (Objects.equals(Integer.valueOf(lhs.getDistance().split(" ")[0]), Integer.valueOf(rhs.getDistance().split(" ")[0]))) {
                        return lhs.getName().compareToIgnoreCase(rhs.getName());
                    }
                    return Integer.valueOf(lhs.getDistance().split(" ")[0]) < Integer.valueOf(rhs.getDistance().split(" ")[0]) ? -1 : 1;
                });
            }

            // Premium items always precede the rest, each group in its own sorted order;
            // onItemClick indexes this combined list.
            filteredList.addAll(0, filteredListPremium);

            // Set actionbar title
            utils.setActionBar(String.format(utils.getLocalizedString("found_castles"), filteredList.size()));
            // Column width is the display width, halved in grid mode, less a 10 dp margin (20 dp
            // on tablets). For example, 1080 px wide, grid, phone, with 10 dp = 30 px gives 1080/2
            // - 30 = 510 px.
            int columnWidth;
            int margins;
            if (LocalStorage.isGrid()) {
                columnWidth = utils.getDisplayWidth() / 2;
                if (!utils.isTablet()) margins = utils.convertDpToPixel(10);
                else margins = utils.convertDpToPixel(20);
                columnWidth = columnWidth - margins;
            } else {
                columnWidth = utils.getDisplayWidth();
                if (!utils.isTablet()) margins = utils.convertDpToPixel(10);
                else margins = utils.convertDpToPixel(20);
                columnWidth = columnWidth - margins;
            }
            // A new adapter is built each time instead of updating the old one, with the item
            // layout chosen by the current grid setting.
            RecyclerViewAdapter adapter = new RecyclerViewAdapter(this,
                    LocalStorage.isGrid() ? R.layout.grid_item : R.layout.list_item,
                    filteredList,
                    columnWidth);
            try {
                if (LocalStorage.isGrid()) {
                    // The switch button shows the icon of the mode it will switch to.
                    gridView.setLayoutManager(new GridLayoutManager(this, 2));
                    findViewById(R.id.switchView).setBackgroundResource(R.drawable.ic_list);
                } else {
                    gridView.setLayoutManager(new LinearLayoutManager(this));
                    findViewById(R.id.switchView).setBackgroundResource(R.drawable.ic_grid);
                }
                if (!flagDecoration) {
                    // Spacing is 8 dp on tablets and 3 dp otherwise.
                    gridView.addItemDecoration(new GridSpacingItemDecoration(utils.isTablet() ? utils.convertDpToPixel(8) : utils.convertDpToPixel(3)));
                    flagDecoration = true;
                }
                adapter.setClickListener(this);
                gridView.setAdapter(adapter);
                gridView.destroyDrawingCache();
            } catch (Exception e) {
                // Any failure while wiring the RecyclerView sends the user back.
                Log.e("FATAL", e.getMessage());
                onBackPressed();
            }
        });
    }

    /**
     * Appends item to filteredList when it matches the query, lies within filter_distance km
     * (default 1000000) and has at least filter_rating. The rating threshold applies only online;
     * items built offline carry rating 0 and would all fail it. Ids starting with '-' (ruins) are
     * skipped unless show_all_ruins is set.
     */
    private void addFilteredItemsToTheList(String queryString, CastleItem item) {
        float radius = prefs.getInt("filter_distance", 1000000);
        float rating = utils.isNetworkAvailable() ? prefs.getInt("filter_rating", 0) : 0;
        int distance = 0;
        try {
            // Takes the integer before the space in "N km"; if parsing fails it stays 0, and the
            // item passes the radius test.
            distance = Integer.valueOf(item.getDistance().split(" ")[0]);
        } catch (Exception e) {
            Log.e("FATAL", e.getMessage());
        }
        // Show all ruins (or not)
        if (prefs.getBoolean("show_all_ruins", false)) {
            if (searchMatch(queryString, item) && distance <= radius && item.getRating() >= rating) {
                filteredList.add(item);
            }
        } else if (searchMatch(queryString, item) && !item.getId().startsWith("-") && (distance <= radius) && ((item.getRating() >= rating))) {
            filteredList.add(item);
        }
    }

    /**
     * Same tests as addFilteredItemsToTheList, except premium items are never excluded as ruins.
     */
    private void addFilteredItemsToThePremiumList(String queryString, CastleItem item) {
        float radius = prefs.getInt("filter_distance", 1000000);
        float rating = utils.isNetworkAvailable() ? prefs.getInt("filter_rating", 0) : 0;
        int distance = 0;
        try {
            distance = Integer.valueOf(item.getDistance().split(" ")[0]);
        } catch (Exception e) {
            Log.e("FATAL", e.getMessage());
        }
        if (searchMatch(queryString, item) && distance <= radius && item.getRating() >= rating) {
            filteredListPremium.add(item);
        }
    }

    private boolean searchMatch(String queryString, CastleItem item) {
        // An empty or all-whitespace query matches everything. Otherwise the untrimmed query is
        // tested as a case-insensitive substring of the name or the unique id.
        return queryString.trim().isEmpty() || item.getName().toLowerCase().contains(queryString.toLowerCase()) || item.getUniqueId().toLowerCase().contains(queryString.toLowerCase());
    }

    /**
     * Bound from the layout, and called again after a successful login. A non-empty firebase_uid
     * preference counts as logged in; otherwise LoginDialog is shown, and the sign-in callbacks
     * dismiss it and call this method once more.
     */
    public void openAddNewCastleDialog(View v) {
        utils.logFirebaseEvent(CLICK_OPEN_ADD_CASTLE_DIALOG, null);

        if (utils.isNetworkAvailable()) {
            if (!prefs.getString("firebase_uid", "").isEmpty()) {
                new AddNewCastleDialog(this).show();
            } else {
                // handle confirm on Google and FB
                dialog = new LoginDialog(this, mGoogleApiClient, utils.getLocalizedString("please_login_add_castle"));
                dialog.show();
            }
        } else {
            utils.showToast("No Internet connection");
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to the Facebook CallbackManager first so FacebookLoginCallback
        // receives Facebook login results; only RC_SIGN_IN is handled here as Google sign-in.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // On success, the Google account is exchanged through AuthUtils, whose callback closes
            // the login dialog and reopens the add-castle flow; a failure only shows a toast.
            if (result.isSuccess()) {
                GoogleSignInAccount account = result.getSignInAccount();
                mAuthUtils.firebaseAuthWithGoogle(account, () -> {
                    dialog.dismiss();
                    openAddNewCastleDialog(null);
                    return 0;
                });
            } else {
                utils.showToast("CONNECTION ERROR");
            }
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // position indexes filteredList, which holds the same data the adapter received in the
        // last rebuild; the details screen gets the title, the id and that position.
        Intent details = new Intent(this, DetailsActivity.class);
        details.putExtra("title", filteredList.get(position).getTitle());
        details.putExtra("uid", filteredList.get(position).getId());
        details.putExtra("from", "list");
        details.putExtra("position", position);
        startActivity(details);
    }

    /**
     * onPreExecute shows a progress dialog, doInBackground reads the database and fetches premium
     * ids, and onPostExecute builds the activity's lists. Its own dialog field shadows the
     * activity's login dialog, so inside this class dialog means the progress dialog.
     */
    private class AsyncMaps extends AsyncTask<String, Void, ArrayList<CastleItem>> {
        private ProgressDialog dialog;
        /**
         * Premium ids without '-'; stays empty when premium castles are off for the country or the
         * fetch fails.
         */
        private ArrayList<String> premiumCastles = new ArrayList<>();

        @Override
        protected void onPreExecute() {

            // set dialog
            dialog = new ProgressDialog(new ContextThemeWrapper(PlacesActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog));
            // The user can cancel the dialog only while offline.
            dialog.setCancelable(!utils.isNetworkAvailable());
            dialog.setMessage(utils.getLocalizedString("please_wait"));
            dialog.show();
        }

        @Override
        protected ArrayList<CastleItem> doInBackground(String... params) {

            // The database file is named after the current country plus "_db".
            myDbHelper = new DataBaseHelper(PlacesActivity.this, utils.getCountry() + "_db");

            // The list is built by this Runnable, run here on the worker thread. loadedItems is
            // filled before onPostExecute, which reads the field rather than the returned value.
            new Runnable() {
                @SuppressLint("NewApi")
                @Override
                public void run() {
                    // get my GPS location
                    gpsTracker = new GPSTracker(PlacesActivity.this);
                    // Without a location, myCoord stays null and every distance becomes -1. A
                    // latitude of exactly 0.0 is treated as having no fix and is replaced by the
                    // default coordinates from Utils.
                    if (gpsTracker.canGetLocation()) {
                        String stringLatitude = String.valueOf(gpsTracker.latitude);
                        String stringLongitude = String.valueOf(gpsTracker.longitude);
                        if (stringLatitude.equals("0.0")) {
                            stringLatitude = utils.getString("default_latitude");
                            stringLongitude = utils.getString("default_longitude");
                        }
                        myCoord = new LatLng(Double.parseDouble(stringLatitude), Double.parseDouble(stringLongitude));
                    }

                    // Reset before reading, so a failure below leaves an empty list rather than a
                    // stale or null one for onPostExecute.
                    loadedItems = new ArrayList<>();
                    try {
                        openAndReadDb();
                        String suffix = utils.getAvailablePrefix(db, prefix);
                        // Rows whose image contains 'xxx' or 'rrr' are excluded; the name and
                        // description columns are chosen by the language suffix.
                        String sql = "SELECT * FROM info_data WHERE image NOT LIKE '%xxx%' AND image NOT LIKE '%rrr%' " +
                                "ORDER BY name" + suffix + " ASC";
                        Cursor c = db.rawQuery(sql, null);
                        // ArrayMap iterates in its own key-hash order, not insertion order, so the
                        // SQL ORDER BY is not kept; placeItemsIntoList sorts the final lists
                        // anyway.
                        Map<CastleItem, Float> sortedCastles = new ArrayMap<>();
                        String uniqueId = "";
                        String title = "";
                        String description = "";
                        String latLon = "";
                        c.moveToFirst();
                        while (!c.isAfterLast()) {
                            uniqueId = c.getString(c.getColumnIndex("image"));
                            latLon = c.getString(c.getColumnIndex("coordinates"));
                            title = c.getString(c.getColumnIndex("name" + suffix));
                            description = c.getString(c.getColumnIndex("description" + suffix));
                            // Ids starting with '-' mark ruins.
                            if (uniqueId.startsWith("-")) ruinsCount++;
                            // Missing descriptions get the localized placeholder; otherwise ';'
                            // becomes ',' and one- or two-digit references like [09] are stripped.
                            if (description == null || description.isEmpty()) {
                                description = utils.getLocalizedString("no_description");
                            } else {
                                description = description.replace(";", ",");
                                // Remove references like [09]
                                description = description.replaceAll("\\[(\\d{1,2})\\]", "");
                            }
                            // Castle location, for calculating the distance
                            LatLng myPoint = new LatLng(Double.parseDouble(latLon.split(",")[0]), Double.parseDouble(latLon.split(",")[1]));
                            // Coordinates are stored as "lat,lon". A value without a comma throws,
                            // and because loadedItems is filled only after the loop, the catch
                            // then leaves it empty.
                            Location locationA = new Location("");
                            float distance;
                            if (myCoord != null) {
                                locationA.setLatitude(myCoord.latitude);
                                locationA.setLongitude(myCoord.longitude);

                                Location locationB = new Location("");
                                locationB.setLatitude(myPoint.latitude);
                                locationB.setLongitude(myPoint.longitude);

                                // distanceTo returns metres, stored as text such as "12345.678"
                                // and turned into kilometres in onPostExecute.
                                distance = locationA.distanceTo(locationB);
                            } else distance = -1;
                            sortedCastles.put(new CastleItem(utils.getAmazonImageUrl(utils.getCountry(), uniqueId), uniqueId,
                                    title, description, String.valueOf(distance), 0, 0, latLon, false), distance);
                            c.moveToNext();
                        }
                        c.close();
                        // Keys are copied into loadedItems only after every row was read without
                        // error.
                        for (Map.Entry<CastleItem, Float> entry : sortedCastles.entrySet()) {
                            loadedItems.add(entry.getKey());

                        }
                    } catch (Exception e) {
                        Log.e("FATAL", e.getMessage());
                    }
                }
            }.run();

            // get() waits here, off the main thread, for the premium id list that the ratings
            // branch of onPostExecute needs. If it is interrupted or fails, the list stays empty
            // and no item is treated as premium.
            if (utils.arePremiumCastlesEnabledForCurrentCountry()) {
                try {
                    // Runs on THREAD_POOL_EXECUTOR because this AsyncMaps occupies the default
                    // serial executor; a plain execute() would queue behind it, and get() would
                    // never return.
                    premiumCastles = new PremiumCastles().executeOnExecutor(THREAD_POOL_EXECUTOR, utils.getCountry()).get();
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                }
            }
            return loadedItems;
        }

        /**
         * Tries copyAndOpenDatabase up to five times. If every attempt fails while the progress
         * dialog is showing, it dismisses the dialog and, on the UI thread, backs out with a
         * toast; db is still taken from getReadableDatabase afterwards.
         */
        private void openAndReadDb() {
            int attempts = 0;
            while (attempts < 5) {
                boolean isDbOpen = myDbHelper.copyAndOpenDatabase(myDbHelper);
                if (isDbOpen) {
                    break;
                }
                attempts++;
            }
            // All attempts failed
            if (attempts == 5 && dialog.isShowing()) {
                dialog.dismiss();
                if (!isFinishing()) runOnUiThread(() -> {
                    onBackPressed();
                    utils.showToast("Try again, please");
                });
            }
            db = myDbHelper.getReadableDatabase();
        }

        /**
         * Reads loadedItems rather than its parameter. Offline, with no ratings ever loaded for
         * this country, it builds unrated items with no premium split; otherwise it reads
         * castles-ratings/<country> from Firebase once. That branch is also taken offline after
         * ratings were loaded before, so the result then depends on what Firebase can serve
         * without a connection.
         */
        @Override
        protected void onPostExecute(final ArrayList<CastleItem> filtered) {
            if (!utils.isNetworkAvailable() && !prefs.getBoolean("IS_RATING_LOADED" + utils.getCountry(), false)) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Offline path: every item goes into castleItems, premiumCastleItems stays empty,
                // and topRated gets all non-ruins.
                castleItems = new LinkedList<>();
                premiumCastleItems = new LinkedList<>();
                Set<CastleItem> topRated = new ArraySet<>();
                for (int i = 0; i < loadedItems.size(); i++) {
                    CastleItem item = loadedItems.get(i);
                    // Converts metres to whole km with int arithmetic: 12345.678 gives
                    // round(1234567.8)=1234568, /100=12345, /1000=12, so "12 km". A distance of -1
                    // gives round(-100)/100/1000 = 0, so castles listed without a location read "0
                    // km".
                    float dist = Math.round(Float.parseFloat(item.getDistance()) * 100) / 100 / 1000;
                    String distance = Math.round(dist) > 0 ? (Math.round(dist) + " km") : "0 km";
                    String image = item.getUniqueId();
                    String latLng = item.getCoordinates();
                    // "..." is appended to every description here, whatever its length.
                    String descriptionShort = item.getDescription() + "...";
                    String title = item.getName();
                    CastleItem castleItem = new CastleItem(utils.getAmazonImageUrl(utils.getCountry(), image),
                            image, title, descriptionShort, distance, 0, 0, latLng, false);
                    castleItems.add(castleItem);
                    if (!castleItem.getId().startsWith("-")) {
                        topRated.add(castleItem);
                    }
                }
                localStorage.setNextCastlesSet(topRated);
                placeItemsIntoList("", prefs.getInt("filter_sort", defaultSort));
                // onPostExecute runs on the UI thread, so placeItemsIntoList's runOnUiThread block
                // has already run and the adapter exists when the position is restored.
                gridView.scrollToPosition(position);
                // Slides the add button 100 dp down when the user scrolls down, and back up on a
                // scroll with dy <= 0. buttonHidden is true while the button is at rest, and
                // onScrolled calls arriving before the first scroll-state change are ignored.
                gridView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    boolean buttonHidden = true;
                    boolean firstRun = true;
                    float distanceDown = utils.convertDpToPixel(100);

                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        firstRun = false;
                    }

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        if (!firstRun) {
                            if (dy > 0) {
                                if (buttonHidden) {
                                    ObjectAnimator animatorVertical = ObjectAnimator.ofFloat(btnAddCastle, "translationY", 0, distanceDown);
                                    animatorVertical.setDuration(500);
                                    animatorVertical.start();
                                    buttonHidden = false;
                                }
                            } else {
                                if (!buttonHidden) {
                                    ObjectAnimator animatorVertical = ObjectAnimator.ofFloat(btnAddCastle, "translationY", distanceDown, 0);
                                    animatorVertical.setDuration(500);
                                    animatorVertical.start();
                                    buttonHidden = true;
                                }
                            }
                        }
                    }
                });
            } else {
                // keepSynced follows the keep_synced preference, which defaults to true.
                DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference().child("castles-ratings").child(utils.getCountry());
                mDatabase.keepSynced(prefs.getBoolean("keep_synced", true));
                mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot data) {
                        Map<String, Float> ratings = new ArrayMap<>();
                        Map<String, Integer> counters = new ArrayMap<>();
                        // Each child is keyed by castle id without '-' and holds rating/rating and
                        // rating/counter. A child that fails to parse is logged and left out, so
                        // its castle gets rating 0 and counter 0.
                        for (DataSnapshot ds : data.getChildren()) {
                            String id = ds.getKey();
                            if (ds.getChildrenCount() > 0) {
                                try {
                                    Map<String, Object> tempMap = (Map<String, Object>) ds.child("rating").getValue();
                                    if (tempMap != null) {
                                        ratings.put(id, Float.parseFloat(tempMap.get("rating").toString()));
                                        counters.put(id, Integer.parseInt(tempMap.get("counter").toString()));
                                    }
                                } catch (Exception e) {
                                    Log.w("FIREBASE", e.getLocalizedMessage());
                                }
                            }
                        }

                        // Preferences are updated only while the progress dialog is still showing.
                        // IS_RATING_LOADED sends later offline launches down this branch, and
                        // FIREBASE_LAST_USAGE is written only the first time.
                        if (dialog.isShowing()) {
                            try {
                                dialog.dismiss();
                                prefs.edit().putBoolean("isSnapshotLoaded", true).apply();
                                prefs.edit().putBoolean("IS_RATING_LOADED" + utils.getCountry(), true).apply();
                                if (prefs.getLong("FIREBASE_LAST_USAGE", 0) == 0) {
                                    prefs.edit().putLong("FIREBASE_LAST_USAGE", System.currentTimeMillis()).apply();
                                }

                            } catch (Exception e) {
                                Log.e("FATAL", e.getMessage());
                            }
                        }

                        // Build the castle lists with their ratings
                        castleItems = new LinkedList<>();
                        premiumCastleItems = new LinkedList<>();
                        Set<CastleItem> topRated = new ArraySet<>();
                        for (int i = 0; i < loadedItems.size(); i++) {
                            CastleItem item = loadedItems.get(i);
                            float dist = Math.round(Float.parseFloat(item.getDistance()) * 100) / 100 / 1000;
                            String distance = Math.round(dist) > 0 ? (Math.round(dist) + " km") : "0 km";
                            String image = item.getUniqueId();
                            String latLng = item.getCoordinates();
                            String descriptionShort = item.getDescription() + "...";
                            String title = item.getName();
                            // Lookups strip '-', so a ruin id like "-abc" uses the rating, counter
                            // and premium entry of "abc"; missing entries give 0 and non-premium.
                            float rating = (ratings.get(image.replace("-", "")) != null) ? ratings.get(image.replace("-", "")) : 0;
                            int counter = (counters.get(image.replace("-", "")) != null) ? counters.get(image.replace("-", "")) : 0;
                            boolean isPremium = premiumCastles.contains(image.replace("-", ""));
                            CastleItem castleItem = new CastleItem(utils.getAmazonImageUrl(utils.getCountry(), image),
                                    image, title, descriptionShort, distance, rating, counter, latLng, isPremium);
                            // Premium items go only into premiumCastleItems, which
                            // placeItemsIntoList puts first.
                            if (isPremium) {
                                premiumCastleItems.add(castleItem);
                            } else {
                                castleItems.add(castleItem);
                            }
                            if (rating > 0 && !castleItem.getId().startsWith("-")) {
                                topRated.add(castleItem);
                            }
                        }
                        localStorage.setNextCastlesSet(topRated);
                        placeItemsIntoList("", prefs.getInt("filter_sort", defaultSort));
                        gridView.scrollToPosition(position);
                        // Same slide-away behaviour for the add button as in the offline branch.
                        gridView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                            boolean buttonHidden = true;
                            boolean panelHidden = true;
                            boolean firstRun = true;
                            float distanceDown = utils.convertDpToPixel(100);

                            @Override
                            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                firstRun = false;
                            }

                            @Override
                            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                super.onScrolled(recyclerView, dx, dy);
                                if (!firstRun) {
                                    if (dy > 0) {
                                        if (buttonHidden) {
                                            ObjectAnimator animatorVertical = ObjectAnimator.ofFloat(btnAddCastle, "translationY", 0, distanceDown);
                                            animatorVertical.setDuration(500);
                                            animatorVertical.start();
                                            buttonHidden = false;
                                        }
                                    } else {
                                        if (!buttonHidden) {
                                            ObjectAnimator animatorVertical = ObjectAnimator.ofFloat(btnAddCastle, "translationY", distanceDown, 0);
                                            animatorVertical.setDuration(500);
                                            animatorVertical.start();
                                            buttonHidden = true;
                                        }
                                    }
                                }
                            }
                        });
                        // The add button is made visible only on this online path.
                        btnAddCastle.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        // On a read error, the user is sent back, but only if the progress dialog
                        // is still up.
                        Log.e("FirebaseDatabase", error.getMessage());
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                            onBackPressed();
                        }
                    }
                });
            }
        }
    }

    public void showFilter(View view) {
        // from_activity marks this screen as the dialog's caller, and ruinsCount tells it how many
        // ruins were loaded; nothing is shown once the activity is finishing.
        prefs.edit().putString("from_activity", "places").apply();
        FilterDialog filterDialog = new FilterDialog(this);
        filterDialog.setCountRuins(ruinsCount);
        if (!isFinishing()) {
            filterDialog.show();
        }
    }

    public void switchView(View view) {
        // Flips the grid flag in LocalStorage and rebuilds with the stored sort and an empty
        // query, so an active search is not reapplied; the clicked view shows the icon of the
        // other mode.
        if (LocalStorage.isGrid()) {
            utils.logFirebaseEvent("switch_grid_to_list", null);
            view.setBackgroundResource(R.drawable.ic_grid);
            LocalStorage.setIsGrid(false);
        } else {
            utils.logFirebaseEvent("switch_list_to_grid", null);
            view.setBackgroundResource(R.drawable.ic_list);
            LocalStorage.setIsGrid(true);
        }
        placeItemsIntoList("", prefs.getInt("filter_sort", defaultSort));
    }

    public void showMyItems(View view) {
        // Toggles the viewed-only mode in LocalStorage and rebuilds with the last used sort and an
        // empty query; placeItemsIntoList recomputes showMode from LocalStorage anyway.
        if (LocalStorage.isShowMyItems()) {
            showMode = 2;
            view.setBackgroundResource(R.drawable.ic_like);
            LocalStorage.setShowMyItems(false);
        } else {
            showMode = 1;
            view.setBackgroundResource(R.drawable.ic_like_pink);
            LocalStorage.setShowMyItems(true);
        }
        placeItemsIntoList("", sortType);
    }

    public void showSorting(View view) {
        new SortingDialog(this).show();
    }

    @Override
    public void onDestroy() {
        // The helper exists only if AsyncMaps got as far as creating it.
        if (myDbHelper != null) {
            myDbHelper.close();
        }
        super.onDestroy();
    }
}
