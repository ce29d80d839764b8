/*
 * Feeds a brand filter spinner from a FilterBrandsAdapterPayload and puts a synthetic "All" entry
 * at position 0, ahead of the payload's items. Every other adapter position is therefore the
 * payload index plus one. getItem, getView and getDropDownLabel all read through that offset.
 * indexOf turns a saved FilterPreferencesPayload back into a spinner position so a stored
 * selection can be restored.
 */
package com.oblelio.android.adapters;

import android.view.View;
import android.view.ViewGroup;

import com.oblelio.android.JTApp;
import com.oblelio.android.R;
import com.oblelio.android.api.responses.Filters;
import com.oblelio.android.payload.FilterBrandsAdapterPayload;
import com.oblelio.android.payload.FilterPreferencesPayload;
import com.oblelio.android.views.FilterBrandView;

public class FilterBrandsAdapter extends BaseFilterSpinnerAdapter {
    private static final FilterBrandsAdapterPayload.Item ALL;
    
    static {
        // Built once, when the class loads, from the app instance's string resource, so
        // JTApp.getInstance() must already return the running app before this adapter class is
        // first used.
        ALL = new FilterBrandsAdapterPayload.Item(JTApp.getInstance().getString(R.string.filter_all), null);
    }
    
    private final FilterBrandsAdapterPayload payload;
    
    public FilterBrandsAdapter(FilterBrandsAdapterPayload payload) {
        this.payload = payload;
    }
    
    @Override
    public int getCount() {
        // The extra 1 counts the "All" row, so an empty payload still yields a count of 1.
        return payload.getItemCount() + 1;
    }
    
    @Override
    public FilterBrandsAdapterPayload.Item getItem(int position) {
        return position == 0 ? ALL : payload.getItem(position - 1);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FilterBrandView v = (FilterBrandView) convertView;
        if (v == null) {
            v = new FilterBrandView(parent.getContext());
        }
        
        v.setBrand(getItem(position).brand);
        
        return v;
    }
    
    @Override
    protected String getDropDownLabel(int position) {
        return getItem(position).label;
    }
    
    @Override
    public int indexOf(FilterPreferencesPayload filterPreference) {
        Filters.Brand brand = filterPreference.brand;
        // A brand that is the same reference as ALL's own value (ALL is built with null) selects
        // 0. A brand that the payload holds at index 2 selects 3. Any other brand yields -1.
        return brand == ALL.brand ? 0 : payload.contains(brand) ? payload.getItemPosition(brand) + 1 : -1;
    }
}
