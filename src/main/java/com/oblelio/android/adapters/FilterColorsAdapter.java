/*
 * Adapts a FilterColorsAdapterPayload for a color filter spinner, with an "All" row added at
 * position 0. Payload item n appears at position n + 1. getView draws a FilterColorView for the
 * item's color, and indexOf maps a stored FilterPreferencesPayload back to its row.
 */
package com.oblelio.android.adapters;

import android.view.View;
import android.view.ViewGroup;

import com.oblelio.android.JTApp;
import com.oblelio.android.R;
import com.oblelio.android.api.responses.Filters;
import com.oblelio.android.payload.FilterColorsAdapterPayload;
import com.oblelio.android.payload.FilterPreferencesPayload;
import com.oblelio.android.views.FilterColorView;

public class FilterColorsAdapter extends BaseFilterSpinnerAdapter {
    private static final FilterColorsAdapterPayload.Item ALL;
    
    static {
        // Created in a static initializer from a string resource fetched through
        // JTApp.getInstance(), so the application object must exist before this class loads.
        ALL = new FilterColorsAdapterPayload.Item(JTApp.getInstance().getString(R.string.filter_all), null);
    }
    
    private final FilterColorsAdapterPayload payload;
    
    public FilterColorsAdapter(FilterColorsAdapterPayload payload) {
        this.payload = payload;
    }
    
    @Override
    public int getCount() {
        return payload.getItemCount() + 1;
    }
    
    @Override
    public FilterColorsAdapterPayload.Item getItem(int position) {
        // Position 0 is the shared ALL item; position 3, for example, reads payload item 2.
        return position == 0 ? ALL : payload.getItem(position - 1);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FilterColorView v = (FilterColorView) convertView;
        if (v == null) {
            v = new FilterColorView(parent.getContext());
        }
        
        // A recycled view is reused as it is and only its color is replaced, so any state a
        // FilterColorView keeps from an earlier row must be reset by setColor.
        v.setColor(getItem(position).color);
        
        return v;
    }
    
    @Override
    protected String getDropDownLabel(int position) {
        return getItem(position).label;
    }
    
    @Override
    public int indexOf(FilterPreferencesPayload filterPreference) {
        Filters.Color color = filterPreference.color;
        // A preference color that matches ALL's null-built value by reference gives 0. A color
        // found in the payload gives its payload position plus one. A color the payload lacks
        // gives -1.
        return color == ALL.color ? 0 : payload.contains(color) ? payload.getItemPosition(color) + 1 : -1;
    }
}
