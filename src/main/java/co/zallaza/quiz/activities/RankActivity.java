/*
 * Shows a ranking list with three tabs: friends, general and one ranking field set in the config.
 * onCreate reads the field key and label from the config and the player's own values from
 * playerInfo. It greys out the friends tab when there is no live Facebook access token, and the
 * field tab when the player has no value for that field. It then creates the Volley queue and
 * calls onClick with the general button, so the general ranking loads first. Each onClick
 * recolours the three buttons, builds a GET URL on serverUrl, empties the list, and queues an
 * uncached JSON request. The response fills a new adapter and scrolls to the current user's row.
 */
package co.zallaza.quiz.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import co.zallaza.quiz.politiquiz.AndroidApplication;
import co.zallaza.quiz.politiquiz.R;
import co.zallaza.quiz.util.DB;
import co.zallaza.quiz.util.RankListAdapter;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.AccessToken;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RankActivity extends AppCompatActivity implements View.OnClickListener {
    // General
    private static final String TAG = "RANK";

    // Views and components
    private ListView mListView;

    // Rank
    private AccessToken mAccessToken;
    /**
     * The player's value for the configured field, read from playerInfo under mFieldId; when it is
     * empty the field tab is disabled, and otherwise it becomes the field parameter of that tab's
     * request.
     */
    private String mField;
    private String mFieldId;
    private String mFieldName;
    /**
     * Matched against the user id inside each ranking row so the list can scroll to the player; it
     * is empty when playerInfo has no userId, and then no row matches.
     */
    private String mUserId;

    // Buttons
    private Button mFriendsButton;
    private Button mGeneralButton;
    private Button mFieldButton;

    // Colors
    private int toggledColor;
    /**
     * toggledColor is the background of the selected tab and untoggledColor that of the other two;
     * onClick reads both, so they must be loaded before the first simulated click.
     */
    private int untoggledColor;

    // Web Services
    private RequestQueue mQueue;

    // Analytics
    private AndroidApplication mApplication;
    private Tracker mTracker;

    @Override
    public void onResume() {
        super.onResume();

        // Set screen name
        mTracker.setScreenName("Ranking");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rank);

        mApplication = (AndroidApplication) getApplication();
        mTracker = mApplication.getDefaultTracker();

        // Views and components
        mListView = (ListView) findViewById(R.id.listView);
        // An adapter with null data shows an empty list until the first response arrives; onClick
        // builds the same empty adapter to clear the list before each request.
        RankListAdapter adapter = new RankListAdapter(this, null, R.layout.listview_rank_item, mApplication);
        mListView.setAdapter(adapter);
        mListView.setSelector(R.drawable.listview_item);


        // Get typeface
        Typeface textFont = Typeface.createFromAsset(mApplication.getAssets(), getString(R.string.font_regular));

        // Get strings
        mFieldId = AndroidApplication.config.optString("rank_field");
        // optString without a default yields an empty string for a missing key, so a config
        // without rank_field_name leaves the field button with no text.
        mFieldName = AndroidApplication.config.optString("rank_field_name");

        // Configure buttons
        mFriendsButton = (Button) findViewById(R.id.friends_button);
        mFriendsButton.setTypeface(textFont);
        mFriendsButton.setOnClickListener(this);

        mGeneralButton = (Button) findViewById(R.id.general_button);
        mGeneralButton.setTypeface(textFont);
        mGeneralButton.setOnClickListener(this);

        mFieldButton = (Button) findViewById(R.id.field_button);
        mFieldButton.setTypeface(textFont);
        mFieldButton.setOnClickListener(this);
        mFieldButton.setText(mFieldName);

        // Button status
        mAccessToken = AccessToken.getCurrentAccessToken();
        // The config names which playerInfo key ranks the player: with rank_field set to "state"
        // and the player's state "SP", mField is "SP".
        mField = mApplication.playerInfo.optString(mFieldId, "");
        mUserId = mApplication.playerInfo.optString("userId", "");

        // The friends ranking is queried with the Facebook token, so a missing or expired token
        // disables that tab and shows it in the unavailable colour.
        if (mAccessToken == null || mAccessToken.isExpired()) {
            mFriendsButton.setEnabled(false);
            mFriendsButton.setTextColor(getResources().getColor(R.color.ranking_unavailable_txt));
        }
        if (mField.length() == 0) {
            mFieldButton.setEnabled(false);
            mFieldButton.setTextColor(getResources().getColor(R.color.ranking_unavailable_txt));
        }

        // Get colors
        toggledColor = getResources().getColor(R.color.generic_selected_color);
        // Colours are read and the queue created before the simulated click on the general button,
        // because onClick uses both right away.
        untoggledColor = getResources().getColor(R.color.ranking_button_holder_color);

        // Request rank
        mQueue = Volley.newRequestQueue(this);
        // Simulate click on general button
        this.onClick(mGeneralButton);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue halts its dispatchers, so no request from this screen keeps running
        // once the activity is gone.
        mQueue.stop();
    }

    @Override
    public void onBackPressed() {
        // Go back
        finish();
        // Slides back the opposite way from how ranking screens are entered elsewhere in these
        // files.
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }

    @Override
    public void onClick(View v) {
        // Build url
        String query = "";
        // query holds only the app token parameter with no separator; each case adds "?" or "&"
        // depending on whether its URL already has a query string.
        if (mApplication.token != null && mApplication.token.length() > 0) {
            query = "token=" + mApplication.token;
        }

        // Handle list request based on the caller
        String stringURL = "";
        switch (v.getId()) {
            case R.id.friends_button:
                // With no access token, stringURL stays empty, so neither the buttons nor the list
                // change and no request is sent.
                if (mAccessToken != null) {
                    // Toggle buttons
                    mFriendsButton.setBackgroundColor(toggledColor);
                    mFriendsButton.setTextColor(getResources().getColor(R.color.generic_text_selected_color));
                    mGeneralButton.setBackgroundColor(untoggledColor);
                    mGeneralButton.setTextColor(getResources().getColor(R.color.generic_text_unselected_color));
                    mFieldButton.setBackgroundColor(untoggledColor);
                    mFieldButton.setTextColor(getResources().getColor(R.color.generic_text_unselected_color));
                    // A disabled field tab keeps the unavailable colour instead of the normal
                    // unselected one.
                    if (!mFieldButton.isEnabled()) {
                        mFieldButton.setTextColor(getResources().getColor(R.color.ranking_unavailable_txt));
                    }
                    // Build API call
                    if (query.length() > 0) query = "&" + query;
                    // With token "abc" this gives serverUrl + "/api/v1/rank?at=<facebook
                    // token>&token=abc"; with no app token it ends at the Facebook token.
                    stringURL = AndroidApplication.serverUrl + "/api/v1/rank?at=" + mAccessToken.getToken() + query;
                }
                break;
            case R.id.general_button:
                // Toggle buttons
                mFriendsButton.setBackgroundColor(untoggledColor);
                mFriendsButton.setTextColor(getResources().getColor(R.color.generic_text_unselected_color));
                mGeneralButton.setBackgroundColor(toggledColor);
                mGeneralButton.setTextColor(getResources().getColor(R.color.generic_text_selected_color));
                mFieldButton.setBackgroundColor(untoggledColor);
                mFieldButton.setTextColor(getResources().getColor(R.color.generic_text_unselected_color));
                // Toggle friends button
                if (!mFriendsButton.isEnabled()) {
                    // Without a valid token the friends tab stays greyed out, overriding the
                    // unselected color just set. So does the field tab without a field value.
                    mFriendsButton.setTextColor(getResources().getColor(R.color.ranking_unavailable_txt));
                }
                if (!mFieldButton.isEnabled()) {
                    mFieldButton.setTextColor(getResources().getColor(R.color.ranking_unavailable_txt));
                }
                // Build API call
                if (query.length() > 0) query = "?" + query;
                // Here the token is the only parameter: serverUrl + "/api/v1/rank?token=abc", or a
                // bare "/api/v1/rank" without a token.
                stringURL = AndroidApplication.serverUrl + "/api/v1/rank" + query;
                break;
            case R.id.field_button:
                // Toggle buttons
                mFriendsButton.setBackgroundColor(untoggledColor);
                mFriendsButton.setTextColor(getResources().getColor(R.color.generic_text_unselected_color));
                mGeneralButton.setBackgroundColor(untoggledColor);
                mGeneralButton.setTextColor(getResources().getColor(R.color.generic_text_unselected_color));
                mFieldButton.setBackgroundColor(toggledColor);
                mFieldButton.setTextColor(getResources().getColor(R.color.generic_text_selected_color));
                // Toggle friends button
                if (!mFriendsButton.isEnabled()) {
                    mFriendsButton.setTextColor(getResources().getColor(R.color.ranking_unavailable_txt));
                }
                // Build API call
                if (query.length() > 0) query = "&" + query;
                // The raw value is the fallback if encoding throws; URLEncoder turns "São Paulo"
                // into "S%C3%A3o+Paulo", so spaces and accents survive in the query.
                String encodedField = mField;
                try {
                    encodedField = URLEncoder.encode(mField, "UTF-8");
                } catch (Exception e) {
                    String stackTrace = DB.stackTraceToString(e);
                    Log.e(TAG, "url encode failed - " + stackTrace);
                }
                // Example: serverUrl + "/api/v1/rank?field=S%C3%A3o+Paulo&token=abc".
                stringURL = AndroidApplication.serverUrl + "/api/v1/rank?field=" + encodedField + query;
                break;
        }

        // Only the friends case can leave the URL empty, and then the current list is kept as it
        // is.
        if (stringURL.length() > 0) {
            // Clear list adapter
            RankListAdapter adapter = new RankListAdapter(this, null, R.layout.listview_rank_item, mApplication);
            // The previous tab's rows are removed at once, so the list stays empty while the new
            // request is pending.
            mListView.setAdapter(adapter);

            // Request rank
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, stringURL, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Each rank entry is itself a JSON array whose first element is another array,
                    // and that inner array holds the user id at index 3; the adapter receives the
                    // whole array.
                    JSONArray rank = response.optJSONArray("rank");
                    RankListAdapter adapter = new RankListAdapter(RankActivity.this, rank, R.layout.listview_rank_item, mApplication);
                    mListView.setAdapter(adapter);

                    // Select player
                    int position = -1;
                    for (int i = 0; i < rank.length(); i++) {
                        // Reads rank[i][0][3]: for an entry [["…","…","…","u42"], …] the id is
                        // "u42", and it is compared with the logged-in player's id.
                        String userId = (String)((JSONArray)((JSONArray)rank.opt(i)).opt(0)).opt(3);
                        if (mUserId.equals(userId)) {
                            position = i;
                            break;
                        }
                    }
                    // The first matching row is selected; -1 means the player is not in this
                    // ranking, and the list stays at the top.
                    if (position > -1) mListView.setSelection(position);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a failed request the list stays empty; only a log line is written.
                    Log.e(TAG, "failed");
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Each rank request sends the headers built by DB.getAppHeaders.
                    return DB.getAppHeaders();
                }
            };
            // Caching is off, so switching back to a tab always fetches the ranking again from the
            // server.
            jsonRequest.setShouldCache(false);
            mQueue.add(jsonRequest);
        }
    }
}
