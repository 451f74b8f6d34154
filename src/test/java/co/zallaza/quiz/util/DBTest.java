/*
 * Robolectric tests for how DB keeps the quiz's data and session on the device: the first-start
 * copy of the bundled data into the files dir, saving and restoring the session, resetToken and
 * logout, the choice of solo questions without repeats, the notification count, and a data update
 * fetched from a test server when the home screen opens. Tests work on the shared test application
 * and on static fields of AndroidApplication (categories, config, serverUrl). A restart is shown
 * by building a second AndroidApplication and calling DB.initDatabase with the first one's
 * context, so it reads what the first one saved.
 */
package co.zallaza.quiz.util;

import android.content.SharedPreferences;
import android.os.Looper;

import co.zallaza.quiz.TestServer;
import co.zallaza.quiz.activities.NewHomeActivity;
import co.zallaza.quiz.politiquiz.AndroidApplication;

import com.facebook.AccessToken;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static co.zallaza.quiz.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DBTest {
    /**
     * The Robolectric application; tests read and write its fields and files dir directly rather
     * than through screens.
     */
    private final AndroidApplication app = (AndroidApplication) RuntimeEnvironment.getApplication();

    @Test
    public void firstStartCopiesTheBundledDataIntoTheFilesDir() throws Exception {
        File files = app.getFilesDir();
        // Both JSON files and images under images/ are checked, so a copy that skipped the
        // subdirectory would fail here.
        for (String name : new String[]{"questions.json", "badges.json", "categories.json", "config.json",
                "images/cat4_home.png", "images/cat2_history.png", "images/badge_gabarito.png"}) {
            assertTrue(name, new File(files, name).isFile());
        }
        assertEquals("[\"1\",\"2\",\"3\",\"4\"]", DB.getCategoryIds(app).toString());
        assertEquals("Eleições", AndroidApplication.categories.optJSONObject("category_names").optString("2"));
        assertEquals("state", AndroidApplication.config.optString("rank_field"));
        assertTrue(AndroidApplication.serverUrl.startsWith("http://"));
        assertEquals(6, DB.loadBadges(app).length());
        assertEquals("0", app.badgeStats.optString("id"));
        assertNull(app.token);
        assertTrue(Messages.result("#FFFFFF", false).length() > 0);
    }

    @Test
    public void aRestartKeepsTheSession() throws Exception {
        app.token = "token-1";
        app.playerInfo = new JSONObject("{\"userId\":\"7\",\"score\":120}");
        app.badgeStats = new JSONObject("{\"id\":\"7\",\"gabarito\":2}");
        // The app is passed twice: once as the Context whose storage is written, once as the
        // holder whose token, playerInfo and badgeStats are saved.
        DB.savePlayerInfoLocally(app, app);

        // A bare AndroidApplication starts with none of the saved state; whatever initDatabase
        // puts into its fields must have come from storage.
        AndroidApplication restarted = new AndroidApplication();
        DB.initDatabase(app, restarted);
        assertEquals("token-1", restarted.token);
        assertEquals(120, restarted.playerInfo.optInt("score"));
        assertEquals(2, restarted.badgeStats.optInt("gabarito"));
        assertEquals("7", restarted.badgeStats.optString("id"));
    }

    @Test
    public void resetTokenLeavesNoSessionUntilItIsSavedAgain() throws Exception {
        app.token = "token-1";
        DB.savePlayerInfoLocally(app, app);
        DB.resetToken(app, app);
        AndroidApplication restarted = new AndroidApplication();
        DB.initDatabase(app, restarted);
        // resetToken clears the in-memory token as well as the stored one.
        assertNull(app.token);
        assertNull(restarted.token);
    }

    @Test
    public void logoutForgetsTheSessionAndTheFacebookSignIn() throws Exception {
        // A Facebook access token is set first so the test can show that logout drops it too, not
        // only the app's own token.
        AccessToken.setCurrentAccessToken(AccessToken.issue("fbtoken-10001", "10001"));
        app.token = "token-1";
        app.playerInfo = new JSONObject("{\"userId\":\"7\"}");
        DB.savePlayerInfoLocally(app, app);

        DB.logout(app, app);

        AndroidApplication restarted = new AndroidApplication();
        DB.initDatabase(app, restarted);
        assertNull(app.token);
        assertNull(restarted.token);
        // playerInfo is still an object after the restart, just without userId, so code reading it
        // needs no null check.
        assertFalse(restarted.playerInfo.has("userId"));
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void soloGamesRepeatNoQuestionUntilTheCategoryRunsOut() {
        Set<Integer> seen = new HashSet<Integer>();
        // With 10 category-1 questions and 5 per game, games one and two use all ten in the main
        // run; every id must be new, and id / 100 == 1 keeps them in 100..199.
        for (int game = 0; game < 2; game++) {
            for (Integer id : play(1)) {
                assertTrue("repeated " + id, seen.add(id));
                assertTrue(id / 100 == 1);
            }
            assertTrue(prefs().getBoolean("answeredOnMainRun", false));
        }
        // 10 questions in the category: the third game starts the repeated run
        List<Integer> third = play(1);
        // The flag is read after the third game's questions were chosen: getQuestions found no
        // main-run question left and switched to the repeated run.
        assertFalse(prefs().getBoolean("answeredOnMainRun", true));
        List<Integer> fourth = play(1);
        assertEquals(5, new HashSet<Integer>(third).size());
        for (Integer id : fourth) {
            assertFalse("repeated in the repeated run " + id, third.contains(id));
        }
        // the repeated run ran out too: it starts over
        assertEquals(5, play(1).size());
        // Only the fifth game's 5 ids are in the set, so starting the repeated run over emptied it
        // before they were added.
        assertEquals(5, prefs().getStringSet("answeredIdsRepeated", null).size());
        // another category still has its main run
        play(2);
        // The flag follows the category of the latest game: category 2 has unplayed questions, so
        // it is back on its main run.
        assertTrue(prefs().getBoolean("answeredOnMainRun", false));
    }

    /** Builds a game and records it the way GameResultFragment does. */
    private List<Integer> play(int category) {
        // Prefs are read after getQuestions because choosing questions may change
        // answeredOnMainRun and the sets; mainRun is the value it left behind.
        ArrayList<Map> questions = DB.getQuestions(app, app, category, GameInfo.GAME_SOLO);
        SharedPreferences prefs = prefs();
        // Copies are made because the set getStringSet returns must not be modified in place.
        Set<String> answered = new HashSet<String>(prefs.getStringSet("answeredIds", new HashSet<String>()));
        Set<String> repeated = new HashSet<String>(prefs.getStringSet("answeredIdsRepeated", new HashSet<String>()));
        boolean mainRun = prefs.getBoolean("answeredOnMainRun", true);
        List<Integer> ids = new ArrayList<Integer>();
        for (Map question : questions) {
            Integer id = (Integer) question.get("id");
            ids.add(id);
            // Answers are sorted before comparing, so any shuffled order passes but the keys must
            // be exactly 1 to 4.
            ArrayList<String> order = new ArrayList<String>((List<String>) question.get("answers"));
            java.util.Collections.sort(order);
            assertEquals(Arrays.asList("1", "2", "3", "4"), order);
            answered.add(id.toString());
            if (!mainRun) {
                repeated.add(id.toString());
            }
        }
        // commit writes at once, so the next getQuestions call sees these ids.
        prefs.edit().putStringSet("answeredIds", answered).putStringSet("answeredIdsRepeated", repeated).commit();
        return ids;
    }

    /**
     * EventBus delivers to public methods named onEvent by parameter type; challenges starts at -1
     * so a posted count of 0 would still show the event arrived.
     */
    public static class Listener {
        int challenges = -1;

        public void onEvent(ChallengeEvent event) {
            challenges = event.challenges;
        }
    }

    @Test
    public void updateNotificationsStoresTheCountAndPostsIt() {
        Listener listener = new Listener();
        EventBus.getDefault().register(listener);
        // Unregistering in finally keeps a failing call from leaving this listener on the default
        // bus.
        try {
            DB.updateNotifications(3, app);
        } finally {
            EventBus.getDefault().unregister(listener);
        }
        assertEquals(3, listener.challenges);
        assertEquals(3, prefs().getInt("badge", 0));
    }

    @Test
    public void aNewerDataSetOnTheServerReachesTheFilesDirOnTheHomeScreen() throws Exception {
        TestServer.ensureRunning();
        File newer = Files.createTempDirectory("newer-data").toFile();
        FileUtils.copyDirectory(new File("src/main/assets/data"), newer);
        File questions = new File(newer, "questions.json");
        String text = FileUtils.readFileToString(questions, StandardCharsets.UTF_8);
        // The copied data gets questions version 2 and a renamed category 3, both changes the test
        // can detect afterwards.
        FileUtils.writeStringToFile(questions, text.replaceFirst("\"version\": 1", "\"version\": 2"), StandardCharsets.UTF_8);
        File categories = new File(newer, "categories.json");
        text = FileUtils.readFileToString(categories, StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(categories, text.replace("\"Poderes\"", "\"Os Três Poderes\""), StandardCharsets.UTF_8);

        // A second server on its own port serves the changed data, leaving the shared test server
        // as it was.
        int port = TestServer.PORT + 31;
        Process server = TestServer.start(port, "--data", newer.getAbsolutePath());
        try {
            // serverUrl is static, so swapping the port points the whole app at the second server.
            AndroidApplication.serverUrl = AndroidApplication.serverUrl.replace(":" + TestServer.PORT, ":" + port);
            app.token = "token-1";
            Robolectric.buildActivity(NewHomeActivity.class).setup();
            // Polls at most 200 times with 50 ms sleeps, about 10 seconds, idling the main looper
            // so results posted to it run.
            for (int i = 0; i < 200 && !"Os Três Poderes".equals(categoryName("3")); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            // The server and temporary data are removed even if the wait fails; the asserts come
            // after.
            server.destroy();
            FileUtils.deleteQuietly(newer);
        }
        assertEquals("Os Três Poderes", categoryName("3"));
        String local = FileUtils.readFileToString(new File(app.getFilesDir(), "questions.json"), StandardCharsets.UTF_8);
        assertEquals(2, new JSONObject(local).optInt("version"));
        // The update also writes image files into the files dir, not only the JSON.
        assertTrue(new File(app.getFilesDir(), "images/cat3_home.png").isFile());
    }

    /**
     * Reads the static categories object that a data update replaces.
     */
    private static String categoryName(String id) {
        return AndroidApplication.categories.optJSONObject("category_names").optString(id);
    }
}
