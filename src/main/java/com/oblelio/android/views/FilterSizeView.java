package com.oblelio.android.views;

import android.content.Context;
import android.util.AttributeSet;

import com.oblelio.android.R;
import com.oblelio.android.api.responses.Filters;

/**
 * A subclass of BaseFilterChoiceView that displays the size-specific filter choice view.
 *
 */
public class FilterSizeView extends BaseFilterChoiceView {

    private Filters.Size size;

    // Override constructors
    public FilterSizeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Runs after super, whose init has already inflated the label view that setLabel writes
        // to.
        init(context);
    }

    public FilterSizeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FilterSizeView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context){

        // Set the label text, pulling from resources
        setLabel(context.getString(R.string.filter_size_label));
    }


    /**
     * Use the current data (given through the setSize method) to set up the appropriate views.
     */
    private void setupViews(){

        // Set the text of the value display
        String value;
        // A size is shown together with its department through filter_size_choice_format. Null
        // shows the "all" text.
        if( size != null ) {
            value = getContext().getString(R.string.filter_size_choice_format, size.department, size.name);
        }
        else{
            value = getContext().getString(R.string.filter_all);
        }
        setValue(value);

    }

    /**
     * Set the size view with the given size.
     *
     * @param s The new size.
     */
    public void setSize(Filters.Size s){
        // The display is refreshed immediately on every call.
        this.size = s;
        setupViews();
    }

}
