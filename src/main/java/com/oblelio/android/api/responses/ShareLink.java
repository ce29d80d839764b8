/*
 * Response holding a url and accompanying text for sharing.
 */
package com.oblelio.android.api.responses;

public class ShareLink extends BaseResponse {
    public String url;

    public String text;
}
