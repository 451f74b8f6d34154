/*
 * Robolectric tests that draw the result screen's PerformanceCircle and SideBar, and a TimerView,
 * onto a bitmap canvas through frames(). frames() keeps drawing while the view stays dirty, so an
 * animation that stops asking for frames ends the loop below its cap; tests then check the final
 * value and that further draws leave it unchanged.
 */
package co.zallaza.quiz.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The result screen's animated circle and bars end where they aim and stay there; the timer draws when made in code. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void circleAnimationEndsAtItsBoundAndLaterDrawsLeaveIt() {
        PerformanceCircle circle = new PerformanceCircle(context);
        // The view needs a size, since frames() makes a bitmap of its width and height.
        circle.layout(0, 0, 200, 200);
        circle.calculateTransitionAndAnime(0.2f, 0.6f, Color.RED);
        // Fewer than 500 frames means the circle stopped invalidating itself.
        assertTrue(frames(circle, 500) < 500);
        float end = circle.getCirclePerformance();
        assertEquals(0.6f, end, 0.006f);
        frames(circle, 1);
        frames(circle, 1);
        assertEquals(end, circle.getCirclePerformance(), 0f);
        // After extra draws the circle asks for no more frames.
        assertFalse(circle.isDirty());
    }

    @Test
    public void barAnimatesDownToZeroAndLaterDrawsLeaveIt() {
        SideBar bar = new SideBar(context);
        bar.layout(0, 0, 40, 200);
        bar.calculateTransitionAndAnime(0.5f, 0f, 50);
        assertTrue(frames(bar, 500) < 500);
        assertEquals(0f, bar.getSideBarPerformance(), 0.011f);

        // A second animation on the same bar, started after the first ended, must reach its new
        // target too.
        bar.calculateTransitionAndAnime(0.2f, 0.7f, 50);
        frames(bar, 500);
        float end = bar.getSideBarPerformance();
        assertEquals(0.7f, end, 0.011f);
        frames(bar, 1);
        frames(bar, 1);
        assertEquals(end, bar.getSideBarPerformance(), 0f);
    }

    @Test
    public void timerMadeInCodeTakesABackgroundAndDraws() {
        TimerView timer = new TimerView(context);
        timer.setBackgroundColor(Color.BLUE);
        timer.layout(0, 0, 100, 100);
        timer.setPerformance(0.25f);
        frames(timer, 1);
        assertEquals(Color.BLUE, timer.getBackgroundColor());
    }

    /** Draws the view as its window does: again while it asks for another frame, at most n times; gives the frames drawn. */
    private static int frames(View view, int n) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        int drawn = 0;
        // do-while draws once even for a view that is not dirty, so frames(view, 1) always draws
        // exactly one frame.
        do {
            view.draw(canvas);
            drawn++;
        } while (view.isDirty() && drawn < n);
        return drawn;
    }
}
