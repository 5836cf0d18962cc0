/*
 * Opens SettingsActivity afresh after each change, so that what a control stored in prefs is read
 * back by a new screen. The text size is carried on into a DetailsActivity, sign-out goes through
 * FirebaseAuth, and the language button hands over to MainActivity. The Hungarian prefix is stored
 * before each test.
 */
package com.lanvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Settings store their preferences, the text size reaches the castle texts, sign-out and language. */
public class SettingsTest extends AppTestBase {
    @Before
    public void hungarian() {
        prefs().edit().putString("prefix", "_hu").commit();
    }

    private static SettingsActivity settings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void switchesStoreTheirPreferences() {
        SettingsActivity settings = settings();
        Switch notifications = settings.findViewById(R.id.switch1);
        Switch hotDeals = settings.findViewById(R.id.switch2);
        // Defaults are castle notifications off and hot deals on; one click each flips both and
        // stores them.
        assertFalse(notifications.isChecked());
        assertTrue(hotDeals.isChecked());
        notifications.performClick();
        hotDeals.performClick();
        assertTrue(prefs().getBoolean("castles_notifications", false));
        assertFalse(prefs().getBoolean("show_hotels_hot_deals", true));
        // A new activity shows the stored values, not the defaults.
        settings = settings();
        assertTrue(((Switch) settings.findViewById(R.id.switch1)).isChecked());
        assertFalse(((Switch) settings.findViewById(R.id.switch2)).isChecked());
    }

    @Test
    public void textSizeIsStoredAndAppliedToCastleDescription() {
        SettingsActivity settings = settings();
        TextView large = settings.findViewById(R.id.btnTextSizeLarge);
        large.performClick();
        // The stored font_size is the large button's own text size in pixels, which the
        // description in DetailsActivity later uses as well.
        assertEquals(large.getTextSize(), prefs().getFloat("font_size", 0), 0f);
        settings = settings();
        // The chosen size is marked with full alpha and the other with 0.5.
        assertEquals(1f, settings.findViewById(R.id.btnTextSizeLarge).getAlpha(), 0f);
        assertEquals(0.5f, settings.findViewById(R.id.btnTextSizeSmall).getAlpha(), 0f);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class).putExtra("uid", "budavar");
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        assertEquals(large.getTextSize(), ((TextView) details.findViewById(R.id.description)).getTextSize(), 0f);
    }

    @Test
    public void signOutRowOnlyWhileSignedInAndSignOutClearsUid() {
        View row = (View) settings().findViewById(R.id.btnSignOut).getParent();
        assertEquals(View.GONE, row.getVisibility());

        // Both the FirebaseAuth sign-in and the uid stored in prefs are in place before the row is
        // checked again.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("token", null));
        prefs().edit().putString("firebase_uid", FirebaseAuth.getInstance().getCurrentUser().getUid()).commit();
        SettingsActivity settings = settings();
        View signOut = settings.findViewById(R.id.btnSignOut);
        assertEquals(View.VISIBLE, ((View) signOut.getParent()).getVisibility());
        signOut.performClick();
        // Sign-out leaves firebase_uid as an empty string, signs out of FirebaseAuth and hides the
        // row at once.
        assertEquals("", prefs().getString("firebase_uid", null));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(View.GONE, ((View) signOut.getParent()).getVisibility());
    }

    @Test
    public void changeOfLanguageBringsTheListBack() {
        SettingsActivity settings = settings();
        settings.findViewById(R.id.btnChangeLanguage).performClick();
        // The prefix is emptied and the next screen is MainActivity, whose list offers 8 languages
        // and starts nothing on its own.
        assertEquals("", prefs().getString("prefix", null));
        MainActivity main = next(settings, MainActivity.class);
        assertEquals(8, ((ListView) main.findViewById(R.id.languagesList)).getAdapter().getCount());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
