// Stand-in for com.facebook.login.LoginManager (Facebook Android SDK). Facebook's sign-in service is
// not rebuilt: logInWithReadPermissions signs in the stand-in user of com.facebook.StandInUsers
// (System property "facebook.user", else the users file's "signed_in"; an empty "facebook.user"
// means the user closes the dialog, i.e. a cancel) without showing a dialog. As in the real flow,
// the result comes back later on the main thread as an activity result through the CallbackManager
// given to registerCallback: the current AccessToken is set, then the callback gets onSuccess
// (or onCancel, or onError for a user missing from the file).
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.StandInUsers;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    /** Request code of the stand-in login "activity result". */
    static final int LOGIN_REQUEST_CODE = 0xFACE;
    static final String EXTRA_USER_ID = "com.facebook.stand_in.user_id";
    static final String EXTRA_PERMISSIONS = "com.facebook.stand_in.permissions";

    private static LoginManager instance;

    /** The manager of the last registerCallback; the login result is delivered through it. */
    private CallbackManager callbackManager;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                finishLogIn(resultCode, data, callback);
                return true;
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        String userId = System.getProperty(StandInUsers.USER_PROPERTY);
        final int resultCode = userId != null && userId.length() == 0 ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
        final Intent data = new Intent();
        data.putExtra(EXTRA_USER_ID, userId);
        data.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
        final CallbackManager target = callbackManager;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target == null || !target.onActivityResult(LOGIN_REQUEST_CODE, resultCode, data)) {
                    // Nobody registered a callback: the sign-in still takes place.
                    finishLogIn(resultCode, data, null);
                }
            }
        });
    }

    /** Clears the current AccessToken and its saved copy. */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void finishLogIn(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode != Activity.RESULT_OK) {
            if (callback != null) {
                callback.onCancel();
            }
            return;
        }
        AccessToken token;
        try {
            StandInUsers users = StandInUsers.load();
            String userId = data.getStringExtra(EXTRA_USER_ID);
            if (userId == null) {
                userId = users.signInId();
            }
            JSONObject user = users.findById(userId);
            if (user == null) {
                throw new FacebookException("No stand-in Facebook user \"" + userId + "\" in " + StandInUsers.file());
            }
            token = AccessToken.issue(user.optString("token"), userId);
        } catch (FacebookException e) {
            if (callback != null) {
                callback.onError(e);
            }
            return;
        }
        AccessToken.setCurrentAccessToken(token);
        if (callback != null) {
            callback.onSuccess(new LoginResult(token));
        }
    }
}
