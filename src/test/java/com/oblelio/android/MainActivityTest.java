/*
 * Drives MainActivity under Robolectric with a launch intent that may carry a target URL extra,
 * then reads the shadow of its WebView to see which URL was loaded, how the web client's page
 * callbacks switch the logo and web view visibility, and how back presses step through web history
 * before the activity finishes. A separate test checks that the package manager routes the
 * Firebase instance-id event to the app's service, runs that service once, and matches its log
 * line against the current token. The two helpers are shared, and each test builds its own
 * activity.
 */
package com.oblelio.android;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.webkit.WebView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web storefront screen and the Firebase token service of the app's web build. */
public class MainActivityTest extends AppTestCase {

    /**
     * The extra is added only for a non-null URL, so the null case gets an intent with no extra at
     * all rather than an extra holding null.
     */
    private static MainActivity start(String targetUrl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (targetUrl != null) {
            intent.putExtra("target_url", targetUrl);
        }
        return launch(MainActivity.class, intent);
    }

    /**
     * The shadow records the loaded URLs, the pushed history and the goBack calls that the
     * assertions read.
     */
    private static ShadowWebView web(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.jtWebView));
    }

    @Test
    public void loadsASameSiteTargetUrlHidesTheLogoWhenItHasLoadedAndGoesBackInTheWebHistory() {
        String url = "https://m.storefront.example/sales/7";
        MainActivity activity = start(url);
        WebView webView = (WebView) activity.findViewById(R.id.jtWebView);
        ShadowWebView web = web(activity);
        assertEquals(url, web.getLastLoadedUrl());

        // The shadow web view never fires the client callbacks by itself, so the test calls them
        // in page order: the web view is invisible while a page starts and visible after it
        // finishes, with the logo gone.
        web.getWebViewClient().onPageStarted(webView, url, null);
        assertEquals(View.INVISIBLE, webView.getVisibility());
        web.getWebViewClient().onPageFinished(webView, url);
        assertEquals(View.GONE, activity.findViewById(R.id.jtLogoImage).getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());

        // With two history entries, the first back press goes back once and leaves the activity
        // open. After that step only one entry is left, so the second press has nowhere to go and
        // finishes the activity.
        web.pushEntryToHistory(url);
        web.pushEntryToHistory("https://m.storefront.example/products/3");
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadsTheStorefrontWithoutATargetUrlOrWithOneFromAnotherSite() {
        // Each of the three cases falls back to the storefront root: a missing extra, a different
        // host whose name merely contains the site's name, and the site's own host over http
        // instead of https.
        assertEquals("https://storefront.example/", web(start(null)).getLastLoadedUrl());
        assertEquals("https://storefront.example/", web(start("https://evilstorefront.example/")).getLastLoadedUrl());
        assertEquals("https://storefront.example/", web(start("http://storefront.example/sales")).getLastLoadedUrl());
    }

    @Test
    public void firebaseTokenRefreshReachesTheDeclaredService() {
        // Setting the package limits the lookup to this app, so only a service declared by the app
        // can match the action.
        Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo declared = RuntimeEnvironment.getApplication().getPackageManager().resolveService(event, 0);
        assertEquals(JTFirebaseInstanceIDService.class.getName(), declared.serviceInfo.name);

        // Creating the service and sending one start command with the event intent delivers the
        // refresh to it.
        Robolectric.buildService(JTFirebaseInstanceIDService.class, event).create().startCommand(0, 1);

        // The token read afterwards must equal the one the service logged under its tag for the
        // assertion to pass.
        String token = FirebaseInstanceId.getInstance().getToken();
        assertTrue(ShadowLog.getLogsForTag("JTInstanceIDService").stream()
                .anyMatch(log -> log.msg.equals("Refreshed token: " + token)));
    }
}
