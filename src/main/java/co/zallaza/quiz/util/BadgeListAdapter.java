/*
 * Binds a JSON array of badge definitions to list rows that show a title, a text and an image
 * loaded from files/images in app storage. Earned badges are drawn fully opaque on the unlocked
 * background, and the rest are dimmed to 60% on the locked one. A badge counts as earned when its
 * "id" is in the earned set given to the constructor. Rows are recycled through a ViewHolder kept
 * as the view tag, so view lookups and font setup run once for each inflated row.
 */
package co.zallaza.quiz.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.zallaza.quiz.politiquiz.AndroidApplication;
import co.zallaza.quiz.politiquiz.R;

import java.io.File;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class BadgeListAdapter extends BaseAdapter {
    public final static String TAG = "WATCH_ADAPTER";

    private Context mContext;
    private JSONArray mBadges;
    private int mLayout;
    private Typeface mHeadingFont;
    private Typeface mTextFont;
    private String mPackageName;
    private HashSet<String> mEarned;
    private File mFilesDir;

    /**
     * Caches a row's four child views so a recycled row needs no findViewById calls.
     */
    private static class ViewHolder {
        public final TextView badgeTitle;
        public final TextView badgeText;
        public final ImageView badgeImage;
        public final ImageView badgeBackground;

        public ViewHolder(TextView badgeTitle, TextView badgeText, ImageView badgeImage, ImageView badgeBackground) {
            this.badgeTitle = badgeTitle;
            this.badgeText = badgeText;
            this.badgeImage = badgeImage;
            this.badgeBackground = badgeBackground;
        }

    }

    /**
     * Both fonts are created once per adapter from the application's assets; the badge array and
     * earned set are stored as given.
     */
    public BadgeListAdapter(Context c, JSONArray badges, HashSet<String> earned, int layout, AndroidApplication app) {
        mContext = c;
        mBadges = badges;
        mLayout = layout;
        mEarned = earned;
        mFilesDir = c.getFilesDir();

        mHeadingFont = Typeface.createFromAsset(app.getAssets(), c.getString(R.string.font_special));
        mTextFont = Typeface.createFromAsset(app.getAssets(), c.getString(R.string.font_regular));

        mPackageName = c.getPackageName();
    }

    @Override
    public int getCount() {
        // A null badge array shows an empty list.
        int quant = 0;

        if(mBadges != null) {
            quant = mBadges.length();
        }

        return quant;
    }

    @Override
    public Object getItem(int position) {
        return mBadges.opt(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the array changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        JSONObject badge = mBadges.optJSONObject(position);
        // Expects a JSON object at every position; a null entry would fail here.
        boolean earned = mEarned.contains(badge.optString("id"));

        TextView badgeTitle;
        TextView badgeText;
        ImageView badgeImage;
        ImageView badgeBackground;

        if(convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);

            // Inflated without a parent, so the layout root's own layout parameters are not
            // applied.
            v = inflater.inflate(this.mLayout, null);

            badgeTitle = (TextView) v.findViewById(R.id.badge_title);
            badgeTitle.setTypeface(mHeadingFont);
            badgeText = (TextView) v.findViewById(R.id.badge_text);
            badgeText.setTypeface(mTextFont);
            badgeImage = (ImageView) v.findViewById(R.id.badge_image);
            badgeBackground = (ImageView) v.findViewById(R.id.badge_background);

            v.setTag(new ViewHolder(badgeTitle, badgeText, badgeImage, badgeBackground));
        } else {
            // A recycled view must come from this adapter, so its tag is a ViewHolder whose fonts
            // are already set.
            final ViewHolder vh = (ViewHolder) v.getTag();

            badgeTitle = vh.badgeTitle;
            badgeText = vh.badgeText;
            badgeImage = vh.badgeImage;
            badgeBackground = vh.badgeBackground;
        }

        badgeTitle.setText(badge.optString("title"));
        badgeText.setText(badge.optString("text"));
        String badgeImageName = badge.optString("image");

        String filePath = mFilesDir.getAbsolutePath() + "/"+ "images/" + badgeImageName;
        // Decoded synchronously on every bind with no caching; decodeFile returns null for a
        // missing file, which clears the image.
        Bitmap bm = BitmapFactory.decodeFile(filePath);
        badgeImage.setImageBitmap(bm);

        // Both branches set alpha and background because rows are reused; otherwise a recycled row
        // would keep the previous badge's locked or unlocked look.
        if(earned == true) {
            badgeImage.setAlpha(1.0f);
            badgeBackground.setBackgroundResource(R.drawable.badgebg_unlocked);
            badgeBackground.setAlpha(1.0f);
        } else {
            badgeImage.setAlpha(0.6f);
            badgeBackground.setBackgroundResource(R.drawable.badgebg_locked);
            badgeBackground.setAlpha(0.6f);
        }

        return v;
    }
}
