/*
 * Checks what each way into the app shows. A logged-in launch reaches the sales tabs with the full
 * drawer, and landscape shows action bar tabs instead. The logged-out welcome gate shows its
 * buttons over art that fills the view. A server in maintenance opens the warning screen with the
 * server's message.
 */
package com.oblelio.android;

import android.graphics.RectF;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.oblelio.android.activities.APIHealthWarningActivity;
import com.oblelio.android.activities.SalesActivity;
import com.oblelio.android.activities.SplashActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Open the app, the welcome gate, the maintenance screen. */
public class AppStartTest extends SignInTestCase {

    @Test
    public void loggedInLaunchShowsTheSalesTabsAndTheDrawer() throws Exception {
        createAccount("ann@example.com", "secret1");
        logIn("ann@example.com", "secret1");
        SalesActivity sales = launchApp();
        // Not finishing means the logged-in launch stayed on the sales screen instead of moving
        // on.
        assertFalse(sales.isFinishing());
        assertTrue(sales.getActionBar().isShowing());

        ViewPager pager = (ViewPager) sales.findViewById(R.id.pager);
        // The strip's first child holds one view per tab, so its child count is the tab count.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) sales.findViewById(R.id.pager_sliding_tab_strip)).getChildAt(0);
        assertEquals(3, tabs.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(pager.getAdapter().getPageTitle(i).toString(), ((TextView) tabs.getChildAt(i)).getText().toString());
        }

        ListView drawer = (ListView) sales.findViewById(R.id.left_drawer);
        // Footers come after the items, so the positions before them hold only labels; this
        // assumes the drawer has no header views.
        String[] labels = new String[drawer.getCount() - drawer.getFooterViewsCount()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = (String) drawer.getItemAtPosition(i);
        }
        assertEquals(Arrays.asList("Sales", "Invite Friends", "Account", "Order History", "Payment Methods",
                "Shipping Addresses", "Gift Cards", "Notifications", "Help", "Log Out"), Arrays.asList(labels));
        assertTrue(sales.findViewById(R.id.nav_drawer_ad) instanceof AdView);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeSalesHaveActionBarTabs() {
        welcomeGate().findViewById(R.id.btnLookAround).performClick();
        SalesActivity sales = open(SalesActivity.class);
        // The land qualifier loads landscape resources, where the sales screen uses action bar
        // tabs.
        assertEquals(3, sales.getActionBar().getTabCount());
        View tab = sales.getActionBar().getTabAt(2).getCustomView();
        assertEquals(sales.getActionBar().getTabAt(2).getText(), ((TextView) tab.findViewById(R.id.title)).getText());
    }

    @Test
    public void welcomeGateShowsItsButtonsOverItsArt() {
        SplashActivity gate = welcomeGate();
        for (int id : new int[] {R.id.btnFacebook, R.id.btnGooglePlus, R.id.btnSignup, R.id.btnLogin, R.id.btnLookAround}) {
            assertTrue(gate.findViewById(id).isShown());
        }
        ImageView art = (ImageView) gate.findViewById(R.id.background);
        // The drawable's own bounds, mapped through the image matrix, show where the art lands;
        // the width check fails first if the drawable has no size.
        RectF shown = new RectF(0, 0, art.getDrawable().getIntrinsicWidth(), art.getDrawable().getIntrinsicHeight());
        assertTrue(shown.width() > 0);
        art.getImageMatrix().mapRect(shown);
        // Worked example: a 100 by 200 image scaled by 5 and shifted left 10 maps to -10, 0, 490,
        // 1000, which covers a 480 by 800 view.
        assertTrue(shown.left <= 0 && shown.top <= 0 && shown.right >= art.getWidth() && shown.bottom >= art.getHeight());
    }

    @Test
    public void maintenanceOpensTheWarningWithTheServersText() {
        // JTApp checks the server's health at most every 15 minutes; this test's start is a fresh one.
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(),
                "com.oblelio.android.JTApp$JTActivityLifecycleCallbacks"), "lastHealthCheckTimestamp", 0L);
        // Maintenance is switched on before the gate opens, so the health check made during that
        // start sees it.
        server.setMaintenance(true);
        welcomeGate();
        // The check runs asynchronously, so this waits for the warning to be started instead of
        // expecting it at once.
        APIHealthWarningActivity warning = openWhenStarted(APIHealthWarningActivity.class);
        assertEquals("We're making a few improvements. Please check back in a little while.",
                ((TextView) warning.findViewById(R.id.textViewServerMessage)).getText().toString());
    }
}
