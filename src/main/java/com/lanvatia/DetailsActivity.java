/*
 * Shows the castle named by the intent extra "uid". onCreate reads the language prefix, builds
 * Utils with it, sets up Facebook and Google sign-in and labels the buttons, then calls
 * showCastle, loadRating, loadQuiz, loadSpecialContent and countStep in that order. showCastle
 * reads texts and contact data from the country's SQLite database, falling back to a stored or
 * machine translation. loadRating passes the stored counter and score total to loadReviews, which
 * lists the reviews and rewrites the rating when they disagree. Sign-in and purchase results
 * return through onActivityResult, which sends each one on by request code.
 */
package com.lanvatia;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.lanvatia.adapters.CommentsListViewAdapter;
import com.lanvatia.dialogs.BookingComDialog;
import com.lanvatia.dialogs.CastleInfoDialog;
import com.lanvatia.dialogs.DonateUsDialog;
import com.lanvatia.dialogs.InfoDialog;
import com.lanvatia.dialogs.LoginDialog;
import com.lanvatia.dialogs.NoInternetDialog;
import com.lanvatia.dialogs.QuizDialog;
import com.lanvatia.dialogs.ReviewDialog;
import com.lanvatia.dialogs.UnlockPremiumDialog;
import com.lanvatia.entities.CastleInfoItem;
import com.lanvatia.entities.CommentItem;
import com.lanvatia.entities.NearByObject;
import com.lanvatia.firebaseapi.CastlesRatingPut;
import com.lanvatia.firebaseapi.CastlesTranslationsGet;
import com.lanvatia.firebaseapi.CastlesTranslationsPut;
import com.lanvatia.googleplaces.NearByPlacesGet;
import com.lanvatia.iab.IabHelper;
import com.lanvatia.iab.IabResult;
import com.lanvatia.utils.AuthUtils;
import com.lanvatia.utils.DataBaseHelper;
import com.lanvatia.utils.LocalStorage;
import com.lanvatia.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * One castle: its texts and image from the database, its rating and reviews from Firebase, and the
 * dialogs that only this screen opens.
 */
public class DetailsActivity extends Activity {
    /**
     * The Google sign-in result is matched on this code in onActivityResult.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Request codes given to the purchase flow; IabHelper.handleActivityResult only claims a
     * result whose code matches the flow it started last.
     */
    private static final int RC_SUBSCRIPTION = 10001;
    private static final int RC_DONATION = 10002;
    /**
     * Product ids sent to the billing service; purchase pairs each one with its request code and
     * with the subscription or one-time item type.
     */
    private static final String SKU_SUBSCRIPTION = "premium_subscription";
    private static final String SKU_DONATION = "donation";

    /**
     * Static, so it is shared by all instances of this class and reassigned in each onCreate.
     */
    static Utils utils;
    AuthUtils mAuthUtils;
    /**
     * Set only when openReviewDialog shows a login prompt; a successful Google sign-in in
     * onActivityResult dismisses it.
     */
    LoginDialog loginDialog;

    private SharedPreferences prefs;
    private CallbackManager mCallbackManager;
    private GoogleApiClient mGoogleApiClient;
    private IabHelper iabHelper;
    /**
     * Suffix chosen in the settings, or an underscore plus Utils.getCountry when none is saved; it
     * selects the localized columns and strings.
     */
    private String prefix;
    private String castleId;
    private String idWithoutDash;
    /**
     * Empty until showCastle finds the castle's row; openRoute and showParking use whatever value
     * it holds when clicked.
     */
    private String coordinates = "";
    /**
     * Stays null when info_data has no row for the castle; the info button passes it to
     * CastleInfoDialog as it is.
     */
    private CastleInfoItem castleInfoItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefix = prefs.getString("prefix", "_" + Utils.getCountry(this));
        utils = new Utils(this, prefix);
        // castleId keys the database row, the image, the Firebase nodes and the translations used
        // below.
        castleId = getIntent().getStringExtra("uid");
        // Ratings are keyed without "-", so a ruin "-abc" shares its rating node with "abc".
        idWithoutDash = castleId.replace("-", "");

