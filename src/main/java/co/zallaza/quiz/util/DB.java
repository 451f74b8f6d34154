/*
 * Loads and keeps the app's local data and session, and sends player data and finished games to
 * the server. initDatabase runs first. It reads settings.json into AndroidApplication's static
 * server fields and copies the bundled data set into the files dir when questions.json is missing
 * there. It then reads categories and config through loadData and restores token, playerInfo and
 * badgeStats from the PREF SharedPreferences. getQuestions and loadBadges read the files dir
 * later, so they rely on that copy or on a later update having run. checkDataUpdates replaces
 * those files in the background, and all sends to the server share one Volley queue carrying the
 * headers of getAppHeaders.
 */
package co.zallaza.quiz.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import co.zallaza.quiz.politiquiz.AndroidApplication;
import co.zallaza.quiz.politiquiz.R;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.login.LoginManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local data of the app: the bundled settings, the data set in the files dir (questions.json,
 * badges.json, categories.json, config.json, images/), the saved session in the PREF
 * SharedPreferences, and the calls that send the player's data and games to the server.
 */
public class DB {
    private static final String TAG = "DB";

    /** SharedPreferences name used by every screen. */
    public static final String PREF = "politiquiz";

    /** Folder of the bundled data set inside the assets. */
    private static final String ASSET_DATA = "data";
    /**
     * Also serves as a marker file: whether it exists in the files dir decides if the bundled data
     * set is copied, and its "version" decides whether a server update is newer.
     */
    private static final String QUESTIONS_FILE = "questions.json";
    /** Folder under the files dir where a data update is downloaded before it replaces the data. */
    private static final String UPDATE_DIR = "data_update";
    /**
     * Also the threshold at which getQuestions switches a category from the main run to the
     * repeated run.
     */
    private static final int QUESTIONS_PER_GAME = 5;

    /**
     * Set while a data update check runs, so checkDataUpdates starts at most one background task
     * at a time; the task clears it in its finally block whether the download worked or not.
     */
    private static final AtomicBoolean syncing = new AtomicBoolean(false);
    /**
     * Shared Volley queue, built lazily by requestQueue together with queueContext, the
     * application context it was built for.
     */
    private static RequestQueue queue;
    private static Context queueContext;

    /**
     * Fills the settings, the category data and config, the saved session and the message pools.
     * The bundled data set is copied into the files dir the first time.
     */
    public static void initDatabase(Context context, AndroidApplication app) {
        // A failure here is only logged, and the static server fields keep whatever values they
        // already had.
        try {
            JSONObject settings = new JSONObject(IOUtils.toString(context.getAssets().open("settings.json"), "UTF-8"));
            AndroidApplication.serverUrl = settings.optString("server_url");
            // unsafe_server_url falls back to server_url when the key is absent.
            AndroidApplication.unsafeServerUrl = settings.optString("unsafe_server_url", AndroidApplication.serverUrl);
            AndroidApplication.apiId = settings.optString("api_id");
            AndroidApplication.group = settings.optString("group");
        } catch (Exception e) {
            Log.e(TAG, "settings - " + stackTraceToString(e));
        }

        // copyBundledData copies questions.json last, so its absence means a first start or an
        // interrupted copy, and in both cases the whole bundle is copied again.
        if (!new File(context.getFilesDir(), QUESTIONS_FILE).exists()) {
            try {
                copyBundledData(context);
            } catch (IOException e) {
                Log.e(TAG, "copy data - " + stackTraceToString(e));
            }
        }
        // Runs after the copy so a first start already finds the files; readDataObject falls back
        // to the assets for any file still missing.
        loadData(context);

        SharedPreferences prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // parseObject turns a missing or broken saved value into an empty object, so playerInfo
        // and badgeStats are never null after this.
        app.token = prefs.getString("token", null);
        app.playerInfo = parseObject(prefs.getString("playerInfo", null));
        app.badgeStats = parseObject(prefs.getString("badgeStats", null));
        // badgeStats always leave here with an "id"; "0" is put when none was saved.
        if (!app.badgeStats.has("id")) {
            try {
                app.badgeStats.put("id", "0");
            } catch (JSONException e) {
                Log.e(TAG, "badge stats - " + stackTraceToString(e));
            }
        }

        // The message pools are static arrays filled from string-array resources of the context's
        // current configuration.
        Resources res = context.getResources();
        Messages.firstQuestionMessages = res.getStringArray(R.array.messages_first_question);
        Messages.correctAnswerMessages = res.getStringArray(R.array.messages_correct_answer);
        Messages.wrongAnswerMessages = res.getStringArray(R.array.messages_wrong_answer);
        Messages.wonMessagesStart = res.getStringArray(R.array.messages_won_start);
        Messages.wonMessagesEnd = res.getStringArray(R.array.messages_won_end);
        Messages.lostMessagesStart = res.getStringArray(R.array.messages_lost_start);
        Messages.lostMessagesEnd = res.getStringArray(R.array.messages_lost_end);
    }

