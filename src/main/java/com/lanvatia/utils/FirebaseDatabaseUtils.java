/*
 * Loads a signed-in user's earlier review of a castle from the Firebase Realtime Database into a
 * review form. It reads one node once, under castles, the build's country, the castle id and the
 * uid. It then sets the rating bar and body text only for the fields that are present.
 */
package com.lanvatia.utils;

import android.widget.EditText;
import android.widget.RatingBar;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class FirebaseDatabaseUtils {
    private Utils utils;

    public FirebaseDatabaseUtils(Utils utils) {
        this.utils = utils;
    }

    // Fills the review form with the review the user stored for this castle, if any
    public void retrieveUserReview(String castleId, String uid, RatingBar ratingBar, EditText reviewBody) {
        // An empty uid means nobody is signed in, so nothing is queried and the form is left as it
        // is.
        if (uid.isEmpty()) {
            return;
        }
        FirebaseDatabase.getInstance().getReference().child("castles").child(utils.getCountry())
                .child(castleId).child(uid)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot data) {
                        // Missing children give null, which leaves the matching widget untouched.
                        Object rating = data.child("rating").getValue();
                        Object body = data.child("body").getValue();
                        // Firebase returns whole numbers as Long and fractional ones as Double, so
                        // both go through Number. A stored 4 becomes a rating of 4.0.
                        if (rating instanceof Number) {
                            ratingBar.setRating(((Number) rating).floatValue());
                        }
                        if (body != null) {
                            reviewBody.setText(body.toString());
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
    }
}
