/*
 * Stores the currency carried by a product details response as a new row in the currency table. It
 * then posts events that hide the spinner and pass the original event on inside a
 * CurrencySavedEvent. doInBackground keeps the event in a field so that onPostExecute can forward
 * it after the background work. Writes go through the shared SYNC_LOCK.
 */
package com.oblelio.android.tasks;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.oblelio.android.JTApp;
import com.oblelio.android.api.responses.Currency;
import com.oblelio.android.events.CurrencySavedEvent;
import com.oblelio.android.events.ProductDetailsReceivedEvent;
import com.oblelio.android.events.ShowProgressSpinnerEvent;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.ThreadPoolAsyncTask;

import hugo.weaving.DebugLog;

import java.util.ArrayList;

/**
 * Saves the currency of a product details response into the local currency table,
 * then announces it with a {@link CurrencySavedEvent}.
 */
public class SaveCurrencyTask extends ThreadPoolAsyncTask<ProductDetailsReceivedEvent, Void, Integer> {

	private static final String TAG = SaveCurrencyTask.class.getSimpleName();
	public static final String AUTHORITY = "com.oblelio.provider.CurrencyProvider";
	/**
	 * Public lock shared with any code that synchronizes on it, so writes to the currency provider
	 * made under it run one at a time.
	 */
	public static final Object SYNC_LOCK = new Object();
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/currency");
	private Currency currency;
	/**
	 * Set only in doInBackground. It stays null when the first argument is null, and the
	 * CurrencySavedEvent then carries null.
	 */
	private ProductDetailsReceivedEvent productDetailsReceivedEvent;

	@DebugLog
	@Override
	protected Integer doInBackground(ProductDetailsReceivedEvent... params) {
		if (params[0] != null) {
			this.productDetailsReceivedEvent = params[0];
			currency = productDetailsReceivedEvent.getProductDetailsResponse().currency;
			saveCurrency(currency ==  null ? null : currency);
		}

		// The Integer result is always null, and onPostExecute ignores it.
		return null;
	}

	/**
	 * Inserts the given currency into the SQLite database.
	 *
	 * @param result The currency to save; nothing is saved if it is null
	 */
	@DebugLog
	private void saveCurrency(final Currency result) {
		if(result != null) {
			final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			final ContentValues currencyValues = new ContentValues();

			currencyValues.clear();

			currencyValues.put("code", result.code);
			currencyValues.put("name", result.name);
			currencyValues.put("symbol", result.getSymbol(true));

			// Each call inserts a row; no existing currency row is deleted first.
			ops.add(ContentProviderOperation.newInsert(CONTENT_URI)
					.withValues(currencyValues)
					.build());

			try {
				synchronized (SYNC_LOCK) {
					JTApp.getInstance().getContentResolver().applyBatch(AUTHORITY, ops);
				}
			} catch (RemoteException e) {
				Log.e(TAG, "Error saving currency", e);
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				Log.e(TAG, "Error saving currency", e);
				e.printStackTrace();
			} catch(Exception e) {
				Log.e(TAG, "Error saving currency", e);
				e.printStackTrace();
			}
		}
	}

	@DebugLog
	@Override
	protected void onPostExecute(Integer result) {
		BusProvider.getInstance().post(new ShowProgressSpinnerEvent(false));
		BusProvider.getInstance().post(new CurrencySavedEvent(productDetailsReceivedEvent));
	}
}