    /**
     * The category ids (strings) of the app's group: categories.groups[group].categories.
     */
    public static JSONArray getCategoryIds(AndroidApplication app) {
        // Every lookup uses opt calls, so a missing categories object, "groups" key, group entry
        // or "categories" array all give an empty array rather than null.
        JSONArray ids = null;
        if (AndroidApplication.categories != null) {
            JSONObject groups = AndroidApplication.categories.optJSONObject("groups");
            JSONObject group = groups == null ? null : groups.optJSONObject(AndroidApplication.group);
            ids = group == null ? null : group.optJSONArray("categories");
        }
        return ids != null ? ids : new JSONArray();
    }

    /**
     * Five questions of the category, as GameInfo.loadGame builds them. Questions never answered
     * ("answeredIds") come first. When fewer than five of them are left, the game belongs to the
     * repeated run ("answeredOnMainRun" false), which picks questions not in
     * "answeredIdsRepeated" and starts over for this category when those run out too.
     */
    public static ArrayList<Map> getQuestions(Context context, AndroidApplication app, int category, int gameType) {
        // A failure while reading or parsing questions.json is logged and yields an empty list.
        ArrayList<Map> questions = new ArrayList<Map>();
        try {
            // The file's version is stamped onto every question map built below.
            JSONObject data = new JSONObject(readFile(context, QUESTIONS_FILE));
            int version = data.optInt("version", 0);
            JSONArray all = data.optJSONArray("questions");
            List<JSONObject> pool = new ArrayList<JSONObject>();
            for (int i = 0; all != null && i < all.length(); i++) {
                JSONObject question = all.optJSONObject(i);
                // Matching is done on text: the int category is turned into a string and compared
                // with optString of the question's value, so both 3 and "3" in the JSON match
                // category 3.
                if (question != null && ("" + category).equals(question.optString("category"))) {
                    pool.add(question);
                }
            }
            Random random = new Random();
            // The pool is shuffled once here; notAnswered keeps the pool's order, so every list
            // derived from it is random too.
            Collections.shuffle(pool, random);

            SharedPreferences prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            // Copies are made because a set returned by getStringSet must not be changed in place,
            // and answeredRepeated is changed below and written back.
            Set<String> answered = new HashSet<String>(prefs.getStringSet("answeredIds", new HashSet<String>()));
            Set<String> answeredRepeated = new HashSet<String>(prefs.getStringSet("answeredIdsRepeated", new HashSet<String>()));

            List<JSONObject> unanswered = notAnswered(pool, answered);
            // Example: a category holds 12 questions and 9 of their ids are in answeredIds, so 3
            // are unanswered, mainRun is false and the game is filled from the repeated run.
            boolean mainRun = unanswered.size() >= QUESTIONS_PER_GAME;
            List<JSONObject> chosen = unanswered;
            if (!mainRun) {
                // The repeated run offers the pool's questions whose ids are not yet in
                // answeredIdsRepeated.
                chosen = notAnswered(pool, answeredRepeated);
                if (chosen.size() < QUESTIONS_PER_GAME) {
                    // the repeated run is over as well: start it again for this category
                    for (JSONObject question : pool) {
                        // Only this category's ids are removed, so repeated-run progress in other
                        // categories is kept, and the whole shuffled pool becomes the choice.
                        answeredRepeated.remove("" + question.optInt("id"));
                    }
                    chosen = new ArrayList<JSONObject>(pool);
                }
                // questions the player never answered still go first
                List<JSONObject> ordered = new ArrayList<JSONObject>(unanswered);
                for (JSONObject question : chosen) {
                    if (!ordered.contains(question)) {
                        ordered.add(question);
                    }
                }
                chosen = ordered;
            }

            // Saved before any question map is built. This method only reads answeredIds and adds
            // no ids to either set; the repeated set changes here only when it was reset above.
            prefs.edit()
                    .putBoolean("answeredOnMainRun", mainRun)
                    .putStringSet("answeredIdsRepeated", answeredRepeated)
                    .apply();

            // At most five are built, so a category with fewer than five questions gives a shorter
            // list.
            for (int i = 0; i < chosen.size() && i < QUESTIONS_PER_GAME; i++) {
                questions.add(toGameQuestion(chosen.get(i), version, random));
            }
        } catch (Exception e) {
            Log.e(TAG, "questions - " + stackTraceToString(e));
        }
        return questions;
    }

