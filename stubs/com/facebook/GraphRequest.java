// Stand-in for com.facebook.GraphRequest (Facebook Android SDK; the Graph API is not rebuilt, see
// StandInUsers). Answers "me" and "my friends" for the stand-in user the token belongs to, from the
// users file, on the main thread as the real executeAsync does. A null, expired or unknown token
// answers a null object/array and a GraphResponse carrying an error.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    /** Fields "me" answers when the request names none (as the Graph API's default). */
    private static final String DEFAULT_ME_FIELDS = "id,name";

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback objectCallback;
    private final GraphJSONArrayCallback arrayCallback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback objectCallback,
                         GraphJSONArrayCallback arrayCallback) {
        this.accessToken = accessToken;
        this.objectCallback = objectCallback;
        this.arrayCallback = arrayCallback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback, null);
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, null, callback);
    }

    /** "fields" (comma-separated) limits what "me" answers. */
    public void setParameters(Bundle parameters) {
        this.parameters = parameters != null ? parameters : new Bundle();
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                execute();
            }
        });
    }

    private void execute() {
        JSONObject user = null;
        FacebookRequestError error = null;
        StandInUsers users = null;
        if (accessToken == null) {
            error = new FacebookRequestError("An active access token must be used");
        } else if (accessToken.isExpired()) {
            error = new FacebookRequestError("The access token has expired");
        } else {
            try {
                users = StandInUsers.load();
                user = users.findByToken(accessToken.getToken());
                if (user == null) {
                    error = new FacebookRequestError("Invalid OAuth access token");
                }
            } catch (FacebookException e) {
                error = new FacebookRequestError(e.getMessage());
            }
        }
        if (objectCallback != null) {
            JSONObject me = error == null ? select(user) : null;
            objectCallback.onCompleted(me, new GraphResponse(me, null, error));
        } else if (arrayCallback != null) {
            JSONArray friends = error == null ? users.friendsOf(user) : null;
            JSONObject page = null;
            if (friends != null) {
                page = new JSONObject();
                try {
                    page.put("data", friends);
                } catch (JSONException e) {
                    throw new FacebookException("Cannot build friends page", e);
                }
            }
            arrayCallback.onCompleted(friends, new GraphResponse(page, friends, error));
        }
    }

    private JSONObject select(JSONObject user) {
        String fields = parameters.getString("fields");
        if (fields == null || fields.trim().length() == 0) {
            fields = DEFAULT_ME_FIELDS;
        }
        JSONObject me = new JSONObject();
        for (String field : fields.split(",")) {
            String name = field.trim();
            // The users file keeps the token and friend ids; neither is a profile field.
            if (name.length() > 0 && user.has(name) && !name.equals("token") && !name.equals("friends")) {
                try {
                    me.put(name, user.opt(name));
                } catch (JSONException e) {
                    throw new FacebookException("Bad field " + name, e);
                }
            }
        }
        return me;
    }
}
