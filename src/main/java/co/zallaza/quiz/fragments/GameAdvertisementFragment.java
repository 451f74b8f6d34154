package co.zallaza.quiz.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.zallaza.quiz.politiquiz.R;
import co.zallaza.quiz.util.DB;
import co.zallaza.quiz.util.GameFragmentListener;
import co.zallaza.quiz.util.GameInfo;

/**
 * The ad slot before each game, also used by AdvertisementActivity. The ad service is not part of
 * this build: when an ad is due a plain stand-in is shown for a few seconds (or until tapped),
 * otherwise the game goes straight on.
 */
public class GameAdvertisementFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "ADVERTISEMENT-FRAGMENT";

    /**
     * GameResultFragment counts the games played in "gamesWithoutAds"; an ad is due once this
     * many have been played since the last one, and showing it sets the count back to 0.
     */
    public static final int GAMES_BETWEEN_ADS = 3;

    // How long the stand-in ad stays, in ms.
    private static final long AD_TIME = 3000;

    // Container Activity must implement this interface
    GameFragmentListener mListener;

    private boolean mShowAd = false;
    private boolean mDone = false;
    private Handler mHandler = new Handler();
    private Runnable mGoNextRunnable = new Runnable() {
        @Override
        public void run() {
            goOn();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;

        if (savedInstanceState != null) {
            v = null;
        } else {
            // Null inside AdvertisementActivity, which exists to show the ad.
            GameInfo gameInfo = mListener.getGameInfo();

            SharedPreferences settings = getActivity().getSharedPreferences(DB.PREF, Activity.MODE_PRIVATE);
            int gamesWithoutAds = settings.getInt("gamesWithoutAds", -1);
            mShowAd = gameInfo == null || gamesWithoutAds >= GAMES_BETWEEN_ADS;

            v = inflater.inflate(R.layout.fragment_game_advertisement, container, false);
            if (gameInfo != null) {
                v.setBackgroundColor(gameInfo.firstColor);
            }

            if (mShowAd) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("gamesWithoutAds", 0);
                editor.apply();

                Typeface headingFont = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_special));
                Typeface textFont = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_regular));

                View placeholder = v.findViewById(R.id.ad_placeholder);
                placeholder.setVisibility(View.VISIBLE);
                placeholder.setOnClickListener(this);
                ((TextView) v.findViewById(R.id.ad_label)).setTypeface(headingFont);
                ((TextView) v.findViewById(R.id.ad_hint)).setTypeface(textFont);
            }
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without an ad the game goes on at once; posting keeps goNext out of the transaction that
        // is showing this fragment.
        if (!mDone) {
            mHandler.postDelayed(mGoNextRunnable, mShowAd ? AD_TIME : 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mHandler.removeCallbacks(mGoNextRunnable);
    }

    @Override
    public void onClick(View v) {
        // A tap on the ad skips the rest of its time.
        goOn();
    }

    private void goOn() {
        // Only once, whether the time ran out or the ad was tapped.
        if (mDone || mListener == null) {
            return;
        }
        mDone = true;
        mHandler.removeCallbacks(mGoNextRunnable);
        mListener.goNext();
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