    /** The "badges" list of badges.json: id, title, text, image, enabled. */
    public static JSONArray loadBadges(Context context) {
        JSONArray badges = null;
        try {
            // A missing file, bad JSON or missing "badges" key all end in an empty array.
            badges = new JSONObject(readFile(context, "badges.json")).optJSONArray("badges");
        } catch (Exception e) {
            Log.e(TAG, "badges - " + stackTraceToString(e));
        }
        return badges != null ? badges : new JSONArray();
    }

    /** Keeps token, playerInfo and badgeStats across restarts. */
    public static void savePlayerInfoLocally(Context context, AndroidApplication app) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit();
        // An empty token counts as none and removes the stored key, so the next initDatabase
        // restores null.
        if (app.token != null && app.token.length() > 0) {
            editor.putString("token", app.token);
        } else {
            editor.remove("token");
        }
        // A null playerInfo is stored as "{}" and null badgeStats as an object with id "0", the
        // same defaults initDatabase gives on restore.
        editor.putString("playerInfo", app.playerInfo != null ? app.playerInfo.toString() : "{}");
        editor.putString("badgeStats", app.badgeStats != null ? app.badgeStats.toString() : "{\"id\":\"0\"}");
        editor.apply();
    }

    /** Saves locally, then sends playerInfo to the server. */
    public static void savePlayerInfo(Context context, AndroidApplication app) {
        // The local save happens even without a token; only the server send needs one.
        savePlayerInfoLocally(context, app);
        if (app.token == null || app.token.length() == 0) {
            return;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("token", app.token);
            body.put("playerInfo", app.playerInfo);
            // post only logs a refusal or failure, so a failed send is not retried and the caller
            // is not told.
            post(context, "/api/v1/save_player", body);
        } catch (JSONException e) {
            Log.e(TAG, "save player - " + stackTraceToString(e));
        }
    }

    /** Sends a finished game: its questions and the player's answers. */
    public static void saveGame(GameInfo gameInfo, AndroidApplication app, Context context) {
        // Without a token the game is neither sent nor stored anywhere.
        if (app.token == null || app.token.length() == 0) {
            return;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("token", app.token);
            body.put("gameType", gameInfo.gameType);
            body.put("category", gameInfo.category);
            body.put("score", gameInfo.playerScore);
            body.put("challengeId", gameInfo.challengeId);
            body.put("opponentUserId", gameInfo.opponentUserId);
            body.put("opponentFbid", gameInfo.opponentFbid);
            body.put("questions", new JSONArray(gameInfo.questions));
            body.put("answers", new JSONArray(gameInfo.playerAnswers));
            post(context, "/api/v1/save_game", body);
        } catch (JSONException e) {
            Log.e(TAG, "save game - " + stackTraceToString(e));
        }
    }

    /** Leaves the app without a session until the token is put back and saved. */
    public static void resetToken(AndroidApplication app, Context context) {
        // Only the token is cleared; playerInfo and badgeStats stay in memory and in the prefs.
        app.token = null;
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().remove("token").apply();
    }

    /**
     * Forgets the session and signs out of Facebook. badgeStats stay: they carry the id of their
     * player, and LoginActivity replaces them when another player signs in.
     */
    public static void logout(AndroidApplication app, Context context) {
        // playerInfo becomes an empty object, not null, which is also what initDatabase restores
        // from an empty store.
        app.token = null;
        app.playerInfo = new JSONObject();
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().remove("token").remove("playerInfo").apply();
        LoginManager.getInstance().logOut();
    }

    /** Stores the number of waiting challenges under "badge" and posts it as a ChallengeEvent. */
    public static void updateNotifications(int count, Context context) {
        // The count is kept in the prefs under "badge" and also posted on the default EventBus for
        // subscribers that are registered.
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putInt("badge", count).apply();
        EventBus.getDefault().post(new ChallengeEvent(count));
    }

    /** Headers of every server request. */
    public static Map<String, String> getAppHeaders() {
        // With no apiId the map stays empty and requests go out without that header.
        Map<String, String> headers = new HashMap<String, String>();
        if (AndroidApplication.apiId != null) {
            headers.put("X-Api-Id", AndroidApplication.apiId);
        }
        return headers;
    }

    /**
     * Gives the full stack trace as text for this class's log lines.
     */
    public static String stackTraceToString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Off the main thread, asks the server for its data version and, when it is newer than the
     * local questions.json, downloads every data file and puts them into the files dir. The
     * categories and config are then read again.
     */
    public static void checkDataUpdates(Activity activity, AndroidApplication app) {
        // compareAndSet changes false to true in one atomic step, so a caller arriving during a
        // check returns without scheduling anything.
        if (!syncing.compareAndSet(false, true)) {
            return; // a check is already running
        }
        // Only the application context is captured, so the task holds no reference to the
        // activity. serverUrl is read now, on the calling thread.
        final Context context = activity.getApplicationContext();
        final String serverUrl = AndroidApplication.serverUrl;
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    return downloadDataUpdate(context, serverUrl);
                } catch (Exception e) {
                    Log.e(TAG, "data update - " + stackTraceToString(e));
                    return false;
                } finally {
                    // Cleared before onPostExecute runs on the main thread, so a new check can
                    // start before the reloaded data has been read.
                    syncing.set(false);
                }
            }

            @Override
            protected void onPostExecute(Boolean updated) {
                // Only categories and config are reloaded, because getQuestions and loadBadges
                // read their files again on every call.
                if (updated) {
                    loadData(context);
                }
            }
        }.execute();
    }

    private static boolean downloadDataUpdate(Context context, String serverUrl) throws Exception {
        // A status other than 200 throws from httpGet, and doInBackground then logs it and returns
        // false.
        JSONObject info = new JSONObject(new String(httpGet(serverUrl + "/api/v1/data_version"), "UTF-8"));
        int localVersion = 0;
        try {
            // An unreadable local file counts as version 0, so any positive server version
            // triggers an update.
            localVersion = new JSONObject(readFile(context, QUESTIONS_FILE)).optInt("version", 0);
        } catch (Exception e) {
            Log.e(TAG, "local data version - " + e);
        }
        // Example: with local version 7, a server reply of status "success" and version 8 starts
        // the download, while version 7 or any other status stops here.
        if (!"success".equals(info.optString("status")) || info.optInt("version", 0) <= localVersion) {
            return false;
        }

        // download everything first, so a failed download leaves the current data untouched
        File staging = new File(context.getFilesDir(), UPDATE_DIR);
        // Leftovers of an earlier interrupted update are removed first.
        FileUtils.deleteQuietly(staging);
        JSONArray files = info.optJSONArray("files");
        List<String> names = new ArrayList<String>();
        for (int i = 0; files != null && i < files.length(); i++) {
            String name = files.optString(i);
            // Empty names, names starting with a slash and names containing ".." are skipped,
            // because they would point outside the staging dir.
            if (name.length() == 0 || name.startsWith("/") || name.contains("..")) {
                continue;
            }
            StringBuilder path = new StringBuilder();
            // Each path segment is encoded on its own, so the slashes are kept. URLEncoder writes
            // a space as "+", which is replaced by "%20" for a path; for example "images/a b.png"
            // becomes "/images/a%20b.png".
            for (String part : name.split("/")) {
                path.append('/').append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
            }
            // A failed download throws out of this method before any live file is touched; the
            // partial staging dir is deleted by the next check.
            FileUtils.writeByteArrayToFile(new File(staging, name), httpGet(serverUrl + "/api/v1/data" + path));
            names.add(name);
        }

        // questions.json goes last: its version marks the update as done
        names.remove(QUESTIONS_FILE);
        names.add(QUESTIONS_FILE);
        for (String name : names) {
            File source = new File(staging, name);
            if (source.exists()) {
                // Existing files are overwritten, and local files not named in the update stay as
                // they are.
                FileUtils.copyFile(source, new File(context.getFilesDir(), name));
            }
        }
        FileUtils.deleteQuietly(staging);
        return true;
    }

    private static byte[] httpGet(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            // Timeouts are in milliseconds: 10 s to read and 15 s to connect.
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            for (Map.Entry<String, String> header : getAppHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Any status other than 200 is treated as an error, redirects and 204 included.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
            }
            InputStream in = connection.getInputStream();
            try {
                return IOUtils.toByteArray(in);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static void post(Context context, String path, JSONObject body) {
        // The URL is built from the static serverUrl when the request is made, and the body is
        // sent as JSON.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, AndroidApplication.serverUrl + path, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A reply whose "status" is not "success" is only logged.
                        if (!"success".equals(response.optString("status"))) {
                            Log.e(TAG, "server refused data - " + response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "send failed - " + error);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Overriding getHeaders makes the POSTs carry the same headers as httpGet.
                return DB.getAppHeaders();
            }
        };
        // Responses to these POSTs are not kept in Volley's cache.
        request.setShouldCache(false);
        requestQueue(context).add(request);
    }

    /** One request queue per application, instead of new threads for every call. */
    private static synchronized RequestQueue requestQueue(Context context) {
        // Keying on the application context means all callers share one queue. A new queue is
        // built only on first use or when the application context differs, and the old one is
        // stopped first; synchronized keeps two threads from both building a queue.
        Context appContext = context.getApplicationContext();
        if (queue == null || queueContext != appContext) {
            if (queue != null) {
                queue.stop();
            }
            queue = Volley.newRequestQueue(appContext);
            queueContext = appContext;
        }
        return queue;
    }

    /** Reads categories.json and config.json of the files dir (else the bundled copies). */
    private static void loadData(Context context) {
        // categories and config are read separately, so each falls back on its own.
        AndroidApplication.categories = readDataObject(context, "categories.json");
        AndroidApplication.config = readDataObject(context, "config.json");
    }

    private static JSONObject readDataObject(Context context, String name) {
        // The files dir copy is tried first, then the bundled asset, and if both fail an empty
        // object is returned, so the result is never null.
        try {
            return new JSONObject(readFile(context, name));
        } catch (Exception e) {
            Log.e(TAG, name + " in files dir - " + e);
        }
        try {
            return new JSONObject(IOUtils.toString(context.getAssets().open(ASSET_DATA + "/" + name), "UTF-8"));
        } catch (Exception e) {
            Log.e(TAG, name + " - " + stackTraceToString(e));
            return new JSONObject();
        }
    }

    private static String readFile(Context context, String name) throws IOException {
        // Reads only the files dir and throws when the file is missing there.
        InputStream in = new FileInputStream(new File(context.getFilesDir(), name));
        try {
            return IOUtils.toString(in, "UTF-8");
        } finally {
            in.close();
        }
    }

    private static void copyBundledData(Context context) throws IOException {
        AssetManager assets = context.getAssets();
        // Lists only the top-level entries of the data folder; subfolders such as images are
        // copied by the recursion in copyAsset.
        List<String> names = new ArrayList<String>(Arrays.asList(assets.list(ASSET_DATA)));
        // questions.json goes last: its presence marks the copy as done
        names.remove(QUESTIONS_FILE);
        // If the copy breaks midway, questions.json is still missing, so the next initDatabase
        // starts the copy again.
        names.add(QUESTIONS_FILE);
        for (String name : names) {
            copyAsset(assets, ASSET_DATA + "/" + name, new File(context.getFilesDir(), name));
        }
    }

    private static void copyAsset(AssetManager assets, String path, File target) throws IOException {
        String[] children = assets.list(path);
        // An entry with children is a folder and is copied recursively; otherwise it is opened and
        // copied as a single file.
        if (children != null && children.length > 0) {
            for (String child : children) {
                copyAsset(assets, path + "/" + child, new File(target, child));
            }
        } else {
            FileUtils.copyInputStreamToFile(assets.open(path), target);
        }
    }

    private static JSONObject parseObject(String json) {
        // A null or unparsable value gives an empty object.
        if (json != null) {
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                Log.e(TAG, "saved session - " + e);
            }
        }
        return new JSONObject();
    }

    private static List<JSONObject> notAnswered(List<JSONObject> questions, Set<String> answeredIds) {
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (JSONObject question : questions) {
            // Ids are compared as the text of optInt, so a missing or non-numeric id is matched as
            // "0".
            if (!answeredIds.contains("" + question.optInt("id"))) {
                result.add(question);
            }
        }
        return result;
    }

    /** A question map as GameInfo.loadGame builds it, with the answers shown in random order. */
    private static Map toGameQuestion(JSONObject json, int version, Random random) {
        Map<String, Object> question = new HashMap<String, Object>();
        question.put("version", version);
        question.put("id", json.optInt("id"));

        // The shuffled list "1" to "4" gives the order in which the answers are shown; for example
        // ["3","1","4","2"] shows answer3 first, while "correct" stays as the JSON gives it.
        ArrayList<String> answers = new ArrayList<String>(Arrays.asList("1", "2", "3", "4"));
        Collections.shuffle(answers, random);
        question.put("answers", answers);

        question.put("question", json.optString("question"));
        question.put("answer1", json.optString("answer1"));
        question.put("answer2", json.optString("answer2"));
        question.put("answer3", json.optString("answer3"));
        question.put("answer4", json.optString("answer4"));
        question.put("correct", json.optInt("correct"));
        // optString and optInt give defaults for missing fields: an empty text, an empty image and
        // 0 for correct.
        question.put("image", json.optString("image", ""));

        ArrayList<String> tags = new ArrayList<String>();
        JSONArray jsonTags = json.optJSONArray("tags");
        // A missing or non-array "tags" gives an empty list.
        for (int i = 0; jsonTags != null && i < jsonTags.length(); i++) {
            tags.add(jsonTags.optString(i));
        }
        question.put("tags", tags);

        ArrayList<Integer> scoring = new ArrayList<Integer>();
        JSONArray jsonScoring = json.optJSONArray("scoring");
        // Non-numeric scoring entries become 0, and a missing array gives an empty list.
        for (int i = 0; jsonScoring != null && i < jsonScoring.length(); i++) {
            scoring.add(jsonScoring.optInt(i));
        }
        question.put("scoring", scoring);
        return question;
    }
}
