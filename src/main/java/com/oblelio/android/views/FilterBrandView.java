package com.oblelio.android.views;

import android.content.Context;
import android.util.AttributeSet;

import com.oblelio.android.R;
import com.oblelio.android.api.responses.Filters;

/**
 * A subclass of BaseFilterChoiceView that displays the brand-specific filter choice view.
 *
 */
public class FilterBrandView extends BaseFilterChoiceView {

    private Filters.Brand brand;

    // Override constructors
    public FilterBrandView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Runs after super, whose init has already inflated the label view that setLabel writes
        // to.
        init(context);
    }

    public FilterBrandView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FilterBrandView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context){

        // Set the label text, pulling from resources
        setLabel(context.getResources().getString(R.string.filter_brand_label));
    }


    /**
     * Use the current data (given through the setBrand method) to set up the appropriate views.
     */
    private void setupViews(){

        // Set the text of the value display
        setValue(brand != null ? brand.name : getContext().getString(R.string.filter_all));

    }

    /**
     * Set the brand view with the given brand.
     *
     * @param b The new brand.
     */
    public void setBrand(Filters.Brand b){
        // A null brand means no brand filter and shows the "all" text. The display is refreshed
        // immediately.
        this.brand = b;
        setupViews();
    }

}
