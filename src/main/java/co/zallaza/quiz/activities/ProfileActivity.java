package co.zallaza.quiz.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.zallaza.quiz.politiquiz.AndroidApplication;
import co.zallaza.quiz.politiquiz.R;
import co.zallaza.quiz.util.DB;
import co.zallaza.quiz.util.Util;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class ProfileActivity extends AppCompatActivity implements View.OnClickListener {

    // Controls
    private TextView challenges;
    private FrameLayout challenges_alert;
    // Controls color slider
    private boolean colorListIsShowing;
    // Google analytics
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_profile);

        // Get app info
        AndroidApplication application = (AndroidApplication) getApplication();

        // Fonts
        Typeface headingFont = Typeface.createFromAsset(getAssets(), getString(R.string.font_special));
        Typeface textFont = Typeface.createFromAsset(getAssets(), getString(R.string.font_regular));

        // Player name
        TextView playerName = (TextView) findViewById(R.id.player_name);

        // Insantiate Google Analytics
        this.mTracker = application.getDefaultTracker();

        // Controls
        // Alerts
        this.challenges_alert = (FrameLayout) findViewById(R.id.challenges_alert);
        this.challenges = (TextView) findViewById(R.id.challenges);
        // Color list
        final LinearLayout colorList = (LinearLayout) findViewById(R.id.color_list);

        // HACK! Obviamente, deixa o layout mais lento.
        // Polls until the color list has a height, then fills it with the category colors.
        final Handler handler = new Handler();
        // Height 0 means colorList has not been laid out yet. The runnable reschedules itself every
        // millisecond until the strips are added, or the screen is gone.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (! colorListIsShowing && colorList.getHeight() != 0) {
                    int[][] colors = Util.getCategoryColors(getApplicationContext());
                    for(int i = 0; i < colors.length; ++i) {
                        // Param
                        int color_height = colorList.getHeight()/Util.getCategoryColors(getApplicationContext()).length;
                        FrameLayout color = new FrameLayout(getApplicationContext());
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, color_height);
                        color.setLayoutParams(params);
                        color.setBackgroundColor(colors[i][0]);

                        // Adiciona cada cor
                        colorList.addView(color);
                        if (i == colors.length - 1) {
                            // Integer division leaves a strip below the colors; fill it with the last color
                            colorList.setBackgroundColor(colors[i][0]);
                        }
                    }
                    colorListIsShowing = true;
                }
                if (!colorListIsShowing && !isDestroyed()) {
                    handler.postDelayed(this, 1);
                }
            }
        };
        handler.postDelayed(runnable, 1);

        // Apply fonts
        playerName.setTypeface(headingFont);
        // optString yields an empty string when playerInfo has no name.
        playerName.setText(application.playerInfo.optString("name"));

        // Apply text font
        int[] buttons = new int[]{R.id.ranking_button, R.id.badges_button, R.id.challenges_button, R.id.settings_button};
        for(int id: buttons) {
            Button button = (Button) findViewById(id);

            // Listeners
            button.setOnClickListener(this);

            // Fonts
            button.setTypeface(textFont);
            // The challenges label is styled and the alert refreshed once during setup. onResume
            // refreshes it again on every return.
            if (id == R.id.challenges_button) {
                // Apply style
                this.challenges.setTypeface(textFont);
                // Update challenges alert
                challengesVerification();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Google analytics
        mTracker.setScreenName("Perfil");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Load image
        AndroidApplication application = (AndroidApplication) getApplication();
        CircleImageView playerImage = (CircleImageView) findViewById(R.id.player_image);
        String imageURL = Util.getPlayerImageURL(application);
        // See image type
        if (application.playerInfo.optString("gender", "male").equals("male")) {
            // Basic image
            playerImage.setImageResource(R.drawable.player_male);
        } else {
            // Basic image
            playerImage.setImageResource(R.drawable.player_female);
        }
        // Load remote image
        if (imageURL.startsWith("http")) {
            Picasso.with(this).load(imageURL).into(playerImage);
        }
        // Verify chellenges alert
        challengesVerification();
    }

    @Override
    public void onBackPressed() {
        // Move back to Home screen
        Intent intent = new Intent(this, NewHomeActivity.class);
        // Back always opens NewHomeActivity and finishes this screen, instead of returning to
        // whatever came before.
        startActivity(intent);
        finish();
        overridePendingTransition(R.animator.slide_in_bottom, R.animator.slide_out_top);
    }

    @Override
    public void onClick(View v) {
        // None of these targets finish this activity, so pressing back in them returns here.
        Intent intent = null;
        switch (v.getId()) {
            // Ranking
            case R.id.ranking_button:
                // Show rank view
                intent = new Intent(this, RankActivity.class);
                startActivity(intent);
                overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
                break;
            // Badges
            case R.id.badges_button:
                // Show badges view
                intent = new Intent(this, BadgesActivity.class);
                startActivity(intent);
                overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
                break;
            // Chellenges
            case R.id.challenges_button:
                // Show chellenges view
                intent = new Intent(this, HistoryActivity.class);
                startActivity(intent);
                overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
                break;
            // Settings
            case R.id.settings_button:
                // Show settings view
                intent = new Intent(this, ConfigurationActivity.class);
                startActivity(intent);
                overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
                break;
            default:
                break;
        }
    }

    /**
     * Chellenges alert
     */
    private void challengesVerification() {
        // Get prefs
        SharedPreferences preferences = getSharedPreferences(DB.PREF, Context.MODE_PRIVATE);
        // Reads the "badge" count that LoginActivity resets to 0 on each login.
        int challenges = preferences.getInt("badge", 0);

        // After fetching, see if need to show advise
        if (challenges > 0) {
            // Show alert
            challenges_alert.setVisibility(View.VISIBLE);
            // Set challenges
            if (challenges <= 99) {
                // Show number
                this.challenges.setText(Integer.toString(challenges));
            } else {
                // More than 99
                this.challenges.setText("99+");
            }
        } else {
            // Hide alert
            challenges_alert.setVisibility(View.INVISIBLE);
        }
    }
}
