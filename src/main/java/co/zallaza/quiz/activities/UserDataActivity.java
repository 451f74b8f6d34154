/*
 * Edits profile data already held in playerInfo: the name is shown read-only, and spinners for
 * state, school type and age open on the stored values. onCreate builds the state and school type
 * lists from the config's signup_form and sorts them with a Brazilian Portuguese collator. It then
 * finds each stored value's position, adding one because the prompt row sits at position 0. Submit
 * compares the spinner values and the gender read at start-up with playerInfo and writes them back
 * if any differ. It always calls DB.savePlayerInfo and then leaves through onBackPressed. Gender
 * has no control here, so it is carried through unchanged.
 */
package co.zallaza.quiz.activities;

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

public class UserDataActivity extends AppCompatActivity implements View.OnClickListener {
    // CONSTANTS
    public static final String TAG = "USER_DATA";

    // VARIABLES
    private JSONObject mSignUpFormData = null;
    private Spinner mStateSpinner = null;
    private Spinner mSchoolTypeSpinner = null;
    private Spinner mAgeSpinner = null;
    /**
     * The "male" default is replaced in onCreate by playerInfo's gender, which is an empty string
     * when the key is missing.
     */
    private String mGender = "male";
    // Analytics
    private AndroidApplication mApplication;
    private Tracker mTracker;

    @Override
    public void onResume() {
        super.onResume();

        // Set screen name
        mTracker.setScreenName("DadosPessoais");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_data);

        // Analytics
        mApplication = (AndroidApplication) getApplication();
        mTracker = mApplication.getDefaultTracker();

        // Get typefaces
        AssetManager assetManager = getAssets();
        Typeface headingFont = Typeface.createFromAsset(assetManager, getString(R.string.font_special));
        Typeface textFont = Typeface.createFromAsset(assetManager, getString(R.string.font_regular));

        // Set title font
        TextView title = (TextView) findViewById(R.id.title);
        title.setTypeface(headingFont);

        // Configure name (cannot be modified)
        String name = mApplication.playerInfo.optString("name");
        TextView nameTv = (TextView) findViewById(R.id.user_name);
        nameTv.setTypeface(textFont);
        nameTv.setText(name);

        // Configure collator
        Collator coll = Collator.getInstance(new Locale("pt", "BR"));

        // Get text color
        int textColor = getResources().getColor(R.color.edit_perfil_properties_color);

        // Configure state and school type fields and adapters
        mSignUpFormData = AndroidApplication.config.optJSONObject("signup_form");
        // The index picks the spinner: 0 fills state and 1 fills school type.
        String[] fields = {"state", "school_type", "extra"};
        for (int i = 0; i < fields.length; i++) {
            // Prepare string array to hold fields info
            String[] fieldElements = new String[mSignUpFormData.optJSONArray(fields[i]).length()];
            JSONArray jsonArray = mSignUpFormData.optJSONArray(fields[i]);
            // Stays -1 when the stored value is not among the config entries, and the spinner then
            // stays on its prompt.
            int selectedElement = -1;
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

            // Check which element was selected last time
            for (int j = 0; j < fieldElements.length; j++) {
                // Matching runs after sorting, so j is the position in the adapter: stored "RJ" in
                // sorted ["BA","RJ","SP"] gives j = 1, so the selection is 2.
                String element = fieldElements[j];
                if (mApplication.playerInfo.optString(fields[i]).equals(element)) {
                    // +1 because position 0 is reserved to "select one" element
                    selectedElement = j + 1;
                }
            }

            // Prepare spinner with given data
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_simple_item, fieldElements);

