/*
 * Exercises the castle details screen through its user-facing jobs: showing a castle with its
 * reviews, translations, the route, parking and purchases. Each test opens the screen through
 * DetailsTestBase.open with a language prefix and castle id, then reads its views, dialogs, toasts
 * and started intents. Expected texts and counts rest on the JsonTree data that AppTestBase resets
 * before each test, plus whatever a test puts into it. Work that finishes off the main thread is
 * waited for with until, which idles the main looper between checks.
 */
package com.lanvatia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;

import com.lanvatia.dialogs.BookingComDialog;
import com.lanvatia.dialogs.InfoDialog;
import com.lanvatia.utils.LocalStorage;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubserver.JsonTree;

/** The jobs of the castle screen, each from a castle opened as the list opens it. */
public class DetailsJobsTest extends DetailsTestBase {
    @Test
    public void showsTheCastleWithItsRatingAndReviews() {
        // The Hungarian prefix with budavar gives the seeded castle, whose rating of 4.5 comes
        // from two reviews.
        DetailsActivity a = open("_hu", "budavar");
        assertEquals("Budai Vár", text(a, R.id.name));
        assertTrue(text(a, R.id.description).startsWith("A Duna fölötti Várhegyen"));
        assertEquals(4.5f, ((RatingBar) a.findViewById(R.id.ratingBar)).getRating(), 0.01);
        assertEquals("2 értékelés", text(a, R.id.ratingCount));
        // rows measures and lays out the list so that getChildCount and getChildAt reflect real
        // row views.
        ListView l = rows(a);
        assertEquals(2, l.getChildCount());
        assertEquals("Anna", text(l.getChildAt(0), R.id.userName));
        assertEquals("Szép vár, de sok a turista.", text(l.getChildAt(1), R.id.comment));
        assertEquals(4f, ((RatingBar) l.getChildAt(1).findViewById(R.id.ratingBar)).getRating(), 0.01);

        // Going back must start the places list and carry the position extra 2 that open put on
        // the starting intent.
        a.onBackPressed();
        Intent back = shadowOf(a).getNextStartedActivity();
        assertEquals(PlacesActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(2, back.getIntExtra("position", 0));
    }

    @Test
    public void aStoredTranslationIsFetchedAndAMissingOneMadeAndStored() {
        DetailsActivity fot = open("_en", "fot");
        assertEquals("Károlyi Castle, Fót", text(fot, R.id.name));
        assertTrue(text(fot, R.id.description).startsWith("The Karolyi castle of Fot is a classicist mansion"));
        String annulled = "The Karolyi castle of Fot, whose sale was annulled.";
        // Replacing the stored English translation and opening the screen again shows the new
        // text, so the description is read from the tree on each open.
        JsonTree.put("translation/hu/fot/en/description", annulled);
        assertEquals(annulled, text(open("_en", "fot"), R.id.description));

        // German has no stored translation for budavar, so the shown text is made on opening;
        // until then waits for the background write of that same text under the translation path.
        DetailsActivity budavar = open("_de", "budavar");
        String shown = text(budavar, R.id.description);
        assertTrue(shown, shown.startsWith("The königlich Burg on Burg Hill"));
        until(() -> JsonTree.get("translation/hu/budavar/de/description") != null);
        assertEquals(shown, JsonTree.get("translation/hu/budavar/de/description"));
    }

    @Test
    public void routeShowsHotDealsFirstWhenOnAndDirectionsAtOnceWhenOff() {
        // With the hot deals preference at its default, the route button first shows the deals
        // dialog and starts nothing; closing the dialog launches the maps view intent with the
        // castle's coordinates as destination.
        DetailsActivity a = open("_hu", "budavar");
        a.findViewById(R.id.btnRoute).performClick();
        assertTrue(latest() instanceof BookingComDialog);
        assertNull(shadowOf(a).getNextStartedActivity());
        click(latest(), R.id.closeDialog);
        Intent route = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        assertEquals("https://maps.google.com/maps?daddr=47.4962,19.0396", route.getDataString());

        // With the preference off, the route intent starts at once and no deals dialog is shown.
        prefs().edit().putBoolean("show_hotels_hot_deals", false).apply();
        DetailsActivity b = open("_hu", "visegrad");
        b.findViewById(R.id.btnRoute).performClick();
        assertFalse(latest() instanceof BookingComDialog);
        assertEquals("https://maps.google.com/maps?daddr=47.7925,18.9820", shadowOf(b).getNextStartedActivity().getDataString());
    }

    @Test
    public void parkingPlacesNearTheCastleAreListed() {
        // The parking button makes parkingText visible and fills it with one place per line, with
        // a marker on the places reported as open.
        DetailsActivity a = open("_hu", "budavar");
        a.findViewById(R.id.btnParking).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.parkingText).getVisibility());
        assertEquals("Disz ter parking, Disz ter, Budapest (most nyitva)\n"
                + "Clark Adam ter garage, Clark Adam ter 1, Budapest (most nyitva)\n"
                + "Deli station P+R, Alkotas utca, Budapest", text(a, R.id.parkingText));
    }

    @Test
    public void purchasesAnsweredUnpaidTellTheUserAndUnlockNothing() {
        // Marking the quiz answered keeps the quiz dialog out of the latest-dialog slot, and a
        // step threshold of 1 makes this first open show the donation prompt.
        prefs().edit().putBoolean("quizbudavarAnswered", true).apply();
        LocalStorage.setNumberOfUserStepsBreaking(1);
        DetailsActivity a = open("_hu", "budavar");
        // The donation purchase ends unpaid, so until waits for the first toast before the next
        // attempt starts.
        click(latest(), R.id.btnDonate);
        until(() -> ShadowToast.shownToastCount() == 1);
        // The subscribe button in the special content dialog makes a second attempt; it also
        // fails, the second toast carries the failure text and premium stays false.
        a.findViewById(R.id.btnSpecialContent).performClick();
        click((InfoDialog) latest(), R.id.buttonSubscribe);
        until(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("A vásárlás nem sikerült", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("premium", false));
    }
}
