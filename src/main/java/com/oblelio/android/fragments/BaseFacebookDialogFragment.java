/*
 * Dialog fragment base that forwards every lifecycle callback and activity result to a Facebook
 * UiLifecycleHelper and posts each session status change on the bus as a FacebookStateChangeEvent.
 * Each override calls super first and then the helper.
 */
package com.oblelio.android.fragments;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.oblelio.android.events.FacebookStateChangeEvent;
import com.oblelio.android.utils.BusProvider;

public class BaseFacebookDialogFragment extends BaseDialogFragment {

    protected UiLifecycleHelper uiHelper;

    protected PendingFacebookAction pendingFbAction = PendingFacebookAction.NONE;

    protected static enum PendingFacebookAction {
        NONE, SHARE
    }

    /**
     * Posts to the bus instead of acting directly, so any subscriber can react to login state
     * changes.
     */
    protected Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            BusProvider.getInstance().post(new FacebookStateChangeEvent(session, state, exception));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate before any other callback forwards to it, and before
        // uiHelper.onCreate, which needs the instance.
        uiHelper = new UiLifecycleHelper(getActivity(), callback);
        uiHelper.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        uiHelper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets the helper complete Facebook flows that return through an activity result.
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }
}
