/*
 * Shows a ranking JSON array in a ListView, one row per entry, using the layout passed in. Each
 * entry is an array: slot 0 holds the player data [name, fbid, gender, userId], slot 1 the score,
 * and slot 2 an optional rank number. A row whose userId matches the one in the application's
 * playerInfo gets a highlight background. Player pictures come from the Facebook Graph API through
 * Picasso.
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

public class RankListAdapter extends BaseAdapter {

    private Context mContext;
    private JSONArray mRank;
    private String mUserId;
    private int mLayout;
    private int mOtherColor;
    private int mUserColor;
    private Typeface mHeadingFont;
    private Typeface mTextFont;
    private Locale mPTBRLocale;

    static final public String TAG = "WATCH_ADAPTER";

    public RankListAdapter(Context c, JSONArray rank, int layout, AndroidApplication application) {
        mContext = c;
        mRank = rank;
        mLayout = layout;
        mHeadingFont = Typeface.createFromAsset(application.getAssets(), c.getString(R.string.font_special));
        mTextFont = Typeface.createFromAsset(application.getAssets(), c.getString(R.string.font_regular));
        // Empty when playerInfo has no userId; an empty id then matches only rows whose userId is
        // also empty.
        mUserId = application.playerInfo.optString("userId", "");
        mPTBRLocale = new Locale("pt", "BR");
    }

    public int getCount() {
        int total = 0;

        if (mRank != null) {
            total = mRank.length();
        }
        return total;
    }

    public Object getItem(int position) {
        // Returns the raw entry array.
        return mRank.opt(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View v = view;

        JSONArray rank = (JSONArray)mRank.opt(position);
        JSONArray data = (JSONArray)rank.opt(0);

        if (v == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            v = inflater.inflate(mLayout, null);
        }

        final TextView rankText = (TextView) v.findViewById(R.id.rank_text);
        rankText.setTypeface(mTextFont);
        // Without a rank number the row shows its 1-based position, so position 0 shows # 1.
        rankText.setText("# " + rank.optInt(2, position + 1));

        String userId = (String)data.opt(3);

        // The else branch has to reset the background, because a recycled view may still carry the
        // highlight from the matching row.
        if(mUserId.equals(userId)) {
            v.setBackgroundColor(mContext.getResources().getColor(R.color.generic_divider_color));
        } else {
            v.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
        }

        String name = (String)data.opt(0);

        // The first word goes to the first-name view. The other words are rejoined with a space
        // after each, so the last name ends with a space, and are upper-cased with Brazilian
        // Portuguese rules. A one-word name leaves the last name empty.
        String[] array = name.split(" ");

        String lastName = "";
        for(int i = 1; i < array.length; i++) {
            lastName += array[i] + " ";
        }

        final TextView firstNameText = (TextView) v.findViewById(R.id.first_name);
        firstNameText.setTypeface(mHeadingFont);
        firstNameText.setText(array[0]);

        final TextView lastNameText = (TextView) v.findViewById(R.id.last_name);
        lastNameText.setTypeface(mTextFont);
        lastNameText.setText(lastName.toUpperCase(mPTBRLocale));

        final TextView score = (TextView) v.findViewById(R.id.score_text);
        score.setTypeface(mTextFont);
        score.setText("" + rank.optInt(1));

        String fbid = (String)data.opt(1);
        String gender = (String)data.opt(2);
        CircleImageView image = (CircleImageView) v.findViewById(R.id.player_image);

        // Any gender other than male, including an empty string, gets the female placeholder,
        // which shows until Picasso replaces it.
        if(gender.equals("male")) {
            image.setImageResource(R.drawable.player_male);
        } else {
            image.setImageResource(R.drawable.player_female);
        }

        // Uses the same Graph picture URL form that GameInfo builds for opponents.
        if(fbid.length() > 0) {
            String imageUrl = "https://graph.facebook.com/" + fbid + "/picture?type=normal&width=100&height=100";
            Picasso.with(mContext).load(imageUrl).into(image);
        } else {
            // A recycled row may still be loading the previous player's picture.
            Picasso.with(mContext).cancelRequest(image);
        }

        return v;
    }

}
