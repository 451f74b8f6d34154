package co.zallaza.quiz.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.zallaza.quiz.politiquiz.R;
import co.zallaza.quiz.util.GameFragmentListener;
import co.zallaza.quiz.util.GameInfo;

/**
 * The short pause between two game screens, in the game's colours. It moves on by itself.
 */
public class GameBackgroundFragment extends Fragment {
    public static final String TAG = "BACKGROUND-FRAGMENT";

    // How long the pause lasts, in ms.
    private static final long PAUSE_TIME = 600;

    // Container Activity must implement this interface
    GameFragmentListener mListener;

    private boolean mDone = false;
    private Handler mHandler = new Handler();
    private Runnable mGoNextRunnable = new Runnable() {
        @Override
        public void run() {
            // Set first so that the pause moves the game on only once.
            mDone = true;
            mListener.goNext();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;

        if (savedInstanceState != null) {
            v = null;
        } else {
            GameInfo gameInfo = mListener.getGameInfo();

            v = inflater.inflate(R.layout.fragment_game_background, container, false);
            // From the game's first colour at the top to its second colour at the bottom.
            GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{gameInfo.firstColor, gameInfo.secondColor});
            v.setBackground(background);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The whole pause starts over after a resume.
        if (!mDone) {
            mHandler.postDelayed(mGoNextRunnable, PAUSE_TIME);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Nothing fires while paused or after the fragment is gone.
        mHandler.removeCallbacks(mGoNextRunnable);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (GameFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement GameFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
