/*
 * Loads the category list. It shows the spinner, then checks whether the local categories table
 * has rows less than a day old; if it has none, it calls the API. A successful response hands the
 * list to SaveCategoriesTask, and a failed one posts NoDataFailureEvent and an error crouton. The
 * API result comes through the callback and not through the task's return value.
 */
package com.oblelio.android.tasks;

import android.content.ContentResolver;
import android.database.Cursor;

import com.oblelio.android.JTApp;
import com.oblelio.android.R;
import com.oblelio.android.api.ApiCallback;
import com.oblelio.android.api.ObleLioApi;
import com.oblelio.android.api.responses.CategoriesResponse;
import com.oblelio.android.db.CategoriesProvider;
import com.oblelio.android.events.NoDataFailureEvent;
import com.oblelio.android.events.ShowProgressSpinnerEvent;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.ThreadPoolAsyncTask;

import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class FetchCategoriesTask extends ThreadPoolAsyncTask<Void, Void, Boolean> {

	@Override
	protected void onPreExecute() {
		BusProvider.getInstance().post(new ShowProgressSpinnerEvent(true));
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// True means a fetch was started rather than finished. In that case onPostExecute leaves
		// the spinner visible; when no fetch was started, it hides the spinner.
		boolean showSpinner = false;
		if (!isCancelled() && !haveCachedCategories()) {
			fetchCategories();
			showSpinner = true;
		}
		return showSpinner;
	}

	// Categories created within the last 24 hours count as cached
	private boolean haveCachedCategories() {
		boolean haveCached = false;
		// SQLite check that a row is still fresh: a row created at 10:00 counts until 10:00 on the
		// next day.
		final String where = "datetime('now') < datetime(created_date, '+24 hour')";
		final ContentResolver cr = JTApp.getInstance().getContentResolver();
		final Cursor countCursor = cr.query(CategoriesProvider.Categories.CONTENT_URI, new String[] {
			"count(*) as count"
		}, where, null, null);
		if (countCursor != null) {
			// An aggregate count query returns exactly one row, so moveToFirst lands on it.
			countCursor.moveToFirst();
			int freshCategoriesCount = countCursor.getInt(0);
			haveCached = freshCategoriesCount > 0;
			countCursor.close();
		}
		return haveCached;
	}

	private void fetchCategories() {
		ObleLioApi api = JTApp.getInstance().getObleLioApi();
		api.listCategories(new ApiCallback<CategoriesResponse>() {

			@Override
			public void onSuccess(CategoriesResponse apiResponse, Response response) {
				// Saving runs as its own task.
				new SaveCategoriesTask().execute(new List[] {
					apiResponse.categories
				});
			}

			@Override
			public void onFailure(CategoriesResponse apiResponse, RetrofitError re) {
				BusProvider.getInstance().post(new NoDataFailureEvent());
				showErrorCrouton(apiResponse, R.string.api_standard_error);
			}
		});
	}

	@Override
	protected void onPostExecute(Boolean showSpinner) {
		if (!showSpinner) {
			BusProvider.getInstance().post(new ShowProgressSpinnerEvent(false));
		}
	}
}
