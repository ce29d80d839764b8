/*
 * Runs Google sign-up for a host activity. It checks Play Services and, on a recoverable error,
 * shows a confirmation dialog that launches Google's own fix. It then lets the user pick a Google
 * account and fetches an access token for that email on a background task. With a token it calls
 * the secure sign-up API, and falls back to login when the account is already linked. The host
 * must forward activity results, confirmation-dialog events and token events to the matching
 * static methods. The helper itself keeps no state between these steps.
 */
package com.oblelio.android.utils;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.oblelio.android.JTApp;
import com.oblelio.android.R;
import com.oblelio.android.activities.BaseObleLioActivity;
import com.oblelio.android.api.ApiCallback;
import com.oblelio.android.api.ObleLioSecureApi;
import com.oblelio.android.api.params.SignUpParams;
import com.oblelio.android.api.params.UserTokenParams;
import com.oblelio.android.api.responses.UserInfoResponse;
import com.oblelio.android.events.ConfirmationDialogEvent;
import com.oblelio.android.events.GoogleAccessTokenReceivedEvent;
import com.oblelio.android.events.ShowCroutonEvent;
import com.oblelio.android.events.ShowProgressOverlayEvent;
import com.oblelio.android.events.UserTokenRequiredEvent;
import com.oblelio.android.fragments.ConfirmationDialogFragment;
import com.oblelio.android.model.User;
import com.oblelio.android.tasks.FetchGoogleAccessTokenTask;

import java.lang.ref.WeakReference;

import retrofit.RetrofitError;
import retrofit.client.Response;

public final class GooglePlusHelper {

    /**
     * The three request codes must stay distinct, because onActivityResult picks the next step
     * from the request code alone.
     */
    public final static int REQUEST_CODE_RESOLVE_ERR = 9000;

    public static final int REQUEST_CODE_CHOOSE_GOOGLE_ACCOUNT = 9001;

    public static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 9002;

    /**
     * Matched by substring against the server's error code in onFailure, so any code containing
     * this text counts as an invalid token.
     */
    public final static String ERROR_CODE_INVALID_TOKEN = "invalid_token";

    public final static String ERROR_CODE_ACCOUNT_NOT_CONNECTED = "accounts_not_connected";

    public static final String TAG_GOOGLE_PLAY_SERVICES_ERROR_DIALOG = "google_play_services_error_dialog";

    public static final String SCOPE_USER_INFO_EMAIL = "https://www.googleapis.com/auth/userinfo.email";

    public static final String[] SCOPES = {
            "https://www.googleapis.com/auth/plus.login",
            SCOPE_USER_INFO_EMAIL
    };

    public static final String[] ACCOUNT_TYPES_GOOGLE = new String[] {
            GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE,
    };

    // Event code of the Play Services error confirmation dialog
    private static final int EVENT_FIX_GOOGLE_PLAY_SERVICES = 104;

    private GooglePlusHelper() {
    }

    /**
     * Gives the token type that the account picker asks for: the "oauth2:" prefix followed by both
     * SCOPES entries joined by a single space.
     */
    public static String getScope() {
        final StringBuffer scopesBuffer = new StringBuffer();
        scopesBuffer.append("oauth2:").append(TextUtils.join(" ", SCOPES));
        return scopesBuffer.toString();
    }

    /**
     * Returns true only when Play Services is available. Otherwise it either shows the fix-up
     * dialog or posts an error crouton, and returns false so the caller stops the Google flow.
     */
    public static boolean checkPlayServices(final FragmentActivity activity) {
        final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(JTApp.getInstance());
        if (status != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                showPlayServicesErrorDialog(status, activity);
            } else {
                BusProvider.getInstance().post(new ShowCroutonEvent(R.string.google_connect_not_supported, CroutonHelper.STYLE_ERROR));
            }
            return false;
        }

