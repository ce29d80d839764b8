/*
 * A GridView subclass that adds no behaviour beyond its XML inflation constructor.
 */
package com.oblelio.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class CustomGridView extends GridView {

    public CustomGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
