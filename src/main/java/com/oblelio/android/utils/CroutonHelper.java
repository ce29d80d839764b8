package com.oblelio.android.utils;

import android.annotation.SuppressLint;
import android.view.ViewGroup.LayoutParams;

import com.oblelio.android.R;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * Suppressed because color resource ids, not color values, are passed to setBackgroundColor and
 * setTextColor.
 */
@SuppressLint("ResourceAsColor")
public final class CroutonHelper {
	
	/** Indicates that no request code is given. */
	public static final int NO_REQUEST_CODE = -1;

	// Note that "LONG" is a relative term. These long styles shouldn't be any longer
	// than, say, 7 or 8 seconds.
	private static final int LONG_DURATION_MILLIS = 7000;
	
	// Set the font size to 12sp.
	private static final int TEXT_SIZE_SP = 12;
	
	/** Crouton style for the TODO yellow crouton. */
	public static final Style STYLE_TODO;
	
	/** Crouton style for the default info crouton. */
	public static final Style STYLE_INFO;
	
	/** Crouton style for the long info crouton. */
	public static final Style STYLE_INFO_LONG;
	
	/** Crouton style for the default error crouton. */
	public static final Style STYLE_ERROR;
	
	/** Crouton style for the long error crouton. */
	public static final Style STYLE_ERROR_LONG;
	
	/** Crouton style for the error crouton that doesn't dismiss itself. */
	public static final Style STYLE_ERROR_PERM;
	
	static {
		
		// Configs
		Configuration configLong = new Configuration.Builder()
									.setDuration(LONG_DURATION_MILLIS)
									.build();
		
		// Styles:
		STYLE_TODO = new Style.Builder()
						.setBackgroundColor(R.color.holoYellowLight)
						.setHeightDimensionResId(LayoutParams.WRAP_CONTENT)
						.setTextColor(R.color.jt_black)
						.setTextSize(TEXT_SIZE_SP)
						.build();
		
		// Info
		Style.Builder infoStyleBuilder = new Style.Builder()
			.setBackgroundColor(R.color.jt_croutonblack)
			.setHeightDimensionResId(LayoutParams.WRAP_CONTENT)
			.setTextSize(TEXT_SIZE_SP);
		
		STYLE_INFO = infoStyleBuilder.build();
		// Must stay after STYLE_INFO is built. The long configuration is set on the shared
		// builder, so STYLE_INFO keeps the default duration only because it was built first.
		STYLE_INFO_LONG = infoStyleBuilder.setConfiguration(configLong).build();
		
		// Error
		Style.Builder errorStyleBuilder = new Style.Builder()
			.setBackgroundColor(R.color.jt_croutonmaroon)
			.setHeightDimensionResId(LayoutParams.WRAP_CONTENT)
			.setTextSize(TEXT_SIZE_SP);
		
		// Same ordering as the info styles: STYLE_ERROR is built before the builder gets any
		// configuration.
		STYLE_ERROR = errorStyleBuilder.build();
		STYLE_ERROR_LONG = errorStyleBuilder.setConfiguration(configLong).build();
		
		Configuration configInfinite = new Configuration.Builder()
								.setDuration(Configuration.DURATION_INFINITE)
								.build();
		
		// Reuses errorStyleBuilder, replacing the long configuration with the infinite one. It
		// must come last, or the earlier error styles would pick up the infinite duration.
		STYLE_ERROR_PERM = errorStyleBuilder.setConfiguration(configInfinite).build();
	}
	
	private CroutonHelper() {
	}

}
