package com.oblelio.android.tasks;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;

import com.oblelio.android.JTApp;
import com.oblelio.android.R;
import com.oblelio.android.api.ApiCallback;
import com.oblelio.android.api.ObleLioApi;
import com.oblelio.android.api.responses.Sale;
import com.oblelio.android.api.responses.SalesResponse;
import com.oblelio.android.db.SalesProvider;
import com.oblelio.android.events.NoDataFailureEvent;
import com.oblelio.android.events.ShowProgressSpinnerEvent;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.ThreadPoolAsyncTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Fetches the sales from the network, unless fresh sales are already cached,
 * and hands them to {@link SaveSalesTask} to be saved into the Sales table.
 */
public class FetchSalesTask extends ThreadPoolAsyncTask<Void, Void, Boolean> {

	@Override
	protected void onPreExecute() {
		// The spinner goes up before the cache check; onPostExecute takes it down only when the
		// cache was used.
		BusProvider.getInstance().post(new ShowProgressSpinnerEvent(true));
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean showSpinner = false;

		if (!this.isCancelled()) {
			if (!haveCachedSales()) {
				/**
				 * No fresh sales are cached: fetch them from the network.
				 * The spinner stays visible until they are saved.
				 */
				fetchSales();
				showSpinner = true;
			}
		}

		return showSpinner;
	}

	/**
	 * If the Sales table holds sales whose timestamp has not
	 * crossed a threshold, the cached sales can be used.
	 * <p/>
	 * Otherwise the table is empty or has old data in it.
	 * Return false, so the calling method knows to fetch data from the network.
	 *
	 * @return boolean True, if we have fresh data.
	 */
	private boolean haveCachedSales() {
		// Unlike products, a single sale written in the last 15 minutes counts as a fresh cache.
		final String freshDataTime = "datetime('now') < datetime(created_date, '+15 minute')";
		final ContentResolver contentResolver = JTApp.getInstance().getContentResolver();
		final Cursor cursor = contentResolver.query(SalesProvider.Sales.CONTENT_URI, new String[]{"count(*) as count"},
				freshDataTime, null, null);

		cursor.moveToFirst();

		final int freshSalesCount = cursor.getInt(0);
		cursor.close();

		return freshSalesCount > 0;
	}

	/**
	 * Removes sales whose id appears more than once in the list returned by the API.
	 *
	 * @param salesList Raw list of sales items from the API
	 * @return The same list, with duplicates removed
	 */
	private List<Sale> killDuplicateSales(List<Sale> salesList) {
		for (int outerIteration = 0; outerIteration < salesList.size() - 1; outerIteration++) {
			for (int iterator = outerIteration + 1; iterator < salesList.size(); iterator++) {
				if (outerIteration != iterator && salesList.get(outerIteration).id == salesList.get(iterator).id) {
					salesList.remove(outerIteration);
					outerIteration--;
					break;
				}
			}
		}
		return salesList;
	}

	/**
	 * Formats the current hour in GMT, used as a parameter of the sales call.
	 *
	 * @return The current date and hour in GMT
	 */
	@SuppressLint("SimpleDateFormat")
	private String buildHour() {
		// The format uses k, an hour from 1 to 24, so midnight prints as 24. With the GMT zone, z
		// prints "GMT", giving for example "-14hGMT" after the date. The value changes once an
		// hour.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-k'h'z");

		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		Date date = new Date();

		return formatter.format(date);
	}

	/**
	 * Requests the sales from the API and saves them on success.
	 */
	private void fetchSales() {
		ObleLioApi oblelioApi = JTApp.getInstance().getObleLioApi();
		final String hour = buildHour();
		oblelioApi.listSales(hour, new ApiCallback<SalesResponse>() {
			@Override
			public void onSuccess(SalesResponse apiResponse, Response response) {
				// The API may return duplicate sales
				apiResponse.sales = killDuplicateSales(apiResponse.sales);

				// Saving happens in a separate task, after this callback returns.
				new SaveSalesTask().execute(apiResponse.sales);
			}

			@Override
			public void onFailure(SalesResponse apiResponse, RetrofitError re) {
				// A failure posts NoDataFailureEvent, and nothing is saved.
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
