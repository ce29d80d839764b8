/*
 * Adapts a FilterSizesAdapterPayload for a size filter spinner, with an "All" entry at position 0.
 * The payload mixes size choices with header items that group them. The closed spinner always
 * shows a FilterSizeView. Drop-down rows are inflated from one of two layouts, depending on
 * whether the item is a header. Each drop-down view is tagged with its own view type, which stands
 * in for the adapter's single declared type. Header labels are upper-cased before display. indexOf
 * maps a saved size preference back to a row.
 */
package com.oblelio.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oblelio.android.JTApp;
import com.oblelio.android.R;
import com.oblelio.android.api.responses.Filters;
import com.oblelio.android.payload.FilterPreferencesPayload;
import com.oblelio.android.payload.FilterSizesAdapterPayload;
import com.oblelio.android.utils.StringHelper;
import com.oblelio.android.views.CustomTextView;
import com.oblelio.android.views.FilterSizeView;

public class FilterSizesAdapter extends BaseFilterSpinnerAdapter {
    private static final FilterSizesAdapterPayload.Item ALL;
    
    /**
     * Values stored as the tag of drop-down views; getDropDownView compares them to decide whether
     * a recycled view can be reused.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_CHOICE = 1;
    
    static {
        // The false header flag makes "All" a choice row, so it uses the choice layout and keeps
        // its label's case.
        ALL = new FilterSizesAdapterPayload.Item(false, JTApp.getInstance().getString(R.string.filter_all), null);
    }
    
    private final FilterSizesAdapterPayload payload;
    
    public FilterSizesAdapter(FilterSizesAdapterPayload payload) {
        this.payload = payload;
    }
    
    @Override
    public int getCount() {
        return payload.getItemCount() + 1;
    }
    
    @Override
    public FilterSizesAdapterPayload.Item getItem(int position) {
        // Position 0 is ALL; a later position n reads payload item n - 1, which can be either a
        // header or a choice.
        return position == 0 ? ALL : payload.getItem(position - 1);
    }
    
    @Override
    public int getItemViewType(int position) {
        // Read only by getDropDownView and getDropDownLabel; the Spinner itself sees one type.
        FilterSizesAdapterPayload.Item item = getItem(position);
        return item.header ? VIEW_TYPE_HEADER : VIEW_TYPE_CHOICE;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FilterSizeView v = (FilterSizeView) convertView;
        if (v == null) {
            v = new FilterSizeView(parent.getContext());
        }
        
        v.setSize(getItem(position).size);
        
        return v;
    }
    
    @Override
    public int getViewTypeCount() {
        // A Spinner takes a single view type (it throws otherwise); getDropDownView tells header
        // and choice rows apart by their tag.
        return 1;
    }
    
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        CustomTextView v = (CustomTextView) convertView;
        int itemViewType = getItemViewType(position);
        // A recycled drop-down view carries the Integer type it was inflated for; -1 marks the
        // case where there is nothing to recycle.
        int recycledViewType = v != null ? ((Integer) v.getTag()).intValue() : -1;
        
        // A header row cannot be reused for a choice row or the reverse. On a mismatch, the
        // correct layout is inflated again instead of only replacing the text.
        if (v == null || recycledViewType != itemViewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            int layout;
            switch (itemViewType) {
                case VIEW_TYPE_HEADER:
                    layout = R.layout.item_filter_size_header;
                    break;
                
                default:
                    layout = R.layout.item_filter_choice;
                    break;
            }
            
            v = (CustomTextView) inflater.inflate(layout, null);
            // Records which layout this view came from, for the recycling check on later calls.
            v.setTag(itemViewType);
        }
        
        String label = getDropDownLabel(position);
        v.setText(label);
        
        return v;
    }
    
    @Override
    protected String getDropDownLabel(int position) {
        String label = getItem(position).label;
        
        // Header labels go through toUpperCaseSafe; a label of "women" on a header, for example,
        // is shown as "WOMEN", while choice labels are left as they are.
        switch (getItemViewType(position)) {
            case VIEW_TYPE_HEADER:
                label = StringHelper.toUpperCaseSafe(label);
                break;
            
            default:
                break;
        }
        
        return label;
    }
    
    @Override
    public int indexOf(FilterPreferencesPayload filterPreference) {
        Filters.Size size = filterPreference.size;
        // A size that matches ALL's null-built value by reference gives 0. A size the payload
        // holds gives its payload position plus one. Otherwise the result is -1.
        return size == ALL.size ? 0 : payload.contains(size) ? payload.getItemPosition(size) + 1 : -1;
    }
}
