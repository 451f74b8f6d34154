/*
 * Draws a bar whose fill rises from the bottom in proportion to a performance value, over a
 * background of the same outline. Each shape is a rounded rectangle plus plain rectangles that
 * square off every corner but one top corner. Orientation picks that corner: the top right for 1,
 * the top left for any other value. Colors, orientation and performance come from XML attributes
 * or setters, the size comes from onLayout, and calculateTransitionAndAnime starts an animation
 * that onDraw advances one step per draw.
 */
package co.zallaza.quiz.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import co.zallaza.quiz.politiquiz.R;

public class SideBar extends View
{
	/** Dimensions */
	private int mWidth;
    private int mHeight;
    /**
     * Converted from 8 dp in the constructors; it serves as the corner radius and as the base
     * height of the strips that square the bottom corners.
     */
    float mStrokeWidth = 0f;
    
	/** Bar colors */
    int mShapeColor;
    int mBackgroundColor;
    
    /**Orientation HORIZONTAL:1 or VERTICAL:0 */
    int mOrientation;
	
	/** Bar performance level */
    float mPerformance;
    
    /** ANIMATIONS **/
    float transitionFactor = 0;
    float transitionBound;
    
    /** Draw utils */
    private Paint mPaint;
	private Paint mBackgroundPaint;
	
	public int getSideBarShapeColor() 
	{
		return mShapeColor;
	}
	
	public void setSideBarShapeColor(int shapeColor)
	{
		this.mShapeColor = shapeColor;
		mPaint.setColor(mShapeColor);
		invalidate();
		requestLayout();
	}
	
	public int getSideBarBackgroundColor() 
	{
		return mBackgroundColor;
	}
	
	public void setSideBarBackgroundColor(int backgroundColor)
	{
		this.mBackgroundColor = backgroundColor;
		mBackgroundPaint.setColor(mBackgroundColor);
		invalidate();
	}
	
	// 0 -> vertical
	// 1 -> horizontal
	public int getSideBarOrientation()
	{
		return mOrientation;
	}
	
	/** 0 -> vertical
	 *  1 -> horizontal
	 */
	public void setSideBarOrientation(int orientation)
	{
		this.mOrientation = orientation;
	}
	
	public float getSideBarPerformance() 
	{
		return mPerformance;
	}

	/**
	 * Define the performance of this side bar.
	 * Input value expected between 0 and 1,
	 * where 0 means lowest performance, and
	 * 1 the highest.
	 */
	public void setSideBarPerformance(float performance)
	{
		// Not limited to 0..1 here: with a height of 200, a value of 1.2 puts the fill top at (1 -
		// 1.2) * 200 = -40, above the view.
		this.mPerformance= performance;
		invalidate();
		requestLayout();
	}
	
	public SideBar(Context context) 
    {
		super(context);
		
		mStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
		
		mPaint = new Paint();
		mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		
		mBackgroundPaint = new Paint();
		mBackgroundPaint.setColor(Color.BLACK);
		mBackgroundPaint.setStyle(Paint.Style.FILL);
		mBackgroundPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }
    
    public SideBar(Context context, AttributeSet attrs) 
    {
        super(context, attrs); 
        
		mStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
		
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SideBar, 0, 0);  
		
		try
		{
			// As an ARGB int, 0x000000 has zero alpha, so a missing color attribute draws nothing
			// visible, unlike the opaque black set by the one-argument constructor.
			mShapeColor = a.getColor(R.styleable.SideBar_sideBarShapeColor, 0x000000);
			mBackgroundColor = a.getColor(R.styleable.SideBar_sideBarBackgroundColor, 0x000000);
			mOrientation = a.getInt(R.styleable.SideBar_sideBarOrientation, 0);
			mPerformance = a.getFloat(R.styleable.SideBar_sideBarPerformance, 0f);
		}
		finally
		{
			a.recycle();
		}
		
