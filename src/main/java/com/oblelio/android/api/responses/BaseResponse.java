/*
 * Base class for the API responses. Gson sets the private status fields through reflection, so
 * callers read them only through the IResponseHandler getters, and setSuccess lets a caller mark
 * the outcome itself.
 */
package com.oblelio.android.api.responses;

import com.google.gson.annotations.SerializedName;
import com.oblelio.android.utils.StringHelper;

import java.io.Serializable;

/**
 * Status fields shared by the API responses. A reply without a success flag counts as failed.
 */
public class BaseResponse implements IResponseHandler, Serializable {

    private static final long serialVersionUID = 2306785413890234125L;

    private boolean success;

    @SerializedName("error_code")
    private String errorCode;

    @SerializedName("error_message")
    private String errorMessage;

    /**
     * Public and null when the server leaves it out.
     */
    public Currency currency;

    @Override
    public boolean isSuccess() {
        return success;
    }

    @Override
    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public boolean hasErrorCode() {
        // Null and empty both count as no code, so callers need not check for either.
        return !StringHelper.isNullOrEmpty(errorCode);
    }

    @Override
    public boolean hasErrorMessage() {
        return !StringHelper.isNullOrEmpty(errorMessage);
    }
}
