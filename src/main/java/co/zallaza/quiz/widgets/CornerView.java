/*
 * Fills a tag-like shape in one colour: half the width holds a rounded rectangle and the other
 * half a triangle whose tip points out to one side. A square rectangle is drawn over the rounded
 * rectangle's inner half, so only the outer corners stay rounded where it meets the triangle.
 * Colour and orientation come from XML attributes or the setters. The sizes from onLayout are used
 * by onDraw.
 */
package co.zallaza.quiz.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import co.zallaza.quiz.politiquiz.R;

public class CornerView extends View {
    int mShapeColor;
    int mOrientation;
    private int mWidth;
    private int mHeight;
    private Paint mPaint;
    /**
     * Used as the corner radius, not as a stroke. It stays 0 with the Context-only constructor,
     * which also keeps the paint black and orientation 0.
     */
    float mStrokeWidth = 0;

    public CornerView(Context context) {
        super(context);
        mPaint = new Paint();
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    public CornerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 8dp in pixels, for example 16 px at density 2.
        mStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        // Obtain the custom view's attributes
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CornerView, 0, 0);

        try {
            // Retrieve the values from the TypedArray and store into
            // fields of this class.
            mShapeColor = ta.getColor(R.styleable.CornerView_cornerShapeColor, Color.TRANSPARENT);
            // 1 puts the tip on the right; any other value, including the default 0, puts it on
            // the left.
            mOrientation = ta.getInt(R.styleable.CornerView_cornerOrientation, 0);
        } finally {
            ta.recycle(); // Note we must recycle the obtained attributes
        }

        mPaint = new Paint();
        mPaint.setColor(mShapeColor);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    public int getShapeColor() {
        return mShapeColor;
    }

    public void setShapeColor(int shapeColor) {
        this.mShapeColor = shapeColor;
        // The paint is updated too, since onDraw reads the paint and not the field.
        mPaint.setColor(mShapeColor);
        // Redraw the view after an update
        invalidate();
        requestLayout();
    }

    public int getOrientation() {
        return mOrientation;
    }

    public void setOrientation(int orientation) {
        // Only stored; onDraw reads it on the next redraw.
        this.mOrientation = orientation;
    }

    /**
     * Keeps the view's size for onDraw. For example, 100×40.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Here we get the height and width of the view
        mWidth = r - l;
        mHeight = b - t;

    }
    @Override
    protected void onDraw(Canvas canvas) {

        // With 100×40: rounded rectangle over x 0–50, square rectangle over x 25–50, triangle
        // (50,0), (100,20), (50,40). Sizes use integer division, so a width of 101 still splits at
        // 50.
        if (mOrientation == 1) { // tip on the right
            Rect bottomRect0 = new Rect(0, 0, mWidth / 2, mHeight);
            RectF rectF0 = new RectF(bottomRect0);
            canvas.drawRoundRect(rectF0, mStrokeWidth, mStrokeWidth, mPaint);
            // Squares the right-hand corners of the rounded rectangle so it joins the triangle's
            // flat edge with no gap.
            Rect bottomRect1 = new Rect(mWidth / 4, 0, mWidth / 2, mHeight);
            RectF rectF1 = new RectF(bottomRect1);
            canvas.drawRect(rectF1, mPaint);
            Path path = new Path();
            path.moveTo(mWidth / 2, 0);
            path.lineTo(mWidth, mHeight / 2);
            path.lineTo(mWidth / 2, mHeight);
            path.close();
            canvas.drawPath(path, mPaint);
        } else { // tip on the left
            // Mirror image: the rounded part fills the right half, squared from 50% to 75% of the
            // width, and the triangle's tip is at x 0.
            Rect bottomRect0 = new Rect(mWidth / 2, 0, mWidth, mHeight);
            RectF rectF0 = new RectF(bottomRect0);
            canvas.drawRoundRect(rectF0, mStrokeWidth, mStrokeWidth, mPaint);
            Rect bottomRect1 = new Rect(mWidth / 2, 0, mWidth * 3 / 4, mHeight);
            RectF rectF1 = new RectF(bottomRect1);
            canvas.drawRect(rectF1, mPaint);
            Path path = new Path();
            path.moveTo(mWidth / 2, 0);
            path.lineTo(0, mHeight / 2);
            path.lineTo(mWidth / 2, mHeight);
            path.close();
            canvas.drawPath(path, mPaint);
        }
    }

}
