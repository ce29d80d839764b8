/*
 * A TextView that applies the font named in its XML attributes, passing CustomFontHelper its
 * styleable array and the indexes of its font and typeface attributes.
 */
package com.oblelio.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.oblelio.android.R;
import com.oblelio.android.utils.CustomFontHelper;

public class CustomTextView extends TextView implements CustomFontView {

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomFontHelper.setCustomFont(this, context, attrs, R.styleable.CustomTextView, R.styleable.CustomTextView_font, R.styleable.CustomTextView_typeface);
    }
}
