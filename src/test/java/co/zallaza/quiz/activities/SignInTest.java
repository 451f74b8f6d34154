/*
 * Drives the launcher and the e-mail screens under Robolectric, building each next activity from
 * the intent that the previous one started, and checks where each path ends: on the home screen,
 * with the profile showing the signed-up name. The flows that reach the game server call
 * TestServer.ensureRunning first. The Facebook cases set the facebook.user and facebook.users
 * system properties before the button is pressed, and clearUser removes both after every test. The
 * click and open helpers drain the main looper so that posted work has run before anything is
 * asserted. The application object's token and playerInfo carry the session from one screen to the
 * next, so the tests read and reset those fields directly.
 */
package co.zallaza.quiz.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ToggleButton;

import co.zallaza.quiz.PlayServices;
import co.zallaza.quiz.TestServer;
import co.zallaza.quiz.politiquiz.AndroidApplication;
import co.zallaza.quiz.politiquiz.R;
import co.zallaza.quiz.util.RegistrationIntentService;

import com.facebook.AccessToken;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static co.zallaza.quiz.TestSupport.eventually;
import static co.zallaza.quiz.TestSupport.idle;
import static co.zallaza.quiz.TestSupport.nextActivity;
import static co.zallaza.quiz.TestSupport.post;
import static co.zallaza.quiz.TestSupport.prefs;
import static co.zallaza.quiz.TestSupport.savePlayer;
import static co.zallaza.quiz.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ways in from the launcher: Facebook, e-mail sign-in, e-mail sign-up with step 2. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * The Robolectric application, cast to the app's class. Its public fields (token, playerInfo,
     * badgeStats, deviceToken) are how the tests observe and reset the session.
     */
    private final AndroidApplication app = (AndroidApplication) RuntimeEnvironment.getApplication();

    /**
     * Runs after every test, so a Facebook user id or users file set in one test is never seen by
     * the next.
     */
    @After
    public void clearUser() {
        System.clearProperty("facebook.user");
        System.clearProperty("facebook.users");
    }

    @Test
    public void facebookGoesToStep2WhenAskedThenHomeAndARestartGoesStraightHome() throws Exception {
        TestServer.ensureRunning();
        // The user id the Facebook sign-in path reads for this test.
        System.setProperty("facebook.user", "10003");
        LoginActivity login = launchLogin();

        // Signed in, but the profile request then fails: the loading screen goes away.
        login.findViewById(R.id.facebook_login).performClick();
        // Runs main-thread tasks one at a time and stops as soon as a token exists. This leaves
        // the profile request's result unhandled until the stub file below is in place.
        while (AccessToken.getCurrentAccessToken() == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // With the users file pointed at the stub, draining the looper lets the profile lookup
        // fail. The property is cleared at once so that the retry below is served normally.
        System.setProperty("facebook.users", "stubs/none.json");
        shadowOf(Looper.getMainLooper()).idle();
        System.clearProperty("facebook.users");
        // A failed lookup must hide both the spinner and the button container, and keep the login
        // screen open for a retry.
        assertEquals(View.INVISIBLE, login.findViewById(R.id.facebook_login_spinner).getVisibility());
        assertEquals(View.INVISIBLE, login.findViewById(R.id.facebook_login_container).getVisibility());
        assertFalse(login.isFinishing());

        click(login, R.id.facebook_login);
        Intent next = nextActivity();
        // The server asks for step 2 while the player has no age stored.
        if (!app.playerInfo.has("age") || app.playerInfo.optString("age").isEmpty()) {
            SignUp2Activity step2 = open(next, SignUp2Activity.class);
            ((ToggleButton) step2.findViewById(R.id.termsToggle)).setChecked(true);
            click(step2, R.id.signup_button);
            next = nextActivity();
        }
        open(next, NewHomeActivity.class);
        // The login screen finishes only once home has been reached.
        assertTrue(login.isFinishing());
        assertProfileName("Carla Dias");

        // Restart: the saved session is loaded again and the launcher hands on to home.
        app.token = null;
        app.playerInfo = null;
        app.onCreate();
        launchLogin();
        open(nextActivity(), NewHomeActivity.class);
    }

    @Test
    public void emailSignInTellsErrorsThenGoesHome() throws Exception {
        TestServer.ensureRunning();
        // The nanosecond suffix makes the address new on a server that outlives single tests, so
        // the signup cannot hit the duplicate-e-mail rule.
        String email = "dora" + System.nanoTime() + "@exemplo.com.br";
        // Creates the account directly through the server API, skipping the sign-up screens this
        // test does not cover.
        JSONObject account = post("/api/v1/email_signup", new JSONObject().put("name", "Dora Teste")
                .put("email", email).put("password", "segredo1").put("gender", "female").put("api_id", AndroidApplication.apiId));
        savePlayer(account, new JSONObject().put("age", "30"));
        // A nonzero badge count is stored up front; the sign-in must reset it to 0, which is
        // checked at the end.
        prefs().edit().putInt("badge", 4).commit();

        LoginActivity login = launchLogin();
        // The e-mail button only opens the toolbar; the sign-in button inside it starts the e-mail
        // screen.
        click(login, R.id.email_button);
        click(login, R.id.email_signin);
        EmailLoginActivity screen = open(nextActivity(), EmailLoginActivity.class);
        assertTrue(login.isFinishing());

        // Only the e-mail is filled, so the missing-fields error comes first. Then a wrong
        // password, then a prefixed address the server has never seen. None of these may set a
        // token.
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
        open(nextActivity(), NewHomeActivity.class);
        // The badge stats loaded after sign-in belong to the account created above.
        assertEquals(account.getJSONObject("playerInfo").getString("userId"), app.badgeStats.getString("id"));
        assertEquals(0, prefs().getInt("badge", -1));
        assertProfileName("Dora Teste");
    }

    @Test
    public void emailSignUpNeedsTheTermsInStep2ThenGoesHome() throws Exception {
        TestServer.ensureRunning();
        String email = "eva" + System.nanoTime() + "@exemplo.com.br";
        LoginActivity login = launchLogin();
        click(login, R.id.email_button);
        click(login, R.id.email_signup);
        SignUp1Activity step1 = open(nextActivity(), SignUp1Activity.class);
        type(step1, R.id.name_field, "Eva Teste");
        type(step1, R.id.email_field, email);
        type(step1, R.id.password_field, "segredo1");
        click(step1, R.id.signup_button);
        assertError(step1, "Preencha todos os campos.");
        click(step1, R.id.gender_female);
        click(step1, R.id.signup_button);
        Intent next = nextActivity();
        // Kept so the end of the test can prove that step 2 reused step 1's session rather than
        // getting a new one.
        String token = app.token;
        assertEquals(SignUp2Activity.class.getName(), next.getComponent().getClassName());
        // Turning the screen recreates step 2, which keeps the session token it set aside.
        ActivityController<SignUp2Activity> controller = Robolectric.buildActivity(SignUp2Activity.class, next).setup();
        controller.recreate();
        SignUp2Activity step2 = controller.get();

        // The age spinner starts on its prompt; the real rows come after it.
        Spinner age = (Spinner) step2.findViewById(R.id.age_spinner);
        // Position 0 is the prompt row, which yields no selected item. Position 2 is therefore the
        // second real row, "14".
        assertNull(age.getSelectedItem());
        age.setSelection(2);
        assertEquals("14", age.getSelectedItem());

        // Without the terms accepted, a dialog titled with the terms error appears, the screen
        // stays open and no activity is started.
        click(step2, R.id.signup_button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(step2.getString(R.string.signup2_error_terms_title), shadowOf(dialog).getTitle().toString());
        assertFalse(step2.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        dialog.dismiss();
        // The terms button opens the text screen on top; step 2 itself stays usable for the toggle
        // and the retry.
        click(step2, R.id.terms_button);
        open(nextActivity(), ConfigTextActivity.class);
        ((ToggleButton) step2.findViewById(R.id.termsToggle)).setChecked(true);
        click(step2, R.id.signup_button);
        open(nextActivity(), NewHomeActivity.class);
        assertEquals(token, app.token);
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
        // Each screen's back must finish it and start the login screen. getNextStartedActivity
        // takes intents off the queue, so each round sees only its own.
        for (Class<? extends Activity> screen : new Class[]{EmailLoginActivity.class, SignUp1Activity.class}) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            activity.onBackPressed();
            assertTrue(activity.isFinishing());
            assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void messagesRotateAndTheEmailToolbarOpensAndBackClosesItBeforeLeaving() {
        LoginActivity login = launchLogin();
        // The switcher shows the first message, then the next after 5 s and every 3 s after that.
        TextSwitcher switcher = (TextSwitcher) login.findViewById(R.id.text_switcher);
        // The message list is one string resource with the texts separated by "//".
        String[] messages = login.getString(R.string.login_msgs).split("//");
        assertEquals(messages[0], ((TextView) switcher.getCurrentView()).getText().toString());
        // After 5 s the switcher changes text. Mid-change both children can hold text, so
        // switcherTexts joins them and removing the old message leaves the new one.
        idle(5000);
        assertEquals(messages[1], switcherTexts(switcher).replace(messages[0], "").trim());
        idle(3000);
        assertEquals(messages[2], switcherTexts(switcher).replace(messages[1], "").trim());

        View toolbar = login.findViewById(R.id.email_toolbar);
        // When closed, the toolbar is pushed down by a positive top margin. Opening animates it to
        // 0 within 500 ms, and back animates it to the same closed value.
        int closed = ((ViewGroup.MarginLayoutParams) toolbar.getLayoutParams()).topMargin;
        assertTrue(closed > 0);

        click(login, R.id.email_button);
        idle(500);
        assertEquals(0, ((ViewGroup.MarginLayoutParams) toolbar.getLayoutParams()).topMargin);

        // The first back only closes the toolbar. Only the second one finishes the activity.
        login.onBackPressed();
        idle(500);
        assertEquals(closed, ((ViewGroup.MarginLayoutParams) toolbar.getLayoutParams()).topMargin);
        assertFalse(login.isFinishing());

        login.onBackPressed();
        assertTrue(login.isFinishing());
    }

    @Test
    public void withoutPlayServicesTheLauncherOffersTheFixAndStartsNoRegistration() {
        LoginActivity login = launchLogin();
        // Without Play services no registration service is started, and a dialog (the fix offer)
        // is shown instead.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(login.isFinishing());
    }

    @Test
    public void withPlayServicesTheLauncherStartsTheRegistrationThatStoresAToken() throws Exception {
        // Makes Play services available to the app before the launcher checks for them.
        PlayServices.install(app);
        launchLogin();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), service.getComponent().getClassName());

        // As Android does: create, then deliver the start command (handled on the worker thread).
        Robolectric.buildService(RegistrationIntentService.class, service).create().startCommand(0, 1);
        eventually(new Callable<Boolean>() {
            public Boolean call() {
                return app.deviceToken != null;
            }
        });
        assertTrue(app.deviceToken.length() > 10);
    }

    // ---- helpers ----------------------------------------------------------------------------

    private static String switcherTexts(TextSwitcher switcher) {
        // A TextSwitcher has two TextView children, one incoming and one outgoing; both texts are
        // returned separated by a space.
        return ((TextView) switcher.getChildAt(0)).getText() + " " + ((TextView) switcher.getChildAt(1)).getText();
    }

    private LoginActivity launchLogin() {
        // setup runs create, start and resume, so the launcher's startup work (dialogs, services,
        // forwarding) has happened on return.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Fails if the intent targets another screen. Because the looper is drained before the check,
     * an activity that finishes itself during setup also fails here.
     */
    private static <T extends Activity> T open(Intent intent, Class<T> expected) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        return activity;
    }

    private void assertProfileName(String name) {
        // A new profile screen reads its name from the application's current player.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals(name, text(profile, R.id.player_name));
    }

    private static void assertError(final Activity activity, final String message) throws Exception {
        // Polls because the error can arrive only after a server reply. The text must match
        // exactly and the view must be VISIBLE.
        final TextView error = (TextView) activity.findViewById(R.id.error_text);
        eventually(new Callable<Boolean>() {
            public Boolean call() {
                return error.getVisibility() == View.VISIBLE && error.getText().toString().equals(message);
            }
        });
    }

    private static void click(Activity activity, int id) {
        // Draining the looper after the click runs whatever the handler posted before the caller
        // asserts.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
