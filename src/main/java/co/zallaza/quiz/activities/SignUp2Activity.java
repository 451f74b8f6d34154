/*
 * Second signup step: the player picks state, school type, an extra option and age from spinners
 * and must tick the terms toggle before finishing. onCreate first copies the application's token
 * into mToken, or restores it from saved state, and only then calls DB.resetToken. The three list
 * spinners get entries from the config's signup_form, sorted with a Brazilian Portuguese collator.
 * Each spinner is wrapped in NothingSelectedSpinnerAdapter with a prompt, and age runs from 13 to
 * 120. The back key does nothing, so the screen is left only by completing signup. That step puts
 * the token back, saves playerInfo, stores the four choices, saves again and opens the home
 * screen; the terms button opens ConfigTextActivity in between.
 */
package co.zallaza.quiz.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import co.zallaza.quiz.politiquiz.AndroidApplication;
import co.zallaza.quiz.politiquiz.R;
import co.zallaza.quiz.util.DB;
import co.zallaza.quiz.util.NothingSelectedSpinnerAdapter;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.Collator;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUp2Activity extends AppCompatActivity implements View.OnClickListener {
    // CONSTANTS
    public static final String TAG = "SIGNUP2";

    // VARIABLES
    private Typeface mTextFont;
    /**
     * The config object that must hold string arrays under "state", "school_type" and "extra";
     * onCreate reads a spinner's entries from each one.
     */
    private JSONObject mSignUpFormData = null;
    private Spinner mStateSpinner = null;
    private Spinner mSchoolTypeSpinner = null;
    private Spinner mExtraSpinner = null;
    private Spinner mAgeSpinner = null;
    /**
     * Signup goes through only while this toggle is checked; otherwise onClick shows an alert and
     * stays here.
     */
    private ToggleButton mTermsToggle = null;
    private Button mTermsButton = null;
    private Button mSignUpButton = null;
    /**
     * Holds the app token read in onCreate before DB.resetToken, and kept across a recreation in
     * the saved state. It is written back to the
     * application only when signup completes, so until then the application holds whatever
     * DB.resetToken left.
     */
    private String mToken = "";
    private Tracker mTracker;

    @Override
    public void onResume() {
        super.onResume();

        // Set screen name
        mTracker.setScreenName("Registro2");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate, after a recreation, restores this value instead of the
        // application token that DB.resetToken has already replaced.
        outState.putString("token", mToken);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up2);

        // Get app
        AndroidApplication application = (AndroidApplication) getApplication();

        // Get tracker
        mTracker = application.getDefaultTracker();

        // Get typeface
        mTextFont = Typeface.createFromAsset(getAssets(), getString(R.string.font_regular));

        // Keep token (a recreated screen keeps the one it saved, as the application's is reset)
        mToken = savedInstanceState == null ? application.token : savedInstanceState.getString("token");

        // Reset token
        DB.resetToken(application, this);

        // Get typeface for header
        AssetManager assetManager = getAssets();
        // Only the header title uses the special font; the buttons use the regular one.
        Typeface headingFont = Typeface.createFromAsset(assetManager, getString(R.string.font_special));

        // Set header title font
        TextView tv = (TextView) findViewById(R.id.headerTitle);
        tv.setTypeface(headingFont);

        // Configure collator
        Collator coll = Collator.getInstance(new Locale("pt", "BR"));

        // Get text color
        int textColor = getResources().getColor(R.color.login_texts_color);

        // Configure state, school type and extra fields and adapters
        mSignUpFormData = AndroidApplication.config.optJSONObject("signup_form");
        // The loop index selects the spinner: 0 for state, 1 for school type and 2 for extra, so
        // this array's order must match the if-chain below.
        String[] fields = {"state", "school_type", "extra"};
        for (int i = 0; i < fields.length; i++) {
            // Prepare string array to hold fields info
            String[] fieldElements = new String[mSignUpFormData.optJSONArray(fields[i]).length()];
            JSONArray jsonArray = mSignUpFormData.optJSONArray(fields[i]);
            for (int j = 0; j < fieldElements.length; j++) {
                try {
                    fieldElements[j] = jsonArray.getString(j);
                } catch (JSONException e) {
                    String stackTrace = DB.stackTraceToString(e);
                    Log.e(TAG, "JSONException " + e + " " + stackTrace);
                }
            }
            // Sort field elements
            Arrays.sort(fieldElements, coll);

            // Prepare spinner with given data
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_simple_item, fieldElements);

            // Configure spinner
            if (i == 0) {
                // Each spinner shows a prompt row from NothingSelectedSpinnerAdapter; onClick
                // turns a null selection into an empty string.
                mStateSpinner =  (Spinner) findViewById(R.id.state_spinner);
                mStateSpinner.setAdapter(new NothingSelectedSpinnerAdapter(adapter, R.layout.spinner_empty_row_nothing_selected, this, textColor, getResources().getString(R.string.signup2_state)));
            } else if (i == 1) {
                mSchoolTypeSpinner =  (Spinner) findViewById(R.id.school_type_spinner);
                mSchoolTypeSpinner.setAdapter(new NothingSelectedSpinnerAdapter(adapter, R.layout.spinner_empty_row_nothing_selected, this, textColor, getResources().getString(R.string.signup2_school_type)));
            } else if (i == 2) {
                mExtraSpinner =  (Spinner) findViewById(R.id.extra_spinner);
                mExtraSpinner.setAdapter(new NothingSelectedSpinnerAdapter(adapter, R.layout.spinner_empty_row_nothing_selected, this, textColor, getResources().getString(R.string.signup2_extra)));
            }
        }

        // Configure age
        // Prepare string array to hold ages
        String[] ages = new String[108];
        // Ages 13 through 120 inclusive give 108 entries, stored at index age minus 13, so 13 is
        // at 0 and 120 at 107.
        for (int i = 13; i <= 120; i++) {
            ages[i - 13] = i + "";
        }

        // Prepare spinner with given data
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_simple_item, ages);

        // Configure spinner
        mAgeSpinner = (Spinner) findViewById(R.id.age_spinner);
        mAgeSpinner.setAdapter(new NothingSelectedSpinnerAdapter(adapter, R.layout.spinner_empty_row_nothing_selected, this, textColor, getResources().getString(R.string.signup2_age)));

        // Configure terms button
        mTermsToggle = (ToggleButton) findViewById(R.id.termsToggle);
        mTermsButton = (Button) findViewById(R.id.terms_button);
        // The terms button opens a text screen and keeps this activity, and so mToken, below it on
        // the back stack.
        mTermsButton.setOnClickListener(this);
        mTermsButton.setTypeface(mTextFont);

        // Configure signup button
        mSignUpButton = (Button) findViewById(R.id.signup_button);
        mSignUpButton.setOnClickListener(this);
        mSignUpButton.setTypeface(mTextFont);
    }

    @Override
    public void onBackPressed() {
        // Prevent the user from going back
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by identity rather than by id.
        if (v == mTermsButton) {
            Intent intent = new Intent(this, ConfigTextActivity.class);
            startActivity(intent);
            overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
        } else if (v == mSignUpButton) {
            // Check if terms were ticked
            if (mTermsToggle.isChecked()) {
                // Retrieve data from input controllers
                String state = (String) mStateSpinner.getSelectedItem();
                // Any spinner left on its prompt is stored as an empty string rather than null.
                if (state == null) state = "";
                String school_type = (String) mSchoolTypeSpinner.getSelectedItem();
                if (school_type == null) school_type = "";
                String extra = (String) mExtraSpinner.getSelectedItem();
                if (extra == null) extra = "";
                String age = (String) mAgeSpinner.getSelectedItem();
                if (age == null) age = "";
                // Get application
                AndroidApplication application = (AndroidApplication) getApplication();
                // Keep token
                application.token = mToken;
                // Refresh playerInfo locally
                DB.savePlayerInfoLocally(this, application);
                // Keep data
                try {
                    // put overwrites existing keys, so values from an earlier attempt are
                    // replaced.
                    application.playerInfo.put("state", state);
                    application.playerInfo.put("school_type", school_type);
                    application.playerInfo.put("extra", extra);
                    application.playerInfo.put("age", age);
                } catch (JSONException e) {
                    Log.e(TAG, "JSONException " + e);
                }
                // Save playerInfo
                DB.savePlayerInfo(this, application);

                // Go to main activity
                Intent intent = new Intent(this, NewHomeActivity.class);
                startActivity(intent);
                overridePendingTransition(R.animator.slide_in_right_plain, R.animator.slide_out_left_plain);
                // Finishing removes this step, so going back from the home screen cannot reach the
                // signup form.
                finish();
            } else {
                // A blocking alert with a single OK button whose listener does nothing; pressing
                // it just closes the dialog and leaves the form as it was.
                new AlertDialog.Builder(this).setTitle(R.string.signup2_error_terms_title).setMessage(R.string.signup2_error_terms_message).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // dialog dismissed
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        }
    }
}
