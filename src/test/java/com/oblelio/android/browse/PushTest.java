/*
 * Tests how the app reacts to push messages handed in through XtifySDK.deliverMessage under
 * Robolectric. A message with no action data makes the app start NewSalesService. The test runs
 * that service itself, waits until every sale's created_date reads "0", then waits for the list to
 * re-fetch four sales with real dates. A message with a target leaves the sales alone and posts a
 * notification, and sending that notification's content intent opens a ProductsActivity. The
 * helpers read what the app started or stored: started service intents through the shadow
 * application, and created_date through the content resolver.
 */
package com.oblelio.android.browse;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.oblelio.android.R;
import com.oblelio.android.activities.ProductsActivity;
import com.oblelio.android.db.SalesProvider;
import com.oblelio.android.services.NewSalesService;
import com.xtify.sdk.api.XtifySDK;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Push messages handed to the app as the Xtify service does. */
public class PushTest extends BrowseTestCase {

    private static final String ACTION_DATA = "com.xtify.sdk.NOTIF_ACTION_DATA";

    @Test
    public void aNewSalesMessageMarksTheSalesStaleAndTheListReFetchesThem() throws InterruptedException {
        lookAround();
        Application app = RuntimeEnvironment.getApplication();
        XtifySDK.deliverMessage(app, message("New sales are up!", null));
        waitFor(() -> true);

        Intent service = newSalesService();
        // Robolectric only records a startService call, so the test creates the service and
        // delivers the recorded intent itself, with flags 0 and start id 1.
        Robolectric.buildService(NewSalesService.class, service).create().startCommand(0, 1);
        // The service works on its own thread; the main looper is left still until the sales are
        // seen stale, so the list's re-fetch (started on the main thread) can't come first.
        long end = System.currentTimeMillis() + 15000;
        // The loop ends either when every created_date is "0" or after 15 seconds; the assertion
        // below tells which of the two happened.
        while (!createdDates().equals(new HashSet<>(asList("0"))) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Set equality with {"0"} needs at least one row and every row at "0". An empty table
        // gives an empty set and fails here.
        assertEquals("the sales are marked stale", new HashSet<>(asList("0")), createdDates());
        // Four rows with no "0" left means the stale rows were replaced by a fresh fetch.
        waitFor(() -> rows(SalesProvider.Sales.CONTENT_URI) == 4 && !createdDates().contains("0"));
    }

    @Test
    public void openingANotificationLaunchesItsTarget() throws Exception {
        lookAround();
        Application app = RuntimeEnvironment.getApplication();
        XtifySDK.deliverMessage(app, message("The Copper Kitchen is on", "oblelio://sales/103"));
        waitFor(() -> true);
        // This call also drains the queue of started services, so any later check for started
        // services sees none of them.
        assertNull("a message with a target leaves the sales as they are", newSalesService());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first notification the shadow manager recorded, so this message must have
        // posted at least one.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        notification.contentIntent.send();
        waitFor(() -> true);
        ProductsActivity products = listed(next(ProductsActivity.class));
        waitFor(() -> text(products, R.id.txtPrimary).equals("THE COPPER KITCHEN"));
    }

    /** The NewSalesService start the app asked for, if any (other services are started and bound too). */
    private static Intent newSalesService() {
        Application app = RuntimeEnvironment.getApplication();
        // Each getNextStartedService call removes an intent from the shadow's queue. The match and
        // everything before it are consumed, and intents with no component are skipped.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(NewSalesService.class.getName())) {
                return i;
            }
        }
        return null;
    }

    /**
     * Builds the extras as the Xtify keys name them, with a fixed title. A null target leaves
     * ACTION_DATA absent instead of storing a null, which is what the first test relies on.
     */
    private static Bundle message(String text, String actionData) {
        Bundle extras = new Bundle();
        extras.putString("com.xtify.sdk.NOTIFICATION_TITLE", "ObleLio");
        extras.putString("com.xtify.sdk.NOTIFICATION_CONTENT", text);
        if (actionData != null) {
            extras.putString(ACTION_DATA, actionData);
        }
        return extras;
    }

    /**
     * Reads only created_date into a set, so duplicates collapse. Four rows all at "0" give {"0"}.
     * The try-with-resources closes the cursor.
     */
    private static Set<String> createdDates() {
        Set<String> dates = new HashSet<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(SalesProvider.Sales.CONTENT_URI, new String[] {"created_date"}, null, null, null)) {
            while (c.moveToNext()) {
                dates.add(c.getString(0));
            }
        }
        return dates;
    }
}
