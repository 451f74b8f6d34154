/*
 * Lists the badges the player can see and marks which ones the player has earned. onCreate loads
 * every badge through DB and keeps those whose "enabled" flag is true. It then collects earned
 * badge ids from the keys of the application's playerInfo and hands both to BadgeListAdapter,
 * which renders the list. A screen view is sent to analytics on every resume.
 */
package co.zallaza.quiz.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.TextView;

import co.zallaza.quiz.politiquiz.AndroidApplication;
import co.zallaza.quiz.politiquiz.R;
import co.zallaza.quiz.util.BadgeListAdapter;
import co.zallaza.quiz.util.DB;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 *
 * Badges activity where the user can see his progress in the game
 * and check what badges he has collect so far.
 *
 */
public class BadgesActivity extends AppCompatActivity {
    public static final String TAG = "BadgesActivity";

    private Tracker mTracker;
    private JSONArray mBadges;

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("Conquistas");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_badges);

        AndroidApplication application = (AndroidApplication) getApplication();
        mTracker = application.getDefaultTracker();

        Typeface headingFont = Typeface.createFromAsset(getApplication().getAssets(), getString(R.string.font_special));
        TextView title = (TextView) findViewById(R.id.headerTitle);
        title.setTypeface(headingFont);

        // Each element is read as a JSON object, and a badge with no "enabled" key counts as
        // disabled because optBoolean then returns false.
        mBadges = DB.loadBadges(this);

        // Show only the enabled badges
        JSONArray enabledBadges = new JSONArray();
        for (int i = 0; i < mBadges.length(); i++) {
            JSONObject badge = mBadges.optJSONObject(i);
            if (badge.optBoolean("enabled")) {
                enabledBadges.put(badge);
            }
        }

        // Get the id of activated badges
        HashSet<String> tags = new HashSet<>();
        Iterator<String> keys = application.playerInfo.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            // A player key such as "badge-first" marks an earned badge, and stripping the prefix
            // puts "first" into the set given to the adapter. Keys without the prefix are ignored,
            // and the set drops duplicates.
            if (key.startsWith("badge-")) {
                tags.add(key.substring("badge-".length()));
            }
        }

        // Put badges in view
        ListView listView = (ListView) findViewById(R.id.listView);
        BadgeListAdapter adapter = new BadgeListAdapter(this, enabledBadges, tags, R.layout.listview_badge_item, application);
        listView.setAdapter(adapter);
        listView.setSelector(R.drawable.listview_item);
    }

    @Override
    public void onBackPressed() {
        // Finishing with the reversed slide animation makes leaving look like a step back.
        finish();
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }
}
