/*
 * Fetches a month-by-month news calendar from the server and shows it as a list of month headers,
 * each followed by its news items. Tapping an item that has a link opens it in NewsActivity.
 * onCreate sends a GET to "/api/v1/calendar" on AndroidApplication.unsafeServerUrl, with headers
 * from DB.getAppHeaders and caching off. The response listener flattens the JSON into
 * mCalendarList, and onItemClick reads rows back through the list view. The request queue lives
 * only from onCreate to onDestroy.
 */
package co.zallaza.quiz.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import co.zallaza.quiz.politiquiz.AndroidApplication;
import co.zallaza.quiz.politiquiz.R;
import co.zallaza.quiz.util.CalendarListAdapter;
import co.zallaza.quiz.util.DB;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 *
 * Activity that lists the news about the game and it's
 * related content, shown in external URL.
 *
 */
public class CalendarActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = "CALENDAR";

    /**
     * Flat rows for the adapter, each map with a "type" key. A "header" row also has "title", and
     * a "news" row has "title", "month", "day" and "link". The list stays null until a response
     * with a "calendar" array arrives.
     */
    private ArrayList<HashMap<String, String>> mCalendarList = null;
    private ListView mListView = null;
    private Tracker mTracker;
    private RequestQueue queue;

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("Noticias");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_calendar);

        final AndroidApplication application = (AndroidApplication) getApplication();
        mTracker = application.getDefaultTracker();

        // A new request queue is created for each instance of this screen and stopped in onDestroy.
        queue = Volley.newRequestQueue(this);
        String stringURL = AndroidApplication.unsafeServerUrl + "/api/v1/calendar";

        mListView = (ListView) findViewById(R.id.listView);
        mListView.setOnItemClickListener(this);

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, stringURL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Locale ptBRLocale = new Locale("pt", "BR");
                        JSONArray calendar = response.optJSONArray("calendar");
                        // If the response has no "calendar" array, no adapter is set and the list
                        // stays empty.
                        if (calendar != null) {
                            mCalendarList = new ArrayList<HashMap<String, String>>();
                            for (int i = 0; i < calendar.length(); i++) {
                                JSONObject obj = calendar.optJSONObject(i);
                                JSONArray news = obj.optJSONArray("news");
                                HashMap<String, String> header = new HashMap<String, String>();

                                // First add the month header
                                DateFormat formatter;
                                formatter = new SimpleDateFormat("MM/dd/yy");
                                Calendar cal = Calendar.getInstance();
                                try {
                                    // The "month" value is parsed as a month number by appending a
                                    // day and a year, so "3" becomes "3/01/01", which parses to 1
                                    // March 2001. If parsing fails, cal keeps the current date and
                                    // the header shows the current month instead.
                                    Date date = formatter.parse(obj.optString("month") + "/01/01");
                                    cal.setTime(date);
                                } catch (Exception e) { }

                                header.put("type", "header");
                                // The month name comes back in its lower-case pt-BR form, such as
                                // "março", and the next line capitalizes the first letter to give
                                // "Março".
                                String month = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, ptBRLocale);
                                month = Character.toUpperCase(month.charAt(0)) + month.substring(1);
                                header.put("title", month);
                                mCalendarList.add(header);

                                // Next add the news; a month without a news array has only its header
                                for (int j = 0; news != null && j < news.length(); j++) {
                                    JSONObject nObj = news.optJSONObject(j);
                                    HashMap<String, String> item = new HashMap<String, String>();
                                    item.put("type", "news");
                                    // optString yields an empty string for a missing key, so every
                                    // field in a row is a non-null string. onItemClick relies on
                                    // an empty link to skip items that have nothing to open.
                                    item.put("title", "" + nObj.optString("text"));
                                    item.put("month", "" + nObj.optString("month"));
                                    item.put("day", "" + nObj.optString("day"));
                                    item.put("link", "" + nObj.optString("link"));
                                    mCalendarList.add(item);
                                }
                            }

                            CalendarListAdapter adapter = new CalendarListAdapter(CalendarActivity.this, mCalendarList, application);
                            mListView.setAdapter(adapter);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "failed");
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return DB.getAppHeaders();
            }
        };
        // Caching is turned off so that every visit fetches the current calendar.
        jsonRequest.setShouldCache(false);
        queue.add(jsonRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue created in onCreate halts its worker threads when the screen goes
        // away.
        queue.stop();
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HashMap<String, String> hs = (HashMap) mListView.getItemAtPosition(position);
        // Header rows have no "link" entry, but the type test comes first and && short-circuits,
        // so the link is read only for news rows.
        if (hs.get("type").equals("news") && hs.get("link").length() > 0) {
            Intent intent = new Intent(this, NewsActivity.class);
            // NewsActivity receives the URL under the "LINK" extra.
            intent.putExtra("LINK", hs.get("link"));
            startActivity(intent);
            overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
        }
    }

}
