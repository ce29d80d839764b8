/*
 * A SearchView subclass that adds nothing and has only a context constructor.
 */
package com.oblelio.android.views;

import android.content.Context;
import android.widget.SearchView;

public class CustomSearchView extends SearchView {

    public CustomSearchView(Context context) {
        super(context);
    }
}
