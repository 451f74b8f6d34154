/*
 * Builds the result screen for a finished game and, before inflating any view, updates the
 * player's stored profile: category performance, per-tag performance, total score, answered
 * question IDs and a games counter. It then runs badge evaluation and saves player and game
 * through DB. onCreateView does this in one pass, then fills one of two layouts depending on
 * whether the game is solo, a challenge or any other type. After the view exists, onResume starts
 * a Runnable that polls every 50 ms, plays a won, lost or draw sound once after half a second, and
 * calls the listener's goNext after 3.5 s. mListener is the host activity; it is set in onAttach,
 * cleared in onDetach, and supplies the GameInfo and sound playback.
 */
package co.zallaza.quiz.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.zallaza.quiz.activities.GameActivity;
import co.zallaza.quiz.politiquiz.AndroidApplication;
import co.zallaza.quiz.politiquiz.R;
import co.zallaza.quiz.util.Badge;
import co.zallaza.quiz.util.DB;
import co.zallaza.quiz.util.GameFragmentListener;
import co.zallaza.quiz.util.GameInfo;
import co.zallaza.quiz.util.Messages;
import co.zallaza.quiz.util.Util;
import co.zallaza.quiz.widgets.PerformanceCircle;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/**
 * This fragment is responsible for displaying the results of a single played game.
 * Additionally it also calculates the user performance and badges.
 */
public class GameResultFragment extends Fragment {


    public final static String TAG = "Results";
    /**
     * Host activity cast in onAttach and set to null in onDetach; onCreateView and mScheduler call
     * it directly, so they rely on the fragment being attached.
     */
    GameFragmentListener mListener;
    private GameInfo mGameInfo;
    /**
     * System.nanoTime() stamp taken at the end of onCreateView; the scheduler measures elapsed
     * milliseconds from it.
     */
    private long mStart;
    /**
     * Keeps the result sound to one play per fragment instance even though the scheduler fires
     * every 50 ms; it is not reset in onResume, so resuming after the first half second does not
     * replay it.
     */
    private boolean mSoundPlayed = false;
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the fragment, and mScheduler runs there.
     */
    private Handler mHandler = new Handler();


