/*
 * Shows castles from a bundled per-country SQLite database as clustered markers on a Google map,
 * centred on the device location or on a configured default. onCreate resolves the location,
 * registers the sign-in callbacks and opens the database, then asks the fragment for the map.
 * onMapReady styles the map, creates the cluster manager and starts AsyncMaps. AsyncMaps either
 * reads rows locally, or first pulls per-castle ratings from Firebase into mapRating and
 * mapUsersLiked, then fills castleItems. placeItemsOnMap then filters castleItems through saved
 * preferences into the cluster manager and installs the info window, click and rendering handlers,
 * which read the rating maps again when a window is drawn.
 */
package com.lanvatia;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.ArrayMap;
import android.util.ArraySet;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.lanvatia.dialogs.AddNewCastleDialog;
import com.lanvatia.dialogs.FilterDialog;
import com.lanvatia.dialogs.LoginDialog;
import com.lanvatia.entities.CastleItem;
import com.lanvatia.services.GPSTracker;
import com.lanvatia.utils.AuthUtils;
import com.lanvatia.utils.DataBaseHelper;
import com.lanvatia.utils.LocalStorage;
import com.lanvatia.utils.PictureEditor;
import com.lanvatia.utils.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registered as its own OnMapReadyCallback, so onMapReady runs once the SupportMapFragment found
 * in onCreate has loaded; googleMap and mClusterManager stay null until then.
 */
