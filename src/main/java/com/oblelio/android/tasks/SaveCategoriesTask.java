/*
 * Replaces the stored categories with those returned by the API, keeping only categories that have
 * products. saveCategories first filters the list through removeEmptyCategories. It then builds
 * one batch that deletes every stored row and inserts each remaining category once, all with the
 * same UTC timestamp. If nothing is left after filtering, the stored categories stay as they are;
 * the spinner is hidden at the end either way.
 */
package com.oblelio.android.tasks;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.util.Log;

import com.oblelio.android.JTApp;
import com.oblelio.android.api.responses.Category;
import com.oblelio.android.db.CategoriesProvider;
import com.oblelio.android.events.ShowProgressSpinnerEvent;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.DateTimeHelper;
import com.oblelio.android.utils.ThreadPoolAsyncTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * Saves the categories response into the SQLite db
 */
public class SaveCategoriesTask extends ThreadPoolAsyncTask<List<Category>, Void, Void> {

	private static final String TAG = SaveCategoriesTask.class.getSimpleName();

	@Override
	protected Void doInBackground(List<Category>... params) {
		if (!this.isCancelled()) {
			// A null varargs array is passed on as a null list, which saves nothing.
			saveCategories(((params != null) ? params[0] : null));
		}

		return null;
	}

	/**
	 * Replaces the stored categories with the received non-empty category items
	 *
	 * @param categories Categories returned by the API
	 */
	private void saveCategories(List<Category> categories) {
		final List<Category> categoryItems = removeEmptyCategories(categories);
		final String responseTimestamp = DateTimeHelper.getUtcTimestamp();

		// No delete is issued when the filtered list is null or empty, so an empty response does
		// not wipe the table.
		if (categoryItems != null && categoryItems.size() > 0) {
			final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			final Set<Integer> uniqueIds = new HashSet<Integer>();
			final ContentValues values = new ContentValues();

			ops.add(ContentProviderOperation.newDelete(CategoriesProvider.Categories.CONTENT_URI)
					.withSelection(null, null)
					.build());

			for (final Category category : categoryItems) {
				// Null entries survive the filter but are skipped here, and only the first
				// category with a given id is inserted. For ids 5, 7 and 5, the batch holds one
				// delete and inserts for 5 and 7.
				if ((category != null) && !uniqueIds.contains(category.id)) {
					uniqueIds.add(category.id);

					values.clear();

					// Category information
					values.put("_id", category.id);
					values.put("name", category.name);
					values.put("img_url", category.imageURL);
					values.put("total_products", category.totalProducts);

					// Misc information
					values.put("created_date", responseTimestamp);

					ops.add(ContentProviderOperation.newInsert(CategoriesProvider.Categories.CONTENT_URI)
							.withValues(values)
							.build());
				}
			}

			try {
				// Failures are only logged, and the spinner is still hidden afterwards.
				JTApp.getInstance().getContentResolver().applyBatch("com.oblelio.provider.CategoriesProvider", ops);
			} catch (RemoteException e) {
				Log.e(TAG, "Error saving categories", e);
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				Log.e(TAG, "Error saving categories", e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Removes any categories with 0 products from the list, so that only categories
	 * with 1 or more products are put into the DB.
	 *
	 * @param categoryItems List returned by the API
	 */
	private List<Category> removeEmptyCategories(final List<Category> categoryItems) {
		if (categoryItems == null) {
			return null;
		}

		// Removal goes through the iterator, which edits the caller's list in place; null entries
		// are kept.
		final ListIterator<Category> categoryItemsIter = categoryItems.listIterator();

		while (categoryItemsIter.hasNext()) {
			final Category category = categoryItemsIter.next();
			if ((category != null) && (category.totalProducts < 1)) {
				categoryItemsIter.remove();
			}
		}

		return categoryItems;
	}

	@Override
	protected void onPostExecute(Void result) {
		BusProvider.getInstance().post(new ShowProgressSpinnerEvent(false));
	}
}
