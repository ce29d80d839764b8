/*
 * Carries the updated Cart; EventBusAdapter passes it on only to sales-funnel activities.
 */
package com.oblelio.android.events;

import com.oblelio.android.api.responses.Cart;

public class CartUpdatedEvent {

    Cart cart;

    public CartUpdatedEvent(Cart cart) {
        this.cart = cart;
    }

    public Cart getCart() {
        return this.cart;
    }
}
