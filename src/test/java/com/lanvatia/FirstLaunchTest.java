/*
 * Launches the app's entry screen with nothing stored and checks that it moves to MainActivity,
 * which lists 8 languages, and that neither screen starts anything further.
 */
package com.lanvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A first launch, with no language stored, ends on the language list. */
public class FirstLaunchTest extends AppTestBase {
    @Test
    public void firstLaunchEndsOnLanguageList() {
        CountriesActivity launcher = Robolectric.buildActivity(CountriesActivity.class).setup().get();
        MainActivity main = next(launcher, MainActivity.class);
        assertEquals(8, ((ListView) main.findViewById(R.id.languagesList)).getAdapter().getCount());
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
