package co.zallaza.quiz.util;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

/**
 * Wraps a spinner adapter and puts a prompt row at position 0. The prompt has no item, so
 * getSelectedItem() is null until the player picks a row, and the real rows move down by one.
 * In the dropdown the prompt row is empty and disabled, so it can't be picked.
 */
public class NothingSelectedSpinnerAdapter implements SpinnerAdapter, ListAdapter {

    // Rows added before the wrapped ones
    protected static final int EXTRA = 1;

    protected SpinnerAdapter adapter;
    protected Context context;
    protected int nothingSelectedLayout;
    protected int textColor;
    protected String prompt;
    protected LayoutInflater layoutInflater;

    public NothingSelectedSpinnerAdapter(SpinnerAdapter adapter, int nothingSelectedLayout, Context context, int textColor, String prompt) {
        this.adapter = adapter;
        this.context = context;
        this.nothingSelectedLayout = nothingSelectedLayout;
        this.textColor = textColor;
        this.prompt = prompt;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The recycled view may be the prompt row or a wrapped row, so it is never passed on.
        if (position == 0) {
            return getNothingSelectedView(parent);
        }
        return adapter.getView(position - EXTRA, null, parent);
    }

    /**
     * The closed spinner's row while nothing is picked: the layout's TextView shows the prompt.
     */
    protected View getNothingSelectedView(ViewGroup parent) {
        View row = layoutInflater.inflate(nothingSelectedLayout, parent, false);
        TextView tv = row instanceof TextView ? (TextView) row : (TextView) row.findViewById(android.R.id.text1);
        tv.setText(prompt);
        tv.setTextColor(textColor);
        return row;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The prompt is not a choice: an empty view of no height takes its place in the list.
        if (position == 0) {
            return new View(context);
        }
        return adapter.getDropDownView(position - EXTRA, null, parent);
    }

    @Override
    public int getCount() {
        int count = adapter.getCount();
        return count == 0 ? 0 : count + EXTRA;
    }

    @Override
    public Object getItem(int position) {
        return position == 0 ? null : adapter.getItem(position - EXTRA);
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Spinner accepts only adapters with a single view type.
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position >= EXTRA ? adapter.getItemId(position - EXTRA) : position - EXTRA;
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public boolean isEmpty() {
        return adapter.isEmpty();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // The prompt row can't be picked from the dropdown.
        return position != 0;
    }
}
