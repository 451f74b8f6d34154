/*
 * Runs step-by-step animations for a target view: an alpha fade, a rectangle moving toward target
 * bounds, and a highlight that fades a filled rectangle in and then back out. Callers set the
 * start with initAlphaState and initRectState, then start an animation with
 * calculateAlphaTransitionAndAnime, calculateRectTransitionAndAnime or initHighlight. Each
 * checkTransitions call, given the canvas being drawn, moves every running animation one step and
 * invalidates the target to ask for another draw, until each one reaches its bound. The target can
 * read getAlpha and getRect, and the listeners are called when a fade or resize ends.
 */
package co.zallaza.quiz.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Manages animation state of a target view.
 * Managed animations: Alpha (hide & show), Rect resize, highlight
 */
public class FXManager {

    private View target;
    /**
     * Current rectangle. It must be set with initRectState before a highlight or resize runs,
     * since both read it.
     */
    private RectF rect;
    private RectF transitionBounds_rect;
    private RectF transitionFactor_rect;

    /**
     * SHOW and HIDE mean a fade is running, while HIDDEN and SHOWN are resting states.
     */
    private STATE_ALPHA state_alpha = STATE_ALPHA.SHOWN;
    private STATE_RECT state_rect = STATE_RECT.NONE;

    /**
     * Current alpha in the range 0 to 255.
     */
    private int alpha;
    private int transitionBound_alpha;
    private int transitionFactor_alpha;
    private Paint paint;

    // Highlights configurations
    private boolean highlight = false;
    /**
     * Highlight alpha, step and bound, which move separately from the main fade.
     */
    private int highlight_alpha;
    private int highlight_transitionFactor;
    private int highlight_transitionBound;
    private STATE_ALPHA highlight_state_alpha = STATE_ALPHA.HIDDEN;

    public enum STATE_ALPHA {HIDDEN, SHOW, SHOWN, HIDE}
    public enum STATE_RECT {NONE, RESIZE}

    public OnHiddenFinishedListener onHiddenFinishedListener;
    public OnResizeFinishedListener onResizeFinishedListener;

    public FXManager(View target){
        this.target = target;
        paint = new Paint();
    }

    /**
     * For SHOW or HIDE the alpha is left as it is.
     */
    public void initAlphaState(STATE_ALPHA state) {
        if (state == STATE_ALPHA.SHOWN)
            alpha = 255;
        else if (state == STATE_ALPHA.HIDDEN)
            alpha = 0;
        this.state_alpha = state;
        target.invalidate();
    }

    public void initRectState(RectF rect) {
        this.state_rect = STATE_RECT.NONE;
        this.rect = rect;
        target.invalidate();
    }

