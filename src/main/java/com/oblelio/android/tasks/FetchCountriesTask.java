/*
 * Fetches the country list with a blocking API call and posts a Result on the bus. The Result is
 * either a success carrying a CountriesPayload or a failure that may carry the server's error
 * message.
 */
package com.oblelio.android.tasks;

import com.oblelio.android.JTApp;
import com.oblelio.android.api.responses.CountriesResponse;
import com.oblelio.android.payload.CountriesPayload;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.StringHelper;
import com.oblelio.android.utils.ThreadPoolAsyncTask;

import retrofit.RetrofitError;

public class FetchCountriesTask extends ThreadPoolAsyncTask<Void, Void, FetchCountriesTask.Result> {

	@Override
	protected Result doInBackground(Void... params) {
		CountriesResponse response;
		try {
			response = fetchCountries();
		} catch (RetrofitError re) {
			re.printStackTrace();
			return Result.failure(null);
		}
		// Success needs both the success flag and countries present. Otherwise the response's
		// error message is passed on, and it may be null or empty.
		return response.isSuccess() && response.hasCountries() ? Result.success(new CountriesPayload(
				response.getCountries())) : Result.failure(response.getErrorMessage());
	}

	private CountriesResponse fetchCountries() {
		return JTApp.getInstance().getObleLioApi().countries();
	}

	@Override
	protected void onPostExecute(Result result) {
		BusProvider.getInstance().post(result);
	}

	public static final class Result {
		public final boolean success;
		public final String errorMessage;
		public final CountriesPayload countriesPayload;

		private Result(boolean success, String errorMessage, CountriesPayload countriesPayload) {
			this.success = success;
			this.errorMessage = errorMessage;
			this.countriesPayload = countriesPayload;
		}

		private static Result success(CountriesPayload countriesPayload) {
			return new Result(true, null, countriesPayload);
		}

		private static Result failure(String errorMessage) {
			return new Result(false, errorMessage, null);
		}

		/**
		 * Lets subscribers tell a failure that has a server message apart from one that has none;
		 * null and empty both count as none.
		 */
		public boolean hasErrorMessage() {
			return !StringHelper.isNullOrEmpty(errorMessage);
		}
	}
}
