// Stand-in for com.facebook.FacebookCallback (Facebook Android SDK; the sign-in service is not
// rebuilt, see StandInUsers). LoginManager calls it with the result of the stand-in sign-in.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
