// Stand-in for com.facebook.FacebookSdk (Facebook Android SDK; the sign-in service is not rebuilt,
// see StandInUsers). sdkInitialize keeps the application context and, like the real SDK's token
// cache, restores the current AccessToken saved in that context's SharedPreferences.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        AccessToken.restoreCurrentAccessToken(applicationContext);
    }

    /** The context given to sdkInitialize, or null before it. */
    public static synchronized Context getApplicationContext() {
        return applicationContext;
    }
}