            // Configure spinner
            if (i == 0) {
                mStateSpinner = (Spinner) findViewById(R.id.state_spinner);
                mStateSpinner.setAdapter(new NothingSelectedSpinnerAdapter(adapter, R.layout.spinner_empty_row_nothing_selected, this, textColor, getResources().getString(R.string.signup2_state)));
                if (selectedElement != -1) {
                    mStateSpinner.setSelection(selectedElement);
                }
            } else if (i == 1) {
                mSchoolTypeSpinner = (Spinner) findViewById(R.id.school_type_spinner);
                mSchoolTypeSpinner.setAdapter(new NothingSelectedSpinnerAdapter(adapter, R.layout.spinner_empty_row_nothing_selected, this, textColor, getResources().getString(R.string.signup2_school_type)));
                if (selectedElement != -1) {
                    mSchoolTypeSpinner.setSelection(selectedElement);
                }
            }
        }

        // Configure age
        // Prepare string array to hold ages
        String age = mApplication.playerInfo.optString("age");
        // A stored age of "25" is found at index 12 and selected at 13; a value outside 13–120 or
        // a missing one leaves the prompt.
        int selectedAge = -1;
        String[] ages = new String[108];
        for (int i = 13; i <= 120; i++) {
            ages[i - 13] = i + "";
            // Check which age was picked last time
            if (age.equals(ages[i - 13])) {
                selectedAge = i - 13;
            }
        }

        // Prepare spinner with given data
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_simple_item, ages);

        // Configure spinner
        mAgeSpinner = (Spinner) findViewById(R.id.age_spinner);
        mAgeSpinner.setAdapter(new NothingSelectedSpinnerAdapter(adapter, R.layout.spinner_empty_row_nothing_selected, this, textColor, getResources().getString(R.string.signup2_age)));
        if (selectedAge != -1) {
            // +1 because position 0 is reserved to "select one" element
            mAgeSpinner.setSelection(selectedAge + 1);
        }

        // Configure fonts
        TextView stateTv = (TextView) findViewById(R.id.state_label);
        stateTv.setTypeface(textFont);
        TextView schoolTypeTv = (TextView) findViewById(R.id.school_type_label);
        schoolTypeTv.setTypeface(textFont);
        TextView ageTv = (TextView) findViewById(R.id.age_label);
        ageTv.setTypeface(textFont);

        // Configure gender
        mGender =  mApplication.playerInfo.optString("gender");

        // Configure submit button
        Button submitButton = (Button) findViewById(R.id.submit);
        // The submit button is the only click target this activity registers.
        submitButton.setTypeface(textFont);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // Go back
        finish();
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit:
                // App data
                String piGender= mApplication.playerInfo.optString("gender");
                String piState = mApplication.playerInfo.optString("state");
                String piSchoolType = mApplication.playerInfo.optString("school_type");
                String piAge = mApplication.playerInfo.optString("age");

                // Screen data
                String gender = mGender;
                // Guards the case where onCreate read a null gender, so the comparison below
                // cannot fail.
                if (gender == null) gender = "";
                String state = (String) mStateSpinner.getSelectedItem();
                if (state == null) state = "";
                String school_type = (String) mSchoolTypeSpinner.getSelectedItem();
                if (school_type == null) school_type = "";
                String age = (String) mAgeSpinner.getSelectedItem();
                if (age == null) age = "";

                // See if anything has changed
                if (!piGender.equals(gender)
                        || !piState.equals(state)
                        || !piSchoolType.equals(school_type)
                        || !piAge.equals(age)) {
                    // The four values are put together when any one differs, so unchanged ones are
                    // simply written again.
                    try {
                        mApplication.playerInfo.put("gender", mGender);
                        mApplication.playerInfo.put("state", state);
                        mApplication.playerInfo.put("school_type", school_type);
                        mApplication.playerInfo.put("age", age);
                    } catch (JSONException e) {
                        String stackTrace = DB.stackTraceToString(e);
                        Log.e(TAG, "IOException " + e + " " + stackTrace);
                    }
                }

                // Save anyway
                DB.savePlayerInfo(this, mApplication);

                // Reuses the back handler to finish with the reverse slide animation after saving.
                onBackPressed();
                break;
        }
    }
}
