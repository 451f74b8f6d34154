/*
 * Plays whole games inside GameActivity under Robolectric with native graphics. It moves through
 * the game's fragments (question, result, final result, advertisement, message, friend list) by
 * waiting for each one, tapping answers and advancing the clock with idle. Each test first resets
 * music through TestSupport.music. The game field holds the activity of the game in progress, so
 * click and waitFor can read its GameInfo. Expected scores are recomputed with
 * GameInfo.calculateAnswerScore from each question's scoring list and the recorded answer time, so
 * the checks follow the fragments' own bookkeeping rather than fixed numbers. Screens.shot
 * captures screenshots at chosen moments, after a 400 ms settle.
 */
package co.zallaza.quiz.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import co.zallaza.quiz.Screens;
import co.zallaza.quiz.TestSupport;
import co.zallaza.quiz.activities.GameActivity;
import co.zallaza.quiz.activities.NewHomeActivity;
import co.zallaza.quiz.politiquiz.AndroidApplication;
import co.zallaza.quiz.politiquiz.R;
import co.zallaza.quiz.util.DB;
import co.zallaza.quiz.util.GameInfo;
import co.zallaza.quiz.widgets.CategoryView;
import co.zallaza.quiz.widgets.LongButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import com.facebook.AccessToken;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import static co.zallaza.quiz.TestSupport.current;
import static co.zallaza.quiz.TestSupport.frames;
import static co.zallaza.quiz.TestSupport.get;
import static co.zallaza.quiz.TestSupport.idle;
import static co.zallaza.quiz.TestSupport.prefs;
import static co.zallaza.quiz.TestSupport.signUp;
import static co.zallaza.quiz.TestSupport.startGame;
import static co.zallaza.quiz.TestSupport.tap;
import static co.zallaza.quiz.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The game's screens: solo games from the home screen's category tile and "solo" button to the
 * final screen, the ad slot, the friend list of a challenge and a reply against the opponent's
 * answers. The fragments package is instrumented so that its System.nanoTime follows
 * Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = {"co.zallaza.quiz.fragments"})
public class GameTest {

    // The activity of the current game, replaced by start. The click and waitFor helpers read it,
    // so they act only on the latest game.
    private GameActivity game;

    @Before
    public void music() {
        TestSupport.music();
    }

