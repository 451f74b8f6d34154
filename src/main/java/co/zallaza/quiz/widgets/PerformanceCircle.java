/*
 * Draws a ring arc that starts at the top and sweeps clockwise by the performance fraction of a
 * full turn, and can animate from one fraction to another. calculateTransitionAndAnime sets the
 * color, the start and the target, and splits the distance into 80 steps. Each onDraw adds one
 * step and invalidates again until the target is within one step. The arc rectangle is built in
 * onLayout, so drawing relies on a layout pass having run first.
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

public class PerformanceCircle extends View
{
    private Paint mPaint;
    
    float mPerformance;
    int   mColor;
    private float mMargin;
    
    private RectF mRect;
    private int mWidth;
    private int mHeight;

    /** ANIMATIONS **/
    float transitionFactor = 0;
    float transitionBound;

	public PerformanceCircle(Context context) 
	{
		super(context);
		final float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		
		// This is half of the 12 dp stroke, so the stroke, which is centered on the arc, just
		// reaches the view's edges.
		mMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
		
		mPaint = new Paint();
		// This constructor leaves mColor at 0 until calculateTransitionAndAnime sets it.
		mPaint.setColor(Color.parseColor("#000000"));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(strokeWidth);
	}
	
	public PerformanceCircle(Context context, AttributeSet attrs) 
	{
        super(context, attrs); 
        
        final float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		
		mMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
		
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PerformanceCircle, 0, 0);
		
		try
		{
			mPerformance = a.getFloat(R.styleable.PerformanceCircle_circlePerformance, 0f);
			mColor	   = a.getColor(R.styleable.PerformanceCircle_circleColor, 0);
		}
		finally
		{
			a.recycle();
		}
		
		mPaint = new Paint();
		mPaint.setColor(mColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(strokeWidth);
    }

	public float getCirclePerformance()
	{
		return mPerformance;
	}
	
	public int getCircleColor()
	{
		return mColor;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
		
		mWidth = r - l;
		mHeight = b - t;
        
	    // Insets by the margin on every side: a 100 x 100 view with a 12 px margin gives a box
	    // from 12 to 88.
	    mRect = new RectF(mMargin, mMargin, mWidth - mMargin, mHeight - mMargin);
	}
	
	public void calculateTransitionAndAnime(float performanceStart, 
											float bound,  
											int color)
	{
		final float QUALITY = 80f;
		this.mColor = color;
		mPerformance = performanceStart;
		transitionBound = bound;

		// Example: a start of 0.2 and a bound of 0.6 give a step of 0.4 / 80 = 0.005; a bound
		// below the start gives a negative step that shrinks the arc.
		transitionFactor = (transitionBound - mPerformance) / QUALITY;
		mPaint.setColor(color);
		
		setWillNotDraw(false);
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
        Path path = new Path();
        
        // Every draw advances one step while the animation runs; once it ends the step is 0.
        mPerformance += transitionFactor;
        
        // Caps the sweep at 359.964 degrees, just under a full turn; there is no lower limit.
        if (mPerformance >= 0.9999)
        	mPerformance = 0.9999f;
        
        // A new path is built on each draw; forceMoveTo starts the arc at -90 degrees, the top,
        // with no line from any earlier point.
        path.arcTo(mRect, -90, mPerformance * 360, true);
        canvas.drawPath(path, mPaint);
        
        // Keeps redrawing while the remaining distance is larger than one step, so the last frame
        // can stop up to one step short of the bound. Then the animation ends.
        if (transitionFactor != 0 && Math.abs(mPerformance - transitionBound) > Math.abs(transitionFactor))
        	invalidate();
        else
        	transitionFactor = 0;
    }
}
