/*
 * Application subclass that holds process-wide state. Static fields carry configuration, category
 * data and server URLs, and instance fields carry session data such as the token, player info and
 * badge stats, which other classes reach through the application object. onCreate starts
 * Crashlytics, stores the application context, initialises the database through DB, fills name
 * from the app label and packageName from this class's package, and then initialises the Facebook
 * SDK. getCategoryThemeNumber maps a category id to a theme number that starts at 1.
 */
package co.zallaza.quiz.politiquiz;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import co.zallaza.quiz.util.DB;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class AndroidApplication extends Application {
    public static String name = ""; // updated in onCreate
    public static String packageName = ""; // updated in onCreate
    public static JSONObject config = null;
    /**
     * Must hold a "groups" object before getCategoryThemeNumber falls back to searching groups.
     */
    public static JSONObject categories = null;
    public static String serverUrl;
    public static String unsafeServerUrl;
    public static String group = null;
    public static String apiId = null;
    private static Context context;

    public static final String TAG = "Application";

    private Tracker mTracker;

    /**
     * GameSearchFragment only requests a game when this is non-null and non-empty.
     */
    public String token;
    public String deviceToken;
    public HashMap<String, HashSet<String>> tags;
    /**
     * GameSearchFragment reads per-category scores from here under keys "perf" plus the category.
     */
    public JSONObject playerInfo;
    public JSONObject badgeStats;

    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     *
     * @return tracker
     */
    synchronized public Tracker getDefaultTracker() {
        // The tracker is created on the first call; synchronized so concurrent first callers share
        // one tracker.
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        context = getApplicationContext();

        DB.initDatabase(context, this);

        int stringId = context.getApplicationInfo().labelRes;
        name = context.getString(stringId);
        // Comes from the Java package of this class, which need not match the installed
        // application id.
        packageName = AndroidApplication.class.getPackage().getName();

        FacebookSdk.sdkInitialize(getApplicationContext());
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Returns 1 plus the category's index in the player's list from DB. If it is not there, the
     * index inside the first matching group's "categories" array is used, and theme 1 is returned
     * when that index is not below the player's list length or nothing matches. Example: with list
     * [a, b, c], b gives 2, x at index 1 of a group gives 2, and x at index 4 gives 1.
     */
    public int getCategoryThemeNumber(String category) {
        JSONArray myCategories = DB.getCategoryIds(this);

        int position = 0;

        // first, check if the category is one of my categories

        while(position < myCategories.length()) {
            if(myCategories.opt(position).equals(category)) {
                break;
            }

            ++position;
        }

        if(position >= myCategories.length()) {
            // category is not one of my categories! lets check all groups

            Iterator<String> myGroups = categories.optJSONObject("groups").keys();

            // The label lets the first match end both loops at once; groups are visited in the
            // order JSONObject yields its keys.
            groupsLoop:
            while(myGroups.hasNext()) {
                String group = myGroups.next();

                JSONArray groupCategories = categories.optJSONObject("groups").optJSONObject(group).optJSONArray("categories");

                for(int i = 0 ; i < groupCategories.length() ; ++i) {
                    String theCategory = groupCategories.optString(i);

                    if(theCategory.equals(category)) {
                        position = i;
                        break groupsLoop;
                    }
                }
            }
        }

        if(position >= myCategories.length()) {
            // not found anywhere: lets just get things to work
            position = 0;
        }

        return position + 1; // positions start at 0, theme numbers at 1
    }
}
