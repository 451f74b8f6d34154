// Stand-in for com.facebook.AccessToken (Facebook Android SDK; the sign-in service is not rebuilt,
// see StandInUsers). Holds the current token of the stand-in user, saved in the SharedPreferences of
// the context given to FacebookSdk.sdkInitialize so that a restart still has it, as the real SDK's
// token cache does. Tokens live 60 days; refreshCurrentAccessTokenAsync renews lastRefresh/expiry.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

public final class AccessToken {

    private static final String TAG = "FacebookStandIn";
    static final String PREFS = "com.facebook.stand_in.AccessToken";
    static final String PREFS_KEY = "current";
    static final long LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    private static AccessToken current;

    private final String token;
    private final String userId;
    private final Date expires;
    private final Date lastRefresh;

    public AccessToken(String token, String userId, Date expires, Date lastRefresh) {
        this.token = token;
        this.userId = userId;
        this.expires = expires;
        this.lastRefresh = lastRefresh;
    }

    /** A new token for the user, refreshed now and expiring in 60 days (stand-in helper). */
    public static AccessToken issue(String token, String userId) {
        Date now = new Date();
        return new AccessToken(token, userId, new Date(now.getTime() + LIFETIME_MS), now);
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    /** Sets (or with null clears) the current token and its saved copy. */
    public static synchronized void setCurrentAccessToken(AccessToken token) {
        current = token;
        Context context = FacebookSdk.getApplicationContext();
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        if (token == null) {
            editor.remove(PREFS_KEY);
        } else {
            try {
                JSONObject saved = new JSONObject();
                saved.put("token", token.token);
                saved.put("userId", token.userId);
                saved.put("expires", token.expires.getTime());
                saved.put("lastRefresh", token.lastRefresh.getTime());
                editor.putString(PREFS_KEY, saved.toString());
            } catch (JSONException e) {
                Log.e(TAG, "cannot save token " + e);
            }
        }
        editor.apply();
    }

    /** Called by FacebookSdk.sdkInitialize: the current token is the saved one, or none. */
    static synchronized void restoreCurrentAccessToken(Context context) {
        current = null;
        String saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREFS_KEY, null);
        if (saved == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(saved);
            current = new AccessToken(json.getString("token"), json.getString("userId"),
                    new Date(json.getLong("expires")), new Date(json.getLong("lastRefresh")));
        } catch (JSONException e) {
            Log.e(TAG, "saved token unreadable, signed out " + e);
        }
    }

    /**
     * Renews the current token on the main thread, as the real SDK does after a network round trip.
     * A token whose stand-in user is gone from the users file (or no file) stays as it was.
     */
    public static void refreshCurrentAccessTokenAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken token = getCurrentAccessToken();
                if (token == null) {
                    return;
                }
                try {
                    if (StandInUsers.load().findByToken(token.token) != null) {
                        setCurrentAccessToken(issue(token.token, token.userId));
                    } else {
                        Log.e(TAG, "refresh failed: token " + token.token + " belongs to no stand-in user");
                    }
                } catch (FacebookException e) {
                    Log.e(TAG, "refresh failed " + e.getMessage());
                }
            }
        });
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Date getExpires() {
        return expires;
    }

    public Date getLastRefresh() {
        return lastRefresh;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }

    @Override
    public String toString() {
        return "AccessToken{user " + userId + ", expires " + expires + "}";
    }
}
