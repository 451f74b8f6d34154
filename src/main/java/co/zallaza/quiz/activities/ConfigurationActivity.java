/*
 * Settings menu where buttons open the profile, terms and about screens or log the user out, and a
 * toggle turns sound on or off. Every click goes to onClick, which dispatches on the view id.
 * Sound is stored as a float in shared preferences under SOUND_STATUS, with 0.5 for on and 0.0 for
 * off. onCreate reads it to set the toggle, and a toggle click writes it.
 */
package co.zallaza.quiz.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.IntentCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import co.zallaza.quiz.politiquiz.AndroidApplication;
import co.zallaza.quiz.politiquiz.R;
import co.zallaza.quiz.util.DB;
import co.zallaza.quiz.util.Util;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 *
 * Activity to configurate user-related parameters of the game.
 *
 */
public class ConfigurationActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Preference key for the sound volume, which onClick writes as either 0.5f or 0.0f.
     */
    public static final String SOUND_STATUS = "musicStatus";
    private Tracker mTracker;

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("Configuracoes");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration);

        AndroidApplication application = (AndroidApplication) getApplication();
        mTracker = application.getDefaultTracker();

        Typeface headingFont = Typeface.createFromAsset(getApplication().getAssets(), getString(R.string.font_special));
        Typeface textFont = Typeface.createFromAsset(getApplication().getAssets(), getString(R.string.font_regular));

        TextView title = (TextView) findViewById(R.id.title);
        title.setTypeface(headingFont);

        Button b = (Button) findViewById(R.id.profile_button);
        b.setOnClickListener(this);
        b.setTypeface(textFont);

        b = (Button) findViewById(R.id.terms_button);
        b.setOnClickListener(this);
        b.setTypeface(textFont);

        b = (Button) findViewById(R.id.about_button);
        b.setOnClickListener(this);
        b.setTypeface(textFont);

        // This button only gets the font and no click listener, because sound is switched through
        // the sound_checker toggle.
        b = (Button) findViewById(R.id.sound_button);
        b.setTypeface(textFont);

        b = (Button) findViewById(R.id.logout_button);
        b.setOnClickListener(this);
        b.setTypeface(textFont);

        Log.i("Game", "SOUND_STATUS is: "+Util.getSharedPreferences(getApplicationContext()).getFloat(SOUND_STATUS, 0.5f));

        ToggleButton soundButton = (ToggleButton)findViewById(R.id.sound_checker);
        // An unset preference defaults to 0.5f, so sound starts out on, and any stored value other
        // than exactly 0.5f shows the toggle as off.
        boolean soundOn = Util.getSharedPreferences(getApplicationContext()).getFloat(SOUND_STATUS, 0.5f) == 0.5f;
        soundButton.setOnClickListener(this);
        soundButton.setChecked(soundOn);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.profile_button: {
                Intent intent = new Intent(this, UserDataActivity.class);
                startActivity(intent);
                // Sub-screens open with the right-slide animation, and onBackPressed reverses it
                // with the left slide.
                overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
                return;
            }
            case R.id.logout_button: {
                // logout
                AndroidApplication application = (AndroidApplication) getApplication();
                // DB.logout receives both the application and this activity, and the login screen
                // starts only after it returns.
                DB.logout(application, this);

                // return to login page
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                ComponentName cn = intent.getComponent();
                // makeRestartActivityTask starts LoginActivity as the root of a cleared task, so
                // pressing back on the login screen cannot return to these settings or to screens
                // opened before logout.
                Intent mainIntent = IntentCompat.makeRestartActivityTask(cn);
                startActivity(mainIntent);
                finish();
                overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
                return;
            }
            case R.id.about_button: {
                Intent intent = new Intent(this, ConfigTextAboutActivity.class);
                startActivity(intent);
                overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
                return;
            }
            case R.id.terms_button: {
                Intent intent = new Intent(this, ConfigTextActivity.class);
                startActivity(intent);
                overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
                return;
            }
            case R.id.sound_checker: {
                ToggleButton soundButton = (ToggleButton)findViewById(R.id.sound_checker);
                // The toggle has already flipped by the time the click arrives, so isChecked gives
                // the new state: checked writes 0.5f and unchecked writes 0.0f.
                float volume = soundButton.isChecked() ? 0.5f : 0.0f;
                Log.i("Game", "Volume is: "+volume);
                // apply updates the preference in memory at once and writes it to disk in the
                // background. onCreate reads the same key the next time this screen opens.
                Util.getSharedPreferences(getApplicationContext()).edit().putFloat(SOUND_STATUS, volume).apply();
                return;
            }
        }
    }
}
