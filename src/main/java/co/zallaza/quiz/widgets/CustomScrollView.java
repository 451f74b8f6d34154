package co.zallaza.quiz.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView whose scrolling can be switched off, and that tells whether the touch in progress
 * is scrolling it. Scrolling is on by default.
 */
public class CustomScrollView extends ScrollView {
    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setEnableScrolling(boolean value) {
        this.enableScrolling = value;
        // Switching off also stops a fling still running, so the content stays where it is.
        if (!value) {
            smoothScrollBy(0, 0);
        }
    }

    /**
     * True once the finger now on the screen has moved the content, until it is lifted. A new
     * touch starts as not scrolling.
     */
    public boolean isScrollingByTouch() {
        return scrollingByTouch;
    }

    private boolean enableScrolling = true;
    private boolean scrollingByTouch = false;
    private boolean touching = false;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        final int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
            scrollingByTouch = false;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touching = false;
            scrollingByTouch = false;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Only moves made while a finger is down count; a fling after lifting does not.
        if (touching) {
            scrollingByTouch = true;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With scrolling off, the view never steals gestures from its children.
        if (enableScrolling) {
            return super.onInterceptTouchEvent(ev);
        } else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With scrolling off, MOVE events are dropped so the content cannot scroll.
        if (enableScrolling || ev.getActionMasked() != MotionEvent.ACTION_MOVE) {
            return super.onTouchEvent(ev);
        } else {
            return false;
        }
    }
}
