/*
 * Draws a category tile inside the rectangle kept by its FXManager: first a solid block in the
 * category's main colour, then the upper-cased name, then the logo, and last any pending FXManager
 * transition. The caller must set the name, logo, both offsets and colorIndex before the first
 * draw, since onDraw uses them directly. The FXManager is built on this view and starts in the
 * SHOWN alpha state, and its alpha fades the text and logo but not the block.
 */
package co.zallaza.quiz.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import co.zallaza.quiz.politiquiz.R;
import co.zallaza.quiz.util.FXManager;
import co.zallaza.quiz.util.Util;

public class CategoryView extends View {
    private Paint paint;
    private RectF rectSaved;
    private Bitmap logo;
    private int colorIndex;
    private PointF offset_text;
    private PointF offset_bitmaps;
    private FXManager fxManager;
    private String name;
    private String categoryIndex;
    private boolean horizontalAlignment;

    public CategoryView(Context context) {
        super(context);
        // true by default, so the name is drawn LEFT-aligned beside the logo unless a caller turns
        // it off.
        this.horizontalAlignment = true;
        this.paint = new Paint();
        this.paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        this.paint.setTextSize(context.getResources().getDimension(R.dimen.category_name_font_size));
        this.paint.setTypeface(Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_regular)));
        fxManager = new FXManager(this);
        fxManager.initAlphaState(FXManager.STATE_ALPHA.SHOWN);
        // Without this, a plain View skips onDraw.
        setWillNotDraw(false);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // colorIndex picks one of the eight rows of Util.getCategoryColors; column 0 is the main
        // colour. Values from 8 up overflow the array, so callers can wrap the index with
        // getColorIndexFromCategoryColors (for example 10 % 8 = 2).
        paint.setColor(Util.getCategoryColors(this.getContext())[colorIndex][0]);
        // Forces the block to be fully opaque, whatever alpha the colour resource or the last text
        // draw left on the shared paint.
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(getFxManager().getRect(), paint);
        paint.setColor(getResources().getColor(R.color.home_title_color));
        // Set after setColor, because setColor also replaces the alpha.
        paint.setAlpha(getFxManager().getAlpha());
        paint.setStyle(Paint.Style.FILL);
        // With Util's LEFT mode the text starts at the tile's centre plus the offset, so it sits
        // to the right of centre. CENTER centres it around the offset.
        if (!horizontalAlignment) {
            Util.drawTextInCenterWithOffset(name.toUpperCase(), getFxManager().getRect(), offset_text, paint, canvas, this.getContext(), Util.DRAW_TEXT_ALIGNMENT.CENTER);
        } else {
            Util.drawTextInCenterWithOffset(name.toUpperCase(), getFxManager().getRect(), offset_text, paint, canvas, this.getContext(), Util.DRAW_TEXT_ALIGNMENT.LEFT);
        }
        // Uses the same paint, so the logo shares the text's FXManager alpha. Offsets are in dp:
        // an x of 10 moves it 20 px at density 2.
        Util.drawBitmapInCenterWithOffset(logo, getFxManager().getRect(), offset_bitmaps, paint, canvas, this.getContext());
        // Last, so any transition effect is drawn on top of the tile.
        fxManager.checkTransitions(canvas);
    }

    public Paint getPaint() {
        return paint;
    }

    public RectF getRectSaved() {
        return rectSaved;
    }

    public void setRectSaved(RectF value) {
        rectSaved = value;
    }

    public Bitmap getLogo() {
        return logo;
    }

    public void setLogo(Bitmap value) {
        logo = value;
    }

    public FXManager getFxManager() {
        return fxManager;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    public String getCategoryIndex() {
        return categoryIndex;
    }

    public void setCategoryIndex(String value) {
        categoryIndex = value;
    }

    public void setOffset_text(PointF value) {
        offset_text = value;
    }

    public void setOffset_bitmap(PointF value) {
        offset_bitmaps = value;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    public void setColorIndex(int value) {
        colorIndex = value;
    }

    public void setHorizontalAlignment(boolean value) {
        horizontalAlignment = value;
    }
}
