/*
 * A GridView that adds nothing: its one constructor passes context and attributes straight to
 * GridView.
 */
package com.oblelio.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class HeaderGridView extends GridView {

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
