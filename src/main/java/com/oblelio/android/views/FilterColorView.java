package com.oblelio.android.views;

import android.content.Context;
import android.util.AttributeSet;

import com.oblelio.android.R;
import com.oblelio.android.api.responses.Filters;

/**
 * A subclass of BaseFilterChoiceView that displays the color-specific filter choice view.
 *
 */
public class FilterColorView extends BaseFilterChoiceView {

    private Filters.Color color;

    // Override constructors
    public FilterColorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Runs after super, whose init has already inflated the label view that setLabel writes
        // to.
        init(context);
    }

    public FilterColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FilterColorView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context){

        // Set the label text, pulling from resources
        setLabel(context.getResources().getString(R.string.filter_color_label));
    }


    /**
     * Use the current data (given through the setColor method) to set up the appropriate views.
     */
    private void setupViews(){

        // Set the text of the value display
        setValue(color != null ? color.name : getContext().getString(R.string.filter_all));

    }

    /**
     * Set the color view with the given color.
     *
     * @param c The new color.
     */
    public void setColor(Filters.Color c){
        // A null color means no color filter and shows the "all" text. The display is refreshed
        // immediately.
        this.color = c;
        setupViews();
    }

}