public class MapActivity extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Request code compared in onActivityResult to recognise the Google sign-in result among all
     * results passed to this activity.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Analytics event name logged on every openAddNewCastleDialog call, before the network check,
     * so it counts taps even when offline.
     */
    private static final String CLICK_OPEN_ADD_CASTLE_DIALOG = "click_open_add_castle_dialog";
    /**
     * Event name logged once in onCreate, only on the branch where Play Services are usable.
     */
    private static final String KEY_CHOOSE_MAP = "choose_map";
    private static final String KEY_MAP_SHOW_NOT_VIEWED = "map_show_not_viewed";
    private static final String KEY_MAP_SHOW_VIEWED = "map_show_viewed";
    private static final String KEY_MAP_SHOW_ALL = "map_show_all";

    private CallbackManager mCallbackManager;
    /**
     * Login dialog created by openAddNewCastleDialog when no firebase_uid is saved; both sign-in
     * completions dismiss it, so it has to have been created before a sign-in result arrives.
     */
    private LoginDialog dialog;
    /**
     * Inflated once in onCreate and reused by getInfoContents for every marker, so each info
     * window overwrites the fields set for the previous one.
     */
    private View infoWindowView;
    /**
     * Readable handle reassigned by every openAndReadDb call; it stays null if every copy attempt
     * fails.
     */
    private SQLiteDatabase db;
    private DataBaseHelper myDbHelper;
    private AuthUtils mAuthUtils;
    private LocalStorage localStorage;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Created in onMapReady; placeItemsOnMap fills it, and it also serves as the map's camera idle
     * listener.
     */
    private ClusterManager<CastleItem> mClusterManager;

    private SharedPreferences prefs;
    /**
     * Column-name suffix for the localized name column; with a saved or default value of "_de"
     * names are read from column name_de.
     */
    private String prefix;
    private String viewedCastles;
    private GoogleMap googleMap;
    private Utils utils;
    private RelativeLayout hintPopupView;
    /**
     * Rebuilt by each placeItemsOnMap call; its size is the count shown in the action bar.
     */
    private List<CastleItem> filteredList;
    /**
     * Incremented for each row whose image id starts with a dash, only in the Firebase path; the
     * local-only path leaves it at zero.
     */
    private int ruinsCount = 0;

    /**
     * Every row read from the database, before filtering; placeItemsOnMap rebuilds the markers
     * from this list.
     */
    private ArrayList<CastleItem> castleItems = new ArrayList<>();
    /**
     * Average rating per castle, keyed by the Firebase child key, which lookups match against the
     * image id with dashes removed.
     */
    private ArrayMap<String, Float> mapRating = new ArrayMap<>();
    /**
     * Number of users who rated each castle, with the same keys as mapRating.
     */
    private ArrayMap<String, Integer> mapUsersLiked = new ArrayMap<>();

    /**
     * Set by setMyLocation before the map loads; origin for every distance and the initial camera
     * target.
     */
    private LatLng myCoord = null;

    /**
     * Fills myCoord from GPSTracker, falling back to the default_latitude and default_longitude
     * strings when no location can be had. It reads utils, so onCreate calls it only after
     * building Utils; the returned 1 is constant.
     */
    public int setMyLocation() {
        GPSTracker gps = new GPSTracker(this);
        String latitude;
        String longitude;

        if (gps.canGetLocation()) {
            latitude = String.valueOf(gps.latitude);
            longitude = String.valueOf(gps.longitude);
            // A latitude that prints as exactly "0.0" is taken as no fix, and both coordinates are
            // then replaced by the defaults; the longitude alone is not checked.
            if (latitude.equals("0.0")) {
                latitude = utils.getString("default_latitude");
                longitude = utils.getString("default_longitude");
            }
            // Double.parseDouble throws NumberFormatException if the default strings are not
            // numeric, which would end onCreate at this point.
            myCoord = new LatLng(
                    Double.parseDouble(latitude),
                    Double.parseDouble(longitude));
        } else {
            latitude = utils.getString("default_latitude");
            longitude = utils.getString("default_longitude");
            myCoord = new LatLng(
                    Double.parseDouble(latitude),
                    Double.parseDouble(longitude));
        }
        return 1;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics.Builder().core(new CrashlyticsCore.Builder().disabled(false).build()).build());

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Falls back to an underscore plus the device country code when no prefix preference is
        // saved.
        prefix = prefs.getString("prefix", "_" + Utils.getCountry(this));
        viewedCastles = prefs.getString("viewed", "");
        localStorage = new LocalStorage();
        // Utils needs the prefix, and setMyLocation plus every localized string below need utils,
        // so these steps must stay in this order.
        utils = new Utils(this, prefix);

        // Status is computed before the location lookup but only tested afterwards; a version
        // update still counts as usable.
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);

        setMyLocation();
        // Showing status
        if (status != ConnectionResult.SUCCESS && status != ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) { // Google Play Services isn't available

            Toast toast = Toast.makeText(getApplicationContext(), utils.getLocalizedString("no_google_play_services"), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            // With no usable Play Services the screen is left at once, and the overridden
            // onBackPressed also starts StartActivity.
            onBackPressed();

        } else { // Google Play Services are available

            try {
                setContentView(R.layout.activity_map);
                hintPopupView = findViewById(R.id.hintPopup);
                // The hint popup shows until closeHintPopup stores hintPopup as false.
                if (prefs.getBoolean("hintPopup", true)) hintPopupView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                Log.e("FATAL", e.getMessage());
                onBackPressed();
            }
            FirebaseAuth mAuth = FirebaseAuth.getInstance();
            // Facebook login results reach this callback only because onActivityResult forwards
            // every result to mCallbackManager.
            mCallbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    // On success the access token goes to AuthUtils; its completion closes the
                    // login dialog and runs openAddNewCastleDialog again.
                    mAuthUtils.handleFacebookAccessToken(loginResult.getAccessToken(), () -> {
                        dialog.dismiss();
                        openAddNewCastleDialog(null);
                        return 0;
                    });
                }

                @Override
                public void onCancel() {
                    Log.d("Cancel", "Login");
                }

                @Override
                public void onError(FacebookException error) {
                    Log.d("FacebookAuthError", error.getMessage());
                    // Any Facebook error is reported to the user as a connection problem, whatever
                    // its message.
                    utils.showToast("No Internet Connection");
                }
            });
            mAuthUtils = new AuthUtils(MapActivity.this, utils, mAuth);
            // Requesting an ID token with the web client id is what lets
            // AuthUtils.firebaseAuthWithGoogle turn the Google account into a Firebase login.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.default_web_client_id))
                    .requestEmail()
                    .requestProfile()
                    .build();
            // Client handed to LoginDialog in openAddNewCastleDialog; it is built here but not
            // connected in this class.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();

            utils.logFirebaseEvent(KEY_CHOOSE_MAP, null);
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView)).getMapAsync(this);
            // Inflated without a parent, so getInfoContents sets its layout params itself.
            infoWindowView = getLayoutInflater().inflate(R.layout.windowlayout, null);
            // One database file per country, named by the country code followed by _db.
            myDbHelper = new DataBaseHelper(this, utils.getCountry() + "_db");
            // Opened here so db exists before AsyncMaps runs.
            openAndReadDb();
        }

    }

    /**
     * This tries to copy and open the database up to five times. If all fail, the screen is left;
     * else it opens a readable handle. It is called again before each query.
     */
    private void openAndReadDb() {
        int attempts = 0;
        // copyAndOpenDatabase is retried while it returns false; attempts reaches 5 only when all
        // five calls failed, and failing twice then succeeding leaves it at 2.
        while (attempts < 5 && !myDbHelper.copyAndOpenDatabase(myDbHelper)) {
            attempts++;
        }

        // All attempts to open the database failed
        if (attempts == 5) {
            // The login dialog, if open, is closed before leaving so it is not left on a finishing
            // activity; the isFinishing check stops a second back-out when the screen is already
            // closing.
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
            if (!isFinishing()) {
                onBackPressed();
                utils.showToast("Try again, please");
            }
        } else db = myDbHelper.getReadableDatabase();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_map, menu);
        // Alpha 255 draws the filter icon fully opaque.
        menu.findItem(R.id.action_filter).getIcon().setAlpha(255);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // Besides the default back handling, StartActivity is started each time, including when
        // onCreate or a failed load calls this method.
        super.onBackPressed();
        startActivity(new Intent(this, StartActivity.class));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                Intent intent = new Intent(this, StartActivity.class);
                // CLEAR_TOP brings an existing StartActivity to the front and finishes the
                // activities above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;

            case R.id.action_change_map:
                // Toggles between normal and hybrid; any other map type is left as is, and nothing
                // happens before the map is ready.
                if (googleMap != null) {
                    if (googleMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    } else if (googleMap.getMapType() == GoogleMap.MAP_TYPE_HYBRID) {
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    }
                }
                return true;

            case R.id.action_filter:
                // Stored before the dialog is shown, so the value is already in preferences when
                // FilterDialog starts.
                prefs.edit().putString("from_activity", "map").apply();
                FilterDialog filterDialog = new FilterDialog(MapActivity.this);
                // ruinsCount is zero until the Firebase path of AsyncMaps has run.
                filterDialog.setCountRuins(ruinsCount);
                filterDialog.show();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result goes to the Facebook manager first, which is how the login callback
        // registered in onCreate fires.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            // On success the Google account is exchanged for a Firebase login, whose completion
            // dismisses the login dialog and reopens the add-castle flow; any unsuccessful result,
            // a cancelled sign-in included, shows a toast.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) { //Login succeeded!
                GoogleSignInAccount account = result.getSignInAccount();
                mAuthUtils.firebaseAuthWithGoogle(account, () -> {
                    dialog.dismiss();
                    openAddNewCastleDialog(null);
                    return 0;
                });
            } else { // Signed out, show unauthenticated UI.
                utils.showToast("CONNECTION ERROR");
            }
        }
    }

    /**
     * Отображение списка замков на карте.
     */
    @Override
    public void onMapReady(GoogleMap gMap) {
        // Stored first because placeItemsOnMap and CastleRenderer read this field.
        googleMap = gMap;

        try {
            // Customise the styling of the base Map using a JSON object defined in a raw resource file.
            boolean success = googleMap.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(
                            this, R.raw.style));
            if (!success) {
                Log.e("ERROR", "Style parsing failed.");
            }
        } catch (Resources.NotFoundException e) {
            Log.e("ERROR", "Can't find style. Error: ", e);
        }

        try {
            // Включение 3D отображения зданий
            googleMap.setBuildingsEnabled(true);

            // Включение показа « Мое местоположение» кнопки
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                // The location layer, indoor maps and traffic are enabled only when fine and
                // coarse location permissions are both already granted.
                googleMap.setMyLocationEnabled(true);
                googleMap.setIndoorEnabled(true);
                googleMap.setTrafficEnabled(true);
                googleMap.setBuildingsEnabled(true);

            }
        } catch (Exception e) {
            Log.e("FATAL", e.getMessage());
        }


        // Must exist before AsyncMaps starts, since placeItemsOnMap adds items to it and
        // CastleRenderer is built on it.
        mClusterManager = new ClusterManager<>(this, googleMap);

        // doInBackground does nothing, so all loading in AsyncMaps happens in onPostExecute on the
        // main thread.
        new AsyncMaps().execute();

    }


    /**
     * Shows a progress dialog, then loads castles either from the local database alone or after a
     * single Firebase ratings read, and places them on the map.
     */
    private class AsyncMaps extends AsyncTask<String, Void, Void> {
        /**
         * Shadows the activity's login dialog field; every dialog reference inside this class
         * means this progress dialog.
         */
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(
                    new ContextThemeWrapper(MapActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog)
            );
            // Cancelable only when offline, so the user can leave a wait that has no network
            // behind it.
            dialog.setCancelable(!utils.isNetworkAvailable());
            dialog.setMessage(utils.getLocalizedString("please_wait"));
            dialog.show();
        }

        @Override
        @SuppressLint("NewApi")
        protected Void doInBackground(String... params) {

            return null;
        }

        @Override
        @RequiresApi(api = Build.VERSION_CODES.M)
        protected void onPostExecute(Void aVoid) {
            // The local-only path runs only when there is no network and this country's ratings
            // were never loaded; in every other case the Firebase read is used.
            if (!utils.isNetworkAvailable() && !prefs.getBoolean("IS_RATING_LOADED" + utils.getCountry(), false)) {
                try {
                    // Looper.prepare throws when the thread already has a looper, which the main
                    // thread does, so the error is caught and only logged.
                    Looper.prepare();
                } catch (Exception e) {
                    Log.e("FATAL", e.getMessage());
                }

                try {
                    openAndReadDb();
                    // getAvailablePrefix may replace the saved prefix, and the activity field is
                    // updated so later reads use the same column.
                    prefix = utils.getAvailablePrefix(db, prefix);
                    String orderBY = " ORDER BY name" + prefix + " ASC";
                    // Rows whose image contains xxx or rrr are left out, and rows are sorted by
                    // the localized name column.
                    String selectQuery = "SELECT * FROM info_data WHERE image NOT LIKE '%xxx%' AND image NOT LIKE '%rrr%' "
                            + orderBY;

                    openAndReadDb();
                    Cursor c = db.rawQuery(selectQuery, null);

                    Set<CastleItem> nextCastlesSet = new ArraySet<>();

                    c.moveToFirst();
                    String name;
                    String image;
                    String coord;
                    double latM;
                    double longM;
                    LatLng coordinate;
                    float distance;
                    while (c.isAfterLast() == false) {
                        image = c.getString(c.getColumnIndex("image"));
                        coord = c.getString(c.getColumnIndex("coordinates"));
                        // Semicolons in names become commas because getInfoContents later splits
                        // marker titles on semicolons.
                        name = c.getString(c.getColumnIndex("name" + prefix)).replace(";", ",");

                        // coordinates holds "lat,lng", so "48.2,16.3" gives latitude 48.2 and
                        // longitude 16.3; a value without a comma throws and ends the whole load
                        // in the catch below.
                        latM = Double.parseDouble(coord.split(",")[0]);
                        longM = Double.parseDouble(coord.split(",")[1]);
                        coordinate = new LatLng(latM, longM);

                        Location locationA = new Location("");
                        locationA.setLatitude(myCoord.latitude);
                        locationA.setLongitude(myCoord.longitude);

                        Location locationB = new Location("");
                        locationB.setLatitude(coordinate.latitude);
                        locationB.setLongitude(coordinate.longitude);

                        // Straight-line distance in metres from myCoord, stored as text; 12345.6
                        // becomes "12345.6", which addFilteredItemsToTheList divides by 1000 to
                        // compare in kilometres.
                        distance = locationA.distanceTo(locationB); //distance in meters

                        // Items read here carry rating 0 and a user count of 0.
                        CastleItem castleItem = new CastleItem(utils.getDrawableResId(image),
                                image, name, "", String.valueOf(distance), 0.0f, 0, coord, false);
                        castleItems.add(castleItem);
                        // Ids starting with a dash are kept out of the set given to LocalStorage
                        // but still go into castleItems.
                        if (!castleItem.getId().startsWith("-")) nextCastlesSet.add(castleItem);

                        c.moveToNext();
                    }
                    c.close();

                    // Already on the main thread, so runOnUiThread runs placeItemsOnMap
                    // immediately.
                    runOnUiThread(MapActivity.this::placeItemsOnMap);

                    // The progress dialog is closed only if the load got this far; an exception
                    // skips it.
                    if (dialog.isShowing()) dialog.dismiss();
                    localStorage.setNextCastlesSet(nextCastlesSet);
                } catch (Exception e) {
                    Log.e("FATAL", e.getMessage());
                }
            } else {
                try {
                    Looper.prepare();
                } catch (Exception ignored) {
                }

                // Ratings live under castles-ratings and then the country code; each child key is
                // a castle id holding a rating node with rating and counter fields.
                DatabaseReference dbRef = FirebaseDatabase.getInstance().getReference()
                        .child("castles-ratings")
                        .child(utils.getCountry());
                dbRef.keepSynced(prefs.getBoolean("keep_synced", true));
                // Read once; the listener is removed after its first answer.
                dbRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        String key;

                        for (DataSnapshot castle : dataSnapshot.getChildren()) {
                            key = castle.getKey();

                            // Children with no entries are skipped; a missing or unparsable rating
                            // node is logged and skipped, so that castle simply shows no rating.
                            if (castle.getChildrenCount() > 0) {
                                try {
                                    Map<String, Object> map = (Map<String, Object>) castle.child("rating").getValue();
                                    if (map != null) {
                                        // Values are parsed through toString, so both numeric and
                                        // text values work, e.g. a counter of 7 or "7" both give
                                        // 7.
                                        mapRating.put(key, Float.parseFloat(map.get("rating").toString()));
                                        mapUsersLiked.put(key, Integer.parseInt(map.get("counter").toString()));
                                    }
                                } catch (Exception fb) {
                                    Log.w("FIREBASE", fb.getLocalizedMessage());
                                }
                            }
                        }

                        try {
                            Looper.prepare();
                        } catch (Exception e) {
                            Log.e("FATAL", e.getMessage());
                        }
                        try {
                            // A local copy of the prefix is used, so unlike the local-only path
                            // the activity field is left unchanged.
                            String pref = prefix;
                            openAndReadDb();
                            pref = utils.getAvailablePrefix(db, pref);

                            String orderBY = " ORDER BY name" + pref + " ASC";
                            String selectQuery = "SELECT * FROM info_data WHERE image NOT LIKE '%xxx%' AND image NOT LIKE '%rrr%' "
                                    + orderBY;

                            Cursor c = db.rawQuery(selectQuery, null);
                            Set<CastleItem> ratedCastlesSet = new ArraySet<>();

                            c.moveToFirst();
                            String name;
                            String image;
                            String coord;
                            double latM;
                            double longM;
                            LatLng coordinate;
                            Float rating;
                            int usersCount;
                            float distance;

                            while (!c.isAfterLast()) {
                                image = String.valueOf(c.getString(c.getColumnIndex("image")));
                                coord = String.valueOf(c.getString(c.getColumnIndex("coordinates")));
                                name = String.valueOf(c.getString(c.getColumnIndex("name" + pref)).replace(";", ","));

                                latM = Double.parseDouble(coord.split(",")[0]);
                                longM = Double.parseDouble(coord.split(",")[1]);
                                coordinate = new LatLng(latM, longM);
                                // Dash-prefixed images are counted toward ruinsCount for
                                // FilterDialog.
                                if (image.startsWith("-")) {
                                    ruinsCount++;
                                }
                                Location locationA = new Location("");
                                locationA.setLatitude(myCoord.latitude);
                                locationA.setLongitude(myCoord.longitude);

                                Location locationB = new Location("");
                                locationB.setLatitude(coordinate.latitude);
                                locationB.setLongitude(coordinate.longitude);

                                distance = locationA.distanceTo(locationB); //distance in meters

                                // Lookups strip every dash, so image "-abc" reads the entry for
                                // "abc"; a missing key gives 0.
                                rating = mapRating.get(image.replace("-", "")) == null ? 0.0f : mapRating.get(image.replace("-", ""));
                                usersCount = mapUsersLiked.get(image.replace("-", "")) == null ? 0 : mapUsersLiked.get(image.replace("-", ""));

                                CastleItem castleItem = new CastleItem(utils.getDrawableResId(image),
                                        image, name, "", String.valueOf(distance), rating, usersCount, coord, false);
                                castleItems.add(castleItem);
                                    // Only items rated above 0 and without a leading dash go into
                                    // the set stored in LocalStorage.
                                    if (rating > 0 && !castleItem.getId().startsWith("-"))
                                        ratedCastlesSet.add(castleItem);

                                c.moveToNext();
                            }
                            c.close();

                            runOnUiThread(MapActivity.this::placeItemsOnMap);

                            // The loaded flags and first-usage time are written only while the
                            // progress dialog is still showing; if it was already closed, none of
                            // them is stored.
                            if (dialog != null && dialog.isShowing()) {
                                try {
                                    dialog.dismiss();

                                prefs.edit().putBoolean("isSnapshotLoaded", true).apply();
                                // Once set, this flag makes a later offline start for this country
                                // take the Firebase path instead of the local-only one.
                                prefs.edit().putBoolean("IS_RATING_LOADED" + utils.getCountry(), true).apply();

                                // FIREBASE_LAST_USAGE is written only when it is still 0, so it
                                // keeps the time of the first successful load.
                                if (prefs.getLong("FIREBASE_LAST_USAGE", 0) == 0) {
                                    prefs.edit().putLong("FIREBASE_LAST_USAGE", System.currentTimeMillis()).apply();
                                }
                            } catch (Exception e) {
                                onBackPressed();
                            }
                            }
                            localStorage.setNextCastlesSet(ratedCastlesSet);
                        } catch (Exception e) {
                            Log.e("FATAL", e.getMessage());
                            if (dialog != null && dialog.isShowing()) {
                                try {
                                    dialog.dismiss();
                                } catch (Exception ex) {
                                    onBackPressed();
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.e("FirebaseDatabase", databaseError.getMessage());
                        if (dialog != null && dialog.isShowing()) {
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                onBackPressed();
                            }
                        }
                    }
                });
            }

        }
    }

    /**
     * Hides the hint and saves hintPopup as false so onCreate leaves it hidden on later starts.
     */
    public void closeHintPopup(View view) {
        hintPopupView.setVisibility(View.GONE);
        prefs.edit().putBoolean("hintPopup", false).apply();
    }

    /**
     * Adds one item to filteredList and the cluster manager when it passes the saved distance,
     * rating and ruin filters, then refreshes the action bar count.
     */
    private void addFilteredItemsToTheList(CastleItem castleItem) {
        // The default of 1000000 km imposes no practical limit; an item 12345.6 m away is 12.3456
        // km and passes a 50 km filter.
        int distanceCondition = prefs.getInt("filter_distance", 1000000); //Maximal value
        // Offline the rating filter drops to 0, so items without loaded ratings still pass.
        int filterRating = utils.isNetworkAvailable() ? prefs.getInt("filter_rating", 0) : 0;

        Float distance;
        Float rating;
        rating = castleItem.getRating();
        try {
            // A distance text that does not parse counts as 0, which always passes the distance
            // check.
            distance = Float.valueOf(castleItem.getDistance());
        } catch (Exception e) {
            distance = 0.00f;
       }
        // show_all_ruins lets dash-prefixed items through; otherwise they are dropped from the
        // map.
        if (prefs.getBoolean("show_all_ruins", false)) {
            if (distance / 1000 <= distanceCondition && rating >= filterRating) {
                filteredList.add(castleItem);
                mClusterManager.addItem(castleItem);
            }

        } else {
            if (distance / 1000 <= distanceCondition && rating >= filterRating
                    && !castleItem.getId().startsWith("-")) {
                filteredList.add(castleItem);
                mClusterManager.addItem(castleItem);
            }
        }

        // Refreshed after every item, so once the loop ends the action bar shows the final
        // filteredList size.
        utils.setActionBar(String.format(utils.getLocalizedString("found_castles"), filteredList.size()));
    }

    /**
     * Rebuilds the markers from castleItems: clears the map and cluster manager, refilters every
     * item, installs the info window and click handlers and the renderer, reclusters and moves the
     * camera.
     */
    public void placeItemsOnMap() {
        try {
            googleMap.clear();
            mClusterManager.clearItems();

            filteredList = new ArrayList<>();

            CastleItem castle;
            String castleId;
            for (int i = 0; i < castleItems.size(); i++) {
                castle = castleItems.get(i);
                castleId = castle.getId();
                switch (2) {
                    case 1:
                        if (viewedCastles.contains("[" + castleId + "]")) {
                            addFilteredItemsToTheList(castle);
                        }
                        break;
                    case 2:
                        addFilteredItemsToTheList(castle);
                        break;
                }
            }
        } catch (OutOfMemoryError e) {
            // Any failure while filtering leaves the screen before the handlers are installed.
            onBackPressed();
            return;
        } catch (Exception e) {
            onBackPressed();
            return;
        }

        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            private int attempt = 0;

            // Use default InfoWindow frame
            @Override
            public View getInfoWindow(Marker marker) {
                // Returning null keeps the default window frame, so the map asks getInfoContents
                // for the inner view.
                return null;
            }

            // Defines the contents of the InfoWindow
            @Override
            public View getInfoContents(final Marker marker) {
                // A marker with no title hides the view and zooms the camera in one level.
                if (marker.getTitle() != null) {
                    try {
                        infoWindowView.setVisibility(View.VISIBLE);
                        int dpValue = utils.convertDpToPixel(200);
                        infoWindowView.setLayoutParams(new RelativeLayout.LayoutParams(dpValue, dpValue));

                        TextView castleName = infoWindowView.findViewById(R.id.title);
                        ImageView castleImage = infoWindowView.findViewById(R.id.image);
                        TextView ratingCalc = infoWindowView.findViewById(R.id.ratingCalc);
                        RatingBar ratingBar = infoWindowView.findViewById(R.id.ratingBar);


                        String markerTitle = marker.getTitle();
                        // Titles are split on semicolons: part 1 is the image id and part 2 the
                        // name, so "x;abc;Castle" gives image abc and name Castle.
                        String image = markerTitle.split(";")[1];
                        utils.setText(castleName, Utils.Font.REGULAR, markerTitle.split(";")[2]);

                        @SuppressLint("UseSparseArrays")
                        int usersWhoLiked = mapUsersLiked.get(image.replace("-", "")) == null ? 0 : mapUsersLiked.get(image.replace("-", ""));
                        utils.setText(ratingCalc, Utils.Font.REGULAR, String.valueOf(usersWhoLiked));

                        ratingBar.setRating(mapRating.get(image.replace("-", "")) == null ? 0.0f : mapRating.get(image.replace("-", "")));
                        if (!image.startsWith("-")) {
                            // The ico_ drawable shows while the remote image loads; the map draws
                            // the info window as a still image, so on success the window is hidden
                            // and shown again to redraw it with the picture.
                            Picasso.with(MapActivity.this)
                                    .load(Uri.parse(utils.getAmazonImageUrl(utils.getCountry(), image)))
                                    .placeholder(utils.getDrawableResId("ico_" + image))
                                    .into(castleImage, new Callback() {
                                        @Override
                                        public void onSuccess() {
                                            if (marker.isInfoWindowShown()) {
                                                marker.hideInfoWindow();
                                                marker.showInfoWindow();
                                            }
                                        }

                                        @Override
                                        public void onError() {

                                        }
                                    });
                        } else {
                            // Dash-prefixed images get the generic ic_image drawable instead of a
                            // remote picture.
                            Picasso.with(MapActivity.this)
                                    .load(utils.getDrawableResId("ic_image"))
                                    .placeholder(utils.getDrawableResId("ic_image"))
                                    .config(Bitmap.Config.RGB_565)
                                    .fit()
                                    .into(castleImage);
                        }

                    } catch (OutOfMemoryError | IllegalArgumentException e) {
                        Log.e("FATAL", e.getMessage());
                        infoWindowView.setVisibility(View.VISIBLE);
                        int dpValue = utils.convertDpToPixel(200);
                        infoWindowView.setLayoutParams(new RelativeLayout.LayoutParams(dpValue, dpValue));

                        TextView castleName = infoWindowView.findViewById(R.id.title);
                        TextView ratingCalc = infoWindowView.findViewById(R.id.ratingCalc);
                        RatingBar ratingBar = infoWindowView.findViewById(R.id.ratingBar);

                        String markerTitle = marker.getTitle();
                        String image = markerTitle.split(";")[1];
                        utils.setText(castleName, Utils.Font.REGULAR, markerTitle.split(";")[2]);

                        // This fallback looks up the rating maps with the image id as it is,
                        // dashes kept.
                        @SuppressLint("UseSparseArrays")
                        int usersWhoLiked = mapUsersLiked.get(image) != null ? mapUsersLiked.get(image) : 0;
                        utils.setText(ratingCalc, Utils.Font.LIGHT, String.valueOf(usersWhoLiked));
                        ratingBar.setRating(mapRating.get(image) == null ? 0.0f : mapRating.get(image));
                    }
                    // Debug builds show the free memory each time a window is drawn.
                    if (utils.isDebugMode()) {
                        utils.showToast("Available memory:" + utils.getAvailableMemory() + " Mb");
                    }
                } else {
                    infoWindowView.setVisibility(View.GONE);
                    googleMap.moveCamera(CameraUpdateFactory.zoomIn());
                }

                // Returning the view containing InfoWindow contents
                return infoWindowView;
            }
        });

        // Tapping a window opens DetailsActivity unless the title is the localized you-are-here
        // string.
        googleMap.setOnInfoWindowClickListener(marker -> {
            String markerTitle = marker.getTitle();
            if (markerTitle != null) {
                if (!markerTitle.equals(utils.getLocalizedString("you_here_string"))) {
                    utils.logFirebaseEvent("click_castle_on_map", null);

                    Intent details = new Intent(MapActivity.this, DetailsActivity.class);
                    // The title is cut before a "(N km)" part and the uid is the second semicolon
                    // field, so "Castle (12 km);abc" gives title "Castle" and uid "abc".
                    String[] titleParts = markerTitle.split("\\(\\d+ km\\)");
                    details.putExtra("title", titleParts[0].trim());
                    details.putExtra("uid", markerTitle.split(";")[1].trim());
                    details.putExtra("from", "map");
                    startActivity(details);
                }
            }
        });

        // Clears the map again right before the cluster manager renders its items.
        googleMap.clear();
        // Lets the cluster manager recluster each time the camera stops moving.
        googleMap.setOnCameraIdleListener(mClusterManager);
        mClusterManager.setRenderer(new CastleRenderer());
        mClusterManager.cluster();
        // Starts at zoom 6 around myCoord.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myCoord, 6.0f));
    }

    @Override
    public void onDestroy() {
        // The helper is null when Play Services were missing, since onCreate then never creates
        // it.
        if (myDbHelper != null) myDbHelper.close();
        super.onDestroy();
    }

    /**
     * Needs network; with a saved firebase_uid the add dialog opens directly, otherwise the login
     * dialog is kept in the dialog field so the sign-in completions can dismiss it.
     */
    public void openAddNewCastleDialog(View view) {
        utils.logFirebaseEvent(CLICK_OPEN_ADD_CASTLE_DIALOG, null);

        if (utils.isNetworkAvailable()) {

            if (!prefs.getString("firebase_uid", "").isEmpty()) {
                AddNewCastleDialog addDialog = new AddNewCastleDialog(MapActivity.this);
                addDialog.show();

            } else {
                dialog = new LoginDialog(MapActivity.this, mGoogleApiClient, utils.getLocalizedString("please_login_add_castle"));
                dialog.show();
            }

        } else {
            utils.showToast("No Internet connection");
        }
    }

    /**
     * Draws each single castle as a rounded icon built from one shared ImageView; groups of two or
     * more become cluster markers.
     */
    private class CastleRenderer extends DefaultClusterRenderer<CastleItem> {
        private final IconGenerator mIconGenerator = new IconGenerator(getApplicationContext());
        private final ImageView mImageView;

        public CastleRenderer() {
            super(getApplicationContext(), googleMap, mClusterManager);
            // 90 is in pixels, not dp, so the icon size depends on screen density.
            int dimension = 90;
            mImageView = new ImageView(getApplicationContext());
            mImageView.setLayoutParams(new ViewGroup.LayoutParams(dimension, dimension));
            mIconGenerator.setContentView(mImageView);
        }

        @Override
        protected void onBeforeClusterItemRendered(CastleItem castle, MarkerOptions markerOptions) {
            try {
                int id;
                // Dash-prefixed ids share the ruined castle icon.
                if (!castle.getUniqueId().startsWith("-"))
                    id = utils.getDrawableResId("ico_" + castle.getUniqueId());
                else {
                    id = utils.getDrawableResId("ico_ruined_castle");
                }

                // Placeholder and error reuse the same drawable, so onPrepareLoad and
                // onBitmapFailed also put that picture into mImageView.
                Picasso.with(MapActivity.this).load(id)
                        .placeholder(id)
                        .error(id)
                        .into(new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                // Corners are rounded with radius 50 before the bitmap goes into
                                // the shared view.
                                mImageView.setImageBitmap(PictureEditor.getRoundedCornerBitmap(bitmap, 50));
                            }

                            @Override
                            public void onPrepareLoad(Drawable drawable) {
                                try {
                                    Bitmap bitmap = ((BitmapDrawable) drawable.getCurrent()).getBitmap();
                                    mImageView.setImageBitmap(PictureEditor.getRoundedCornerBitmap(bitmap, 50));

                                } catch (Exception e) {
                                    Log.e("FATAL", e.getMessage());
                                }
                            }

                            @Override
                            public void onBitmapFailed(Drawable drawable) {
                                try {
                                    Bitmap bitmap = ((BitmapDrawable) drawable.getCurrent()).getBitmap();
                                    mImageView.setImageBitmap(PictureEditor.getRoundedCornerBitmap(bitmap, 50));

                                } catch (Exception e) {
                                    Log.e("FATAL", e.getMessage());
                                }
                            }
                        });

                // The icon is drawn from mImageView as it stands at this moment, and that view is
                // reused for every marker.
                Bitmap icon = mIconGenerator.makeIcon();
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
            } catch (Resources.NotFoundException ignored) {
            }
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            // A single item is drawn with its own icon; two or more items become a cluster.
            return cluster.getSize() > 1;
        }
    }

}
