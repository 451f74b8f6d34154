package co.zallaza.quiz.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import co.zallaza.quiz.PlayServices;
import co.zallaza.quiz.TestServer;
import co.zallaza.quiz.politiquiz.AndroidApplication;
import co.zallaza.quiz.politiquiz.R;
import co.zallaza.quiz.util.RegistrationIntentService;
import co.zallaza.quiz.util.Util;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ways in from the launcher: Facebook, e-mail sign-in, e-mail sign-up with step 2. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private final AndroidApplication app = (AndroidApplication) RuntimeEnvironment.getApplication();

    @After
    public void clearUser() {
        System.clearProperty("facebook.user");
    }

    @Test
    public void facebookGoesToStep2WhenAskedThenHomeAndARestartGoesStraightHome() throws Exception {
        TestServer.ensureRunning();
        System.setProperty("facebook.user", "10003");
        LoginActivity login = launchLogin();
        click(login, R.id.facebook_login);
        Intent next = waitForNextActivity();
        // The server asks for step 2 while the player has no age stored.
        if (!app.playerInfo.has("age") || app.playerInfo.optString("age").isEmpty()) {
            SignUp2Activity step2 = open(next, SignUp2Activity.class);
            ((ToggleButton) step2.findViewById(R.id.termsToggle)).setChecked(true);
            click(step2, R.id.signup_button);
            next = waitForNextActivity();
        }
        open(next, NewHomeActivity.class);
        assertTrue(login.isFinishing());
        assertProfileName("Carla Dias");

        // Restart: the saved session is loaded again and the launcher hands on to home.
        app.token = null;
        app.playerInfo = null;
        app.onCreate();
        launchLogin();
        open(waitForNextActivity(), NewHomeActivity.class);
    }

    @Test
    public void emailSignInTellsErrorsThenGoesHome() throws Exception {
        TestServer.ensureRunning();
        String email = "dora" + System.nanoTime() + "@exemplo.com.br";
        JSONObject account = post("/api/v1/email_signup", new JSONObject().put("name", "Dora Teste")
                .put("email", email).put("password", "segredo1").put("gender", "female").put("api_id", AndroidApplication.apiId));
        post("/api/v1/save_player", new JSONObject().put("token", account.getString("token"))
                .put("playerInfo", new JSONObject().put("age", "30")));
        app.getSharedPreferences(co.zallaza.quiz.util.DB.PREF, Context.MODE_PRIVATE).edit().putInt("badge", 4).commit();

        LoginActivity login = launchLogin();
        click(login, R.id.email_button);
        click(login, R.id.email_signin);
        EmailLoginActivity screen = open(waitForNextActivity(), EmailLoginActivity.class);
        assertTrue(login.isFinishing());

        type(screen, R.id.email_field, email);
        click(screen, R.id.submit_button);
        assertError(screen, "Preencha todos os campos.");
        type(screen, R.id.password_field, "errada");
        click(screen, R.id.submit_button);
        assertError(screen, "Senha incorreta.");
        type(screen, R.id.email_field, "ninguem" + email);
        click(screen, R.id.submit_button);
        assertError(screen, "Não há conta com este e-mail.");
        assertNull(app.token);

        type(screen, R.id.email_field, email);
        type(screen, R.id.password_field, "segredo1");
        click(screen, R.id.submit_button);
        open(waitForNextActivity(), NewHomeActivity.class);
        assertEquals(account.getJSONObject("playerInfo").getString("userId"), app.badgeStats.getString("id"));
        assertEquals(0, app.getSharedPreferences(co.zallaza.quiz.util.DB.PREF, Context.MODE_PRIVATE).getInt("badge", -1));
        assertProfileName("Dora Teste");
    }

    @Test
    public void emailSignUpNeedsTheTermsInStep2ThenGoesHome() throws Exception {
        TestServer.ensureRunning();
        String email = "eva" + System.nanoTime() + "@exemplo.com.br";
        LoginActivity login = launchLogin();
        click(login, R.id.email_button);
        click(login, R.id.email_signup);
        SignUp1Activity step1 = open(waitForNextActivity(), SignUp1Activity.class);
        type(step1, R.id.name_field, "Eva Teste");
        type(step1, R.id.email_field, email);
        type(step1, R.id.password_field, "segredo1");
        click(step1, R.id.signup_button);
        assertError(step1, "Preencha todos os campos.");
        click(step1, R.id.gender_female);
        click(step1, R.id.signup_button);
        SignUp2Activity step2 = open(waitForNextActivity(), SignUp2Activity.class);

        // The age spinner starts on its prompt; the real rows come after it.
        Spinner age = (Spinner) step2.findViewById(R.id.age_spinner);
        assertNull(age.getSelectedItem());
        age.setSelection(2);
        assertEquals("14", age.getSelectedItem());

        click(step2, R.id.signup_button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(step2.getString(R.string.signup2_error_terms_title), shadowOf(dialog).getTitle().toString());
        assertFalse(step2.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        dialog.dismiss();
        ((ToggleButton) step2.findViewById(R.id.termsToggle)).setChecked(true);
        click(step2, R.id.signup_button);
        open(waitForNextActivity(), NewHomeActivity.class);
        assertEquals("14", app.playerInfo.optString("age"));
        assertEquals("female", app.playerInfo.optString("gender"));
        assertProfileName("Eva Teste");

        // The same e-mail can't make a second account.
        SignUp1Activity again = Robolectric.buildActivity(SignUp1Activity.class).setup().get();
        type(again, R.id.name_field, "Eva Outra");
        type(again, R.id.email_field, email);
        type(again, R.id.password_field, "outra");
        click(again, R.id.gender_male);
        click(again, R.id.signup_button);
        assertError(again, "Já existe uma conta com este e-mail.");
    }

    @Test
    public void backOnTheEmailScreensReturnsToLogin() {
        for (Class<? extends Activity> screen : new Class[]{EmailLoginActivity.class, SignUp1Activity.class}) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            activity.onBackPressed();
            assertTrue(activity.isFinishing());
            assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void emailToolbarOpensAndBackClosesItBeforeLeaving() {
        LoginActivity login = launchLogin();
        View toolbar = login.findViewById(R.id.email_toolbar);
        int closed = ((ViewGroup.MarginLayoutParams) toolbar.getLayoutParams()).topMargin;
        assertTrue(closed > 0);

        click(login, R.id.email_button);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, ((ViewGroup.MarginLayoutParams) toolbar.getLayoutParams()).topMargin);

        login.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(closed, ((ViewGroup.MarginLayoutParams) toolbar.getLayoutParams()).topMargin);
        assertFalse(login.isFinishing());

        login.onBackPressed();
        assertTrue(login.isFinishing());
    }

    @Test
    public void withoutPlayServicesTheLauncherOffersTheFixAndStartsNoRegistration() {
        LoginActivity login = launchLogin();
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(login.isFinishing());
    }

    @Test
    public void withPlayServicesTheLauncherStartsTheRegistrationThatStoresAToken() throws Exception {
        PlayServices.install(app);
        launchLogin();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), service.getComponent().getClassName());

        // As Android does: create, then deliver the start command (handled on the worker thread).
        Robolectric.buildService(RegistrationIntentService.class, service).create().startCommand(0, 1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.deviceToken != null;
            }
        });
        assertTrue(app.deviceToken.length() > 10);
    }

    // ---- helpers ----------------------------------------------------------------------------

    private LoginActivity launchLogin() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Runs the main looper until done: AsyncTask work runs on a real background thread. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        boolean ok = done.call();
        for (int i = 0; i < 400 && !ok; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            ok = done.call();
        }
        assertTrue("timed out", ok);
    }

    private Intent waitForNextActivity() throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(app).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    private static <T extends Activity> T open(Intent intent, Class<T> expected) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        return activity;
    }

    private void assertProfileName(String name) {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals(name, ((TextView) profile.findViewById(R.id.player_name)).getText().toString());
    }

    private static void assertError(final Activity activity, final String message) throws Exception {
        final TextView error = (TextView) activity.findViewById(R.id.error_text);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return error.getVisibility() == View.VISIBLE && error.getText().toString().equals(message);
            }
        });
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private JSONObject post(String path, JSONObject body) throws Exception {
        JSONObject reply = new JSONObject(Util.post(AndroidApplication.serverUrl + path, body.toString(), app));
        assertEquals(reply.toString(), "success", reply.getString("status"));
        return reply;
    }
}
