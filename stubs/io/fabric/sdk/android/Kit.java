// Stand-in for Fabric's kit base class (Fabric / Crashlytics SDK, io.fabric.sdk.android).
// Fabric is not served by the package registry, so the app compiles and runs against this small
// stand-in: a kit is something Fabric.with(...) starts once with the application's context.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {

    /** Called by Fabric.with for every kit it is given. */
    protected abstract void onStart(Context context);
}