    /**
     * The step is 225 / smoothness in integer math, so smoothness 15 gives a step of 15 and
     * smoothness 0 throws ArithmeticException. The alpha rises toward 225, not 255, before
     * invertHighlight sends it back down.
     */
    public void initHighlight(int color, int smoothness){
        this.highlight = true;
        this.highlight_alpha = 0;
        this.highlight_transitionBound = 225;
        this.highlight_transitionFactor = 225 / smoothness;
        this. highlight_state_alpha = STATE_ALPHA.SHOW;
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Called at the peak: the bound becomes 0 and the step turns negative, so the alpha falls by
     * the same amount it rose.
     */
    private void invertHighlight(){
        this.highlight = true;
        this.highlight_transitionBound = 0;
        this.highlight_transitionFactor *= -1;
        this.highlight_state_alpha = STATE_ALPHA.HIDE;
    }

    public void clearHighlight(){
        this.highlight = false;
    }

    /**
     * Moves each running animation one step and draws the highlight onto the canvas. It calls
     * target.invalidate only while something is still running, so the steps stop once all
     * animations end.
     */
    public void checkTransitions(Canvas canvas){
        boolean invalidate = false;

        if(highlight) {
            this.highlight_alpha += this.highlight_transitionFactor;
            // Stops within one step of the bound. With step 15 the alpha rises 15, 30 … 210, and
            // 210 is within 15 of 225, so it turns back there. On the way down it stops at 15,
            // which is the last alpha drawn.
            if (Math.abs(this.highlight_transitionBound - this.highlight_alpha) <= Math.abs(this.highlight_transitionFactor)) {
                if(this.highlight_state_alpha == STATE_ALPHA.SHOW) {
                    this.highlight_state_alpha = STATE_ALPHA.SHOWN;
                    invertHighlight();
                }
                else {
                    this.highlight = false;
                    this.highlight_state_alpha = STATE_ALPHA.HIDDEN;
                }
            }
            invalidate = true;
            paint.setAlpha(this.highlight_alpha);
            // Needs rect to be set, or drawRect gets null.
            canvas.drawRect(rect, paint);
        }

        // Only SHOW and HIDE move the alpha.
        if (state_alpha != STATE_ALPHA.HIDDEN && state_alpha != STATE_ALPHA.SHOWN) {
            alpha += transitionFactor_alpha;
            if (Math.abs(transitionBound_alpha - alpha) <= Math.abs(transitionFactor_alpha)) {
                if (state_alpha == STATE_ALPHA.SHOW) {
                    if (onHiddenFinishedListener != null) { // notifica quem tiver registrado
                        // The listener gets true when a fade-in ends and false when a fade-out
                        // ends, and the alpha is then set exactly to 255 or 0.
                        onHiddenFinishedListener.OnHiddenFinished(true);
                    }
                    state_alpha = STATE_ALPHA.SHOWN;
                    alpha = 255;
                } else {
                    if (onHiddenFinishedListener != null) { // notifica quem tiver registrado
                        onHiddenFinishedListener.OnHiddenFinished(false);
                    }
                    state_alpha = STATE_ALPHA.HIDDEN;
                    alpha = 0;
                }
            }
            invalidate = true;
        }
        if(state_rect != STATE_RECT.NONE){
            // A new RectF each step, so a RectF returned earlier by getRect is not changed by
            // later steps.
            rect = new RectF(rect.left + transitionFactor_rect.left,
                    rect.top + transitionFactor_rect.top,
                    rect.right + transitionFactor_rect.right,
                    rect.bottom + transitionFactor_rect.bottom);
            RectF delta = resizeDelta();
            // Ends when any moving edge is within one step of its target, or when no edge moves at
            // all. Otherwise a zero step would never reach the bound.
            if((transitionFactor_rect.left != 0 && delta.left <= Math.abs(transitionFactor_rect.left))
                    || (transitionFactor_rect.top != 0 && delta.top <= Math.abs(transitionFactor_rect.top))
                    || (transitionFactor_rect.right != 0 && delta.right <= Math.abs(transitionFactor_rect.right))
                    || (transitionFactor_rect.bottom != 0 && delta.bottom <= Math.abs(transitionFactor_rect.bottom))
                    || (transitionFactor_rect.left == 0 && transitionFactor_rect.top == 0 && transitionFactor_rect.right == 0 && transitionFactor_rect.bottom == 0)) {
                if (onResizeFinishedListener != null) { // notifica quem tiver registrado
                    onResizeFinishedListener.OnResizeFinished();
                }
                state_rect = STATE_RECT.NONE;
                // Sets the rectangle exactly to the target, which is the same object the caller
                // passed as bounds.
                rect = transitionBounds_rect;
            }
            invalidate = true;
        }
        if (invalidate)
            target.invalidate();
    }

    /**
     * The step is the distance divided by smoothness, negated for HIDE. From alpha 255 with HIDE
     * and smoothness 10 the step is -25. The alpha falls to 30 after 9 steps and to 5 after 10,
     * which is within 25 of 0, so it is set to 0. For SHOWN or HIDDEN the state is set, but
     * checkTransitions does not move it.
     */
    public void calculateAlphaTransitionAndAnime(STATE_ALPHA state, int smoothness) {
        if (state == STATE_ALPHA.SHOW)
            transitionBound_alpha = 255;
        else if (state == STATE_ALPHA.HIDE)
            transitionBound_alpha = 0;
        this.state_alpha = state;
        this.transitionFactor_alpha = Math.abs(alpha - transitionBound_alpha) / smoothness;
        this.transitionFactor_alpha *= (state == STATE_ALPHA.SHOW) ? 1 : -1;
        target.invalidate();
    }

    /**
     * Each edge steps by its own distance divided by smoothness, signed toward the target. For
     * example, left moving from 0 to 100 with smoothness 4 steps by 25. This requires rect to be
     * set first.
     */
    public void calculateRectTransitionAndAnime(RectF bounds, int smoothness) {
        this.transitionBounds_rect = bounds;
        RectF delta = resizeDelta();
        float left = delta.left / smoothness;
        float top = delta.top / smoothness;
        float right = delta.right / smoothness;
        float bottom = delta.bottom / smoothness;
        left *= (rect.left > transitionBounds_rect.left) ? -1 : 1;
        top *= (rect.top > transitionBounds_rect.top) ? -1 : 1;
        right *= (rect.right > transitionBounds_rect.right) ? -1 : 1;
        bottom *= (rect.bottom > transitionBounds_rect.bottom) ? -1 : 1;
        state_rect = STATE_RECT.RESIZE;
        transitionFactor_rect = new RectF(left, top, right, bottom);
        target.invalidate();
    }

    /**
     * Distance of each edge from its target, always zero or more. Direction comes from the sign of
     * the step.
     */
    private RectF resizeDelta() {
        float left = Math.abs(transitionBounds_rect.left - rect.left);
        float top = Math.abs(transitionBounds_rect.top - rect.top);
        float right = Math.abs(transitionBounds_rect.right - rect.right);
        float bottom = Math.abs(transitionBounds_rect.bottom - rect.bottom);
        return new RectF(left, top, right, bottom);
    }

    public STATE_ALPHA getState_alpha() {
        return state_alpha;
    }

    public STATE_RECT getState_rect() {
        return state_rect;
    }

    public int getAlpha() {
        return this.alpha;
    }

    public RectF getRect() {
        return rect;
    }

    public void setOnHiddenFinishedListener(OnHiddenFinishedListener eventListener) {
        onHiddenFinishedListener = eventListener;
    }

    public interface OnHiddenFinishedListener {
        void OnHiddenFinished(boolean shown);
    }

    public void setOnResizeFinishedListener(OnResizeFinishedListener eventListener) {
        onResizeFinishedListener = eventListener;
    }

    public interface OnResizeFinishedListener {
        void OnResizeFinished();
    }

}
