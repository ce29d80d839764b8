/*
 * Wraps one order response in a serializable event; the order reference is final and is returned
 * as given.
 */
package com.oblelio.android.events;

import com.oblelio.android.api.responses.SingleOrder;

import java.io.Serializable;

public class SingleOrderReceivedEvent implements Serializable
{

    private static final long  serialVersionUID = 2843252688101420688L;
    private final SingleOrder  order;


    public SingleOrderReceivedEvent(SingleOrder response)
    {
        this.order = response;
    }


    public SingleOrder getOrder()
    {
        return order;
    }
}
