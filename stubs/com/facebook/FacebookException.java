// Stand-in for com.facebook.FacebookException (Facebook Android SDK; the sign-in service is not
// rebuilt, see StandInUsers). Handed to FacebookCallback.onError when the stand-in sign-in fails.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }

    public FacebookException(String message, Throwable cause) {
        super(message, cause);
    }
}
