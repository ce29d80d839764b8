/*
 * Gets search suggestions for a typed query from the API on a background thread and posts the
 * outcome on the event bus as a Result. doInBackground calls the API synchronously through fetch
 * and turns a network error or an unusable response into a failure Result. onPostExecute then
 * posts whichever Result came back.
 */
package com.oblelio.android.tasks;

import com.oblelio.android.JTApp;
import com.oblelio.android.api.params.SearchAutocompleteParams;
import com.oblelio.android.api.responses.SearchAutocompleteResponse;
import com.oblelio.android.payload.SearchAutocompletePayload;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.StringHelper;
import com.oblelio.android.utils.ThreadPoolAsyncTask;

import retrofit.RetrofitError;

public class FetchSearchAutocompleteTask extends ThreadPoolAsyncTask<Void, Void, FetchSearchAutocompleteTask.Result> {

	private final String query;

	public FetchSearchAutocompleteTask(String query) {
		this.query = query;
	}

	@Override
	protected Result doInBackground(Void... params) {
		SearchAutocompleteResponse response;
		try {
			response = fetch();
		} catch(RetrofitError re) {
			re.printStackTrace();
			// A network error yields a failure with no message, so hasErrorMessage is false for
			// it.
			return Result.failure(null);
		}
		// Success needs both isSuccess and hasTerms to be true; otherwise the response's own error
		// message is carried, and it may be empty.
		return response.isSuccess() && response.hasTerms()
				? Result.success(new SearchAutocompletePayload(query, response.terms))
				: Result.failure(response.getErrorMessage());
	}

	private SearchAutocompleteResponse fetch() {
		SearchAutocompleteParams params = new SearchAutocompleteParams(query);
		return JTApp.getInstance().getObleLioApi().searchAutocomplete(params);
	}

	@Override
	protected void onPostExecute(Result result) {
		BusProvider.getInstance().post(result);
	}

	/**
	 * Built only through success and failure: a success has a null errorMessage, and a failure has
	 * a null payload.
	 */
	public static final class Result {
		public final boolean success;

		public final String errorMessage;

		public final SearchAutocompletePayload payload;

		private Result(boolean success, String errorMessage, SearchAutocompletePayload payload) {
			this.success = success;
			this.errorMessage = errorMessage;
			this.payload = payload;
		}

		private static Result success(SearchAutocompletePayload payload) {
			return new Result(true, null, payload);
		}

		private static Result failure(String errorMessage) {
			return new Result(false, errorMessage, null);
		}

		public boolean hasErrorMessage() {
			return !StringHelper.isNullOrEmpty(errorMessage);
		}
	}
}
