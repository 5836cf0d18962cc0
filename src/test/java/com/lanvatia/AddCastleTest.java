/*
 * Robolectric tests of the flow for suggesting a new castle, started from the castle list and from
 * the map. Clicking the add button opens a login dialog when no firebase_uid is stored. Its Google
 * or Facebook button starts a login activity for a result, which signIn plays and returns to the
 * host. The add dialog then writes the suggestion into the stub database tree under new_castle,
 * the country and the uid. The tests check the toasts, the preferences written by sign-in, which
 * dialogs stay visible, and the stored fields.
 */
package com.lanvatia;

import static com.lanvatia.PlacesListTest.openList;
import static com.lanvatia.PlacesListTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;

import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.SignInActivity;
import com.lanvatia.dialogs.AddNewCastleDialog;
import com.lanvatia.dialogs.LoginDialog;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.JsonTree;

/** Suggesting a castle from the list and from the map: sign-in, refusal, storage. */
public class AddCastleTest extends AppTestBase {

    /** Plays the login screen the host started for a result: a name, "Sign in", its result back to the host. */
    static void signIn(Activity host, Class<? extends Activity> screen, String name) {
        // Fails if the host started no activity for a result. The component check makes sure the
        // expected provider's screen was launched.
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(screen.getName(), request.intent.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(screen, request.intent).setup().get();
        // Relies on the login screen's root layout: the name field is the first child and the
        // sign-in button the second.
        ViewGroup form = (ViewGroup) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(name);
        form.getChildAt(1).performClick();
        // The click must finish the login screen. Its result code and data are then delivered to
        // the host as if the system returned them.
        assertTrue(login.isFinishing());
        shadowOf(host).receiveResult(request.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    /** Types and sends a suggestion; gives what was stored for the user (time -> castle), or null. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> send(AddNewCastleDialog add, String title, String body, String uid) {
        ((EditText) add.findViewById(R.id.reviewTitle)).setText(title);
        ((EditText) add.findViewById(R.id.reviewBody)).setText(body);
        // idle() runs the pending main-looper work, so the write and the follow-up toast have
        // happened before the tree is read.
        add.findViewById(R.id.dialogButtonWrite).performClick();
        idle();
        // The path always uses "hu" as the country, even in the map test where the prefix is
        // "_en". The result is null when nothing was stored for this uid.
        return (Map<String, Object>) JsonTree.get("new_castle/hu/" + uid);
    }

    static ViewGroup content(Activity a) {
        // The activity's root view, the first child of the android.R.id.content frame.
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void offlineOnlyAToast() {
        PlacesActivity a = openList();
        PlacesListTest.offline();
        // Clearing earlier dialogs makes the null check below prove that the click opened none.
        ShadowDialog.reset();
        a.findViewById(R.id.btnAddCastle).performClick();
        assertEquals("No Internet connection", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void googleSignInFromListThenSuggestionIsStored() {
        // The coordinates are stored as strings and come back in the suggestion as "lat, lon"
        // joined by a comma and a space.
        prefs().edit().putString("previousLocationLat", "47.61").putString("previousLocationLon", "19.12").apply();
        PlacesActivity a = openList();
        a.findViewById(R.id.btnAddCastle).performClick();
        LoginDialog login = shown(LoginDialog.class);
        // The Hungarian title shows the texts following the default prefix, since no "prefix"
        // preference is set in this test.
        assertEquals("Vár hozzáadásához jelentkezz be", ((android.widget.TextView) login.findViewById(R.id.loginTitle)).getText().toString());
        login.findViewById(R.id.loginGoogleButton).performClick();
        signIn(a, SignInActivity.class, "Kata");
        // until waits for the asynchronous sign-in completion to replace the login dialog with the
        // add dialog.
        until(() -> ShadowDialog.getLatestDialog() instanceof AddNewCastleDialog);
        assertFalse(login.isShowing());
        String uid = prefs().getString("firebase_uid", "");
        assertFalse(uid.isEmpty());
        // The name typed on the login screen becomes the display name saved under "userName".
        assertEquals("Kata", prefs().getString("userName", ""));

        AddNewCastleDialog add = shown(AddNewCastleDialog.class);
        Map<String, Object> stored = send(add, "Kisvár", "Near the lake", uid);
        // Exactly one suggestion is stored for the user. Its key is the submit time, so the test
        // takes the only value instead of looking it up by key.
        assertEquals(1, stored.size());
        Map<?, ?> castle = (Map<?, ?>) stored.values().iterator().next();
        assertEquals("Kisvár", castle.get("title"));
        assertEquals("Near the lake", castle.get("body"));
        assertEquals("47.61, 19.12", castle.get("coordinates"));
        assertFalse(add.isShowing());
        assertEquals("Köszönjük! Ellenőrizzük a beküldött várat.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyTitleIsRefused() {
        // A stored uid counts as signed in, so the add dialog opens directly without the login
        // dialog.
        prefs().edit().putString("firebase_uid", "u9").apply();
        PlacesActivity a = openList();
        a.findViewById(R.id.btnAddCastle).performClick();
        AddNewCastleDialog add = shown(AddNewCastleDialog.class);
        // A title of only spaces is rejected: nothing is stored, the dialog stays open and the
        // title field shows an error.
        assertNull(send(add, "  ", "A tower by the road", "u9"));
        assertTrue(add.isShowing());
        assertNotNull(((EditText) add.findViewById(R.id.reviewTitle)).getError());
    }

    @Test
    public void googleSignInLeftWithBackStoresNothing() {
        PlacesActivity a = openList();
        a.findViewById(R.id.btnAddCastle).performClick();
        LoginDialog login = shown(LoginDialog.class);
        login.findViewById(R.id.loginGoogleButton).performClick();
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        // A cancelled result with no data stands in for the user pressing back on the Google
        // screen.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("CONNECTION ERROR", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("firebase_uid"));
        // The failure leaves the login dialog open so that the user can try again.
        assertTrue(login.isShowing());
    }

    @Test
    public void facebookSignInFromMapThenSuggestionIsStored() {
        // With the "_en" prefix the texts, including the closing toast, come out in English.
        prefs().edit().putString("prefix", "_en").apply();
        MapActivity m = Robolectric.buildActivity(MapActivity.class).setup().get();
        // In the map layout, the second child of the root view is the add button.
        content(m).getChildAt(1).performClick();
        shown(LoginDialog.class).findViewById(R.id.loginFbButton).performClick();
        signIn(m, FacebookActivity.class, "Zsófi");
        until(() -> ShadowDialog.getLatestDialog() instanceof AddNewCastleDialog);
        String uid = prefs().getString("firebase_uid", "");
        assertFalse(uid.isEmpty());
        // An empty body is accepted, unlike an empty title.
        Map<String, Object> stored = send(shown(AddNewCastleDialog.class), "Tower", "", uid);
        assertEquals("Tower", ((Map<?, ?>) stored.values().iterator().next()).get("title"));
        assertEquals("Thank you! We will check the castle you sent.", ShadowToast.getTextOfLatestToast());
    }

}