        // Created before the login callback is registered, so Facebook results forwarded from
        // onActivityResult have somewhere to go.
        mCallbackManager = CallbackManager.Factory.create();
        mAuthUtils = new AuthUtils(this, utils, FirebaseAuth.getInstance());
        LoginManager.getInstance().registerCallback(mCallbackManager, new LoginCallback(this));
        // Asks for an ID token for the web client id, plus e-mail and profile; the resulting
        // account is handed to AuthUtils.firebaseAuthWithGoogle in onActivityResult.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .requestProfile()
                .build();
        // This client is passed to LoginDialog when a review needs a signed-in user.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        Button btnWriteReview = findViewById(R.id.btnWriteReview);
        Button btnInfo = findViewById(R.id.btnInfo);
        Button btnRoute = findViewById(R.id.btnRoute);
        Button btnParking = findViewById(R.id.btnParking);
        utils.setText(btnWriteReview, Utils.Font.REGULAR, utils.getLocalizedString("write_review"));
        utils.setText(btnInfo, Utils.Font.REGULAR, utils.getLocalizedString("castle_info"));
        utils.setText(btnRoute, Utils.Font.REGULAR, utils.getLocalizedString("route"));
        utils.setText(btnParking, Utils.Font.REGULAR, utils.getLocalizedString("parking"));
        // castleInfoItem is read at click time, so the dialog gets the value that showCastle set.
        btnInfo.setOnClickListener(v -> new CastleInfoDialog(this, castleInfoItem).show());
        btnRoute.setOnClickListener(v -> openRoute());
        btnParking.setOnClickListener(v -> showParking());

