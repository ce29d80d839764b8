/*
 * Runs API requests only once a valid access token exists. When the token is present and not yet
 * past its expiry, the given Runnable is posted to the main looper. A missing or expired client
 * token is first refreshed through the secure API, stored with the time the request was sent, and
 * then the Runnable is posted. If the refresh fails, the Runnable never runs and an error crouton
 * is shown. A missing or expired user token is not refreshed: the user is logged out and a
 * UserTokenExpiredEvent is posted on the bus.
 */
package com.oblelio.android.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.oblelio.android.JTApp;
import com.oblelio.android.R;
import com.oblelio.android.api.ApiCallback;
import com.oblelio.android.api.ObleLioSecureApi;
import com.oblelio.android.api.params.ClientTokenParams;
import com.oblelio.android.api.responses.TokenResponse;
import com.oblelio.android.events.UserTokenExpiredEvent;
import com.oblelio.android.model.User;

import retrofit.RetrofitError;
import retrofit.client.Response;

public final class RequestHelper {
    static final String TAG = RequestHelper.class.getSimpleName();

    public static void doClientRequest(final Runnable r) {
        final JTApp app = JTApp.getInstance();
        String clientToken = app.getClientAccessToken();
        if (clientToken != null && !isTokenExpired(app.getClientTokenExpiryTime())) {
            new Handler(Looper.getMainLooper()).post(r);
        } else {
            // Taken before the network call, so the new token is stamped with the time the request
            // was sent.
            final long requestTime = DateTimeHelper.getUnixTime();
            ObleLioSecureApi secureApi = app.getObleLioSecureApi();
            secureApi.getClientToken(new ClientTokenParams(),
                    new ApiCallback<TokenResponse>() {
                        @Override
                        public void onSuccess(TokenResponse tokenResponse, Response response) {
                            JTApp.getInstance().setClientAccessToken(tokenResponse, requestTime);
                            new Handler(Looper.getMainLooper()).post(r);
                        }

                        @Override
                        public void onFailure(TokenResponse apiResponse, RetrofitError re) {
                            Log.e("jt", "error: " + re);
                            showErrorCrouton(apiResponse, JTApp.getInstance().getResources().getString(R.string.api_standard_error));
                        }

                        @Override
                        protected boolean shouldDismissProgressIndicatorOnSuccess() {
                            return false;
                        }
            });
        }
    }

    public static void doUserRequest(final Runnable r) {
        User user = User.getInstance();
        String userToken = user.getUserAccessToken();
        if (userToken != null && !isTokenExpired(user.getUserTokenExpiryTime())) {
            new Handler(Looper.getMainLooper()).post(r);
        }
        else {
            Log.w(TAG, "User Token is null or expired!");
            user.logOut();
            BusProvider.getInstance().post(new UserTokenExpiredEvent());
        }
    }

    /**
     * The comparison is strictly greater, so a token still counts as valid at its expiry time.
     * With expiry 1000, it is valid at 1000 and expired at 1001.
     */
    public static boolean isTokenExpired(long tokenExpiryTime) {
        return DateTimeHelper.getUnixTime() > tokenExpiryTime;
    }

    private RequestHelper() {
        super();
    }
}
