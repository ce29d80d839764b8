/*
 * Checks the hidden admin mode. Swiping a fixed sequence on the welcome gate's logo must open
 * AdminActivity and turn admin on. A new API server entered there must be saved and used for the
 * app's next calls.
 */
package com.oblelio.android;

import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblelio.android.activities.SalesActivity;
import com.oblelio.android.activities.SplashActivity;
import com.oblelio.android.admin.AdminActivity;

import org.junit.Test;

import shopserver.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AdminTest extends AppTestCase {

    /** UP UP DOWN DOWN LEFT RIGHT LEFT RIGHT, as (dx, dy) flings. */
    static final int[][] SWIPE_CODE = {{0, -300}, {0, -300}, {0, 300}, {0, 300}, {-300, 0}, {300, 0}, {-300, 0}, {300, 0}};

    /**
     * Kept so the second test can go back to the gate once the admin screen has finished.
     */
    private SplashActivity splash;

    /** Starts the app logged out, which shows the welcome gate, and swipes the code on its logo. */
    private AdminActivity swipeIntoAdmin() {
        // Once the launch has started SplashActivity, next fails if any other screen was started
        // instead.
        launchApp();
        splash = next(SplashActivity.class);
        for (int[] swipe : SWIPE_CODE) {
            // Each entry moves 300 px along one axis and 0 along the other, so no fling is a tie
            // between axes.
            fling(splash.findViewById(R.id.start_logo), swipe[0], swipe[1]);
        }
        return next(AdminActivity.class);
    }

    @Test
    public void swipeCodeOpensAdminModeWhichTheDrawerShows() {
        assertFalse(JTApp.getInstance().isAdmin());

        AdminActivity admin = swipeIntoAdmin();

        assertTrue(JTApp.getInstance().isAdmin());
        ListView drawer = (ListView) admin.findViewById(R.id.left_drawer);
        // Index 10 is one past the ten items a non-admin drawer lists in AppStartTest, so this is
        // the entry after those ten.
        assertEquals("Admin", drawer.getItemAtPosition(10));
        assertEquals("API server: https://127.0.0.1:" + server.getPort(),
                ((TextView) admin.findViewById(R.id.txtApiServer)).getText().toString());
    }

    @Test
    public void changingTheServerSendsTheNextCallsToIt() {
        AdminActivity admin = swipeIntoAdmin();
        ShopServer other = ShopServer.start(0);
        String host = "127.0.0.1:" + other.getPort();

        ((EditText) admin.findViewById(R.id.editApiServer)).setText(host);
        // The port of the new server is read back with getPort rather than assumed.
        admin.findViewById(R.id.btnApplyApiServer).performClick();
        // Stopping the old server means the grid below can only fill from the new one; swapping
        // the field makes stopServer close the new one after the test.
        server.stop();
        server = other;

        assertEquals("API server: https://" + host, ((TextView) admin.findViewById(R.id.txtApiServer)).getText().toString());
        assertEquals(host, JTApp.getInstance().getAppPrefs().getString(JTApp.KEY_ADMIN_API_SERVER_OVERRIDE, null));
        admin.finish();
        splash.findViewById(R.id.btnLookAround).performClick();
        SalesActivity sales = next(SalesActivity.class);
        waitFor(() -> {
            GridView grid = (GridView) sales.findViewById(R.id.gridSales);
            return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() > 0;
        });
    }
}
