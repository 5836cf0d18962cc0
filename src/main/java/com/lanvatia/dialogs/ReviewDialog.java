/*
 * Lets the user rate a castle and write a review, then saves it to the Firebase realtime database
 * under that castle and the user's id. On creation it hands the rating bar and text field to
 * FirebaseDatabaseUtils along with the castle and stored uid. It also holds the rating at one star
 * or more and keeps a live character counter. Pressing OK builds a Review from the current inputs
 * and writes it, and on success the hosting activity is restarted.
 */
package com.lanvatia.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.ArrayMap;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.lanvatia.R;
import com.lanvatia.entities.Review;
import com.lanvatia.utils.FirebaseDatabaseUtils;
import com.lanvatia.utils.Utils;

import java.util.Map;

public class ReviewDialog extends Dialog {
    private Activity activity;
    private String castleId;
    /**
     * These fields are set in onCreate and read later by writeReview, so writeReview relies on the
     * dialog having been created first.
     */
    private SharedPreferences prefs;
    private Utils utils;
    private RatingBar ratingBar;
    private TextView reviewCounter;
    private EditText reviewBodyText;

    public ReviewDialog(Activity activity, String castleId) {
        super(activity);
        this.activity = activity;
        this.castleId = castleId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.write_review_dialog);

        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String prefix = prefs.getString("prefix", "_" + Utils.getCountry(activity));
        utils = new Utils(activity, prefix);

        Button btnWrite = findViewById(R.id.dialogButtonWrite);
        utils.setText(btnWrite, Utils.Font.BOLD, "OK");

        ratingBar = findViewById(R.id.ratingBar);
        reviewCounter = findViewById(R.id.reviewCounter);
        reviewBodyText = findViewById(R.id.reviewBody);

        TextView logoText = findViewById(R.id.logoText);
        utils.setLogoText(logoText, "LanvaTia");
        utils.setText(reviewCounter, Utils.Font.REGULAR, "0/500");

        FirebaseDatabaseUtils fbUtils = new FirebaseDatabaseUtils(utils);
        // An empty string is used when no uid is stored, and the same key and default are read
        // again when the write path is built.
        String firebaseUid = prefs.getString("firebase_uid", "");
        fbUtils.retrieveUserReview(castleId, firebaseUid, ratingBar, reviewBodyText);

        ratingBar.setOnRatingBarChangeListener((rb, rating, fromUser) -> {
            // Moving the bar below one star, whether by touch or by code, snaps it back to 1, so a
            // rating under one star is not left in place once the bar changes.
            if (rating < 1) rb.setRating(1);
        });

        reviewBodyText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Typing 42 characters shows "42/500"; the counter only displays the current
                // length.
                reviewCounter.setText(String.format("%s/500", String.valueOf(s.length())));
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        btnWrite.setOnClickListener(v -> writeReview());
    }

    private void writeReview() {
        // goOnline is called first so the database client is connected when the update below is
        // sent.
        FirebaseDatabase.getInstance().goOnline();

        // Getting reference to "castles" node in the database
        DatabaseReference dbRef = FirebaseDatabase.getInstance()
                .getReference()
                .child("castles");

        Review review = new Review(
                reviewBodyText.getText().toString(),
                ratingBar.getRating(),
                prefs.getString("userName", "Anonymous"));
        Map<String, Object> value = new ArrayMap<>();
        // Builds a multi-location key. With country "fr", castle "c12" and uid "u7" it is
        // "/fr/c12/u7", so the write lands at castles/fr/c12/u7 and each save replaces that user's
        // one review for the castle.
        String path = "/" + utils.getCountry() + "/" + castleId + "/" + prefs.getString("firebase_uid", "");
        value.put(path, review.toMap());
        dbRef.updateChildren(value)
                // Если успешно добавлен рецензия
                .addOnSuccessListener(activity, l -> {
                    utils.logFirebaseEvent("add_review_success", null);
                    // Перезапуск активити
                    activity.finish();
                    // Restarting the activity reloads the screen. On failure the dialog stays
                    // open with the typed review and the error is shown.
                    activity.startActivity(activity.getIntent());
                    // Если произошла ошибка при добавлении рецензии
                }).addOnFailureListener(activity, e -> {
            utils.logFirebaseEvent("add_review_failure", null);
            utils.showToast(e.getMessage());
        });
    }
}
