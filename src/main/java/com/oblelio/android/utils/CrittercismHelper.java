package com.oblelio.android.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.crittercism.app.Crittercism;
import com.crittercism.app.CrittercismConfig;
import com.oblelio.android.EnvironmentPrivate;

public final class CrittercismHelper {

	/** Breadcrumb message: "add item to cart" */
	public static final String BC_AddItemToCart = "add item to cart";

	private CrittercismHelper() {
	}

	/** Initialize Crittercism. */
	public static void init(Context context) {

		CrittercismConfig config = new CrittercismConfig();
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// Only development builds get a custom version name, versionName plus "-debug". All
			// other builds set an empty custom name.
			String customVersionName = pi.versionName;
			
			// If it's dev, add the suffix
			if (BuildHelper.isDevelopment(context)) {
				customVersionName += "-debug";
			} else {
				customVersionName = "";
			}

			config.setCustomVersionName(customVersionName);
			
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the config keeps its defaults and initialization still
			// goes ahead.
			e.printStackTrace();
		}

		Crittercism.initialize(context, EnvironmentPrivate.Crittercism.APP_ID, config);
		
		// Turn Crittercism off when running in an emulator
		Crittercism.setOptOutStatus(BuildHelper.isEmulator());
	}

	/** Sets the username that will show up in the crittercism report for each crash. */
	public static void setUsername(String username) {
		Crittercism.setUsername(username);
	}
}