    // Scheduling
    private Runnable mScheduler = new Runnable() {
        @Override
        public void run() {
            long currentTime = System.nanoTime();
            // Nanoseconds to milliseconds, e.g. 600,000,000 ns gives 600 ms.
            long elapsedTime = ((currentTime - mStart) / 1000000);

            // play the result sound after 0.5s, move on after 3.5s
            if (elapsedTime > 500 && !mSoundPlayed) {
                mSoundPlayed = true;
                // The sign of result, set in onCreateView: for solo games it is the change in
                // category performance, otherwise the score difference to the opponent.
                if (mGameInfo.result > 0) {
                    mListener.playSound(GameActivity.resultWon);
                } else if (mGameInfo.result < 0) {
                    mListener.playSound(GameActivity.resultLost);
                } else {
                    mListener.playSound(GameActivity.resultDraw);
                }
            }

            if (elapsedTime > 3500) {
                // Clears any other queued copy of the scheduler, so goNext is reached from this
                // run only.
                mHandler.removeCallbacks(mScheduler);
                mListener.goNext();
            } else {
                // Re-posts itself, so the sound and the transition can fire up to about 50 ms
                // after their thresholds.
                mHandler.postDelayed(this, 50);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // mStart is not reset here, so time spent paused counts toward the 3.5 s; after a long
        // pause the first tick goes straight to goNext.
        mHandler.postDelayed(mScheduler, 50);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping the polling here keeps sounds and goNext from running while the fragment is not
        // resumed.
        mHandler.removeCallbacks(mScheduler);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = null;

        if (savedInstanceState != null) {
            // When restored from saved state, no view is built and none of the profile updates
            // below run, so the scores are not applied a second time for the same game.
            return v;
        }

        //
        // Fetch the players information
        //
        mGameInfo = mListener.getGameInfo();
        // The application holds playerInfo, a JSON object with keys such as "score",
        // "perf<category>", "tag-<tag>" and "gender", plus badgeStats; both are shared with Badge
        // and DB.
        AndroidApplication application = (AndroidApplication) getActivity().getApplication();
        // For category 3 this gives the key "perf3".
        String strPerf = "perf" + mGameInfo.category;
        int score = 0;      // current score
        // Set to -1 by optInt when the category has no stored performance yet.
        int perfStored = 0;       // current category performance (in range 0..1000)
        String gender = "male";

        try {
            // getInt throws if "score" is missing. The lines below are then skipped, so perfStored
            // stays 0 (treated as a stored value, not as -1) and gender stays "male".
            score = application.playerInfo.getInt("score");
            perfStored = application.playerInfo.optInt(strPerf, -1);
            gender = application.playerInfo.optString("gender", "male");
        } catch (JSONException e) {
            String err = DB.stackTraceToString(e);
            Log.e("Results", "get score - " + err);
        }

        //
        // Get the game data & calculate score
        //
        int score_max;
        int perf_this;

        score_max = GameInfo.calculateGameMaxScore(mGameInfo.questions);
        // This game's score as per mille of the maximum, e.g. playerScore 450 of score_max 900
        // gives 500. If score_max is 0, the float division yields Infinity or NaN, and the int
        // cast turns those into Integer.MAX_VALUE or 0.
        perf_this = (int) (1000.0f * (((float) (mGameInfo.playerScore)) / ((float) score_max)));

        // category performance before this game, 0 if there is none yet
        int perf_this_ori = perfStored == -1 ? 0 : perfStored;

        // no stored performance yet: start from this game's performance
        if (perfStored == -1) {
            perfStored = perf_this;
        }

        // Blend this game's performance into the stored one (20%), a drop only weighs 10%
        int perf_after = (int) (0.2 * perf_this + 0.8 * perfStored);
        // Example with stored 600: this game 800 gives 0.2*800+0.8*600 = 640, but this game 400
        // gives 0.1*400+0.9*600 = 580. A first game gives perf_this under either formula, because
        // perfStored was set to it.
        if (perf_this < perfStored) {
            perf_after = (int) (0.1 * perf_this + 0.9 * perfStored);
        }
        // Clamps to 0..1000 whatever perf_this was, so the stored category value stays in range.
        perf_after = Math.max(0, Math.min(1000, perf_after));

        //
        // Calculate performance per question tag.
        //
        for (int index = 0; index < mGameInfo.questions.size(); ++index) {
            // unpack the question & answer details
            Map<String, Object> data = mGameInfo.questions.get(index);
            // playerAnswers needs an entry at every question index with "answer" and "time"
            // strings; parseInt and parseFloat throw on missing or malformed values.
            Map<String, String> ans = mGameInfo.playerAnswers.get(index);
            // Only the last question is treated as the final one and is scored with its
            // multiplier.
            boolean isFinal = (index == mGameInfo.questions.size() - 1);
            ArrayList<Integer> scoreData = (ArrayList<Integer>) data.get("scoring");
            // The scoring list carries the base score at index 3 and the final-question
            // multiplier, in per mille, at index 4, e.g. 1500 becomes 1.5.
            double scoreFinalMulti = (double) scoreData.get(4) / 1000.0;
            float score_final;
            float score_base = (float) (scoreData.get(3));
            int correct = ((Number) data.get("correct")).intValue();
            int answer = Integer.parseInt(ans.get("answer"));
            float time = Float.parseFloat(ans.get("time"));
            score_final = 0.0f;
            // A wrong answer leaves score_final at 0, so this question's performance is 0.
            if (correct == answer) {
                score_final = GameInfo.calculateAnswerScore(scoreData, time, isFinal);
            }

            // determine player performance for this question
            if (isFinal) {
                // Scales the base by the same multiplier for the final question, truncating to a
                // whole number, e.g. base 100 with 1.5 gives 150.
                score_base = (int) (score_base * scoreFinalMulti);
            }
            // E.g. 75 points out of a base of 150 gives 500.
            float perfThis = 1000.0f * (score_final / score_base);

            // apply algorithm per tag
            ArrayList<String> tags = (ArrayList<String>) data.get("tags");

            for (String tag : tags) {
                // fetch current performance
                String tagKey = "tag-" + tag;
                // Reads playerInfo, which earlier iterations of this loop update in place, so a
                // tag that appears on several questions of one game is blended once per question,
                // in question order.
                int prev_perf = application.playerInfo.optInt(tagKey, -1);
                if (prev_perf == -1) {
                    // A tag seen for the first time starts from this question's performance, so
                    // the blend below returns that value unchanged.
                    prev_perf = (int) (perfThis);
                }

                // same blending as for the category performance
                int perfNew = (int) (0.2 * perfThis + 0.8 * prev_perf);
                if (perfThis < prev_perf) {
                    perfNew = (int) (0.1 * perfThis + 0.9 * prev_perf);
                }
                // Same 0..1000 clamp as the category value.
                perfNew = Math.max(0, Math.min(1000, perfNew));

                // save the tag performance in the player profile
                try {
                    // Changes only the in-memory playerInfo; DB.savePlayerInfo below writes it
                    // out.
                    application.playerInfo.put(tagKey, perfNew);
                } catch (JSONException e) {
                    String err = DB.stackTraceToString(e);
                    Log.e("Results", "get score - " + err);
                }
            }
        }

        // collect final score data
        if (mGameInfo.gameType == GameInfo.GAME_SOLO) {
            // for local games result is determine by performance
            mGameInfo.result = perf_after - perf_this_ori;
        } else {
            // for multi player games result is determine by score on the game
            mGameInfo.result = mGameInfo.playerScore - mGameInfo.opponentScore;
        }

        // increment player score (convert performance to score)
        // so higher performance gets a higher score and bad performance a worse score
        double perc_perf = (perf_after / 1000.0);
        // Scales the game score by the new performance, e.g. perf_after 640 and playerScore 500
        // add 0.64*500 = 320 points.
        int scoreAdded = (int) (perc_perf * (mGameInfo.playerScore));

        int score_new = score + scoreAdded;

        // persist player info
        try {
            // Stored in memory only; the persistence step further down saves it with the tag
            // values.
            application.playerInfo.put("score", score_new);
            application.playerInfo.put(strPerf, perf_after);
        } catch (JSONException e) {
            String err = DB.stackTraceToString(e);
            Log.e("Results", "get score - " + err);
        }
        // A separate preferences store from playerInfo, holding the answered-ID sets and the games
        // counter.
        SharedPreferences settings = getActivity().getSharedPreferences(DB.PREF, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Collect answered question IDs
        // Copies: the sets that getStringSet returns must not be changed.
        Set<String> answeredIds = new HashSet<String>(settings.getStringSet("answeredIds", new HashSet<String>()));
        Set<String> answeredIdsRepeated = new HashSet<String>(settings.getStringSet("answeredIdsRepeated", new HashSet<String>()));
        // The flag defaults to true; only when it is stored as false are this game's IDs also
        // added to answeredIdsRepeated.
        Boolean repeated = settings.getBoolean("answeredOnMainRun", true);
        for (int index = 0; index < mGameInfo.questions.size(); ++index) {
            Map<String, Object> data = mGameInfo.questions.get(index);
            // The question id is cast to Integer, so it must be stored as an Integer in the
            // question map.
            String qid = ((Integer) data.get("id")).toString();
            answeredIds.add(qid);
            if (!repeated) {
                answeredIdsRepeated.add(qid);
            }
        }
        editor.putStringSet("answeredIds", answeredIds);
        editor.putStringSet("answeredIdsRepeated", answeredIdsRepeated);
        // apply() commits the edits asynchronously.
        editor.apply();

        // count the games played without ads
        int gamesWithoutAds = settings.getInt("gamesWithoutAds", -1) + 1;
        // A missing key reads as -1, so the first counted game stores 0.
        editor.putInt("gamesWithoutAds", gamesWithoutAds);
        // Second apply on the same editor, this time carrying the counter.
        editor.apply();

        //
        // evaluate if player decides a badge and give badges accordingly
        //
        Badge.evaluate(mGameInfo, getActivity(), application.badgeStats, application.playerInfo);

        //
        // persist player and game data
        //
        DB.savePlayerInfo(getActivity(), application);
        // Runs after Badge.evaluate, which receives playerInfo, so whatever it changes there is
        // included in what savePlayerInfo writes.
        DB.saveGame(mGameInfo, application, getActivity());


        //
        // Display according to game type
        //
        int color;
        String msg;
        // Three branches: GAME_SOLO uses the single-player layout; GAME_CHALLENGE and every other
        // type share the multiplayer layout and differ in message and opponent score.
        if (mGameInfo.gameType == GameInfo.GAME_SOLO) {
            // inflate the result layout
            v = inflater.inflate(R.layout.fragment_game_result, container, false);

            // Background color
            v.setBackgroundColor(mGameInfo.firstColor);

            // Determine result and display
            color = mGameInfo.thirdColor;
            // Equal performance counts as won here, although the sound plays the draw for a result
            // of 0.
            boolean won = (perf_after >= perf_this_ori);
            msg = Messages.result(Util.getHexadecimalFromInt(color), won);
            TextView tv;
            Typeface fHeading = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_special));

            // The index order drives the loop below: 0 gets the message, 1 and 2 only the
            // typeface, 3 and 4 get their text, and 3 to 5 are resized.
            final int tv_ids[] = new int[]{
                    R.id.message_text_view,
                    R.id.score_added_legend,
                    R.id.score_lengend,
                    R.id.score_added,
                    R.id.new_score,
                    R.id.score_separator
            };

            for (int i = 0; i < tv_ids.length; ++i) {
                tv = (TextView) v.findViewById(tv_ids[i]);
                tv.setTypeface(fHeading);

                if (i == 0) {
                    tv.setText(Html.fromHtml(msg));
                } else if (i > 2) {
                    float font_size = v.getResources().getDimension(R.dimen.game_result_score_font_size);
                    // The digit count of the new score picks the size, e.g. 123456 uses size_a and
                    // 1234567 uses size_b.
                    int len = Integer.toString(score_new).length();
                    if (len == 6) {
                        font_size = v.getResources().getDimension(R.dimen.game_result_score_font_size_a);
                    } else if (len >= 7) {
                        font_size = v.getResources().getDimension(R.dimen.game_result_score_font_size_b);
                    }

                    if (i == 3) {
                        tv.setText("+" + scoreAdded);
                    } else if (i == 4) {
                        tv.setText("" + score_new);
                    }

                    // getDimension returns pixels, so the size is set in px units to avoid scaling
                    // it a second time.
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, font_size);
                }
            }

            // image (the simple case)
            CircleImageView image = (CircleImageView) v.findViewById(R.id.player_image);
            // A value starting with "http" is loaded through Picasso; otherwise the drawable
            // depends on the stored gender.
            if (mGameInfo.playerImage.startsWith("http")) {
                Picasso.with(getActivity()).load(mGameInfo.playerImage)
                        .into(image);
            } else {
                // Any gender other than "male" shows the female drawable.
                if (gender.equals("male")) image.setImageResource(R.drawable.player_male);
                else image.setImageResource(R.drawable.player_female);
            }

            // circle
            FrameLayout performance_circle = (FrameLayout) v.findViewById(R.id.player_performance_circle);
            // The frame's background must be a GradientDrawable or this cast throws.
            GradientDrawable circle = (GradientDrawable) performance_circle.getBackground();
            Resources res = getResources();
            circle.setColor(res.getColor(R.color.generic_profile_fill_color));
            circle.setStroke((int) res.getDimension(R.dimen.generic_performance_stroke), mGameInfo.thirdColor);

            // animate value
            PerformanceCircle pc1 = (PerformanceCircle) v.findViewById(R.id.player_performance);
            // Animates from the previous performance to the new one as fractions, e.g. 600 to 640
            // gives 0.6 to 0.64. A first game starts from 0.
            pc1.calculateTransitionAndAnime(
                    (((float) perf_this_ori) / 1000.0f),
                    ((float) perf_after) / 1000.0f,
                    res.getColor(R.color.white)
            );
        } else if (mGameInfo.gameType == GameInfo.GAME_CHALLENGE) {
            // Inflate the result layout
            v = inflater.inflate(R.layout.fragment_game_result_multiplayer, container, false);

            // Background color
            v.setBackgroundColor(mGameInfo.firstColor);

            // Determine result and display
            msg = application.getString(R.string.result_challenge_sent);
            TextView tv;
            Typeface special = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_special));

