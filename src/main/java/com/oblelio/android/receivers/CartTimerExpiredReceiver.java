/*
 * Forwards the cart-timer-expired broadcast: when the cart is not already expired, it posts
 * CartTimerExpiredEvent on the bus and starts CartTimerExpiredService, which marks the stored cart
 * items expired.
 */
package com.oblelio.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.oblelio.android.JTApp;
import com.oblelio.android.events.CartTimerExpiredEvent;
import com.oblelio.android.services.CartTimerExpiredService;
import com.oblelio.android.utils.BusProvider;

/**
 * Receives a broadcasted event when the shopping cart timer expires
 */
public class CartTimerExpiredReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action is ignored.
		if (!intent.getAction().equals("com.oblelio.android.action.cart_timer_expired")) {
			return;
		}
		// If the app already reports the cart as expired, the event is not posted again and the
		// service is not started again.
		if (!JTApp.getInstance().isCartExpired()) {
			BusProvider.getInstance().post(new CartTimerExpiredEvent());
			Intent serviceIntent = new Intent(context, CartTimerExpiredService.class);
			context.startService(serviceIntent);	// Does the work in the background
		}
	}
}
