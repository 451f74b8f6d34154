/*
 * Plays the multiplayer modes between two Facebook test users, ids 10001 and 10002, against a
 * local game server. The test drives the app's screens for the player under test and posts
 * whatever the other player would have done straight to the server API. signIn logs out, sets
 * facebook.user and runs the login button through to home, so the application's token and
 * playerInfo belong to the last player signed in. login, by contrast, fetches a session over HTTP
 * without touching the app. The random-game tests start a separate server on another port and
 * point the app at it, and cleanUp stops it. Server-side effects are read back through the history
 * and challenge endpoints and polled with eventually, since uploads finish off the main thread.
 */
package co.zallaza.quiz.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ToggleButton;

import co.zallaza.quiz.Screens;
import co.zallaza.quiz.TestServer;
import co.zallaza.quiz.TestSupport;
import co.zallaza.quiz.activities.GameActivity;
import co.zallaza.quiz.activities.HistoryActivity;
import co.zallaza.quiz.activities.HomeActivity;
import co.zallaza.quiz.activities.LoginActivity;
import co.zallaza.quiz.activities.NewHomeActivity;
import co.zallaza.quiz.activities.SignUp2Activity;
import co.zallaza.quiz.politiquiz.AndroidApplication;
import co.zallaza.quiz.politiquiz.R;
import co.zallaza.quiz.util.DB;
import co.zallaza.quiz.util.GameInfo;
import co.zallaza.quiz.widgets.CategoryView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import static co.zallaza.quiz.TestSupport.current;
import static co.zallaza.quiz.TestSupport.eventually;
import static co.zallaza.quiz.TestSupport.frames;
import static co.zallaza.quiz.TestSupport.get;
import static co.zallaza.quiz.TestSupport.idle;
import static co.zallaza.quiz.TestSupport.longButton;
import static co.zallaza.quiz.TestSupport.nextActivity;
import static co.zallaza.quiz.TestSupport.post;
import static co.zallaza.quiz.TestSupport.startGame;
import static co.zallaza.quiz.TestSupport.tap;
import static co.zallaza.quiz.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The multiplayer modes and sharing, as the stand-in players Ana (10001) and Bruno (10002), Facebook
 * friends, play them against the game server stand-in. Each signs in with the login screen's
 * Facebook button; a server precondition another job makes is posted straight to the server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = {"co.zallaza.quiz.fragments"})
public class MultiplayerTest {
    // The Facebook ids of the two players. Each test signs in as one and acts for the other
    // through login.
    private static final String ANA = "10001", BRUNO = "10002";
    private final AndroidApplication app = (AndroidApplication) RuntimeEnvironment.getApplication();
    private GameActivity game;
    // Set only by useOwnServer; null means the shared server is in use.
    private Process ownServer;

    @Before
    public void music() {
        TestSupport.music();
    }

