package co.zallaza.quiz;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import co.zallaza.quiz.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric: `mvn test -Dtest=AppStart [-Dscreen=RankActivity]`. It starts
 * the game server stand-in if none answers, opens the launcher (or the named screen, as an Intent
 * would) on a device with Play services, runs the services it starts, follows the screens it
 * hands on to, and writes a PNG of each into target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        TestServer.ensureRunning();
        PlayServices.install(org.robolectric.RuntimeEnvironment.getApplication());
        String screen = System.getProperty("screen", "");
        Class<?> first = screen.isEmpty() ? LoginActivity.class
                : Class.forName("co.zallaza.quiz.activities." + screen);
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), first);
        for (int i = 0; intent != null && i < 5; i++) {
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
            Activity activity = controller.setup().get();
            // Services the screen started run as Android would run them.
            for (Intent service; (service = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
                Robolectric.buildService((Class<? extends android.app.Service>) Class.forName(service.getComponent().getClassName()), service)
                        .create().startCommand(0, 1);
            }
            for (int j = 0; j < 30; j++) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                Thread.sleep(20);
            }
            System.out.println("screen: " + Screens.shot(activity, activity.getClass().getSimpleName()));
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }
}
