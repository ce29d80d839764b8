package com.oblelio.android;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;

import com.oblelio.android.activities.SalesActivity;
import com.oblelio.android.activities.SplashActivity;
import com.oblelio.android.db.SalesProvider;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.OnSwipeTouchListener;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The rules the jobs rest on, through the app's own classes. */
public class CoreRulesTest extends AppTestCase {

    static class Ping {
    }

    public static class MainThreadSubscriber {
        final List<Boolean> onMainThread = new ArrayList<>();

        @Subscribe
        public void onPing(Ping ping) {
            onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
        }
    }

    @Test
    public void busPostFromABackgroundThreadReachesTheSubscriberOnTheMainThread() throws InterruptedException {
        MainThreadSubscriber subscriber = new MainThreadSubscriber();
        BusProvider.getInstance().register(subscriber);
        try {
            Thread poster = new Thread(() -> BusProvider.getInstance().post(new Ping()));
            poster.start();
            poster.join();
            waitFor(() -> !subscriber.onMainThread.isEmpty());
            assertEquals(Arrays.asList(true), subscriber.onMainThread);
        } finally {
            BusProvider.getInstance().unregister(subscriber);
        }
    }

    private static ContentProviderOperation insertSale(long id) {
        return ContentProviderOperation.newInsert(SalesProvider.Sales.CONTENT_URI)
                .withValue(SalesProvider.Sales.ID, id).withValue(SalesProvider.Sales.NAME, "Sale " + id).build();
    }

    private static int countSales() {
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

        ContentProviderOperation updateMissingSale = ContentProviderOperation
                .newUpdate(SalesProvider.Sales.CONTENT_URI.buildUpon().appendPath("99").build())
                .withValue(SalesProvider.Sales.NAME, "Gone").withExpectedCount(1).build();
        try {
            resolver.applyBatch(SalesProvider.AUTHORITY, new ArrayList<>(Arrays.asList(insertSale(3), updateMissingSale)));
            fail("the batch should have failed");
        } catch (OperationApplicationException expected) {
        }
        assertEquals(2, countSales());
    }

    @Test
    public void swipeListenerReportsTheDirectionOfAFlingAndIgnoresAShortOne() {
        List<String> swipes = new ArrayList<>();
        View view = new View(RuntimeEnvironment.getApplication());
        view.setOnTouchListener(new OnSwipeTouchListener(RuntimeEnvironment.getApplication()) {
            @Override public void onSwipeUp() { swipes.add("UP"); }
            @Override public void onSwipeDown() { swipes.add("DOWN"); }
            @Override public void onSwipeLeft() { swipes.add("LEFT"); }
            @Override public void onSwipeRight() { swipes.add("RIGHT"); }
        });

        fling(view, 20, -300);
        fling(view, -20, 300);
        fling(view, -300, 20);
        fling(view, 300, -20);
        fling(view, 60, 0);

        assertEquals(Arrays.asList("UP", "DOWN", "LEFT", "RIGHT"), swipes);
    }

    @Test
    public void aWrongSwipeSequenceOnTheLogoOpensNoAdminScreen() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SalesActivity.class);
        launch(SalesActivity.class, intent);
        SplashActivity splash = next(SplashActivity.class);

        // UP DOWN UP DOWN LEFT RIGHT LEFT RIGHT: the code's swipes in a wrong order
        int[][] wrong = {{0, -300}, {0, 300}, {0, -300}, {0, 300}, {-300, 0}, {300, 0}, {-300, 0}, {300, 0}};
        for (int[] swipe : wrong) {
            fling(splash.findViewById(R.id.start_logo), swipe[0], swipe[1]);
        }

        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(JTApp.getInstance().isAdmin());
        assertFalse(splash.isFinishing());
    }
}
