/*
 * Backs a department filter spinner with a FilterDepartmentsAdapterPayload and places a synthetic
 * "All" choice in front of the payload's departments. Every adapter position above 0 maps to
 * payload position minus one. Rows are drawn as FilterDepartmentView instances whose department is
 * set from the item. indexOf finds the row that matches a FilterPreferencesPayload's department.
 */
package com.oblelio.android.adapters;

import android.view.View;
import android.view.ViewGroup;

import com.oblelio.android.JTApp;
import com.oblelio.android.R;
import com.oblelio.android.api.responses.Filters;
import com.oblelio.android.payload.FilterDepartmentsAdapterPayload;
import com.oblelio.android.payload.FilterPreferencesPayload;
import com.oblelio.android.views.FilterDepartmentView;

public class FilterDepartmentsAdapter extends BaseFilterSpinnerAdapter {
    private static final FilterDepartmentsAdapterPayload.Item ALL;
    
    static {
        // Resolved once, when the class loads, through the application singleton, and shared by
        // every instance of this adapter.
        ALL = new FilterDepartmentsAdapterPayload.Item(JTApp.getInstance().getString(R.string.filter_all), null);
    }
    
    private final FilterDepartmentsAdapterPayload payload;
    
    public FilterDepartmentsAdapter(FilterDepartmentsAdapterPayload payload) {
        this.payload = payload;
    }
    
    @Override
    public int getCount() {
        return payload.getItemCount() + 1;
    }
    
    @Override
    public FilterDepartmentsAdapterPayload.Item getItem(int position) {
        // Shifts past the "All" row: adapter position 1 returns payload item 0.
        return position == 0 ? ALL : payload.getItem(position - 1);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FilterDepartmentView v = (FilterDepartmentView) convertView;
        // With no view to recycle, a new FilterDepartmentView is created from the parent's
        // context; otherwise the old view only gets a new department.
        if (v == null) {
            v = new FilterDepartmentView(parent.getContext());
        }
        
        v.setDepartment(getItem(position).department);
        
        return v;
    }
    
    @Override
    protected String getDropDownLabel(int position) {
        return getItem(position).label;
    }
    
    @Override
    public int indexOf(FilterPreferencesPayload filterPreference) {
        Filters.Department department = filterPreference.department;
        // The department is compared by reference with ALL's, which was built from null, to choose
        // row 0. A department found at payload position 4 maps to row 5, and a department that is
        // not found returns -1.
        return department == ALL.department ? 0 : payload.contains(department) ? payload.getItemPosition(department) + 1 : -1;
    }
}
