/*
 * Delivers a user's orders together with their payments, as two separate lists held as given.
 */
package com.oblelio.android.events;

import com.oblelio.android.api.responses.Order;

import java.io.Serializable;
import java.util.List;

public class OrdersReceivedEvent implements Serializable {

    /**
     * Fixed so that serialized forms stay readable; serializing succeeds only if both lists and
     * their elements are serializable.
     */
    private static final long serialVersionUID = 157066630772629593L;

    private final List<Order> orders;
    private final List<Order.Payment> payments;

    public OrdersReceivedEvent(List<Order> orders, List<Order.Payment> payments) {
        this.orders = orders;
        this.payments = payments;
    }

    public List<Order> getOrders() {
        return orders;
    }

    public List<Order.Payment> getPayments() {
        return payments;
    }

}
