/*
 * Gives the castle screen tests their shared helpers: opening DetailsActivity with the extras the
 * places list sends, and reading texts from activities, dialogs and list rows. open waits until
 * the review list has an adapter, so the data has loaded before the test reads it. rows lays the
 * list out so its child views exist, and row finds one of those children by author. click idles
 * the main looper after the click, so posted work has run before the test's next assertion.
 */
package com.lanvatia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Opens the castle screen the way the list does, and reads what it shows. */
abstract class DetailsTestBase extends AppTestBase {
    /**
     * The prefix is stored before the build because the screen chooses its language from it, and
     * the uid, from and position extras match a launch from the list.
     */
    static DetailsActivity open(String prefix, String castleId) {
        prefs().edit().putString("prefix", prefix).apply();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class);
        intent.putExtra("uid", castleId).putExtra("from", "list").putExtra("position", 2);
        DetailsActivity a = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        until(() -> list(a).getAdapter() != null);
        return a;
    }

    static ListView list(DetailsActivity a) {
        return a.findViewById(R.id.commentsList);
    }

    /** The review rows as the list lays them out. */
    static ListView rows(DetailsActivity a) {
        ListView l = list(a);
        // A fixed 1000 × 4000 size, measured exactly, gives the list room to create a row view for
        // each of the few reviews.
        int exactly = android.view.View.MeasureSpec.EXACTLY;
        l.measure(android.view.View.MeasureSpec.makeMeasureSpec(1000, exactly),
                android.view.View.MeasureSpec.makeMeasureSpec(4000, exactly));
        l.layout(0, 0, 1000, 4000);
        return l;
    }

    /**
     * Matches on the userName text of the rows already laid out and throws AssertionError when
     * none matches.
     */
    static android.view.View row(ListView l, String author) {
        for (int i = 0; i < l.getChildCount(); i++)
            if (text(l.getChildAt(i), R.id.userName).equals(author)) return l.getChildAt(i);
        throw new AssertionError("no review by " + author);
    }

    static String text(android.view.View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(android.app.Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static String text(Dialog d, int id) {
        return text(d.getWindow().getDecorView(), id);
    }

    static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Idling after the click lets work posted by the click handler run before the test checks the
     * result.
     */
    static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        idle();
    }
}