            tv = (TextView) v.findViewById(R.id.message_text_view);
            tv.setTypeface(special);
            tv.setText(Html.fromHtml(msg));

            // display player score
            tv = (TextView) v.findViewById(R.id.player_score);
            tv.setTypeface(special);
            // Only the player's own score is shown in this branch; the opponent's is replaced by
            // "?" below.
            tv.setText("" + mGameInfo.playerScore);

            // display player name
            tv = (TextView) v.findViewById(R.id.player_name);
            // Only the typeface is set; the text comes from the layout.
            tv.setTypeface(special);

            // display opponent score
            tv = (TextView) v.findViewById(R.id.opponent_score);
            tv.setTypeface(special);
            tv.setText("?");

            // display opponent name
            tv = (TextView) v.findViewById(R.id.opponent_name);
            tv.setTypeface(special);
            tv.setText("" + mGameInfo.opponentName);

            // Player image
            CircleImageView image = (CircleImageView) v.findViewById(R.id.player_image);
            if (mGameInfo.playerImage.startsWith("http")) {
                Picasso.with(getActivity()).load(mGameInfo.playerImage)
                        .into(image);
            } else {
                if (gender.equals("male")) image.setImageResource(R.drawable.player_male);
                else image.setImageResource(R.drawable.player_female);
            }

