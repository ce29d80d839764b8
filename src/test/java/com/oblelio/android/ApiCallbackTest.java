package com.oblelio.android;

import com.oblelio.android.api.ApiCallback;
import com.oblelio.android.api.params.ClientTokenParams;
import com.oblelio.android.api.params.ResetPasswordParams;
import com.oblelio.android.api.responses.ForgotPassword;
import com.oblelio.android.api.responses.TokenResponse;

import org.junit.Test;

import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Real calls through JTApp's API getters to the stand-in shop server. */
public class ApiCallbackTest extends AppTestCase {

    /** Keeps what the app's callback was handed. */
    private static class Recorder<T> extends ApiCallback<T> {
        T body;
        RetrofitError error;
        boolean succeeded;
        boolean failed;

        @Override
        public void onSuccess(T body, Response response) {
            this.body = body;
            succeeded = true;
        }

        @Override
        public void onFailure(T body, RetrofitError error) {
            this.body = body;
            this.error = error;
            failed = true;
        }
    }

    @Test
    public void paramsGoAsKeyValueBodyAndTheParsedReplyReachesOnSuccess() {
        Recorder<TokenResponse> callback = new Recorder<>();
        // The server reads grant_type=client_credentials from the flat body; otherwise it would
        // take the call for a password grant without a user and refuse it.
        JTApp.getInstance().getObleLioSecureApi().getClientToken(new ClientTokenParams(), callback);
        waitFor(() -> callback.succeeded || callback.failed);

        assertFalse(callback.failed);
        assertEquals("client", callback.body.scope);
        assertEquals(3600, callback.body.expiresIn);
        assertEquals(32, callback.body.accessToken.length());
    }

    @Test
    public void aReplyWithSuccessFalseReachesOnFailureWithItsErrorMessage() {
        Recorder<ForgotPassword> callback = new Recorder<>();
        JTApp.getInstance().getObleLioSecureApi().resetPassword(new ResetPasswordParams("nobody@example.com"), callback);
        waitFor(() -> callback.succeeded || callback.failed);

        assertFalse(callback.succeeded);
        assertFalse(callback.body.isSuccess());
        assertEquals("We couldn't find an account for that email address.", callback.body.getErrorMessage());
        assertEquals(400, callback.error.getResponse().getStatus());
    }
}
