/*
 * Feeds a ListView of play history built from string maps. Rows of type header show a section
 * title, and every other row shows a category logo, a color band, a title and a name. The
 * constructor decodes each distinct category's logo from the app's files directory and keeps it in
 * a map, so getView only looks bitmaps up. Only rows of type challenge accept clicks.
 */
package co.zallaza.quiz.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.zallaza.quiz.politiquiz.AndroidApplication;
import co.zallaza.quiz.politiquiz.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class HistoryListAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<HashMap<String, String>> mHistory;
    /**
     * Category id to decoded logo. A category with no logo entry, or whose lookup threw, has no
     * key. A failed decode stores null.
     */
    private HashMap<String, Bitmap> bitmaps;
    private AndroidApplication mApplication;
    private Typeface mHeadingFont;
    private Typeface mTextFont;

    static final public String TAG = "HISTORY_LIST_ADAPTER";

    public HistoryListAdapter(Context c, ArrayList<HashMap<String, String>> history, AndroidApplication application) {
        mContext = c;
        mInflater = LayoutInflater.from(mContext);
        mHistory = history;
        mHeadingFont = Typeface.createFromAsset(application.getAssets(), c.getString(R.string.font_special));
        mTextFont = Typeface.createFromAsset(application.getAssets(), c.getString(R.string.font_regular));
        mApplication = application;

        // Logo files live in the images folder of the app's private files directory, named by the
        // category_history_logos object of the shared categories JSON.
        File prefixDir = c.getFilesDir();

        bitmaps = new HashMap<>();
        for(HashMap<String, String> his : history) {
            String categoryId = his.get("category");
            // Categories already in the map are skipped, so a repeated category does not decode
            // its file again.
            if(!bitmaps.containsKey(categoryId)) {
                try {
                    JSONObject logos = AndroidApplication.categories.getJSONObject("category_history_logos");
                    if(logos.has(categoryId)) {
                        String logoFn = AndroidApplication.categories.getJSONObject("category_history_logos").getString(categoryId);
                        String logoPath = prefixDir.getAbsolutePath() + "/images/" + logoFn;
                        Bitmap bitmap = BitmapFactory.decodeFile(logoPath);
                        bitmaps.put(categoryId, bitmap);
                    }
                } catch (Exception e) {
                    // The error is logged and only that category goes without a logo.
                    Log.e(TAG, "Loading category home ", e);
                }
            }
        }

    }

    public int getCount() {
        int total = 0;

        if (mHistory != null) {
            total = mHistory.size();
        }
        return total;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every entry needs a type value, or this call throws.
        return mHistory.get(position).get("type").equals("challenge");
    }

    public Object getItem(int position) {
        return mHistory.get(position);
    }

    @Override
    public int getViewTypeCount() {
        // With two view types, the list passes getView only recycled views of the same layout,
        // which the inflate-when-null branch below relies on.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return mHistory.get(position).get("type").equals("header") ? 0 : 1;
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View v = view;

        HashMap<String, String> hs = mHistory.get(position);
        int viewType = getItemViewType(position);

        if (v == null) {
            if(viewType == 0) {
                v = mInflater.inflate(R.layout.listview_calendar_header, null);
            } else {
                v = mInflater.inflate(R.layout.listview_history_item, null);
            }
        }
        if (viewType == 0) {
            final TextView title = (TextView) v.findViewById(R.id.title);
            title.setText(hs.get("title"));
            // getDimension returns pixels; dividing by density turns the resource back into a dp
            // number, which is then applied as sp so the user's font scale still counts.
            title.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                mContext.getResources().getDimension(R.dimen.generic_header_font_size) / mContext.getResources().getDisplayMetrics().density);
            title.setTypeface(mHeadingFont);
            title.setBackgroundColor(mContext.getResources().getColor(R.color.profile_navigation_header_background_color));
            title.setTextColor(mContext.getResources().getColor(R.color.profile_navigation_header_title_color));
        } else {
            String category = hs.get("category");
            ImageView categoryImage = (ImageView) v.findViewById(R.id.category_image);
            View colorBackground = v.findViewById(R.id.background);
            // Theme numbers are 1-based, so subtracting one gives a 0-based value. Together with
            // the category count minus one, Util.getColorIndexFromMatrix picks the matrix row, and
            // column 0 supplies the color.
            int themeNumber = mApplication.getCategoryThemeNumber(category) - 1;
            int numColorChoices = DB.getCategoryIds(mApplication).length() - 1;
            int[][] colorMatrix = Util.getCategoryColors(mContext);
            int colorIndex = Util.getColorIndexFromMatrix(numColorChoices, themeNumber);
            int color = colorMatrix[colorIndex][0];

            // A category without a loaded logo passes null, which clears any image left on a
            // recycled row.
            categoryImage.setImageBitmap(bitmaps.get(category));
            colorBackground.setBackgroundColor(color);

            final TextView titleView = (TextView) v.findViewById(R.id.title);
            titleView.setText(hs.get("title"));
            titleView.setTypeface(mTextFont);

            final TextView nameView = (TextView) v.findViewById(R.id.name);
            nameView.setText(hs.get("name"));
            nameView.setTypeface(mHeadingFont);
        }

        return v;
    }
}
