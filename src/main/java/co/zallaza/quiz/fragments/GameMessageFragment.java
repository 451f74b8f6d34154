/*
 * Shows a short message between quiz questions and advances the game after about two seconds.
 * onCreateView picks a layout from the game state held by the host listener and records the start
 * time. For the first question of any non-solo game it uses a head-to-head layout with both
 * players' pictures; otherwise it uses a plain message layout. A Handler-posted Runnable, started
 * in onResume and removed in onPause, checks elapsed time every 50 ms and calls the host's goNext
 * once that exceeds 2000 ms. The host activity must implement GameFragmentListener.
 */
package co.zallaza.quiz.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.zallaza.quiz.politiquiz.AndroidApplication;
import co.zallaza.quiz.politiquiz.R;
import co.zallaza.quiz.util.GameFragmentListener;
import co.zallaza.quiz.util.GameInfo;
import co.zallaza.quiz.util.Messages;
import co.zallaza.quiz.util.Util;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class GameMessageFragment extends Fragment {
    public static final String TAG = "MESSAGE-FRAGMENT";

    /**
     * Set from System.nanoTime when the view is built; the timer measures against it, so time
     * spent paused still counts toward the delay.
     */
    private long mStart;
    private Handler mHandler = new Handler();
    private Runnable mScheduler = new Runnable() {
        @Override
        public void run() {
            long end = System.nanoTime();
            // Nanoseconds divided by one million give milliseconds, so 2,050,000,000 ns is 2050
            // ms, which passes the 2000 ms check and advances.
            long timeElapsed = (end-mStart)/1000000;

            if(timeElapsed > 2000) {
                // Removes any tick still queued, so goNext is reached once per run of the timer.
                mHandler.removeCallbacks(mScheduler);

                mListener.goNext();
            } else {
                mHandler.postDelayed(this, 50);
            }
        }
    };

    // Container Activity must implement this interface
    GameFragmentListener mListener;


    @Override
    public void onResume() {
        super.onResume();
        // Starts polling on every resume; onPause removes it so no tick reaches the listener while
        // paused.
        mHandler.postDelayed(mScheduler, 50);
    }

    @Override
    public void onPause() {
        super.onPause();
        mHandler.removeCallbacks(mScheduler);
    }

    public static GameMessageFragment newInstance() {
        return new GameMessageFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;

        if (savedInstanceState != null) {
            // On restore from saved state no view is built and mStart is not reset.
            v = null;
        } else {
            GameInfo gameInfo = mListener.getGameInfo();

            Typeface headingFont = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_special));
            Typeface textFont = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_regular));

            // Every game type other than solo counts as multiplayer for this screen.
            boolean multiplayer  = gameInfo.gameType != GameInfo.GAME_SOLO;
            boolean firstQuestion = gameInfo.questionIndex == 0;

            if (multiplayer && firstQuestion) {
                // Inflate the layout for this fragment
                v = inflater.inflate(R.layout.fragment_message_multiplayer_first, container, false);
                v.setBackgroundColor(gameInfo.firstColor);

                Resources r = getResources();

                CircleImageView iv = (CircleImageView)  v.findViewById(R.id.player_image);
                String url = Util.getPlayerImageURL((AndroidApplication) getActivity().getApplication());
                FrameLayout player_background  = (FrameLayout) v.findViewById(R.id.player_background);
                GradientDrawable gradientDrawable = (GradientDrawable)player_background.getBackground();
                // Player picture: a value starting with http is loaded by Picasso, "male" uses the
                // male drawable, and any other value falls back to the female one; the opponent
                // picture below follows the same rule.
                if (url.startsWith("http")) {
                    Picasso.with(getActivity()).load(url).into(iv);
                } else if (url.equals("male")) {
                    iv.setImageResource(R.drawable.player_male);
                } else {
                    iv.setImageResource(R.drawable.player_female);
                }
                gradientDrawable.setColor(r.getColor(R.color.generic_profile_fill_color));
                gradientDrawable.setStroke((int)r.getDimension(R.dimen.generic_performance_stroke), gameInfo.thirdColor);

                iv = (CircleImageView)  v.findViewById(R.id.opponent_image);
                url = gameInfo.getOpponentImage();
                FrameLayout opponent_background  = (FrameLayout) v.findViewById(R.id.opponent_background);
                gradientDrawable = (GradientDrawable)opponent_background.getBackground();
                if (url.startsWith("http")) {
                    Picasso.with(getActivity()).load(url).into(iv);
                } else if (url.equals("male")) {
                    iv.setImageResource(R.drawable.player_male);
                } else {
                    iv.setImageResource(R.drawable.player_female);
                }
                gradientDrawable.setColor(r.getColor(R.color.generic_profile_fill_color));
                gradientDrawable.setStroke((int)r.getDimension(R.dimen.generic_performance_stroke), gameInfo.thirdColor);

                String packageName = getActivity().getPackageName();
                // Looks up the name colour by resource name, counting colorTheme from one, so
                // theme 0 resolves cat1_name1.
                int name1ColorRId = r.getIdentifier("cat" + (gameInfo.colorTheme+1) + "_name1", "color", packageName);
                int name1Color = r.getColor(name1ColorRId);

                TextView textView = (TextView) v.findViewById(R.id.opponent_name);
                textView.setText(gameInfo.opponentName);
                textView.setTypeface(textFont);
                textView.setTextColor(name1Color);

                // Only the player name's font and colour are set here; its text is not set in this
                // method.
                textView = (TextView) v.findViewById(R.id.player_name);
                textView.setTypeface(textFont);
                textView.setTextColor(name1Color);
            } else {
                v = inflater.inflate(R.layout.fragment_message, container, false);
                v.setBackgroundColor(gameInfo.firstColor);
            }

            // Both layouts must contain messageTextView, since the message is written the same way
            // for either.
            TextView textView = (TextView) v.findViewById(R.id.messageTextView);
            textView.setTypeface(headingFont);

            String color = Util.getHexadecimalFromInt(gameInfo.thirdColor);
            String message;

            // The first question gets its own message; later ones pass questionIndex + 1, so index
            // 2 passes 3, along with whether the last answer was correct.
            if (gameInfo.questionIndex == 0) {
                message = Messages.firstQuestion(color, getActivity());
            } else {
                message = Messages.betweenQuestions(color, gameInfo.questionIndex + 1, gameInfo.lastQuestionIsCorrect, getActivity());
            }

            textView.setText(Html.fromHtml(message));

            // The two-second delay is counted from here, once the view is ready.
            mStart = System.nanoTime();
        }

        return v;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Fails fast if the host lacks the listener, since the view setup and the timer call
            // through mListener.
            mListener = (GameFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement GameFragmentListener");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; onPause has already removed the timer callback by this point in the
        // lifecycle.
        mListener = null;
    }
}
