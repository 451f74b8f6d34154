package co.zallaza.quiz.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.zallaza.quiz.politiquiz.AndroidApplication;
import co.zallaza.quiz.politiquiz.R;
import co.zallaza.quiz.util.DB;
import co.zallaza.quiz.util.Util;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in with e-mail and password. On success the session is set as the Facebook sign-in does,
 * and the player goes home, or to the second signup step while the server asks for more info.
 */
public class EmailLoginActivity extends AppCompatActivity implements View.OnClickListener {
    // CONSTANTS
    public static final String TAG = "EMAIL_LOGIN";

    // VARIABLES
    private Tracker mTracker;
    private EditText mEmailField;
    private EditText mPasswordField;
    private TextView mErrorText;
    private Button mSubmitButton;
    private ProgressBar mSpinner;

    @Override
    public void onResume() {
        super.onResume();

        // Set screen name
        mTracker.setScreenName("LoginEmail");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_login);

        // Get app
        AndroidApplication application = (AndroidApplication) getApplication();

        // Get tracker
        mTracker = application.getDefaultTracker();

        // Get typefaces
        Typeface textFont = Typeface.createFromAsset(getAssets(), getString(R.string.font_regular));
        Typeface headingFont = Typeface.createFromAsset(getAssets(), getString(R.string.font_special));

        // Set header title font
        TextView tv = (TextView) findViewById(R.id.headerTitle);
        tv.setTypeface(headingFont);

        // Fields
        mEmailField = (EditText) findViewById(R.id.email_field);
        mEmailField.setTypeface(textFont);
        mPasswordField = (EditText) findViewById(R.id.password_field);
        mPasswordField.setTypeface(textFont);

        // Error message
        mErrorText = (TextView) findViewById(R.id.error_text);
        mErrorText.setTypeface(textFont);
        mErrorText.setVisibility(View.GONE);

        // Submit button
        mSubmitButton = (Button) findViewById(R.id.submit_button);
        mSubmitButton.setTypeface(textFont);
        mSubmitButton.setOnClickListener(this);

        // Spinner loading
        mSpinner = (ProgressBar) findViewById(R.id.loading_spinner);
        mSpinner.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v == mSubmitButton) {
            // Read fields; spaces around the e-mail are typing slips
            String email = mEmailField.getText().toString().trim();
            String password = mPasswordField.getText().toString();
            if (email.length() == 0 || password.length() == 0) {
                showError(mErrorText, getString(R.string.signin_error_empty_fields));
                return;
            }

            // Login
            JSONObject msg = new JSONObject();
            try {
                msg.put("email", email);
                msg.put("password", password);
            } catch (JSONException e) {
                String stackTrace = DB.stackTraceToString(e);
                Log.e(TAG, "JSONException " + e + " " + stackTrace);
                return;
            }
            send(this, "/api/v1/email_login", msg, mSubmitButton, mSpinner, mErrorText, NewHomeActivity.class);
        }
    }

    @Override
    public void onBackPressed() {
        backToLogin(this);
    }

    /**
     * The login screen finished itself when it opened an e-mail screen, so Back starts it again.
     */
    static void backToLogin(Activity activity) {
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivity(intent);
        activity.finish();
        activity.overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }

    /**
     * Sends msg, with the api id and the push token, to the game server's path off the main thread
     * while the button is disabled and the spinner shows. A reply that sets the session opens
     * SignUp2Activity when the server asks for info, else next; any other reply is told.
     */
    static void send(final Activity activity, final String path, JSONObject msg, final Button button,
                     final ProgressBar spinner, final TextView errorView, final Class<?> next) {
        AndroidApplication application = (AndroidApplication) activity.getApplication();
        try {
            msg.put("api_id", AndroidApplication.apiId);
            // Add android token for push notifications
            if (application.deviceToken != null && application.deviceToken.length() > 0) {
                msg.put("androidRegistrationToken", application.deviceToken);
            }
        } catch (JSONException e) {
            String stackTrace = DB.stackTraceToString(e);
            Log.e(TAG, "JSONException " + e + " " + stackTrace);
            return;
        }
        if (!isConnected(activity, errorView)) {
            return;
        }
        errorView.setVisibility(View.GONE);
        button.setEnabled(false);
        spinner.setVisibility(View.VISIBLE);

        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... data) {
                return Util.post(AndroidApplication.serverUrl + path, data[0], activity);
            }

            @Override
            protected void onPostExecute(String result) {
                spinner.setVisibility(View.INVISIBLE);
                button.setEnabled(true);

                JSONObject json = startSession(activity, result, errorView);
                if (json != null) {
                    Intent intent = new Intent(activity, json.optBoolean("askInfo") ? SignUp2Activity.class : next);
                    activity.startActivity(intent);
                    activity.finish();
                    activity.overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
                }
            }
        }.execute(msg.toString());
    }

    /**
     * Reads a sign-in or sign-up reply of the game server. On success the session is set and saved
     * as LoginActivity's LoginTask does, and the reply is returned. Otherwise the reason is shown in
     * errorView and null is returned.
     */
    static JSONObject startSession(Activity activity, String result, TextView errorView) {
        // A reply that is not JSON is told as a server that can't be reached.
        JSONObject json = null;
        try {
            json = new JSONObject(result);
        } catch (JSONException e) {
            Log.e(TAG, "bad reply " + e);
        }
        if (json == null) {
            showError(errorView, activity.getString(R.string.server_not_found_message));
            return null;
        }

        if (!json.optString("status").equals("success")) {
            String message = json.optString("message");
            if (message.equals("wrong_password")) {
                message = activity.getString(R.string.signin_error_wrong_password);
            } else if (message.equals("unknown_email")) {
                message = activity.getString(R.string.signin_error_unknown_email);
            } else if (message.equals("email_taken")) {
                message = activity.getString(R.string.signin_error_email_taken);
            } else if (message.equals("missing_fields")) {
                message = activity.getString(R.string.signin_error_empty_fields);
            } else if (message.length() == 0) {
                message = activity.getString(R.string.server_not_found_message);
            }
            // Any other message is already readable text, like Util.post's server error.
            showError(errorView, message);
            return null;
        }

        AndroidApplication application = (AndroidApplication) activity.getApplication();
        try {
            // Set server data
            JSONObject playerInfo = json.getJSONObject("playerInfo");
            String token = json.getString("token");
            String pId = playerInfo.getString("userId");
            application.playerInfo = playerInfo;
            application.token = token;

            // Reset badges: stats left by a different user are replaced with a fresh object
            // carrying this player's userId.
            if (application.badgeStats == null || !pId.equals(application.badgeStats.optString("id"))) {
                application.badgeStats = new JSONObject();
                application.badgeStats.put("id", pId);
            }
        } catch (JSONException e) {
            String stackTrace = DB.stackTraceToString(e);
            Log.e(TAG, "JSONException " + e + " " + stackTrace);
            showError(errorView, activity.getString(R.string.server_not_found_message));
            return null;
        }

        // Save local info
        DB.savePlayerInfoLocally(activity, application);

        // Reset badge
        SharedPreferences preferences = activity.getSharedPreferences(DB.PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("badge", 0);
        editor.apply();

        return json;
    }

    /**
     * Requests are only sent with a connected network; otherwise the screen tells so.
     */
    static boolean isConnected(Activity activity, TextView errorView) {
        ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        Log.e(TAG, "network error");
        showError(errorView, activity.getString(R.string.signin_error_no_network));
        return false;
    }

    static void showError(TextView errorView, String message) {
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
    }
}
