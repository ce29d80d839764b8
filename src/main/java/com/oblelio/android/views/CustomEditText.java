/*
 * An EditText that applies the font named in its XML attributes, passing CustomFontHelper its
 * styleable array and the indexes of its font and typeface attributes.
 */
package com.oblelio.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.oblelio.android.R;
import com.oblelio.android.utils.CustomFontHelper;

public class CustomEditText extends EditText implements CustomFontView {

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomFontHelper.setCustomFont(this, context, attrs, R.styleable.CustomEditText, R.styleable.CustomEditText_font, R.styleable.CustomEditText_typeface);
    }
}
