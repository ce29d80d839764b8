/*
 * Checks two rules through the app's real classes. A batch applied to SalesProvider through the
 * content resolver must commit all of its rows or none. A wrong order of swipes on the splash logo
 * must start nothing and grant no admin state. insertSale and countSales build and count sale rows
 * for the first test.
 */
package com.oblelio.android;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.Cursor;

import com.oblelio.android.activities.SplashActivity;
import com.oblelio.android.db.SalesProvider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The rules the jobs rest on, through the app's own classes. */
public class CoreRulesTest extends AppTestCase {

    /**
     * Each insert sets only the id and a name built from it, e.g. 3 gives "Sale 3".
     */
    private static ContentProviderOperation insertSale(long id) {
        return ContentProviderOperation.newInsert(SalesProvider.Sales.CONTENT_URI)
                .withValue(SalesProvider.Sales.ID, id).withValue(SalesProvider.Sales.NAME, "Sale " + id).build();
    }

    private static int countSales() {
        // try-with-resources closes the cursor; getCount on a null cursor would throw.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(SalesProvider.Sales.CONTENT_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void aBatchThroughAProviderCommitsAllRowsOrNone() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        resolver.applyBatch(SalesProvider.AUTHORITY, new ArrayList<>(Arrays.asList(insertSale(1), insertSale(2))));
        assertEquals(2, countSales());

        // The update targets id 99, which was never inserted, and demands exactly one affected
        // row, so it fails after insert 3 has already run.
        ContentProviderOperation updateMissingSale = ContentProviderOperation
                .newUpdate(SalesProvider.Sales.CONTENT_URI.buildUpon().appendPath("99").build())
                .withValue(SalesProvider.Sales.NAME, "Gone").withExpectedCount(1).build();
        try {
            resolver.applyBatch(SalesProvider.AUTHORITY, new ArrayList<>(Arrays.asList(insertSale(3), updateMissingSale)));
            fail("the batch should have failed");
        } catch (OperationApplicationException expected) {
        }
        // Still 2 rows means sale 3 was rolled back along with the failed update.
        assertEquals(2, countSales());
    }

    @Test
    public void aWrongSwipeSequenceOnTheLogoOpensNoAdminScreen() {
        launchApp();
        SplashActivity splash = next(SplashActivity.class);

        // UP DOWN UP DOWN LEFT RIGHT LEFT RIGHT: the code's swipes in a wrong order
        int[][] wrong = {{0, -300}, {0, 300}, {0, -300}, {0, 300}, {-300, 0}, {300, 0}, {-300, 0}, {300, 0}};
        for (int[] swipe : wrong) {
            // Each pair gives a fling's x and y distance; negative y is upward in screen
            // coordinates.
            fling(splash.findViewById(R.id.start_logo), swipe[0], swipe[1]);
        }

        // No started activity, no admin flag and a splash screen still running show the wrong
        // sequence was ignored.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(JTApp.getInstance().isAdmin());
        assertFalse(splash.isFinishing());
    }
}
