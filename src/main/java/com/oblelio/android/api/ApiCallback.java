package com.oblelio.android.api;

import com.oblelio.android.JTApp;
import com.oblelio.android.R;
import com.oblelio.android.api.responses.IResponseHandler;
import com.oblelio.android.events.HideProgressOverlayEvent;
import com.oblelio.android.events.ShowCroutonEvent;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.CroutonHelper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A body that reports isSuccess() false is handed to onFailure with a null RetrofitError. Both
 * failure paths hide the progress overlay before onFailure runs.
 */
public abstract class ApiCallback<T> implements Callback<T> {

    public abstract void onSuccess(T body, Response response);

    public abstract void onFailure(T body, RetrofitError error);

    protected boolean shouldDismissProgressIndicatorOnSuccess() {
        return true;
    }

    @Override
    public void success(T body, Response response) {
        if (body instanceof IResponseHandler && !((IResponseHandler) body).isSuccess()) {
            BusProvider.getInstance().post(new HideProgressOverlayEvent());
            onFailure(body, null);
            return;
        }
        onSuccess(body, response);
        if (shouldDismissProgressIndicatorOnSuccess()) {
            BusProvider.getInstance().post(new HideProgressOverlayEvent());
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void failure(RetrofitError error) {
        T body = null;
        try {
            body = (T) error.getBody();
        } catch (RuntimeException ignored) {
        }
        BusProvider.getInstance().post(new HideProgressOverlayEvent());
        onFailure(body, error);
    }

    protected void showErrorCrouton(T body) {
        showErrorCrouton(body, R.string.api_standard_error);
    }

    protected void showErrorCrouton(T body, int defaultMessageResId) {
        showErrorCrouton(body, JTApp.getInstance().getString(defaultMessageResId));
    }

    /**
     * Shows the body's error message when it has one, otherwise defaultMessage.
     */
    protected void showErrorCrouton(T body, String defaultMessage) {
        String message = defaultMessage;
        if (body instanceof IResponseHandler && ((IResponseHandler) body).hasErrorMessage()) {
            message = ((IResponseHandler) body).getErrorMessage();
        }
        BusProvider.getInstance().post(new ShowCroutonEvent(message, CroutonHelper.STYLE_ERROR));
    }
}
