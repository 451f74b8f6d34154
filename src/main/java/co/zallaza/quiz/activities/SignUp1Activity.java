/*
 * Collects name, e-mail, password and a gender choice, rejects the form when any of them is blank,
 * and hands a JSON request for the signup path to EmailLoginActivity.send. send adds the api id
 * and push token, checks the network, disables the button and shows the spinner while it posts off
 * the main thread. On a reply that sets the session it finishes this screen and opens
 * SignUp2Activity. Because SignUp2Activity is also the screen passed as next, a reply with or
 * without askInfo leads there. Errors from the form, the network or the server all appear in
 * mErrorText through EmailLoginActivity's static helpers.
 */
package co.zallaza.quiz.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import co.zallaza.quiz.politiquiz.AndroidApplication;
import co.zallaza.quiz.politiquiz.R;
import co.zallaza.quiz.util.DB;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * First signup step. It creates the account with name, e-mail, password and gender, sets the
 * session and opens the second step.
 */
public class SignUp1Activity extends AppCompatActivity implements View.OnClickListener {
    // CONSTANTS
    public static final String TAG = "SIGNUP1";

    // VARIABLES
    private Tracker mTracker;
    private EditText mNameField;
    private EditText mEmailField;
    private EditText mPasswordField;
    /**
     * The two radio buttons are the only source of the gender; when neither is checked, the form
     * counts as incomplete.
     */
    private RadioButton mMaleButton;
    private RadioButton mFemaleButton;
    /**
     * Starts GONE and is shown by EmailLoginActivity.showError; send hides it again before each
     * request goes out.
     */
    private TextView mErrorText;
    /**
     * send disables this button while a request runs and enables it again in onPostExecute, so a
     * second tap can't send the form twice; a failed network check leaves it enabled.
     */
    private Button mSignUpButton;
    private ProgressBar mSpinner;

    @Override
    public void onResume() {
        super.onResume();

        // Set screen name
        mTracker.setScreenName("Registro1");
        // Sent on every resume, so each return to this screen counts as another view of
        // "Registro1".
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must hold every id looked up below, or findViewById returns null and the
        // following setTypeface call throws.
        setContentView(R.layout.activity_sign_up1);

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
        mNameField = (EditText) findViewById(R.id.name_field);
        mNameField.setTypeface(textFont);
        mEmailField = (EditText) findViewById(R.id.email_field);
        mEmailField.setTypeface(textFont);
        mPasswordField = (EditText) findViewById(R.id.password_field);
        mPasswordField.setTypeface(textFont);

        // Gender
        TextView genderTv = (TextView) findViewById(R.id.gender_label);
        genderTv.setTypeface(textFont);
        mMaleButton = (RadioButton) findViewById(R.id.gender_male);
        mMaleButton.setTypeface(textFont);
        mFemaleButton = (RadioButton) findViewById(R.id.gender_female);
        mFemaleButton.setTypeface(textFont);

        // Error message
        mErrorText = (TextView) findViewById(R.id.error_text);
        mErrorText.setTypeface(textFont);
        mErrorText.setVisibility(View.GONE);

        // Signup button
        mSignUpButton = (Button) findViewById(R.id.signup_button);
        mSignUpButton.setTypeface(textFont);
        mSignUpButton.setOnClickListener(this);

        // Spinner loading
        mSpinner = (ProgressBar) findViewById(R.id.loading_spinner);
        // INVISIBLE rather than GONE keeps the spinner's space, so the form does not shift when
        // send shows it.
        mSpinner.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v == mSignUpButton) {
            // Read fields
            String name = mNameField.getText().toString().trim();
            String email = mEmailField.getText().toString().trim();
            String password = mPasswordField.getText().toString();
            // Stays empty when no radio button is checked, which the check below treats like an
            // empty field.
            String gender = "";
            if (mMaleButton.isChecked()) {
                gender = "male";
            } else if (mFemaleButton.isChecked()) {
                gender = "female";
            }
            // A name of only spaces trims to "" and fails here, so no request is sent for it.
            if (name.length() == 0 || email.length() == 0 || password.length() == 0 || gender.length() == 0) {
                EmailLoginActivity.showError(mErrorText, getString(R.string.signin_error_empty_fields));
                return;
            }

            // Sign up; a new account always goes through the second signup step
            JSONObject msg = new JSONObject();
            try {
                msg.put("name", name);
                msg.put("email", email);
                msg.put("password", password);
                msg.put("gender", gender);
            } catch (JSONException e) {
                String stackTrace = DB.stackTraceToString(e);
                Log.e(TAG, "JSONException " + e + " " + stackTrace);
                return;
            }
            // The same send serves the e-mail login; only the path, the fields in msg and the next
            // screen differ.
            EmailLoginActivity.send(this, "/api/v1/email_signup", msg, mSignUpButton, mSpinner, mErrorText, SignUp2Activity.class);
        }
    }

    @Override
    public void onBackPressed() {
        // Starts LoginActivity again and finishes this screen, sliding the reverse way.
        EmailLoginActivity.backToLogin(this);
    }
}
