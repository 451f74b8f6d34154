/*
 * Runs the app's login screen: a fading rotating tagline, a Facebook login button, and an email
 * toolbar that slides in to offer sign-in or sign-up. If the application already holds a non-empty
 * token, it jumps straight to NewHomeActivity. A Facebook login fetches the user's profile, adds
 * the app id, the access token and any device token to it, and hands it to loginWithInfo. That
 * method checks for a network and starts LoginTask, which posts the data to the server, stores the
 * returned player info and token on the application, and opens the next screen. The container and
 * spinner overlay is shown while a login is in flight and hidden on each failure path that returns
 * to this screen.
 */
package co.zallaza.quiz.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import co.zallaza.quiz.politiquiz.AndroidApplication;
import co.zallaza.quiz.politiquiz.R;
import co.zallaza.quiz.util.DB;
import co.zallaza.quiz.util.RegistrationIntentService;
import co.zallaza.quiz.util.Util;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener, ViewSwitcher.ViewFactory {

    /**
     * Log tag for every message this activity writes.
     */
    public final static String TAG = "LOGIN";
    /**
     * Request code for the Play services error dialog; its result arrives in onActivityResult,
     * which passes every result to callbackManager.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Created in onCreate; onActivityResult must forward results to it or the Facebook callback
     * never fires.
     */
    CallbackManager callbackManager;

    /**
     * Toolbar.
     */
    int sliderHeight = 0;
    /**
     * True while the email toolbar is slid into view; toggleMenu flips it, and onClick and
     * onBackPressed read it to decide which way to slide. Its partner sliderHeight is the slide
     * distance set in onCreate.
     */
    boolean sliderToggled = false;

    /**
     * Switcher.
     */

    private TextSwitcher mTextSwitcher;
    /**
     * Filled in onCreate by a split, which yields at least one element, so the modulo in mRunnable
     * never divides by zero.
     */
    private String[] mMessages;
    /**
     * Index into mMessages of the message now shown.
     */
    private int mCurrent = 0;
    /**
     * Created while the activity is built on the main thread, so posted runnables run there and
     * may touch views.
     */
    private Handler mHandler = new Handler();
    /**
     * Advances the tagline one step and reposts itself every 3 seconds until onPause removes it;
     * onResume schedules the first run.
     */
    private Runnable mRunnable = new Runnable() {
        public void run() {
            // Wraps around: with 3 messages the index goes 0, 1, 2, 0.
            mCurrent = (mCurrent + 1) % mMessages.length;
            mTextSwitcher.setText(mMessages[mCurrent]);
            mHandler.postDelayed(this, 3000);
        }
    };

    /**
     * Misc.
     */

    Typeface mTextFont;
    /**
     * Analytics tracker from the application, used for the screen-view hit in onResume.
     */
    private Tracker mTracker;
    /**
     * Loading overlay shown with the spinner while a Facebook login is in progress.
     */
    private FrameLayout container;
    private ProgressBar spinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ////////////////////////////////////////////////////////////////////////////////////////////
        // UI
        ////////////////////////////////////////////////////////////////////////////////////////////
        // The string resource holds all rotating messages in one value, separated by "//".
        mMessages = getString(R.string.login_msgs).split("//");

        // Application context
        AndroidApplication application = (AndroidApplication) getApplication();
        this.mTracker = application.getDefaultTracker();

        // Fonts
        this.mTextFont = Typeface.createFromAsset(getAssets(), getString(R.string.font_regular));

        // Facebook button
        Button button = (Button) findViewById(R.id.facebook_login);
        button.setTypeface(mTextFont);
        button.setOnClickListener(this);

        // Email button
        Button email = (Button) findViewById(R.id.email_button);
        email.setTypeface(mTextFont);
        email.setOnClickListener(this);

        // Backtrack button
        Button backtrack = (Button) findViewById(R.id.backtrack_button);
        backtrack.setTypeface(mTextFont);
        backtrack.setOnClickListener(this);

        // Login button
        Button emailSignin = (Button) findViewById(R.id.email_signin);
        emailSignin.setTypeface(mTextFont);
        emailSignin.setOnClickListener(this);

        // Signup button
        Button emailSignup = (Button) findViewById(R.id.email_signup);
        emailSignup.setTypeface(mTextFont);
        emailSignup.setOnClickListener(this);

        // Spinner loading
        container = (FrameLayout) findViewById(R.id.facebook_login_container);
        // Hidden at start and shown only after a Facebook login succeeds.
        container.setVisibility(View.INVISIBLE);

        spinner = (ProgressBar) findViewById(R.id.facebook_login_spinner);
        spinner.setVisibility(View.INVISIBLE);

        // Switcher
        mTextSwitcher = (TextSwitcher) findViewById(R.id.text_switcher);
        // setFactory makes the switcher call makeView for its two child TextViews, so it has to
        // come before setText, which writes into them.
        mTextSwitcher.setFactory(this);
        Animation in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        mTextSwitcher.setInAnimation(in);
        mTextSwitcher.setOutAnimation(out);
        // Shows the first message at once; mRunnable takes over after the delay set in onResume.
        mTextSwitcher.setText(mMessages[mCurrent]);

        // Bottom toolbar
        View slideView = findViewById(R.id.email_toolbar);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Slide distance is 9/25 of the display height, multiplied before dividing to keep
        // precision: a 1920 px tall display gives 17280 / 25 = 691.
        sliderHeight = (size.y*9)/25;

        RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) slideView.getLayoutParams();
        // A top margin of +sliderHeight and a bottom margin of -sliderHeight push the toolbar down
        // by that distance, the starting state that matches sliderToggled being false.
        rlParams.setMargins(0, sliderHeight, 0, -sliderHeight);
        slideView.setLayoutParams(rlParams);

        ////////////////////////////////////////////////////////////////////////////////////////////
        // Facebook login
        ////////////////////////////////////////////////////////////////////////////////////////////
        // Check already in token session
        if (application.token != null && application.token.length() > 0) {
            // Move to new home activity
            Intent intent = new Intent(this, NewHomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // finish() does not end onCreate, so the callback registration and push registration
            // below still run before the activity closes.
            startActivity(intent);
            finish();
        }

        // Set a callback on facebook login result.
        callbackManager = CallbackManager.Factory.create();
        // The callback is registered on the shared LoginManager and reached through
        // callbackManager once the login activity returns.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Get Info
                final AccessToken token = AccessToken.getCurrentAccessToken();
                // Requests the profile of the user who owns the current access token; the answer
                // comes back in onCompleted.
                GraphRequest request = GraphRequest.newMeRequest(
                        token,
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                // A failed profile request gives no profile: no login info
                                if (object == null) {
                                    container.setVisibility(View.INVISIBLE);
                                    spinner.setVisibility(View.INVISIBLE);
                                    return;
                                }
                                try {
                                    // Login fields are added to the profile JSON itself, so the
                                    // body sent to the server carries the requested profile fields
                                    // plus these keys.
                                    object.put("api_id", AndroidApplication.apiId);
                                    object.put("accessToken", token.getToken());
                                    // Add android token for push notifications
                                    if (application.deviceToken != null && application.deviceToken.length() > 0) {
                                        object.put("androidRegistrationToken", application.deviceToken);
                                    }
                                    // Login
                                    loginWithInfo(object);
                                } catch (JSONException e) {
                                    // See the error
                                    String stackTrace = DB.stackTraceToString(e);
                                    Log.e(TAG, "JSONException " + e + " " + stackTrace);
                                }
                            }
                        });

                // Make request
                Bundle parameters = new Bundle();
                // Limits the profile response to these four fields.
                parameters.putString("fields", "id,name,gender,email");
                request.setParameters(parameters);
                // Runs the request off the main thread; the overlay is shown right after queuing
                // it and stays up until a failure path hides it or the activity finishes.
                request.executeAsync();

                // Show login
                container.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCancel() {
                // Cancel and error only log; the overlay is shown only in onSuccess, so it is
                // still hidden here.
                Log.e(TAG, "login canceled");
            }

            @Override
            public void onError(FacebookException exception) {
                Log.e(TAG, "login failed " + exception);
            }
        });

        ////////////////////////////////////////////////////////////////////////////////////////////
        // Push notifications
        ////////////////////////////////////////////////////////////////////////////////////////////
        if (checkPlayServices()) {
            // Start IntentService to register this application for push notifications.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }
    }

     /**
      * The login request is sent only when a network is connected. Otherwise it is logged and the
      * loading screen is hidden.
      */
     void loginWithInfo(JSONObject msg) {
        // Check internet
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, hence the null check
        // before isConnected.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            // Make request and login player
            new LoginTask().execute(msg.toString());
        } else {
            // No connection
            Log.e(TAG, "network error");
            container.setVisibility(View.INVISIBLE);
            spinner.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets the Facebook SDK deliver the login result to the callback registered in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Facebook login
        if (v.getId() == R.id.facebook_login) {
            // Clean session
            LoginManager.getInstance().logOut();

            // Facebook account
            LoginManager.getInstance().logInWithReadPermissions(
                    this,
                    Arrays.asList("public_profile", "user_friends", "email"));

        // Email options
        } else if (v.getId() == R.id.email_button) {

            // Opens the toolbar only when it is closed, so repeated taps do not slide it back out.
            if (!sliderToggled) {
                toggleMenu();
            }

        // Backtrack
        } else if (v.getId() == R.id.backtrack_button) {

            // Closes the toolbar only when it is open.
            if (sliderToggled) {
                toggleMenu();
            }

        // Email signin
        } else if (v.getId() == R.id.email_signin) {
            // Move to signin activity
            Intent intent = new Intent(this, EmailLoginActivity.class);
            startActivity(intent);
            finish();
            // Called right after startActivity and finish so the new screen slides in from the
            // right.
            overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
        // Email signup
        } else if (v.getId() == R.id.email_signup) {
            // Move to signup activity
            Intent intent = new Intent(this, SignUp1Activity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // First rotation comes 5 seconds after resuming; later ones follow every 3 seconds.
        mHandler.postDelayed(mRunnable, 5000);
        // Google analytics
        mTracker.setScreenName("Login");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the rotation while paused; without this, each onResume would post another copy and
        // the messages would change faster.
        mHandler.removeCallbacks(mRunnable);
    }

    /**
     * SwitcherFactory
     */

    @Override
    public View makeView() {
        // Called by the TextSwitcher for each of its two children, so both share the same colour,
        // font, 19 sp size and centring.
        TextView t = new TextView(this);
        t.setTextColor(getResources().getColor(R.color.login_message_color));
        t.setTypeface(mTextFont);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        t.setGravity(Gravity.CENTER);
        return t;
    }

    /**
     * Private tasks.
     */

    private class LoginTask extends AsyncTask<String, Void, String> {

        /**
         * Runs off the main thread and posts the JSON string in data[0] to the server's login
         * endpoint.
         */
        @Override
        protected String doInBackground(String... data) {
            // Login endpoint
            String link = AndroidApplication.serverUrl + "/api/v1/login";

            // Send login request
            String response = Util.post(link, data[0], LoginActivity.this);
            if (response == null) {
                // This replacement text is not JSON, so onPostExecute's parse throws and takes the
                // catch path that hides the overlay.
                response = "Unable to retrieve web page. URL may be invalid.";
            }

            // Return
            return response;
        }

        /**
         * Runs on the main thread with the server reply or the replacement text.
         */
        @Override
        protected void onPostExecute(String result) {
            // Get application
            AndroidApplication application = (AndroidApplication) getApplication();

            try {
                // Set server data
                JSONObject json = new JSONObject(result);
                // Both keys are required; if either is missing, a JSONException sends control to
                // the catch block and the screen stays on login.
                application.playerInfo = json.getJSONObject("playerInfo");
                application.token = json.getString("token");

                // Reset badges
                String pId = application.playerInfo.getString("userId");
                String bId = application.badgeStats.getString("id");
                // Badge stats belong to one user id; when a different user logs in they are
                // replaced by a fresh object holding only that user's id. The "id": 0 in the
                // literal is overwritten on the next line.
                if (! pId.equals(bId)) {
                    application.badgeStats = new JSONObject("{\"id\": 0}");
                    application.badgeStats.put("id", pId);
                }

                // Save local info
                DB.savePlayerInfoLocally(LoginActivity.this, application);

                // Reset badge
                SharedPreferences preferences = getSharedPreferences(DB.PREF, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                // Zeroes the "badge" count in the shared preferences that ProfileActivity reads to
                // decide whether to show its challenges alert.
                editor.putInt("badge", 0);
                editor.apply();

                // Ask info ?
                boolean askInfo = json.getBoolean("askInfo");

                // Go to home page
                Intent intent = new Intent(LoginActivity.this, NewHomeActivity.class);
                // When the server sets askInfo, SignUp2Activity opens instead of the home screen.
                if (askInfo) {
                    intent = new Intent(LoginActivity.this, SignUp2Activity.class);
                }
                startActivity(intent);
                finish();
                overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
            } catch (JSONException e) {
                // See the error
                String stackTrace = DB.stackTraceToString(e);
                Log.e(TAG, "JSONException " + e + " " + stackTrace);

                // No login info
                container.setVisibility(View.INVISIBLE);
                // Hides the overlay so the user can try again from this screen.
                spinner.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Toolbar.
     */
    public void toggleMenu() {
        // Two branches animate in opposite directions: the open toolbar slides down by
        // sliderHeight, and the closed one slides back to zero margins.
        if (sliderToggled) {
            final View slideView = findViewById(R.id.email_toolbar);
            final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) slideView.getLayoutParams();
            Animation a = new Animation()
            {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // Grows the offset from 0 to sliderHeight; with sliderHeight 691, at
                    // interpolatedTime 0.5 the top margin is 345 and the bottom margin -345.
                    params.bottomMargin = (int)(-sliderHeight*interpolatedTime);
                    params.topMargin = (int)(sliderHeight*interpolatedTime);
                    slideView.setLayoutParams(params);
                }
            };
            a.setInterpolator(new AccelerateDecelerateInterpolator());
            // Each slide takes 200 ms, eased at both ends by the interpolator.
            a.setDuration(200);
            slideView.startAnimation(a);

        } else {
            final View slideView = findViewById(R.id.email_toolbar);
            final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) slideView.getLayoutParams();
            Animation a = new Animation()
            {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // Shrinks the offset from sliderHeight to 0 as interpolatedTime goes from 0 to
                    // 1, bringing the toolbar into view.
                    params.bottomMargin = (int)(-sliderHeight*(1-interpolatedTime));
                    params.topMargin = (int)(sliderHeight*(1-interpolatedTime));
                    slideView.setLayoutParams(params);
                }
            };
            a.setInterpolator(new AccelerateDecelerateInterpolator());
            a.setDuration(200);
            slideView.startAnimation(a);
        }
        // The flag flips when the animation starts, not when it ends.
        sliderToggled = ! sliderToggled;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open toolbar; only a second press, with the toolbar closed,
        // finishes the activity.
        if (sliderToggled) {
            toggleMenu();
        } else {
            finish();
        }
    }

    /**
     * Google push notifications.
     */

    private boolean checkPlayServices() {
        // Returns true only when Play services reports SUCCESS, so push registration is skipped in
        // every other case.
        boolean response = false;

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                // A user-fixable problem shows the platform's dialog and returns false.
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                // An unfixable problem closes the login screen.
                finish();
            }
        } else {
            response = true;
        }

        return response;
    }
}
