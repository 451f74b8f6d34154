/*
 * Shows the advertisement layout as a screen that the back key cannot leave, and reports a screen
 * view to analytics each time it resumes. Of the GameFragmentListener callbacks it implements,
 * only goNext does anything: it replaces this screen with NewHomeActivity and finishes this one,
 * so goNext is the way out.
 */
package co.zallaza.quiz.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import co.zallaza.quiz.politiquiz.AndroidApplication;
import co.zallaza.quiz.politiquiz.R;
import co.zallaza.quiz.util.GameFragmentListener;
import co.zallaza.quiz.util.GameInfo;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 *
 *
 * Activity to show ads.
 *
 */
public class AdvertisementActivity extends Activity implements GameFragmentListener {
    public static final String TAG = "ADVERTISEMENT_ACTIVITY";

    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advertisement);
        // The tracker is fetched here because onResume, which runs after onCreate, reports through
        // it.
        mTracker = ((AndroidApplication) getApplication()).getDefaultTracker();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mTracker.setScreenName("Publicidade");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onBackPressed() {
        // disable
    }

    @Override
    public void restart() {

    }

    @Override
    public void playSound(int sound) {

    }

    @Override
    public void goNext() {
        Intent intent = new Intent(this, NewHomeActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.animator.slide_in_right_plain, R.animator.slide_out_left_plain);
    }

    @Override
    public GameInfo getGameInfo() {
        return null;
    }
}
