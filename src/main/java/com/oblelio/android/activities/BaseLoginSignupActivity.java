/*
 * Base for login and signup screens: it binds optional form fields and drives Google and Facebook
 * sign-in. The Google path records an analytics tap, checks Play Services and opens the account
 * chooser, and activity results, tokens and confirmation dialogs are passed to GooglePlusHelper.
 * The Facebook path sets pendingFbAction to SIGNUP, opens a session, sends a me-request once the
 * session is open, and signs up with the returned user.
 */
package com.oblelio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.Optional;

import com.oblelio.android.R;
import com.oblelio.android.api.params.FacebookParams;
import com.oblelio.android.events.ConfirmationDialogEvent;
import com.oblelio.android.events.FacebookMeRequestCompletedEvent;
import com.oblelio.android.events.FacebookStateChangeEvent;
import com.oblelio.android.events.GoogleAccessTokenReceivedEvent;
import com.oblelio.android.utils.AnalyticsHelper;
import com.oblelio.android.utils.FacebookHelper;
import com.oblelio.android.utils.GooglePlusHelper;
import com.oblelio.android.utils.LoginSignupHelper;
import com.squareup.otto.Subscribe;

public class BaseLoginSignupActivity extends BaseFacebookActivity {

    @InjectView(R.id.txtEmail) @Optional protected EditText txtEmail;
    @InjectView(R.id.txtPassword) @Optional protected EditText txtPassword;
    @InjectView(R.id.txtZip) @Optional protected EditText txtZip;
    @InjectView(R.id.txtTermsOfUse) @Optional protected TextView txtTermsOfUse;
    @InjectView(R.id.txtPrivacyPolicy) @Optional protected TextView txtPrivacyPolicy;
    @InjectView(R.id.txtIntTermsOfService) @Optional protected TextView txtIntTermsOfUse;
    @InjectView(R.id.txtLogin) @Optional protected TextView txtLogin;

    public @Override String getScreenType() { return getString(R.string.custom_dimen_type_login_or_signup); }

    protected @Override void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); }

    public @Override void onResume() { super.onResume(); }

    public @Override void onPause() { super.onPause(); }


    protected void onGoogleClicked() {
        AnalyticsHelper.trackLoginTapped(this, LoginSignupHelper.Method.GOOGLE);
        // The account chooser opens only if the Play Services check passes.
        if(GooglePlusHelper.checkPlayServices(this)) {
            GooglePlusHelper.chooseGoogleAccount(this);
        }
    }

    protected void onGoogleAccessTokenReceived(GoogleAccessTokenReceivedEvent event) {
        GooglePlusHelper.onGoogleAccessTokenReceived(event, this);
    }

    @Subscribe protected void onConfirmationDialogEvent(ConfirmationDialogEvent event) {
        GooglePlusHelper.onConfirmationDialogEvent(event, this);
    }

    protected void onFacebookClicked() {
        AnalyticsHelper.trackLoginTapped(this, LoginSignupHelper.Method.FACEBOOK);
        // Setting the pending action first tells the state-change and me-request handlers that
        // this session is for signup.
        pendingFbAction = PendingFacebookAction.SIGNUP;
        openFacebookSessionOrDoAction(R.string.signuplogin_with_fb_progress_text);
    }

    @Override
    protected boolean onFacebookMeRequestCompleted(FacebookMeRequestCompletedEvent event) {
        // Returns true in every branch. Signup runs only when an action is pending and the parent
        // class did not handle the event.
        if(pendingFbAction == PendingFacebookAction.NONE || super.onFacebookMeRequestCompleted(event)) {
            return true;
        }
        else {
            // Signup
            pendingFbAction = PendingFacebookAction.NONE;

            // pendingFbAction was set to NONE just before this, so a repeated completion event
            // takes the early branch and does not sign up a second time.
            FacebookParams fbParams = getFacebookParams(event.getSession(), event.getGraphUser());
            LoginSignupHelper.signupWithFacebook(BaseLoginSignupActivity.this, fbParams);
            return true;
        }
    }

    protected void onFacebookStateChanged(FacebookStateChangeEvent event) {
        if(pendingFbAction == PendingFacebookAction.SIGNUP && event.getState().isOpened()) {
            FacebookHelper.makeMeRequest(event.getSession(), R.string.signup_with_fb_progress_text);
        }
    }

    protected @Override void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // GooglePlusHelper receives every result whatever its request code; request code 20 also
        // ends this screen with RESULT_OK.
        GooglePlusHelper.onActivityResult(requestCode, resultCode, data, this);


        switch(requestCode){
            case 20:
                returnToSplash(RESULT_OK);
                break;
        }
    }

    protected void returnToSplash(int result) {
        // The result is set before finish so that the activity that started this one receives it.
        setResult(result);
        finish();
    }
}
