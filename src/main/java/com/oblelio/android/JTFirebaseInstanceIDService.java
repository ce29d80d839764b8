package com.oblelio.android;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Only writes the refreshed token to the debug log; nothing in this class stores or sends it.
 */
public class JTFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "JTInstanceIDService";

    /**
     * Called when the InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);
    }

}
