/*
 * Entry screen that offers login, email signup, Google, Facebook or browsing without an account,
 * and routes the user on to SalesActivity. Intent extras say whether it was started for a result,
 * in which case success returns RESULT_OK to the caller instead of opening sales, and whether to
 * jump straight into login without showing the layout. Those flags, plus whether the token
 * expired, are saved and restored across recreation so login is launched only once and the expiry
 * notice is not repeated. Results from the login and signup screens come back through
 * onActivityResult and are mapped to the next screen by launchProperScreen. Bus subscriptions for
 * Google, Facebook and login events are active only between onResume and onPause. Swiping a fixed
 * direction sequence on the logo opens the admin screen.
 */
package com.oblelio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.oblelio.android.R;
import com.oblelio.android.admin.AdminActivity;
import com.oblelio.android.api.params.FacebookParams;
import com.oblelio.android.events.ConfirmationDialogEvent;
import com.oblelio.android.events.FacebookMeRequestCompletedEvent;
import com.oblelio.android.events.FacebookStateChangeEvent;
import com.oblelio.android.events.GoogleAccessTokenReceivedEvent;
import com.oblelio.android.events.LoginCompletedEvent;
import com.oblelio.android.model.User;
import com.oblelio.android.tasks.ClearCacheTask;
import com.oblelio.android.utils.AdvertListener;
import com.oblelio.android.utils.AnalyticsHelper;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.CroutonHelper;
import com.oblelio.android.utils.FacebookHelper;
import com.oblelio.android.utils.GooglePlusHelper;
import com.oblelio.android.utils.ImageHelper;
import com.oblelio.android.utils.LoginSignupHelper;
import com.oblelio.android.utils.OnSwipeTouchListener;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SplashActivity extends BaseFacebookActivity {

    /**
     * These keys serve both as intent extras from the launcher and as keys in the saved instance
     * state.
     */
    public static final String KEY_USER_TOKEN_EXPIRED           = "user_token_expired";
    public static final String KEY_REQUEST_CODE                 = "request_code";
    public static final String KEY_LOOK_AROUND                  = "look_around";
    public static final String KEY_GO_STRAIGHT_TO_LOGIN         = "go_straight_to_login";
    public static final String KEY_DID_GO_STRAIGHT_TO_LOGIN     = "did_go_straight_to_login";

    /**
     * Result codes the login and signup screens can return to redirect the user;
     * launchProperScreen maps 11 to login and 10 to signup.
     */
    public static final int RESULT_SIGNUP_REQUIRED              = 10;
    public static final int RESULT_LOGIN_REQUIRED               = 11;
    public static final int REQUEST_CODE_AUTH_AFTER_EXPIRY      = 1109;
    /**
     * Request codes for the login and signup screens; onActivityResult handles both cases
     * identically.
     */
    public static final int REQUEST_CODE_LOGIN                  = 1;
    public static final int REQUEST_CODE_SIGNUP                 = 0;

    //Marks that this screen was not launched for a result
    private static final int NO_REQUEST_CODE                    = -1;

    /**
     * Left at NO_REQUEST_CODE unless the launcher passed KEY_REQUEST_CODE; any other value makes
     * launchSales set RESULT_OK and finish instead of opening SalesActivity, and hides the
     * look-around button.
     */
    private int launcherRequestCode                             = NO_REQUEST_CODE;
    /**
     * True only when this screen was opened because the user token expired; it disables the back
     * button.
     */
    private boolean didUserTokenExpire                          = false;
    /**
     * Together these two make the straight-to-login jump happen once: the first is the request
     * from the launcher, the second records that the login screen has already been started.
     */
    private boolean shouldGoStraightToLogin                     = false;
    private boolean didGoStraightToLogin                        = false;
    private LoginSignupHelper loginSignupHelper;
    private AdView adView;

    /**
     * Swipe directions recorded so far; checkAdminMode compares its first entries against the
     * eight-step sequence below.
     */
    private List<String> mAdminModeCounter = new ArrayList<>();
    private List<String> mAdminModeAcceptable = Arrays.asList("UP", "UP", "DOWN", "DOWN", "LEFT", "RIGHT", "LEFT", "RIGHT");

    @Override
    public String getScreenType() {
        return getString(R.string.custom_dimen_type_splash);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loginSignupHelper = new LoginSignupHelper(this);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Missing extras fall back to NO_REQUEST_CODE and false, so a plain launch shows
                // the normal splash.
                launcherRequestCode = extras.getInt(KEY_REQUEST_CODE, NO_REQUEST_CODE);
                shouldGoStraightToLogin = extras.getBoolean(KEY_GO_STRAIGHT_TO_LOGIN, false);
            }

            if (intent.getBooleanExtra(KEY_USER_TOKEN_EXPIRED, false)) {
                // Only on first creation; after recreation the flag is restored from the saved
                // state below, so the notice is not shown again on rotation.
                if (savedInstanceState == null) {
                    showCrouton(R.string.logout_notification, CroutonHelper.STYLE_ERROR);
                    didUserTokenExpire = true;
                }
            }
        }

        // Saved state, when present, overrides whatever was read from the intent above.
        if (savedInstanceState != null) {
            didUserTokenExpire = savedInstanceState.getBoolean(KEY_USER_TOKEN_EXPIRED, false);
            shouldGoStraightToLogin = savedInstanceState.getBoolean(KEY_GO_STRAIGHT_TO_LOGIN, false);
            // Defaults to true, so a saved state without this key is treated as already having
            // gone to login and does not relaunch it.
            didGoStraightToLogin = savedInstanceState.getBoolean(KEY_DID_GO_STRAIGHT_TO_LOGIN, true);
        }

        if (!User.getInstance().isLoggedIn()) {
            //clear any cached data if user is not logged in
            new ClearCacheTask().execute();
        }

        // On the straight-to-login path the layout is never inflated, so adView stays null and
        // none of the views below exist; the flag is set so a recreation does not start login a
        // second time.
        if (shouldGoStraightToLogin && !didGoStraightToLogin) {
            launchProperScreen(RESULT_LOGIN_REQUIRED);
            didGoStraightToLogin = true;
        } else {
            setContentView(R.layout.activity_splash);
            ButterKnife.inject(this);

            limitViewWidth(R.id.linearLayoutConnectButtons);

            setupBackgroundSizeAndPosition();

            adView = (AdView) findViewById(R.id.splash_ad);
            adView.setAdListener(new AdvertListener(AdvertListener.AdId.SPLASH, adView));

            // Build the ad request with a configuration
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            // When started for a result, look-around is hidden because it finishes without setting
            // any result for the caller.
            if (launcherRequestCode != NO_REQUEST_CODE) {
                // Hide lookAround button if required to login to return to previous activity
                findViewById(R.id.btnLookAround).setVisibility(View.GONE);
                findViewById(R.id.buttonBarDivider).setVisibility(View.GONE);
            }

            // Swiping the secret sequence on the logo opens admin mode
            findViewById(R.id.start_logo).setOnTouchListener(new OnSwipeTouchListener(this) {

                @Override
                public void onSwipeUp() {
                    checkAdminMode("UP");
                }

                @Override
                public void onSwipeRight() {
                    checkAdminMode("RIGHT");
                }

                @Override
                public void onSwipeDown() {
                    checkAdminMode("DOWN");
                }

                @Override
                public void onSwipeLeft() {
                    checkAdminMode("LEFT");
                }

            });
        }
    }

    /**
     * Scales the background to cover the screen and centres it horizontally, like CENTER_CROP but
     * without vertical centring. Example: a 1080x1920 screen and a 1000x1000 image give scale
     * max(1.08, 1.92) = 1.92, a scaled width of 1920, and transX = (1920 - 1080) / -2 = -420,
     * shifting the image left by 420 px. Any vertical overflow is cropped at the bottom, since Y
     * is never translated.
     */
    private void setupBackgroundSizeAndPosition() {
        //scale / crop the background image (similar to CENTER_CROP scaleType)
        ImageView bg = (ImageView) findViewById(R.id.background);
        Point screenDimens = ImageHelper.getScreenDimensions(this);
        int width = screenDimens.x;
        int height = screenDimens.y;

        // Requires the background ImageView to already hold a drawable with an intrinsic size.
        int imgWidth = bg.getDrawable().getIntrinsicWidth();
        int imgHeight = bg.getDrawable().getIntrinsicHeight();

        //figure out how much to scale the image (could be < 1)
        float scaleFactor = Math.max((float) width / imgWidth, (float) height / imgHeight);
        float transX = (scaleFactor * imgWidth - width) / -2f;

        //get the image matrix for this image view & tell it to scale
        Matrix mat = bg.getImageMatrix();
        mat.postScale(scaleFactor, scaleFactor);

        //set the position
        mat.postTranslate(transX, 0);

        //apply the updated matrix
        bg.setImageMatrix(mat);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with unregistering in onPause; Otto rejects unregistering an
        // object that is not registered, so these calls must stay matched.
        BusProvider.getInstance().register(this);
        loginSignupHelper.register();
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
        loginSignupHelper.unregister();
    }

    @Override
    public void onDestroy() {
        // adView is null when onCreate took the straight-to-login path.
        if(adView != null){
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is offered to GooglePlusHelper first, whatever the request code.
        GooglePlusHelper.onActivityResult(requestCode, resultCode, data, this);

        switch (requestCode) {
            case REQUEST_CODE_LOGIN:
            case REQUEST_CODE_SIGNUP:
                // On the straight-to-login path there is no splash layout to fall back to, so any
                // result other than OK, signup-required or login-required finishes this screen.
                if (didGoStraightToLogin) {
                    if (resultCode == Activity.RESULT_OK || resultCode == RESULT_SIGNUP_REQUIRED ||
                            (resultCode == RESULT_LOGIN_REQUIRED)) {
                        launchProperScreen(resultCode);
                    } else {
                        //User cancelled login, so let's close this activity out
                        finish();
                    }
                } else {
                    // From the normal splash, a result that launchProperScreen does not map, such
                    // as RESULT_CANCELED, simply leaves the splash showing.
                    launchProperScreen(resultCode);
                }
                break;
            // A result for request code 20 always goes to launchSales, whatever the resultCode.
            case 20:
                launchSales();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back does nothing while the token-expired flag is set, so the user must log in again.
        if (!didUserTokenExpire) {
            //when user is forced out due to token expiration, backing out is blocked
            super.onBackPressed();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written here so the restore branch in onCreate can read them back after recreation.
        outState.putBoolean(KEY_USER_TOKEN_EXPIRED, didUserTokenExpire);
        outState.putBoolean(KEY_GO_STRAIGHT_TO_LOGIN, shouldGoStraightToLogin);
        outState.putBoolean(KEY_DID_GO_STRAIGHT_TO_LOGIN, didGoStraightToLogin);
    }

    /**
     * Maps a result code to the next screen; codes other than these three are ignored. Example:
     * the signup screen returning RESULT_LOGIN_REQUIRED (11) starts the login screen.
     */
    private void launchProperScreen(int resultCode) {
        switch (resultCode) {
            case RESULT_LOGIN_REQUIRED:
                launchLogin();
                break;
            case RESULT_SIGNUP_REQUIRED:
                launchSignup();
                break;
            case Activity.RESULT_OK:
                launchSales();
                break;
        }
    }

    /**
     * Finishes in both cases; when launched for a result it hands RESULT_OK back to the caller
     * instead of starting SalesActivity.
     */
    private void launchSales() {

        if (launcherRequestCode == NO_REQUEST_CODE) {
            startActivity(SalesActivity.class);
        } else {
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    @Subscribe
    public void onGoogleAccessTokenReceived(GoogleAccessTokenReceivedEvent event){
        GooglePlusHelper.onGoogleAccessTokenReceived(event, this);
    }

    @Subscribe
    public void onConfirmationDialogEvent(ConfirmationDialogEvent event){
        GooglePlusHelper.onConfirmationDialogEvent(event, this);
    }

    @Subscribe
    public void onFacebookStateChanged(FacebookStateChangeEvent event) {
        // Only a pending signup with an opened session triggers the Graph "me" request; its reply
        // comes back as a FacebookMeRequestCompletedEvent.
        if (pendingFbAction == PendingFacebookAction.SIGNUP && event.getState().isOpened()) {
            FacebookHelper.makeMeRequest(event.getSession(), R.string.signup_with_fb_progress_text);
        }
    }

    @Override
    @Subscribe
    public boolean onFacebookMeRequestCompleted(FacebookMeRequestCompletedEvent event) {
        // The base class gets the event first; only if it does not handle it and an action is
        // still pending is the action cleared and a Facebook signup started. Clearing it first
        // stops a repeated event from signing up twice. Always returns true.
        if(pendingFbAction != PendingFacebookAction.NONE && !super.onFacebookMeRequestCompleted(event)){
            pendingFbAction = PendingFacebookAction.NONE;
            FacebookParams params = getFacebookParams(event.getSession(), event.getGraphUser());
            LoginSignupHelper.signupWithFacebook(this, params);
        }
        return true;
    }

    @Subscribe
    public void onLoginComplete(LoginCompletedEvent event) {
        // launchSales finishes the activity before the analytics call, which still has the
        // activity available as context.
        launchSales();
        AnalyticsHelper.trackLoginComplete(this, event.getUser(), AnalyticsHelper.getScreenName(this), getScreenType());
    }

    /**
     * Swipes accumulate until the list already holds more than eight entries; the next swipe then
     * clears it and starts a new window of one. Only the first eight entries are compared, so the
     * sequence has to be started at the beginning of a window to match.
     */
    private void checkAdminMode(String direction) {
        Log.d(TAG, "Swipe in direction " + direction);
        // Reset the recorded swipes once they outgrow the sequence
        if (mAdminModeCounter.size() > mAdminModeAcceptable.size()) {
            mAdminModeCounter.clear();
        }
        mAdminModeCounter.add(direction);
        Log.d(TAG, mAdminModeCounter.toString());

        // Wait until the whole sequence has been swiped
        if (mAdminModeCounter.size() >= mAdminModeAcceptable.size()) {
            boolean matches = true;
            for (int i = 0; i < mAdminModeAcceptable.size(); i++) {
                if (!mAdminModeCounter.get(i).equals(mAdminModeAcceptable.get(i))) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                showAdminMode();
            }
        }
    }

    /**
     * Swaps the background image as a visible cue, then starts AdminActivity with the splash left
     * underneath.
     */
    private void showAdminMode() {
        ((ImageView)findViewById(R.id.background)).setImageResource(R.drawable.start_bg_admin);
        Toast.makeText(this, "OMG WTF LOLZ", Toast.LENGTH_SHORT).show();
        startActivity(new Intent(this, AdminActivity.class));
    }

    /**
     * Started for a result with REQUEST_CODE_LOGIN; the outcome is handled in onActivityResult.
     */
    @OnClick(R.id.btnLogin)
    void launchLogin() {
        AnalyticsHelper.trackSplashScreenEvent(this, LoginSignupHelper.Method.LOGIN);
        startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_CODE_LOGIN);
    }

    /**
     * Records the analytics event, then lets the base class run the Google sign-in flow.
     */
    @Override
    @OnClick(R.id.btnGooglePlus)
    public void onConnectWithGoogleClicked() {
        AnalyticsHelper.trackSplashScreenEvent(this, LoginSignupHelper.Method.GOOGLE);
        super.onConnectWithGoogleClicked();
    }

    /**
     * Records the analytics event, then lets the base class run the Facebook flow, which ends in
     * onFacebookMeRequestCompleted.
     */
    @Override
    @OnClick(R.id.btnFacebook)
    public void onConnectWithFacebookClicked() {
        AnalyticsHelper.trackSplashScreenEvent(this, LoginSignupHelper.Method.FACEBOOK);
        super.onConnectWithFacebookClicked();
    }

    @OnClick(R.id.btnSignup)
    void launchSignup() {
        AnalyticsHelper.trackSplashScreenEvent(this, LoginSignupHelper.Method.EMAIL);
        startActivityForResult(new Intent(this, SignupActivity.class), REQUEST_CODE_SIGNUP);
    }

    /**
     * Opens SalesActivity flagged with KEY_LOOK_AROUND and finishes without setting a result,
     * which is why the button is hidden when this screen was started for one.
     */
    @OnClick(R.id.btnLookAround)
    void lookAround() {
        AnalyticsHelper.trackEvent(this, getString(R.string.event_splash),
                getString(R.string.event_splash_action_look_around), null, null);

        Intent intent = new Intent(this, SalesActivity.class);
        intent.putExtra(KEY_LOOK_AROUND, true);
        startActivity(intent);
        finish();
    }
}
