/*
 * Feeds a ListView from a list of string maps, each either a section header or a dated entry.
 * getItemViewType sorts each row by its "type" key, and getViewTypeCount, isEnabled and getView
 * all rely on that to pick one of two row layouts and to make headers unclickable. Header rows
 * show only the title, and entry rows also show "day/month".
 */
package co.zallaza.quiz.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.zallaza.quiz.politiquiz.AndroidApplication;
import co.zallaza.quiz.politiquiz.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CalendarListAdapter extends BaseAdapter {

    public static final String TAG = "CALENDAR_ADAPTER";

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Each map must hold a "type" key, because getItemViewType calls equals on it and a missing
     * key throws NullPointerException. The list itself may be null, which getCount reports as zero
     * rows.
     */
    private ArrayList<HashMap<String, String>> mCalendarList;
    private Typeface mHeadingFont;
    private Typeface mTextFont;

    public CalendarListAdapter(Context c, ArrayList<HashMap<String, String>> calendarList, AndroidApplication application) {
        mContext = c;
        mInflater = LayoutInflater.from(mContext);
        mCalendarList = calendarList;
        mHeadingFont = Typeface.createFromAsset(application.getAssets(), c.getString(R.string.font_special));
        mTextFont = Typeface.createFromAsset(application.getAssets(), c.getString(R.string.font_regular));
    }

    public int getCount() {
        int total = 0;
        if (mCalendarList != null) {
            total = mCalendarList.size();
        }
        return total;
    }

    public Object getItem(int position) {
        return mCalendarList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two values getItemViewType returns (0 and 1), so the ListView keeps recycled
        // header and entry views in separate pools.
        return 2;
    }

    public int getItemViewType(int position) {
        // Only the exact string "header" gives 0, and every other type value gives 1.
        return mCalendarList.get(position).get("type").equals("header") ? 0 : 1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the ListView ask isEnabled for each row.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows (type 0) are disabled, so they cannot be clicked or selected.
        return getItemViewType(position) == 1 ? true : false;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        HashMap<String,String> hs = mCalendarList.get(position);
        int viewType = getItemViewType(position);

        // A recycled convertView comes from the pool for the same view type, so it already has the
        // right layout and only new rows are inflated.
        if (v == null) {
            if (viewType == 0)
                v = mInflater.inflate(R.layout.listview_calendar_header, null);
            else
                v = mInflater.inflate(R.layout.listview_calendar_item, null);
        }

        if (viewType == 0) {
            TextView tv = (TextView) v.findViewById(R.id.title);
            tv.setText(hs.get("title"));
            tv.setTypeface(mHeadingFont);
        }
        else {
            TextView tv = (TextView) v.findViewById(R.id.title);
            tv.setText(hs.get("title"));
            tv.setTypeface(mHeadingFont);
            tv = (TextView) v.findViewById(R.id.date_text);
            // For day "7" and month "9" this shows "7/9", with the stored strings used as they are
            // and no padding.
            tv.setText(hs.get("day") + "/"+hs.get("month"));
            tv.setTypeface(mHeadingFont);
        }

        return v;
    }
}
