// Stand-in for com.facebook.FacebookRequestError (Facebook Android SDK; the Graph API is not rebuilt,
// see StandInUsers). Carried by a GraphResponse when the stand-in Graph request fails.
package com.facebook;

public final class FacebookRequestError {

    private final String errorMessage;

    public FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "FacebookRequestError: " + errorMessage;
    }
}
