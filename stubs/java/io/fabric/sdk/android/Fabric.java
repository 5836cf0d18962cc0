// Stand-in for Fabric's kit starter: with() keeps the kits it was given and returns the instance.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    private static Fabric instance;

    private final Crashlytics[] kits;

    private Fabric(Crashlytics[] kits) {
        this.kits = kits;
    }

    public static synchronized Fabric with(Context context, Crashlytics... kits) {
        instance = new Fabric(kits);
        Log.d("Fabric", "started with " + kits.length + " kit(s)");
        return instance;
    }
}
