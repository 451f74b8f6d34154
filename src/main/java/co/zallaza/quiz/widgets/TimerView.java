/*
 * Draws a filled oval across the whole view and, on top of it, a pie sector that runs clockwise
 * from the top over the performance fraction of a turn, inset by the pointer distance. Values come
 * from XML attributes or from setters, and onLayout turns the size and the inset into the two
 * rectangles that onDraw uses.
 */
package co.zallaza.quiz.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import co.zallaza.quiz.politiquiz.R;

/**
 * Draws a circular timer whose sector
 * grows with the performance value.
 */
public class TimerView extends View
{
    /**
     * The fraction of a full turn that the sector covers: 0.25 gives 90 degrees, from the top to
     * the right.
     */
    float mPerformance;
	
   	/** 
   	 * Inset of the timer sector
   	 * from the view's edges.
   	 */
    int mPointerDistance;
    
    /**
     * Color of the background circle.
     */
    int mBackgroundColor;
    
    /**
     * Color of the timer sector.
     */
    int mStrokeColor;
	
	private RectF mCircleRect;
	private RectF mTimerRect;
    private int mWidth;
    private int mHeight;
    
    private Paint mPaint;
	private Paint mBackgroundPaint;
	
	public int getPointerDistance() 
	{
		return mPointerDistance;
	}

	public void setPointerDistance(int pointerDistance) 
	{
		this.mPointerDistance = pointerDistance;
		invalidate();
		// The inset rectangle is rebuilt only in onLayout, so a new distance needs the layout pass
		// requested here.
		requestLayout();
	}

	public int getBackgroundColor() 
	{
		return mBackgroundColor;
	}

	public void setBackgroundColor(int backgroundColor) 
	{
		this.mBackgroundColor = backgroundColor;
		mBackgroundPaint.setColor(mBackgroundColor);
		invalidate();
		requestLayout();
	}

	public int getStrokeColor() 
	{
		return mStrokeColor;
	}

	public void setStrokeColor(int strokeColor) 
	{
		this.mStrokeColor = strokeColor;
		mPaint.setColor(mStrokeColor);
		invalidate();
		requestLayout();
	}
	
	public float getPerformance() 
	{
		return mPerformance;
	}

	public void setPerformance(float performance)
	{
		this.mPerformance= performance;
		invalidate();
		requestLayout();
	}
	
	public TimerView(Context context) 
    {
		super(context);

		// This constructor leaves the sector paint as an unfilled, non-antialiased black stroke of
		// default width, unlike the two-argument constructor.
		mPaint = new Paint();
		mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);

		mBackgroundPaint = new Paint();
		mBackgroundPaint.setColor(mBackgroundColor);
		mBackgroundPaint.setStyle(Paint.Style.FILL);
    }
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
		mWidth = r - l;
		mHeight = b - t;
		
		mCircleRect = new RectF(0, 0, mWidth, mHeight);
		// Example: a 100 x 100 view with a distance of 10 gives a sector box from 10 to 90 on each
		// axis.
		mTimerRect = new RectF(mPointerDistance, 
							   mPointerDistance, 
							   mWidth - mPointerDistance, 
							   mHeight - mPointerDistance);
	}
    
    public TimerView(Context context, AttributeSet attrs) 
    {
        super(context, attrs); 
        
		final float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		
		// The pointer distance attribute is in pixels.
		// The stroke color is not read from attributes.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TimerView, 0, 0);  
		
		try
		{
			mPerformance = a.getFloat(R.styleable.TimerView_timerPerformance, 0f);
			mBackgroundColor = a.getColor(R.styleable.TimerView_timerBackgroundColor, 0x000000);
			mPointerDistance = a.getDimensionPixelSize(R.styleable.TimerView_timerPointerDistance, 0);
		}
		finally
		{
			a.recycle();
		}
		
		mBackgroundPaint = new Paint();
		mBackgroundPaint.setColor(mBackgroundColor);
		mBackgroundPaint.setStyle(Paint.Style.FILL);
		mBackgroundPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		
		mPaint = new Paint();
		mPaint.setColor(Color.WHITE);
        // FILL_AND_STROKE with a 4 dp stroke fills the sector and widens it by half the stroke, 2
        // dp, on each edge.
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) 
    {	
        // A sweep of 361 degrees, more than a full turn, fills the whole oval rather than a slice.
        canvas.drawArc(mCircleRect, 0, 361, true, mBackgroundPaint);
    	// Positive sweeps run clockwise from -90, the top; with useCenter set to true, the ends
    	// join the center to form a pie slice.
    	canvas.drawArc(mTimerRect, -90, mPerformance * 360, true, mPaint);
    }
}
