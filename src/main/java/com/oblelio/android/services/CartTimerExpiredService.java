package com.oblelio.android.services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.oblelio.android.JTApp;
import com.oblelio.android.db.CartItemsProvider;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a
 * separate handler thread.
 */
public class CartTimerExpiredService extends IntentService {
	/**
	 * Also the name of the worker thread.
	 */
	private static final String NAME = "CartTimerExpiredService";

	/**
	 * A constructor is required, and must call the super
	 * {@link android.app.IntentService#IntentService(String)} constructor with a name for the
	 * worker thread.
	 */
	public CartTimerExpiredService() {
		// The system creates services through the no-argument constructor, so this one must stay.
		this(NAME);
	}

	/**
	 * Creates an IntentService. Invoked by your subclass's constructor.
	 * 
	 * @param name Used to name the worker thread, important only for debugging.
	 */
	public CartTimerExpiredService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		setValuesAndUpdateProvider();
	}

	private void setValuesAndUpdateProvider() {
		// Update the cart due to the fact that the timer has expired on the cart
		ContentValues expiredData = new ContentValues();
		// Only rows not yet flagged are updated, so rows already expired are left untouched.
		expiredData.put("is_expired", Boolean.valueOf(true));
		getContentResolver().update(CartItemsProvider.CartItems.CONTENT_URI, expiredData, "is_expired = 0", null);

		// All rows are counted, expired ones included.
		Cursor cursor = getContentResolver().query(CartItemsProvider.CartItems.CONTENT_URI, new String[] {
			"_id"
		}, null, null, null);
		int cartItemCount = cursor != null ? cursor.getCount() : 0;
		if (cursor != null) {
			cursor.close();
		}
		// -1 when any cart row remains and -2 when none does. ClearCacheTask also uses -2 after
		// deleting every row.
		long cartItemExpiryTime = cartItemCount > 0 ? -1L : -2L;
		JTApp.getInstance().setCartInfo(0, cartItemExpiryTime, true);
	}
}
