/*
 * Parses filter JSON with Gson into Filters, wraps it with the result count in a FiltersPayload,
 * and posts the result on the bus from onPostExecute.
 */
package com.oblelio.android.tasks;

import com.google.gson.Gson;
import com.oblelio.android.api.responses.Filters;
import com.oblelio.android.payload.FiltersPayload;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.StringHelper;
import com.oblelio.android.utils.ThreadPoolAsyncTask;

public class BuildFiltersPayloadTask extends ThreadPoolAsyncTask<Void, Void, BuildFiltersPayloadTask.Result> {
	private final String json;
	private final int resultsCount;


	public BuildFiltersPayloadTask(String json, int resultsCount) {
		this.json = json;
		this.resultsCount = resultsCount;
	}

	@Override
	protected Result doInBackground(Void... params) {
		Filters filters = null;
		// Null or empty JSON leaves filters null, so a payload carrying only the count is still
		// built and posted.
		if (!StringHelper.isNullOrEmpty(json)) {
			filters = new Gson().fromJson(json, Filters.class);
		}
		return new Result(new FiltersPayload(filters, resultsCount));
	}

	@Override
	protected void onPostExecute(Result result) {
		BusProvider.getInstance().post(result);
	}

	/**
	 * Gives the posted payload a type tied to this task; it can only be built inside this class.
	 */
	public static final class Result {
		public final FiltersPayload payload;

		private Result(FiltersPayload payload) {
			this.payload = payload;
		}
	}
}
