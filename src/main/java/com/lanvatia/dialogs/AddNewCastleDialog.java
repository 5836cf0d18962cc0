/*
 * Lets the user suggest a new castle: a required title, an optional text whose length is shown
 * against 150, and the last stored location are written as one child under new_castle in the
 * Realtime Database. onCreate wires the views and the counter. writeReview, run by the OK button,
 * checks the title, builds the NewCastle record and reports the outcome with a toast.
 */
package com.lanvatia.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.ArrayMap;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.lanvatia.R;
import com.lanvatia.entities.NewCastle;
import com.lanvatia.utils.Utils;

import java.util.Map;

public class AddNewCastleDialog extends Dialog {
    private Activity activity;
    private Button submit;
    private TextView logoText, addCastleTitle, reviewCounter;
    private Utils utils;
    private EditText reviewBodyText;
    private EditText reviewTitleText;
    private SharedPreferences prefs;
    private String prefix;

    public AddNewCastleDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_castle_dialog);

        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefix = prefs.getString("prefix", "_" + Utils.getCountry(activity));
        utils = new Utils(activity, prefix);

        submit =  findViewById(R.id.dialogButtonWrite);
        utils.setText(submit, Utils.Font.REGULAR, "OK");

        reviewCounter = findViewById(R.id.reviewCounter);
        addCastleTitle = findViewById(R.id.addCastleTitle);
        reviewBodyText = findViewById(R.id.reviewBody);
        reviewTitleText = findViewById(R.id.reviewTitle);
        logoText = findViewById(R.id.logoText);

        utils.setLogoText(logoText, "LanvaTia");
        utils.setText(reviewCounter, Utils.Font.REGULAR, "0/" + 150);
        utils.setText(addCastleTitle, Utils.Font.REGULAR_ITALIC, utils.getLocalizedString("add_castle_title"));

        // The counter is rebuilt after each edit, so 42 characters shows "42/150". This listener
        // only reports the length and does not stop longer text.
        reviewBodyText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                reviewCounter.setText(String.format("%s/150", String.valueOf(s.length())));
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after){}

            public void onTextChanged(CharSequence s, int start, int before, int count){}
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                writeReview();
            }
        });
    }

    /**
     * Only a title containing non-whitespace characters starts a write, and the body may be empty.
     * The location comes from previousLocationLat and previousLocationLon in preferences, which
     * gives "0.0, 0.0" when neither was stored.
     */
    private void writeReview() {
        if (!reviewTitleText.getText().toString().trim().isEmpty()) {
            // Reconnects the shared database instance if it had been taken offline, so the write
            // is sent instead of waiting in the queue.
            FirebaseDatabase.getInstance().goOnline();

            DatabaseReference reference =  FirebaseDatabase.getInstance().getReference().child("new_castle");
            NewCastle request = new NewCastle(reviewTitleText.getText().toString(),
                                              reviewBodyText.getText().toString(),
                                String.format("%s, %s", prefs.getString("previousLocationLat", "0.0"),
                                                        prefs.getString("previousLocationLon", "0.0")));

            Map<String, Object> childUpdates = new ArrayMap<>();
            // The key path is /country/uid/millis, so each submission becomes a new child; a
            // missing firebase_uid falls back to "test".
            childUpdates.put("/" + utils.getCountry() + "/" + prefs.getString("firebase_uid", "test") + "/" + String.valueOf(System.currentTimeMillis()), request.toMap());

            reference.updateChildren(childUpdates)
                .addOnSuccessListener(activity, new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // On success the dialog closes before the thank-you toast. On failure it
                        // stays open and shows the error message, so the user can submit again.
                        AddNewCastleDialog.this.onBackPressed();
                        utils.showToast(utils.getLocalizedString("add_castle_thank"));
                    }
                }).addOnFailureListener(activity, new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    utils.showToast(e.getMessage());
                }
            });
        } else {
            // A blank title only gets an empty error set on the field, and nothing is written.
            reviewTitleText.setError("");
        }
    }
}
