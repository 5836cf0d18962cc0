/*
 * Runs the app outside a device: main() hands this class to JUnit, and the one test starts the
 * stub server and opens CountriesActivity. Robolectric only records the activities a screen
 * starts, so the test builds each next one itself. It then prints the last screen's size and
 * visible texts and tries to save a PNG of it.
 */
package com.lanvatia.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvatia.CountriesActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/** README's start: launches the app under Robolectric and plays the system's part between its screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Start {
    /**
     * The exit code is 0 only when the run succeeded; each failure's trace is printed first.
     */
    public static void main(String[] args) {
        Result r = new JUnitCore().run(Start.class);
        for (Failure f : r.getFailures()) System.out.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        StubServer.start();
        Activity a = Robolectric.buildActivity(CountriesActivity.class).setup().get();
        // At most 10 hops, so screens that keep starting each other cannot loop forever; no
        // intent, an intent without a component, or one outside com.lanvatia. ends the chain.
        for (int hop = 0; hop < 10; hop++) {
            // Idling first lets a screen start its successor from posted work as well as from
            // setup.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(a).getNextStartedActivity();
            if (next == null || next.getComponent() == null
                    || !next.getComponent().getClassName().startsWith("com.lanvatia.")) break;
            System.out.println("-> " + next.getComponent().getShortClassName());
            // Built from the recorded intent, so the next activity gets its extras.
            a = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        }
        shadowOf(Looper.getMainLooper()).idle();
        View decor = a.getWindow().getDecorView();
        // w360dp-h640dp at xxhdpi, 3 px per dp, gives a 1080 × 1920 px screen; the decor's
        // laid-out size is printed.
        System.out.println("Screen: " + a.getClass().getName() + " " + decor.getWidth() + "x" + decor.getHeight());
        print(decor);
        // Drawing uses the class's native graphics mode; any failure, such as a zero-size decor
        // that createBitmap rejects, is printed and the run goes on.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(b));
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
            System.out.println("Wrote target/start.png");
        } catch (Throwable t) {
            System.out.println("No PNG (rendering failed here): " + t);
        }
        StubServer.stop();
    }

    private static void print(View v) {
        // A view that is not VISIBLE is skipped with all its children, so only texts on screen are
        // printed, depth first in child order.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
