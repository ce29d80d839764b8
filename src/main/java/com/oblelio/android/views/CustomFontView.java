package com.oblelio.android.views;

import android.graphics.Typeface;

/**
 * Handle custom typeface styles in views. 
 * 
 */
public interface CustomFontView {

	public abstract void setTypeface(Typeface typeface);
	/**
	 * style takes the Typeface style constants, such as Typeface.BOLD.
	 */
	public abstract void setTypeface(Typeface typeface, int style);

}
