package com.oblelio.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

import com.oblelio.android.utils.ScrollingViewHelper;

/**
 * Spinner that is created with the over-scroll context from the ScrollingViewHelper.
 *
 */
public class CustomSpinner extends Spinner {

    /** Override constructor */
    public CustomSpinner(Context context, AttributeSet attrs, int defStyle) {
        // Every constructor swaps in the over-scroll context before super, so anything the spinner
        // builds from its context uses it.
        super(ScrollingViewHelper.getOverScrollContext(context), attrs, defStyle);
    }

    /** Override constructor */
    public CustomSpinner(Context context, AttributeSet attrs) {
        super(ScrollingViewHelper.getOverScrollContext(context), attrs);
    }

    /** Override constructor */
    public CustomSpinner(Context context) {
        super(ScrollingViewHelper.getOverScrollContext(context));
    }

}
