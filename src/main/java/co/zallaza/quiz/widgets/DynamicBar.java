/*
 * Draws a rectangle in a chosen color at the FXManager's rectangle and centers a profile or
 * page-back bitmap in it. In any state but BACK it also draws a challenges label. Both paints take
 * their alpha from the FXManager, and each draw ends by passing the canvas to
 * FXManager.checkTransitions.
 */
package co.zallaza.quiz.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import co.zallaza.quiz.politiquiz.R;
import co.zallaza.quiz.util.FXManager;
import co.zallaza.quiz.util.Util;

public class DynamicBar extends View {

	public enum STATE { PROFILE, BACK };
	private STATE state;
	
	private RectF rect;
	private RectF rectSaved;
	private String challenges;
	private FXManager fxManager;
	private int backgroundColor;

	/**
	 * Field initializers run after the superclass constructor, so getResources() is usable here.
	 */
	private Bitmap profileImage = BitmapFactory.decodeResource(getResources(), R.drawable.profile);
	private Bitmap pagebackImage = BitmapFactory.decodeResource(getResources(), R.drawable.pageback_home);
	private Paint paint = new Paint();

	public DynamicBar(Context context) {
		super(context);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(context.getResources().getDimension(R.dimen.challenges_font_size));
		paint.setTypeface(Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_regular)));
		fxManager = new FXManager(this);
		fxManager.initAlphaState(FXManager.STATE_ALPHA.SHOWN);
		state = STATE.PROFILE;
		setWillNotDraw(false);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		Bitmap image;
		
		if (state == STATE.PROFILE)
			image = profileImage;
		else
			image = pagebackImage;
		RectF rect = fxManager.getRect();
		
		paint.setColor(backgroundColor);
		// Comes after setColor, which would otherwise overwrite the alpha with the color's own.
		paint.setAlpha(fxManager.getAlpha());
		canvas.drawRect(rect, paint);
		// Centered with integer halves: a rectangle from 0 to 200 and a 51-pixel image give x =
		// 100 - 25 = 75.
		canvas.drawBitmap(image, 
						  rect.left + rect.width() / 2 - image.getWidth() / 2, 
						  rect.top + rect.height() / 2 - image.getHeight() / 2, 
						  paint);
		
		if (state != DynamicBar.STATE.BACK) {
			paint.setColor(getContext().getResources().getColor(R.color.home_challenges_label_color));
			paint.setAlpha(fxManager.getAlpha());
			// challenges is read for its length, so it must be set before drawing in a state other
			// than BACK; "12" gives the offset (-18, -11).
			Util.drawTextInCenterWithOffset(challenges, 
										rect, 
										new PointF(-10 - (challenges.length() * 4), -11), 
										paint, 
										canvas, 
										getContext(), 
										Util.DRAW_TEXT_ALIGNMENT.CENTER);
		}
		
		fxManager.checkTransitions(canvas);
	}

	public STATE getState() {
		return state;
	}

	public void setState(STATE value) {
		this.state = value;
	}

	public RectF getRect() {
		return rect;
	}

	public void setRect(RectF value) {
		this.rect = value;
	}

	public RectF getRectSaved() {
		return rectSaved;
	}

	public void setRectSaved(RectF value) {
		this.rectSaved = value;
	}
	
	public FXManager getFxManager() {
		return fxManager;
	}

	public void setChallenges(String value) {
		this.challenges = value;
		}

	/**
	 * A top of 400 and a height of 80 give 400 - 100 = 300; rectSaved must be set first.
	 */
	public float getExpansionBound() {
		return (rectSaved.top - (rectSaved.height() * 1.25f));
	}

	/**
	 * Overrides View.setBackgroundColor: the color feeds only the drawn rectangle, and no view
	 * background is set.
	 */
	public void setBackgroundColor(int value) {
		this.backgroundColor = value;
	}
}
