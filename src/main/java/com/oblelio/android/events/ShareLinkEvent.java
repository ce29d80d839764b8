/*
 * Bundles share text, a link and a request code. It is serializable, so an instance can be written
 * out whole.
 */
package com.oblelio.android.events;

import java.io.Serializable;

public class ShareLinkEvent implements Serializable
{

    private static final long serialVersionUID = -1131641962048558884L;

    /**
     * These request codes tell which kind of item is shared. The constructor stores any int it is
     * given, not only these two.
     */
    public static final int REQUEST_CODE_SALE = 0;

    public static final int REQUEST_CODE_PRODUCT = 1;

    String text;

    String url;

    int requestCode;


    public ShareLinkEvent(String text, String url, int requestCode)
    {
        this.text = text;
        this.url = url;
        this.requestCode = requestCode;
    }


    public String getText()
    {
        return text;
    }


    public String getUrl()
    {
        return url;
    }


    public int getRequestCode()
    {
        return requestCode;
    }
}
