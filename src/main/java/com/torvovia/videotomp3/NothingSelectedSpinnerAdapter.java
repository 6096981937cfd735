/*
 * Wraps another spinner adapter and adds one placeholder row at position 0, which is shown while
 * nothing has been chosen. Every later position p is served by the wrapped adapter at p - EXTRA,
 * so position 3 reads wrapped item 2. The placeholder gets its own view type, the last one, and is
 * never enabled, so it cannot be picked from the dropdown. Observers, stable ids and emptiness
 * come straight from the wrapped adapter.
 */
package com.torvovia.videotomp3;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

public class NothingSelectedSpinnerAdapter implements SpinnerAdapter,
        ListAdapter {
    /**
     * Number of rows placed before the wrapped items; every index shift and the extra view type
     * use it.
     */
    protected static final int EXTRA = 1;
    protected SpinnerAdapter adapter;
    protected Context context;
    protected int nothingSelectedLayout;
    protected int nothingSelectedDropdownLayout;
    protected LayoutInflater layoutInflater;
    protected String nothingvalue_;

    public NothingSelectedSpinnerAdapter(SpinnerAdapter spinnerAdapter,
                                         int nothingSelectedLayout, Context context) {
        // Passing -1 as the dropdown layout makes position 0 an empty View in the dropdown, and
        // the placeholder text is empty.
        this(spinnerAdapter, nothingSelectedLayout, -1, "", context);
    }

    public NothingSelectedSpinnerAdapter(SpinnerAdapter spinnerAdapter,
                                         int nothingSelectedLayout, int nothingSelectedDropdownLayout, String nothingvalue,
                                         Context context) {
        this.adapter = spinnerAdapter;
        this.context = context;
        this.nothingSelectedLayout = nothingSelectedLayout;
        this.nothingSelectedDropdownLayout = nothingSelectedDropdownLayout;
        this.nothingvalue_ = nothingvalue;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // This provides the View for the Selected Item in the Spinner, not
        // the dropdown (unless dropdownView is not set).
        if (position == 0) {
            return getNothingSelectedView(parent);
        }
        return adapter.getView(position - EXTRA, null, parent); // Could re-use
        // the convertView if
        // possible, use
        // setTag...
    }

    /**
     * Override this method to customize the view shown while nothing is
     * selected.
     */
    protected View getNothingSelectedView(ViewGroup parent) {
        View v = layoutInflater.inflate(nothingSelectedLayout, parent, false);
        // The layout must contain a TextView with id ntextView1; otherwise tv is null and setText
        // throws.
        TextView tv = (TextView) v.findViewById(R.id.ntextView1);
        tv.setText(nothingvalue_);
        return v;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            // -1 means no dropdown layout was given, so a bare View still fills the row at
            // position 0.
            return nothingSelectedDropdownLayout == -1 ? new View(context)
                    : getNothingSelectedDropdownView(parent);
        }
        // Could re-use the convertView if possible.
        return adapter.getDropDownView(position - EXTRA, null, parent);
    }

    /**
     * Override this method to customize the dropdown entry shown for the
     * nothing-selected position.
     */
    protected View getNothingSelectedDropdownView(ViewGroup parent) {
        return layoutInflater.inflate(nothingSelectedDropdownLayout, parent,
                false);
    }

    @Override
    public int getCount() {
        int count = adapter.getCount();
        // An empty wrapped adapter yields 0 rather than 1, so the placeholder never appears on its
        // own; with 4 wrapped items the count is 5.
        return count == 0 ? 0 : count + EXTRA;
    }

    @Override
    public Object getItem(int position) {
        return position == 0 ? null : adapter.getItem(position - EXTRA);
    }

    @Override
    public int getItemViewType(int position) {
        // The placeholder takes the highest type index. If the wrapped adapter has 2 types,
        // getViewTypeCount returns 3 and position 0 gets type 2, which the wrapped adapter never
        // uses.
        return position == 0 ? getViewTypeCount() - 1 : adapter
                .getItemViewType(position - EXTRA);
    }

    @Override
    public int getViewTypeCount() {
        return adapter.getViewTypeCount() + EXTRA; // Add an extra
        // viewType
    }

    @Override
    public long getItemId(int position) {
        return adapter.getItemId(position - EXTRA);
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public boolean isEmpty() {
        // Follows the wrapped adapter, so the placeholder row alone does not make this adapter
        // non-empty, which matches getCount.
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
        // Returns false because position 0 is disabled, so the list asks isEnabled for each row.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only the placeholder is disabled; every wrapped row counts as enabled, whatever the
        // wrapped adapter reports.
        return position != 0;
    }
}