    @Test
    public void soloGameFromHomeToFinalResultAndAgain() throws Exception {
        AndroidApplication app = (AndroidApplication) RuntimeEnvironment.getApplication();
        signUp("Solo Teste", "male");

        // Home: the first category tile, then "solo"
        NewHomeActivity home = Robolectric.buildActivity(NewHomeActivity.class).setup().get();
        // Counts only CategoryView children, so index 0 is the first tile even if other views come
        // before it.
        CategoryView tile = (CategoryView) childOf(home.findViewById(R.id.scroll_layout), CategoryView.class, 0);
        tap(home, tile.getRectSaved().centerX(), tile.getRectSaved().centerY());
        // Sixty frames let the tile's opening animation finish before its mode buttons are tapped.
        frames(home, 60);
        // The third LongButton in front_layout is checked to carry index 0, which the game intent
        // then shows to be the solo mode.
        LongButton solo = (LongButton) childOf(home.findViewById(R.id.front_layout), LongButton.class, 2);
        assertEquals(0, solo.getIndex());
        tap(home, solo.getRectSaved().centerX(), solo.getRectSaved().centerY());
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
        GameInfo started = (GameInfo) intent.getSerializableExtra("GAME_INFO");
        assertEquals(1, started.gameType);
        // The tile's category index is a string; the intent must carry the same number.
        assertEquals(Integer.parseInt(tile.getCategoryIndex()), started.category);

        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        game = controller.get();
        GameInfo info = game.getGameInfo();
        assertEquals(5, info.questions.size());

        // right, wrong, timed out, right after 6 s, right (last, with its bonus)
        Set<Integer> firstIds = new HashSet<Integer>();
        int expected = 0;
        for (int q = 0; q < 5; q++) {
            GameQuestionFragment question = waitFor(GameQuestionFragment.class);
            Map map = info.questions.get(q);
            firstIds.add(((Number) map.get("id")).intValue());
            assertEquals(map.get("question"), text(question, R.id.question_text));
            // The second element of scoring is the question's time limit in seconds, as the
            // timeout trace below uses it.
            List<Integer> scoring = (List<Integer>) map.get("scoring");
            if (q == 0) {
                idle(400);
                Screens.shot(game, "GameQuestionFragment");
            }
            // Timeout case. Idling to 6 s before the limit keeps the bomb hidden; 4 s more (2 s
            // left) shows it with the timer at "2"; 2.1 s more passes the limit. With a 15 s limit
            // that is 9000, 4000 and 2100 ms.
            if (q == 2) {
                // the bomb burns over the last seconds, then time runs out
                View bomb = question.getView().findViewById(R.id.bomb_animation);
                idle(scoring.get(1) * 1000L - 6000);
                assertEquals(View.INVISIBLE, bomb.getVisibility());
                idle(4000);
                assertEquals(View.VISIBLE, bomb.getVisibility());
                assertEquals("2", text(question, R.id.timer_text));
                idle(2100);
                assertEquals(View.VISIBLE, question.getView().findViewById(R.id.time_out_text).getVisibility());
            } else {
                if (q == 3) {
                    // A 6 s delay gives this answer a later time, so the score check also covers
                    // the time-dependent part of calculateAnswerScore.
                    idle(6000);
                }
                // Right for questions 0, 3 and 4, wrong for question 1.
                click(question, q != 1);
            }
            if (q == 1) {
                idle(400);
                Screens.shot(game, "GameQuestionFragment-answered");
            }
            Map<String, String> answer = info.playerAnswers.get(q);
            boolean right = q != 1 && q != 2;
            assertEquals(right, info.lastQuestionIsCorrect);
            if (q == 2) {
                // A timed-out question is recorded as answer "0", with the time equal to the full
                // limit.
                assertEquals("0", answer.get("answer"));
                assertEquals(scoring.get(1), Float.parseFloat(answer.get("time")), 0.001f);
            }
            // Wrong and timed-out answers score 0. The last flag (q == 4) lets
            // calculateAnswerScore add the final-question bonus.
            int score = right ? GameInfo.calculateAnswerScore(new ArrayList<Integer>(scoring),
                    Float.parseFloat(answer.get("time")), q == 4) : 0;
            assertEquals("" + score, answer.get("score"));
            expected += score;
            // The running total must match both the GameInfo field and the score shown on screen.
            assertEquals(expected, info.playerScore);
            assertEquals("" + info.playerScore, text(question, R.id.player_score));
        }

        // Result: the score goes into playerInfo, locally and on the server
        waitFor(GameResultFragment.class);
        idle(400);
        Screens.shot(game, "GameResultFragment");
        // The result screen writes the score into playerInfo, along with a per-category key and a
        // copy in shared preferences.
        final int saved = app.playerInfo.getInt("score");
        assertTrue(saved > 0);
        assertTrue(app.playerInfo.has("perf" + info.category));
        SharedPreferences prefs = prefs();
        assertEquals(saved, new JSONObject(prefs.getString("playerInfo", "{}")).getInt("score"));
        final String userId = app.playerInfo.getString("userId");
        // Polls the ranking until a row carries this user's id (index 3 of the row's first array)
        // with the saved score (the row's second element). The upload is not synchronous.
        assertTrue(eventually(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                JSONArray rank = get("/api/v1/rank").getJSONArray("rank");
                for (int i = 0; i < rank.length(); i++) {
                    JSONArray row = rank.getJSONArray(i);
                    if (row.getJSONArray(0).getString(3).equals(userId) && row.getInt(1) == saved) {
                        return true;
                    }
                }
                return false;
            }
        }));

        // Final result, then "keep playing": a new game with new questions
        GameFinalResultFragment last = waitFor(GameFinalResultFragment.class);
        idle(400);
        Screens.shot(game, "GameFinalResultFragment");
        // the music stopped with the result, and a pause there leaves it so
        java.lang.reflect.Field music = GameActivity.class.getDeclaredField("gameMusicPlayer");
        music.setAccessible(true);
        MediaPlayer played = (MediaPlayer) music.get(game);
        // A pause and resume on the final screen must leave the stopped music stopped.
        controller.pause().resume();
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(played).getState());
        // "Keep playing" releases the old player (END) and starts a new one at half volume. It
        // also resets the question index and the score.
        last.getView().findViewById(R.id.keep_playing).performClick();
        GameQuestionFragment first = waitFor(GameQuestionFragment.class);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(played).getState());
        played = (MediaPlayer) music.get(game);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(played).getState());
        assertEquals(0.5f, shadowOf(played).getLeftVolume(), 0f);
        assertEquals(0, info.questionIndex);
        assertEquals(0, info.playerScore);
        for (Map map : info.questions) {
            assertFalse(firstIds.contains(((Number) map.get("id")).intValue()));
        }

        // Second game, all right, then "back to home" closes the game
        for (int q = 0; q < 5; q++) {
            // The first fragment was already waited for above, so it is reused instead of waited
            // for again.
            click(q == 0 ? first : waitFor(GameQuestionFragment.class), true);
        }
        assertEquals(5, info.playerAnswers.size());
        last = waitFor(GameFinalResultFragment.class);
        assertFalse(game.isFinishing());
        last.getView().findViewById(R.id.back_to_home).performClick();
        assertTrue(game.isFinishing());
        // Destroying the activity must release the second game's player as well.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(played).getState());
    }

    @Test
    public void advertisementWhenDueThenCountStartsOver() throws Exception {
        SharedPreferences prefs = prefs();
        // Setting the counter to GAMES_BETWEEN_ADS makes an ad due. Showing it resets the count to
        // 0.
        prefs.edit().putInt("gamesWithoutAds", GameAdvertisementFragment.GAMES_BETWEEN_ADS).commit();
        start(GameInfo.GAME_SOLO, null);

        Fragment ad = current(game);
        assertTrue(ad instanceof GameAdvertisementFragment);
        View placeholder = ad.getView().findViewById(R.id.ad_placeholder);
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        assertEquals("Publicidade", text(ad, R.id.ad_label));
        assertEquals(0, prefs.getInt("gamesWithoutAds", -1));
        idle(1000);
        // The ad must stay for a second without advancing on its own; only a tap on the
        // placeholder moves on to the message.
        assertTrue(current(game) == ad);
        placeholder.performClick();
        waitFor(GameMessageFragment.class);

        // Not due: the next game starts with no ad at all
        prefs.edit().putInt("gamesWithoutAds", GameAdvertisementFragment.GAMES_BETWEEN_ADS - 1).commit();
        start(GameInfo.GAME_SOLO, null);
        idle(1000);
        assertTrue(current(game) instanceof GameMessageFragment);
        assertEquals(GameAdvertisementFragment.GAMES_BETWEEN_ADS - 1, prefs.getInt("gamesWithoutAds", -1));
    }

    @Test
    public void challengeListsFacebookFriendsAndTapPicksTheOpponent() throws Exception {
        // A session for user 10001, whose friend list is expected to hold two entries.
        AccessToken.setCurrentAccessToken(AccessToken.issue("fbtoken-10001", "10001"));
        GameInfo info = start(GameInfo.GAME_CHALLENGE, null);
        GameChallengeFragment list = waitFor(GameChallengeFragment.class);
        idle(100);
        ListView friends = (ListView) list.getView().findViewById(R.id.friends_list_view);
        assertEquals(2, friends.getAdapter().getCount());
        idle(400);
        Screens.shot(game, "GameChallengeFragment");
        View row = friends.getAdapter().getView(0, null, friends);
        assertEquals("Bruno", ((TextView) row.findViewById(R.id.first_name)).getText().toString());
        // Picking a friend must clear a user id left over from earlier, leaving an empty string.
        info.opponentUserId = "7";  // left from a reply kept on as a challenge
        friends.performItemClick(row, 0, 0);
        assertEquals("BRUNO", info.opponentName);
        assertEquals("Bruno Lima", info.opponentFullName);
        assertEquals("10002", info.opponentFbid);
        assertEquals("", info.opponentUserId);
        // The picture URL is built from the friend's Facebook id.
        assertEquals("https://graph.facebook.com/10002/picture?type=normal&width=100&height=100", info.opponentImage);

        GameQuestionFragment question = waitFor(GameQuestionFragment.class);
        assertEquals("BRUNO", text(question, R.id.opponent_name));
        // The opponent has not played yet, so the score shows "?".
        assertEquals("?", text(question, R.id.opponent_score));

        // No Facebook session: an empty list, and Back leaves the game
        AccessToken.setCurrentAccessToken(null);
        start(GameInfo.GAME_CHALLENGE, null);
        list = waitFor(GameChallengeFragment.class);
        idle(100);
        assertEquals(0, ((ListView) list.getView().findViewById(R.id.friends_list_view)).getAdapter().getCount());
        assertEquals(app().getString(R.string.challenge_no_friends), text(list, R.id.friends_empty_text));
        game.onBackPressed();
        assertTrue(game.isFinishing());
    }

    @Test
    public void replyShowsTheOpponentsAnswersAndScores() throws Exception {
        ArrayList<Map> questions = DB.getQuestions(app(), app(), 1, 1);
        JSONArray answers = new JSONArray();
        for (Map q : questions) {
            // Every opponent answer is correct, at 80 points and 2.5 s, so the opponent total
            // after question q is 80 × (q + 1).
            answers.put(new JSONObject().put("answer", q.get("correct")).put("score", 80).put("time", 2.5));
        }
        JSONObject game = new JSONObject().put("questions", new JSONArray(questions)).put("answers", answers)
                .put("name", "bruno lima").put("gender", "male").put("userId", "2").put("score", 400);
        // The server's game is wrapped under "game" and passed to the game as already loaded.
        GameInfo info = start(GameInfo.GAME_RESPONSE, new JSONObject().put("game", game));

        for (int q = 0; q < 5; q++) {
            GameQuestionFragment question = waitFor(GameQuestionFragment.class);
            assertEquals("BRUNO", text(question, R.id.opponent_name));
            // The player always answers wrong, so the final player score is 0 and the result is
            // negative.
            click(question, false);
            assertEquals(80 * (q + 1), info.opponentScore);
            assertEquals("" + info.opponentScore, text(question, R.id.opponent_score));
            List order = (List) info.questions.get(q).get("answers");
            // answers holds the answer numbers in display order. The index of the correct one is
            // the button whose corner should mark the opponent's choice, and only that corner may
            // be visible.
            int shown = order.indexOf("" + info.questions.get(q).get("correct"));
            int[] corners = {R.id.opponent_corner1, R.id.opponent_corner2, R.id.opponent_corner3, R.id.opponent_corner4};
            for (int i = 0; i < 4; i++) {
                assertEquals(i == shown, question.getView().findViewById(corners[i]).getVisibility() == View.VISIBLE);
            }
            if (q == 0) {
                idle(400);
                Screens.shot(this.game, "GameQuestionFragment-reply");
            }
        }
        waitFor(GameResultFragment.class);
        assertEquals(0, info.playerScore);
        assertTrue(info.result < 0);
        idle(400);
        Screens.shot(this.game, "GameResultFragment-reply");
    }

    private static AndroidApplication app() {
        return (AndroidApplication) RuntimeEnvironment.getApplication();
    }

    /** Starts a game of the type in category 1, as loaded from the server's game when one is given. */
    private GameInfo start(int type, JSONObject loaded) {
        // Replaces game so the helpers follow the newly started game.
        game = startGame(type, 1, loaded);
        return game.getGameInfo();
    }

    /** Taps the right answer, or a wrong one. */
    private void click(GameQuestionFragment fragment, boolean right) {
        // Reads the current question through questionIndex, so it must be called while that
        // question is shown.
        Map map = game.getGameInfo().questions.get(game.getGameInfo().questionIndex);
        int correct = ((Number) map.get("correct")).intValue();
        List answers = (List) map.get("answers");
        int[] ids = {R.id.answer1, R.id.answer2, R.id.answer3, R.id.answer4};
        for (int i = 0; i < 4; i++) {
            // Clicks the first button whose correctness equals right, after checking that its text
            // is the question's "answer" plus the number at that position. answers holds 4
            // entries.
            if ((Integer.parseInt("" + answers.get(i)) == correct) == right) {
                assertEquals(map.get("answer" + answers.get(i)), text(fragment, ids[i]));
                fragment.getView().findViewById(ids[i]).performClick();
                return;
            }
        }
    }

    private <T extends Fragment> T waitFor(Class<T> type) {
        return TestSupport.waitFor(game, type);
    }

    // Up to 100 rounds, each advancing Robolectric's clock 50 ms and sleeping 50 ms of real time
    // for background threads (about 5 s in all). Returns false on timeout, so callers assert the
    // result.
    private static boolean eventually(Callable<Boolean> check) throws Exception {
        for (int i = 0; i < 100; i++) {
            idle(50);
            if (check.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    // The index counts only children of the given type; null is returned when there are fewer.
    private static View childOf(View parent, Class<?> type, int index) {
        ViewGroup group = (ViewGroup) parent;
        for (int i = 0, found = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i)) && found++ == index) {
                return group.getChildAt(i);
            }
        }
        return null;
    }
}
