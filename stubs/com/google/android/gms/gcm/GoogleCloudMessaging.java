// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (play-services-gcm, which the package
// registry does not serve). Only the scope constant RegistrationIntentService passes to
// InstanceID.getToken; see InstanceID for the push registration stand-in.
package com.google.android.gms.gcm;

public final class GoogleCloudMessaging {

    /** Scope of a push registration token. */
    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }
}
