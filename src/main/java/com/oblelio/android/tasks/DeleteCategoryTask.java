/*
 * Deletes every cached product row that belongs to one category.
 */
package com.oblelio.android.tasks;

import android.net.Uri;

import com.oblelio.android.JTApp;
import com.oblelio.android.db.ProductsProvider;
import com.oblelio.android.utils.ThreadPoolAsyncTask;

public class DeleteCategoryTask extends ThreadPoolAsyncTask<Void, Void, Void> {
	private final long categoryId;

	public DeleteCategoryTask(long categoryId) {
		this.categoryId = categoryId;
	}

	@Override
	protected Void doInBackground(Void... params) {
		final Uri uri = ProductsProvider.Products.CONTENT_URI;
		// The id is bound as a selection argument instead of being joined into the SQL text.
		final String where = "categories_id = ?";
		final String[] whereArgs = {
			String.valueOf(categoryId)
		};
		// Holds the shared products lock, so this delete does not overlap other code that
		// synchronizes on SYNC_LOCK.
		synchronized (ProductsProvider.Products.SYNC_LOCK) {
			JTApp.getInstance().getContentResolver().delete(uri, where, whereArgs);
		}
		return null;
	}
}
