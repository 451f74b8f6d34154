// Stand-in for Fabric (io.fabric.sdk.android.Fabric, the Fabric / Crashlytics SDK).
// Fabric is not served by the package registry; this stand-in only starts the kits the app hands to
// Fabric.with(...) (the app passes Crashlytics from AndroidApplication.onCreate).
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private Fabric() {
    }

    /** Starts each kit with the application context of the given context. */
    public static void with(Context context, Kit... kits) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        for (Kit kit : kits) {
            kit.onStart(appContext);
        }
    }
}