            // player circle
            FrameLayout performance_circle = (FrameLayout) v.findViewById(R.id.player_performance_circle);
            GradientDrawable circle = (GradientDrawable) performance_circle.getBackground();
            Resources res = getResources();
            circle.setColor(res.getColor(R.color.generic_profile_fill_color));
            circle.setStroke((int) res.getDimension(R.dimen.generic_performance_stroke), mGameInfo.thirdColor);

            // animate value
            PerformanceCircle pc1 = (PerformanceCircle) v.findViewById(R.id.player_performance);
            // Animates from 0 to the share of the maximum score, e.g. 450 of 900 gives 0.5.
            pc1.calculateTransitionAndAnime(
                    0,
                    ((float) mGameInfo.playerScore) / ((float) score_max),
                    res.getColor(R.color.white)
            );

            // Opponent image
            image = (CircleImageView) v.findViewById(R.id.opponent_image);
            if (mGameInfo.opponentImage.startsWith("http")) {
                Picasso.with(getActivity()).load(mGameInfo.opponentImage)
                        .into(image);
            } else {
                // A non-URL opponent image holds a gender string; anything other than "male" shows
                // the female drawable.
                if (mGameInfo.opponentImage.equals("male"))
                    image.setImageResource(R.drawable.player_male);
                else image.setImageResource(R.drawable.player_female);
            }


