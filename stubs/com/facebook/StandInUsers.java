// Part of the stand-in for the Facebook Android SDK (com.facebook). Facebook's sign-in service is not
// rebuilt, so the stand-in signs in users listed in an editable settings file instead:
// System property "facebook.users" (default "stubs/facebook_users.json", relative to the project root):
//   {"signed_in":"10001","users":[{"id","name","gender","email","token","friends":[ids]}, ...]}
// The user who signs in is System property "facebook.user" when set, else "signed_in".
// The file is read on every use, so edits show on the next sign-in or Graph request.
package com.facebook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class StandInUsers {

    public static final String FILE_PROPERTY = "facebook.users";
    public static final String USER_PROPERTY = "facebook.user";
    public static final String DEFAULT_FILE = "stubs/facebook_users.json";

    private final JSONObject settings;

    private StandInUsers(JSONObject settings) {
        this.settings = settings;
    }

    public static File file() {
        return new File(System.getProperty(FILE_PROPERTY, DEFAULT_FILE));
    }

    /** Reads the users file; an unreadable or malformed file is a FacebookException. */
    public static StandInUsers load() {
        File file = file();
        try {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
                return new StandInUsers(new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
            } finally {
                in.close();
            }
        } catch (IOException | JSONException e) {
            throw new FacebookException("Facebook stand-in users file " + file.getAbsolutePath()
                    + " cannot be read: " + e.getMessage(), e);
        }
    }

    /** The id of the user who signs in: System property "facebook.user", else the file's "signed_in". */
    public String signInId() {
        String id = System.getProperty(USER_PROPERTY);
        return id != null ? id : settings.optString("signed_in", "");
    }

    public JSONObject findById(String id) {
        JSONArray users = users();
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (user != null && user.optString("id").equals(id)) {
                return user;
            }
        }
        return null;
    }

    public JSONObject findByToken(String token) {
        JSONArray users = users();
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (user != null && token != null && token.equals(user.optString("token", null))) {
                return user;
            }
        }
        return null;
    }

    /** The user's friends in file order: those on the user's list and those listing the user. */
    public JSONArray friendsOf(JSONObject user) {
        String id = user.optString("id");
        JSONArray own = user.optJSONArray("friends");
        JSONArray users = users();
        JSONArray friends = new JSONArray();
        for (int i = 0; i < users.length(); i++) {
            JSONObject other = users.optJSONObject(i);
            if (other == null || other.optString("id").equals(id)) {
                continue;
            }
            if (contains(own, other.optString("id")) || contains(other.optJSONArray("friends"), id)) {
                JSONObject friend = new JSONObject();
                try {
                    friend.put("id", other.optString("id"));
                    friend.put("name", other.optString("name"));
                } catch (JSONException e) {
                    throw new FacebookException("Bad stand-in user " + other, e);
                }
                friends.put(friend);
            }
        }
        return friends;
    }

    private JSONArray users() {
        JSONArray users = settings.optJSONArray("users");
        return users != null ? users : new JSONArray();
    }

    private static boolean contains(JSONArray ids, String id) {
        if (ids == null) {
            return false;
        }
        for (int i = 0; i < ids.length(); i++) {
            if (id.equals(ids.optString(i))) {
                return true;
            }
        }
        return false;
    }
}
