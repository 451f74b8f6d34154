/*
 * A ListView whose scrolling and item clicks callers can turn off with two flags. Both start
 * enabled. When scrolling is off, the list does not take gestures away from its children and
 * ignores drag moves, but taps still reach it unless clicks are off too.
 */
package co.zallaza.quiz.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class CustomListView extends ListView {
    public CustomListView(Context context) {
        super(context);
    }

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isEnableScrolling() {
        return enableScrolling;
    }

    public void setEnableScrolling(boolean value) {
        this.enableScrolling = value;
    }

    public boolean isEnableClick() {
        return enableClick;
    }

    public void setEnableClick(boolean value) {
        this.enableClick = value;
    }

    private boolean enableScrolling = true;
    private boolean enableClick = true;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false never takes the gesture from the children, so the list cannot start a
        // scroll from them.
        if (isEnableScrolling()) {
            return super.onInterceptTouchEvent(ev);
        } else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        if (isEnableScrolling()) {
            return super.onTouchEvent(ev);
        } else {
            // With scrolling off, only non-move events such as down and up reach the ListView, so
            // a tap can still select an item but a drag does nothing. With clicks off as well,
            // every event is refused.
            if (action != MotionEvent.ACTION_MOVE && enableClick)
                return super.onTouchEvent(ev);
            else
                return false;
        }
    }
}
