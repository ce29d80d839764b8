package com.oblelio.android.services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;

import com.oblelio.android.db.SalesProvider;
import com.oblelio.android.events.NewSalesEvent;
import com.oblelio.android.utils.BusProvider;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a
 * separate handler thread.
 */
public class NewSalesService extends IntentService {

    private static final String NAME = "NewSalesService";

    /**
     * A constructor is required, and must call the super
     * {@link android.app.IntentService#IntentService(String)} constructor with a name for the
     * worker thread.
     */
    public NewSalesService() {
        // The system creates services through the no-argument constructor, so this one must stay.
        this(NAME);
    }

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    public NewSalesService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
		setValuesAndUpdateProvider();
    }

	private void setValuesAndUpdateProvider() {
		ContentValues salesData = new ContentValues();
		salesData.put("created_date", 0); // Resets the created date of every sale
		// A null selection and null arguments apply the update to every row of the sales table.
		getContentResolver().update(SalesProvider.Sales.CONTENT_URI, salesData, null, null);
		// Posted after the update, so the fetch it starts finds the sales stale.
		BusProvider.getInstance().post(new NewSalesEvent());
	}
}
