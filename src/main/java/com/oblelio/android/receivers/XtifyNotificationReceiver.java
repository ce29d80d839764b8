package com.oblelio.android.receivers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.oblelio.android.services.NewSalesService;
import com.xtify.sdk.api.XtifyBroadcastReceiver;

/*
 * onMessage(Context context, Bundle msgExtras) performs an action when a Notification message
 * is received. Note: Called on UI thread.
 */
public class XtifyNotificationReceiver extends XtifyBroadcastReceiver {
	@Override
	protected void onRegistered(Context context) {
	}

	@Override
	protected void onC2dmError(Context context, String error) {
	}

	@Override
	public void onMessage(Context context, Bundle msgExtras) {
		// A null bundle counts as having no action data. Messages that carry action data do not
		// refresh sales here. The service posts NewSalesEvent once the sales are marked stale.
		if (msgExtras == null || !msgExtras.containsKey("com.xtify.sdk.NOTIF_ACTION_DATA")) {
			Intent serviceIntent = new Intent(context, NewSalesService.class);
			// onMessage runs on the UI thread, so the provider update goes to the service.
			context.startService(serviceIntent);	// Does the work in the background
		}
	}
}
