/*
 * Shows the progress spinner, then clears the local cache, resets the cart info, cancels the
 * cart-expiry alarm and deletes every cart row.
 */
package com.oblelio.android.tasks;

import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.Context;

import com.oblelio.android.JTApp;
import com.oblelio.android.activities.BaseTimerActivity;
import com.oblelio.android.db.CartItemsProvider;
import com.oblelio.android.events.ShowProgressSpinnerEvent;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.LocalCache;
import com.oblelio.android.utils.ThreadPoolAsyncTask;

public class ClearCacheTask extends ThreadPoolAsyncTask<Void, Void, Void> {

	@Override
	protected void onPreExecute() {
		BusProvider.getInstance().post(new ShowProgressSpinnerEvent(true));
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (!isCancelled()) {
			clearCache();
		}
		return null;
	}

	private void clearCache() {
		LocalCache.clearCache();

		JTApp app = JTApp.getInstance();
		// Count 0, expiry -2 and expired true are the same values CartTimerExpiredService stores
		// when no cart items remain.
		app.setCartInfo(0, -2L, true);

		AlarmManager am = (AlarmManager)app.getSystemService(Context.ALARM_SERVICE);
		// Cancels the alarm that matches the cart-expiry PendingIntent, so no expiry broadcast
		// arrives for the cleared cart.
		am.cancel(BaseTimerActivity.getCartExpiryPendingIntent(app));

		ContentResolver cr = app.getContentResolver();
		cr.delete(CartItemsProvider.CartItems.CONTENT_URI, null, null);
	}

	@Override
	protected void onPostExecute(Void result) {
	}
}