            // opponent circle
            FrameLayout performance_circle2 = (FrameLayout) v.findViewById(R.id.opponent_performance_circle);
            GradientDrawable circle2 = (GradientDrawable) performance_circle2.getBackground();
            res = getResources();
            circle2.setColor(res.getColor(R.color.generic_profile_fill_color));
            // The opponent ring uses white for the stroke and thirdColor for the animation, the
            // reverse of the player ring.
            circle2.setStroke((int) res.getDimension(R.dimen.generic_performance_stroke), res.getColor(R.color.white));

            // animate value
            PerformanceCircle pc2 = (PerformanceCircle) v.findViewById(R.id.opponent_performance);
            pc2.calculateTransitionAndAnime(
                    0,
                    ((float) mGameInfo.opponentScore) / ((float) score_max),
                    mGameInfo.thirdColor
            );
        } else {
            // inflate the result layout
            v = inflater.inflate(R.layout.fragment_game_result_multiplayer, container, false);

            // Background color
            v.setBackgroundColor(mGameInfo.firstColor);

            // Determine result and display
            color = mGameInfo.thirdColor;
            // Both a tie and a win give the won message, while the sound at the scheduler plays
            // the draw for a tie.
            msg = Messages.result(Util.getHexadecimalFromInt(color), (mGameInfo.playerScore >= mGameInfo.opponentScore));
            TextView tv;
            Typeface special = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_special));

            tv = (TextView) v.findViewById(R.id.message_text_view);
            tv.setTypeface(special);
            tv.setText(Html.fromHtml(msg));

            // display player score
            tv = (TextView) v.findViewById(R.id.player_score);
            tv.setTypeface(special);
            tv.setText("" + mGameInfo.playerScore);

            // display player name
            tv = (TextView) v.findViewById(R.id.player_name);
            tv.setTypeface(special);

            // display opponent score
            tv = (TextView) v.findViewById(R.id.opponent_score);
            tv.setTypeface(special);
            // Unlike the challenge branch, the opponent's actual score is shown here.
            tv.setText("" + mGameInfo.opponentScore);

            // display opponent name
            tv = (TextView) v.findViewById(R.id.opponent_name);
            tv.setTypeface(special);
            tv.setText("" + mGameInfo.opponentName);

            // Player image
            CircleImageView image = (CircleImageView) v.findViewById(R.id.player_image);
            if (mGameInfo.playerImage.startsWith("http")) {
                Picasso.with(getActivity()).load(mGameInfo.playerImage)
                        .into(image);
            } else {
                if (gender.equals("male")) image.setImageResource(R.drawable.player_male);
                else image.setImageResource(R.drawable.player_female);
            }

            // player circle
            FrameLayout performance_circle = (FrameLayout) v.findViewById(R.id.player_performance_circle);
            GradientDrawable circle = (GradientDrawable) performance_circle.getBackground();
            Resources res = getResources();
            circle.setColor(res.getColor(R.color.generic_profile_fill_color));
            circle.setStroke((int) res.getDimension(R.dimen.generic_performance_stroke), mGameInfo.thirdColor);

            // animate value
            PerformanceCircle pc1 = (PerformanceCircle) v.findViewById(R.id.player_performance);
            // Same fraction-of-maximum animation as in the challenge branch.
            pc1.calculateTransitionAndAnime(
                    0,
                    ((float) mGameInfo.playerScore) / ((float) score_max),
                    res.getColor(R.color.white)
            );

            // Opponent image
            image = (CircleImageView) v.findViewById(R.id.opponent_image);
            if (mGameInfo.opponentImage.startsWith("http")) {
                Picasso.with(getActivity()).load(mGameInfo.opponentImage)
                        .into(image);
            } else {
                if (mGameInfo.opponentImage.equals("male"))
                    image.setImageResource(R.drawable.player_male);
                else image.setImageResource(R.drawable.player_female);
            }

            // opponent circle
            FrameLayout performance_circle2 = (FrameLayout) v.findViewById(R.id.opponent_performance_circle);
            GradientDrawable circle2 = (GradientDrawable) performance_circle2.getBackground();
            res = getResources();
            circle2.setColor(res.getColor(R.color.generic_profile_fill_color));
            circle2.setStroke((int) res.getDimension(R.dimen.generic_performance_stroke), res.getColor(R.color.white));

            // animate value
            PerformanceCircle pc2 = (PerformanceCircle) v.findViewById(R.id.opponent_performance);
            pc2.calculateTransitionAndAnime(
                    0,
                    ((float) mGameInfo.opponentScore) / ((float) score_max),
                    mGameInfo.thirdColor
            );
        }

        // start scheduler
        mStart = System.nanoTime();

        // The scheduler uses mStart, set just before this return, as its zero point.
        return v;
    }

    /*
     * Activity communication
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // verify if implements listener, if not, throw exception
        try {
            // The host must implement GameFragmentListener; the rethrown exception names the
            // activity that does not.
            mListener = (GameFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement GameFragmentListener");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference; onPause, which removes the scheduler, runs before detach
        // in the fragment lifecycle.
        mListener = null;
    }

}
