/*
 * Shows the first numberOfCategorys categories as colored tiles, each with an uppercase name and a
 * logo. The constructor reads category ids from DB and names and logo file names from
 * AndroidApplication.categories. It decodes each logo from the app's files/images directory, picks
 * a color index and stores all of it in maps keyed by list position. getView only reads those maps
 * and applies them through a ViewHolder kept on each row. clear() sets the count to zero, so the
 * list shows no rows but keeps the cached data.
 */
package co.zallaza.quiz.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.zallaza.quiz.politiquiz.AndroidApplication;
import co.zallaza.quiz.politiquiz.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryListAdapter extends BaseAdapter {

    private Context ctx;
    private AndroidApplication application;
    private JSONArray ids;
    private JSONObject categoryNames;
    private Typeface font;
    /**
     * Rows of colors addressed by a color index, and getView uses entry 0 of the chosen row as the
     * tile background.
     */
    private int[][] categoryColors;
    private int layout;
    private int category_height;
    /**
     * Row count, and also the number of positions preloaded in the constructor, so every position
     * getView sees must be below the value given there.
     */
    private int numberOfCategorys;

    /**
     * Position-keyed caches filled once in the constructor; getView only looks up get(position)
     * and never loads data itself.
     */
    HashMap<Integer, String> categorysIndex;
    HashMap<Integer, String> names;
    HashMap<Integer, Bitmap> bitmaps;
    HashMap<Integer, Integer> colors;

    /**
     * Only lowers the count and keeps the caches; the list redraws once the adapter's
     * notifyDataSetChanged is called.
     */
    public void clear() {
        numberOfCategorys = 0;
    }

    // Constructor
    public CategoryListAdapter(Context ctx, int layout, AndroidApplication application, int category_height, int numberOfCategorys) {
        this.application = application;
        this.ctx = ctx;
        this.ids = DB.getCategoryIds(application);
        this.categoryNames = AndroidApplication.categories.optJSONObject("category_names");
        this.font = Typeface.createFromAsset(application.getAssets(), ctx.getString(R.string.font_regular));
        this.categoryColors = Util.getCategoryColors(ctx);
        this.layout = layout;
        this.category_height = category_height;
        this.numberOfCategorys = numberOfCategorys;

        // Preload category bitmaps and calculate color for list
        categorysIndex = new HashMap<>();
        names = new HashMap<>();
        bitmaps = new HashMap<>();
        colors = new HashMap<>();

        // Every logo is decoded here, up front and on the calling thread, so scrolling never reads
        // files.
        for (int i = 0; i < numberOfCategorys; i++) {
            // optString returns an empty string instead of throwing when ids has fewer entries
            // than numberOfCategorys.
            String categoryIndex = this.ids.optString(i);
            String name = categoryNames.optString(categoryIndex).toUpperCase();
            String logo = AndroidApplication.categories.optJSONObject("category_home_logos").optString(categoryIndex);
            String filePath = this.application.getFilesDir().getAbsolutePath()+"/images/"+logo;
            // decodeFile returns null for a missing or unreadable file, and that tile then shows
            // no image.
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            // The color depends on both the total count and the position, so the same category can
            // get a different color when the count changes.
            int colorIndex = Util.getColorIndexFromMatrix(numberOfCategorys-1,i);
            categorysIndex.put(i, categoryIndex);
            names.put(i, name);
            bitmaps.put(i,bitmap);
            colors.put(i,colorIndex);
        }
    }

    public int getCount() {
        return numberOfCategorys;
    }

    public Object getItem(int position) {
        // Returns the position itself, not category data, so callers find the category id through
        // categorysIndex.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        try {

            ViewHolder viewHolder;
            if (v == null) {
                LayoutInflater inflater = LayoutInflater.from(ctx);
                v = inflater.inflate(this.layout, null);

                // A new holder gets this position's data through its constructor, and the recycled
                // branch below overwrites the same four fields so a reused row never shows another
                // position's data.
                viewHolder = new ViewHolder(categorysIndex.get(position), colors.get(position), names.get(position), bitmaps.get(position));

                viewHolder.layout = (LinearLayout) v.findViewById(R.id.category_layout);
                viewHolder.textView = (TextView) v.findViewById(R.id.category_name);
                viewHolder.image = (ImageView) v.findViewById(R.id.category_image);

                v.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) v.getTag();
                viewHolder.categoryIndex = categorysIndex.get(position);
                viewHolder.colorIndex = colors.get(position);
                viewHolder.name = names.get(position);
                viewHolder.logo = bitmaps.get(position);
            }
            // The fixed pixel height given to the constructor is set again on every bind, as
            // layout params and as minimum height.
            viewHolder.layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, this.category_height));
            viewHolder.layout.setMinimumHeight(this.category_height);
            // An index outside the color matrix throws ArrayIndexOutOfBoundsException, which the
            // catch below logs.
            viewHolder.layout.setBackgroundColor(this.categoryColors[viewHolder.colorIndex][0]);
            viewHolder.textView.setTypeface(this.font);
            viewHolder.textView.setText(viewHolder.name);
            viewHolder.image.setImageBitmap(viewHolder.logo);


        } catch (Exception e){
            // Any failure while binding is only logged, and the view is still returned, possibly
            // only partly bound.
            e.printStackTrace();
        }

        return v;
    }

    /**
     * Holds the three child views found once with findViewById plus this position's data, and is
     * stored as the row's tag so a recycled row skips those lookups.
     */
    public static class ViewHolder {
        public String categoryIndex;
        public int colorIndex;
        public String name;
        public Bitmap logo;
        public LinearLayout layout;
        public TextView textView;
        public ImageView image;
        public ViewHolder(String categoryIndex, int colorIndex, String name, Bitmap logo) {
            this.logo = logo;
            this.categoryIndex = categoryIndex;
            this.name = name;
            this.colorIndex = colorIndex;
        }
    }

}
