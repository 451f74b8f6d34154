/*
 * Draws a button as a colored rectangle at the FXManager's rectangle, with its name centered in
 * the saved rectangle. Both are drawn at the FXManager's alpha, which is initialized in the HIDDEN
 * state, and every draw ends by passing the canvas to FXManager.checkTransitions.
 */
package co.zallaza.quiz.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import co.zallaza.quiz.politiquiz.R;
import co.zallaza.quiz.util.FXManager;
import co.zallaza.quiz.util.Util;

public class LongButton extends View {
	
	private final Paint paintNormal;
	private String name;
	private RectF rectSaved;
	private int index;
	private FXManager fxManager;
	private Typeface font;
	private int color;

	public LongButton(Context context) {
		super(context);
		
		font = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_regular));
		paintNormal = new Paint();
		paintNormal.setStyle(Paint.Style.FILL);
		paintNormal.setTextSize(context.getResources().getDimension(R.dimen.long_button_font_size));
		paintNormal.setTypeface(font);
	
		paintNormal.setFlags(Paint.ANTI_ALIAS_FLAG);
		
		fxManager = new FXManager(this);
		fxManager.initAlphaState(FXManager.STATE_ALPHA.HIDDEN);
		
		setWillNotDraw(false);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		paintNormal.setColor(color);
		// Set again after each setColor, which would otherwise replace it with the color's own
		// alpha.
		paintNormal.setAlpha(fxManager.getAlpha());
		canvas.drawRect(fxManager.getRect(),paintNormal);

		paintNormal.setColor(getResources().getColor(R.color.home_title_color));
		paintNormal.setAlpha(fxManager.getAlpha());
		// The text is centered in rectSaved, not in the FXManager rectangle, so it stays in place
		// while the background rectangle follows the FXManager.
		Util.drawTextInCenter(name, 
							  rectSaved, 
							  paintNormal,
							  canvas);

		fxManager.checkTransitions(canvas);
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

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int value) {
		this.index = value;
	}

	/**
	 * This is the background rectangle's color; the text uses the home title color resource.
	 */
	public void setColor(int value) {
		this.color = value;	
	}		
}
