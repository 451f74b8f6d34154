package co.zallaza.quiz;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.zallaza.quiz.activities.GameActivity;
import co.zallaza.quiz.activities.NewHomeActivity;
import co.zallaza.quiz.politiquiz.AndroidApplication;
import co.zallaza.quiz.politiquiz.R;
import co.zallaza.quiz.util.DB;
import co.zallaza.quiz.util.GameInfo;
import co.zallaza.quiz.util.Util;
import co.zallaza.quiz.widgets.LongButton;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the test classes share: the main looper's clock, waiting, the game server's API, screens and games. */
public class TestSupport {
    /** The last game fragment waitFor gave, per game screen. */
    private static final Map<Activity, Fragment> SEEN = new WeakHashMap<Activity, Fragment>();

    private static AndroidApplication app() {
        return (AndroidApplication) RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return app().getSharedPreferences(DB.PREF, Context.MODE_PRIVATE);
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits in real time (server replies come on other threads) until the check gives a value, not null or false. */
    public static <T> T eventually(Callable<T> check) throws Exception {
        T value = check.call();
        for (int i = 0; i < 400 && (value == null || Boolean.FALSE.equals(value)); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            value = check.call();
        }
        assertTrue("timed out", value != null && !Boolean.FALSE.equals(value));
        return value;
    }

    public static Intent nextActivity() throws Exception {
        return eventually(() -> shadowOf(app()).getNextStartedActivity());
    }

    /** Robolectric's MediaPlayer plays any source given a duration. */
    public static void music() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** Draws the window n times: the home screen's animations move on with each draw. */
    public static void frames(Activity activity, int n) {
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < n; i++) {
            root.draw(canvas);
            idle(41);
        }
    }

    public static void tap(Activity activity, float x, float y) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(50);
    }

    public static LongButton longButton(NewHomeActivity home, int index) {
        ViewGroup front = (ViewGroup) home.findViewById(R.id.front_layout);
        for (int i = 0; i < front.getChildCount(); i++) {
            View child = front.getChildAt(i);
            if (child instanceof LongButton && ((LongButton) child).getIndex() == index) {
                return (LongButton) child;
            }
        }
        throw new AssertionError("no mode button " + index);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    /** Starts a game of the type in the category, as loaded from the server's game when one is given. */
    public static GameActivity startGame(int type, int category, JSONObject loaded) {
        return Robolectric.buildActivity(GameActivity.class, gameIntent(type, category, loaded)).setup().get();
    }

    public static Intent gameIntent(int type, int category, JSONObject loaded) {
        GameInfo gameInfo = new GameInfo(type, category, 2, app());
        gameInfo.playerImage = "male";
        if (loaded != null) {
            gameInfo.loadGame(loaded);
        } else {
            gameInfo.questions = DB.getQuestions(app(), app(), category, type);
        }
        return new Intent(app(), GameActivity.class).putExtra("GAME_INFO", gameInfo);
    }

    public static Fragment current(Activity game) {
        return game.getFragmentManager().findFragmentById(R.id.game_fragment_container);
    }

    /** Runs the game's clock until a new fragment of the type shows (at most a minute of game time). */
    public static <T extends Fragment> T waitFor(Activity game, Class<T> type) {
        Fragment seen = SEEN.get(game);
        for (int i = 0; i < 1200 && !(type.isInstance(current(game)) && current(game).isResumed() && current(game) != seen); i++) {
            idle(50);
        }
        assertTrue("no " + type.getSimpleName() + " but " + current(game), type.isInstance(current(game)) && current(game) != seen);
        SEEN.put(game, current(game));
        return type.cast(current(game));
    }

    /** A server on this machine (in place of the game's) that answers the path with the reply once the gate opens. */
    public static HttpServer replying(String path, String reply, CountDownLatch gate) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = reply.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** A new player on the server (e-mail sign-up), signed in as the app keeps its session. */
    public static JSONObject signUp(String name, String gender) throws Exception {
        TestServer.ensureRunning();
        JSONObject body = new JSONObject().put("name", name).put("gender", gender).put("password", "segredo1")
                .put("email", "telas" + System.nanoTime() + "@exemplo.com.br").put("api_id", AndroidApplication.apiId);
        JSONObject session = new JSONObject(Util.post(AndroidApplication.serverUrl + "/api/v1/email_signup", body.toString(), app()));
        use(session);
        return session;
    }

    public static void use(JSONObject session) throws Exception {
        app().token = session.getString("token");
        app().playerInfo = new JSONObject(session.getJSONObject("playerInfo").toString());
        DB.savePlayerInfoLocally(app(), app());
    }

    public static void savePlayer(JSONObject session, JSONObject info) throws Exception {
        post("/api/v1/save_player", new JSONObject().put("token", session.getString("token")).put("playerInfo", info));
    }

    /** POSTs to the game server as the app does; the reply must be a success. */
    public static JSONObject post(String path, JSONObject body) throws Exception {
        JSONObject reply = new JSONObject(Util.post(AndroidApplication.serverUrl + path, body.toString(), app()));
        assertEquals(reply.toString(), "success", reply.getString("status"));
        return reply;
    }

    public static JSONObject get(String path) throws Exception {
        try (InputStream in = new URL(AndroidApplication.serverUrl + path).openStream()) {
            return new JSONObject(IOUtils.toString(in, "UTF-8"));
        }
    }
}
