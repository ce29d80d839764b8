package com.oblelio.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.oblelio.android.R;
import com.oblelio.android.payload.FilterPreferencesPayload;

public abstract class BaseFilterSpinnerAdapter extends BaseAdapter {

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView v = (TextView) convertView;
        if (v == null) {
            v = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filter_choice, parent, false);
        }
        v.setText(getDropDownLabel(position));
        return v;
    }

    protected abstract String getDropDownLabel(int position);

    public abstract int indexOf(FilterPreferencesPayload filterPreference);
}
