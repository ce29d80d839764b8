/*
 * Stand-in for the Xtify push SDK (com.xtify.sdk.api, not served): the app's receiver for the
 * SDK's broadcasts, dispatched by action to onRegistered, onMessage and onC2dmError.
 */
package com.xtify.sdk.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class XtifyBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (XtifySDK.ACTION_REGISTERED.equals(action)) {
            onRegistered(context);
        } else if (XtifySDK.ACTION_MESSAGE.equals(action)) {
            onMessage(context, intent.getExtras());
        } else if (XtifySDK.ACTION_C2DM_ERROR.equals(action)) {
            onC2dmError(context, intent.getStringExtra(XtifySDK.EXTRA_ERROR));
        }
    }

    protected abstract void onRegistered(Context context);

    protected abstract void onMessage(Context context, Bundle msgExtras);

    protected abstract void onC2dmError(Context context, String errorId);
}
