/*
 * Drives the home, profile, ranking, badges, history, settings, edit, text, news and ad screens
 * through Robolectric against a local game server, one test per screen or flow. Most tests sign up
 * a fresh player with TestSupport.signUp, build the screen with setup(), and check its views, the
 * tracker's last screen name, stored preferences and the next started Intent through assertNext.
 * Server replies come on other threads, so waits go through until or eventually, which mix real
 * sleeps with main-looper time. The helpers at the end post games to build challenge history, read
 * adapter items, and use reflection to inspect the main looper's queue and count live Volley
 * threads.
 */
package co.zallaza.quiz.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import co.zallaza.quiz.Screens;
import co.zallaza.quiz.TestServer;
import co.zallaza.quiz.politiquiz.AndroidApplication;
import co.zallaza.quiz.politiquiz.R;
import co.zallaza.quiz.util.DB;
import co.zallaza.quiz.util.GameInfo;
import co.zallaza.quiz.util.RankListAdapter;
import co.zallaza.quiz.util.Util;
import co.zallaza.quiz.widgets.CategoryView;
import co.zallaza.quiz.widgets.DynamicBar;
import co.zallaza.quiz.widgets.LongButton;

import com.facebook.AccessToken;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static co.zallaza.quiz.TestSupport.eventually;
import static co.zallaza.quiz.TestSupport.frames;
import static co.zallaza.quiz.TestSupport.get;
import static co.zallaza.quiz.TestSupport.idle;
import static co.zallaza.quiz.TestSupport.longButton;
import static co.zallaza.quiz.TestSupport.nextActivity;
import static co.zallaza.quiz.TestSupport.post;
import static co.zallaza.quiz.TestSupport.prefs;
import static co.zallaza.quiz.TestSupport.replying;
import static co.zallaza.quiz.TestSupport.savePlayer;
import static co.zallaza.quiz.TestSupport.signUp;
import static co.zallaza.quiz.TestSupport.tap;
import static co.zallaza.quiz.TestSupport.text;
import static co.zallaza.quiz.TestSupport.use;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home, profile and other screens, each opened where the app opens it (or by Intent), against
 * the game server stand-in; every screen's PNG goes to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
    /**
     * Robolectric's application is the app's own AndroidApplication, so the tests read and set its
     * token, playerInfo and tracker directly.
     */
    private final AndroidApplication app = (AndroidApplication) RuntimeEnvironment.getApplication();

    /**
     * A session saved by sign-up must survive a restart: the in-memory token and playerInfo are
     * wiped, and initDatabase has to bring both back from storage. LoginActivity then sees the
     * session, finishes at once and starts the new home screen.
     */
    @Test
    public void appStartWithSavedSessionGoesHome() throws Exception {
        JSONObject session = signUp("Inicio Teste", "male");
        app.token = null;
        app.playerInfo = new JSONObject();
        DB.initDatabase(app, app); // as AndroidApplication.onCreate on the next start
        assertEquals(session.getString("token"), app.token);
        assertEquals("Inicio Teste", app.playerInfo.getString("name"));
        // the crash reporter stand-in took over uncaught exceptions
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith("com.crashlytics"));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(login.isFinishing());
        assertNext(login, NewHomeActivity.class);
        // &cd is the screen-name field of the analytics tracker, so this reads the last screen the
        // app reported.
        assertEquals("Login", app.getDefaultTracker().get("&cd"));
    }

    /**
     * Four category tiles are expected; tapping the second tile opens its mode buttons, and button
     * i starts a game of gameType types[i] in category 2 with five questions. While a category is
     * open, the bottom bar acts as a back arrow to the tiles.
     */
    @Test
    public void homeTilesModesBarAndChallengeCount() throws Exception {
        signUp("Casa Teste", "male");
        ActivityController<NewHomeActivity> controller = Robolectric.buildActivity(NewHomeActivity.class).setup();
        NewHomeActivity home = controller.get();
        assertEquals("Home-Categorias", app.getDefaultTracker().get("&cd"));
        ViewGroup tiles = (ViewGroup) home.findViewById(R.id.scroll_layout);
        assertEquals(4, tiles.getChildCount());
        // The bar draws its count rather than holding it in a view, so a few frames must run
        // before barChallenges reads it.
        DB.updateNotifications(3, home);
        frames(home, 5);
        assertEquals("3", barChallenges(home));
        Screens.shot(home, "home");

        CategoryView tile = (CategoryView) tiles.getChildAt(1);
        assertEquals("Eleições", tile.getName());
        int[] types = {1, 2, 4};
        for (int i = 0; i < 3; i++) {
            // The tap goes through the activity's dispatchTouchEvent at x 100 and the vertical
            // centre of the tile's saved rectangle, as a finger would.
            tap(home, 100, tile.getRectSaved().centerY());
            // Each frame idles the looper 41 ms, so 60 frames give about 2.5 s for the mode
            // buttons to animate in before they are hit-tested.
            frames(home, 60);
            if (i == 0) {
                Screens.shot(home, "home_modes");
            }
            LongButton button = longButton(home, i);
            tap(home, 100, button.getRectSaved().centerY());
            Intent game = assertNext(home, GameActivity.class);
            GameInfo info = (GameInfo) game.getSerializableExtra("GAME_INFO");
            assertEquals(types[i], info.gameType);
            assertEquals(2, info.category);
            assertEquals(5, info.questions.size());
            // the bar, now a back arrow, returns to the tiles
            tap(home, 100, home.getScreen().y - 5);
            frames(home, 60);
            assertNull(home.getCategorySelected());
        }
        // With no category open, the same spot 5 px above the screen's bottom edge opens the
        // profile instead and finishes home.
        tap(home, 100, home.getScreen().y - 5);
        assertNext(home, ProfileActivity.class);
        assertTrue(home.isFinishing());
        // the finished screen's animation ticks end with it
        assertTrue(scheduled(NewHomeActivity.class));
        // Destroying the screen must remove its pending animation Runnables from the main queue;
        // scheduled checks this by class.
        controller.pause().stop().destroy();
        assertFalse(scheduled(NewHomeActivity.class));
    }

    /**
     * Covers the list-based home: four rows whose height splits the screen minus the profile
     * button into quarters, a badge from the stored count, a mode dialog per row and a reload
     * button.
     */
    @Test
    public void categoryListHomeDialogAndReload() throws Exception {
        signUp("Lista Teste", "female");
        prefs().edit().putInt("badge", 2).commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("Home-Categorias", app.getDefaultTracker().get("&cd"));
        assertEquals("2", text(home, R.id.badge_number));
        ListView list = (ListView) home.findViewById(R.id.home_listView);
        // For example, heightPixels 1920 and a 120 px profile button give rows of (1920 - 120) / 4
        // = 450 px; integer division drops any remainder.
        int rowHeight = (home.getResources().getDisplayMetrics().heightPixels
                - (int) home.getResources().getDimension(R.dimen.profile_button_height)) / 4;
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(rowHeight, list.getChildAt(0).getHeight());
        Screens.shot(home, "home_list");

        int[] ids = {R.id.play_solo, R.id.play_friend, R.id.play_random};
        int[] types = {1, 2, 4};
        for (int i = 0; i < 3; i++) {
            // Clicking the third row (position 2) opens the dialog again on each round, and the
            // game it starts is in category 3.
            list.performItemClick(list.getChildAt(2), 2, 2);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // ids[i] pairs with types[i]; each dialog button must close the dialog before the game
            // starts.
            dialog.findViewById(ids[i]).performClick();
            assertFalse(dialog.isShowing());
            GameInfo info = (GameInfo) assertNext(home, GameActivity.class).getSerializableExtra("GAME_INFO");
            assertEquals(types[i], info.gameType);
            assertEquals(3, info.category);
        }
        // Successive reloads are expected to give 3, 2, 1 and then all 4 rows again; idle lets the
        // posted refresh run before the count is read.
        for (int count : new int[]{3, 2, 1, 4}) {
            home.findViewById(R.id.reload).performClick();
            idle(50);
            assertEquals(count, list.getAdapter().getCount());
        }
        // A zero count leaves the badge text empty rather than showing 0.
        DB.updateNotifications(0, home);
        assertEquals("", text(home, R.id.badge_number));
        home.findViewById(R.id.profile_button).performClick();
        assertNext(home, ProfileActivity.class);
    }

    /**
     * Checks the profile's contents: the player's name, the female picture from the sign-up
     * gender, one strip view per category colour, and a challenge alert driven by the stored badge
     * count.
     */
    @Test
    public void profileShowsThePlayerAndOpensEachScreen() throws Exception {
        signUp("Maria Perfil", "female");
        // 150 is more than the alert shows, so its text must read 99+.
        prefs().edit().putInt("badge", 150).commit();
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        ProfileActivity profile = controller.get();
        idle(100);
        assertEquals("Perfil", app.getDefaultTracker().get("&cd"));
        assertEquals("Maria Perfil", text(profile, R.id.player_name));
        Bitmap picture = ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.player_image)).getDrawable()).getBitmap();
        assertTrue(picture.sameAs(BitmapFactory.decodeResource(profile.getResources(), R.drawable.player_female)));
        ViewGroup strip = (ViewGroup) profile.findViewById(R.id.color_list);
        assertEquals(8, strip.getChildCount());
        for (int i = 0; i < 8; i++) {
            // Each strip cell takes the first colour of its category's row in getCategoryColors.
            assertEquals(Util.getCategoryColors(app)[i][0], ((ColorDrawable) strip.getChildAt(i).getBackground()).getColor());
        }
        assertFalse(scheduled(ProfileActivity.class)); // the strip's layout poll ended
        assertEquals(View.VISIBLE, profile.findViewById(R.id.challenges_alert).getVisibility());
        assertEquals("99+", text(profile, R.id.challenges));
        Screens.shot(profile, "profile");

        // the alert follows the stored count when the screen comes back
        prefs().edit().putInt("badge", 99).commit();
        // Pausing and resuming makes the screen reread the badge preference: 99 shows as is, and 0
        // hides the alert.
        controller.pause().resume();
        assertEquals("99", text(profile, R.id.challenges));
        prefs().edit().putInt("badge", 0).commit();
        controller.pause().resume();
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.challenges_alert).getVisibility());

        // buttons[i] must start screens[i]; the profile stays open for all four, and only back
        // finishes it and returns home.
        int[] buttons = {R.id.ranking_button, R.id.badges_button, R.id.challenges_button, R.id.settings_button};
        Class<?>[] screens = {RankActivity.class, BadgesActivity.class, HistoryActivity.class, ConfigurationActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            profile.findViewById(buttons[i]).performClick();
            assertNext(profile, screens[i]);
        }
        assertFalse(profile.isFinishing());
        profile.onBackPressed();
        assertNext(profile, NewHomeActivity.class);
        assertTrue(profile.isFinishing());
    }

    /**
     * Eight other players at score 5 in one state rank above this player at score 0 in another, so
     * the own row sits at index 8 or later. The list must scroll to that row and highlight it.
     */
    @Test
    public void rankingGeneralAndFieldTabsSelectTheOwnRow() throws Exception {
        for (int i = 0; i < 8; i++) { // players ahead, so the own row is below the first screen
            // Other tests on the same server add players too, so the checks below go by name and
            // user id, not by row counts.
            savePlayer(signUp("Zeca Outro", "male"), new JSONObject().put("score", 5).put("state", "Bahia"));
        }
        JSONObject me = signUp("Rui Ranking", "male");
        savePlayer(me, new JSONObject().put("score", 0).put("state", "Acre"));
        // savePlayer changes only the server, so the local playerInfo gets the same state for the
        // field tab to query.
        app.playerInfo.put("state", "Acre");

        final RankActivity rank = Robolectric.buildActivity(RankActivity.class).setup().get();
        assertEquals("Ranking", app.getDefaultTracker().get("&cd"));
        final ListView list = (ListView) rank.findViewById(R.id.listView);
        Button friends = (Button) rank.findViewById(R.id.friends_button);
        // Without a Facebook session, the friends tab is disabled and coloured as unavailable.
        assertFalse(friends.isEnabled());
        assertEquals(color(R.color.ranking_unavailable_txt), friends.getCurrentTextColor());
        assertEquals("Estado", ((Button) rank.findViewById(R.id.field_button)).getText().toString());
        // More than one row is awaited, since the general list holds at least the eight players
        // ranked ahead.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() > 1;
            }
        });
        int own = rowOf(list, me.getJSONObject("playerInfo").getString("userId"));
        assertTrue(own >= 8);
        idle(100);
        // Once the rows settle, the list has scrolled away from the top so that the own row is on
        // screen.
        assertTrue(list.getFirstVisiblePosition() > 0);
        assertTrue(own >= list.getFirstVisiblePosition() && own <= list.getLastVisiblePosition());
        assertRowHighlighted(list, own);
        Screens.shot(rank, "ranking");

        // The field tab ranks only the player's state, so no row of the other state's players may
        // appear.
        rank.findViewById(R.id.field_button).performClick();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() > 0;
            }
        });
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertFalse(((JSONArray) list.getAdapter().getItem(i)).getJSONArray(0).getString(0).equals("Zeca Outro"));
        }
        assertTrue(rowOf(list, me.getJSONObject("playerInfo").getString("userId")) >= 0);
        assertEquals(color(R.color.generic_text_selected_color), ((Button) rank.findViewById(R.id.field_button)).getCurrentTextColor());
    }

    /**
     * Logs in through the Facebook button, then checks the friends tab. The tab must be enabled,
     * empty the list the moment it is chosen, and refill it only with rows whose Facebook id
     * (index 1 of the player array) is one of three ids.
     */
    @Test
    public void rankingFriendsTabWithAFacebookSession() throws Exception {
        TestServer.ensureRunning();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.facebook_login).performClick();
        final LoginActivity l = login;
        // The login screen finishes only after the Facebook flow and the server reply, which
        // arrive on other threads.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return l.isFinishing();
            }
        });
        assertNotNull(AccessToken.getCurrentAccessToken());
        final RankActivity rank = Robolectric.buildActivity(RankActivity.class).setup().get();
        final ListView list = (ListView) rank.findViewById(R.id.listView);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() > 0; // the general tab first
            }
        });
        Button friends = (Button) rank.findViewById(R.id.friends_button);
        assertTrue(friends.isEnabled());
        friends.performClick();
        assertEquals(color(R.color.generic_text_selected_color), friends.getCurrentTextColor());
        // The general rows are cleared at once, before the friends reply arrives.
        assertEquals(0, list.getAdapter().getCount());
        until(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() > 0;
            }
        });
        int own = rowOf(list, app.playerInfo.getString("userId"));
        assertTrue(own >= 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String fbid = ((JSONArray) list.getAdapter().getItem(i)).getJSONArray(0).getString(1);
            assertTrue(fbid, fbid.equals("10001") || fbid.equals("10002") || fbid.equals("10003"));
        }
    }

    /**
     * A ranking row whose picture download is still pending is reused for a player with an empty
     * Facebook id; it must keep the male placeholder when the late download completes.
     */
    @Test
    public void rankingRowReusedForAPlayerWithoutPictureKeepsThePlaceholder() throws Exception {
        // Facebook pictures come from a downloader that answers once the row is reused
        final CountDownLatch gate = new CountDownLatch(1);
        final Bitmap photo = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // Picasso keeps its shared instance in the static singleton field, so setting it by
        // reflection makes the app use this blocking downloader; resetting it to null at the end
        // lets later code build a normal one.
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, new Picasso.Builder(app).downloader(new Downloader() {
            public Response load(Uri uri, int networkPolicy) throws IOException {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                return new Response(photo, false, 0);
            }

            public void shutdown() {
            }
        }).build());

        // Each rank entry is [[name, facebook id, gender, user id], score]; the second player's id
        // is empty, so that player has no picture to load.
        JSONArray rank = new JSONArray("[[[\"Ana Souza\",\"10001\",\"female\",\"1\"],50],[[\"Rui Ranking\",\"\",\"male\",\"2\"],40]]");
        RankListAdapter adapter = new RankListAdapter(app, rank, R.layout.listview_rank_item, app);
        ListView list = new ListView(app);
        View row = adapter.getView(0, null, list);
        // Passing the first row back as convertView must return the same view, so the pending
        // request for row 0 now points at a view showing row 1.
        assertSame(row, adapter.getView(1, row, list));
        // Only now does the download answer; 20 rounds of real sleep plus looper time give
        // Picasso's threads room to deliver.
        gate.countDown();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            idle(100);
        }
        singleton.set(null, null);
        Bitmap shown = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.player_image)).getDrawable()).getBitmap();
        // The picture must still match the male drawable, the gender of the second entry.
        assertTrue(shown.sameAs(BitmapFactory.decodeResource(app.getResources(), R.drawable.player_male)));
    }

    /**
     * Badges are read from the badges.json that sign-up leaves in the files folder; disabling the
     * second entry must hide it, and only the badge marked shown in playerInfo counts as earned.
     */
    @Test
    public void badgesShowsEnabledOnesAndEarnedAtFullOpacity() throws Exception {
        signUp("Bia Conquistas", "female");
        File badges = new File(app.getFilesDir(), "badges.json");
        JSONObject data = new JSONObject(FileUtils.readFileToString(badges, "UTF-8"));
        data.getJSONArray("badges").getJSONObject(1).put("enabled", false);
        FileUtils.writeStringToFile(badges, data.toString(), "UTF-8");
        // The badge-gabarito key marks the Gabarito badge as earned for the opacity check below.
        app.playerInfo.put("badge-gabarito", "shown");

        BadgesActivity screen = Robolectric.buildActivity(BadgesActivity.class).setup().get();
        assertEquals("Conquistas", app.getDefaultTracker().get("&cd"));
        ListView list = (ListView) screen.findViewById(R.id.listView);
        // Five rows are expected once the second badge is disabled.
        assertEquals(5, list.getAdapter().getCount());
        Screens.shot(screen, "badges");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String title = ((TextView) row.findViewById(R.id.badge_title)).getText().toString();
            assertFalse(title.equals("Eleitor Consciente"));
            // Earned badges draw at full opacity and the rest at 0.6.
            float alpha = title.equals("Gabarito") ? 1.0f : 0.6f;
            assertEquals(title, alpha, row.findViewById(R.id.badge_image).getAlpha(), 0.001f);
            assertNotNull(((ImageView) row.findViewById(R.id.badge_image)).getDrawable());
        }
    }

    /**
     * One player challenges another three times: the receiver wins the first, loses the second and
     * leaves the third open. The receiver must see one waiting challenge and both finished games,
     * with the later game first, and a stored badge count of 1. The sender sees the same games
     * with won and lost swapped and a count of 0.
     */
    @Test
    public void historyTitlesSwapForTheSenderAndCountWaitingChallenges() throws Exception {
        JSONObject sender = signUp("Paulo Remetente", "male");
        JSONObject receiver = signUp("Rita Recebedora", "female");
        String receiverId = receiver.getJSONObject("playerInfo").getString("userId");
        int won = challenge(sender, receiverId, 100);
        reply(receiver, won, 200); // the receiver won
        int lost = challenge(sender, receiverId, 300);
        reply(receiver, lost, 50); // the receiver lost
        challenge(sender, receiverId, 120); // still open

        // Volley dispatcher threads already alive from earlier tests form the baseline.
        int dispatchers = volleyThreads();
        ActivityController<HistoryActivity> controller = Robolectric.buildActivity(HistoryActivity.class).setup();
        HistoryActivity history = controller.get();
        assertEquals("Historico", app.getDefaultTracker().get("&cd"));
        List<String> rows = rows(history);
        assertEquals("[Desafios ativos, Aguardando você, Partidas anteriores, Você perdeu, Você ganhou]", rows.toString());
        assertEquals(1, prefs().getInt("badge", -1));
        Screens.shot(history, "history");
        // resumes and taps share the screen's one request queue, which ends with the screen
        for (int i = 0; i < 3; i++) {
            controller.pause().resume();
            // Position 1, the waiting challenge, starts the game that answers it.
            history.onItemClick(null, null, 1, 1);
            assertEquals(GameActivity.class.getName(), nextActivity().getComponent().getClassName());
        }
        // A Volley RequestQueue starts five dispatchers (one cache thread and four network
        // threads), so at most five new threads means the three resumes and taps reused one queue
        // instead of adding fifteen threads.
        assertTrue(volleyThreads() <= dispatchers + 5);
        controller.pause().stop().destroy();
        // The queue stops on destroy, but its threads end asynchronously, so the count is polled
        // with eventually.
        eventually(() -> volleyThreads() <= dispatchers);

        // Switching the app's session to the sender shows the same challenges from the other side.
        use(sender);
        rows = rows(Robolectric.buildActivity(HistoryActivity.class).setup().get());
        assertEquals("[Desafios ativos, Aguardando o oponente, Partidas anteriores, Você ganhou, Você perdeu]", rows.toString());
        assertEquals(0, prefs().getInt("badge", -1));
    }

    /**
     * A new player has no history: the message shows, the list gets no adapter, and the stored
     * badge count of 4 is reset to 0.
     */
    @Test
    public void historyWithNothingShowsTheMessage() throws Exception {
        signUp("Nina Nova", "female");
        prefs().edit().putInt("badge", 4).commit();
        final HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return history.findViewById(R.id.history_message).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(0, prefs().getInt("badge", -1));
        assertNull(((ListView) history.findViewById(R.id.listView)).getAdapter());
    }

    /**
     * The sound toggle stores musicStatus (0 when off, 0.5 when on), later screens read it back,
     * and the home tap sound plays at that volume. The other buttons open their screens, and
     * logout clears the session.
     */
    @Test
    public void settingsSoundToggleOpenScreensAndLogout() throws Exception {
        signUp("Sergio Ajustes", "male");
        SharedPreferences prefs = prefs();
        ConfigurationActivity settings = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
        assertEquals("Configuracoes", app.getDefaultTracker().get("&cd"));
        ToggleButton sound = (ToggleButton) settings.findViewById(R.id.sound_checker);
        assertTrue(sound.isChecked());
        Screens.shot(settings, "settings");
        sound.performClick();
        assertEquals(0.0f, prefs.getFloat("musicStatus", -1), 0);
        sound.performClick();
        assertEquals(0.5f, prefs.getFloat("musicStatus", -1), 0);
        sound.performClick();
        // Three clicks leave sound off, so a fresh settings screen shows it unchecked.
        assertFalse(((ToggleButton) Robolectric.buildActivity(ConfigurationActivity.class).setup().get().findViewById(R.id.sound_checker)).isChecked());
        // the home screen's tap sound follows it
        NewHomeActivity home = Robolectric.buildActivity(NewHomeActivity.class).setup().get();
        // Tapping the first tile plays the tap sound through the home screen's private pool; its
        // shadow records each playback with its volumes.
        tap(home, 100, ((CategoryView) ((ViewGroup) home.findViewById(R.id.scroll_layout)).getChildAt(0)).getRectSaved().centerY());
        Field pool = NewHomeActivity.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        assertEquals(0.0f, shadowOf((SoundPool) pool.get(home)).getResourcePlaybacks(R.raw.home_level2_tap).get(0).leftVolume, 0);

        int[] buttons = {R.id.profile_button, R.id.terms_button, R.id.about_button};
        Class<?>[] screens = {UserDataActivity.class, ConfigTextActivity.class, ConfigTextAboutActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            settings.findViewById(buttons[i]).performClick();
            assertNext(settings, screens[i]);
        }
        settings.findViewById(R.id.logout_button).performClick();
        Intent login = assertNext(settings, LoginActivity.class);
        // FLAG_ACTIVITY_CLEAR_TASK drops the back stack, so back from login cannot reach a
        // signed-in screen.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(settings.isFinishing());
        assertNull(app.token);
        assertFalse(prefs.contains("token"));
        // With the token gone, a new login screen no longer forwards home and stays open.
        assertFalse(Robolectric.buildActivity(LoginActivity.class).setup().get().isFinishing());
    }

    /**
     * The edit screen must preselect the stored state, school type and age. On submit it writes
     * the picks to playerInfo, to the playerInfo preference and to the server, and keeps the
     * gender.
     */
    @Test
    public void editProfilePreselectsAndSaves() throws Exception {
        JSONObject me = signUp("Edu Editor", "male");
        app.playerInfo.put("state", "Bahia").put("school_type", "Escola pública").put("age", "25");
        UserDataActivity edit = Robolectric.buildActivity(UserDataActivity.class).setup().get();
        assertEquals("DadosPessoais", app.getDefaultTracker().get("&cd"));
        assertEquals("Edu Editor", text(edit, R.id.user_name));
        Spinner state = (Spinner) edit.findViewById(R.id.state_spinner);
        Spinner school = (Spinner) edit.findViewById(R.id.school_type_spinner);
        Spinner age = (Spinner) edit.findViewById(R.id.age_spinner);
        assertEquals("Bahia", state.getSelectedItem());
        assertEquals("Escola pública", school.getSelectedItem());
        assertEquals("25", age.getSelectedItem());
        Screens.shot(edit, "edit_profile");

        state.setSelection(3);
        age.setSelection(1);
        // The chosen state is read back rather than hard-coded, so the check follows the spinner's
        // list order.
        String newState = (String) state.getSelectedItem();
        edit.findViewById(R.id.submit).performClick();
        assertTrue(edit.isFinishing());
        assertEquals(newState, app.playerInfo.getString("state"));
        assertEquals("13", app.playerInfo.getString("age"));
        assertEquals("male", app.playerInfo.getString("gender"));
        SharedPreferences prefs = prefs();
        assertEquals(newState, new JSONObject(prefs.getString("playerInfo", "{}")).getString("state"));
        // on the server: the field ranking of the new state holds the player
        final String path = "/api/v1/rank?field=" + java.net.URLEncoder.encode(newState, "UTF-8");
        final String userId = me.getJSONObject("playerInfo").getString("userId");
        // The save reaches the server asynchronously; URLEncoder keeps states with spaces or
        // accents valid in the query.
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return get(path).toString().contains("\"" + userId + "\"");
            }
        });
    }

    /**
     * Both text screens load HTML through loadDataWithBaseURL. Each page must reference the
     * bundled regular font and have no {{ markers left, and the about page must include the
     * version text.
     */
    @Test
    public void aboutAndTermsFillTheirPages() throws Exception {
        ConfigTextAboutActivity about = Robolectric.buildActivity(ConfigTextAboutActivity.class).setup().get();
        assertEquals("Sobre", app.getDefaultTracker().get("&cd"));
        assertEquals("Sobre", text(about, R.id.headerTitle));
        String html = shadowOf((WebView) about.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("1.0-1"));
        assertTrue(html.contains("fonts/regular.ttf"));
        assertFalse(html.contains("{{"));
        Screens.shot(about, "about");

        ConfigTextActivity terms = Robolectric.buildActivity(ConfigTextActivity.class).setup().get();
        assertEquals("TermosDeUso", app.getDefaultTracker().get("&cd"));
        assertEquals("Termos de uso", text(terms, R.id.headerTitle));
        html = shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("fonts/regular.ttf"));
        assertFalse(html.contains("{{"));
    }

    /**
     * The news list holds month headers and news items. Only a news item with a non-empty link
     * opens NewsActivity, passing the link as LINK, and a month without news still gets its
     * header.
     */
    @Test
    public void calendarNewsWithALinkOpensIt() throws Exception {
        TestServer.ensureRunning();
        final CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        assertEquals("Noticias", app.getDefaultTracker().get("&cd"));
        final ListView list = (ListView) calendar.findViewById(R.id.listView);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        idle(100);
        Screens.shot(calendar, "calendar");
        HashMap<String, String> first = item(list, 0);
        assertEquals("header", first.get("type"));
        // Header titles start with a capital letter.
        assertTrue(Character.isUpperCase(first.get("title").charAt(0)));
        int linked = -1;
        int plain = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            HashMap<String, String> row = item(list, i);
            if (row.get("type").equals("news")) {
                if (row.get("link").length() > 0 && linked < 0) linked = i;
                if (row.get("link").length() == 0 && plain < 0) plain = i;
            }
        }
        // Both kinds of news row must exist past position 0, which is a header.
        assertTrue(linked > 0 && plain > 0);
        // Calling onItemClick directly skips the list's own click handling; plain news and headers
        // must start nothing.
        calendar.onItemClick(list, null, plain, plain);
        assertNull(shadowOf(calendar).getNextStartedActivity());
        calendar.onItemClick(list, null, 0, 0);
        assertNull(shadowOf(calendar).getNextStartedActivity());
        calendar.onItemClick(list, null, linked, linked);
        Intent news = assertNext(calendar, NewsActivity.class);
        assertEquals(item(list, linked).get("link"), news.getStringExtra("LINK"));

        NewsActivity page = Robolectric.buildActivity(NewsActivity.class, news).setup().get();
        assertEquals("Noticia", app.getDefaultTracker().get("&cd"));
        assertEquals(news.getStringExtra("LINK"), shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        page.onBackPressed();
        assertTrue(page.isFinishing());

        // a month that comes without news shows its header alone
        HttpServer server = replying("/api/v1/calendar", "{\"calendar\":[{\"month\":\"3\"},{\"month\":\"4\",\"news\":"
                + "[{\"text\":\"Posse\",\"month\":\"4\",\"day\":\"2\"}]}]}", new CountDownLatch(0));
        // A local server on a free port answers the calendar path, and pointing unsafeServerUrl at
        // it makes the next screen load this reply; the latch starts at 0, so the server answers
        // at once.
        AndroidApplication.unsafeServerUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        final ListView months = (ListView) Robolectric.buildActivity(CalendarActivity.class).setup().get().findViewById(R.id.listView);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return months.getAdapter() != null;
            }
        });
        server.stop(0);
        // Two headers plus one news row: month 3, with no news, still yields its header, and month
        // numbers become month names.
        assertEquals(3, months.getAdapter().getCount());
        assertEquals("Março", item(months, 0).get("title"));
        assertEquals("Abril", item(months, 1).get("title"));
        assertEquals("Posse", item(months, 2).get("title"));
    }

    /**
     * The ad screen must ignore back and move on to home by itself within 3.1 s of looper time.
     */
    @Test
    public void adScreenIgnoresBackThenGoesHome() throws Exception {
        signUp("Ana Anuncio", "female");
        AdvertisementActivity ad = Robolectric.buildActivity(AdvertisementActivity.class).setup().get();
        View placeholder = ad.findViewById(R.id.ad_placeholder);
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        assertEquals("Publicidade", text(ad, R.id.ad_label));
        assertEquals("Publicidade", app.getDefaultTracker().get("&cd"));
        Screens.shot(ad, "advertisement");
        ad.onBackPressed();
        assertFalse(ad.isFinishing());
        idle(3100);
        assertNext(ad, NewHomeActivity.class);
        assertTrue(ad.isFinishing());
    }

    // ---- helpers -------------------------------------------------------------------------------

    private int challenge(JSONObject sender, String receiverId, int score) throws Exception {
        // Sends a finished game of gameType 2 aimed at receiverId and returns the challengeId the
        // server assigns.
        return post("/api/v1/save_game", game(sender, 2, score).put("opponentUserId", receiverId)).getInt("challengeId");
    }

    private void reply(JSONObject receiver, int challengeId, int score) throws Exception {
        // Answers the challenge with a gameType 3 game carrying its id; the higher score wins, as
        // the history test's titles show.
        post("/api/v1/save_game", game(receiver, 3, score).put("challengeId", challengeId));
    }

    /** A whole game of category 2, as the app sends it (other tests may get it as a random opponent). */
    private JSONObject game(JSONObject session, int type, int score) throws Exception {
        // Each of the five answers carries score / 5 as text: 120 gives 24 each and 50 gives 10;
        // integer division drops any remainder.
        JSONArray answers = new JSONArray();
        for (int i = 0; i < 5; i++) {
            answers.put(new JSONObject().put("answer", "1").put("score", "" + score / 5).put("time", "5.0"));
        }
        // The questions are the local set for category 2 and the given type, as DB.getQuestions
        // returns them.
        return new JSONObject().put("token", session.getString("token")).put("gameType", type).put("category", 2)
                .put("score", score).put("questions", new JSONArray(DB.getQuestions(app, app, 2, type))).put("answers", answers);
    }

    /** The titles of the history rows once the server answered. */
    private static List<String> rows(HistoryActivity history) throws Exception {
        // The adapter appears only after the server answers; the loop then reads the title of
        // every row, headers included.
        final ListView list = (ListView) history.findViewById(R.id.listView);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(item(list, i).get("title"));
        }
        return titles;
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, String> item(ListView list, int position) {
        // History and calendar adapters hold HashMap<String, String> rows; any other item type
        // throws ClassCastException here.
        return (HashMap<String, String>) list.getAdapter().getItem(position);
    }

    private static int rowOf(ListView list, String userId) throws Exception {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Index 3 of the player array is the user id; -1 means no row holds it.
            if (((JSONArray) list.getAdapter().getItem(i)).getJSONArray(0).getString(3).equals(userId)) {
                return i;
            }
        }
        return -1;
    }

    private void assertRowHighlighted(ListView list, int own) {
        for (int i = 0; i < list.getChildCount(); i++) {
            int color = ((ColorDrawable) list.getChildAt(i).getBackground()).getColor();
            // Child i shows adapter position firstVisible + i; only the own row has the divider
            // colour, and every other row must have colour 0.
            boolean mine = list.getFirstVisiblePosition() + i == own;
            assertEquals(mine ? color(R.color.generic_divider_color) : 0, color);
        }
    }

    private int color(int id) {
        return app.getResources().getColor(id);
    }

    private static Intent assertNext(Activity activity, Class<?> screen) {
        // getNextStartedActivity consumes the intent, so successive calls check started screens in
        // order, and a second call for the same start finds nothing.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started, expected " + screen.getSimpleName(), intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String barChallenges(NewHomeActivity home) throws Exception {
        ViewGroup front = (ViewGroup) home.findViewById(R.id.front_layout);
        Field field = DynamicBar.class.getDeclaredField("challenges");
        field.setAccessible(true);
        // The bar is front_layout's first child, and its count is a private String field read by
        // reflection.
        return (String) field.get(front.getChildAt(0));
    }

    /** Volley's dispatcher threads alive now. */
    private static int volleyThreads() {
        int n = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Volley's dispatchers are Thread subclasses in com.android.volley, so their class
            // name identifies them.
            if (thread.isAlive() && thread.getClass().getName().startsWith("com.android.volley.")) {
                n++;
            }
        }
        return n;
    }

    /** Whether a message on the main looper will run code of the screen class (itself or a class inside it). */
    private static boolean scheduled(Class<?> screen) throws Exception {
        Field next = Message.class.getDeclaredField("next");
        Field first = MessageQueue.class.getDeclaredField("mMessages");
        next.setAccessible(true);
        first.setAccessible(true);
        // Walks the main queue's linked list of pending messages through its private head and next
        // fields. Only Runnable callbacks are checked, and a callback counts when its class is the
        // screen itself or is declared directly inside it.
        for (Message m = (Message) first.get(Looper.getMainLooper().getQueue()); m != null; m = (Message) next.get(m)) {
            Runnable callback = m.getCallback();
            if (callback != null && (callback.getClass() == screen || callback.getClass().getEnclosingClass() == screen)) {
                return true;
            }
        }
        return false;
    }

    private static void until(Callable<Boolean> check) throws Exception {
        // Up to 400 rounds, each advancing looper time by 50 ms and sleeping 25 ms for replies
        // from other threads: about 10 s of real time and 20 s of looper time before failing.
        for (int i = 0; i < 400; i++) {
            if (check.call()) {
                return;
            }
            idle(50);
            Thread.sleep(25);
        }
        fail("timed out");
    }
}