        return true;
    }

    public static void showPlayServicesErrorDialog(int errorCode, FragmentActivity activity) {
        // EVENT_FIX_GOOGLE_PLAY_SERVICES is the code that brings the user's answer back to
        // onConfirmationDialogEvent.
        final ConfirmationDialogFragment fragment = ConfirmationDialogFragment.newInstance(
            R.string.google_play_services_title,
            R.string.google_play_services_message,
            0,
            EVENT_FIX_GOOGLE_PLAY_SERVICES
        );

        fragment.setPositiveButtonTextResId(R.string.google_play_services_positive_button);
        fragment.setNegativeButtonTextResId(R.string.google_play_services_negative_button);
        fragment.show(activity.getSupportFragmentManager(), TAG_GOOGLE_PLAY_SERVICES_ERROR_DIALOG);
    }

    /**
     * Only a confirmed answer to this helper's own dialog code does anything. The Play Services
     * status is read again here instead of being carried over from the check.
     */
    public static void onConfirmationDialogEvent(final ConfirmationDialogEvent event, final Context context) {
        switch (event.getEventCode()) {
            case EVENT_FIX_GOOGLE_PLAY_SERVICES: {
                if (event.isConfirmed()) {
                    final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
                    try {
                        final PendingIntent pendingIntent = GooglePlayServicesUtil.getErrorPendingIntent(status, context, REQUEST_CODE_RECOVER_PLAY_SERVICES);
                        // Starting the intent from an Activity sends its result to
                        // onActivityResult under REQUEST_CODE_RECOVER_PLAY_SERVICES. Any other
                        // context just fires the intent, so no result comes back and the flow does
                        // not resume on its own.
                        if (context instanceof Activity) {
                            ((Activity) context).startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE_RECOVER_PLAY_SERVICES, null, 0, 0, 0);
                        } else {
                            pendingIntent.send();
                        }
                    }
                    catch (final PendingIntent.CanceledException ce) { /* Ignore */ }
                    catch (final IntentSender.SendIntentException se) { /* Ignore */ }
                }
            }
        }
    }

    public static void onActivityResult(final int requestCode, final int resultCode, final Intent data, final Activity activity) {
        // Cancelled or failed results end the flow silently. On RESULT_OK the data intent is read
        // without a null check.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            // Both the account picker and the token-resolution screen return the chosen account
            // name, so either one retries the token fetch for that email.
            case REQUEST_CODE_CHOOSE_GOOGLE_ACCOUNT:
            case REQUEST_CODE_RESOLVE_ERR:
                fetchGoogleAccessToken(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
                break;

            // Once Play Services has been repaired, the flow restarts at account selection.
            case REQUEST_CODE_RECOVER_PLAY_SERVICES:
                chooseGoogleAccount(activity);
                break;
        }
    }

    public static void chooseGoogleAccount(final Activity activity) {
        // The picker allows only Google-type accounts and always prompts, even when there is a
        // single account. getScope() is passed as the token type for accounts added from the
        // picker.
        final Intent intent = AccountPicker.newChooseAccountIntent(
            null,
            null,
            ACCOUNT_TYPES_GOOGLE,
            true,
            null,
            getScope(),
            null,
            null
        );

        activity.startActivityForResult(intent, REQUEST_CODE_CHOOSE_GOOGLE_ACCOUNT);
    }

    public static void fetchGoogleAccessToken(final String email) {
        // A new task is created for every fetch and runs with the email as its only argument.
        final FetchGoogleAccessTokenTask task = new FetchGoogleAccessTokenTask();
        task.execute(email);
    }

    public static void onGoogleAccessTokenReceived(final GoogleAccessTokenReceivedEvent event, final BaseObleLioActivity activity) {
        // A null or empty token means the event carries a resolution intent, such as a consent
        // screen. Its OK result comes back as REQUEST_CODE_RESOLVE_ERR and triggers another fetch.
        if (!StringHelper.isNullOrEmpty(event.getAccessToken())) {
            activity.showProgressOverlay(R.string.signup_with_gplus_progress_text);
            signupWithGoogle(activity, event.getEmail(), event.getAccessToken());
        }
        else {
            activity.startActivityForResult(event.getIntent(), REQUEST_CODE_RESOLVE_ERR);
        }
    }

    public static void signupWithGoogle(final Context context, final String email, final String accessToken) {
        // Use weak reference to prevent memory leak
        final WeakReference<Context> contextRef = new WeakReference<Context>(context);
        RequestHelper.doClientRequest(new Runnable() {

            @Override
            public void run() {
                final SignUpParams params = new SignUpParams();
                params.method = "google";
                params.email = email;
                params.googleAccessToken = accessToken;

                final ObleLioSecureApi jtSecureApi = JTApp.getInstance().getObleLioSecureApi();
                jtSecureApi.signUp(params, new ApiCallback<UserInfoResponse>() {

                    @Override
                    public void onSuccess(UserInfoResponse data, Response response) {
                        // A fresh User is built from the response and saved before the login
                        // event, so login sees the new account.
                        final User user = User.getNewInstance();
                        user.initFromUserInfo(data.user);
                        user.save();

                        JTApp.getInstance().setCurrentGoogleAccount(email);

                        final Context context = contextRef.get();
                        if (context != null) {
                            AnalyticsHelper.trackSignUpSuccess(context, LoginSignupHelper.Method.GOOGLE);
                        }

                        // Passing true tells the login step that this login follows a successful
                        // sign-up.
                        loginWithGoogle(true);
                    }

                    @Override
                    public void onFailure(UserInfoResponse data, RetrofitError error) {
                        // The server reports that this Google account is already linked, so the
                        // same email and token are used to log in instead of failing.
                        if (data != null && data.hasErrorCode() && "existing_jt_account_linked".equals(data.getErrorCode())) {
                            BusProvider.getInstance().post(new ShowProgressOverlayEvent(R.string.login_with_gplus_progress_text));
                            loginWithGoogle(false);
                        }
                        else {
                            if (data != null) {
                                final String err = data.getErrorCode();
                                if (err != null && err.contains(ERROR_CODE_INVALID_TOKEN)) {
                                    // Clears the cached Google token so the next fetch gets a new
                                    // one rather than the rejected token.
                                    GoogleAuthUtil.invalidateToken(JTApp.getInstance(), accessToken);
                                }
                            }
                            showErrorCrouton(data, JTApp.getInstance().getString(R.string.api_standard_error));
                        }
                    }

                    @Override
                    protected boolean shouldDismissProgressIndicatorOnSuccess() {
                        return false;
                    }

                    private void loginWithGoogle(final boolean isSignup) {
                        // Login is requested by posting on the bus, so whoever subscribes to
                        // UserTokenRequiredEvent performs the actual token login.
                        final UserTokenParams params = new UserTokenParams(email, accessToken, "google");
                        BusProvider.getInstance().post(new UserTokenRequiredEvent(params, isSignup));
                    }
                });
            }
        });
    }

}
