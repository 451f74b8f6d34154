/*
 * Lists friends from a JSON array, each row showing the first word of the friend's name, the rest
 * of the name in upper case and a circular profile picture. getView splits the name and sets the
 * fonts only on newly inflated rows. It sets the picture border from the shared GameInfo and has
 * Picasso load the image from a Facebook Graph URL built from the friend's "id".
 */
package co.zallaza.quiz.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.zallaza.quiz.politiquiz.AndroidApplication;
import co.zallaza.quiz.politiquiz.R;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChallengeListAdapter extends BaseAdapter {

    public static final String TAG = "WATCH_ADAPTER";

    private Context mContext;
    /**
     * JSON objects holding "name" and "id"; null is allowed and gives zero rows.
     */
    private JSONArray mFriends;
    private Typeface mHeadingFont, mTextFont;
    private int mLayout;
    /**
     * Upper-casing uses pt-BR rules instead of the device's default locale.
     */
    private Locale mPTBRLocale;
    private GameInfo mGameInfo;

    // Constructor
    public ChallengeListAdapter(Context c, JSONArray friends, int layout, AndroidApplication application, GameInfo gameInfo) {
        mContext = c;
        mFriends = friends;
        mLayout = layout;
        mHeadingFont = Typeface.createFromAsset(application.getAssets(), c.getString(R.string.font_special));
        mTextFont = Typeface.createFromAsset(application.getAssets(), c.getString(R.string.font_regular));
        mPTBRLocale = new Locale("pt", "BR");
        mGameInfo = gameInfo;
    }

    public int getCount() {
        int total = 0;
        if (mFriends != null) {
            total = mFriends.length();
        }
        return total;
    }

    public Object getItem(int position) {
        return mFriends.opt(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        JSONObject friend = (JSONObject) mFriends.opt(position);

        if (v == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            v = inflater.inflate(mLayout, null);
        }

        // Splits on single spaces, so "first second third" gives first name "first" and last name
        // "SECOND THIRD " with a trailing space. A one-word name gives an empty last name.
        String[] parts = friend.optString("name").split(" ");
        String lastName = "";
        for (int i=1; i<parts.length; i++)
            lastName += parts[i]+" ";

        TextView tv = (TextView) v.findViewById(R.id.first_name);
        // Typefaces are set only when the view was just inflated, and a recycled row keeps the
        // ones set when it was created.
        if (convertView == null)
            tv.setTypeface(mHeadingFont);
        tv.setText(parts[0]);

        tv = (TextView) v.findViewById(R.id.last_name);
        if (convertView == null)
            tv.setTypeface(mTextFont);
        tv.setText(lastName.toUpperCase(mPTBRLocale));

        String fbid = friend.optString("id");
        CircleImageView playerImage = (CircleImageView) v.findViewById(R.id.player_image);
        // Set again on every bind because the color comes from the shared GameInfo.
        playerImage.setBorderColor(mGameInfo.thirdColor);
        String imageURL = "https://graph.facebook.com/"+fbid+"/picture?type=normal&width=100&height=100";

        // Picasso loads in the background and fills the view when the image arrives.
        Picasso.with(mContext).load(imageURL).into(playerImage);

        return v;
    }
}
