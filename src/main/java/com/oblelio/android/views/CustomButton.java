/*
 * A Button that applies the font named in its XML attributes, passing CustomFontHelper its
 * styleable array and the indexes of its font and typeface attributes.
 */
package com.oblelio.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.oblelio.android.R;
import com.oblelio.android.utils.CustomFontHelper;

public class CustomButton extends Button implements CustomFontView {

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomFontHelper.setCustomFont(this, context, attrs, R.styleable.CustomButton, R.styleable.CustomButton_font, R.styleable.CustomButton_typeface);
    }
}
