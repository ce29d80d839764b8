/*
 * Runs the first-launch analytics once: while the app_first_launch preference is absent or true,
 * it records a first-open event and the current push-notification setting, then stores false so
 * later runs skip both.
 */
package com.oblelio.android.tasks;

import android.content.Context;
import android.content.SharedPreferences;

import com.oblelio.android.JTApp;
import com.oblelio.android.utils.AnalyticsHelper;
import com.oblelio.android.utils.ThreadPoolAsyncTask;
import com.xtify.sdk.api.XtifySDK;

public class AppFirstLaunchTask extends ThreadPoolAsyncTask<Void, Void, Void> {

	@Override
	protected Void doInBackground(Void... params) {
		JTApp app = JTApp.getInstance();
		SharedPreferences appPrefs = app.getAppPrefs();
		if (appPrefs.getBoolean("app_first_launch", true)) {
			Context context = JTApp.getInstance().getApplicationContext();
			AnalyticsHelper.firstOpen(context);
			AnalyticsHelper.setPushNotifications(context, XtifySDK.isNotificationEnabled(app), true);
			// commit() writes at once rather than asynchronously, so the flag is saved by the time
			// this method returns.
			appPrefs.edit().putBoolean("app_first_launch", false).commit();
		}
		return null;
	}
}
