package com.oblelio.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.oblelio.android.R;

/**
 * Abstract base class that handles the general layout for a "Filter Choice View", which is a row item displayed in the filters view.
 *
 * Each filter choice view contains the name of filter and the particular metric/value.
 *
 */
public abstract class BaseFilterChoiceView extends RelativeLayout {

    /**
     * Both are set in initFilterChoiceView, which every constructor calls, so subclasses may use
     * setLabel and setValue right after super().
     */
    private CustomTextView label;
    private CustomTextView value;

    // Override constructors
    public BaseFilterChoiceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFilterChoiceView(context);
    }

    public BaseFilterChoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFilterChoiceView(context);
    }

    public BaseFilterChoiceView(Context context) {
        super(context);
        initFilterChoiceView(context);
    }

    /**
     * Called when the object is created.
     *
     * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
     */
    private void initFilterChoiceView(Context context){

        // Attaches the row layout to this view. This must happen before the findViewById calls
        // below, which look up its children.
        LayoutInflater.from(context).inflate(R.layout.view_filter_choice, this, true);

        // Selection/focus handling
        setBackgroundResource(R.drawable.list_selector_holo_light_jt);

        label = (CustomTextView)findViewById(R.id.label);
        value = (CustomTextView)findViewById(R.id.value);
    }

    /**
     * Set the label text
     *
     * @param strLabel A string value to use as the "label".
     */
    protected void setLabel(String strLabel){
        label.setText(strLabel);
    }

    /**
     * Set the value text
     *
     * @param strText The string value of this filter choice view.
     */
    protected void setValue(String strText){
        value.setText(strText);
    }
}
