/*
 * Passes the action data of an Xtify notification to XtifyHelper, which launches the matching
 * intent; a launch URI that XtifyHelper rejects is only logged.
 */
package com.oblelio.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.oblelio.android.utils.XtifyHelper;

public class XtifyEventReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String uri = intent.getStringExtra("com.xtify.sdk.NOTIF_ACTION_DATA");
			XtifyHelper helper = new XtifyHelper(uri);
			helper.launchIntent();
		} catch (XtifyHelper.IllegalLaunchUri e) {
			e.printStackTrace();
		}
	}
}
