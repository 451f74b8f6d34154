// Stand-in for com.facebook.share.model.ShareContent (Facebook Android SDK; sharing to Facebook is
// not rebuilt, see ShareDialog). Base of the content ShareDialog.show takes.
package com.facebook.share.model;

import android.net.Uri;

public abstract class ShareContent {

    private final Uri contentUrl;

    protected ShareContent(Uri contentUrl) {
        this.contentUrl = contentUrl;
    }

    public Uri getContentUrl() {
        return contentUrl;
    }
}
