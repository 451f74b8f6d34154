/*
 * Draws a bomb-timer graphic from one value, mPerformance, set from the XML attribute or the
 * setter. onLayout sizes two rectangles as fractions of the view, an oval for the clock and one
 * for the wick. onDraw then draws, in one red 4dp stroke, a fixed hand at the top, a hand turned
 * by mPerformance × 360 degrees, and a wick arc that shrinks as mPerformance grows. onDraw needs
 * onLayout to have run first, since the rectangles are only built there.
 */
package co.zallaza.quiz.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import co.zallaza.quiz.politiquiz.R;

public class BombAnimation extends View {
    private int mWidth;
    private int mHeight;
    private RectF mClockRect;
    private RectF mWickRect;
    private Paint mPaint;

    public float getBombPerformance() {
        return mPerformance;
    }

    /**
     * invalidate() queues a redraw with the new angle, and requestLayout() runs onLayout again.
     */
    public void setBombPerformance(float performance) {
        this.mPerformance = performance;
        // Redraw the view after an update
        invalidate();
        requestLayout();
    }

    /**
     * Fraction of a full turn. With 0 the moving hand sits on the fixed hand and the wick is a
     * whole circle; with 1 the hand is back at the top and the wick sweep is zero.
     */
    float mPerformance;

    public BombAnimation(Context context) {
        super(context);

        // 4dp turned into pixels, for example 8 px at density 2.
        float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        mPaint = new Paint();
        mPaint.setColor(Color.parseColor("#fb0007"));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Here we get the height and width of the clock view
        mWidth = r - l;
        mHeight = b - t;
        // The clock oval. With a 200×200 view it spans x 50–130 and y 116.6–168.
        mClockRect = new RectF(
                mWidth * .25f,
                mHeight * .583f,
                mWidth * .65f,
                mHeight * .84f
        );
        mWickRect = new RectF(
                mWidth * .452f,
                mHeight * .24f,
                mWidth * .857f,
                mHeight * .5f
        );

    }

    public BombAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
        float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        // Obtain the custom view's attributes
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BombAnimation, 0, 0);
        try {
            // With no attribute set, the value is 0, as it is with the Context-only constructor.
            mPerformance = ta.getFloat(R.styleable.BombAnimation_bombPerformance, 0);
        } finally {
            ta.recycle(); // Note we must recycle the obtained attributes
        }

        mPaint = new Paint();
        mPaint.setColor(Color.parseColor("#fb0007"));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draw the shape defined by the path
        canvas.drawArc(mClockRect, -90f, 1f, true, mPaint);
        // A 1-degree wedge drawn from the centre (useCenter true) shows as a single stroked line.
        // At 0.25 the angle is -90 + 90 = 0, so the hand points right.
        canvas.drawArc(mClockRect, -90f + (mPerformance * 360), 1f, true, mPaint);

        Path ropePath = new Path();
        // The wick starts at the left (-180) and sweeps clockwise (1 - mPerformance) × 360; at
        // 0.25 that is 270 degrees. forceMoveTo true begins the arc as a new contour, so no line
        // is drawn from the path's start at (0,0).
        ropePath.arcTo(mWickRect, -180f, (1f - mPerformance) * 360f, true);
        canvas.drawPath(ropePath, mPaint);
    }

}
