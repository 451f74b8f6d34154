/*
 * Runs one quiz question inside the host game activity, reading question gameInfo.questionIndex
 * from the GameInfo it shares with the other game screens. onCreateView lays out the four answers
 * in the order the question lists, plus the timer, the bomb and both score bars, and starts the
 * clock. A single Runnable, posted every 50 ms while the fragment is resumed, counts down, then
 * after an answer waits through the reveal before advancing questionIndex and calling goNext.
 * answer() is reached either from a tap or from that Runnable at the timeout. It writes the
 * player's pick, time and score into GameInfo and, when an opponent answer is stored for this
 * question, plays it beside the player's.
 */
package co.zallaza.quiz.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.zallaza.quiz.activities.GameActivity;
import co.zallaza.quiz.politiquiz.R;
import co.zallaza.quiz.util.GameFragmentListener;
import co.zallaza.quiz.util.GameInfo;
import co.zallaza.quiz.util.Util;
import co.zallaza.quiz.widgets.BombAnimation;
import co.zallaza.quiz.widgets.CornerView;
import co.zallaza.quiz.widgets.SideBar;
import co.zallaza.quiz.widgets.TimerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows question gameInfo.questionIndex with its four answers and a countdown over the question's
 * timeout (scoring index 1, in seconds). A tap or the timeout records the answer, shows the right
 * one (and, against an opponent who has played, the opponent's), then moves on to the next screen.
 */
public class GameQuestionFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "QUESTION-FRAGMENT";

    private static final long TICK_TIME = 50;       // ms between timer updates
    private static final long REVEAL_TIME = 2500;   // ms the right answer shows before moving on
    private static final long BAR_TIME = 1000;      // ms after the answer when the score bars settle
    private static final long BOMB_TIME = 5000;     // the bomb burns over the last 5 s at most
    private static final int BAR_FRAMES = 20;       // frames of the score bar animation

    /**
     * Index i of these arrays is one screen position, the same index used in mAnswerViews,
     * mPlayerCorners, mOpponentCorners and mAnswerOrder.
     */
    private static final int[] ANSWER_IDS = {R.id.answer1, R.id.answer2, R.id.answer3, R.id.answer4};
    private static final int[] PLAYER_CORNER_IDS = {R.id.player_corner1, R.id.player_corner2, R.id.player_corner3, R.id.player_corner4};
    private static final int[] OPPONENT_CORNER_IDS = {R.id.opponent_corner1, R.id.opponent_corner2, R.id.opponent_corner3, R.id.opponent_corner4};

    // Container Activity must implement this interface
    GameFragmentListener mListener;

    private GameInfo mGameInfo;
    /**
     * The question's scoring list: index 1 is the timeout in seconds, and the whole list goes to
     * GameInfo.calculateAnswerScore.
     */
    private ArrayList<Integer> mScoring;
    /**
     * Right answer number, compared with the answer number the player picked, not with a screen
     * position.
     */
    private int mCorrect;
    private int[] mAnswerOrder = new int[4];    // answer number (1..4) shown at each position
    private long mTimeout;                      // ms
    private long mBombStart;                    // ms into the question when the bomb shows
    /**
     * Highest score the game can give, which fills a whole score bar; see barValue.
     */
    private int mScoreMax;

    /**
     * elapsedRealtime when the view was built; every elapsed time is measured from it, and this
     * clock keeps counting through deep sleep.
     */
    private long mStart;
    private long mAnsweredAt = -1;              // -1 while the question is open
    /**
     * Makes the bars get pinned only once per answer.
     */
    private boolean mBarsSettled = false;
    /**
     * Set once goNext has been called; onResume then posts nothing, so the game can't be advanced
     * twice from this screen.
     */
    private boolean mDone = false;

    private TextView[] mAnswerViews = new TextView[4];
    private CornerView[] mPlayerCorners = new CornerView[4];
    private CornerView[] mOpponentCorners = new CornerView[4];
    private TimerView mTimerView;
    private TextView mTimerText;
    private BombAnimation mBomb;
    private SideBar mPlayerBar;
    private SideBar mOpponentBar;
    private TextView mPlayerScoreText;
    private TextView mOpponentScoreText;
    private TextView mTimeOutText;

    private Handler mHandler = new Handler();
    private Runnable mScheduler = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.elapsedRealtime();

            // Open question: count down, or answer 0 at the timeout. The tick is posted again
            // either way, so the run after a timeout falls into the reveal branch.
            if (mAnsweredAt < 0) {
                // A late tick, say at 10030 ms of a 10 s question, records exactly mTimeout as the
                // time.
                long elapsed = now - mStart;
                if (elapsed >= mTimeout) {
                    // Time ran out: answer 0.
                    answer(0, mTimeout);
                } else {
                    showTime(elapsed);
                }
                mHandler.postDelayed(this, TICK_TIME);
            } else if (now - mAnsweredAt >= REVEAL_TIME) {
                // Clears any other pending post of this Runnable, so nothing runs after goNext.
                mHandler.removeCallbacks(mScheduler);
                mDone = true;
                // The index moves on before goNext so the next screen reads the next question;
                // answer() used the old index for the opponent's answer.
                mGameInfo.questionIndex++;
                mListener.goNext();
            } else {
                if (!mBarsSettled && now - mAnsweredAt >= BAR_TIME) {
                    // SideBar keeps stepping on every redraw, so the bars are pinned to their
                    // final values once the animation has had its time.
                    mBarsSettled = true;
                    settleBar(mPlayerBar, mGameInfo.playerScore);
                    settleBar(mOpponentBar, mGameInfo.opponentScore);
                }
                mHandler.postDelayed(this, TICK_TIME);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;

        // A fragment rebuilt from saved state gets no view and leaves mGameInfo null, which
        // onResume checks.
        if (savedInstanceState != null) {
            return null;
        }

        mGameInfo = mListener.getGameInfo();
        // A raw Map whose keys read below are scoring, correct, answers, question, image and
        // answer1 to answer4.
        Map question = mGameInfo.questions.get(mGameInfo.questionIndex);

        mScoring = (ArrayList<Integer>) question.get("scoring");
        mCorrect = ((Number) question.get("correct")).intValue();
        // A scoring.get(1) of 15 gives mTimeout 15000 ms.
        mTimeout = mScoring.get(1) * 1000L;
        // A 20 s timeout shows the bomb from 15000 ms (5 s left). A 6 s timeout is capped by half
        // its length, so the bomb shows from 3000 ms.
        mBombStart = mTimeout - Math.min(BOMB_TIME, mTimeout / 2);
        mScoreMax = GameInfo.calculateGameMaxScore(mGameInfo.questions);

        // Display order of the answers, e.g. ["3","1","4","2"].
        List answers = (List) question.get("answers");
        for (int i = 0; i < 4; i++) {
            // Without an answers list the order is 1,2,3,4. With one, its first four entries must
            // parse as ints, or get or parseInt throws.
            mAnswerOrder[i] = answers != null ? Integer.parseInt(String.valueOf(answers.get(i))) : i + 1;
        }

        Typeface headingFont = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_special));
        Typeface textFont = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_regular));

        v = inflater.inflate(R.layout.fragment_game_question, container, false);
        v.setBackgroundColor(mGameInfo.firstColor);

        // Question text and image (files dir images/<name>)
        TextView questionText = (TextView) v.findViewById(R.id.question_text);
        questionText.setTypeface(headingFont);
        questionText.setText(String.valueOf(question.get("question")));

        Object image = question.get("image");
        // Only a non-empty string names an image, read from images/<name> in the app's files dir.
        // A missing or undecodable file leaves the image view and the spacer as the layout has
        // them.
        if (image instanceof String && ((String) image).length() > 0) {
            File file = new File(getActivity().getFilesDir(), "images/" + image);
            Bitmap bm = file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
            if (bm != null) {
                ImageView imageView = (ImageView) v.findViewById(R.id.question_image);
                imageView.setImageBitmap(bm);
                imageView.setVisibility(View.VISIBLE);
                v.findViewById(R.id.question_spacer).setVisibility(View.GONE);
            }
        }

        // Answers with the markers beside them: the player's on the left, the opponent's on the right
        for (int i = 0; i < 4; i++) {
            mAnswerViews[i] = (TextView) v.findViewById(ANSWER_IDS[i]);
            mAnswerViews[i].setTypeface(textFont);
            // Position i shows the text of answer number mAnswerOrder[i]; order [3,1,4,2] puts
            // answer3's text in the first answer view.
            mAnswerViews[i].setText(String.valueOf(question.get("answer" + mAnswerOrder[i])));
            mAnswerViews[i].setBackgroundColor(mGameInfo.secondColor);
            mAnswerViews[i].setOnClickListener(this);

            // The markers stay as the layout sets them until answer() shows the chosen ones; the
            // player's use the third colour and the opponent's use white.
            mPlayerCorners[i] = (CornerView) v.findViewById(PLAYER_CORNER_IDS[i]);
            mPlayerCorners[i].setOrientation(1);
            mPlayerCorners[i].setShapeColor(mGameInfo.thirdColor);

            mOpponentCorners[i] = (CornerView) v.findViewById(OPPONENT_CORNER_IDS[i]);
            mOpponentCorners[i].setOrientation(0);
            mOpponentCorners[i].setShapeColor(getResources().getColor(android.R.color.white));
        }

        // Timer and bomb
        mTimerView = (TimerView) v.findViewById(R.id.timer_view);
        mTimerView.setPointerDistance((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
        mTimerView.setBackgroundColor(mGameInfo.secondColor);
        mTimerView.setStrokeColor(mGameInfo.thirdColor);
        mTimerText = (TextView) v.findViewById(R.id.timer_text);
        mTimerText.setTypeface(headingFont);
        mBomb = (BombAnimation) v.findViewById(R.id.bomb_animation);
        mTimeOutText = (TextView) v.findViewById(R.id.time_out_text);
        mTimeOutText.setTypeface(headingFont);
        mTimeOutText.setTextColor(mGameInfo.thirdColor);

        // Score bars, names and scores
        int barBackground = Util.getCategoryColors(getActivity())[mGameInfo.colorTheme][5];
        mPlayerBar = (SideBar) v.findViewById(R.id.player_side_bar);
        mPlayerBar.setSideBarOrientation(0);
        mPlayerBar.setSideBarBackgroundColor(barBackground);
        mPlayerBar.setSideBarShapeColor(mGameInfo.thirdColor);
        // The bar starts pinned at the score carried over from earlier questions, with no
        // animation.
        settleBar(mPlayerBar, mGameInfo.playerScore);

        TextView textView = (TextView) v.findViewById(R.id.player_name);
        textView.setTypeface(textFont);
        textView.setText(mGameInfo.playerName);
        mPlayerScoreText = (TextView) v.findViewById(R.id.player_score);
        mPlayerScoreText.setTypeface(headingFont);
        mPlayerScoreText.setText("" + mGameInfo.playerScore);

        mOpponentBar = (SideBar) v.findViewById(R.id.opponent_side_bar);
        mOpponentScoreText = (TextView) v.findViewById(R.id.opponent_score);
        textView = (TextView) v.findViewById(R.id.opponent_name);
        if (mGameInfo.gameType == GameInfo.GAME_SOLO) {
            // The bar keeps its space (INVISIBLE), while the opponent's name and score take none
            // (GONE).
            mOpponentBar.setVisibility(View.INVISIBLE);
            mOpponentScoreText.setVisibility(View.GONE);
            textView.setVisibility(View.GONE);
        } else {
            mOpponentBar.setSideBarOrientation(1);
            mOpponentBar.setSideBarBackgroundColor(barBackground);
            mOpponentBar.setSideBarShapeColor(getResources().getColor(android.R.color.white));
            settleBar(mOpponentBar, mGameInfo.opponentScore);
            textView.setTypeface(textFont);
            textView.setText(mGameInfo.opponentName);
            mOpponentScoreText.setTypeface(headingFont);
            // A challenged friend has not played yet, so the score is unknown.
            mOpponentScoreText.setText(hasOpponentAnswer() ? "" + mGameInfo.opponentScore : "?");
        }

        // The countdown starts when the view is built, like the message screen's.
        mStart = SystemClock.elapsedRealtime();
        // Draws the full time at once, since the first tick comes only TICK_TIME after onResume.
        showTime(0);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The clock keeps running while paused, so a pause gives no extra time. A fragment restored
        // from saved state has no view and no game, and stays still.
        if (!mDone && mGameInfo != null) {
            // First tick; from there the scheduler posts itself again.
            mHandler.postDelayed(mScheduler, TICK_TIME);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the ticks while paused. A timeout that passes meanwhile is handled by the first
        // tick after resume, because elapsed keeps growing.
        mHandler.removeCallbacks(mScheduler);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // No tick may run on this fragment once it is destroyed.
        mHandler.removeCallbacks(mScheduler);
    }

    @Override
    public void onClick(View v) {
        // Taps after the answer or after detach are ignored; answer() also makes the answer views
        // unclickable.
        if (mAnsweredAt >= 0 || mListener == null) {
            return;
        }
        for (int i = 0; i < 4; i++) {
            if (v == mAnswerViews[i]) {
                // The screen position maps to an answer number. The time counts from when the view
                // was built, so time spent paused is included.
                answer(mAnswerOrder[i], SystemClock.elapsedRealtime() - mStart);
            }
        }
    }

    /**
     * Timer sector, seconds left and, over the last seconds, the bomb.
     */
    private void showTime(long elapsed) {
        // The sector fraction runs from 0 to 1; 1200 ms of a 10000 ms question gives 0.12.
        mTimerView.setPerformance((float) elapsed / (float) mTimeout);
        // Seconds left round up: with 10000 ms, elapsed 1200 shows 9, elapsed 9950 shows 1, and
        // only the full timeout shows 0.
        mTimerText.setText("" + (int) Math.ceil((mTimeout - elapsed) / 1000.0));
        // Once the bomb is visible it stays. Its progress runs from 0 to 1 between mBombStart and
        // mTimeout; 17500 ms into a 20 s question, with the bomb from 15000, gives 0.5.
        if (elapsed >= mBombStart) {
            mBomb.setVisibility(View.VISIBLE);
            mBomb.setBombPerformance((float) (elapsed - mBombStart) / (float) (mTimeout - mBombStart));
        }
    }

    /**
     * Records the player's answer (0 when time ran out) and shows the outcome.
     */
    private void answer(int answer, long elapsed) {
        // Closes the question: from here the scheduler times the reveal and onClick ignores taps,
        // so answer() runs once per question.
        mAnsweredAt = SystemClock.elapsedRealtime();

        // The time is kept in seconds; 4230 ms becomes 4.23.
        float time = elapsed / 1000f;
        boolean isCorrect = answer == mCorrect;
        // True only on the final question; calculateAnswerScore gets it along with the scoring
        // list and the time.
        boolean isLast = mGameInfo.questionIndex == mGameInfo.questions.size() - 1;
        int score = 0;
        if (isCorrect) {
            score = GameInfo.calculateAnswerScore(mScoring, time, isLast);
        }

        // One record per question, with all values as strings, so playerAnswers stays in question
        // order.
        HashMap<String, String> record = new HashMap<String, String>();
        record.put("answer", "" + answer);
        record.put("score", "" + score);
        record.put("time", "" + time);
        mGameInfo.playerAnswers.add(record);

        // Kept so the bar animates from the old score to the new one.
        int oldScore = mGameInfo.playerScore;
        mGameInfo.playerScore += score;
        mGameInfo.lastQuestionIsCorrect = isCorrect;

        if (isCorrect) {
            mListener.playSound(GameActivity.audioCorrect);
        } else if (answer == 0) {
            mListener.playSound(GameActivity.timeOut);
            mTimeOutText.setVisibility(View.VISIBLE);
        } else {
            mListener.playSound(GameActivity.audioWrong);
        }

        // A timeout pins the timer at a full sector showing 0, and the bomb at its end.
        if (answer == 0) {
            showTime(mTimeout);
        }

        // The right answer stands out; the others fade, except the one the player chose.
        for (int i = 0; i < 4; i++) {
            // A timeout passes answer 0, which matches no position: no player marker shows and
            // every wrong answer fades.
            mAnswerViews[i].setClickable(false);
            if (mAnswerOrder[i] == mCorrect) {
                mAnswerViews[i].setBackgroundColor(getResources().getColor(android.R.color.white));
                mAnswerViews[i].setTextColor(mGameInfo.firstColor);
            } else if (mAnswerOrder[i] != answer) {
                mAnswerViews[i].setAlpha(0.4f);
            }
            if (mAnswerOrder[i] == answer) {
                mPlayerCorners[i].setVisibility(View.VISIBLE);
            }
        }

        mPlayerScoreText.setText("" + mGameInfo.playerScore);
        animateBar(mPlayerBar, oldScore, mGameInfo.playerScore);

        // Against an opponent who has played (reply and random games): the opponent's answer and score
        if (hasOpponentAnswer()) {
            // This question's opponent record holds answer and score as strings that must parse as
            // ints.
            Map<String, String> opponentAnswer = mGameInfo.opponentAnswers.get(mGameInfo.questionIndex);
            int opponentChoice = Integer.parseInt(opponentAnswer.get("answer"));
            int opponentOld = mGameInfo.opponentScore;
            mGameInfo.opponentScore += Integer.parseInt(opponentAnswer.get("score"));

            for (int i = 0; i < 4; i++) {
                // An opponent answer that matches no position, such as 0, shows no marker.
                if (mAnswerOrder[i] == opponentChoice) {
                    mOpponentCorners[i].setVisibility(View.VISIBLE);
                }
            }
            mOpponentScoreText.setText("" + mGameInfo.opponentScore);
            animateBar(mOpponentBar, opponentOld, mGameInfo.opponentScore);
        }
    }

    private boolean hasOpponentAnswer() {
        // Challenge and solo games give false, and so does a list too short to reach
        // questionIndex.
        return (mGameInfo.gameType == GameInfo.GAME_RESPONSE || mGameInfo.gameType == GameInfo.GAME_RANDOM)
                && mGameInfo.opponentAnswers != null
                && mGameInfo.opponentAnswers.size() > mGameInfo.questionIndex;
    }

    private float barValue(int score) {
        // Score as a fraction of mScoreMax, capped at 1: with a max of 200, a score of 50 gives
        // 0.25 and 250 gives 1. A max of 0 gives 0, avoiding a division by zero.
        return mScoreMax > 0 ? Math.min(1f, (float) score / (float) mScoreMax) : 0f;
    }

    private void animateBar(SideBar bar, int from, int to) {
        // A score that did not change, such as a wrong answer adding 0, starts no animation.
        if (from != to) {
            bar.calculateTransitionAndAnime(barValue(from), barValue(to), BAR_FRAMES);
        }
    }

    /**
     * Puts the bar at the score with no animation step left.
     */
    private void settleBar(SideBar bar, int score) {
        // From the value to the same value in one frame. It is used at setup and by the scheduler
        // once BAR_TIME has passed.
        bar.calculateTransitionAndAnime(barValue(score), barValue(score), 1);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host supplies GameInfo, the sounds and goNext; a host without the interface
            // fails here, at attach time.
            mListener = (GameFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement GameFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Null after detach; onClick checks it before answering.
        mListener = null;
    }
}
