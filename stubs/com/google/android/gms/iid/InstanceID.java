// Stand-in for com.google.android.gms.iid.InstanceID (play-services-gcm, which the package registry does
// not serve; Google's push service is not rebuilt). getToken hands back a push registration token
// without a network: a random instance id made once per app install plus a random part per
// (sender, scope), kept in the app's SharedPreferences so the same install always gets the same
// token. As with the real service, a missing sender id or scope is an IOException.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.security.SecureRandom;

public class InstanceID {

    static final String PREFS = "com.google.android.gms.stand_in.InstanceID";
    private static final String KEY_ID = "id";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    /** The registration token for this install, sender (authorizedEntity) and scope. */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.trim().length() == 0) {
            throw new IOException("INVALID_SENDER");
        }
        if (scope == null || scope.trim().length() == 0) {
            throw new IOException("INVALID_SCOPE");
        }
        synchronized (InstanceID.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String key = "token|" + authorizedEntity + "|" + scope;
            String token = prefs.getString(key, null);
            if (token == null) {
                String id = prefs.getString(KEY_ID, null);
                if (id == null) {
                    id = randomHex(8);
                }
                token = id + ":" + randomHex(32);
                prefs.edit().putString(KEY_ID, id).putString(key, token).commit();
            }
            return token;
        }
    }

    private static String randomHex(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        StringBuilder hex = new StringBuilder();
        for (byte b : random) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
