// Stand-in for com.facebook.login.LoginResult (Facebook Android SDK; the sign-in service is not
// rebuilt, see com.facebook.StandInUsers). What LoginManager hands to FacebookCallback.onSuccess.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
