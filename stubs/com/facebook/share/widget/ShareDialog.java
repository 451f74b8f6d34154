// Stand-in for com.facebook.share.widget.ShareDialog (Facebook Android SDK). Sharing to Facebook is not
// rebuilt: show() records what would be posted instead of opening Facebook's dialog. Each share is
// appended as one JSON line {"title","description","content_url","image_url","user_id","time"} to
// "facebook_shares.txt" in the activity's files dir, and the last shared content stays reachable
// through getLastSharedContent() (for the life of the process).
package com.facebook.share.widget;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class ShareDialog {

    public static final String SHARES_FILE = "facebook_shares.txt";
    private static final String TAG = "FacebookStandIn";

    private static ShareContent lastSharedContent;

    private ShareDialog() {
    }

    public static void show(Activity activity, ShareContent content) {
        synchronized (ShareDialog.class) {
            lastSharedContent = content;
        }
        JSONObject line = new JSONObject();
        try {
            line.put("content_url", text(content.getContentUrl()));
            if (content instanceof ShareLinkContent) {
                ShareLinkContent link = (ShareLinkContent) content;
                line.put("title", link.getContentTitle() != null ? link.getContentTitle() : "");
                line.put("description", link.getContentDescription() != null ? link.getContentDescription() : "");
                line.put("image_url", text(link.getImageUrl()));
            }
            AccessToken token = AccessToken.getCurrentAccessToken();
            line.put("user_id", token != null ? token.getUserId() : "");
            line.put("time", System.currentTimeMillis());
        } catch (JSONException e) {
            Log.e(TAG, "cannot record share " + e);
            return;
        }
        File file = new File(activity.getFilesDir(), SHARES_FILE);
        try {
            OutputStream out = new FileOutputStream(file, true);
            try {
                out.write((line.toString() + "\n").getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + file + ": " + e);
        }
    }

    /** The content of the last show() in this process, or null. */
    public static synchronized ShareContent getLastSharedContent() {
        return lastSharedContent;
    }

    private static String text(Uri uri) {
        return uri != null ? uri.toString() : "";
    }
}
