/*
 * Presents a list of strings in a Spinner, placing a hint row at position 0 ahead of the values.
 * The hint text is the hint string run through a format string, and both come from resource ids.
 * The closed spinner and the drop-down share setupView and differ only in the layout they inflate,
 * which also decides the hint's color. indexOf converts a stored string back to a spinner
 * position, falling back to the hint row.
 */
package com.oblelio.android.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.oblelio.android.R;
import com.oblelio.android.utils.StringHelper;

import java.util.List;

/**
 * Note below that, we do some silliness to bind the text view to a view holder object in order to avoid doing this lookup every time
 */

public class HintingStringSpinnerAdapter implements SpinnerAdapter {
    /**
     * Returned by getItemViewType, but only setupView uses them, to tell the hint row from the
     * value rows.
     */
    private static final int ITEM_VIEW_TYPE_HINT = 0;
    private static final int ITEM_VIEW_TYPE_VALUE = 1;
    
    private final String hint;
    private final String hintFormat;
    private final List<String> backingList;
    
    public HintingStringSpinnerAdapter(Context context, int hintFormatResId, int hintResId, int arrayResId) {
        // Loads the values from a string-array resource and hands them to the list-based
        // constructor.
        this(context, hintFormatResId, hintResId, StringHelper.arrayToList(context.getResources().getStringArray(arrayResId)));
    }
    
    public HintingStringSpinnerAdapter(Context context, int hintFormatResId, int hintResId, List<String> list) {
        // A resource id of 0 means "not supplied" and yields an empty string, so String.format
        // later receives an empty format and produces empty hint text.
        hintFormat = hintFormatResId != 0 ? context.getString(hintFormatResId) : "";
        hint = hintResId != 0 ? context.getString(hintResId) : "";
        backingList = list;
    }
    
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return setupView(position, convertView, parent, R.layout.item_spinner);
    }
    
    @Override
    public int getCount() {
        // A null backing list still yields one row, the hint, so the spinner is never empty;
        // isEmpty agrees by always returning false.
        return (backingList != null ? backingList.size() : 0) + 1;
    }
    
    @Override
    public String getItem(int position) {
        // Position 0 returns the raw hint instead of the formatted text; value positions shift by
        // one, so position 2 returns list element 1.
        return position == 0 ? hint : backingList.get(position - 1);
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public int getItemViewType(int position) {
        return position == 0 ? ITEM_VIEW_TYPE_HINT : ITEM_VIEW_TYPE_VALUE;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return setupView(position, convertView, parent, android.R.layout.simple_spinner_item);
    }
    
    @Override
    public int getViewTypeCount() {
        // Reports a single view type even though getItemViewType returns two values. Because of
        // this, a view that was set up for the hint can be recycled for a value row, and setupView
        // resets both text and color on every call to handle that.
        return 1;
    }
    
    @Override
    public boolean hasStableIds() {
        return true;
    }
    
    @Override
    public boolean isEmpty() {
        return false;
    }
    
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }
    
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }
    
    private View setupView(int position, View convertView, ViewGroup parent, final int layout) {
        ViewHolder holder;
        
        if (convertView == null) {
            // The inflated layout's root must itself be a TextView, because ViewHolder casts the
            // whole view.
            convertView = LayoutInflater.from(parent.getContext()).inflate(layout, null);
            holder = new ViewHolder(convertView, layout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        String text;
        int textColorId;
        switch (getItemViewType(position)) {
            case ITEM_VIEW_TYPE_HINT:
                text = String.format(hintFormat, hint);
                // The hint is grey in the closed spinner, where it reads as a placeholder, and
                // black among the drop-down entries.
                textColorId = layout == android.R.layout.simple_spinner_item ? R.color.jt_greymid : R.color.jt_black;
                break;
            
            default:
                text = getItem(position);
                textColorId = R.color.jt_black;
                break;
        }
        
        holder.text.setText(text);
        holder.text.setTextColor(parent.getResources().getColor(textColorId));
        
        return convertView;
    }
    
    public int indexOf(String string) {
        int position;
        if (string != null) {
            int index = backingList.indexOf(string);
            // A string absent from the list, or null, maps to the hint row. With the list ["S",
            // "M"], "M" is at index 1 and so gives position 2.
            position = index > -1 ? index + 1 : 0;
        } else {
            position = 0;
        }
        
        return position;
    }
    
    private static class ViewHolder {
        final TextView text;
        
        ViewHolder(View view, int layout) {
            text = (TextView) view;
        }
    }
}