		mPaint = new Paint();
		mPaint.setColor(mShapeColor);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		
		mBackgroundPaint = new Paint();
		mBackgroundPaint.setColor(mBackgroundColor);
		mBackgroundPaint.setStyle(Paint.Style.FILL);
		mBackgroundPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
		// Only stores the size; onDraw rebuilds every rectangle from it, and both values are 0
		// before the first layout.
		mWidth = r - l;
		mHeight = b - t;
	}
	
	public void calculateTransitionAndAnime(float performanceStart, 
			  								float bound,  
			  								int quality)
	{
		mPerformance = performanceStart;
		transitionBound = bound;

		// quality is the number of draw steps: a start of 0.2, a bound of 0.8 and a quality of 30
		// give 0.02 per draw. With a quality of 0 the float division gives an infinite step, or
		// NaN when the start equals the bound.
		transitionFactor = (transitionBound - mPerformance) / quality;
		setWillNotDraw(false);
		invalidate();
	}
    
    @Override
    protected void onDraw(Canvas canvas) 
    {
    	// Advances one step on every draw while an animation runs; once it ends the step is 0.
    	mPerformance += transitionFactor;
    	
    	//HORIZONTAL
    	if (mOrientation == 1) 
    	{
    		//Background
    		Rect bgRect = new Rect(0, 
    				   			   0, 
    				   			   mWidth, 
    				   			   mHeight);
    		RectF bgRectF = new RectF(bgRect); 
    		// The full rounded rectangle is drawn first; the pieces below cover its left and
    		// bottom rounded corners, leaving only the top-right one.
    		canvas.drawRoundRect(bgRectF,
    							 mStrokeWidth, 
    							 mStrokeWidth, 
    							 mBackgroundPaint);
    		
    		Rect bgHalfRect = new Rect(0, 
	   			  					   0, 
	   			  					   mWidth/2, 
	   			  					   mHeight);
    		RectF bgHalfRectF = new RectF(bgHalfRect); 
    		canvas.drawRect(bgHalfRectF,
    						 mBackgroundPaint);
    		
    		// A strip as tall as the corner radius squares the bottom-right corner; the left half
    		// already covers the bottom-left one.
    		Rect bgBottomRect = new Rect(0, 
										 mHeight - (int)mStrokeWidth, 
										 mWidth, 
										 mHeight);
    		RectF bgBottomRectF = new RectF(bgBottomRect); 
    		canvas.drawRect(bgBottomRectF, 
    						mBackgroundPaint);
    		
    		
    		//Performance
    		Rect fgRect = new Rect(0, 
    				   			   (int)((1 - mPerformance) * mHeight) ,
    				   			   mWidth, 
    				   			   mHeight);
    		// The fill top sits at (1 - p) of the height: p = 0.25 in a 200-pixel view gives 150,
    		// cast down to an int.
    		RectF fgRectF = new RectF(fgRect); 
    		canvas.drawRoundRect(fgRectF, 
    				   			 mStrokeWidth, 
    				   			 mStrokeWidth, 
    				   			 mPaint);
    		
    		Rect fgHalfRect = new Rect(0, 
    								   (int)((1 - mPerformance) * mHeight),
    								   mWidth / 2, 
    								   mHeight);
    		RectF fgHalfRectF = new RectF(fgHalfRect); 
    		canvas.drawRect(fgHalfRectF, 
    								  mPaint);
    		
    		// This is midway between the fill top and the bottom: for a fill from 150 to 200, 150
    		// + 50 / 2 = 175, so the fill's lower half is square and its bottom-right corner is
    		// squared off.
    		float newHeight = ((1 - mPerformance) * mHeight) + ((mHeight - ((1 - mPerformance) * mHeight)) / 2);
    		Rect fillRect = new Rect(0, 
				   			   		 (int)newHeight,
				   			   		 mWidth, 
				   			   		 mHeight);
    		RectF fillRectF = new RectF(fillRect); 
    		canvas.drawRect(fillRectF, mPaint);
    	}  
    	//VERTICAL ORIENTATION
    	else 
    	{
    		//background
    		Rect bgRect = new Rect(0, 
    				   			   0, 
    				   			   mWidth, 
    				   			   mHeight);
    		RectF bgRectF = new RectF(bgRect); 
    		// Mirrors the horizontal case: the right half and the bottom strip are square, so only
    		// the top-left corner stays rounded.
    		canvas.drawRoundRect(bgRectF,
    							 mStrokeWidth, 
    							 mStrokeWidth, 
    							 mBackgroundPaint);
    		
    		Rect bgHalfRect = new Rect(mWidth / 2, 
	   			  					   0, 
	   			  					   mWidth, 
	   			  					   mHeight);
    		RectF bgHalfRectF = new RectF(bgHalfRect); 
    		canvas.drawRect(bgHalfRectF,
    						 mBackgroundPaint);
    		
    		// This strip is twice the radius tall, where the horizontal branch uses one radius.
    		Rect bgBottomRect = new Rect(0, 
										 mHeight - (int)(2 * mStrokeWidth), 
										 mWidth, 
										 mHeight);
    		RectF bgBottomRectF = new RectF(bgBottomRect); 
    		canvas.drawRect(bgBottomRectF, 
    						mBackgroundPaint);
    		
    		//performance 
    		Rect fgRect = new Rect(0, 
    				   			   (int)((1 - mPerformance) * mHeight) ,
    				   			   mWidth, 
    				   			   mHeight);
    		RectF fgRectF = new RectF(fgRect); 
    		canvas.drawRoundRect(fgRectF, 
    				   			 mStrokeWidth, 
    				   			 mStrokeWidth, 
    				   			 mPaint);
    		
    		Rect fgHalfRect = new Rect(mWidth / 2, 
    								   (int)((1 - mPerformance) * mHeight) ,
    								   mWidth, 
    								   mHeight);
    		RectF fgHalfRectF = new RectF(fgHalfRect); 
    		canvas.drawRect(fgHalfRectF, 
    								  mPaint);
    		
    		float newHeight = ((1 - mPerformance) * mHeight) + ((mHeight - ((1 - mPerformance) * mHeight)) / 2);
    		Rect fillRect = new Rect(0,
				   			   (int)newHeight,
				   			   mWidth, 
				   			   mHeight);
    		RectF fillRectF = new RectF(fillRect); 
    		canvas.drawRect(fillRectF, mPaint);
    	}

        // A step of 0 serves as the "no animation" marker.
        if (transitionFactor != 0)
        {
	        if (Math.abs(mPerformance - transitionBound) > Math.abs(transitionFactor) )
	        	invalidate();
	        else
	        {
	        	// Clearing the step ends the animation; the extra invalidate gives one more draw,
	        	// which adds a step of 0 and so redraws the last value without scheduling another.
	        	transitionFactor = 0;
	        	invalidate();
	        }
        }
    }
}
