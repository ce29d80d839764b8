/*
 * Subscribes to the Otto bus from BusProvider on behalf of one activity and forwards UI events to
 * that activity. It holds the activity only through a WeakReference, so a registered adapter does
 * not keep a finished activity in memory. register() must be called before any events arrive, and
 * unregister() when the activity stops listening. Each handler checks that the activity is still
 * reachable first, and drops the event without a word if it is not.
 */
package com.oblelio.android.events;

import com.oblelio.android.JTApp;
import com.oblelio.android.activities.BaseObleLioActivity;
import com.oblelio.android.activities.BaseSalesFunnelActivity;
import com.oblelio.android.utils.BusProvider;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;

/**
 * A class that handles events on behalf of an Activity using weak references.
 */
public class EventBusAdapter {

    /**
     * If the activity is garbage-collected, get() returns null and the handlers do nothing.
     */
    private final WeakReference<BaseObleLioActivity> activityRef;

    public EventBusAdapter(BaseObleLioActivity activity) {
        activityRef = new WeakReference<BaseObleLioActivity>(activity);
    }

    public void register() {
        BusProvider.getInstance().register(this);
    }

    public void unregister() {
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Handlers call this and then get() again, so the activity is looked up twice for each event.
     */
    private boolean hasActivityRef() {
        return activityRef != null && activityRef.get() != null;
    }

    @Subscribe
    public void showCrouton(ShowCroutonEvent event) {
        if(hasActivityRef()) {
            this.activityRef.get().showCrouton(event);
        }
    }

    @Subscribe
    public void showProgressOverlay(ShowProgressOverlayEvent event) {
        if(hasActivityRef()) {
            this.activityRef.get().showProgressOverlay(event);
        }
    }

    @Subscribe
    public void hideProgressOverlay(HideProgressOverlayEvent event) {
        if(hasActivityRef()) {
            this.activityRef.get().hideProgressOverlay();
        }
    }

    @Subscribe
    public void handleUserTokenExpired(UserTokenExpiredEvent event) {
        if(hasActivityRef()) {
            this.activityRef.get().handleUserTokenExpired();
        }
    }

    @Subscribe
    public void setLoadingSpinnerVisible(ShowProgressSpinnerEvent event) {
        if(hasActivityRef()) {
            this.activityRef.get().setLoadingSpinnerVisible(event);
        }
    }

    /**
     * The activity is told only while JTApp.getInstance().isCartExpired() is false; otherwise the
     * expiry event is dropped here.
     */
    @Subscribe
    public void handleCartTimerExpired(CartTimerExpiredEvent event) {
        // handle expired cart.
        if (!JTApp.getInstance().isCartExpired()) {
            if (hasActivityRef()) {
                this.activityRef.get().onCartTimerExpired(event);
            }
        }
    }

    @Subscribe
    public void handleCartUpdated(CartUpdatedEvent event) {
        // Only BaseSalesFunnelActivity subclasses have onCartUpdated, so other activities ignore
        // cart updates.
        if(hasActivityRef() && this.activityRef.get() instanceof BaseSalesFunnelActivity) {
            ((BaseSalesFunnelActivity) this.activityRef.get()).onCartUpdated(event);
        }
    }

}