    @After
    public void cleanUp() {
        System.clearProperty("facebook.user");
        // destroy, then waitFor, so the process has exited before the next test. An interrupt
        // during the wait is kept on the thread's flag rather than lost.
        if (ownServer != null) {
            ownServer.destroy();
            try {
                ownServer.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Test
    public void anaChallengesBrunoFromTheHomeScreen() throws Exception {
        TestServer.ensureRunning();
        String bruno = login(BRUNO).getString("token");
        // The highest challenge id already in the opponent's history, so the new challenge can be
        // told apart as the first one above it.
        final int last = lastChallengeId(bruno);

        // Category 2, button 1: a challenge to a friend.
        GameInfo info = startFromHome(ANA, 2, 1);
        assertEquals(GameInfo.GAME_CHALLENGE, info.gameType);
        ListView friends = (ListView) waitFor(GameChallengeFragment.class).getView().findViewById(R.id.friends_list_view);
        idle(400);
        Screens.shot(game, "Multiplayer-friends");
        int row = 0;
        // Walks the friend rows until the one named for the opponent; there is no bound, so a
        // missing friend ends in an exception.
        while (!"Bruno Lima".equals(((JSONObject) friends.getAdapter().getItem(row)).getString("name"))) {
            row++;
        }
        friends.performItemClick(friends.getAdapter().getView(row, null, friends), row, row);
        assertEquals("10002", info.opponentFbid);

        // The third answer is wrong, so its stored score must be "0" when the server's copy is
        // checked below.
        play(true, true, false, true, true);
        GameResultFragment result = waitFor(GameResultFragment.class);
        assertEquals("Desafio enviado!", text(result, R.id.message_text_view));
        assertEquals("" + info.playerScore, text(result, R.id.player_score));
        assertEquals("BRUNO", text(result, R.id.opponent_name));
        // The challenge is only sent at this point, so the opponent's score is still unknown.
        assertEquals("?", text(result, R.id.opponent_score));

        // Bruno has it as received, with Ana's questions, answers and score
        final String token = bruno;
        // Returns null while the newest received row is older than last, and the row itself once
        // the new challenge has arrived.
        JSONObject received = eventually(new Callable<JSONObject>() {
            public JSONObject call() throws Exception {
                JSONArray rows = get("/api/v1/history?token=" + token).getJSONArray("challenges");
                JSONObject first = rows.length() > 0 ? rows.getJSONObject(0) : null;
                return first != null && first.getInt("challengeId") > last ? first : null;
            }
        });
        assertEquals("received", received.getString("type"));
        assertEquals("Ana Souza", received.getString("name"));
        assertEquals(info.category, received.getInt("category"));
        // The challenge endpoint returns the game as Ana played it, including her per-answer
        // scores.
        JSONObject sent = get("/api/v1/challenge?token=" + bruno + "&challengeId=" + received.getInt("challengeId")).getJSONObject("game");
        assertEquals(info.playerScore, sent.getInt("score"));
        assertEquals("0", sent.getJSONArray("answers").getJSONObject(2).getString("score"));
    }

    @Test
    public void brunoRepliesFromHistoryAndBothHistoriesShowTheResult() throws Exception {
        TestServer.ensureRunning();
        // Ana's challenge (every answer right, 50 points each) as job 10 leaves it on the server
        ArrayList<Map> questions = DB.getQuestions(app, app, 3, GameInfo.GAME_CHALLENGE);
        JSONArray answers = new JSONArray();
        for (Map q : questions) {
            answers.put(new JSONObject().put("answer", "" + q.get("correct")).put("score", "50").put("time", "4.0"));
        }
        // gameType 2 with an opponent's Facebook id saves the game as a challenge to that player;
        // the reply carries its id.
        int id = post("/api/v1/save_game", new JSONObject().put("token", login(ANA).getString("token"))
                .put("gameType", 2).put("category", 3).put("score", 250).put("opponentFbid", BRUNO)
                .put("questions", new JSONArray(questions)).put("answers", answers)).getInt("challengeId");

        signIn(BRUNO);
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        HashMap<String, String> row = historyRow(history, id);
        assertEquals("Aguardando você", row.get("title"));
        assertEquals("Ana Souza", row.get("name"));
        // Counts the rows still waiting for this player. The home screen's badge must show the
        // same number.
        int waiting = 0;
        ListView list = (ListView) history.findViewById(R.id.listView);
        for (int i = 0; i < list.getCount(); i++) {
            waiting += "challenge".equals(((Map) list.getItemAtPosition(i)).get("type")) ? 1 : 0;
        }
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("" + waiting, text(home, R.id.badge_number));

        int position = 0;
        // historyRow returns the list's own item, so an identity comparison finds its position.
        while (list.getItemAtPosition(position) != row) {
            position++;
        }
        list.performItemClick(null, position, position);
        Intent intent = nextActivity();
        assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
        game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        GameInfo info = game.getGameInfo();
        assertEquals(GameInfo.GAME_RESPONSE, info.gameType);
        assertEquals(id, info.challengeId);
        assertEquals("ANA", info.opponentName);
        // in the colours of the category's home tile
        NewHomeActivity newHome = Robolectric.buildActivity(NewHomeActivity.class).setup().get();
        // A new home screen is built only to read the category tile's colour for comparison.
        assertEquals(tile(newHome, 3).getColorIndex(), info.colorTheme);

        // Bruno answers at once: every right answer is worth more than Ana's 50
        play(true, true, true, true, true);
        GameResultFragment result = waitFor(GameResultFragment.class);
        idle(400);
        Screens.shot(game, "Multiplayer-result");
        assertEquals(250, info.opponentScore);
        assertEquals("250", text(result, R.id.opponent_score));
        assertEquals("" + info.playerScore, text(result, R.id.player_score));
        assertTrue(info.result > 0);

        // Waits until the server has the result before opening history, which would otherwise load
        // too early.
        awaitResult(id);
        history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        assertEquals("Você ganhou", historyRow(history, id).get("title"));
        // Switching to the other player checks the same challenge from the losing side.
        signIn(ANA);
        history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        assertEquals("Você perdeu", historyRow(history, id).get("title"));
        assertEquals("Bruno Lima", historyRow(history, id).get("name"));
    }

    @Test
    public void randomGameFindsBrunosGameAndATieIsADraw() throws Exception {
        // A server of its own, so the random search can only find the game posted below.
        useOwnServer();
        // Bruno has played category 4, every answer right within its full-score window
        JSONObject bruno = login(BRUNO);
        ArrayList<Map> questions = DB.getQuestions(app, app, 4, GameInfo.GAME_SOLO);
        JSONArray answers = new JSONArray();
        int total = 0;
        for (int i = 0; i < questions.size(); i++) {
            // Every answer at 0.5 s, with the fifth flagged as last for the bonus; total is their
            // sum and is posted as the score.
            int score = GameInfo.calculateAnswerScore((ArrayList<Integer>) questions.get(i).get("scoring"), 0.5f, i == 4);
            total += score;
            answers.put(new JSONObject().put("answer", "" + questions.get(i).get("correct")).put("score", "" + score).put("time", "0.5"));
        }
        post("/api/v1/save_game", new JSONObject().put("token", bruno.getString("token")).put("gameType", 1)
                .put("category", 4).put("score", total).put("questions", new JSONArray(questions)).put("answers", answers));

        // Category 4, button 2: a random game.
        final GameInfo info = startFromHome(ANA, 4, 2);
        assertEquals(GameInfo.GAME_RANDOM, info.gameType);
        waitFor(GameSearchFragment.class);
        // The check yields null instead of false while fewer than five opponent answers have
        // arrived.
        eventually(new Callable<Boolean>() {
            public Boolean call() {
                return info.opponentAnswers.size() == 5 ? true : null;
            }
        });
        assertEquals(bruno.getJSONObject("playerInfo").getString("userId"), info.opponentUserId);
        assertEquals("BRUNO", info.opponentName);
        // The random game reuses the stored game's questions, in the same order.
        assertEquals(questions.get(0).get("id"), info.questions.get(0).get("id"));

        // Ana answers as Bruno did: his answer shows beside hers, with his score
        GameQuestionFragment question = waitFor(GameQuestionFragment.class);
        // After the first answer, the opponent's score shows his first answer's score.
        click(question, true);
        idle(400);
        Screens.shot(game, "Multiplayer-question");
        assertEquals(answers.getJSONObject(0).getString("score"), text(question, R.id.opponent_score));
        // All answered at once, inside the same full-score window as his 0.5 s answers, so the
        // totals tie and result is 0.
        play(true, true, true, true);
        GameResultFragment result = waitFor(GameResultFragment.class);
        assertEquals("" + total, text(result, R.id.opponent_score));
        assertEquals("" + total, text(result, R.id.player_score));
        assertEquals(0, info.result);
        idle(600);
        // The sound pool is private to GameActivity and is read by reflection to check which
        // result sound played.
        java.lang.reflect.Field pool = GameActivity.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        assertTrue(shadowOf((android.media.SoundPool) pool.get(game)).wasResourcePlayed(R.raw.result_draw));

        // -1 waits for any finished game, since a random game has no challenge id.
        awaitResult(-1);
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        HashMap<String, String> row = historyRow(history, -1);
        assertEquals("Empate", row.get("title"));
        assertEquals("Bruno Lima", row.get("name"));
    }

    @Test
    public void randomGameWithNoStoredGameShowsTheDialogAndCloses() throws Exception {
        // The new server has no stored games, so the search for category 1 finds none.
        useOwnServer();
        startFromHome(ANA, 1, 2);
        waitFor(GameSearchFragment.class);
        final String title = app.getString(R.string.game_search_not_found_title);
        // Polls until the latest dialog carries the not-found title, then returns it.
        AlertDialog dialog = eventually(new Callable<AlertDialog>() {
            public AlertDialog call() {
                AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
                return shown != null && title.equals("" + shadowOf(shown).getTitle()) ? shown : null;
            }
        });
        assertTrue(dialog.isShowing());
        // The search's own timer does not move the game on behind the dialog
        idle(12000);
        assertTrue(current(game) instanceof GameSearchFragment);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(game.isFinishing());

        // Left before the reply: neither the search's timer nor the late reply reaches the closed game
        CountDownLatch gate = new CountDownLatch(1);
        HttpServer held = TestSupport.replying("/api/v1/get_random_game", "{\"status\":\"fail\"}", gate);
        AndroidApplication.serverUrl = "http://127.0.0.1:" + held.getAddress().getPort();
        ActivityController<GameActivity> left = Robolectric.buildActivity(GameActivity.class,
                TestSupport.gameIntent(GameInfo.GAME_RANDOM, 1, null)).setup();
        game = left.get();
        waitFor(GameSearchFragment.class);
        left.pause().stop().destroy();
        // Opening the gate releases the reply. The real sleep gives it time to arrive, and the
        // idle runs out the search timer.
        gate.countDown();
        Thread.sleep(500);
        idle(12000);
        held.stop(0);
        // No new dialog may have appeared, so the latest is still the one from the first part.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void finalResultSharesTheBadgeThenTheScore() throws Exception {
        TestServer.ensureRunning();
        JSONObject session = post("/api/v1/email_signup", new JSONObject().put("name", "Gil Teste")
                .put("email", "gil" + System.nanoTime() + "@exemplo.com.br").put("password", "segredo1")
                .put("gender", "male").put("api_id", AndroidApplication.apiId));
        // The fresh account gets a starting score of 12345, so after two games the total keeps
        // five digits.
        app.token = session.getString("token");
        app.playerInfo = session.getJSONObject("playerInfo").put("score", 12345);
        game = startGame(GameInfo.GAME_SOLO, 3, null);

        // All right: the "Gabarito" badge, shared with its image
        play(true, true, true, true, true);
        GameFinalResultFragment last = waitFor(GameFinalResultFragment.class);
        assertEquals("Gabarito", text(last, R.id.badge_title));
        last.getView().findViewById(R.id.share).performClick();
        // Then a game with no new badge shares the score, grouped as in pt-BR
        last.getView().findViewById(R.id.keep_playing).performClick();
        // One wrong answer means no new badge, so the second share carries the score instead.
        play(false, true, true, true, true);
        last = waitFor(GameFinalResultFragment.class);
        last.getView().findViewById(R.id.share).performClick();

        // Shares are appended as one JSON object per line; two shares make exactly two lines.
        List<String> lines = FileUtils.readLines(new File(app.getFilesDir(), "facebook_shares.txt"), "UTF-8");
        assertEquals(2, lines.size());
        JSONObject badge = new JSONObject(lines.get(0));
        assertEquals("Ganhei a conquista Gabarito no PolitiQuiz!", badge.getString("title"));
        assertEquals("https://politiquiz.example.com/conquistas/badge_gabarito.png", badge.getString("image_url"));
        // pt-BR groups thousands with a dot. For example, a total of 13020 formats as "13.020",
        // which the pattern checks.
        String score = java.text.NumberFormat.getInstance(new java.util.Locale("pt", "BR")).format(app.playerInfo.getInt("score"));
        assertTrue(score, score.matches("1\\d\\.\\d{3}"));
        assertEquals("Joguei Poderes no PolitiQuiz e já tenho " + score + " pontos!", new JSONObject(lines.get(1)).getString("title"));
    }

    // ---- helpers ----------------------------------------------------------------------------

    /** A server of this test's own, with no players or games yet, at the settings' address. */
    private void useOwnServer() {
        // Port 41 above the shared server, so that server keeps running. Only the port part of
        // serverUrl is replaced.
        int port = TestServer.PORT + 41;
        // The child process is kept so cleanUp can stop it.
        ownServer = TestServer.start(port, "--quiet");
        AndroidApplication.serverUrl = AndroidApplication.serverUrl.replace(":" + TestServer.PORT, ":" + port);
    }

    /** Signs in with the login screen's Facebook button as the stand-in user, through step 2 if asked. */
    private void signIn(String fbid) throws Exception {
        // Logging out first drops the previous player's session, so the Facebook login starts
        // clean.
        DB.logout(app, app);
        System.setProperty("facebook.user", fbid);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.facebook_login).performClick();
        Intent next = nextActivity();
        // Step 2 only comes when the server asks for it. Accepting the terms then leads on to
        // home.
        if (next.getComponent().getClassName().equals(SignUp2Activity.class.getName())) {
            SignUp2Activity step2 = Robolectric.buildActivity(SignUp2Activity.class, next).setup().get();
            ((ToggleButton) step2.findViewById(R.id.termsToggle)).setChecked(true);
            step2.findViewById(R.id.signup_button).performClick();
            next = nextActivity();
        }
        assertEquals(NewHomeActivity.class.getName(), next.getComponent().getClassName());
        // Proves the session now belongs to the requested player.
        assertEquals(fbid, app.playerInfo.getString("fbid"));
        System.clearProperty("facebook.user");
    }

    /** Signs in, taps the category's tile on the home screen, then the mode button (0 solo, 1 friend, 2 random). */
    private GameInfo startFromHome(String fbid, int category, int button) throws Exception {
        signIn(fbid);
        NewHomeActivity home = Robolectric.buildActivity(NewHomeActivity.class).setup().get();
        CategoryView tile = tile(home, category);
        // Scrolls the tile to the top. The tap's y is then shifted by the current scroll, since
        // the tile's saved rect is in content coordinates.
        home.findViewById(R.id.scroll_view).scrollTo(0, (int) tile.getRectSaved().top);
        idle(100);
        tap(home, 10, tile.getRectSaved().centerY() - home.findViewById(R.id.scroll_view).getScrollY());
        // Sixty frames let the tile open so the mode buttons have their positions before one is
        // tapped.
        frames(home, 60);
        tap(home, 10, longButton(home, button).getRectSaved().centerY());
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
        game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        assertEquals(category, game.getGameInfo().category);
        return game.getGameInfo();
    }

    private static CategoryView tile(NewHomeActivity home, int category) {
        ViewGroup tiles = (ViewGroup) home.findViewById(R.id.scroll_layout);
        CategoryView tile = null;
        // Walks the children in order, skipping anything that is not a tile, until a tile's index
        // string equals the category.
        for (int i = 0; tile == null || !tile.getCategoryIndex().equals("" + category); i++) {
            tile = tiles.getChildAt(i) instanceof CategoryView ? (CategoryView) tiles.getChildAt(i) : null;
        }
        return tile;
    }

    /** Answers the next questions, right or wrong, each as soon as it shows. */
    private void play(boolean... right) {
        // Each answer waits for the next question fragment, so the list can be no longer than the
        // questions left.
        for (boolean r : right) {
            click(waitFor(GameQuestionFragment.class), r);
        }
    }

    private void click(GameQuestionFragment fragment, boolean right) {
        Map map = game.getGameInfo().questions.get(game.getGameInfo().questionIndex);
        List answers = (List) map.get("answers");
        int[] ids = {R.id.answer1, R.id.answer2, R.id.answer3, R.id.answer4};
        for (int i = 0; i < 4; i++) {
            // Compared as strings because "correct" and the answer entries may be stored as
            // numbers or strings.
            if (("" + answers.get(i)).equals("" + map.get("correct")) == right) {
                fragment.getView().findViewById(ids[i]).performClick();
                return;
            }
        }
    }

    /** The history row of the challenge (or, for -1, the first finished game), once the list has loaded. */
    private HashMap<String, String> historyRow(HistoryActivity history, final int challengeId) throws Exception {
        final ListView list = (ListView) history.findViewById(R.id.listView);
        return eventually(new Callable<HashMap<String, String>>() {
            public HashMap<String, String> call() {
                // The adapter is null until the history has loaded, so the loop is skipped and
                // null keeps the poll going.
                for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++) {
                    HashMap<String, String> row = (HashMap<String, String>) list.getItemAtPosition(i);
                    // -1 matches the first row of type "history"; any other value matches the row
                    // with that challenge id.
                    if (challengeId < 0 ? row.get("type").equals("history") : ("" + challengeId).equals(row.get("challengeId"))) {
                        return row;
                    }
                }
                return null;
            }
        });
    }

    private <T extends Fragment> T waitFor(Class<T> type) {
        return TestSupport.waitFor(game, type);
    }

    /** Waits until the server has the result of the challenge (or, for -1, a finished game) in the player's history. */
    private void awaitResult(final int challengeId) throws Exception {
        eventually(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Reads the current app player's finished games. -1 accepts any row, otherwise the
                // challenge id must match.
                JSONArray rows = get("/api/v1/history?token=" + app.token).getJSONArray("history");
                for (int i = 0; i < rows.length(); i++) {
                    if (challengeId < 0 || rows.getJSONObject(i).getInt("challengeId") == challengeId) {
                        return true;
                    }
                }
                return null;
            }
        });
    }

    private int lastChallengeId(String token) throws Exception {
        JSONObject reply = get("/api/v1/history?token=" + token);
        int last = 0;
        // The largest id over both received challenges and finished games, or 0 when there are
        // none.
        for (String key : new String[]{"challenges", "history"}) {
            JSONArray rows = reply.getJSONArray(key);
            for (int i = 0; i < rows.length(); i++) {
                last = Math.max(last, rows.getJSONObject(i).getInt("challengeId"));
            }
        }
        return last;
    }

    /** The stand-in user's session straight from the server, for what another job leaves there. */
    private JSONObject login(String fbid) throws Exception {
        // The access token is "fbtoken-" plus the id, the same form passed to AccessToken.issue in
        // the game tests.
        JSONObject user = new JSONObject().put("id", fbid).put("accessToken", "fbtoken-" + fbid).put("api_id", AndroidApplication.apiId);
        return post("/api/v1/login", user);
    }
}
