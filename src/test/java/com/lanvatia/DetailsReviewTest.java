/*
 * Covers writing a review from the castle screen: signing in through the login dialog with the
 * Google or Facebook sign-in screen, the stored review and the rating aggregate that follow, and
 * the offline case. Because AppTestBase signs out before each test, the write-review button always
 * shows the login dialog first. signIn drives one sign-in round trip by hand: it builds the screen
 * the login button started, fills its form, and feeds that screen's result back to the details
 * screen. It then waits for the review dialog.
 */
package com.lanvatia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.SignInActivity;
import com.lanvatia.dialogs.LoginDialog;
import com.lanvatia.dialogs.NoInternetDialog;
import com.lanvatia.dialogs.ReviewDialog;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import stubserver.JsonTree;

/** Writing a review: signed in through the login dialog, signed out, offline. */
public class DetailsReviewTest extends DetailsTestBase {
    /** Presses a login button, signs in on the stand-in screen it opens and hands its result back. */
    static ReviewDialog signIn(DetailsActivity a, int button, Class<? extends Activity> screen, String name) {
        // signIn relies on the user being signed out, so this click shows LoginDialog rather than
        // the review form.
        a.findViewById(R.id.btnWriteReview).performClick();
        LoginDialog login = (LoginDialog) latest();
        click(login, button);
        // The login button starts its sign-in screen for a result; building that screen from the
        // same intent lets the test fill in its form.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        Activity s = Robolectric.buildActivity(screen, started.intent).setup().get();
        // The form is taken as the first child of the content view, with the name field at index 0
        // and the submit control at index 1; this order is assumed.
        ViewGroup form = (ViewGroup) ((ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(name);
        form.getChildAt(1).performClick();
        // Returning the sign-in screen's result code and intent to the details screen completes
        // the sign-in, and the review dialog appears only after asynchronous work, hence until.
        shadowOf(a).receiveResult(started.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        until(() -> latest() instanceof ReviewDialog);
        // Once signed in, the login dialog must no longer be showing.
        assertFalse(login.isShowing());
        return (ReviewDialog) latest();
    }

    /** On a Hungarian device, where decimals are written with a comma. */
    @Test
    @Config(qualifiers = "hu-rHU")
    public void aSignedInReviewShowsAfterTheRestartAndMovesTheRating() {
        DetailsActivity a = open("_hu", "budavar");
        ReviewDialog review = signIn(a, R.id.loginGoogleButton, SignInActivity.class, "Eva");
        ((RatingBar) review.findViewById(R.id.ratingBar)).setRating(2);
        // The repeated sentence is 25 characters long, so 12 copies make 300 characters and the
        // counter reads 300/500.
        String body = "Hosszú sor a pénztárnál. ".repeat(12);
        ((EditText) review.findViewById(R.id.reviewBody)).setText(body);
        assertEquals("300/500", text(review, R.id.reviewCounter));
        click(review, R.id.dialogButtonWrite);
        // Writing the review finishes this screen and starts a new details screen, which next
        // builds.
        assertTrue(a.isFinishing());

        DetailsActivity b = next(a, DetailsActivity.class);
        until(() -> list(b).getAdapter() != null);
        ListView l = rows(b);
        // Three rows: the two seeded reviews plus the new one.
        assertEquals(3, l.getChildCount());
        assertEquals(body, text(row(l, "Eva"), R.id.comment));
        assertEquals("3 értékelés", text(b, R.id.ratingCount));
        // The aggregate is updated in the background, so the test waits for counter 3. The
        // previous scores were 4.5 × 2 = 9, and adding 2 gives 11, so 11 / 3 ≈ 3.67 is stored as
        // 3.7. The Hungarian locale checks that the comma decimal separator does not break this.
        until(() -> ((Map<?, ?>) JsonTree.get("castles-ratings/hu/budavar/rating")).get("counter").equals(3L));
        Map<?, ?> rating = (Map<?, ?>) JsonTree.get("castles-ratings/hu/budavar/rating");
        assertEquals(3.7, ((Number) rating.get("rating")).doubleValue(), 0.001);
        assertEquals(11L, ((Number) rating.get("scores")).longValue());

        // The same user's earlier review fills the form again.
        b.findViewById(R.id.btnWriteReview).performClick();
        Dialog again = latest();
        // idle lets the earlier review by the same user load into the reopened form.
        idle();
        assertEquals(body, ((EditText) again.findViewById(R.id.reviewBody)).getText().toString());
        assertEquals(2f, ((RatingBar) again.findViewById(R.id.ratingBar)).getRating(), 0.01);
    }

    @Test
    public void signedOutTheReviewAsksForLoginAndFacebookLeadsToTheReview() {
        DetailsActivity a = open("_hu", "visegrad");
        ReviewDialog review = signIn(a, R.id.loginFbButton, FacebookActivity.class, "Béla");
        assertTrue(review.isShowing());
        // After signing in, both the uid and the name from the form are kept in the default
        // preferences.
        assertFalse(prefs().getString("firebase_uid", "").isEmpty());
        assertEquals("Béla", prefs().getString("userName", ""));
    }

    @Test
    public void offlineTheReviewShowsNoInternet() {
        DetailsActivity a = open("_hu", "budavar");
        // With no active network, the write-review button shows NoInternetDialog instead of the
        // login dialog.
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        a.findViewById(R.id.btnWriteReview).performClick();
        assertTrue(latest() instanceof NoInternetDialog);
        assertTrue(latest().isShowing());
    }
}