        // showCastle runs synchronously, so coordinates and castleInfoItem are set before any
        // button can be pressed; the three Firebase loads answer later on their listeners.
        showCastle();
        loadRating();
        loadQuiz();
        loadSpecialContent();
        countStep();
    }

    private void showCastle() {
        // One database per country, named by the country code plus "_db"; copyAndOpenDatabase runs
        // before the readable handle is taken.
        DataBaseHelper myDbHelper = new DataBaseHelper(this, utils.getCountry() + "_db");
        myDbHelper.copyAndOpenDatabase(myDbHelper);
        SQLiteDatabase db = myDbHelper.getReadableDatabase();
        // The suffix selects the name and description columns, e.g. name_en.
        String suffix = utils.getAvailablePrefix(db, prefix);
        // Rows are matched on the image column holding the castle id, and only the first match is
        // read.
        Cursor c = db.rawQuery("SELECT * FROM info_data WHERE image = ?", new String[]{castleId});
        // With no matching row the layout's texts stay unchanged, but the image below is still
        // loaded.
        if (c.moveToFirst()) {
            String name = column(c, "name" + suffix);
            String description = column(c, "description" + suffix);
            coordinates = column(c, "coordinates");
            castleInfoItem = new CastleInfoItem(castleId, column(c, "address"), column(c, "phone"), column(c, "hours"));
            // The database lacks this language's description: a stored or a new translation.
            if (description.isEmpty()) description = translateDescription(c);
            // Reached when neither the database nor the translation produced any text.
            if (description.isEmpty()) description = utils.getLocalizedString("no_description");

            utils.setActionBar(name);
            TextView nameText = findViewById(R.id.name);
            TextView descriptionText = findViewById(R.id.description);
            utils.setText(nameText, Utils.Font.BOLD, name);
            utils.setText(descriptionText, Utils.Font.LIGHT, description);
            // The text size chosen in the settings, in pixels.
            if (prefs.contains("font_size"))
                descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, prefs.getFloat("font_size", 0));
        }
        c.close();
        myDbHelper.close();

        // Ids starting with "-" share the ruined-castle icon; other ids look up "ico_" plus the
        // id, and a result of 0 (no such drawable) falls back to the generic castle image.
        int placeholder = castleId.startsWith("-") ? R.drawable.ico_ruined_castle : utils.getDrawableResId("ico_" + castleId);
        Picasso.with(this)
                .load(utils.getAmazonImageUrl(utils.getCountry(), castleId))
                .placeholder(placeholder != 0 ? placeholder : R.drawable.castle)
                .into((ImageView) findViewById(R.id.image));
    }

    /**
     * Returns "" both for a missing column (index -1) and for SQL NULL, so callers only need to
     * test isEmpty.
     */
    private String column(Cursor c, String name) {
        int index = c.getColumnIndex(name);
        return index < 0 || c.isNull(index) ? "" : c.getString(index);
    }

    /**
     * Tries a translation stored in Firebase for this country, castle and language first; a null
     * result or a failed call falls through to machine translation.
     */
    private String translateDescription(Cursor c) {
        String lang = utils.getLang();
        try {
            // get() waits for the task, so this method returns only after the lookup finishes.
            String stored = new CastlesTranslationsGet().execute(utils.getCountry(), castleId, lang, "").get();
            if (stored != null) return stored;
        } catch (InterruptedException | ExecutionException e) {
            Log.w("TRANSLATION", "No stored translation for castle " + castleId);
        }
        // Translate from the content's default language, else from the country's own language.
        String from = utils.getDefaultLanguageOfSpecialContent();
        String source = column(c, "description_" + from);
        // For example, with a default language "en" and an empty description_en, the country's own
        // column is used; if both are empty, an empty source is sent.
        if (source.isEmpty()) {
            from = utils.getCountry();
            source = column(c, "description_" + from);
        }
        Map<String, String> toTranslate = new HashMap<>();
        toTranslate.put("description", source);
        // The translated text is read back under the same "description" key it was sent under.
        String translated = utils.getTranslatedMap(from, lang, toTranslate).get("description");
        // An unchanged text is not a translation, so it is not stored.
        if (!translated.equals(source))
            new CastlesTranslationsPut().execute(utils.getCountry(), castleId, lang, translated, "");
        return translated;
    }

    /**
     * Sets the stars and fills the ratings_count format with counter; loadRating and loadReviews
     * both call it, so the later call wins.
     */
    private void showRating(float rating, int counter) {
        ((RatingBar) findViewById(R.id.ratingBar)).setRating(rating);
        utils.setText(findViewById(R.id.ratingCount), Utils.Font.LIGHT,
                String.format(utils.getLocalizedString("ratings_count"), counter));
    }

    /**
     * Reads the country's rating node for the id without dashes once; the result then drives
     * loadReviews.
     */
    private void loadRating() {
        FirebaseDatabase.getInstance().getReference().child("castles-ratings").child(utils.getCountry())
                .child(idWithoutDash).child("rating").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot data) {
                // An absent node shows 0 stars and 0 ratings, and loadReviews then compares
                // against 0 and 0.
                float rating = 0;
                int counter = 0;
                int scores = 0;
                if (data.exists()) {
                    // The node holds rating, counter and scores; each is cast to Number because
                    // Firebase returns whole numbers as Long and others as Double.
                    Map<String, Object> stored = (Map<String, Object>) data.getValue();
                    rating = ((Number) stored.get("rating")).floatValue();
                    counter = ((Number) stored.get("counter")).intValue();
                    scores = ((Number) stored.get("scores")).intValue();
                }
                showRating(rating, counter);
                // The reviews load only after the stored rating is known, because the rewrite
                // check needs counter and scores.
                loadReviews(counter, scores);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e("FirebaseDatabase", error.getMessage());
            }
        });
    }

    private void loadReviews(int counter, int scores) {
        FirebaseDatabase.getInstance().getReference().child("castles").child(utils.getCountry())
                .child(castleId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot data) {
                // Each child is one user's review, keyed by the user's uid.
                List<CommentItem> comments = new ArrayList<>();
                float sum = 0;
                // Each review's rating is added to the running sum while it is turned into a
                // CommentItem for the list.
                for (DataSnapshot ds : data.getChildren()) {
                    Map<String, Object> review = (Map<String, Object>) ds.getValue();
                    float rating = ((Number) review.get("rating")).floatValue();
                    sum += rating;
                    comments.add(new CommentItem(rating, ((Number) review.get("datetime")).longValue(),
                            String.valueOf(review.get("body")), String.valueOf(review.get("authorName"))));
                }
                ((ListView) findViewById(R.id.commentsList)).setAdapter(
                        new CommentsListViewAdapter(DetailsActivity.this, R.layout.comment_list_item, comments));

                // The rating is the mean of the reviews; a stored rating that disagrees is rewritten.
                if (!comments.isEmpty()) {
                    // Reached only with at least one review, so there is no division by zero; with
                    // no reviews the stored rating stays on screen and nothing is written.
                    float mean = sum / comments.size();
                    showRating(mean, comments.size());
                    // E.g. reviews of 4, 5 and 3 give sum 12 and mean 4.0; a stored counter of 2
                    // or scores of 9 differs, so 4.0, 3 and 12 are written.
                    if (comments.size() != counter || Math.round(sum) != scores)
                        storeRating(mean, comments.size(), Math.round(sum));
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e("FirebaseDatabase", error.getMessage());
            }
        });
    }

    /**
     * Writes the recomputed rating with the user's ID token; a missing uid or Firebase user skips
     * the write, and the next opening checks again.
     */
    private void storeRating(float mean, int counter, int scores) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Only a signed-in user's token may write the rating.
        if (prefs.getString("firebase_uid", "").isEmpty() || user == null) return;
        // getIdToken(false) may return a cached token; the put runs only on success, and the
        // listener is bound to this activity's lifecycle.
        user.getIdToken(false).addOnSuccessListener(this, result ->
                new CastlesRatingPut().execute(utils.getCountry(), idWithoutDash, String.valueOf(mean),
                        String.valueOf(counter), String.valueOf(scores), result.getToken()));
    }

    /**
     * Reads the country's current quiz once and shows it unless its topic was answered;
     * isFinishing stops a dialog from opening on a closing activity.
     */
    private void loadQuiz() {
        FirebaseDatabase.getInstance().getReference().child("quiz").child(utils.getCountry())
                .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot data) {
                if (data.exists() && !isFinishing()) {
                    Map<String, Object> quiz = (Map<String, Object>) data.getValue();
                    String topic = String.valueOf(quiz.get("topic"));
                    // QuizDialog stores this flag once either answer is given.
                    if (!prefs.getBoolean("quiz" + topic + "Answered", false))
                        new QuizDialog(DetailsActivity.this, String.valueOf(quiz.get("title")),
                                String.valueOf(quiz.get("body")), topic).show();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e("FirebaseDatabase", error.getMessage());
            }
        });
    }

    /**
     * The special-content button is made visible and labeled only when this castle has a text; the
     * click shows the text read at load time.
     */
    private void loadSpecialContent() {
        FirebaseDatabase.getInstance().getReference().child("special-content").child(utils.getCountry())
                .child(castleId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot data) {
                if (data.exists()) {
                    String body = data.getValue(String.class);
                    Button btnSpecialContent = findViewById(R.id.btnSpecialContent);
                    utils.setText(btnSpecialContent, Utils.Font.REGULAR, utils.getLocalizedString("special_content"));
                    btnSpecialContent.setVisibility(View.VISIBLE);
                    btnSpecialContent.setOnClickListener(v -> new InfoDialog(DetailsActivity.this, body).show());
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e("FirebaseDatabase", error.getMessage());
            }
        });
    }

    /**
     * E.g. with a limit of 5, opens one to four store the count; the fifth resets it to 0 and
     * shows DonateUsDialog, the tenth UnlockPremiumDialog, alternating on the stored prompt count.
     */
    private void countStep() {
        // Free users are prompted every so many opens; DonateUsDialog's no and close raise that number.
        int steps = prefs.getInt("details_steps", 0) + 1;
        if (utils.isFreeVersion() && !utils.isPremium() && steps >= LocalStorage.getNumberOfUserStepsBreaking()) {
            int prompts = prefs.getInt("details_prompts", 0);
            prefs.edit().putInt("details_steps", 0).putInt("details_prompts", prompts + 1).apply();
            (prompts % 2 == 0 ? new DonateUsDialog(this) : new UnlockPremiumDialog(this)).show();
        } else {
            // Premium or paid builds still count opens here but never reach a prompt.
            prefs.edit().putInt("details_steps", steps).apply();
        }
    }

    /**
     * Unless hot deals were turned off, the dialog offers them with a geo: link to the castle's
     * coordinates; the link text is the coordinates themselves.
     */
    private void openRoute() {
        if (prefs.getBoolean("show_hotels_hot_deals", true)) {
            String html = String.format("<p>%s <a href=\"geo:%s\">%s</a></p>",
                    utils.getLocalizedString("hot_deals_near"), coordinates, coordinates);
            new BookingComDialog(this, html, coordinates, true).show();
        } else {
            // The same directions that closing the hot deals opens.
            new BookingComDialog(this, "", coordinates, true).backAction();
        }
    }

    /**
     * Without a network only NoInternetDialog is shown and the parking text is left as it was.
     */
    private void showParking() {
        if (!utils.isNetworkAvailable()) {
            new NoInternetDialog(this).show();
            return;
        }
        StringBuilder places = new StringBuilder();
        try {
            // Waits for the places request, then writes one line per place: name, vicinity and,
            // when open, the localized open_now note in brackets.
            for (NearByObject place : new NearByPlacesGet().execute(coordinates, utils.getLang(), getString(R.string.google_places_key)).get()) {
                places.append(place.getName()).append(", ").append(place.getVicinity());
                if (place.isOpenNow()) places.append(" (").append(utils.getLocalizedString("open_now")).append(")");
                places.append("\n");
            }
        } catch (InterruptedException | ExecutionException e) {
            Log.w("PLACES", "No parking places for castle " + castleId);
        }
        TextView parkingText = findViewById(R.id.parkingText);
        utils.setText(parkingText, Utils.Font.LIGHT,
                places.length() > 0 ? places.toString().trim() : utils.getLocalizedString("no_parking"));
        parkingText.setVisibility(View.VISIBLE);
    }

    /**
     * Also called with a null view from onActivityResult after sign-in, so the view is never used.
     */
    public void openReviewDialog(View view) {
        if (!utils.isNetworkAvailable()) {
            new NoInternetDialog(this).show();
        } else if (!prefs.getString("firebase_uid", "").isEmpty()) {
            new ReviewDialog(this, castleId).show();
        } else {
            // LoginCallback and onActivityResult dismiss it and come back here once signed in.
            loginDialog = new LoginDialog(this, mGoogleApiClient, utils.getLocalizedString("please_login_review"));
            loginDialog.show();
        }
    }

    public void performSubscription() {
        purchase(SKU_SUBSCRIPTION, RC_SUBSCRIPTION, true);
    }

    public void buyDonation() {
        purchase(SKU_DONATION, RC_DONATION, false);
    }

    /**
     * Disposes any earlier helper and starts a new one, so only this flow's listener is pending; a
     * failed setup is reported like a failed purchase.
     */
    private void purchase(String sku, int requestCode, boolean subscription) {
        if (iabHelper != null) iabHelper.dispose();
        iabHelper = new IabHelper(this);
        iabHelper.startSetup(result -> {
            if (result.isFailure()) onPurchaseFinished(result);
            else if (subscription) iabHelper.launchSubscriptionPurchaseFlow(this, sku, requestCode, this::onPurchaseFinished);
            else iabHelper.launchPurchaseFlow(this, sku, requestCode, this::onPurchaseFinished);
        });
    }

    private void onPurchaseFinished(IabResult result) {
        // Premium is unlocked only when the billing service confirms the purchase.
        if (result.isFailure()) {
            utils.showToast(utils.getLocalizedString("purchase_failed"));
        } else {
            prefs.edit().putBoolean("premium", true).apply();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A billing result that matches the pending purchase is consumed here and goes no further;
        // every other result falls through to the login handlers.
        if (iabHelper != null && iabHelper.handleActivityResult(requestCode, resultCode, data)) return;
        // Facebook results go to the callback manager, Google results come back under RC_SIGN_IN.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                GoogleSignInAccount account = result.getSignInAccount();
                // Once the Firebase sign-in finishes, the login prompt closes and openReviewDialog
                // runs again, which shows the review form if "firebase_uid" is now set.
                mAuthUtils.firebaseAuthWithGoogle(account, () -> {
                    loginDialog.dismiss();
                    openReviewDialog(null);
                    return 0;
                });
            } else {
                utils.showToast("CONNECTION ERROR");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes to the home screen; CLEAR_TOP removes the activities above it if it is already
        // in the stack.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, StartActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back returns to the screen named by "from": the list at its position, the map, or home.
        super.onBackPressed();
        String from = getIntent().getStringExtra("from");
        Intent back;
        if ("list".equals(from)) {
            back = new Intent(this, PlacesActivity.class);
            // Only the list gets a position back, 0 when the extra is missing; any other or
            // missing "from" goes home.
            back.putExtra("position", getIntent().getIntExtra("position", 0));
        } else if ("map".equals(from)) {
            back = new Intent(this, MapActivity.class);
        } else {
            back = new Intent(this, StartActivity.class);
        }
        back.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(back);
    }

    @Override
    public void onDestroy() {
        // Drops the helper's service and pending purchase listener before the activity goes.
        if (iabHelper != null) iabHelper.dispose();
        super.onDestroy();
    }
}
