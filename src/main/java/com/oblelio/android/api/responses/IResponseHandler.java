/*
 * Contract for reading a response's success flag and its optional error code and message, with a
 * has-check for each of the two.
 */
package com.oblelio.android.api.responses;

public interface IResponseHandler {
    public boolean isSuccess();
    public void setSuccess(boolean success);
    public String getErrorCode();
    public String getErrorMessage();
    public boolean hasErrorCode();
    public boolean hasErrorMessage();
}
