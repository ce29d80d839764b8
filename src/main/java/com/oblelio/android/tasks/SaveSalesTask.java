/*
 * Replaces the cached sales table with the given list of sales, as one content provider batch run
 * on a background thread, and then hides the progress spinner. doInBackground passes the first
 * list argument to saveSales, which queues a delete of all sales rows followed by one insert per
 * non-null sale, in list order. Nothing is returned, and caught failures are only logged.
 */
package com.oblelio.android.tasks;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.util.Log;

import com.oblelio.android.JTApp;
import com.oblelio.android.api.responses.Sale;
import com.oblelio.android.db.SalesProvider;
import com.oblelio.android.events.ShowProgressSpinnerEvent;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.DateTimeHelper;
import com.oblelio.android.utils.ThreadPoolAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class SaveSalesTask extends ThreadPoolAsyncTask<List<Sale>, Void, Void> {
    private static final String TAG = SaveSalesTask.class.getSimpleName();

    @Override
    protected Void doInBackground(List<Sale> ... salesParam) {
        if (!this.isCancelled()) {
            // Only the first list in the varargs is used; a cancelled task writes nothing.
            List<Sale> sales = (salesParam != null ? salesParam[0] : null);
            saveSales(sales);
        }

        return null;
    }

    private void saveSales(List<Sale> sales) {
        SimpleDateFormat sdfUtc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdfUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // One timestamp is shared by every row in this batch.
        String responseTimestamp = DateTimeHelper.getUtcTimestamp();

        // A null or empty list queues nothing, so the sales already cached stay in place.
        if (sales != null && sales.size() > 0) {
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            ContentValues values = new ContentValues();
            // Counts only non-null sales, so a list of [s1, null, s2] gives sort orders 0 and 1.
            int sortOrder = 0;

            //we are going to clear the table, then insert all sales
            ops.add(ContentProviderOperation.newDelete(SalesProvider.Sales.CONTENT_URI)
                    .withSelection(null, null)
                    .build());

            //insert into content values
            for (Sale sale : sales) {
                if (sale == null) {
                    continue;
                }

                values.clear();
                values.put("_id", sale.id);
                values.put("name", sale.name);
                values.put("start_date", sale.startDate);
                values.put("end_date", sale.endDate);
                values.put("image", sale.image);
                values.put("wide_image", sale.wideImage);
                // brands_id and sizes_id are always written as 0.
                values.put("brands_id", 0);
                values.put("sizes_id", 0);
                values.put("type", sale.type);
                values.put("created_date", responseTimestamp);
                values.put("sort_order", sortOrder);
                values.put("show_timer", sale.showTimer);
                sortOrder++;

                ops.add(ContentProviderOperation.newInsert(SalesProvider.Sales.CONTENT_URI)
                        .withValues(values)
                        .build());
            }

            //apply batch operations
            try {
                // On RemoteException or OperationApplicationException the error is logged and the
                // task still finishes and hides the spinner.
                JTApp.getInstance().getContentResolver().applyBatch("com.oblelio.provider.SalesProvider", ops);
            } catch (RemoteException e) {
                Log.e(TAG, "Error saving sales", e);
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                Log.e(TAG, "Error saving sales", e);
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Void v) {
        BusProvider.getInstance().post(new ShowProgressSpinnerEvent(false));
    }
}
