/*
 * Checks the rules behind the castle screen's jobs: the limit on free comment translations, which
 * castle info sections appear, when the quiz shows, and how often free users are prompted.
 * addReview seeds reviews straight into JsonTree without touching the stored rating aggregate, so
 * the screen's counts and the stored aggregate can disagree. shown counts every dialog of a type
 * shown so far in the test, which lets a test check that a dialog never appeared.
 */
package com.lanvatia;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvatia.dialogs.CastleInfoDialog;
import com.lanvatia.dialogs.CommentDialog;
import com.lanvatia.dialogs.DonateUsDialog;
import com.lanvatia.dialogs.DownloadProDialog;
import com.lanvatia.dialogs.QuizDialog;
import com.lanvatia.dialogs.UnlockPremiumDialog;
import com.lanvatia.utils.LocalStorage;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubserver.JsonTree;

/** The rules the castle screen's jobs rest on. */
public class DetailsRulesTest extends DetailsTestBase {
    /**
     * Each review is keyed by the uid under castles/hu/budavar, and its authorName is the same
     * uid. Every review gets rating 3.0, and the castles-ratings aggregate is left untouched.
     */
    static void addReview(String uid, String body) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("datetime", 1720000000000L);
        r.put("body", body);
        r.put("rating", 3.0);
        r.put("authorName", uid);
        JsonTree.put("castles/hu/budavar/" + uid, r);
    }

    /**
     * Counts every dialog of the given type shown so far in this test, not only the latest one.
     */
    static long shown(Class<?> type) {
        return ShadowDialog.getShownDialogs().stream().filter(type::isInstance).count();
    }

    @Test
    public void threeCommentTranslationsAreFreeThenDownloadPro() {
        addReview("u7", "The royal palace.");
        addReview("u8", "A great church.");
        addReview("u9", "Nice view.");
        DetailsActivity a = open("_hu", "budavar");
        // Five reviews, the two seeded plus the three added, are counted from the reviews
        // themselves, while the stored counter stays at 2.
        assertEquals("5 értékelés", text(a, R.id.ratingCount));
        // Signed out, the disagreeing stored rating is left as it is.
        assertEquals(2L, ((Map<?, ?>) JsonTree.get("castles-ratings/hu/budavar/rating")).get("counter"));
        ListView l = rows(a);
        // Translating the first row replaces its comment in place and disables its button, and
        // tapping the row then opens CommentDialog with the translated text.
        l.getChildAt(0).findViewById(R.id.translateBtn).performClick();
        assertEquals("A szép vár with a nagyszerű kilátás over the Danube.", text(l.getChildAt(0), R.id.comment));
        assertFalse(l.getChildAt(0).findViewById(R.id.translateBtn).isEnabled());
        l.getChildAt(0).performClick();
        assertEquals("A szép vár with a nagyszerű kilátás over the Danube.", text(latest(), R.id.commentText));
        assertTrue(latest() instanceof CommentDialog);
        // A text the translation leaves as it is does not count.
        for (int i = 1; i < 4; i++) l.getChildAt(i).findViewById(R.id.translateBtn).performClick();
        assertEquals("The királyi palota.", text(l.getChildAt(2), R.id.comment));
        assertEquals(3, prefs().getInt("count_trial_translate", 0));
        assertEquals(0, shown(DownloadProDialog.class));
        // The fourth counted attempt is refused: DownloadProDialog shows and the comment keeps its
        // original text.
        l.getChildAt(4).findViewById(R.id.translateBtn).performClick();
        assertTrue(latest() instanceof DownloadProDialog);
        assertEquals("Nice view.", text(l.getChildAt(4), R.id.comment));

        // The translated row, scrolled away and reused for another review, can translate that one.
        View reused = l.getAdapter().getView(4, l.getChildAt(0), l);
        assertTrue(reused.findViewById(R.id.translateBtn).isEnabled());
        assertNotEquals(a.getResources().getColor(R.color.greenTheme),
                ((TextView) reused.findViewById(R.id.comment)).getCurrentTextColor());
    }

    @Test
    public void castleInfoShowsOnlyTheKnownSections() {
        // Visegrád has an address and opening hours but no phone, so the phone section is hidden.
        DetailsActivity a = open("_hu", "visegrad");
        a.findViewById(R.id.btnInfo).performClick();
        Dialog info = latest();
        assertTrue(info instanceof CastleInfoDialog);
        assertEquals(View.VISIBLE, info.findViewById(R.id.infoAddressLayout).getVisibility());
        assertEquals("Várhegy, 2025 Visegrád", text(info, R.id.addressText));
        assertEquals(View.GONE, info.findViewById(R.id.infoPhoneLayout).getVisibility());
        assertEquals("Mon-Sun", text(info, R.id.hoursDaysText));
        assertEquals("9:00-17:00", text(info, R.id.hoursNumbersText));
    }

    @Test
    public void theQuizShowsUntilAnswered() {
        // The first open shows QuizDialog, and answering No stores quizbudavarAnswered; opening
        // another castle adds no quiz, so exactly one was ever shown.
        open("_hu", "budavar");
        assertTrue(latest() instanceof QuizDialog);
        click(latest(), R.id.buttonNo);
        assertTrue(prefs().getBoolean("quizbudavarAnswered", false));
        open("_hu", "visegrad");
        assertEquals(1, shown(QuizDialog.class));
    }

    @Test
    public void freeUsersArePromptedEverySoManyStepsAndNoAddsTwo() {
        // The threshold starts at 5 from AppTestBase, so opens 1 to 4 show nothing and the fifth
        // shows DonateUsDialog. Answering No raises the threshold to 7, so six more opens show
        // nothing and the seventh shows UnlockPremiumDialog.
        prefs().edit().putBoolean("quizbudavarAnswered", true).apply();
        for (int i = 0; i < 4; i++) open("_hu", "budavar");
        assertEquals(0, shown(DonateUsDialog.class));
        open("_hu", "budavar");
        assertTrue(latest() instanceof DonateUsDialog);
        click(latest(), R.id.btnNoHelp);
        assertEquals(7, LocalStorage.getNumberOfUserStepsBreaking());
        for (int i = 0; i < 6; i++) open("_hu", "budavar");
        assertEquals(0, shown(UnlockPremiumDialog.class));
        open("_hu", "budavar");
        assertTrue(latest() instanceof UnlockPremiumDialog);
    }
}
