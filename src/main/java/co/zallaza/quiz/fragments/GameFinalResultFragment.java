/*
 * Builds the end-of-game screen, reports it to analytics and handles its three buttons.
 * onCreateView reads the game state from the host listener and marks any earned badges in the
 * shared player JSON as shown. It then inflates either a badge layout or a category-performance
 * layout, and stores the category name and badge details in fields that onClick later uses for
 * share text. onResume depends on mGameInfo and mTracker, which onCreateView sets, to send a
 * screen view. The host activity must implement GameFragmentListener, checked in onAttach, and
 * receives restart or goNext from the buttons.
 */
package co.zallaza.quiz.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import co.zallaza.quiz.politiquiz.AndroidApplication;
import co.zallaza.quiz.politiquiz.R;
import co.zallaza.quiz.util.DB;
import co.zallaza.quiz.util.GameFragmentListener;
import co.zallaza.quiz.util.GameInfo;
import co.zallaza.quiz.util.Util;
import co.zallaza.quiz.widgets.PerformanceCircle;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameFinalResultFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "Final Results";

    private GameInfo mGameInfo = null;

    // Container Activity must implement this interface
    GameFragmentListener mListener;

    private String mCategoryName;
    /**
     * Badge fields are filled by onCreateView only when a badge was earned; onClick reads
     * mBadgeEarned to choose between badge and score sharing.
     */
    private boolean mBadgeEarned = false;
    private String mBadgeTitle = "";
    private String mBadgeKey = "";
    private String mBadgeImageName = "";

    private AndroidApplication mApplication;
    private Tracker mTracker;

    @Override
    public void onResume() {
        super.onResume();
        // Category tags in the app-wide categories JSON are keyed by the category number as a
        // string, and optString yields an empty string when the tag is absent.
        String categoryName = AndroidApplication.categories.optJSONObject("category_tags").optString(mGameInfo.category + "");

        String gameTypeName = "SinglePlayer";

        // Any type other than random, challenge or response stays SinglePlayer; for example, a
        // challenge or response game yields ResultadoFinalDoJogo-<tag>-Multiplayer.
        if (mGameInfo.gameType == GameInfo.GAME_RANDOM) {
            gameTypeName = "DesafioAleatorio";
        } else if (mGameInfo.gameType == GameInfo.GAME_CHALLENGE || mGameInfo.gameType == GameInfo.GAME_RESPONSE) {
            gameTypeName      = "Multiplayer";
        }

        String screenName = "ResultadoFinalDoJogo-" + categoryName + "-" + gameTypeName;

        mTracker.setScreenName(screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;

        // On restore from saved state nothing is inflated, none of the fields below are set, and
        // the method returns null.
        if (savedInstanceState != null) {
            v = null;
        } else {
            // Save gameInfo passed in
            mGameInfo = mListener.getGameInfo();

            // Locks the host activity to portrait while this screen is shown.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            mApplication = (AndroidApplication) getActivity().getApplication();

            mTracker = mApplication.getDefaultTracker();

            // Per-category performance is stored in playerInfo under perf<category>, so category 3
            // reads perf3; a missing key is logged and leaves the score at 0.
            String categoryKey = "perf" + mGameInfo.category;
            int categoryScore = 0;

            try {
                categoryScore = mApplication.playerInfo.getInt(categoryKey);
            } catch (JSONException e) {
                String track = DB.stackTraceToString(e);
                Log.e(TAG, "get score - " + track);
            }

            mCategoryName = AndroidApplication.categories.optJSONObject("category_names").optString(mGameInfo.category + "");

            // Badges
            ArrayList<String> earnedBadges = new ArrayList<String>();
            // Collects ids of badges whose playerInfo entry is exactly "earned", stripping the
            // badge- prefix so badge-xyz becomes xyz; entries already set to another value are
            // skipped.
            try {
                Iterator<String> keys = mApplication.playerInfo.keys();
                while( keys.hasNext() ){
                    String key = keys.next();
                    String prefix = "badge-";
                    if (key.startsWith(prefix)) {
                        String value = mApplication.playerInfo.getString(key);
                        if (value.equals("earned")) {
                            earnedBadges.add(key.substring(prefix.length()));
                        }
                    }
                }
            } catch (JSONException e) {
                String track = DB.stackTraceToString(e);
                Log.e(TAG, "JSONException " + e + " " + track);
            }

            // Each collected badge is switched to "shown", so this method will not count it as
            // earned again; the change is persisted through DB.savePlayerInfo in the badge branch
            // below.
            try {
                for (String earnedBadge : earnedBadges) {
                    mApplication.playerInfo.put("badge-" + earnedBadge, "shown");
                }
            } catch (JSONException e) {
                String track = DB.stackTraceToString(e);
                Log.e(TAG, "JSONException " + e + " " + track);
            }

            Typeface headingFont = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_special));
            Typeface textFont = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_regular));
            SharedPreferences settings = getActivity().getSharedPreferences(DB.PREF, Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // Counts every fresh build of this screen in shared preferences, so a stored 4 becomes
            // 5; apply writes asynchronously.
            int gamesWithoutRecommendation = settings.getInt("gamesWithoutRecommendation",0);
            gamesWithoutRecommendation++;
            editor.putInt("gamesWithoutRecommendation",gamesWithoutRecommendation);
            editor.apply();
            // Any earned badge selects the badge layout; otherwise the category performance layout
            // is shown.
            if (earnedBadges.size() > 0) {
                mBadgeEarned = true;
                DB.savePlayerInfo(getActivity(), mApplication);
                v = inflater.inflate(R.layout.fragment_game_final_result_badge, container, false);

                TextView textView = (TextView) v.findViewById(R.id.message_text_view);
                textView.setTypeface(headingFont);
                // The second half of the message is wrapped in a font tag coloured with the game's
                // third colour and rendered by Html.fromHtml.
                String message = mApplication.getString(R.string.final_result_won_badge_part1) + "<br/><font color=\"" + Util.getHexadecimalFromInt(mGameInfo.thirdColor) + "\">" + mApplication.getString(R.string.final_result_won_badge_part2) + "</font>";
                textView.setText(Html.fromHtml(message));

                try {
                    // Only the first collected badge is displayed, even when several were earned
                    // at once; its id is matched against the id field of each entry in the loaded
                    // badge list.
                    mBadgeKey = earnedBadges.get(0);

                    JSONArray badges = DB.loadBadges(getActivity());
                    JSONObject badge = null;

                    for (int i = 0; i < badges.length(); i++) {
                        JSONObject tempBadge = badges.getJSONObject(i);
                        String tempBadgeId = tempBadge.getString("id");

                        if (tempBadgeId.equals(mBadgeKey)) {
                            badge = tempBadge;
                            break;
                        }
                    }

                    // If no badge in the list has that id, the badge views keep their layout
                    // defaults and mBadgeTitle and mBadgeImageName stay empty.
                    if (badge != null) {
                        mBadgeTitle = badge.getString("title");
                        mBadgeImageName = badge.getString("image");

                        ImageView img = (ImageView) v.findViewById(R.id.badge_image);


                        File filesDir = getActivity().getFilesDir();
                        String absolutePath = filesDir.getAbsolutePath();

                        // Badge images are read from an images folder under the app's internal
                        // files directory, named by the badge's image field; decodeFile returns
                        // null when the file cannot be decoded.
                        String filePath = absolutePath + "/images/" + mBadgeImageName;

                        Bitmap bm = BitmapFactory.decodeFile(filePath);
                        img.setImageBitmap(bm);

                        textView = (TextView) v.findViewById(R.id.badge_title);
                        textView.setTypeface(textFont);
                        textView.setText(mBadgeTitle);

                        textView = (TextView) v.findViewById(R.id.badge_text);
                        textView.setTypeface(textFont);
                        textView.setText(badge.getString("text"));
                    }


                } catch (JSONException e) {
                    // A missing title, image or text field stops filling the badge views at that
                    // point and is only logged.
                    String track = DB.stackTraceToString(e);
                    Log.e(TAG, "dev load - " + track);
                }

            } else {
                v = inflater.inflate(R.layout.fragment_game_final_result, container, false);

                // Category Name
                TextView textView = (TextView) v.findViewById(R.id.message_text_view);
                textView.setTypeface(headingFont);
                textView.setText(mCategoryName);

                // Category Performance
                textView = (TextView) v.findViewById(R.id.performance_textview);
                textView.setTypeface(headingFont);
                // The score is treated as tenths of a percent: 734 shows as 73% through integer
                // division, and the circle below gets 0.734 as both values.
                textView.setText(Html.fromHtml("&nbsp;" + (categoryScore / 10) + "<small><small><sup>%</sup></small></small>"));

                Resources r = getResources();
                PerformanceCircle pc = (PerformanceCircle) v.findViewById(R.id.player_performance);
                pc.calculateTransitionAndAnime(categoryScore / 1000f, categoryScore / 1000f, r.getColor(R.color.white));
                FrameLayout performance_circle = (FrameLayout) v.findViewById(R.id.performance_circle);
                // The frame's background must be a GradientDrawable from the layout, or this cast
                // throws; it is tinted with the game's first and third colours.
                GradientDrawable gradientDrawable = (GradientDrawable)performance_circle.getBackground();
                gradientDrawable.setColor(mGameInfo.firstColor);
                gradientDrawable.setStroke((int)r.getDimension(R.dimen.generic_performance_stroke), mGameInfo.thirdColor);
            }

            // Both layouts share the background colour and the three buttons, which all route to
            // onClick.
            v.setBackgroundColor(mGameInfo.firstColor);

            Button shareButton = (Button) v.findViewById(R.id.share);
            shareButton.setTypeface(textFont);
            shareButton.setBackgroundColor(mGameInfo.thirdColor);
            shareButton.setOnClickListener(this);

            Button keepPlayingButton = (Button) v.findViewById(R.id.keep_playing);
            keepPlayingButton.setTypeface(textFont);
            keepPlayingButton.setBackgroundColor(mGameInfo.thirdColor);
            keepPlayingButton.setOnClickListener(this);

            Button backToHomeButton = (Button) v.findViewById(R.id.back_to_home);
            backToHomeButton.setTypeface(textFont);
            backToHomeButton.setBackgroundColor(mGameInfo.thirdColor);
            backToHomeButton.setOnClickListener(this);

        }

        return v;
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();

        String shareText;
        String shareImage;

        // Share text and image are worked out on every click, before the button id is checked.
        // Badge sharing uses the badge title, and the image link gets a language prefix only when
        // the device language is in the configured allowed list.
        if (mBadgeEarned) {
            shareText = String.format(getResources().getString(R.string.final_result_share_badge), mBadgeTitle);

            JSONArray allowedLanguages = AndroidApplication.config.optJSONArray("allowed_languages_for_badge_links");

            Locale locale = getActivity().getResources().getConfiguration().locale;
            String language = locale.getLanguage();
            boolean found = false;
            for (int i=0;i<allowedLanguages.length();i++) {
                String l = allowedLanguages.optString(i);
                if (language.equals(l)) {
                    found = true;
                    break;
                }
            }

            // For example, language pt in the list gives <badge link>pt_<image name>; otherwise
            // the result is just <badge link><image name>.
            if (found) {
                shareImage = getResources().getString(R.string.facebook_share_badge_link) + language + "_" + mBadgeImageName;
            } else {
                shareImage = getResources().getString(R.string.facebook_share_badge_link) + mBadgeImageName;
            }

        } else {
            AndroidApplication application = (AndroidApplication) getActivity().getApplication();
            // The overall score, 0 when absent, is formatted with Brazilian Portuguese grouping,
            // so 12345 becomes 12.345.
            int score = application.playerInfo.optInt("score", 0);

            NumberFormat nf = NumberFormat.getInstance(new Locale("pt", "BR"));
            String scoreString = nf.format(score);

            shareText = String.format(getResources().getString(R.string.final_result_share_score), mCategoryName, scoreString);
            shareImage = getResources().getString(R.string.facebook_share_link);
        }


        if (id == R.id.share) {
            // The content URL is the general share link in both cases; only the image URL differs
            // between badge and score shares.
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(getResources().getString(R.string.facebook_share_link)))
                    .setImageUrl(Uri.parse(shareImage))
                    .setContentTitle(shareText)
                    .setContentDescription(getResources().getString(R.string.facebook_share_description))
                    .build();

            ShareDialog.show(getActivity(), linkContent);
        } else if (id == R.id.keep_playing) {
            GameInfo gameInfo = mListener.getGameInfo();

            // Keep playing resets the same GameInfo the host holds. A solo game then loads a fresh
            // question set for the same category, and a response game continues as a challenge,
            // before the host restarts.
            gameInfo.restart();

            if( gameInfo.gameType == GameInfo.GAME_SOLO ) {
                gameInfo.questions = DB.getQuestions(getActivity(), mApplication, gameInfo.category, gameInfo.gameType);
            } else if ( gameInfo.gameType == GameInfo.GAME_RESPONSE ) {
                gameInfo.gameType = GameInfo.GAME_CHALLENGE;
            }

            mListener.restart();
        } else if (id == R.id.back_to_home) {
            // Back to home hands control to the host's goNext.
            mListener.goNext();
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails fast when the host does not implement GameFragmentListener, since the view setup
        // and every button call through mListener.
        try {
            mListener = (GameFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement GameFragmentListener");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to a detached activity.
        mListener = null;
    }
}
