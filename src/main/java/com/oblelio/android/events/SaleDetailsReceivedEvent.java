/*
 * Wraps one sale detail object for subscribers; the package-private field is set only by the
 * constructor here.
 */
package com.oblelio.android.events;

import com.oblelio.android.api.responses.SaleDetail;

public class SaleDetailsReceivedEvent
{

    SaleDetail saleDetails;


    public SaleDetailsReceivedEvent(SaleDetail details)
    {
        this.saleDetails = details;
    }


    public SaleDetail getSaleDetails()
    {
        return this.saleDetails;
    }
}
