package com.oblelio.android.activities;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.oblelio.android.R;
import com.oblelio.android.api.params.FacebookParams;
import com.oblelio.android.events.FacebookMeRequestCompletedEvent;
import com.oblelio.android.events.FacebookStateChangeEvent;
import com.oblelio.android.fragments.ConfirmationDialogFragment;
import com.oblelio.android.model.User;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.FacebookHelper;

/**
 * Base for screens that sign up or connect through Facebook. It forwards each lifecycle call to
 * UiLifecycleHelper and posts session changes on the bus.
 */
public abstract class BaseFacebookActivity extends BaseObleLioActivity {

    private UiLifecycleHelper uiHelper;
    private static final String KEY_PENDING_ACTION = "pending_action";
    /**
     * Action to carry out once the Facebook session is ready. It is kept across recreation.
     */
    protected PendingFacebookAction pendingFbAction = PendingFacebookAction.NONE;

    protected static enum PendingFacebookAction {
        NONE, SIGNUP, LOGIN, CONNECT, DISCONNECT
    }

    protected Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            // Session changes are posted as events rather than handled here, so subclasses react
            // through bus subscriptions.
            BusProvider.getInstance().post(new FacebookStateChangeEvent(session, state, exception));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_PENDING_ACTION)) {
            // Stored as the enum ordinal, so reordering or inserting constants changes what saved
            // values mean.
            pendingFbAction = PendingFacebookAction.values()[savedInstanceState.getInt(KEY_PENDING_ACTION)];
        }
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
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
        outState.putInt(KEY_PENDING_ACTION, pendingFbAction.ordinal());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * If there is a current FB session, request the user's FB profile. If not,
     * open a session for read access.
     */
    protected void openFacebookSessionOrDoAction() {
        // 0 means no progress message.
        openFacebookSessionOrDoAction(0);
    }

    /**
     * If there is a current FB session, request the user's FB profile. If not,
     * open a session for read access.
     *
     * @param progressMsgResId resource Id of the progress message that should
     *                         be displayed over the UI when data is being fetched, or 0 for
     *                         no message
     */
    protected void openFacebookSessionOrDoAction(int progressMsgResId) {
        Session session = Session.getActiveSession();

        // if there's an active (read) session and they have read permissions,
        // make the FB "me" request
        if (session != null && session.isOpened()) {
            if (FacebookHelper.hasReadPermissions()) {
                FacebookHelper.makeMeRequest(session, progressMsgResId);
            } else {
                // open session for read access again to request read permissions
                FacebookHelper.requestReadPermissions(this, session);
            }
        } else {
            // open initial read-access Session
            FacebookHelper.openForRead(this, this, null, callback);
        }
    }

    /**
     * @param session the current Facebook session with an access token
     * @param user    GraphUser representing the user's FB profile
     * @return FacebookParams with a user's contact information
     */
    protected FacebookParams getFacebookParams(Session session, GraphUser user) {
        FacebookParams params = new FacebookParams();
        if (user != null) {
            // Email is read from the raw profile map and set only when it is a String. Otherwise
            // params.email stays unset.
            Object email = user.asMap().get("email");
            if (email instanceof String) {
                params.email = email.toString();
            }

            // The token is set only when a profile came back. With a null user the params stay
            // empty.
            params.fbToken = session.getAccessToken();
        }

        return params;
    }

    /**
     * Default implementation to display an alert view if there is a different
     * FB user's info and the current user's info.
     * <p/>
     * Overriding classes can perform this check and then do their own handling
     * if the FB user's info should replace the current user's info.
     *
     * @param event the completed "me" request
     * @return true if the request failed or the FB account is different
     * than the stored one
     */
    protected boolean onFacebookMeRequestCompleted(FacebookMeRequestCompletedEvent event) {
        // check for errors! very important step
        if (FacebookHelper.hasError(event.getResponse())) {
            hideProgressOverlay();
            FacebookHelper.handleError(this, event.getResponse().getError());
            return true;
        }

        // check whether the FB userId is different from the stored one, in
        // which case inform the user of the problem
        String fbId = User.getInstance().getFacebookId();
        String newFbId = (event.getGraphUser() != null) ? event.getGraphUser().getId() : null;
        // A missing stored id, or a matching one, means no conflict. A stored id with a null new
        // id counts as a different account.
        if (fbId == null || fbId.equals(newFbId)) {
            return false;
        }

        // The pending action is dropped so nothing proceeds with the other account.
        pendingFbAction = PendingFacebookAction.NONE;

        // log out of Facebook session so they can try again with a different
        // account
        FacebookHelper.closeAndClearSession(Session.getActiveSession());
        hideProgressOverlay();

        showDifferentUserDialog();
        return true;
    }

    private void showDifferentUserDialog() {
        ConfirmationDialogFragment confirmFragment = ConfirmationDialogFragment.newInstance(R.string.fb_error_dialog_title, R.string.fb_different_account, 0, 105);
        confirmFragment.showNegativeButton(false);
        confirmFragment.setPositiveButtonTextResId(R.string.capital_ok);
        confirmFragment.show(getSupportFragmentManager(), "facebook error alertdialogfragment");
    }

    protected void onConnectWithFacebookClicked() {
        // Set before the session opens so the later result knows which flow started it.
        pendingFbAction = PendingFacebookAction.SIGNUP;
        openFacebookSessionOrDoAction(R.string.signup_with_fb_progress_text);
    }
}
