/*
 * Starts background tracking for shop events, one method per TrackRequest.Event. Each method
 * creates a TriggerMailTrackTask for its event, passes it a product id, a user or a cart, and runs
 * it on the thread pool executor, so callers return at once without waiting on the network.
 */
package com.oblelio.android.utils;

import com.oblelio.android.api.responses.Cart;
import com.oblelio.android.api.responses.User;
import com.oblelio.android.tasks.TriggerMailTrackTask;

public final class TriggerMailHelper {
    private TriggerMailHelper() {
    }

    public static void trackViewedProduct(long productId) {
        new TriggerMailTrackTask(TriggerMailClient.TrackRequest.Event.ViewedProduct)
                .soleProductId(productId)
                .executeOnThreadPoolExecutor();
    }

    public static void trackAddToCart(long productId) {
        new TriggerMailTrackTask(TriggerMailClient.TrackRequest.Event.AddToCart)
                .soleProductId(productId)
                .executeOnThreadPoolExecutor();
    }

    public static void trackRemoveFromCart(long productId) {
        new TriggerMailTrackTask(TriggerMailClient.TrackRequest.Event.RemoveFromCart)
                .soleProductId(productId)
                .executeOnThreadPoolExecutor();
    }

    /**
     * Identify is the only event here that takes a user; purchase takes the whole cart.
     */
    public static void trackIdentify(User user) {
        new TriggerMailTrackTask(TriggerMailClient.TrackRequest.Event.Identify)
                .user(user)
                .executeOnThreadPoolExecutor();
    }

    public static void trackPurchase(Cart cart) {
        new TriggerMailTrackTask(TriggerMailClient.TrackRequest.Event.Purchase)
                .cart(cart)
                .executeOnThreadPoolExecutor();
    }
}
